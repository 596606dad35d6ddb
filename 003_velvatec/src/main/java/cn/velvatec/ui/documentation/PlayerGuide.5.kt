package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog

// This file shows part 5 of 12 of the PlayerGuide class. This part builds the reading pages of the guide dialog from the outline, the plans and the reading steps.
// Used here, declared in other parts:
//   private fun scenePanel(image: String): Panel
//   private fun contextPanel(context: String): Panel
//   private fun repeatsHero(image: String?, block: PlayerGuideDocument.Block): Boolean
//   private class Item
//   class Page
//   private class Panel
object PlayerGuide {
    private class GuideDialog(
        private val outline: List<PlayerGuideDocument.OutlineEntry>,
        private val interfaces: List<JsonObject>,
        private val readingAssets: JsonObject,
    ) : Dialog() {
        private fun readingPages(): List<Page> {
            val pages = mutableListOf<Page>()
            outline.forEach { entry ->
                val group = entry.section.heading
                val plan = readingAssets
                    .getAsJsonObject("plans")
                    .getAsJsonObject("${group.chapter}/${if (group.anchor != null) "总览" else group.title}")
                // Step images are only applied to function chapters whose plan has "steps". All
                // other sections are shown unchanged.
                val displayed = if (
                    group.chapter in PlayerGuideDocument.functionChapters && plan != null && plan.has("steps")
                ) {
                    entry.section.copy(
                        content = PlayerGuideDocument.readingSteps(entry.section).flatMap { step ->
                            val stepAssets = plan.getAsJsonObject("steps").getAsJsonObject(step.heading.text)
                            val image = stepAssets?.get("image")?.asString
                            val content = if (image == null) {
                                step.content
                            } else {
                                // When a step has a plan image, that image becomes a single block
                                // placed before the step's text. The step's own inline image
                                // blocks are dropped so only one image shows.
                                listOf(
                                    PlayerGuideDocument.Block(
                                        "",
                                        group.chapter,
                                        false,
                                        null,
                                        image,
                                        null,
                                        null,
                                    ),
                                ) + step.content.filter { it.image == null }
                            }
                            // The step heading stays first so readingCopy still sees where each
                            // step begins.
                            listOf(step.heading) + content
                        },
                    )
                } else {
                    entry.section
                }
                // Details are built only when the plan has a "details" key. Pair first is used as
                // primary copy and second as the collapsed details.
                val details = plan?.takeIf { it.has("details") }?.let { planData ->
                    PlayerGuideDocument.readingCopy(
                        displayed,
                        planData.getAsJsonArray("detailSteps")?.map { it.asString }?.toSet().orEmpty(),
                        planData.getAsJsonArray("detailStarts")?.map { it.asString }.orEmpty(),
                        planData.get("detailsAll")?.asBoolean == true,
                    )
                }
                // Interface chapters always get exactly one page. single throws if zero or several
                // interfaces match this chapter and topic.
                if (group.chapter in PlayerGuideDocument.interfaceChapters) {
                    pages += Page(
                        entry,
                        listOf(Item(entry, group)),
                        interfaces.single {
                            it.get("chapter").asString == group.chapter && it.get("topic").asString == group.title
                        },
                        details = details?.second.orEmpty(),
                        detailText = plan?.get("details")?.asString.orEmpty(),
                    )
                } else if (entry.section.content.isNotEmpty()) {
                    if (plan?.get("combine")?.asBoolean == true) {
                        // A combined topic gets a single page: summary and primary copy up front, the rest as details.
                        val copy = checkNotNull(details)
                        val lead = copy.first.firstOrNull { it.lead != null }
                            ?: entry.section.content.firstOrNull { it.lead != null }
                        // If readingCopy gives no primary blocks, the lead block alone becomes the
                        // primary copy.
                        val copyDetails = if (copy.first.isEmpty() && lead != null) listOf(lead) else copy.first
                        val image = plan.get("image")?.asString
                            ?: entry.section.content.firstOrNull { it.image != null }?.image
                        pages += Page(
                            entry,
                            entry.section.content.map { Item(entry, it) },
                            image = image?.let(::scenePanel)
                                ?: plan.get("context")?.asString?.let(::contextPanel),
                            heading = PlayerGuideDocument.Block(
                                plan.get("title")?.asString ?: checkNotNull(lead).text,
                                group.chapter,
                                false,
                                null,
                                null,
                                null,
                                plan.get("lead")?.asString ?: checkNotNull(lead).lead,
                            ),
                            primary = plan.getAsJsonArray("summary")
                                ?.map {
                                    PlayerGuideDocument.Block(
                                        it.asString,
                                        group.chapter,
                                        false,
                                        null,
                                        null,
                                        null,
                                        null,
                                    )
                                }.orEmpty() + copyDetails.filter { it !== lead && !repeatsHero(image, it) },
                            details = copy.second.filter { it !== lead && !repeatsHero(image, it) },
                            detailText = plan.get("details").asString,
                        )
                    } else {
                        // Without "combine", each reading step becomes its own page, in step
                        // order.
                        PlayerGuideDocument.readingSteps(entry.section).forEachIndexed { index, step ->
                            val stepAssets = plan?.getAsJsonObject("steps")?.getAsJsonObject(step.heading.text)
                            // A step-level "context" overrides any image, so that step shows the
                            // context panel instead.
                            val image = if (stepAssets?.has("context") == true) {
                                null
                            } else {
                                PlayerGuideDocument.readingImage(
                                    stepAssets?.get("image")?.asString,
                                    step.content.firstOrNull { it.image != null }?.image,
                                    plan?.get("image")?.asString,
                                    index == 0,
                                )
                            }
                            // The plan-wide context only applies to the first step. Later steps
                            // without their own context get none.
                            val context = stepAssets?.get("context")?.asString
                                ?: if (index == 0) plan?.get("context")?.asString else null
                            pages += Page(
                                entry,
                                (listOf(step.heading) + step.content).map { Item(entry, it, stepHeading = step.heading) },
                                image = image?.let(::scenePanel) ?: context?.let(::contextPanel),
                                heading = step.heading,
                                primary = step.content.filter { it.image == null },
                            )
                        }
                    }
                }
            }
            return pages
        }
    }
}
