/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

public final class Pose {
    /** The identity pose: the anchor sits at the world origin. */
    public void toMatrix(float[] dest, int offset) {
        android.opengl.Matrix.setIdentityM(dest, offset);
    }
}
