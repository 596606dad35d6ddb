package cn.velvatec.animation.camera.event

import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent

/** Posted when mouse input turns [entity]; cancelling it keeps the entity's rotation unchanged. */
class CameraEntityTurnEvent(val entity: Entity) : Event(), ICancellableEvent
