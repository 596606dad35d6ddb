/*
 * Turns SCXML text into an Apache Commons SCXML model, wraps it with metadata in the project's
 * SCXML definition and returns it. parseFromString reads the DOM, then walks the root's children
 * through readState, which recurses into nested states and calls readTransition, readActions and
 * readData along the way. All of these share one ParseContext, which collects warnings, per-node
 * metadata, event names, every transition, data defaults and the ids already used. Initial-state
 * and target checks run only after the whole walk, so a transition may name a state declared later
 * in the file. Any broken rule stops the parse with an IllegalArgumentException from require.
 */
package cn.velvatec.state_tree.parser

import cn.velvatec.state_tree.action.AnimationAction
import cn.velvatec.state_tree.action.DelayAction
import cn.velvatec.state_tree.action.DisplayTextAction
import cn.velvatec.state_tree.action.ScriptExecutorAction
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.model.ParserWarning
import cn.velvatec.state_tree.model.SCXML
import cn.velvatec.state_tree.model.SelectionStrategy
import cn.velvatec.state_tree.model.StateNodeMetadata
import cn.velvatec.state_tree.model.StateTreeMetadata
import cn.velvatec.state_tree.model.WarningCode
import cn.velvatec.state_tree.model.WarningLevel
import net.minecraft.resources.ResourceLocation
import org.apache.commons.scxml2.model.Action
import org.apache.commons.scxml2.model.EnterableState
import org.apache.commons.scxml2.model.Final
import org.apache.commons.scxml2.model.Parallel
import org.apache.commons.scxml2.model.State
import org.apache.commons.scxml2.model.Transition
import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * 把 SCXML 文本解析为状态树定义，并登记到 [StateTreeDefinitionRepository]（同一 id 的旧定义被替换）。
 * 状态、并行、终态、转换与 onentry/onexit 动作（delay、animation、display、script）被读入；
 * 根元素的属性给出元数据，转换上的事件名即启用的事件。
 */
object StateTreeParser {

    /**
     * Malformed XML, a wrong root, a duplicate id or an unknown initial state or target all throw.
     * Registration comes only after every check has passed, so a failed parse leaves any earlier
     * definition under the same id in place.
     */
    fun parseFromString(xmlContent: String, id: ResourceLocation): SCXML {
        val root = readDocument(xmlContent)
        require(root.localNameOrTag() == "scxml") { "State tree $id: root element must be <scxml>, found <${root.localNameOrTag()}>" }
        val context = ParseContext(id)
        val model = org.apache.commons.scxml2.model.SCXML()
        model.name = root.attr("name")
        model.datamodelName = root.attr("datamodel")
        for (child in root.childElements()) {
            // readState returns null for a root datamodel, whose data it stores as stable
            // defaults, and for any unknown element, which is skipped without a warning.
            readState(child, context, model)?.let(model::addChild)
        }
        // Without an initial attribute, the first top-level state in document order is used. For
        // children <state id="a"> and <state id="b">, that is "a". With no states at all, initial
        // stays null and is not checked.
        model.initial = root.attr("initial") ?: model.children.firstOrNull()?.id
        model.initial?.let { initial ->
            require(model.getTarget(initial) != null) { "State tree $id: initial state '$initial' does not exist" }
        }
        // getTarget only finds ids that readState registered through addTarget, nested states
        // included, so this check has to wait until the whole tree has been read.
        context.transitions.forEach { transition ->
            transition.targetIds.forEach { target ->
                require(model.getTarget(target) != null) { "State tree $id: transition target '$target' does not exist" }
            }
        }
        // tickFrequency "5" gives 5, while "0", "-3" or "abc" give 1. toBooleanStrictOrNull
        // accepts only exactly "true" or "false", so "TRUE" falls back to the default. The tags
        // "combat, idle" give {"combat", "idle"}.
        val metadata = StateTreeMetadata(
            name = root.attr("name") ?: id.path,
            description = root.attr("description").orEmpty(),
            version = root.attr("version") ?: "1.0",
            tickFrequency = root.attr("tickFrequency")?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            enabledEvents = context.events,
            clientSide = root.attr("clientSide")?.toBooleanStrictOrNull() ?: true,
            serverSide = root.attr("serverSide")?.toBooleanStrictOrNull() ?: false,
            author = root.attr("author") ?: "Unknown",
            tags = root.attr("tags")?.split(',', ' ')?.map(String::trim)?.filter(String::isNotEmpty)?.toSet() ?: emptySet(),
            stableVariableDefaults = context.stableDefaults,
            stateVariableDefaults = context.stateDefaults,
        )
        // The raw XML text is kept with the model. The warnings are copied into a fresh list.
        val scxml = SCXML(id, model, metadata, xmlContent, context.warnings.toList(), context.nodeMetadata.toMap())
        StateTreeDefinitionRepository.put(scxml)
        return scxml
    }

