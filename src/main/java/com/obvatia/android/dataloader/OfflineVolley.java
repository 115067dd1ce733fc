package com.obvatia.android.dataloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public class OfflineVolley extends Volley {

    /**
     * Creates a request queue backed by the given cache and starts it.
     *
     * @param context        A {@link Context} used to look up the package info.
     * @param stack          An {@link HttpStack} to use for the network, or null for default.
     * @param diskBasedCache The cache used by the queue.
     * @return A started {@link RequestQueue}.
     */
    @TargetApi(8)
    public static RequestQueue newRequestQueueWithCache(Context context, HttpStack stack, Cache diskBasedCache) {
        // Built as packageName/versionCode, for example com.example.app/42. If the package is not
        // found, the exception is swallowed.
        String userAgent;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A null stack falls back to OkHttpStack.
        if (stack == null) {
            stack = new OkHttpStack();
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = new RequestQueue(diskBasedCache, network);
        queue.start();

        return queue;
    }
}
