/*
 * Routes incoming push intents to a subclass's handleNotification and registers the device for
 * push messaging when no usable registration id is stored. onHandleIntent hands only non-empty
 * data messages of type "gcm" to the subclass and returns an already-resolved promise for every
 * other intent. checkPlayServices reads the id through PreferencesService, which reports an id
 * from an older app version as null. If the id is missing it registers with the subclass's sender
 * id, stores the new id, and records the outcome as a TrackingService event.
 */
package com.obvatia.android.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public abstract class NotificationService {
	
	protected final PreferencesService preferencesService;
	protected final TrackingService trackingService;
	public final Context context;
	
	public NotificationService(Context context, PreferencesService preferencesService, TrackingService trackingService) {
		this.context = context;
		this.preferencesService = preferencesService;
		this.trackingService = trackingService;
	}
	
	protected abstract String getSenderId();
	
	/**
	 * Subclasses process the payload of a data message; onHandleIntent returns this promise to its
	 * caller unchanged.
	 */
	public abstract Promise<Void, Throwable, Void> handleNotification(Bundle extras);

	@TargetApi(3)
	public Promise<Void, Throwable, Void> onHandleIntent(Intent intent) {
		Intent root = intent;
		if (root != null) {
			Bundle extras = root.getExtras();
			String action = root.getAction(); 
			if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String messageType = gcm.getMessageType(root);
				// Other message types, such as deleted or send-error messages, and payloads with
				// no keys fall through to the resolved promise below.
				if (!extras.isEmpty() && "gcm".equals(messageType)) {
					return handleNotification(extras);
				}
			}
		}
		// Already resolved, so callers can chain on every intent whether or not it was a push
		// message.
		return new DeferredObject<Void, Throwable, Void>().resolve(null);
	}
	
	/**
	 * Synchronized so two calls cannot run the register-and-store sequence at the same time.
	 */
	public synchronized void checkPlayServices() throws IOException {
		String registrationId = preferencesService.getRegistrationId();
		// Null means either never registered or registered under another app version code; see
		// PreferencesService.getRegistrationId.
		if (registrationId == null) {
			// A non-zero result means Play Services are not available
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != 0) {
				trackingService.event("Misc", "PlayServices", "NotAvailable");
			} else {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// register is a blocking network call, so this method belongs off the main
					// thread.
					registrationId = gcm.register(getSenderId());
					trackingService.event("Misc", "PlayServices", "Success");
					preferencesService.setRegistrationId(registrationId);
				} catch (IOException e) {
					trackingService.event("Misc", "PlayServices", "RegistrationError");
					// Nothing is stored on failure, so the next call tries registration again; the
					// caller still sees the error.
					throw e;
				}
			}
		}
	}

}
