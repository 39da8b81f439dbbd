/* Stand-in for Minecraft's GuiEventListener: focus and input callbacks, all no-ops by default. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** setFocused */
    default void m_93692_(boolean focused) {
    }

    /** isFocused */
    default boolean m_93696_() {
        return false;
    }

    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    /** keyPressed */
    default boolean m_7933_(int key, int scan, int modifiers) {
        return false;
    }

    default boolean charTyped(char c, int modifiers) {
        return false;
    }
}
