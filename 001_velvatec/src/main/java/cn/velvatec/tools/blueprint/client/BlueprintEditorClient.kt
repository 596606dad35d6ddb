/*
 * Opens the MGMC blueprint screen and warms up its classes ahead of time.
 * prewarmMgmcBlueprintEditor loads the screen class and some helper classes once, and resets its
 * flags on failure so that a later call can retry. openMgmcBlueprint records the session, builds
 * the screen, loads any initial JSON and shows the screen, logging phase timings for state tree
 * editors.
 */
package cn.velvatec.tools.blueprint.client

import cn.velvatec.npc.DbeNpc
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * Client-side facade for the MGMC blueprint editor.
 *
 * All MGMC classes are accessed through reflection so this file compiles even
 * when MGMC blueprint modules are not on the classpath.
 */
object BlueprintEditorClient {
    private const val BLUEPRINT_SCREEN_CLASS =
        "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen"

    private val mgmcPrewarmClassNames = listOf(
        "ltd.opens.mg.mc.client.gui.blueprint.BlueprintState",
        "ltd.opens.mg.mc.client.gui.components.GuiNode",
        "ltd.opens.mg.mc.client.gui.blueprint.handler.BlueprintNodeHandler",
        "ltd.opens.mg.mc.client.gui.components.GuiNodeRenderer",
    )

    /**
     * The started flag keeps two callers from running the warm-up at the same time.
     */
    @Volatile
    private var mgmcPrewarmStarted = false

    @Volatile
    private var mgmcPrewarmCompleted = false

    fun prewarmMgmcBlueprintEditor(): Boolean {
        synchronized(this) {
            // A call made while another run is still in progress gets false instead of waiting.
            if (mgmcPrewarmStarted) return mgmcPrewarmCompleted
            mgmcPrewarmStarted = true
        }
        return runCatching {
            Class.forName(BLUEPRINT_SCREEN_CLASS)
                .getConstructor(Screen::class.java, String::class.java)
            // Failures on helper classes are ignored one by one; only a failed screen class or
            // constructor lookup counts as a failed warm-up.
            mgmcPrewarmClassNames.forEach { runCatching { Class.forName(it) } }
            mgmcPrewarmCompleted = true
            true
        }.onFailure { error ->
            synchronized(this) {
                mgmcPrewarmStarted = false
                mgmcPrewarmCompleted = false
            }
            DbeNpc.LOGGER.debug("MGMC blueprint editor prewarm failed", error)
        }.getOrDefault(false)
    }

    fun openMgmcBlueprint(
        parent: Screen?,
        blueprintName: String,
        editorKind: String = "generic",
        initialJson: String = "",
        metadata: Map<String, String> = emptyMap()
    ): Boolean {
        // The trimmed name is used for both the session record and the screen.
        val resolvedName = blueprintName.trim()
        if (resolvedName.isBlank()) {
            DbeNpc.LOGGER.warn("MGMC blueprint name is blank, kind={}", editorKind)
            return false
        }
        // Any exception is logged with context, and the function then returns false.
        return runCatching {
            val openStartedAt = System.nanoTime()
            MgmcBlueprintEditorSession.remember(resolvedName, editorKind, metadata)
            val screenClass = Class.forName(BLUEPRINT_SCREEN_CLASS)
            val constructor = screenClass.getConstructor(Screen::class.java, String::class.java)
            val screen = constructor.newInstance(parent, resolvedName) as Screen
            val constructedAt = System.nanoTime()
            val loadInitialJson = {
                screenClass.getMethod("loadFromNetwork", String::class.java, java.lang.Long.TYPE)
                    .invoke(screen, initialJson, -1L)
            }
            val stateTreeEditor = editorKind == "state_tree"
            if (initialJson.isNotBlank()) {
                // The JSON is loaded before setScreen, so the screen opens already populated.
                loadInitialJson()
            }
            val loadedAt = System.nanoTime()
            val mc = Minecraft.getInstance()
            mc.setScreen(screen)
            val screenSetAt = System.nanoTime()
            if (stateTreeEditor) {
                // Durations are whole milliseconds by integer division, so 1,999,999 ns is logged
                // as 1.
                DbeNpc.LOGGER.info(
                    "[StateTreeBlueprintOpen] request={} phase=mgmc_open constructMs={} loadMs={} setScreenMs={} totalMs={} blueprint={} jsonChars={}",
                    metadata["state_tree_open_request_id"].orEmpty(),
                    (constructedAt - openStartedAt) / 1_000_000,
                    (loadedAt - constructedAt) / 1_000_000,
                    (screenSetAt - loadedAt) / 1_000_000,
                    (screenSetAt - openStartedAt) / 1_000_000,
                    resolvedName,
                    initialJson.length,
                )
            }
            if (initialJson.isNotBlank()) {
                if (!stateTreeEditor) {
                    // Non-state-tree editors load the JSON a second time on a later main-thread
                    // task, and only if this screen is still the one shown.
                    mc.execute {
                        if (mc.screen === screen) {
                            loadInitialJson()
                        }
                    }
                }
            }
        }.onFailure { exception ->
            DbeNpc.LOGGER.error(
                "Failed to open MGMC blueprint name={} kind={} parent={} initialJsonLength={} metadataKeys={}",
                resolvedName,
                editorKind,
                parent?.javaClass?.name,
                initialJson.length,
                metadata.keys,
                exception
            )
        }.isSuccess
    }
}
