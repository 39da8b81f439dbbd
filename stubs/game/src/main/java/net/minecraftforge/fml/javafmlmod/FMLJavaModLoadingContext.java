/*
 * Stand-in for Forge's FMLJavaModLoadingContext: the mod bus of the mod being constructed.
 */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public final class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> CURRENT = new ThreadLocal<>();

    private final IEventBus modEventBus;

    private FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    public static FMLJavaModLoadingContext get() {
        return CURRENT.get();
    }

    /** Set by the loader around a mod's construction; null clears it. */
    public static void set(IEventBus modEventBus) {
        CURRENT.set(modEventBus == null ? null : new FMLJavaModLoadingContext(modEventBus));
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
