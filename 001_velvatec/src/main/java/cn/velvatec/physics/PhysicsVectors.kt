package cn.velvatec.physics

import net.minecraft.world.phys.Vec3

/** Converts a JOML vector into bullet's (jme3) vector. */
fun org.joml.Vector3f.toBVector3f(): com.jme3.math.Vector3f = com.jme3.math.Vector3f(x, y, z)

/** Converts a Minecraft vector into bullet's (jme3) vector, narrowing to float. */
fun Vec3.toBVector3f(): com.jme3.math.Vector3f = com.jme3.math.Vector3f(x.toFloat(), y.toFloat(), z.toFloat())
