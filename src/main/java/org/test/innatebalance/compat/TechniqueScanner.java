/*
 * Finds innate techniques across all loaded mod jars, records which jar each one came from, and
 * keeps each technique's move catalog as built by MoveScanner and extended by moves seen at
 * runtime. scanTechniqueSources fills this state lazily on first use, every lookup calls it first,
 * and all access to the shared static maps goes through synchronized methods. registerRuntimeMove
 * can later fold aliased technique names into a canonical one, add techniques that have no jar,
 * and merge observed moves over scanned ones. scanJarSources reads one jar's classes with ASM,
 * registers conditions and variables classes as side effects, and returns the technique names that
 * have moves in that jar.
 */
package org.test.innatebalance.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class TechniqueScanner {
    /**
     * Maps technique name to source jar. It is null until the first scan and is then only replaced
     * by new unmodifiable copies; the path is null for techniques known only from runtime moves.
     */
    private static Map<String, Path> cached;
    /**
     * Holds the catalog that lookups see, with scanned moves merged with runtime moves. It is
     * always swapped as a whole unmodifiable map.
     */
    private static Map<String, Map<Integer, MoveScanner.MoveInfo>> verifiedMoves = Map.of();
    /**
     * Stores moves reported at runtime per technique and slot; these win over scanned entries when
     * merged.
     */
    private static final Map<String, Map<Integer, MoveScanner.MoveInfo>> runtimeMoves =
        new LinkedHashMap<>();
    /**
     * Records the addon that last registered a move or an alias for each technique.
     */
    private static final Map<String, String> runtimeProviders = new LinkedHashMap<>();

    private TechniqueScanner() {}

    /**
     * This method is not synchronized itself, but it delegates to the synchronized scan.
     */
    public static Set<String> scanTechniques() {
        return scanTechniqueSources().keySet();
    }

    public static synchronized Map<String, Path> scanTechniqueSources() {
        // After the first call the same cached map is returned; a later jar's entry replaces an
        // earlier one for the same technique name.
        if (cached != null) return cached;
        Map<String, Path> techniques = new LinkedHashMap<>();
        for (IModFileInfo modFile : ModList.get().getModFiles()) {
            Path jarPath = modFile.getFile().getFilePath();
            if (jarPath != null && Files.isRegularFile(jarPath) && jarPath.toString().endsWith(".jar"))
                techniques.putAll(scanJarSources(jarPath));
        }
        Map<String, Map<Integer, MoveScanner.MoveInfo>> verified = new LinkedHashMap<>();
        // Each technique's moves are read from its own jar, which also fills MoveScanner's Addon
        // menu cache for that jar.
        techniques.forEach((name, source) -> verified.put(name,
            Collections.unmodifiableMap(MoveScanner.scanDescriptions(source, name))));
        verifiedMoves = Collections.unmodifiableMap(verified);
        cached = Collections.unmodifiableMap(techniques);
        return cached;
    }

    public static synchronized boolean ownsMove(String techniqueName, int slot) {
        scanTechniqueSources();
        return verifiedMoves.getOrDefault(techniqueName, Map.of()).containsKey(slot);
    }

    public static synchronized String resolveOwner(String observedName, int slot) {
        scanTechniqueSources();
        // Owner resolution sees runtime moves too, because it receives the merged catalog.
        return MoveCategory.resolveOwner(verifiedMoves, observedName, slot);
    }

    public static synchronized Map<Integer, MoveScanner.MoveInfo> catalogMoves(String techniqueName) {
        scanTechniqueSources();
        return verifiedMoves.getOrDefault(techniqueName, Map.of());
    }

    public static synchronized String runtimeProvider(String techniqueName) {
        // This lookup does not trigger a scan, and an unknown technique gives "".
        return runtimeProviders.getOrDefault(techniqueName, "");
    }

    /**
     * Adds a move observed at runtime to an innate technique's catalog. Returns whether the
     * catalog or the technique names changed.
     */
    public static synchronized boolean registerRuntimeMove(String techniqueName, int slot,
                                                          MoveScanner.MoveInfo move, String addon) {
        scanTechniqueSources();
        techniqueName = MoveCategory.canonicalTechnique(techniqueName);
        // Rejects non-innate names, slots outside 113 through 65535, unpublished move names and
        // blank addon ids, returning false without changing any map.
        if (!InnateCatalog.isInnateName(techniqueName)
                || MoveCategory.forOwner(techniqueName) != MoveCategory.INNATE
                || slot < 113 || slot > 0xffff
                || !InnateCatalog.isPublishedMoveName(move.name) || addon.isBlank()) return false;
        boolean canonicalChanged = false;
        // Fold innate aliases with the same condition key into the canonical technique name,
        // unless they come from a cursedfate- jar.
        for (String candidate : new ArrayList<>(cached.keySet())) {
            Path alias = cached.get(candidate);
            if (candidate.equals(techniqueName)
                    || MoveCategory.forOwner(candidate) != MoveCategory.INNATE
                    || !MoveVariants.conditionKey(candidate)
                        .equals(MoveVariants.conditionKey(techniqueName))
                    || (alias != null
                        && alias.getFileName().toString().toLowerCase(Locale.ROOT)
                            .startsWith("cursedfate-"))) continue;
            Map<String, Path> renamed = new LinkedHashMap<>(cached);
            renamed.remove(candidate);
            // The alias's path replaces any path already stored under techniqueName, and it can be
            // null when the alias was itself runtime-only.
            renamed.put(techniqueName, alias);
            cached = Collections.unmodifiableMap(renamed);
            Map<String, Map<Integer, MoveScanner.MoveInfo>> renamedMoves =
                new LinkedHashMap<>(verifiedMoves);
            var old = renamedMoves.remove(candidate);
            if (old != null) {
                var merged = new LinkedHashMap<>(old);
                // Moves already stored under techniqueName win over the alias's moves on the same
                // slot.
                merged.putAll(renamedMoves.getOrDefault(techniqueName, Map.of()));
                renamedMoves.put(techniqueName, Collections.unmodifiableMap(merged));
            }
            verifiedMoves = Collections.unmodifiableMap(renamedMoves);
            var observed = runtimeMoves.remove(candidate);
            if (observed != null)
                runtimeMoves.computeIfAbsent(techniqueName, ignored -> new LinkedHashMap<>())
                    .putAll(observed);
            runtimeProviders.remove(candidate);
            runtimeProviders.put(techniqueName, addon);
            canonicalChanged = true;
        }
        // A slot that the jar already fills with a recognized move name keeps its scanned entry.
        // If a runtime move was recorded for that slot earlier, the new report may still replace
        // it.
        if (cached.get(techniqueName) != null &&
                verifiedMoves.getOrDefault(techniqueName, Map.of()).containsKey(slot)
                && InnateCatalog.isMoveName(verifiedMoves.get(techniqueName).get(slot).name)
                && !runtimeMoves.getOrDefault(techniqueName, Map.of()).containsKey(slot))
            return canonicalChanged;
        Map<Integer, MoveScanner.MoveInfo> observed =
            runtimeMoves.computeIfAbsent(techniqueName, ignored -> new LinkedHashMap<>());
        MoveScanner.MoveInfo old = observed.get(slot);
        // Reporting the same name and variant set again changes nothing; Set.equals ignores order.
        if (old != null && old.name.equals(move.name)
                && old.supportedVariants.equals(move.supportedVariants)) return canonicalChanged;
        observed.put(slot, move);
        runtimeProviders.put(techniqueName, addon);
        Map<String, Map<Integer, MoveScanner.MoveInfo>> updated = new LinkedHashMap<>(verifiedMoves);
        Map<Integer, MoveScanner.MoveInfo> merged =
            new LinkedHashMap<>(verifiedMoves.getOrDefault(techniqueName, Map.of()));
        // Runtime moves are put after scanned ones so they win per slot, and the merged map goes
        // through InnateCatalog.uniqueMoves before it is published.
        merged.putAll(observed);
        updated.put(techniqueName, Collections.unmodifiableMap(InnateCatalog.uniqueMoves(merged)));
        verifiedMoves = Collections.unmodifiableMap(updated);
        Map<String, Path> grown = new LinkedHashMap<>(cached);
        // A technique with no jar gets a null path so that scanTechniques still lists it.
        if (!grown.containsKey(techniqueName)) grown.put(techniqueName, null);
        cached = Collections.unmodifiableMap(grown);
        return true;
    }

    public static synchronized String moveName(String techniqueName, int slot) {
        scanTechniqueSources();
        MoveScanner.MoveInfo move = verifiedMoves.getOrDefault(techniqueName, Map.of()).get(slot);
        // Gives "" when the technique or slot is unknown.
        return move == null ? "" : move.name;
    }

    public static Map<String, Path> scanJarSources(Path jar) {
        Set<String> registeredCommands = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String path = entry.getName();
                // Registers the binary class name by cutting ".class" (six characters) and turning
                // slashes into dots, so "a/b/XModVariables.class" becomes "a.b.XModVariables".
                if (path.endsWith("ModVariables.class"))
                    CursedFateBridge.registerVariablesClass(
                        path.substring(0, path.length() - 6).replace('/', '.'));
                boolean variables = path.endsWith("ModVariables$PlayerVariables.class");
                boolean command = path.endsWith("SetTechniqueCommand.class");
                if (!variables && !command) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public FieldVisitor visitField(int access, String name, String descriptor,
                                String signature, Object value) {
                            // Every boolean field of the player variables class becomes a
                            // condition token that MoveVariants.key will accept.
                            if (variables && descriptor.equals("Z")) MoveVariants.registerCondition(name);
                            return null;
                        }

                        @Override public MethodVisitor visitMethod(int access, String name, String descriptor,
                                String signature, String[] exceptions) {
                            return new MethodVisitor(Opcodes.ASM9) {
                                // Holds the most recent string constant. Every method call and
                                // every non-string constant clear it, so only a string loaded with
                                // no method call in between can count.
                                String literal;

                                @Override public void visitLdcInsn(Object value) {
                                    literal = value instanceof String text ? text : null;
                                }

                                @Override public void visitMethodInsn(int opCode, String owner,
                                        String name, String descriptor, boolean iface) {
                                    if (command && literal != null
                                            && owner.equals("net/minecraft/commands/Commands")
                                            && (name.equals("literal") || name.equals("m_82127_"))
                            // Only string literals passed to Commands.literal count as technique names.
                            && InnateCatalog.isInnateName(literal)) registeredCommands.add(literal);
                                    literal = null;
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException ignored) {}
        // Described technique names replace command names that share their condition key.
        Set<String> published = MoveScanner.describedTechniques(jar);
        // A read error stops the class walk but keeps the names found so far. For example, the
        // command "example_technique" is dropped when a description names "Example Technique",
        // because both keys are "exampletechnique", and the described spelling is added instead.
        registeredCommands.removeIf(command -> published.stream().anyMatch(name ->
                MoveVariants.conditionKey(command)
                    .equals(MoveVariants.conditionKey(name))));
        registeredCommands.addAll(published);
        Map<String, Path> result = new LinkedHashMap<>();
        // Keep only innate names that have moves in this jar.
        for (String name : registeredCommands)
            if (InnateCatalog.isInnateName(name)
                    && !MoveScanner.scanDescriptions(jar, name).isEmpty()) result.put(name, jar);
        return result;
    }
}
