/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

public final class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    public TrackingState getTrackingState() { return TrackingState.PAUSED; }

    public Plane getSubsumedBy() { return null; }

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }

    public boolean isPoseInPolygon(Pose pose) { return false; }
}
