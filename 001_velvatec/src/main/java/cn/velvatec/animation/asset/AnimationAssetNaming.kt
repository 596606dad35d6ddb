package cn.velvatec.animation.asset

object AnimationAssetNaming {
    const val FILE_SUFFIX = ".animation.json"

    /**
     * Matching ignores case, so "Walk.ANIMATION.JSON" counts, and any directory prefix in the path
     * is ignored.
     */
    fun isAnimationFile(fileName: String): Boolean = baseName(fileName).endsWith(FILE_SUFFIX, ignoreCase = true)

    fun fileStem(fileName: String): String {
        val base = baseName(fileName)
        require(isAnimationFile(base)) { "动画文件名必须以 $FILE_SUFFIX 结尾: $fileName" }
        // Example: "anim/walk.animation.json" yields stem "walk", while a bare ".animation.json"
        // throws because its stem is blank.
        return base.dropLast(FILE_SUFFIX.length).also { stem ->
            require(stem.isNotBlank()) { "动画文件名缺少名称: $fileName" }
        }
    }

    fun qualify(fileName: String, innerName: String): String {
        require(innerName.isNotBlank()) { "动画内部名称不能为空" }
        // With file "hero.animation.json" and inner name "idle", the result is "hero.idle".
        return "${fileStem(fileName)}.$innerName"
    }

    fun innerName(fileName: String, qualifiedName: String): String {
        val prefix = "${fileStem(fileName)}."
        // This reverses qualify: "hero.idle" gives "idle", while "hero." or "other.idle" throws
        // IllegalArgumentException.
        require(qualifiedName.startsWith(prefix) && qualifiedName.length > prefix.length) {
            "动画名称与来源文件不一致: $qualifiedName"
        }
        return qualifiedName.removePrefix(prefix)
    }

    // Last path segment, accepting both '/' and '\' as separators.
    private fun baseName(fileName: String): String = fileName.replace('\\', '/').substringAfterLast('/')
}
