/*
 * Stand-in for the game's start, doing for a mod what the game and its loader do: the working
 * directory is the game directory; every jar in mods/ is loaded in one class loader and listed in
 * ModList; each class annotated @Mod is constructed with its own mod bus; common setup is posted on
 * each mod bus and command registration on the game bus. Then a single-player world starts, client
 * and integrated server in this one JVM, and one player joins with permission level 2 (the system
 * property stub.permission sets another) beside a zombie. Each program argument runs as a chat
 * command of that player, with the world ticking between them and the zombie's health printed when
 * it changed; the screen left open on the client is saved under screenshots/, and the player leaves
 * the world.
 */
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Main {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static final int TICKS_BETWEEN_COMMANDS = 20;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Game game = start(Path.of(""));
        LivingEntity zombie = new LivingEntity(EntityType.ZOMBIE, game.level());
        zombie.m_21153_(100.0F);
        zombie.m_6034_(3.0, 0.0, 0.0);
        game.level().m_7967_(zombie);
        for (String line : args) {
            float health = zombie.m_21223_();
            System.out.println("[chat] /" + strip(line));
            try {
                System.out.println("[chat] -> " + game.command(line));
            } catch (CommandSyntaxException exception) {
                System.out.println("[chat] " + exception.getMessage());
            }
            game.tick(TICKS_BETWEEN_COMMANDS);
            if (zombie.m_21223_() != health) {
                System.out.println("[world] zombie health " + health + " -> " + zombie.m_21223_());
            }
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.screen != null) {
            Path file = FMLPaths.GAMEDIR.get().resolve("screenshots")
                    .resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
            minecraft.saveScreenshot(file);
            System.out.println("Saved screenshot of " + minecraft.screen.getClass().getSimpleName() + " as " + file);
        }
        game.level().logOut(game.player());
    }

    /** Loads the mods of this game directory and starts the world with its player joined. */
    public static Game start(Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.createDirectories(FMLPaths.MODSDIR.get());
        List<Path> jars;
        try (Stream<Path> files = Files.list(FMLPaths.MODSDIR.get())) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        ModList.of(jars);
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader mods = new URLClassLoader(urls, Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(mods);

        List<EventBus> modBuses = new ArrayList<>();
        for (Path jar : jars) {
            for (String modClass : modClasses(jar)) {
                EventBus modBus = new EventBus();
                FMLJavaModLoadingContext.set(modBus);
                try {
                    Class.forName(modClass, true, mods).getConstructor().newInstance();
                } finally {
                    FMLJavaModLoadingContext.set(null);
                }
                modBuses.add(modBus);
                System.out.println("Loaded mod " + modClass + " from " + jar.getFileName());
            }
        }
        modBuses.forEach(bus -> bus.post(new FMLCommonSetupEvent()));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        ServerLevel level = new ServerLevel();
        ServerPlayer player = new ServerPlayer(level, "Dev", Integer.getInteger("stub.permission", 2));
        level.m_7967_(player);
        NetworkRegistry.connect(player);
        Game game = new Game(level, player, dispatcher);
        game.tick(1);
        return game;
    }

    private static List<String> modClasses(Path jar) throws IOException {
        List<String> found = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            this.name = name;
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (MOD_ANNOTATION.equals(descriptor)) {
                                found.add(name.replace('/', '.'));
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        }
        return found;
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    /** The running single-player game: its world, its one player and the server's commands. */
    public record Game(ServerLevel level, ServerPlayer player, CommandDispatcher<CommandSourceStack> dispatcher) {
        /** Runs a chat command of the player. */
        public int command(String line) throws CommandSyntaxException {
            return dispatcher.execute(strip(line), new CommandSourceStack(player));
        }

        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                level.tick();
            }
        }
    }
}
