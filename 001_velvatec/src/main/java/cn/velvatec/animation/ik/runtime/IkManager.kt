package cn.velvatec.animation.ik.runtime

/**
 * The IK manager an animatable still exposes; IK chains are now held by IkNode itself, so it
 * carries no state of its own.
 */
class IkManager
