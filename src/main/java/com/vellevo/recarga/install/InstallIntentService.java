/*
 * Processes install intents handed over by InstallBroadcastReceiver on the IntentService worker
 * thread. Unless the throttle check rejects the intent, the "referrer" extra is tracked and stored
 * as the source URL. Its "uri" query parameter, when present, is stored and decoded into a deep
 * link, and a deep link to the shopping cart that carries a creditRequest produces a
 * credit-request notification. Afterwards the arrival is tracked, a start URI is requested if none
 * has been requested yet, and the intent is forwarded to RegistrationIntentService. Injection in
 * onCreate fills the service fields before any intent is handled.
 */
package com.vellevo.recarga.install;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import javax.inject.Inject;

import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.CreditRequest;
import com.vellevo.recarga.notification.RegistrationIntentService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public class InstallIntentService extends IntentService {

    public static final String EXTRA_SOURCE = "xsrc";

    /**
     * Package-visible so the injection adapter can assign it directly.
     */
    @Inject
    TrackingService trackingService;
    @Inject
    PreferencesService preferencesService;
    @Inject
    NotificationService notificationService;
    @Inject
    RouterService routerService;
    @Inject
    UserService userService;

    public InstallIntentService() {
        super("InstallIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a throttled one skips everything below, including the forward to
        // RegistrationIntentService.
        if (intent != null && checkLimit(intent)) {
            long start = System.currentTimeMillis();
            if (intent.getExtras() != null) {
                String referrer = intent.getExtras().getString("referrer");

                // With no referrer the parsing is skipped, but the arrival event, the start URI
                // request and the forwarding below still run.
                if (!TextUtils.isEmpty(referrer)) {
                    trackingService.event("Misc", "referrer", referrer);

                    Uri uri = null;

                    //Se falhar o parse da URL, tenta adicionar o referrer como query String da URI relativa
                    try {
                        uri = Uri.parse(referrer);
                    } catch (Throwable t) {
                    }

                    try {
                        if (uri == null || uri.isRelative()) {
                            uri = Uri.parse("recarga:///?" + referrer);
                        }
                        preferencesService.setFromUrl(uri);

                        // getQueryParameter already decodes the value once, and getRedirectUri
                        // decodes it a second time, so percent escapes inside the link are decoded
                        // twice in total.
                        String uriParam = uri.getQueryParameter("uri");
                        if (!TextUtils.isEmpty(uriParam)) {
                            preferencesService.setInstallUri(uriParam);

                            Uri redirectUri = getRedirectUri(uriParam);
                            if (redirectUri != null) {
                                preferencesService.setFromUrl(redirectUri);

                                Pattern shoppingCartPattern = routerService.getUrlPatterns().get(ShoppingCartActivity.class);
                                mockUrlAdjustment(redirectUri, shoppingCartPattern, uriParam);
                            }

                        }

                        // Elapsed time is recorded as "Timing" only when every step succeeds; any
                        // throwable above, including an IllegalArgumentException from decoding,
                        // lands in the catch and is recorded as "Error".
                        NewRelic.recordMetric("InstallIntentService", "Timing", System.currentTimeMillis() - start);
                    } catch (Throwable t) {
                        trackingService.error("referrer " + referrer, t);
                        NewRelic.recordMetric("InstallIntentService", "Error", System.currentTimeMillis() - start);
                    }
                }
            }

            // Uses the EXTRA_SOURCE extra, falling back to "none", together with the milliseconds
            // since app start.
            trackingService.event("app", "installIntentArrival", intent.getExtras() != null ? Utils.getString(intent.getExtras(), EXTRA_SOURCE, "none") : "none", preferencesService.getMillisSinceAppStart());

            // Requested only while the preferences report no earlier start URI call; a null kid is
            // sent as an empty string.
            if (!preferencesService.hasCalledStartUri()) {
                //Solicita a URI de start
                userService.getStartUri(preferencesService.getKid() == null ? "" : preferencesService.getKid());
            }

            Intent postIntent = new Intent(getApplicationContext(), RegistrationIntentService.class);
            // Copies every extra of the install intent, such as the referrer, before adding the
            // "install" stats event.
            postIntent.putExtras(intent);
            postIntent.putExtra("com.vellevo.recarga.notification.POST_STATS_EVENT", "install");
            startService(postIntent);
        }
    }

    /**
     * Com o teste A/B de throttle ativo, ignora o intent de instalação após mais de 20 eventos de broadcast
     *
     * @param intent
     * @return
     */
    private boolean checkLimit(Intent intent) {
        // Throttles only when the ThrottleInstall test is on, and the count is only read here, not
        // incremented. Example: a count of 21 returns false and tracks "Times: 21 - <source> -
        // <referrer>", while a count of 20 still returns true.
        boolean allow = true;
        if (preferencesService.abTest("ThrottleInstall")) {
            int installationBroadcastEventsCount = preferencesService.getInstallationBroadcastEventsCount();
            allow = true;

            if (installationBroadcastEventsCount > 20) {
                allow = false;
                String desc = "Times: " + installationBroadcastEventsCount;
                if (intent.getExtras() != null) {
                    if (!TextUtils.isEmpty(intent.getExtras().getString(InstallIntentService.EXTRA_SOURCE))) {
                        desc += " - " + intent.getExtras().getString(InstallIntentService.EXTRA_SOURCE);
                    }
                    if (!TextUtils.isEmpty(intent.getExtras().getString("referrer"))) {
                        desc += " - " + intent.getExtras().getString("referrer");
                    }
                }
                trackingService.event("Misc", "InstallationBroadcast", desc);
            }
        }
        return allow;
    }

    /**
     * Decodifica o parâmetro uri para obter a URI de redireção (link profundo)
     *
     * @param uriParam
     * @return
     */
    private Uri getRedirectUri(String uriParam) {
        // Null is returned only if UTF-8 were unsupported; a malformed percent escape throws
        // IllegalArgumentException out to the caller's catch.
        Uri redirectUri = null;
        try {
            redirectUri = Uri.parse(URLDecoder.decode(uriParam, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return redirectUri;
    }

    /**
     * Se a URI de redireção aponta para o carrinho e traz um creditRequest, exibe a notificação de pedido de crédito.
     */
    private void mockUrlAdjustment(Uri originalUri, Pattern shoppingCartPattern, String uriParam) throws InterruptedException {
        // An unmatched path, or a creditRequest that fromJson does not turn into an object, ends
        // here without a notification.
        if (shoppingCartPattern.matcher(originalUri.getPath()).matches()) {
            CreditRequest creditRequest = preferencesService.fromJson(originalUri.getQueryParameter("creditRequest"), CreditRequest.class);

            if (creditRequest != null) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.request_credit_notification_title, creditRequest.getAmount()));
                bundle.putString("message", creditRequest.getTitle());
                bundle.putString("uri", uriParam);
                // Blocks this worker thread for up to 60 seconds while the notification is
                // handled, which also delays the rest of onHandleIntent.
                notificationService.handleNotification(bundle).waitSafely(60000);
            }
        }
    }
}
