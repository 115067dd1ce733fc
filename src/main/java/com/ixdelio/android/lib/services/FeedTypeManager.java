/*
 * Builds the user's current feed choice from the stored preferences on every call, so a country,
 * city or channel saved there shows up the next time getFeedType is asked, with nothing cached
 * here.
 */
package com.ixdelio.android.lib.services;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.ixdelio.android.lib.entities.FeedType;

/**
 * The feed the user last chose, as the preferences keep it.
 */
@Singleton
public class FeedTypeManager {

    private final PreferencesService preferencesService;

    @Inject
    public FeedTypeManager(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    public FeedType getFeedType() {
        return new FeedType(preferencesService.getCurrentCountry().getCode(),
                preferencesService.getCurrentCity().getId(), preferencesService.getCurrentChannel());
    }
}
