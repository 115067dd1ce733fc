/*
 * Adapts the library's UsersService for the recarga app by taking the balance from the recarga
 * UserService instead of the parent's own request; the constructor passes every other dependency
 * to the parent unchanged.
 */
package com.vellevo.recarga.ixdelio;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.services.TrackingService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;

import org.jdeferred.Promise;

@Singleton
public class UserService extends UsersService {

    /**
     * This field is also set in the constructor, and field injection then assigns it again from
     * the same binding.
     */
    @Inject
    com.vellevo.recarga.services.UserService recargaUserService;

    @Inject
    public UserService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
                       TrackingService trackingService, com.ixdelio.android.lib.services.PreferencesService preferencesService,
                       com.vellevo.recarga.services.UserService recargaUserService,
                       UiLifecycleHelper loadingIndicator) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, loadingIndicator);

        this.recargaUserService = recargaUserService;
    }

    /**
     * Every balance request goes to the recarga service with the LOCAL_AND_REMOTE strategy, and
     * that service's promise is returned as it is.
     */
    @Override
    public Promise<BalanceSummary, Throwable, Void> getBalance() {
        return recargaUserService.getBalance(AbstractService.Strategy.LOCAL_AND_REMOTE);
    }
}
