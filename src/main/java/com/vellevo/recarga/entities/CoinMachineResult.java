/*
 * Carries what one coin machine play returns: texts to display, the CoinMachine to show after it,
 * and a list of CallToAction buttons. The class only stores what its setters receive and hands it
 * back, with no checks or derived values.
 */
package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Outcome of one coin machine play, with the machine to show next.
 */
public class CoinMachineResult {

    private String title;
    private String message;
    private String notice;
    private String playText;
    /**
     * The machine that takes the place of the current one; null until set.
     */
    private CoinMachine next;
    /**
     * Buttons to show with the result; the setter stores the given list reference without a copy,
     * so it may be null or empty.
     */
    private List<CallToAction> callToActions;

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

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getPlayText() {
        return playText;
    }

    public void setPlayText(String playText) {
        this.playText = playText;
    }

    public CoinMachine getNext() {
        return next;
    }

    public void setNext(CoinMachine next) {
        this.next = next;
    }

    public List<CallToAction> getCallToActions() {
        return callToActions;
    }

    public void setCallToActions(List<CallToAction> callToActions) {
        this.callToActions = callToActions;
    }
}
