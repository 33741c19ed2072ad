package bridavex.swiftconnection.Native;

/**
 * Base of every native wrapper. The native side keeps the address of its object in
 * mNativeAddress; each wrapper frees that object in nativeRelease.
 */
public abstract class NativeObject {

	/**
	 * Address of the native object, set by the native side (0 while none is attached).
	 */
	protected long mNativeAddress = 0;

	public long getNativeAddress() {
		return mNativeAddress;
	}

	protected abstract void nativeRelease();
}
