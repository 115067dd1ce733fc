/*
 * Supplies fixed lists of first-level regions (a code and a display name) for four country codes,
 * builds each list the first time it is asked for, and caches it per code. getInstance creates one
 * shared instance on first use, and setInstance can replace it. getStatesForCountry checks the
 * cache. On a miss it passes a new empty list to loadStates, which picks one of four loaders by
 * exact country code, fills the list and stores it. An unknown code throws
 * IllegalArgumentException and caches nothing.
 */
package com.ixdelio.android.lib.entities;

import com.vellevo.payments.android.model.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatesFactory {

    /**
     * Cache keyed by the exact country code passed in. Each value is the one list built for that
     * code and is returned as-is to every later caller, so any change a caller makes to it is seen
     * by all.
     */
    private Map<String, List<State>> statesByCountryCode = new HashMap<String, List<State>>();

    /**
     * Shared instance; it stays null until getInstance or setInstance assigns it.
     */
    private static StatesFactory instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so its cache
     * lasts as long as the instance does.
     */
    public static StatesFactory getInstance() {
        if (instance == null) {
            instance = new StatesFactory();
        }

        return instance;
    }

    /**
     * Replaces the shared instance. Passing null makes the next getInstance build a new factory
     * with an empty cache.
     */
    public static void setInstance(StatesFactory factoryInstance) {
        instance = factoryInstance;
    }

    /**
     * Appends the AR entries in the order written, and that order is the order callers get. The
     * loaders only add, so they expect the fresh empty list that getStatesForCountry creates.
     */
    private void loadARStates(List<State> states) {
        states.add(new State("CF", "Capital Federal"));
        states.add(new State("BA", "Buenos Aires"));
        states.add(new State("CT", "Catamarca"));
        states.add(new State("CC", "Chaco"));
        states.add(new State("CH", "Chubut"));
        states.add(new State("CD", "Córdoba "));
        states.add(new State("CO", "Corrientes"));
        states.add(new State("ER", "Entre Ríos"));
        states.add(new State("FO", "Formosa"));
        states.add(new State("JY", "Jujuy"));
        states.add(new State("LP", "La Pampa"));
        states.add(new State("LR", "La Rioja"));
        states.add(new State("MZ", "Mendoza"));
        states.add(new State("MN", "Misiones"));
        states.add(new State("NQ", "Neuquén"));
        states.add(new State("RN", "Río Negro"));
        states.add(new State("SA", "Salta"));
        states.add(new State("SJ", "San Juan"));
        states.add(new State("SL", "San Luis"));
        states.add(new State("SC", "Santa Cruz"));
        states.add(new State("SF", "Santa Fe"));
        states.add(new State("SE", "Santiago de Estero"));
        states.add(new State("TF", "Tierra del Fuego"));
        states.add(new State("TM", "Tucumán"));
    }

    /**
     * Fills the BR list with 27 entries, following the same append-only pattern.
     */
    private void loadBRStates(List<State> states) {
        states.add(new State("AC", "Acre"));
        states.add(new State("AL", "Alagoas"));
        states.add(new State("AM", "Amazonas"));
        states.add(new State("AP", "Amapá"));
        states.add(new State("BA", "Bahia"));
        states.add(new State("CE", "Ceará"));
        states.add(new State("DF", "Distrito Federal"));
        states.add(new State("ES", "Espírito Santo"));
        states.add(new State("GO", "Goiás"));
        states.add(new State("MA", "Maranhão"));
        states.add(new State("MT", "Mato Grosso"));
        states.add(new State("MS", "Mato Grosso do Sul"));
        states.add(new State("MG", "Minas Gerais"));
        states.add(new State("PA", "Pará"));
        states.add(new State("PB", "Paraíba"));
        states.add(new State("PR", "Paraná"));
        states.add(new State("PE", "Pernambuco"));
        states.add(new State("PI", "Piauí"));
        states.add(new State("RJ", "Rio de Janeiro"));
        states.add(new State("RN", "Rio Grande do Norte"));
        states.add(new State("RO", "Rondônia"));
        states.add(new State("RS", "Rio Grande do Sul"));
        states.add(new State("RR", "Roraima"));
        states.add(new State("SC", "Santa Catarina"));
        states.add(new State("SE", "Sergipe"));
        states.add(new State("SP", "São Paulo"));
        states.add(new State("TO", "Tocantins"));
    }

    /**
     * Every CO code is three letters except DC, so code length is not uniform within a country or
     * across countries.
     */
    private void loadCOStates(List<State> states) {
        states.add(new State("AMA", "Amazonas"));
        states.add(new State("ANT", "Antioquia"));
        states.add(new State("ARA", "Arauca"));
        states.add(new State("ATL", "Atlántico"));
        states.add(new State("BOL", "Bolívar"));
        states.add(new State("BOY", "Boyacá"));
        states.add(new State("CAL", "Caldas"));
        states.add(new State("CAQ", "Caquetá"));
        states.add(new State("CAS", "Casanare"));
        states.add(new State("CAU", "Cauca"));
        states.add(new State("CES", "Cesar"));
        states.add(new State("CHO", "Chocó"));
        states.add(new State("COR", "Córdoba"));
        states.add(new State("CUN", "Cundinamarca"));
        states.add(new State("DC", " Distrito Capital"));
        states.add(new State("GUA", "Guainía"));
        states.add(new State("GUV", "Guaviare"));
        states.add(new State("HUI", "Huila"));
        states.add(new State("LAG", "La Guajira"));
        states.add(new State("MAG", "Magdalena"));
        states.add(new State("MET", "Meta"));
        states.add(new State("NAR", "Nariño"));
        states.add(new State("NSA", "Norte de Santander"));
        states.add(new State("PUT", "Putumayo"));
        states.add(new State("QUI", "Quindío"));
        states.add(new State("RIS", "Risaralda"));
        states.add(new State("SAP", "San Andrés y Providencia"));
        states.add(new State("SAN", "Santander"));
        states.add(new State("SUC", "Sucre"));
        states.add(new State("TOL", "Tolima"));
        states.add(new State("VAC", "Valle del Cauca"));
        states.add(new State("VAU", "Vaupés"));
        states.add(new State("VID", "Vichada"));
    }

    /**
     * Some MX codes, such as CC and CH, also appear under AR with different names. Codes are
     * unique only within one country's list.
     */
    private void loadMXStates(List<State> states) {
        states.add(new State("AS", "Aguascalientes"));
        states.add(new State("BC", "Baja California"));
        states.add(new State("BS", "Baja California Sur"));
        states.add(new State("CC", "Campeche"));
        states.add(new State("CS", "Chiapas"));
        states.add(new State("CH", "Chihuahua"));
        states.add(new State("CL", "Coahuila"));
        states.add(new State("CM", "Colima"));
        states.add(new State("DF", "Distrito Federal"));
        states.add(new State("DG", "Durango"));
        states.add(new State("GT", "Guanajuato"));
        states.add(new State("GR", "Guerrero"));
        states.add(new State("HG", "Hidalgo"));
        states.add(new State("JC", "Jalisco"));
        states.add(new State("MC", "Estado de México"));
        states.add(new State("MN", "Michoacán"));
        states.add(new State("MS", "Morelos"));
        states.add(new State("NT", "Nayarit"));
        states.add(new State("NL", "Nuevo León"));
        states.add(new State("OC", "Oaxaca"));
        states.add(new State("PL", "Puebla"));
        states.add(new State("QT", "Querétaro"));
        states.add(new State("QR", "Quintana Roo"));
        states.add(new State("SP", "San Luis Potosí"));
        states.add(new State("SL", "Sinaloa"));
        states.add(new State("SR", "Sonora"));
        states.add(new State("TC", "Tabasco"));
        states.add(new State("TS", "Tamaulipas"));
        states.add(new State("TL", "Tlaxcala"));
        states.add(new State("VZ", "Veracruz"));
        states.add(new State("YN", "Yucatán"));
        states.add(new State("ZS", "Zacatecas"));
    }

    /**
     * Returns the cached list for the code and builds it on the first request. Example: the first
     * call with BR builds and caches 27 entries, and a second BR call returns that same list
     * without rebuilding. Matching is case-sensitive, so br is rejected. Null also ends in
     * IllegalArgumentException, because no branch in loadStates matches it.
     */
    public List<State> getStatesForCountry(String country) throws IllegalArgumentException {
        if (!statesByCountryCode.containsKey(country)) {
            loadStates(country, new ArrayList<State>());
        }

        return statesByCountryCode.get(country);
    }

    /**
     * Chooses the loader by exact string match, then caches the filled list.
     */
    private void loadStates(String country, List<State>states) throws IllegalArgumentException  {
        if ("AR".equals(country)) {
            loadARStates(states);
        }
        else if ("BR".equals(country)) {
            loadBRStates(states);
        }
        else if ("CO".equals(country)) {
            loadCOStates(states);
        }
        else if ("MX".equals(country)){
            loadMXStates(states);
        }
        else {
            // Thrown before the put below, so a rejected code leaves the cache unchanged and fails
            // again on every call.
            throw new IllegalArgumentException("Not a valid country: ");
        }

        // Stored only after the loader has finished, so the cache never holds a partly filled
        // list.
        statesByCountryCode.put(country, states);
    }

}
