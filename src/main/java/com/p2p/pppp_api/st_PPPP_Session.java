package com.p2p.pppp_api;

/**
 * A tunnel session as the PPPP library reports it.
 */
public class st_PPPP_Session
{
	/**
	 * Text of a fixed-size, NUL-terminated byte buffer.
	 */
	public static String bytes2Str(byte[] buffer)
	{
		int len = 0;
		while (len < buffer.length && buffer[len] != 0)
			len++;
		return new String(buffer, 0, len);
	}
}
