/*
 * Asynchronously supplies the channel list for a country code to a callback Listener.
 */
package com.ixdelio.android.lib.dataloader;

import com.ixdelio.android.lib.entities.Channel;

import java.util.List;

public interface ChannelsProvider {

	public interface Listener {
		public void onChannels(List<Channel> channels);
	}

	public void getChannels(String countryCode,Listener listener);

}
