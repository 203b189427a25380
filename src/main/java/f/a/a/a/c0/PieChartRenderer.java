/*
 * The GL thread calls onSurfaceCreated once, onSurfaceChanged on each resize and onDrawFrame every
 * frame. The public volatile fields can be written from another thread and are read fresh each
 * frame. onSurfaceChanged sets an orthographic projection that keeps the unit circle round at any
 * aspect ratio, and sizes the hole from the content view. onDrawFrame advances the animation one
 * step and draws up to two arcs through drawArc, which refills one shared vertex buffer on each
 * call.
 */
package f.a.a.a.c0;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.velnebex.passport.android.view.InnerPieChartContentView;

/**
 * Draws the card's stage pie with OpenGL ES 1.0: a ring, clockwise from the top, filled in
 * nextStageColor for currentMile of maxMile, the rest in preStageColor (left out when
 * prestageEnabled is off); its hole fits the content view in its middle. Each frame moves
 * currentMile halfMileSpan miles on, up to targetMile (to 0 before the screen sets one); -1 means no frame has been drawn yet.
 * Miles are relative to the stage's baseMile, which the screen adds back.
 */
public class PieChartRenderer implements GLSurfaceView.Renderer {
    /**
     * Points per full turn; an arc uses its share, for example a quarter turn uses 30 segments.
     */
    private static final int SEGMENTS = 120;

    public volatile long currentMile = -1;
    public volatile long targetMile;
    public volatile long maxMile;
    public volatile long baseMile;
    /**
     * Miles added per frame. A value below 1 is treated as 1.
     */
    public volatile int halfMileSpan = 1;
    public volatile boolean prestageEnabled = true;
    public volatile float[] preStageColor = {0.8f, 0.8f, 0.8f, 1f};
    public volatile float[] nextStageColor = {0.5f, 0.1f, 0.1f, 1f};

    private final InnerPieChartContentView contentView;
    /**
     * Room for one full turn: 121 points, each an inner and an outer x,y pair of 4-byte floats, or
     * 1936 bytes. The buffer is direct and in native order because GL reads it outside the Java
     * heap.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect((SEGMENTS + 1) * 2 * 2 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * The inner radius as a fraction of the outer radius. It stays 0.75 until the first
     * onSurfaceChanged.
     */
    private float innerRadius = 0.75f;

    public PieChartRenderer(InnerPieChartContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so a colour's alpha lets the view behind show through the
        // transparent clear colour.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // Math.max stops a zero height from dividing by zero during layout.
        float aspect = (float) width / Math.max(height, 1);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The short side always spans -1 to 1, so the outer radius of 1 touches it. For example,
        // 800x400 gives an aspect of 2 and x from -2 to 2.
        if (aspect >= 1f) {
            gl.glOrthof(-aspect, aspect, -1f, 1f, -1f, 1f);
        } else {
            gl.glOrthof(-1f, 1f, -1f / aspect, 1f / aspect, -1f, 1f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The hole is as wide as the content view, within 50-90% of the ring.
        float hole = (float) Math.min(contentView.getWidth(), contentView.getHeight()) / Math.max(Math.min(width, height), 1);
        innerRadius = Math.max(0.5f, Math.min(0.9f, hole));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A lower target (a reload in a new stage) is taken at once.
        currentMile = Math.min(targetMile, currentMile + Math.max(halfMileSpan, 1));
        // A maxMile of 0 or less draws an empty ring. Miles beyond maxMile still fill exactly one
        // full turn.
        float filled = maxMile > 0 ? Math.min(1f, (float) currentMile / maxMile) : 0f;
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (prestageEnabled) {
            // Draws the rest of the turn, from where the fill ends back up to the top.
            drawArc(gl, filled, 1f, preStageColor);
        }
        drawArc(gl, 0f, filled, nextStageColor);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /** A ring part from one fraction of the turn to another, as a strip of inner and outer points. */
    private void drawArc(GL10 gl, float from, float to, float[] color) {
        // Rounded, so an arc shorter than half a segment, under 1/240 of a turn, draws nothing.
        // For example, 0.25 to 1 gives 90 steps.
        int steps = Math.round((to - from) * SEGMENTS);
        if (steps <= 0 || color == null) {
            return;
        }
        vertices.clear();
        for (int i = 0; i <= steps; i++) {
            // Starts at the top (pi/2) and decreases, so the ring runs clockwise. A fraction f
            // maps to pi/2 - 2*pi*f; for example, 0.25 lands at 0, on the right.
            double angle = Math.PI / 2 - 2 * Math.PI * (from + (to - from) * i / steps);
            float x = (float) Math.cos(angle);
            float y = (float) Math.sin(angle);
            // Writes an inner then an outer point for each step, the alternating order a triangle
            // strip needs to fill the band between the two radii.
            vertices.put(x * innerRadius).put(y * innerRadius).put(x).put(y);
        }
        // flip sets the limit to the end of what was written and the position to 0, so GL reads
        // from the first point.
        vertices.flip();
        // A three-element colour is drawn fully opaque.
        gl.glColor4f(color[0], color[1], color[2], color.length > 3 ? color[3] : 1f);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        // Two vertices per point, so 90 steps draw 182 vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (steps + 1) * 2);
    }
}
