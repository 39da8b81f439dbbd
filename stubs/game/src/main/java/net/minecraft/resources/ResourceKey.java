/*
 * Stand-in for Minecraft's ResourceKey: the location of an entry in a registry.
 */
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }
}
