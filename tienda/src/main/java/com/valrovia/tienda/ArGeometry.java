package com.valrovia.tienda;

final class ArGeometry {
    static float[] position(float x, float y, float z, float cx, float cy, float cz) {
        // Millimetres to metres, swapping the model's Z-up axes to Y-up
        float[] result = {(x - cx) * .001f, (z - cz) * .001f, -(y - cy) * .001f};
        for (float value : result) {
            // NaN or infinite input coordinates reject the whole model.
            if (!Float.isFinite(value)) throw new IllegalArgumentException("Modelo no válido");
        }
        return result;
    }
}
