package com.vellevo.recarga.activity;

import android.os.Bundle;

import b.a.a_2;

import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.services.ContextService;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.b.c_2;
import org.jdeferred.b.e;
import org.jdeferred.d;
import org.jdeferred.g;

public abstract class AbstractPhoneFragment extends AbstractPreShoppingCartFragment {

    @a_2
    protected ContextService contextService;

    @a_2
    protected AndroidDeferredManager deferredManager;

    protected GeneralContext generalContext;
    protected List<Provider> contextProviders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // topupMode is read once at creation, so isOffline() does not see later preference
        // changes. isOfflineTopupMode() reads the preference each time.
        topupMode = preferencesService.getTopupMode();
        // The options menu is enabled only when the subclass supplies a non-zero menu id.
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

    /**
     * This overload fetches only the general context, never the providers.
     */
    protected Promise<Void, Throwable, Void> syncUIToCountry(final String countryIso) {
        return syncUIToCountry(countryIso, false);
    }

    protected Promise<Void, Throwable, Void> syncUIToCountry(final String countryIso, final boolean syncProviders) {

        // The array has one slot, or two when syncProviders is set. For example, false gives one
        // promise, the general context.
        Promise[] promises = new Promise[syncProviders ? 2 : 1];

        promises[0] = contextService.getGeneralContext(countryIso);

        if (syncProviders) {
            promises[1] = contextService.getProviders(countryIso);
        }

        return deferredManager.when(promises)
                .then(new d<c_2, Void>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Void filterDone(c_2 result) {
                        // Keep the 0 and 1 read here in step with the slots filled above: general
                        // context first, providers second only when syncProviders is set.
                        generalContext = (GeneralContext) result.a(0).a;
                        if (syncProviders) {
                            contextProviders = (List) result.a(1).a;
                        }
                        return null;
                    }
                }, new g<e, Throwable>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Throwable filterFail(e result) {
                        // The error goes to errorService and is also returned, so the caller's
                        // fail handlers still receive it.
                        Throwable error = (Throwable) result.b;
                        errorService.onFail(error);
                        return error;
                    }
                });
    }
}
