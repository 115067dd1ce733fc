/*
 * Returns a ShoppingContext as a jdeferred promise. Both overloads end in the two-argument one,
 * which resolves at once with a newly constructed ShoppingContext, so callbacks attached later run
 * immediately; the default strategy is LOCAL_AND_REMOTE.
 */
package com.ixdelio.android.lib.dataloader;

import com.ixdelio.android.lib.entities.ShoppingContext;
import com.obvatia.android.services.AbstractService;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ContextService {

    public Promise<ShoppingContext, Throwable, Void> getContext(final String url) {
        return getContext(url, AbstractService.Strategy.LOCAL_AND_REMOTE);
    }

    public Promise<ShoppingContext, Throwable, Void> getContext(final String url, AbstractService.Strategy strategy) {
        Deferred<ShoppingContext, Throwable, Void> deferred=new DeferredObject<ShoppingContext, Throwable, Void>();

        deferred.resolve(new ShoppingContext());
        return deferred.promise();
    }
}
