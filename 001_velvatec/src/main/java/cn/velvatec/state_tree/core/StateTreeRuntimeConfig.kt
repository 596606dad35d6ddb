/*
 * Runtime switches for state trees, exposed as static methods that Java code can call.
 */
package cn.velvatec.state_tree.core

object StateTreeRuntimeConfig
{
    /**
     * 是否持久化激活状态，当前固定为 false（不持久化）
     */
    @JvmStatic
    fun persistActiveStates(): Boolean
    {
        return false
    }
}
