/*
 * Keeps per-technique and per-move balance settings in an insertion-ordered map that is loaded
 * lazily from a JSON file in the config directory, brought in line with the techniques and moves
 * the scanners report at runtime, and written back through an atomic file write. Every public
 * entry point is synchronized on the class and calls ensureLoaded first, so whichever call comes
 * first triggers the load. Setters sanitize their input and set the shared dirty flag only when a
 * stored value changes or a new entry is created. saveIfDirty writes either forced or debounced.
 * Getters return 1.0 for a missing multiplier and -1.0 for a missing cost, damage or cooldown.
 */
package org.test.innatebalance.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.test.innatebalance.compat.AddonMenuDiscovery;
import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.InnateCatalog;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.compat.MoveVariants;
import org.test.innatebalance.compat.TechniqueScanner;

/**
 * Loads, tracks and saves per-technique move balance settings. Parsing of the
 * on-disk format is delegated to {@link MoveConfigFormat}.
 */
public final class MoveConfigStore {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once when the class loads, so the path is fixed for the life of the process.
	 */
	private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json");
	/**
	 * Minimum gap between unforced saves: with the last save at 1000 ms, an unforced saveIfDirty
	 * at 1500 ms does nothing, while one at 1750 ms writes.
	 */
	private static final long SAVE_DEBOUNCE_MS = 750L;

	/**
	 * Shared mutable state keyed by technique name and guarded by the class monitor. Insertion
	 * order is kept, so the saved JSON lists techniques in the order they were added.
	 */
	private static final Map<String, TechniqueConfig> TECHNIQUES = new LinkedHashMap<>();
	private static double globalCursedEnergyMultiplier = 1.0;
	/**
	 * Set before any file access, so a failed load is not retried and later calls work with
	 * whatever the map holds.
	 */
	private static boolean loaded;
	/**
	 * Set by every change and cleared only by a successful save.
	 */
	private static boolean dirty;
	/**
	 * Starts at 0, so the first unforced save always passes the debounce check.
	 */
	private static long lastSaveTimeMs;

	private MoveConfigStore() {
	}

