/*
 * Starts a forced refresh of the general context and, only when an access token exists, one
 * refresh per referral context type. All of them are gathered in a list. Each promise reports
 * through an always callback that updates counters shared under a lock. When the last one settles,
 * a single deferred is resolved with the success count or rejected with the general-context error.
 */
package com.vellevo.recarga.cache;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Refreshes the cached data of the current country from the server.
 */
@Singleton
public class CacheManager {

    private final ContextService contextService;
    private final UserService userService;
    private final PreferencesService preferencesService;

    @Inject
    public CacheManager(ContextService contextService, UserService userService, PreferencesService preferencesService) {
        this.contextService = contextService;
        this.userService = userService;
        this.preferencesService = preferencesService;
    }

    /**
     * Fetches the current country's general context again and, for a logged-in user, the referral
     * contexts. Resolves with the number of resources refreshed once every fetch has settled;
     * rejects when the general context itself failed.
     */
    @SuppressWarnings("unchecked")
    public Promise<Integer, Throwable, Void> refreshCurrentCountryIndex() {
        final DeferredObject<Integer, Throwable, Void> deferred = new DeferredObject<>();
        // Index 0 always holds the general-context refresh; the callbacks rely on that position to
        // know which failure rejects.
        final List<Promise> refreshes = new ArrayList<>();
        refreshes.add(contextService.getGeneralContext(AbstractService.Strategy.REFRESH));
        if (preferencesService.getAccessToken() != null) {
            for (String type : ShareService.RAF_CONTEXT_TYPES) {
                refreshes.add(userService.getRafContext(AbstractService.Strategy.REFRESH, type));
            }
        }

        // One-element arrays let the anonymous callbacks update the counts; settled doubles as
        // their lock.
        final int[] settled = {0};
        final int[] refreshed = {0};
        final Throwable[] indexError = {null};
        for (int i = 0; i < refreshes.size(); i++) {
            // Only a failure at index 0 rejects. A failed referral refresh is simply not counted.
            final boolean index = i == 0;
            refreshes.get(i).always(new AlwaysCallback<Object, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Throwable rejected) {
                    synchronized (settled) {
                        if (state == Promise.State.RESOLVED) {
                            refreshed[0]++;
                        } else if (index) {
                            // A rejection without a throwable gets a generic exception, so reject
                            // is never given null.
                            indexError[0] = rejected != null ? rejected : new Exception("General context refresh failed");
                        }
                        // For example, with a token and two referral types there are three
                        // promises. If the general refresh succeeds and one referral fails, the
                        // third settle resolves with 2. If the general refresh fails, the result
                        // is a rejection whatever the others did.
                        if (++settled[0] == refreshes.size()) {
                            if (indexError[0] != null) {
                                deferred.reject(indexError[0]);
                            } else {
                                deferred.resolve(refreshed[0]);
                            }
                        }
                    }
                }
            });
        }
        return deferred.promise();
    }
}
