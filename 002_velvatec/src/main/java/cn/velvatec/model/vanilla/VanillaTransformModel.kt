package cn.velvatec.model.vanilla

/**
 * Per-model switch read alongside [VanillaTransformModelPart]: whether setupAnim lets the bridge
 * transform the model's parts, or leaves them as vanilla posed them.
 */
interface VanillaTransformModel {
    /**
     * False affects only the next setupAnim of that model; the flag then returns to true.
     */
    fun setShouldTransform(shouldTransform: Boolean)
}
