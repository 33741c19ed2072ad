package bridavex.swiftconnection.Native.LibMedia.AudioDecorder;

import java.nio.ByteBuffer;

import bridavex.swiftconnection.Native.NativeObject;

/**
 * Base of the native audio decoders: decode srcbuffer's nSize bytes into dstbuffer.
 */
public abstract class AudioDecoder extends NativeObject
{
    public abstract boolean decode(
            ByteBuffer srcbuffer,
            ByteBuffer dstbuffer,
            int nSize,
            Integer nError,
            Integer nErrorCode);
}
