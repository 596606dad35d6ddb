/*
 * Builds short editor labels from file paths and qualified animation names. If a naming helper
 * throws, or no asset matches, the unchanged name is shown instead. Document lookups reuse an
 * asset's own label, which adds a marker when the animation has sync markers.
 */
package cn.velvatec.ui.animation_editor.shared

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.ui.animation_editor.document.AnimationEditorAsset
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument

fun animationSourceDisplayName(sourceFile: String): String {
    // Backslashes are turned into slashes first so both path styles lose their folders, e.g.
    // "a\\b/run.anim" becomes "run.anim".
    val fileName = sourceFile.replace('\\', '/').substringAfterLast('/')
    return runCatching { AnimationAssetNaming.fileStem(fileName) }.getOrDefault(fileName)
}

fun animationInnerDisplayName(sourceFiles: List<String>, qualifiedName: String): String {
    val name = AnimationAssetReference.displayName(qualifiedName)
    // The inner name is only trimmed when there is exactly one source file; with zero or several,
    // the plain display name is kept.
    val sourceFile = sourceFiles.singleOrNull() ?: return name
    return runCatching { AnimationAssetNaming.innerName(sourceFile, name) }
        .getOrDefault(name)
}

fun AnimationEditorAsset.displayAnimationName(): String {
    return animationInnerDisplayName(sourceFiles, animationName) +
        if (animation.syncMarkers.isNotEmpty()) " (标)" else ""
}

fun AnimationEditorDocument.animationDisplayName(qualifiedName: String): String {
    return assets.firstOrNull { it.animationName == qualifiedName }?.displayAnimationName() ?: qualifiedName
}

fun AnimationEditorDocument.currentAnimationDisplayName(): String {
    return animationDisplayName(currentAnimationName)
}
