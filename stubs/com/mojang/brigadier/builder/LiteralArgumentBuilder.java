/*
 * Stand-in for the Brigadier type of this name, which no registry this build reaches serves.
 * bungeecord-protocol's command-tree packet links against it when the protocol tables load;
 * nothing here calls it.
 */
package com.mojang.brigadier.builder;

/**
 * Abstract and empty; Brigadier's is a concrete generic class.
 */
public abstract class LiteralArgumentBuilder extends ArgumentBuilder {
}
