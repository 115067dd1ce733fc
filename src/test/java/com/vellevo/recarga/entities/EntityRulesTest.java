/*
 * Checks entity logic on objects that Gson builds from lenient JSON with unquoted keys and single
 * quotes: a provider's price group chosen by area code, a cart's total and installments label, and
 * a phone's formatted number.
 */
package com.vellevo.recarga.entities;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The logic the entities hold for the screens, on the JSON shapes the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {
    private final Gson gson = new Gson();

    @Test
    public void anAreaCodeSelectsTheFirstPriceGroupThatServesIt() {
        Provider provider = gson.fromJson("{pricesGroups: ["
                + "{areaCodes: [11, 21], prices: [{priceId: 1}]},"
                + "{areaCodes: [], prices: [{priceId: 2}]}]}", Provider.class);

        // 21 is in the first group's list; 31 is in no list, so the group with empty areaCodes
        // serves it.
        assertEquals(Long.valueOf(1), provider.getPrices("21").get(0).getPriceId());
        assertEquals(Long.valueOf(2), provider.getPrices("31").get(0).getPriceId());
        // 011 is not matched as 11, so it also falls to the group with empty areaCodes.
        assertEquals(Long.valueOf(2), provider.getPrices("011").get(0).getPriceId());
        // With that group removed, an area code no group serves gives an empty list.
        provider.getPricesGroups().remove(1);
        assertTrue(provider.getPrices("31").isEmpty());
    }

    @Test
    public void aCartsTotalAndInstallmentsLabel() {
        ShoppingCart cart = gson.fromJson("{total: {amount: 'R$ 10,50'},"
                + "installments: [{description: '1x R$ 10,50'}, {description: '2x R$ 5,25', defaultSelection: true}]}", ShoppingCart.class);

        // 'R$ 10,50' is read as 10.50 with scale 2, which BigDecimal.equals requires.
        assertEquals(new BigDecimal("10.50"), cart.getTotalAmount());
        // With no label set, the description of the default-selected installment is used.
        assertEquals("2x R$ 5,25", cart.getInstallmentsLabel());
        cart.setInstallmentsLabel("up to 2x");
        assertEquals("up to 2x", cart.getInstallmentsLabel());
        cart.setInstallments(null);
        cart.setInstallmentsLabel(null);
        // With installments and label both cleared, there is no label.
        assertNull(cart.getInstallmentsLabel());
    }

    @Test
    public void aPhonesFormattedNumber() {
        Phone phone = gson.fromJson("{areaCode: '11', number: '987654321'}", Phone.class);
        // Area code and number are joined with nothing in between.
        assertEquals("11987654321", phone.getFormattedNumber());
        phone.setFormattedNumber("(11) 98765-4321");
        // toString gives the formatted number once one is set.
        assertEquals("(11) 98765-4321", phone.toString());
        // An empty area code leaves just the number.
        assertEquals("987654321", gson.fromJson("{areaCode: '', number: '987654321'}", Phone.class).getFormattedNumber());
    }
}
