/*
 * Builds a three-column editor for per-technique and per-move multipliers received from the
 * server, plus a full-width list of recent casts that jumps to the cast's move. Every navigation
 * or page change calls rebuild, which recreates all widgets and labels from the current tab,
 * selection, search text and page indices, so UI state lives in fields rather than in widgets.
 * Edits go into Draft objects and the values map and mark techniques in dirtyTechniques or set
 * globalDirty; save turns that state into update packets. The last technique and move are kept in
 * static fields when the screen closes, and the constructor restores them.
 */
package org.test.innatebalance.client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.test.innatebalance.compat.MoveCategory;
import org.test.innatebalance.compat.MoveVariants;
import org.test.innatebalance.network.NetworkHandler;
import org.test.innatebalance.network.OpenConfigS2CPacket;
import org.test.innatebalance.network.UpdateMultiplierC2SPacket;

public class InnateBalanceScreen extends Screen {
    /**
     * Shared by all instances of the screen; written only when the screen closes and read by the
     * constructor to restore the selection.
     */
    private static String lastTechnique = "";
    private static int lastMove = -1;

    /**
     * Each tab except HISTORY filters techniques by its MoveCategory; HISTORY has no category and
     * lists recent casts instead.
     */
    private enum Tab {
        INNATE("Innate", MoveCategory.INNATE),
        MELEE("Melee", MoveCategory.MELEE),
        WEAPON("Weapon", MoveCategory.WEAPON),
        CE("CE", MoveCategory.CE),
        HISTORY("Recent", null);

        final String label;
        final MoveCategory category;

        Tab(String label, MoveCategory category) {
            this.label = label;
            this.category = category;
        }

        /**
         * Picks the first tab whose category equals the owner's category; if none matches, it
         * falls back to INNATE.
         */
        static Tab forOwner(String key) {
            MoveCategory category = MoveCategory.forOwner(key);
            return Arrays.stream(values()).filter(tab -> tab.category == category).findFirst().orElse(INNATE);
        }
    }

    private static final int WHITE = 0xFFF4F4F4;
    private static final int MUTED = 0xFFAAAAAA;

    /**
     * Sorted by name in the constructor; save also walks techniques in this order when building
     * packets.
     */
    private final List<OpenConfigS2CPacket.TechniqueData> techniques;
    private final List<OpenConfigS2CPacket.RecentMoveData> history;
    /**
     * Per-move edits keyed by key(technique, ability). draft() creates them lazily, and they
     * outlive rebuilds, so unsaved edits survive navigation.
     */
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    /**
     * Text of technique-level and global settings, keyed by ids such as "damage:" plus the name,
     * "energy:" plus the name, and "global". It is seeded from received values only on first
     * display.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Edit boxes of the current build keyed by id. They are used to restore focus after a rebuild,
     * to tick cursors and to draw field backgrounds.
     */
    private final Map<String, EditBox> fields = new HashMap<>();
    /**
     * Names of techniques with unsaved edits, in insertion order. Its size, plus one when
     * globalDirty is set, is the count shown on the Apply button.
     */
    private final Set<String> dirtyTechniques = new LinkedHashSet<>();
    private final double globalEnergy;

    private OpenConfigS2CPacket.TechniqueData selected;
    private OpenConfigS2CPacket.MoveData move;
    private Tab tab = Tab.INNATE;
    private String techniqueSearch = "", moveSearch = "", status = "";
    /**
     * Page indices for the technique list, move list, detail rows and history list; each is
     * clamped when its column is built.
     */
    private int techniquePage, movePage, detailPage, otherPage;
    /**
     * Layout values computed in rebuild from the screen size; render and scroll handling read
     * them.
     */
    private int left, middle, right, leftW, middleW, rightW, bottom, listRows, detailRows;
    /**
     * refresh asks the next tick to rebuild; search responders set it instead of rebuilding
     * directly.
     */
    private boolean refresh, globalDirty;
    /**
     * Time of the last navigation, which drives the growing underline in render.
     */
    private long transition = System.nanoTime();
    private final List<Label> labels = new ArrayList<>();

