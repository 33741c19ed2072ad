/*
 * Holds the profile read back by P2PTunnelAgent_GetProfile: three user ports, an HTTP port and
 * three 128-byte text buffers that the getters turn into Strings through
 * st_PPPP_Session.bytes2Str.
 */
package com.p2p.pppp_api;

public class st_User_Profile
{
	public int HttpPort;
	public int UserPort_1;
	public int UserPort_2;
	public int UserPort_3;
	byte[] FirmwareVersion;
	byte[] ModalName;
	byte[] DeviceName;

	public st_User_Profile(){
		HttpPort = 0;
		UserPort_1 = 0;
		UserPort_2 = 0;
		UserPort_3 = 0;
		// Each buffer is preallocated at 128 bytes, which bounds the text it can hold.
		FirmwareVersion = new byte[128];
		ModalName = new byte[128];
		DeviceName = new byte[128];
	}

	public String getFirmwareVersion(){
		return st_PPPP_Session.bytes2Str(FirmwareVersion);
	}

	public String getModalName(){
		return st_PPPP_Session.bytes2Str(ModalName);
		}

	public String getDeviceName(){
		return st_PPPP_Session.bytes2Str(DeviceName);
	}
}
