package sdk;

/**
 * IMA ADPCM (4 bits a sample), the codec of the SDK's two-way audio: a block is a 4-byte header
 * (predictor, little-endian 16 bits; step index; 0) and two samples a byte, low nibble first.
 */
public class ImaAdpcm {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
        107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724,
        796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
        4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
        20350, 22385, 24623, 27086, 29794, 32767};

    private int predictor;
    private int index;

    public void reset() {
        predictor = 0;
        index = 0;
    }

    /** Encodes count samples into out (4 + count / 2 bytes); the bytes written. */
    public int encode(short[] pcm, int count, byte[] out) {
        out[0] = (byte) predictor;
        out[1] = (byte) (predictor >> 8);
        out[2] = (byte) index;
        out[3] = 0;
        for (int i = 0; i < count; i++) {
            int step = STEPS[index];
            int diff = pcm[i] - predictor;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            if (diff >= step) { code |= 4; diff -= step; delta += step; }
            step >>= 1;
            if (diff >= step) { code |= 2; diff -= step; delta += step; }
            step >>= 1;
            if (diff >= step) { code |= 1; delta += step; }
            predictor = clamp(predictor + ((code & 8) != 0 ? -delta : delta));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            if ((i & 1) == 0)
                out[4 + i / 2] = (byte) code;
            else
                out[4 + i / 2] |= (byte) (code << 4);
        }
        return 4 + (count + 1) / 2;
    }

    /** Decodes one block of length bytes into samples. */
    public static short[] decode(byte[] block, int length) {
        int predictor = (short) ((block[0] & 0xFF) | (block[1] << 8));
        int index = Math.max(0, Math.min(88, block[2]));
        // The header's predictor only seeds decoding and is not output, unlike IMA ADPCM blocks in
        // WAV files, whose header sample is the block's first; so length bytes give (length - 4) *
        // 2 samples, and the encoder's header carries the predictor left by the previous block.
        short[] pcm = new short[(length - 4) * 2];
        for (int i = 0; i < pcm.length; i++) {
            int code = (block[4 + i / 2] >> ((i & 1) * 4)) & 0xF;
            int step = STEPS[index];
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            predictor = clamp(predictor + ((code & 8) != 0 ? -delta : delta));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            pcm[i] = (short) predictor;
        }
        return pcm;
    }

    private static int clamp(int value) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
