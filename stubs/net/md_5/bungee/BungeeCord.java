/*
 * Stand-in for the BungeeCord-based proxy that hosts Leviathan (the real host is not part of this
 * project). It does the host's part and no more: boots Leviathan, runs one Minecraft listener with
 * Leviathan's handlers in the host's order, keeps the logged-in players and reads console commands.
 * Members of ProxyServer that nothing here uses throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.Varint21FrameDecoder;

import world.leviathan.Leviathan;
import world.leviathan.netty.LeviathanChannelGate;
import world.leviathan.netty.LeviathanFrameGuard;
import world.leviathan.netty.LeviathanIngress;
import world.leviathan.platform.bungee.BungeeLeviathanPlatform;
import world.leviathan.platform.bungee.BungeeTrafficBrand;
import world.leviathan.platform.bungee.ModuleInstaller;
import world.leviathan.traffic.TrafficBrandHandler;

public final class BungeeCord extends ProxyServer {
    private final Logger logger;
    private final PluginManager pluginManager;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, UserConnection> players = new ConcurrentHashMap<>();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel listener;

    private BungeeCord(Logger logger) {
        this.logger = logger;
        this.pluginManager = new PluginManager(this);
    }

    /** Starts the stand-in proxy on {@code host:port} (default 127.0.0.1:25577), then reads console lines. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] %5$s%6$s%n");
        BungeeCord proxy = start(args.length > 0 ? args[0] : "127.0.0.1:25577");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("end"); line = input.readLine()) {
            if (!line.isBlank() && !proxy.pluginManager.dispatchCommand(proxy.console, line.trim())) {
                proxy.console.sendMessage("Unknown command: " + line.trim());
            }
        }
        proxy.stop();
        System.exit(0);
    }

    /** Does the host's start-up: publishes the proxy, installs modules, boots Leviathan and binds. */
    public static BungeeCord start(String address) throws InterruptedException {
        Logger logger = Logger.getLogger("BungeeCord");
        BungeeCord proxy = new BungeeCord(logger);
        ProxyServer.setInstance(proxy);
        ModuleInstaller.ensure(new File("modules"), logger);
        BungeeLeviathanPlatform.boot();
        LeviathanIngress.validateProxyProtocol(false);
        int colon = address.lastIndexOf(':');
        proxy.bind(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        return proxy;
    }

    private void bind(InetSocketAddress address) throws InterruptedException {
        boolean epoll = Epoll.isAvailable();
        bossGroup = epoll ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
        workerGroup = epoll ? new EpollEventLoopGroup(2) : new NioEventLoopGroup(2);
        listener = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(epoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        LeviathanIngress.install(ch);
                        int version = ProxyServer.getInstance().getProtocolVersion();
                        ch.pipeline()
                                .addLast(LeviathanChannelGate.NAME, LeviathanChannelGate.INSTANCE)
                                .addLast("frame-decoder", new Varint21FrameDecoder())
                                .addLast(LeviathanFrameGuard.NAME, new LeviathanFrameGuard())
                                .addLast("packet-decoder", new MinecraftDecoder(Protocol.HANDSHAKE, true, version))
                                .addLast("frame-prepender", FramePrepender.INSTANCE)
                                .addLast("packet-encoder", new MinecraftEncoder(Protocol.HANDSHAKE, true, version))
                                .addLast(TrafficBrandHandler.NAME, new BungeeTrafficBrand())
                                .addLast("inbound-boss", new HandlerBoss(new InitialHandler(BungeeCord.this)));
                    }
                })
                .bind(address).sync().channel();
        logger.info("Listening on " + listener.localAddress() + (epoll ? " (epoll)" : " (nio)"));
    }

    /** Prefixes each outbound frame with its VarInt length. */
    @ChannelHandler.Sharable
    public static final class FramePrepender extends MessageToByteEncoder<ByteBuf> {
        public static final FramePrepender INSTANCE = new FramePrepender();

        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
            DefinedPacket.writeVarInt(msg.readableBytes(), out);
            out.writeBytes(msg);
        }
    }

    /** The bound listener address. */
    public SocketAddress listenerAddress() {
        return listener.localAddress();
    }

    public void addConnection(UserConnection user) {
        players.put(user.getUniqueId(), user);
    }

    public void removeConnection(UserConnection user) {
        players.remove(user.getUniqueId(), user);
    }

    /**
     * Shuts down Leviathan and closes the listener and its event loops directly. BungeeCord's own
     * stop() instead passes its restart message to stop(String), which disconnects players and
     * disables plugins, and here stop(String) throws.
     */
    @Override
    public void stop() {
        Leviathan core = Leviathan.get();
        if (core != null) core.shutdown();
        if (listener != null) listener.close().syncUninterruptibly();
        if (bossGroup != null) bossGroup.shutdownGracefully();
        if (workerGroup != null) workerGroup.shutdownGracefully();
    }

    /**
     * Both the name and the version are fixed text here, whereas BungeeCord reports "BungeeCord"
     * as its name and its build's version string.
     */
    @Override public String getName() { return "Leviathan stand-in proxy"; }
    @Override public String getVersion() { return "stand-in"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return List.copyOf(players.values()); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return players.get(uuid); }
    /**
     * No command is ever disabled here, while BungeeCord returns the disabled-commands list from
     * its loaded config.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    /** The proxy settings the plugin manager reads: commands are not logged. */
    @Override public ProxyConfig getConfig() {
        // Each call builds a new reflective proxy that answers only isLogCommands, with false, and
        // every other ProxyConfig method throws UnsupportedOperationException. BungeeCord returns
        // its loaded configuration instead.
        return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
                new Class<?>[] {ProxyConfig.class}, (config, method, args) -> {
                    if (method.getName().equals("isLogCommands")) return false;
                    throw unsupported();
                });
    }
    @Override public int getProtocolVersion() {
        return ProtocolConstants.SUPPORTED_VERSION_IDS.get(ProtocolConstants.SUPPORTED_VERSION_IDS.size() - 1);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not part of the stand-in proxy");
    }

    @Override public String getTranslation(String name, Object... args) { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void registerChannel(String channel) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public File getPluginsFolder() { throw unsupported(); }
    @Override public int getOnlineCount() { throw unsupported(); }
    @Override public TaskScheduler getScheduler() { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
