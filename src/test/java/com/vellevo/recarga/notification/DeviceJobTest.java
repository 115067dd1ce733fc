/*
 * Drives two background jobs end to end against the backend: a registration broadcast and an
 * incoming SMS. Each is delivered through AppHost.broadcast and checked first by the service it
 * started, then after AppHost.settle by what the app's PreferencesService holds. For registration,
 * the server's user record is checked too. Both tests set the SIM's line number first, because the
 * verified phone they expect is that line's digits. deliverPdu builds the raw SMS bytes that the
 * SMS test hands in.
 */
package com.vellevo.recarga.notification;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part with the server: the registration run joins the device, registers it for
 * pushes, posts the stats event and the SIM's line; the verification SMS stores the phones the
 * server verified.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest {
    @Test
    public void theRegistrationRunJoinsTheDeviceAndPostsItsStats() throws Exception {
        AppHost.backend();
        AppHost.install();
        // The line is set before the run because the verified phone below comes from it: "+55 11
        // 91234 0001" is expected back as 5511912340001, the digits without plus or spaces.
        giveTheSimTheLine("+55 11 91234 0001");
        PreferencesService preferences = preferences();
        preferences.setPolicyAccepted();
        Intent run = new Intent(AppHost.context(), RegistrationReciever.class)
                .putExtra(RegistrationIntentService.POST_STATS_EVENT, RegistrationIntentService.POST_STATS_EVENT_OPEN);

        // The receiver hands the run on, and broadcast returns the started service's intent, so
        // its class name shows where the run went.
        assertEquals(RegistrationIntentService.class.getName(), AppHost.broadcast(run).getComponent().getClassName());
        AppHost.settle();

        assertNotNull(preferences.getAccessToken());
        assertNotNull(preferences.getRegistrationId());
        // The registration id known to the API must equal the one stored locally, which shows the
        // push registration reached the server.
        assertEquals(preferences.getRegistrationId(), preferences.getApiRegistrationId());
        // Every part succeeded, the stats post too, so no retry is left.
        assertNull(AppHost.alarmFor(RegistrationReciever.class));
        // REMOTE asks the server, so the verified phones come from the server's record and not
        // from a local copy.
        User user = (User) AppHost.outcome(AppHost.userService().getUserWithVerifiedPhones(AbstractService.Strategy.REMOTE));
        assertTrue(user.getVerifiedPhones().toString(), user.getVerifiedPhones().contains("5511912340001"));
    }

    @Test
    public void theVerificationSmsStoresTheVerifiedPhones() throws Exception {
        giveTheSimTheLine("+55 11 91234 0002");
        AppHost.startAsNewUser(shown -> { });
        // The SMS arrives as the system delivers it: one raw PDU in the pdus array, with format
        // 3gpp telling the platform how to parse it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][]{deliverPdu("28888", "Your code 4821")}).putExtra("format", "3gpp");

        assertEquals(SmsIntentService.class.getName(), AppHost.broadcast(sms).getComponent().getClassName());
        AppHost.settle();

        // The stored phones hold the SIM line's digits, 5511912340002, not the SMS sender's
        // number.
        assertTrue(String.valueOf(preferences().getVerifiedPhones()), preferences().getVerifiedPhones().contains("5511912340002"));
    }

    private static void giveTheSimTheLine(String number) {
        shadowOf((TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private static PreferencesService preferences() {
        // AppHost.userService() is called only for its effect; its result is dropped before the
        // application's PreferencesService is read.
        AppHost.userService();
        return ((RecargaApplication) AppHost.context()).getPreferencesService();
    }

    /**
     * A GSM SMS-DELIVER PDU from a short number, as the radio hands it to Android.
     */
    private static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // In the leading bytes, the third holds the sender's digit count, taken before any
        // padding: 5 for "28888".
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // Digits go two to a byte, so an odd count gets an F filler: "28888" becomes "28888F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written swapped and read as hex: "28" gives 0x82, "88" gives 0x88, and
            // "8F" gives 0xF8.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(new byte[]{0x00, 0x00, 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00});
        // The body is the text packed into GSM 7-bit septets by Android's GsmAlphabet.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }
}
