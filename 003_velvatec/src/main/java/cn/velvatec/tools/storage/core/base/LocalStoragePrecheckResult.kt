package cn.velvatec.tools.storage.core.base

/** Outcome of checking whether a storage action may run; messages say why it may not. */
data class LocalStoragePrecheckResult(
    val ok: Boolean,
    val messages: List<String> = emptyList(),
) {
    companion object {
        val OK = LocalStoragePrecheckResult(true)

        /**
         * Called with no messages, this still gives ok=false, with an empty message list.
         */
        fun failed(vararg messages: String): LocalStoragePrecheckResult =
            LocalStoragePrecheckResult(false, messages.toList())
    }
}
