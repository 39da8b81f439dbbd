/*
 * Brings a technique's stored move configs into line with a scanned move catalog and reports
 * whether anything was altered, so the caller knows to save. Catalog keys are integers and config
 * keys are their decimal strings, so catalog key 7 matches config entry "7".
 */
package org.test.innatebalance.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.test.innatebalance.compat.MoveScanner;

final class MoveCatalogReconciler {
    private MoveCatalogReconciler() {}

    static boolean reconcile(MoveConfigStore.TechniqueConfig config,
                             Map<Integer, MoveScanner.MoveInfo> catalog) {
        Set<String> owned = new HashSet<>();
        catalog.keySet().forEach(key -> owned.add(Integer.toString(key)));
        // Drops every configured move whose id is no longer in the catalog; removeIf returning
        // true already marks the result as changed.
        boolean changed = config.moves.keySet().removeIf(key -> !owned.contains(key));

        for (Map.Entry<Integer, MoveScanner.MoveInfo> entry : catalog.entrySet()) {
            String id = Integer.toString(entry.getKey());
            MoveScanner.MoveInfo info = entry.getValue();
            if (!config.moves.containsKey(id)) {
                config.moves.put(id, new MoveConfigStore.MoveConfig());
                changed = true;
            }
            MoveConfigStore.MoveConfig move = config.moves.get(id);
            // The catalog name wins whenever it differs, unless the userRenamed flag is set, so a
            // name the user chose is kept.
            if (!info.name.equals(move.name) && !move.userRenamed) {
                move.name = info.name;
                changed = true;
            }
            if (!move.supportedVariants.equals(info.supportedVariants)) {
                move.supportedVariants.clear();
                move.supportedVariants.addAll(info.supportedVariants);
                changed = true;
            }
            // Changes are detected before the three flags are copied, because a comparison after
            // the assignments would always find them equal.
            if (move.supportsChant != info.supportsChant || move.supportsFlow != info.supportsFlow
                    || move.supportsMaxOutput != info.supportsMaxOutput) {
                changed = true;
            }
            move.supportsChant = info.supportsChant;
            move.supportsFlow = info.supportsFlow;
            move.supportsMaxOutput = info.supportsMaxOutput;
            // recognizedDamage is only ever switched on here; a catalog entry reporting false
            // never clears a flag that is already set.
            if (!move.recognizedDamage && info.recognizedDamage) {
                move.recognizedDamage = true;
                changed = true;
            }
        }
        return changed;
    }
}
