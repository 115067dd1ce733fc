/*
 * Account settings screen that wraps activity_settings in a nested scroll view and hides the PIN
 * row when the SecurityPin test is off. loadData runs from both onActivityCreated and onResume.
 * Each run shows the country whose code matches the stored one, attaches new click listeners, and
 * writes the version name, version code and a fixed build time into the footer. Most rows open
 * another screen through an Intent or routerService, and sign-out asks for confirmation first. Ten
 * taps on the footer put SettingsDebugFragment into the settings_debug container.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class SettingsFragment extends AbstractRecargaFragment {

    // Services
    @Inject
    protected UserService userService;

    @Inject
    ContextService contextService;

    @Inject
    PreferencesService preferencesService;

    @Inject
    NotificationService notificationService;

    @Inject
    protected AndroidDeferredManager deferredManager;

    // Views
    private View personalInformationRow;
    private View countryRow;
    private TextView country;
    private View pinRow;
    private View cardsRow;
    private View notificationsRow;
    private View signoutRow;
    private TextView footerMessage;

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_settings, container);

        UIUtils.setupUI(getActivity(), view);
        personalInformationRow = view.findViewById(R.id.myaccount_personal_information_row);
        countryRow = view.findViewById(R.id.myaccount_country_row);
        country = (TextView) view.findViewById(R.id.myaccount_country);
        pinRow = view.findViewById(R.id.myaccount_pin_row);
        // The PIN row is only hidden; its click listener is still attached in addListeners.
        if (!preferencesService.abTest("SecurityPin")) {
            pinRow.setVisibility(View.GONE);
        }
        cardsRow = view.findViewById(R.id.myaccount_cards_row);
        notificationsRow = view.findViewById(R.id.myaccount_notifications_row);
        signoutRow = view.findViewById(R.id.myaccount_logout_row);
        footerMessage = (TextView) view.findViewById(R.id.myaccount_footer_message);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.myaccount_header);
    }

    private void loadData() {
        contextService.getCounties()
                .then(new DoneCallback<List<Country>>() {
                    @Override
                    public void onDone(List<Country> result) {
                        // Scans the whole list, so if several countries share the stored code the
                        // last one wins. If none match, the country text stays as it was.
                        int length = result.size();
                        for (int e = 0; e < length; e++) {
                            if (result.get(e).getCode().equals(preferencesService.getCountryCode())) {
                                setCountry(result.get(e));
                            }
                        }
                    }
                }, errorService);
        // Runs on every loadData call and replaces every listener, so the footer tap count starts
        // again from zero each time.
        addListeners();

        try {
            // A fixed number of milliseconds since the epoch, formatted with the default locale's
            // date and time pattern.
            long buildTimestamp = 1487080026619L;
            String buildDate = SimpleDateFormat.getInstance().format(new Date(buildTimestamp));
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The footer reads version name, then version code in parentheses, then the build
            // date. Any exception, such as a missing package entry, leaves the footer text
            // unchanged.
            footerMessage.setText(String.format(Locale.getDefault(), "%s (%s) - %s", pInfo.versionName, pInfo.versionCode, buildDate));
        } catch (Exception e) {
            // do nothing
        }
    }

    private void setCountry(Country country) {
        this.country.setText(country.getName());
    }

    private void addListeners() {
        // Ten taps on the footer open the debug settings
        View.OnClickListener footerTapListener = new View.OnClickListener() {
            // Each listener has its own counter. Only the tenth tap opens the debug screen; later
            // taps do nothing because the check is for equality.
            private int taps = 0;

            @Override
            public void onClick(View v) {
                taps++;
                if (taps == 10) {
                    Fragment fragment = new SettingsDebugFragment();
                    Bundle args = new Bundle();
                    args.putSerializable(SettingsDebugFragment.EXTRA_MODULE, ApplicationModule.class);
                    fragment.setArguments(args);
                    // replace swaps out whatever fragment is already in settings_debug rather than
                    // adding another one on top.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.settings_debug, fragment)
                            .commit();
                }
            }
        };
        footerMessage.setOnClickListener(footerTapListener);
        personalInformationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PersonalInformationActivity.class);
                startActivity(intent);
            }
        });

        countryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectCountryActivity.class);
                startActivity(intent);
            }
        });

        pinRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startPINStateActivity(getActivity());
            }
        });

        signoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper helper = new DialogHelper(getActivity());
                // routerService.logout runs only when the listener passed to the confirmation
                // dialog is invoked.
                helper.showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        routerService.logout(getActivity());
                    }
                });
            }
        });

        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startNotifications(getActivity());
            }
        });

        cardsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startMyCardsActivity(getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadData also runs from onActivityCreated, so on first start the country lookup and the
        // listener setup both happen twice.
        loadData();
    }

    @Override
    protected String getViewName() {
        return "Settings";
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }
}
