/*
 * Serves the animation-graph editor on both sides of the connection. On the server, it lists
 * graphs through the authoring service for a chosen pack and sends that list to the player. On the
 * client, it applies an edit result in a fixed order: register the parsed graph, optionally
 * validate and rebind the entity, remember session state, notify the open screen, then open the
 * blueprint editor. Registration and validation failures become chat messages for the local
 * player. Known English server messages are rewritten as Chinese text, first by exact patterns and
 * then by keyword fallback. Text fields share one character cap for reading and writing.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.google.gson.JsonParser

import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

import org.slf4j.Logger

private val ANIMATION_GRAPH_NETWORK_LOGGER: Logger = DbeNpc.logger("AnimationGraphNetwork")

/**
 * Shared by writeText and readText, so any string accepted on write stays within the bound the
 * reader enforces.
 */
private const val MAX_TEXT_CHARS = 1_048_576

/**
 * Runs the listing inside withPack so the file store resolves graphs in packId. The response
 * echoes the caller's requestId and packId rather than values from the service result, so the
 * client can match it to its request.
 */
internal fun sendAnimationGraphList(
    player: ServerPlayer,
    entityId: Int,
    graphRole: String,
    requestId: Long = 0L,
    packId: String = "default",
) {
    val payload = AnimationGraphFileStore.withPack(packId) {
        NpcAnimationGraphAuthoringService.listGraphs(
            player,
            C2SRequestNpcAnimationGraphListPayload(entityId, graphRole, requestId, packId)
        )
    }
    PacketDistributor.sendToPlayer(
        player,
        S2CNpcAnimationGraphListPayload(
            entityId = payload.entityId,
            graphRole = payload.graphRole,
            entries = payload.entries.map {
                NpcAnimationGraphListEntry(it.blueprintName, it.graphId, it.modelIndex, it.skeletonId, it.parentGraphIds)
            },
            message = payload.message,
            requestId = requestId,
            packId = packId,
        )
    )
}

/**
 * Client handler whose steps run in order: registry, session, sidebar, screen, chat, editor. An
 * early return at the editor gate still leaves every earlier effect applied.
 */
