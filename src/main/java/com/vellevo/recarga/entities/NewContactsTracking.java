/*
 * Builds a JSON event record from counts read out of two maps under the keys "Count" and
 * "Whatsapp", plus the method's creative id, the operator names and a source.
 */
package com.vellevo.recarga.entities;

import java.util.Map;

public class NewContactsTracking extends JsonModel {
    /**
     * Both maps and the method must be non-null. A missing map key yields a null count, which
     * leaves that JSON key out.
     */
    public NewContactsTracking(
            long eventId,
            Map<String, Long> contracts,
            Map<String, Long> invites,
            RafContext.Method method,
            String simOperatorsNames,
            String source) {
        set("event_id", eventId);
        set("contacts_count", contracts.get("Count"));
        set("contacts_whatsapp_count", contracts.get("Whatsapp"));
        set("invites_count", invites.get("Count"));
        set("invites_whatsapp_count", invites.get("Whatsapp"));
        set("creative_id", method.getCreativeid());
        set("sim_operators_names", simOperatorsNames);
        set("source", source);
    }
}
