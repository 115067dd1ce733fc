/*
 * Verification screen used inside the phone settings. It reuses VerifyPhoneFragment and acts as
 * its own PhoneVerificationListener to track the outcome.
 */
package com.vellevo.recarga.activity;

import android.content.Context;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.services.events.RecargaEventsService;

public class SettingsVerifyPhoneFragment extends VerifyPhoneFragment implements VerifyPhoneFragment.PhoneVerificationListener {

    @Inject
    RecargaEventsService eventsService;

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.personal_information_phone_title);
    }

    @Override
    public void onPhoneVerified(String phone) {
        eventsService.track("VerifyPhone - Successful");
        // The cached user-with-verified-phones data is marked dirty before the activity finishes,
        // so the next load does not reuse stale phones.
        userService.setUserWithVerifiedPhonesDirty();
        getActivity().finish();
    }

    @Override
    public void onUserCancel() {
        // A cancel is only tracked. The activity stays open.
        eventsService.track("VerifyPhone - User Cancelled");
    }
}
