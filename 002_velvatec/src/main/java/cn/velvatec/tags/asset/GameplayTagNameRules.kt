package cn.velvatec.tags.asset

/**
 * Tag names are dot-separated paths such as "Weapon.Type.Sword": each segment holds letters,
 * digits and '_'. A tag matches a requested tag when it is that tag or one of its descendants;
 * case is ignored, since tags may not differ by case alone.
 */
object GameplayTagNameRules {
    const val MAX_LENGTH = 128
    private val SEGMENT = Regex("[A-Za-z0-9_]+")

    fun clean(name: String): String = name.trim()

    /**
     * Empty segments fail, so "a..b", ".a" and "a." are invalid. The length limit counts the whole
     * name, dots included. No trimming happens here, so callers clean first.
     */
    fun isValid(name: String): Boolean =
        name.isNotEmpty() && name.length <= MAX_LENGTH && name.split('.').all(SEGMENT::matches)

    /**
     * With exact=false, a request for a parent tag also matches any of its descendants.
     */
    fun matches(actual: String, requested: String, exact: Boolean): Boolean {
        val held = clean(actual)
        val wanted = clean(requested)
        if (held.isEmpty() || wanted.isEmpty()) return false
        if (held.equals(wanted, ignoreCase = true)) return true
        // The '.' check stops bare prefixes from matching: "Weapon.Swordfish" does not descend
        // from "Weapon.Sword".
        return !exact && held.length > wanted.length &&
            held[wanted.length] == '.' &&
            held.regionMatches(0, wanted, 0, wanted.length, ignoreCase = true)
    }

    /** "a.b.c" has the parent "a.b"; a top-level tag has the parent "". */
    fun parentOf(name: String): String = clean(name).substringBeforeLast('.', "")

    /** "a.b.c" has the ancestors "a" and "a.b", nearest last. */
    fun ancestorsOf(name: String): List<String> {
        val parts = clean(name).split('.')
        // A top-level name such as "a" gives an empty list.
        return (1 until parts.size).map { parts.subList(0, it).joinToString(".") }
    }
}
