/*
 * Forwards client keyboard and mouse-button events to the server as state-tree input payloads.
 * Each input handler turns the GLFW action into a phase name and the key or button code into a
 * readable name. If either mapping gives null, the event is dropped; otherwise the handler passes
 * the phase, a device label and the name to send. send transmits only while a player and level
 * exist and no screen is open, so typing in chat or menus never reaches the server. register must
 * run once for the handlers to receive anything from the NeoForge game bus.
 */
package cn.velvatec.npc.client.input

import cn.velvatec.npc.network.state_tree.C2SStateTreeInputKeyPayload
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor

@OnlyIn(Dist.CLIENT)
object PlayerStateTreeInputClientBridge {
    /**
     * Subscribes the object itself to the NeoForge game event bus, which is where both input
     * events are posted.
     */
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        // Actions other than press, release and repeat stop here, as do keys with no name, such as
        // GLFW's -1 for unknown keys.
        val phase = phaseName(event.action) ?: return
        val key = keyboardKeyName(event.key) ?: return
        send(phase, "Keyboard", key)
    }

    @SubscribeEvent
    fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        val phase = phaseName(event.action) ?: return
        val key = mouseButtonName(event.button) ?: return
        send(phase, "Mouse", key)
    }

    private fun send(phase: String, device: String, key: String) {
        val minecraft = Minecraft.getInstance()
        // A non-null screen means a GUI such as chat or an inventory has focus, so skipping here
        // keeps keystrokes typed there out of the payload stream.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return
        }
        PacketDistributor.sendToServer(
            C2SStateTreeInputKeyPayload(
                phase,
                device,
                key,
                if (phase == "repeat") 1 else 0,
            ),
        )
    }

    // GLFW action codes
    private fun phaseName(action: Int): String? = when (action) {
        // Any action code other than these three returns null, so the caller ignores the event.
        1 -> "press"
        0 -> "release"
        2 -> "repeat"
        else -> null
    }

    // GLFW mouse button codes
    private fun mouseButtonName(button: Int): String? = when {
        // Only buttons 0 to 2 get names; any other non-negative code becomes Button plus the code
        // plus one, so button 3 gives Button4 and button 9 gives Button10. Negative codes give
        // null.
        button == 0 -> "Left"
        button == 1 -> "Right"
        button == 2 -> "Middle"
        button in 3..7 -> "Button${button + 1}"
        button >= 0 -> "Button${button + 1}"
        else -> null
    }

    // GLFW key codes
    private fun keyboardKeyName(key: Int): String? = when (key) {
        // Codes not listed fall through to the else branch. -1 and other non-positive codes give
        // null, and any other positive code is sent as Key plus the number, so 162 becomes Key162.
        32 -> "SpaceBar"
        39 -> "Apostrophe"
        44 -> "Comma"
        45 -> "Minus"
        46 -> "Period"
        47 -> "Slash"
        48 -> "0"
        49 -> "1"
        50 -> "2"
        51 -> "3"
        52 -> "4"
        53 -> "5"
        54 -> "6"
        55 -> "7"
        56 -> "8"
        57 -> "9"
        59 -> "Semicolon"
        61 -> "Equal"
        65 -> "A"
        66 -> "B"
        67 -> "C"
        68 -> "D"
        69 -> "E"
        70 -> "F"
        71 -> "G"
        72 -> "H"
        73 -> "I"
        74 -> "J"
        75 -> "K"
        76 -> "L"
        77 -> "M"
        78 -> "N"
        79 -> "O"
        80 -> "P"
        81 -> "Q"
        82 -> "R"
        83 -> "S"
        84 -> "T"
        85 -> "U"
        86 -> "V"
        87 -> "W"
        88 -> "X"
        89 -> "Y"
        90 -> "Z"
        91 -> "LeftBracket"
        92 -> "Backslash"
        93 -> "RightBracket"
        96 -> "GraveAccent"
        256 -> "Escape"
        257 -> "Enter"
        258 -> "Tab"
        259 -> "Backspace"
        260 -> "Insert"
        261 -> "Delete"
        262 -> "Right"
        263 -> "Left"
        264 -> "Down"
        265 -> "Up"
        266 -> "PageUp"
        267 -> "PageDown"
        268 -> "Home"
        269 -> "End"
        280 -> "CapsLock"
        281 -> "ScrollLock"
        282 -> "NumLock"
        283 -> "PrintScreen"
        284 -> "Pause"
        290 -> "F1"
        291 -> "F2"
        292 -> "F3"
        293 -> "F4"
        294 -> "F5"
        295 -> "F6"
        296 -> "F7"
        297 -> "F8"
        298 -> "F9"
        299 -> "F10"
        300 -> "F11"
        301 -> "F12"
        302 -> "F13"
        303 -> "F14"
        304 -> "F15"
        305 -> "F16"
        306 -> "F17"
        307 -> "F18"
        308 -> "F19"
        309 -> "F20"
        310 -> "F21"
        311 -> "F22"
        312 -> "F23"
        313 -> "F24"
        314 -> "F25"
        320 -> "Numpad0"
        321 -> "Numpad1"
        322 -> "Numpad2"
        323 -> "Numpad3"
        324 -> "Numpad4"
        325 -> "Numpad5"
        326 -> "Numpad6"
        327 -> "Numpad7"
        328 -> "Numpad8"
        329 -> "Numpad9"
        330 -> "NumpadDecimal"
        331 -> "NumpadDivide"
        332 -> "NumpadMultiply"
        333 -> "NumpadSubtract"
        334 -> "NumpadAdd"
        335 -> "NumpadEnter"
        336 -> "NumpadEqual"
        340 -> "LeftShift"
        341 -> "LeftControl"
        342 -> "LeftAlt"
        343 -> "LeftSuper"
        344 -> "RightShift"
        345 -> "RightControl"
        346 -> "RightAlt"
        347 -> "RightSuper"
        348 -> "Menu"
        -1 -> null
        else -> if (key > 0) "Key$key" else null
    }
}
