/*
 * Keeps the ordered channel list for the current feed country and tells registered observers when
 * it changes. The constructor seeds it from the country's default channels plus the current feed
 * channel. refresh asks the provider for channels, which come back through onChannels and are
 * merged behind pushed and default channels. addPushedChannel moves a channel to the front. The
 * same list object is cleared and refilled rather than replaced, so a reference obtained from
 * getChannels stays current.
 */
package com.ixdelio.android.lib.services;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.ixdelio.android.lib.dataloader.ChannelsProvider;
import com.ixdelio.android.lib.entities.Channel;
import com.ixdelio.android.lib.entities.ChannelsFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class ChannelsManager implements ChannelsProvider.Listener {

    public interface ChannelsObserver {
        public void onChange();
    }

    private List<Channel> mChannels;
    private List<Channel> mPushedChannels = new ArrayList<Channel>();
    private FeedTypeManager mFeedTypeManager;
    private ChannelsProvider mChannelsProvider;
    /**
     * A set, so registering the same observer twice keeps one entry, and the notification order is
     * not defined.
     */
    private Set<ChannelsObserver> mObservers;

    @Inject
    public ChannelsManager(FeedTypeManager feedTypeManager, ChannelsProvider channelsProvider) {
        mFeedTypeManager = feedTypeManager;
        mChannelsProvider = channelsProvider;
        mObservers = new HashSet<ChannelsObserver>();

        buildInitialList();
    }

    public List<Channel> getChannels() {
        return mChannels;
    }

    public void refresh() {
        mChannelsProvider.getChannels(mFeedTypeManager.getFeedType().getCountryCode(), this);
    }

    public void registerObserver(ChannelsObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(ChannelsObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void onChannels(List<Channel> channels) {
        // Rebuilds in priority order and drops duplicates by equals: pushed channels first, then
        // defaults, then fetched ones. Example: pushed [P], defaults [D, P] and fetched [D, F]
        // give [P, D, F].
        List<Channel> defaultChannels =
                ChannelsFactory.getInstance().getDefaultChannels(mFeedTypeManager.getFeedType().getCountryCode());

        mChannels.clear();
        mChannels.addAll(mPushedChannels);

        for (Channel defaultChannel : defaultChannels) {
            if (!mChannels.contains(defaultChannel)) {
                mChannels.add(defaultChannel);
            }
        }

        for (Channel channel : channels) {
            if (!mChannels.contains(channel)) {
                mChannels.add(channel);
            }
        }

        notifyObservers();
    }

    public void addPushedChannel(Channel pushedChannel) {
        // Any earlier copy is removed, so the channel appears once, now first, in both lists.
        int positionPushedList = mPushedChannels.indexOf(pushedChannel);
        if (positionPushedList >= 0) {
            mPushedChannels.remove(positionPushedList);
        }

        mPushedChannels.add(0, pushedChannel);

        int positionChannelsList = mChannels.indexOf(pushedChannel);
        if (positionChannelsList >= 0) {
            mChannels.remove(positionChannelsList);
        }
        mChannels.add(0, pushedChannel);

        notifyObservers();
    }

    private void notifyObservers() {
        for (ChannelsObserver observer : mObservers) {
            observer.onChange();
        }
    }

    private void buildInitialList() {
        List<Channel> defaultChannels =
                ChannelsFactory.getInstance().getDefaultChannels(mFeedTypeManager.getFeedType().getCountryCode());

        // The capacity leaves room for the one extra feed channel added below.
        mChannels = new ArrayList<Channel>(defaultChannels.size() + 1);
        mChannels.addAll(defaultChannels);

        Channel channel = mFeedTypeManager.getFeedType().getChannel();

        if (!mChannels.contains(channel)) {
            // A pushed feed channel goes to the front and any other to the end; nothing is added
            // when it is already among the defaults.
            if (channel.isPushed()) {
                mChannels.add(0, channel);
            }
            else {
                mChannels.add(channel);
            }
        }
    }
}
