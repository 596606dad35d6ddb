/*
 * Keeps the StateTree instances that run on one entity, keyed by definition id, with an optional
 * string type that points to the one id running under that type. Start, stop, event, tick and
 * debug calls all go through the id map, and type-based calls resolve the type to an id first. Hot
 * reload stops the changed definitions that are running, starts them again, and then restores or
 * rolls back state from a mirror snapshot taken before the stop. Calls to the mirror port and into
 * single instances are mostly wrapped in runCatching, so a failure there is logged or ignored
 * rather than aborting the caller.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.state_tree.mirror.NoopStateTreeMirrorPort
import cn.velvatec.state_tree.mirror.StateTreeMirrorLog
import cn.velvatec.state_tree.mirror.StateTreeMirrorPorts
import cn.velvatec.state_tree.mirror.StateTreeMirrorSnapshot
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import java.util.concurrent.ConcurrentHashMap

/**
 * StateTree 实体管理器 - 管理实体上的多个 StateTree 实例。
 */
class StateTreeEntityManager(private val entity: Entity) {

    /**
     * Holds an instance only after its start() returned true, so every entry here was started
     * successfully at least once.
     */
    private val activeInstances = ConcurrentHashMap<ResourceLocation, StateTreeInstance>()
    /**
     * Maps a type to the id last started under it; startStateTree keeps at most one id per type,
     * and stopStateTree removes every type that points at the stopped id.
     */
    private val stateTreeTypes = ConcurrentHashMap<String, ResourceLocation>()

    // 镜像快照
    private var currentSnapshot: StateTreeMirrorSnapshot? = null // snapshot taken before reload (used for restore)
    private var stableSnapshot: StateTreeMirrorSnapshot? = null  // deep copy of the pre-reload snapshot (used for rollback)

    /**
     * Returns true when the id is already present, without starting anything or recording the
     * given type; a different running id with the same type is stopped before the new instance is
     * tried.
     */
    fun startStateTree(id: ResourceLocation, type: String? = null): Boolean {
        // 已经在跑同一ID，直接返回成功
        if (activeInstances.containsKey(id)) {
            DbeNpc.LOGGER.debug("StateTree {} already running on {}", id, entity.uuid)
            return true
        }

        // 按 type 去重（仅当启动的是不同ID时）
        if (type != null) {
            stateTreeTypes[type]?.let { existingId ->
                if (existingId != id) {
                    // 替换旧实例
                    stopStateTree(existingId)
                }
            }
        }

        // If start fails below, any same-type instance stopped above stays stopped, and the failed
        // instance is not stored.
        val instance = StateTreeInstance(entity, id)
        val started = instance.start()
        if (!started) {
            DbeNpc.LOGGER.error("[manager] start FAILED id={} entity={}", id, entity.uuid)
            return false
        }

        activeInstances[id] = instance
        if (type != null) stateTreeTypes[type] = id

        StateTreeBridgeEvents.emitLifecycle(
            StateTreeLifecycleEvent(
                entity.uuid,
                id,
                StateTreeBridgeLifecycle.STARTED,
                instance.activeStates()
            )
        )
        // This JSON log line is written through the logger before the mirror port is told, so the
        // load is recorded even if the port throws.
        val loadLogJson = StateTreeMirrorLog.buildJson(
            "event" to "state_tree.load",
            "entity.uuid" to entity.uuid.toString(),
            "state_tree.id" to id.toString(),
            "overlay" to true
        )
        DbeNpc.LOGGER.info(loadLogJson)
        runCatching {
            StateTreeMirrorPorts.runtime
                .logEvent(entity, "state_tree.load", true, mapOf("state_tree.id" to id.toString()))
        }

        // 广播镜像（若存在运行时）
        runCatching { StateTreeMirrorPorts.runtime.broadcastMirror(entity, listOf(id), "start") }

        return true
    }

    fun stopStateTree(id: ResourceLocation) {
        // Removing first makes a repeated stop a no-op, because the second call finds no entry and
        // returns before emitting another STOPPED event.
        val instance = activeInstances.remove(id) ?: return
        runCatching { instance.stop() }
            .onFailure { DbeNpc.LOGGER.debug("Error stopping StateTree {}", id, it) }

        // 清理 type 映射
        stateTreeTypes.entries.removeIf { it.value == id }

        StateTreeBridgeEvents.emitLifecycle(
            StateTreeLifecycleEvent(entity.uuid, id, StateTreeBridgeLifecycle.STOPPED, emptyList())
        )
        DbeNpc.LOGGER.info("StateTree stopped: {} for {}", id, entity.uuid)
    }

