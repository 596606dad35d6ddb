/*
 * Runs a UI scenario against a throwaway local pack that starts life only as a zip file. The steps
 * run in order: they check that selecting the pack loads nothing and that loading registers its
 * tag and skill asset. They then check that a committed folder save reaches the exported zip but a
 * pending draft does not. Finally they break the skill's input tag, check that the skills tab
 * shows an error, repair the file and retry. The local vars are shared between steps: originalZip
 * carries the first zip snapshot, and backX/backY carry the button centre from each press step to
 * its release step.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** 验证包的预览卸载、文件夹保存、导出内容，以及技能页加载失败后的重试。 */
@LDLRegisterClient(
    name = "pack_folder_lifecycle",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PackFolderLifecycleScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The 120-second limit covers the whole scenario, including the pack load and the export,
        // which are polled with waitUntil.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // The later click on the pack-0 entry expects this pack to be that first catalog entry.
        val pack = "aaa_folder_lifecycle"
        // One owner is shared by the workspace opened here and by every workspace that editor()
        // builds, and its isPackLoading flag is what the waitUntil steps poll.
        val workspaceOwner = DbeWorkspaceTypedShellScreen.Owner()
        // Board "notes" and file "note.txt" correspond to the zip entry files/tags/notes/note.txt,
        // so official reads and drafts via this ref hit that file.
        val storageRef = LocalStorageRef(LocalStorageBoard.TAG, "notes", "note.txt")
        val tag = "Input.FolderLifecycle"
        val skill = ActionAsset(
            id = "loaded_skill",
            model = ActionModelBinding("dbe:default", "entity"),
            skill = SkillRules(inputTag = tag),
        )
        // Kept as text so the repair step can restore the exact JSON that was first packed.
        val skillJson = ActionAssetCodec.encode(skill)
        // Stays empty until the first step snapshots the freshly written zip.
        var originalZip = ByteArray(0)
        var backX = 0f
        var backY = 0f

        // Builds a fresh skill editor shell on top of a new workspace for the test pack.
        fun editor(): AnimationEditorShellScreen {
            val workspace = DbeWorkspaceTypedShellScreen(null, workspaceOwner)
            val typed = ModelIndex.parse("[entity]dbe:default")!!
            return AnimationEditorScreen(workspace, typed, packId = pack)
                .createTypedTimelineShell()
        }

        s.step("prepare isolated unopened distribution pack") {
            // Aborts unless the working directory path contains skill-client, before anything is
            // deleted or written.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            // Removes any earlier copy of this pack so the run starts from the zip written below,
            // and getOrThrow fails the step if deletion fails.
            LocalPackAccess.discover(pack)?.let { LocalPackAccess.deletePack(pack).getOrThrow() }
            Files.createDirectories(LocalPackRoots.root())
            // Only a zip is written, with no unpacked folder, so the pack exists but has not been
            // opened.
            ZipOutputStream(Files.newOutputStream(LocalPackRoots.root().resolve("$pack.zip"))).use { zip ->
                mapOf(
                    "pack.json" to
                        """{"id":"$pack","displayName":"文件夹工作流测试"}""",
                    "files/" to "",
                    "files/tags/notes/note.txt" to "original",
                    "files/tags/input/tags.json" to
                        """{"id":"input","tags":[{"name":"$tag","category":"INPUT"}]}""",
                    "files/actions/loaded_skill/action.json" to skillJson,
                ).forEach { (path, text) ->
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(text.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
            }
            // This snapshot later proves that folder saves leave the zip untouched until export.
            originalZip = Files.readAllBytes(LocalPackRoots.root().resolve("$pack.zip"))
            GameplayTagRegistry.reloadFromLocalPacks()
            // The tag lives only inside the unloaded pack, so a reload must not yet see it.
            check(!GameplayTagRegistry.containsInPack(pack, tag))
        }
        .openScreen("open workspace") {
            DbeWorkspaceTypedShellScreen(null, workspaceOwner)
        }
        .awaitModularUI()
        .waitUntil("catalog ready") { !workspaceOwner.isPackLoading }
        .click("#dbe-workspace-pack-0-content")
        .step("selection alone does not load assets") {
            check(!LocalPackAccess.isLoaded(pack))
            // A null packRoot shows that no session folder exists for the pack.
            check(LocalPackAccess.read(pack) { it.packRoot } == null)
        }
        .screenshot("unloaded_pack")
        .click("#dbe-workspace-pack-load")
        .waitUntil("load completes") {
            // Both conditions are required, so a cleared flag seen before loading actually starts
            // does not end the wait.
            !workspaceOwner.isPackLoading && LocalPackAccess.isLoaded(pack)
        }
        .step("save to folder and retain an unsaved draft for export check") {
            check(GameplayTagRegistry.containsInPack(pack, tag))
            // Runtime assets are keyed as pack id, slash, asset id.
            check(
                SkillRuntime.assets.get("$pack/loaded_skill")?.inputTag == tag,
            )
            val storage = LocalPackStorage(pack)
            // The sequence here is: read "original", commit "saved-folder" as official, then leave
            // "unsaved" as a pending draft for the export check.
            check(storage.readOfficial(storageRef) == "original")
            check(storage.writeDraft(storageRef, "saved-folder").ok)
            check(storage.commitDraft(storageRef).ok)
            check(storage.writeDraft(storageRef, "unsaved").ok)
            // Committing writes to the pack folder only, so the zip bytes must still match the
            // first snapshot.
            check(Files.readAllBytes(LocalPackRoots.root().resolve("$pack.zip")).contentEquals(originalZip))
        }
        .screenshot("loaded_folder")
        .click("#dbe-workspace-pack-export")
        .waitUntil("packing completes") { !workspaceOwner.isPackLoading }
        .step("export contains only saved folder data") {
            // Export rewrites the zip, which should hold the committed text rather than the draft,
            // with no drafts/ or operations/ entries.
            ZipFile(LocalPackRoots.root().resolve("$pack.zip").toFile()).use { zip ->
                zip.getInputStream(zip.getEntry("files/tags/notes/note.txt")).reader(Charsets.UTF_8).readText()
                    .let { check(it == "saved-folder") }
                check(zip.entries().asSequence().none {
                    it.name.startsWith("drafts/") || it.name.startsWith("operations/")
                })
            }
            // Exporting must not consume or discard the pending draft.
            check(LocalPackStorage(pack).readDraft(storageRef) == "unsaved")
        }
        .screenshot("packed_folder")
        .openScreen("open freshly loaded skill editor") { editor() }
        .awaitModularUI()
        .click("#skill-tab-skills")
        .checkExists("#skill-item-loaded_skill")
        .screenshot("loaded_skill_management")
        .step("press return from skill management") { context ->
            context.el("#skill-back").bounds().also {
                // The centre is stored so the next step can release at the same point after the
                // press.
                backX = it.centerX()
                backY = it.centerY()
            }
            // Press and release are separate steps, so the release lands on the parent workspace,
            // as the next step's name says.
            context.input().mouseDown(backX, backY, 0)
        }
        .step("release return on parent workspace") { it.input().mouseUp(backX, backY, 0) }
        .step("prepare invalid asset to check safe tab failure") {
            // Rewrites the loaded pack folder's action.json with an input tag that no pack
            // registers.
            LocalPackAccess.mutate(pack) { session ->
                Files.writeString(
                    session.packRoot.resolve("files/actions/loaded_skill/action.json"),
                    ActionAssetCodec.encode(skill.copy(
                        skill = skill.skill.copy(inputTag = "Input.MissingLifecycle"),
                    )),
                )
            }
            // Without invalidation, the next editor could reuse the cached valid asset and never
            // hit the bad reference.
            ActionAssetStorage.invalidateOfficialCache()
        }
        .openScreen("reopen with invalid input reference") { editor() }
        .awaitModularUI()
        .click("#skill-tab-skills")
        .step("invalid page reports an error instead of crashing") { context ->
            check(context.el("#animation-editor-status").`as`(Label::class.java)
                .text.string.contains("页面加载失败"))
        }
        .screenshot("invalid_skill_reported")
        .step("repair isolated fixture for retry") {
            // Writes the original JSON back, so clicking the tab again retries the load with a
            // valid asset.
            LocalPackAccess.mutate(pack) { session ->
                Files.writeString(session.packRoot.resolve("files/actions/loaded_skill/action.json"), skillJson)
            }
            ActionAssetStorage.invalidateOfficialCache()
        }
        .click("#skill-tab-skills")
        .checkExists("#skill-item-loaded_skill")
        .screenshot("skill_management_retry")
        .step("press return after retry") { context ->
            context.el("#skill-back").bounds().also {
                // The coordinates are taken again because this is a different editor screen from
                // the first press.
                backX = it.centerX()
                backY = it.centerY()
            }
            context.input().mouseDown(backX, backY, 0)
        }
        .step("release return after retry") { it.input().mouseUp(backX, backY, 0) }
    }
}
