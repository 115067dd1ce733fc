/*
 * Fields are injected in onCreate, so they are set before any message is handled. onHandleIntent
 * then joins the SMS parts into one text and loads the general context. If the text matches the
 * configured pattern, it fetches the user from the server. Otherwise it resolves with null, so
 * nothing is stored. Whatever the outcome, the wake lock taken by SmsReceiver is released in the
 * finally block once the chain settles, the 60-second wait runs out, or the thread is interrupted.
 */
package com.vellevo.recarga.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.CellPhoneVerificationConfig;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Handles an SMS that SmsReceiver received. When it is the phone-verification message (it
 * matches the general context's smsSecureRegex2), the verified phones are read again from the
 * server and stored, which tells the verify-phone screen waiting on PreferencesService.
 */
public class SmsIntentService extends IntentService {

    @Inject
    ContextService contextService;

    @Inject
    UserService userService;

    @Inject
    PreferencesService preferencesService;

    public SmsIntentService() {
        super("SmsIntentService");
    }

    @Override
    public void onCreate() {
        // Injection must run after super.onCreate and before onHandleIntent, which reads all three
        // injected fields.
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped outright, and the release in finally is skipped with it.
        if (intent != null) {
            try {
                final String text = getMessageText(intent);
                // When the broadcast has no parts, or no part has a body, no lookup runs, but
                // finally still releases the wake lock.
                if (!TextUtils.isEmpty(text)) {
                    // Blocks up to 60 s so the work runs before the service stops itself.
                    contextService.getGeneralContext().then(new DonePipe<GeneralContext, User, Throwable, Void>() {
                        @Override
                        public Promise<User, Throwable, Void> pipeDone(GeneralContext result) {
                            // Without a verification config no pattern can be tested, so the
                            // message counts as not matching.
                            CellPhoneVerificationConfig config = result.getCellPhoneVerificationConfig();
                            if (config != null && matches(config.getSmsSecureRegex2(), text)) {
                                // REMOTE forces a fresh read from the server, so phones verified
                                // by this SMS show up rather than cached ones.
                                return userService.getUserWithVerifiedPhones(AbstractService.Strategy.REMOTE);
                            }
                            // A non-matching message resolves with null, and the done callback
                            // below then stores nothing.
                            return new DeferredObject<User, Throwable, Void>().resolve(null);
                        }
                    }).done(new DoneCallback<User>() {
                        @Override
                        public void onDone(User user) {
                            // A null user also results when the message did not match, so there is
                            // nothing to store.
                            if (user != null) {
                                preferencesService.setVerifiedPhones(user.getVerifiedPhones());
                            }
                        }
                    }).waitSafely(60 * 1000);
                }
            } catch (InterruptedException e) {
                // The wake lock is released below.
            } finally {
                // This runs on every path through the try block, including a rejected lookup and a
                // wait that timed out.
                SmsReceiver.completeWakefulIntent(intent);
            }
        }
    }

    /**
     * An empty or invalid pattern matches nothing.
     */
    private static boolean matches(String regex, String text) {
        try {
            // find() accepts the pattern anywhere in the body; for example, the pattern \d{6}
            // finds "123456" inside "Your code is 123456".
            return !TextUtils.isEmpty(regex) && Pattern.compile(regex).matcher(text).find();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * The bodies of the SMS_RECEIVED broadcast's parts, joined; null without parts.
     */
    private static String getMessageText(Intent intent) {
        Bundle extras = intent.getExtras();
        // "pdus" is the standard extra of the SMS_RECEIVED broadcast, holding one raw PDU per
        // message part.
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus) {
            // From Android M the PDU's format, 3gpp or 3gpp2, comes from the broadcast's "format"
            // extra; earlier versions use the one-argument form.
            SmsMessage message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"))
                    : SmsMessage.createFromPdu((byte[]) pdu);
            // Parts that fail to parse or have no body are skipped instead of ending the loop.
            if (message != null && message.getMessageBody() != null) {
                // A long SMS arrives as several parts, and joining them lets the pattern match
                // across a part boundary.
                text.append(message.getMessageBody());
            }
        }
        // Returns "" when no part had a body, which onHandleIntent treats like null.
        return text.toString();
    }
}
