/*
 * Reads the move-balancing JSON in either of two layouts and normalizes it into plain data
 * objects. parseRootElement picks the layout and lets Gson fill the data classes. It then runs
 * migrateVariants so every move has non-null variant collections, and returns a ParsedRoot holding
 * the technique map and the global multiplier. The sanitize helpers clamp numbers read from the
 * file: multipliers fall back to a neutral 1.0, and costs fall back to the -1.0 that the data
 * classes use as their default.
 */
package org.test.innatebalance.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class MoveConfigFormat {
    /**
     * Shape of the legacy layout: the whole document is a map from technique key to its data, with
     * no global settings.
     */
    private static final Type LEGACY_ROOT_TYPE =
            new TypeToken<LinkedHashMap<String, TechniqueConfigData>>() {}.getType();

    private MoveConfigFormat() {}

    static ParsedRoot parseRootElement(JsonElement rootElement, Gson gson) {
        // A JSON object carrying a "techniques" key is the newer layout; anything else, including
        // a legacy map whose techniques are top-level keys, takes the legacy path.
        if (isNewRootFormat(rootElement)) {
            RootConfigData root = gson.fromJson(rootElement, RootConfigData.class);
            Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
            // Gson writes an explicit JSON null over the field initializer, so techniques can be
            // null even though it defaults to an empty map.
            if (root != null && root.techniques != null) {
                techniques.putAll(root.techniques);
            }
            // A corrupt global value is repaired here: -2 becomes 0.0, and NaN becomes 1.0.
            double global = sanitizeMultiplier(root == null ? 1.0D : root.globalCursedEnergyMultiplier);
            migrateVariants(techniques);
            return new ParsedRoot(techniques, global);
        }

        Map<String, TechniqueConfigData> legacy = gson.fromJson(rootElement, LEGACY_ROOT_TYPE);
        Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
        if (legacy != null) {
            techniques.putAll(legacy);
        }
        migrateVariants(techniques);
        // The legacy layout has no global multiplier, so the neutral 1.0 is used.
        return new ParsedRoot(techniques, 1.0D);
    }

    /**
     * Mutates the parsed move objects in place. Moves that already list variants are left alone,
     * so running this again over migrated data changes nothing beyond filling null collections.
     */
    private static void migrateVariants(Map<String, TechniqueConfigData> techniques) {
        for (TechniqueConfigData technique : techniques.values()) {
            if (technique == null || technique.moves == null) {
                continue;
            }
            for (MoveConfigData move : technique.moves.values()) {
                if (move == null) {
                    continue;
                }
                if (move.variantMultipliers == null) {
                    move.variantMultipliers = new LinkedHashMap<>();
                }
                if (move.supportedVariants == null) {
                    move.supportedVariants = new LinkedHashSet<>();
                }
                if (!move.supportedVariants.isEmpty()) {
                    continue;
                }
                // A variant counts as supported if its old flag is set or its old multiplier was
                // moved off 1.0; for example, supportsFlow false with flowMultiplier 1.3 still
                // adds "flow".
                if (move.supportsChant || move.chantMultiplier != 1.0D) {
                    move.supportedVariants.add("chant");
                }
                if (move.supportsFlow || move.flowMultiplier != 1.0D) {
                    move.supportedVariants.add("flow");
                }
                if (move.supportsMaxOutput || move.maxOutputMultiplier != 1.0D) {
                    move.supportedVariants.add("maximum");
                }
                // The combined variant is added only when both of its parts were derived in this
                // pass.
                if (move.supportedVariants.contains("chant") && move.supportedVariants.contains("flow")) {
                    move.supportedVariants.add("chant+flow");
                }
            }
        }
    }

    /**
     * Non-finite input becomes 1.0 and negatives clamp to zero, so 2.5 stays 2.5 while -0.5
     * becomes 0.0.
     */
    static double sanitizeMultiplier(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0D;
        }
        return Math.max(0.0D, value);
    }

    /**
     * Any non-finite or negative cost collapses to -1.0, the value the cost fields start at; zero
     * is kept as a real cost.
     */
    static double sanitizeCost(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return -1.0D;
        }
        return value < 0.0D ? -1.0D : value;
    }

    private static boolean isNewRootFormat(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return false;
        }
        JsonObject object = element.getAsJsonObject();
        return object.has("techniques");
    }

    /**
     * Holds the parse result; techniques() returns the live map built in parseRootElement, not a
     * copy.
     */
    static final class ParsedRoot {
        private final Map<String, TechniqueConfigData> techniques;
        private final double globalCursedEnergyMultiplier;

        ParsedRoot(Map<String, TechniqueConfigData> techniques, double globalCursedEnergyMultiplier) {
            this.techniques = techniques;
            this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
        }

        Map<String, TechniqueConfigData> techniques() {
            return techniques;
        }

        double globalCursedEnergyMultiplier() {
            return globalCursedEnergyMultiplier;
        }
    }

    private static final class RootConfigData {
        public Map<String, TechniqueConfigData> techniques = new LinkedHashMap<>();
        public double globalCursedEnergyMultiplier = 1.0D;
    }

    static final class TechniqueConfigData {
        public Map<String, MoveConfigData> moves = new LinkedHashMap<>();
        public String runtimeProvider = "";
        public boolean isAddon;
        public double damageMultiplier = 1.0D;
        public double cursedEnergyMultiplier = 1.0D;
    }

    /**
     * Gson fills these public fields by name, so keys missing from the file keep the initializer
     * defaults, such as -1.0 for the cooldown, cost and damage fields.
     */
    static final class MoveConfigData {
        public String name = "";
        public double multiplier = 1.0D;
        public double chantMultiplier = 1.0D;
        public double flowMultiplier = 1.0D;
        public double maxOutputMultiplier = 1.0D;
        public Set<String> supportedVariants = new LinkedHashSet<>();
        public Map<String, Double> variantMultipliers = new LinkedHashMap<>();
        public boolean supportsChant;
        public boolean supportsFlow;
        public boolean supportsMaxOutput;
        public boolean recognizedDamage;
        public boolean dealsDamage;
        public boolean userRenamed;
        public double cooldownSeconds = -1.0D;
        public double detectedCooldownSeconds = -1.0D;
        public double cursedEnergyCost = -1.0D;
        public double baseDamage = -1.0D;
    }
}
