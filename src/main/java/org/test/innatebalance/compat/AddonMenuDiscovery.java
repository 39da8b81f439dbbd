/*
 * Detects Cursed Fate menu entries that an addon changed and registers them as runtime moves
 * credited to that addon. PREVIOUS keeps a per-player snapshot of the technique and six menu
 * slots. The end-of-tick handler only seeds it once, while each sync or matching cast replaces it
 * and diffs the old and new snapshots. Changed valid entries are published only if a non-excluded
 * class on the current call stack resolves to a visible class file, so discovery must run inside
 * the addon's own call. Logout drops the snapshot.
 */
package org.test.innatebalance.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.config.MoveConfigStore;

/** Records changed addon menu entries as runtime move metadata, attributed to the addon class that set them. */
public final class AddonMenuDiscovery {
    private static final StackWalker CALLER = StackWalker.getInstance();
    /**
     * Last snapshot per player, keyed by m_20148_(); with no entry, the next diff returns nothing.
     */
    private static final Map<UUID, Snapshot> PREVIOUS = new ConcurrentHashMap<>();

    private AddonMenuDiscovery() {}

    /** Re-scans the menu when the held slot is casting the ability bound to it. */
    public static void discoverCast(ServerPlayer player) {
        Object vars = CursedFateBridge.getPlayerVariables(player).orElse(null);
        if (vars == null) return;
        int cast = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");
        int held = (int) CursedFateBridge.getDoubleField(vars, "AbilityNumHeld");
        // Missing fields read as 0.0, so without a cast ID this returns early. Example: held 3,
        // AbilityNum3 = 120 and AbilityToCast = 120 rescans; AbilityToCast = 121 or held 23 does
        // not.
        if (cast < 113 || held < 1 || held > CooldownBindings.SLOT_COUNT
                || CursedFateBridge.getDoubleField(vars, "AbilityNum" + held) != cast) return;
        onVariablesSynced(player);
    }

    public static void onVariablesSynced(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CursedFateBridge.getPlayerVariables(player).ifPresent(vars -> {
            Snapshot current = snapshot(vars);
            // The new snapshot is stored before diffing, so the baseline advances even when
            // nothing is published or no provider is found.
            Snapshot previous = PREVIOUS.put(player.m_20148_(), current);
            List<Entry> changed = changedEntries(previous, current);
            if (changed.isEmpty()) return;
            // Only publish when an addon frame on the stack can be named as the provider.
            String provider = currentProvider();
            if (provider.isEmpty()) return;
            for (Entry entry : changed) publish(current.technique(), entry, provider);
        });
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            // putIfAbsent only creates the first baseline; later snapshots come solely from
            // onVariablesSynced, so edits between syncs are diffed against the last synced state.
            CursedFateBridge.getPlayerVariables(player)
                    .ifPresent(vars -> PREVIOUS.putIfAbsent(player.m_20148_(), snapshot(vars)));
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PREVIOUS.remove(event.getEntity().m_20148_());
    }

    /** Attributes only the concrete addon frame that is running. */
    static String currentProvider() {
        // Frames are walked innermost first, so the nearest qualifying addon class wins; an empty
        // string means no provider.
        return CALLER.walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                .filter(AddonMenuDiscovery::isAddonClass)
                .filter(AddonMenuDiscovery::providerAvailable)
                .findFirst()
                .orElse(""));
    }

    private static boolean isAddonClass(String name) {
        // Skips frames of Cursed Fate, this mod, the game, the loader, mixin, the JDK and netty.
        return !name.startsWith("cursedfate.") && !name.startsWith("cursefate.")
                && !name.startsWith("org.test.innatebalance.") && !name.startsWith("net.minecraft.")
                && !name.startsWith("net.minecraftforge.") && !name.startsWith("cpw.mods.")
                && !name.startsWith("org.spongepowered.") && !name.startsWith("java.")
                && !name.startsWith("jdk.") && !name.startsWith("com.mojang.")
                && !name.startsWith("io.netty.");
    }

    public static boolean providerAvailable(String provider) {
        // Loads nothing and only checks that the class file is visible as a resource, e.g. a.b.Foo
        // becomes a/b/Foo.class; names of 512 characters or more are refused.
        return provider != null && !provider.isBlank() && provider.length() < 512
                && AddonMenuDiscovery.class.getClassLoader().getResource(provider.replace('.', '/') + ".class") != null;
    }

    static Snapshot snapshot(Object vars) {
        List<Entry> entries = new ArrayList<>();
        // Slots 1 through 6 are always captured, even when a field is missing, so two snapshots
        // line up slot by slot.
        for (int i = 1; i <= 6; i++) {
            String name = menuName(CursedFateBridge.getStringField(vars, "AbilityMenuDescribsion" + i));
            entries.add(new Entry(i,
                    (int) CursedFateBridge.getDoubleField(vars, "MenuAbilitySlotId" + i), name,
                    (int) CursedFateBridge.getDoubleField(vars, "GuiAbilityFlowChant" + i)));
        }
        return new Snapshot(MoveCategory.canonicalTechnique(CursedFateBridge.getStringField(vars, "Technique")), List.copyOf(entries));
    }

    static String menuName(String raw) {
        String value = MoveVariants.clean(raw);
        int condition = value.indexOf('|');
        // Keeps only the text before the first '|', trimmed; e.g. a cleaned value "Slash | night"
        // yields "Slash".
        return condition < 0 ? value.trim() : value.substring(0, condition).trim();
    }

    static boolean valid(Entry entry) {
        return entry.id() >= 113 && entry.id() <= 65535
                && InnateCatalog.isPublishedMoveName(entry.name());
    }

    static List<Entry> changedEntries(Snapshot previous, Snapshot current) {
        // With no previous snapshot the first sync only sets a baseline; a technique not
        // recognised as innate publishes nothing.
        if (previous == null || !InnateCatalog.isInnateName(current.technique())) return List.of();
        List<Entry> changed = new ArrayList<>();
        for (Entry entry : current.entries()) {
            if (!valid(entry)) continue;
            Entry before = previous.entries().stream()
                    .filter(e -> e.slot() == entry.slot()).findFirst().orElse(null);
            // Record equality compares slot, ID, name and flags, so a change of flags alone counts
            // as changed.
            if (before == null || !entry.equals(before)) changed.add(entry);
        }
        return changed;
    }

    private static void publish(String technique, Entry entry, String provider) {
        if (!valid(entry)) return;
        MoveScanner.MoveInfo info = new MoveScanner.MoveInfo(entry.name());
        info.publishedName = true;
        MoveScanner.menuVariants(info, entry.flags());
        info.syncFlags();
        // Runtime metadata is recorded only when registerRuntimeMove reports true.
        if (TechniqueScanner.registerRuntimeMove(technique, entry.id(), info, provider))
            MoveConfigStore.recordRuntimeMetadata(technique);
    }

    record Entry(int slot, int id, String name, int flags) {}
    record Snapshot(String technique, List<Entry> entries) {}
}
