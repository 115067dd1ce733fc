package com.vellevo.recarga.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A mobile operator, with its price groups and the ways to check its balance.
 */
public class Provider extends LogoItem {

    private String id;
    private String countryCode;
    private List<PriceGroup> pricesGroups;
    private BalanceCheck balanceCheck;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public List<PriceGroup> getPricesGroups() {
        return pricesGroups;
    }

    public void setPricesGroups(List<PriceGroup> pricesGroups) {
        this.pricesGroups = pricesGroups;
    }

    /**
     * Prices of the first group, in list order, that serves the area code: a group with no area
     * codes serves every area, and otherwise a code must equal the text in decimal form, so "11"
     * matches 11 but "011" does not. Returns an empty list when no group serves it.
     */
    public List<Price> getPrices(String areaCode) {
        if (pricesGroups == null) {
            return new ArrayList<>();
        }
        for (PriceGroup group : pricesGroups) {
            if (servesAreaCode(group, areaCode)) {
                return group.getPrices() != null ? group.getPrices() : new ArrayList<Price>();
            }
        }
        return new ArrayList<>();
    }

    private static boolean servesAreaCode(PriceGroup group, String areaCode) {
        if (group.getAreaCodes() == null || group.getAreaCodes().isEmpty()) {
            return true;
        }
        if (areaCode != null) {
            for (Long code : group.getAreaCodes()) {
                if (code != null && code.toString().equals(areaCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public BalanceCheck getBalanceCheck() {
        return balanceCheck;
    }

    public void setBalanceCheck(BalanceCheck balanceCheck) {
        this.balanceCheck = balanceCheck;
    }

    /**
     * True when a USSD or SMS balance check is configured.
     */
    public boolean hasBalanceCheck() {
        return balanceCheck != null && (balanceCheck.getUssd() != null || balanceCheck.getSms() != null);
    }

    /**
     * Shown by plain list adapters such as the operator spinner.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Balance check by USSD code or by SMS; either may be null.
     */
    public static class BalanceCheck {
        private Ussd ussd;
        private Sms sms;

        public Ussd getUssd() {
            return ussd;
        }

        public void setUssd(Ussd ussd) {
            this.ussd = ussd;
        }

        public Sms getSms() {
            return sms;
        }

        public void setSms(Sms sms) {
            this.sms = sms;
        }
    }

    /**
     * The USSD code to dial.
     */
    public static class Ussd {
        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    /**
     * The number to send the balance request to, and the text to send.
     */
    public static class Sms {
        private String number;
        private String text;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
