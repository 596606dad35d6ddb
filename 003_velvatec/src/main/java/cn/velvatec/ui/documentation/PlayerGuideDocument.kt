/*
 * Turns a Markdown player guide into chapter-tagged blocks, groups them into sections under
 * headings, and renumbers those sections into an outline whose chapter numbers follow the order of
 * `chapters`. The outline feeds `pages`, which cuts each section into pages at images.
 * Function-chapter sections can also be split into steps at lead blocks, and `readingCopy` divides
 * them into primary and supplementary copy. `wrapReadingText` and `readingParagraph` format text
 * for display using a caller-supplied width measure.
 */
package cn.velvatec.ui.documentation

/**
 * 玩家文档的结构解析。
 */
internal object PlayerGuideDocument {
    /**
     * Keys are the anchor ids accepted by `parse`, and insertion order matters because a chapter's
     * position sets its outline number.
     */
    val interfaceChapters = linkedMapOf(
        "main" to "主界面",
        "state-tree" to "状态树",
        "animation-graph" to "动画图",
        "skill-editing" to "技能编辑",
        "skill-management" to "技能管理",
        "attributes" to "属性",
        "tags" to "标签",
    )

    val functionChapters = linkedMapOf(
        "state-tree-functions" to "状态树",
        "animation-graph-functions" to "动画图",
        "attributes-functions" to "属性",
        "tags-functions" to "标签",
        "skill-functions" to "技能",
    )

    /**
     * Interface chapters come first, so "main" is chapter 1 and "state-tree-functions" is chapter
     * 8; the key sets are disjoint, so nothing is overridden.
     */
    val chapters = interfaceChapters + functionChapters

    data class Block(
        val text: String,
        val chapter: String,
        val heading: Boolean = false,
        val anchor: String? = null,
        val image: String? = null,
        val number: String = "",
        val lead: String? = null,
    ) {
        /**
         * Drops bold markers and a leading dotted number that ends in a dot, e.g. "**2.1. 打开**"
         * becomes "打开"; "2.1 打开" keeps its number because no dot follows the last digit.
         */
        val title get() = text.replace("**", "").replace(Regex("""^\d+(\.\d+)*\.\s*"""), "")
        /**
         * For example, "1.2.3" has two dots, giving depth 3; an empty number gives 0.
         */
        val depth get() = if (number.isEmpty()) 0 else number.count { it == '.' } + 1
    }

    /** 界面章节对应的功能章节；技能相关章节统一归到技能功能，没有对应功能章节时返回原章节。 */
    fun functionChapter(chapter: String) =
        if (chapter == "skill-editing" || chapter == "skill-management") "skill-functions"
        else "$chapter-functions".takeIf { functionChapters.containsKey(it) } ?: chapter

    /** 由图片路径得到图片键：取文件名并去掉 .png、-preview、-full 后缀。 */
    fun imageKey(path: String) = path.substringAfterLast('/').removeSuffix(".png").removeSuffix("-preview").removeSuffix("-full")

    /** 优先使用预设图片，其次是首个步骤的主题图片，最后是自身图片。 */
    fun readingImage(planned: String?, own: String?, topic: String?, firstStep: Boolean) =
        planned ?: topic.takeIf { firstStep } ?: own

    /**
     * Anchor (chapter) headings have the bare chapter number and a null parent.
     */
    data class OutlineEntry(
        val section: Section,
        val number: String,
        val parent: String?,
    )

    /**
     * A block goes to the supplement when `all` is set, when its step heading text is in
     * `detailSteps`, or when its text starts with a `detailStarts` prefix. A step heading is
     * copied into each list that receives any of its blocks, so a split step appears in both.
     */
    fun readingCopy(section: Section, detailSteps: Set<String>, detailStarts: List<String>, all: Boolean): Pair<List<Block>, List<Block>> {
        val groups = if (section.heading.chapter in functionChapters) readingSteps(section).map { it.heading to it.content } else listOf(null to section.content)
        /**
         * Outside function chapters the only group has a null heading, so any non-empty
         * `detailSteps` fails this check.
         */
        require(detailSteps.all { name -> groups.any { it.first?.text == name } }) { "Unknown supplementary step in ${section.heading.title}" }
        require(detailStarts.all { prefix -> section.content.any { it.text.startsWith(prefix) } }) { "Unknown supplementary paragraph in ${section.heading.title}" }

        val primary = mutableListOf<Block>()
        val details = mutableListOf<Block>()

        for ((heading, content) in groups) {
            // `partition` returns the matching blocks first, so `detail` gets the supplementary
            // ones.
            val (detail, primaryBlocks) = content.partition { block ->
                all || heading?.text in detailSteps || detailStarts.any(block.text::startsWith)
            }
            if (primaryBlocks.isNotEmpty()) {
                if (heading != null) primary += heading
                primary += primaryBlocks
            }
            if (detail.isNotEmpty()) {
                if (heading != null) details += heading
                details += detail
            }
        }

        /**
         * An empty section, or one where nothing matched, throws rather than returning an empty
         * supplement.
         */
        require(details.isNotEmpty()) { "Empty supplement in ${section.heading.title}" }
        return primary to details
    }

