/*
 * Turns lore and menu text into canonical variant keys, which are lowercase tokens joined by "+"
 * in a fixed order, then uses them to choose and weight the variant a player is using. clean and
 * key normalize text; discover and combinations fill a move's key set; active turns the player's
 * state into tokens; select picks the longest supported key whose tokens are all active; and
 * multiplier turns that key into a factor. Extra condition tokens come from a shared set seeded
 * with sprint and airborne and grown by registerCondition during jar scans. A key computed before
 * a registration can therefore lack a token that a later call would add.
 */
package org.test.innatebalance.compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Parses, combines and selects move variant keys. */
public final class MoveVariants {
    public static final String BASE = "base";
    private static final Set<String> CONDITIONS = ConcurrentHashMap.newKeySet();
    static { CONDITIONS.addAll(Set.of("sprint", "airborne")); }
    private MoveVariants() {}

    /**
     * Cleans, lowercases and drops every character outside a-z and 0-9, so "Max Output!" becomes
     * "maxoutput". This lets names that differ only in case, spacing or punctuation compare equal.
     */
    public static String conditionKey(String label) {
        return clean(label).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static void registerCondition(String fieldName) {
        CONDITIONS.add(conditionKey(fieldName));
    }

    /** Strips Minecraft formatting codes and the text hidden by the obfuscated format. */
    public static String clean(String text) {
        // A null input yields "".
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        boolean obfuscated = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u00c2' && i + 1 < text.length() && text.charAt(i + 1) == '\u00a7') continue;
            // A section sign consumes the next character as a format code. k starts hiding text, a
            // colour code or r stops hiding, and other codes leave the state as it is. So "§aFire
            // §kxx§r Ball" gives "Fire  Ball". A section sign in the last position is kept as
            // plain text.
            if (ch == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'k') obfuscated = true;
                else if ("0123456789abcdefr".indexOf(code) >= 0) obfuscated = false;
            } else if (!obfuscated) out.append(ch == '\u00a0' ? ' ' : ch);
        }
        return out.toString().trim();
    }

    /** Maximum Output and max output are one canonical token; Shift becomes crouch. */
    public static String key(String text) {
        // The replacements run in this order so every spelling of maximum output collapses to
        // "maximum", and sneak and sprint forms collapse to "crouch" and "sprint", before tokens
        // are matched.
        String label = clean(text).toLowerCase(Locale.ROOT)
            .replace("chant mastery", "maximum").replace("maximum output", "maximum")
            .replace("maximumoutput", "maximum").replace("max output", "maximum")
            .replace("sprinting", "sprint")
            .replace("sneaking", "crouch").replace("sneak", "crouch").replace("crouching", "crouch");
        label = label.replaceAll("\\bshift\\b", "crouch");
        List<String> tokens = new ArrayList<>();
        // Built-in tokens come out in this fixed order whatever the text order. "Maximum Output +
        // Chant" and "chant and max output" both give "chant+maximum".
        for (String required : List.of("chant", "flow", "maximum", "crouch", "hold"))
            if (label.matches(".*\\b" + required + "\\b.*")) tokens.add(required);
        // Registered conditions are appended after the built-ins, one per segment split on "&",
        // "+" or "and", with text in parentheses removed. "Sprinting & Flow" gives "flow+sprint",
        // and text that matches nothing gives "".
        for (String extra : label.split("[&+]|\\band\\b")) {
            String bare = conditionKey(extra.replaceAll("\\([^)]*\\)", ""));
            if (CONDITIONS.contains(bare) && !Set.of("chant", "flow", "maximumoutput").contains(bare)
                && !tokens.contains(bare)) tokens.add(bare);
        }
        return String.join("+", tokens);
    }

    public static String label(String key) {
        // Reverses key for display, moving maximum to the front and capitalizing each token:
        // "chant+maximum" becomes "Maximum + Chant".
        List<String> tokens = new ArrayList<>(Arrays.asList(key.split("\\+")));
        if (tokens.remove("maximum")) tokens.add(0, "maximum");
        return tokens.stream()
            .map(token -> token.isEmpty() ? token : Character.toUpperCase(token.charAt(0)) + token.substring(1))
            .collect(Collectors.joining(" + "));
    }

    /** Reads only the leading condition, never descriptive sentence words after the colon. */
    public static void discover(Set<String> variants, String loreLine) {
        String clean = clean(loreLine);
        int colon = clean.indexOf(':');
        // No colon, or a colon at the start, means there is no condition label to read.
        if (colon < 1) return;
        String condition = clean.substring(0, colon);
        // Alternatives are split on a whole-word "or" or a slash. When there are several, a
        // maximum anywhere in the label is applied to each one, so "Chant or Flow with Max Output:
        // ..." adds "chant+maximum" and "flow+maximum".
        String[] alternatives = condition.split("(?i)\\s+or\\s+|/");
        if (alternatives.length > 1) {
            boolean qualified = key(condition).contains("maximum");
            for (String choice : alternatives) {
                String inherited = key(choice + (qualified ? " Maximum" : ""));
                if (!inherited.isEmpty()) variants.add(inherited);
            }
            return;
        }
        String key = key(condition);
        if (!key.isEmpty()) variants.add(key);
    }

    /** Adds each maximum variant combined with every declared non-maximum chant or flow variant. */
    public static void combinations(Set<String> keys) {
        // Loops over a snapshot, so keys added here are not combined again in the same call.
        // {"maximum", "chant", "flow"} gains "chant+maximum" and "flow+maximum", while a key such
        // as "crouch" alone is not paired.
        List<String> base = new ArrayList<>(keys);
        for (String maximum : base) {
            if (!Arrays.asList(maximum.split("\\+")).contains("maximum")) continue;
            for (String down : base) {
                List<String> states = Arrays.asList(down.split("\\+"));
                if (!states.contains("maximum") && (states.contains("chant") || states.contains("flow")))
                    keys.add(key(maximum + " + " + down));
            }
        }
    }

    public static Set<String> active(Object playerVariables, boolean crouching, boolean heldLeftClick) {
        // Maximum is active when either MaximumOutput or MaximumOutputEnabled is true; the two
        // input flags map to "crouch" and "hold".
        Set<String> active = new LinkedHashSet<>();
        if (CursedFateBridge.getBooleanField(playerVariables, "Chant")) active.add("chant");
        if (CursedFateBridge.getBooleanField(playerVariables, "Flow")) active.add("flow");
        if (CursedFateBridge.getBooleanField(playerVariables, "MaximumOutput")
            || CursedFateBridge.getBooleanField(playerVariables, "MaximumOutputEnabled")) active.add("maximum");
        if (crouching) active.add("crouch");
        if (heldLeftClick) active.add("hold");
        return active;
    }

    /** Chooses the most specific Cursed Fate branch whose exact conditions are all true. */
    public static String select(Collection<String> supported, Set<String> active) {
        String best = "";
        int rank = 0;
        // Sorted iteration plus the strict greater-than means a tie in token count goes to the
        // alphabetically first key. Supported {"chant", "flow", "chant+flow"} with active
        // {"chant", "flow", "crouch"} gives "chant+flow". The result is "" when no key is fully
        // active.
        for (String key : new TreeSet<>(supported)) {
            List<String> required = Arrays.asList(key.split("\\+"));
            if (required.size() > rank && active.containsAll(required)) { best = key; rank = required.size(); }
        }
        return best;
    }

    public static double multiplier(Map<String, Double> overrides, String activeKey,
                                    double chant, double flow, double maximum) {
        // An empty key is looked up as "base", and an override must match the key exactly.
        // Otherwise the factors for the present tokens are multiplied: "chant+maximum" with chant
        // 1.2 and maximum 1.5 gives 1.8, and "base" or "crouch" gives 1.0.
        String key = activeKey.isEmpty() ? BASE : activeKey;
        if (overrides.containsKey(key)) return overrides.get(key);
        List<String> tokens = Arrays.asList(key.split("\\+"));
        return (tokens.contains("chant") ? chant : 1.0) * (tokens.contains("flow") ? flow : 1.0)
            * (tokens.contains("maximum") ? maximum : 1.0);
    }
}
