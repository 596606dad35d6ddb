package cn.velvatec.animation.rotation

/** Which feet the foot-phase curves say are on the ground. */
enum class RotationPlantedFoot { NONE, LEFT, RIGHT, BOTH }