    public InnateBalanceScreen(List<OpenConfigS2CPacket.TechniqueData> techniques,
            List<OpenConfigS2CPacket.RecentMoveData> history, double globalEnergy) {
        // A null technique list becomes empty; otherwise the list is sorted by name, ignoring
        // case.
        super(Component.m_237113_("Innate Balance")); this.techniques = techniques == null ? List.of() : techniques.stream()
                .sorted(Comparator.comparing(OpenConfigS2CPacket.TechniqueData::name, String.CASE_INSENSITIVE_ORDER)).toList();
        this.history = history == null ? List.of() : history; this.globalEnergy = globalEnergy;
        // Selection falls back in order: the technique remembered from the last close, the first
        // INNATE technique, then the first technique, or null when there are none.
        selected = this.techniques.stream().filter(t -> t.name().equals(lastTechnique)).findFirst()
                .orElse(this.techniques.stream()
                        .filter(t -> MoveCategory.forOwner(t.name()) == MoveCategory.INNATE).findFirst()
                        .orElse(this.techniques.isEmpty() ? null : this.techniques.get(0)));
        // The remembered move is restored only if the chosen technique still has that ability id;
        // otherwise move stays null and the settings page shows.
        if (selected != null) move = selected.moves().stream().filter(m -> m.abilityId() == lastMove)
                .findFirst().orElse(null);
        if (selected != null) tab = Tab.forOwner(selected.name());
    }

    /**
     * One detail-panel row: get reads the current text, set stores edited text, and cost selects
     * the -1/automatic rules for tooltips and stepping.
     */
    private record ValueRow(String label, String id, Supplier<String> get, Consumer<String> set, boolean cost) {}
    // Drafts are keyed per technique and ability, separated by a NUL character.
    private String key(String technique, int ability) { return technique + "\0" + ability; }
    /**
     * Needs both selected and move to be non-null. The first time a move is opened, a new Draft
     * copies its received values.
     */
    private Draft draft() {
        return drafts.computeIfAbsent(key(selected.name(), move.abilityId()), ignored -> new Draft(move));
    }
    private void changed() { status = "Unsaved changes"; }
    /**
     * Restarts the underline animation before rebuilding; page changes call rebuild directly and
     * skip the animation.
     */
    private void navigate() { transition = System.nanoTime(); rebuild(); }

    @Override protected void m_7856_() { rebuild(); }

    /**
     * Recreates every widget and label from state; anything not kept in fields of this class,
     * drafts or values is lost here.
     */
    private void rebuild() {
        // Records which field had focus, by id, so the matching new field can regain focus after
        // the widgets are recreated.
        String focused = fields.entrySet().stream().filter(entry -> entry.getValue().m_93696_())
                .map(Map.Entry::getKey).findFirst().orElse("");
        m_169413_(); fields.clear(); labels.clear();
        // Left and middle columns each take a quarter of the width minus margins, at least 78
        // pixels; the right column takes the rest. For width 440: leftW = middleW = 100, middle =
        // 120, right = 228, rightW = 200.
        left = 12; leftW = Math.max(78, (f_96543_ - 40) / 4); middle = left + leftW + 8;
        middleW = Math.max(78, (f_96543_ - 40) / 4); right = middle + middleW + 8; rightW = f_96543_ - right - 12;
        // Lists fit 24-pixel rows and the detail panel 29-pixel rows between header and pager,
        // never fewer than one. For height 300: bottom = 261, listRows = 5, detailRows = 4.
        bottom = f_96544_ - 39; listRows = Math.max(1, (bottom - 132) / 24); detailRows = Math.max(1, (bottom - 139) / 29);
        // Tabs share the width with 5-pixel gaps, each capped at 86 pixels.
        int tabWidth = Math.min(86, (f_96543_ - 24 - (Tab.values().length - 1) * 5) / Tab.values().length); int x = 12;
        for (Tab item : Tab.values()) {
            // Switching tabs resets all pages and searches. If the current technique is outside
            // the new category, the first technique in that category is selected, or none.
            button(item.label, x, 40, tabWidth, 22, tab == item, () -> {
                tab = item; techniquePage = movePage = detailPage = otherPage = 0; techniqueSearch = moveSearch = "";
                if (item.category != null && (selected == null || MoveCategory.forOwner(selected.name()) != item.category)) {
                    selected = techniques.stream().filter(t -> MoveCategory.forOwner(t.name()) == item.category)
                            .findFirst().orElse(null); move = null;
                }
                navigate();
            }); x += tabWidth + 5;
        }
        button("Close", f_96543_ - 64, 12, 52, 20, false, this::m_7379_);
        if (tab != Tab.HISTORY) buildMoves();
        else buildHistory();
        // Each dirty technique counts once and a changed global value counts one more; Apply is
        // highlighted only when something is pending.
        int pending = dirtyTechniques.size() + (globalDirty ? 1 : 0);
        button(pending == 0 ? "Apply" : "Apply (" + pending + ")", f_96543_ - 110, f_96544_ - 29, 98, 22,
                pending > 0, this::save);
        // Focus comes back only if the new layout has a field with the same id.
        if (fields.containsKey(focused)) { m_7522_(fields.get(focused)); fields.get(focused).m_93692_(true); }
        // This rebuild satisfies any pending search refresh.
        refresh = false;
    }

