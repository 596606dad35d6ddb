/*
 * Registers any entry that needs only an id and a no-arg factory.
 */
package cn.velvatec.registry

import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

open class CommonRegistryBuilder<R, C: R>(deferredRegister: DeferredRegister<R>): RegistryBuilder<R, C>(deferredRegister) {

    /**
     * 延迟注册构造函数
     */
    open lateinit var factory: () -> C

    override fun validate() {
        super.validate()
        if (!::factory.isInitialized) throw IllegalStateException("未给 ${this::class.java.simpleName} 指定构造函数!")
    }

    /**
     * validate() runs first, so a missing id or factory throws IllegalStateException before
     * anything is queued.
     */
    override fun build(): DeferredHolder<R, C> = validate().run { deferredRegister.register(id, factory) }
}
