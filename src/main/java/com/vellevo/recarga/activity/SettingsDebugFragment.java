/*
 * Debug screen for changing the user's numeric segment, overriding A/B test values on the device
 * and probing network health. onCreateView fills a spinner with segments 1 to 10 and binds a list
 * of test names from PreferencesService.currentAbs. It then wires the listeners before loadData
 * selects the stored segment. Picking a different segment sends it through UserService. When that
 * succeeds, the screen requests a fresh RafContext, deletes the stored share methods and redraws
 * the test list. Four buttons query NetworkHealthService, and each result appears in a long toast.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NetworkHealthService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class SettingsDebugFragment extends AbstractFragment {

    @Inject
    protected UserService userService;

    @Inject
    ContextService contextService;

    @Inject
    PreferencesService preferencesService;


    private RecyclerView absListView;

    private Spinner segmentsSpinner;

    private Button resetAbButton;

    private Button checkBalanceButton;

    @Inject
    NetworkHealthService networkHealthService;

    private Button checkInternetButton;
    private Button checkApiButton;
    private Button checkGoogleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_debug, container, false);
        UIUtils.setupUI(getActivity(), rootView);
        checkBalanceButton = (Button) rootView.findViewById(R.id.myaccount_checkbalance_button);
        checkInternetButton = (Button) rootView.findViewById(R.id.myaccount_checkinternet_button);
        checkApiButton = (Button) rootView.findViewById(R.id.myaccount_checkapi_button);
        checkGoogleButton = (Button) rootView.findViewById(R.id.myaccount_checkgoogle_button);
        segmentsSpinner = (Spinner) rootView.findViewById(R.id.settings_segment);

        // Segments 1..10
        Integer[] segments = new Integer[10];
        // Builds the array [1, 2, ..., 10], so spinner position p holds segment p + 1, which
        // loadData relies on.
        for (int i = 0; i < 10; i++) {
            segments[i] = i + 1;
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, segments);
        segmentsSpinner.setAdapter(adapter);

        absListView = (RecyclerView) rootView.findViewById(R.id.abs_list);
        absListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads test names straight from the static PreferencesService.currentAbs
        // array, so the row count is that array's length.
        AbsAdapter absAdapter = new AbsAdapter(PreferencesService.currentAbs, getActivity(), this.preferencesService);
        absListView.setAdapter(absAdapter);

        resetAbButton = (Button) rootView.findViewById(R.id.abs_reset);
        // Listeners are attached before loadData, so the initial selection passes through the same
        // listener. The equality check in that listener stops it from sending an update.
        addListeners();
        loadData();
        return rootView;
    }

    private void loadData() {
        // Turns the stored segment into a spinner position; for example, segment 3 selects
        // position 2. This assumes the stored segment lies in 1..10.
        segmentsSpinner.setSelection(preferencesService.getAb() - 1);
    }

    private void notifyAbsChanged() {
        // Rebinds every row, so each row asks PreferencesService again for its current, real and
        // overridden state.
        absListView.getAdapter().notifyDataSetChanged();
    }

    private void addListeners() {
        resetAbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After PreferencesService resets the overridden tests, every row is redrawn so
                // that titles, colours and toggles reflect the new state.
                preferencesService.resetOverriddenAbs();
                notifyAbsChanged();
            }
        });
        final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the chosen value from the spinner rather than from position; the two agree
                // because the adapter holds 1..10 in order.
                Integer selected = (Integer) segmentsSpinner.getSelectedItem();
                // Skips the server call when the chosen segment is already the stored one. This
                // happens when loadData sets the selection on start.
                if (preferencesService.getAb() != selected) {
                    // Only the third argument carries data; the first two are passed as null. The
                    // callback runs only on success, and failures go to errorService.
                    userService.putUser(null, null, selected).then(new DoneCallback<User>() {
                        @Override
                        public void onDone(User result) {
                            // These three steps run in this order once the server accepts the
                            // segment. The promise returned by refreshRafContext is not waited on,
                            // so the list may redraw before the context arrives.
                            refreshRafContext();
                            invalidateShareMethods();
                            notifyAbsChanged();
                        }
                    }, errorService);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        };
        segmentsSpinner.setOnItemSelectedListener(listener);

        checkBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each health button starts an asynchronous check and shows the outcome in a long
                // toast, and errors go to errorService instead. The credit and Google checks print
                // the enum constant's name.
                networkHealthService.checkCredit()
                        .then(new DoneCallback<NetworkHealthService.CreditStatus>() {
                            @Override
                            public void onDone(NetworkHealthService.CreditStatus result) {
                                Toast.makeText(getActivity(), "Balance: " + result.name(), Toast.LENGTH_LONG).show();
                            }
                        }, errorService);
            }
        });

        checkInternetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkHealthService.checkInternet()
                        .then(new DoneCallback<Boolean>() {
                            @Override
                            public void onDone(Boolean result) {
                                Toast.makeText(getActivity(), "Internet: " + (result ? "TRUE" : "FALSE"), Toast.LENGTH_LONG).show();
                            }
                        }, errorService);
            }
        });

        checkApiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkHealthService.isApiOnline()
                        .then(new DoneCallback<Boolean>() {
                            @Override
                            public void onDone(Boolean result) {
                                Toast.makeText(getActivity(), "API: " + (result ? "ONLINE" : "OFFLINE"), Toast.LENGTH_LONG).show();
                            }
                        }, errorService);
            }
        });

        checkGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkHealthService.getGoogleStatus()
                        .then(new DoneCallback<NetworkHealthService.GoogleStatus>() {
                            @Override
                            public void onDone(NetworkHealthService.GoogleStatus result) {
                                Toast.makeText(getActivity(), "Google Status: " + result.name(), Toast.LENGTH_LONG).show();
                            }
                        }, errorService);
            }
        });
    }

    private Promise<RafContext, Throwable, Void> refreshRafContext() {
        // Calls getRafContext with true and an empty second argument and returns its promise
        // unchanged, so a caller could chain on it.
        return userService.getRafContext(true, "");
    }

    private void invalidateShareMethods() {
        // Makes one deleteShareMethod call per name in
        // AbstractWinCreditDetailFragment.RAF_SHARE_SERVICES.
        for (String service : AbstractWinCreditDetailFragment.RAF_SHARE_SERVICES)
            userService.deleteShareMethod(service);
    }

    /**
     * Shows one row per A/B test name, with a toggle for its current value. Tapping the toggle
     * records an override through PreferencesService and rebinds only that row. The abs array is
     * held by reference, not copied.
     */
    public class AbsAdapter extends RecyclerView.Adapter<AbsAdapter.ViewHolder> {
        private String[] abs;
        private Activity context;
        private PreferencesService preferencesService;

        public AbsAdapter(String[] abs, Activity context, PreferencesService preferencesService) {
            this.abs = abs;
            this.context = context;
            this.preferencesService = preferencesService;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_checkeable, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            String ab = abs[position];
            // Both values are fetched so that a row whose override changes the result can be told
            // apart from one whose override matches the real value.
            boolean currentAb = preferencesService.abTest(ab);
            boolean realAb = preferencesService.realAbTest(ab);
            // Overridden tests get a bold title, red when the override changes the value (for
            // example, real false but current true) and black when it doesn't. Tests with no
            // override keep a plain black title.
            if (preferencesService.getOverriddenAbs().containsKey(ab)) {
                holder.title.setText(Html.fromHtml("<b>" + ab + "</b>"));
                if (currentAb != realAb) {
                    holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else {
                    holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                }
            } else {
                holder.title.setText(ab);
                // The colour is set in every branch because recycled holders would otherwise keep
                // the previous row's red.
                holder.title.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }
            // The toggle is reset from currentAb on every bind, again because holders are reused
            // across positions.
            setCheckbox(holder.checkbox, currentAb);
            holder.checkbox.setContentDescription(ab);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the checked state this click just produced and stores it as the
                    // override for this row's test. It then rebinds only this position so the
                    // title's weight and colour refresh.
                    preferencesService.overrideAb(abs[position], getCheckbox(v));
                    notifyItemChanged(position);
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes whenever abs is reordered.
            return position;
        }

        @Override
        public int getItemCount() {
            return abs.length;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private Boolean getCheckbox(View v) {
            if (v instanceof CheckBox) {
                return ((CheckBox) v).isChecked();
            } else {
                return ((Switch) v).isChecked();
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void setCheckbox(View v, Boolean checked) {
            if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(checked);
            } else {
                ((Switch) v).setChecked(checked);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView summary;
            public View checkbox;
            public View icon;

            /**
             * Looks up the four standard android ids inside list_item_checkeable and hides the
             * summary and icon, so each row shows only the title and toggle.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(android.R.id.title);
                summary = (TextView) itemView.findViewById(android.R.id.summary);
                checkbox = itemView.findViewById(android.R.id.checkbox);
                icon = itemView.findViewById(android.R.id.icon);
                // On API 14 and above, a toggle that is not a CheckBox is treated as a Switch and
                // gets its on and off labels from the app's strings.
                if (Build.VERSION.SDK_INT >= 14 && !(checkbox instanceof CheckBox)) {
                    ((Switch) checkbox).setTextOn(getString(R.string.myaccount_switch_text_on));
                    ((Switch) checkbox).setTextOff(getString(R.string.myaccount_switch_text_off));
                }
                summary.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }
        }
    }
}