    data class ReadingStep(
        val heading: Block,
        val content: List<Block>,
    )

    /**
     * 按图片分页：每张图片与它之前的正文组成一页，剩余正文单独成页；没有正文的小节生成一个空页。
     */
    fun pages(outline: List<OutlineEntry>): List<ReadingPage> = buildList {
        for (entry in outline) {
            // Reset for each entry, so a page never spans two sections.
            var pending = mutableListOf<Block>()

            fun flush() {
                if (pending.isNotEmpty()) {
                    add(ReadingPage(entry, pending.toList()))
                    pending = mutableListOf()
                }
            }

            for (block in entry.section.content) {
                pending.add(block)
                // An image closes its page; for example, [A, image, B] yields pages [A, image] and
                // [B].
                if (block.image != null) flush()
            }
            flush()
            // Non-empty content always produces at least one page through `flush`, so only empty
            // sections reach this.
            if (entry.section.content.isEmpty()) add(ReadingPage(entry, emptyList()))
        }
    }

    /**
     * Each block with a `lead` starts a new step and the following blocks become its content. It
     * throws if content appears before the first lead, or if a lead has no content, including two
     * leads in a row.
     */
    fun readingSteps(section: Section): List<ReadingStep> {
        val result = mutableListOf<ReadingStep>()
        var current: Block? = null
        var content = mutableListOf<Block>()

        fun flush() {
            current?.let {
                require(content.isNotEmpty()) { "Failed requirement." }
                result += ReadingStep(it, content.toList())
            }
        }

        section.content.forEach { block ->
            if (block.lead != null) {
                flush()
                current = block
                content = mutableListOf()
            } else {
                require(current != null) { "Failed requirement." }
                content.add(block)
            }
        }
        flush()
        return result
    }

    /**
     * "| a | b |" gives ["a", "b"]; text not both starting and ending with '|' gives null.
     */
    fun tableCells(text: String) = text
        .takeIf { it.startsWith('|') && it.endsWith('|') }
        ?.removeSurrounding("|")
        ?.split('|')
        ?.map { it.trim() }

    /**
     * Numbers written in the Markdown are used only to find a heading's parent; numbering restarts
     * sequentially under each parent. In chapter "tags" (7), parsed "1" has no parent key and
     * becomes "7.1", and a following "1.1" finds "7.1" and becomes "7.1.1".
     */
    fun outline(sections: List<Section>): List<OutlineEntry> {
        val numbers = linkedMapOf<Pair<String, String>, String>()
        val counts = linkedMapOf<String, Int>()
        return sections.map { section ->
            val heading = section.heading
            val chapterNumber = (chapters.keys.indexOf(heading.chapter) + 1).toString()
            if (heading.anchor != null) OutlineEntry(section, chapterNumber, null)
            else {
                val parent = numbers[heading.chapter to heading.number.substringBeforeLast('.', "")] ?: chapterNumber
                // Records the child index just used, so the next sibling under the same parent
                // gets the next index.
                val number = "$parent.${(counts[parent] ?: 0) + 1}".also { counts[parent] = it.substringAfterLast('.').toInt() }
                numbers[heading.chapter to heading.number] = number
                OutlineEntry(section, number, parent)
            }
        }
    }

    /**
     * Blocks with no chapter are dropped, and content before the first heading is discarded
     * because no section exists to hold it.
     */
    fun sections(blocks: List<Block>): List<Section> {
        val result = mutableListOf<Section>()
        var heading: Block? = null
        var content = mutableListOf<Block>()
        for (block in blocks.filter { it.chapter.isNotEmpty() }) {
            if (block.heading) {
                heading?.let { result += Section(it, content) }
                heading = block
                content = mutableListOf()
            } else {
                content.add(block)
            }
        }
        heading?.let { result += Section(it, content) }
        return result
    }

