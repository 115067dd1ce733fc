/*
 * Base for fragments that store the preference top-up mode at creation, which isOffline in the
 * superclass reads. They can load a country's general context, and optionally its providers, into
 * fields that subclasses read once the returned promise resolves. Both lookups run in parallel
 * through the injected deferred manager. A failure is reported to errorService before it reaches
 * the caller.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;

import javax.inject.Inject;

import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.services.ContextService;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.DoneFilter;
import org.jdeferred.FailFilter;

public abstract class AbstractPhoneFragment extends AbstractPreShoppingCartFragment {

    @Inject
    protected ContextService contextService;

    @Inject
    protected AndroidDeferredManager deferredManager;

    protected GeneralContext generalContext;
    protected List<Provider> contextProviders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        topupMode = preferencesService.getTopupMode();
        // The options menu is requested only when a subclass reports a non-zero menu id.
        setHasOptionsMenu(getActionBarMenuId() != 0);
    }

    @Override
    protected boolean isOfflineTopupMode() {
        return preferencesService.isOfflineTopupMode();
    }

    @Override
    protected boolean isBonusTopupMode() {
        return preferencesService.isBonusTopupMode();
    }

    protected Promise<Void, Throwable, Void> syncUIToCountry(final String countryIso) {
        return syncUIToCountry(countryIso, false);
    }

    protected Promise<Void, Throwable, Void> syncUIToCountry(final String countryIso, final boolean syncProviders) {

        // Slot 0 always holds the general context request and slot 1 the providers request, so the
        // array has one or two entries.
        Promise[] promises = new Promise[syncProviders ? 2 : 1];

        promises[0] = contextService.getGeneralContext(countryIso);

        if (syncProviders) {
            promises[1] = contextService.getProviders(countryIso);
        }

        // The combined promise resolves once every request succeeds, with results in array order,
        // and rejects on the first failure; the returned promise carries no value, only
        // completion.
        return deferredManager.when(promises)
                .then(new DoneFilter<MultipleResults, Void>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Void filterDone(MultipleResults result) {
                        generalContext = (GeneralContext) result.get(0).getResult();
                        if (syncProviders) {
                            contextProviders = (List) result.get(1).getResult();
                        }
                        return null;
                    }
                }, new FailFilter<OneReject, Throwable>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Throwable filterFail(OneReject result) {
                        // The error is reported here and also returned, so callers' own fail
                        // handlers still receive it.
                        Throwable error = (Throwable) result.getReject();
                        errorService.onFail(error);
                        return error;
                    }
                });
    }
}