internal fun applyAnimationGraphEditResult(payload: S2CNpcAnimationGraphEditResultPayload) {
    val start = System.nanoTime()
    val mc = Minecraft.getInstance()
    val hadClientEntityBefore = mc.level?.getEntity(payload.entityId) != null
    val registerStart = System.nanoTime()
    // A graph is registered only for an ok result with a non-blank blueprint. graphId is also null
    // when registration threw, because registerClientGraph swallows failures and returns null.
    val graphId = if (payload.blueprintJson.isNotBlank() && payload.ok) {
        AnimationGraphFileStore.withPack(payload.packId) { registerClientGraph(payload) }
    } else {
        null
    }
    elapsedMillisSince(registerStart)
    // Session state is kept for a successful registration, or whenever config JSON came back, even
    // from a failed result.
    if ((payload.ok && payload.blueprintJson.isNotBlank()) || payload.configJson.isNotBlank()) {
        AnimationGraphBlueprintEditorSession.remember(
            entityId = payload.entityId,
            blueprintName = payload.blueprintName,
            configJson = payload.configJson,
            graphRole = payload.graphRole,
            graphId = graphId?.toString(),
            packId = payload.packId,
        )
    }
    if (payload.saveResult) {
        AnimationGraphAssetSidebar.applyServerSaveResult(payload.blueprintName, payload.ok, payload.configJson)
    }
    val currentScreen = mc.screen
    var playerWorkspaceAccepted = false
    when (currentScreen) {
        is NpcBasicEditorScreen -> currentScreen.applyAnimationGraphEditResult(payload)
        is DbeWorkspaceTypedShellScreen -> {
            playerWorkspaceAccepted = currentScreen.acceptPlayerAnimationGraphResult(payload)
        }
    }
    if (payload.message.isNotBlank()) {
        mc.player?.sendSystemMessage(animationGraphChatComponent(payload.message))
    }
    // The parent is consumed here, so a requested parent applies to one result only.
    val requestedEditorParent = AnimationGraphBlueprintEditorSession.consumeNextEditorParent(
        payload.entityId,
        payload.blueprintName,
        payload.graphRole,
    )
    val editorParent = requestedEditorParent ?: mc.screen
    // In the workspace shell, opening needs that screen to have accepted the result. Elsewhere, a
    // requested parent must be the current screen itself; with no request, only
    // NpcBasicEditorScreen qualifies. Example: openEditor on some other screen with no request
    // gives false, so no editor opens and no error is shown.
    val canOpenEditorForCurrentScreen = when (currentScreen) {
        is DbeWorkspaceTypedShellScreen -> playerWorkspaceAccepted
        else -> requestedEditorParent?.let { it === currentScreen } ?: (currentScreen is NpcBasicEditorScreen)
    }
    if (payload.openEditor && !canOpenEditorForCurrentScreen) return
    // The draft is looked up by the registered graph id; with a null id the editor starts from an
    // empty string.
    val draft = AnimationGraphBlueprintEditorSession.blueprintDraftForGraph(graphId?.toString())
    val initialBlueprintJson = draft?.blueprintJson.orEmpty()
    if (payload.openEditor) {
        ANIMATION_GRAPH_NETWORK_LOGGER.debug(
            "[AnimGraphOpenTrace] request blueprint={} ok={} graphId={} payloadRuntimeChars={} draftBlueprint={} draftGraphId={} initialChars={}",
            payload.blueprintName,
            payload.ok,
            graphId,
            payload.blueprintJson.length,
            draft?.blueprintName.orEmpty(),
            draft?.graphId.orEmpty(),
            initialBlueprintJson.length,
        )
    }
    // Short-circuits to true when no editor was requested, so the unavailable message below only
    // follows a real failed open attempt.
    val opened = !payload.openEditor || BlueprintEditorClient.openMgmcBlueprint(
        editorParent,
        payload.blueprintName,
        initialJson = initialBlueprintJson,
        metadata = mapOf(
            "asset_kind" to "spark_animation_graph",
            "graph_role" to payload.graphRole,
        )
    )
    if (payload.openEditor) {
        ANIMATION_GRAPH_NETWORK_LOGGER.debug(
            "[AnimGraphOpenTrace] opened blueprint={} result={} initialChars={}",
            payload.blueprintName,
            opened,
            initialBlueprintJson.length,
        )
    }
    if (!opened) {
        mc.player?.sendSystemMessage(
            Component.translatable("screen.dbe_npc.animation_graph.error.editor_unavailable", payload.blueprintName)
        )
    }
}

/**
 * Parses the blueprint, then replaces or registers it by id so a repeated edit overwrites the
 * earlier definition. Any exception goes to reportClientGraphRegistrationFailure and yields null.
 */
