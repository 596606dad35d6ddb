/*
 * Checks that a mapping file written without schema_version decodes with defaults, is trimmed and
 * normalized, and survives an encode and decode round trip. It also checks that an unknown
 * version, device name or wrongly typed field makes decoding fail instead of throwing.
 */
package cn.velvatec.input_mapping

import cn.velvatec.input_mapping.asset.EventInputCondition
import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputMappingCodec
import cn.velvatec.input_mapping.asset.InputTriggerType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InputMappingCodecTest {
    @Test
    fun legacyFilesDecodeWithDefaultsAndUnknownVersionsOrNamesAreRefused() {
        val asset = InputMappingCodec.decode(
            """{"bindings":[{"id":" jump ","enabled":true,"device":"MOUSE_WHEEL","trigger":" Press ",
                 "output_tag":" Input.Jump "}],
               "events":[{"id":"hurt","event":"hurt","output_tag":"Event.Hurt","conditions":{"source":"fall"}}]}"""
        ).getOrThrow()
        // A file with no version field decodes as schema 4.
        assertEquals(4, asset.schemaVersion)
        val binding = asset.bindings.single()
        // Ids, triggers and output tags are trimmed; the trigger " Press " also matches PRESS
        // without regard to case.
        assertEquals("jump", binding.id)
        assertEquals(InputDeviceType.MOUSE_WHEEL, binding.device)
        // A mouse-wheel binding with no key code gets 1.
        assertEquals(1, binding.keyCode)
        assertEquals(InputTriggerType.PRESS, binding.trigger)
        assertEquals("Input.Jump", binding.outputTag)
        // The conditions object {"source":"fall"} becomes a list of field/value conditions.
        val condition = asset.events.single().conditions.single()
        assertEquals(EventInputCondition(field = "source", value = "fall"), condition)
        // Encoding and decoding again must give an equal asset.
        assertEquals(asset, InputMappingCodec.decode(InputMappingCodec.encode(asset)).getOrThrow())

        // Version 5 is newer than any known version, so decoding fails.
        assertTrue(InputMappingCodec.decode("""{"schema_version":5}""").isFailure)
        assertTrue(InputMappingCodec.decode("""{"bindings":[{"device":"joystick"}]}""").isFailure)
        // events must be an array, conditions an object and key_code a number; each wrong type
        // fails.
        assertTrue(InputMappingCodec.decode("""{"events":{}}""").isFailure)
        assertTrue(InputMappingCodec.decode("""{"events":[{"conditions":3}]}""").isFailure)
        assertTrue(InputMappingCodec.decode("""{"bindings":[{"key_code":"space"}]}""").isFailure)
    }
}
