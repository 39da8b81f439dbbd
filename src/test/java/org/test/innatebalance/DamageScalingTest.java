package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.VFXOperaPullProcedure;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket.Entry;

/** Each method sets the multipliers it relies on and hurts only its own mob. */
class DamageScalingTest {
    static final EntityType<Bolt> ARROW = EntityType.register(new ResourceLocation("minecraft", "arrow"));
    static final EntityType<Pet> WOLF = EntityType.register(new ResourceLocation("minecraft", "wolf"));
    static Main.Game game;

    static final class Bolt extends Projectile {
        Bolt(Entity owner) {
            super(ARROW, game.level());
            setOwner(owner);
            game.level().m_7967_(this);
        }
    }

    static final class Pet extends LivingEntity implements OwnableEntity {
        Pet() {
            super(WOLF, game.level());
            game.level().m_7967_(this);
        }

        @Override
        public UUID m_21805_() {
            return game.player().m_20148_();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("damage", null);
        game.command("cursedfate settechnique Star Rage");
        game.command("innatebalance"); // the store learns each move's variants from the scan
    }

    private static LivingEntity mobAt(double x, double z) {
        LivingEntity mob = TestGame.mob(game);
        mob.m_6034_(x, 0, z);
        return mob;
    }

    private static float hurt(LivingEntity mob, String namespace, String type, String msgId, Entity by, float amount) {
        float before = mob.m_21223_();
        mob.m_6469_(DamageSource.of(new ResourceLocation(namespace, type), msgId, by, by), amount);
        return before - mob.m_21223_();
    }

    @Test
    void aCastsHitIsScaledByTechniqueMoveAndVariantAndThePullCountsAsEventHorizon() throws Exception {
        NetworkHandler.getChannel().sendToServer(new UpdateMultiplierC2SPacket("Star Rage",
                List.of(new Entry(70, "Gravity Orb", 2.0, 1, 1, 1, -1, -1, Map.of("chant", 3.0)),
                        new Entry(74, "Event Horizon", 0.5, 1, 1, 1, -1, -1, Map.of())),
                List.of(new UpdateMultiplierC2SPacket.TechniqueDamageEntry("Star Rage", 1.5)), List.of(), 1.0));
        LivingEntity mob = TestGame.mob(game);
        PlayerVariables vars = (PlayerVariables) TestGame.vars(game);
        vars.Chant = true;
        game.command("cursedfate cast 1"); // Gravity Orb hits for 4 while chanting
        vars.Chant = false;
        assertEquals(1000 - 4 * 1.5 * 2 * 3, mob.m_21223_(), 1e-3);
        assertEquals(4.0, MoveConfigStore.getMoveBaseDamage("Star Rage", 70));
        assertTrue(TestGame.editorMove(game, "Star Rage", 70).dealsDamage());

        // The pull's hit is Event Horizon's, though Gravity Orb is still the live cast.
        VFXOperaPullProcedure.execute(game.level(), 0, 0, 0, game.player());
        assertEquals(964 - 6 * 1.5 * 0.5, mob.m_21223_(), 1e-3);
    }

    @Test
    void fireAndLavaKeepTheVictimsLastMultiplierFor120TicksOnly() {
        MoveConfigStore.updateTechniqueDamageMultiplier("Star Rage", 1.0);
        MoveConfigStore.updateMultiplier("Star Rage", 74, 2.0);
        LivingEntity mob = mobAt(100, 0);
        VFXOperaPullProcedure.execute(game.level(), 100, 0, 0, game.player());
        assertEquals(988f, mob.m_21223_());

        game.tick(120);
        assertEquals(2f, hurt(mob, "minecraft", "lava", "lava", null, 1));
        assertEquals(2f, hurt(mob, "minecraft", "in_fire", "inFire", null, 1));
        assertEquals(1f, hurt(mob, "minecraft", "generic", "generic", null, 1));
        game.tick(1);
        assertEquals(1f, hurt(mob, "minecraft", "lava", "lava", null, 1));
    }

    @Test
    void ownerChainsAreCreditedDownToDepthThreeAndNoDeeper() throws Exception {
        MoveConfigStore.updateTechniqueDamageMultiplier("Star Rage", 1.0);
        MoveConfigStore.updateMultiplier("Star Rage", 71, 3.0);
        game.command("cursedfate cast 2"); // Comet Lance
        game.tick(11); // the cast is over; its hits are still credited for a while
        LivingEntity mob = mobAt(0, -50);
        for (Entity end : new Entity[] {game.player(), new Pet()}) {
            Entity three = new Bolt(new Bolt(new Bolt(end)));
            assertEquals(30f, hurt(mob, "cursedfate", "ability_damage", "ability_damage", three, 10), "depth 3 to " + end);
            assertEquals(10f, hurt(mob, "cursedfate", "ability_damage", "ability_damage", new Bolt(three), 10), "depth 4 to " + end);
        }
    }
}
