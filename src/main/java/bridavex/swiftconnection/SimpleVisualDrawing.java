package bridavex.swiftconnection;

import java.nio.ByteBuffer;

/**
 * Draws the grid lines of a visual into the renderer's OSD layer: the outline of every pane, in
 * RGBA over a transparent background.
 */
public class SimpleVisualDrawing {
	private static final byte[] LINE_COLOR = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

	/**
	 * True when the lines were drawn; false when the renderer has no OSD buffer yet.
	 */
	public boolean draw(NativeGLRender render, Visual visual) {
		if (render == null || visual == null || visual.Width() <= 0 || visual.Height() <= 0)
			return false;
		int[] separate = new int[1];
		ByteBuffer bits = render.beginDrawing(visual.Width(), visual.Height(), separate);
		if (bits == null)
			return false;
		try {
			int stride = separate[0];
			bits.position(0);
			bits.put(new byte[bits.capacity()]);
			for (View view : visual.Views()) {
				int left = view.X() - visual.X();
				int top = view.Y() - visual.Y();
				int right = Math.min(left + view.Width(), visual.Width()) - 1;
				int bottom = Math.min(top + view.Height(), visual.Height()) - 1;
				for (int x = left; x <= right; x++) {
					putPixel(bits, stride, x, top);
					putPixel(bits, stride, x, bottom);
				}
				for (int y = top; y <= bottom; y++) {
					putPixel(bits, stride, left, y);
					putPixel(bits, stride, right, y);
				}
			}
			bits.position(0);
		} finally {
			render.endDrawing();
		}
		return true;
	}

	private static void putPixel(ByteBuffer bits, int stride, int x, int y) {
		if (x < 0 || y < 0)
			return;
		bits.position(y * stride + x * LINE_COLOR.length);
		bits.put(LINE_COLOR);
	}
}
