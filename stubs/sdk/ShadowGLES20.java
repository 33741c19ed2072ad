package sdk;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL state the renderer reads back (GL draws nothing under Robolectric): the
 * viewport set with glViewport is what glGetIntegerv(GL_VIEWPORT) answers, so a snapshot has the
 * panel's size. glReadPixels leaves the buffer as it is (a black picture).
 */
@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
    private static final int[] viewport = new int[4];

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        synchronized (viewport) {
            viewport[0] = x;
            viewport[1] = y;
            viewport[2] = width;
            viewport[3] = height;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (pname != GLES20.GL_VIEWPORT)
            return;
        synchronized (viewport) {
            params.put(params.position(), viewport, 0, 4);
        }
    }
}
