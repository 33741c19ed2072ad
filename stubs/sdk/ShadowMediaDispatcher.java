package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import bridavex.swiftconnection.AudioRender;
import bridavex.swiftconnection.GLPanel;
import bridavex.swiftconnection.NativeGLRender;
import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;

/**
 * Stand-in for the native decoder behind MediaDispatcher (a plain stand-in: the stand-in DVR's
 * frames are raw YUV already). A frame is written into the planes the panel's renderer hands out
 * (beginVideo/endVideo), then the panel renders. It has no hardware decoder: asking for one
 * reports the failure as the native side does, through HWDecodingFaild.
 */
@Implements(value = MediaDispatcher.class, isInAndroidSdk = false)
public class ShadowMediaDispatcher {
    @RealObject
    private MediaDispatcher real;
    private volatile GLPanel panel;
    private volatile AudioRender audio;

    @Implementation
    protected void nativeInit(int nChannels, int nBufferSize, byte[][][] videoBuffers, GLPanel glPanel, byte[] audioBuffer, AudioRender audioRender) {
        panel = glPanel;
        audio = audioRender;
    }

    @Implementation
    protected void setGLView(GLPanel glPanel) {
        panel = glPanel;
    }

    @Implementation
    protected void setAudioRender(AudioRender audioRender) {
        audio = audioRender;
    }

    @Implementation
    protected boolean getUsingHardwareDecoding() {
        return false;
    }

    @Implementation
    protected void setUsingHardwareDecoding(boolean using) {
        if (using)
            real.HWDecodingFaild();
    }

    @Implementation
    protected void nativeRelease() {
        panel = null;
        audio = null;
    }

    /** Hands decoded sound (16-bit PCM) to the audio render. */
    void audio(byte[] pcm) {
        AudioRender to = audio;
        if (to != null)
            to.write(pcm, pcm.length);
    }

    /** Writes one YUV 4:2:0 frame of the channel into the renderer and renders. */
    void video(int channel, int width, int height, byte[][] planes) {
        GLPanel to = panel;
        if (to == null)
            return;
        NativeGLRender render = to.getRender();
        byte[][] data = new byte[3][];
        int[] separate = new int[3];
        boolean ready = ReflectionHelpers.callInstanceMethod(render, "beginVideo",
                ClassParameter.from(int.class, channel), ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height), ClassParameter.from(int.class, 2),
                ClassParameter.from(byte[][].class, data), ClassParameter.from(int[].class, separate));
        if (!ready)
            return;
        try {
            int[] sub = {1, 2, 2};
            for (int p = 0; p < 3; p++) {
                int w = width / sub[p], h = height / sub[p];
                for (int row = 0; row < h; row++)
                    System.arraycopy(planes[p], row * w, data[p], row * separate[p], w);
            }
        } finally {
            ReflectionHelpers.callInstanceMethod(render, "endVideo", ClassParameter.from(int.class, channel));
        }
        to.doRender();
    }
}