    /**
     * Fills the three columns: the technique list for the tab's category, the selected technique's
     * moves, and editable rows for the current selection.
     */
    private void buildMoves() {
        label(tab == Tab.INNATE ? "TECHNIQUES" : "CATEGORY", left + 8, 76, leftW - 16, MUTED);
        search("techSearch", techniqueSearch, "Search techniques...", left + 7, 91, leftW - 14, s -> {
            techniqueSearch = s; techniquePage = 0; refresh = true;
        });
        // Both this filter and the move filter use a case-insensitive substring match; an empty
        // search keeps every entry.
        List<OpenConfigS2CPacket.TechniqueData> filtered = techniques.stream()
                .filter(t -> MoveCategory.forOwner(t.name()) == tab.category)
                .filter(t -> t.name().toLowerCase(Locale.ROOT).contains(techniqueSearch.toLowerCase(Locale.ROOT))).toList();
        // Clamped before slicing, because a narrower search or a smaller window can leave the
        // stored page past the end.
        techniquePage = clampPage(techniquePage, filtered.size(), listRows);
        int i = techniquePage * listRows;
        for (int row = 0; row < listRows && i < filtered.size(); row++, i++) {
            OpenConfigS2CPacket.TechniqueData t = filtered.get(i);
            // Choosing a technique clears the move, so its settings page shows first.
            button(displayOwner(t.name()), left + 5, 117 + row * 24, leftW - 10, 22, t == selected, () -> {
                selected = t; move = null; movePage = detailPage = 0; moveSearch = ""; navigate();
            });
        }
        if (filtered.isEmpty()) label("No results", left + 8, 122, leftW - 16, MUTED);
        pager(left + 5, bottom - 20, leftW - 10, techniquePage, filtered.size(), listRows, p -> { techniquePage = p; rebuild(); });

        label("MOVES", middle + 8, 76, middleW - 16, MUTED);
        search("moveSearch", moveSearch, "Search moves...", middle + 7, 91, middleW - 14, s -> {
            moveSearch = s; movePage = 0; refresh = true;
        });
        List<OpenConfigS2CPacket.MoveData> moves = selected == null ? List.of() : selected.moves().stream()
                .filter(m -> m.name().toLowerCase(Locale.ROOT).contains(moveSearch.toLowerCase(Locale.ROOT))).toList();
        // The first entry of the move list is the technique/category settings page.
        int count = moves.size() + 1; movePage = clampPage(movePage, count, listRows);
        // Index 0 is the settings entry, so entry i2 maps to moves[i2 - 1]. With 3 moves and 5
        // rows, count is 4 and all entries fit on page 0.
        int i2 = movePage * listRows;
        for (int row = 0; row < listRows && i2 < count; row++, i2++) {
            if (i2 == 0) button(tab == Tab.INNATE ? "Technique settings" : "Category settings", middle + 5,
                    117 + row * 24, middleW - 10, 22, move == null, () -> { move = null; detailPage = 0; navigate(); });
            else {
                OpenConfigS2CPacket.MoveData m = moves.get(i2 - 1);
                button(m.name(), middle + 5, 117 + row * 24, middleW - 10, 22, move == m, () -> {
                    move = m; detailPage = 0; navigate();
                });
            }
        }
        pager(middle + 5, bottom - 20, middleW - 10, movePage, count, listRows, p -> { movePage = p; rebuild(); });
        // With no technique selected, the detail column shows only a message and builds no rows.
        if (selected == null) { label("No moves found", right + 9, 79, rightW - 18, WHITE); return; }
        label(move == null ? displayOwner(selected.name()) : move.name(), right + 9, 76, rightW - 18, WHITE);
        label(move == null ? (tab == Tab.INNATE ? "TECHNIQUE SETTINGS" : "CATEGORY SETTINGS") : displayOwner(selected.name()) + " / #" + move.abilityId(), right + 9, 91, rightW - 18, MUTED);
        // A negative detected cooldown means no native value has been recorded yet.
        if (move != null) label("Native CD: " + (move.detectedCooldownSeconds() < 0 ? "use move to detect" : number(move.detectedCooldownSeconds()) + " s"), right + 9, 104, rightW - 18, MUTED);
        List<ValueRow> rows = new ArrayList<>();
        // Settings page: damage and energy mark the technique dirty, while Global energy only sets
        // globalDirty.
        if (move == null) {
            rows.add(setting("Damage", "damage:" + selected.name(), selected.damageMultiplier(), false, () -> dirtyTechniques.add(selected.name())));
            rows.add(setting("Energy", "energy:" + selected.name(), selected.cursedEnergyMultiplier(), false, () -> dirtyTechniques.add(selected.name())));
            rows.add(setting("Global energy", "global", globalEnergy, false, () -> globalDirty = true));
        } else {
            // Move page: every row reads and writes the same Draft, so edits persist across
            // rebuilds until saved.
            Draft d = draft();
            rows.add(new ValueRow("Base Damage For Ability", "wholeKit", () -> d.wholeKit, v -> { d.wholeKit = v; markMove(); }, false));
            rows.add(new ValueRow("Base", "base", () -> d.variants.get("base"), v -> { d.variants.put("base", v); markMove(); }, false));
            // Cooldown goes through setCooldown, so the shown value and the value sent both change
            // together.
            rows.add(new ValueRow("Cooldown (s)", "cooldown", () -> d.cooldown, v -> { d.setCooldown(v); markMove(); }, true));
            rows.add(new ValueRow("Energy cost", "cost", () -> d.cost, v -> { d.cost = v; markMove(); }, true));
            // The base variant already has its own row above, so it is skipped here.
            for (Map.Entry<String, Double> variant : move.variants().entrySet()) {
                String name = variant.getKey();
                if ("base".equals(name)) continue;
                rows.add(new ValueRow(MoveVariants.label(name), name, () -> d.variants.get(name), v -> { d.variants.put(name, v); markMove(); }, false));
            }
        }
        // Detail rows are paged like the lists; with 4 detailRows and 7 rows there are two pages.
        detailPage = clampPage(detailPage, rows.size(), detailRows);
        int i3 = detailPage * detailRows;
        for (int row = 0; row < detailRows && i3 < rows.size(); row++, i3++) valueRow(rows.get(i3), right + 9, 116 + row * 29, rightW - 18);
        pager(right + 5, bottom - 20, rightW - 10, detailPage, rows.size(), detailRows, p -> { detailPage = p; rebuild(); });
    }
    /**
     * Move edits mark the owning technique dirty, because save sends moves grouped by technique.
     */
    private void markMove() { dirtyTechniques.add(selected.name()); changed(); }
    /**
     * putIfAbsent keeps earlier edits; the received value fills the text only the first time the
     * row is shown.
     */
    private ValueRow setting(String label, String id, double initial, boolean cost, Runnable dirty) {
        values.putIfAbsent(id, number(initial));
        return new ValueRow(label, id, () -> values.get(id), v -> { values.put(id, v); dirty.run(); changed(); }, cost);
    }

