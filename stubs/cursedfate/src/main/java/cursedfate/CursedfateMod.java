/*
 * Stand-in for Cursed Fate's mod class: attaches the player variables to every player, registers
 * the settechnique and cast commands, and at the end of each player tick counts the move
 * cooldowns down and clears the cast move ten ticks after it was cast.
 */
package cursedfate;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import cursedfate.command.CastCommand;
import cursedfate.command.SetTechniqueCommand;
import cursedfate.network.CursedfateModVariables;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("cursedfate")
public class CursedfateMod {
    private static final int SLOTS = 22;
    private static final double SECONDS_PER_TICK = 0.05;
    private static final long CAST_TICKS = 10;
    /** Game time of each player's last cast, until its AbilityToCast is cleared. */
    private static final Map<Entity, Long> CAST_TIMES = Collections.synchronizedMap(new WeakHashMap<>());

    public CursedfateMod() {
        MinecraftForge.EVENT_BUS.addListener(CursedfateMod::attachPlayerVariables);
        MinecraftForge.EVENT_BUS.addListener(CursedfateMod::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(CursedfateMod::playerTick);
    }

    /** Records the game time of a cast, so that its AbilityToCast is cleared ten ticks later. */
    public static void castStarted(Entity entity) {
        CAST_TIMES.put(entity, entity.m_9236_().m_46467_());
    }

    private static void attachPlayerVariables(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(new ResourceLocation("cursedfate", "player_variables"),
                    new CursedfateModVariables.PlayerVariablesProvider());
        }
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        SetTechniqueCommand.register(event.getDispatcher());
        CastCommand.register(event.getDispatcher());
    }

    private static void playerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) {
            return;
        }
        CursedfateModVariables.PlayerVariables vars =
                player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) {
            return;
        }
        boolean changed = false;
        for (int slot = 1; slot <= SLOTS; slot++) {
            double remaining = vars.number("abilitycooldown", slot);
            if (remaining > 0) {
                // Rounded to 1e-9 so that twenty ticks take exactly one second off.
                double next = Math.round((remaining - SECONDS_PER_TICK) * 1e9) / 1e9;
                vars.setNumber("abilitycooldown", slot, Math.max(0, next));
                changed = true;
            }
        }
        long now = player.m_9236_().m_46467_();
        if (vars.AbilityToCast == 0) {
            CAST_TIMES.remove(player);
        } else {
            // A cast that did not go through CastAbilityProcedure (an addon's) counts from now.
            Long cast = CAST_TIMES.putIfAbsent(player, now);
            if (cast != null && now - cast >= CAST_TICKS) {
                vars.AbilityToCast = 0;
                CAST_TIMES.remove(player);
                changed = true;
            }
        }
        if (changed) {
            vars.syncPlayerVariables(player);
        }
    }
}
