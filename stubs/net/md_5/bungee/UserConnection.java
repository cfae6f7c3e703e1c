/*
 * Stand-in for the proxy's logged-in player (the real host is not part of this project). Only the
 * members the project calls work; the rest of ProxiedPlayer throws UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.netty.ChannelWrapper;

public final class UserConnection implements ProxiedPlayer {
    private final ChannelWrapper ch;
    private final String name;
    private final UUID uniqueId;
    private final PendingConnection pending;
    private volatile int ping = -1;

    public UserConnection(ChannelWrapper ch, String name, UUID uniqueId, PendingConnection pending) {
        this.ch = ch;
        this.name = name;
        this.uniqueId = uniqueId;
        this.pending = pending;
    }

    public ChannelWrapper getCh() { return ch; }
    public void setPing(int ping) { this.ping = ping; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public int getPing() { return ping; }
    @Override public boolean isConnected() { return ch.getHandle().isActive(); }
    @Override public SocketAddress getSocketAddress() { return pending.getSocketAddress(); }
    @Override public InetSocketAddress getAddress() { return (InetSocketAddress) getSocketAddress(); }
    @Override public PendingConnection getPendingConnection() { return pending; }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not part of the stand-in proxy");
    }

    /**
     * Every member from here to the end throws UnsupportedOperationException in this stub, whereas
     * BungeeCord's own UserConnection carries each of them out, for example sending chat,
     * switching servers, setting the tab list and checking permissions.
     */
    @Override public String getDisplayName() { throw unsupported(); }
    @Override public void setDisplayName(String name) { throw unsupported(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw unsupported(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw unsupported(); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw unsupported(); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw unsupported(); }
    @Override public void connect(ServerInfo target) { throw unsupported(); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { throw unsupported(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { throw unsupported(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw unsupported(); }
    @Override public void connect(ServerConnectRequest request) { throw unsupported(); }
    @Override public Server getServer() { throw unsupported(); }
    @Override public void sendData(String channel, byte[] data) { throw unsupported(); }
    @Override public void chat(String message) { throw unsupported(); }
    @Override public ServerInfo getReconnectServer() { throw unsupported(); }
    @Override public void setReconnectServer(ServerInfo server) { throw unsupported(); }
    @Override public String getUUID() { throw unsupported(); }
    @Override public Locale getLocale() { throw unsupported(); }
    @Override public byte getViewDistance() { throw unsupported(); }
    @Override public ChatMode getChatMode() { throw unsupported(); }
    @Override public boolean hasChatColors() { throw unsupported(); }
    @Override public SkinConfiguration getSkinParts() { throw unsupported(); }
    @Override public MainHand getMainHand() { throw unsupported(); }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { throw unsupported(); }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { throw unsupported(); }
    @Override public void resetTabHeader() { throw unsupported(); }
    @Override public void sendTitle(Title title) { throw unsupported(); }
    @Override public boolean isForgeUser() { throw unsupported(); }
    @Override public Map<String, String> getModList() { throw unsupported(); }
    @Override public Scoreboard getScoreboard() { throw unsupported(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw unsupported(); }
    @Override public void storeCookie(String cookie, byte[] data) { throw unsupported(); }
    @Override public void transfer(String host, int port) { throw unsupported(); }
    @Override public String getClientBrand() { throw unsupported(); }
    @Override public void clearDialog() { throw unsupported(); }
    @Override public void showDialog(Dialog dialog) { throw unsupported(); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw unsupported(); }
    @Override public void disconnect(String reason) { throw unsupported(); }
    @Override public void disconnect(BaseComponent... reason) { throw unsupported(); }
    @Override public void disconnect(BaseComponent reason) { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
    @Override public void sendMessage(String message) { throw unsupported(); }
    @Override public void sendMessages(String... messages) { throw unsupported(); }
    @Override public void sendMessage(BaseComponent... message) { throw unsupported(); }
    @Override public void sendMessage(BaseComponent message) { throw unsupported(); }
    @Override public Collection<String> getGroups() { throw unsupported(); }
    @Override public void addGroups(String... groups) { throw unsupported(); }
    @Override public void removeGroups(String... groups) { throw unsupported(); }
    @Override public boolean hasPermission(String permission) { throw unsupported(); }
    @Override public void setPermission(String permission, boolean value) { throw unsupported(); }
    @Override public Collection<String> getPermissions() { throw unsupported(); }
}
