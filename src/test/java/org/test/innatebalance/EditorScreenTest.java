package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class EditorScreenTest {
    private static Screen screen() {
        return Minecraft.m_91087_().screen;
    }

    private static List<String> buttons() {
        return screen().children().stream().filter(Button.class::isInstance)
                .map(widget -> widget.m_6035_().getString()).toList();
    }

    private static void press(String text) {
        ((Button) screen().children().stream().filter(w -> w instanceof Button && w.m_6035_().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError(text + " not in " + buttons()))).m_5691_();
    }

    private static void apply() {
        press(buttons().stream().filter(text -> text.startsWith("Apply")).findFirst().orElseThrow());
    }

    private static EditBox box(String label) {
        return (EditBox) screen().children().stream().filter(w -> w instanceof EditBox && w.getTooltip() != null
                && w.getTooltip().message().getString().startsWith(label + "\n")).findFirst().orElseThrow();
    }

    private static double cost() throws Exception {
        return TestGame.move("Star Rage", 70).get("cursedEnergyCost").getAsDouble();
    }

    @Test
    void editsMadeOnTheScreenReachTheServerOnlyWhenValidAndCloseAsksFirst() throws Exception {
        Main.Game game = TestGame.start("editor", null);
        game.command("innatebalance");
        Screen editor = screen();
        assertEquals(List.of("Innate", "Melee", "Weapon", "CE", "Recent", "Close"), buttons().subList(0, 6));

        // The technique search keeps only matching names once the screen ticks.
        ((EditBox) screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow()).m_94144_("rage");
        editor.m_86600_();
        assertEquals(List.of("Star Rage"), buttons().stream().filter(b -> b.equals("Star Rage") || b.equals("Cursed Speech")).toList());
        press("Star Rage");
        press("Gravity Orb");

        box("Energy cost").m_94144_("abc");
        apply();
        assertEquals(-1.0, cost());
        box("Energy cost").m_94144_("15");
        press("+");
        apply();
        assertEquals(15.0, cost());
        assertEquals(1.1, TestGame.move("Star Rage", 70).get("multiplier").getAsDouble(), 1e-9);

        box("Energy cost").m_94144_("20");
        Screen.controlDown = true;
        editor.m_7933_(257, 0, 0);
        Screen.controlDown = false;
        assertEquals(20.0, cost());

        box("Energy cost").m_94144_("25");
        press("Close");
        assertInstanceOf(ConfirmScreen.class, screen());
        press("No");
        assertSame(editor, screen());
        press("Close");
        press("Yes");
        assertNull(screen());
        assertEquals(20.0, cost());
    }
}
