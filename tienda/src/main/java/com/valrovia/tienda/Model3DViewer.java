/*
 * Shows a product's 3D model in a full-screen dialog with a status line, a drawing area and four
 * buttons. The mesh downloads on a background thread and is decoded with ModelMesh.decode. Back on
 * the UI thread, a Surface built from the floats fills the drawing area; until then every button
 * except close does nothing. Surface is an OpenGL ES 1.x view that is its own renderer and draws
 * only on requestRender. yaw, pitch and zoom are written on the UI thread and read by the GL
 * thread.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class Model3DViewer {
    static void show(Activity activity, int id) {
        if (id < 1 || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        title.setTextColor(0xFF172236); title.setPadding(16, 16, 16, 16);
        title.setText(Model3DText.get(2)); frame.addView(title);
        FrameLayout surfaceFrame = new FrameLayout(activity);
        // Zero height with weight 1 gives the drawing area all the space left after the title and
        // the button row.
        frame.addView(surfaceFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout buttons = new LinearLayout(activity); frame.addView(buttons);
        // This one-element array lets the click and dismiss lambdas, made before any Surface
        // exists, reach the one assigned later.
        Surface[] holder = new Surface[] {null};
        String[] labels = {"−", "+", Model3DText.get(4), I18n.t("Cerrar")};
        for (int button = 0; button < labels.length; button++) {
            Button item = new Button(activity); item.setText(labels[button]);
            buttons.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            // This copy gives each lambda its own index: 0 zooms out, 1 zooms in, 2 resets and 3
            // closes.
            int action = button;
            item.setOnClickListener(clicked -> {
                if (action == 3) { dialog.dismiss(); return; }
                Surface surface = holder[0]; if (surface == null) return;
                if (action == 2) { surface.yaw = .5f; surface.pitch = -.95f; surface.zoom = 1; }
                else surface.zoom = Math.max(.5f, Math.min(4f, surface.zoom * (action == 1 ? 1.2f : .8333333f)));
                surface.requestRender();
            });
        }
        // Pausing on dismiss stops the surface's GL thread; if no mesh loaded, there is nothing to
        // pause.
        dialog.setOnDismissListener(gone -> { if (holder[0] != null) holder[0].onPause(); });
        dialog.setContentView(frame); dialog.show(); dialog.getWindow().setLayout(-1, -1);
        new Thread(() -> {
            float[] mesh = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://shop.example/modelo-3d.php?id=" + id).openConnection();
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
                // Redirects are not followed, so a redirect fails here along with any other
                // non-200 status or content type.
                if (connection.getResponseCode() != 200 || !"application/octet-stream".equals(connection.getContentType())) throw new IOException("Response");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    // The size is checked before each write, so reading stops once the body would
                    // pass ModelMesh.MAX_BYTES.
                    while ((read = input.read(buffer)) != -1) { if (body.size() + read > ModelMesh.MAX_BYTES) throw new IOException("Size"); body.write(buffer, 0, read); }
                }
                mesh = ModelMesh.decode(body.toByteArray());
            } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); }
            float[] loaded = mesh; activity.runOnUiThread(() -> {
                // The download can finish after the dialog closed or the activity ended; in that
                // case nothing is touched.
                if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) return;
                if (loaded == null) title.setText(Model3DText.get(3));
                else { surfaceFrame.addView(holder[0] = new Surface(activity, loaded), new FrameLayout.LayoutParams(-1, -1)); title.setText(Model3DText.get(1)); }
            });
        }, "product-model-3d").start();
    }

    private static final class Surface extends GLSurfaceView implements GLSurfaceView.Renderer {
        private final FloatBuffer data; private final int vertices; private final ScaleGestureDetector gestures;
        private float lastX, lastY, aspect = 1; volatile float yaw = .5f, pitch = -.95f, zoom = 1;
        Surface(Context context, float[] mesh) {
            super(context);
            // GL needs a direct, native-order buffer at 4 bytes per float. Each vertex is 6 floats
            // (position, then normal), so 18 floats make 3 vertices.
            data = ByteBuffer.allocateDirect(mesh.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            data.put(mesh).position(0); vertices = mesh.length / 6;
            // Frames are drawn only on request, which is why every change to yaw, pitch or zoom
            // calls requestRender.
            setRenderer(this); setRenderMode(RENDERMODE_WHEN_DIRTY);
            gestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) { zoom = Math.max(.5f, Math.min(4f, zoom * detector.getScaleFactor())); requestRender(); return true; }
            });
        }
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(.929f, .949f, .969f, 1); gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glEnable(GL10.GL_LIGHTING); gl.glEnable(GL10.GL_LIGHT0); gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1); gl.glEnable(GL10.GL_COLOR_MATERIAL);
            gl.glColor4f(.08f, .48f, .86f, 1);
        }
        public void onSurfaceChanged(GL10 gl, int width, int height) { aspect = (float) width / Math.max(1, height); gl.glViewport(0, 0, width, height); }
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_PROJECTION); gl.glLoadIdentity();
            // The orthographic half-height is 1.82 / zoom: 1.82 at zoom 1 leaves a margin around
            // coordinates near ±1, and 0.455 at zoom 4.
            float visible = 1.82f / zoom; gl.glOrthof(-visible * aspect, visible * aspect, -visible, visible, -5, 5);
            gl.glMatrixMode(GL10.GL_MODELVIEW); gl.glLoadIdentity();
            // w = 0 makes the light directional. Setting it before the rotations keeps it fixed to
            // the view while the model turns.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] {.3f, .5f, 1, 0}, 0);
            gl.glRotatef(pitch * 57.29578f, 1, 0, 0); gl.glRotatef(yaw * 57.29578f, 0, 0, 1);
            // The 24-byte stride skips a whole 6-float vertex, and position(3) makes the normals
            // start at the fourth float.
            data.position(0); gl.glVertexPointer(3, GL10.GL_FLOAT, 24, data);
            data.position(3); gl.glNormalPointer(GL10.GL_FLOAT, 24, data);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices);
        }
        public boolean onTouchEvent(MotionEvent event) {
            gestures.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !gestures.isInProgress()) {
                // Rotation follows one-finger drags only when no pinch is active. It turns 0.01
                // rad per pixel, so a 100-pixel drag adds 1 rad.
                yaw += (event.getX() - lastX) * .01f; pitch += (event.getY() - lastY) * .01f; requestRender();
            }
            // The position is stored on every event, touch-down included, so a drag is measured
            // from where the finger landed.
            lastX = event.getX(); lastY = event.getY(); return true;
        }
    }
}
