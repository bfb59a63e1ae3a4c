/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

public final class Frame {
    private final Camera camera = new Camera();

    /** No camera image arrives, so the timestamp stays 0. */
    public long getTimestamp() { return 0; }

    public Camera getCamera() { return camera; }

    /** Maps the quad to the full texture, flipping y as the camera image is stored. */
    public void transformCoordinates2d(Coordinates2d from, FloatBuffer input, Coordinates2d to,
                                       FloatBuffer output) {
        for (int i = 0; i + 1 < input.limit(); i += 2) {
            output.put(i, (input.get(i) + 1f) / 2f);
            output.put(i + 1, (1f - input.get(i + 1)) / 2f);
        }
    }

    /** Nothing is tracked, so no surface is hit. */
    public List<HitResult> hitTest(float x, float y) { return Collections.emptyList(); }
}
