package cn.velvatec.animation

import cn.velvatec.Launched
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import com.google.gson.JsonArray
import com.mojang.authlib.GameProfile
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.server.ServerLifecycleHooks
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.util.UUID

/**
 * The animation file the animation tests play, published in a local pack of their own and read by the
 * console's pack reload (the tests' clips sit on the player model, in the file `clipwalk.animation.json`).
 */
object ClipTestPack {
    private val root by lazy { Files.createTempDirectory("clipanim_packs") }

    fun typedNotify(type: String, name: String, start: Float, duration: Float, fields: JsonObject = JsonObject()): String =
        "// typed_notify: " + JsonObject().apply {
            addProperty("version", 2)
            addProperty("type", type)
            addProperty("notifyName", name)
            addProperty("guid", UUID.nameUUIDFromBytes(name.toByteArray()).toString())
            addProperty("start", start)
            addProperty("duration", duration)
            add("fields", fields)
        }

    private fun clip(json: String) = JsonParser.parseString(json).asJsonObject

    private fun animationFile(): String {
        val animations = JsonObject()
        animations.add("sway", clip("""{"loop":true,"animation_length":2.0,"bones":{"body":{
            "rotation":{"0.0":[0,0,0],"1.0":[0,90,0]},"position":{"0.0":[0,0,0],"2.0":[16,32,0]}}}}"""))
        animations.add("once", clip("""{"animation_length":0.5,"bones":{"body":{"rotation":[0,0,0]}}}""").apply {
            add("timeline", JsonObject().apply { addProperty("0.22", typedNotify("ClipMark", "clip_hit", 0.22f, 0.05f)) })
        })
        animations.add("loop", clip("""{"loop":true,"animation_length":1.0,"bones":{"body":{"rotation":[0,0,0]}}}""").apply {
            add("timeline", JsonObject().apply { addProperty("0.97", typedNotify("ClipMark", "clip_lap", 0.97f, 0.05f)) })
        })
        animations.add("marked", clip("""{"loop":true,"animation_length":1.0,"bones":{"body":{"rotation":[0,0,0]}}}"""))
        val dash = """{"animation_length":1.0,"bones":{"rootMotion":{"position":{"0.0":[0,0,0],"1.0":[0,0,16]}}}}"""
        animations.add("dash", clip(dash))
        val fields = JsonObject().apply {
            addProperty("mode", "skew")
            addProperty("rootBoneName", "rootMotion")
            addProperty("warpTargetName", "clip_target")
            addProperty("warpRotation", false)
        }
        animations.add("warp", clip(dash).apply {
            add("timeline", JsonObject().apply { addProperty("0.0", typedNotify("MotionWarp", "clip_warp", 0f, 1f, fields)) })
        })
        // The same warp over a window that ends between two ticks (0.52 s).
        animations.add("warpcut", clip(dash).apply {
            add("timeline", JsonObject().apply { addProperty("0.0", typedNotify("MotionWarp", "clip_warpcut", 0f, 0.52f, fields)) })
        })
        return JsonObject().apply {
            addProperty("format_version", "1.8.0")
            add("animations", animations)
        }.toString()
    }

    /** The editor's sidecar: loop and timeline of `marked` come from it. */
    private fun metadataFile(): String = JsonObject().apply {
        add("animations", JsonObject().apply {
            add("marked", clip("""{"loop":"once","animation_length":1.0,"bones":{}}""").apply {
                add("timeline", JsonObject().apply { add("0.5", JsonArray().apply { add("clip first"); add("clip second") }) })
            })
        })
    }.toString()

    /** A player on the server's overworld (not added to it), whose model is the player model the clips sit on. */
    fun player(): ServerPlayer {
        Launched.commands
        val server = ServerLifecycleHooks.getCurrentServer()
        return ServerPlayer(server, server.overworld(), GameProfile(UUID.randomUUID(), "clipanim"), ClientInformation.createDefault())
    }

    /** Publishes the pack and reloads the packs from the console; returns the reload's result and output. */
    fun load(): Pair<Int, String> {
        // Started first, so the program's start never sees this test's config root.
        Launched.commands
        System.setProperty("dbe_npc.configRoot", root.toString())
        try {
            val storage = LocalPackStorage("clip_anim")
            storage.ensurePack()
            val ref = LocalStorageRef(LocalStorageBoard.RESOURCE, "minecraft/entity/player", "clipwalk.animation.json")
            val meta = ref.copy(slot = "clipwalk.animation.json.meta")
            check(storage.writeDraft(ref, animationFile()).ok)
            check(storage.writeDraft(meta, metadataFile()).ok)
            check(storage.commitDraft(ref).ok)
            return Launched.console("/spark package reload")
        } finally {
            System.clearProperty("dbe_npc.configRoot")
        }
    }
}
