package bridavex.swiftconnection;

/**
 * Rectangle of one pane on the panel and the channel it shows.
 */
public class View {
	private final int mChannel;
	private final int mX;
	private final int mY;
	private final int mWidth;
	private final int mHeight;

	public View(int channel, int x, int y, int width, int height) {
		mChannel = channel;
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int Channel() {
		return mChannel;
	}

	public int X() {
		return mX;
	}

	public int Y() {
		return mY;
	}

	public int Width() {
		return mWidth;
	}

	public int Height() {
		return mHeight;
	}
}
