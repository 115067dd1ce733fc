/*
 * Groups server texts the app uses. It holds three NotificationConfig entries, for a SIM card
 * change, low credit and no credit, plus a TermsAndConditions with one message. The outer class
 * and both nested classes only store and return what their setters receive. Callers must check
 * both each part and each text inside it for null.
 */
package com.vellevo.recarga.entities;

/**
 * Server texts for local notifications and the utilities terms. Each part may be null when the
 * server sends none.
 */
public class MessagesContext {

    /**
     * Text for the notice shown when the SIM card changes.
     */
    private NotificationConfig simCardChangedNotif;
    /**
     * Low credit and no credit use separate configs, so each can carry its own kid, title and
     * message.
     */
    private NotificationConfig lowCreditNotif;
    private NotificationConfig noCreditNotif;
    /**
     * Only the message of the utilities terms is kept; it stays null until set.
     */
    private TermsAndConditions termsAndConditions;

    public NotificationConfig getSimCardChangedNotif() {
        return simCardChangedNotif;
    }

    public void setSimCardChangedNotif(NotificationConfig simCardChangedNotif) {
        this.simCardChangedNotif = simCardChangedNotif;
    }

    public NotificationConfig getLowCreditNotif() {
        return lowCreditNotif;
    }

    public void setLowCreditNotif(NotificationConfig lowCreditNotif) {
        this.lowCreditNotif = lowCreditNotif;
    }

    public NotificationConfig getNoCreditNotif() {
        return noCreditNotif;
    }

    public void setNoCreditNotif(NotificationConfig noCreditNotif) {
        this.noCreditNotif = noCreditNotif;
    }

    public TermsAndConditions getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(TermsAndConditions termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    /**
     * Title and message of a notification. kid is its tracking id; senders fill in a default when
     * it is empty.
     */
    public static class NotificationConfig {
        /**
         * Stored as given; an empty value is not replaced here.
         */
        private String kid;
        private String title;
        /**
         * Title and message are kept as given, with no fallback text in this class.
         */
        private String message;

        public String getKid() {
            return kid;
        }

        public void setKid(String kid) {
            this.kid = kid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Wraps the terms text in its own type, beside the notification configs.
     */
    public static class TermsAndConditions {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
