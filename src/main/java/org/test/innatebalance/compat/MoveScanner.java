/*
 * Builds per-slot move catalogs for an innate technique from a mod jar by merging two sources:
 * described moves read through DescriptionCatalog, and Addon menu moves found by walking the jar's
 * class files with ASM. scanDescriptions picks which source supplies the slot list, lays menu
 * names and variants over described slots, and passes the merged map to InnateCatalog.uniqueMoves.
 * Addon menus are read at most once per jar path and technique, and the result is kept in a shared
 * concurrent map. MoveInfo holds a move's name and variant keys; its flags are only recomputed by
 * syncFlags, so code that edits supportedVariants directly must call it afterwards.
 */
package org.test.innatebalance.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.level.ServerPlayer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Discovers technique moves and their variants from a CursedFate jar's descriptions and Addon menus. */
public final class MoveScanner {
    /**
     * Keyed by the normalized absolute jar path, a NUL character, then the technique name. Entries
     * are never removed, so an empty result from an unreadable or unrelated jar is also kept for
     * the life of the process.
     */
    private static final Map<String, Map<Integer, MoveInfo>> ADDON_MENUS = new ConcurrentHashMap<>();

    private MoveScanner() {}

    /**
     * Mutable record of one move; the three support flags are derived state and match
     * supportedVariants only after syncFlags.
     */
    public static final class MoveInfo {
        public final String name;
        /**
         * Holds keys in MoveVariants.key form, such as "chant", "flow" or "chant+maximum", in
         * insertion order.
         */
        public final Set<String> supportedVariants = new LinkedHashSet<>();
        public boolean supportsChant;
        public boolean supportsFlow;
        public boolean supportsMaxOutput;
        public boolean recognizedDamage;
        public boolean publishedName;

        public MoveInfo(String name) { this.name = name; }

        /**
         * Adds the variant named before the lore line's colon, then marks the move as damaging
         * when the cleaned, lowercased line contains any listed stem anywhere. The damage flag
         * only ever turns on, so a later non-matching line cannot clear it.
         */
        public void describe(String text) {
            MoveVariants.discover(supportedVariants, text);
            String normalized = MoveVariants.clean(text).toLowerCase(Locale.ROOT);
            recognizedDamage |= normalized.matches(".*(damage|slash|cut|punch|explos|blast|burn|bleed|" +
                "meteor|strike|pierc|shoot|shot|projectile|slam|uppercut|barrage).*");
            syncFlags();
        }

        /**
         * Expands maximum keys with chant and flow keys first, then sets each flag by a substring
         * test. A combined key such as "chant+flow" therefore sets both supportsChant and
         * supportsFlow.
         */
        void syncFlags() {
            MoveVariants.combinations(supportedVariants);
            supportsChant = supportedVariants.stream().anyMatch(key -> key.contains("chant"));
            supportsFlow = supportedVariants.stream().anyMatch(key -> key.contains("flow"));
            supportsMaxOutput = supportedVariants.stream().anyMatch(key -> key.contains("maximum"));
        }
    }

    /**
     * Answers from TechniqueScanner's verified catalog by technique name and slot, and gives ""
     * when that slot has no move.
     */
    public static String detectMoveNameForAbility(ServerPlayer player, String techniqueName, int slot) {
        return TechniqueScanner.moveName(techniqueName, slot);
    }

    /**
     * A null jar path gives an empty immutable map instead of a scan.
     */
    public static Map<Integer, MoveInfo> scanMovesForTechnique(
            ServerPlayer player, String techniqueName, Path cursedFateJar) {
        return cursedFateJar == null ? Map.of() : scanDescriptions(cursedFateJar, techniqueName);
    }

    public static Map<Integer, MoveInfo> scanMovesForTechnique(
            ServerPlayer player, String techniqueName, Path cursedFateJar, Collection<Integer> observedSlots) {
        return scanMovesForTechnique(player, techniqueName, cursedFateJar);
    }

    /**
     * Keeps the text before the first colon, then the text before any "|", then drops a trailing
     * "(hold)" in any letter case. For example, "Fire Ball (Hold): deals damage" becomes "Fire
     * Ball". With no colon, or a colon at index 0, the whole line is used.
     */
    static String extractMoveName(String loreText) {
        int labelEnd = loreText.indexOf(':');
        String label = labelEnd > 0 ? loreText.substring(0, labelEnd).trim() : loreText;
        int requirement = label.indexOf('|');
        if (requirement >= 0) label = label.substring(0, requirement).trim();
        return label.replaceAll("(?i)\\s*\\(hold\\)\\s*$", "").trim();
    }

