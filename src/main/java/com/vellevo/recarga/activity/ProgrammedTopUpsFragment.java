/*
 * Shows the user's programmed top-ups in a list and lets them add or edit one through
 * ProgrammedTopUpActivity. After the activity is created, loadData fetches top-ups, phones and
 * credit cards together. Once all three resolve, it either shows the unavailable panel (no phone
 * or no card) or builds the adapter, fills it and computes a suggested cell number for the add
 * screen. When the add or edit screen returns RESULT_OK, the list is reloaded and a success dialog
 * built from the returned JSON is shown. The adapter ends with a null entry that stands for the
 * add row.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.ProgrammedTopUpAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;

public class ProgrammedTopUpsFragment extends AbstractRecargaFragment {

    /**
     * Request codes are told apart in onActivityResult, but both trigger the same refresh and
     * success dialog.
     */
    private static final int ADD_PROGRAMMED_TOPUP_REQUEST = 0;
    private static final int EDIT_PROGRAMMED_TOPUP_REQUEST = 1;

    @Inject
    UserService userService;

    @Inject
    ContextService contextService;

    @Inject
    PreferencesService preferencesService;

    /**
     * Cell number handed to the add screen. It is null when no phone lacks a programmed top-up,
     * and then no extra is sent.
     */
    private String suggestedCellNumber;

    private ListView listView;

    /**
     * Null until loadData succeeds with at least one phone and one card; onActivityResult checks
     * this before refreshing.
     */
    private ProgrammedTopUpAdapter adapter;

    private View noProgtopupView;

    /**
     * The available and unavailable panels both start hidden in onCreateView, and only one is made
     * visible once loadData has its three results.
     */
    private View unavailableView;
    private View availableView;

    @Override
    protected String getViewName() {
        return "ProgrammedTopUps";
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.progtopup_header);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedState) {
        View view = super.wrapLayout(layoutInflater, R.layout.activity_progtopup, parent);
        UIUtils.setupUI(getActivity(), view);

        listView = (ListView) view.findViewById(R.id.progtopup_list);

        unavailableView = view.findViewById(R.id.progtopup_edit_unavailable);
        unavailableView.setVisibility(View.GONE);

        availableView = view.findViewById(R.id.progtopup_layout);
        availableView.setVisibility(View.GONE);

        noProgtopupView = view.findViewById(R.id.progtopup_no_progtopup);
        noProgtopupView.setVisibility(View.GONE);

        // Positions map straight into the adapter, so the trailing add row is filtered out in
        // launchEditItemInPosition rather than here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                launchEditItemInPosition(position);
            }
        });

        Button button = (Button) view.findViewById(R.id.progtopup_button_recharge);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recharge button goes through the inherited routerService instead of starting
                // an activity for a result, so onActivityResult does not see its outcome.
                routerService.startRechargeStartActivity(getActivity());
            }
        });

        Button newProgButton = (Button) view.findViewById(R.id.progtopup_button_new_progtopup);
        newProgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNewProgTopUpActivity();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists because the callbacks call getActivity and use
        // the views inflated in onCreateView.
        loadData();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void loadData() {

        // Top-ups use LOCAL_AND_REMOTE while phones and cards use LOCAL_OR_REMOTE. All three
        // requests start at once, and the nested then calls only order how their results are read.
        final Promise<List<ProgrammedTopUp>, Throwable, Void> promise = userService.getProgrammedTopUps(AbstractService.Strategy.LOCAL_AND_REMOTE);

        final Promise<List<Phone>, Throwable, Void> phonesPromise = userService.getPhones(AbstractService.Strategy.LOCAL_OR_REMOTE);

        final Promise<List<CreditCard>, Throwable, Void> creditCardsPromise = userService.getCreditCards(AbstractService.Strategy.LOCAL_OR_REMOTE);

        // Because of the nesting, the innermost callback runs only after all three promises are
        // done. If any fails, errorService receives the failure and nothing in the view changes.
        promise.then(new DoneCallback<List<ProgrammedTopUp>>() {
            @Override
            public void onDone(final List<ProgrammedTopUp> topups) {
                phonesPromise.then(new DoneCallback<List<Phone>>() {
                    @Override
                    public void onDone(final List<Phone> phones) {
                        creditCardsPromise.then(new DoneCallback<List<CreditCard>>() {
                            @TargetApi(Build.VERSION_CODES.FROYO)
                            @Override
                            public void onDone(final List<CreditCard> creditCards) {

                                // The promises can resolve after the user has left the screen, so
                                // the callback returns when the fragment is detached or its
                                // activity is finishing, before touching views.
                                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                                    return;

                                // A programmed top-up needs both a phone and a card. With, say,
                                // two phones and zero cards, the unavailable panel is shown and no
                                // adapter is created, so the list stays empty and onActivityResult
                                // skips its refresh.
                                if (phones.size() == 0 || creditCards.size() == 0) {
                                    UIUtils.toggleVisible(getActivity(), unavailableView, availableView);
                                } else {
                                    UIUtils.toggleVisible(getActivity(), availableView, unavailableView);

                                    // The listener given to the adapter opens the same add screen
                                    // as the new top-up button.
                                    adapter = new ProgrammedTopUpAdapter(
                                            getActivity(), R.layout.list_item,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    launchNewProgTopUpActivity();
                                                }
                                            });

                                    // The adapter must be set before refreshAdapter fills it and
                                    // makes the list layout visible.
                                    listView.setAdapter(adapter);
                                    refreshAdapter(topups);
                                    loadSuggestedCellNumber(topups, phones);
                                }
                            }
                        }, errorService);
                    }
                }, errorService);
            }
        }, errorService);
    }

    /**
     * Picks the number to suggest for a new programmed top-up. Phone numbers are turned into cell
     * numbers through NewShoppingCart so they compare with the cell numbers stored on top-ups.
     */
    private void loadSuggestedCellNumber(List<ProgrammedTopUp> topups, List<Phone> phones) {
        Phone phone = preferencesService.getSuggestedPhone(phones);
        String phoneNumber = phone != null ? NewShoppingCart.newInstance(phone).getCellNumber() : null;

        // Use the suggested phone unless it already has a programmed top-up; otherwise pick the first phone without one
        Map<String, Boolean> map = new HashMap<>();
        // Numbers start as false (free), and the top-up loop overwrites matching keys with true,
        // so a number with a top-up ends up true. Top-up numbers not among the phones are also
        // added, as true.
        for (Phone p: phones) {
            map.put(NewShoppingCart.newInstance(p).getCellNumber(), false);
        }
        for (ProgrammedTopUp topup: topups) {
            map.put(topup.getCellNumber(), true);
        }
        // Example: phones A and B with a top-up on A. If the suggested phone is A, A maps to true,
        // so the loop returns B. If it is B, B maps to false and is kept. HashMap iteration order
        // is unspecified, so which of several free numbers is chosen is not fixed.
        if (phoneNumber == null || map.get(phoneNumber)) {
            for (String key: map.keySet()) {
                if (!map.get(key)) {
                    suggestedCellNumber = key;
                    return;
                }
            }
            // Every number already has a top-up, so no number is suggested.
            suggestedCellNumber = null;
            return;
        }

        suggestedCellNumber = phoneNumber;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // All three conditions must hold. A cancelled screen, or a result arriving before the
        // adapter exists, leaves the list as it is.
        if ((requestCode == ADD_PROGRAMMED_TOPUP_REQUEST || requestCode == EDIT_PROGRAMMED_TOPUP_REQUEST) && resultCode == Activity.RESULT_OK && adapter != null) {
            // The no-argument overload refetches the top-ups and returns the service promise, so
            // the dialog is shown only after the reload resolves.
            final Promise<List<ProgrammedTopUp>,Throwable,Void> promise = refreshAdapter();
            promise.then(new DoneCallback<List<ProgrammedTopUp>>() {
                @Override
                public void onDone(List<ProgrammedTopUp> result) {
                    stopProgress();
                    showSuccessDialog(data);
                }
            });
        }
    }

    /**
     * Reads the top-up JSON that the returning screen put under the Result extra and shows it in a
     * dialog. Any exception while parsing or building the dialog is caught, and then no dialog
     * appears.
     */
    private void showSuccessDialog(Intent data) {
        try {
            final String json = data.getStringExtra("Result");
            ProgrammedTopUp topup = preferencesService.fromJson(json, ProgrammedTopUp.class);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_prog_topup_success, null);

            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setTitle(getString(R.string.receipt_new_actionbar_title));

            // The custom layout reuses the framework ids message and summary for its two text
            // views, and both are forced visible here.
            TextView title = (TextView) dialogLayout.findViewById(android.R.id.message);
            TextView summary = (TextView) dialogLayout.findViewById(android.R.id.summary);

            title.setVisibility(View.VISIBLE);
            summary.setVisibility(View.VISIBLE);


            // Message and details carried on the top-up take precedence. When either is empty, its
            // text is formatted locally from the top-up through Utils.
            if (!TextUtils.isEmpty(topup.getMessage()))
                title.setText(topup.getMessage());
            else title.setText(Utils.prettyPrintCellphone(topup));

            if (!TextUtils.isEmpty(topup.getDetails()))
                summary.setText(topup.getDetails());
            else summary.setText(Utils.prettyPrintDetails(getActivity(), topup));

            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            alertDialogBuilder.show();

        } catch (Exception e) {
        }

    }

    /**
     * Reloads top-ups and shows the progress indicator until the request settles either way. It
     * returns the service promise so callers can chain on the same result.
     */
    private Promise<List<ProgrammedTopUp>, Throwable, Void> refreshAdapter() {
        startProgress();
        final Promise<List<ProgrammedTopUp>, Throwable, Void> promise = userService.getProgrammedTopUps(AbstractService.Strategy.LOCAL_AND_REMOTE);
        promise.then(new DoneCallback<List<ProgrammedTopUp>>() {
            @Override
            public void onDone(final List<ProgrammedTopUp> topups) {
                // Skipped when the fragment no longer has a view, because refreshAdapter(List)
                // calls getView().findViewById.
                if (!isAdded() || getView() == null)
                    return;
                refreshAdapter(topups);
                // Phones are fetched with LOCAL_XOR_REMOTE and no error callback, so a failure
                // only leaves the previous suggested number in place.
                userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new DoneCallback<List<Phone>>() {
                    @Override
                    public void onDone(List<Phone> phones) {
                        loadSuggestedCellNumber(topups, phones);
                    }
                });
            }
        }, errorService).always(new org.jdeferred.AlwaysCallback<List<ProgrammedTopUp>, Throwable>() {
            @Override
            public void onAlways(Promise.State state, List<ProgrammedTopUp> programmedTopUps, Throwable throwable) {
                stopProgress();
            }
        });
        return promise;
    }

    /**
     * Rebuilds the list contents. It shows the empty message when there are no top-ups, refills
     * the adapter and appends a null entry for the add row, so the adapter count is the top-up
     * count plus one. With zero top-ups the count is one and the empty message is visible.
     */
    private void refreshAdapter(List<ProgrammedTopUp> topups) {

        if (topups.isEmpty()) {
            noProgtopupView.setVisibility(View.VISIBLE);
        } else {
            noProgtopupView.setVisibility(View.GONE);
        }

        adapter.clear();
        for (ProgrammedTopUp topup : topups) {
            adapter.add(topup);
        }
        adapter.add(null);
        // This is the same view as availableView, made visible again so the list shows on every
        // refresh.
        getView().findViewById(R.id.progtopup_layout).setVisibility(View.VISIBLE);
    }

    private void launchNewProgTopUpActivity() {
        Intent intent = new Intent(getActivity(), ProgrammedTopUpActivity.class);
        // The extra is left out rather than set to null when no number is free.
        if (suggestedCellNumber != null)
            intent.putExtra(ProgrammedTopUpActivity.SUGGESTED_CELL_NUMBER, suggestedCellNumber);
        startActivityForResult(intent, ADD_PROGRAMMED_TOPUP_REQUEST);
    }


    private void launchEditItemInPosition(int position) {
        // With three top-ups the count is four, so positions 0 to 2 open the editor and position
        // 3, the null add row, does nothing here.
        if (position + 1 != adapter.getCount()) { // last item is the add button
            ProgrammedTopUp programmedTopUp = adapter.getItem(position);
            Intent intent = new Intent(getActivity(), ProgrammedTopUpActivity.class);
            // The editor gets both the full top-up as JSON under the class name key and its id
            // under EDIT_ID.
            intent.putExtra(ProgrammedTopUp.class.getName(), preferencesService.toJson(programmedTopUp));
            intent.putExtra(ProgrammedTopUpActivity.EDIT_ID, programmedTopUp.getId());
            startActivityForResult(intent, EDIT_PROGRAMMED_TOPUP_REQUEST);
        }
    }
}
