/*
 * Screen shown in offline top-up mode with three buttons: recharge offline, check the connection,
 * and leave offline mode. The check button and onResume both ask the inherited
 * networkHealthService and go to the home screen when it reports online. The leave button forces
 * online mode and goes home at once. A fine-print text about the extra offline charge appears only
 * when no offline subscription is known for the locally stored user. Its text comes from the
 * general context.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.OfflinePreferences;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class OfflineFragment extends AbstractRecargaFragment {

    @Inject
    UserService userService;

    @Inject
    PreferencesService preferencesService;

    @Inject
    ContextService contextService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = super.wrapLayout(inflater, R.layout.activity_offline, container);
        UIUtils.setupUI(getActivity(), rootView);

        // buttons
        rootView.findViewById(R.id.offline_recharge_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startProgress();
                // The top-up mode is stored before routing, so the recharge flow opened next can
                // read OFFLINE from preferences.
                preferencesService.setTopupMode(PreferencesService.TopupMode.OFFLINE);
                routerService.startRechargeActivity(getActivity());
            }
        });
        rootView.findViewById(R.id.offline_check_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                networkHealthService.isOnline(true).done(new DoneCallback<Boolean>() {

                    @Override
                    public void onDone(Boolean result) {
                        // A null or false answer counts as offline and shows the connection error;
                        // only an explicit true returns home.
                        if (result != null && result) {
                            returnToOnlineMode();
                        } else {
                            errorService.onError(R.string.com_obvatia_connection_problem);
                        }
                    }
                });
            }
        });
        rootView.findViewById(R.id.offline_leave_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Online mode is forced and home is opened without waiting for any network check.
                networkHealthService.forceOnlineMode();
                returnToOnlineMode();
            }
        });

        final TextView fineprintView = (TextView) rootView.findViewById(R.id.offline_fineprint);

        // Only the locally stored user is read. The fine print shows when the user, the
        // subscription or its offline part is null, and also when the lookup fails.
        userService.getUser(AbstractService.Strategy.LOCAL)
            .then(new DoneCallback<User>() {

                      @Override
                      public void onDone(User user) {
                          if (user == null || user.getSubscription() == null || user.getSubscription().getOffline() == null) {
                              setupFinePrint(fineprintView);
                          } else {
                              // if user already has offline credit, don't show explanation text
                              fineprintView.setVisibility(View.GONE);
                          }
                      }
                  }
                , new FailCallback<Throwable>() {

                      @Override
                      public void onFail(Throwable reason) {
                          // if failed to determine whether user has offline, just show explanation text
                          setupFinePrint(fineprintView);
                      }
                  }
            );

        return rootView;
    }

    private void setupFinePrint(final TextView fineprintView) {
        contextService.getGeneralContext()
                .then(new DoneCallback<GeneralContext>() {

                          @Override
                          public void onDone(GeneralContext generalContext) {
                              // The context may resolve after the fragment has left its activity,
                              // and getString needs an attached fragment, so the update is skipped
                              // then.
                              if (getActivity() == null) {
                                  return;
                              }
                              final OfflinePreferences offlineTopupConfig = generalContext.getOfflineTopupConfig();
                              // With no offline config, an empty string fills the format argument,
                              // so the text still shows but without a charge amount.
                              final String extraCharge = offlineTopupConfig != null ? offlineTopupConfig.getExtraCharge() : "";
                              fineprintView.setText(getString(R.string.offline_fineprint, extraCharge));
                          }
                      }
                );
    }

    private void returnToOnlineMode() {
        // Callbacks can arrive after detachment; with no activity there is nothing to route from.
        if (getActivity() != null) {
            routerService.startHomeActivity(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks the connection and leaves the screen when online; a false or null
        // result keeps it open.
        networkHealthService.isOnline().done(new DoneCallback<Boolean>() {

            @Override
            public void onDone(Boolean result) {
                if (result != null && result) {
                    returnToOnlineMode();
                }
            }
        });
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.recharge_title);
    }

    @Override
    protected String getViewName() {
        return "Offline";
    }

    @Override
    protected int getActionBarMenuId() {
        // Returns 0 rather than a menu resource id.
        return 0;
    }
}
