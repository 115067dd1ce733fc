/*
 * Command-line check that reads CSV lines of phone, country code and operator name from standard
 * input and prints each number with its country and either a shortened operator name, not valid,
 * or error. Numbers are parsed with libphonenumber against the given region, Argentine numbers are
 * rewritten into international form, and validity is judged against the region the library infers
 * from the number.
 */
package com.vellevo.recarga.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Test {
    public static void main(String[] args) throws IOException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line = br.readLine();
            // Each line needs at least three comma-separated fields; a shorter line throws
            // ArrayIndexOutOfBoundsException and ends the run, while the finally block still
            // closes the reader.
            while(line != null) {
                String[] tokens = line.split(",");
                String phone = tokens[0].trim();
                String country = tokens[1].trim();
                String operator = getSimplified(tokens[2].trim());
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, country);
                    if (country.equals("AR")) {
                        phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        // Inserts 9 after +54 and the character that follows it: +54 11 1234-5678
                        // becomes +54 911 1234-5678, with the space as $2.
                        phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceAll("(\\+54)(.)?(.*)", "$1$29$3");
                    }
                    System.out.print(phone);
                    System.out.print(",");
                    System.out.print(country);
                    // The region comes from the number itself, not from the input country, so a
                    // number valid in another region still passes.
                    final String countryCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                    // Valid only when metadata exists, countryCode is "001" or its calling code matches the
                    // number's, and the number type is not UNKNOWN.
                    boolean valid = phoneUtil.isValidNumberForRegion(phoneNumber, countryCode);
                    if (valid) {
                        System.out.println("," + operator);
                    } else {
                        System.out.println(",not valid");
                    }
                } catch (NumberParseException ex) {
                    // Parsing failed before any AR rewrite, so the phone is printed as read.
                    System.out.print(phone);
                    System.out.println(",error");
                }
                line = br.readLine();
            }
        } finally {
            br.close();
        }
    }

    /**
     * Shortens known operator names, so Vivo - SP gives Vivo and Comcel gives Claro; names
     * matching no rule are returned unchanged.
     */
    private static String getSimplified(String str){
        if(str.startsWith("Claro Brasil")){
            str = "Claro BR";
        }else if(str.startsWith("Vivo -")){
            str = "Vivo";
        }else if(str.startsWith("TIM")){
            str = "TIM";
        }else if(str.equals("Tigo.")){
            str = "Tigo";
        }else if(str.equals("Movistar Colombia")){
            str = "Movistar";
        }else if(str.startsWith("Claro Colombia") || str.equals("Comcel")){
            str = "Claro";
        }
        return str;
    }

    private static String getMapped(String str){
        if(str.equals("Oi") || str.equals("Brasil Telecom GSM")){
            str = "Oi M\u00f3vel";
        }else if(str.equals("Telemig Celular")){
            str = "Vivo";
        }else if(str.equals("")){
            str = "";
        }
        return str;
    }
}
