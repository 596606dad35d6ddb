/*
 * Extension functions move vectors between Minecraft Vec3, JOML Vector3f and Caliko Vec3f. Doubles
 * are narrowed to floats going into Caliko and widened again coming back.
 */
package cn.velvatec.animation.ik.space

import au.edu.federation.utils.Vec3f
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

// Converting to and from Caliko space negates every axis.
object IkCalikoVectorConversion {

    fun Vector3f.toCalikoVec3f(): Vec3f = Vec3f(-x, -y, -z)

    fun Vec3.toCalikoVec3f(): Vec3f = Vec3f(-x.toFloat(), -y.toFloat(), -z.toFloat())

    fun Vec3f.toMinecraftVec3(): Vec3 = Vec3(-x.toDouble(), -y.toDouble(), -z.toDouble())

    fun Vec3f.toJomlVector3f(): Vector3f = Vector3f(-x, -y, -z)
}
