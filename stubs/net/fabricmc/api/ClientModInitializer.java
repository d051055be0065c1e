// Stand-in for Fabric's ClientModInitializer: the "client" entrypoint the host runs after the main ones.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
