/*
 * Turns app actions (provider and price choices, retries, receipt dialogs, push notifications)
 * into named events with string-keyed properties and hands them to the inherited track methods.
 * The public constructor builds a Mixpanel sender from the application context and a token string
 * resource. The private constructor wraps that sender in a LoggerEventsService given the debug
 * flag, and keeps its own reference for calls the events interface lacks. Provider arguments, the
 * phone in retry events and the push extras may be null; their properties are then sent as null. A
 * single lazily created Mixpanel API instance serves every call.
 */
package com.vellevo.recarga.services.events;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obvatia.android.services.events.AppEventsService;
import com.obvatia.android.services.events.EventsService;
import com.obvatia.android.services.events.LoggerEventsService;
import com.vellevo.recarga.BuildConfig;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's named events, sent to Mixpanel (logged first when debugging).
 */
@Singleton
public class RecargaEventsService extends AppEventsService {

    private final MixpanelEventsService mixpanel;

    @Inject
    public RecargaEventsService(Context context) {
        // Passing the application context means the sender keeps the long-lived application
        // context rather than whichever context was injected.
        this(new MixpanelEventsService(context.getApplicationContext(), context.getString(R.string.mixpanel_token)));
    }

    private RecargaEventsService(MixpanelEventsService mixpanel) {
        // One sender instance feeds both paths: tracked events go through the logger wrapper into
        // Mixpanel, while the field gives direct access for people and push calls.
        super(new LoggerEventsService(mixpanel, BuildConfig.DEBUG));
        this.mixpanel = mixpanel;
    }

    /**
     * Lets Mixpanel reach this device by push.
     */
    public void setPushRegistrationId(String registrationId) {
        // Goes through getApi, so this alone can create the Mixpanel instance if nothing else has
        // yet.
        mixpanel.getApi().getPeople().setPushRegistrationId(registrationId);
    }

    public void trackSelectedProvider(Provider provider) {
        track(providerEvent("Recharge - Select Provider", provider));
    }

    public void trackAutoSelectedProvider(NewPhone newPhone, Provider provider) {
        track(providerEvent("Recharge - Auto Select Provider", provider)
                .withProperty("Country", newPhone.getCountryCode())
                .withProperty("Area Code", newPhone.getAreaCode()));
    }

    public void trackGetCardIdFromCellNumberNegative(NewPhone newPhone) {
        track(new Event("Recharge - No Card Id For Phone")
                .withProperty("Country", newPhone.getCountryCode())
                .withProperty("Area Code", newPhone.getAreaCode()));
    }

    public void trackSelectedPrice(Price price) {
        track(new Event("Recharge - Select Price")
                .withProperty("Amount", price.getAmount())
                .withProperty("Price Id", price.getPriceId() != null ? price.getPriceId().toString() : null));
    }

    public void trackRetryPhone(Phone phone) {
        // A null phone still sends the event, with Country set to null.
        track(new Event("Retry - Phone")
                .withProperty("Country", phone != null ? phone.getCountryCode() : null));
    }

    public void trackRetryPhoneAndOperator(Phone phone, Provider operator) {
        track(providerEvent("Retry - Phone And Operator", operator)
                .withProperty("Country", phone != null ? phone.getCountryCode() : null));
    }

    public void trackReceiptDialogOpen(String dialog) {
        track(new Event("Receipt Dialog - Open").withProperty("Dialog", dialog));
    }

    public void trackReceiptDialogClick(String dialog) {
        track(new Event("Receipt Dialog - Click").withProperty("Dialog", dialog));
    }

    public void trackReceiptDialogDismiss(String dialog) {
        track(new Event("Receipt Dialog - Dismiss").withProperty("Dialog", dialog));
    }

    public void trackReceiptDialogNone() {
        // Carries no properties, so it uses the plain name-only track overload.
        track("Receipt Dialog - None");
    }

    public void trackReceivePushNotification(Bundle extras) {
        // Only the "Notification" string from the push extras is recorded; a null bundle gives a
        // null value.
        track(new Event("Push - Receive").withProperty("Notification", extras != null ? extras.getString("Notification") : null));
    }

    public void trackOpenPushNotification(String label) {
        track(new Event("Push - Open").withProperty("Notification", label));
    }

    /**
     * With a null provider both properties are null; otherwise the id is turned into text by
     * String.valueOf, so an id of 7 is sent as "7".
     */
    private static Event providerEvent(String name, Provider provider) {
        return new Event(name)
                .withProperty("Provider", provider != null ? provider.getName() : null)
                .withProperty("Provider Id", provider != null ? String.valueOf(provider.getId()) : null);
    }

    /**
     * Sends to the Mixpanel project of the token. The API is created on first use.
     */
    private static class MixpanelEventsService implements EventsService {

        private final Context context;
        private final String token;
        /**
         * Stays null until getApi first runs, and is read and written only under this object's
         * lock.
         */
        private MixpanelAPI api;

        MixpanelEventsService(Context context, String token) {
            this.context = context;
            this.token = token;
        }

        /**
         * Synchronized so that concurrent first calls create just one instance through
         * getInstance.
         */
        synchronized MixpanelAPI getApi() {
            if (api == null) {
                api = MixpanelAPI.getInstance(context, token);
            }
            return api;
        }

        @Override
        public void initialize(Application app) {
            // Initialization only forces the API to be created early, from the stored context and
            // token.
            getApi();
        }

        @Override
        public void identify(String uid) {
            getApi().identify(uid);
            // The event identity and the people profile get the same uid, so tracked events and
            // profile properties belong to one user.
            getApi().getPeople().identify(uid);
        }

        @Override
        public void identify(String uid, String alias, Map<String, String> userProperties) {
            // Identify runs first so the name and other properties written below land on that
            // uid's profile.
            identify(uid);
            if (alias != null) {
                getApi().getPeople().set("$name", alias);
            }
            // A null map sets nothing; otherwise each entry is set as a separate people property.
            if (userProperties != null) {
                for (Map.Entry<String, String> property : userProperties.entrySet()) {
                    getApi().getPeople().set(property.getKey(), property.getValue());
                }
            }
        }

        @Override
        public void track(String event) {
            getApi().track(event);
        }

        @Override
        public void track(String event, Map<String, String> props) {
            // Mixpanel's trackMap takes a map of Object values, so the string map is copied into
            // one; null props stay null.
            getApi().trackMap(event, props != null ? new HashMap<String, Object>(props) : null);
        }

        @Override
        public void track(Event event) {
            // Events built by the outer class end here, sent by name with their property map.
            track(event.getName(), event.getProperties());
        }
    }
}
