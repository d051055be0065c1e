// Stand-in for Minecraft's RegistryAccess: the way to the registries (BuiltInRegistries holds them all here).
package net.minecraft.core;

public interface RegistryAccess {
    /** Host-facing: the one instance, what Level#registryAccess() gives back. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
