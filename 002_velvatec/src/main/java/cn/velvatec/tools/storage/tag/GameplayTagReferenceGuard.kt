/*
 * Throws if any of the given tag names is still referenced. It first asks three reference indexes,
 * then scans every pack's official and draft entries on five boards. XML slots are read with a
 * StAX reader that has DTDs and external entities turned off. Every other slot is parsed as JSON
 * and walked recursively. A match raises IllegalArgumentException, while any read or parse failure
 * raises IllegalStateException, so content that cannot be checked also blocks the call.
 */
package cn.velvatec.tools.storage.tag

import cn.velvatec.action.tag.ActionTagReferenceIndex
import cn.velvatec.input_mapping.asset.InputMappingTagReferenceIndex
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.weapon.WeaponTypeMappingTagReferenceIndex

object GameplayTagReferenceGuard {
    fun requireUnused(names: Set<String>) {
        // An empty set returns at once, without touching any index or storage.
        if (names.isEmpty()) return
        val typed = ActionTagReferenceIndex.find(names)
        val inputMapping = InputMappingTagReferenceIndex.find(names)
        val weaponTypeMapping = WeaponTypeMappingTagReferenceIndex.find(names)
        // If any index result is not safe, the call throws. The message joins the usages and
        // errors of all three results.
        if (!typed.safe || !inputMapping.safe || !weaponTypeMapping.safe)
            throw IllegalArgumentException(
                "标签仍被使用或引用无法读取：" + (typed.usages + inputMapping.usages + weaponTypeMapping.usages).joinToString() + " " + (typed.errors + inputMapping.errors + weaponTypeMapping.errors).joinToString()
            )
        LocalPackIndex.listPackIds().forEach { pack ->
            val storage = LocalPackStorageRegistry.storage(pack)
            // Refs from the storage scan and the draft-board scan are merged and deduplicated, so
            // a ref listed by both is checked once.
            listOf(
                LocalStorageBoard.STATE_TREE,
                LocalStorageBoard.ANIMATION_GRAPH,
                LocalStorageBoard.ACTION,
                LocalStorageBoard.SKILL,
                LocalStorageBoard.TAG
            ).forEach { board ->
                (storage.scan(board) + LocalPackIndex.scanDraftBoard(pack, board)).distinct().forEach { ref ->
                    // the action tag rules file itself is not checked
                    if (board == LocalStorageBoard.ACTION && ref.slot == "tag_rules.json") return@forEach
                    // Official and draft content are both checked; listOfNotNull skips whichever
                    // read returns null.
                    listOfNotNull(storage.readOfficial(ref), storage.readDraft(ref)).forEach { raw ->
                        runCatching {
                            // The extension test ignores case, so "Tree.SCXML" is read as XML.
                            if (ref.slot.endsWith(".scxml", true) || ref.slot.endsWith(".xml", true)) {
                                val factory = javax.xml.stream.XMLInputFactory.newFactory()
                                // With DTD support and external entities off, the reader does not
                                // pull in outside content while parsing.
                                factory.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, false)
                                factory.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
                                val reader = factory.createXMLStreamReader(java.io.StringReader(raw))
                                var found = false
                                try {
                                    // The loop reads the whole document even after a match, so a
                                    // malformed tail still fails the check.
                                    while (reader.hasNext()) when (reader.next()) {
                                        javax.xml.stream.XMLStreamConstants.START_ELEMENT -> for (i in 0 until reader.attributeCount) if (requireUnusedReferences(names, reader.getAttributeValue(i))) found = true
                                        javax.xml.stream.XMLStreamConstants.CHARACTERS, javax.xml.stream.XMLStreamConstants.CDATA -> if (requireUnusedReferences(names, reader.text)) found = true
                                        // A DTD event raises an error, and onFailure turns it into
                                        // IllegalStateException.
                                        javax.xml.stream.XMLStreamConstants.DTD -> error("不支持包含 DTD 的状态树")
                                    }
                                } finally { reader.close() }
                                found
                            } else {
                                requireUnusedContains(names, com.google.gson.JsonParser.parseString(raw))
                            }
                        }.onSuccess {
                            // This throw happens outside runCatching, so it stays an
                            // IllegalArgumentException and is not wrapped by onFailure.
                            if (it) throw IllegalArgumentException("标签仍被使用：${pack}/${ref.id}/${ref.slot} (${board.name})")
                        }.onFailure { throw IllegalStateException("无法检查标签引用：${pack}/${ref.id}/${ref.slot}（${board.name}）：${it.message}") }
                    }
                }
            }
        }
    }

    /**
     * Takes identifier-like tokens, dots included, and strips a leading "gas.hasTag.". For
     * example, "gas.hasTag.state.stun" passes "state.stun" to GameplayTagRegistry.resolve, and the
     * result is matched against names.
     */
    private fun requireUnusedReferences(names: Set<String>, text: String) =
        Regex("[A-Za-z_][A-Za-z0-9_.]*").findAll(text).any { cn.velvatec.tags.registry.GameplayTagRegistry.resolve(it.value.removePrefix("gas.hasTag.")) in names }

    /**
     * Only string values are searched. Object keys, numbers, booleans and nulls never count as a
     * reference.
     */
    private fun requireUnusedContains(names: Set<String>, value: com.google.gson.JsonElement): Boolean = when {
        value.isJsonObject -> value.asJsonObject.entrySet().any { requireUnusedContains(names, it.value) }
        value.isJsonArray -> value.asJsonArray.any { requireUnusedContains(names, it) }
        value.isJsonPrimitive && value.asJsonPrimitive.isString -> requireUnusedReferences(names, value.asString)
        else -> false
    }
}
