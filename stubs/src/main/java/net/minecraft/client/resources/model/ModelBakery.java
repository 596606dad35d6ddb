// Stand-in for Minecraft (the host, not served here): bakes models; the stand-in bakes none.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelBakery {
    private final Map<ModelResourceLocation, BakedModel> bakedTopLevelModels = new HashMap<>();

    public Map<ModelResourceLocation, BakedModel> getBakedTopLevelModels() { return bakedTopLevelModels; }
}
