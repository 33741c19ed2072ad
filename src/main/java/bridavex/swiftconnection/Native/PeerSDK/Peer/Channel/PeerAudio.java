/*
 * Binds a Java object to the audio side of one numbered channel of a native peer. It can be built
 * from a Peer or from a raw native peer address, and native code answers isPresent. Its native
 * state is released when the object is finalized.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerAudio extends NativeBaseObject
{
     public static final String TAG = "__PeerAudio__";
     //======================================================================================================================

     public PeerAudio(Peer peer, int nChannel)
     {
         // peer must be non-null, because its native address is read before native setup starts.
         nativeInit(peer.getNativeAddress(), nChannel);
     }
     public PeerAudio(long mPeerAddress, int nChannel)
     {
         nativeInit(mPeerAddress, nChannel);
     }

     @Override
     protected void finalize() throws Throwable 
     {
    	    super.finalize();
            // Native release runs only after superclass finalization, once the collector reclaims
            // this object.
            nativeRelease();
     }
      
     protected native void nativeInit(long mPeerAddress, int nChannel);
     @Override
     protected native void nativeRelease();

     public native boolean isPresent();
}
