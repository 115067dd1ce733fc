/*
 * Checks card numbers and expiry dates. A number is valid when it has 13 to 19 digits, passes the
 * Luhn checksum unless its first six digits are in a configured skip set, and matches the pattern
 * of an enabled brand. Brands are enabled by a bit mask, given directly or built from brand names,
 * and each enabled bit adds one regex card type. getCardType walks those types in insertion order
 * and returns the first match.
 */
package com.vellevo.payments.android.util;

import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class for the validation of credit card information such as
 * credit card numbers and expiration dates.
 */
public class CardValidator {

    /**
     * Kept in insertion order; getCardType returns the first matching entry, so earlier types win
     * where patterns overlap.
     */
    private Collection<CardType> cardTypes = new ArrayList<>();
    private SimpleDateFormat expirationDateFormat = new SimpleDateFormat("yyyy-MM");
    private Pattern genericPattern = Pattern.compile("^\\d{13,19}$");

    private Set<String> nonLuhnCheckedBINs;

    public static final int NONE = 0;

    /**
     * Each brand owns one bit so brands combine in a single int mask, for example VISA +
     * MASTERCARD = 2 + 4 = 6.
     */
    public static final int AMEX =          1 << 0;
    public static final int VISA =          1 << 1;
    public static final int MASTERCARD =    1 << 2;
    public static final int DISCOVER =      1 << 3;
    public static final int JCB =           1 << 4;
    public static final int AURA =          1 << 5;
    public static final int ELO =           1 << 6;
    public static final int HIPER =         1 << 7;
    public static final int HIPERCARD =     1 << 8;

    /**
     * Maps each brand enum to its bit; built once by the first name-based constructor and shared
     * by all later instances.
     */
    private static Map<AbstractCard.Brand, Integer> codeMap;


    public CardValidator(List<String> brandNames) {
        if (codeMap == null) {
            codeMap = new HashMap<>();
            codeMap.put(AbstractCard.Brand.VISA, VISA);
            codeMap.put(AbstractCard.Brand.AMEX, AMEX);
            codeMap.put(AbstractCard.Brand.MASTERCARD, MASTERCARD);
            codeMap.put(AbstractCard.Brand.DISCOVER, DISCOVER);
            codeMap.put(AbstractCard.Brand.JCB, JCB);
            codeMap.put(AbstractCard.Brand.AURA, AURA);
            codeMap.put(AbstractCard.Brand.ELO, ELO);
            codeMap.put(AbstractCard.Brand.HIPER, HIPER);
            codeMap.put(AbstractCard.Brand.HIPERCARD, HIPERCARD);
        }

        int codes = 0;
        // Names match the enum constant names case-insensitively, and unknown names add nothing.
        // An empty or wholly unknown list therefore yields mask 0 and no card types, and every
        // number is invalid. This constructor leaves nonLuhnCheckedBINs null, so the Luhn step is
        // never skipped.
        for (String brandName : brandNames) {
            Integer code = null;
            for (Map.Entry<AbstractCard.Brand, Integer> entry : codeMap.entrySet()) {
                if (entry.getKey().name().equalsIgnoreCase(brandName)) {
                    code = entry.getValue();
                }
            }
            if (code != null) {
                codes += code;
            }
        }
        addCardTypes(codes);
    }

    public CardValidator(Set<String> nonLuhnCheckedBINs, int anyBitsToSupport) {
        this.nonLuhnCheckedBINs = nonLuhnCheckedBINs;
        addCardTypes(anyBitsToSupport);
    }

    public CardValidator(Set<String> nonLuhnCheckedBINs) {
        // The sum of all nine brand bits enables every brand.
        this(nonLuhnCheckedBINs, AMEX + VISA + MASTERCARD + DISCOVER + JCB + AURA + ELO + HIPER + HIPERCARD);
    }

    public boolean isSyntacticallyValid(String s) {
        // The regex rejects non-digits and lengths outside 13..19 before the Luhn step runs.
        return genericPattern.matcher(s).matches() && luhnCheck(s);
    }

    public boolean isValid(String s) {
        return getCardType(s) != null;
    }

    public CardType getCardType(String s) {
        if (isSyntacticallyValid(s)) {
            for (CardType cardType : cardTypes) {
                if (cardType.matches(s)) {
                    return cardType;
                }
            }
        }
        return null;
    }

    public void addAllowedCardType(CardType cardType) {
        cardTypes.add(cardType);
    }

    /**
     * Conformance test using the Luhn algorithm.
     */
    public boolean luhnCheck(String cardNumber) {

        // Skip the luhn check when the first 6 digits are a BIN known not to use it
        int length = cardNumber.length();
        // The prefix is taken only from numbers of at least six characters; a null skip set means
        // every number is Luhn-checked.
        if (length >= 6 && nonLuhnCheckedBINs != null && nonLuhnCheckedBINs.contains(cardNumber.substring(0, 6))) {
            return true;
        }

        // Parity aligns doubling to the right end of the number. A digit is doubled when its index
        // has the same low bit as the length, which is every second digit counting left from the
        // rightmost, and the rightmost digit itself is not doubled.
        int parity = length & 1;
        long sum = 0;

        for (int index = 0; index < length; ++index) {
            try {
                int digit = Integer.parseInt("" + cardNumber.charAt(index));
                if ((index & 1 ^ parity) == 0) {
                    digit *= 2;
                    if (digit > 9) {
                        // Subtracting 9 equals adding the two digits of the doubled value, so 8 *
                        // 2 = 16 becomes 7.
                        digit -= 9;
                    }
                }

                sum += digit;
            } catch (NumberFormatException e) {
                // A non-digit character fails the check instead of throwing.
                return false;
            }
        }

        // For "18" the parity is 0, so index 0 is doubled: 2 + 8 = 10, which passes. A zero sum,
        // as for an all-zero number, is rejected even though it is divisible by 10.
        return sum != 0 && sum % 10 == 0;
    }

