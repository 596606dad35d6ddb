package cn.velvatec.ui.blueprint

// Orders "poseN" ports by N; names without a numeric suffix sort last.
private class BlendPosePortOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Example: "pose2" gives 2, but "pose" and "left" give MAX_VALUE and tie with each other.
        val ai = a.removePrefix("pose").toIntOrNull() ?: Int.MAX_VALUE
        val bi = b.removePrefix("pose").toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
