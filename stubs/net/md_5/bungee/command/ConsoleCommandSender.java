/*
 * Stand-in for the proxy's console command sender (the real host is not part of this project):
 * prints each message without colours and holds every permission.
 */
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

public final class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    /**
     * Prints the colour-stripped text to standard output, where BungeeCord's console sender hands
     * the message to the proxy's logger.
     */
    @Override public void sendMessage(String message) { System.out.println(ChatColor.stripColor(message)); }
    @Override public void sendMessages(String... messages) { for (String message : messages) sendMessage(message); }
    @Override public void sendMessage(BaseComponent... message) { sendMessage(BaseComponent.toLegacyText(message)); }
    @Override public void sendMessage(BaseComponent message) { sendMessage(message.toLegacyText()); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public Collection<String> getGroups() { return List.of(); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getPermissions() { return List.of(); }
}