private fun registerClientGraph(payload: S2CNpcAnimationGraphEditResultPayload): ResourceLocation? = runCatching {
    val definition = GraphDefinitionParser.parse(null, JsonParser.parseString(payload.blueprintJson))
    if (GraphRegistry.contains(definition.id)) {
        GraphRegistry.replace(definition.id, definition)
    } else {
        GraphRegistry.register(definition)
    }
    if (payload.rebindClientEntity) {
        // Model priority: the payload's non-blank index first, then the definition's model_index
        // metadata, then the entity's current or default model.
        val modelIndex = payload.modelIndex
            .takeIf { it.isNotBlank() }
            ?.let(ModelIndex::parse)
            ?: definition.metadata["model_index"]?.let(ModelIndex::parse)
            ?: modelIndexForClientEntity(payload.entityId)
        if (modelIndex != null) {
            // A mismatch unbinds the model and disables the entity's graph but still returns the
            // id. The definition stays registered, and the later retry and refresh steps are
            // skipped.
            val validationMessage = clientGraphValidationMessage(definition, modelIndex)
            if (validationMessage != null) {
                GraphRegistry.unbindModel(modelIndex)
                disableClientEntityGraph(payload.entityId)
                Minecraft.getInstance().player?.sendSystemMessage(Component.literal(validationMessage))
                return@runCatching definition.id
            }
            val clientEntity = Minecraft.getInstance().level?.getEntity(payload.entityId)
            // Players bind through PlayerAnimationGraphBindingService. Other animatables get a
            // registry model binding, a model reset, and then an explicit controller binding.
            if (clientEntity is Player) {
                rebindClientEntity(payload.entityId, modelIndex)
                if (!PlayerAnimationGraphBindingService.bindRuntime(clientEntity, definition.id)) {
                    disableClientEntityGraph(payload.entityId)
                    Minecraft.getInstance().player?.sendSystemMessage(
                        Component.translatable("screen.dbe_npc.animation_graph.error.switch_failed", definition.id)
                    )
                    // Like the validation failure, this returns early and skips
                    // retryPendingBindings and the controller refresh.
                    return@runCatching definition.id
                }
            } else {
                GraphRegistry.bindModel(modelIndex, definition.id)
                rebindClientEntity(payload.entityId, modelIndex)
                (Minecraft.getInstance().level?.getEntity(payload.entityId) as? AnimationEntityAnimatable<*>)
                    ?.let { GraphAnimationControllerBinding.bindExplicitGraph(it, definition.id) }
            }
        }
    }
    // Reached on every path that did not return early, including when rebinding was not requested.
    GraphAnimationControllerBinding.retryPendingBindings()
    if (payload.refreshClientControllers) {
        GraphRuntimeReloader.refreshControllersAffectedByGraph(
            definition.id,
            reason = "npc_editor_animgraph_client_reload",
            side = GraphRuntimeReloader.RuntimeSide.CLIENT,
        )
    }
    definition.id
}.onFailure(::reportClientGraphRegistrationFailure).getOrNull()

/**
 * Returns null when validation passes. Otherwise it joins at most three issues with "; ". Example:
 * five issues produce three details. Non-validation exceptions use their message or class name.
 */
private fun clientGraphValidationMessage(definition: ParallelGraphDefinition, modelIndex: ModelIndex): String? =
    runCatching {
        GraphValidator.validateWithModel(definition, ModelOrigin.getOrEmpty(modelIndex))
    }.exceptionOrNull()?.let { error ->
        if (error is GraphValidationException) {
            val detail = error.errors.take(3).joinToString(separator = "; ") { issue ->
                localizeGraphValidationDetail(issue.type.toString(), issue.message)
            }
            "客户端动画图与模型不兼容：${definition.id} / $modelIndex：$detail"
        } else {
            "客户端动画图与模型不兼容：${definition.id} / $modelIndex：${error.message ?: error.javaClass.simpleName}"
        }
    }

/**
 * Does nothing without a local player. Validation errors get up to four numbered lines plus a
 * count of the rest. Example: six issues show items 1 to 4, then "more" with 2.
 */
private fun reportClientGraphRegistrationFailure(error: Throwable) {
    val player = Minecraft.getInstance().player ?: return
    val message = error.message ?: error.javaClass.simpleName
    player.sendSystemMessage(Component.translatable("screen.dbe_npc.animation_graph.error.client_register", message))
    if (error !is GraphValidationException) return
    error.errors.take(4).forEachIndexed { index, issue ->
        val nodeSuffix = issue.nodeId?.let { " 节点=$it" }.orEmpty()
        player.sendSystemMessage(
            Component.literal(
                "  ${index + 1}. ${localizeGraphValidationDetail(issue.type.toString(), issue.message)}$nodeSuffix"
            )
        )
    }
    if (error.errors.size > 4) {
        player.sendSystemMessage(
            Component.translatable(
                "screen.dbe_npc.animation_graph.error.more_validation",
                error.errors.size - 4,
            )
        )
    }
}

/**
 * Built as a literal component, so the localized wording is fixed here rather than looked up as a
 * translation key.
 */
internal fun animationGraphChatComponent(message: String): Component {
    val text = localizeAnimationGraphChatMessage(message)
    return Component.literal(text)
}

/**
 * Blank input is returned untrimmed. Otherwise the full-string patterns are tried first, then the
 * exact-message table, then the keyword fallback.
 */