    /**
     * Created once per parseFromString call and passed through every recursive read. Its ids set
     * spans the whole tree, so two states with the same id under different parents still count as
     * duplicates.
     */
    private class ParseContext(val id: ResourceLocation) {
        val warnings = mutableListOf<ParserWarning>()
        val nodeMetadata = linkedMapOf<String, StateNodeMetadata>()
        val events = linkedSetOf<String>()
        val transitions = mutableListOf<Transition>()
        val stableDefaults = linkedMapOf<String, String>()
        val stateDefaults = linkedMapOf<String, Map<String, String>>()
        val ids = hashSetOf<String>()
        /**
         * Counts states written without an id; the first one becomes "__state_1".
         */
        var generated = 0
    }

    private fun readState(element: Element, context: ParseContext, model: org.apache.commons.scxml2.model.SCXML): EnterableState? {
        val state: EnterableState = when (element.localNameOrTag()) {
            "state" -> State()
            "parallel" -> Parallel()
            "final" -> Final()
            "datamodel" -> {
                // Reached only for a datamodel directly under the root, because a datamodel inside
                // a state is handled in the child loop below. When two data entries share a name,
                // the later one wins.
                readData(element).forEach { (name, expr) -> context.stableDefaults[name] = expr }
                return null
            }
            else -> return null
        }
        val stateId = element.attr("id") ?: "__state_${++context.generated}"
        require(context.ids.add(stateId)) { "State tree ${context.id}: duplicate state id '$stateId'" }
        state.id = stateId
        // Registering each state on the model is what lets getTarget resolve targets and the
        // initial state later.
        model.addTarget(state)
        // A name that matches no SelectionStrategy entry, compared without case, still stores
        // metadata for the state, just with no strategy.
        element.attr("selectionStrategy")?.let { raw ->
            val strategy = SelectionStrategy.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
            context.nodeMetadata[stateId] = StateNodeMetadata(strategy)
        }
        // Children are read in document order. Nested states are registered before the parent's
        // later transitions are read, but the target check runs only after the full walk anyway.
        for (child in element.childElements()) {
            when (child.localNameOrTag()) {
                "state", "parallel", "final" -> readState(child, context, model)?.let(state::addChild)
                "transition" -> state.addTransition(readTransition(child, context))
                "onentry" -> readActions(child).forEach { action -> action.parentEnterableState = state; state.addOnEntry(action) }
                "onexit" -> readActions(child).forEach { action -> action.parentEnterableState = state; state.addOnExit(action) }
                "datamodel" -> context.stateDefaults[stateId] = readData(child)
            }
        }
        // Only a compound State takes an initial attribute; on parallel and final elements it is
        // ignored.
        if (state is State) {
            state.initial = element.attr("initial")
        }
        // A leaf state that is not final and has no event-less transition waits for events only.
        if (state !is Final && state.isAtomicState && state.transitionsList.none { it.event.isNullOrBlank() }) {
            // This only records a warning; the parse goes on and the state is kept.
            context.warnings += ParserWarning(
                code = WarningCode.LEAF_NO_COMPLETION_TRANSITION,
                level = WarningLevel.WARN,
                message = "Leaf state '$stateId' has no completion transition",
                location = context.id.toString(),
                stateId = stateId,
            )
        }
        return state
    }

