/* Stand-in for Minecraft's Screen: a titled GUI page holding widgets, focus and input forwarding. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    /** Stand-in only: what hasControlDown reports. */
    public static boolean controlDown;

    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    public Font f_96547_;
    /** minecraft */
    public Minecraft f_96541_;

    protected final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** init */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** clearWidgets */
    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        focused = listener;
        if (listener != null) {
            listener.m_93692_(true);
        }
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** tick */
    public void m_86600_() {
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** keyPressed */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape always closes here, with no shouldCloseOnEsc check, and Tab does not move focus
        // as in Minecraft.
        if (key == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Widgets are tried last-added first, while Minecraft's screens try children in list
        // order.
        for (int i = children.size() - 1; i >= 0; i--) {
            AbstractWidget child = children.get(i);
            if (child.mouseClicked(x, y, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        // Reads the hand-set flag, unlike Minecraft, which checks the Control keys.
        return controlDown;
    }

    /** mouseScrolled */
    public boolean m_6050_(double x, double y, double delta) {
        return false;
    }

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }
}
