/*
 * Static helpers that turn a Card into what the UI shows for it: a description label, a brand
 * icon, the CVC help image and text, and a reformatted expiry date. Two placeholder card types,
 * FakeAddCard and FakeBoleto, are checked before any real card data is read.
 */
package com.vellevo.payments.android.util;

import android.content.Context;

import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.FakeBoleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    /**
     * Placeholder cards get fixed labels. A real card gets the card label followed by its last
     * four digits as returned by getLast4.
     */
    public static String getDescription(Context context, Card card) {
        if (card instanceof FakeAddCard) {
            return context.getString(R.string.shopping_cart_credit_cart_add);
        } else if (card instanceof FakeBoleto) {
            return context.getString(R.string.shopping_cart_credit_cart_boleto);
        }
        return context.getResources().getString(R.string.shopping_cart_credit_card_label) + card.getLast4();
    }

    public static int getImage(Context context, Card card) {
        // Both placeholder types share the cc_add icon.
        if (card instanceof FakeAddCard) {
            return R.drawable.cc_add;
        } else if (card instanceof FakeBoleto) {
            return R.drawable.cc_add;
        }
        if (card.getBrand() != null) {
            switch (card.getBrand()) {
                case VISA:
                    return R.drawable.visa;
                case AMEX:
                    return R.drawable.amex;
                case MASTERCARD:
                    return R.drawable.master;
                case ELO:
                    return R.drawable.elo;
                case AURA:
                    return R.drawable.aura;
                case DISCOVER:
                    return R.drawable.discover;
                case JCB:
                    return R.drawable.jcb;
                case HIPER:
                    return R.drawable.hiper;
                case HIPERCARD:
                    return R.drawable.hipercard;
                case CARTAO_MAIS:
                    return R.drawable.mais;
            }
        }
        // A card with a null brand, or a brand not listed in the switch, falls back to the Visa
        // icon.
        return R.drawable.visa;
    }

    public static int getCvCImage(Card card) {
        // Equals is called on the AMEX constant, so a card whose brand is null gets the generic
        // CVC image instead of failing.
        return AbstractCard.Brand.AMEX.equals(card.getBrand()) ? R.drawable.cc_cvc_help_amex : R.drawable.cc_cvc_help;
    }

    public static int getCvCInstructions(Card card) {
        return AbstractCard.Brand.AMEX.equals(card.getBrand()) ? R.string.shopping_cart_credit_card_cvc_digits_amex :
                R.string.shopping_cart_credit_card_cvc_digits;
    }

    /**
     * Reformats the card's "yyyy-MM" expiry date.
     *
     * @param card the card whose expiry date is formatted
     * @param outputFormat the SimpleDateFormat pattern of the result
     * @return the formatted date, or null if the expiry date is missing or can't be parsed
     */
    public static String formatExpirationDate(Card card, String outputFormat) {
        String result = null;
        SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat outputSdf = new SimpleDateFormat(outputFormat);
        try {
            // A "2025-03" expiry with the pattern "MM/yy" gives "03/25". A null expiry date raises
            // a NullPointerException and an unparseable one a ParseException; both are caught, so
            // the method returns null.
            Date expiration = inputSdf.parse(card.getExpiryDate());
            result = outputSdf.format(expiration);
        } catch (ParseException | NullPointerException e) {
        }
        return result;
    }
}
