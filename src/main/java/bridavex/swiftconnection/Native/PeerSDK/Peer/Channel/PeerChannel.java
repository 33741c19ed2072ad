/*
 * Represents one numbered channel of a native peer. Native code answers its index, its name and
 * its video and audio objects, and the channel's native state is freed at finalization.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerChannel extends NativeBaseObject
{
     public static final String TAG = "__PeerChannel__";
     //======================================================================================================================

      public PeerChannel(Peer peer, int nChannel)
      {
          // Unlike PeerAudio and PeerVideo, this passes the Peer object itself to native code, not
          // its native address.
          nativeInit(peer, nChannel);
      }

      @Override
      protected void finalize() throws Throwable 
      {
    	    super.finalize();
            // This runs after superclass finalization. The public nativeRelease below can also be
            // called directly.
            nativeRelease();
      }
      
      protected native void nativeInit(Peer peer, int nChannel);
      @Override
      public native void nativeRelease();

      public native int getIndex();
      public native String getName();
      public native PeerVideo getVideo();
      public native PeerAudio getAudio();
}