    fun stopStateTreeByType(type: String) {
        // Stops whatever id the type points to; an unknown type does nothing.
        stateTreeTypes[type]?.let { stopStateTree(it) }
    }

    fun stopAll() {
        // The keys are copied to a list first because stopStateTree removes entries from the same
        // map while the loop runs.
        activeInstances.keys.toList().forEach { stopStateTree(it) }
    }

    fun getInstance(id: ResourceLocation): StateTreeInstance? = activeInstances[id]
    fun getInstanceByType(type: String): StateTreeInstance? =
        stateTreeTypes[type]?.let { activeInstances[it] }

    /**
     * False both for an id that is not registered and for a registered instance whose isRunning is
     * false.
     */
    fun isRunning(id: ResourceLocation): Boolean = activeInstances[id]?.isRunning == true
    fun isRunning(type: String): Boolean = stateTreeTypes[type]?.let { isRunning(it) } ?: false

    /**
     * The key set of the ConcurrentHashMap itself, so it changes as trees start and stop.
     */
    val activeIds: Set<ResourceLocation> get() = activeInstances.keys
    val activeCount: Int get() = activeInstances.size

    /**
     * Unknown ids are silently ignored; unlike broadcast, exceptions from the instance reach the
     * caller.
     */
    fun sendEvent(id: ResourceLocation, event: String, data: Map<String, Any> = emptyMap()) {
        activeInstances[id]?.sendEvent(event, data)
    }

    fun sendEventByType(type: String, event: String, data: Map<String, Any> = emptyMap()) {
        stateTreeTypes[type]?.let { sendEvent(it, event, data) }
    }

    fun broadcast(event: String, data: Map<String, Any> = emptyMap()) {
        // Per-tick "entity.tick" broadcasts are never traced, so trace logging stays readable when
        // it is switched on.
        if (event !="entity.tick"&& DbeRuntimeDiagnostics.stateTreeTraceEnabled()&& DbeNpc.LOGGER.isDebugEnabled) {
            DbeNpc.LOGGER.debug(
                "StateTreeEntityManager: broadcast entity={} event={} instances={}",
                entity.uuid,
                event,
                activeInstances.keys.map { it.toString() }
            )
        }
        // Each instance gets its own runCatching, so one failing instance does not stop the event
        // from reaching the rest.
        activeInstances.values.forEach { inst ->
            runCatching { inst.sendEvent(event, data) }
                .onFailure { DbeNpc.LOGGER.debug("Broadcast '{}' failed on {}", event, inst.id, it) }
        }
    }

    fun progress(nowTick: Long) {
        // Only instances whose due(nowTick) returns true are advanced; a throwing instance is
        // logged and skipped.
        activeInstances.values.forEach { inst ->
            if (inst.due(nowTick)) {
                runCatching { inst.progress(nowTick) }
                    .onFailure { DbeNpc.LOGGER.debug("Progress failed on {}", inst.id, it) }
            }
        }
    }

    fun progressManagedEntity() {
        // Uses the level's game time as the tick, so callers that hold only the manager need not
        // supply one.
        progress(entity.level().gameTime)
    }