    private fun readTransition(element: Element, context: ParseContext): Transition {
        val transition = Transition()
        transition.event = element.attr("event")
        transition.cond = element.attr("cond")
        transition.next = element.attr("target")
        // The event names that the library takes from the event attribute are added to the tree's
        // enabled events. A transition without an event adds none.
        transition.events.forEach(context.events::add)
        readActions(element).forEach(transition::addAction)
        // Every transition is kept so that its targets can be checked once all states exist.
        context.transitions += transition
        return transition
    }

    /**
     * Child elements with other tags are dropped. Several tags are accepted for the display and
     * script actions.
     */
    private fun readActions(element: Element): List<Action> =
        element.childElements().mapNotNull { child ->
            when (child.localNameOrTag()) {
                "delay" -> DelayAction().apply {
                    // Without a duration attribute, the action keeps its own default duration.
                    child.attr("duration")?.let { duration = it }
                    name = child.attr("name").orEmpty()
                }
                "animation" -> AnimationAction().apply {
                    name = child.attr("name").orEmpty()
                    // "animationName" is preferred over "animation"; with neither, the name is
                    // empty.
                    animationName = child.attr("animationName") ?: child.attr("animation").orEmpty()
                }
                "display", "displayText", "display_text" -> DisplayTextAction().apply {
                    // The message attribute is used first, otherwise the element's trimmed text.
                    message = child.attr("message") ?: child.textContent.orEmpty().trim()
                }
                "script", "scriptExecutor" -> ScriptExecutorAction().apply {
                    engine = child.attr("engine").orEmpty()
                    ref = child.attr("ref") ?: child.attr("src").orEmpty()
                    event = child.attr("event").orEmpty()
                    // Without an inherit attribute, the action keeps its own default value.
                    inherit = child.attr("inherit") ?: inherit
                    outputs = child.attr("outputs").orEmpty()
                    phase = child.attr("phase").orEmpty()
                    title = child.attr("title").orEmpty()
                }
                else -> null
            }
        }

    /**
     * Each <data> needs an id, otherwise it is dropped. Its value is the expr attribute or,
     * without one, the trimmed text. So <data id="hp" expr="10"/> gives "hp" to "10". A repeated
     * id keeps its first position but takes the later value.
     */
    private fun readData(element: Element): Map<String, String> =
        element.childElements()
            .filter { it.localNameOrTag() == "data" }
            .mapNotNull { data ->
                val name = data.attr("id") ?: return@mapNotNull null
                name to (data.attr("expr") ?: data.textContent.orEmpty().trim())
            }
            .toMap(linkedMapOf())

    private fun readDocument(xmlContent: String): Element {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // With namespaces on, elements carry a localName, so prefixed and unprefixed tags
            // match alike.
            isNamespaceAware = true
            // State tree files need no DOCTYPE; refusing it keeps entities from being resolved.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val builder = factory.newDocumentBuilder()
        builder.setErrorHandler(null)
        // Parse errors are thrown to the caller.
        return builder.parse(InputSource(StringReader(xmlContent))).documentElement
    }

    /**
     * localName is null for a node built without namespace support, so the prefix is cut from the
     * tag name instead: "sc:state" gives "state".
     */
    private fun Element.localNameOrTag(): String = localName ?: tagName.substringAfter(':')

    /**
     * A missing, empty or whitespace-only attribute gives null, so the callers' defaults apply.
     * Any other value comes back trimmed.
     */
    private fun Element.attr(name: String): String? =
        getAttribute(name).takeIf { hasAttribute(name) && it.isNotBlank() }?.trim()

    /**
     * Returns only direct element children. Text, comments and deeper descendants are skipped.
     */
    private fun Element.childElements(): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }
}
