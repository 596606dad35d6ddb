package cn.velvatec.animation.ik.virtual

/** A problem met while evaluating or applying virtual IK: a stable [code] and a readable [message]. */
data class VirtualIkWarning(val code: String, val message: String)
