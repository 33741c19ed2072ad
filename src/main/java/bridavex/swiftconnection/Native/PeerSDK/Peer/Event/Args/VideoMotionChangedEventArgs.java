/*
 * Carries the active and deactive int arrays of a motion-change event. Both arrays are stored and
 * returned by reference, and release is empty because only Java fields are held.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class VideoMotionChangedEventArgs extends NativeObject
{
	//======================================================================================================================

	protected int mActive[];
	protected int mDeactive[];
	public VideoMotionChangedEventArgs(int nActive[], int nDeactive[])
	{
		mActive = nActive;
		mDeactive = nDeactive;
	}

	@Override
	protected void nativeRelease()
	{
	}

	public int[] getActive()
	{
		return mActive;
	}
	public int[] getDeactive()
	{
		return mDeactive;
	}
}
