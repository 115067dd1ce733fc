/*
 * Shows the user's saved phones as a recharge list: an "add new number" action row, then a section
 * header, then one row per phone. Tapping a phone starts a top-up and deleting one asks for
 * confirmation first. onCreateView builds two child adapters, merges them into one position space,
 * wraps that in a sectioned adapter and then calls loadData. loadData fetches phones through
 * userService and refills the list taken from PhonesAdapter, then resets the divider exclusions
 * and redraws. headerPosition, phones, decor, rowOffline and recyclerView are all set in
 * onCreateView and used by loadData, so loadData relies on onCreateView having run first.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.ImageCache;
import com.vellevo.recarga.widget.DividerItemDecoration;
import com.vellevo.recarga.widget.FullItemViewHolder;
import com.vellevo.recarga.widget.PhonesAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class RechargeFragment extends AbstractPhoneFragment implements PhonesAdapter.PhoneCallback {

    @Inject
    ImageCache imageCache;

    /**
     * Read from the fragment arguments in handleArguments and used only to pick the view name.
     */
    private boolean newUserMode = false;
    private View rowOffline;
    private View rowBonus;
    private List<Phone> phones;
    /**
     * Count of action rows, here 1; it is both where the section header goes and where phone rows
     * start in the merged adapter.
     */
    private int headerPosition;
    private DividerItemDecoration decor;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so newUserMode is known before the view is built, and read again
        // in onResume.
        handleArguments();
    }

    @Override
    protected String getViewName() {
        // Offline takes precedence over bonus: a new user in offline mode gives
        // "HomeNewUserOffline", and a repeat user in bonus mode gives "RechargeRepeatUserBonus".
        String viewName = null;
        if (newUserMode) {
            viewName = "HomeNewUser";
        } else {
            viewName = "RechargeRepeatUser";
        }
        if (isOfflineTopupMode()) {
            viewName += "Offline";
        } else if (isBonusTopupMode()) {
            viewName += "Bonus";
        }
        return viewName;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.contacts_new_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.wrapLayout(inflater, R.layout.activity_recharge, container);
        UIUtils.setupUI(getActivity(), root);

        // Once the fragment is detached or its activity is finishing, processBitmap returns null
        // instead of decoding, so pending contact images are not produced for a screen that is
        // gone.
        ContactImageLoader phoneImageLoader = new ContactImageLoader(getActivity()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                if (!RechargeFragment.this.isAdded() || RechargeFragment.this.getActivity() == null
                        || RechargeFragment.this.getActivity().isFinishing()) {
                    return null;
                }
                return super.processBitmap(data);
            }
        };
        phoneImageLoader.addImageCache(imageCache);
        rowOffline = root.findViewById(R.id.offline_message_stub);
        // Both message rows start hidden; loadData decides their visibility on every call.
        rowOffline.setVisibility(View.GONE);

        rowBonus = root.findViewById(R.id.bonus_message_stub);
        rowBonus.setVisibility(View.GONE);

        // One listener serves both the action row and the floating button, so both open the
        // new-number screen.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewPhoneActivity();
            }
        };
        List<SimpleItemAdapter.SimpleItem> actionItems = new ArrayList<>();
        SimpleItemAdapter.SimpleItem addNewButton = new SimpleItemAdapter.SimpleItem(R.drawable.ic_add_circle_outline_black_36dp,
                getString(R.string.contacts_new_add_new_number), null, clickListener);
        actionItems.add(addNewButton);

        final SimpleItemAdapter simpleAdapter = new SimpleItemAdapter(getActivity(), actionItems);
        // With the single addNewButton item this is 1.
        headerPosition = simpleAdapter.getItemCount();

        final PhonesAdapter phonesAdapter = new PhonesAdapter(getActivity(), phoneImageLoader, this, isOfflineTopupMode());
        // loadData clears and refills this list in place and then notifies the outer adapter,
        // rather than handing PhonesAdapter a new list.
        phones = phonesAdapter.getItems();

        // Merges the two adapters into one list. Positions below the action count go to
        // simpleAdapter unchanged, and later ones are shifted down by that count. With 1 action
        // and 3 phones the count is 4, and position 2 binds phone index 1.
        RecyclerView.Adapter mergeAdapter = new RecyclerView.Adapter() {

            private final int ACTION_TYPE = 1;
            private final int PHONE_TYPE = 2;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder vh = null;
                // A view type other than the two constants leaves vh null.
                switch (viewType) {
                    case ACTION_TYPE:
                        vh = simpleAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    case PHONE_TYPE:
                        vh = phonesAdapter.onCreateViewHolder(parent, viewType);
                        break;
                }
                return vh;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case ACTION_TYPE:
                        simpleAdapter.onBindViewHolder((SimpleItemViewHolder) holder, position);
                        break;
                    case PHONE_TYPE:
                        // Subtracting the action count turns the merged position into an index
                        // into the phone list.
                        phonesAdapter.onBindViewHolder((FullItemViewHolder) holder, position - simpleAdapter.getItemCount());
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return simpleAdapter.getItemCount() + phonesAdapter.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                if (position < simpleAdapter.getItemCount()) {
                    return ACTION_TYPE;
                } else {
                    return PHONE_TYPE;
                }
            }
        };

        List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        // The "frequent numbers" header is placed at headerPosition, between the action row and
        // the first phone.
        sections.add(new SimpleSectionedAdapter.Section(headerPosition, getString(R.string.contacts_new_frequent_numbers)));

        SimpleSectionedAdapter sectionedAdapter = new SimpleSectionedAdapter(
                getActivity(), mergeAdapter);
        sectionedAdapter.setSections(sections);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        // Starts by ignoring only headerPosition; loadData replaces the ignored set once the
        // phones arrive.
        decor = new DividerItemDecoration(getActivity(), 1, new int []{headerPosition});
        recyclerView.addItemDecoration(decor);
        recyclerView.setAdapter(sectionedAdapter);

        // Runs only after recyclerView, decor and both message rows exist, since loadData and its
        // callback use them.
        loadData();

        View addNewPhoneButton = root.findViewById(R.id.contacts_add_new_floating_button);
        addNewPhoneButton.setOnClickListener(clickListener);

        return root;
    }

    @Override
    protected void loadData() {
        // Does nothing if the fragment is detached or its activity is going away, so no request is
        // sent for a dead screen.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Offline top-up reads only local data; otherwise both local and remote are asked.
        AbstractService.Strategy strategy = isOfflineTopupMode() ? AbstractService.Strategy.LOCAL : AbstractService.Strategy.LOCAL_AND_REMOTE;
        Promise<List<Phone>, Throwable, Void> promise = userService.getPhones(strategy, true);

        DoneCallback<List<Phone>> callback = new DoneCallback<List<Phone>>() {
            @Override
            public void onDone(List<Phone> result) {
                // Checked again because the promise may resolve after the fragment has left its
                // activity.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                phones.clear();
                for (Phone p : result) {
                    phones.add(p);
                }
                // Lists every position from headerPosition to the end of the sectioned adapter;
                // with headerPosition 1 and 5 items it is {1, 2, 3, 4}.
                int[] ignored = new int[recyclerView.getAdapter().getItemCount() - headerPosition];
                for (int i = headerPosition; i < recyclerView.getAdapter().getItemCount(); i++) {
                    ignored[i - headerPosition] = i;
                }
                decor.setIgnored(ignored);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };

        // The message rows are updated right away, before the phones arrive.
        rowOffline.setVisibility(isOfflineTopupMode() ? View.VISIBLE : View.GONE);

        if (rowBonus != null) {
            if(isBonusTopupMode()) {
                rowBonus.setVisibility(View.VISIBLE);
                // The text view is looked up in the fragment's own hierarchy. The text stays as it was
                // when there is no active bonus or its message is empty.
                TextView bonusTextView = (TextView) recyclerView.getRootView().findViewById(R.id.bonus_advice_message);
                Bonus bonus = preferencesService.getActiveBonus();
                if (bonus != null && bonusTextView != null && !TextUtils.isEmpty(bonus.getMessage())) {
                    bonusTextView.setText(bonus.getMessage());
                }
            } else {
                rowBonus.setVisibility(View.GONE);
            }
        }

        // Phones go to the callback and a failure goes to errorService.
        promise.then(callback, this.errorService);
    }

    public void startNewPhoneActivity() {
        startProgress();

        Intent intent = new Intent(getActivity(), NewPhoneActivity.class);
        // ACTION_INSERT is the same action that RechargeTabsFragment checks on its launching
        // intent.
        intent.setAction(Intent.ACTION_INSERT);
        startActivity(intent);
    }

    @Override
    public void deletePhone(final Phone phone) {
        // The confirm_delete_title string is formatted with the phone's formatted number.
        String title = String.format(getActivity().getString(R.string.confirm_delete_title), phone.getFormattedNumber());
        DialogHelper dialogHelper = new DialogHelper(getActivity());
        dialogHelper.showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A phone without an id is hidden through preferences instead of being deleted
                // through userService, and the list is then reloaded.
                if (phone.getId() == null) {
                    preferencesService.setHideSimDetectedNumber(phone.getNumber());
                    loadData();
                } else {
                    startProgress();
                    // The progress started above is stopped in always, so it ends on success and
                    // on failure alike; the list is reloaded only on success.
                    userService.deletePhone(phone.getId())
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                loadData();
                            }
                        })
                        .fail(errorService)
                        .always(new AlwaysCallback<Void, Throwable>() {
                            @Override
                            public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                stopProgress();
                            }
                        });
                }
            }
        }, title, getString(R.string.confirm_delete));
    }

    @Override
    public void topUpPhone(final Phone phone) {
        // Phones that already carry prices go straight to the price screen. Otherwise a NewPhone
        // copy is built and the router chooses between providers and prices, with failures sent to
        // errorService.
        if (phone.getPrices() != null && !phone.getPrices().isEmpty()) {
            routerService.startPricesActivity(getActivity(), phone);
        } else {
            routerService.startProvidersOrPricesActivity(getActivity(), getNewPhone(phone)).fail(errorService);
        }
    }

    /**
     * Copies number, area code, country code, formatted number and label; prices and id are not
     * carried over.
     */
    private NewPhone getNewPhone(final Phone phone) {
        NewPhone newPhone = new NewPhone();
        newPhone.setNumber(phone.getNumber());
        newPhone.setAreaCode(phone.getAreaCode());
        newPhone.setCountryCode(phone.getCountryCode());
        newPhone.setFormattedNumber(phone.getFormattedNumber());
        newPhone.setLabel(phone.getLabel());
        return newPhone;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The online check is skipped in offline top-up mode, matching the local-only fetch in
        // loadData.
        if (!isOfflineTopupMode()) {
            checkOnline();
        }
        // Arguments are re-read on each resume.
        handleArguments();
    }

    @Override
    protected boolean preloadCreditCards() {
        return false;
    }

    /**
     * Without arguments newUserMode keeps its current value; with arguments but no NEW_USER_MODE
     * key it becomes false.
     */
    private void handleArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            newUserMode = bundle.getBoolean(PhoneFragment.NEW_USER_MODE, false);
        }
    }
}
