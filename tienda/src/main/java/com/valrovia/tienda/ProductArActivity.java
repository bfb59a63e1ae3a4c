/*
 * Shows a product preview mesh over the live camera image and anchors it on a detected horizontal
 * surface. On create, the preview is fetched and turned into an interleaved vertex buffer on a
 * background thread. onResume obtains camera permission, checks or installs ARCore, then resumes
 * the session and the GL view. The render thread reads the shared session, mesh, tap, angle and
 * scale to draw each frame. Any failure latches through fail, which stops the camera and leaves
 * the "Ver en 3D" button as the way to see the model.
 */
package com.valrovia.tienda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

/** Coloca el producto en realidad aumentada sobre superficies horizontales. */
public final class ProductArActivity extends Activity {
    /**
     * Passes the product and model ids as the extras "product" and "model", which onCreate reads
     * back.
     */
    public static void open(Activity owner, int product, int model) {
        owner.startActivity(new Intent(owner, ProductArActivity.class).putExtra("product", product).putExtra("model", model));
    }

    /**
     * resumed records whether view.onResume ran, so it is paused only once. requestedInstall makes
     * ARCore prompt for installation only on the first attempt. failed latches after the first
     * failure.
     */
    private int product, model; private Session session; private ArView view; private TextView status; private boolean resumed, requestedInstall, failed;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); product = getIntent().getIntExtra("product", 0); model = getIntent().getIntExtra("model", 0);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff4f7fa);
        status = new TextView(this); status.setPadding(20,20,20,20); status.setText("Preparando realidad aumentada…"); root.addView(status);
        view = new ArView(); root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout actions = new LinearLayout(this); root.addView(actions);
        // Button actions run on the UI thread and write volatile ArView fields that the GL thread
        // reads on its next frame. Each press of Girar adds 15 degrees with no upper bound.
        button(actions, "Girar", () -> view.angle += 15); button(actions, "Tamaño original", () -> view.scale = 1f); button(actions, "Ver en 3D", this::fallback); button(actions, "Cerrar", this::finish);
        setContentView(root);
        // The callback is ignored once the activity is finishing or destroyed. Decoding and
        // preparing run on the "ar-model" thread because the mesh can be large, and
        // OutOfMemoryError is caught as well.
        Api.INSTANCE.preview(product, model, (payload, error, http) -> { if (!isDestroyed() && !isFinishing()) { if (error != null) fail(error); else new Thread(() -> {
            // Each vertex takes 6 floats (xyz plus rgb), so one triangle gives 18 floats, which is
            // 3 vertices.
            try { FloatBuffer data = prepare(PreviewMesh.decode(payload)); runOnUiThread(() -> { if (!isDestroyed()) { view.mesh = data; view.vertices = data.capacity() / 6; } }); }
            catch (Exception | OutOfMemoryError exception) { runOnUiThread(() -> fail("No se pudo preparar el modelo. Puedes abrir el visor 3D.")); }
        }, "ar-model").start(); }});
    }
    @Override protected void onResume() {
        // Request code 81 is matched in onRequestPermissionsResult, which calls onResume again
        // once the permission is granted.
        super.onResume(); if (failed) return; if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.CAMERA}, 81); return; }
        try {
            if (session == null) {
                ArCoreApk.Availability avail = ArCoreApk.getInstance().checkAvailability(this);
                if (avail.isUnsupported()) { fail("Este móvil no admite realidad aumentada. Usa Ver en 3D."); return; }
                // INSTALL_REQUESTED means ARCore's installer has taken over. This method returns
                // and runs again on the next resume, this time with the prompt flag false.
                if (ArCoreApk.getInstance().requestInstall(this, !requestedInstall) == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { requestedInstall = true; return; }
                session = new Session(this); Config c = new Config(session); c.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL); session.configure(c);
            }
            // The session resumes before the GL view, so the first onDrawFrame never updates a
            // paused session.
            session.resume(); view.onResume(); resumed = true;
        } catch (Exception exception) { fail("No se pudo iniciar la cámara de realidad aumentada. Usa Ver en 3D."); }
    }
    /**
     * An empty results array, as when the request is cancelled, counts as a denial.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) { super.onRequestPermissionsResult(request,names,results); if (request==81){ if(results.length==0||results[0]!=PackageManager.PERMISSION_GRANTED) fail("Permite la cámara para colocar el producto sobre una mesa."); else onResume(); } }
    /**
     * The view pauses before the session, so the render thread stops calling update before the
     * session is paused.
     */
    @Override protected void onPause() { if (resumed) { view.onPause(); resumed = false; } if (session != null) session.pause(); super.onPause(); }
    @Override protected void onDestroy() { if (session != null) { session.close(); session = null; } super.onDestroy(); }

    /**
     * Serves as both the surface and its renderer. Every renderer method runs on the GL thread,
     * while touches arrive on the UI thread and are handed over through the volatile tap array.
     */
    private final class ArView extends GLSurfaceView implements GLSurfaceView.Renderer {
        /**
         * quad holds the four screen corners in normalized device coordinates as a triangle strip.
         * uv is refilled every frame with the matching camera texture coordinates.
         */
        final ScaleGestureDetector pinch; final FloatBuffer quad = buffer(8), uv = buffer(8); private final float[] projection = new float[16], camera = new float[16], pose = new float[16], mv = new float[16], mvp = new float[16];
        private int backgroundProgram, modelProgram, texture; volatile FloatBuffer mesh; volatile int vertices; volatile float angle, scale = 1f; private Anchor anchor; private int width, height; private float downX, downY; private boolean multi; volatile float[] tap; private long lastStatus;
        /**
         * The EGL context is kept across pauses so the camera texture and programs stay valid.
         * Pinching clamps the scale to 0.1–5; for example, 4 × 1.5 = 6 becomes 5.
         */
        ArView() { super(ProductArActivity.this); setEGLContextClientVersion(2); setPreserveEGLContextOnPause(true); setRenderer(this); quad.put(new float[]{-1,-1,1,-1,-1,1,1,1}).rewind(); pinch = new ScaleGestureDetector(ProductArActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScale(ScaleGestureDetector d){ scale = Math.max(.1f, Math.min(5f, scale*d.getScaleFactor())); return true; }}); }
        /**
         * A tap counts only if a single finger moved less than 20 px between down and up. multi
         * stays set once a second pointer appears, so a pinch never moves the model.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { pinch.onTouchEvent(event); int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); multi = false; } if (event.getPointerCount() > 1) multi = true; if (action == MotionEvent.ACTION_UP && !multi && Math.hypot(event.getX()-downX, event.getY()-downY) < 20) tap = new float[]{event.getX(), event.getY()}; return true; }
        /**
         * The camera image needs an external OES texture and a shader that samples it. The model
         * program colours each vertex and transforms it with a single mvp matrix.
         */
        @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) { int[] names = new int[1]; GLES20.glGenTextures(1, names, 0); texture = names[0]; GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture); GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); backgroundProgram = program("attribute vec2 p;attribute vec2 t;varying vec2 uv;void main(){gl_Position=vec4(p,0.,1.);uv=t;}","#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES tex;varying vec2 uv;void main(){gl_FragColor=texture2D(tex,uv);}"); modelProgram = program("attribute vec3 p;attribute vec3 c;uniform mat4 m;varying vec3 color;void main(){gl_Position=m*vec4(p,1.);color=c;}","precision mediump float;varying vec3 color;void main(){gl_FragColor=vec4(color,1.);}"); }
        @Override public void onSurfaceChanged(GL10 unused, int w, int h) { width = w; height = h; GLES20.glViewport(0,0,w,h); }
        @Override public void onDrawFrame(GL10 unused) {
            // Reads the session field once, so onDestroy nulling it mid-frame does not affect this
            // frame.
            Session current = session; if (current == null) return;
            try {
                // The display geometry and texture name must be set before update, so that the
                // frame's camera image and transforms match this surface.
                current.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(), width, height); current.setCameraTextureName(texture); Frame frame = current.update(); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                // ARCore maps the quad to texture coordinates that account for rotation and
                // cropping. Depth is off so the background never hides the model, and a zero
                // timestamp means there is no camera image yet, so nothing is drawn.
                frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad, Coordinates2d.TEXTURE_NORMALIZED, uv); GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(false); GLES20.glUseProgram(backgroundProgram); GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture); GLES20.glUniform1i(GLES20.glGetUniformLocation(backgroundProgram, "tex"), 0); attribute(backgroundProgram,"p",2,0,quad,0); attribute(backgroundProgram,"t",2,0,uv,0); if (frame.getTimestamp() != 0) GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4); GLES20.glDepthMask(true); GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                // The tap is consumed once. With no tap and no anchor, the screen centre is tested
                // every frame, so the model places itself. Only the first hit on a tracked,
                // unsubsumed, upward-facing plane inside its polygon is used, and the new anchor
                // is created before the old one is detached.
                Camera cam = frame.getCamera(); boolean tracking = cam.getTrackingState() == TrackingState.TRACKING; float[] pick = tap; tap = null; if (anchor != null && anchor.getTrackingState() == TrackingState.STOPPED) { anchor.detach(); anchor = null; } if (pick == null && anchor == null && width > 0 && height > 0) pick = new float[]{width*.5f,height*.5f}; if (tracking && pick != null && mesh != null) for (HitResult hit : frame.hitTest(pick[0], pick[1])) { Trackable t = hit.getTrackable(); if (t instanceof Plane && t.getTrackingState()==TrackingState.TRACKING && ((Plane)t).getSubsumedBy()==null && ((Plane)t).getType()==Plane.Type.HORIZONTAL_UPWARD_FACING && ((Plane)t).isPoseInPolygon(hit.getHitPose())) { Anchor old = anchor; anchor = hit.createAnchor(); if (old != null) old.detach(); break; } }
                // The model matrix is the anchor pose, then a rotation of angle degrees about Y,
                // then a uniform scale, and mvp = projection × view × model. The stride of 24
                // bytes equals 6 floats, and colour starts at float 3.
                if (tracking && anchor != null && anchor.getTrackingState() == TrackingState.TRACKING && mesh != null) { cam.getProjectionMatrix(projection,0,.01f,100f); cam.getViewMatrix(camera,0); anchor.getPose().toMatrix(pose,0); Matrix.rotateM(pose,0,angle,0,1,0); Matrix.scaleM(pose,0,scale,scale,scale); Matrix.multiplyMM(mv,0,camera,0,pose,0); Matrix.multiplyMM(mvp,0,projection,0,mv,0); GLES20.glUseProgram(modelProgram); GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(modelProgram,"m"),1,false,mvp,0); attribute(modelProgram,"p",3,24,mesh,0); attribute(modelProgram,"c",3,24,mesh,3); GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,vertices); }
                // Updates at most once per second. The first matching case wins, and a scale of
                // 1.5 shows as "150 %". The failed check keeps a failure message from being
                // overwritten.
                if (System.currentTimeMillis() - lastStatus > 1000) { lastStatus = System.currentTimeMillis(); final String text = mesh == null ? "Preparando el modelo…" : !tracking ? "Mueve el móvil despacio con buena iluminación." : anchor == null ? "Apunta al centro de la mesa y mueve el móvil despacio. El producto se colocará automáticamente." : "Toca para mover · pellizca para cambiar tamaño · " + Math.round(scale*100) + " % del modelo"; runOnUiThread(() -> { if (!failed) status.setText(text); }); }
            } catch (Exception exception) { runOnUiThread(() -> fail("La cámara AR se ha interrumpido. Puedes usar Ver en 3D.")); }
        }
        /**
         * Pass 0 compiles the vertex source and pass 1 the fragment source; both are attached
         * before linking.
         */
        private int program(String vertex,String fragment){int p=GLES20.glCreateProgram();for(int type=0;type<2;type++){int s=GLES20.glCreateShader(type==0?GLES20.GL_VERTEX_SHADER:GLES20.GL_FRAGMENT_SHADER);GLES20.glShaderSource(s,type==0?vertex:fragment);GLES20.glCompileShader(s);GLES20.glAttachShader(p,s);}GLES20.glLinkProgram(p);return p;}
        /**
         * Offset is in floats and stride in bytes. The position is moved to the attribute's first
         * float and reset to 0 afterwards, so the next call on the same interleaved buffer starts
         * from the beginning.
         */
        private void attribute(int program, String name, int size, int stride, FloatBuffer buffer, int offset) { int location = GLES20.glGetAttribLocation(program,name); buffer.position(offset); GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, buffer); GLES20.glEnableVertexAttribArray(location); buffer.position(0); }
    }
    /**
     * Direct native-order memory, at 4 bytes per float, as GLES20 attribute pointers require.
     */
    private static FloatBuffer buffer(int floats) { return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(); }
    /** Positions stay Z-up here, STL or 3MF alike; ArGeometry.position turns them Y-up. */
    private static FloatBuffer prepare(List<NativeScene.Part> parts) {
        // Only the lowest Z is tracked, because it alone is passed on as the base height.
        float minX=Float.MAX_VALUE,minY=Float.MAX_VALUE,minZ=Float.MAX_VALUE,maxX=-Float.MAX_VALUE,maxY=-Float.MAX_VALUE; int total=0;
        // Each part must hold whole triangles (9 floats) with finite coordinates. total counts
        // vertices.
        for(NativeScene.Part part:parts){if(part.positions.length%9!=0)throw new IllegalArgumentException();total+=part.positions.length/3;for(int i=0;i<part.positions.length;i+=3){float x=part.positions[i],y=part.positions[i+1],z=part.positions[i+2];if(!Float.isFinite(x)||!Float.isFinite(y)||!Float.isFinite(z))throw new IllegalArgumentException();minX=Math.min(minX,x);maxX=Math.max(maxX,x);minY=Math.min(minY,y);maxY=Math.max(maxY,y);minZ=Math.min(minZ,z);}}
        // Accepts 3 to 600000 vertices, which is at most 200000 triangles.
        if(total<3||total>600000)throw new IllegalArgumentException();
        FloatBuffer result = buffer(total*6);
        // Shading is per face: shade = .45 + .55·|normal·(.2,.4,.8)|, so a normal of (0,0,1) gives
        // .89. Colour 0xFF8000 becomes (1, .502, 0)·shade. Positions are passed with the X/Y
        // centre of the bounds and the minimum Z.
        for(NativeScene.Part part:parts)for(int i=0;i<part.positions.length;i+=9){float[] normal=NativeGeometry.normal(part.positions,i);float shade=.45f+.55f*Math.abs(.2f*normal[0]+.4f*normal[1]+.8f*normal[2]);for(int p=0;p<3;p++){int source=i+p*3;result.put(ArGeometry.position(part.positions[source],part.positions[source+1],part.positions[source+2],(minX+maxX)/2f,(minY+maxY)/2f,minZ));result.put(((part.color>>16)&255)/255f*shade).put(((part.color>>8)&255)/255f*shade).put((part.color&255)/255f*shade);}}
        // Rewound so readers start at vertex 0.
        result.rewind();return result;
    }
    private void button(LinearLayout row, String label, Runnable action) { Button b=new Button(this); b.setText(label); b.setTextSize(11); b.setOnClickListener(ignored -> action.run()); row.addView(b, new LinearLayout.LayoutParams(0,-2,1)); }
    /**
     * Only the first message is kept. The view and session are paused but not closed; onDestroy
     * closes the session, and onResume returns early from then on.
     */
    private void fail(String message) { if (failed) return; failed = true; status.setText(message); if (resumed) { view.onPause(); resumed = false; } if (session != null) session.pause(); }
    /**
     * Fails first so the camera stops, then opens the dialog with a single model, which opens it
     * directly without a chooser.
     */
    private void fallback() { fail("Visor 3D abierto. Cierra esta pantalla para volver al producto."); try { JSONArray models = new JSONArray(); models.put(new JSONObject().put("id", model)); ProductPreview.show(this, product, models); } catch (Exception ignored) {} }
}
