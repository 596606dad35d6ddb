/*
 * Sealed root of all NPC runtime events, keyed by the UUID that per-entity listeners are
 * registered under.
 */
package cn.velvatec.npc.event.runtime

import java.util.UUID

sealed class NpcRuntimeEvent(open val entityId: UUID)
