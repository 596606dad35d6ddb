/*
 * Sets up a throwaway pack of gameplay tags, one input mapping and one action, then opens editor
 * screens, drives them with synthetic mouse and keyboard input, and saves named screenshots.
 * define() only queues steps on the ScenarioBuilder. The local closures share mutable state: the
 * editor, the tree shell, the press point and the crop-region JSON, which later queued steps read
 * when they run. Boolean system properties pick one of several paths: blend profile, attack
 * volume, supplement, high resolution, or the full run. Each of the first four returns early, so
 * later captures never run on those paths. Private helpers build linear blueprint JSON and read
 * the open screen's blueprint state by reflection.
 */
package cn.velvatec.ui.documentation

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import cn.velvatec.ui.animation_editor.AnimationEditorPlaybackMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewShowFlag
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.blueprint.state_tree.StateTreeCanvasUiElement
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorShellScreen
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/// Runs the scripted player-guide image capture as an LDLib2 UI scenario. The scenario
/// opens the application screens and stores their screenshots.
@LDLRegisterClient(
    name = "player_guide_capture",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerGuideCaptureScenario : UIScenario {
    /**
     * Several later steps check that the client GUI scale option equals 4 before capturing. The
     * 180_000 ms timeout bounds the whole run, all branches included.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Boolean.getBoolean reads a JVM system property and is true only when its value equals
        // "true", ignoring case. An absent property gives false, so with no flags set the full
        // capture path runs.
        val supplement = java.lang.Boolean.getBoolean("dbe.doc.supplement")
        val hd = java.lang.Boolean.getBoolean("dbe.doc.hd")
        val attackReview = java.lang.Boolean.getBoolean("dbe.doc.attackReview")
        val blendReview = java.lang.Boolean.getBoolean("dbe.doc.blendReview")
        // Collects named crop rectangles from recordRegion. Teardown writes it to disk only when
        // hd is set.
        val hdRegions = com.google.gson.JsonObject()
        val pack = "doc_player_guide"
        val treeId = "dbe_npc:state_trees/doc_player_guide"
        // An empty anonymous screen passed as the parent of every editor and blueprint screen
        // opened below.
        val parent = object : Screen(Component.literal("说明配图")) {}
        // Set to true only after createPack succeeds. Teardown therefore deletes the pack only
        // when this scenario created it, and never when setup failed earlier.
        var ownedWorkspacePack = false
        // Assigned inside openScreen lambdas. A queued step that reads one of these before its
        // screen has opened throws UninitializedPropertyAccessException.
        lateinit var tree: StateTreeEditorShellScreen
        lateinit var editor: AnimationEditorScreen
        // Carries the press point from the press step to the matching release step in
        // clickGuideElement, so the release lands where the press did.
        var pressX = 0f
        var pressY = 0f

        // Returns the same screen it is given. Without hd it changes nothing, so callers can wrap
        // every screen unconditionally.
        fun forceGuideUiScale(screen: net.minecraft.client.gui.screens.Screen): net.minecraft.client.gui.screens.Screen {
            // High-resolution captures raise the editor's own appearance scale.
            if (hd) {
                // getDeclaredField looks only at the screen's own runtime class. A screen whose
                // "editor" field is declared on a superclass would throw NoSuchFieldException
                // here.
                val sourceEditor = screen.javaClass.getDeclaredField("editor").apply {
                    isAccessible = true
                }.get(screen) as com.lowdragmc.lowdraglib2.editor.ui.Editor
                val appearance = sourceEditor.editorSettings.getSettings(AppearanceSettings.ID)
                    .orElseThrow() as AppearanceSettings
                appearance.setScreenScale(4)
                sourceEditor.editorSettings.applyCurrentSettings()
            }
            return screen
        }

        // Stores the union of the elements' bounds, in window pixels, under the given name.
        fun recordRegion(step: TestContext, name: String, ids: List<String>) {
            // Bounds are in GUI units and are multiplied by the window's GUI scale. For example,
            // an element at x 10 with width 50 at scale 4 gives left 40 and right 240. The stored
            // array is [left, top, right, bottom] of the union of all ids, and an empty id list
            // makes minOf throw NoSuchElementException.
            val bounds = ids.map { step.el("#$it").bounds() }
            val scale = step.mc().window.guiScale.toFloat()
            hdRegions.add(name, JsonArray().apply {
                // toInt truncates, so a scaled edge of 41.2 is stored as 41.
                add((bounds.minOf { it.x() } * scale).toInt())
                add((bounds.minOf { it.y() } * scale).toInt())
                add((bounds.maxOf { it.x() + it.width() } * scale).toInt())
                add((bounds.maxOf { it.y() + it.height() } * scale).toInt())
            })
        }

        // Queues a press step and a release step on s itself, whatever builder a caller holds,
        // then waits two frames. Callers that pass s keep their steps in order with these.
        fun clickGuideElement(id: String) {
            s.step("press $id") { step ->
                val element = step.query().withId(id).one()
                val bounds = element.bounds()
                // The element must be visible, active and have a non-zero size. Otherwise check
                // throws IllegalStateException and the step fails, instead of clicking something
                // that is not on screen.
                check(
                    element.element().isVisible && element.element().isActive &&
                        bounds.width() > 0f && bounds.height() > 0f
                )
                pressX = bounds.centerX()
                pressY = bounds.centerY()
                step.input().mouseDown(pressX, pressY, 0)
            }
            .step("release $id") { step ->
                step.input().mouseUp(pressX, pressY, 0)
            }
            .frames(2)
        }

        // Waits three frames before the screenshot, so input from the preceding steps has been
        // rendered.
        fun shot(builder: ScenarioBuilder, name: String) {
            builder.frames(3).screenshot(name)
        }

        // Opens the animation editor on the basic_attack action committed by the setup step and
        // expands the action's tag-rule section. It then scrolls the inspector toward the tag
        // fields and captures skill_tag_rules. With hd it also records the inspector's crop
        // region.
        fun configureTagRules(builder: ScenarioBuilder) {
            builder
                .openScreen("skill tag rules") { _ ->
                    SkillEditorSelection.select(pack, ModelDefaultHumanoid.animatedPlayerIndex)
                    editor = AnimationEditorScreen(
                        parent,
                        ModelDefaultHumanoid.animatedPlayerIndex,
                        packId = pack,
                        actionId = "basic_attack",
                    )
                    // The lambda's result is the screen that gets opened. The editor field is
                    // assigned first so later steps can reach its document.
                    forceGuideUiScale(editor.createTypedTimelineShell())
                }
                .awaitModularUI()
            // Appends to s directly. This stays in sequence only because every caller passes s as
            // builder.
            clickGuideElement("animation-editor-inspector-action-tag-rules-toggle")
            builder
                .awaitElement("#animation-editor-inspector-action-tag-identity")
                .step("scroll to tag fields") { step ->
                    val scroller = step.el("#animation-editor-inspector-scroller").bounds()
                    step.input().scroll(scroller.centerX(), scroller.centerY(), -7.0)
                }
            shot(builder, "skill_tag_rules")
            // Recorded right after the screenshot, with no layout-changing step between, so the
            // stored bounds match the captured image.
            if (hd) builder.step("record tag rule inspector crop") { step ->
                recordRegion(
                    step,
                    "skill-tag-rules",
                    listOf("animation-editor-inspector-scroller"),
                )
            }
        }

        // Opens a blueprint fixture built by blueprint(nodeTypes), named "doc_" plus the suffix,
        // with state-tree metadata. condition changes the owner kind from STATE to TRANSITION and
        // moves the viewport. The last step checks that the editor holds exactly as many nodes as
        // were requested.
        fun openGuideBlueprint(
            builder: ScenarioBuilder,
            sourceTreeId: String,
            fixtureSuffix: String,
            nodeTypes: List<String>,
            condition: Boolean = false,
        ) {
            builder
                .step("open $fixtureSuffix fixture") { _ ->
                    check(
                        BlueprintEditorClient.openMgmcBlueprint(
                            parent,
                            "doc_$fixtureSuffix",
                            "state_tree",
                            blueprint(nodeTypes),
                            mapOf(
                                "tree_id" to sourceTreeId,
                                "current_state_id" to "idle",
                                "state_tree_ref" to "doc_player_guide/$fixtureSuffix",
                                "state_tree_owner_kind" to if (condition) "TRANSITION" else "STATE",
                                "state_tree_event_name" to "entity.damaged",
                                "display_name" to "说明样例",
                            ),
                        )
                    )
                }
                .frames(4)
                .step("frame $fixtureSuffix") { step ->
                    val state = blueprintState(step)
                    // The first argument is 140 for condition fixtures and 260 otherwise. The
                    // third is 0.6 once there are more than three nodes and 0.8 otherwise. The
                    // four-node subgraph fixture gets 0.6, and the three-node condition fixture
                    // gets 140 and 0.8.
                    state.viewport.set(if (condition) 140f else 260f, 78f, if (nodeTypes.size > 3) 0.6f else 0.8f)
                    // Fails the step if any node from the JSON did not load into the editor state.
                    check(state.nodes.size == nodeTypes.size)
                }
        }

        // Closes any open screen first. Pack deletion uses getOrThrow, so a failed delete fails
        // the teardown.
        s.teardown("close documentation screens and remove owned fixtures") { teardown ->
            teardown.mc().setScreen(null)
            if (ownedWorkspacePack) {
                LocalPackAccess.deletePack(pack).getOrThrow()
            }
            // The path is relative to the working directory, which the setup step requires to
            // contain "doc-images".
            if (hd) {
                java.nio.file.Files.writeString(
                    java.nio.file.Path.of("guide-hd-regions.json"),
                    hdRegions.toString(),
                )
            }
        }

        // Guards run before anything is written: the working directory must contain "doc-images",
        // and the client must use GUI scale 4 and language zh_cn.
        s.step("prepare isolated documentation assets") { step ->
            check(java.nio.file.Path.of("").toAbsolutePath().toString().contains("doc-images"))
            check(step.mc().options.guiScale().get() == 4 && step.mc().options.languageCode == "zh_cn")
            // The pack must not exist yet. The scenario therefore never writes into, or later
            // deletes, a pack it did not create.
            check(LocalPackAccess.discover(pack) == null)
            LocalPackAccess.createPack(pack, "上手示例").getOrThrow()
            ownedWorkspacePack = true

            // Seven tag definitions are added in order. Condition.Grounded gets a CONDITION rule
            // on ON_GROUND. Equipment.Sword gets a MAINHAND SLOT rule with a child ITEM rule for
            // minecraft:iron_sword. The input mapping is set next, and save() is called last,
            // after all edits.
            val tagEditor = TagEditorSession(pack)
            listOf(
                GameplayTagDefinition("State.Attacking", "正在攻击", "技能执行时添加，结束时移除。"),
                GameplayTagDefinition("Action.Attack", "攻击类", "用于技能分类、阻拦和打断。", GameplayTagCategory.ACTION),
                GameplayTagDefinition("input.Attack", "攻击输入", "按下按键后尝试发动挥击。", GameplayTagCategory.INPUT),
                GameplayTagDefinition("event.Hurt", "受伤输入", "受伤后尝试发动受伤反应。", GameplayTagCategory.INPUT),
                GameplayTagDefinition(
                    "Condition.Grounded",
                    "在地面",
                    "落地时自动具有。",
                    GameplayTagCategory.CONDITION,
                    ManagedTagRule(ManagedTagOperation.CONDITION, "ON_GROUND"),
                ),
                GameplayTagDefinition(
                    "Equipment.Sword",
                    "持剑",
                    "主手持有铁剑时具有。",
                    GameplayTagCategory.EQUIPMENT,
                    ManagedTagRule(
                        ManagedTagOperation.SLOT,
                        "MAINHAND",
                        children = listOf(
                            ManagedTagRule(ManagedTagOperation.ITEM, items = listOf("minecraft:iron_sword"))
                        ),
                    ),
                ),
                GameplayTagDefinition("Custom.Charged", "蓄力完成", "由蓝图添加，使用后移除。", GameplayTagCategory.CUSTOM),
            ).forEach { tagEditor.add(it) }
            // The binding's outputTag matches the input.Attack definition added above in the INPUT
            // category.
            tagEditor.input(
                InputMappingAsset(
                    bindings = listOf(
                        InputMappingBinding(
                            id = "attack",
                            keyCode = 82,
                            outputTag = "input.Attack",
                        )
                    )
                )
            )
            tagEditor.save()

            // The timeline screens below open this action from the fixture pack.
            val captureActions = ActionAssetStorage(pack)
            // Picks the first catalog key containing "attack", ignoring case, and otherwise the
            // first key. For keys [idle, walk] it picks idle. An empty catalog gives null, and the
            // action then has no segments because of orEmpty.
            val sourceAction = AnimationAssetReference
                .catalog("default", ModelDefaultHumanoid.animatedPlayerIndex)
                .keys
                .let { keys -> keys.firstOrNull { it.contains("attack", true) } ?: keys.firstOrNull() }
            // The single window runs from 0.5 to 0.8 of a 1.5 duration. The attack-volume path
            // later scrubs to 0.65 and checks that the time lies in this range.
            val action = ActionAsset(
                id = "basic_attack",
                displayName = "基础挥击",
                model = ActionModelBinding("dbe:vanilla_player", "entity"),
                blend = ActionBlendConfig(0.2, 0.3),
                segments = sourceAction?.let { listOf(ActionAnimationSegment(animationName = it)) }.orEmpty(),
                windows = listOf(
                    ActionWindow(
                        typeId = "dbe:attack_window",
                        name = "命中",
                        startTime = 0.5,
                        endTime = 0.8,
                    )
                ),
                duration = 1.5,
            )
            // The draft is written and then committed. Both results must report ok, otherwise the
            // setup step fails.
            val draft = captureActions.writeDraft(action.id, action).getOrThrow()
            check(draft.ok)
            check(captureActions.commit(action.id).ok)
        }

        // Blend-profile path. It opens an animation-graph template, drives the sidebar through its
        // private members by reflection, captures two images, and returns. Renaming any of those
        // members breaks this path at run time with NoSuchFieldException or NoSuchMethodException.
        if (blendReview) {
            s.step("open blend profile documentation fixture") { step ->
                val graphId = "dbe_npc:animation_graphs/doc_blend_profile"
                val document = ForMcAnimationGraphAuthoringCodec.createTemplate(
                    ResourceLocation.parse(graphId)
                )
                // Registers a session under the local player's id before the blueprint editor for
                // the same graph id is opened.
                AnimationGraphBlueprintEditorSession.remember(
                    step.requirePlayer().id,
                    "doc_blend_profile",
                    "{}",
                    "animation",
                    graphId,
                )
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        parent,
                        "doc_blend_profile",
                        initialJson = document.toString(),
                        metadata = mapOf(
                            "asset_kind" to "spark_animation_graph",
                            "graph_role" to "animation",
                        ),
                    )
                )
            }.frames(4).step("prepare real blend profile controls") { step ->
                // Switch the sidebar to blend profiles and author one bone entry through
                // the sidebar's own methods.
                val screen = step.mc().screen
                // The field is looked up on the current screen's runtime class by its exact name.
                // The screen must be non-null, or !! throws.
                val sidebarField = screen!!.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebar")
                    .apply { isAccessible = true }
                val sidebar = sidebarField.get(step.mc().screen)
                // Inside apply, type is the field's declared enum type. single throws unless
                // exactly one constant is named BLEND_PROFILES.
                sidebar!!.javaClass.getDeclaredField("section").apply {
                    isAccessible = true
                    set(
                        sidebar,
                        type.enumConstants.single { (it as Enum<*>).name == "BLEND_PROFILES" },
                    )
                }
                sidebar.javaClass.getDeclaredMethod("newProfile").apply {
                    isAccessible = true
                    invoke(sidebar)
                }
                sidebar.javaClass.getDeclaredField("editingProfileBone").apply {
                    isAccessible = true
                    set(sidebar, "body")
                }
                sidebar.javaClass.getDeclaredField("editingProfileScale").apply {
                    isAccessible = true
                    set(sidebar, "1.0")
                }
                // Bone and scale are stored as strings before the save. The check below requires
                // the save method to return exactly true.
                val saved = sidebar.javaClass.getDeclaredMethod("saveProfileEntry", Boolean::class.javaPrimitiveType).apply {
                    isAccessible = true
                }.invoke(sidebar, false)
                check(saved == true)
                sidebar.javaClass.getDeclaredMethod("refreshTypedUi").invoke(sidebar)
            }
            // The drag runs from 19 percent of the screen width minus one unit to 43 percent. For
            // a screen 480 units wide it goes from 90.2 to 206.4 at height 140.
            s.step("widen the documentation sidebar through its native splitter") { step ->
                val start = step.mc().screen!!.width * 0.19f - 1f
                step.input().mouseDown(start, 140f, 0)
                step.input().dragTo(step.mc().screen!!.width * 0.43f, 140f, 0)
                step.input().mouseUp(step.mc().screen!!.width * 0.43f, 140f, 0)
            }.frames(3).step("sidebar width and GUI scale are valid") { step ->
                val screen = step.mc().screen!!
                val sidebar = screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebar")
                    .apply { isAccessible = true }
                    .get(step.mc().screen)
                val typedView = sidebar!!.javaClass.getDeclaredField("typedView").apply {
                    isAccessible = true
                }.get(sidebar) as UIElement
                // The sidebar must be at least 180 units wide after the drag, and the GUI scale
                // must still be 4, before the capture.
                check(typedView.sizeWidth >= 180f)
                check(step.mc().options.guiScale().get() == 4)
            }
            shot(s, "guide_blend_profile")
            // A fixed scroll point, then a second capture of the same sidebar.
            s.step("scroll blend profile to its bone multiplier") { step ->
                step.input().scroll(100f, 210f, -5.0)
            }
            shot(s, "guide_blend_profile_bone")
            // Returns so none of the other capture paths run after this branch.
            s.closeScreen()
            return
        }

        // Attack-volume path. It gives the action's notify node a hitbox, scrolls the timeline
        // until the node is hit-testable, selects it, reveals and presses the shape control, and
        // holds the pose at 0.65. It then zooms the viewport out and captures, and afterwards
        // captures a wrapped-subgraph blueprint.
        if (attackReview) {
            s.openScreen("documentation attack range") { _ ->
                SkillEditorSelection.select(pack, ModelDefaultHumanoid.animatedPlayerIndex)
                editor = AnimationEditorScreen(
                    parent,
                    ModelDefaultHumanoid.animatedPlayerIndex,
                    packId = pack,
                    actionId = "basic_attack",
                )
                forceGuideUiScale(editor.createTypedTimelineShell())
            }
                .awaitModularUI()
                .step("prepare visible attack volume fixture") { _ ->
                    val attack = editor.document.nodes.single() as AnimationEditorNotifyNode
                    // Prefers a bone named "body", ignoring case, and otherwise the first bone
                    // containing waist or body. first throws when no bone matches.
                    val bone = editor.document.bones.firstOrNull { it.equals("body", true) }
                        ?: editor.document.bones.first { it.contains("waist", true) || it.contains("body", true) }
                    // Map addition keeps the existing fields and replaces only these three keys.
                    attack.typedFields = attack.typedFields + mapOf(
                        "sourceBone" to bone,
                        "hitboxShape" to listOf(1.2, 1.2, 1.8),
                        "hitboxOffset" to listOf(0.0, 0.0, -0.8),
                    )
                    editor.document.scrubTo(0.65f)
                    // The flag is toggled only when it is off, because a toggle on an enabled flag
                    // would hide the notifies.
                    if (!editor.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES)) {
                        editor.document.togglePreviewShowFlag(AnimationEditorPreviewShowFlag.NOTIFIES)
                    }
                }
                .waitUntil("documentation attack window visible") { step ->
                    val timelineElement = step.el("#animation-editor-timeline-element")
                    val timeline = timelineElement
                        .`as`(AnimationEditorTypedTimelineElement::class.java)
                    val attack = editor.document.nodes.single() as AnimationEditorNotifyNode
                    val visible = timeline.nodeHitRect(attack.guid) != null
                    // Each poll that does not find the node's rectangle scrolls the timeline by
                    // one step near its bottom edge. The next poll then checks again.
                    if (!visible) {
                        val bounds = timelineElement.bounds()
                        step.input().scroll(
                            bounds.centerX(),
                            bounds.y() + bounds.height() - 16f,
                            -1.0,
                        )
                    }
                    visible
                }
                .step("select visible attack window") { step ->
                    val timeline = step.el("#animation-editor-timeline-element")
                        .`as`(AnimationEditorTypedTimelineElement::class.java)
                    val attack = editor.document.nodes.single() as AnimationEditorNotifyNode
                    val rectangle = checkNotNull(timeline.nodeHitRect(attack.guid))
                    step.input().mouseDown(
                        rectangle.x + rectangle.width / 2f,
                        rectangle.y + rectangle.height / 2f,
                        0,
                    )
                    step.input().mouseUp(
                        rectangle.x + rectangle.width / 2f,
                        rectangle.y + rectangle.height / 2f,
                        0,
                    )
                }
            // Polls until the shape control lies fully inside the inspector viewport, scrolling
            // one step from the viewport center each time it does not. With a content y of 40 and
            // a height of 200, the control counts as visible when its top is at least 40 and its
            // bottom at most 240.
            s.waitUntil("reveal attack range control before clicking") { step ->
                val shape = step.el("#attack-details-shape").bounds()
                val scroller = step.el("#animation-editor-inspector-scroller").`as`(
                    ScrollerView::class.java
                )
                val viewport = scroller.viewPort
                val visible = shape.y() >= viewport.contentY &&
                    shape.y() + shape.height() <= viewport.contentY + viewport.contentHeight
                if (!visible) {
                    step.input().scroll(
                        viewport.contentX + viewport.contentWidth / 2,
                        viewport.contentY + viewport.contentHeight / 2,
                        -1.0,
                    )
                }
                visible
            }
            clickGuideElement("attack-details-shape")
            // Playback is stopped before scrubbing, so the checks and the capture that follow see
            // time 0.65.
            s.step("hold documentation pose inside attack interval") { _ ->
                editor.document.playbackMode = AnimationEditorPlaybackMode.STOPPED
                editor.document.scrubTo(0.65f)
            }
            s.step("capture uses active notification and real bone") { step ->
                check(step.mc().options.guiScale().get() == 4)
                val time = editor.document.scrubTime
                // 0.65 must fall in the 0.5 to 0.8 window set on the action in setup. The node's
                // source bone must also be one of the document's bones.
                check(time in 0.5f..0.8f)
                check((editor.document.nodes.single() as AnimationEditorNotifyNode)
                    .typedFields["sourceBone"] in editor.document.bones)
            }
            s.step("zoom out to include the complete attack box") { step ->
                val viewport = step.el("#animation-editor-viewport-element").bounds()
                // Five single scroll steps at 65 percent of the viewport's height.
                repeat(5) {
                    step.input().scroll(
                        viewport.centerX(),
                        viewport.y() + viewport.height() * 0.65f,
                        -1.0,
                    )
                }
            }
            shot(s, "guide_attack_volume")
            s.step("open wrapped subgraph result fixture") { _ ->
                // Wrap the two interior nodes into a subgraph and open the resulting parent graph.
                val source = blueprint(listOf(
                    "on_state_tree_script",
                    "condition_pass",
                    "condition_pass",
                    "blueprint_exit",
                ))
                // The blueprint() ids are n0 to n3, so n1 and n2 are the two condition_pass nodes
                // between the entry and exit nodes. ok must be true, and the wrapper's message
                // becomes the failure text.
                val wrapped = StateTreeMgmcSubGraphWrapper.wrapSelection(
                    source,
                    setOf("n1", "n2"),
                    treeId,
                    "STATE",
                    "idle",
                    "待机",
                )
                check(wrapped.ok) { wrapped.message }
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        parent,
                        "doc_subgraph_created",
                        "state_tree",
                        wrapped.parentJson,
                        mapOf(
                            "tree_id" to treeId,
                            "current_state_id" to "idle",
                            "state_tree_ref" to "doc_player_guide/subgraph",
                            "state_tree_owner_kind" to "STATE",
                        ),
                    )
                )
            }.frames(4).step("frame created subgraph call") { step -> blueprintState(step).viewport.set(120f, 105f, 0.8f) }
            shot(s, "guide_subgraph_created")
            s.closeScreen()
            return
        }

        // Supplement path. It reuses the same helpers as the full run for the event and tag-rule
        // captures, then returns.
        if (supplement) {
            // Re-shoot only the event and tag-rule captures.
            openGuideBlueprint(
                s,
                treeId,
                "event",
                listOf("on_state_tree_event"),
            )
            shot(s, "state_event")
            configureTagRules(s)
            s.closeScreen()
            return
        }

        // Open the pack browser for the directory captures.
        val workspaceOwner = DbeWorkspaceTypedShellScreen.Owner()
        s.openScreen("workspace") { _ -> forceGuideUiScale(DbeWorkspaceTypedShellScreen(parent, workspaceOwner)) }
            .awaitModularUI()
            .waitUntil("workspace catalog") { _ -> !workspaceOwner.isPackLoading }
            .step("expand documentation pack") { _ ->
                if (!workspaceOwner.isPackNodeExpandedForTest(pack)) {
                    // Selecting the toggle id flips the node. The guard above keeps an already
                    // expanded pack from being collapsed.
                    workspaceOwner.selectPackNode("toggle:$pack")
                }
            }
            .frames(2)
        if (hd) {
            s.step("record high resolution directory and controls") { step ->
                check(step.mc().options.guiScale().get() == 4)
                // Rebuilds the workspace tree rows by reflection and maps row indices to rendered
                // element ids. For rows [pack:other, pack:doc_player_guide,
                // section:doc_player_guide:state_tree], the indices 1 and 2 are used. This relies
                // on rendered row i matching list index i.
                val buildPackTree = workspaceOwner.javaClass.getDeclaredMethod("buildPackTree").apply {
                    isAccessible = true
                }
                @Suppress("UNCHECKED_CAST")
                val rows = buildPackTree.invoke(workspaceOwner) as List<cn.velvatec.ui.workspace.DbeWorkspaceTreeRow>
                // The directory region covers the pack row and its section rows.
                val directoryIds = rows.indices
                    .filter { rows[it].id == "pack:$pack" || rows[it].id.startsWith("section:$pack:") }
                    .map { "dbe-workspace-pack-$it-content" }
                // The directory region is the union of the pack row and its section rows. The
                // controls region is the pack's IO element.
                recordRegion(step, "main-directory", directoryIds)
                recordRegion(step, "main-controls", listOf("dbe-workspace-pack-io"))
            }
            shot(s, "hd_workspace")
        }
        // Right-clicks (button 1) the state_tree section row of the pack to open its context menu.
        s.step("right click state-tree category") { step ->
            // Derive the row index from the pack tree builder.
            val buildPackTree = workspaceOwner.javaClass.getDeclaredMethod("buildPackTree").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            val rows = buildPackTree.invoke(workspaceOwner) as List<cn.velvatec.ui.workspace.DbeWorkspaceTreeRow>
            // indexOfFirst returns -1 when the section row is missing, and the check then fails
            // the step.
            val index = rows.indexOfFirst { it.id == "section:$pack:state_tree" }
            check(index >= 0)
            val bounds = step.el("#dbe-workspace-pack-$index-content").bounds()
            step.input().mouseDown(bounds.centerX(), bounds.centerY(), 1)
            step.input().mouseUp(bounds.centerX(), bounds.centerY(), 1)
        }
            .awaitElement("#dbe-workspace-context-menu")
            .step("choose new state tree") { step ->
                val action = workspaceOwner.selectedTreeActions().indexOfFirst {
                    // The context entry index is taken from the owner's action list. Only an
                    // enabled create_state_tree action qualifies.
                    it.id == "create_state_tree" && it.enabled
                }
                check(action >= 0)
                val target = step.el("#dbe-workspace-context-$action").bounds()
                step.input().mouseDown(target.centerX(), target.centerY(), 0)
                step.input().mouseUp(target.centerX(), target.centerY(), 0)
            }
            .awaitElement("#dbe-workspace-rename-name")
            .typeInto("#dbe-workspace-rename-name", "基础行为")
            .typeInto("#dbe-workspace-rename-id", "basic_behavior")
        shot(s, "asset_create")
        // Escape dismisses the creation form after the capture, so no state tree is created in the
        // pack.
        s.step("cancel creation") { step ->
            step.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
            step.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }
        // The high-resolution path ends with the tag-rule capture.
        if (hd) {
            configureTagRules(s)
            s.closeScreen()
            return
        }

        // Builds an in-memory two-state document with one tree variable and one state-local
        // variable. It has no transitions, which the later drag step creates. The shell receives
        // the encoded JSON, and an editor screen on the same document is its owner.
        s.openScreen("two-state teaching example") { _ ->
            val variables = mutableListOf(StateTreeEditorVariable("attack_count", "0"))
            val nodes = mutableListOf(
                StateTreeEditorNode("idle", "待机", x = 120.0, y = 100.0, localVariables = mutableListOf(StateTreeEditorVariable("ready", "false"))),
                StateTreeEditorNode("attack", "攻击", x = 360.0, y = 100.0),
            )
            val document = StateTreeAuthoringDocument(
                treeId = treeId,
                displayName = "待机与攻击",
                initialStateId = "idle",
                variables = variables,
                nodes = nodes,
                transitions = ArrayList(),
            )
            // Encoded before the shell is built, because the shell takes the JSON form while the
            // owner takes the document object.
            val documentJson = StateTreeAuthoringCodec.encode(document)
            val treeEditor = StateTreeEditorScreen(
                treeId,
                document,
                "<scxml initial=\"idle\"><state id=\"idle\"/></scxml>",
                emptyList(),
                parent,
            )
            // Assigned here so the port-drag step can reach the owner editor through tree.
            tree = StateTreeEditorShellScreen(
                treeId,
                documentJson,
                "<scxml/>",
                emptyList(),
                parent,
                owner = treeEditor,
            )
            tree
        }.awaitModularUI()
        // Selecting the idle state in the outline before the capture.
        clickGuideElement("state-tree-outline-state-idle")
        shot(s, "state_create")

        // Port and node coordinates come from the editor's own helpers applied to the canvas
        // bounds, so the drag follows the current layout. The drag runs from idle's output port to
        // attack's center.
        s.step("connect the two states through their real ports") { step ->
            val screen = tree.editorOwner() as StateTreeEditorScreen
            val canvas = step.el("#state-tree-canvas-element")
                .`as`(StateTreeCanvasUiElement::class.java)
            val bounds = canvas.boundsForFixture()
            // Destructured as an x and y pair.
            val (sourceX, sourceY) = screen.outputPortForFixture("idle", bounds)
            val (targetX, targetY) = screen.nodeCenterForFixture("attack", bounds)
            step.input().mouseDown(sourceX, sourceY, 0)
            step.input().dragTo(targetX, targetY, 0)
            step.input().mouseUp(targetX, targetY, 0)
        }.frames(2)
        // This outline id exists only if the drag above created a transition named idle_to_attack.
        clickGuideElement("state-tree-outline-transition-idle_to_attack")
        shot(s, "state_transition")

        // Four blueprint fixtures in sequence. Only the condition fixture passes condition = true
        // and is opened as a TRANSITION owner.
        openGuideBlueprint(s, treeId, "condition", listOf("on_state_tree_condition", "condition_pass", "blueprint_exit"), condition = true)
        shot(s, "state_condition")
        openGuideBlueprint(s, treeId, "variables", listOf("on_state_tree_script", "blueprint_exit"))
        shot(s, "state_variables")
        openGuideBlueprint(s, treeId, "event", listOf("on_state_tree_event"))
        shot(s, "state_event")
        openGuideBlueprint(s, treeId, "subgraph", listOf("on_state_tree_script", "condition_pass", "condition_pass", "blueprint_exit"))
        // Node type ids carry the "dbe_npc:" prefix that blueprint() writes. Both the node flag
        // and the selection list are set for each match.
        s.step("select the two interior nodes as fixture") { step ->
            val state = blueprintState(step)
            state.nodes.filter { it.typeId == "dbe_npc:condition_pass" }.forEach { node ->
                node.isSelected = true
                state.selectedNodes.add(node)
            }
        }.step("open real create-subgraph menu") { step ->
            step.input().mouseDown(310f, 210f, 1)
            // A right-click at a fixed canvas point opens the editor's create-subgraph menu for
            // the current selection.
            step.input().mouseUp(310f, 210f, 1)
        }
        shot(s, "state_subgraph")

        // Mount one Spark input node in an animation-graph fixture and capture its inspector.
        for ((suffix, typeId) in listOf(
            "clip" to "clip",
            "action" to "action_slot",
            "machine" to "state_machine",
            "blend" to "blend_space_player",
        )) {
            // For each of the four node types, this opens a fresh animation-graph template and
            // replaces its contents with the single node. It selects the node with a mouse click,
            // checks the selection, and captures the inspector.
            s.step("open input node $suffix") { step ->
                val graphId = "dbe_npc:animation_graphs/doc_$suffix"
                val document = ForMcAnimationGraphAuthoringCodec.createTemplate(
                    ResourceLocation.parse(graphId)
                )
                AnimationGraphBlueprintEditorSession.remember(
                    step.requirePlayer().id,
                    "doc_$suffix",
                    "{}",
                    "animation",
                    graphId,
                )
                check(
                    BlueprintEditorClient.openMgmcBlueprint(
                        parent,
                        "doc_$suffix",
                        initialJson = document.toString(),
                        metadata = mapOf("asset_kind" to "spark_animation_graph", "graph_role" to "animation"),
                    )
                )
            }.frames(4).step("prepare input node $suffix") { step ->
                val state = blueprintState(step)
                // Nodes, connections and selection are cleared together, so no connection or
                // selection refers to a removed template node.
                state.nodes.clear()
                state.connections.clear()
                state.selectedNodes.clear()
                // checkNotNull fails the step when the registry has no node under this sparkcore
                // id.
                val definition = checkNotNull(NodeRegistry.get("sparkcore:$typeId"))
                state.nodes.add(GuiNode(definition, 0f, 0f))
                state.viewport.set(205f, 115f, 1f)
            }.frames(2).step("select input node $suffix through mouse") { step ->
                step.input().mouseDown(225f, 122f, 0)
                // The click at 225, 122 is expected to land on the node placed at 0, 0 under the
                // viewport set above. The next step checks that exactly one node ended up
                // selected.
                step.input().mouseUp(225f, 122f, 0)
            }.frames(3).step("input inspector selected") { step ->
                check(blueprintState(step).selectedNodes.size == 1)
            }
            shot(s, "input_$suffix")
        }

        // Not wrapped in forceGuideUiScale. This path runs only when hd is false, and the wrapper
        // then makes no changes anyway.
        s.openScreen("full skill editor") {
            SkillEditorSelection.select(pack, ModelDefaultHumanoid.animatedPlayerIndex)
            editor = AnimationEditorScreen(
                parent,
                ModelDefaultHumanoid.animatedPlayerIndex,
                packId = pack,
                actionId = "basic_attack",
            )
            editor.createTypedTimelineShell()
        }.awaitModularUI()
        shot(s, "skill_full")
        clickGuideElement("animation-editor-tab-assets")
        shot(s, "skill_assets")
        clickGuideElement("animation-editor-tab-skeleton")
        // Prefers a bone containing both "right" and "arm", ignoring case, and otherwise the first
        // bone.
        s.step("prepare arm curve") { _ ->
            val directoryBone = editor.document.bones.firstOrNull { it.contains("right", true) && it.contains("arm", true) }
                ?: editor.document.bones.first()
            // addActionBoneCurve must return non-null. The curve it leaves as selectedCurveName is
            // then selected again with true.
            checkNotNull(editor.document.addActionBoneCurve(directoryBone))
            editor.document.selectCurve(editor.document.selectedCurveName!!, true)
        }.frames(3).step("open curve from its rendered row") { step ->
            val timeline = step.el("#animation-editor-timeline-element")
                .`as`(AnimationEditorTypedTimelineElement::class.java)
            // The curve row must have a rendered rectangle, and the click goes to its center.
            val rectangle = checkNotNull(timeline.curveRowRect(editor.document.selectedCurveName!!))
            step.input().mouseDown(rectangle.x + rectangle.width / 2f, rectangle.y + rectangle.height / 2f, 0)
            step.input().mouseUp(rectangle.x + rectangle.width / 2f, rectangle.y + rectangle.height / 2f, 0)
        }
        shot(s, "skill_bone_curve")
        // A new editor on the same action replaces the one held in editor. The steps below scroll
        // and select the notify node exactly as the attack-volume path does.
        s.openScreen("attack window full editor") { _ ->
            editor = AnimationEditorScreen(
                parent,
                ModelDefaultHumanoid.animatedPlayerIndex,
                packId = pack,
                actionId = "basic_attack",
            )
            editor.createTypedTimelineShell()
        }
            .awaitModularUI()
            .waitUntil("attack lane visible") { step ->
                val rowElement = step.el("#animation-editor-timeline-element")
                val row = rowElement.`as`(AnimationEditorTypedTimelineElement::class.java)
                // nodeHitRect returns null while the node's lane is scrolled out of view, and each
                // such poll scrolls one step.
                val canvas = row.nodeHitRect(
                    (editor.document.nodes.single() as AnimationEditorNotifyNode).guid
                )
                val visible = canvas != null
                if (!visible) {
                    val bounds = rowElement.bounds()
                    step.input().scroll(
                        bounds.centerX(),
                        bounds.y() + bounds.height() - 16f,
                        -1.0,
                    )
                }
                visible
            }
            .step("select attack window") { step ->
                val row = step.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val attack = editor.document.nodes.single() as AnimationEditorNotifyNode
                val rectangle = checkNotNull(row.nodeHitRect(attack.guid))
                step.input().mouseDown(
                    rectangle.x + rectangle.width / 2f,
                    rectangle.y + rectangle.height / 2f,
                    0,
                )
                step.input().mouseUp(
                    rectangle.x + rectangle.width / 2f,
                    rectangle.y + rectangle.height / 2f,
                    0,
                )
            }
        shot(s, "skill_window")
        // Opens its own editor screen, so the tag-rule capture does not depend on the screen
        // above.
        configureTagRules(s)
        s.openScreen("tag examples") { _ ->
            // Reopen the pack-scoped editor and walk each tag category of the fixture pack.
            SkillEditorSelection.select(pack, ModelDefaultHumanoid.animatedPlayerIndex)
            // No actionId is passed here, because this screen is used only for the tag tab.
            AnimationEditorScreen(
                parent,
                ModelDefaultHumanoid.animatedPlayerIndex,
                packId = pack,
            ).createTypedTimelineShell()
        }
            .awaitModularUI()
        // Five of the definitions plus input.Attack are visited. event.Hurt is created in setup
        // but never opened here.
        clickGuideElement("skill-tab-tags")
        for ((category, token) in listOf(
            "state" to "State.Attacking",
            "action" to "Action.Attack",
            "input" to "input.Attack",
            "condition" to "Condition.Grounded",
            "equipment" to "Equipment.Sword",
            "custom" to "Custom.Charged",
        )) {
            // The category is selected before the tag, because the tag's edit control belongs to
            // the category view.
            clickGuideElement("tag-category-$category")
            clickGuideElement("tag-edit-$token")
            shot(s, "tag_$category")
        }
        s.closeScreen()
    }

    /**
     * Builds a linear blueprint: node i gets id n<i>, type "dbe_npc:" plus the name, and an exec
     * link to node i+1. For ["a", "b"], n0 at x 0 links to n1 at x 155, with one connection. An
     * empty list yields empty arrays.
     */
    private fun blueprint(nodeTypes: List<String>): String {
        val execution = JsonArray()
        val ui = JsonArray()
        val connections = JsonArray()
        nodeTypes.forEachIndexed { index, type ->
            execution.add(JsonObject().apply {
                addProperty("id", "n$index")
                addProperty("type", "dbe_npc:$type")
                add("outputs", JsonObject().apply {
                    add("exec", JsonArray().apply {
                        // The last node gets an empty exec array rather than no array.
                        if (index + 1 < nodeTypes.size) {
                            add(JsonObject().apply { addProperty("nodeId", "n${index + 1}"); addProperty("socket", "exec") })
                        }
                    })
                })
            })
            ui.add(JsonObject().apply {
                addProperty("id", "n$index")
                addProperty("defId", "dbe_npc:$type")
                // Nodes are laid out 155 units apart on one row, and every node gets the input
                // value condition = true.
                addProperty("x", index * 155)
                addProperty("y", 0)
                add("inputValues", JsonObject().apply { addProperty("condition", true) })
            })
            if (index + 1 < nodeTypes.size) connections.add(JsonObject().apply {
                addProperty("fromNode", "n$index"); addProperty("fromSocket", "exec")
                addProperty("toNode", "n${index + 1}"); addProperty("toSocket", "exec")
            })
        }
        // The execution list and the ui section are written together, with matching node ids.
        return JsonObject().apply {
            addProperty("format_version", 5)
            addProperty("_version", 0)
            add("execution", execution)
            add("ui", JsonObject().apply { add("nodes", ui); add("connections", connections) })
        }.toString()
    }

    /**
     * Reads the private "state" field declared on the current screen's own class. A null screen
     * throws at !!, and a screen of another type throws NoSuchFieldException.
     */
    private fun blueprintState(step: TestContext): BlueprintState {
        val screen = step.mc().screen
        // getDeclaredField does not search superclasses, so this works only for screens that
        // declare "state" themselves.
        val field = screen!!.javaClass.getDeclaredField("state")
        field.isAccessible = true
        return field.get(step.mc().screen) as BlueprintState
    }
}
