/*
 * Adapts brand plugin messages for TrafficBrandHandler. brand pulls the brand string out of a
 * message tagged with either of two names and returns null for anything else. packet builds a
 * replacement message carrying a new string. packet reuses the tag and extended flag saved by the
 * most recent matching brand call, so brand must run first.
 */
package world.leviathan.platform.bungee;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.PluginMessage;

import world.leviathan.traffic.TrafficBrandHandler;

public final class BungeeTrafficBrand extends TrafficBrandHandler {
    private String tag;
    private boolean extended;

    @Override
    protected String brand(Object message) {
        if (!(message instanceof PluginMessage packet)
                || (!packet.getTag().equals("minecraft:brand") && !packet.getTag().equals("MC|Brand"))) return null;
        tag = packet.getTag(); extended = packet.isAllowExtendedPacket();
        // The wrapped buffer shares the packet's data array, and the finally block releases it
        // whether or not readString succeeds.
        ByteBuf buffer = Unpooled.wrappedBuffer(packet.getData());
        try { return DefinedPacket.readString(buffer); } finally { buffer.release(); }
    }
    @Override
    protected Object packet(String value) {
        ByteBuf buffer = Unpooled.buffer();
        try { DefinedPacket.writeString(value, buffer);
            // toArray copies the bytes out before the finally block releases the temporary buffer.
            return new PluginMessage(tag, DefinedPacket.toArray(buffer), extended);
        } finally { buffer.release(); }
    }
}
