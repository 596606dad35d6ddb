/*
 * Returns the alphabetically first animation whose source list contains the file, or null if none
 * does.
 */
@file:JvmName("DbeWorkspaceAssetDraftsKt")

package cn.velvatec.ui.workspace

internal fun animationNameForSourceFile(
    sourcesByAnimation: Map<String, List<String>>,
    sourceFileName: String
): String? = sourcesByAnimation.asSequence()
    .filter { (_, files) -> files.contains(sourceFileName) }
    .map { (animationName, _) -> animationName }
    .sorted()
    .firstOrNull()
