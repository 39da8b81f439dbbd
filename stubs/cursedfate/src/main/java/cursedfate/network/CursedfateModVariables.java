/*
 * Stand-in for Cursed Fate's CursedfateModVariables: the per-player variables capability that
 * holds the technique, the bound moves, their cooldowns and cursed energy, and the per-world
 * variables with the NoCooldown switch.
 */
package cursedfate.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class CursedfateModVariables {
    public static Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>("cursedfate:player_variables");

    /** Answers the player-variables capability with one PlayerVariables for the player it is attached to. */
    public static class PlayerVariablesProvider implements ICapabilityProvider {
        /**
         * This provider only hands out the variables and never writes them to or reads them from
         * NBT, so they last only as long as this object. MCreator's generated
         * PlayerVariablesProvider is serializable and saves them with the player.
         */
        private final PlayerVariables variables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> variables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }
    }

    public static class PlayerVariables {
        public String Technique = "";
        public String Menu = "Innate";
        public String AbilityMenuDescribsion1 = "";
        public String AbilityMenuDescribsion2 = "";
        public String AbilityMenuDescribsion3 = "";
        public String AbilityMenuDescribsion4 = "";
        public String AbilityMenuDescribsion5 = "";
        public String AbilityMenuDescribsion6 = "";
        public double AbilityToCast = 0;
        public double AbilityNumHeld = 0;
        public double AbilityNum1 = 0;
        public double AbilityNum2 = 0;
        public double AbilityNum3 = 0;
        public double AbilityNum4 = 0;
        public double AbilityNum5 = 0;
        public double AbilityNum6 = 0;
        public double AbilityNum7 = 0;
        public double AbilityNum8 = 0;
        public double AbilityNum9 = 0;
        public double AbilityNum10 = 0;
        public double AbilityNum11 = 0;
        public double AbilityNum12 = 0;
        public double AbilityNum13 = 0;
        public double AbilityNum14 = 0;
        public double AbilityNum15 = 0;
        public double AbilityNum16 = 0;
        public double AbilityNum17 = 0;
        public double AbilityNum18 = 0;
        public double AbilityNum19 = 0;
        public double AbilityNum20 = 0;
        public double AbilityNum21 = 0;
        public double AbilityNum22 = 0;
        public double abilitycooldown1 = 0;
        public double abilitycooldown2 = 0;
        public double abilitycooldown3 = 0;
        public double abilitycooldown4 = 0;
        public double abilitycooldown5 = 0;
        public double abilitycooldown6 = 0;
        public double abilitycooldown7 = 0;
        public double abilitycooldown8 = 0;
        public double abilitycooldown9 = 0;
        public double abilitycooldown10 = 0;
        public double abilitycooldown11 = 0;
        public double abilitycooldown12 = 0;
        public double abilitycooldown13 = 0;
        public double abilitycooldown14 = 0;
        public double abilitycooldown15 = 0;
        public double abilitycooldown16 = 0;
        public double abilitycooldown17 = 0;
        public double abilitycooldown18 = 0;
        public double abilitycooldown19 = 0;
        public double abilitycooldown20 = 0;
        public double abilitycooldown21 = 0;
        public double abilitycooldown22 = 0;
        public double CursedEnegry = 1000;
        public double CursedEnegryMax = 1000;
        public double AbilityToBind = 0;
        public double HRNum = 1;
        public double MenuAbilitySlotId1 = 0;
        public double MenuAbilitySlotId2 = 0;
        public double MenuAbilitySlotId3 = 0;
        public double MenuAbilitySlotId4 = 0;
        public double MenuAbilitySlotId5 = 0;
        public double MenuAbilitySlotId6 = 0;
        public double GuiAbilityFlowChant1 = 0;
        public double GuiAbilityFlowChant2 = 0;
        public double GuiAbilityFlowChant3 = 0;
        public double GuiAbilityFlowChant4 = 0;
        public double GuiAbilityFlowChant5 = 0;
        public double GuiAbilityFlowChant6 = 0;
        public boolean Chant = false;
        public boolean Flow = false;
        public boolean MaximumOutput = false;
        public boolean MaximumOutputEnabled = false;
        public boolean holdability1 = false;
        public boolean holdability2 = false;
        public boolean holdability3 = false;
        public boolean holdability4 = false;
        public boolean holdability5 = false;
        public boolean holdability6 = false;
        public boolean holdability7 = false;
        public boolean holdability8 = false;
        public boolean holdability9 = false;
        public boolean holdability10 = false;
        public boolean holdability11 = false;

        public PlayerVariables() {
        }

        /**
         * The real mod sends the variables to the player's client here. In the stand-in the client
         * and the server read this same object, so there is nothing to send.
         */
        public void syncPlayerVariables(Entity entity) {
        }

        /** Stand-in helper: the double field named prefix + slot, such as AbilityNum3. */
        public double number(String prefix, int slot) {
            try {
                return getClass().getField(prefix + slot).getDouble(this);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("No field " + prefix + slot, exception);
            }
        }

        /** Stand-in helper: sets the double field named prefix + slot. */
        public void setNumber(String prefix, int slot, double value) {
            try {
                getClass().getField(prefix + slot).setDouble(this, value);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("No field " + prefix + slot, exception);
            }
        }
    }

    public static class MapVariables {
        /**
         * Each LevelAccessor object gets its own MapVariables here, held in memory and dropped
         * once that level object is no longer referenced, so NoCooldown is never saved. MCreator's
         * generated MapVariables is saved data kept in the overworld's data storage on the server.
         */
        private static final Map<LevelAccessor, MapVariables> WORLDS = new WeakHashMap<>();

        public boolean NoCooldown;

        public static MapVariables get(LevelAccessor world) {
            synchronized (WORLDS) {
                return WORLDS.computeIfAbsent(world, ignored -> new MapVariables());
            }
        }
    }
}
