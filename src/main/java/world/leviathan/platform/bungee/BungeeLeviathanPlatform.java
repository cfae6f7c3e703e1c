package world.leviathan.platform.bungee;

import net.md_5.bungee.api.ProxyServer;

import world.leviathan.Leviathan;

public final class BungeeLeviathanPlatform {
    private BungeeLeviathanPlatform() {}

    /**
     * Boots the core on the proxy logger, starts the link with a Bungee ping source, registers the
     * connection listener, then registers the admin command.
     */
    public static void boot() {
        ProxyServer proxy = ProxyServer.getInstance();
        Leviathan core = Leviathan.boot(proxy.getLogger());
        core.startAbyssLink(new BungeeProxyPingProvider(proxy));
        proxy.getPluginManager().registerListener(null, new BungeeConnectionListener(core));
        try {
            // Registering the command can fail without stopping boot; the failure is only logged
            // as a warning.
            proxy.getPluginManager().registerCommand(null, new BungeeLeviathanCommand(core));
        } catch (Throwable throwable) {
            proxy.getLogger().warning("[Leviathan] Could not register /leviathan command: "
                    + throwable.getMessage());
        }
    }
}
