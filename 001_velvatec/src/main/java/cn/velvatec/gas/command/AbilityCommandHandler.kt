package cn.velvatec.gas.command

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilitySystemComponent
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tools.command.BaseCommand
import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.ResourceLocationArgument
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * `spark ability give|activate|cancel|clear <target> <ability>` gives the target an ability type,
 * tries to activate, cancels or takes away the one it holds; `spark ability list <target>` lists
 * the abilities it holds, active ones marked with "*".
 */
class AbilityCommandHandler : BaseCommand("ability", 2) {
    override fun putExecution(context: CommandBuildContext) {
        builder.then(withAbility("give", ::give))
            .then(withAbility("activate", ::activate))
            .then(withAbility("cancel", ::cancel))
            .then(withAbility("clear", ::clear))
            .then(Commands.literal("list").then(Commands.argument("target", EntityArgument.entity()).executes(::list)))
    }

    private fun withAbility(
        name: String,
        action: (AbilitySystemComponent, ResourceLocation) -> Boolean,
    ): ArgumentBuilder<CommandSourceStack, *> =
        Commands.literal(name).then(
            Commands.argument("target", EntityArgument.entity()).then(
                Commands.argument("ability", ResourceLocationArgument.id())
                    .suggests { _, suggestions ->
                        AbilityTypeManager.getAllAbilityTypes().keys.forEach { suggestions.suggest(it.toString()) }
                        suggestions.buildFuture()
                    }
                    .executes { context ->
                        val target = EntityArgument.getEntity(context, "target")
                        val ability = ResourceLocationArgument.getId(context, "ability")
                        val done = action(target.abilitySystemComponent, ability)
                        val reply = Component.literal("${target.name.string}: $name $ability ${if (done) "ok" else "failed"}")
                        if (done) context.source.sendSuccess({ reply }, false) else context.source.sendFailure(reply)
                        if (done) 1 else 0
                    }
            )
        )

    // An ability type is given once; giving one the target already holds fails.
    private fun give(asc: AbilitySystemComponent, ability: ResourceLocation): Boolean {
        val type = AbilityTypeManager.getAbilityType(ability) ?: return false
        if (asc.findSpecFromLocation(ability) != null) return false
        asc.giveAbility(AbilitySpec(type))
        return true
    }

    private fun activate(asc: AbilitySystemComponent, ability: ResourceLocation): Boolean {
        val spec = asc.findSpecFromLocation(ability) ?: return false
        return asc.tryActivateAbility(spec.handle, ActivationContext.Empty)
    }

    private fun cancel(asc: AbilitySystemComponent, ability: ResourceLocation): Boolean {
        val spec = asc.findSpecFromLocation(ability)?.takeIf { it.isActive } ?: return false
        asc.cancelAbility(spec.handle)
        return true
    }

    private fun clear(asc: AbilitySystemComponent, ability: ResourceLocation): Boolean {
        val spec = asc.findSpecFromLocation(ability) ?: return false
        asc.clearAbility(spec.handle)
        return true
    }

    private fun list(context: CommandContext<CommandSourceStack>): Int {
        val target = EntityArgument.getEntity(context, "target")
        val specs = target.abilitySystemComponent.getAllAbilitySpecs().values
        val text = specs.mapNotNull { spec ->
            AbilityTypeManager.getKey(spec.abilityType)?.let { key -> if (spec.isActive) "$key*" else key.toString() }
        }.sorted().joinToString(", ").ifEmpty { "-" }
        context.source.sendSuccess({ Component.literal("${target.name.string}: $text") }, false)
        return specs.size
    }
}
