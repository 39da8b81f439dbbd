package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.test.innatebalance.config.MoveConfigStore;

class SummonTrackingTest {
    static final EntityType<Spark> SPARK = EntityType.register(new ResourceLocation("sparkmod", "spark"));
    static Main.Game game;

    /** A mod entity with no owner. */
    static final class Spark extends Entity {
        Spark(double x) {
            super(SPARK, game.level());
            m_6034_(x, 0, 0);
            game.level().m_7967_(this);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("summons", null);
        game.command("cursedfate settechnique Star Rage");
        game.tick(1);
    }

    /** Another player at x who has just cast Nebula Veil. */
    private static ServerPlayer caster(double x) throws Exception {
        ServerPlayer guest = new ServerPlayer(game.level(), "Guest", 2);
        guest.m_6034_(x, 0, 0);
        game.level().m_7967_(guest);
        game.dispatcher().execute("cursedfate settechnique Star Rage", new CommandSourceStack(guest));
        game.dispatcher().execute("cursedfate cast 4", new CommandSourceStack(guest));
        return guest;
    }

    private static float bite(LivingEntity mob, Entity by) {
        float before = mob.m_21223_();
        mob.m_6469_(DamageSource.of(new ResourceLocation("minecraft", "mob_attack"), "mob", by, by), 3);
        return before - mob.m_21223_();
    }

    @Test
    void aSummonsHitsAreCreditedToTheMoveThatSummonedItUntilItLeaves() throws Exception {
        MoveConfigStore.updateMultiplier("Star Rage", 72, 2.0);
        LivingEntity mob = TestGame.mob(game);
        caster(10); // a second recent caster nearby: only the owner link can tag the familiar
        game.command("cursedfate cast 3"); // Star Familiar
        Entity familiar = game.level().getEntities().stream().filter(OwnableEntity.class::isInstance).findFirst().orElseThrow();
        game.tick(11);
        game.command("cursedfate cast 1"); // Gravity Orb hits for 4 and is the live cast at the first bite
        game.tick(9); // the familiar's first bite, 3 credited to Star Familiar
        assertEquals(1000 - 4 - 3 * 2, mob.m_21223_());

        game.tick(200);
        assertFalse(game.level().getEntities().contains(familiar));
        assertEquals(3f, bite(mob, familiar));
    }

    @Test
    void aModEntityIsTaggedWithTheOneRecentCasterNearbyButNotWhenTwoAreNear() throws Exception {
        MoveConfigStore.updateMultiplier("Star Rage", 73, 2.0);
        ServerPlayer guest = caster(10);
        game.command("cursedfate cast 4"); // Nebula Veil
        LivingEntity mob = TestGame.mob(game);
        mob.m_6034_(0, 0, -30);
        assertEquals(3f, bite(mob, new Spark(5)));
        guest.m_6034_(60, 0, 0);
        assertEquals(6f, bite(mob, new Spark(5)));
    }
}
