/*
 * Settings screen with four on/off toggles: general notifications, the ongoing notification,
 * low-credit notifications and promotional emails. onCreateView inflates the layout, finds each
 * toggle and shows or hides two rows from service answers. loadData then sets the toggles from
 * stored preferences and the user record, and only after that does addListeners attach change
 * handlers. Every handler reacts only to presses, so later programmatic setChecked calls never
 * write anything back. Three toggles save straight to PreferencesService and log a tracking event;
 * the email toggle saves through UserService and flips itself back if the save fails.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public class NotificationsSettingsFragment extends AbstractRecargaFragment {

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

    /**
     * Typed as CompoundButton because the layout can hold either a Switch or a CheckBox;
     * setOnOffTexts tells them apart.
     */
    private CompoundButton notificationsToggle;
    private CompoundButton promotionalEmailsToggle;
    private CompoundButton notificationsOngoingToggle;
    private CompoundButton notificationsLowCreditToggle;

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = wrapLayout(inflater, R.layout.activity_notifications_settings, container);
        UIUtils.setupUI(getActivity(), layout);
        
        notificationsToggle = (CompoundButton)layout.findViewById(R.id.myaccount_notifications_spinner);
        setOnOffTexts(notificationsToggle);

        promotionalEmailsToggle = (CompoundButton)layout.findViewById(R.id.myaccount_emails_spinner);
        setOnOffTexts(promotionalEmailsToggle);

        notificationsOngoingToggle = (CompoundButton)layout.findViewById(R.id.myaccount_notifications_ongoing_spinner);
        final View notificationsOngoingRow = layout.findViewById(R.id.myaccount_notifications_ongoing_row);
        // The row visibility follows an asynchronous answer. onAlways runs on both resolve and
        // reject, and on reject the resolved value is null, so any failure or null result leaves
        // the row hidden.
        notificationService.isOngoingNotificationEnabled().always(new AlwaysCallback<Boolean, Void>() {
            @Override
            public void onAlways(Promise.State state, Boolean result, Void aVoid) {
                if (result != null && result) {
                    notificationsOngoingRow.setVisibility(View.VISIBLE);
                } else {
                    notificationsOngoingRow.setVisibility(View.GONE);
                }
            }
        });
        setOnOffTexts(notificationsOngoingToggle);

        notificationsLowCreditToggle = (CompoundButton)layout.findViewById(R.id.myaccount_notifications_low_credit_spinner);
        final View notificationsLowCreditRow = layout.findViewById(R.id.myaccount_notifications_low_credit_row);
        // The low-credit row is visible only when abTest returns true for this key; the toggle is
        // still found and set up either way.
        if (preferencesService.abTest("LowBalanceNotifications")) {
            notificationsLowCreditRow.setVisibility(View.VISIBLE);
        } else {
            notificationsLowCreditRow.setVisibility(View.GONE);
        }
        setOnOffTexts(notificationsLowCreditToggle);

        loadData();
        addListeners();
        return layout;
    }

    private void setOnOffTexts(View v) {
        // On API 14 and above, non-CheckBox toggles are treated as Switch and get the app's on/off
        // labels; on older versions nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !(v instanceof CheckBox)) {
            ((Switch)v).setTextOn(getString(R.string.myaccount_switch_text_on));
            ((Switch)v).setTextOff(getString(R.string.myaccount_switch_text_off));
        }
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.notifications_settings_title);
    }

    private void loadData() {
        setNotifications(preferencesService.getNotifications());
        setOngoingNotifications(preferencesService.getOngoingNotifications());
        setLowCreditNotifications(preferencesService.getLowCreditNotifications());
        // The email toggle starts checked until the user record arrives. That callback may fire
        // after addListeners, but the isPressed guard stops the change from being saved again.
        setPromotionalEmails(true);

        // Failures of the user lookup go to the inherited errorService, and the toggle keeps its
        // default.
        userService.getUser(AbstractService.Strategy.LOCAL_AND_REMOTE)
                .then(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        setPromotionalEmails(user.isReceivePromotions());
                    }
                }, errorService);
    }

    @TargetApi(14)
    private Boolean getNotifications() {
        return notificationsToggle.isChecked();
    }

    @TargetApi(14)
    private void setNotifications(Boolean value) {
        notificationsToggle.setChecked(value);
    }

    @TargetApi(14)
    private Boolean getOngoingNotifications() {
        return notificationsOngoingToggle.isChecked();
    }

    @TargetApi(14)
    private void setOngoingNotifications(Boolean value) {
        notificationsOngoingToggle.setChecked(value);
    }

    @TargetApi(14)
    private Boolean getLowCreditNotifications() {
        return notificationsLowCreditToggle.isChecked();
    }

    @TargetApi(14)
    private void setLowCreditNotifications(Boolean value) {
        notificationsLowCreditToggle.setChecked(value);
    }

    @TargetApi(14)
    private Boolean getPromotionalEmails() {
        return promotionalEmailsToggle.isChecked();
    }

    @TargetApi(14)
    private void setPromotionalEmails(Boolean value) {
        promotionalEmailsToggle.setChecked(value);
    }

    private void addListeners() {
        notificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a user's touch, so the initial values from loadData
                // and the revert in the email failure path neither save nor track.
                if (buttonView.isPressed()) {
                    preferencesService.setNotifications(isChecked);
                    trackingService.event("Settings", "Notifications", Boolean.toString(isChecked));
                }
            }
        });

        notificationsLowCreditToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    trackingService.event("Settings", "LowCredit", Boolean.toString(isChecked));
                    preferencesService.setLowCreditNotifications(isChecked);
                }
            }
        });

        notificationsOngoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    // The preference is saved before toggleOngoingNotification runs, so the
                    // notification service sees the new setting when it flips the notification.
                    trackingService.event("Settings", "Ongoing", Boolean.toString(isChecked));
                    preferencesService.setOngoingNotifications(isChecked);
                    notificationService.toggleOngoingNotification();
                }
            }
        });

        // A final local copy lets the fail callback revert this same toggle.
        final CompoundButton compoundButton = promotionalEmailsToggle;
        promotionalEmailsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (buttonView.isPressed()) {
                    // Progress stays visible until the remote save resolves; success stops it only
                    // if the fragment is still usable.
                    startProgress();

                    userService.putUserEmailPromotions(isChecked).then(new DoneCallback<User>() {
                        @Override
                        public void onDone(User result) {
                            // When notReadyOrFinishing reports true, the UI work and the tracking
                            // event are both skipped.
                            if (!notReadyOrFinishing()) {
                                stopProgress();
                                trackingService.event("Settings", "EmailPromotions", Boolean.toString(isChecked));
                            }
                        }
                    }, new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            // toggle() restores the state from before the press. The change is not
                            // pressed, so the listener ignores it and no second request is sent.
                            compoundButton.toggle();
                            errorService.onError(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected String getViewName() {
        return "NotificationsSettings";
    }

    @Override
    protected int getActionBarMenuId() {
        // An empty action bar menu, so this screen adds no extra actions.
        return R.menu.action_bar_empty;
    }

}
