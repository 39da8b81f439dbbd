/* Stand-in for Minecraft's Button: a grey box with a centred label that runs an action when pressed. */
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> supplier);
    }

    /** DEFAULT_NARRATION */
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = narration;
    }

    public static Button plain(int x, int y, int width, int height, Component message, OnPress onPress) {
        return new Button(x, y, width, height, message, onPress, f_252438_);
    }

    /** onPress */
    public void m_5691_() {
        onPress.onPress(this);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    /** keyPressed */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Keypad Enter is not handled, unlike Minecraft, whose buttons also press on it.
        if (focused && (key == 257 || key == 32)) {
            m_5691_();
            return true;
        }
        return false;
    }

    /** renderWidget */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A flat grey box stands in for Minecraft's textured button.
        graphics.m_280509_(x, y, x + width, y + height, m_198029_() ? 0xFF777777 : 0xFF555555);
        if (focused) {
            graphics.m_280637_(x, y, width, height, 0xFFFFFFFF);
        }
        Font font = Minecraft.m_91087_().font;
        String text = message.getString();
        graphics.m_280056_(font, text, x + (width - font.m_92895_(text)) / 2, y + (height - font.lineHeight) / 2, 0xFFFFFFFF, true);
    }
}
