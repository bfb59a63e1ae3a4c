/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

public final class Anchor {
    private TrackingState state = TrackingState.TRACKING;

    public TrackingState getTrackingState() { return state; }

    public Pose getPose() { return new Pose(); }

    public void detach() { state = TrackingState.STOPPED; }
}
