/*
 * Decides what happens when the user asks to edit a blueprint node's input port: open a choice
 * popup, replace the screen with a full editor, or only show a notice explaining why the value
 * can't be edited. `open` tests each popup or editor's `shouldHandle` in a fixed order, and the
 * first one that accepts the node and port decides the outcome. Most editors refuse when the port,
 * or a port that feeds its choice list, is wired to another node, because the value then comes
 * from that connection. `localizeActionNotifyExitConditions` is separate: it swaps wire values for
 * translated labels in a choice list and maps the user's pick back.
 */
package cn.velvatec.ui.blueprint.mgmc;

import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.action.ActionChoicePopup;
import cn.velvatec.ui.action.ActionHitStopTargetChoicePopup;
import cn.velvatec.ui.action.ActionRouteEventChoicePopup;
import cn.velvatec.ui.action.ActionSectionChoicePopup;
import cn.velvatec.ui.skill_editor.SkillChoicePopup;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MgmcNodeInputEditors {
    private MgmcNodeInputEditors() {
    }

    /**
     * Panel options hold wire values; the panel shows localized labels and the
     * confirmed label maps back to the wire option.
     */
    public record LocalizedOptions(String initialValue, String[] options, Consumer<String> onConfirm) {
    }

    /**
     * Wire values for the action-notify exit condition. The incoming options must equal this array
     * in both content and order, or no localization happens.
     */
    private static final String[] ACTION_NOTIFY_EXIT_VALUES =
            {"any", "natural", "interrupt", "stop", "seek", "loop_boundary"};

    /**
     * Returns null when the options are not this exit-condition list, so the caller keeps the raw
     * list. Otherwise each label is translated from key
     * `node.npc.action_notify.exit_condition.<value>`. The initial selection is mapped from wire
     * value to label, and the confirmed label is mapped back before `confirmedSelection` receives
     * it. For example, a selected "stop" becomes `labels[3]`, and confirming `labels[3]` passes
     * "stop" on.
     */
    public static LocalizedOptions localizeActionNotifyExitConditions(
            String[] options,
            String selected,
            Consumer<String> confirmedSelection) {
        // `Arrays.equals` returns false for a null `options` array, so null also yields null here.
        if (!Arrays.equals(options, ACTION_NOTIFY_EXIT_VALUES)) {
            return null;
        }
        String[] labels = Arrays.stream(ACTION_NOTIFY_EXIT_VALUES)
                .map(value -> Component.translatable(
                        "node.npc.action_notify.exit_condition." + value
                ).getString())
                .toArray(String[]::new);
        return new LocalizedOptions(
                mapOption(selected, ACTION_NOTIFY_EXIT_VALUES, labels),
                labels,
                label -> confirmedSelection.accept(
                        mapOption(label, labels, ACTION_NOTIFY_EXIT_VALUES))
        );
    }

    /**
     * Linear search for the first exact match in `from`, returning the element at the same index
     * in `to`. A value that appears nowhere, including null, is returned unchanged. If two
     * translations are identical, the first wire value wins. `to` must be at least as long as
     * `from`.
     */
    private static String mapOption(String value, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(value)) {
                return to[i];
            }
        }
        return value;
    }

    /**
     * Returns true whenever the request was consumed, whether a popup opened, the screen changed
     * or only a notice was shown. Returns false only when no editor claims this node and port.
     * Order matters because the first matching `shouldHandle` wins and no later check runs.
     */
    public static boolean open(
            String id,
            BlueprintState state,
            GuiNode node,
            GuiNode.NodePort port,
            BlueprintScreen blueprintScreen,
            boolean isInsideSubGraph,
            Predicate<String> isPortConnected) {
        // The layer-mixer condition popup comes before the subgraph guard, so it works inside
        // subgraphs, and it has no connection check.
        if (LayerMixerConditionChoicePopup.shouldHandle(node, port)) {
            LayerMixerConditionChoicePopup.open(id, state, node, port.id);
            return true;
        }
        // Inside a subgraph, every editor below is blocked. Returning true still tells the caller
        // the click was handled.
        if (isInsideSubGraph) {
            state.showNotification(DbeUiI18n.text("screen.dbe_npc.animation_graph.node_notice.edit_subgraph_inside"));
            return true;
        }
        if (ActionHitStopTargetChoicePopup.shouldHandle(node, port)) {
            // This checks the fixed port `hit_stop_target`, not `port.id`, whichever port was
            // clicked.
            if (isPortConnected.test("hit_stop_target")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.hit_stop_connected"));
                return true;
            }
            ActionHitStopTargetChoicePopup.open(id, state, node);
            return true;
        }
        if (SkillChoicePopup.shouldHandle(node, port)) {
            // Skill choice is refused if the clicked port or the `pack_id` port is wired, since
            // the pack decides which skills exist.
            if (isPortConnected.test(port.id) || isPortConnected.test("pack_id")) {
                state.showNotification(Component.translatable("node.skill.connected").getString());
                return true;
            }
            SkillChoicePopup.open(id, state, node);
            return true;
        }
        if (ActionChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test(port.id)) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.action_connected"));
                return true;
            }
            // Both camelCase and snake_case pack port names are checked, so either node layout
            // blocks the popup.
            if (isPortConnected.test("packId") || isPortConnected.test("pack_id")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.pack_connected"));
                return true;
            }
            ActionChoicePopup.open(id, state, node, port.id);
            return true;
        }
        if (StateTreeTargetStatePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("target_state_id")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.target_state_connected"));
                return true;
            }
            StateTreeTargetStatePopup.open(id, state, node);
            return true;
        }
        if (StateTreeVariableNamePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("name")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.variable_connected"));
                return true;
            }
            StateTreeVariableNamePopup.open(id, state, node);
            return true;
        }
        if (DirectDamageTypePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("damage_type")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.damage_type_connected"));
                return true;
            }
            DirectDamageTypePopup.open(id, state, node);
            return true;
        }
        if (ActionRouteEventChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("event_name")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.event_connected"));
                return true;
            }
            ActionRouteEventChoicePopup.open(id, state, node);
            return true;
        }
        if (ActionSectionChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test(port.id)) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.section_connected"));
                return true;
            }
            // If the action or its pack comes from a connection, the section list can't be known
            // while editing, so the dynamic-section notice is shown instead.
            if (isPortConnected.test("actionId") || isPortConnected.test("action_id")
                    || isPortConnected.test("packId") || isPortConnected.test("pack_id")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.section_dynamic"));
                return true;
            }
            ActionSectionChoicePopup.open(id, state, node, port.id);
            return true;
        }
        if (SoundEventChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("sound_id")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.sound_connected"));
                return true;
            }
            SoundEventChoicePopup.open(id, state, node);
            return true;
        }
        if (CollisionParticleStyleChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("particle_style")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.particle_connected"));
                return true;
            }
            CollisionParticleStyleChoicePopup.open(id, state, node);
            return true;
        }
        if (PlayerFacingModePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("mode")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.facing_mode_connected"));
                return true;
            }
            PlayerFacingModePopup.open(id, state, node);
            return true;
        }
        if (PlayerPresentationChoicePopup.shouldHandle(node, port)) {
            if (isPortConnected.test(port.id)) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.parameter_connected"));
                return true;
            }
            // Some presentation ports come in pairs. When `linkedPortId` returns null, only the
            // clicked port's own connection is checked.
            String linkedPortId = PlayerPresentationChoicePopup.linkedPortId(port.id);
            if (linkedPortId != null && isPortConnected.test(linkedPortId)) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.paired_parameter_connected"));
                return true;
            }
            PlayerPresentationChoicePopup.open(id, state, node, port.id);
            return true;
        }
        if (HeadLookModePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("mode")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.head_mode_connected"));
                return true;
            }
            HeadLookModePopup.open(id, state, node);
            return true;
        }
        if (PlayerInputComboModePopup.shouldHandle(node, port)) {
            if (isPortConnected.test("mode")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.combo_mode_connected"));
                return true;
            }
            PlayerInputComboModePopup.open(id, state, node);
            return true;
        }
        if (DamagedAnimationParameterListEditorScreen.shouldHandle(node, port)) {
            if (isPortConnected.test("parameter_names")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.parameter_list_connected"));
                return true;
            }
            // Full-screen editors replace the current screen and receive the blueprint screen,
            // state and node.
            Minecraft.getInstance().setScreen(
                    new DamagedAnimationParameterListEditorScreen(blueprintScreen, state, node));
            return true;
        }
        if (GraphParameterTableEditorScreen.shouldHandle(node, port)) {
            if (isPortConnected.test("params")) {
                state.showNotification(DbeUiI18n.text(
                        "screen.dbe_npc.animation_graph.node_notice.parameter_table_connected"));
                return true;
            }
            Minecraft.getInstance().setScreen(
                    new GraphParameterTableEditorScreen(blueprintScreen, state, node));
            return true;
        }
        // No editor matched, so the caller's default handling applies.
        return false;
    }
}
