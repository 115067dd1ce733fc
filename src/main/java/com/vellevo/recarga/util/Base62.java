package com.vellevo.recarga.util;

import java.math.BigInteger;

/**
 * Numbers written with the 62 digits 0-9, A-Z, a-z, most significant first, as in shared links.
 */
public class Base62 {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(62);

    public static BigInteger decode(String code) {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < code.length(); i++) {
            int digit = DIGITS.indexOf(code.charAt(i));
            if (digit < 0) throw new NumberFormatException("Not a base 62 digit in " + code);
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        return value;
    }
}
