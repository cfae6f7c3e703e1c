/*
 * Screens each incoming proxy connection twice by giving the client's address to the core's
 * connection gate. At pre-login it runs a connection check on the address alone. At login it runs
 * a login check that also passes the player name. Any result that is not allowed cancels the
 * event, and the gate's kick reason is turned from legacy colour codes into chat components.
 */
package world.leviathan.platform.bungee;

import java.net.InetAddress;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import world.leviathan.Leviathan;
import world.leviathan.netty.ConnectionGate;
import world.leviathan.util.IpUtil;

public final class BungeeConnectionListener implements Listener {

    private final Leviathan core;

    public BungeeConnectionListener(Leviathan core) {
        this.core = core;
    }

    @EventHandler
    public void onPreLogin(PreLoginEvent event) {
        // An event another listener already cancelled is left alone, so the gate is not consulted
        // for it.
        if (event.isCancelled()) return;
        InetAddress address = IpUtil.address(event.getConnection().getSocketAddress());
        // If IpUtil cannot derive an InetAddress from the socket address, the event goes through
        // unchecked.
        if (address == null) return;
        ConnectionGate.Result result = core.gate().checkConnection(address);
        if (!result.allowed()) {
            event.setCancelled(true);
            event.setCancelReason(TextComponent.fromLegacyText(result.kickReason()));
        }
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        if (event.isCancelled()) return;
        PendingConnection connection = event.getConnection();
        InetAddress address = IpUtil.address(connection.getSocketAddress());
        if (address == null) return;
        // This second stage repeats the address lookup because the login check also needs the name
        // the client reported.
        ConnectionGate.Result result = core.gate().checkLogin(address, connection.getName());
        if (!result.allowed()) {
            event.setCancelled(true);
            event.setCancelReason(TextComponent.fromLegacyText(result.kickReason()));
        }
    }
}
