/*
 * Builds a JSON event record from an event id, a contact's phone and account type, a creative id
 * and operator names. The error message is added only when a throwable is given.
 */
package com.vellevo.recarga.entities;

public class NewContactTracking extends JsonModel {

    /**
     * The contact must be non-null. Null strings leave their keys out, because JsonModel.set with
     * a null value removes the key.
     */
    public NewContactTracking(
            long eventId,
            Contact contact,
            String creativeId,
            String simOperatorsNames,
            Throwable throwable) {
        set("event_id", eventId);
        set("phone", contact.getPhone());
        set("account_type", contact.getAccountType());
        if(throwable!=null) {
            set("error", throwable.getMessage());
        }
        set("creative_id", creativeId);
        set("sim_operators_names", simOperatorsNames);
    }

}
