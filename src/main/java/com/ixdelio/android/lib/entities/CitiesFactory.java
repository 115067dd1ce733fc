/*
 * Holds hard-coded city catalogs for AR, BR, CO and MX. Each country's list is filled on first
 * request and its cities are indexed by id into one shared map. Lookups by id first make sure all
 * four countries are loaded. Each country also has a default city, chosen by id. The shared
 * instance comes from getInstance and can be replaced with setInstance.
 */
package com.ixdelio.android.lib.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitiesFactory {
    private static CitiesFactory instance;

    /**
     * This map is filled only as country lists load. That is why getCityById loads every country
     * before reading it.
     */
    private Map<Integer, City> citiesById;
    /**
     * Its keys are fixed to the four country codes. An empty list for a code means that country
     * has not been loaded yet.
     */
    private Map<String, List<City>> allCities;
    /**
     * Maps a country code to the id of its default city. It is built on first use.
     */
    private Map<String, Integer> defaultCities;

    public static CitiesFactory getInstance() {
        if (instance == null) {
            instance = new CitiesFactory();
        }

        return instance;
    }

    public static void setInstance(CitiesFactory citiesFactory) {
        instance = citiesFactory;
    }

    /**
     * Only the id index is created eagerly, because indexCities writes into it. The other maps are
     * created lazily.
     */
    public CitiesFactory() {
        citiesById = new HashMap<Integer, City>();
    }

    /**
     * Appends cities in the order they should appear in the returned list. Like the other loaders,
     * it is static and adds to whatever list it is given.
     */
    private static void loadMXCities(List<City> cities) {
        cities.add(new City(34, "México DF Centro"));
        cities.add(new City(53, "México DF Norte"));
        cities.add(new City(54, "México DF Sur"));
        cities.add(new City(55, "Guadalajara"));
        cities.add(new City(56, "Monterrey"));
        cities.add(new City(57, "Puebla"));
        cities.add(new City(58, "Acapulco"));
        cities.add(new City(59, "Aguascalientes"));
        cities.add(new City(60, "Cancún"));
        cities.add(new City(61, "Cuernavaca"));
        cities.add(new City(62, "León"));
        cities.add(new City(63, "Mérida"));
        cities.add(new City(64, "Puerto Vallarta"));
        cities.add(new City(65, "Querétaro"));
        cities.add(new City(66, "San Luis Potosí"));
        cities.add(new City(67, "Tijuana"));
        cities.add(new City(68, "Toluca"));
        cities.add(new City(69, "Torreón"));
        cities.add(new City(70, "Veracruz"));
    }

    /**
     * Ids are not in ascending order. Id 221 is also CO's default city.
     */
    private static void loadCOCities(List<City> cities) {
        cities.add(new City(148, "Barranquilla"));
        cities.add(new City(145, "Bogotá"));
        cities.add(new City(153, "Bucaramanga"));
        cities.add(new City(147, "Cali"));
        cities.add(new City(149, "Cartagena de Indias"));
        cities.add(new City(146, "Medellín"));
        cities.add(new City(221, "Oferta Nacional"));
    }


    /**
     * The list order is not id order. Id 140 is BR's default city.
     */
    private static void loadBRCities(List<City> cities) {
        cities.add(new City(71, "São Paulo"));
        cities.add(new City(83, "ABCD São Paulo"));
        cities.add(new City(84, "Rio de Janeiro"));
        cities.add(new City(85, "Belo Horizonte"));
        cities.add(new City(140, "Oferta Nacional"));
        cities.add(new City(220, "Manaus"));

        cities.add(new City(87, "Águas de Lindoia"));
        cities.add(new City(88, "Americana"));
        cities.add(new City(89, "Amparo"));
        cities.add(new City(90, "Artur Nogueira"));
        cities.add(new City(91, "Atibaia"));
        cities.add(new City(92, "Bauru"));
        cities.add(new City(93, "Belém"));
        cities.add(new City(94, "Blumenau"));
        cities.add(new City(95, "Bragança Paulista"));
        cities.add(new City(96, "Brasília"));
        cities.add(new City(97, "Campinas"));
        cities.add(new City(98, "Cosmópolis"));
        cities.add(new City(99, "Curitiba"));
        cities.add(new City(79, "Diadema"));
        cities.add(new City(100, "Engenheiro coelho"));
        cities.add(new City(101, "Florianópolis"));
        cities.add(new City(102, "Fortaleza"));
        cities.add(new City(103, "Goiânia"));
        cities.add(new City(104, "Holambra"));
        cities.add(new City(105, "Hortolândia"));
        cities.add(new City(106, "Indaiatuba"));
        cities.add(new City(107, "Itatiba"));
        cities.add(new City(108, "Jaguariúna"));
        cities.add(new City(109, "Joinville"));
        cities.add(new City(110, "Juiz de Fora"));
        cities.add(new City(111, "Jundiaí"));
        cities.add(new City(112, "Londrina"));
        cities.add(new City(113, "Maceio"));
        cities.add(new City(114, "Monte Mor"));
        cities.add(new City(80, "Mauá"));
        cities.add(new City(115, "Natal"));
        cities.add(new City(116, "Nova Odessa"));
        cities.add(new City(117, "Paraná"));
        cities.add(new City(118, "Paulínia"));
        cities.add(new City(119, "Pedreira"));
        cities.add(new City(120, "Piracicaba"));
        cities.add(new City(121, "Porto Alegre"));
        cities.add(new City(122, "Recife"));
        cities.add(new City(81, "Ribeirão Pires"));
        cities.add(new City(123, "Ribeirão Preto"));
        cities.add(new City(124, "Rio Claro"));
        cities.add(new City(82, "Rio Grande da Serra"));
        cities.add(new City(125, "Salvador"));
        cities.add(new City(76, "Santo André"));
        cities.add(new City(126, "Santos"));
        cities.add(new City(77, "São Bernardo"));
        cities.add(new City(78, "São Caetano do Sul"));
        cities.add(new City(127, "São J. do Rio Preto"));
        cities.add(new City(128, "São J. dos Campos"));
        cities.add(new City(129, "São Luís"));
        cities.add(new City(130, "Serra Negra"));
        cities.add(new City(131, "Socorro"));
        cities.add(new City(136, "Sorocaba"));
        cities.add(new City(137, "Sumaré"));
        cities.add(new City(138, "Valinhos"));
    }

    /**
     * Some names keep trailing spaces exactly as stored, so comparisons against these names must
     * account for them.
     */
    private static void loadARCities(List<City> cities) {
        cities.add(new City(1, "Buenos Aires"));
        cities.add(new City(5, "Córdoba "));
        cities.add(new City(3, "Mar del Plata"));
        cities.add(new City(12, "Rosario"));
        cities.add(new City(2, "La Plata "));
        cities.add(new City(4, "Bahía Blanca"));
        cities.add(new City(6, "Mendoza"));
        cities.add(new City(7, "Neuquén "));
        cities.add(new City(8, "Bariloche"));
        cities.add(new City(9, "Salta"));
        cities.add(new City(10, "San Luis "));
        cities.add(new City(11, "Santa Fe "));
        cities.add(new City(13, "Tucumán "));
        cities.add(new City(14, "Catamarca"));
        cities.add(new City(15, "Chaco"));
        cities.add(new City(16, "Chubut"));
        cities.add(new City(17, "Corrientes"));
        cities.add(new City(18, "Entre Ríos"));
        cities.add(new City(19, "Formosa"));
        cities.add(new City(20, "Jujuy"));
        cities.add(new City(21, "La Pampa"));
        cities.add(new City(22, "La Rioja"));
        cities.add(new City(23, "Misiones"));
        cities.add(new City(24, "Río Negro"));
        cities.add(new City(25, "San Juan"));
        cities.add(new City(26, "Santa Cruz"));
        cities.add(new City(27, "Tierra del Fuego"));
    }

    /**
     * Codes are case-sensitive. Any code other than "BR", "AR", "CO" or "MX", for example "br",
     * throws IllegalArgumentException. The cached list itself is returned, not a copy.
     */
    public List<City> getCitiesForCountry(String countryCode) {
        if (allCities == null) {
            allCities = new HashMap<String, List<City>>();
            allCities.put("BR", new ArrayList<City>());
            allCities.put("AR", new ArrayList<City>());
            allCities.put("CO", new ArrayList<City>());
            allCities.put("MX", new ArrayList<City>());
        }

        List<City> cities = allCities.get(countryCode);
        if (cities == null) {
            throw new IllegalArgumentException("Not a valid country: " + countryCode);
        }

        // Emptiness is the "not loaded" marker. If a caller clears a returned list, the next call
        // refills it and indexes it again.
        if (cities.size() == 0) {
            loadCities(countryCode, cities);
        }

        return cities;
    }

    /**
     * For example, 145 resolves to "Bogotá" even if CO was never requested before. An unknown id,
     * or null, returns null.
     */
    public City getCityById(Integer cityId) {
        loadAllCities();

        return citiesById.get(cityId);
    }

    /**
     * For example, "MX" maps to 34 and so to "México DF Centro". A code without an entry gives a
     * null id, so the result is null.
     */
    public City getDefaultCity(String countryCode) {
        if (defaultCities == null) {
            defaultCities = new HashMap<String, Integer>();
            defaultCities.put("BR", 140);
            defaultCities.put("AR", 1);
            defaultCities.put("CO", 221);
            defaultCities.put("MX", 34);
        }

        return getCityById(defaultCities.get(countryCode));
    }

    /**
     * After the first full load each call only does four map lookups, because every list is
     * already non-empty.
     */
    private void loadAllCities() {
        getCitiesForCountry("AR");
        getCitiesForCountry("BR");
        getCitiesForCountry("CO");
        getCitiesForCountry("MX");
    }

    /**
     * Only reached from getCitiesForCountry, which has already rejected codes outside the four.
     */
    private void loadCities(String countryCode, List<City> cities) {
        if ("AR".equals(countryCode)) {
            loadARCities(cities);
        } else if ("BR".equals(countryCode)) {
            loadBRCities(cities);
        } else if ("CO".equals(countryCode)) {
            loadCOCities(cities);
        } else if ("MX".equals(countryCode)) {
            loadMXCities(cities);
        }

        // Indexing after each load keeps citiesById in step with the lists. A repeated id would
        // replace the earlier entry.
        indexCities(cities);
    }

    private void indexCities(List<City> cities) {
        for (City city : cities) {
            citiesById.put(city.getId(), city);
        }
    }
}
