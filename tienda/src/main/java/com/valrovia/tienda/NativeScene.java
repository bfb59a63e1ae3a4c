/*
 * Shows a triangle mesh as a rotatable, zoomable 3D model, and acts as its own OpenGL ES 1
 * renderer with fixed-function lighting. parts() merges every Part into one interleaved direct
 * buffer, centred and scaled to fit a unit cube, then hands it to the GL thread through
 * queueEvent. Dragging with one finger changes yaw and pitch, pinching changes zoom, and fit() and
 * view() jump to preset angles. Rendering runs only when dirty, so each of these changes calls
 * requestRender().
 */
package com.valrovia.tienda;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class NativeScene extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Positions are flat xyz triples, nine per triangle. Color is packed as 0xRRGGBB; only those
	 * bits are read, and alpha is always written as 1.
	 */
	static final class Part {
		final float[] positions;
		final int color;

		Part(float[] positions, int color) {
			this.positions = positions;
			this.color = color;
		}
	}

	private final ScaleGestureDetector gestures;
	private float aspect = 1;
	private float lastX;
	private float lastY;
	// Interleaved vertex data: position (3), normal (3), color (4) per vertex.
	private volatile FloatBuffer data;
	private volatile int vertices;
	/**
	 * Angles are in degrees. The UI thread writes them and onDrawFrame reads them on the GL
	 * thread.
	 */
	private volatile float yaw = 30;
	private volatile float pitch = -65;
	private volatile float zoom = 1;

	NativeScene(Context context) {
		super(context);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		gestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom is clamped to 0.2..8. For example, zoom 4 times a scale factor of 3 gives
				// 12, which is cut to 8.
				zoom = Math.max(0.2f, Math.min(8f, zoom * detector.getScaleFactor()));
				requestRender();
				return true;
			}
		});
	}

	private int countVertices(FloatBuffer buffer) {
		// Each vertex takes 10 floats, so a capacity of 30 floats means 3 vertices.
		return buffer.capacity() / 10;
	}

	void fit() {
		zoom = 1;
		yaw = 30;
		pitch = -65;
		requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Half-height of the orthographic view. At zoom 1 it is 1.8, which still holds a corner of
		// the normalized cube (distance √3 ≈ 1.73) at any rotation; at zoom 2 it is 0.9.
		float scale = 1.8f / zoom;
		gl.glOrthof(-scale * aspect, scale * aspect, -scale, scale, -10, 10);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The light is set after the identity load and before the rotations, so it stays fixed
		// relative to the viewer. A w of 0 makes it directional.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { 0.3f, 0.5f, 1, 0 }, 0);
		// Yaw about z is applied to the model first, then pitch tilts the result about x.
		gl.glRotatef(pitch, 1, 0, 0);
		gl.glRotatef(yaw, 0, 0, 1);
		FloatBuffer buffer = data;
		int count = vertices;
		if (buffer != null && count > 0) {
			((Buffer) buffer).position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 40, buffer);
			((Buffer) buffer).position(3);
			gl.glNormalPointer(GL10.GL_FLOAT, 40, buffer);
			((Buffer) buffer).position(6);
			gl.glColorPointer(4, GL10.GL_FLOAT, 40, buffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Math.max guards against a zero height when dividing.
		aspect = (float) width / Math.max(1, height);
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.93f, 0.95f, 0.97f, 1);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		// Two-sided lighting lights back faces as well. Color material lets each vertex's color
		// act as the lit material.
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		// These arrays are enabled once here, and onDrawFrame depends on them.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops scrolling parents from taking the gesture, so a drag rotates the model.
		getParent().requestDisallowInterceptTouchEvent(true);
		gestures.onTouchEvent(event);
		// 0.4 degrees per pixel: a 50 px drag to the right adds 20 to yaw.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !gestures.isInProgress()) {
			yaw += (event.getX() - lastX) * 0.4f;
			pitch += (event.getY() - lastY) * 0.4f;
			requestRender();
		}
		// The last position is stored on every event, including down, so the first move is
		// measured from the touch-down point.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	void parts(List<Part> input) {
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		int count = 0;
		for (Part part : input) {
			// Each vertex is three floats.
			count += part.positions.length / 3;
			for (int i = 0; i < part.positions.length; i++) {
				min[i % 3] = Math.min(min[i % 3], part.positions[i]);
				max[i % 3] = Math.max(max[i % 3], part.positions[i]);
			}
		}
		// The limit is checked before allocating; 600000 vertices would take 24,000,000 bytes.
		if (count > 600000)
			throw new IllegalArgumentException("El modelo es demasiado grande para la vista móvil");
		float size = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
		// Example: extents x 0..10, y 0..4, z 0..2 give size 10 and scale 5, so x=10 maps to
		// (10−5)/5 = 1. With an empty list the extents keep their starting values, size is not
		// positive, and the 0.001 floor applies.
		float scale = Math.max(0.001f, size / 2);
		FloatBuffer buffer = ByteBuffer.allocateDirect(count * 40).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (Part part : input) {
			for (int face = 0; face < part.positions.length; face += 9) {
				// One normal is shared by all three corners, which gives flat shading.
				float[] normal = NativeGeometry.normal(part.positions, face);
				for (int vertex = 0; vertex < 3; vertex++) {
					for (int axis = 0; axis < 3; axis++)
						buffer.put((part.positions[face + vertex * 3 + axis] - (max[axis] + min[axis]) / 2) / scale);
					// Red comes from bits 16–23, green from 8–15 and blue from 0–7, each divided
					// by 255.
					buffer.put(normal).put(((part.color >> 16) & 255) / 255f).put(((part.color >> 8) & 255) / 255f).put((part.color & 255) / 255f).put(1);
				}
			}
		}
		((Buffer) buffer).position(0);
		// The swap runs on the GL thread, so data and vertices change together between frames,
		// never during onDrawFrame.
		queueEvent(() -> {
			data = buffer;
			vertices = countVertices(buffer);
		});
		requestRender();
	}

	/**
	 * Preset cameras: mode 0 is the default angled view, 1 top-down, 2 edge-on, 3 edge-on turned
	 * 90 degrees.
	 */
	void view(int mode) {
		// Mode values other than 0, 1 and 3 act like 2: yaw 0 and pitch −90.
		yaw = mode == 3 ? 90f : mode == 0 ? 30f : 0f;
		pitch = mode == 0 ? -65f : (mode == 1 ? 0f : -90f);
		zoom = 1;
		requestRender();
	}
}
