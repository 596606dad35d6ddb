package cn.velvatec.animation_graph.variable

import cn.velvatec.animation_graph.definition.ParameterType
import com.google.gson.JsonElement
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * VarType 转换工具
 */
object VarTypeUtils{

    /** graph_assets ParameterType → VarType */
    fun fromParameterType(type: ParameterType): VarType{
        // Exhaustive over ParameterType, so adding a parameter type fails to compile until it is
        // mapped here.
        return when (type){
            ParameterType.FLOAT -> VarType.FLOAT
            ParameterType.BOOLEAN -> VarType.BOOLEAN
            ParameterType.VECTOR3 -> VarType.VECTOR3
            ParameterType.INT -> VarType.INTEGER
            ParameterType.QUATERNION -> VarType.QUATERNION
            ParameterType.STRING -> VarType.STRING
        }
    }

    /** JsonElement → VarType 推断 */
    fun fromJsonElement(element: JsonElement?): VarType?{
        // Null and JSON null give no type, unlike objects and mixed arrays, which give ANY.
        if (element == null || element.isJsonNull) return null
        return when {
            element.isJsonPrimitive -> {
                val prim = element.asJsonPrimitive
                when {
                    prim.isBoolean -> VarType.BOOLEAN
                    prim.isString -> VarType.STRING
                    // Every JSON number counts as FLOAT, so 3 and 3.0 both infer FLOAT, never
                    // INTEGER.
                    prim.isNumber -> VarType.FLOAT
                    else -> null
                }
            }
            element.isJsonArray -> {
                val arr = element.asJsonArray
                // An empty array passes this check but has size 0, so it falls through to ANY.
                val isNumberArray = arr.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                when {
                    // Only the element count decides: [1, 2, 3] is VECTOR3 and [0, 0, 0, 1] is
                    // QUATERNION.
                    isNumberArray && arr.size() == 3 -> VarType.VECTOR3
                    isNumberArray && arr.size() == 4 -> VarType.QUATERNION
                    else -> VarType.ANY
                }
            }
            element.isJsonObject -> VarType.ANY
            else -> null
        }
    }

    /** Java 对象 → VarType 推断 */
    fun fromAny(value: Any?): VarType?{
        return when (value){
            null -> null
            is Boolean -> VarType.BOOLEAN
            is String -> VarType.STRING
            is Number -> VarType.FLOAT
            is Vector3f, is Vec3 -> VarType.VECTOR3
            is Quaternionf -> VarType.QUATERNION
            else -> VarType.ANY
        }
    }

    /**
     * 检查期望类型和实际类型是否兼容
     *
     * @param expected 期望类型
     * @param actual 实际类型
     * @return 是否兼容
     */
    fun isCompatible(expected: VarType, actual: VarType): Boolean{
        // ANY on either side matches everything, so inferred ANY values pass any expected type.
        if (expected == VarType.ANY || actual == VarType.ANY) return true
        if (expected == actual) return true
        // Integer ↔ Float 隐式转换
        if (expected == VarType.FLOAT && actual == VarType.INTEGER) return true
        // INTEGER accepts FLOAT in both directions, matching number inference always giving FLOAT.
        if (expected == VarType.INTEGER && actual == VarType.FLOAT) return true
        return false
    }

    /** 是否为绑定表达式 ($varName) */
    fun isBindingExpression(value: String): Boolean{
        // "$speed" is a binding; a string starting with a backslash before the dollar is literal
        // text.
        return value.startsWith("$") && !value.startsWith("\\$")
    }
}
