/*
 * Holds the six int values of a Z-Wave message event: scenario type, node ID, alarm, switch,
 * tamper and temperature. Each value is set once in the constructor and returned unchanged by its
 * own getter.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

import bridavex.swiftconnection.Native.NativeObject;

public class ZWaveMessageOccurredEventArgs extends NativeObject
{
    public static final String TAG = "_ZWaveMessageEventArgs__";
    //======================================================================================================================
    protected int m_nScenarioType;
    protected int m_nNodeID;
    protected int m_nAlarm;
    protected int m_nSwitch;
    protected int m_nTamper;
    protected int m_nTemperature;

    /**
     * The arguments are stored in the order they are given, with no check on range or unit.
     * Passing them out of order silently mislabels the values.
     */
    public ZWaveMessageOccurredEventArgs(int nScenarioType, int nNodeID, int nAlarm, int nSwitch, int nTamper, int nTemperature)
    {
        m_nScenarioType = nScenarioType;
        m_nNodeID       = nNodeID;
        m_nAlarm        = nAlarm;
        m_nSwitch       = nSwitch;
        m_nTamper       = nTamper;
        m_nTemperature  = nTemperature;
    }
    /**
     * Nothing native is held, so release has nothing to do.
     */
    @Override
    protected void nativeRelease()
    {
    }

    public int getScenarioType()
    {
        return m_nScenarioType;
    }
    public int getNodeID()
    {
        return m_nNodeID;
    }
    public int getAlarm()
    {
        return m_nAlarm;
    }
    public int getSwitch()
    {
        return m_nSwitch;
    }
    public int getTamper()
    {
        return m_nTamper;
    }
    public int getTemperature()
    {
        return m_nTemperature;
    }
}
