/*
 * Converts, builds and checks triangle meshes held as flat float arrays. decode and encode move a
 * mesh to and from Base64 of little-endian float32, stl reads binary or ASCII STL and writes
 * binary STL, transform places a mesh by scale, rotation and translation, and primitive generates
 * the editor's stock shapes. Every path that returns or writes a mesh except primitive passes
 * through check, so those results hold whole triangles, at most MAX_TRIANGLES of them, with finite
 * coordinates. All members are static and keep no state between calls.
 */
package com.valrovia.tienda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Triangle geometry shared by the preview, the AR view and the editor: positions are flat arrays
 * of x, y, z floats in millimetres, three vertices a triangle.
 */
final class NativeGeometry {
    /** 200000 triangles, the same bound as the preview and the AR view. */
    private static final int MAX_TRIANGLES = 200_000;
    /**
     * Fixed 80-byte header: the ASCII text padded with zero bytes by copyOf; stl(byte[]) starts
     * reading at offset 80, so a header's content is never checked on input.
     */
    private static final byte[] STL_HEADER = Arrays.copyOf("Olimpo STL".getBytes(StandardCharsets.US_ASCII), 80);

    private NativeGeometry() {}

    /** Base64 of little-endian float32 x, y, z: whole, finite triangles within the bound. */
    static float[] decode(String value) {
        byte[] bytes;
        // A null or blank value becomes no bytes and fails the whole-triangle test below;
        // surrounding whitespace is trimmed, and malformed Base64 is reported with the app's own
        // format message instead of the decoder's.
        try { bytes = Base64.getDecoder().decode(value == null ? "" : value.trim()); }
        catch (IllegalArgumentException error) { throw new IllegalArgumentException("La geometría no tiene un formato válido."); }
        // Each triangle is 9 floats of 4 bytes, 36 bytes, so the bound is 7,200,000 bytes; this
        // test comes first, so an oversized input gets the size message even when it is also
        // ragged.
        if (bytes.length > MAX_TRIANGLES * 36) throw new IllegalArgumentException("La geometría es demasiado grande para el móvil.");
        // Example: 72 bytes are two triangles, 18 floats; 40 bytes leave 4 over and are refused.
        if (bytes.length == 0 || bytes.length % 36 != 0) throw new IllegalArgumentException("La geometría no contiene triángulos completos.");
        float[] positions = new float[bytes.length / 4];
        // Reads in the same little-endian order encode writes, so the two round-trip; check then
        // refuses NaN and infinite values.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(positions);
        return check(positions);
    }

