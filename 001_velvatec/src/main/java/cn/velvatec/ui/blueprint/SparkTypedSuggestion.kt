package cn.velvatec.ui.blueprint

/**
 * One suggestion: its display title, an optional description and group that default to empty, and
 * a typed payload.
 */
data class SparkTypedSuggestion<T>(
    val title: String,
    val description: String = "",
    val group: String = "",
    val payload: T
)
