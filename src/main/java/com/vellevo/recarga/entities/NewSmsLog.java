/*
 * Holds an SMS log entry with its sender, operator, text and balance change. Each setter stores
 * the field and passes the value to the inherited set under a snake_case key, so the keyed values
 * match the getters.
 */
package com.vellevo.recarga.entities;

public class NewSmsLog extends JsonModel {

    private static final long serialVersionUID = -4424293596824632743L;

    private String sender;

    private String operator;

    private String smsText;

    private Long balanceDelta;



    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        set("sender", sender);
        this.sender = sender;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        set("operator", operator);
        this.operator = operator;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        set("sms_text", smsText);
        this.smsText = smsText;
    }

    public Long getBalanceDelta() {
        return balanceDelta;
    }

    /**
     * The delta is a boxed Long, so null can be stored and passed on unchanged.
     */
    public void setBalanceDelta(Long balanceDelta) {
        set("balance_delta", balanceDelta);
        this.balanceDelta = balanceDelta;
    }

}
