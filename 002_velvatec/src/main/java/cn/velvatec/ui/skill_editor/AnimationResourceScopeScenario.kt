/*
 * A development-only UI scenario that writes two local packs on the server, reloads them, and then
 * drives the animation editor to check that asset lists follow the selected pack and model. Pack A
 * gets two loose animations plus a test folder with an animation and geometry, and pack B gets a
 * single foreign animation. Every step is queued in order on the shared builder: prepare files,
 * wait for the catalogs, open the player view, switch model, switch pack and back, close with
 * Back, and reopen. The click coordinates are shared between a press step and the release step
 * that follows it.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "animation_resource_scope",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class AnimationResourceScopeScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The whole run needs a loaded world and may take up to 120 seconds.
        options.requiresWorld(true).scenarioTimeoutMs(120000L)
    }

    override fun define(s: ScenarioBuilder) {
        val packA = "zz_scope_a"
        val packB = "zz_scope_b"
        // The model target is pack A's asset namespace with the path test, matching the test
        // folder written below.
        val namespaceA = LocalPackAssetIdentity.namespace(packA, "dbe")
        val modelTarget = ResourceLocation.parse("$namespaceA:test")
        val modelSelection = ModelIndex("entity", modelTarget)
        val playerSelection = ModelDefaultHumanoid.animatedPlayerIndex
        // These are captured by the step lambdas: a mouseDown step writes them and the next
        // mouseUp step reads them, so press and release land on the same point.
        var clickX = 0f
        var clickY = 0f

        // Queues three actions: click the selector open, press on the option matching target, then
        // release there in a separate step.
        fun selectorOption(selectorId: String, target: Any) {
            s.click("#$selectorId")
                .step("locate $selectorId option") { context ->
                    val selector = context.el("#$selectorId").`as`(Selector::class.java)
                    val index = selector.candidates.indexOf(target)
                    // A missing target fails the run with the current candidate list as the
                    // message.
                    if (index < 0) error(selector.candidates.toString())
                    // This assumes the list view's children are in the same order as candidates.
                    val option = selector.listView.children[index]
                    check(option.isVisible && option.isActive && option.sizeWidth > 0f && option.sizeHeight > 0f)
                    // The press goes to the option's center; an option at (10, 20) sized 80 by 12
                    // is pressed at (50, 26).
                    clickX = option.positionX + option.sizeWidth / 2f
                    clickY = option.positionY + option.sizeHeight / 2f
                    context.input().mouseDown(clickX, clickY, 0)
                }
                .step("select $selectorId option") { context -> context.input().mouseUp(clickX, clickY, 0) }
        }
        // Returns null while the editor shell is not the current screen, so the wait predicates
        // below stay false until it opens.
        fun owner(context: TestContext): AnimationEditorScreen? =
            (context.mc().screen as? AnimationEditorShellScreen)?.editorOwner()
        // Unlike owner, this throws when no editor is open; collecting into a set ignores order
        // and duplicate names.
        fun names(context: TestContext): Set<String> = checkNotNull(owner(context)).document.getAssets()
            .map { asset -> AnimationAssetReference.displayName(asset.animationName) }
            .toSet()

        s.timeoutMs(30_000L)
            .server("prepare isolated physical resource folders") { context ->
                check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
                context.player().server!!.playerList.op(context.player().gameProfile)
                // Every file shares this single idle clip, so each file appears as its base name
                // plus .idle, such as hit.idle.
                val empty = """{"animations":{"idle":{"loop":true,"animation_length":1,"bones":{"head":{"rotation":[0,10,0]}}}}}"""
                for (packId in listOf(packA, packB)) {
                    LocalPackStorage(packId).ensurePack()
                    LocalPackAccess.mutate(packId) { session ->
                        val root = session.packRoot.resolve("files/resources")
                        val entries =
                            if (packId == packA) mapOf(
                                "hit.animation.json" to empty,
                                "animations/walk.animation.json" to empty,
                                "test/test.animation.json" to empty,
                                "test/test.geo.json" to """{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.scope","texture_width":16,"texture_height":16},"bones":[{"name":"head","pivot":[0,0,0]}]}]}""",
                            ) else mapOf("foreign.animation.json" to empty)
                        entries.forEach { (file, text) ->
                            val path = root.resolve(file)
                            // Needed for nested entries such as animations/ and test/, which do
                            // not exist in a fresh pack.
                            Files.createDirectories(path.parent)
                            Files.writeString(path, text)
                        }
                    }
                }
                // The graph is read before the content, and only then is the collected remote data
                // sent to all players.
                PackLoader.readPackageGraph(false)
                PackLoader.readPackageContent(false)
                PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            }
            .waitUntil("both packs have loaded independent animation sources") {
                // Pack A counts hit, walk and test for the model, and pack B counts only foreign
                // for the player.
                AnimationAssetReference.catalog(packA, modelSelection).size == 3 &&
                    AnimationAssetReference.catalog(packB, playerSelection).size == 1
            }
            .step("open public player animations") {
                check(
                    AnimationEditorClientDriver.open(
                        playerSelection.toString(),
                        packId = packA,
                    ),
                )
            }
            .awaitModularUI()
            .click("#animation-editor-tab-assets")
            .step("only current pack public clips and genuine model choices") {
                // walk.idle is listed even though its file sits under animations/, while test.idle
                // from the test folder is absent from the player view.
                check(names(it) == setOf("hit.idle", "walk.idle")) { names(it).toString() }
                val selector = it.el("#animation-editor-model-selector").`as`(Selector::class.java)
                // The model selector must offer exactly the player and the test model.
                check(selector.candidates.toSet() == setOf(playerSelection, modelSelection))
            }
            .screenshot("scope_public_player")

        selectorOption("animation-editor-model-selector", modelSelection)
        s.waitUntil("model selection adds its own animation only") {
            owner(it)?.document?.modelIndex == modelSelection &&
                names(it) == setOf("hit.idle", "walk.idle", "test.idle")
        }.screenshot("scope_model_and_public")

        // The reference to the model's own clip, used below to find the asset, build its row id
        // and check the active animation.
        val modelAnimation = AnimationAssetReference.encode(modelSelection, "test.idle")
        // Asset row ids are the lowercased reference with every non-alphanumeric character replaced by '-'
        val modelAssetId = "#animation-editor-asset-${modelAnimation.lowercase().map { character ->
            if (character.isLetterOrDigit()) character else '-'
        }.joinToString("")}"
        s.step("model animation retains its source file") {
            val model = checkNotNull(owner(it)).document.getAssets().single { asset ->
                asset.animationName == modelAnimation
            }
            // The source path is recorded relative to the test folder, not as
            // test/test.animation.json.
            check(model.sourceFiles == listOf("test.animation.json"))
        }
        .typeInto("#animation-editor-navigator-search", "test.idle")
        .awaitElement(modelAssetId)
        .click(modelAssetId)
        .waitUntil("clicked animation is active") {
            // Clicking the row must make that clip the document's current animation.
            owner(it)?.document?.currentAnimationName == modelAnimation
        }

        selectorOption("animation-editor-pack-selector", packB)
        s.waitUntil("switching pack removes previous pack clips") {
            // After the switch, only pack B's clip remains and none of pack A's clips are listed.
            owner(it)?.packId == packB && names(it) == setOf("foreign.idle")
        }.screenshot("scope_other_pack")

        selectorOption("animation-editor-pack-selector", packA)
        // test.idle does not come back, so the earlier model selection is not restored along with
        // the pack.
        s.waitUntil("returning pack restores only public player clips") {
            owner(it)?.packId == packA && names(it) == setOf("hit.idle", "walk.idle")
        }
        .step("press Back before the screen closes") { context ->
            val bounds = context.el("#skill-back").bounds()
            // The center of the Back button is stored so that the release step below hits the same
            // spot.
            clickX = bounds.centerX()
            clickY = bounds.centerY()
            context.input().mouseDown(clickX, clickY, 0)
        }
        .step("release Back") { context -> context.input().mouseUp(clickX, clickY, 0) }
        .waitUntil("editor is closed") {
            // Waits only for the shell screen to go away, not for any particular screen to replace
            // it.
            it.mc().screen !is AnimationEditorShellScreen
        }
        .step("reopen current package") {
            check(AnimationEditorClientDriver.open(playerSelection.toString(), packId = packA))
        }
        .awaitModularUI()
        .click("#animation-editor-tab-assets")
        .step("reopened editor retains pack isolation") {
            // A freshly opened editor for pack A shows the same two public clips as before.
            check(names(it) == setOf("hit.idle", "walk.idle"))
        }
        .screenshot("scope_reopened")
        .teardown("close scope editor") { it.mc().setScreen(null) }
    }
}