    /**
     * `levels` holds the running counter for each heading depth within the current chapter; an
     * anchor line clears it and makes the next line that chapter's heading.
     */
    fun parse(markdown: String): List<Block> {
        var chapter = ""
        var anchor: String? = null
        val levels = mutableListOf<Int>()
        return markdown
            .replace(Regex("<!--[\\s\\S]*?-->"), "")
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("目录：") }
            .mapNotNull { line ->
                val anchorMatch = Regex("""<a id="([^"]+)"></a>""").matchEntire(line)
                if (anchorMatch != null) {
                    chapter = anchorMatch.groupValues[1]
                    require(chapter in chapters) { "Unknown guide chapter: $chapter" }
                    anchor = chapter
                    levels.clear()
                    return@mapNotNull null
                }

                // A lead line is "> **name** | text", accepting an ASCII or full-width bar; the
                // bold name becomes the block text.
                Regex("""^> [*][*]([^*]+)[*][*] *[｜|] *(.+)$""").matchEntire(line)?.let { match ->
                    require(chapter in functionChapters && anchor == null) { "Reading step outside a function topic: $line" }
                    return@mapNotNull Block(match.groupValues[1].trim(), chapter, lead = match.groupValues[2].trim())
                }

                Regex("""!\[([^]]*)]\(([^)]+)\)""").matchEntire(line)?.let { match ->
                    val path = match.groupValues[2]
                    require(Regex("""images/player-quick-start/[a-z0-9-]+\.png""").matches(path)) { "Invalid guide image: $path" }
                    return@mapNotNull Block(match.groupValues[1], chapter, image = path)
                }

                // The line right after an anchor is a heading even without '#'.
                val heading = line.startsWith('#') || anchor != null
                val title = line.trimStart('#').trim()
                val number = if (heading && anchor == null && chapter.isNotEmpty()) {
                    // "#" and "##" both map to depth 1, and "###" maps to depth 2.
                    val depth = (line.takeWhile { it == '#' }.length - 2).coerceAtLeast(1)
                    require(depth <= levels.size + 1) { "Skipped guide heading level: $line" }
                    while (levels.size > depth) levels.removeAt(levels.lastIndex)
                    // For example, with levels [2, 1] a depth-1 heading trims to [2] and
                    // increments it to [3], giving "3".
                    if (levels.size < depth) levels += 1 else levels[depth - 1]++
                    levels.joinToString(".")
                } else ""
                // Clearing here limits the anchor to the first plain or heading line after it.
                Block(title, chapter, heading, anchor, number = number).also { anchor = null }
            }
            .toList()
    }

    data class Section(val heading: Block, val content: List<Block>)

    data class ReadingPage(val entry: OutlineEntry, val content: List<Block>)

    /**
     * Each '\n' paragraph is wrapped separately, and an empty paragraph stays an empty line.
     */
    fun wrapReadingText(text: String, width: Float, measure: (String) -> Float): String =
        text.split('\n').flatMap { paragraph ->
            val lines = mutableListOf<String>()
            var start = 0
            while (start < paragraph.length) {
                // 先按宽度尽量填满一行，再回退断点，避免标点落在行首或开括号落在行尾。
                var end = start + 1
                // Each line takes at least one character, even if that character alone exceeds
                // `width`.
                while (end < paragraph.length && measure(paragraph.substring(start, end + 1)) <= width) end++
                if (end < paragraph.length) while (end > start + 1 && (paragraph[end] in "，。、；：！？）】》”’" || paragraph[end - 1] in "（【《“‘")) end--
                lines += paragraph.substring(start, end)
                // Back-off stops at one character, so `start` always advances and the loop ends.
                start = end
            }
            lines.ifEmpty { listOf("") }
        }.joinToString("\n")

    /**
     * 为普通段落加上全角空格首行缩进；空白、已缩进以及列表项保持原样。
     */
    fun readingParagraph(text: String): String {
        // Treats "- ", "* ", "+ ", "1. " or "1) " at the start as a list item.
        if (text.isBlank() || text.startsWith("　") || Regex("""^(?:[-*+]\s|[0-9]+[.)]\s)""").containsMatchIn(text)) return text
        return "　$text"
    }
}
