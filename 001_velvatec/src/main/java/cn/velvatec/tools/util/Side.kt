package cn.velvatec.tools.util

/** Where something lies relative to an entity's facing. */
enum class Side { FRONT, LEFT, BACK, RIGHT }
