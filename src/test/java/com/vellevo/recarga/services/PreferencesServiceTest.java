/*
 * Checks PreferencesService rules on the instance the application injects. An A/B override wins
 * over the server's config until it is set to null, the top-up mode reads back what was set, and
 * an object written to JSON reads back field for field.
 */
package com.vellevo.recarga.services;

import com.obvatia.android.entities.ClientConfig;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.ProgrammedTopUp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the app's PreferencesService that screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesServiceTest {
    private PreferencesService preferences;

    @Before
    public void injectTheAppsService() {
        // inject fills the policy's preferencesService field with the instance the application
        // uses.
        RefreshTokenPolicy services = new RefreshTokenPolicy(null, null, null);
        ((RecargaApplication) AppHost.context()).inject(services);
        preferences = services.preferencesService;
    }

    @Test
    public void anAbOverrideBeatsTheServersValueUntilRemoved() {
        ClientConfig config = new ClientConfig();
        config.setTests(Collections.singletonMap("Transport", new Boolean[]{false, true}));
        preferences.setClientConfig(config);
        // With group 1, the server's array {false, true} for Transport turns it on, as the next
        // line checks.
        preferences.setAb(1);
        assertTrue(preferences.isTransportEnabled());

        preferences.overrideAb("Transport", false);
        assertFalse(preferences.isTransportEnabled());
        // realAbTest still gives the server's true while the override hides it.
        assertTrue(preferences.realAbTest("Transport"));

        // Null removes the override, so the server's value shows again.
        preferences.overrideAb("Transport", null);
        assertTrue(preferences.isTransportEnabled());
    }

    @Test
    public void theTopUpModeRoundTrips() {
        assertEquals(PreferencesService.TopupMode.DEFAULT, preferences.getTopupMode());
        preferences.setTopupMode(PreferencesService.TopupMode.OFFLINE);
        // OFFLINE also answers true to isOfflineTopupMode, the shorthand check.
        assertTrue(preferences.isOfflineTopupMode());
        preferences.setTopupMode(PreferencesService.TopupMode.SELF_WALLET_CREDIT);
        assertEquals(PreferencesService.TopupMode.SELF_WALLET_CREDIT, preferences.getTopupMode());
    }

    /**
     * ProgrammedTopUpsFragment hands a scheduled top-up to ProgrammedTopUpActivity as a JSON extra;
     * its period goes through the app's own deserializer.
     */
    @Test
    public void aJsonExtraIsReadBackAsWritten() {
        ProgrammedTopUp topUp = new ProgrammedTopUp();
        topUp.setPeriod(ProgrammedTopUp.Period.weekly);
        topUp.setTopupDay(3);
        topUp.setCellNumber("11987654321");

        // The same service writes and reads, so the period enum passes through its own serializer
        // in both directions.
        ProgrammedTopUp read = preferences.fromJson(preferences.toJson(topUp), ProgrammedTopUp.class);

        assertEquals(ProgrammedTopUp.Period.weekly, read.getPeriod());
        assertEquals(Integer.valueOf(3), read.getTopupDay());
        assertEquals("11987654321", read.getCellNumber());
    }
}
