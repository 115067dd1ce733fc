/*
 * Wraps an Analytics Tracker for an Android app. Events, sampled events, exceptions, timings,
 * ecommerce transactions, screen views and campaign parameters are built into hit maps with
 * HitBuilders and sent through one tracker. Events, screens and logins also go to an
 * AppEventsService, which wraps NoOpEventsService until setEventsService replaces it. The
 * constructor installs ExceptionReporters as the process's default uncaught exception handler, and
 * both they and error() format throwables with the same parser. Screen name, custom dimensions,
 * metrics, user id and campaign fields are set on the tracker so they ride on later hits, and
 * events and timings can carry the active network type as a custom dimension.
 */
package com.obvatia.android.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obvatia.android.services.events.AppEventsService;
import com.obvatia.android.services.events.EventsService;
import com.obvatia.android.services.events.NoOpEventsService;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class TrackingService {

    private static final String TAG = "TrackingService";
    /**
     * Query parameter whose value becomes the campaign source "&cs" in setCampaignFromUrl.
     */
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

    /**
     * Used for the ExceptionReporters, the permission check and the connectivity lookup behind the
     * network type dimension.
     */
    private Context context;
    private Tracker tracker;
    /**
     * Screen most recently passed to activityStart; activityStop clears the tracker's screen name
     * only when it is stopping this same screen.
     */
    private String lastActivityName;
    private AppEventsService eventsService = new AppEventsService(new NoOpEventsService());

    /**
     * Only read by isDebug and by the block at the top of the five-argument event method; it does
     * not change what is sent.
     */
    private boolean debug = false;
    /**
     * Fraction of Timing.end calls that are sent: with 0.20, about one timing in five reaches the
     * tracker.
     */
    private double timingSampleRate = 0.20;
    /**
     * Used by sampledEvent when no rate is passed: 0.01 forwards about one call in a hundred to
     * event.
     */
    private double defaultSampledEventSampleRate = 0.01;
    /**
     * Shortens thread names in exception descriptions to the matched prefix (group 1), since the
     * trailing .* consumes the rest. For example, "pool-3-thread-1" becomes "pool" and "AsyncTask
     * #2" becomes "AsyncTask". Names that do not match are kept whole.
     */
    private Pattern threadPattern = Pattern.compile("^(main|IntentService\\[.+\\]|AsyncTask|Thread|pool).*");
    private Random random;

    /**
     * Custom dimension index for the network type; zero or negative turns the dimension off.
     */
    private int networkTypeGADimensionIndex = 0;

    /**
     * Measures wall-clock time from construction until end() and reports it as a timing hit,
     * subject to timingSampleRate.
     */
    public final class Timing {
        private final String name;
        private long time = 0;
        private String label;
		private final String category;
		private final long start;

        public Timing(String category, String name, String label) {
			this.category = category;
            this.name = name;
            this.label = label;
            this.start = System.currentTimeMillis();
        }


        /**
         * Each call recomputes the elapsed time from the original start, so a second call reports
         * a longer duration and may send a second hit. The time is stored even when sampling drops
         * the hit.
         */
        public final void end() {
            synchronized (this) {
            	time = System.currentTimeMillis() - start;

                if (shouldSample(timingSampleRate)) {
                    HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder(category, name, time);
                    // "&utl" is the timing label parameter; a null label comes from the shorter
                    // startTiming overloads.
                    builder.set("&utl", label);
                    addNetworkTypeDimensionIfAppropiate(builder);
                    tracker.send(builder.build());
                }
            }
        }

        /**
         * Stays 0 until end() has been called.
         */
        public final long getTime() {
            return time;
        }

        @Override
        public final String toString() {
            return String.format("Timing %s / %s / %s = %d ms", category, name, label, time);
        }
    }


    /**
     * Turns a throwable into "{thread} " followed by the full stack trace, or by toString() alone
     * for a VolleyError. For example, an exception on thread "Thread-7" gives "{Thread}
     * java.lang.IllegalStateException: ..." followed by its stack frames.
     */
    private ExceptionParser exceptionParser = new ExceptionParser() {

        @Override
        public String getDescription(String threadName, Throwable t) {
            final StringWriter writer = new StringWriter();
            writer.append("{");
            writer.append(threadPattern.matcher(threadName).replaceAll("$1"));
            writer.append("} ");

            if (t instanceof VolleyError) {
            	writer.append(t.toString());
            } else {
                // The PrintWriter writes straight into the same StringWriter, so the trace follows
                // the thread prefix already appended.
                final PrintWriter printWriter = new PrintWriter(writer, true);
                t.printStackTrace(printWriter);
            }

            return writer.getBuffer().toString();
        }

    };

    /**
     * The reporter installed last becomes the default handler. When trackerExceptionHandler is
     * given, the reporter wrapping it replaces the one built from the previous default, so
     * uncaught exceptions are passed on to trackerExceptionHandler.
     */
    public TrackingService(Context context, Thread.UncaughtExceptionHandler trackerExceptionHandler, String trackingId) {
        this.context = context;
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
        // A default handler that is already an ExceptionReporter only gets this parser. Passing it to
        // setUncaughtExceptionHandler would throw, and constructing the service again must not
        // stack wrappers.
        // The default is read once, as another thread (Helpshift's install) may replace it.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler instanceof ExceptionReporter) {
            ((ExceptionReporter) defaultHandler).setExceptionParser(exceptionParser);
        } else {
        	// Here the previous default, possibly null, is wrapped so uncaught exceptions are
        	// reported and then passed on to it.
        	setUncaughtExceptionHandler(defaultHandler);
        }
        if (trackerExceptionHandler != null) {
        	setUncaughtExceptionHandler(trackerExceptionHandler);
        }

        // Created before the constructor returns; shouldSample depends on it.
        random = new Random();
    }

    public TrackingService(Context context) {
        this(context, null, null);
    }

    public TrackingService(Context context, String trackingId) {
        this(context, null, trackingId);
    }

    public TrackingService(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
    	this(context, uncaughtExceptionHandler, null);
	}

	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler trackerExceptionHandler) {
		// Rejects an ExceptionReporter so one reporter is never wrapped inside another.
		if (trackerExceptionHandler instanceof ExceptionReporter) {
    		throw new RuntimeException("uncaughtExceptionHandler instanceof ExceptionReporter");
    	}
    	// The reporter sends the exception through this service's tracker and then hands it to the
    	// wrapped handler.
    	ExceptionReporter exceptionReporter = new ExceptionReporter(tracker, trackerExceptionHandler, context);
    	exceptionReporter.setExceptionParser(exceptionParser);
        // Replaces any earlier default handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
	}

    /**
     * Sets the default {@link AppEventsService}
     * <p>
     * You will have to manually call {@link #initAppEvents(android.app.Application)} where you want to start recording. Usually in the Application's onCreate method.
     * <p>
     * You don't need to call it if you are using the default implementation.
     */
    public void setEventsService(AppEventsService eventsService) {
        this.eventsService = eventsService;
    }

    /**
     * The builder is used only to produce the parameter key for the index, such as "&cd3" for
     * index 3. Copying it onto the tracker applies the value to every later hit rather than
     * sending a hit now.
     */
    public void setDimension(int index, String value) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(index, value);
        synchronized (this) {
            setTrackerFromBuilderMap(builder.build());
        }
    }

    /**
     * Same approach as setDimension, giving keys such as "&cm3" for metric index 3.
     */
    public void setMetric(int index, float value) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomMetric(index, value);
        synchronized (this) {
            setTrackerFromBuilderMap(builder.build());
        }
    }

    /**
     * A ScreenViewBuilder map also holds the hit type "&t", which is skipped so the tracker's
     * persistent fields gain only the dimension, metric or campaign values.
     */
    private void setTrackerFromBuilderMap(Map<String, String> builderMap) {
		for (Map.Entry<String, String> entry : builderMap.entrySet()) {
			if (!entry.getKey().equals("&t")) {
				tracker.set(entry.getKey(), entry.getValue());
			}
		}
	}

	public void setUserId(String userId) {
        // Set on the tracker, so the user id goes with all later hits.
        tracker.set("&uid", userId);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    public void error(Throwable throwable) {
        error(throwable, false);
    }

    /**
     * The description is built outside the lock; only the send is serialized. The throwable is
     * also written to the Android log.
     */
    public void error(Throwable throwable, boolean isFatal) {
        final String exceptionDescription = exceptionParser.getDescription(Thread.currentThread().getName(), throwable);

        synchronized (this) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(exceptionDescription)
                    .setFatal(isFatal).build());
        }

        logError(throwable);
    }

    /**
     * Sends the error as an "Error" event rather than an exception hit. A null throwable is
     * labelled "null" and is not logged.
     */
    public void error(String action, Throwable throwable) {
        final String exceptionDescription;
        if (throwable != null) {
            exceptionDescription = exceptionParser.getDescription(Thread.currentThread().getName(), throwable);
            logError(throwable);
        } else {
            exceptionDescription = "null";
        }
        event("Error", action, exceptionDescription);
    }

    public void error(String action, String label) {
        event("Error", action, label);
    }

    public void error(String label) {
        event("Error", label);
    }

    public void event(String category, String action) {
        event(category, action, null);
    }

    public void event(String category, String action, String label) {
        event(category, action, label, null);
    }

    public void event(String category, String action, String label, Long value) {
        event(category, action, label, value, false);
    }

    /**
     * Event label goes in "&el" and a non-null value in "&ev". Hits are marked non-interaction
     * unless isInteraction is true, so every shorter overload sends non-interaction events.
     */
    public void event(String category, String action, String label, Long value, boolean isInteraction) {
        if (debug) {
            GoogleAnalytics.getInstance(context);
            new StringBuilder().append(category).append(" ").append(action).append(" ").append(label).append(" ").append(value);
        }

        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
        builder.set("&el", label);
        if (value != null) {
			builder.set("&ev" , Long.toString(value));
		}
		builder.setNonInteraction(!isInteraction);
		// Adds the network type dimension only when an index is set and a connection is up.
		addNetworkTypeDimensionIfAppropiate(builder);

		synchronized (this) {
			tracker.send(builder.build());
		}

		// Forwarded after the hit is sent, outside the lock.
		eventsService.trackAnalytics(category, action, label, value);
    }



	/**
	 * Same as sampledEvent with no label, value or rate.
	 */
	public void sampledEent(String category, String action) {
		sampledEvent(category, action, null);
	}

	public void sampledEvent(String category, String action, String label) {
		sampledEvent(category, action, label, null);
	}

	public void sampledEvent(String category, String action, String label, Long value) {
		sampledEvent(category, action, label, value, false);
	}

	public void sampledEvent(String category, String action, String label, Long value, boolean isInteraction) {
		sampledEvent(category, action, label, value, isInteraction, null);
	}

	/**
	 * A null sampleRate falls back to defaultSampledEventSampleRate. A sampled-in call behaves
	 * exactly like event with the same arguments.
	 */
	public void sampledEvent(String category, String action, String label, Long value, boolean isInteraction, Double sampleRate) {
		if (shouldSample(sampleRate != null ? sampleRate : defaultSampledEventSampleRate)) {
			event(category, action, label, value, isInteraction);
		}
	}


    /**
     * Amounts are sent as Double.toString text, so 12.5 becomes "12.5".
     */
    public void transaction(String id, String affiliation, Double total, Double tax, Double shipping, String currencyCode) {
        synchronized (this) {
            Tracker tracker = this.tracker;

            HitBuilders.TransactionBuilder builder = new HitBuilders.TransactionBuilder();
            builder.set("&ti", id); // Transaction ID.
            builder.set("&ta", affiliation); // Transaction affiliation.
            builder.set("&tr", Double.toString(total)); // Transaction revenue.
            builder.set("&tt", Double.toString(tax)); // Transaction tax.
            builder.set("&ts", Double.toString(shipping)); // Transaction shipping.
            builder.set("&cu", currencyCode); // Currency code.

            tracker.send(builder.build());
        }
    }

    /**
     * "&ti" ties the item to the transaction sent with the same id.
     */
    public void transactionItem(String id, String name, String sku, String category, Double price, Long quantity, String currencyCode) {
        synchronized (this) {
            Tracker tracker = this.tracker;

            HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
            builder.set("&ti", id); // Transaction ID.
            builder.set("&in", name); // Item name.
            builder.set("&ic", sku); // Item code / SKU.
            builder.set("&iv", category); // Item category.
            builder.set("&ip", Double.toString(price)); // Item price.
            builder.set("&iq", Long.toString(quantity)); // Item quantity.
            builder.set("&cu", currencyCode); // Currency code.

            tracker.send(builder.build());
        }
    }

    public Timing startTiming(String category) {
    	return new Timing(category, null, null);
    }

	public Timing startTiming(String category, String name) {
		return new Timing(category, name, null);
	}

	public Timing startTiming(String category, String name, String label) {
		return new Timing(category, name, label);
	}

	/**
	 * A null activityName falls back to the class name, for example "com.example.MainActivity".
	 */
	public void activityStart(Activity activity, String activityName) {
		activityStart(activityName != null ? activityName : activity.getClass().getName());
    }

	/**
	 * The screen name "&cd" stays on the tracker, so later events carry it until a matching
	 * activityStop clears it. lastActivityName gets its final value after the lock is released.
	 */
	private void activityStart(String activityName) {
		synchronized (this) {
        	tracker.set("&cd", activityName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            lastActivityName = null;

            eventsService.trackScreen(activityName);
        }

        lastActivityName = activityName;
	}

    public void initAppEvents(Application app) {
        this.eventsService.initialize(app);
    }

    public void identifyAppEvents(String userId) {
        this.eventsService.identify(userId);
    }

    public void identifyAppEvents(String userId, String userName, Map<String, String> metadata) {
        this.eventsService.identify(userId, userName, metadata);
    }

    public void activityStart(Activity activity) {
    	activityStart(activity.getClass().getName());
    }


    public void activityStop(Activity activity) {
        activityStop(activity.getClass().getName());
    }

    public void trackLogout() {
        eventsService.trackLogout();
    }

    public void trackLogin(String userId, String loginMethod) {
        eventsService.trackLogin(userId, loginMethod);
    }

    public void trackLogin(String userId, String loginMethod, String userName) {
        eventsService.trackLogin(userId, loginMethod, userName);
    }

    public void trackLoginError(String loginMethod, Throwable throwable) {
        eventsService.trackLoginError(loginMethod, throwable);
    }

    public void trackLoginError(String loginMethod, String reason) {
        eventsService.trackLoginError(loginMethod, reason);
    }

    public void trackAppOpen(String requestUrl, String referrer) {
        eventsService.trackAppOpen(requestUrl, referrer);
    }

    public void trackAppClose() {
        eventsService.trackAppClose();
    }

    public void trackAppEvent(String eventName) {
        eventsService.track(eventName);
    }

    public void trackAppEvent(EventsService.Event event) {
        eventsService.track(event);
    }

    /**
     * Clears the screen name only if this is the screen most recently started. If A starts, then B
     * starts, then A stops, "&cd" stays B.
     */
    private void activityStop(String activityName) {
         synchronized (this) {
             if (lastActivityName != null && lastActivityName.equals(activityName)) {
                 tracker.set("&cd", null);
             }
         }
	}

    public void activityStop(Activity activity, String activityName) {
    	activityStop(activityName != null ? activityName : activity.getClass().getName());
    }

    /**
     * Copies utm_* and click-id parameters from the URI's query onto the tracker, so they apply to
     * later hits. When the query is empty, the builder map holds only the hit type, which is
     * skipped, so nothing changes. For repeated parameters, Uri.getQueryParameter returns the
     * first value.
     */
    public void setCampaignFromUrl(Uri fromUri) {
        if (fromUri != null) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            final String queryStringParams = fromUri.getQuery();

            if (!TextUtils.isEmpty(queryStringParams)) {
                Map<String, String> params = new HashMap<String, String>();
                for (String name : fromUri.getQueryParameterNames()) params.put(name, fromUri.getQueryParameter(name));
                builder.set("&cc", params.get("utm_content"));
                builder.set("&cm", params.get("utm_medium"));
                builder.set("&cn", params.get("utm_campaign"));
                builder.set("&cs", params.get(CAMPAIGN_SOURCE_PARAM));
                builder.set("&ck", params.get("utm_term"));
                builder.set("&ci", params.get("utm_id"));
                builder.set("&anid", params.get("anid"));
                builder.set("&gclid", params.get("gclid"));
                builder.set("&dclid", params.get("dclid"));
                builder.set("&aclid", params.get("aclid"));
                builder.set("&gmob_t", params.get("gmob_t"));
            }
            synchronized (this) {
                setTrackerFromBuilderMap(builder.build());
            }
        }
    }

    public void enableAdvertising() {
        tracker.enableAdvertisingIdCollection(true);
    }

	@TargetApi(3)
    public void eap(final Uri fromUri) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                setCampaignFromUrl(fromUri);
                return null;
            }
        };

        AsyncTaskInstrumentation.execute(task);
    }

    private void logError(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }


    /**
     * Sets the network type dimension index that will be sent with events and timings
     * if it is a positive value.
     */
    public void setNetworkTypeGADimensionIndex(int networkTypeGADimensionIndex) {
		// For example, index 5 makes events and timings send dimension 5 as "WIFI" while on Wi-Fi.
		this.networkTypeGADimensionIndex = networkTypeGADimensionIndex;
	}

    private void addNetworkTypeDimensionIfAppropiate(HitBuilders.TimingBuilder builder) {
		String networkTypeDimensionValue = getNetworkTypeDimensionValue();
		if (networkTypeDimensionValue != null) {
			builder.setCustomDimension(networkTypeGADimensionIndex , networkTypeDimensionValue);
		}
	}

	private void addNetworkTypeDimensionIfAppropiate(HitBuilders.EventBuilder builder) {
		String networkTypeDimensionValue = getNetworkTypeDimensionValue();
		if (networkTypeDimensionValue != null) {
			builder.setCustomDimension(networkTypeGADimensionIndex , networkTypeDimensionValue);
		}
	}

	/**
	 * Returns null when no index is set, when ACCESS_NETWORK_STATE is not granted, or when there
	 * is no connected or connecting active network. Otherwise it returns the network's type name,
	 * such as "WIFI" or "MOBILE". It is queried on every event and timing.
	 */
	private String getNetworkTypeDimensionValue() {
		String networkTypeDimensionValue;
		if (networkTypeGADimensionIndex <= 0) {
			networkTypeDimensionValue = null;
		} else if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)!=PackageManager.PERMISSION_GRANTED) {
			networkTypeDimensionValue = null;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			networkTypeDimensionValue = isConnected ? activeNetwork.getTypeName() : null;
		}
		return networkTypeDimensionValue;
	}

	public void setTimingSampleRate(double timingSampleRate) {
		this.timingSampleRate = timingSampleRate;
	}

	public void setDefaultSampledEventSampleRate(double defaultSampledEventSampleRate) {
		this.defaultSampledEventSampleRate = defaultSampledEventSampleRate;
	}

	/**
	 * random.nextDouble() is uniform in [0, 1), so a rate of 0.2 passes about 20% of calls and any
	 * rate of 1 or more always passes. A negative rate never passes, and a rate of 0 passes only
	 * when the draw is exactly 0.0.
	 */
	private boolean shouldSample(Double sampleRate) {
		return Double.compare(random.nextDouble(), sampleRate) <= 0;
	}

}
