/*
 * Carries an editor's multiplier changes from client to server and applies them to
 * MoveConfigStore. encode and decode share one field order: technique name, per-move entries,
 * per-technique damage multipliers, per-technique cursed-energy multipliers, then the global
 * multiplier. decode caps every count and string, and handle, queued as work, checks the sender,
 * sanitizes names, replaces non-finite numbers with defaults and writes only to owned moves and
 * scanned techniques. It saves once at the end.
 */
package org.test.innatebalance.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.innatebalance.compat.TechniqueScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class UpdateMultiplierC2SPacket {
    private static final int MAX_TECHNIQUE_NAME_LENGTH = 96;
    private static final int MAX_MOVE_NAME_LENGTH = 96;
    private static final int MAX_ENTRY_COUNT = 512;
    private static final int MAX_TECHNIQUE_DAMAGE_COUNT = 256;
    private static final int MAX_TECHNIQUE_ENERGY_COUNT = 256;
    private static final int MAX_ABILITY_ID = 65535;

    private final String technique;
    private final List<Entry> entries;
    private final List<TechniqueDamageEntry> techniqueDamageEntries;
    private final List<TechniqueEnergyEntry> techniqueEnergyEntries;
    private final double globalCursedEnergyMultiplier;

    /**
     * Null lists become empty and others are copied with List.copyOf, so later changes to the
     * caller's lists do not reach the packet; a null element makes List.copyOf throw.
     */
    public UpdateMultiplierC2SPacket(String technique, List<Entry> entries,
            List<TechniqueDamageEntry> techniqueDamageEntries,
            List<TechniqueEnergyEntry> techniqueEnergyEntries,
            double globalCursedEnergyMultiplier) {
        this.technique = technique;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        this.techniqueDamageEntries = techniqueDamageEntries == null ? List.of() : List.copyOf(techniqueDamageEntries);
        this.techniqueEnergyEntries = techniqueEnergyEntries == null ? List.of() : List.copyOf(techniqueEnergyEntries);
        this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
    }

    /**
     * Writes fields in exactly the order decode reads them; changing one side alone shifts every
     * later field. Each count comes before its items, so an empty list costs only its count.
     */
    public static void encode(UpdateMultiplierC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.technique);
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.m_130130_(entry.abilityId);
            buf.m_130070_(entry.name);
            buf.writeDouble(entry.baseMultiplier);
            buf.writeDouble(entry.chantMultiplier);
            buf.writeDouble(entry.flowMultiplier);
            buf.writeDouble(entry.maxOutputMultiplier);
            buf.writeDouble(entry.cursedEnergyCost);
            buf.writeDouble(entry.cooldownSeconds);
            VariationPayload.write(buf, entry.variants);
        }
        buf.m_130130_(msg.techniqueDamageEntries.size());
        for (TechniqueDamageEntry entry : msg.techniqueDamageEntries) {
            buf.m_130070_(entry.technique);
            buf.writeDouble(entry.multiplier);
        }
        buf.m_130130_(msg.techniqueEnergyEntries.size());
        for (TechniqueEnergyEntry entry : msg.techniqueEnergyEntries) {
            buf.m_130070_(entry.technique);
            buf.writeDouble(entry.multiplier);
        }
        buf.writeDouble(msg.globalCursedEnergyMultiplier);
    }

    /**
     * A count outside 0..max makes readBoundedCount throw, failing the whole packet, and each
     * string is read with a 96-character cap.
     */
    public static UpdateMultiplierC2SPacket decode(FriendlyByteBuf buf) {
        String technique = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
        int count = readBoundedCount(buf, MAX_ENTRY_COUNT, "entryCount");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int abilityId = buf.m_130242_();
            String name = buf.m_130136_(MAX_MOVE_NAME_LENGTH);
            // These values stay raw here; handle swaps any non-finite one for its default before
            // storing.
            double baseMultiplier = buf.readDouble();
            double chantMultiplier = buf.readDouble();
            double flowMultiplier = buf.readDouble();
            double maxOutputMultiplier = buf.readDouble();
            double cursedEnergyCost = buf.readDouble();
            // Cooldown alone is cleaned at decode, so NaN or Infinity arrives in handle as -1.0
            // and passes its second check unchanged.
            double cooldownSeconds = finiteOrDefault(buf.readDouble(), -1.0);
            entries.add(new Entry(abilityId, name, baseMultiplier, chantMultiplier,
                    flowMultiplier, maxOutputMultiplier, cursedEnergyCost, cooldownSeconds, VariationPayload.read(buf)));
        }
        int techniqueDamageCount = readBoundedCount(buf, MAX_TECHNIQUE_DAMAGE_COUNT, "techniqueDamageCount");
        List<TechniqueDamageEntry> techniqueDamageEntries = new ArrayList<>();
        for (int i = 0; i < techniqueDamageCount; i++) {
            String techniqueName = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            double multiplier = buf.readDouble();
            techniqueDamageEntries.add(new TechniqueDamageEntry(techniqueName, multiplier));
        }
        int techniqueEnergyCount = readBoundedCount(buf, MAX_TECHNIQUE_ENERGY_COUNT, "techniqueEnergyCount");
        List<TechniqueEnergyEntry> techniqueEnergyEntries = new ArrayList<>();
        for (int i = 0; i < techniqueEnergyCount; i++) {
            String techniqueName = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            double multiplier = buf.readDouble();
            techniqueEnergyEntries.add(new TechniqueEnergyEntry(techniqueName, multiplier));
        }
        // NaN leaves the global multiplier unchanged
        double globalCursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), Double.NaN);
        return new UpdateMultiplierC2SPacket(technique, entries, techniqueDamageEntries, techniqueEnergyEntries,
                globalCursedEnergyMultiplier);
    }

    /**
     * The body is queued with enqueueWork, while setPacketHandled(true) is called at once, outside
     * the queued work.
     */
    public static void handle(UpdateMultiplierC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender, or when m_20310_(2) is false, nothing in the packet is applied.
            if (player == null || !player.m_20310_(2))
                return;
            // Sanitized once for all entries; a technique of "   " trims to "" and then every move
            // entry is skipped.
            String technique = sanitizeIdentifier(msg.technique, MAX_TECHNIQUE_NAME_LENGTH);
            for (Entry entry : msg.entries) {
                // An entry applies only if the technique is non-blank, the id is in 1..65535 and
                // isOwnedMove accepts the pair; ids 0 and 70000 are both skipped.
                if (!technique.isBlank() && isAbilityIdValid(entry.abilityId)
                        && MoveConfigStore.isOwnedMove(technique, entry.abilityId)) {
                    // Non-finite multipliers become 1.0 and a non-finite cost becomes -1.0; e.g.
                    // base NaN is stored as 1.0.
                    MoveConfigStore.updateMoveMultipliers(technique, entry.abilityId,
                            finiteOrDefault(entry.baseMultiplier, 1.0), finiteOrDefault(entry.chantMultiplier, 1.0),
                            finiteOrDefault(entry.flowMultiplier, 1.0), finiteOrDefault(entry.maxOutputMultiplier, 1.0));
                    MoveConfigStore.updateVariantMultipliers(technique, entry.abilityId, entry.variants);
                    MoveConfigStore.updateMoveCursedEnergyCost(technique, entry.abilityId,
                            finiteOrDefault(entry.cursedEnergyCost, -1.0));
                    MoveConfigStore.updateMoveCooldown(technique, entry.abilityId,
                            finiteOrDefault(entry.cooldownSeconds, -1.0));
                }
            }
            for (TechniqueDamageEntry entry : msg.techniqueDamageEntries) {
                String techniqueName = sanitizeIdentifier(entry.technique, MAX_TECHNIQUE_NAME_LENGTH);
                // scanTechniques is called again for every entry; names it does not contain are
                // skipped, and a non-finite multiplier becomes 1.0.
                if (TechniqueScanner.scanTechniques().contains(techniqueName)) {
                    MoveConfigStore.updateTechniqueDamageMultiplier(techniqueName, finiteOrDefault(entry.multiplier, 1.0));
                }
            }
            for (TechniqueEnergyEntry entry : msg.techniqueEnergyEntries) {
                String techniqueName = sanitizeIdentifier(entry.technique, MAX_TECHNIQUE_NAME_LENGTH);
                if (TechniqueScanner.scanTechniques().contains(techniqueName)) {
                    MoveConfigStore.updateTechniqueCursedEnergyMultiplier(techniqueName, finiteOrDefault(entry.multiplier, 1.0));
                }
            }
            // decode turns any non-finite value into NaN, so a client sending Infinity also leaves
            // the global multiplier untouched.
            if (!Double.isNaN(msg.globalCursedEnergyMultiplier)) {
                MoveConfigStore.updateGlobalCursedEnergyMultiplier(msg.globalCursedEnergyMultiplier);
            }
            // Runs once after all updates, including when every entry was skipped.
            MoveConfigStore.saveIfDirty(true);
        });
        ctx.get().setPacketHandled(true);
    }

    public String technique() {
        return technique;
    }

    public List<Entry> entries() {
        return entries;
    }

    public List<TechniqueEnergyEntry> techniqueEnergyEntries() {
        return techniqueEnergyEntries;
    }

    public List<TechniqueDamageEntry> techniqueDamageEntries() {
        return techniqueDamageEntries;
    }

    public double globalCursedEnergyMultiplier() {
        return globalCursedEnergyMultiplier;
    }

    /**
     * Rejects negatives and anything above max; 600 with max 512 throws "entryCount out of bounds:
     * 600".
     */
    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        int value = buf.m_130242_();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(label + " out of bounds: " + value);
        }
        return value;
    }

    /**
     * NaN and both infinities give the fallback; (Infinity, 1.0) returns 1.0, while 2.5 stays 2.5.
     */
    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static boolean isAbilityIdValid(int abilityId) {
        return abilityId > 0 && abilityId <= MAX_ABILITY_ID;
    }

    /**
     * Null or whitespace-only input gives "", otherwise the trimmed text cut to maxLength; "
     * Limitless " becomes "Limitless".
     */
    private static String sanitizeIdentifier(String value, int maxLength) {
        if (value == null)
            return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty())
            return "";
        if (trimmed.length() <= maxLength)
            return trimmed;
        return trimmed.substring(0, maxLength);
    }

    public record Entry(int abilityId, String name, double baseMultiplier,
            double chantMultiplier, double flowMultiplier, double maxOutputMultiplier,
            double cursedEnergyCost, double cooldownSeconds, Map<String, Double> variants) {
        /**
         * Map.copyOf makes variants unmodifiable and throws on a null map or null keys or values.
         */
        public Entry {
            variants = Map.copyOf(variants);
        }

        /**
         * Shorter forms fill cooldown with -1.0 and, when omitted, variants with an empty map.
         */
        public Entry(int abilityId, String name, double base, double chant, double flow, double max, double cost,
                Map<String, Double> variants) {
            this(abilityId, name, base, chant, flow, max, cost, -1.0, variants);
        }

        public Entry(int abilityId, String name, double base, double chant, double flow, double max, double cost) {
            this(abilityId, name, base, chant, flow, max, cost, -1.0, Map.of());
        }
    }

    /**
     * Same shape as TechniqueEnergyEntry, but handle sends these to
     * updateTechniqueDamageMultiplier.
     */
    public record TechniqueDamageEntry(String technique, double multiplier) {
    }

    public record TechniqueEnergyEntry(String technique, double multiplier) {
    }
}