    public boolean isExpired(Card card) {

        Date expirationDate;

        try {
            // The expiry must be in yyyy-MM form and parses to midnight on the first of that
            // month. A null or unparseable date counts as expired.
            expirationDate = expirationDateFormat.parse(card.getExpiryDate());
        } catch (ParseException | NullPointerException ex) {
            return true;
        }

        // The current time is cut to midnight on the first of the month, so only months are
        // compared. A card expiring in the current month is still valid, and it becomes expired
        // when the next month begins.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date currentDate = c.getTime();

        return currentDate.getTime() > expirationDate.getTime();
    }

    /**
     * Registers the card types whose bits are set in the given mask.
     */
    private void addCardTypes(int filterMask) {
        // Each enabled bit adds one RegexCardType, and the order of these checks fixes lookup
        // priority. For example, a 16-digit number starting 4011 is reported as VISA before the
        // ELO pattern is tried, and one starting 5067 is reported as AURA.
        Flags flg = new Flags(filterMask);
        if (flg.isOn(VISA)) {
            cardTypes.add(new RegexCardType("^4[0-9]{12}(?:[0-9]{3})?$", AbstractCard.Brand.VISA));
        }
        if (flg.isOn(AMEX)) {
            cardTypes.add(new RegexCardType("^3[47][0-9]{13}$", AbstractCard.Brand.AMEX));
        }
        if (flg.isOn(MASTERCARD)) {
            cardTypes.add(new RegexCardType("^5[1-5][0-9]{14}$", AbstractCard.Brand.MASTERCARD));
        }
        if (flg.isOn(DISCOVER)) {
            cardTypes.add(new RegexCardType("^6(?:011|5[0-9]{2})[0-9]{12}$", AbstractCard.Brand.DISCOVER));
        }
        if (flg.isOn(JCB)) {
            cardTypes.add(new RegexCardType("^(?:2131|1800|35\\d{3})\\d{11}$", AbstractCard.Brand.JCB));
        }
        if (flg.isOn(AURA)) {
            cardTypes.add(new RegexCardType("^50[0-9]{0,14}$", AbstractCard.Brand.AURA));
        }
        if (flg.isOn(ELO)) {
            cardTypes.add(new RegexCardType("^(636368|438935|504175|451416|636297|5067|4576|4011)\\d{7,15}", AbstractCard.Brand.ELO));
        }
        if (flg.isOn(HIPER)) {
            cardTypes.add(new RegexCardType("^637095\\d{7,13}", AbstractCard.Brand.HIPER));
        }
        if (flg.isOn(HIPERCARD)) {
            cardTypes.add(new RegexCardType("^606282\\d{7,13}|3841\\d{9,15}", AbstractCard.Brand.HIPERCARD));
        }
    }

    private class RegexCardType implements CardType {

        private Pattern pattern;
        private AbstractCard.Brand brand;

        public RegexCardType(String regex, AbstractCard.Brand brandName) {
            this.pattern = Pattern.compile(regex);
            this.brand = brandName;
        }

        @Override
        public boolean matches(String cardNumber) {
            // Uses matches(), so the whole number must fit the pattern even where the regex has no
            // trailing anchor.
            return this.pattern.matcher(cardNumber).matches();
        }

        @Override
        public AbstractCard.Brand getBrand() {
            return this.brand;
        }

    }

    public interface CardType {

        public boolean matches(String cardNumber);
        public AbstractCard.Brand getBrand();

    }

    /**
     * A long bit set; addCardTypes reads it only through isOn, which is true when some bit of the
     * mask is set.
     */
    public static class Flags implements Serializable, Cloneable {

        private static final long serialVersionUID = 8994183519953195580L;
        private long flags = 0L;

        public Flags() {
        }

        public Flags(long flags) {
            this.flags = flags;
        }

        public long getFlags() {
            return this.flags;
        }

        public boolean isOn(long mask) {
            return (this.flags & mask) > 0L;
        }

        public boolean isOff(long mask) {
            return (this.flags & mask) == 0L;
        }

        public void turnOn(long mask) {
            this.flags |= mask;
        }

        public void turnOff(long mask) {
            // -1 ^ mask is the complement of mask, so the AND clears only those bits.
            this.flags &= -1 ^ mask;
        }

        public void turnOffAll() {
            this.flags = 0L;
        }

        public void clear() {
            this.flags = 0L;
        }

        public void turnOnAll() {
            // Long.MAX_VALUE sets the low 63 bits and leaves the sign bit clear.
            this.flags = 9223372036854775807L;
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("Couldn\'t clone Flags object.");
            }
        }

        public boolean equals(Object other) {
            if (other instanceof Flags) {
                if (other == this) {
                    return true;
                }

                Flags otherFlags = (Flags) other;
                if (this.flags == otherFlags.flags) {
                    return true;
                }
            }

            return false;
        }

        public int hashCode() {
            // Keeps the low 32 bits; Flags that are equal always hash alike.
            return (int) this.flags;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer(Long.toBinaryString(this.flags));

            // Left-pads with zeros to a fixed 64 characters, so 5 prints as 61 zeros followed by
            // 101.
            for (int padding = 64 - buffer.length(); padding > 0; --padding) {
                buffer.insert(0, "0");
            }

            return buffer.toString();
        }

    }

}