    public static Set<String> describedTechniques(Path jar) {
        return DescriptionCatalog.read(jar).keySet();
    }

    public static Map<Integer, MoveInfo> scanDescriptions(Path cursedFateJar, String techniqueName) {
        // Names that InnateCatalog does not treat as innate get an empty map, and no jar is read
        // for them.
        if (!InnateCatalog.isInnateName(techniqueName)) return Map.of();
        Map<Integer, MoveInfo> descriptions = DescriptionCatalog.read(cursedFateJar).get(techniqueName);
        // The Addon menu is read when nothing is described or when Addon slots (113+) are described.
        boolean exposed = descriptions == null
            || descriptions.keySet().stream().anyMatch(id -> id >= 113);
        Map<Integer, MoveInfo> menu = exposed
            ? scanAddonMenus(cursedFateJar, techniqueName) : Map.of();
        // A non-null but empty description map neither triggers the menu read nor counts as a
        // source, so the result is then empty.
        Map<Integer, MoveInfo> source = descriptions != null && !descriptions.isEmpty()
            ? descriptions : menu;
        Map<Integer, MoveInfo> result = new LinkedHashMap<>();
        // When the menu is the source, description and displayed are the same MoveInfo, so the
        // union changes nothing and publishedName comes out true.
        source.forEach((slot, description) -> {
            MoveInfo displayed = menu.get(slot);
            // The menu's name wins for a slot that both sources have. Variants are the union of
            // both, and the damage flag comes from the description alone.
            MoveInfo info = new MoveInfo(displayed == null ? description.name : displayed.name);
            info.supportedVariants.addAll(description.supportedVariants);
            if (displayed != null) info.supportedVariants.addAll(displayed.supportedVariants);
            info.recognizedDamage = description.recognizedDamage;
            info.publishedName = description.publishedName || displayed != null;
            // Needed because the addAll calls above bypass describe, so combinations and flags
            // would otherwise be stale.
            info.syncFlags();
            result.put(slot, info);
        });
        return InnateCatalog.uniqueMoves(result);
    }

    /**
     * Maps the menu's support number to variants. 1 gives chant; 2 gives flow; 3 and 4 give chant,
     * flow and "chant+flow"; 5 and above give flow only; 0 or below gives nothing.
     */
    static void menuVariants(MoveInfo info, int support) {
        boolean chant = support == 1 || support == 3 || support == 4;
        boolean flow = support == 2 || support >= 3;
        if (chant) info.supportedVariants.add("chant");
        if (flow) info.supportedVariants.add("flow");
        if (chant && flow) info.supportedVariants.add("chant+flow");
    }

    /** Reads the Addon menu moves of a jar once per jar and technique. */
    public static Map<Integer, MoveInfo> scanAddonMenus(Path cursedFateJar, String techniqueName) {
        // ConcurrentHashMap.computeIfAbsent runs the read at most once per key, even when several
        // threads ask for the same key at the same time.
        return ADDON_MENUS.computeIfAbsent(
            cursedFateJar.toAbsolutePath().normalize() + "\0" + techniqueName,
            ignored -> readAddonMenus(cursedFateJar, techniqueName));
    }

