// Stand-in for NeoForge (the host, not served here): posted per connecting client for mods to add
// configuration tasks; keeps the tasks in order.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterConfigurationTasksEvent extends Event implements IModBusEvent {
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public void register(ConfigurationTask task) { tasks.add(task); }

    public List<ConfigurationTask> getConfigurationTasks() { return Collections.unmodifiableList(tasks); }
}
