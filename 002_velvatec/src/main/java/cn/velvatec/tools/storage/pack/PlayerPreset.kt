/*
 * Models a player preset held as JSON and checks it before use. validate accepts schema version 1
 * or 2 and requires a usage record from version 2 on. It also caps how many entries each list
 * holds and limits skill, group and attribute identifiers to relative paths inside the pack.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard

data class PlayerPreset(
    val schemaVersion: Int = 1,
    val model: String = "[entity]minecraft:player",
    val animationGraph: String = "",
    val stateTrees: List<String> = emptyList(),
    val attributes: String = "",
    val skills: List<String> = emptyList(),
    val skillGroups: List<String> = emptyList(),
    val usage: PlayerPresetUsage? = null,
    val modelPack: String? = null,
    val animationGraphPack: String? = null,
) {
    fun validate() {
        require(schemaVersion in 1..2) { "不支持的玩家预设版本" }
        require(schemaVersion == 1 || usage != null) { "预设缺少资产使用记录" }
        require(model.isNotBlank()) { "预设必须指定模型" }
        listOfNotNull(modelPack, animationGraphPack).forEach {
            // Each pack id must already be in the form safePackId returns, so any id that
            // sanitizing would change is rejected.
            require(it.isNotBlank() && it == LocalPackRoots.safePackId(it)) { "预设资产包标识无效：$it" }
        }
        require(stateTrees.size <= 64 && skills.size <= 256 && skillGroups.size <= 64) { "预设条目过多" }
        (skills + skillGroups + listOfNotNull(attributes.takeIf(String::isNotEmpty))).forEach {
            // Each slash segment must be non-empty and must not be "." or "..": "a/b" passes,
            // while "a//b" and "../x" fail. An empty attributes string is skipped.
            require(it.matches(Regex("[\\p{L}\\p{N}_./-]+")) && it.split('/').none(String::isEmpty) && "." !in it.split('/') && ".." !in it.split('/')) { "预设必须使用本包相对资产标识：$it" }
        }
        usage?.let { snapshot ->
            require(
                snapshot.skills.size <= 4096 && snapshot.bindings.size <= 4096 &&
                    snapshot.combinations.size <= 4096 && snapshot.events.size <= 4096 &&
                    snapshot.tags.size <= 16384,
            ) { "预设条目过多" }
            snapshot.skills.keys.forEach {
                require(it.matches(Regex("[\\p{L}\\p{N}_./-]+")) && it.split('/').none(String::isEmpty) && "." !in it.split('/') && ".." !in it.split('/')) { "预设技能路径无效：$it" }
            }
            // valueOf throws IllegalArgumentException for any board key that is not a
            // LocalStorageBoard constant name, so validation fails just as require would.
            snapshot.boards.keys.forEach { LocalStorageBoard.valueOf(it) }
        }
    }
}
