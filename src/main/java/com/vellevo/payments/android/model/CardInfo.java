package com.vellevo.payments.android.model;

import java.util.List;

/**
 * What the server knows about a card number's BIN: its country, its type and the addresses already
 * used with it.
 */
public class CardInfo {

    private String countryCode;
    private AbstractCard.Type cardType;
    private List<Address> addressBook;

    public String getCountryCode() {
        return countryCode;
    }

    public AbstractCard.Type getCardType() {
        return cardType;
    }

    public List<Address> getAddressBook() {
        return addressBook;
    }

    /**
     * A saved billing address, shown as one line in the address selector.
     */
    public static class Address {

        private String address;
        private String city;
        private String state;
        private String zip;
        private String country;

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getCountry() {
            return country;
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder();
            for (String part : new String[]{address, city, state, zip}) {
                if (part != null && part.length() > 0) {
                    if (line.length() > 0) {
                        line.append(", ");
                    }
                    line.append(part);
                }
            }
            return line.toString();
        }
    }

    /**
     * The "add an address" row of the address selector.
     */
    public static class FakeAddAddress extends Address {

        private final String label;

        public FakeAddAddress(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
