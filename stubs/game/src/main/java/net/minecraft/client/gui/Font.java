/* Stand-in for Minecraft's Font: measures text with a 10pt monospaced AWT font. */
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    public final int lineHeight = 9;

    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private final FontMetrics metrics;

    public Font() {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        metrics = g.getFontMetrics(awtFont);
        g.dispose();
    }

    /** The AWT font used to draw text. */
    public java.awt.Font awtFont() {
        return awtFont;
    }

    /** Offset from the top of a line to the text baseline, centring the glyphs in the line. */
    public int baseline() {
        return Math.round((lineHeight + metrics.getAscent() - metrics.getDescent()) / 2f);
    }

    /** width */
    public int m_92895_(String text) {
        return metrics.stringWidth(text);
    }

    /** plainSubstrByWidth */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }
}
