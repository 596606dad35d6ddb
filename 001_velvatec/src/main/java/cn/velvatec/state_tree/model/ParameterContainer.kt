package cn.velvatec.state_tree.model

/**
 * 参数容器接口
 */
interface ParameterContainer {
    /**
     * 从ASSET初始化参数
     */
    fun initializeFromAsset(defaults: Map<String, Any?>)

    /**
     * 应用覆盖参数
     */
    fun applyOverrides(overrides: Map<String, Any?>)

    /**
     * 获取参数值
     */
    operator fun get(name: String): Any?

    /**
     * 设置参数值
     */
    operator fun set(name: String, value: Any?)

    /**
     * 获取所有参数快照
     */
    fun snapshot(): Map<String, Any?>

    /**
     * 获取指定类型的参数值
     */
    fun <T> getTyped(name: String, clazz: Class<T>): T?
}

/**
 * 容器参数访问扩展函数：指定类型版
 */
inline fun <reified T : Any> ParameterContainer.getTyped(name: String): T? = getTyped(name, T::class.java)
