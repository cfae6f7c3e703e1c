/*
 * Converts between the AbyssLink byte stream and AbyssLinkFrame objects, using a fixed header
 * followed by the payload. decode validates header fields with absolute reads and leaves the
 * reader index untouched until the whole frame is buffered. It then consumes the header and
 * payload together. encode writes the same layout. The payload limit is set per instance and may
 * be lower than the frame cap.
 */
package world.leviathan.abysslink;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;

public final class AbyssLinkFrameCodec extends ByteToMessageCodec<AbyssLinkFrame> {
    /**
     * Layout: 4-byte magic, major version byte (1), minor byte, type byte, flags byte (0), 4-byte
     * unsigned length, 8-byte request id. 4+1+1+1+1+4+8 = 20.
     */
    public static final int HEADER_SIZE = 20;
    public static final int MAGIC = 1094867276;

    private final int maxPayload;

    public AbyssLinkFrameCodec(int maxPayload) {
        if (maxPayload < 0 || maxPayload > AbyssLinkFrame.MAX_PAYLOAD) {
            throw new IllegalArgumentException("Invalid payload limit");
        }
        this.maxPayload = maxPayload;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Returning without consuming lets ByteToMessageCodec call again once more bytes arrive.
        if (in.readableBytes() < HEADER_SIZE) {
            return;
        }
        int start = in.readerIndex();
        // get reads leave the reader index unchanged, so a partial frame can be examined again
        // later. A thrown exception is passed down the pipeline by the decoder base class.
        if (in.getInt(start) != MAGIC) {
            throw new CorruptedFrameException("Invalid AbyssLink magic");
        }
        if (in.getUnsignedByte(start + 4) != 1) {
            throw new CorruptedFrameException("Unsupported AbyssLink major version");
        }
        int minor = in.getUnsignedByte(start + 5);
        int type = in.getUnsignedByte(start + 6);
        if (!AbyssLinkFrame.validType(type)) {
            throw new CorruptedFrameException("Unknown AbyssLink message type");
        }
        if (in.getUnsignedByte(start + 7) != 0) {
            throw new CorruptedFrameException("Unsupported AbyssLink flags");
        }
        long length = in.getUnsignedInt(start + 8);
        // The limit is checked before waiting for the body, so an oversized announced length fails
        // at once instead of being buffered. The unsigned read stops a high bit from turning the
        // length negative.
        if (length > maxPayload) {
            throw new TooLongFrameException("AbyssLink payload exceeds limit");
        }
        // For example, a 100-byte payload needs 120 readable bytes: at 119 the method waits, at
        // 120 it decodes.
        if (in.readableBytes() - HEADER_SIZE < length) {
            return;
        }

        long requestId = in.getLong(start + 12);
        in.skipBytes(HEADER_SIZE);
        // The int cast cannot lose value, because length is at most maxPayload, which is at most
        // 64 KiB.
        byte[] payload = new byte[(int) length];
        in.readBytes(payload);
        // The record constructor validates again and copies the array.
        out.add(new AbyssLinkFrame(minor, type, requestId, payload));
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, AbyssLinkFrame frame, ByteBuf out) {
        byte[] payload = frame.wirePayload();
        // This enforces the instance limit, which can be below the frame's own 64 KiB cap.
        if (payload.length > maxPayload) {
            throw new TooLongFrameException("AbyssLink payload exceeds limit");
        }
        out.writeInt(MAGIC)
                .writeByte(1)
                .writeByte(frame.minor())
                .writeByte(frame.type())
                .writeByte(0)
                .writeInt(payload.length)
                .writeLong(frame.requestId())
                .writeBytes(payload);
    }
}
