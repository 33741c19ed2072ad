/*
 * Holds private references to a peer, a media dispatcher, a live stream and a playback stream,
 * plus a State value; the class declares no methods.
 */
package bridavex.swiftconnection.dvr;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

public class DVRMan {

    private Peer m_peer;
    private MediaDispatcher m_mediaDispatcher;
    private PeerStream m_liveStream;
    private PeerStream m_playStream;

    private State m_state;
}
