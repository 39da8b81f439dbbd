/*
 * Wires the mod into Forge at construction. Network setup waits for the mod bus common-setup
 * event, while the command, damage, summon, ability, cooldown and addon-menu handlers go on the
 * game-wide event bus. Several tick and hurt listeners are registered at the lowest priority, so
 * they run after higher-priority handlers have acted on the same event.
 */
package org.test.innatebalance;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.test.innatebalance.commands.InnateBalanceCommands;
import org.test.innatebalance.compat.AddonMenuDiscovery;
import org.test.innatebalance.events.AbilityTracker;
import org.test.innatebalance.events.CooldownTracker;
import org.test.innatebalance.events.DamageHandler;
import org.test.innatebalance.events.SummonTracker;
import org.test.innatebalance.network.NetworkHandler;

@Mod(Innatebalance.MODID)
public class Innatebalance {
    public static final String MODID = "innatebalance";

    public Innatebalance() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.addListener(InnateBalanceCommands::onRegisterCommands);
        // Lowest priority with cancelled events not delivered, so the damage handler only sees
        // hurt events that nothing earlier cancelled, and sees the amount after higher-priority
        // listeners.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                net.minecraftforge.event.entity.living.LivingHurtEvent.class, DamageHandler::onLivingHurt);
        MinecraftForge.EVENT_BUS.addListener(SummonTracker::onEntityJoin);
        MinecraftForge.EVENT_BUS.addListener(SummonTracker::onEntityLeave);
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                net.minecraftforge.event.TickEvent.PlayerTickEvent.class, CooldownTracker::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(CooldownTracker::onPlayerLogout);
        // Addon menu discovery shares the lowest-priority tick slot; its handler only seeds a
        // per-player baseline snapshot at the end phase.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                net.minecraftforge.event.TickEvent.PlayerTickEvent.class, AddonMenuDiscovery::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(AddonMenuDiscovery::onLogout);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        NetworkHandler.init();
    }
}
