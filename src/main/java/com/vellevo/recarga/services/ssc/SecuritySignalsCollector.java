package com.vellevo.recarga.services.ssc;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.vellevo.recarga.services.PreferencesService;

/**
 * Collects the device's security signals at most once a day.
 */
@Singleton
public class SecuritySignalsCollector {

    private static final String LAST_COLLECTION = "security_signals_last_collection";
    private static final long REFRESH_INTERVAL = 24L * 60 * 60 * 1000;

    private final PreferencesService preferencesService;
    private final SafetyNetCollector safetyNetCollector;

    @Inject
    public SecuritySignalsCollector(PreferencesService preferencesService, SafetyNetCollector safetyNetCollector) {
        this.preferencesService = preferencesService;
        this.safetyNetCollector = safetyNetCollector;
    }

    /**
     * Collects again when a day has passed since the last collection, or none was made.
     */
    public void refreshIfNeeded() {
        SharedPreferences preferences = preferencesService.getPreferences();
        long now = System.currentTimeMillis();
        if (now - preferences.getLong(LAST_COLLECTION, 0) >= REFRESH_INTERVAL) {
            preferences.edit().putLong(LAST_COLLECTION, now).apply();
            safetyNetCollector.collect();
        }
    }
}
