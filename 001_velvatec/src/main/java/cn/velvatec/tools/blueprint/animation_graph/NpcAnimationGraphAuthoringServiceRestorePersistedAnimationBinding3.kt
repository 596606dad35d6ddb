/*
 * Wraps the lookup from graph id to a scanned blueprint as a function object. It binds the
 * scan-index reference, level and manager so the lookup can be passed wherever a `Function1` is
 * expected.
 */
package cn.velvatec.tools.blueprint.animation_graph

import com.google.gson.JsonObject
import kotlin.Pair
import kotlin.jvm.internal.Ref
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel

internal class NpcAnimationGraphAuthoringServiceRestorePersistedAnimationBinding3(
	private val `$scanIndex`: Ref.ObjectRef<NpcAnimationGraphAuthoringService.BlueprintScanIndex>,
	private val `$level`: ServerLevel,
	private val `$manager`: BlueprintManager,
) : Function1<ResourceLocation, Pair<String, JsonObject>?> {
    override operator fun invoke(p0: ResourceLocation): Pair<String, JsonObject>? {
        // The Ref itself is passed rather than its element, so later calls see any index stored
        // into it.
        return NpcAnimationGraphAuthoringService.`restorePersistedAnimationBinding$findScannedBlueprintByGraphId`(`$scanIndex`, `$level`, `$manager`, p0)
    }
}