private fun localizeAnimationGraphChatMessage(message: String): String {
    val trimmed = message.trim()
    if (trimmed.isBlank()) return message
    // Messages that already contain CJK text are passed through unchanged.
    if (trimmed.any { it.code in 0x4E00..0x9FFF }) return message

    // Because match is inline, this return exits localizeAnimationGraphChatMessage itself, not
    // just the lambda.
    match(trimmed, """^Loaded animation blueprint '(.+)' as (.+)\.$""") {
        return "已加载动画蓝图：${it.groupValues[1]}（运行图：${it.groupValues[2]}）"
    }
    match(trimmed, """^Created animation blueprint '(.+)' and loaded (.+)\.$""") {
        return "已创建并加载动画蓝图：${it.groupValues[1]}（运行图：${it.groupValues[2]}）"
    }
    match(trimmed, """^Created animation graph (.+) as '(.+)'\.$""") {
        return "已创建动画图：${it.groupValues[1]}（蓝图：${it.groupValues[2]}）"
    }
    match(trimmed, """^Copied animation graph (.+) as '(.+)' with (\d+) child graph\(s\)\.$""") {
        return "已复制动画图：${it.groupValues[1]} -> ${it.groupValues[2]}，包含 ${it.groupValues[3]} 个子图"
    }
    // A second copy wording, with the new id last; its groups are reordered relative to the
    // pattern above.
    match(trimmed, """^Copied animation graph (.+) and (\d+) subgraph\(s\) as (.+)\.$""") {
        return "已复制动画图：${it.groupValues[1]}，包含 ${it.groupValues[2]} 个子图，新 ID：${it.groupValues[3]}"
    }
    match(trimmed, """^Deleted animation graph (.+) from '(.+)'\.$""") {
        return "已删除动画图：${it.groupValues[1]}（蓝图：${it.groupValues[2]}）"
    }

    return when (trimmed) {
        "MGMC BlueprintManager is not available." -> "MGMC 蓝图管理器不可用"
        "Deleted animation graph source and generated files." -> "已删除动画图源文件和生成文件"
        "Animation graph config must be a JSON object." -> "动画图配置必须是 JSON 对象"
        "Blend space payload must be a JSON array." -> "混合空间保存内容必须是 JSON 数组"
        "Animation graph list requires permission level 2." -> "查看动画图列表需要 2 级权限"
        "Animation graph blueprint override must be a JSON object." -> "动画图蓝图覆盖内容必须是 JSON 对象"
        "Animation graph list requires a server level." -> "查看动画图列表需要服务器世界"
        "Blend spaces can only be saved on a main animation graph." -> "混合空间只能保存到主动画图"
        "Blueprint name is required." -> "蓝图名称不能为空"
        "Saved animation graph blend spaces." -> "混合空间已保存"
        "Animation graph save draft was lost before commit." -> "动画图保存草稿在提交前丢失"
        else -> localizeAnimationGraphChatFallback(trimmed)
    }
}

/**
 * The first keyword that matches wins, so specific phrases are checked before generic ones.
 * Example: "Graph parameter 'speed' not found for binding" hits the binding label, not the plain
 * "not found" label. With no keyword, the message is returned without a label.
 */
private fun localizeAnimationGraphChatFallback(message: String): String {
    val lower = message.lowercase()
    val label = when {
        lower.contains("transition rule references missing graph parameter") -> "转移条件引用了未注册参数"
        lower.contains("not found for binding") && lower.contains("graph parameter") -> "参数绑定找不到已注册参数"
        lower.contains("missing_parameter") -> "缺少动画图参数"
        lower.contains("validation failed") -> "动画图校验失败"
        lower.contains("registration failed") -> "动画图注册失败"
        lower.contains("reload failed") -> "动画图重载失败"
        lower.contains("failed to create animation blueprint") -> "动画蓝图创建失败"
        lower.contains("failed to copy animation graph") -> "动画图复制失败"
        lower.contains("could not be loaded") -> "蓝图存在但无法加载"
        lower.contains("already exists") -> "内容已存在"
        lower.contains("not compatible") -> "动画图与模型不兼容"
        lower.contains("not available") -> "所需功能不可用"
        lower.contains("not found") -> "未找到对应内容"
        lower.contains("is missing") || lower.contains("missing") -> "缺少必要内容"
        lower.contains("invalid") -> "字段无效"
        lower.contains("requires") -> "缺少必要条件"
        lower.contains("failed") -> "操作失败"
        lower.contains("error") -> "发生错误"
        else -> return message
    }
    // The label is prefixed with a full-width colon and the original English message is kept after
    // it.
    return "$label：$message"
}

