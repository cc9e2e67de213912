// Stand-in for NeoForge's mod-bus event that collects key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping mapping) {
        registered.add(mapping);
    }

    /** Host side: the mappings registered, in order. */
    public List<KeyMapping> registered() {
        return List.copyOf(registered);
    }
}