    /**
     * StateTree 热重载：在不重启实体的情况下，重载变更的模块。
     * 简化策略：停止并重启被改动的 State Tree（defsChanged 中且当前在跑的）。
     */
    @Suppress("CognitiveComplexMethod") // Reason: reload orchestrates snapshot refresh/restore, rollback and metrics in one transaction.
    fun reload(defsChanged: List<ResourceLocation>) {
        val startNs = System.nanoTime()

        // 空集合直接返回，避免无意义的重载操作
        if (defsChanged.isEmpty()) {
            return
        }

        // The plan splits the changes: with changed [a, b] and only a running, runningChanged is
        // [a] and onlyNew is false.
        val plan = buildReloadPlan(defsChanged)
        logReloadBegin(plan)
        // Persistent environments are refreshed before any snapshot is taken, and again inside
        // restoreFromCurrentSnapshot.
        refreshPersistentEnvs()
        // When none of the changed ids are running, nothing is stopped, snapshotted or started; the
        // reload reports them as new.
        if (!plan.onlyNew) {
            snapshotBeforeReload()
            stopChangedInstances(plan.runningChanged)
        }
        // Only the changed definitions that were running are started again.
        val reloadSuccess = restartChangedDefinitions(plan.runningChanged)
        if (!plan.onlyNew) {
            progressChangedInstances(plan.runningChanged)
            persistCurrentStateAfterReload()
        }
        // The mirror broadcast lists all changed ids, including those that were not running.
        if (reloadSuccess) {
            runCatching { StateTreeMirrorPorts.runtime.broadcastMirror(entity, plan.defsChanged, "reload") }
        }
        // Measured before restore and hints run, so duration_ms leaves out the restore work.
        val durationMs = (System.nanoTime() - startNs) / 1_000_000

        if (plan.onlyNew) {
            reportOnlyNewReload(reloadSuccess, plan.defsChanged.size, durationMs)
            return
        }

        if (!reloadSuccess) {
            // Failed restarts roll back to the deep copy; instances that did restart stay
            // registered.
            rollbackToStableSnapshot()
            reportReloadFailure(plan.defsChanged.size, durationMs, "reload_failed", "reload_failed")
            return
        }

        // Reached only when snapshotBeforeReload ran, because an only-new reload has returned
        // above.
        val restore = restoreFromCurrentSnapshot()
        if (!restore.success) {
            reportReloadFailure(plan.defsChanged.size, durationMs, restore.reason ?: "restore_failed", "restore_failed")
            return
        }

        // restore hints
        restore.snapshot?.let { restored -> applyRestoreHints(restored, plan.defsChanged) }

        reportReloadSuccess(plan.defsChanged.size, durationMs)
    }

    /**
     * onlyNew means no changed definition was running, so nothing is stopped, snapshotted or
     * restored.
     */
    private data class ReloadPlan(val defsChanged: List<ResourceLocation>, val runningChanged: List<ResourceLocation>) {
        val onlyNew: Boolean get() = runningChanged.isEmpty()
    }

    private data class RestoreResult(val success: Boolean, val snapshot: StateTreeMirrorSnapshot?, val reason: String?)

    private fun buildReloadPlan(defsChanged: List<ResourceLocation>): ReloadPlan {
        /**
         * Keeps the order of defsChanged and drops ids with no live instance.
         */
        val runningChanged = defsChanged.filter { activeInstances.containsKey(it) }
        return ReloadPlan(defsChanged, runningChanged)
    }

    private fun logReloadBegin(plan: ReloadPlan) {
        runCatching {
            val beginLog = StateTreeMirrorLog.buildJson(
                "event" to "state_tree.reload_begin",
                "entity.uuid" to entity.uuid.toString(),
                "defs" to plan.defsChanged.map { it.toString() },
                "running" to plan.runningChanged.size,
                "only_new" to plan.onlyNew
            )
            DbeNpc.LOGGER.warn(beginLog)
        }
    }

    private fun refreshPersistentEnvs() {
        runCatching { StateTreeMirrorPorts.runtime.refreshPersistentEnvs(entity) }
    }

    private fun snapshotBeforeReload() {
        // Without a mirror snapshot, a local one with empty modules is built so active states can
        // still be captured.
        val snapshot = StateTreeMirrorPorts.runtime.snapshot(entity) ?: localReloadSnapshot()
        collectActiveStates(snapshot)
        mergeTargetActiveStates(snapshot)
        currentSnapshot = snapshot
        // The deep copy is taken after active states are collected and merged, so the rollback
        // copy contains the same state map as the restore snapshot.
        stableSnapshot = snapshot.deepCopy()

        val snapshotLogJson = StateTreeMirrorLog.buildJson(
            "event" to "state_tree.snapshot",
            "entity.uuid" to entity.uuid.toString(),
            "path" to "<level>/npc/script_state/${entity.uuid}.nbt",
            "size.modules" to snapshot.modules.size
        )
        DbeNpc.LOGGER.info(snapshotLogJson)
        runCatching {
            StateTreeMirrorPorts.runtime.logEvent(
                entity,
                "state_tree.snapshot",
                true,
                mapOf("path" to "<level>/npc/script_state/${entity.uuid}.nbt", "size.modules" to snapshot.modules.size)
            )
        }
    }

    private fun localReloadSnapshot(): StateTreeMirrorSnapshot {
        DbeNpc.LOGGER.debug("state_tree.reload using local active-state snapshot for {}", entity.uuid)
        return StateTreeMirrorSnapshot(
            version = 1,
            modules = mutableMapOf(),
            lastSeen = entity.level().gameTime,
            custom = mutableMapOf("state_tree.snapshot_source" to "local_reload")
        )
    }

