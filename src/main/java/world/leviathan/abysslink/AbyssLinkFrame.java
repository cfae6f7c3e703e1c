/*
 * Immutable, validated AbyssLink message: a minor version byte, a type code, a 64-bit request id
 * and a payload capped at 64 KiB.
 */
package world.leviathan.abysslink;

import java.util.Objects;

public record AbyssLinkFrame(int minor, int type, long requestId, byte[] payload) {
    public static final int MAX_PAYLOAD = 64 * 1024;

    public AbyssLinkFrame {
        if (minor < 0 || minor > 0xFF) {
            throw new IllegalArgumentException("Invalid minor version");
        }
        if (!validType(type)) {
            throw new IllegalArgumentException("Unknown message type");
        }
        Objects.requireNonNull(payload, "payload");
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("Payload too large");
        }
        // Cloning here and in payload() means neither the caller's array nor a returned array can
        // change the frame.
        payload = payload.clone();
    }

    public AbyssLinkFrame(int type, long requestId, byte[] payload) {
        this(0, type, requestId, payload);
    }

    public byte[] payload() {
        return payload.clone();
    }

    /**
     * Returns the internal array without a copy, for the encoder only. Writing to it would change
     * the frame.
     */
    byte[] wirePayload() {
        return payload;
    }

    public static boolean validType(int type) {
        // Valid types are 1 through 7 and 255. The codec applies this same check to incoming
        // headers.
        return type >= 1 && type <= 7 || type == 255;
    }
}
