/*
 * Turns raw client keyboard, mouse-button and wheel events into calls on an
 * InputMappingTriggerEngine, but only while a player and level exist and no screen is open. The
 * engine reads the current mapping asset from InputMappingRuntime and reports mapped-tag changes
 * back to it through callbacks. Mapped results return through the subscription made in register
 * and reach onMappedInput. That method may route the input locally for prediction, then always
 * sends it to the server. Client ticks drive the engine's timing and InputMappingRuntime's
 * tag-combination checks with a shared nanoTime clock.
 */
package cn.velvatec.input_mapping.client

import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.runtime.sync.C2SActionMappedInputPayload
import cn.velvatec.action.trigger.input.ActionInputPredictionMode
import cn.velvatec.action.trigger.input.ActionInputPredictionRuntime
import cn.velvatec.action.trigger.input.ActionInputRouter
import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.runtime.InputMappingDiagnostic
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.input_mapping.runtime.InputMappingTriggerEngine
import cn.velvatec.input_mapping.runtime.MappedInputResult
import cn.velvatec.input_mapping.runtime.PhysicalInput
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW

@OnlyIn(Dist.CLIENT)
object InputMappingClientBridge {
    private val logger = LogUtils.getLogger()
    /**
     * Handle returned by InputMappingRuntime.subscribe. A non-null value means onMappedInput is
     * already subscribed, so calling register again does not add a second subscription.
     */
    private var mappedInputSubscription: AutoCloseable? = null
    /**
     * The trace callback is chosen once, when this object is initialised. If action tracing or
     * debug logging is off at that moment, the engine gets null and emits no trigger_evaluate logs
     * even if logging is enabled later.
     */
    private val engine = InputMappingTriggerEngine(
        assetSource = InputMappingRuntime::currentAsset,
        traced = InputMappingRuntime::handle,
        trace = if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isDebugEnabled) {
            ::logEngineDiagnostic
        } else {
            null
        },
        onMappedTagActivated = InputMappingRuntime::activateMappedTag,
        onMappedTagDeactivated = InputMappingRuntime::deactivateMappedTag,
        onMappedTagStateCleared = InputMappingRuntime::clearMappedTagState,
    )

    fun register(modEventBus: IEventBus) {
        if (mappedInputSubscription == null) {
            mappedInputSubscription = InputMappingRuntime.subscribe(::onMappedInput)
        }
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        // When gameplay input is refused, the engine is cleared instead of being given the event.
        if (!acceptGameplayInput()) {
            engine.clear()
            return
        }
        val input = PhysicalInput(InputDeviceType.KEYBOARD, event.key)
        // Keyboard events carry GLFW modifier bits, so they are decoded here. The mouse handlers
        // read the live modifier state from Screen instead.
        val modifiers = fromGlfw(event.modifiers)
        val now = System.nanoTime()
        logPhysicalInput(input, glfwActionName(event.action), modifiers, now)
        // Only press and release reach the engine. GLFW_REPEAT is logged as "repeat" but otherwise
        // ignored, so a held key gives one press.
        when (event.action) {
            GLFW.GLFW_PRESS -> engine.press(input, modifiers, now)
            GLFW.GLFW_RELEASE -> engine.release(input, modifiers, now)
        }
    }

    @SubscribeEvent
    fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        if (!acceptGameplayInput()) {
            engine.clear()
            return
        }
        val input = PhysicalInput(InputDeviceType.MOUSE_BUTTON, event.button)
        val modifiers = currentModifiers()
        val now = System.nanoTime()
        logPhysicalInput(input, glfwActionName(event.action), modifiers, now)
        when (event.action) {
            GLFW.GLFW_PRESS -> engine.press(input, modifiers, now)
            GLFW.GLFW_RELEASE -> engine.release(input, modifiers, now)
        }
    }

    @SubscribeEvent
    fun onMouseScroll(event: InputEvent.MouseScrollingEvent) {
        // A zero vertical delta, such as a purely horizontal scroll, is dropped before the
        // gameplay check.
        if (event.scrollDeltaY == 0.0) {
            return
        }
        // Unlike the key and button handlers, a refused scroll leaves engine state alone.
        if (!acceptGameplayInput()) {
            return
        }
        // Only the sign is kept: a delta of -2.5 becomes -1 and 0.3 becomes 1. For logging, the
        // direction also serves as the keyCode of the MOUSE_WHEEL input.
        val direction = if (event.scrollDeltaY < 0.0) -1 else 1
        val modifiers = currentModifiers()
        val now = System.nanoTime()
        logPhysicalInput(PhysicalInput(InputDeviceType.MOUSE_WHEEL, direction), "wheel", modifiers, now)
        engine.wheel(direction, modifiers, now)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        // The engine and the combination check get the same timestamp. When input is refused, the
        // engine is cleared and the combination tick is skipped.
        if (acceptGameplayInput()) {
            val now = System.nanoTime()
            engine.tick(now)
            InputMappingRuntime.tickMappedTagCombinations(now)
        } else {
            engine.clear()
        }
    }

    private fun acceptGameplayInput(): Boolean {
        val minecraft = Minecraft.getInstance()
        // All three must hold: a player, a loaded level and no open screen, including menus and
        // chat.
        return minecraft.player != null && minecraft.level != null && minecraft.screen == null
    }

    /**
     * Uses GLFW modifier bits, for example 3 (SHIFT 1 | CONTROL 2) gives control=true, shift=true,
     * alt=false. Other bits such as SUPER are ignored.
     */
    private fun fromGlfw(modifiers: Int): InputModifiers {
        return InputModifiers(
            control = modifiers and GLFW.GLFW_MOD_CONTROL != 0,
            shift = modifiers and GLFW.GLFW_MOD_SHIFT != 0,
            alt = modifiers and GLFW.GLFW_MOD_ALT != 0,
        )
    }

    private fun currentModifiers(): InputModifiers {
        return InputModifiers(
            control = Screen.hasControlDown(),
            shift = Screen.hasShiftDown(),
            alt = Screen.hasAltDown(),
        )
    }

    private fun logPhysicalInput(
        input: PhysicalInput,
        action: String,
        modifiers: InputModifiers,
        timeNanos: Long,
    ) {
        // Returns early so no debug call is made unless action tracing and debug logging are both
        // on.
        if (!DbeRuntimeDiagnostics.actionTraceEnabled() || !logger.isDebugEnabled) {
            return
        }
        logger.debug(
            "[ActionInputTrace] stage=physical_input device={} key={} action={} modifiers={} source_time_nanos={}",
            input.device,
            input.keyCode,
            action,
            modifiers,
            timeNanos,
        )
    }

    private fun glfwActionName(action: Int): String {
        return when (action) {
            GLFW.GLFW_PRESS -> "press"
            GLFW.GLFW_RELEASE -> "release"
            GLFW.GLFW_REPEAT -> "repeat"
            else -> "unknown:$action"
        }
    }

    private fun logEngineDiagnostic(diagnostic: InputMappingDiagnostic) {
        logger.debug(
            "[ActionInputTrace] stage=trigger_evaluate event={} device={} key={} modifiers={} available={} emitted={} decision={} elapsed_ms={}",
            diagnostic.event,
            diagnostic.input.device,
            diagnostic.input.keyCode,
            diagnostic.modifiers,
            diagnostic.availableTriggers.joinToString(","),
            diagnostic.emittedTriggers.joinToString(","),
            diagnostic.decision,
            diagnostic.elapsedMillis ?: -1L,
        )
    }

    private fun onMappedInput(result: MappedInputResult) {
        // The random UUID keeps request ids distinct even when a sequence number repeats. The same
        // id is recorded for prediction and sent to the server, which links the two.
        val requestIdentity = ActionSlotPlaybackRequestIdentity(
            requestId = "input-route:client:${result.sequence}:${UUID.randomUUID()}",
            sequence = result.sequence,
        )
        val player = Minecraft.getInstance().player
        // With no player there is no advice, so no local routing happens, and the log shows
        // PLAYER_UNAVAILABLE.
        val predictionAdvice = player?.let { ActionInputRouter.predictionAdvice(it, result.outputTag) }
        // Route locally only when prediction is advised; the server always receives the input.
        val localRouting = player
            ?.takeIf { predictionAdvice?.mode == ActionInputPredictionMode.PREDICT }
            ?.let { sourcePlayer ->
                ActionInputRouter.handle(
                    owner = sourcePlayer,
                    inputTag = result.outputTag,
                    clientSequence = result.sequence,
                    gameTick = sourcePlayer.level().gameTime,
                    requestIdentity = requestIdentity,
                )
            }
        // A prediction is recorded only when local routing actually ran.
        localRouting?.let { routing ->
            player?.let { sourcePlayer ->
                ActionInputPredictionRuntime.record(sourcePlayer, requestIdentity.requestId, routing)
            }
        }
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[ActionInputTrace] stage=client_prediction_gate client_sequence={} binding={} trigger={} input={} request={} decision={} reason={} local_route={} source_time_nanos={}",
                result.sequence,
                result.bindingId,
                result.trigger,
                result.outputTag,
                requestIdentity.requestId,
                predictionAdvice?.mode ?: "PLAYER_UNAVAILABLE",
                predictionAdvice?.reason ?: "player_unavailable",
                localRouting?.decision ?: "not_routed_locally",
                result.timeNanos,
            )
        }
        // Sent whatever the prediction decision was, so the server sees every mapped input.
        PacketDistributor.sendToServer(
            C2SActionMappedInputPayload(
                inputTag = result.outputTag,
                clientSequence = result.sequence,
                requestId = requestIdentity.requestId,
            )
        )
    }
}
