/*
 * Models a named deal feed keyed by a slug, in three kinds: regular channels carry a name and slug
 * with no feed, search channels use a fixed search slug with a feed URL built from a city id and
 * encoded query, and pushed channels use a fixed pushed slug with a feed path and an expiry
 * timestamp. Pushed or regular channels can also be parsed from a Uri. Expiry strings are written
 * and read with the same UTC date format, and hasExpired compares them with the current time.
 * Equality and hashing use only the slug, so all pushed channels are equal to one another, as are
 * all search channels.
 */
package com.ixdelio.android.lib.entities;

import android.net.Uri;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Channel {
    private static final String CHANNEL_NAME = "channelName";
    private static final String CHANNEL_EXPIRES = "channelExpires";

    /**
     * Three days in milliseconds: 1000*60*60*24*3 = 259,200,000, which fits in an int before
     * widening to long.
     */
    public static final long DEFAULT_TTL = 1000 * 60 * 60 * 24 * 3;

    private static final String PUSHED_SLUG = "__PUSHED__";
    private static final String SEARCH_SLUG = "__SEARCH__";

    private final String slug;
    private final String name;
    /**
     * Null for regular and search channels, which hasExpired treats as never expiring.
     */
    final String expires;

    private String feed;
    private boolean pushed = false;
    private boolean hasCustomFeed = false;

    public Channel(String name, String slug) {
        this.name = name;
        this.slug = slug;
        this.expires = null;
        this.feed = null;
    }

    /**
     * Used only by the pushed builders; it marks the channel as pushed with a custom feed.
     */
    private Channel(String name, String feed, String expires) {
        this.name = name;
        this.slug = PUSHED_SLUG;
        this.expires = expires;
        this.feed = feed;
        this.pushed = true;
        this.hasCustomFeed = true;
    }

    public static Channel buildSearchChannel(String queryTitle, Integer cityId) {
        Channel channel = new Channel(queryTitle, SEARCH_SLUG);
        channel.hasCustomFeed = true;
        try {
            // With cityId 34 and an empty query this yields "/deals/search?city_id=34&q=". If
            // encoding throws, including a NullPointerException for a null queryTitle, the catch
            // keeps the city filter and drops the q parameter.
            channel.feed = String.format("/deals/search?city_id=%d&q=%s", cityId, URLEncoder.encode(queryTitle, "UTF-8"));
        } catch (Exception e) {
            channel.feed = String.format("/deals/search?city_id=%d", cityId);
        }
        return channel;
    }

    public static Channel buildPushedChannel(String name, String feed) {
        return new Channel(name, feed, getDefaultChannelExpires());
    }

    public static Channel buildPushedChannel(String name, String feed, String expires) {
        return new Channel(name, feed, expires);
    }

    /**
     * Returns null when the link is not a by-channel link and has no channelName parameter, or
     * when any step throws.
     */
    public static Channel buildPushedChannel(Uri uri) {
        Channel channel = null;
        try {
            String name = uri.getQueryParameter(CHANNEL_NAME);
            List<String> pathSegments = uri.getPathSegments();

            // A "/deals/by-channel/<slug>/..." link refers to a regular channel by its slug
            if (pathSegments.size() == 5
                    && "deals".equals(pathSegments.get(0))
                    && "by-channel".equals(pathSegments.get(1))) {
                // Only index 2 is read; segments 3 and 4 just have to exist. For example,
                // "/deals/by-channel/food/a/b" with no channelName gives a channel named and
                // slugged "food".
                String slug = pathSegments.get(2);

                name = name != null ? name : slug;
                channel = new Channel(name, slug);
            } else {
                // A pushed channel needs a display name, so a link without one yields no channel.
                if (name == null) return null;

                String expires = uri.getQueryParameter(CHANNEL_EXPIRES);
                if (expires == null) {
                    // The feed is only the Uri path, so the query string, including channelName
                    // and channelExpires, is not part of it.
                    channel = buildPushedChannel(name, uri.getPath());
                } else {
                    channel = buildPushedChannel(name, uri.getPath(), expires);
                }
            }
        } catch (Exception e) {
        }

        return channel;
    }

    public static String getDefaultChannelExpires() {
        Date expires = new Date(System.currentTimeMillis() + DEFAULT_TTL);
        return getDateFormat().format(expires);
    }

    private static DateFormat getDateFormat() {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // callers. The Z pattern writes the offset as "+0000" because the zone is UTC.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public boolean isPushed() {
        return pushed;
    }

    public boolean isSearch() {
        return SEARCH_SLUG.equals(this.slug);
    }

    public boolean hasCustomFeed() {
        return hasCustomFeed;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getFeed() {
        return feed;
    }

    /**
     * An expiry string that does not parse in the expected format counts as expired.
     */
    public boolean hasExpired() {
        if (expires == null) return false;
        try {
            Date date = getDateFormat().parse(expires);
            Date now = new Date();
            return now.after(date);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Hashes only the slug so that it agrees with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((slug == null) ? 0 : slug.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Channel other = (Channel) obj;
        if (slug == null) {
            if (other.slug != null)
                return false;
        } else if (!slug.equals(other.slug))
            return false;
        return true;
    }
}
