/*
 * Stand-in for Minecraft's Registry: values registered under their locations.
 */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public synchronized <V extends T> V register(ResourceLocation key, V value) {
        keys.put(value, key);
        return value;
    }

    /** getKey: null for a value that was never registered. */
    public synchronized ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
