/* Stand-in for Voxy's config. */
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public static VoxyConfig CONFIG = new VoxyConfig();
    public boolean ingestEnabled = true;
    /** In units of 512 blocks (level-4 sections). */
    public float sectionRenderDistance = 2;
}
