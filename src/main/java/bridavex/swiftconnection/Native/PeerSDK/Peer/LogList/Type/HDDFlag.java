/*
 * Holds int codes for disk record modes.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type;

public class HDDFlag {
    public static int HDDFlag_None      = 0x00;
    public static int HDDFlag_ReadOnly  = 0x01;
    public static int HDDFlag_Writable  = 0x02;
    /**
     * 0x03 is the bitwise OR of ReadOnly (0x01) and Writable (0x02).
     */
    public static int HDDFlag_Overwritable  = 0x03;

}
