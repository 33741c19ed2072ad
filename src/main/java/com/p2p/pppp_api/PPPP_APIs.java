/*
 * JNI binding to the native PPPP_API library for P2P tunnels, exposing server-mode and agent-mode
 * session calls and their negative error codes. A static initializer loads the library when the
 * class is first used and records its version. Each instance holds an IP2PTunnelCallback, and
 * tunnelStatusCB and tunnelSessionInfoCB are the Java entry points that forward status and
 * session-info changes to it.
 */
package com.p2p.pppp_api;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class PPPP_APIs
{

    /**
     * Tunnel results: 0 is success, and failures run consecutively from -30000 down to -30023.
     */
    public static final int TUNNEL_ER_NoERROR														=   0;
    public static final int TUNNEL_ER_NOT_INITIALIZED			 	 								= - 30000;
    public static final int TUNNEL_ER_EXCEED_MAX_SERVICE			 								= - 30001;
    public static final int TUNNEL_ER_BIND_LOCAL_SERVICE			 								= - 30002;
    public static final int TUNNEL_ER_LISTEN_LOCAL_SERVICE		 	 								= - 30003;
    public static final int TUNNEL_ER_FAIL_CREATE_THREAD							 				= - 30004;
    public static final int TUNNEL_ER_ALREADY_CONNECTED			 	 								= - 30005;
    public static final int TUNNEL_ER_DISCONNECTED			 	 	 								= - 30006;
    public static final int TUNNEL_ER_ALREADY_INITIALIZED			 								= - 30007;
    public static final int TUNNEL_ER_AUTH_FAILED					 								= - 30008;
    public static final int TUNNEL_ER_EXCEED_MAX_LEN				 								= - 30009;
    public static final int TUNNEL_ER_INVALID_SID					 								= - 30010;
    public static final int TUNNEL_ER_UID_UNLICENSE				 	 								= - 30011;
    public static final int TUNNEL_ER_UID_NO_PERMISSION			 	 								= - 30012;
    public static final int TUNNEL_ER_UID_NOT_SUPPORT_RELAY		 								= - 30013;
    public static final int TUNNEL_ER_DEVICE_NOT_ONLINE			 	 								= - 30014;
    public static final int TUNNEL_ER_DEVICE_NOT_LISTENING			 								= - 30015;
    public static final int TUNNEL_ER_NETWORK_UNREACHABLE			 								= - 30016;
    public static final int TUNNEL_ER_FAILED_SETUP_CONNECTION		 								= - 30017;
    public static final int TUNNEL_ER_LOGIN_FAILED					 								= - 30018;
    public static final int TUNNEL_ER_EXCEED_MAX_SESSION			 								= - 30019;
    public static final int TUNNEL_ER_AGENT_NOT_SUPPORT			 	 								= - 30020;
    public static final int TUNNEL_ER_INVALID_ARG					 								= - 30021;
    public static final int TUNNEL_ER_OS_RESOURCE_LACK			 	 								= - 30022;
    public static final int TUNNEL_ER_AGENT_NOT_CONNECTING			 								= - 30023;

    /**
     * Separate from the tunnel codes, which all lie in the -30000 range.
     */
    public static  final int API_ER_ANDROID_NULL                                                    = -10000;


    /**
     * Stays 0 when the library fails to load.
     */
    public static int	ms_verAPI;
    static
    {
        try
        {
            System.loadLibrary("PPPP_API");
            ms_verAPI = P2PTunnel_Version();
        }
        catch (UnsatisfiedLinkError err)
        {
            // A load failure is only printed, so the class still initializes and later native
            // calls throw UnsatisfiedLinkError.
            System.out.println("loadLibrary PPPP_API lib," + err.getMessage());
        }

    }

    public static native int P2PTunnel_Version();

    public native int P2PTunnel_ShowDebug(int nShowLevel);
    public native int P2PTunnel_SetBufSize(int nType, int nBufByte);
    // get last activity time (which is IO activity) of the spec. session
    public native int P2PTunnel_LastIOTime(int nSessionIndex);
    public native int P2PTunnelAgent_PortMapping(int nSessionIndex, int nLocalPort, int nIsTCP);

    public native void P2PTunnelAgent_StopPortMapping(int nSessID);
    public native int P2PTunnelAgent_StopPortMapping_byIndexArray(int[] sessionIdx, int nOpt);

    // Server Mode
    public native int P2PTunnelServerInitialize(int nMaxTunnels);
    public native int P2PTunnelServerDeInitialize();
    public native int P2PTunnelServer_Start(String sUID);
    public native void P2PTunnelServer_Stop();
    public native int P2PTunnelServer_Disconnect(int nSessionIndex);

    /**
     * Takes a caller-made st_PPPP_Session, passed to the native call.
     */
    public native int P2PTunnelServer_Check(int sessionIndex, st_PPPP_Session session);

    // Agent Mode

    public native int P2PTunnelAgentInitialize(int nMaxTunnels);

    public native int P2PTunnelAgentDeInitialize();
    public native int P2PTunnelAgent_GetFreeSession();
    public native int P2PTunnelAgent_Connect(String p2pNumber, byte[] pBuffId, int nIdSize, int[] pnTunnelIndex);

    public native int P2PTunnelAgent_Connect_Parallel( String p2pNumber,  int nRetry,  byte[] pBuffId,  int nIdSize,  int[] pnTunnelIndex);
    public native int P2PTunnelAgent_Connect_Stop( String p2pNumber);

    public native int P2PTunnelAgent_Disconnect(int nSessionIndex);
    public native int P2PTunnelAgent_GetProfile(int nSessionIndex, st_User_Profile profiles);


    public native int P2PTunnelAgent_Abort(int nSessionIndex);

    /**
     * Static, unlike P2PTunnelServer_Check, so it can be called without an instance.
     */
    public static native int P2PTunnelAgent_Check(int sessionIndex, st_PPPP_Session session);

    /**
     * May be null, and then both callback methods do nothing.
     */
    public IP2PTunnelCallback 	mSelf 			= null;
    public interface IP2PTunnelCallback
    {

        public void onTunnelStatusChanged(int sessionIndex, int nStatus);
        public int  onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);

    }


    public PPPP_APIs(IP2PTunnelCallback callback)
    {
        mSelf = callback;
    }


    public void tunnelStatusCB(int nSessionIndex, int nStatus)
    {
        if (mSelf != null)mSelf.onTunnelStatusChanged(nSessionIndex, nStatus);
    }


    public int tunnelSessionInfoCB(sP2PTunnelSessionInfo sessionInfo)
    {
        // Returns 0 when no callback is set.
        int	iRet = 0;
        if (mSelf != null) iRet = mSelf.onTunnelSessionInfoChanged(sessionInfo);
        return iRet;
    }
}