    /**
     * Reads every class in the jar once and collects three things: each Addon SetAbility command
     * string by ability digit, the string constants of SetTechniqueCommand classes as owner
     * candidates, and variant hints per slot from Ability1Procedure to Ability6Procedure classes.
     * Menu moves are returned only when exactly one owner string remains and its condition key
     * equals the technique's.
     */
    private static Map<Integer, MoveInfo> readAddonMenus(Path jar, String techniqueName) {
        Map<Integer, MoveInfo> result = new LinkedHashMap<>();
        Set<String> owners = new LinkedHashSet<>();
        Map<Integer, String> actions = new LinkedHashMap<>();
        Map<Integer, Set<String>> visibility = new LinkedHashMap<>();
        // The groups are the ability digit 1 to 6, the support number, and the displayed move
        // name. The command words match in any letter case.
        Pattern action = Pattern.compile("(?i)/?cursedfate\\s+Addon\\s+SetAbility([1-6])\\s+@s\\s+(\\d+)\\s+(.+)");
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String path = entry.getName();
                if (!path.endsWith(".class")) continue;
                boolean setupClass = path.endsWith("SetTechniqueCommand.class");
                Matcher mappedAction = Pattern.compile(".*/Ability([1-6])Procedure\\.class").matcher(path);
                // Holds the slot digit of an AbilityNProcedure class, or 0 for any other class,
                // which turns off the hint collection below.
                int mappedSlot = mappedAction.matches() ? Integer.parseInt(mappedAction.group(1)) : 0;
                try (InputStream in = zip.getInputStream(entry)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public MethodVisitor visitMethod(int access, String name, String descriptor,
                                String signature, String[] exceptions) {
                            return new MethodVisitor(Opcodes.ASM9) {
                                @Override public void visitLdcInsn(Object value) {
                                    if (value instanceof String text) {
                                        Matcher matcher = action.matcher(text);
                                        // A later matching string for the same digit overwrites an
                                        // earlier one, so the last one read wins.
                                        if (matcher.matches()) actions.put(Integer.parseInt(matcher.group(1)), text);
                                        // Every other string constant in a setup class counts as a
                                        // possible owner name. The four command words listed are
                                        // skipped regardless of letter case.
                                        if (setupClass && !Set.of("cursedfate", "settechnique", "name", "trueorfalse")
                                            .contains(text.toLowerCase(Locale.ROOT))) owners.add(text);
                                        if (mappedSlot > 0) {
                                            // A constant ending in "ReturnAndPrint @s" followed by
                                            // Chant, Flow or MaximumOutput marks its slot. key
                                            // turns MaximumOutput into "maximum".
                                            for (String flag : List.of("Chant", "Flow", "MaximumOutput"))
                                                if (text.endsWith("ReturnAndPrint @s " + flag))
                                                    visibility.computeIfAbsent(mappedSlot, ignored -> new LinkedHashSet<>())
                                                        .add(MoveVariants.key(flag));
                                        }
                                    }
                                }
                                @Override public void visitFieldInsn(int opCode, String owner, String field, String descriptor) {
                                    // Reads of boolean fields named Chant, Flow or MaximumOutput
                                    // inside an ability procedure also count as variant hints for
                                    // its slot.
                                    if (mappedSlot > 0 && opCode == Opcodes.GETFIELD && descriptor.equals("Z")
                                            && Set.of("Chant", "Flow", "MaximumOutput").contains(field))
                                        visibility.computeIfAbsent(mappedSlot, ignored -> new LinkedHashSet<>())
                                            .add(MoveVariants.key(field));
                                }
                                @Override public void visitMethodInsn(int opCode, String owner, String name, String descriptor, boolean itf) {
                                    // A call to isShiftKeyDown or m_6144_ inside an ability
                                    // procedure adds "crouch" for that slot.
                                    if (mappedSlot > 0 && (name.equals("isShiftKeyDown") || name.equals("m_6144_")))
                                        visibility.computeIfAbsent(mappedSlot, ignored -> new LinkedHashSet<>())
                                            .add("crouch");
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException ignored) {}
        // Zero owners, or several, count as unrelated, and so does a single owner whose key
        // differs. A lone "Example Technique" does match "example_technique", because both keys
        // are "exampletechnique".
        boolean unrelated = owners.size() != 1 || owners.stream().noneMatch(owner ->
                MoveVariants.conditionKey(owner).equals(MoveVariants.conditionKey(techniqueName)));
        if (unrelated) return result;
        actions.forEach((slot, value) -> {
            Matcher matcher = action.matcher(value);
            if (!matcher.matches()) return;
            // For example, "/cursedfate Addon SetAbility2 @s 3 Example Move" yields slot 114 named
            // "Example Move" with chant, flow and "chant+flow", plus any hints seen for
            // Ability2Procedure.
            MoveInfo info = new MoveInfo(MoveVariants.clean(matcher.group(3)));
            info.publishedName = true;
            menuVariants(info, Integer.parseInt(matcher.group(2)));
            info.supportedVariants.addAll(visibility.getOrDefault(slot, Set.of()));
            info.syncFlags();
            // Menu digits 1 to 6 map to slots 113 to 118.
            result.put(112 + slot, info);
        });
        return result;
    }
}
