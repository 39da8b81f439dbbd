/*
 * Encodes a string-to-double map into a FriendlyByteBuf and decodes it back, writing a count and
 * then each key followed by its double. read rejects counts outside 0–64, negative or non-finite
 * values and repeated keys, and returns an unmodifiable map in wire order.
 */
package org.test.innatebalance.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

final class VariationPayload {

    private VariationPayload() {}

    // At most 64 entries; keys are limited to 96 characters.
    static void write(FriendlyByteBuf buf, Map<String, Double> values) {
        // Checked before anything is written, so an oversized map leaves the buffer unchanged.
        if (values.size() > 64) {
            throw new IllegalArgumentException("Too many variations");
        }
        buf.m_130130_(values.size());
        values.forEach((key, value) -> {
            buf.m_130072_(key, 96);
            buf.writeDouble(value);
        });
    }

    static Map<String, Double> read(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Invalid variation count");
        }
        Map<String, Double> result = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = buf.m_130136_(96);
            double value = buf.readDouble();
            // NaN and infinities fail isFinite; 0.0 passes.
            if (!Double.isFinite(value) || value < 0.0) {
                throw new IllegalArgumentException("Invalid variation value");
            }
            // put returns the previous value, so non-null means this key already appeared in the
            // payload.
            if (result.put(key, value) != null) {
                throw new IllegalArgumentException("Duplicate variation");
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
