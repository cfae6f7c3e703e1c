/*
 * Handles the admin command. It is registered under one name and two aliases behind the
 * leviathan.admin permission. execute switches on the lower-cased first argument, and each
 * subcommand reads or changes state owned by the core. An unknown subcommand prints help, and no
 * arguments prints status. Cluster-only subcommands check core.cluster() first and refuse when it
 * is null. Every reply goes through msg, which prefixes a colour.
 */
package world.leviathan.platform.bungee;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import world.leviathan.Leviathan;
import world.leviathan.attack.AttackDetector;

/**
 * The {@code /leviathan} admin command.
 */
public final class BungeeLeviathanCommand extends Command {

    private final Leviathan core;

    public BungeeLeviathanCommand(Leviathan core) {
        // The arguments are the command name, the permission needed to run it, then the aliases.
        super("leviathan", "leviathan.admin", "lev", "antibot");
        this.core = core;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A bare command with no arguments behaves the same as "status".
        if (args.length == 0) {
            status(sender);
            return;
        }
        // Only the subcommand name is case-insensitive; the on/off and reload/status words below
        // are matched exactly, so "ON" falls through to the usage message.
        switch (args[0].toLowerCase()) {
            case "status" -> status(sender);
            case "reload" -> {
                try {
                    // The reply differs by mode: without a cluster the reload is reported as
                    // finished, with a cluster only as queued.
                    core.reload();
                    msg(sender, ChatColor.GREEN,
                            core.cluster() == null
                                    ? "Configuration reloaded."
                                    : "Policy reload queued; inspect policy status.");
                } catch (RuntimeException rejected) {
                    // Any RuntimeException from reload ends here, and the sender sees only this
                    // fixed text, not the exception detail.
                    msg(sender, ChatColor.RED,
                            "Reload rejected; previous configuration retained. "
                                    + "Restart required for ingress/cluster changes.");
                }
            }
            case "drain" -> {
                if (core.cluster() == null) {
                    msg(sender, ChatColor.RED, "Cluster mode is disabled.");
                } else if (args.length == 2 && (args[1].equals("on") || args[1].equals("off"))) {
                    // "on" sets draining to true and "off" sets it to false; the summary then
                    // shows the resulting readiness.
                    core.cluster().readiness.setDraining(args[1].equals("on"));
                    msg(sender, ChatColor.GRAY, core.cluster().summary());
                } else {
                    msg(sender, ChatColor.RED, "Usage: /leviathan drain on|off");
                }
            }
            case "policy" -> {
                if (core.cluster() == null) {
                    msg(sender, ChatColor.RED, "Cluster mode is disabled.");
                } else if (args.length == 2 && args[1].equals("reload")) {
                    core.cluster().reloadPolicy();
                    msg(sender, ChatColor.GREEN, "Policy reload queued; inspect policy status.");
                } else if (args.length == 2 && args[1].equals("status")) {
                    msg(sender, ChatColor.GRAY, core.cluster().summary());
                } else {
                    msg(sender, ChatColor.RED, "Usage: /leviathan policy reload|status");
                }
            }
            case "blacklist" -> blacklist(sender, args);
            case "whitelist" -> whitelist(sender, args);
            case "clearblacklist" -> {
                // clear returns how many entries it removed, which is reported back to the sender.
                int cleared = core.blacklist().clear();
                msg(sender, ChatColor.GREEN, "Cleared " + cleared + " blacklist entr(ies).");
            }
            default -> help(sender);
        }
    }

