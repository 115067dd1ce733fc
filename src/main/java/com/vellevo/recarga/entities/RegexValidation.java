package com.vellevo.recarga.entities;

/**
 * A rule that an area code plus number must match as a whole, with the message shown when it
 * does not.
 */
public class RegexValidation {

    private String regex;
    private String message;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
