/* Stand-in for Minecraft's Minecraft (the client singleton): holds the open screen and the font, and can save the screen as a PNG. */
package net.minecraft.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;
    private static final int SCALE = 2;
    private static final int BACKGROUND = 0xFF202020;

    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;

    private Minecraft() {
    }

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Renders the open screen (if any) at 2x scale over a dark background and writes it as PNG. */
    public void saveScreenshot(Path file) {
        BufferedImage image = new BufferedImage(GUI_WIDTH * SCALE, GUI_HEIGHT * SCALE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new java.awt.Color(BACKGROUND, true));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            if (screen != null) {
                screen.m_88315_(new GuiGraphics(g, SCALE), -1, -1, 0f);
            }
        } finally {
            g.dispose();
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
