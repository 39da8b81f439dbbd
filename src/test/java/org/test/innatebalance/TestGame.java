/*
 * Starts the stand-in game for a test class as a player's game starts: a fresh game directory
 * whose mods/ holds the mod's jar, the cursedfate stand-in and the addon stand-in, optionally with
 * the config file a previous game left. The game's state is static, so each test class runs in a
 * JVM of its own and starts one game.
 */
package org.test.innatebalance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLPaths;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.network.OpenConfigS2CPacket;

public final class TestGame {
    private TestGame() {}

    public static Main.Game start(String name, String previousConfig) throws Exception {
        Path dir = Path.of(System.getProperty("innatebalance.games"), name);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path jar = Path.of(System.getProperty("innatebalance.jar"));
        Files.copy(jar, mods.resolve(jar.getFileName()));
        try (Stream<Path> standIns = Files.list(Path.of(System.getProperty("innatebalance.mods")))) {
            for (Path standIn : standIns.toList()) Files.copy(standIn, mods.resolve(standIn.getFileName()));
        }
        if (previousConfig != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/innatebalance-moves.json"), previousConfig);
        }
        return Main.start(dir);
    }

    public static JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json")))
                .getAsJsonObject();
    }

    public static JsonObject move(String technique, int id) throws IOException {
        return config().getAsJsonObject("techniques").getAsJsonObject(technique)
                .getAsJsonObject("moves").getAsJsonObject(Integer.toString(id));
    }

    /** A mob beside the player, with health enough for many hits. */
    public static LivingEntity mob(Main.Game game) {
        LivingEntity mob = new LivingEntity(EntityType.ZOMBIE, game.level());
        mob.m_21153_(1000.0F);
        mob.m_6034_(2.0, 0.0, 0.0);
        game.level().m_7967_(mob);
        return mob;
    }

    public static Object vars(Main.Game game) {
        return CursedFateBridge.getPlayerVariables(game.player()).orElseThrow();
    }

    /** A move as the editor receives it in the open packet. */
    public static OpenConfigS2CPacket.MoveData editorMove(Main.Game game, String technique, int id) {
        return OpenConfigS2CPacket.fromStore(game.player()).techniques().stream()
                .filter(data -> data.name().equals(technique)).flatMap(data -> data.moves().stream())
                .filter(move -> move.abilityId() == id).findFirst().orElseThrow(() -> new AssertionError(technique + " #" + id));
    }
}
