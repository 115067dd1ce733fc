/*
 * Dagger binding that provides ChannelsManager as a singleton through its @Inject constructor. It
 * resolves FeedTypeManager and ChannelsProvider in attach and passes their values to the
 * constructor in get.
 */
package com.ixdelio.android.lib.services;

import com.ixdelio.android.lib.dataloader.ChannelsProvider;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that creates the singleton {@link ChannelsManager} through its constructor.
 */
public final class ChannelsManager$$InjectAdapter extends Binding<ChannelsManager>
{
  
  public ChannelsManager$$InjectAdapter ()
  {
    super("com.ixdelio.android.lib.services.ChannelsManager", "members/com.ixdelio.android.lib.services.ChannelsManager", true, ChannelsManager.class);
  }
  
  private Binding<FeedTypeManager> feedTypeManager;
  private Binding<ChannelsProvider> channelsProvider;

  @SuppressWarnings("unchecked")
  @Override
  public void attach (Linker linker)
  {
    feedTypeManager = (Binding<FeedTypeManager>)linker.requestBinding("com.ixdelio.android.lib.services.FeedTypeManager", ChannelsManager.class, getClass().getClassLoader());
    channelsProvider = (Binding<ChannelsProvider>)linker.requestBinding("com.ixdelio.android.lib.dataloader.ChannelsProvider", ChannelsManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // These are reported as get dependencies, not member dependencies, because they are only
    // needed to construct the object. There is no field injection, so injectMembers is not
    // overridden.
    getBindings.add(feedTypeManager);
    getBindings.add(channelsProvider);
  }

  @Override
  public ChannelsManager get()
  {
    // The constructor builds the initial channel list at once, so FeedTypeManager must already be
    // able to return the current feed type.
    ChannelsManager result = new ChannelsManager(feedTypeManager.get(), channelsProvider.get());
    return result;
  }

}
