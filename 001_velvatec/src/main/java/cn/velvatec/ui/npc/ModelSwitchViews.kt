/*
 * Locates the model-switch stylesheet that ModelSwitchView.createUi loads.
 */
package cn.velvatec.ui.npc

import net.minecraft.resources.ResourceLocation

internal val MODEL_SWITCH_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/model_switch.lss")
