/*
 * Plain int codes for recording kinds, with the values 0, 1 and 2.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.Type;

public class Recording
{
	public static int Recording_None	=  0;
	public static int Recording_Regular	=  1;
	public static int Recording_Event	=  2; 
};
