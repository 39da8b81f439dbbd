/* Stand-in for Minecraft's ConfirmScreen: a title, a message and Yes/No buttons reporting the choice. */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Escape is not overridden, so it closes the screen without calling back, unlike Minecraft, whose
 * ConfirmScreen answers false on Escape.
 */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    /** init */
    @Override
    protected void m_7856_() {
        int y = f_96544_ / 2 + 10;
        m_142416_(Button.plain(f_96543_ / 2 - 155, y, 150, 20, Component.m_237113_("Yes"), b -> callback.accept(true)));
        m_142416_(Button.plain(f_96543_ / 2 + 5, y, 150, 20, Component.m_237113_("No"), b -> callback.accept(false)));
    }

    /** render */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
        drawCentred(graphics, title.getString(), f_96544_ / 2 - 40);
        drawCentred(graphics, message.getString(), f_96544_ / 2 - 20);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawCentred(GuiGraphics graphics, String text, int y) {
        graphics.m_280056_(f_96547_, text, (f_96543_ - f_96547_.m_92895_(text)) / 2, y, 0xFFFFFFFF, true);
    }
}
