/* Stand-in for Fabric's ClientModInitializer: a client entrypoint named in fabric.mod.json. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
