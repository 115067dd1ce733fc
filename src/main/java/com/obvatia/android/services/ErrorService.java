/*
 * Turns failures into user messages, shown as long Toasts on the main looper, and reports them to
 * the tracking service. As a FailCallback it can be attached to any promise; onFail passes the
 * throwable to onError, which asks getMessage for text and shows nothing when it gets null.
 * getMessage chooses text by exception type. For a Volley error it reads localizedMessage or
 * message from the response body first, then falls back to status-code and generic string
 * resources. The title, action, URL and description helpers read other fields from the same JSON
 * error body.
 */
package com.obvatia.android.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.obvatia.android.R;
import com.obvatia.android.dataloader.GsonRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ErrorService implements FailCallback<Throwable> {

    public final Context context;
    public final TrackingService trackingService;
    /**
     * Created lazily on the main looper and kept once created.
     */
    private Handler handler;

    public ErrorService(final Context context, final TrackingService trackingService) {
        this.context = context;
        this.trackingService = trackingService;
        // Creating the handler up front reports any failure once at construction; getHandler tries
        // again on every later call while it stays null.
        getHandler();
    }

    /**
     * A null message, as for a canceled Facebook operation or a PermissionDeniedException,
     * resolves at once with no Toast and no tracking.
     */
    public Promise<Void, Throwable, Void> onError(final Throwable throwable) {
        final CharSequence message = getMessage(throwable);
        return message != null ? onError(message, throwable) : new DeferredObject<Void, Throwable, Void>().resolve(null);
    }

    public Handler getHandler() {
        if (handler == null) {
            try {
                handler = new Handler(Looper.getMainLooper());
            } catch (Exception e) {
                trackingService.error("ErrorService", e);
            }
        }
        return handler;
    }

    public Promise<Void, Throwable, Void> onError(final int textResId, final Throwable throwable) {
        return onError(context.getText(textResId), throwable);
    }

    public Promise<Void, Throwable, Void> onError(final int textResId) {
        return onError(context.getText(textResId), null);
    }

    /**
     * Tracking runs first, on the calling thread. The promise resolves only after the Toast is
     * shown on the main looper, so callbacks chained on it run after display. If no handler
     * exists, the call on null is caught and the promise is rejected.
     */
    public Promise<Void, Throwable, Void> onError(final CharSequence message, final Throwable throwable) {
        final DeferredObject<Void, Throwable, Void> promise = new DeferredObject<Void, Throwable, Void>();
        trackError(message, throwable);
        try {
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    final Toast contentView = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    contentView.show();
                    promise.resolve(null);
                }
            });
        } catch (Exception e) {
            trackingService.error("ErrorService", e);
            promise.reject(e);
        }

        return promise;
    }

    /**
     * A VolleyError is tracked as its toString text rather than as a throwable; a null message is
     * passed on as null.
     */
    private void trackError(CharSequence message, final Throwable throwable) {
        if (throwable instanceof VolleyError) {
            trackingService.error(message != null ? message.toString() : null, throwable.toString());
        } else {
            trackingService.error(message != null ? message.toString() : null, throwable);
        }
    }

    @Override
    public final void onFail(final Throwable result) {
        onError(result);
    }

    /**
     * The server's own text wins for a VolleyError with a response body. A 404 whose JSON body has
     * neither localizedMessage nor message gets error_404_msg. A 400 in the same case matches no
     * case and gets error_connection_msg, as does a 404 whose body is not JSON, because the parse
     * throws first.
     */
    public CharSequence getMessage(final Throwable e) {
        CharSequence result = null;
        if (e instanceof UserCanceledException || e instanceof FlowInterruptedException) {
            // These two types carry their own text, which may be null and then shows nothing.
            result = e.getMessage();
        } else if (e instanceof FacebookException) {
            if (!(e instanceof FacebookOperationCanceledException)) {
                result = context.getText(R.string.error_msg);
            }
        } else if (e instanceof VolleyError) {
            final VolleyError v = (VolleyError) e;
            try {
                if (v.networkResponse != null) {
                    final String _json = GsonRequest.getJsonFromResponse(v.networkResponse);
                    Log.println(Log.ERROR, "VolleyError", _json);
                    result = getResponseMessage(_json);
                    if (result != null) {
                        return result;
                    }
                    switch (v.networkResponse.statusCode) {
                        case 404:
                            return context.getText(R.string.error_404_msg);
                        case 401:
                            return context.getText(R.string.error_401_msg);
                        case 500:
                            return context.getText(R.string.error_500_msg);
                        case 502:
                        case 503:
                            return context.getText(R.string.error_503_msg);
                    }
                }
            } catch (final JSONException e2) {
                Log.e("ErrorService", "JSONException", e2);
            } catch (final CharacterCodingException e2) {
                Log.e("ErrorService", "CharacterCodingException", e2);
                trackingService.error("ErrorService", e2);
            } catch (final IOException e2) {
                trackingService.error("ErrorService", e2);
            }
            // Reached for a missing response, an unparsable or unreadable body, or a status code
            // with no case above.
            result = context.getText(R.string.error_connection_msg);
        } else if (e instanceof AuthenticationException) {
            result = e.getLocalizedMessage();
        } else if (e instanceof PermissionDeniedException) {
            // no message for a denied permission
        } else {
            result = context.getText(R.string.error_msg);
        }

        return result;
    }

    /**
     * localizedMessage is preferred over message. A body that does not parse as a JSON object
     * throws JSONException to the caller.
     */
    protected CharSequence getResponseMessage(final String responseString) throws JSONException {
        final JSONObject obj = JSONObjectInstrumentation.init(responseString);
        CharSequence result = null;

        if (obj.has("localizedMessage")) {
            result = obj.getString("localizedMessage");
        } else if (obj.has("message")) {
            result = obj.getString("message");
        }
        return result;
    }

    public CharSequence getTitle(final Throwable result) {
        return getStringParam(result, "title");
    }

    public String getAction(final Throwable result) {
        CharSequence action = getStringParam(result, "action");
        return action != null ? action.toString() : null;
    }

    public String getRedirectUrl(final Throwable result) {
        CharSequence url = getStringParam(result, "url");
        return url != null ? url.toString() : null;
    }

    public String getDescription(final Throwable result) {
        CharSequence description = getStringParam(result, "description");
        return description != null ? description.toString() : null;
    }

    /**
     * Any failure gives null: a throwable that is not a VolleyError, no response, a bad body, a
     * missing key, or a value getString cannot read.
     */
    public CharSequence getStringParam(final Throwable result, String key) {
        final JSONObject obj = getResponseObject(result);
        if (obj != null && obj.has(key)) {
            try {
                return obj.getString(key);
            } catch (JSONException e) {}
        }
        return null;
    }

    /**
     * The body is parsed and logged again on every call, so each of the field helpers above
     * repeats that work.
     */
    public JSONObject getResponseObject(final Throwable result) {
        if (result instanceof VolleyError) {
            final VolleyError v = (VolleyError) result;
            try {
                if (v.networkResponse != null) {
                    final String _json = GsonRequest.getJsonFromResponse(v.networkResponse);
                    Log.println(Log.ERROR, "VolleyError", _json);
                    return JSONObjectInstrumentation.init(_json);
                }
            } catch (final JSONException e) {
                Log.e("ErrorService", "JSONException", e);
            } catch (final CharacterCodingException e) {
                Log.e("ErrorService", "CharacterCodingException", e);
                trackingService.error("ErrorService", e);
            } catch (final IOException e) {
                trackingService.error("ErrorService", e);
            }
        }
        return null;
    }
}