    /**
     * Adds a map from tree id to that instance's active states only when persistActiveStates() is
     * on; otherwise no entry is written here.
     */
    private fun collectActiveStates(snapshot: StateTreeMirrorSnapshot) {
        try {
            if (StateTreeRuntimeConfig.persistActiveStates()) {
                val map = mutableMapOf<String, Any>()
                activeInstances.forEach { (id, inst) -> map[id.toString()] = inst.activeStates() }
                snapshot.custom["state_tree.active_states"] = map
            }
        } catch (e: Exception) {
            DbeNpc.LOGGER.debug("collect activeStates failed", e)
        }
    }

    private fun mergeTargetActiveStates(snapshot: StateTreeMirrorSnapshot) {
        runCatching {
            // Without a target map the snapshot is left as it is.
            val targetMap = snapshot.custom["state_tree.target_active_states"] as? Map<*, *> ?: return@runCatching
            val current = mutableMapOf<String, Any?>()
            (snapshot.custom["state_tree.active_states"] as? Map<*, *>)?.forEach { (k, v) ->
                k?.let { current[it.toString()] = v }
            }
            // The fresh map is stored before the target entries go in, but it is the same mutable
            // object, so they still end up in the snapshot.
            snapshot.custom["state_tree.active_states"] = current
            // Target entries override collected ones: active {a: [idle]} with target {a: [walk],
            // c: [x]} becomes {a: [walk], c: [x]}.
            targetMap.forEach { (k, v) -> k?.let { current[it.toString()] = v } }
        }
    }

    private fun stopChangedInstances(runningChanged: List<ResourceLocation>) {
        runningChanged.forEach { id -> stopStateTree(id) }
    }

    private fun restartChangedDefinitions(defsChanged: List<ResourceLocation>): Boolean {
        var ok = true
        // startStateTree is evaluated before ok, so every id is tried even after an earlier
        // failure; trees start again without a type, so types cleared by stopStateTree are not
        // re-registered.
        defsChanged.forEach { id -> ok = startStateTree(id) && ok }
        return ok
    }

    private fun progressChangedInstances(runningChanged: List<ResourceLocation>) {
        // All restarted trees are advanced once with the same tick so they take a first step
        // before restore.
        val now = entity.level().gameTime
        runningChanged.forEach { id ->
            activeInstances[id]?.let { inst ->
                runCatching { inst.progress(now) }
            }
        }
    }

    private fun persistCurrentStateAfterReload() {
        // The snapshot returned here is discarded; currentSnapshot and stableSnapshot keep the
        // pre-reload values.
        StateTreeMirrorPorts.runtime.snapshot(entity)
    }

    private fun rollbackToStableSnapshot() {
        stableSnapshot?.let { s ->
            runCatching { StateTreeMirrorPorts.runtime.restore(entity, s) }
        }
    }

    private fun restoreFromCurrentSnapshot(): RestoreResult {
        var restoreSuccess = true
        var restoreReason: String? = null
        refreshPersistentEnvs()
        // A missing pre-reload snapshot counts as a failure with reason "snapshot_missing", and
        // the stable copy is returned in its place.
        var restored: StateTreeMirrorSnapshot? = currentSnapshot
        if (restored == null) {
            restoreSuccess = false
            restoreReason = "snapshot_missing"
            restored = stableSnapshot
        }
        // With the no-op port no restore is attempted and the result stays a success.
        if (restored != null && restoreSuccess && hasMirrorRuntime()) {
            runCatching { StateTreeMirrorPorts.runtime.restore(entity, restored) }
                .onFailure {
                    restoreSuccess = false
                    restoreReason = "runtime_restore_failed: ${it.message}"
                }
                .onSuccess { ok ->
                    if (!ok) {
                        restoreSuccess = false
                        restoreReason = "runtime_restore_failed"
                    }
                }
        }
        if (!restoreSuccess) {
            // On any failure the stable deep copy is restored as well, and any exception from that
            // is swallowed.
            stableSnapshot?.let { s -> runCatching { StateTreeMirrorPorts.runtime.restore(entity, s) } }
        }
        return RestoreResult(restoreSuccess, restored, restoreReason)
    }

    /**
     * Compared by identity against the no-op port object, so only that exact object counts as
     * having no runtime.
     */
    private fun hasMirrorRuntime(): Boolean = StateTreeMirrorPorts.runtime !== NoopStateTreeMirrorPort

