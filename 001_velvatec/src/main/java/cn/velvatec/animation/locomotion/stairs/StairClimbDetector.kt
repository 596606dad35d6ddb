package cn.velvatec.animation.locomotion.stairs

/** The stair step probe, under the name the animation side imports. */
typealias StairClimbDetector = cn.velvatec.gas.presets.stairs.StairClimbDetector
