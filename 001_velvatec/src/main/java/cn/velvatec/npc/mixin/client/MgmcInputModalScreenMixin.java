/*
 * Rewrites the exit-condition dropdown of InputModalScreen so players see translated labels while
 * callers still receive the English ids. A hook at the constructor's return checks whether the
 * options array is exactly the six exit-condition ids. If it is, the hook builds translated
 * labels, maps the initial value to its label, wraps onConfirm so the chosen label is mapped back
 * to its id, and then swaps options and initialValue. Both static lookups rely on the id array and
 * the label array sharing indexes.
 */
package cn.velvatec.npc.mixin.client;

import java.util.Arrays;
import java.util.function.Consumer;

import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen;
import ltd.opens.mg.mc.client.gui.screens.InputModalScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 汉化 InputModalScreen 的退出条件选择下拉
 * <p>
 * 在 InputModalScreen 构造器返回时，把它内部的 options 和 initialValue 替换成翻译后的文字，并包装
 * onConfirm —— 用户选完选项后回写时反向映射回英文 id，再交给原回调处理。
 * <p>
 * 只有 options 与退出条件的取值完全一致时才会替换，不影响其他输入弹窗。
 */
@Mixin(value = InputModalScreen.class, remap = false)
public abstract class MgmcInputModalScreenMixin {

    /**
     * 退出条件的英文 id，与下方的翻译键按下标一一对应。
     */
    @Unique
    private static final String[] DBE_NPC_ACTION_NOTIFY_EXIT_VALUES = new String[] {
            "any", "natural", "interrupt", "stop", "seek", "loop_boundary"
    };

    /**
     * Must keep the same length and order as the id array; both lookups pair entries by index, so
     * reordering one array alone would swap labels and ids.
     */
    @Unique
    private static final String[] DBE_NPC_ACTION_NOTIFY_EXIT_LABEL_KEYS = new String[] {
            "node.npc.action_notify.exit_condition.any",
            "node.npc.action_notify.exit_condition.natural",
            "node.npc.action_notify.exit_condition.interrupt",
            "node.npc.action_notify.exit_condition.stop",
            "node.npc.action_notify.exit_condition.seek",
            "node.npc.action_notify.exit_condition.loop_boundary"
    };

    @Shadow(remap = false) @Final private Screen parent;
    /**
     * Mutable lets the constructor hook reassign these final fields after the original constructor
     * has already set them.
     */
    @Shadow(remap = false) @Final @Mutable private String initialValue;
    @Shadow(remap = false) @Final @Mutable private Consumer<String> onConfirm;
    @Shadow(remap = false) @Final @Mutable private String[] options;

    @Inject(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Ljava/lang/String;Ljava/lang/String;Z[Ljava/lang/String;Lltd/opens/mg/mc/client/gui/screens/InputModalScreen$Mode;Ljava/util/function/Consumer;)V",
            at = @At("RETURN"), remap = false)
    private void dbeNpc$localizeActionNotifyExitConditions(
            Screen parent,
            String title,
            String initialValue,
            boolean numeric,
            String[] options,
            InputModalScreen.Mode mode,
            Consumer<String> onConfirm,
            CallbackInfo ci) {

        // 只匹配我们关心的退出条件 options 字典，防止误伤 MG 自己的下拉
        if (!Arrays.equals(this.options, DBE_NPC_ACTION_NOTIFY_EXIT_VALUES)) {
            // Arrays.equals needs the same length, order and contents, so a dialog offering only
            // some of the ids, or the same ids in another order, stays untouched.
            return;
        }

        // 替换成翻译后的文字显示给玩家
        String[] zhOptions = Arrays.stream(DBE_NPC_ACTION_NOTIFY_EXIT_LABEL_KEYS)
                .map(key -> Component.translatable(key).getString())
                .toArray(String[]::new);

        // 把当前选中的英文值映射为翻译后的选项供下拉框显示；找不到时保持原样
        String zhInitialValue = dbeNpc$exitConditionLabel(this.initialValue, zhOptions);

        // 包装 onConfirm：从翻译后的展示反查回英文值，再调用原回调
        Consumer<String> originalOnConfirm = this.onConfirm;
        // The original consumer is captured in a local first; reading this.onConfirm inside the
        // lambda would call the wrapper itself once the field is replaced.
        this.onConfirm = selectedZh -> originalOnConfirm.accept(
                dbeNpc$exitConditionValue(selectedZh, zhOptions));

        // The fields are swapped last because the label lookup above still needed the original
        // English initialValue.
        this.options = zhOptions;
        this.initialValue = zhInitialValue;
    }

    /**
     * 从英文 id 转为翻译后的展示，找不到时返回原值。
     */
    @Unique
    private static String dbeNpc$exitConditionLabel(String value, String[] labels) {
        for (int index = 0; index < DBE_NPC_ACTION_NOTIFY_EXIT_VALUES.length; index++) {
            if (DBE_NPC_ACTION_NOTIFY_EXIT_VALUES[index].equals(value)) {
                // Example: value "stop" sits at index 3, so the label built from the fourth
                // translation key is returned.
                return labels[index];
            }
        }
        return value;
    }

    /**
     * 从翻译后的展示反查回英文值，找不到时返回原值。
     */
    @Unique
    private static String dbeNpc$exitConditionValue(String label, String[] labels) {
        // Scans the translated labels, not the ids; if two labels were identical, the first index
        // would win.
        for (int index = 0; index < labels.length; index++) {
            if (labels[index].equals(label)) {
                return DBE_NPC_ACTION_NOTIFY_EXIT_VALUES[index];
            }
        }
        // Free text or an unknown label reaches the original callback unchanged.
        return label;
    }

    /**
     * parent 为蓝图界面时，在绘制背景前先渲染蓝图，使其显示在弹窗后方；其他 parent 不做处理。
     */
    @Inject(method = "renderBackground", at = @At("HEAD"))
    private void dbeNpc$renderBlueprintParentBehindModal(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (this.parent instanceof BlueprintScreen) {
            this.parent.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
}
