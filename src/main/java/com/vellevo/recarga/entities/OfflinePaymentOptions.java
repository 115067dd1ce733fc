/*
 * Holds offline-payment configuration: three separate lists of payment methods, a price list and a
 * group of display texts. getSupportedPaymentMethods filters each method list against a list of
 * accepted ids through filterMethods and joins the matches, taking the second list first, then the
 * first, then the third. The lists start empty and their setters replace them wholesale.
 * paymentTexts starts null and is only read here.
 */
package com.vellevo.recarga.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OfflinePaymentOptions {

    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private List<PaymentMethod> paymentMethods2 = new ArrayList<>();
    private List<PaymentMethod> paymentMethods3 = new ArrayList<>();
    private List<Price> prices = new ArrayList<>();
    private OfflinePaymentTexts paymentTexts;


    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public List<PaymentMethod> getPaymentMethods2() {
        return paymentMethods2;
    }

    public void setPaymentMethods2(List<PaymentMethod> paymentMethods2) {
        this.paymentMethods2 = paymentMethods2;
    }

    public List<PaymentMethod> getPaymentMethods3() {
        return paymentMethods3;
    }

    public void setPaymentMethods3(List<PaymentMethod> paymentMethods3) {
        this.paymentMethods3 = paymentMethods3;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public OfflinePaymentTexts getPaymentTexts() {
        return paymentTexts;
    }

    /**
     * The order of the three calls fixes the order of the result: matches from paymentMethods2
     * come before those from paymentMethods, which come before those from paymentMethods3. A
     * method present in more than one list appears once for each list. The argument and each
     * stored list must be non-null, or filterMethods throws a NullPointerException. An empty
     * argument yields an empty list.
     */
    public List<PaymentMethod> getSupportedPaymentMethods(List<String> paymentMethods) {

        List<PaymentMethod> result = new ArrayList<>();
        result.addAll(filterMethods(paymentMethods2, paymentMethods));
        result.addAll(filterMethods(this.paymentMethods, paymentMethods));
        result.addAll(filterMethods(paymentMethods3, paymentMethods));
        return result;
    }

    /**
     * Keeps each method of source, in source order, whose id is found in paymentMethods by
     * List.contains, which compares with equals. Example: allowed ids ["a"] against methods with
     * ids a, b, a returns both a methods and drops b.
     */
    private Collection<PaymentMethod> filterMethods(List<PaymentMethod> source, List<String> paymentMethods) {
        List<PaymentMethod> result = new ArrayList<>();
        for (PaymentMethod method : source) {
            if (paymentMethods.contains(method.getId())) {
                result.add(method);
            }
        }

        return result;
    }

    /**
     * Display strings for the offline payment screen. It has only getters, so each field reads as
     * whatever was stored into it, or null when nothing was.
     */
    public static class OfflinePaymentTexts {

        private String methodsHeader;
        private String boletoFooterTitle;
        private String boletoFooterSubtitle;
        private String walletDepositSubtitle;

        public String getMethodsHeader() {
            return methodsHeader;
        }

        public String getBoletoFooterTitle() {
            return boletoFooterTitle;
        }

        public String getBoletoFooterSubtitle() {
            return boletoFooterSubtitle;
        }

        public String getWalletDepositSubtitle() {
            return walletDepositSubtitle;
        }
    }
}
