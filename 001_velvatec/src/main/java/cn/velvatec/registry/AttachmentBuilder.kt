/*
 * Queues a NeoForge attachment type registration: callers set a factory and optional serialization
 * settings, and build() hands the deferred register a supplier that assembles the AttachmentType
 * from them.
 */
package cn.velvatec.registry

import com.mojang.serialization.Codec
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.attachment.IAttachmentHolder
import net.neoforged.neoforge.attachment.IAttachmentSerializer
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

class AttachmentBuilder<A>(deferredRegister: DeferredRegister<AttachmentType<*>>): RegistryBuilder<AttachmentType<*>, AttachmentType<A>>(deferredRegister) {

    lateinit var factory: (holder: IAttachmentHolder) -> A

    var serializer: Codec<A>? = null

    /**
     * Read only on the codec path; the default serializes every value.
     */
    var shouldSerialize: (A) -> Boolean = { true }

    /**
     * 设置后将优先于serializer使用
     */
    var attachmentSerializer: IAttachmentSerializer<*, A>? = null

    /**
     * Properties are read inside the supplier when the register runs it. With neither serializer
     * set, the type is built without serialization.
     */
    override fun build(): DeferredHolder<AttachmentType<*>, AttachmentType<A>> = deferredRegister.register(id) { ->
        val holderBuilder = AttachmentType.builder(factory)
        if (attachmentSerializer != null) {
            holderBuilder.serialize(attachmentSerializer as IAttachmentSerializer<Any, A>)
        } else if (serializer != null) {
            holderBuilder.serialize(serializer!!, shouldSerialize)
        }
        holderBuilder.build()
    }
}
