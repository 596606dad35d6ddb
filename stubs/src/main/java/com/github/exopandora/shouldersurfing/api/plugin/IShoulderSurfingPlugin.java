// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): a plugin that registers handlers on the bus.
package com.github.exopandora.shouldersurfing.api.plugin;

import com.github.exopandora.shouldersurfing.api.event.IEventBus;

public interface IShoulderSurfingPlugin {
    void register(IEventBus eventBus);
}
