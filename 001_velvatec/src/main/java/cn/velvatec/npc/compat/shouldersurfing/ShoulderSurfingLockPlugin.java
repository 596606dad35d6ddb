/*
 * Hooks the camera lock into the Shoulder Surfing plugin event bus. Three handlers are registered
 * at Integer.MAX_VALUE priority. While CameraController reports that the camera entity is
 * target-locking, they override the camera offset and force vanilla player input. They also
 * override camera rotation whenever CameraController returns lock angles for the player. If the
 * lock is inactive, each handler leaves the event untouched.
 */
package cn.velvatec.npc.compat.shouldersurfing;

import cn.velvatec.npc.camera.client.CameraController;

import com.github.exopandora.shouldersurfing.api.client.event.handler.ComputeTargetCameraOffsetEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.ForceVanillaPlayerInputEventHandler;
import com.github.exopandora.shouldersurfing.api.client.event.handler.SetupCameraRotationEventHandler;
import com.github.exopandora.shouldersurfing.api.event.IEventBus;
import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import com.github.exopandora.shouldersurfing.api.plugin.IShoulderSurfingPlugin;

public final class ShoulderSurfingLockPlugin implements IShoulderSurfingPlugin {
  @Override
  public void register(IEventBus eventBus) {
    eventBus.register(
        Integer.MAX_VALUE,
        (ComputeTargetCameraOffsetEventHandler) event -> {
          if (CameraController.isTargetLocking(event.getCameraEntity())) {
            event.setResult(CameraController.lockCameraOffset());
          }
        });
    eventBus.register(
        Integer.MAX_VALUE,
        (SetupCameraRotationEventHandler) event -> {
          var angles = CameraController.lockDesiredAnglesFor(event.getPlayer());
          if (angles != null) {
            // The Vec2f is built from the pair in reverse order, second value first.
            event.setResult(new Vec2f(angles.getSecond(), angles.getFirst()));
          }
        });
    eventBus.register(
        Integer.MAX_VALUE,
        (ForceVanillaPlayerInputEventHandler) event -> {
          if (CameraController.isTargetLocking(event.getCameraEntity())) {
            event.setResult(true);
          }
        });
  }
}
