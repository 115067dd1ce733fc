/*
 * Lists international providers for a source country and, on a tap, fills a shared NewPhone with
 * the chosen provider and opens the phone screen. getProviders creates the NewPhone once and
 * stamps it with the source country code, which also selects which providers are fetched.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Provider;

import java.util.List;

import org.jdeferred.Promise;

public class IntlProvidersFragment extends ProvidersFragment {

    private NewPhone newPhone;

    @Override
    protected String getViewName() {
        // Offline mode takes precedence over bonus mode when both are set.
        if(preferencesService.isOfflineTopupMode()){
            return "IntlProvidersOffline";
        }else if(preferencesService.isBonusTopupMode()){
            return "IntlProvidersBonus";
        }else {
            return "IntlProviders";
        }
    }

    @Override
    public void onItemClick(View v, Provider provider) {
        // newPhone is only created in getProviders, so taps rely on the list having been loaded
        // through it.
        newPhone.setProviderId(provider.getId());
        newPhone.setCountryCode(provider.getCountryCode());
        newPhone.setCardId(getFirstCardId(provider));
        newPhone.setIsInternational(true);
        routerService.startPhoneActivity(getActivity(), newPhone);
    }

    private Long getFirstCardId(Provider provider) {

        // The first prices group supplies the card id; a provider with no groups leaves it null.
        if(provider.getPricesGroups() != null && provider.getPricesGroups().size() > 0){
            return provider.getPricesGroups().get(0).getCardId();
        }else {
            return null;
        }
    }

    @Override
    protected Promise<List<Provider>, Throwable, Void> getProviders() {
        // The NewPhone is created once, so later loads keep the same source country and any fields
        // already set.
        if(newPhone == null) {
            newPhone = new NewPhone();
            newPhone.setSourceCountryCode(getSourceCountryCode());
        }
        return contextService.getIntlProviders(newPhone.getSourceCountryCode());
    }

    private String getSourceCountryCode() {
        // The stored country code is the default, and a non-empty extra in the activity's intent
        // overrides it.
        String countryCode = preferencesService.getCountryCode();

        Activity activity = getActivity();
        if(activity != null){
            Intent intent = activity.getIntent();
            if(intent != null){
                String sourceCountryCode = intent.getStringExtra(IntlProvidersActivity.EXTRA_SOURCE_COUNTRY_CODE);
                if(!TextUtils.isEmpty(sourceCountryCode)){
                    countryCode = sourceCountryCode;
                }
            }
        }

        return countryCode;
    }
}