/**
 * type is the issue type's string form; only "MISSING_PARAMETER" gets special wording, and every
 * other type is prefixed verbatim.
 */
private fun localizeGraphValidationDetail(type: String, message: String): String {
    val lower = message.lowercase()
    if (type == "MISSING_PARAMETER") {
        if (lower.contains("transition rule references missing graph parameter:")) {
            // Keeps the text after the last colon. Example: "...missing graph parameter: speed"
            // becomes "speed".
            return "转移条件引用了未注册参数：${message.substringAfterLast(':').trim()}"
        }
        // Unlike the lowercase check above, this pattern is case-sensitive and needs the parameter
        // name in single quotes.
        val parameter = Regex("""Graph parameter '([^']+)' not found for binding""")
            .find(message)
            ?.groupValues
            ?.getOrNull(1)
        if (parameter != null) {
            return "参数绑定找不到已注册参数：$parameter"
        }
        return "缺少动画图参数：$message"
    }
    return "$type：$message"
}

/**
 * The pattern is compiled on each call, and matchEntire requires the whole string to match. The
 * block runs only on a match.
 */
private inline fun match(value: String, pattern: String, block: (MatchResult) -> Unit) {
    val result = Regex(pattern).matchEntire(value)
    if (result != null) {
        block(result)
    }
}

/**
 * Players are marked bound even when they are not animatable. The model is then set to the given
 * index, or else the entity's current model, or else its default.
 */
private fun rebindClientEntity(entityId: Int, modelIndex: ModelIndex? = null) {
    val entity = Minecraft.getInstance().level?.getEntity(entityId) ?: return
    if (entity is Player) {
        PlayerAnimationGraphBindingService.markBound(entity)
    }
    val animatable = entity as? AnimationEntityAnimatable<*> ?: return
    val targetModelIndex = modelIndex
        ?: animatable.modelController.model?.index
        ?: animatable.defaultModelIndex
    animatable.modelController.setModel(targetModelIndex)
}

/**
 * Does nothing for a missing or non-animatable entity. Otherwise it calls onTeleport before
 * turning the parallel graph off.
 */
private fun disableClientEntityGraph(entityId: Int) {
    val animatable = Minecraft.getInstance().level?.getEntity(entityId) as? AnimationEntityAnimatable<*> ?: return
    animatable.animController.onTeleport()
    animatable.animController.disableParallelGraph()
}

/**
 * Uses the same current-then-default fallback as rebindClientEntity, but returns null when the
 * entity is absent or not animatable.
 */
private fun modelIndexForClientEntity(entityId: Int): ModelIndex? {
    val animatable = Minecraft.getInstance().level?.getEntity(entityId) as? AnimationEntityAnimatable<*> ?: return null
    return animatable.modelController.model?.index ?: animatable.defaultModelIndex
}

/**
 * Clamps negative differences to zero, and integer division truncates. Example: 1_999_999 ns gives
 * 1 ms.
 */
private fun elapsedMillisSince(startNanos: Long): Long = ((System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L)

internal fun writeText(buf: RegistryFriendlyByteBuf, value: String) {
    buf.writeUtf(value, MAX_TEXT_CHARS)
}

internal fun readText(buf: RegistryFriendlyByteBuf): String {
    return buf.readUtf(MAX_TEXT_CHARS)
}

/**
 * The extension compiles to a static writeText(buf, value), the same JVM signature as the
 * top-level function, so it needs a distinct JVM name.
 */
@JvmName("writeTextTo")
internal fun RegistryFriendlyByteBuf.writeText(value: String) = writeText(this, value)

/**
 * Renamed for the same reason: the receiver becomes the first parameter and would clash with
 * readText(buf).
 */
@JvmName("readTextFrom")
internal fun RegistryFriendlyByteBuf.readText(): String = readText(this)
