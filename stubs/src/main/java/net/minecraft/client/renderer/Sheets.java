// Stand-in for Minecraft (the host, not served here): texture sheets and their render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    public static final ResourceLocation ARMOR_TRIMS_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/armor_trims.png");

    /**
     * decal is ignored; Minecraft picks a decal render type for it.
     */
    public static RenderType armorTrimsSheet(boolean decal) { return RenderType.armorCutoutNoCull(ARMOR_TRIMS_SHEET); }
}
