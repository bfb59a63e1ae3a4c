/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

public final class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    public Config(Session session) {
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) { return this; }
}
