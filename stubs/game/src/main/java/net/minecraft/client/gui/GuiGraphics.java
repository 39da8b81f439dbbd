/* Stand-in for Minecraft's GuiGraphics: draws rectangles and text onto an AWT Graphics2D, scaling GUI units. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class GuiGraphics {
    private final Graphics2D g;

    public GuiGraphics(Graphics2D g, int scale) {
        this.g = g;
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2), right = Math.max(x1, x2);
        int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        g.setColor(new Color(argb, true));
        g.fillRect(left, top, right - left, bottom - top);
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int w, int h, int argb) {
        m_280509_(x, y, x + w, y + 1, argb);
        m_280509_(x, y + h - 1, x + w, y + h, argb);
        m_280509_(x, y + 1, x + 1, y + h - 1, argb);
        m_280509_(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        if ((argb & 0xFF000000) == 0) {
            argb |= 0xFF000000;
        }
        g.setFont(font.awtFont());
        // Text is drawn with an AWT monospaced font placed by its baseline offset, so glyph shapes
        // and widths differ from Minecraft's own font rendering.
        int baseline = y + font.baseline();
        if (dropShadow) {
            int shadow = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g.setColor(new Color(shadow, true));
            g.drawString(text, x + 1, baseline + 1);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, baseline);
        return x + font.m_92895_(text);
    }
}
