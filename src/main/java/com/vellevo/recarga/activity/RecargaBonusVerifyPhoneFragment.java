/*
 * Verifies the phone for the free top-up flow. Once the phone is verified, it shows progress and
 * opens the recommended apps screen tagged with the verify-phone source, and cancelling does
 * nothing. The action bar title uses the older wording when preferencesService is present and the
 * RAFOldTexts A/B test is on.
 */
package com.vellevo.recarga.activity;

import android.content.Context;

import com.vellevo.recarga.R;

public class RecargaBonusVerifyPhoneFragment extends VerifyPhoneFragment implements VerifyPhoneFragment.PhoneVerificationListener {

    @Override
    public void onPhoneVerified(String cellNumber) {
        startProgress();
        routerService.startInstallRecommendedAppsActivity(getActivity(), InstallRecommendedAppsFragment.SOURCE_VERIFY_PHONE);
    }

    @Override
    public void onUserCancel() {

    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        if (preferencesService != null && preferencesService.abTest("RAFOldTexts"))
            return context.getString(R.string.win_freetopup_actionbar_title_old);
        else return context.getString(R.string.win_freetopup_actionbar_title);
    }

    @Override
    public CharSequence getActionBarSubtitle(Context context) {
        return context.getString(R.string.win_topup_subtitle_last);
    }

}
