package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The config file's job with a file that can't be read, in a game of its own. */
class BrokenConfigFileTest {
    @Test
    void anUnreadableFileIsKeptWhenTheScanIsSavedOverIt() throws Exception {
        String truncated = "{\"techniques\": {\"Star Rage\": {\"damageMultiplier\": 2.5}}";
        TestGame.start("broken-config", truncated).command("innatebalance");
        assertTrue(TestGame.config().getAsJsonObject("techniques").has("Star Rage"));
        assertEquals(truncated, Files.readString(FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json.bak")));
    }
}
