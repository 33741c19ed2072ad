/*
 * Exposes a native LPCM audio decoder through the AudioDecoder interface. Construction prepares
 * native state, the public decode is a thin pass-through to the native Decode, and native release
 * frees that state.
 */
package bridavex.swiftconnection.Native.LibMedia.AudioDecorder;

import java.nio.ByteBuffer;

public class LPCMAudioDecoder extends AudioDecoder
{
    public static final String TAG = "__LPCMAudioDecoder__";
    //======================================================================================================================

    public LPCMAudioDecoder()
    {
        nativeInit();

    }
    protected native long nativeInit();
    @Override
    protected native void nativeRelease();

	protected native boolean Decode(
			    ByteBuffer srcbuffer,
			    ByteBuffer dstbuffer,
                int nSize,
                Integer nError,
                Integer nErrorCode);


    @Override
    public boolean decode(
		    java.nio.ByteBuffer srcbuffer, 
		    java.nio.ByteBuffer dstbuffer, 
		    int nSize,
		    Integer nError,
	        Integer nErrorCode) 
	{
    	// No checks or conversion happen here, so any null buffer or size that disagrees with the
    	// buffer contents goes straight to the native decoder.
    	return Decode(srcbuffer, dstbuffer, nSize, nError, nErrorCode);
	}
}
