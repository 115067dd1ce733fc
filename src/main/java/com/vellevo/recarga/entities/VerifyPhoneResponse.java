/*
 * Wraps one string, verifiedNumber, with a getter and setter; null until set.
 */
package com.vellevo.recarga.entities;

public class VerifyPhoneResponse {
    private String verifiedNumber;

    public String getVerifiedNumber() {
        return verifiedNumber;
    }

    public void setVerifiedNumber(String verifiedNumber) {
        this.verifiedNumber = verifiedNumber;
    }
}
