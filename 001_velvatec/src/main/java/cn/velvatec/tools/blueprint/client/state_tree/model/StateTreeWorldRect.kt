package cn.velvatec.tools.blueprint.client.state_tree.model

/** A rectangle in canvas world units: top-left corner, width and height. */
data class StateTreeWorldRect(val x: Double, val y: Double, val w: Double, val h: Double)