    private fun applyRestoreHints(restored: StateTreeMirrorSnapshot, defsChanged: List<ResourceLocation>) {
        // Expects ids written as strings, as collectActiveStates and mergeTargetActiveStates do.
        val actMap = restored.custom["state_tree.active_states"] as? Map<String, *>
        var hinted = 0
        if (actMap != null) {
            defsChanged.forEach { key ->
                val entry = actMap[key.toString()] as? List<*>
                // Entries that are not lists, and non-string elements in them, are dropped, so
                // [idle, 3] gives [idle].
                val states = entry?.filterIsInstance<String>() ?: emptyList()
                if (states.isNotEmpty()) {
                    // hinted counts every changed id with a non-empty state list, even when no
                    // instance exists to receive the hint.
                    activeInstances[key]?.sendEvent("__restore_hint", mapOf("activeStates" to states))
                    hinted++
                }
            }
        }
        // With persistence on this logs even when hinted is 0; with it off, only hints from target
        // entries are logged, and only when hinted is positive.
        if (StateTreeRuntimeConfig.persistActiveStates()) {
            DbeNpc.LOGGER.info(
                "state_tree.reload restore activeStates (hinted) entity={} hintedOn={}",
                entity.uuid,
                hinted
            )
        } else if (hinted > 0) {
            DbeNpc.LOGGER.info(
                "state_tree.reload restore activeStates (hinted by target) entity={} hintedOn={}",
                entity.uuid,
                hinted
            )
        }
    }

    private fun reportReloadSuccess(changedSize: Int, durationMs: Long) {
        val reloadSuccessJson = StateTreeMirrorLog.buildJson(
            "event" to "state_tree.reload",
            "success" to true,
            "entity.uuid" to entity.uuid.toString(),
            "changed" to changedSize,
            "duration_ms" to durationMs
        )
        DbeNpc.LOGGER.info(reloadSuccessJson)
        runCatching {
            StateTreeMirrorPorts.runtime.logEvent(
                entity,
                "state_tree.reload",
                true,
                mapOf("success" to true, "changed" to changedSize, "duration_ms" to durationMs)
            )
        }
    }

    /**
     * The JSON log carries the specific reason such as "snapshot_missing", while the port event
     * gets the generic eventReason.
     */
    private fun reportReloadFailure(changedSize: Int, durationMs: Long, jsonReason: String, eventReason: String) {
        val reloadFailJson = StateTreeMirrorLog.buildJson(
            "event" to "state_tree.reload",
            "success" to false,
            "rollback" to true,
            "entity.uuid" to entity.uuid.toString(),
            "changed" to changedSize,
            "duration_ms" to durationMs,
            "reason" to jsonReason
        )
        DbeNpc.LOGGER.warn(reloadFailJson)
        runCatching {
            StateTreeMirrorPorts.runtime.logEvent(
                entity,
                "state_tree.reload",
                false,
                mapOf("success" to false, "rollback" to true, "changed" to changedSize, "duration_ms" to durationMs, "reason" to eventReason)
            )
        }
    }

    private fun reportOnlyNewReload(success: Boolean, changedSize: Int, durationMs: Long) {
        val reloadNewJson = StateTreeMirrorLog.buildJson(
            "event" to "state_tree.reload",
            "success" to success,
            "entity.uuid" to entity.uuid.toString(),
            "changed" to changedSize,
            "duration_ms" to durationMs,
            "only_new" to true
        )
        DbeNpc.LOGGER.info(reloadNewJson)
        runCatching {
            StateTreeMirrorPorts.runtime
                .logEvent(entity, "state_tree.reload", true, mapOf("success" to success, "changed" to changedSize, "duration_ms" to durationMs, "only_new" to true))
        }
    }

    /** 调试信息 */
    fun getDebugInfo(): Map<String, Any> {
        // A null current state is shown as "unknown" so the map holds no null values.
        val details = activeInstances.mapValues { (_, inst) ->
            mapOf(
                "isRunning" to inst.isRunning,
                "isPaused" to inst.isPaused,
                "currentState" to (inst.currentState() ?: "unknown"),
                "activeStates" to inst.activeStates()
            )
        }
        // types is copied with toMap, so later starts and stops do not change the returned map.
        return mapOf(
            "entity" to entity.uuid.toString(),
            "activeCount" to activeInstances.size,
            "types" to stateTreeTypes.toMap(),
            "details" to details
        )
    }
}
