/* Stand-in for Voxy's ReuseVertexConsumer: the vertex sink of a model bake. */
package me.cortex.voxy.client.core.model.bakery;

public class ReuseVertexConsumer {
}
