/*
 * Builds previews in the two formats that PreviewMesh.decode reads and checks the parts and
 * colours it returns. One format is STL-typed, with base64 positions from NativeGeometry.encode,
 * per-triangle colours and a paint map; the other is 3MF-typed, with model XML documents and
 * filament colours. Further tests drive NativeGeometry directly: base64 encoding and its refusals,
 * binary and ASCII STL, transforms with normals, and the menu's primitive shapes. The helper
 * concat joins the parts' positions so that a split preview can be compared with its source array.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview's two formats through NativeGeometry, and the geometry the editor and AR rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    /**
     * Two triangles of nine floats each, one flat at z 0 and one at z 5.
     */
    private static final float[] TWO = {0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 5, 10, 0, 5, 0, 10, 5};

    @Test public void stlPreviewColoursEachTriangle() throws Exception {
        // Three bytes per triangle in order: the first reads 255,0,0 and the second 0,0,255, which
        // become opaque red and blue.
        byte[] colours = new byte[6];
        colours[0] = (byte) 255;
        colours[5] = (byte) 255;
        JSONObject preview = new JSONObject().put("format", "olimpo-view-1").put("type", "stl")
                .put("positions", NativeGeometry.encode(TWO))
                .put("colors", Base64.getEncoder().encodeToString(colours))
                .put("paint", new JSONObject());
        List<NativeScene.Part> parts = PreviewMesh.decode(preview);
        assertEquals(2, parts.size());
        assertEquals(0xffff0000, parts.get(0).color);
        assertEquals(0xff0000ff, parts.get(1).color);
        assertArrayEquals(TWO, concat(parts), 0);

        // With no colours, the paint map keyed by triangle index colours triangle 1 green, and
        // triangle 0 falls back to the default colour.
        preview.put("paint", new JSONObject().put("1", "#00ff00")).put("colors", "");
        parts = PreviewMesh.decode(preview);
        assertEquals(0xffd9dce1, parts.get(0).color);
        assertEquals(0xff00ff00, parts.get(1).color);
    }

    @Test public void threeMfPreviewFollowsComponentsColoursAndPaint() throws Exception {
        String model = "<model unit=\"centimeter\"><resources>"
                + "<colorgroup id=\"5\"><color color=\"#FF0000\"/><color color=\"#00FF00\"/></colorgroup>"
                + "<object id=\"1\" pid=\"5\" pindex=\"1\"><mesh><vertices><vertex x=\"0\" y=\"0\" z=\"0\"/><vertex x=\"1\" y=\"0\" z=\"0\"/>"
                + "<vertex x=\"0\" y=\"1\" z=\"0\"/></vertices><triangles><triangle v1=\"0\" v2=\"1\" v3=\"2\"/>"
                + "<triangle v1=\"0\" v2=\"2\" v3=\"1\" pid=\"9\" paint_color=\"8\"/></triangles></mesh></object>"
                + "<object id=\"2\"><components><component objectid=\"1\" transform=\"1 0 0 0 1 0 0 0 1 5 0 0\"/></components></object>"
                + "</resources><build><item objectid=\"2\"/></build></model>";
        // The root is given with a leading slash and other letter case than the document's path,
        // and decode still finds it.
        JSONObject preview = new JSONObject().put("format", "olimpo-view-1").put("type", "3mf").put("root", "/3D/3dmodel.model")
                .put("documents", new JSONArray().put(new JSONObject().put("path", "3D/3DModel.model").put("xml", model)))
                .put("filamentColors", new JSONArray().put("#111111").put("#222222"));
        List<NativeScene.Part> parts = PreviewMesh.decode(preview);
        assertEquals(2, parts.size());
        // The first triangle takes its object's colour group 5 at index 1, the group's second
        // entry.
        assertEquals(0xff00ff00, parts.get(0).color);
        // Paint code 8 is a leaf of colour 2: the second filament.
        assertEquals(0xff222222, parts.get(1).color);
        // The component's translation, then centimetres to millimetres.
        assertArrayEquals(new float[]{50, 0, 0, 60, 0, 0, 50, 10, 0}, parts.get(0).positions, 0);
    }

    @Test public void decodingRefusesBrokenGeometryWithAMessage() {
        byte[] partial = Base64.getDecoder().decode(NativeGeometry.encode(TWO));
        // Three refusals: text that is not base64, the encoded bytes cut to their first 40, and an
        // empty string.
        for (String bad : new String[]{"no base64!", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(partial, 40)), ""}) {
            try { NativeGeometry.decode(bad); fail(bad); } catch (IllegalArgumentException expected) { assertTrue(expected.getMessage().startsWith("La geometría")); }
        }
        float[] infinite = TWO.clone();
        infinite[4] = Float.POSITIVE_INFINITY;
        try { NativeGeometry.encode(infinite); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void stlRoundTripsBinaryAndReadsAscii() {
        byte[] binary = NativeGeometry.stl(TWO);
        // An 84-byte header and count, then 50 bytes per triangle: 84 + 2 × 50 = 184.
        assertEquals(84 + 2 * 50, binary.length);
        assertArrayEquals(TWO, NativeGeometry.stl(binary), 0);
        String ascii = "solid a\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid a\n";
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, NativeGeometry.stl(ascii.getBytes(StandardCharsets.US_ASCII)), 0);
        // Refused: a vertex with two coordinates, a triangle with only two vertices, and text that
        // is no STL at all.
        for (String bad : new String[]{"solid a\nvertex 0 0\n", "solid a\nvertex 0 0 0\nvertex 1 0 0\n", "not an stl file at all"}) {
            try { NativeGeometry.stl(bad.getBytes(StandardCharsets.US_ASCII)); fail(bad); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void transformScalesRotatesThenTranslatesAndNormalsAreUnit() {
        float[] point = {0, 0, 0, 1, 0, 0, 0, 1, 0};
        double s = Math.sqrt(0.5);
        // Scale 2, then the quaternion (0, 0, √½, √½) turns 90° about z, then the shift: (1,0,0)
        // goes to (2,0,0), (0,2,0), (10,2,0), and (0,1,0) goes to (0,2,0), (-2,0,0), (8,0,0).
        float[] turned = NativeGeometry.transform(point, new double[]{10, 0, 0}, new double[]{0, 0, s, s}, new double[]{2, 2, 2});
        assertArrayEquals(new float[]{10, 0, 0, 10, 2, 0, 8, 0, 0}, turned, 1e-5f);
        // An all-zero quaternion is taken as no turn: (1,0,0) × 2 + (1,2,3) = (3,2,3).
        assertArrayEquals(new float[]{1, 2, 3, 3, 2, 3, 1, 4, 3},
                NativeGeometry.transform(point, new double[]{1, 2, 3}, new double[]{0, 0, 0, 0}, new double[]{2, 2, 2}), 0);
        assertArrayEquals(new float[]{0, 0, 1}, NativeGeometry.normal(point, 0), 0);
        // Reversing the winding flips the normal to -z, and it stays unit length though the edges
        // are 3 long.
        assertArrayEquals(new float[]{0, 0, -1}, NativeGeometry.normal(new float[]{0, 0, 0, 0, 3, 0, 3, 0, 0}, 0), 0);
    }

    @Test public void everyMenuShapeIsWholeTrianglesAndUnknownShapesAreRefused() {
        for (String kind : new String[]{"box", "cylinder", "sphere", "cone", "torus"}) {
            float[] shape = NativeGeometry.primitive(kind);
            assertEquals(kind, 0, shape.length % 9);
            assertArrayEquals(kind, shape, NativeGeometry.decode(NativeGeometry.encode(shape)), 0);
            float min = 0, max = 0;
            for (int i = 0; i < shape.length; i += 3) { min = Math.min(min, shape[i]); max = Math.max(max, shape[i]); }
            // The span along x must be 20 mm; because min and max start at 0, the origin counts in
            // that span.
            assertEquals(kind + " is 20 mm across", 20, max - min, 0.01f);
        }
        // A box is 6 faces of 2 triangles each, so 12 × 9 floats.
        assertEquals(12 * 9, NativeGeometry.primitive("box").length);
        try { NativeGeometry.primitive("pyramid"); fail(); } catch (IllegalArgumentException expected) { }
    }

    /**
     * Lays the parts' positions end to end in list order.
     */
    private static float[] concat(List<NativeScene.Part> parts) {
        int size = 0;
        for (NativeScene.Part part : parts) size += part.positions.length;
        float[] all = new float[size];
        int at = 0;
        for (NativeScene.Part part : parts) { System.arraycopy(part.positions, 0, all, at, part.positions.length); at += part.positions.length; }
        return all;
    }
}