    /**
     * Lists recent casts across the full width. Clicking one selects its technique and move,
     * switches to the matching tab and clears searches and pages.
     */
    private void buildHistory() {
        label("RECENT CASTS", left + 10, 78, f_96543_ - 44, WHITE); label("Select a cast to edit its move.", left + 10, 94, f_96543_ - 44, MUTED);
        // The row count here uses 24-pixel rows below a taller header than the technique and move
        // lists.
        int rows = Math.max(1, (bottom - 139) / 24); otherPage = clampPage(otherPage, history.size(), rows); int i = otherPage * rows;
        for (int row = 0; row < rows && i < history.size(); row++, i++) { OpenConfigS2CPacket.RecentMoveData cast = history.get(i);
        button(cast.technique() + " / " + cast.moveName(), left + 8, 114 + row * 24, f_96543_ - 40, 22, false, () -> {
            // If the cast's technique is not in the received list, selected becomes null; if its
            // ability is missing, move is null and the settings page shows.
            selected = techniques.stream().filter(t -> t.name().equals(cast.technique())).findFirst().orElse(null);
            move = selected == null ? null : selected.moves().stream().filter(m -> m.abilityId() == cast.abilityId()).findFirst().orElse(null);
            techniqueSearch = moveSearch = ""; techniquePage = movePage = detailPage = 0; tab = Tab.forOwner(cast.technique()); navigate();
        });
        }
        if (history.isEmpty()) label("Cast a technique to see it here.", left + 10, 122, f_96543_ - 44, MUTED);
        pager(left + 8, bottom - 20, f_96543_ - 40, otherPage, history.size(), rows, p -> { otherPage = p; rebuild(); });
    }

