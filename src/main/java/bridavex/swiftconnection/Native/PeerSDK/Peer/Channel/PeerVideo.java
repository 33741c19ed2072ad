/*
 * Binds to the video side of one channel of a native peer, built from a Peer or from its raw
 * address. Format, motion state, loss state and a PTZ object all come from native calls, and
 * native state is released at finalization.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerVideo extends NativeBaseObject
{
     public static final String TAG = "__PeerVideo__";
     //======================================================================================================================

     public PeerVideo(Peer peer, int nChannel)
     {
         // peer must be non-null, since getNativeAddress is called on it before native setup.
         nativeInit(peer.getNativeAddress(), nChannel);
     }
     public PeerVideo(long mPeerAddress, int nChannel)
     {
         nativeInit(mPeerAddress, nChannel);
     }

     @Override
     protected void finalize() throws Throwable 
     {
    	    super.finalize();
            // super.finalize runs first, and the native video state is released after it.
            nativeRelease();
     }
      
     protected native void nativeInit(long mPeerAddress, int nChannel);
     @Override
     protected native void nativeRelease();
     
     public native int getFormat();
     public native boolean isMotion();
     public native boolean isLoss();
   
     public native PeerPTZ getPTZ();
}
