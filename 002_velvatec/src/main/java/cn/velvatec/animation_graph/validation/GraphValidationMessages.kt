/*
 * Turns graph validation errors and load exceptions into short, user-facing Chinese failure text.
 * failure sends validation exceptions to format. format joins a summary, chosen by error type,
 * with up to three per-error descriptions from detail. Any other throwable becomes a generic
 * load-failure line.
 */
package cn.velvatec.animation_graph.validation

import cn.velvatec.animation_graph.serialization.ErrorType
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.ValidationError

/**
 * 动画图编辑期校验消息归一化工具。
 *
 * 负责把异常、枚举名和英文字段转换为面向用户的失败原因。
 */
object GraphValidationMessages {
    /**
     * 根据结构化错误生成简短失败原因，便于列表和状态栏展示。
     */
    fun summary(errors: List<ValidationError>): String = when {
        // Missing animations take priority over bone problems when both occur; an empty list gets
        // the generic text.
        errors.any { it.type == ErrorType.MISSING_ANIMATION } -> "缺少引用动画"
        errors.any { it.type == ErrorType.MISSING_BONES || it.type == ErrorType.SKELETON_MISMATCH } -> "当前模型骨骼不兼容"
        else -> "动画图校验未通过"
    }

    /**
     * 把加载阶段抛出的异常转换为失败原因。
     */
    fun failure(error: Throwable): String = when (error) {
        is GraphValidationException -> format(error.errors)
        else -> "动画图加载失败：${error.message ?: error.javaClass.simpleName}"
    }

    /**
     * 格式化结构化错误列表，最多列出前三项，其余只给出数量。
     */
    fun format(errors: List<ValidationError>): String {
        // For five errors, three details are shown and the suffix reports the remaining two.
        val shown = errors.take(3).joinToString("；") { error ->
            detail(error.type.toString(), error.message)
        }
        val suffix = if (errors.size > 3) "；另有 ${errors.size - 3} 项错误" else ""
        return "${summary(errors)}：$shown$suffix"
    }

    /**
     * 把单条错误转换为带中文分类的描述；消息本身已含中文时原样返回。
     */
    fun detail(type: String, message: String): String {
        // Any character in the CJK ideograph range U+4E00–U+9FFF marks the message as already
        // localized, so it is returned without a label.
        if (message.any { it.code in 0x4E00..0x9FFF }) return message
        // This phrase is matched case-insensitively, and the parameter id is the trimmed text
        // after the last colon.
        if (type == "MISSING_PARAMETER" && message.lowercase().contains("transition rule references missing graph parameter:")) {
            val parameterId = message.substringAfterLast(':').trim()
            return "转移条件引用了未注册参数：$parameterId"
        }
        if (type == "MISSING_PARAMETER") {
            // If the regex does not match, control falls through to the generic "missing
            // parameter" label below.
            val parameterId = Regex("Graph parameter '([^']+)' not found for binding").find(message)?.groupValues?.get(1)
            if (parameterId != null) return "参数绑定找不到已注册参数：$parameterId"
        }
        // Types are compared as strings; several types share a label, and unknown types get the
        // generic label.
        val label = when (type) {
            "MISSING_NODE" -> "缺少节点或子图"
            "MISSING_OUTPUT" -> "节点连接不完整"
            "PORT_NOT_FOUND" -> "节点连接不完整"
            "CYCLIC_DEPENDENCY" -> "存在循环引用"
            "INVALID_PARAMETER_TYPE" -> "参数或连接类型错误"
            "TYPE_MISMATCH" -> "参数或连接类型错误"
            "MISSING_PARAMETER" -> "缺少参数"
            "MISSING_ANIMATION" -> "缺少引用动画"
            "MISSING_BONES" -> "当前模型缺少骨骼"
            "SKELETON_MISMATCH" -> "当前模型骨骼不兼容"
            "UNREGISTERED_NODE_IMPL" -> "节点功能未注册"
            else -> "动画图校验错误"
        }
        // The original message is kept after the label so no detail is lost.
        return "$label：$message"
    }
}
