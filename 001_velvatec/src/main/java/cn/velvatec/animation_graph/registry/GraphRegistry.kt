/*
 * Keeps animation graph definitions and model-to-graph bindings together in one Snapshot that
 * writers replace as a whole. Each writer takes the private lock, copies the current maps into
 * LinkedHashMaps, applies its change, and publishes a new Snapshot built from unmodifiable copies.
 * Methods that change the graph set then mark both dictionaries as updated, after the lock is
 * released. Finding a model's graph tries three things in order: an explicit binding, then a
 * "model_index" metadata match, then a skeleton match ranked by where the graph came from.
 */
package cn.velvatec.animation_graph.registry

import cn.velvatec.action.runtime.playback.NativeSkillPlayback
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.variable.dictionary.GraphParameterDictionary
import cn.velvatec.animation_graph.variable.dictionary.StateGraphDictionary
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import net.minecraft.resources.ResourceLocation
import java.util.Collections

/**
 * Immutable runtime graph registry.
 *
 * A reload publishes one complete snapshot through [currentSnapshot]. Runtime readers never need
 * a global registry lock, and an entity either observes the old snapshot or the new one.
 */
object GraphRegistry {

	/**
	 * Writers fill both maps through immutableMap. The initial empty maps are also read-only.
	 */
	data class Snapshot(
		val graphs: Map<ResourceLocation, ParallelGraphDefinition>,
		val modelBindings: Map<ModelIndex, ResourceLocation>,
	)

	private val mutationLock = Any()
	/**
	 * Volatile lets readers on any thread see the most recently published reference. The lock only
	 * serializes writers, so two writers cannot copy the same snapshot and overwrite each other's
	 * change.
	 */
	@Volatile
	private var currentSnapshot = Snapshot(emptyMap(), emptyMap())

	fun snapshot(): Snapshot = currentSnapshot

	fun register(definition: ParallelGraphDefinition) {
		synchronized(mutationLock) {
			val before = currentSnapshot
			val graphs = LinkedHashMap(before.graphs)
			graphs[definition.id] = definition
			// Model bindings are carried over unchanged, so a binding to this id now resolves to
			// the new definition.
			currentSnapshot = Snapshot(graphs.immutableMap(), before.modelBindings)
		}
		// The dictionaries are marked outside the lock, so a reader can see the new snapshot just
		// before they are marked.
		StateGraphDictionary.markUpdated()
		GraphParameterDictionary.markUpdated()
	}

	/**
	 * The key is the given id, not definition.id, so the two can differ. getEntityBindableGraphIds
	 * reports it.id and would then list definition.id.
	 */
	fun replace(id: ResourceLocation, definition: ParallelGraphDefinition) {
		synchronized(mutationLock) {
			val before = currentSnapshot
			val graphs = LinkedHashMap(before.graphs)
			graphs[id] = definition
			currentSnapshot = Snapshot(graphs.immutableMap(), before.modelBindings)
		}
		StateGraphDictionary.markUpdated()
		GraphParameterDictionary.markUpdated()
	}

	fun unregister(id: ResourceLocation): Boolean {
		val removed = synchronized(mutationLock) {
			val before = currentSnapshot
			// This returns from the synchronized block only. Nothing is published, and the
			// dictionaries are not marked.
			if (!before.graphs.containsKey(id)) return@synchronized false
			val graphs = LinkedHashMap(before.graphs)
			graphs.remove(id)
			// Bindings that point at the removed id are dropped, so no model is left bound to a
			// missing graph.
			val bindings = before.modelBindings.filterValues { it != id }
			currentSnapshot = Snapshot(graphs.immutableMap(), bindings.immutableMap())
			true
		}
		if (removed) {
			StateGraphDictionary.markUpdated()
			GraphParameterDictionary.markUpdated()
		}
		return removed
	}

	/**
	 * Previous pack ids are removed before the new definitions are added. With previous {a, b} and
	 * new {b, c}: a disappears, b is replaced, c is added, and graphs outside the previous set
	 * stay. Bindings to a are then dropped.
	 */
	internal fun replacePackSnapshot(
		previousPackGraphIds: Set<ResourceLocation>,
		definitions: Collection<ParallelGraphDefinition>,
	) {
		synchronized(mutationLock) {
			val before = currentSnapshot
			val graphs = LinkedHashMap(before.graphs)
			previousPackGraphIds.forEach(graphs::remove)
			definitions.forEach { graphs[it.id] = it }
			val retainedBindings = before.modelBindings.filterValues(graphs::containsKey)
			currentSnapshot = Snapshot(graphs.immutableMap(), retainedBindings.immutableMap())
		}
		StateGraphDictionary.markUpdated()
		GraphParameterDictionary.markUpdated()
	}

	/** A registered graph, else the internal native skill graph of a native model ([NativeSkillPlayback.definition]). */
	fun get(id: ResourceLocation): ParallelGraphDefinition? = currentSnapshot.graphs[id] ?: NativeSkillPlayback.definition(id)

	fun contains(id: ResourceLocation): Boolean = id in currentSnapshot.graphs

	/**
	 * This is the key view of one snapshot's read-only map, so later reloads do not change it.
	 */
	fun getAllGraphIds(): Set<ResourceLocation> = currentSnapshot.graphs.keys

	fun getEntityBindableGraphIds(): Set<ResourceLocation> =
		currentSnapshot.graphs.values
			.asSequence()
			.filter(::isEntityBindable)
			.map { it.id }
			.toCollection(LinkedHashSet())

