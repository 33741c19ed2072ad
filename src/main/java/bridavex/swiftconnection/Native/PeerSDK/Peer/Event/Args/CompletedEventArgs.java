/*
 * Event data for a completion. The constructor keeps its terminated flag in mTerminated, while
 * isTerminated and release are native calls.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class CompletedEventArgs  extends NativeObject
{
	//======================================================================================================================

	protected boolean mTerminated = false;
	public CompletedEventArgs(boolean terminated)
	{
		mTerminated = terminated;
	}
    @Override
    protected native void nativeRelease();
    public native boolean isTerminated();
}