    /**
     * With a cluster, its summary comes first, followed by the core counters.
     */
    private void status(CommandSender sender) {
        AttackDetector attack = core.attack();
        if (core.cluster() != null) {
            msg(sender, ChatColor.GRAY, core.cluster().summary());
        }
        msg(sender, ChatColor.AQUA, "── Leviathan ──");
        msg(sender, ChatColor.GRAY, "Edition: " + core.license().edition().label());
        msg(sender, ChatColor.GRAY, "State: "
                + (attack.isUnderAttack() ? ChatColor.RED + "UNDER ATTACK" : ChatColor.GREEN + "calm"));
        msg(sender, ChatColor.GRAY, "Connections/sec: " + ChatColor.WHITE + attack.currentCps());
        // Peak and duration appear only during an attack; the duration is truncated to whole
        // seconds, so 2500 ms shows as 2s.
        if (attack.isUnderAttack()) {
            msg(sender, ChatColor.GRAY, "Peak cps: " + ChatColor.WHITE + attack.attackPeakCps()
                    + ChatColor.GRAY + ", for " + (attack.attackDurationMs() / 1000L) + "s");
        }
        msg(sender, ChatColor.GRAY, "Trusted IPs: " + ChatColor.WHITE + core.verifier().trustedCount()
                + ChatColor.GRAY + ", pending challenge: " + ChatColor.WHITE + core.verifier().pendingCount());
        msg(sender, ChatColor.GRAY, "Blacklist size: " + ChatColor.WHITE + core.blacklist().size()
                + ChatColor.GRAY + ", reputation tracked: " + ChatColor.WHITE + core.reputation().tracked());
        msg(sender, ChatColor.GRAY, "Tracked IPs: " + ChatColor.WHITE + core.throttler().trackedIps()
                + ChatColor.GRAY + ", anti-vpn cache: " + ChatColor.WHITE + core.ipIntel().cacheSize());
        msg(sender, ChatColor.GRAY, "Totals: " + ChatColor.WHITE + core.metrics().connections()
                + ChatColor.GRAY + " conns, " + ChatColor.WHITE + core.metrics().logins()
                + ChatColor.GRAY + " logins, " + ChatColor.WHITE + core.metrics().denies()
                + ChatColor.GRAY + " denies");
        // A null summary means there is nothing to report for the link, so that line is skipped.
        String abyss = core.abysslinkSummary();
        if (abyss != null) {
            msg(sender, ChatColor.GRAY, abyss);
        }
    }

    /**
     * At least three arguments are needed and any extra ones are ignored. The address is
     * normalised by parseIp before either branch, so add and remove agree on its text. For
     * example, both "::1" and its long form end up as "0:0:0:0:0:0:0:1".
     */
    private void blacklist(CommandSender sender, String[] args) {
        if (args.length < 3) {
            msg(sender, ChatColor.RED, "Usage: /leviathan blacklist <add|remove> <ip>");
            return;
        }
        String address = parseIp(sender, args[2]);
        if (address == null) return;
        if (args[1].equalsIgnoreCase("add")) {
            // A duration of 0L is what this command reports to the user as permanent.
            core.blacklist().blacklistIp(address, 0L);
            msg(sender, ChatColor.GREEN, "Permanently blacklisted " + address + ".");
        } else if (args[1].equalsIgnoreCase("remove")) {
            boolean removed = core.blacklist().removeIp(address);
            msg(sender, removed ? ChatColor.GREEN : ChatColor.YELLOW,
                    removed ? "Removed " + address + " from blacklist." : address + " was not blacklisted.");
        } else {
            msg(sender, ChatColor.RED, "Usage: /leviathan blacklist <add|remove> <ip>");
        }
    }

    /**
     * Unlike blacklist, values here go to the whitelist as typed, without parsing or normalising;
     * the second word is case-insensitive.
     */
    private void whitelist(CommandSender sender, String[] args) {
        if (args.length < 3) {
            msg(sender, ChatColor.RED, "Usage: /leviathan whitelist <ip|name|remove> <value>");
            return;
        }
        switch (args[1].toLowerCase()) {
            case "ip" -> {
                core.whitelist().addIp(args[2]);
                msg(sender, ChatColor.GREEN, "Whitelisted IP " + args[2] + ".");
            }
            case "name" -> {
                core.whitelist().addUsername(args[2]);
                msg(sender, ChatColor.GREEN, "Whitelisted username " + args[2] + ".");
            }
            case "remove" -> {
                boolean removed = core.whitelist().remove(args[2]);
                msg(sender, removed ? ChatColor.GREEN : ChatColor.YELLOW,
                        removed ? "Removed " + args[2] + " from whitelist." : args[2] + " was not whitelisted.");
            }
            default -> msg(sender, ChatColor.RED, "Usage: /leviathan whitelist <ip|name|remove> <value>");
        }
    }

    /**
     * A literal IP is parsed without a lookup, but getByName resolves a hostname through DNS. The
     * method returns null after telling the sender when that fails, and callers stop on null.
     */
    private String parseIp(CommandSender sender, String raw) {
        try {
            return InetAddress.getByName(raw).getHostAddress();
        } catch (UnknownHostException e) {
            msg(sender, ChatColor.RED, "Invalid IP: " + raw);
            return null;
        }
    }

    private void help(CommandSender sender) {
        msg(sender, ChatColor.AQUA, "/leviathan status | reload | clearblacklist | drain on|off | policy reload|status");
        msg(sender, ChatColor.AQUA, "/leviathan blacklist <add|remove> <ip>");
        msg(sender, ChatColor.AQUA, "/leviathan whitelist <ip|name|remove> <value>");
    }

    /**
     * The colour's string form is prepended to the text, so one colour applies to the start of
     * each line.
     */
    private void msg(CommandSender sender, ChatColor color, String text) {
        sender.sendMessage(color + text);
    }
}
