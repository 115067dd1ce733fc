/*
 * Reads the provider and price catalogue from the backend through the ContextService of a
 * DataSyncService that Robolectric creates. Each BR provider is mapped to the price ids it offers
 * for area code 21. Then the SIM's provider is found by operator name, and its third price for
 * area 11 is checked.
 */
package com.vellevo.recarga.services;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The catalogue the app reads from the server, through the ContextService its application wires.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextServiceTest {

    @SuppressWarnings("unchecked")
    @Test
    public void aPhonesAreaCodeSelectsItsProvidersPrices() throws Exception {
        AppHost.backend();
        // create() runs the service's onCreate, which leaves its contextService field set.
        ContextService context = Robolectric.buildService(DataSyncService.class).create().get().contextService;

        // A LinkedHashMap keeps the server's provider order, which the string comparison below
        // relies on.
        Map<String, List<Long>> offered = new LinkedHashMap<String, List<Long>>();
        for (Provider provider : (List<Provider>) AppHost.outcome(context.getProviders("BR"))) {
            List<Long> priceIds = new ArrayList<Long>();
            for (Price price : context.getPrices(provider, "21")) priceIds.add(price.getPriceId());
            offered.put(provider.getId(), priceIds);
        }

        // oi offers nothing for area 21, so its list is empty rather than absent.
        assertEquals("{vivo=[8, 9, 10], claro=[11, 12, 13], tim=[14, 15, 16], oi=[]}", offered.toString());
        Provider simProvider = (Provider) AppHost.outcome(context.getProviderFromSim("BR", "VIVO"));
        assertEquals("R$ 20,00", context.getPrices(simProvider, "11").get(2).getAmount());
    }
}
