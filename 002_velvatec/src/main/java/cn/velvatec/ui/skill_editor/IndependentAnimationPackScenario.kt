/*
 * Runs a development-only client UI scenario checking that an animation stored in one local pack
 * can be used by skill actions stored in a separate pack. A server step writes a clip into the
 * animation pack and two actions that reference it into the skill pack, reloads packs and sends
 * them to all players. Client steps then open the editor, save a skill cooldown, add a group grant
 * and select the clip from the animation pack. A second server step saves clip metadata, which
 * must land only in the animation pack. Steps run in the order they are queued on the
 * ScenarioBuilder, so each later check depends on files and UI state left by earlier ones.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.gas.asset.SkillEditorSession
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ElementBounds
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.serialization.JsonOps
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Registered under ldlib2:ui_scenario only for the DEV_ONLY environment.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "independent_animation_packs",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class IndependentAnimationPackScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // A world is needed because several steps run on the server; the 120_000 ms cap covers the
        // whole scenario, separate from the 30_000 ms timeouts set before the server steps.
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Casts the current screen to the shell and unwraps its editor owner, so a step fails with
        // an exception if another screen is open or no owner exists.
        fun editor(context: TestContext): AnimationEditorScreen =
            (context.mc().screen as AnimationEditorShellScreen).editorOwner()!!

        // Scrolls the scroller until the element's center lies inside its viewport.
        fun waitForVisible(
            builder: ScenarioBuilder,
            id: String,
            scroller: String = "#animation-editor-inspector-scroller"
        ) {
            // Each poll returns false until visible and scrolls 2.0 toward the element, positive
            // when it sits above the top margin; with viewport positionY 100 and height 200 the
            // center must lie in 110..290, so centerY 50 scrolls +2.0.
            builder.waitUntil("reveal $id") { context ->
                val bounds: ElementBounds = context.el(id).bounds()
                val viewport = context.el(scroller).`as`(ScrollerView::class.java).viewPort
                val visible = bounds.centerY() in
                    (viewport.positionY + 10)..(viewport.positionY + viewport.sizeHeight - 10)
                if (!visible) {
                    context.input().scroll(
                        viewport.positionX + viewport.sizeWidth / 2,
                        viewport.positionY + viewport.sizeHeight / 2,
                        if (bounds.centerY() < viewport.positionY + 10) 2.0 else -2.0
                    )
                }
                visible
            }
        }

        val animationPackId = "zz_independent_animations"
        val skillPackId = "zz_independent_skills"
        // The clip id uses the namespace derived from the animation pack id, so the reference
        // points into that pack and not the skill pack.
        val clipId = ResourceLocation.fromNamespaceAndPath(
            LocalPackAssetIdentity.namespace(animationPackId, "dbe"), "animations/probe"
        )
        val model = ModelIndex("animation", clipId)
        // Encodes the model index plus the name probe.hit; this string is what action segments and
        // editor checks compare against.
        val clipReference = AnimationAssetReference.encode(model, "probe.hit")
        // Expected fallback model when the authoring model cannot be found.
        val plainModel = ModelDefaultHumanoid.animatedPlayerIndex
        // Addresses the clip JSON on the resource board; the same slot with ".meta" appended is
        // checked later for metadata.
        val clipRef = LocalStorageRef(LocalStorageBoard.RESOURCE, "animations", "probe.animation.json")
        val groupActionId = "group/hit"
        s.timeoutMs(30_000L).server("prepare animation-only and skill-only directory packages") { context ->
            check("skill-client" in Path.of("").toAbsolutePath().toString())
            // Makes the player an operator before the server-side authoring calls later in the
            // scenario.
            context.player().server.playerList.op(context.player().gameProfile)
            val animationStorage = LocalPackStorageRegistry.storage(animationPackId)
            // Drafts a looping hit animation of length 1 with keyed head rotation plus a bone
            // named missing_wing.
            check(
                animationStorage.writeDraft(
                    clipRef,
                    "{\"animations\":{\"hit\":{\"loop\":true,\"animation_length\":1,\"bones\":{\"head\":{\"rotation\":{\"0\":[0,0,0],\"0.5\":[20,0,0],\"1\":[0,0,0]}},\"missing_wing\":{\"rotation\":[0,30,0]}}}}}"
                ).ok
            )
            // Commits the draft so the clip becomes the pack's official content.
            check(animationStorage.commitDraft(clipRef).ok)
            val actionStorage = ActionAssetStorage(skillPackId)
            // Both actions share the group prefix, bind to a model id that does not exist and
            // carry one segment referencing the external clip.
            for (actionId in listOf(groupActionId, "group/other")) {
                val asset = ActionAsset(
                    id = actionId,
                    model = ActionModelBinding(
                        "missing:author_model", "entity"
                    ),
                    segments = listOf(ActionAnimationSegment(animationName = clipReference))
                )
                // getOrThrow fails the step on an error result; ok then checks the storage
                // outcome.
                check(actionStorage.writeDraft(actionId, asset).getOrThrow().ok)
                check(actionStorage.commit(actionId).ok)
            }
            // Neither pack may contain a model, which is the condition this scenario tests.
            check(LocalResourcePackRuntimeBridge.modelsInPack(animationPackId).isEmpty())
            check(LocalResourcePackRuntimeBridge.modelsInPack(skillPackId).isEmpty())
            // Rereads the package graph and content, then sends the collected remote packs so
            // clients load the new files.
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
            PacketDistributor.sendToAllPlayers(
                PackReloadPayload(PackLoader.collectRemote())
            )
        }.waitUntil("external clip is loaded without a model asset") {
            // Polls on the client until the clip resolves, showing it loaded although no model
            // asset exists.
            AnimationAssetReference.resolve(clipReference) != null
        }.step("open skill whose authoring model is unavailable") {
            // Opens the editor with a binding string matching the missing authoring model.
            check(
                AnimationEditorClientDriver.open(
                    "[entity]missing:author_model",
                    packId = skillPackId,
                    actionId = groupActionId
                )
            )
        }.awaitModularUI().step("public preview and external animation resolve") { context ->
            val editor = editor(context)
            // The editor falls back to the animated player index when the authoring model is
            // unavailable.
            check(editor.document.modelIndex == plainModel)
            check(editor.document.activeActionId == groupActionId)
            // The clip is not one of the document's own assets, yet it still resolves from the
            // other pack.
            check(editor.document.getAssets().none { it.animationName == clipReference })
            check(AnimationAssetReference.resolve(clipReference) != null)
            (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
        }.awaitElement("#skill-section-costs")
        // The costs section may lie outside the inspector viewport, so it is scrolled into view
        // before clicking.
        waitForVisible(s, "#skill-section-costs")
        s.click("#skill-section-costs")
            .awaitElement("#skill-cooldown")
        waitForVisible(s, "#skill-cooldown")
        // After saving, the poll reads official storage until the cooldown is 0.75 and the single
        // segment still holds the external reference.
        s.typeInto("#skill-cooldown", "0.75")
            .click("#animation-editor-save")
            .waitUntil("timeline saves in skill package with unchanged external reference") {
                val saved = ActionAssetStorage(skillPackId).readOfficial(groupActionId).getOrNull()
                // A null read, meaning nothing is saved yet, yields false so polling continues.
                saved?.let {
                    it.skill.cooldownSeconds == 0.75 &&
                        it.segments.single().animationName == clipReference
                } ?: false
            }
            .screenshot("independent_skill_saved")
            .click("#skill-tab-skills")
            .awaitElement("#skill-group-group")
            .click("#skill-group-group")
        // The grant button sits inside the skills details scroller, not the inspector.
        waitForVisible(s, "#skill-grant-add", "#skills-details-scroll")
        s.click("#skill-grant-add")
            .click("#skill-save")
            .step("whole group is available regardless of authoring model") {
                // A fresh session selecting a different model binding must still list both group
                // actions and the one grant added above.
                val session = SkillEditorSession(skillPackId)
                session.selectModel(
                    ActionModelBinding(
                        "dbe:vanilla_player", "entity"
                    )
                )
                check(session.visibleAssets()
                    .map { it.id }
                    .toSet() == setOf(groupActionId, "group/other"))
                check(session.groupAssets.getValue("group").grants.size == 1)
            }
            .screenshot("independent_group_grant")
            .step("open animation source package") {
                // Opens the animation pack with no action; the asset element id below is
                // clipReference lowercased with every non-letter or digit replaced by '-'.
                check(
                    AnimationEditorClientDriver.open(plainModel.toString(), packId = animationPackId)
                )
            }.awaitModularUI().click("#animation-editor-tab-assets")
            .typeInto("#animation-editor-navigator-search", "probe.hit")
            .awaitElement("#animation-editor-asset-${clipReference.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}")
            .click("#animation-editor-asset-${clipReference.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}")
            .step("external animation opens on built in skeleton") { context ->
                check(
                    editor(context).document.currentAnimationName == clipReference
                )
                // Selecting the clip shows it on the built-in skeleton.
                check(editor(context).document.modelIndex == plainModel)
            }
            .screenshot("independent_animation_selected")
            .timeoutMs(30_000L)
            .server("metadata authority writes and commits to animation source package") { context ->
                val clip = requireNotNull(AnimationAssetReference.resolve(clipReference))
                // Changes only the loop mode, then encodes the clip to JSON with its codec.
                val held = clip.copy(loop = AnimationLoop.HOLD_ON_LAST_FRAME)
                val json = AnimationClip.CODEC
                    .encodeStart(JsonOps.INSTANCE, held)
                    .getOrThrow()
                    .toString()
                // The request names the skill pack, yet the checks below expect metadata to be
                // written to the clip's source pack.
                val saved = AnimationEditorAuthoringService.save(
                    context.player(),
                    C2SSaveAnimationEditorDocumentPayload(
                        1L,
                        skillPackId,
                        plainModel,
                        clipReference,
                        json
                    )
                )
                // Puts the result text into the failure message.
                check(saved.ok) { saved.toString() }
                // Commits the pending save so readOfficial can see it.
                check(AnimationEditorAuthoringService.commitPending(context.player()))
                // The ".meta" slot must exist in the animation pack's official storage.
                check(
                    LocalPackStorageRegistry.storage(animationPackId).readOfficial(
                        clipRef.copy(slot = clipRef.slot + ".meta")
                    ) != null
                )
                // The same slot must be absent from the skill pack.
                check(
                    LocalPackStorageRegistry.storage(skillPackId).readOfficial(
                        clipRef.copy(slot = clipRef.slot + ".meta")
                    ) == null
                )
            }.step("close editor") { context ->
                context.mc().setScreen(null)
            }
            .step("reopen saved independent skill") {
                // Reopening from the skill pack checks the saved selection and metadata after a
                // fresh load.
                check(
                    AnimationEditorClientDriver.open(
                        plainModel.toString(),
                        packId = skillPackId,
                        actionId = groupActionId
                    )
                )
            }
            .awaitModularUI()
            .step("saved selection resolves after reopen") { context ->
                check(
                    editor(context).document.activeActionId == groupActionId
                )
                check(
                    editor(context).document.currentAnimationName == clipReference
                )
                // The hold-on-last-frame loop mode must have persisted through save, commit and
                // reopen.
                check(
                    AnimationAssetReference.resolve(clipReference)?.loop ==
                        AnimationLoop.HOLD_ON_LAST_FRAME
                )
            }
            .screenshot("independent_skill_reopened")
        // Closes the screen so the editor does not stay open after the scenario.
        s.teardown("close independent package editor") { context ->
            context.mc().setScreen(null)
        }
    }

}
