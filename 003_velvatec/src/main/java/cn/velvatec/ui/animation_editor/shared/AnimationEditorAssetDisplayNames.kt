/*
 * Builds the text the animation editor shows for animations and their source files. A source path
 * is cut to its last segment and put through AnimationAssetNaming. An asset name gets a "[公共] "
 * prefix when its reference points under "animations/", and a " (标)" suffix when it has sync
 * markers. Name lookups on a document fall back to the bare reference name.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.ui.animation_editor.AnimationEditorAsset
import cn.velvatec.ui.animation_editor.AnimationEditorDocument

internal fun animationSourceDisplayName(sourceFile: String): String {
    // Backslashes become slashes first, so "a\\b\\walk.json" and "a/b/walk.json" both yield
    // "walk.json".
    val fileName = sourceFile.replace('\\', '/').substringAfterLast('/')
    // If fileStem throws, the unmodified file name is shown.
    return runCatching {
        AnimationAssetNaming.fileStem(fileName)
    }.getOrDefault(fileName)
}

internal fun animationInnerDisplayName(sourceFiles: List<String>, qualifiedName: String): String {
    val innerName = AnimationAssetReference.displayName(qualifiedName)
    // With zero or several source files there is no single file to relate the name to, so the
    // plain reference name is used.
    val sourceFile = sourceFiles.singleOrNull() ?: return innerName
    return runCatching {
        AnimationAssetNaming.innerName(sourceFile, innerName)
    }.getOrDefault(innerName)
}

internal fun AnimationEditorAsset.displayAnimationName(): String {
    // A failed parse yields null, and the null-safe chain then compares null == true, so
    // unparseable names count as not public.
    val isPublicAsset = AnimationAssetReference.parse(animationName)
        ?.first
        ?.location
        ?.path
        ?.startsWith("animations/") == true
    val publicLabel = if (isPublicAsset) "[公共] " else ""
    val markersLabel = if (animation.syncMarkers.isNotEmpty()) " (标)" else ""
    return publicLabel +
        animationInnerDisplayName(sourceFiles, animationName) +
        markersLabel
}

internal fun AnimationEditorDocument.animationDisplayName(qualifiedName: String): String {
    // Only a matching asset gets the prefix and marker suffix; an unknown name shows just its
    // reference display name.
    return getAssets().firstOrNull { it.animationName == qualifiedName }?.displayAnimationName()
        ?: AnimationAssetReference.displayName(qualifiedName)
}

internal fun AnimationEditorDocument.currentAnimationDisplayName(): String {
    return animationDisplayName(currentAnimationName)
}
