/*
 * Validates and decodes a binary mesh made of a 4-byte tag, a little-endian triangle count, then
 * 18 floats per triangle. It returns those floats in order. Any mismatch throws
 * IllegalArgumentException instead of returning partial data.
 */
package com.valrovia.tienda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ModelMesh {
    /**
     * 8 header bytes plus 72 bytes (18 floats) for each of at most 40000 triangles.
     */
    public static final int MAX_BYTES = 8 + 40000 * 72;

    public static float[] decode(byte[] data) {
        if (data.length < 80 || data.length > MAX_BYTES) throw new IllegalArgumentException("Mesh size");
        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (input.get() != 'O' || input.get() != 'L' || input.get() != '3' || input.get() != 'D') {
            throw new IllegalArgumentException("Mesh format");
        }
        int triangles = input.getInt();
        // The length must match the count exactly; 2 triangles need 8 + 144 = 152 bytes.
        if (triangles < 1 || triangles > 40000 || data.length != 8 + triangles * 72) {
            throw new IllegalArgumentException("Mesh count");
        }
        float[] mesh = new float[triangles * 18];
        for (int index = 0; index < mesh.length; index++) {
            float value = input.getFloat();
            if (Float.isNaN(value) || Float.isInfinite(value) || Math.abs(value) > 1.001f) {
                throw new IllegalArgumentException("Mesh coordinate");
            }
            mesh[index] = value;
        }
        return mesh;
    }
}
