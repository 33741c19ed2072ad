/*
 * Carries the value of a progress event. getPercentage returns the number given to the constructor
 * unchanged, with no range check.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class ProgressChangedEventArgs  extends NativeObject
{
	//======================================================================================================================
	protected int mProgress;
	
	public ProgressChangedEventArgs(int nProgress)
	{
		mProgress = nProgress;
	}
    @Override
    protected native void nativeRelease();
    public int getPercentage()
    {
    	return mProgress;
    }
}
