/* Stand-in for Minecraft's EditBox: a single-line text field with hint, max length, responder and blinking cursor. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !next.equals(value);
        value = next;
        // The responder runs only when the value changes, while Minecraft's EditBox calls it on
        // every set.
        if (changed && responder != null) {
            responder.accept(next);
        }
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** setTextColorUneditable */
    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        m_94144_(value);
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** tick */
    public void m_94120_() {
        frame++;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!focused || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        m_94144_(value + c);
        return true;
    }

    /** keyPressed */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Only Backspace is handled, and it removes the last character; with no cursor position,
        // the arrow, Home, End, Delete and copy-paste keys that Minecraft handles do nothing here.
        if (focused && key == 259) {
            if (!value.isEmpty()) {
                m_94144_(value.substring(0, value.length() - 1));
            }
            return true;
        }
        return false;
    }

    /** renderWidget */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textX = x;
        int textY = y;
        int innerWidth = width;
        if (bordered) {
            graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
            graphics.m_280637_(x, y, width, height, 0xFFA0A0A0);
            textX = x + 4;
            textY = y + (height - 8) / 2;
            innerWidth = width - 8;
        }
        int end = textX;
        if (!value.isEmpty()) {
            end = graphics.m_280056_(font, font.m_92834_(value, innerWidth), textX, textY, textColor, true);
        } else if (!focused && hint != null) {
            graphics.m_280056_(font, font.m_92834_(hint.getString(), innerWidth), textX, textY, 0xFF808080, true);
        }
        if (focused && (frame / 6) % 2 == 0) {
            graphics.m_280056_(font, "_", end, textY, textColor, true);
        }
    }
}