    static String encode(float[] positions) {
        // Validates before encoding, so an empty, ragged, oversized or non-finite array throws
        // instead of producing text.
        check(positions);
        ByteBuffer bytes = ByteBuffer.allocate(positions.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(positions);
        return Base64.getEncoder().encodeToString(bytes.array());
    }

    /**
     * Returns its argument so callers can return it directly; null, empty and lengths that are not
     * a multiple of 9 all give the incomplete-triangle message, e.g. 18 floats pass and 12 fail.
     */
    private static float[] check(float[] positions) {
        if (positions == null || positions.length == 0 || positions.length % 9 != 0)
            throw new IllegalArgumentException("La geometría no contiene triángulos completos.");
        if (positions.length / 9 > MAX_TRIANGLES) throw new IllegalArgumentException("La geometría es demasiado grande para el móvil.");
        // Float.isFinite rejects both NaN and the infinities.
        for (float value : positions)
            if (!Float.isFinite(value)) throw new IllegalArgumentException("La geometría contiene coordenadas no válidas.");
        return positions;
    }

    /** Unit normal of the triangle at offset, by the right-hand rule; a degenerate one faces +Z. */
    static float[] normal(float[] p, int offset) {
        // Two edges from the first corner, v1 - v0 and v2 - v0; their cross product follows the
        // corner order, so reversing the winding flips the normal.
        float ax = p[offset + 3] - p[offset], ay = p[offset + 4] - p[offset + 1], az = p[offset + 5] - p[offset + 2];
        float bx = p[offset + 6] - p[offset], by = p[offset + 7] - p[offset + 1], bz = p[offset + 8] - p[offset + 2];
        // Example: corners (0,0,0), (1,0,0), (0,1,0) give edges (1,0,0) and (0,1,0), cross
        // (0,0,1), length 1, normal (0,0,1).
        float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // Collinear corners give length 0, and an overflowing or NaN product fails the finiteness
        // or > 0 test, so these fall back to (0,0,1) instead of dividing.
        return length > 0 && Float.isFinite(length) ? new float[]{x / length, y / length, z / length} : new float[]{0, 0, 1};
    }

    /** Scales, rotates by the quaternion (x, y, z, w), then translates; a zero quaternion is no rotation. */
    static float[] transform(float[] positions, double[] position, double[] quaternion, double[] scale) {
        double qx = quaternion[0], qy = quaternion[1], qz = quaternion[2], qw = quaternion[3];
        double norm = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        // Normalising lets any non-zero length stand for the same rotation, e.g. (0,0,0,2) becomes
        // (0,0,0,1), the identity; a zero or non-finite norm also falls back to the identity.
        if (norm == 0 || !Double.isFinite(norm)) { qx = 0; qy = 0; qz = 0; qw = 1; }
        else { qx /= norm; qy /= norm; qz /= norm; qw /= norm; }
        float[] result = new float[positions.length];
        // Steps one vertex, three floats, at a time; the bound i + 2 < length keeps the three
        // reads in range.
        for (int i = 0; i + 2 < positions.length; i += 3) {
            // Scale is applied per axis before rotating, and the translation is added last, so the
            // position itself is neither scaled nor rotated.
            double x = positions[i] * scale[0], y = positions[i + 1] * scale[1], z = positions[i + 2] * scale[2];
            // v' = v + 2w(q × v) + 2q × (q × v)
            double tx = 2 * (qy * z - qz * y), ty = 2 * (qz * x - qx * z), tz = 2 * (qx * y - qy * x);
            // Example: a 90° turn about Z is q = (0, 0, 0.7071, 0.7071); v = (10,0,0) gives t =
            // (0, 14.142, 0), x' = 10 - 0.7071·14.142 = 0 and y' = 0.7071·14.142 = 10, so the
            // point moves to (0,10,0) before translation.
            result[i] = (float) (x + qw * tx + (qy * tz - qz * ty) + position[0]);
            result[i + 1] = (float) (y + qw * ty + (qz * tx - qx * tz) + position[1]);
            result[i + 2] = (float) (z + qw * tz + (qx * ty - qy * tx) + position[2]);
        }
        // check rejects an empty or ragged input here, and any coordinate that overflowed to
        // infinity in the float cast.
        return check(result);
    }

    /** The basic shapes of the editor's menu, 20 mm across, standing on z = 0. */
    static float[] primitive(String type) {
        // Vertices are gathered as boxed floats and copied out at the end, since the triangle
        // count depends on the shape.
        List<Float> out = new ArrayList<>();
        // Steps around the Z axis for the cylinder, cone, sphere and torus.
        int segments = 32;
        switch (type == null ? "" : type) {
            case "box":
                float[][] corners = new float[8][];
                // Bits of i pick each corner: bit 0 sets x, bit 1 sets y and bit 2 sets z, so i =
                // 5 (binary 101) is (10, -10, 20).
                for (int i = 0; i < 8; i++) corners[i] = new float[]{(i & 1) == 0 ? -10 : 10, (i & 2) == 0 ? -10 : 10, (i & 4) == 0 ? 0 : 20};
                // Each face lists its corners so the right-hand normal points outward; e.g.
                // {0,2,3,1} is the bottom, whose edges (0,20,0) and (20,20,0) give a -Z normal.
                // Six quads make 12 triangles.
                int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
                for (int[] f : faces) quad(out, corners[f[0]], corners[f[1]], corners[f[2]], corners[f[3]]);
                break;
            case "cylinder":
            case "cone":
                // A cone is the cylinder with a top radius of 0; both are 20 mm tall with a bottom
                // radius of 10.
                float top = "cone".equals(type) ? 0 : 10;
                for (int s = 0; s < segments; s++) {
                    float[] a = ring(10, s, segments, 0), b = ring(10, s + 1, segments, 0);
                    float[] c = ring(top, s + 1, segments, 20), d = ring(top, s, segments, 20);
                    // Bottom fan triangle wound centre, b, a so that its normal faces -Z.
                    triangle(out, new float[]{0, 0, 0}, b, a);
                    // Per segment a cylinder adds a side quad and a top fan triangle, 4 triangles,
                    // 128 for 32 segments; a cone adds one side triangle to the apex, 64 in all.
                    if (top > 0) { quad(out, a, b, c, d); triangle(out, new float[]{0, 0, 20}, d, c); }
                    else triangle(out, a, b, new float[]{0, 0, 20});
                }
                break;
            case "sphere":
                // Latitude bands between the poles, each crossed by the 32 longitude steps and
                // sampled by sphere().
                int rings = 16;
                for (int r = 0; r < rings; r++) for (int s = 0; s < segments; s++) {
                    float[] a = sphere(r, s, rings, segments), b = sphere(r, s + 1, rings, segments);
                    float[] c = sphere(r + 1, s + 1, rings, segments), d = sphere(r + 1, s, rings, segments);
                    if (r > 0) triangle(out, a, d, c);
                    if (r < rings - 1) triangle(out, a, c, b);
                }
                break;
            case "torus":
                // Sampled 32 steps around Z by 12 around the tube, one quad each, 768 triangles.
                int tube = 12;
                for (int s = 0; s < segments; s++) for (int t = 0; t < tube; t++) {
                    quad(out, torus(s, t, segments, tube), torus(s + 1, t, segments, tube),
                            torus(s + 1, t + 1, segments, tube), torus(s, t + 1, segments, tube));
                }
                break;
            default:
                // Unknown names end here, and so does null, which was mapped to "" so the switch
                // would not throw a NullPointerException.
                throw new IllegalArgumentException("Forma no disponible.");
        }
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /**
     * Point at fraction step/steps of a full turn on a circle of this radius in plane z; step =
     * steps repeats the step-0 angle, so the last segment closes the ring.
     */
    private static float[] ring(float radius, int step, int steps, float z) {
        double angle = 2 * Math.PI * step / steps;
        return new float[]{(float) (radius * Math.cos(angle)), (float) (radius * Math.sin(angle)), z};
    }

    private static float[] sphere(int ring, int step, int rings, int steps) {
        // polar runs from 0 at ring 0 to π at ring = rings, so z = 10 + 10·cos(polar) goes from 20
        // at the top down to 0: radius 10, centred at z = 10.
        double polar = Math.PI * ring / rings, angle = 2 * Math.PI * step / steps;
        return new float[]{(float) (10 * Math.sin(polar) * Math.cos(angle)), (float) (10 * Math.sin(polar) * Math.sin(angle)), (float) (10 + 10 * Math.cos(polar))};
    }

    private static float[] torus(int step, int tube, int steps, int tubes) {
        double angle = 2 * Math.PI * step / steps, around = 2 * Math.PI * tube / tubes;
        // Centre circle of radius 7 and tube radius 3, so the shape spans radii 4 to 10, 20 mm
        // across, and z = 3 + 3·sin(around) spans 0 to 6.
        double radius = 7 + 3 * Math.cos(around);
        return new float[]{(float) (radius * Math.cos(angle)), (float) (radius * Math.sin(angle)), (float) (3 + 3 * Math.sin(around))};
    }

    /**
     * Splits the quad along its a-c diagonal into two triangles that keep its winding.
     */
    private static void quad(List<Float> out, float[] a, float[] b, float[] c, float[] d) {
        triangle(out, a, b, c);
        triangle(out, a, c, d);
    }

    private static void triangle(List<Float> out, float[] a, float[] b, float[] c) {
        // Appends the nine coordinates in corner order, the order normal() reads to find the
        // facing.
        for (float[] v : new float[][]{a, b, c}) for (float value : v) out.add(value);
    }

    /** Binary STL: an 80-byte header, the triangle count, then normal, corners and attribute per triangle. */
    static byte[] stl(float[] positions) {
        // Validates first, so the count and buffer size below rest on whole triangles within the
        // bound.
        check(positions);
        int count = positions.length / 9;
        // Each record is 12 bytes of normal, 36 of corners and a 2-byte attribute, 50 bytes; two
        // triangles give 84 + 100 = 184 bytes.
        ByteBuffer out = ByteBuffer.allocate(84 + count * 50).order(ByteOrder.LITTLE_ENDIAN);
        out.put(STL_HEADER);
        out.putInt(count);
        for (int i = 0; i < positions.length; i += 9) {
            // The normal is recomputed from the corners, so it always matches their winding.
            for (float value : normal(positions, i)) out.putFloat(value);
            for (int k = 0; k < 9; k++) out.putFloat(positions[i + k]);
            out.putShort((short) 0);
        }
        return out.array();
    }

    /** Positions from a binary or ASCII STL. */
    static float[] stl(byte[] data) {
        if (data == null || data.length < 15) throw new IllegalArgumentException("El archivo STL está vacío o incompleto.");
        if (data.length >= 84) {
            // Read as unsigned 32-bit so a count with the top bit set is not negative, and the
            // long arithmetic below cannot overflow.
            long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            // Binary is recognised only when the length is exactly 84 + 50·count, e.g. 134 bytes
            // for a count of 1; any other length, including binary data with extra trailing bytes,
            // falls through to the ASCII parser.
            if (84 + count * 50 == data.length) {
                if (count == 0) throw new IllegalArgumentException("El archivo STL no contiene triángulos.");
                if (count > MAX_TRIANGLES) throw new IllegalArgumentException("La geometría es demasiado grande para el móvil.");
                ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                float[] positions = new float[(int) count * 9];
                for (int t = 0; t < count; t++) {
                    // Skips each record's 12-byte normal, reads the nine corner floats and ignores
                    // the attribute.
                    in.position(84 + t * 50 + 12);
                    for (int k = 0; k < 9; k++) positions[t * 9 + k] = in.getFloat();
                }
                return check(positions);
            }
        }
        // The text must start with solid, in any case, after leading whitespace.
        String text = new String(data, StandardCharsets.US_ASCII);
        if (!text.trim().toLowerCase(Locale.ROOT).startsWith("solid"))
            throw new IllegalArgumentException("El archivo no es un STL válido.");
        List<Float> values = new ArrayList<>();
        // Only vertex lines count; facet, loop and end lines are skipped, and each vertex line
        // must carry exactly three numbers.
        for (String line : text.split("\\r?\\n")) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].equalsIgnoreCase("vertex")) continue;
            if (words.length != 4) throw new IllegalArgumentException("El archivo no es un STL válido.");
            // Tested before each vertex is added, so at most 200000 × 9 values are kept and a
            // larger file fails during the scan.
            if (values.size() >= MAX_TRIANGLES * 9) throw new IllegalArgumentException("La geometría es demasiado grande para el móvil.");
            try { for (int k = 1; k < 4; k++) values.add(Float.parseFloat(words[k])); }
            catch (NumberFormatException error) { throw new IllegalArgumentException("El archivo no es un STL válido."); }
        }
        float[] positions = new float[values.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = values.get(i);
        // check catches a vertex count that is not a multiple of three and a text with no vertex
        // lines at all.
        return check(positions);
    }
}
