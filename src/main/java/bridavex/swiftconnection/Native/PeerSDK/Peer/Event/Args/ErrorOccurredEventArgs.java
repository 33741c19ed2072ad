/*
 * Holds an error event's boolean result and its message. Both are set once in the constructor and
 * returned by result and message.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class ErrorOccurredEventArgs extends NativeObject
{
	public static final String TAG = "__ErrorOccurredEventArgs__";
	//======================================================================================================================
	protected boolean mResult;
	protected String mMessage;
	
	public ErrorOccurredEventArgs(boolean result, String message)
	{
		mResult = result;
		mMessage = message;
	}
	
    /**
     * Left empty because this object keeps only Java fields and has no native state to free.
     */
    @Override
    protected void nativeRelease()
    {
    }

    public boolean result()
    {
    	return mResult;
    }
    public String message()
    {
    	return mMessage;
    }
}
