package sdk;

import android.view.Surface;

import java.nio.FloatBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import bridavex.swiftconnection.NativeGLRender;

/**
 * Stand-in for the native render thread behind NativeGLRender (a plain stand-in: GLES20 draws
 * nothing under Robolectric). A surface of a size makes it call setResolution, a render request
 * makes it call update, as the native thread does.
 */
@Implements(value = NativeGLRender.class, isInAndroidSdk = false)
public class ShadowNativeGLRender {
    @RealObject
    private NativeGLRender real;
    public volatile int renders;

    @Implementation
    protected void nativeSetSurface(Surface surface, int x, int y, int width, int height) {
        if (surface != null)
            ReflectionHelpers.callInstanceMethod(real, "setResolution", ClassParameter.from(int.class, x),
                    ClassParameter.from(int.class, y), ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    @Implementation
    protected void nativeRequestRender() {
        real.update();
        renders++;
    }

    /**
     * The OSD upload: GL has nothing to upload to here (and the JVM's direct buffers, unlike
     * Android's, have no array to wrap), so it only marks the OSD as uploaded.
     */
    @Implementation
    protected void presentOSD(FloatBuffer vertices) {
        Object handle = ReflectionHelpers.getField(real, "mHandle");
        Object osd = ReflectionHelpers.getField(handle, "osd");
        ReflectionHelpers.setField(osd, "shouldUpdate", false);
    }
}