	public static synchronized void ensureLoaded() {
		if (loaded) return;
		loaded = true;
		// With no file on disk, the defaults (no techniques, global multiplier 1.0) are written at
		// once by a forced save.
		if (!Files.exists(CONFIG_PATH)) {
			dirty = true;
			saveIfDirty(true);
			return;
		}
		try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH)) {
			JsonElement rootElement = JsonParser.parseReader(reader);
			MoveConfigFormat.ParsedRoot parsed = MoveConfigFormat.parseRootElement(rootElement, GSON);

			// Cleared before filling, so the file's contents replace the map rather than merge
			// into it.
			TECHNIQUES.clear();
			for (Map.Entry<String, MoveConfigFormat.TechniqueConfigData> entry : parsed.techniques().entrySet()) {
				TECHNIQUES.put(entry.getKey(), toTechniqueConfig(entry.getValue()));
			}
			// Runtime moves are re-registered under the technique keys as stored, before aliases
			// fold any old keys into current ones.
			restoreRuntimeCatalog();
			reconcileAliases();
			globalCursedEnergyMultiplier = parsed.globalCursedEnergyMultiplier();

			// Values repaired by normalization mark the store dirty, so the cleaned values are
			// written back to disk immediately.
			if (normalizeTechniqueDefaults()) dirty = true;
			saveIfDirty(true);
		} catch (IOException | RuntimeException ex) {
			LOGGER.warn("Failed to load move config '{}': {}", CONFIG_PATH, ex.getMessage());
			// The unreadable file is kept beside the config, so the next save does not destroy
			// the settings it holds.
			try {
				Files.copy(CONFIG_PATH, CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException copyEx) {
				LOGGER.error("Failed to keep unreadable move config '{}': {}", CONFIG_PATH, copyEx.getMessage());
			}
		}
	}

	/**
	 * Aligns the map with the techniques the scanner currently finds: it prunes missing ones, adds
	 * new ones, refreshes provider and addon flags, merges catalog moves, then force-saves any
	 * change. It does nothing beyond loading when the bridge reports it is not loaded.
	 */
	public static synchronized void ensureUpToDate(ServerPlayer player) {
		ensureLoaded();
		if (!CursedFateBridge.isLoaded()) return;
		if (player != null) AddonMenuDiscovery.discoverCast(player);
		Map<String, Path> techniqueSources = TechniqueScanner.scanTechniqueSources();
		Set<String> techniqueNames = new HashSet<>(techniqueSources.keySet());
		reconcileAliases();
		// Returning here matters: with an empty scan, the removeIf below would delete every stored
		// technique.
		if (techniqueNames.isEmpty()) return;

		// Pruned techniques lose their settings in the next save.
		boolean changed = TECHNIQUES.keySet().removeIf(name -> !techniqueNames.contains(name));
		for (String technique : techniqueNames) {
			if (!TECHNIQUES.containsKey(technique)) {
				TECHNIQUES.put(technique, new TechniqueConfig());
				changed = true;
			}
		}
		for (String technique : techniqueNames) {
			TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
			Path jarPath = techniqueSources.get(technique);
			String provider = TechniqueScanner.runtimeProvider(technique);
			if (!Objects.equals(config.runtimeProvider, provider)) {
				config.runtimeProvider = provider;
				changed = true;
			}
			// A technique with a provider but no jar is only ever switched to addon here, never
			// back.
			if (jarPath == null && !provider.isEmpty() && !config.isAddon) {
				config.isAddon = true;
				changed = true;
			}
			// When a jar is known, its file name decides the addon flag in both directions and
			// overrides the stored value.
			if (jarPath != null) {
				boolean addon = isAddonJar(jarPath);
				if (config.isAddon != addon) { config.isAddon = addon; changed = true; }
			}
			Map<Integer, MoveScanner.MoveInfo> moves = TechniqueScanner.catalogMoves(technique);
			// An empty catalog skips merging, leaving the stored moves for that technique as they
			// are.
			if (!moves.isEmpty()) changed |= mergeMoves(config, moves);
		}
		if (changed) dirty = true;
		saveIfDirty(true);
	}

	/**
	 * For each technique whose recorded provider is available, registers with the scanner the
	 * stored moves the running catalog lacks, using the stored name and support flags.
	 */
	private static void restoreRuntimeCatalog() {
		for (Map.Entry<String, TechniqueConfig> technique : TECHNIQUES.entrySet()) {
			if (!AddonMenuDiscovery.providerAvailable(technique.getValue().runtimeProvider)) continue;
			for (Map.Entry<String, MoveConfig> entry : technique.getValue().moves.entrySet()) {
				try {
					int id = Integer.parseInt(entry.getKey());
					// Because && binds tighter than ||, this reads id < 0x71 || (ownsMove &&
					// isMoveName). Low ids are always skipped, and higher ids are skipped only
					// when the scanner already owns them under a name InnateCatalog recognizes.
					if (id < 0x71 || TechniqueScanner.ownsMove(technique.getKey(), id)
							&& InnateCatalog.isMoveName(TechniqueScanner.moveName(technique.getKey(), id))) continue;
					MoveScanner.MoveInfo info = new MoveScanner.MoveInfo(entry.getValue().name);info.publishedName=true;
					info.supportedVariants.addAll(entry.getValue().supportedVariants);
					info.supportsChant = entry.getValue().supportsChant;
					info.supportsFlow = entry.getValue().supportsFlow;
					info.supportsMaxOutput = entry.getValue().supportsMaxOutput;
					TechniqueScanner.registerRuntimeMove(technique.getKey(), id, info, technique.getValue().runtimeProvider);
				} catch (NumberFormatException ignored) {
				}
			}
		}
	}

	/**
	 * Stores the runtime provider and catalog moves currently known for a technique.
	 */
	public static synchronized void recordRuntimeMetadata(String technique) {
		// Unlike ensureUpToDate, this overwrites the provider unconditionally, marks dirty even
		// when nothing differs, and does not save. A later saveIfDirty writes the result.
		ensureLoaded();
		reconcileAliases();
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		config.runtimeProvider = TechniqueScanner.runtimeProvider(technique);
		// The addon flag is only raised here, never cleared.
		if (!config.runtimeProvider.isEmpty()) config.isAddon = true;
		mergeMoves(config, TechniqueScanner.catalogMoves(technique));
		dirty = true;
	}

	/**
	 * Renames stored technique keys that the scan no longer reports onto the one scanned key with
	 * the same MoveVariants.conditionKey. If that key has no entry, the whole config moves over.
	 * Otherwise only moves missing from it are copied in via putIfAbsent, and the old
	 * technique-level multipliers are dropped.
	 */
	private static void reconcileAliases() {
		Set<String> keys = TechniqueScanner.scanTechniques();
		// Iterates over a copy, because entries are removed from the map inside the loop.
		for (String old : new ArrayList<>(TECHNIQUES.keySet())) {
			if (keys.contains(old)) continue;
			String normalized = MoveVariants.conditionKey(old);
			List<String> matches = keys.stream().filter(key -> MoveVariants.conditionKey(key).equals(normalized)).toList();
			// Zero or several matching keys are ambiguous, so the old key is left as it is.
			if (matches.size() != 1) continue;
			TechniqueConfig previous = TECHNIQUES.remove(old);
			TechniqueConfig current = TECHNIQUES.get(matches.get(0));
			if (current == null) {
				TECHNIQUES.put(matches.get(0), previous);
			} else {
				previous.moves.forEach(current.moves::putIfAbsent);
			}
			dirty = true;
		}
	}

	/**
	 * Builds a view limited to techniques in the current scan and to moves present in their
	 * catalog. Techniques with no such move are omitted and runtimeProvider is left empty. The
	 * outer map is unmodifiable, but the MoveConfig values are the same objects the store holds.
	 */
	public static synchronized Map<String, TechniqueConfig> snapshot() {
		ensureLoaded();
		Map<String, TechniqueConfig> visible = new LinkedHashMap<>();
		for (Map.Entry<String, Path> source : TechniqueScanner.scanTechniqueSources().entrySet()) {
			TechniqueConfig config = TECHNIQUES.get(source.getKey());
			if (config == null) continue;
			TechniqueConfig clean = new TechniqueConfig();
			clean.isAddon = config.isAddon;
			clean.damageMultiplier = config.damageMultiplier;
			clean.cursedEnergyMultiplier = config.cursedEnergyMultiplier;
			for (Map.Entry<Integer, MoveScanner.MoveInfo> move : TechniqueScanner.catalogMoves(source.getKey()).entrySet()) {
				MoveConfig settings = config.moves.get(Integer.toString(move.getKey()));
				if (settings != null) clean.moves.put(Integer.toString(move.getKey()), settings);
			}
			if (!clean.moves.isEmpty()) visible.put(source.getKey(), clean);
		}
		return Collections.unmodifiableMap(visible);
	}

	public static synchronized double getGlobalCursedEnergyMultiplier() {
		ensureLoaded();
		return globalCursedEnergyMultiplier;
	}

	/**
	 * Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, so only a real change to
	 * the sanitized value sets dirty.
	 */
	public static synchronized void updateGlobalCursedEnergyMultiplier(double multiplier) {
		ensureLoaded();
		double sanitized = sanitizeMultiplier(multiplier);
		if (Double.compare(globalCursedEnergyMultiplier, sanitized) != 0) {
			globalCursedEnergyMultiplier = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getTechniqueCursedEnergyMultiplier(String technique) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) return 1.0;
		return config.cursedEnergyMultiplier;
	}

	/**
	 * Creating the technique entry counts as a change even when the value equals the default, so
	 * the new entry is persisted.
	 */
	public static synchronized void updateTechniqueCursedEnergyMultiplier(String technique, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		if (!techniqueExisted || Double.compare(config.cursedEnergyMultiplier, sanitized) != 0) {
			config.cursedEnergyMultiplier = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getTechniqueDamageMultiplier(String technique) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) return 1.0;
		return config.damageMultiplier;
	}

	public static synchronized void updateTechniqueDamageMultiplier(String technique, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		if (!techniqueExisted || Double.compare(config.damageMultiplier, sanitized) != 0) {
			config.damageMultiplier = sanitized;
			dirty = true;
		}
	}

	/**
	 * -1.0 is returned both for a missing entry and for a stored default, so callers cannot tell
	 * the two apart.
	 */
	public static synchronized double getMoveCooldown(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		MoveConfig move = config == null ? null : config.moves.get(Integer.toString(abilityId));
		return move == null ? -1.0 : move.cooldownSeconds;
	}

	/**
	 * Applies only to moves the scanner says the technique owns. Unlike the cost and damage
	 * setters, only a differing value sets dirty; creating the entry alone does not.
	 */
	public static synchronized void updateMoveCooldown(String technique, int abilityId, double seconds) {
		ensureLoaded();
		if (!isOwnedMove(technique, abilityId)) return;
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		MoveConfig move = config.moves.computeIfAbsent(Integer.toString(abilityId), ignored -> new MoveConfig());
		double sanitized = sanitizeCost(seconds);
		if (Double.compare(move.cooldownSeconds, sanitized) != 0) {
			move.cooldownSeconds = sanitized;
			dirty = true;
		}
	}

	/**
	 * Records the cooldown seen at runtime separately from the configured one. NaN, infinite and
	 * negative values are dropped, and accepted values are stored without sanitizing.
	 */
	public static synchronized void observeMoveCooldown(String technique, int abilityId, double seconds) {
		ensureLoaded();
		if (!Double.isFinite(seconds) || seconds < 0.0 || !isOwnedMove(technique, abilityId)) return;
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		MoveConfig move = config.moves.computeIfAbsent(Integer.toString(abilityId), ignored -> new MoveConfig());
		if (Double.compare(move.detectedCooldownSeconds, seconds) != 0) {
			move.detectedCooldownSeconds = seconds;
			dirty = true;
		}
	}

	public static synchronized double getMoveCursedEnergyCost(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) return -1.0;
		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) return -1.0;
		return move.cursedEnergyCost;
	}

	/**
	 * A new technique or move entry marks dirty even when the sanitized cost matches the default.
	 */
	public static synchronized void updateMoveCursedEnergyCost(String technique, int abilityId, double cost) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitized = sanitizeCost(cost);
		if (!techniqueExisted || !moveExisted || Double.compare(move.cursedEnergyCost, sanitized) != 0) {
			move.cursedEnergyCost = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getMoveBaseDamage(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) return -1.0;
		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) return -1.0;
		return move.baseDamage;
	}

	public static synchronized void updateMoveBaseDamage(String technique, int abilityId, double damage) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitized = sanitizeCost(damage);
		if (!techniqueExisted || !moveExisted || Double.compare(move.baseDamage, sanitized) != 0) {
			move.baseDamage = sanitized;
			dirty = true;
		}
	}

	public static synchronized double getMultiplier(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) return 1.0;
		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) return 1.0;
		return move.multiplier;
	}

	/**
	 * The chant, flow and max-output getters all read the fixed per-move fields through
	 * getVariantMultiplier, not the variantMultipliers map.
	 */
	public static synchronized double getChantMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.CHANT);
	}

	public static synchronized double getFlowMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.FLOW);
	}

	public static synchronized double getMaxOutputMultiplier(String technique, int abilityId) {
		return getVariantMultiplier(technique, abilityId, Variant.MAX_OUTPUT);
	}

	public static synchronized void updateMultiplier(String technique, int abilityId, double multiplier) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, name -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitized = sanitizeMultiplier(multiplier);
		if (!techniqueExisted || !moveExisted || Double.compare(move.multiplier, sanitized) != 0) {
			move.multiplier = sanitized;
			dirty = true;
		}
	}

	/**
	 * Writes all four multipliers together whenever any one differs or the entry is new.
	 */
	public static synchronized void updateMoveMultipliers(String technique, int abilityId, double base, double chant, double flow, double maxOutput) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, name -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		double sanitizedBase = sanitizeMultiplier(base);
		double sanitizedChant = sanitizeMultiplier(chant);
		double sanitizedFlow = sanitizeMultiplier(flow);
		double sanitizedMaxOutput = sanitizeMultiplier(maxOutput);
		if (!techniqueExisted || !moveExisted
				|| Double.compare(move.multiplier, sanitizedBase) != 0
				|| Double.compare(move.chantMultiplier, sanitizedChant) != 0
				|| Double.compare(move.flowMultiplier, sanitizedFlow) != 0
				|| Double.compare(move.maxOutputMultiplier, sanitizedMaxOutput) != 0) {
			move.multiplier = sanitizedBase;
			move.chantMultiplier = sanitizedChant;
			move.flowMultiplier = sanitizedFlow;
			move.maxOutputMultiplier = sanitizedMaxOutput;
			dirty = true;
		}
	}

	/**
	 * Asks only the scanner and does not load the config.
	 */
	public static synchronized boolean isOwnedMove(String technique, int abilityId) {
		return TechniqueScanner.ownsMove(technique, abilityId);
	}

	/**
	 * Ownership is checked before loading, so an unowned id returns false without touching the
	 * store. Returns whether the entry changed.
	 */
	public static synchronized boolean ensureMove(String technique, int abilityId, String name) {
		if (!isOwnedMove(technique, abilityId)) return false;
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean existed = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		String candidateName = normalizeMoveName(name, abilityId);
		boolean changed = false;
		// A stored name the user set is never replaced. Otherwise a real name replaces a
		// placeholder but not the reverse: stored "Ability 5" with candidate "Fire Blast" is
		// replaced, while stored "Fire Blast" with candidate "Ability 5" is kept.
		if (!move.userRenamed && shouldReplaceName(move.name, candidateName, abilityId)) { move.name = candidateName; changed = true; }
		if (!existed && move.multiplier == 0.0) { move.multiplier = 1.0; changed = true; }
		if (changed) dirty = true;
		return changed;
	}

	/**
	 * Updates only moves that already exist. It accepts the key "base" or a key in
	 * supportedVariants, ignores null values, and marks dirty when the stored value differs from
	 * the previous one.
	 */
	public static synchronized void updateVariantMultipliers(
			String technique,
			int abilityId,
			Map<String, Double> values
	) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		MoveConfig move = config == null ? null : config.moves.get(Integer.toString(abilityId));
		if (move == null) return;
		values.forEach((key, value) -> {
			if (("base".equals(key) || move.supportedVariants.contains(key)) && value != null) {
				Double previous = move.variantMultipliers.put(key, sanitizeMultiplier(value));
				if (!Objects.equals(previous, move.variantMultipliers.get(key))) dirty = true;
			}
		});
	}

	public static synchronized Set<String> getSupportedVariants(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		MoveConfig move = config == null ? null : config.moves.get(Integer.toString(abilityId));
		return move == null ? Set.of() : Set.copyOf(move.supportedVariants);
	}

	/**
	 * Multiplies the technique damage multiplier, the move multiplier and the factor MoveVariants
	 * picks for the active variants. For example, 1.5 × 2.0 × 1.2 gives 3.6. Without a move entry
	 * it falls back to the technique multiplier, which is 1.0 if the technique is missing too.
	 */
	public static synchronized double getDamageMultiplier(String technique, int abilityId, Set<String> active) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		MoveConfig move = config == null ? null : config.moves.get(Integer.toString(abilityId));
		if (move == null) return getTechniqueDamageMultiplier(technique);
		String variant = MoveVariants.select(move.supportedVariants, active);
		return config.damageMultiplier * move.multiplier * MoveVariants.multiplier(
				move.variantMultipliers, variant, move.chantMultiplier, move.flowMultiplier, move.maxOutputMultiplier);
	}

	/**
	 * Returns true only on the first call for a move. It creates entries without the ownership
	 * check used by the cooldown setters.
	 */
	public static synchronized boolean markDamage(String technique, int abilityId) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		if (move.dealsDamage) return false;
		move.dealsDamage = true;
		dirty = true;
		return true;
	}

	/**
	 * Writes the map as it stands without loading first. Dirty is cleared and the timestamp
	 * advanced only on success, so a failed write stays pending for the next saveIfDirty.
	 */
	public static synchronized void save() {
		RootConfig root = new RootConfig();
		root.techniques.putAll(TECHNIQUES);
		root.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;

		try {
			AtomicConfigFile.write(CONFIG_PATH, GSON.toJson(root));
			dirty = false;
			lastSaveTimeMs = System.currentTimeMillis();
		} catch (IOException ex) {
			LOGGER.error("Failed to save move config '{}': {}", CONFIG_PATH, ex.getMessage());
		}
	}

	/**
	 * Saves pending changes unless the last save happened less than
	 * {@link #SAVE_DEBOUNCE_MS} ago.
	 */
	public static synchronized void saveIfDirty() {
		saveIfDirty(false);
	}

	/**
	 * Force skips only the debounce; a store that is not dirty is never written.
	 */
	public static synchronized void saveIfDirty(boolean force) {
		if (!dirty) return;
		long now = System.currentTimeMillis();
		if (!force && now - lastSaveTimeMs < SAVE_DEBOUNCE_MS) return;
		save();
	}

	/**
	 * Compares normalized names. A different name is stored and flagged userRenamed, which stops
	 * ensureMove from replacing it later. For id 7 with an empty stored name, setting "Ability 7"
	 * matches the normalized form, so it is stored by the second branch without that flag.
	 */
	public static synchronized void updateMoveName(String technique, int abilityId, String name) {
		ensureLoaded();
		boolean techniqueExisted = TECHNIQUES.containsKey(technique);
		TechniqueConfig config = TECHNIQUES.computeIfAbsent(technique, ignored -> new TechniqueConfig());
		String key = Integer.toString(abilityId);
		boolean moveExisted = config.moves.containsKey(key);
		MoveConfig move = config.moves.computeIfAbsent(key, ignored -> new MoveConfig());
		String normalized = normalizeMoveName(name, abilityId);
		if (normalized.isBlank()) return;
		String current = normalizeMoveName(move.name, abilityId);
		if (!current.equals(normalized)) {
			move.name = normalized;
			move.userRenamed = true;
			dirty = true;
		} else if (move.name == null || move.name.isBlank()) {
			move.name = normalized;
			dirty = true;
		} else if (!techniqueExisted || !moveExisted) {
			dirty = true;
		}
	}

	/**
	 * Delegates to MoveCatalogReconciler and marks the store dirty as a side effect when anything
	 * changed.
	 */
	private static boolean mergeMoves(TechniqueConfig config, Map<Integer, MoveScanner.MoveInfo> moves) {
		boolean changed = MoveCatalogReconciler.reconcile(config, moves);
		if (changed) dirty = true;
		return changed;
	}

	/**
	 * Sanitizes technique multipliers and resets a non-finite move cost or base damage to -1.0.
	 * Cooldowns and variant multipliers are already sanitized in toMoveConfig. Returns whether
	 * anything was rewritten.
	 */
	private static boolean normalizeTechniqueDefaults() {
		boolean changed = false;
		for (TechniqueConfig config : TECHNIQUES.values()) {
			double sanitizedDamage = sanitizeMultiplier(config.damageMultiplier);
			if (Double.compare(config.damageMultiplier, sanitizedDamage) != 0) { config.damageMultiplier = sanitizedDamage; changed = true; }
			double sanitizedTechnique = sanitizeMultiplier(config.cursedEnergyMultiplier);
			if (Double.compare(config.cursedEnergyMultiplier, sanitizedTechnique) != 0) { config.cursedEnergyMultiplier = sanitizedTechnique; changed = true; }
			for (MoveConfig move : config.moves.values()) {
				if (Double.isNaN(move.cursedEnergyCost) || Double.isInfinite(move.cursedEnergyCost)) { move.cursedEnergyCost = -1.0; changed = true; }
				if (Double.isNaN(move.baseDamage) || Double.isInfinite(move.baseDamage)) { move.baseDamage = -1.0; changed = true; }
			}
		}
		return changed;
	}

	/**
	 * Any jar whose lower-cased name does not start with "cursedfate-" counts as an addon, so
	 * "CursedFate-core.jar" is not one while "extras.jar" is.
	 */
	private static boolean isAddonJar(Path jarPath) {
		String fileName = jarPath.getFileName().toString().toLowerCase(Locale.ROOT);
		return !fileName.startsWith("cursedfate-");
	}

	static double sanitizeMultiplier(double value) {
		return MoveConfigFormat.sanitizeMultiplier(value);
	}

	static double sanitizeCost(double value) {
		return MoveConfigFormat.sanitizeCost(value);
	}

	/**
	 * A null name, or one that MoveVariants.clean leaves blank, becomes a placeholder: id 12 gives
	 * "Ability 12".
	 */
	private static String normalizeMoveName(String name, int abilityId) {
		if (name == null) return "Ability " + abilityId;
		String trimmed = MoveVariants.clean(name);
		if (trimmed.isBlank()) return "Ability " + abilityId;
		return trimmed;
	}

	private static boolean shouldReplaceName(String currentName, String candidateName, int abilityId) {
		if (candidateName == null || candidateName.isBlank()) return false;
		if (currentName == null || currentName.isBlank()) return true;
		if (currentName.equals(candidateName)) return false;
		return isPlaceholderName(currentName, abilityId) && !isPlaceholderName(candidateName, abilityId);
	}

	/**
	 * Matches any "ability <digits>" case-insensitively after trimming, so "ABILITY 3" counts as a
	 * placeholder even for id 9.
	 */
	private static boolean isPlaceholderName(String name, int abilityId) {
		if (name == null) return false;
		String lowered = name.trim().toLowerCase(Locale.ROOT);
		if (lowered.equals(("ability " + abilityId).toLowerCase(Locale.ROOT))) return true;
		return lowered.matches("^ability\\s+\\d+$");
	}

	/**
	 * Converts parsed technique data into a mutable {@link TechniqueConfig}.
	 */
	private static TechniqueConfig toTechniqueConfig(MoveConfigFormat.TechniqueConfigData source) {
		TechniqueConfig target = new TechniqueConfig();
		if (source == null) {
			return target;
		}

		// A null provider becomes empty, so later isEmpty checks on it cannot fail.
		target.runtimeProvider = source.runtimeProvider == null ? "" : source.runtimeProvider;
		target.isAddon = source.isAddon;
		target.damageMultiplier = source.damageMultiplier;
		target.cursedEnergyMultiplier = source.cursedEnergyMultiplier;
		if (source.moves != null) {
			for (Map.Entry<String, MoveConfigFormat.MoveConfigData> entry : source.moves.entrySet()) {
				target.moves.put(entry.getKey(), toMoveConfig(entry.getValue()));
			}
		}
		return target;
	}

	/**
	 * Converts parsed move data into a mutable {@link MoveConfig}, sanitizing
	 * variant multipliers and cooldowns.
	 */
	private static MoveConfig toMoveConfig(MoveConfigFormat.MoveConfigData source) {
		MoveConfig target = new MoveConfig();
		if (source == null) {
			return target;
		}

		target.name = source.name;
		if (source.supportedVariants != null) {
			target.supportedVariants.addAll(source.supportedVariants);
		}
		if (source.variantMultipliers != null) {
			source.variantMultipliers.forEach((key, value) -> {
				if (value != null) target.variantMultipliers.put(key, sanitizeMultiplier(value));
			});
		}
		target.multiplier = source.multiplier;
		target.chantMultiplier = source.chantMultiplier;
		target.flowMultiplier = source.flowMultiplier;
		target.maxOutputMultiplier = source.maxOutputMultiplier;
		target.supportsChant = source.supportsChant;
		target.supportsFlow = source.supportsFlow;
		target.supportsMaxOutput = source.supportsMaxOutput;
		target.recognizedDamage = source.recognizedDamage;
		target.dealsDamage = source.dealsDamage;
		target.userRenamed = source.userRenamed;
		// Cooldowns are sanitized on load, while cost and base damage are copied as they are and
		// repaired later by normalizeTechniqueDefaults.
		target.cooldownSeconds = sanitizeCost(source.cooldownSeconds);
		target.detectedCooldownSeconds = sanitizeCost(source.detectedCooldownSeconds);
		target.cursedEnergyCost = source.cursedEnergyCost;
		target.baseDamage = source.baseDamage;
		return target;
	}

	/**
	 * Persisted metadata and tuning for one technique.
	 */
	public static final class TechniqueConfig {
		public Map<String, MoveConfig> moves = new LinkedHashMap<>();
		/**
		 * Empty means no runtime provider is recorded.
		 */
		public String runtimeProvider = "";
		public boolean isAddon;
		public double damageMultiplier = 1.0;
		public double cursedEnergyMultiplier = 1.0;
	}

	/**
	 * Per-move tuning and catalog metadata persisted by the store.
	 */
	public static final class MoveConfig {
		/**
		 * The empty default is blank, so shouldReplaceName lets the first real or placeholder name
		 * replace it.
		 */
		public String name = "";
		public double multiplier = 1.0;
		public double chantMultiplier = 1.0;
		public double flowMultiplier = 1.0;
		public double maxOutputMultiplier = 1.0;
		public Set<String> supportedVariants = new LinkedHashSet<>();
		/**
		 * Keyed by "base" or a supported variant name, as accepted by updateVariantMultipliers.
		 */
		public Map<String, Double> variantMultipliers = new LinkedHashMap<>();
		public boolean supportsChant;
		public boolean supportsFlow;
		public boolean supportsMaxOutput;
		public boolean recognizedDamage;
		/**
		 * Whether the move has been seen dealing damage.
		 */
		public boolean dealsDamage;
		/**
		 * Set by updateMoveName and checked by ensureMove, which then keeps the stored name.
		 */
		public boolean userRenamed;
		/**
		 * For the four fields below, -1.0 means unset, matching what the getters return for a
		 * missing entry.
		 */
		public double cooldownSeconds = -1.0;
		public double detectedCooldownSeconds = -1.0;
		public double cursedEnergyCost = -1.0;
		public double baseDamage = -1.0;
	}

	/**
	 * Shape of the JSON document written by save.
	 */
	private static final class RootConfig {
		public Map<String, TechniqueConfig> techniques = new LinkedHashMap<>();
		public double globalCursedEnergyMultiplier = 1.0;
	}

	private enum Variant {
		CHANT, FLOW, MAX_OUTPUT
	}

	/**
	 * Not synchronized itself, but called only from synchronized getters, so it still runs under
	 * the class monitor.
	 */
	private static double getVariantMultiplier(String technique, int abilityId, Variant variant) {
		ensureLoaded();
		TechniqueConfig config = TECHNIQUES.get(technique);
		if (config == null) {
			return 1.0;
		}

		MoveConfig move = config.moves.get(Integer.toString(abilityId));
		if (move == null) {
			return 1.0;
		}

		return switch (variant) {
			case CHANT -> move.chantMultiplier;
			case FLOW -> move.flowMultiplier;
			case MAX_OUTPUT -> move.maxOutputMultiplier;
		};
	}
}
