/*
 * Checks that a bone update on a player whose model uses the default humanoid origin turns the
 * head from the player's view, relative to the body, while another bone keeps exactly the
 * animation key it was given. The origin is registered under this test's own index before the
 * model is set and is removed in finally, so the shared ORIGINS map does not keep it for later
 * tests.
 */
package cn.velvatec.animation.vanilla

import cn.velvatec.Launched
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import com.mojang.authlib.GameProfile
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

class VanillaBoneUpdateTest {
    /** A bone update posts the bone event, where the start registered the vanilla handler. */
    @Test
    fun theHeadBoneTurnsToThePlayersViewRelativeToTheBodyAndOtherBonesKeepTheAnimation() {
        Launched.commands
        val server = ServerLifecycleHooks.getCurrentServer()
        val player = ServerPlayer(server, server.overworld(), GameProfile(UUID.randomUUID(), "rig_vanilla"), ClientInformation.createDefault())
        val index = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("rig_vanilla", "humanoid"))
        ModelOrigin.ORIGINS[index] = ModelDefaultHumanoid.nativeOrigin
        try {
            player.modelController.setModel(index)
            // Head yaw 90 minus body yaw 60 leaves 30 degrees, and x rotation 20 is the pitch;
            // both are read back negated and in radians.
            player.yBodyRot = 60f
            player.yHeadRot = 90f
            player.setXRot(20f)
            val pose = player.modelController.model!!.pose

            pose.getBonePose("head").updateInternal(AnimationPlaybackKeyData())
            val head = pose.getBonePose("head").internalTransform.rotation
            // looking 30 degrees left of the body and 20 degrees down; the model's angles are negated
            assertEquals(Math.toRadians(-20.0), head.x, 1e-5)
            assertEquals(Math.toRadians(-30.0), head.y, 1e-5)
            assertEquals(0.0, head.z, 1e-5)

            // A bone other than the head takes the key's transform unchanged, so the whole key
            // data compares equal.
            val swing = AnimationPlaybackKeyData(rotation = Vec3(0.3, 0.0, 0.0))
            pose.getBonePose("rightArm").updateInternal(swing)
            assertEquals(swing, pose.getBonePose("rightArm").internalTransform)
        } finally {
            ModelOrigin.ORIGINS.remove(index)
        }
    }
}
