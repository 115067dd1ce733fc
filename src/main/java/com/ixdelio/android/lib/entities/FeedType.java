package com.ixdelio.android.lib.entities;

/**
 * What the deal list shows: a channel in a city of a country.
 */
public class FeedType {
    private final String countryCode;
    private final Integer cityId;
    private final Channel channel;

    public FeedType(String countryCode, Integer cityId, Channel channel) {
        this.countryCode = countryCode;
        this.cityId = cityId;
        this.channel = channel;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Integer getCityId() {
        return cityId;
    }

    public Channel getChannel() {
        return channel;
    }
}
