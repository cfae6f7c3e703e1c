/*
 * Stand-in for Mojang's Brigadier Message type, which is not served by any registry this build
 * reaches. bungeecord-protocol's tab-complete packet links against it when the protocol tables
 * load; nothing here calls it.
 */
package com.mojang.brigadier;

/**
 * Declares no getString(), unlike Brigadier's Message.
 */
public interface Message {
}
