// Stand-in for Minecraft (the host, not served here): the baked entity model layers.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * Always an empty part here; Minecraft bakes the layer's parts.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(java.util.List.<ModelPart.Cube>of(), java.util.Map.<String, ModelPart>of()); }
}
