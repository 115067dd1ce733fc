/*
 * Shows either a web page from the intent's data URI or an HTML string from its "content" extra,
 * and decides per navigation whether the embedded view loads a URL or another screen takes over.
 * onCreate inflates the layout and calls setupWebViewAndHandleIntent, which waits for the context
 * service's list of path regexes before installing a WebViewClient and only then loads the intent
 * through handleIntent, so nothing is loaded until that promise resolves. The client sends recarga
 * URLs to the redirect activity unless their path matches one of those regexes, ends survey
 * thank-you pages at home, returns a login code to the caller and turns mailto links into a send
 * intent. A full-screen spinner covers the first load; later loads show a toolbar spinner instead,
 * and back presses are ignored while it is visible.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.RouterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class WebViewActivity extends AbstractActivity {
    private WebView webview;
    private ProgressBar toolbarProgressBar;
    /**
     * Query parameter read from the login redirect URI; its value is returned to the caller under
     * AuthenticationService.CODE.
     */
    private static final String CODE_QUERY_PARAM = "code";

    /**
     * Set by member injection; its promise supplies the path regexes that keep matching recarga
     * URLs inside the view.
     */
    @Inject ContextService contextService;

    @Override
    protected String getActivityName() {
        return "WebView";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webview = (WebView) findViewById(R.id.webview);

        // The support action bar can be null depending on the theme, so the up arrow is enabled
        // only when one exists.
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // Runs after the webview field is assigned because the callbacks installed here read that
        // field.
        setupWebViewAndHandleIntent();
    }

    /**
     * Puts the screen into its loading state and configures the view right away, but installs the
     * WebViewClient and loads content only inside the promise callback.
     */
    private void setupWebViewAndHandleIntent() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        toolbarProgressBar = (ProgressBar) findViewById(R.id.toolbar_progress_spinner);
        // The full-screen spinner covers the hidden webview until onPageFinished swaps their
        // visibility.
        progressBar.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.requestFocus(View.FOCUS_DOWN);
        // On a press or release the view takes focus if it lacks it; returning false leaves the
        // touch for the WebView's own handling.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // jdeferred's then takes a done and a fail callback; errorService is passed as the fail
        // callback, so if the redirect list fails no client is installed and handleIntent is never
        // called.
        contextService.getWebViewRedirects()
            .then(new DoneCallback<List<String>>() {
                @Override
                public void onDone(List<String> webViewRedirects) {
                    // Each regex is compiled once here rather than on every navigation; an empty
                    // list means no recarga URL stays in the view.
                    final List<Pattern> forceWebViewPatterns = new ArrayList<Pattern>(webViewRedirects.size());
                    for (String webViewRedirect : webViewRedirects) {
                        forceWebViewPatterns.add(Pattern.compile(webViewRedirect));
                    }


                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
                            // The error code is turned into a localized message, and home is
                            // started in the always callback, whatever the outcome of reporting
                            // the error.
                            errorService.onError(getErrorMessage(errorCode, description), null)
                                    .always(new AlwaysCallback<Void, Throwable>() {
                                        @Override
                                        public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                                            routerService.startHomeActivity(WebViewActivity.this);
                                        }
                                    });
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Any exception thrown while parsing or routing lands in the empty
                            // catch and ends at the final return false, so the view loads the URL
                            // itself.
                            try {
                                Uri uri = Uri.parse(url);


                                if (RouterService.isRecargaUri(uri)) {
                                    // matches() needs the whole path to match: a pattern
                                    // "/help/.*" keeps "/help/faq" in the view but not
                                    // "/x/help/faq". A null path makes matcher throw, which leads
                                    // to the view loading the URL.
                                    for (final Pattern pattern : forceWebViewPatterns) {
                                        if (pattern.matcher(uri.getPath()).matches()) {
                                            //Let the webview handle the url.
                                            return false;
                                        }
                                    }

                                    //Do not let the webview follow recarga "links" to other activities.
                                    startProgress();
                                    // Returning true stops the WebView from loading the URL; the
                                    // redirect activity receives it instead.
                                    routerService.startUrlRedirectActivity(WebViewActivity.this, url);
                                    return true;

                                } else if (isSurveyThanksUri(uri)) {
                                    // Reaching a survey thank-you page ends the web flow and
                                    // returns to the home screen.
                                    routerService.startHomeActivity(WebViewActivity.this);
                                    return true;
                                } else if (isGoogleWebLoginUri(uri)) {
                                    // A URI with the app's own scheme is a login redirect: its
                                    // code parameter and the email from the starting intent go
                                    // back to the caller as the activity result, and the activity
                                    // finishes.
                                    Intent intent = new Intent();
                                    intent.putExtra(AuthenticationService.CODE, uri.getQueryParameter(CODE_QUERY_PARAM));
                                    intent.putExtra(AuthenticationService.EMAIL, getIntent().getStringExtra(AuthenticationService.EMAIL));
                                    setResult(2546, intent);
                                    finish();
                                    return true;
                                } else if (isMailTo(uri)) {

                                    startProgress();
                                    Intent i = new Intent(Intent.ACTION_SEND);

                                    // Group 1 is everything before the first '?', group 2 the
                                    // optional rest with its '?': "mailto:x?subject=Hi" gives "x"
                                    // and "?subject=Hi".
                                    final Matcher mailToMatcher = MAILTO_PATTERN.matcher(url);
                                    if (mailToMatcher.matches()) {
                                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {mailToMatcher.group(1)});
                                        final String query = mailToMatcher.group(2);
                                        if (query != null) {
                                            // Group 2 starts with '?', so appending it to a
                                            // throwaway http base yields a URI whose query parser
                                            // decodes subject and body.
                                            final Uri parsedQuery = Uri.parse("http://dummy.com/" + query);
                                            final String subject = parsedQuery.getQueryParameter("subject");
                                            // A missing or empty subject or body adds no extra to
                                            // the intent.
                                            if (!TextUtils.isEmpty(subject)) {
                                                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                            }
                                            final String body = parsedQuery.getQueryParameter("body");
                                            if (!TextUtils.isEmpty(body)) {
                                                i.putExtra(Intent.EXTRA_TEXT, body);
                                            }
                                        }
                                        // The mail MIME type lets the chooser offer apps that can
                                        // send mail.
                                        i.setType("message/rfc822");
                                        startActivity(Intent.createChooser(i, getString(R.string.order_state_contact_text)));
                                        return true;
                                    } else {
                                        // A mailto URL the pattern rejects, such as one with
                                        // nothing before '?', is left for the view to load.
                                        return false;
                                    }
                                }
                            } catch (Exception e) {
                                //Ignore.
                            }

                            // URLs matching none of the cases above load in the view.
                            return false;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // The full-screen spinner is visible only until the first page
                            // finishes, so the toolbar spinner shows for later loads only.
                            boolean showToolbarProgressBar = !(progressBar.getVisibility() == View.VISIBLE);

                            toolbarProgressBar.setVisibility(showToolbarProgressBar ? View.VISIBLE : View.GONE);

                            // Below 3.0 shouldOverrideUrlLoading is not called automatically, so it is called from here
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                Uri uri = Uri.parse(url);

                                // Only plain http URLs are rerouted here; when the routing method
                                // takes over, the load the view already started is stopped.
                                if (url != null && "http".equals(uri.getScheme())) {
                                    boolean shouldOverride = shouldOverrideUrlLoading(view, url);

                                    if (shouldOverride) {
                                        view.stopLoading();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            // Hides both spinners and reveals the view; once the full-screen
                            // spinner is gone it is never shown again, so later loads use the
                            // toolbar spinner.
                            toolbarProgressBar.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            webview.setVisibility(View.VISIBLE);
                        }
                    });

                    // Loading only starts here, after the regexes are compiled and the client
                    // installed, so the first navigation is already routed.
                    handleIntent(getIntent());
                }
            }, errorService);

    }

    /**
     * Maps known WebViewClient error codes to localized strings, e.g. ERROR_TIMEOUT gives
     * webview_error_timeout; any other code leaves errorMsg null.
     */
    private String getErrorMessage(int errorCode, String defaultErrorMsg) {
        String errorMsg = null;

        if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
            errorMsg = getString(R.string.webview_error_authentication);
        } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
            errorMsg = getString(R.string.webview_error_timeout);
        } else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
            errorMsg = getString(R.string.webview_error_too_many_requests);
        } else if (errorCode == WebViewClient.ERROR_UNKNOWN) {
            errorMsg = getString(R.string.webview_error_unknown);
        } else if (errorCode == WebViewClient.ERROR_CONNECT) {
            errorMsg = getString(R.string.webview_error_connect);
        } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            errorMsg = getString(R.string.webview_error_ssl_handshake);
        } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            errorMsg = getString(R.string.webview_error_host_lookup);
        } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
            errorMsg = getString(R.string.webview_error_proxy_authentication);
        } else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
            errorMsg = getString(R.string.webview_error_redirect_loop);
        } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
            errorMsg = getString(R.string.webview_error_unsupported_auth_scheme);
        } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            errorMsg = getString(R.string.webview_error_unsupported_scheme);
        } else if (errorCode == WebViewClient.ERROR_FILE) {
            errorMsg = getString(R.string.webview_error_file);
        } else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
            errorMsg = getString(R.string.webview_error_file_not_found);
        } else if (errorCode == WebViewClient.ERROR_IO) {
            errorMsg = getString(R.string.webview_error_io);
        }

        // For unmapped codes the WebView's own description is shown instead.
        return errorMsg != null ? errorMsg : defaultErrorMsg;
    }

    private static final Pattern MAILTO_PATTERN = Pattern.compile("^mailto:([^?]+)(\\?.+)?$");

    private boolean isSurveyThanksUri(Uri uri){
        // The host must equal one of two survey hosts exactly, while "survey-thanks" may appear
        // anywhere in the path.
        return uri.getHost() != null && (uri.getHost().equals("pt.surveymonkey.com") || uri.getHost().equals("pt.research.net")) && uri.getPath().contains("survey-thanks");
    }

    private boolean isGoogleWebLoginUri(Uri uri) {
        // A URI without a scheme makes getScheme null and this call throw, which the catch in the
        // caller turns into a normal load.
        return uri.getScheme().equals("com.vellevo.recarga");
    }

    private boolean isSecure(Uri uri) {
        return uri.getScheme().equals("https");
    }

    private boolean isMailTo(Uri uri) {
        return "mailto".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Extra headers are sent only to recarga URIs served over https; any other URI is loaded
     * without them.
     */
    private boolean shouldInjectHeaders(Uri uri) {
        return RouterService.isRecargaUri(uri) && isSecure(uri);
    }

    /**
     * A new intent reuses this activity and its webview, loading the new content in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        handleIntent(intent);
    }

    /**
     * Loads the data URI when present, otherwise the "content" extra as HTML; if both are missing
     * the error is tracked and the user is sent home.
     */
    private void handleIntent(Intent intent) {

        try {
            Uri uri = intent.getData();

            if(uri != null) {
                if (shouldInjectHeaders(uri)) {
                    webview.loadUrl(uri.toString(), getHeaders(uri.toString()));
                } else {
                    webview.loadUrl(uri.toString());
                }

            } else {
                String content = intent.getStringExtra("content");

                if(content == null) {
                    trackingService.error("content == null", this.getClass().getName());
                    // Thrown only to reach the catch below, which reports the error and starts
                    // home.
                    throw new Exception(getString(R.string.error_msg));
                } else {

                    webview.loadData(content, "text/html", "uft-8");
                }
            }
        } catch (Exception e) {
            // Home is started in the always callback, so the activity leaves whether or not
            // reporting the error succeeds.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    routerService.startHomeActivity(WebViewActivity.this);
                }
            });
        }
    }

    private Map<String, String> getHeaders(String url) {
        // The headers map starts empty; userService fills it for the given URL.
        return userService.getHeaders(new HashMap<String, String>(), url);
    }


    /**
     * The up arrow reuses onBackPressed, so it is also ignored while a load is in progress.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {

        //the back button of the action bar should perform the same action as the back of the phone
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // Back is swallowed while the toolbar spinner is visible, and also when that field is
        // still unset.
        if (toolbarProgressBar != null) {
            boolean headerLoading = toolbarProgressBar.getVisibility() == View.VISIBLE;

            if (!headerLoading) {
                super.onBackPressed();
            }
        }
    }
}
