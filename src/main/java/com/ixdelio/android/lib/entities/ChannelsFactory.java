/*
 * Builds the default channel list for each country code on first request and caches it in a map,
 * so later calls return the same list instance. The shared instance comes from getInstance and can
 * be replaced through setInstance. The default list holds one search channel with an empty query
 * for the country's default city, taken from CitiesFactory.
 */
package com.ixdelio.android.lib.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelsFactory {
    public static final String DEFAULT_QUERY = "";

    private static ChannelsFactory instance;

    private Map<String, List<Channel>> defaultChannels;

    public static ChannelsFactory getInstance() {
        if (instance == null) {
            instance = new ChannelsFactory();
        }
        return instance;
    }

    public static void setInstance(ChannelsFactory channelsFactory) {
        instance = channelsFactory;
    }

    public List<Channel> getDefaultChannels(String countryCode) {
        // The cache is created lazily. Any change a caller makes to a returned list persists for
        // later callers.
        if (defaultChannels == null) defaultChannels = new HashMap<String, List<Channel>>();

        List<Channel> channels = defaultChannels.get(countryCode);
        if (channels == null) {
            channels = createChannelsFor(countryCode);
            defaultChannels.put(countryCode, channels);
        }

        return channels;
    }

    /**
     * This is protected so a subclass can supply other channels. A city lookup is done through
     * whatever CitiesFactory instance is currently installed.
     */
    protected List<Channel> createChannelsFor(String countryCode) {
        List<Channel> channels = new ArrayList<Channel>();

        City city = CitiesFactory.getInstance().getDefaultCity(countryCode);

        channels.add(Channel.buildSearchChannel(DEFAULT_QUERY, city.getId()));

        return channels;
    }
}
