/*
 * Stand-in for the proxy's packet handler base (the real host is not part of this project).
 */
package net.md_5.bungee.netty;

import net.md_5.bungee.protocol.AbstractPacketHandler;
import net.md_5.bungee.protocol.PacketWrapper;

public abstract class PacketHandler extends AbstractPacketHandler {
    public boolean shouldHandle(PacketWrapper packet) throws Exception {
        return true;
    }

    public void handle(PacketWrapper packet) throws Exception {
    }

    public void connected(ChannelWrapper channel) throws Exception {
    }

    public void disconnected(ChannelWrapper channel) throws Exception {
    }

    public void exception(Throwable throwable) throws Exception {
    }

    @Override
    public abstract String toString();
}
