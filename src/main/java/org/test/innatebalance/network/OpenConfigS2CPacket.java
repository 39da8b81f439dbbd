package org.test.innatebalance.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.test.innatebalance.client.ClientOpenHandler;
import org.test.innatebalance.compat.MoveVariants;
import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;

public final class OpenConfigS2CPacket {
    private static final int MAX_TECHNIQUE_COUNT = 256;
    private static final int MAX_MOVE_COUNT = 512;
    private static final int MAX_HISTORY_COUNT = 64;
    private static final int MAX_TECHNIQUE_NAME_LENGTH = 96;
    private static final int MAX_MOVE_NAME_LENGTH = 96;
    private final List<TechniqueData> techniques;
    private final List<RecentMoveData> recentMoves;
    private final double globalCursedEnergyMultiplier;

    public OpenConfigS2CPacket(List<TechniqueData> techniques, List<RecentMoveData> recentMoves,
            double globalCursedEnergyMultiplier) {
        this.techniques = techniques == null ? List.of() : List.copyOf(techniques);
        this.recentMoves = recentMoves == null ? List.of() : List.copyOf(recentMoves);
        this.globalCursedEnergyMultiplier = globalCursedEnergyMultiplier;
    }

    public static void encode(OpenConfigS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.techniques.size());
        for (TechniqueData technique : msg.techniques) {
            buf.m_130070_(technique.name);
            buf.writeBoolean(technique.isAddon);
            buf.writeDouble(technique.damageMultiplier);
            buf.writeDouble(technique.cursedEnergyMultiplier);
            buf.m_130130_(technique.moves.size());
            for (MoveData move : technique.moves) {
                buf.m_130130_(move.abilityId);
                buf.m_130070_(move.name);
                buf.writeDouble(move.baseMultiplier);
                buf.writeDouble(move.chantMultiplier);
                buf.writeDouble(move.flowMultiplier);
                buf.writeDouble(move.maxOutputMultiplier);
                buf.writeBoolean(move.supportsChant);
                buf.writeBoolean(move.supportsFlow);
                buf.writeBoolean(move.supportsMaxOutput);
                buf.writeBoolean(move.recognizedDamage);
                buf.writeBoolean(move.dealsDamage);
                buf.writeDouble(move.cursedEnergyCost);
                buf.writeDouble(move.cooldownSeconds);
                buf.writeDouble(move.detectedCooldownSeconds);
                VariationPayload.write(buf, move.variants);
            }
        }
        buf.m_130130_(msg.recentMoves.size());
        for (RecentMoveData move : msg.recentMoves) {
            buf.m_130070_(move.technique);
            buf.m_130130_(move.abilityId);
            buf.m_130070_(move.moveName);
        }
        buf.writeDouble(msg.globalCursedEnergyMultiplier);
    }

    public static OpenConfigS2CPacket decode(FriendlyByteBuf buf) {
        int techniqueCount = readBoundedCount(buf, MAX_TECHNIQUE_COUNT, "techniqueCount");
        List<TechniqueData> techniques = new ArrayList<>();
        for (int i = 0; i < techniqueCount; i++) {
            String name = buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH);
            boolean isAddon = buf.readBoolean();
            double damageMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
            double cursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
            int moveCount = readBoundedCount(buf, MAX_MOVE_COUNT, "moveCount");
            List<MoveData> moves = new ArrayList<>();
            for (int j = 0; j < moveCount; j++) {
                int abilityId = buf.m_130242_();
                String moveName = buf.m_130136_(MAX_MOVE_NAME_LENGTH);
                double baseMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double chantMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double flowMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                double maxOutputMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
                boolean supportsChant = buf.readBoolean();
                boolean supportsFlow = buf.readBoolean();
                boolean supportsMaxOutput = buf.readBoolean();
                boolean recognizedDamage = buf.readBoolean();
                boolean dealsDamage = buf.readBoolean();
                double cursedEnergyCost = finiteOrDefault(buf.readDouble(), -1.0);
                double cooldownSeconds = finiteOrDefault(buf.readDouble(), -1.0);
                double detectedCooldownSeconds = finiteOrDefault(buf.readDouble(), -1.0);
                moves.add(new MoveData(abilityId, moveName, baseMultiplier, chantMultiplier,
                        flowMultiplier, maxOutputMultiplier, supportsChant, supportsFlow, supportsMaxOutput,
                        recognizedDamage, dealsDamage, cursedEnergyCost, cooldownSeconds, detectedCooldownSeconds,
                        VariationPayload.read(buf)));
            }
            techniques.add(new TechniqueData(name, isAddon, damageMultiplier, cursedEnergyMultiplier, moves));
        }
        int historyCount = readBoundedCount(buf, MAX_HISTORY_COUNT, "historyCount");
        List<RecentMoveData> recentMoves = new ArrayList<>();
        for (int i = 0; i < historyCount; i++) {
            recentMoves.add(new RecentMoveData(
                    buf.m_130136_(MAX_TECHNIQUE_NAME_LENGTH),
                    buf.m_130242_(),
                    buf.m_130136_(MAX_MOVE_NAME_LENGTH)));
        }
        double globalCursedEnergyMultiplier = finiteOrDefault(buf.readDouble(), 1.0);
        return new OpenConfigS2CPacket(techniques, recentMoves, globalCursedEnergyMultiplier);
    }

    public static void handle(OpenConfigS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientOpenHandler.open(msg.techniques, msg.recentMoves, msg.globalCursedEnergyMultiplier)));
        ctx.get().setPacketHandled(true);
    }

    public static OpenConfigS2CPacket fromStore(ServerPlayer player) {
        List<TechniqueData> techniques = new ArrayList<>();

        for (Map.Entry<String, MoveConfigStore.TechniqueConfig> techniqueEntry : MoveConfigStore.snapshot().entrySet()) {
            List<MoveData> moves = new ArrayList<>();
            for (Map.Entry<String, MoveConfigStore.MoveConfig> moveEntry : techniqueEntry.getValue().moves.entrySet()) {
                int abilityId;
                try {
                    abilityId = Integer.parseInt(moveEntry.getKey());
                } catch (NumberFormatException ignored) {
                    continue;
                }

                MoveConfigStore.MoveConfig moveConfig = moveEntry.getValue();
                String moveName = moveConfig.name != null && !moveConfig.name.isBlank() ? moveConfig.name : "Ability " + abilityId;

                moves.add(new MoveData(
                        abilityId,
                        moveName,
                        moveConfig.multiplier,
                        moveConfig.chantMultiplier,
                        moveConfig.flowMultiplier,
                        moveConfig.maxOutputMultiplier,
                        moveConfig.supportsChant,
                        moveConfig.supportsFlow,
                        moveConfig.supportsMaxOutput,
                        moveConfig.recognizedDamage,
                        moveConfig.dealsDamage,
                        moveConfig.cursedEnergyCost,
                        moveConfig.cooldownSeconds,
                        moveConfig.detectedCooldownSeconds,
                        variantValues(moveConfig)));
            }

            techniques.add(new TechniqueData(
                    techniqueEntry.getKey(),
                    techniqueEntry.getValue().isAddon,
                    techniqueEntry.getValue().damageMultiplier,
                    techniqueEntry.getValue().cursedEnergyMultiplier,
                    moves));
        }

        List<RecentMoveData> recentMoves = new ArrayList<>();
        Set<String> recentKeys = new HashSet<>();
        for (AbilityTracker.RecentMoveUsage usage : AbilityTracker.getRecentMoves(player.m_20148_(), 24)) {
            for (TechniqueData technique : techniques) {
                if (!technique.name().equals(usage.technique())) {
                    continue;
                }
                for (MoveData move : technique.moves()) {
                    if (move.abilityId() == usage.abilityId()) {
                        // Each technique/move pair is listed once, most recent first
                        String key = technique.name() + "\u0000" + move.abilityId();
                        if (recentKeys.add(key)) {
                            recentMoves.add(new RecentMoveData(technique.name(), move.abilityId(), move.name()));
                        }
                    }
                }
            }
        }

        return new OpenConfigS2CPacket(techniques, recentMoves, MoveConfigStore.getGlobalCursedEnergyMultiplier());
    }

    public List<TechniqueData> techniques() {
        return techniques;
    }

    public List<RecentMoveData> recentMoves() {
        return recentMoves;
    }

    public double globalCursedEnergyMultiplier() {
        return globalCursedEnergyMultiplier;
    }

    private static int readBoundedCount(FriendlyByteBuf buf, int max, String label) {
        int value = buf.m_130242_();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(label + " out of bounds: " + value);
        }
        return value;
    }

    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    public record TechniqueData(String name, boolean isAddon, double damageMultiplier, double cursedEnergyMultiplier, List<MoveData> moves) {
    }

    static Map<String, Double> variantValues(MoveConfigStore.MoveConfig moveConfig) {
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        result.put("base", moveConfig.variantMultipliers.getOrDefault("base", 1.0));
        for (String variant : moveConfig.supportedVariants) {
            result.put(variant, MoveVariants.multiplier(
                    moveConfig.variantMultipliers,
                    variant,
                    moveConfig.chantMultiplier,
                    moveConfig.flowMultiplier,
                    moveConfig.maxOutputMultiplier));
        }
        return result;
    }
    public record MoveData(int abilityId, String name, double baseMultiplier,
            double chantMultiplier, double flowMultiplier, double maxOutputMultiplier,
            boolean supportsChant, boolean supportsFlow, boolean supportsMaxOutput,
            boolean recognizedDamage, boolean dealsDamage, double cursedEnergyCost,
            double cooldownSeconds, double detectedCooldownSeconds, Map<String, Double> variants) {
        public MoveData {
            LinkedHashMap<String, Double> all = new LinkedHashMap<>();
            all.put("base", 1.0);
            all.putAll(variants);
            variants = Collections.unmodifiableMap(all);
        }

        public MoveData(int abilityId, String name, double base, double chant, double flow, double max,
                boolean supportsChant, boolean supportsFlow, boolean supportsMaxOutput, boolean recognizedDamage, boolean dealsDamage,
                double cost, Map<String, Double> variants) {
            this(abilityId, name, base, chant, flow, max, supportsChant, supportsFlow, supportsMaxOutput, recognizedDamage, dealsDamage, cost, -1.0, -1.0, variants);
        }

        public MoveData(int abilityId, String name, double base, double chant, double flow, double max,
                boolean supportsChant, boolean supportsFlow, boolean supportsMaxOutput, boolean recognizedDamage, boolean dealsDamage, double cost) {
            this(abilityId, name, base, chant, flow, max, supportsChant, supportsFlow, supportsMaxOutput, recognizedDamage,
                    dealsDamage, cost, -1.0, -1.0, Map.of());
        }
    }

    public record RecentMoveData(String technique, int abilityId, String moveName) {
    }
}
