/*
 * Filters candidate technique and move names read from descriptions, and removes duplicate moves.
 * Every check compares a cleaned text and its condition key against a fixed exclusion set, a
 * 96-character limit and several banned substrings.
 */
package org.test.innatebalance.compat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class InnateCatalog {
    private static final Set<String> EXCLUDED = Set.of("technique", "innate",
            "none", "addon", "supremeinstinct", "unsealedlimitless",
            "cursedinventory", "inventorycurse", "crimsonblood");

    private InnateCatalog() {
    }

    /**
     * Accepts a technique name only if its key is non-empty and not excluded and the cleaned text
     * is at most 96 characters. The text must also have no slash or colon, and the key must
     * contain none of the listed phrases.
     */
    public static boolean isInnateName(String name) {
        String clean = MoveVariants.clean(name);
        String key = MoveVariants.conditionKey(clean);
        return !key.isEmpty() && clean.length() <= 96 && !EXCLUDED.contains(key)
                && !clean.contains("/") && !clean.contains(":")
                && !key.contains("youhavebeen") && !key.contains("blessedby")
                && !key.contains("supremeinstinct");
    }

    /**
     * On top of the published checks, rejects generic names of "ability" followed by digits in any
     * case, such as Ability 12.
     */
    public static boolean isMoveName(String name) {
        return isPublishedMoveName(name) && !MoveVariants.clean(name)
                .matches("(?i)ability\\s*\\d+");
    }

    /**
     * A trailing (hold) marker is stripped before the key is built, so a held variant is judged by
     * its base name.
     */
    public static boolean isPublishedMoveName(String name) {
        String clean = MoveVariants.clean(name);
        String key = MoveVariants.conditionKey(
                clean.replaceAll("(?i)\\s*\\(hold\\)", ""));
        return !key.isEmpty() && clean.length() <= 96 && !EXCLUDED.contains(key)
                && !key.contains("crimsonblood") && !key.contains("cursedinventory")
                && !key.contains("inventorycurse") && !key.contains("youhavebeen")
                && !clean.startsWith("/");
    }

    /**
     * Walks entries in ascending id order and keeps the first id for each name key, ignoring
     * (hold). Slash at id 5 and Slash (Hold) at id 9 leave only id 5. Entries flagged
     * publishedName get the looser published check.
     */
    public static Map<Integer, MoveScanner.MoveInfo> uniqueMoves(
            Map<Integer, MoveScanner.MoveInfo> source) {
        Map<Integer, MoveScanner.MoveInfo> result = new LinkedHashMap<>();
        Set<String> names = new HashSet<>();
        source.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            String name = MoveVariants.clean(entry.getValue().name);
            String key = MoveVariants.conditionKey(name.replaceAll("(?i)\\s*\\(hold\\)", ""));
            if ((entry.getValue().publishedName ? isPublishedMoveName(name) : isMoveName(name))
                    && names.add(key)) {
                result.put(entry.getKey(), entry.getValue());
            }
        });
        return result;
    }
}
