/*
 * Lists the shared move categories with their menu keys and inclusive id ranges, plus INNATE for
 * technique-specific moves. It also resolves which catalog key owns a given technique and id.
 */
package org.test.innatebalance.compat;

import java.util.Map;

public enum MoveCategory {
    INNATE("Innate", "Innate", 0, 0),
    /**
     * The last two arguments bound the inclusive id range. INNATE's 0 to 0 range is never
     * consulted, because containsId excludes INNATE.
     */
    MELEE("Melee", "Melee", 8, 13),
    WEAPON("Weapon", "Weapon", 20, 25),
    CE("Cursed Energy", "CE", 14, 19);

    private final String label;
    private final String menu;
    private final int first;
    private final int last;

    MoveCategory(String label, String menu, int first, int last) {
        this.label = label;
        this.menu = menu;
        this.first = first;
        this.last = last;
    }

    public String label() {
        return label;
    }

    public String menu() {
        return menu;
    }

    /**
     * The catalog key is the menu string, so shared moves are stored under Melee, Weapon or CE.
     */
    public String key() {
        return menu;
    }

    public boolean containsId(int id) {
        return this != INNATE && id >= first && id <= last;
    }

    /**
     * Returns the category whose key equals owner exactly, case-sensitively, and INNATE for
     * anything else, including "Innate".
     */
    public static MoveCategory forOwner(String owner) {
        for (MoveCategory category : values()) {
            if (category != INNATE && category.key().equals(owner)) {
                return category;
            }
        }
        return INNATE;
    }

    /**
     * Only names whose condition key is heavenlyrestriction are rewritten, so differently spelled
     * inputs share one catalog key; other names are returned unchanged.
     */
    public static String canonicalTechnique(String value) {
        return MoveVariants.conditionKey(value).equals("heavenlyrestriction")
                ? "Heavenly Restriction" : value;
    }

    /**
     * Looks in the technique's own map first, then the shared category maps in declaration order.
     * Last come keys with the same condition key that hold the id; if two such keys match, "" is
     * returned instead of choosing one.
     */
    public static String resolveOwner(
            Map<String, ? extends Map<Integer, ?>> catalog, String technique, int id) {
        technique = canonicalTechnique(technique);
        Map<Integer, ?> own = catalog.get(technique);
        if (own != null && own.containsKey(id)) return technique;
        for (MoveCategory category : values()) {
            Map<Integer, ?> shared = catalog.get(category.key());
            if (category != INNATE && shared != null && shared.containsKey(id)) {
                return category.key();
            }
        }
        String normalized = MoveVariants.conditionKey(technique);
        String found = "";
        for (Map.Entry<String, ? extends Map<Integer, ?>> entry : catalog.entrySet()) {
            if (MoveVariants.conditionKey(entry.getKey()).equals(normalized)
                    && entry.getValue().containsKey(id)) {
                if (!found.isEmpty()) return "";
                found = entry.getKey();
            }
        }
        return found;
    }
}
