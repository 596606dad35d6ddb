/*
 * Runs a dev-only UI scenario that builds a throwaway resource pack and a folder of external
 * geometry, texture and animation fixtures. It then drives the resource workspace screen by
 * dropping files onto tree rows, using context menus, confirm dialogs and key presses, and checks
 * both the on-screen state and the files written under the pack roots. `define` chains server,
 * screen, wait and step actions on the ScenarioBuilder. Helpers find tree rows by reflecting into
 * the owner's pack tree, scroll them into view and send pointer or key press/release pairs. State
 * shared between steps lives in Ref holders: the workspace owner, which is replaced when the
 * screen is reopened, and the last pointer position, so each release lands where its press did.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ElementBounds
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Registered in the ldlib2 UI scenario registry under the spark group, and only for the dev
 * environment.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "workspace_resource_import",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class WorkspaceResourceImportScenario : UIScenario {

    /**
     * A GUI scale of 4 is checked again in the first import step. A world is required because the
     * server step reads the player and the server, and the long timeout covers the whole chained
     * sequence.
     */
    override fun configure(options: ScenarioOptions) {
        options.guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(150_000)
    }

    override fun define(s: ScenarioBuilder) {
        // The pack name is fixed, so a pack left over from an earlier run is found and removed
        // before setup and again in teardown.
        val pack = "000_workspace_import"
        // The derived namespace is used both for model indices and for the folder names under the
        // resource root.
        val namespace = LocalPackAssetIdentity.namespace(pack, "dbe")
        // The fixture folder is made absolute so the paths handed to the screen's drop entry do
        // not depend on the working directory at drop time.
        val external = Path.of("build/uitest-fixtures/workspace-import").toAbsolutePath()
        // Saved imports are read back from this official resource root. The state tree step
        // contrasts it with the draft root.
        val root = LocalPackLayout.officialRoot(pack, LocalStorageBoard.RESOURCE)
        // The owner is held in an ObjectRef so every lambda reads `owner.element` when it runs.
        // This lets the reopen step swap in a fresh Owner that later helpers then use.
        val owner = Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>().apply {
            element = DbeWorkspaceTypedShellScreen.Owner()
        }
        // These hold the last pointer position. A press step writes them and the following release
        // step reads them, so both events share coordinates.
        val pointerX = Ref.FloatRef()
        val pointerY = Ref.FloatRef()
        // This is a minimal single-bone geometry. Its exact text is compared against the saved
        // file in the replacement checks, so the import must store it unchanged.
        val geometry = """
            {"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.test","texture_width":16,"texture_height":16},"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-4,0,-4],"size":[8,24,8],"uv":[0,0]}]}]}]}
            """.trimIndent()

        // Teardown closes the screen before disposing the owner. It deletes the pack only when
        // discovery finds it. The fixture tree is walked in reverse order so children are deleted
        // before their directories, because Files.delete fails on a non-empty directory.
        s.teardown("remove owned import fixtures") { c ->
            c.mc().setScreen(null)
            owner.element.dispose()
            if (LocalPackAccess.discover(pack) != null) {
                LocalPackAccess.deletePack(pack).getOrThrow()
            }
            if (Files.exists(external)) {
                Files.walk(external).use { stream ->
                    stream.sorted(Comparator.reverseOrder()).forEach(Files::delete)
                }
            }
        }
        // The player is opped first. Any existing pack with the same name is deleted and a new one
        // is created, and getOrThrow turns a failed result into a failed step.
        s.server("prepare isolated import pack") { c ->
            c.player().server.playerList.op(c.player().gameProfile)
            if (LocalPackAccess.discover(pack) != null) {
                LocalPackAccess.deletePack(pack).getOrThrow()
            }
            LocalPackAccess.createPack(pack).getOrThrow()
            Files.createDirectories(external)
            // Each base name gets a geometry file and a 16×16 PNG. The list index picks that
            // name's fill color, so the three textures differ.
            listOf("test", "test_lord", "other").forEachIndexed { index, name ->
                Files.writeString(external.resolve("$name.geo.json"), geometry)
                val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
                for (x in 0 until 16) {
                    for (y in 0 until 16) {
                        image.setRGB(x, y, listOf(0xFF46B85A.toInt(), 0xFF4488DD.toInt(), 0xFFDD9944.toInt())[index])
                    }
                }
                ImageIO.write(image, "png", external.resolve("$name.png").toFile())
            }
            // Each pair maps a file base name to the single clip inside it. "test.1" and "test_1"
            // are variants of "test", "shared" is dropped on the section to become a public
            // animation, and "wrong" is used only to hit the unsaved-changes block.
            listOf(
                "test" to "idle",
                "test.1" to "walk",
                "test_1" to "run",
                "test_lord" to "lord",
                "other" to "idle",
                "shared" to "public_wave",
                "wrong" to "wrong",
            ).forEach { (file, clip) ->
                Files.writeString(external.resolve("$file.animation.json"), animationJson(clip))
            }
        }.openScreen("open resource workspace") {
            // The screen is built through `createScreen`, which also forces the editor's screen
            // scale.
            createScreen(owner)
        }.awaitModularUI()

        // Every interaction waits on `isPackLoading` first so rows are not measured while the tree
        // is still loading.
        waitReady(s, owner)
        // Pack nodes use the id form "pack:<name>". `disclosure = true` targets the row's expander
        // element rather than its content.
        clickRow(s, owner, pointerX, pointerY, { "pack:$pack" }, disclosure = true)
        s.waitUntil("pack expanded") { owner.element.isPackNodeExpandedForTest(pack) }

        // Row ids are passed as lambdas so they are resolved inside each step body. Model ids only
        // exist once an import has created their rows.
        val models = { "section:$pack:resources" }
        // The mixed batch of models, textures and one animation is dropped on the resources
        // section in a scrambled order.
        dropFiles(
            s,
            owner,
            external,
            models,
            "test.png",
            "test.animation.json",
            "test.geo.json",
            "test_lord.geo.json",
            "test_lord.png",
            "other.geo.json",
            "other.png",
        )
        waitReady(s, owner)
        // Three geometry files should yield three runtime models. The "test" model must have bones
        // and its "test.idle" animation, and the external source must still exist after the
        // import.
        s.step("batch imported with sources preserved and runtime refreshed") {
            check(it.mc().options.guiScale().get() == 4)
            check(LocalResourcePackRuntimeBridge.modelsInPack(pack).size == 3)
            check(ModelOrigin.getOrEmpty(modelIndex(namespace, "test")).bones.isNotEmpty())
            val catalog = AnimationAssetReference.catalog(pack, modelIndex(namespace, "test"))
            check(catalog.keys.any { AnimationAssetReference.displayName(it) == "test.idle" })
            check(Files.isRegularFile(external.resolve("test.geo.json")))
            val status = owner.element.view.status.text.string
            check(status.contains("已导入"))
        }

        // The row is scrolled into view before it is measured, because the bounds check needs it
        // inside the scroller.
        revealRow(s, owner) { modelNodeId(owner, namespace, "test") }
        s.step("model tiles have real previews and wrapping") {
            // Each tile must be at least 40 wide and 50 high. The second tile must differ in x or
            // y, so the tiles are not stacked on the same spot.
            val first = rowBounds(owner, it, modelNodeId(owner, namespace, "test"))
            val second = rowBounds(owner, it, modelNodeId(owner, namespace, "test_lord"))
            check(first.height() >= 50f && first.width() >= 40f)
            check(second.y() != first.y() || second.x() != first.x())
            // The preview element id uses the same packRows index as `rowBounds`. For example, if
            // "test" is the fifth row, the id is "#dbe-workspace-pack-4-preview".
            val index = packRows(owner).indexOfFirst { row -> row.id == modelNodeId(owner, namespace, "test") }
            check(it.el("#dbe-workspace-pack-$index-preview").element().isVisible)
            val row = packRows(owner).single { item -> item.id == modelNodeId(owner, namespace, "test") }
            check(row.tooltip.string.contains("ID:"))
        }.screenshot("workspace_import_models")
        // Button 1 is the GLFW right mouse button, which opens the row's context menu.
        clickRow(s, owner, pointerX, pointerY, { modelNodeId(owner, namespace, "test") }, button = 1)
        s.awaitElement("#dbe-workspace-context-menu")
            .step("context retains selected model") {
                check(owner.element.selectedPackNodeForClipboard() == modelNodeId(owner, namespace, "test"))
            }
        // Escape dismisses the context menu before the next drop.
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        // These two variants are dropped onto the model node itself. The check below expects all
        // three test animations to sit in the same model catalog.
        dropFiles(
            s,
            owner,
            external,
            { modelNodeId(owner, namespace, "test") },
            "test.1.animation.json",
            "test_1.animation.json",
        )
        waitReady(s, owner)
        s.step("animation variants share model folder") {
            val names = listOf("test.idle", "test.1.walk", "test_1.run")
            check(names.all { expected ->
                AnimationAssetReference.catalog(pack, modelIndex(namespace, "test")).keys
                    .any { ref -> AnimationAssetReference.displayName(ref) == expected }
            })
        }
        // Dropping test_lord's animation on "test" must report a mismatch in the status text. A
        // shared "test" prefix is not enough to associate the file with that model.
        dropFiles(s, owner, external, { modelNodeId(owner, namespace, "test") }, "test_lord.animation.json")
        waitReady(s, owner)
        s.step("full name prevents wrong model association") {
            val message = owner.element.view.status.text.string
            check(message.contains("不匹配"))
        }
        // The same file is then dropped on its matching model so test_lord has a dedicated
        // animation.
        dropFiles(s, owner, external, { modelNodeId(owner, namespace, "test_lord") }, "test_lord.animation.json")
        waitReady(s, owner)
        // A file with no matching model, dropped on the section, raises a confirm dialog. The
        // first attempt is cancelled with Escape and must write nothing to the public animation
        // folder.
        dropFiles(s, owner, external, models, "shared.animation.json")
        s.awaitElement(".__confirm-button__")
            .screenshot("workspace_import_public_confirm")
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.step("cancel leaves public directory untouched") {
            check(!Files.exists(root.resolve("$namespace/animation/public/shared.animation.json")))
        }
        dropFiles(s, owner, external, models, "shared.animation.json")
        s.awaitElement(".__confirm-button__")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        waitReady(s, owner)
        // The public clip must appear in all three model catalogs. The dedicated "test.1.walk"
        // must stay out of the catalog for "other".
        s.step("models combine dedicated and public animations") {
            listOf("test", "test_lord", "other").forEach { name ->
                val catalog = AnimationAssetReference.catalog(pack, modelIndex(namespace, name))
                check(catalog.keys.any { ref -> AnimationAssetReference.displayName(ref) == "shared.public_wave" })
            }
            check(
                AnimationAssetReference.catalog(pack, modelIndex(namespace, "other")).keys
                    .none { ref -> AnimationAssetReference.displayName(ref) == "test.1.walk" },
            )
        }
        s.step("change external model for replacement") {
            // A trailing space changes the file contents while keeping it valid JSON, so the saved
            // copy shows whether a replacement happened.
            Files.writeString(external.resolve("test.geo.json"), "$geometry ")
        }
        dropFiles(s, owner, external, { modelNodeId(owner, namespace, "test") }, "test.geo.json")
        s.awaitElement(".__confirm-button__")
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.step("replacement cancel preserves saved model") {
            // After a cancelled replacement, the saved model must still equal the original text
            // exactly.
            check(Files.readString(root.resolve("$namespace/entity/test/test.geo.json")) == geometry)
        }
        dropFiles(s, owner, external, { modelNodeId(owner, namespace, "test") }, "test.geo.json")
        s.awaitElement(".__confirm-button__")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        waitReady(s, owner)
        s.step("replacement refreshes saved model") {
            check(Files.readString(root.resolve("$namespace/entity/test/test.geo.json")) == "$geometry ")
        }

        // The create action is opened from the state_tree section's context menu. The first ID
        // typed is not a valid ID, so the dialog must show an error.
        s.createAsset(pack, owner, pointerX, pointerY, "state_tree", "create_state_tree")
            .typeInto("#dbe-workspace-rename-name", "中文状态树")
            .typeInto("#dbe-workspace-rename-id", "非法ID")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        s.awaitElement("#dbe-workspace-rename-error")
            .step("invalid ID message stays inside dialog") { c ->
                val error = c.el("#dbe-workspace-rename-error").bounds()
                val field = c.el("#dbe-workspace-rename-id").bounds()
                val confirm = c.el("#dbe-workspace-rename-confirm").bounds()
                // The error must fit horizontally within the ID field and end above the confirm
                // button, so it is neither clipped nor covering the buttons.
                check(error.x() >= field.x() && error.x() + error.width() <= field.x() + field.width())
                check(error.height() > 0f && error.y() + error.height() <= confirm.y()) {
                    "Error text is hidden or overlaps dialog buttons: $error, $confirm"
                }
            }
            .screenshot("workspace_import_create_invalid")
            .typeInto("#dbe-workspace-rename-id", "created_tree")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        waitReady(s, owner)
        // Right after creation the tree exists under the draft root, in the namespace derived with
        // "dbe_npc". It has no "main" subfolder.
        s.step("explicit root tree ID stays independent") {
            val tree = LocalPackLayout.draftRoot(pack, LocalStorageBoard.STATE_TREE)
                .resolve("namespaces/${LocalPackAssetIdentity.namespace(pack, "dbe_npc")}/created_tree")
            check(Files.isRegularFile(tree.resolve("tree.scxml")))
            check(!Files.exists(tree.resolve("main")))
        }
        // Reusing "created_tree" must keep the dialog open, which is why the ID field is awaited
        // again. Escape then cancels the dialog.
        s.createAsset(pack, owner, pointerX, pointerY, "state_tree", "create_state_tree")
            .typeInto("#dbe-workspace-rename-name", "另一状态树")
            .typeInto("#dbe-workspace-rename-id", "created_tree")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        s.awaitElement("#dbe-workspace-rename-id")
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        // The new tree is still only a draft, so this drop must be refused with an unsaved-changes
        // status instead of importing.
        dropFiles(s, owner, external, models, "wrong.animation.json")
        s.step("unsaved workspace changes block import") {
            val message = owner.element.view.status.text.string
            check(message.contains("未保存"))
        }
        // In this flow, clicking refresh is what moves the draft tree into the official root, as
        // the following step checks.
        s.click("#dbe-workspace-refresh")
        waitReady(s, owner)
        s.step("independent root tree persists without a main group") {
            val tree = LocalPackLayout.officialRoot(pack, LocalStorageBoard.STATE_TREE)
                .resolve("namespaces/${LocalPackAssetIdentity.namespace(pack, "dbe_npc")}/created_tree")
            check(Files.isRegularFile(tree.resolve("tree.scxml")))
            check(!Files.exists(tree.resolve("main")))
        }

        // NPC creation goes through a draft. The wait requires that no save is pending and no
        // draft remains before refreshing and checking entity.nbt.
        s.createAsset(pack, owner, pointerX, pointerY, "npc", "create_npc")
            .typeInto("#dbe-workspace-rename-name", "中文角色")
            .typeInto("#dbe-workspace-rename-id", "created_npc")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        s.waitUntil("NPC draft received") { owner.element.isNpcDraftForTest() }
            .click("#dbe-npc-action-save_basic")
            .waitUntil("NPC draft saved under explicit ID") {
                !owner.element.isNpcSavePendingForTest() && !owner.element.isNpcDraftForTest()
            }
            .click("#dbe-workspace-refresh")
        waitReady(s, owner)
        s.step("NPC persisted using separate ID") {
            check(Files.isRegularFile(
                LocalPackLayout.officialRoot(pack, LocalStorageBoard.NPC).resolve("created_npc/entity.nbt"),
            ))
        }

        // The graph is created with a model selected. The wait compares the selection to the model
        // index string for "test".
        clickRow(s, owner, pointerX, pointerY, { modelNodeId(owner, namespace, "test") })
        s.waitUntil("model selected before graph creation") {
            owner.element.selectedPlayerModelForTest() == modelIndex(namespace, "test").toString()
        }
        s.createAsset(pack, owner, pointerX, pointerY, "animation_blueprint", "create_animation_graph")
            .typeInto("#dbe-workspace-rename-name", "中文动画图")
            .typeInto("#dbe-workspace-rename-id", "created_graph")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        waitReady(s, owner)
        s.click("#dbe-workspace-refresh")
        waitReady(s, owner)
        s.step("graph persisted under explicit ID") {
            check(Files.isRegularFile(
                LocalPackLayout.officialRoot(pack, LocalStorageBoard.ANIMATION_GRAPH)
                    .resolve("created_graph/graph.json"),
            ))
        }.screenshot("workspace_import_created_assets")

        // These are the dedicated geometry and animation folders for "other". The late reference
        // is written under the pack's files/resources after the deletion has been staged.
        val otherDirectory = root.resolve("$namespace/entity/other")
        val otherAnimations = root.resolve("$namespace/animation/entity.other")
        val lateReference = LocalPackRoots.packRoot(pack).resolve("files/resources/deletion-reference.json")
        // An animation is dropped on "other" so it has a dedicated animation folder for the
        // deletion to remove.
        dropFiles(s, owner, external, { modelNodeId(owner, namespace, "other") }, "other.animation.json")
        waitReady(s, owner)
        deleteOther(s, owner, namespace, pointerX, pointerY)
        s.step("staged deletion hides model but preserves files") {
            check(packRows(owner).none { row -> row.modelIndex == modelIndex(namespace, "other").toString() })
            check(Files.isDirectory(otherDirectory) && Files.isDirectory(otherAnimations))
            // The reference names the model being deleted. It is written after staging so only a
            // recheck at save time can find it.
            Files.writeString(
                lateReference,
                JsonObject().apply {
                    addProperty("model", modelIndex(namespace, "other").toString())
                }.toString(),
            )
        }.click("#dbe-workspace-refresh")
        waitReady(s, owner)
        // The save must be refused with a still-referenced status. The files and the reference
        // stay, and the model row stays hidden because the deletion remains pending.
        s.step("save rechecks late reference and preserves pending deletion") {
            check(owner.element.view.status.text.string.contains("仍被引用"))
            check(Files.isDirectory(otherDirectory) && Files.isDirectory(otherAnimations))
            check(Files.readString(lateReference).contains(modelIndex(namespace, "other").toString()))
            check(packRows(owner).none { row -> row.modelIndex == modelIndex(namespace, "other").toString() })
        }.screenshot("workspace_import_delete_rejected")
            .step("undo rejected model deletion through keyboard") {
                // Ctrl+Z is split into separate down and up steps, the same way pressKey splits
                // plain keys.
                it.input().keyDown(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
            }
            .step("release undo key") {
                it.input().keyUp(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
            }
        waitReady(s, owner)
        // Undo must bring the row back. The reference is removed here so the second deletion can
        // save.
        s.step("undo restores model and keeps late reference") {
            check(packRows(owner).any { row -> row.modelIndex == modelIndex(namespace, "other").toString() })
            check(Files.isRegularFile(lateReference))
            Files.delete(lateReference)
        }
        deleteOther(s, owner, namespace, pointerX, pointerY)
        s.click("#dbe-workspace-refresh")
        waitReady(s, owner)
        // A successful save removes only the folders dedicated to "other". The public animation,
        // the "test" model and the external source remain, and the runtime count drops to two.
        s.step("saved deletion removes dedicated folders and retains public animations") {
            check(!Files.exists(otherDirectory) && !Files.exists(otherAnimations))
            check(Files.isRegularFile(root.resolve("$namespace/animation/public/shared.animation.json")))
            check(Files.isRegularFile(root.resolve("$namespace/entity/test/test.geo.json")))
            check(Files.isRegularFile(external.resolve("other.geo.json")))
            check(packRows(owner).none { row -> row.modelIndex == modelIndex(namespace, "other").toString() })
            check(LocalResourcePackRuntimeBridge.modelsInPack(pack).size == 2)
        }.screenshot("workspace_import_deleted_model")
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.waitUntil("workspace closes cleanly") { c -> c.mc().screen == null }
        // A new Owner is stored in the ref before building the screen, so every helper afterwards
        // reads the reopened workspace.
        s.openScreen("reopen persisted assets") {
            owner.element = DbeWorkspaceTypedShellScreen.Owner()
            createScreen(owner)
        }.awaitModularUI()
        waitReady(s, owner)
        s.step("reopened catalog retains saved model deletion") {
            check(LocalResourcePackRuntimeBridge.modelsInPack(pack).size == 2)
            check(!Files.exists(otherDirectory) && !Files.exists(otherAnimations))
        }
        pressKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.waitUntil("escape closes cleanly") { c -> c.mc().screen == null }
    }

    /**
     * Builds a one-clip animation file that loops, lasts one second and has no bones. The clip's
     * name is the key under "animations".
     */
    private fun animationJson(name: String): String =
        """{"format_version":"1.8.0","animations":{"$name":{"loop":true,"animation_length":1,"bones":{}}}}"""

    /**
     * Model indices are always of kind "entity". Their string form is what tree rows expose as
     * `modelIndex`.
     */
    private fun modelIndex(namespace: String, name: String)
            = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath(namespace, name))

    /**
     * Calls the owner's private `buildPackTree` through reflection on every use, so indices always
     * reflect the tree as it is at that moment. The result is cast without a check.
     */
    @Suppress("UNCHECKED_CAST")
    private fun packRows(owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>): List<DbeWorkspaceTreeRow> {
        val rows = owner.element.javaClass.getDeclaredMethod("buildPackTree").apply {
            isAccessible = true
        }.invoke(owner.element)
        return rows as List<DbeWorkspaceTreeRow>
    }

    /**
     * `single` throws when no row, or more than one row, carries the model. After "other" is
     * deleted this cannot be used for it, which is why those checks use `none` on packRows
     * instead.
     */
    private fun modelNodeId(
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        namespace: String,
        name: String,
    ): String {
        val model = modelIndex(namespace, name).toString()
        return packRows(owner).single { row -> row.modelIndex == model }.id
    }

    /**
     * Maps a row id to its element through its position in packRows. For example, index 2 gives
     * "#dbe-workspace-pack-2-content", or "-disclosure" when that flag is set. An unknown id fails
     * with "Missing row".
     */
    private fun rowBounds(
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        c: TestContext,
        id: String,
        disclosure: Boolean = false,
    ): ElementBounds {
        val index = packRows(owner).indexOfFirst { row -> row.id == id }
        check(index >= 0) { "Missing row $id" }
        val suffix = if (disclosure) "disclosure" else "content"
        return c.el("#dbe-workspace-pack-$index-$suffix").bounds()
    }

    /**
     * The wait predicate is re-run until it returns true. Each pass that finds the row's center
     * outside the viewport scrolls one notch from the viewport center: +1.0 when the row lies
     * above, -1.0 otherwise. For example, a center of 10 against a viewport starting at 40 scrolls
     * +1.0.
     */
    private fun revealRow(s: ScenarioBuilder, owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>, id: () -> String) {
        s.waitUntil("reveal target row") { c ->
            val bounds = rowBounds(owner, c, id())
            val viewport = (c.el("#dbe-workspace-pack-scroller").element() as ScrollerView).viewPort
            // Only the row's vertical center is tested, with strict bounds, so a row can count as
            // visible while partly cut off.
            val visible = bounds.centerY() > viewport.contentY &&
                    bounds.centerY() < viewport.contentY + viewport.contentHeight
            if (!visible) {
                c.input().scroll(
                    viewport.contentX + viewport.contentWidth / 2,
                    viewport.contentY + viewport.contentHeight / 2,
                    if (bounds.centerY() <= viewport.contentY) 1.0 else -1.0,
                )
            }
            visible
        }
    }

    /**
     * Reveals the row, then presses and releases in two steps. The row must lie fully inside the
     * viewport horizontally, and the press position is saved in the refs for the release.
     */
    private fun clickRow(
        s: ScenarioBuilder,
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        pointerX: Ref.FloatRef,
        pointerY: Ref.FloatRef,
        id: () -> String,
        disclosure: Boolean = false,
        button: Int = GLFW.GLFW_MOUSE_BUTTON_LEFT,
    ) {
        revealRow(s, owner, id)
        s.step("press row") { c ->
            val bounds = rowBounds(owner, c, id(), disclosure)
            check(bounds.width() > 0f && bounds.height() > 0f)
            val viewport = (c.el("#dbe-workspace-pack-scroller").element() as ScrollerView).viewPort
            c.log(
                "row=${id()} bounds=$bounds viewport=${viewport.contentX},${viewport.contentY}," +
                        "${viewport.contentWidth},${viewport.contentHeight}",
            )
            check(
                bounds.x() >= viewport.contentX &&
                        bounds.x() + bounds.width() <= viewport.contentX + viewport.contentWidth,
            ) {
                "Row is clipped by the horizontal viewport"
            }
            pointerX.element = bounds.centerX()
            pointerY.element = bounds.centerY()
            c.input().mouseDown(pointerX.element, pointerY.element, button)
            c.log("selected after press=${owner.element.selectedPackNodeForClipboard()}")
        }.step("release row") { c ->
            c.input().mouseUp(pointerX.element, pointerY.element, button)
        }
    }

    /**
     * Sends a key down and key up with no modifiers, as two separate steps.
     */
    private fun pressKey(s: ScenarioBuilder, key: Int) {
        s.step("press key $key") { c -> c.input().keyDown(key, 0) }
            .step("release key $key") { c -> c.input().keyUp(key, 0) }
    }

    /**
     * The file names are resolved against the fixture folder while the scenario is being defined.
     * The pointer is moved to the target row's center before the paths are handed to the screen's
     * drop entry, since the paths themselves carry no target.
     */
    private fun dropFiles(
        s: ScenarioBuilder,
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        external: Path,
        id: () -> String,
        vararg names: String,
    ) {
        revealRow(s, owner, id)
        val paths = names.map(external::resolve)
        s.step("drop files through Screen entry") { c ->
            val bounds = rowBounds(owner, c, id())
            c.input().moveTo(bounds.centerX(), bounds.centerY())
            // The cast fails if any other screen, such as a dialog screen, is open at drop time.
            val screen = c.mc().screen as DbeWorkspaceTypedShellScreen
            screen.onFilesDrop(paths)
        }
    }

    /**
     * Waits until the owner reports that no pack load is running.
     */
    private fun waitReady(s: ScenarioBuilder, owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>) {
        s.waitUntil("resource operation finished") { !owner.element.isPackLoading }
    }

    /**
     * Right-clicks the section, then finds the action's index among the enabled tree actions. That
     * index picks the matching "#dbe-workspace-context-<index>" element. The builder is returned
     * once the rename dialog's ID field exists, so callers can chain typeInto.
     */
    private fun ScenarioBuilder.createAsset(
        pack: String,
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        pointerX: Ref.FloatRef,
        pointerY: Ref.FloatRef,
        section: String,
        action: String,
    ): ScenarioBuilder {
        clickRow(this, owner, pointerX, pointerY, { "section:$pack:$section" }, button = 1)
        awaitElement("#dbe-workspace-context-menu")
        step("press create action $action") { c ->
            val index = owner.element.selectedTreeActions().indexOfFirst { it.id == action && it.enabled }
            check(index >= 0)
            val bounds = c.el("#dbe-workspace-context-$index").bounds()
            pointerX.element = bounds.centerX(); pointerY.element = bounds.centerY()
            c.input().mouseDown(pointerX.element, pointerY.element, GLFW.GLFW_MOUSE_BUTTON_LEFT)
        }
        step("release create action") { c -> c.input().mouseUp(pointerX.element, pointerY.element, GLFW.GLFW_MOUSE_BUTTON_LEFT) }
        return awaitElement("#dbe-workspace-rename-id")
    }

    /**
     * Follows the same context menu pattern with "delete_model", then confirms the dialog with
     * Enter and waits for the operation to finish.
     */
    private fun deleteOther(
        s: ScenarioBuilder,
        owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>,
        namespace: String,
        pointerX: Ref.FloatRef,
        pointerY: Ref.FloatRef,
    ) {
        clickRow(s, owner, pointerX, pointerY, { modelNodeId(owner, namespace, "other") }, button = 1)
        s.awaitElement("#dbe-workspace-context-menu")
            .step("press delete model action") { c ->
                val index = owner.element.selectedTreeActions().indexOfFirst {
                    it.id == "delete_model" && it.enabled
                }
                check(index >= 0)
                val bounds = c.el("#dbe-workspace-context-$index").bounds()
                pointerX.element = bounds.centerX(); pointerY.element = bounds.centerY()
                c.input().mouseDown(pointerX.element, pointerY.element, GLFW.GLFW_MOUSE_BUTTON_LEFT)
            }.step("release delete model action") { c ->
                c.input().mouseUp(pointerX.element, pointerY.element, GLFW.GLFW_MOUSE_BUTTON_LEFT)
            }.awaitElement(".__confirm-button__")
        pressKey(s, GLFW.GLFW_KEY_ENTER)
        waitReady(s, owner)
    }

    // Opens the workspace and forces the editor's screen scale through its private editor field.
    private fun createScreen(owner: Ref.ObjectRef<DbeWorkspaceTypedShellScreen.Owner>): DbeWorkspaceTypedShellScreen {
        val screen = DbeWorkspaceTypedShellScreen(null, owner.element)
        val editor = screen.javaClass.getDeclaredField("editor").apply {
            isAccessible = true
        }.get(screen) as Editor
        // orElseThrow fails the screen setup if the appearance settings are not registered. The
        // settings are applied again after the scale changes.
        val appearance = editor.editorSettings.getSettings(AppearanceSettings.ID).orElseThrow() as AppearanceSettings
        appearance.setScreenScale(4)
        editor.editorSettings.applyCurrentSettings()
        return screen
    }
}
