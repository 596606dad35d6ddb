/*
 * Base for the registration builders: holds the deferred register and entry id, exposes the
 * register's namespace, and leaves build() to subclasses.
 */
package cn.velvatec.registry

import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/**
 * @param C 注册类
 */
abstract class RegistryBuilder<R, C: R>(val deferredRegister: DeferredRegister<R>) {

    /**
     * 注册id
     */
    lateinit var id: String

    /**
     * modId
     */
    val modId
        get() = deferredRegister.namespace

    /**
     * Subclasses call this before their own checks.
     */
    open fun validate() {
        if (!::id.isInitialized) {
            throw IllegalStateException("未给 ${this::class.java.simpleName} 指定id!")
        }
    }
    abstract fun build(): DeferredHolder<R, C>
}
