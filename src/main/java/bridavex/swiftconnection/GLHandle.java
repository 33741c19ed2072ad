package bridavex.swiftconnection;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import bridavex.swiftconnection.Type.Size;

/**
 * GL resources of the renderer: the two programs with their slots and uniforms, the index buffers
 * of a quad, the OSD layer and one entry per channel's video.
 */
public class GLHandle {
	/**
	 * Two triangles of the quad whose vertices createVertex / createOSDVertex lay out.
	 */
	private static final byte[] QUAD = {0, 1, 2, 2, 3, 0};

	public ByteBuffer Indices = ByteBuffer.allocateDirect(QUAD.length).put(QUAD);
	public ByteBuffer osd_Indices = ByteBuffer.allocateDirect(QUAD.length).put(QUAD);

	public int programHandle;
	public int positionSlot;
	public int colorSlot;
	public int texCoordSlot;
	public int scaleMat;
	public int scaleAjustShiftMat;
	public int translateMat;
	public int textureUniformY;
	public int textureUniformU;
	public int textureUniformV;
	public int textureUniformVideo;

	public int osd_programHandle;
	public int osd_positionSlot;
	public int osd_colorSlot;
	public int osd_texCoordSlot;
	public int textureUniformOSD;

	public GLOSD osd;
	public ArrayList<GLVideo> video = new ArrayList<GLVideo>();

	/**
	 * A texture padded to power-of-two sides, its row stride in bytes and its GL name.
	 */
	public class TextureBox {
		public Size size = new Size();
		public int stride;
		public int[] texture = new int[1];

		void release() {
			if (texture[0] != 0) {
				GLES20.glDeleteTextures(1, texture, 0);
				texture[0] = 0;
			}
		}
	}

	/**
	 * The drawing layer over the video (grid lines), RGBA.
	 */
	public class GLOSD {
		public Size size = new Size();
		public TextureBox texBox;
		public ByteBuffer osdBits;
		public boolean shouldUpdate = false;
		public boolean shouldGenTexture = true;

		public void release() {
			if (texBox != null)
				texBox.release();
			osdBits = null;
		}
	}

	/**
	 * Planes of one channel's video: one RGBA plane (format 1) or Y, U and V (format 2).
	 */
	public class GLVideo {
		public int id;
		public int format;
		public Size size = new Size();
		public ArrayList<TextureBox> texBoxs = new ArrayList<TextureBox>();
		public ArrayList<byte[]> videoBits = new ArrayList<byte[]>();
		public boolean shouldUpdate = false;
		public boolean shouldGenTexture = true;

		public void release() {
			for (TextureBox box : texBoxs)
				box.release();
			texBoxs.clear();
			videoBits.clear();
		}
	}

	/**
	 * Index of the video entry of the channel, or -1.
	 */
	public int FindVideo(int channel) {
		for (int i = 0; i < video.size(); i++) {
			if (video.get(i).id == channel)
				return i;
		}
		return -1;
	}

	public void release() {
		if (osd != null) {
			osd.release();
			osd = null;
		}
		for (GLVideo v : video)
			v.release();
		video.clear();
		if (programHandle != 0)
			GLES20.glDeleteProgram(programHandle);
		if (osd_programHandle != 0)
			GLES20.glDeleteProgram(osd_programHandle);
		programHandle = osd_programHandle = 0;
	}
}
