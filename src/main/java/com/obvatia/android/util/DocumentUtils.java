/*
 * Checks a Brazilian CPF number by removing non-digits, then verifying both check digits.
 */
package com.obvatia.android.util;

public class DocumentUtils extends Utils {

    public static boolean isValidCpf(String cpf) {
        cpf = cpf.replaceAll("[^0-9]", "");
        // The length test runs first so the substring calls never go out of range; eleven equal
        // digits, like "11111111111", are rejected.
        if ((cpf.length() != 11) || cpf.matches("^(\\d)\\1{10}$") || !isValidVerificationDigit(cpf.substring(0, 9), cpf.substring(9, 10))) {
            return false;
        }
        return isValidVerificationDigit(cpf.substring(1, 10), cpf.substring(10, 11));
    }

    private static boolean isValidVerificationDigit(String numbers, String digit) {
        int verificator = 0;
        for (int index = 0; index < 9; index++) {
            verificator += Integer.valueOf(numbers.substring(index, index + 1)) * (index + 1);
        }
        // Weights are 1..9; for "111444777" the sum is 234, 234 % 11 = 3, so the check digit must
        // be "3".
        return digit.equals(Integer.toString(verificator % 11 % 10));
    }
}
