/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

public final class HitResult {
    private final Trackable trackable;

    HitResult(Trackable trackable) { this.trackable = trackable; }

    public Trackable getTrackable() { return trackable; }

    public Pose getHitPose() { return new Pose(); }

    public Anchor createAnchor() { return new Anchor(); }
}
