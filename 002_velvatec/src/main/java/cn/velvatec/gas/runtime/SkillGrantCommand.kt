/*
 * Registers an operator-only command whose grant and remove subcommands apply or withdraw a whole
 * skill group for the calling player, recorded under the "command" source. Suggestions are the
 * distinct group prefixes of the keys in SkillRuntime.assets. Execution rejects any argument not
 * ending in "/", resolves the group to skill keys through SkillGrants.targets, applies them with
 * SkillGrants.change, and replies with the number of skills affected.
 */
package cn.velvatec.gas.runtime

import com.mojang.brigadier.arguments.StringArgumentType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.RegisterCommandsEvent

object SkillGrantCommand {
  @SubscribeEvent
  fun register(event: RegisterCommandsEvent) {
    val root = Commands
      .literal("dbe_skill")
      .requires { it.hasPermission(2) }
    // Both subcommands are built the same way, and the operation string decides grant versus
    // remove and is echoed in the reply.
    listOf("grant", "remove").forEach { operation ->
      root.then(
        Commands
          .literal(operation)
          .then(
            Commands
              .argument("skill_or_group", StringArgumentType.greedyString())
              .suggests { _, builder ->
                // Suggest only whole skill groups ("pack/group/"), never single skills
                SkillRuntime
                  .assets
                  .keys
                  .mapNotNull { key ->
                    key.substringBeforeLast('/').takeIf { it.contains('/') }?.let { "$it/" }
                  }
                  .distinct()
                  .forEach(builder::suggest)
                builder.buildFuture()
              }
              .executes { context ->
                val player = context.source.playerOrException
                val key = StringArgumentType.getString(context, "skill_or_group")
                runCatching {
                  // "pack/group/" passes, while "pack/group/skill" fails here, so the failure
                  // branch sends the message and the command returns 0.
                  if (!key.endsWith("/")) {
                    throw IllegalArgumentException("授予与移除必须选择整个技能组")
                  }
                  val pack = key.substringBefore('/')
                  // For "pack/group/" this gives pack "pack" and remainder "group/", and for
                  // "pack/" the remainder is empty.
                  val targets = SkillGrants.targets(pack, key.substringAfter('/', ""))
                  SkillGrants.change(player, targets, "command", operation == "grant")
                  targets.size
                }.fold(
                  { count ->
                    context.source.sendSuccess({ Component.literal("$operation：$count 项技能；来源 command") }, false)
                    // The number of targeted skills becomes the command's result, so callers can
                    // tell success from the failure result of 0.
                    count
                  },
                  { error ->
                    context.source.sendFailure(Component.literal(error.message ?: "操作失败"))
                    0
                  }
                )
              }
          )
      )
    }
    // Registration happens once, after both subcommands are attached.
    event.dispatcher.register(root)
  }
}
