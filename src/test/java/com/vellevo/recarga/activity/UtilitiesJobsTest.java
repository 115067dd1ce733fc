package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellevo.recarga.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying a bill: the bar code read by the in-app scanner brings the bill the server found, and the
 * bill reminders are a tap away.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobsTest {
    /** An electricity bill (segment 3) of R$ 123,45. */
    private static final String BILL = "83800000001234500000000000000000000000000000";

    @Test
    public void aScannedBillShowsWhatTheServerReadAndTheRemindersOpen() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity methods = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/user/utilities"))
                .putExtra("enable-experiment", "BarcodeScanner"));

        assertTrue(AppHost.visibleTexts(methods).toString(), AppHost.pressText(methods, "Scan the bar code"));
        AppHost.allowRequestedPermissions(methods);
        Intent scan = shadowOf(methods).getNextStartedActivity();
        AppHost.returnResult(methods, scan.putExtra(Intent.EXTRA_TEXT, BILL));
        Activity bill = AppHost.follow(methods);

        List<String> shown = AppHost.visibleTexts(bill);
        assertEquals(UtilityConfirmationActivity.class, bill.getClass());
        assertTrue(shown.toString(), shown.contains("Electricity") && shown.contains("R$ 123,45"));

        assertTrue(AppHost.pressText(methods, "Bill reminders"));
        Activity reminders = AppHost.follow(methods);
        assertEquals(UtilityReminderActivity.class, reminders.getClass());
        assertTrue(AppHost.visibleTexts(reminders).toString(), AppHost.visibleTexts(reminders).contains("Bill reminders"));
    }
}
