/*
 * Lists the kinds of protection a block can be registered under in ProtectedModelRegistry.
 */
package me.cortex.voxy.compat.core.api;

public enum ProtectionMode {
    STATIC_CAPTURED_MESH,
    DYNAMIC_BLOCK_ENTITY,
    CONNECTED_MODEL,
    NEVER_SIMPLIFY
}
