/*
 * Lists the stages a client-side placement preview can be in.
 */
package cn.velvatec.npc.integration.rts.client

enum class PlacementPreviewKind { IDLE, VALID, PENDING, SUCCESS }
