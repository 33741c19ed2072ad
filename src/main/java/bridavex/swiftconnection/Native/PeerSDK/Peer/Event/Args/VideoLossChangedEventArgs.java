/*
 * Holds the two int channel lists of a video-loss change, active and deactive, exactly as the
 * constructor received them.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class VideoLossChangedEventArgs extends NativeObject
{
	public static final String TAG = "_VideoLossChangedEventArgs__";
	//======================================================================================================================

	protected int mActive[];
	protected int mDeactive[];

	/**
	 * The arrays are stored by reference and the getters return those same arrays, so a change
	 * made on either side shows through the other.
	 */
	public VideoLossChangedEventArgs(int nActive[], int nDeactive[])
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
