/*
 * Holds phone verification settings: whether SIM verification is on, an SMS timeout and two regex
 * strings, each with a plain getter and setter.
 */
package com.vellevo.recarga.entities;

public class CellPhoneVerificationConfig {

    private boolean simVerificationEnabled;
    /**
     * Defaults to 10 * 60 * 1000 = 600000, which is ten minutes when read as milliseconds; the 10L
     * keeps the product in long arithmetic.
     */
    private long smsVerificationTimeout = 10L * 60 * 1000;
    /**
     * The regexes are stored as plain strings, not compiled patterns.
     */
    private String smsManualRegex;

    private String smsSecureRegex2;

    public String getSmsSecureRegex2() {
        return smsSecureRegex2;
    }

    public void setSmsSecureRegex2(String smsSecureRegex2) {
        this.smsSecureRegex2 = smsSecureRegex2;
    }

    public boolean isSimVerificationEnabled() {
        return simVerificationEnabled;
    }

    public void setSimVerificationEnabled(boolean simVerificationEnabled) {
        this.simVerificationEnabled = simVerificationEnabled;
    }

    public long getSmsVerificationTimeout() {
        return smsVerificationTimeout;
    }

    public void setSmsVerificationTimeout(long smsVerificationTimeout) {
        this.smsVerificationTimeout = smsVerificationTimeout;
    }

    public String getSmsManualRegex() {
        return smsManualRegex;
    }

    public void setSmsManualRegex(String smsManualRegex) {
        this.smsManualRegex = smsManualRegex;
    }


}
