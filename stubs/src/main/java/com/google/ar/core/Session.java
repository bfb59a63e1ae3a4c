/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

import android.content.Context;

public final class Session {
    private Config config;
    private boolean running, closed;

    public Session(Context context) {
    }

    public void configure(Config config) {
        if (closed) throw new IllegalStateException("Session closed");
        this.config = config;
    }

    public void resume() {
        if (closed || config == null) throw new IllegalStateException("Session not configured");
        running = true;
    }

    public void pause() { running = false; }

    public void close() { running = false; closed = true; }

    public void setDisplayGeometry(int rotation, int width, int height) {
    }

    public void setCameraTextureName(int texture) {
    }

    public Frame update() {
        if (!running) throw new IllegalStateException("Session paused");
        return new Frame();
    }
}
