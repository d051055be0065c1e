// Stand-in for authlib's GameProfile: a player's id and name.
package com.mojang.authlib;

public record GameProfile(java.util.UUID id, String name) {}
