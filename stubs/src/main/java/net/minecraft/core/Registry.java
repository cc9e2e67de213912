// Stand-in for the game's registry: ids to values and back.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private final ResourceLocation defaultKey;

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * A repeated id overwrites the earlier entry here, while the game's registry throws on a
     * duplicate key.
     */
    public T register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(T value) {
        return byValue.getOrDefault(value, defaultKey);
    }
}