    /**
     * Lays out a label and an edit box. Wide rows (220 pixels or more) also get -, + and reset
     * buttons around the box.
     */
    private void valueRow(ValueRow row, int x, int y, int w) {
        boolean wide = w >= 220;
        // Field width is a third of the row, kept between 46 and 78 pixels; wide rows leave 44
        // pixels right of it for + and R. For w = 240: field = 78, fieldX = x + 118, labelWidth =
        // 93.
        int field = Math.min(78, Math.max(46, w / 3)), fieldX = x + w - field - (wide ? 44 : 0);
        int labelWidth = fieldX - x - (wide ? 25 : 5);
        // Long labels wrap onto a second line at the last space that fits.
        String firstLine = f_96547_.m_92834_(row.label, Math.max(1, labelWidth));
        // wrap is the last space within the part that fits, and the word after it starts line two.
        // A label with no such space stays on one line and is trimmed when drawn.
        int wrap = firstLine.lastIndexOf(' ');
        if (firstLine.length() < row.label.length() && wrap > 0) {
            label(row.label.substring(0, wrap), x, y + 1, labelWidth, WHITE);
            label(row.label.substring(wrap + 1), x, y + 11, labelWidth, WHITE);
        } else label(row.label, x, y + 6, labelWidth, WHITE);
        // Every text change calls row.set, which updates the draft or values and marks state
        // dirty.
        EditBox box = field("value:" + row.id, row.get.get(), x + w - field - (wide ? 44 : 0), y, field, row.label, row.set::accept);
        // Tooltip text is chosen by row id first and then by the cost flag, so cooldown gets its
        // own text even though it is a cost row.
        String explanation = row.id.equals("cooldown")
                ? "Cooldown in seconds. -1 = native/automatic; 0 = no cooldown. The latest detected native value fills this field until you edit it. Changes apply on the next use."
                : row.cost ? "Cursed energy cost. -1 = automatic/native cost."
                : row.id.equals("wholeKit")
                ? "Scales every version of this move, including Base and all supported modifiers. Each version also uses its own multiplier. 1 = unchanged; 2 = double; 0 = disabled."
                : row.id.equals("base")
                ? "Scales the normal cast when no supported variation applies. Also multiplied by Base Damage For Ability. 1 = unchanged; 2 = double; 0 = disabled."
                : "Damage multiplier: 1 = unchanged, 2 = double, 0 = disabled. Variations scale Base Damage For Ability. You can also enter 150%.";
        box.m_257544_(Tooltip.m_257550_(Component.m_237113_(row.label + "\n" + explanation)));
        if (wide) {
            button("-", fieldX - 23, y, 20, 20, false, () -> step(row, box, -1));
            button("+", fieldX + field + 3, y, 20, 20, false, () -> step(row, box, 1));
            // Reset writes -1 for cost rows and 1 for the others; like + and -, it sets the box
            // text instead of writing to the row.
            button("R", fieldX + field + 25, y, 19, 20, false, () -> box.m_94144_(row.cost ? "-1" : "1"));
        }
    }
    /**
     * When the text does not parse, the box is left untouched and a status message is shown
     * instead.
     */
    private void step(ValueRow row, EditBox box, int direction) {
        try { box.m_94144_(stepValue(box.m_94155_(), row.cost, direction)); } catch (IllegalArgumentException exception) { status = "Enter a valid number first"; }
    }
    // Steps by 0.1, never below zero; a negative (automatic) cost steps to 0 or stays at -1.
    static String stepValue(String text, boolean cost, int direction) {
        if (direction != -1 && direction != 1) throw new IllegalArgumentException("Invalid step direction");
        // The current value is rounded to one decimal first, so 0.57 steps up to 0.7, not 0.67.
        // Unparsable text throws from parse.
        BigDecimal current = BigDecimal.valueOf(parse(text, cost)).setScale(1, RoundingMode.HALF_UP);
        if (cost && current.signum() < 0) return direction > 0 ? "0" : "-1";
        // The result is clamped at zero and printed without trailing zeros: 0.1 minus 0.1 gives
        // "0", and 1.0 plus 0.1 gives "1.1".
        return current.add(BigDecimal.valueOf(direction, 1)).max(BigDecimal.ZERO).stripTrailingZeros().toPlainString();
    }
    /**
     * Search and value boxes alike are stored in fields under their id and added to the screen;
     * the box sits 4 and 6 pixels inside its slot, matching the background drawn in render.
     */
    private EditBox field(String id, String value, int x, int y, int w, String hint, Consumer<String> responder) {
        EditBox box = new EditBox(f_96547_, x + 4, y + 6, w - 8, 12, Component.m_237113_(hint));
        box.m_94182_(false); box.m_94202_(WHITE); box.m_94205_(MUTED); box.m_94199_(96);
        box.m_94144_(value); box.m_257771_(Component.m_237113_(hint)); box.m_94151_(responder); fields.put(id, box); m_142416_(box); return box;
    }
    private void search(String id, String value, String hint, int x, int y, int w, Consumer<String> responder) {
        field(id, value, x, y, w, hint, responder);
    }
    private record Label(String text, int x, int y, int width, int color) {}
    /**
     * Labels are only recorded here; render draws them, trimmed to their width.
     */
    private void label(String text, int x, int y, int maxWidth, int color) { labels.add(new Label(text, x, y, maxWidth, color)); }
    /**
     * Every button gets a tooltip with its full text, which still shows when the drawn label is
     * trimmed.
     */
    private void button(String text, int x, int y, int w, int h, boolean selected, Runnable action) {
        MonoButton button = new MonoButton(x, y, w, h, text, selected, action);
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(text)));
        m_142416_(button);
    }
    /**
     * Flat button: a solid light fill when selected, otherwise translucent white whose alpha rises
     * with hover, plus an outline when focused.
     */
    private final class MonoButton extends Button {
        private final boolean selected;
        private double hover;
        private long lastFrame = System.nanoTime();
        MonoButton(int x, int y, int w, int h, String text, boolean selected, Runnable action) {
            super(x, y, w, h, Component.m_237113_(text), ignored -> action.run(), f_252438_); this.selected = selected;
        }
        @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            long now = System.nanoTime();
            // Frame time is capped at 0.1 s, so a stall doesn't make the hover fade jump.
            double dt = Math.min(0.1, (now - lastFrame) / 1_000_000_000.0);
            lastFrame = now;
            // Frame-rate independent easing of the hover highlight.
            hover += ((m_198029_() ? 1 : 0) - hover) * (1 - Math.exp(-14 * dt));
            // hover runs from 0 to 1, so alpha runs from 0x19 to 0x3F.
            int alpha = (int) (0x19 + hover * 0x26);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), selected ? 0xE6EEEEEE : (alpha << 24) | 0xFFFFFF);
            if (m_93696_()) graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), WHITE);
            // Text is trimmed to leave 6 pixels of padding on each side.
            String string = InnateBalanceScreen.this.trim(m_6035_().getString(), m_5711_() - 12);
            graphics.m_280056_(InnateBalanceScreen.this.f_96547_, string, m_252754_() + 6, m_252907_() + (m_93694_() - 8) / 2, selected ? 0xFF111111 : WHITE, false);
        }
    }
    /**
     * Adds nothing when everything fits on one page. Otherwise the arrows step only within range,
     * and the label shows the page counting from 1.
     */
    private void pager(int x, int y, int w, int page, int count, int per, IntConsumer change) {
        // Ceiling division: 11 items at 5 per page gives 3 pages.
        int pages = Math.max(1, (count + per - 1) / per); if (pages <= 1) return;
        button("<", x, y, 20, 18, false, () -> { if (page > 0) change.accept(page - 1); });
        button(">", x + w - 20, y, 20, 18, false, () -> { if (page + 1 < pages) change.accept(page + 1); });
        label((page + 1) + "/" + pages, x + 24, y + 5, w - 48, MUTED);
    }
    /**
     * The highest page is (count - 1) / rows, and 0 for an empty list. For 11 items at 5 rows,
     * page 7 clamps to 2.
     */
    private static int clampPage(int page, int count, int rows) {
        return Math.max(0, Math.min(page, Math.max(0, (count - 1) / rows)));
    }
    /**
     * Parses every pending value before sending anything, so one invalid entry aborts the whole
     * save and leaves all dirty state in place.
     */
    private void save() {
        try {
            Map<String, List<UpdateMultiplierC2SPacket.Entry>> updates = new LinkedHashMap<>();
            List<UpdateMultiplierC2SPacket.TechniqueDamageEntry> damage = new ArrayList<>();
            List<UpdateMultiplierC2SPacket.TechniqueEnergyEntry> energy = new ArrayList<>();
            for (OpenConfigS2CPacket.TechniqueData technique : techniques) {
                // Only dirty techniques are sent, but each one sent includes all its drafted moves
                // and its damage and energy values, even unchanged ones.
                if (!dirtyTechniques.contains(technique.name())) continue;
                List<UpdateMultiplierC2SPacket.Entry> entries = new ArrayList<>();
                for (OpenConfigS2CPacket.MoveData m : technique.moves()) {
                    Draft d = drafts.get(key(technique.name(), m.abilityId()));
                    // Moves that were never opened have no draft and are left out.
                    if (d == null) continue;
                    Map<String, Double> variants = new LinkedHashMap<>();
                    d.variants.forEach((k, v) -> variants.put(k, parse(v, false)));
                    // Chant, flow and max-output multipliers pass through as received. The
                    // cooldown sent is cooldownOverride, not the displayed value.
                    entries.add(new UpdateMultiplierC2SPacket.Entry(m.abilityId(), m.name(), parse(d.wholeKit, false),
                            m.chantMultiplier(), m.flowMultiplier(), m.maxOutputMultiplier(), parse(d.cost, true),
                            parse(d.cooldownOverride, true), variants));
                }
                updates.put(technique.name(), entries);
                damage.add(new UpdateMultiplierC2SPacket.TechniqueDamageEntry(technique.name(),
                        parse(values.getOrDefault("damage:" + technique.name(), number(technique.damageMultiplier())), false)));
                energy.add(new UpdateMultiplierC2SPacket.TechniqueEnergyEntry(technique.name(),
                        parse(values.getOrDefault("energy:" + technique.name(), number(technique.cursedEnergyMultiplier())), false)));
            }
            // NaN leaves the global energy multiplier unchanged.
            double global = globalDirty ? parse(values.get("global"), false) : Double.NaN;
            // Move packets carry empty damage and energy lists and a NaN global.
            for (Map.Entry<String, List<UpdateMultiplierC2SPacket.Entry>> update : updates.entrySet())
                NetworkHandler.getChannel().sendToServer(new UpdateMultiplierC2SPacket(update.getKey(),
                        update.getValue(), List.of(), List.of(), Double.NaN));
            // The final packet has an empty technique name and no move entries, and carries the
            // damage, energy and global values.
            NetworkHandler.getChannel().sendToServer(new UpdateMultiplierC2SPacket("", List.of(), damage, energy, global));
            // Drafts and values are kept, so the fields keep showing the text that was sent.
            dirtyTechniques.clear(); globalDirty = false;
            status = "Changes sent to server"; rebuild();
        } catch (IllegalArgumentException exception) { status = "Invalid value. Energy/cooldown allow -1; damage accepts %."; }
    }
    // Accepts non-negative numbers or percentages; cost fields also accept -1 but no percentage.
    static double parse(String text, boolean cost) {
        // For example, "150%" gives 1.5, and "-1" passes only for cost fields; "-1%" and "-0.5"
        // are rejected. Null text also ends as IllegalArgumentException, because every
        // RuntimeException is rethrown as one.
        try { String trimmed = text.trim(); boolean percent = trimmed.endsWith("%");
            double value = Double.parseDouble(percent ? trimmed.substring(0, trimmed.length() - 1) : trimmed);
            if (percent) value /= 100.0;
            // NaN and infinities are rejected along with negative values other than a cost's -1.
            if (!Double.isFinite(value) || (value < 0 && (!cost || value != -1)) || (cost && percent)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException exception) { throw new IllegalArgumentException("Invalid number"); }
    }
    /**
     * Prints without exponent or trailing zeros: 2.0 becomes "2" and 0.5 stays "0.5".
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    /**
     * Holds the text of one move's editable values, seeded from the received MoveData.
     */
    static final class Draft {
        // cooldown is the displayed value; cooldownOverride is what gets sent to the server.
        String wholeKit, cost, cooldown, cooldownOverride; final Map<String, String> variants = new LinkedHashMap<>();
        Draft(OpenConfigS2CPacket.MoveData m) { wholeKit = number(m.baseMultiplier()); cost = number(m.cursedEnergyCost());
        cooldownOverride = number(m.cooldownSeconds());
        // A negative configured cooldown shows the detected native value instead, while
        // cooldownOverride keeps the negative value until the user edits it.
        cooldown = number(m.cooldownSeconds() >= 0 ? m.cooldownSeconds() : m.detectedCooldownSeconds());
        m.variants().forEach((k, v) -> variants.put(k, number(v))); }
        void setCooldown(String value) { cooldown = value; cooldownOverride = value; }
    }
    /**
     * Cleans the text with MoveVariants.clean, then cuts it to fit max pixels with "..." appended
     * inside the limit.
     */
    private String trim(String text, int max) {
        text = MoveVariants.clean(text);
        return f_96547_.m_92895_(text) <= max ? text : f_96547_.m_92834_(text, Math.max(0, max - f_96547_.m_92895_("..."))) + "...";
    }
    /**
     * Each tick advances edit-box cursors and runs a rebuild requested by a search change.
     */
    @Override public void m_86600_() {
        super.m_86600_(); fields.values().forEach(EditBox::m_94120_);
        if (refresh) rebuild();
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * Remembers the current selection for the next opening. With unsaved edits it asks first, and
     * declining returns to this same screen with its state intact.
     */
    @Override public void m_7379_() {
        lastTechnique = selected == null ? "" : selected.name();
        lastMove = move == null ? -1 : move.abilityId();
        if (dirtyTechniques.isEmpty() && !globalDirty) super.m_7379_();
        else f_96541_.m_91152_(new ConfirmScreen(discard -> {
            if (discard) f_96541_.m_91152_(null); else f_96541_.m_91152_(this);
        }, Component.m_237113_("Discard unsaved changes?"),
                Component.m_237113_("Apply your changes before closing to keep them.")));
    }
    // Ctrl+Enter applies the pending changes.
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Key 257 is GLFW's Enter key.
        if (key == 257 && m_96637_()) { save(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
    /**
     * Scrolling pages the column under the pointer: down goes forward and up goes back. Pages are
     * only floored here; rebuild clamps the upper end.
     */
    @Override public boolean m_6050_(double x, double y, double delta) {
        if (tab != Tab.HISTORY) { if (x < middle) techniquePage = Math.max(0, techniquePage + (delta < 0 ? 1 : -1)); else if (x < right) movePage = Math.max(0, movePage + (delta < 0 ? 1 : -1)); else detailPage = Math.max(0, detailPage + (delta < 0 ? 1 : -1)); }
        else otherPage = Math.max(0, otherPage + (delta < 0 ? 1 : -1));
        rebuild();
        return true;
    }
    /**
     * Draws the backdrop, panels, labels and field backgrounds first, then the widgets on top
     * through super.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x33000000);
        g.m_280056_(f_96547_, "INNATE / BALANCE", 13, 13, WHITE, false); g.m_280056_(f_96547_, "Technique control", 13, 27, MUTED, false);
        if (tab != Tab.HISTORY) { panel(g, left, 69, leftW, bottom - 69); panel(g, middle, 69, middleW, bottom - 69); panel(g, right, 69, rightW, bottom - 69); }
        else panel(g, left, 69, f_96543_ - 24, bottom - 69);
        // Cubic ease-out underline that grows after each navigation.
        double elapsed = (System.nanoTime() - transition) / 220_000_000.0, ease = 1 - Math.pow(1 - Math.min(1, elapsed), 3);
        // Elapsed time is counted in units of 220 ms, so the underline spans the full width after
        // 220 ms; halfway through, it has grown to 87.5%.
        g.m_280509_(12, 65, 12 + (int) ((f_96543_ - 24) * ease), 66, 0xAAFFFFFF);
        for (Label l : labels) g.m_280056_(f_96547_, trim(l.text, l.width), l.x, l.y, l.color, false);
        for (EditBox field : fields.values()) {
            int x = field.m_252754_() - 4, y = field.m_252907_() - 6;
            g.m_280509_(x, y, x + field.m_5711_() + 8, y + 21, 0x55000000);
            // The focused field gets a white underline and the others a grey one.
            g.m_280509_(x, y + 20, x + field.m_5711_() + 8, y + 21, field.m_93696_() ? WHITE : 0x66777777);
        }
        // Once set, status replaces the hint and stays until another action changes it.
        String message = status.isEmpty() ? "1 = original  /  Ctrl+Enter to apply" : status;
        g.m_280056_(f_96547_, trim(message, f_96543_ - 134), 13, f_96544_ - 21, MUTED, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0x33000000); g.m_280509_(x, y, x + w, y + 1, 0x44777777); g.m_280509_(x, y + h - 1, x + w, y + h, 0x44777777);
    }

    /**
     * Innate techniques show their own name; other techniques show their category's label instead.
     */
    private static String displayOwner(String key) {
        MoveCategory category = MoveCategory.forOwner(key);
        return category == MoveCategory.INNATE ? key : category.label();
    }
}
