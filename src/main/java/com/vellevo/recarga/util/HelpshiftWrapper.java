/*
 * Connects the app to the Helpshift support SDK. init installs the SDK at startup; the instance
 * built by the dependency graph is given a PreferencesService and registers itself through
 * setSingletonInstance, after which the static show methods send the stored user's id, name,
 * email, country and segment with every FAQ or conversation screen. Before that registration the
 * screens still open, only without user data.
 */
package com.vellevo.recarga.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.helpshift.Core;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.services.PreferencesService;

import java.util.HashMap;
import java.util.Map;

/**
 * The Helpshift SDK: FAQs and support conversations, tagged with the user the preferences know.
 * The screens call it statically; the instance built by the graph registers itself for that.
 */
@Singleton
public class HelpshiftWrapper {

    private static final String TAG = "HelpshiftWrapper";

    /**
     * Written by setSingletonInstance and read by buildConfig; null until the graph's instance
     * registers.
     */
    private static HelpshiftWrapper instance;

    private PreferencesService preferencesService;

    @Inject
    public HelpshiftWrapper() {
    }

    /**
     * Installs the SDK with the keys from the helpshift_* resources.
     */
    public static void init(RecargaApplication application) {
        // Any exception from Core.init or Core.install is logged and not rethrown, so app startup
        // goes on.
        try {
            Core.init(Support.getInstance());
            Core.install(application,
                    application.getString(R.string.helpshift_api_key),
                    application.getString(R.string.helpshift_domain),
                    application.getString(R.string.helpshift_app_id));
        } catch (Exception e) {
            Log.e(TAG, "Helpshift install failed", e);
        }
    }

    public void setPreferencesService(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    public void setSingletonInstance() {
        instance = this;
    }

    public void handlePush(Context context, Intent intent) {
        // Forwards the push intent to the SDK unchanged.
        Core.handlePush(context, intent);
    }

    public static void showFAQs(Activity activity) {
        Support.showFAQs(activity, buildConfig(null));
    }

    public static void showFAQ(Activity activity, String publishId) {
        Support.showSingleFAQ(activity, publishId, buildConfig(null));
    }

    /**
     * A conversation about the given order (0 when there is none).
     */
    public static void showConversation(Activity activity, long orderNumber) {
        Map<String, Object> metadata = new HashMap<>();
        // Zero means no order, so the key is left out rather than sent as 0.
        if (orderNumber != 0) {
            metadata.put("order", orderNumber);
        }
        Support.showConversation(activity, buildConfig(metadata));
    }

    /**
     * Identifies the user to Helpshift and adds their country and segment to the metadata.
     */
    private static ApiConfig buildConfig(Map<String, Object> extraMetadata) {
        Map<String, Object> metadata = new HashMap<>();
        // Without a registered instance or a preferences service, the config carries only the
        // extra metadata.
        PreferencesService preferencesService = instance != null ? instance.preferencesService : null;
        if (preferencesService != null) {
            String userId = preferencesService.getUserId();
            if (userId != null) {
                // Building any config also sets the SDK's user identifier as a side effect.
                Support.setUserIdentifier(userId);
                metadata.put("user_id", userId);
            }
            LoginResponse.UserData userData = preferencesService.getUserData();
            if (userData != null) {
                // Joins first and last name with a space; with only a last name the trim drops the
                // leading space, and with neither the name is empty.
                String name = userData.getFirst_name() != null ? userData.getFirst_name() : "";
                if (userData.getLast_name() != null) {
                    name = (name + " " + userData.getLast_name()).trim();
                }
                // The email is passed as stored, possibly null.
                Core.setNameAndEmail(name, userData.getEmail());
            }
            metadata.put("country", preferencesService.getCountryCode());
            metadata.put("segment", preferencesService.getAb());
        }
        if (extraMetadata != null) {
            // Added last, so a caller's key replaces the same key taken from the preferences.
            metadata.putAll(extraMetadata);
        }
        return new ApiConfig.Builder().setCustomMetadata(new Metadata(metadata)).build();
    }
}