	/**
	 * The result can hold several ids: the bound graph plus every graph whose metadata names this
	 * model, in registration order. Only when none match does it fall back to findGraphFor's
	 * skeleton search.
	 */
	fun getEntityBindableGraphIds(modelIndex: ModelIndex): Set<ResourceLocation> {
		val snapshot = currentSnapshot
		// Player default models share the default humanoid's graphs.
		val graphModelIndex = if (ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)) {
			ModelDefaultHumanoid.index
		} else {
			modelIndex
		}
		val explicitlyBoundGraphId = snapshot.modelBindings[graphModelIndex]
		val explicitMatches = snapshot.graphs.values
			.asSequence()
			.filter(::isEntityBindable)
			.filter { definition ->
				definition.id == explicitlyBoundGraphId ||
					definition.metadata["model_index"] == graphModelIndex.toString()
			}
			.map { it.id }
			.toCollection(LinkedHashSet())
		if (explicitMatches.isNotEmpty()) return explicitMatches
		return findGraphFor(graphModelIndex, snapshot)?.let { setOf(it.id) } ?: emptySet()
	}

	fun bindModel(modelIndex: ModelIndex, graphId: ResourceLocation) {
		synchronized(mutationLock) {
			val before = currentSnapshot
			val definition = before.graphs[graphId]
			// For a registered graph that cannot be bound to entities, any existing binding is
			// removed instead. An unknown graphId is still stored, but findGraphFor ignores it
			// until that id is registered.
			if (definition != null && !isEntityBindable(definition)) {
				if (modelIndex in before.modelBindings) {
					val bindings = LinkedHashMap(before.modelBindings)
					bindings.remove(modelIndex)
					currentSnapshot = Snapshot(before.graphs, bindings.immutableMap())
				}
				return
			}
			val bindings = LinkedHashMap(before.modelBindings)
			bindings[modelIndex] = graphId
			currentSnapshot = Snapshot(before.graphs, bindings.immutableMap())
		}
	}

	fun unbindModel(modelIndex: ModelIndex) {
		synchronized(mutationLock) {
			val before = currentSnapshot
			if (modelIndex !in before.modelBindings) return
			val bindings = LinkedHashMap(before.modelBindings)
			bindings.remove(modelIndex)
			currentSnapshot = Snapshot(before.graphs, bindings.immutableMap())
		}
	}

	fun findGraphFor(modelIndex: ModelIndex): ParallelGraphDefinition? =
		findGraphFor(modelIndex, currentSnapshot)

	private fun findGraphFor(modelIndex: ModelIndex, snapshot: Snapshot): ParallelGraphDefinition? {
		val graphModelIndex = if (ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)) {
			ModelDefaultHumanoid.index
		} else {
			modelIndex
		}
		// A bound graph that cannot be bound to entities is skipped here, and the search continues
		// with metadata.
		snapshot.modelBindings[graphModelIndex]
			?.let(snapshot.graphs::get)
			?.takeIf(::isEntityBindable)
			?.let { return it }
		snapshot.graphs.values.firstOrNull { definition ->
			isEntityBindable(definition) && definition.metadata["model_index"] == graphModelIndex.toString()
		}?.let { return it }

		val candidates = snapshot.graphs.values.filter { definition ->
			isEntityBindable(definition) && definition.skeletonId == graphModelIndex.location
		}
		if (candidates.isEmpty()) return null
		if (candidates.size == 1) return candidates.first()
		val sourceSnapshot = GraphRegistryMetadata.snapshot()
		// The ranking is Pack 3, Vanilla 2, anything else 1. maxBy keeps the first of equal
		// scores, so with two pack graphs the earlier-registered one wins.
		return candidates.maxBy { definition ->
			when (sourceSnapshot.sources[definition.id]) {
				is GraphRegistryMetadata.GraphSource.Pack -> 3
				is GraphRegistryMetadata.GraphSource.Vanilla -> 2
				else -> 1
			}
		}
	}

	private fun isEntityBindable(definition: ParallelGraphDefinition): Boolean {
		// graph_scope takes precedence over animation_graph_scope. A non-String value makes the
		// cast throw.
		val scope = (definition.metadata["graph_scope"] as String?)
			?: (definition.metadata["animation_graph_scope"] as String?)
		return when {
			// A null scope fails equals and falls through. "animation_graphs/walk" has 2 segments
			// and is bindable. "animation_graphs/humanoid/walk" has 3 and is hidden. "other/a/b"
			// is bindable because its first segment differs.
			scope.equals("internal", ignoreCase = true) -> false
			// Graphs nested deeper than animation_graphs/<name> are hidden from entity binding.
			else -> definition.id.path.split('/').filter(String::isNotBlank).let { segments ->
				segments.size <= 2 || segments.firstOrNull() != "animation_graphs"
			}
		}
	}

	/**
	 * This also drops every model binding.
	 */
	internal fun clear() {
		synchronized(mutationLock) {
			currentSnapshot = Snapshot(emptyMap(), emptyMap())
		}
		StateGraphDictionary.markUpdated()
		GraphParameterDictionary.markUpdated()
	}

	/**
	 * Copying keeps insertion order and separates the published map from the mutable builder. The
	 * unmodifiable wrapper prevents writes through the snapshot.
	 */
	private fun <K, V> Map<K, V>.immutableMap(): Map<K, V> =
		Collections.unmodifiableMap(LinkedHashMap(this))
}
