/*
 * Builds and parses two binary packet layouts. The first is a 36-byte header (an 8-byte marker,
 * version byte 1, a type byte, a 16-bit payload length, a 16-byte session UUID and a 64-bit token)
 * followed by the payload. encodeHeader writes that header. decodePacket checks the same fields in
 * turn, with hasMagic as its first gate. decodeFrames reads a separate layout, two 32-bit words
 * then length-prefixed Opus frames, into an AudioBatch.
 */
package app.audio.output;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public abstract class PacketCodec {
    /**
     * The 8 bytes every header starts with; hasMagic compares incoming data against them byte by
     * byte.
     */
    public static final byte[] MAGIC = new byte[]{86, 67, 78, 65, 67, 75, 48, 49};

    /**
     * Writes big-endian, which is ByteBuffer's default. Returns the buffer positioned at 36, so
     * the caller puts exactly payloadLength payload bytes next. decodePacket reads the length
     * field back as unsigned 16 bits.
     */
    public static ByteBuffer encodeHeader(int packetType, UUID sessionId, long token, int payloadLength) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(36 + payloadLength);
        byteBuffer.put(MAGIC);
        byteBuffer.put((byte)1);
        byteBuffer.put((byte)packetType);
        byteBuffer.putShort((short)payloadLength);
        byteBuffer.putLong(sessionId.getMostSignificantBits());
        byteBuffer.putLong(sessionId.getLeastSignificantBits());
        byteBuffer.putLong(token);
        return byteBuffer;
    }

    /**
     * Accepts 11 to 1500 bytes that lie within data. After the header word and starting sequence,
     * each frame is a 2-byte unsigned length plus that many bytes, and each frame takes the next
     * sequence number: starting at 100, three frames get 100, 101 and 102. Any malformed input
     * throws IllegalArgumentException.
     */
    public static AudioBatch decodeFrames(int length, byte[] data) {
        if (length < 11 || length > 1500 || length > data.length) {
            throw new IllegalArgumentException("Invalid UDP packet size");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        int header = byteBuffer.getInt();
        int sequence = byteBuffer.getInt();
        ArrayList<AudioChunk> arrayList = new ArrayList<>();
        while (byteBuffer.hasRemaining()) {
            // 1490 is the 1500-byte limit minus the 8-byte prefix and one 2-byte length.
            int maxFrameLength = 1490;
            if (byteBuffer.remaining() < 2) {
                throw new IllegalArgumentException("Truncated frame length");
            }
            int frameLength = Short.toUnsignedInt(byteBuffer.getShort());
            // The size check runs before each add, so a ninth frame throws and a batch holds at
            // most 8.
            if (frameLength == 0 || frameLength > maxFrameLength || frameLength > byteBuffer.remaining() || arrayList.size() >= 8) {
                throw new IllegalArgumentException("Invalid Opus frame length");
            }
            byte[] frame = new byte[frameLength];
            byteBuffer.get(frame);
            arrayList.add(new AudioChunk(sequence, frame));
            ++sequence;
        }
        return new AudioBatch(header, arrayList);
    }

    public static boolean hasMagic(int length, byte[] data) {
        // Returns false rather than indexing past data when length is shorter than the marker or
        // longer than the array.
        if (length < MAGIC.length || length > data.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; ++i) {
            if (data[i] == MAGIC[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Returns null, never throws, on a bad marker, a short packet, a version other than 1, a
     * length mismatch, another session or a zero token. The returned payload is a slice sharing
     * data's bytes from offset 36.
     */
    public static AudioFrame decodePacket(byte[] data, int length, UUID sessionId) {
        if (!hasMagic(length, data) || length < 36) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, length);
        byteBuffer.position(8);
        if (byteBuffer.get() != 1) {
            return null;
        }
        int packetType = byteBuffer.get() & 0xFF;
        int payloadLength = Short.toUnsignedInt(byteBuffer.getShort());
        // For example, a 100-byte packet must declare a 64-byte payload.
        if (payloadLength != length - 36) {
            return null;
        }
        if (byteBuffer.getLong() != sessionId.getMostSignificantBits() || byteBuffer.getLong() != sessionId.getLeastSignificantBits()) {
            return null;
        }
        long token = byteBuffer.getLong();
        if (token == 0L) {
            return null;
        }
        return new AudioFrame(packetType, token, byteBuffer.slice());
    }
}
