package cn.velvatec.state_tree.model

import java.util.concurrent.ConcurrentHashMap

/**
 * 参数容器的简单实现类
 *
 * 内部使用线程安全的 [ConcurrentHashMap] 存储参数键值对，
 * 支持初始化、合并覆盖、读写与快照功能。
 */
class SimpleParameterContainer : ParameterContainer {
    /**
     * 参数缓存容器，线程安全
     */
    private val values = ConcurrentHashMap<String, Any?>()

    /**
     * 使用资产默认值初始化参数容器，值为 null 的参数不会存入
     *
     * @param defaults 参数名与默认值的映射
     */
    override fun initializeFromAsset(defaults: Map<String, Any?>) {
        // Clearing first means earlier values and overrides never survive a re-initialization.
        values.clear()
        // ConcurrentHashMap rejects null values, so null defaults are skipped and read back as
        // absent through get.
        defaults.forEach { (k, v) -> if (v != null) values[k] = v }
    }

    /**
     * 合并应用覆盖参数，值为 null 时移除对应参数
     *
     * @param overrides 覆盖参数映射
     */
    override fun applyOverrides(overrides: Map<String, Any?>) {
        // Overrides are applied one key at a time, so a concurrent reader can see some overrides
        // applied and others not yet applied.
        overrides.forEach { (k, v) ->
            if (v == null) values.remove(k) else values[k] = v
        }
    }

    override fun get(name: String): Any? = values[name]

    override fun set(name: String, value: Any?) {
        // A null value removes the key, because ConcurrentHashMap cannot store null.
        if (value == null) values.remove(name) else values[name] = value
    }

    /**
     * The snapshot is a separate HashMap, so later writes to the container do not change it, and
     * it never holds null values.
     */
    override fun snapshot(): Map<String, Any?> = HashMap(values)

    /**
     * 获取指定参数并尝试转换为指定类型
     *
     * 若缓存中不存在该参数或类型转换失败则返回 null。
     *
     * @param T 期望类型
     * @param name 参数名称
     * @param clazz 期望类型的 Class 对象
     * @return 成功时返回类型为 [T] 的值，否则 null
     */
    override fun <T> getTyped(name: String, clazz: Class<T>): T? {
        val v = values[name] ?: return null
        // The isInstance check returns null on a type mismatch instead of throwing
        // ClassCastException.
        return if (clazz.isInstance(v)) clazz.cast(v) else null
    }

    /**
     * 将快照内容以覆盖形式合并
     *
     * @param snapshot 参数快照
     */
    fun mergeSnapshotAsOverrides(snapshot: Map<String, Any?>) {
        applyOverrides(snapshot)
    }

    companion object {
        /**
         * 根据快照创建参数容器
         *
         * @param snapshot 初始参数映射
         * @return 初始化完成的 [SimpleParameterContainer]
         */
        fun fromSnapshot(snapshot: Map<String, Any?>): SimpleParameterContainer =
            SimpleParameterContainer().apply { initializeFromAsset(emptyMap()); applyOverrides(snapshot) }
    }

    override fun toString(): String = "SimpleParameterContainer(values=${values.size})"
}
