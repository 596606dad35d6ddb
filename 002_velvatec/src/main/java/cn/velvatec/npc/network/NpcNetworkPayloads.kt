/*
 * Registers the mod's custom network payloads with NeoForge: for each one, it sets which way the
 * payload may travel and which handler receives it. The payloads are grouped under fourteen
 * registrars, one per feature area. register only hooks a listener onto the supplied event bus.
 * When NeoForge later fires RegisterPayloadHandlersEvent, onRegisterPayloads binds each payload's
 * TYPE and STREAM_CODEC to a lambda that forwards to that payload's own static handler. The object
 * holds no state. The one ordering rule is that register must run before the event fires, because
 * a payload left unregistered at that point is unknown to the network layer on both sides.
 */
package cn.velvatec.npc.network

import cn.velvatec.action.runtime.sync.ActionHitStopPayload
import cn.velvatec.action.runtime.sync.C2SActionMappedInputPayload
import cn.velvatec.action.runtime.sync.S2CActionMappedInputResultPayload
import cn.velvatec.animation.camera.shake.CameraShakePayload
import cn.velvatec.npc.network.camera.C2STargetLockSwitchPayload
import cn.velvatec.npc.network.camera.CameraControlSyncPayload
import cn.velvatec.npc.network.combat_spacing.S2CCombatSpacingSnapshotPayload
import cn.velvatec.npc.network.debug.C2SSetNpcSearchDebugPayload
import cn.velvatec.npc.network.debug.S2CNpcSearchRayDebugPayload
import cn.velvatec.npc.network.debug.S2CNpcSearchScoreDebugPayload
import cn.velvatec.npc.network.editor.action.C2SMoveActionAssetPayload
import cn.velvatec.npc.network.editor.animation.C2SCommitAnimationEditorMetadataPayload
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SOpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.npc.network.editor.equipment.S2CModelEquipmentBindingSaveResultPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUnbindPlayerAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.C2SConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDiscardStateTreeBlueprintDraftsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SMoveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeSubGraphPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload
import cn.velvatec.npc.network.editor.state_tree.S2CConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeSaveResultPayload
import cn.velvatec.npc.network.item.ModelSwitchPayload
import cn.velvatec.npc.network.movement.S2CStartPrecisionMovementPayload
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SLoadNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SSaveNpcTemplatePayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.network.state_tree.C2SStateTreeInputKeyPayload
import cn.velvatec.npc.network.state_tree.S2CPerformCurrentPlayerJumpPayload
import cn.velvatec.npc.network.state_tree.S2CSetPlayerBlockOutlineSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetPlayerMovementSpeedTransitionPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerJumpSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerLeftClickSuppressedPayload
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.pack.EntityAssetPackSyncPayload
import cn.velvatec.pack.LoadPlayerPresetPayload

import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.network.registration.PayloadRegistrar

/**
 * A Kotlin object, so there is a single instance and no setup of its own. Its only job is to hold
 * the registration listener and the table of payload bindings inside it.
 */
object NpcNetworkPayloads {
    @JvmStatic
    fun register(bus: IEventBus) {
        // The explicit RegisterPayloadHandlersEvent parameter type is how the bus knows which
        // event this listener wants, so it must stay written out. The bus passed in must be the
        // one that fires this event; a listener added to a bus that never fires it would leave
        // every payload below unregistered.
        bus.addListener { event: RegisterPayloadHandlersEvent -> onRegisterPayloads(event) }
    }

    /**
     * Runs once, when the registration event fires. Each block takes a registrar for one feature
     * area and binds that area's payloads to it. playToServer means a client sends the payload and
     * the server runs the handler. playToClient means the server sends it and the client runs the
     * handler. Sending a payload against its declared direction is not permitted, so the direction
     * chosen here has to match whichever side constructs and sends it.
     */
    private fun onRegisterPayloads(event: RegisterPayloadHandlersEvent) {
        // The string given to registrar is used by NeoForge as the version of every payload
        // registered through that registrar, and both ends of a connection must agree on it.
        // Changing one of these strings therefore affects compatibility for the whole group at
        // once, not for a single payload.
        val item = event.registrar("item")
        // The item group carries only one payload, and only from client to server. Its handler
        // therefore runs on the server, with the sending player reachable through ctx.
        item.playToServer(ModelSwitchPayload.TYPE, ModelSwitchPayload.STREAM_CODEC) { payload, ctx -> ModelSwitchPayload.handle(payload, ctx) }

        // The editor registrar is the largest group. It covers the NPC and player basic editors,
        // the player workspace snapshot, state-tree bindings, factions, model switching, player
        // animation-graph unbinding, equipment bindings, entity asset pack sync and player preset
        // loading. All of them share the single version string given here.
        val editor = event.registrar("editor")
        // Every binding in this method follows the same shape: TYPE identifies the payload,
        // STREAM_CODEC encodes and decodes it, and the lambda forwards the decoded payload and its
        // context unchanged. Each TYPE should be registered only once across all groups, since
        // NeoForge rejects a duplicate payload id.
        editor.playToClient(S2COpenNpcBasicEditorPayload.TYPE, S2COpenNpcBasicEditorPayload.STREAM_CODEC) { payload, ctx -> S2COpenNpcBasicEditorPayload.handle(payload, ctx) }
        editor.playToClient(S2CRefreshNpcBasicSettingsPayload.TYPE, S2CRefreshNpcBasicSettingsPayload.STREAM_CODEC) { payload, ctx -> S2CRefreshNpcBasicSettingsPayload.handle(payload, ctx) }
        editor.playToClient(S2COpenPlayerBasicEditorPayload.TYPE, S2COpenPlayerBasicEditorPayload.STREAM_CODEC) { payload, ctx -> S2COpenPlayerBasicEditorPayload.handle(payload, ctx) }
        editor.playToClient(S2CPlayerWorkspaceSnapshotPayload.TYPE, S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC) { payload, ctx -> S2CPlayerWorkspaceSnapshotPayload.handle(payload, ctx) }
        editor.playToClient(S2CPlayerStateTreeBindingsResultPayload.TYPE, S2CPlayerStateTreeBindingsResultPayload.STREAM_CODEC) { payload, ctx -> S2CPlayerStateTreeBindingsResultPayload.handle(payload, ctx) }
        editor.playToClient(S2CSyncFactionLibraryPayload.TYPE, S2CSyncFactionLibraryPayload.STREAM_CODEC) { payload, ctx -> S2CSyncFactionLibraryPayload.handle(payload, ctx) }
        // From here the editor group switches to client-to-server payloads. Each handler runs on
        // the server and receives whatever field values the client put in the payload.
        editor.playToServer(C2SOpenNpcBasicEditorPayload.TYPE, C2SOpenNpcBasicEditorPayload.STREAM_CODEC) { payload, ctx -> C2SOpenNpcBasicEditorPayload.handle(payload, ctx) }
        editor.playToServer(C2SUpdateNpcBasicSettingsPayload.TYPE, C2SUpdateNpcBasicSettingsPayload.STREAM_CODEC) { payload, ctx -> C2SUpdateNpcBasicSettingsPayload.handle(payload, ctx) }
        editor.playToServer(C2SUpdatePlayerBasicSettingsPayload.TYPE, C2SUpdatePlayerBasicSettingsPayload.STREAM_CODEC) { payload, ctx -> C2SUpdatePlayerBasicSettingsPayload.handle(payload, ctx) }
        editor.playToServer(C2SUpdatePlayerStateTreeBindingsPayload.TYPE, C2SUpdatePlayerStateTreeBindingsPayload.STREAM_CODEC) { payload, ctx -> C2SUpdatePlayerStateTreeBindingsPayload.handle(payload, ctx) }
        editor.playToServer(C2SRequestPlayerWorkspaceSnapshotPayload.TYPE, C2SRequestPlayerWorkspaceSnapshotPayload.STREAM_CODEC) { payload, ctx -> C2SRequestPlayerWorkspaceSnapshotPayload.handle(payload, ctx) }
        editor.playToServer(C2SDeleteNpcPayload.TYPE, C2SDeleteNpcPayload.STREAM_CODEC) { payload, ctx -> C2SDeleteNpcPayload.handle(payload, ctx) }
        editor.playToServer(C2SSetNpcFactionPayload.TYPE, C2SSetNpcFactionPayload.STREAM_CODEC) { payload, ctx -> C2SSetNpcFactionPayload.handle(payload, ctx) }
        editor.playToServer(C2SSetFactionRelationPayload.TYPE, C2SSetFactionRelationPayload.STREAM_CODEC) { payload, ctx -> C2SSetFactionRelationPayload.handle(payload, ctx) }
        editor.playToServer(C2SCreateFactionPayload.TYPE, C2SCreateFactionPayload.STREAM_CODEC) { payload, ctx -> C2SCreateFactionPayload.handle(payload, ctx) }
        editor.playToServer(C2SDeleteFactionPayload.TYPE, C2SDeleteFactionPayload.STREAM_CODEC) { payload, ctx -> C2SDeleteFactionPayload.handle(payload, ctx) }
        editor.playToServer(C2SRenameFactionPayload.TYPE, C2SRenameFactionPayload.STREAM_CODEC) { payload, ctx -> C2SRenameFactionPayload.handle(payload, ctx) }
        editor.playToServer(C2SUpdateNpcStateTreeBindingsPayload.TYPE, C2SUpdateNpcStateTreeBindingsPayload.STREAM_CODEC) { payload, ctx -> C2SUpdateNpcStateTreeBindingsPayload.handle(payload, ctx) }
        editor.playToServer(C2SSwitchNpcModelPayload.TYPE, C2SSwitchNpcModelPayload.STREAM_CODEC) { payload, ctx -> C2SSwitchNpcModelPayload.handle(payload, ctx) }
        editor.playToServer(C2SSwitchPlayerModelPayload.TYPE, C2SSwitchPlayerModelPayload.STREAM_CODEC) { payload, ctx -> C2SSwitchPlayerModelPayload.handle(payload, ctx) }
        editor.playToServer(C2SUnbindPlayerAnimationGraphPayload.TYPE, C2SUnbindPlayerAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SUnbindPlayerAnimationGraphPayload.handle(payload, ctx) }
        // These two client-bound payloads sit between server-bound ones, but their position
        // changes nothing. Registration order inside the event has no effect on how a payload is
        // handled, only the direction method chosen does.
        editor.playToClient(S2CNpcModelSwitchResultPayload.TYPE, S2CNpcModelSwitchResultPayload.STREAM_CODEC) { payload, ctx -> S2CNpcModelSwitchResultPayload.handle(payload, ctx) }
        editor.playToClient(S2CPlayerModelSwitchResultPayload.TYPE, S2CPlayerModelSwitchResultPayload.STREAM_CODEC) { payload, ctx -> S2CPlayerModelSwitchResultPayload.handle(payload, ctx) }
        // EntityAssetPackSyncPayload and LoadPlayerPresetPayload come from another package but
        // share the editor group's version string, because registration is decided by the
        // registrar used, not by where the class lives.
        editor.playToClient(EntityAssetPackSyncPayload.TYPE, EntityAssetPackSyncPayload.STREAM_CODEC) { payload, ctx -> EntityAssetPackSyncPayload.handle(payload, ctx) }
        editor.playToServer(LoadPlayerPresetPayload.TYPE, LoadPlayerPresetPayload.STREAM_CODEC) { payload, ctx -> LoadPlayerPresetPayload.handle(payload, ctx) }
        editor.playToClient(S2CPlayerAnimationGraphUnbindResultPayload.TYPE, S2CPlayerAnimationGraphUnbindResultPayload.STREAM_CODEC) { payload, ctx -> S2CPlayerAnimationGraphUnbindResultPayload.handle(payload, ctx) }
        // Equipment payloads: two go from client to server and one comes back to the client. They
        // are registered in the editor group, so they share its version string.
        editor.playToServer(C2SSaveModelEquipmentBindingPayload.TYPE, C2SSaveModelEquipmentBindingPayload.STREAM_CODEC) { payload, ctx -> C2SSaveModelEquipmentBindingPayload.handle(payload, ctx) }
        editor.playToServer(C2SOpenEquipmentMenu.TYPE, C2SOpenEquipmentMenu.STREAM_CODEC) { payload, ctx -> C2SOpenEquipmentMenu.handle(payload, ctx) }
        editor.playToClient(S2CModelEquipmentBindingSaveResultPayload.TYPE, S2CModelEquipmentBindingSaveResultPayload.STREAM_CODEC) { payload, ctx -> S2CModelEquipmentBindingSaveResultPayload.handle(payload, ctx) }

        // The preset group keeps its own version string, separate from the editor group. It
        // carries a client-bound payload to open a screen, four client-to-server template
        // operations, and one client-bound operation result.
        val preset = event.registrar("preset")
        preset.playToClient(S2COpenNpcCopyWandScreenPayload.TYPE, S2COpenNpcCopyWandScreenPayload.STREAM_CODEC) { payload, ctx -> S2COpenNpcCopyWandScreenPayload.handle(payload, ctx) }
        // The save, load, delete and copy template requests all run their handlers on the server.
        // Any reply to the client can only use a client-bound payload registered in this file,
        // such as the operation result registered a few lines below.
        preset.playToServer(C2SSaveNpcTemplatePayload.TYPE, C2SSaveNpcTemplatePayload.STREAM_CODEC) { payload, ctx -> C2SSaveNpcTemplatePayload.handle(payload, ctx) }
        preset.playToServer(C2SLoadNpcTemplatePayload.TYPE, C2SLoadNpcTemplatePayload.STREAM_CODEC) { payload, ctx -> C2SLoadNpcTemplatePayload.handle(payload, ctx) }
        preset.playToServer(C2SDeleteNpcTemplatePayload.TYPE, C2SDeleteNpcTemplatePayload.STREAM_CODEC) { payload, ctx -> C2SDeleteNpcTemplatePayload.handle(payload, ctx) }
        preset.playToServer(C2SCopyNpcTemplatePayload.TYPE, C2SCopyNpcTemplatePayload.STREAM_CODEC) { payload, ctx -> C2SCopyNpcTemplatePayload.handle(payload, ctx) }
        preset.playToClient(S2CNpcTemplateOperationResultPayload.TYPE, S2CNpcTemplateOperationResultPayload.STREAM_CODEC) { payload, ctx -> S2CNpcTemplateOperationResultPayload.handle(payload, ctx) }

        // The RTS integration group holds two server-bound requests, place and manage, and two
        // client-bound results. It is registered unconditionally, whatever else is present at
        // runtime.
        val rtsIntegration = event.registrar("rts_integration")
        rtsIntegration.playToServer(C2SRtsNpcPlacePayload.TYPE, C2SRtsNpcPlacePayload.STREAM_CODEC) { payload, ctx -> C2SRtsNpcPlacePayload.handle(payload, ctx) }
        rtsIntegration.playToServer(C2SRtsNpcManagePayload.TYPE, C2SRtsNpcManagePayload.STREAM_CODEC) { payload, ctx -> C2SRtsNpcManagePayload.handle(payload, ctx) }
        rtsIntegration.playToClient(S2CRtsNpcManageResultPayload.TYPE, S2CRtsNpcManageResultPayload.STREAM_CODEC) { payload, ctx -> S2CRtsNpcManageResultPayload.handle(payload, ctx) }
        rtsIntegration.playToClient(S2CRtsNpcPlaceResultPayload.TYPE, S2CRtsNpcPlaceResultPayload.STREAM_CODEC) { payload, ctx -> S2CRtsNpcPlaceResultPayload.handle(payload, ctx) }

        // The NPC UI group has three server-bound payloads: a snapshot request, an apply and a
        // sync. It has two client-bound ones: the snapshot and a failure notice, giving the server
        // a separate payload for reporting a request it did not fulfil.
        val npcUi = event.registrar("npc_ui")
        npcUi.playToServer(C2SRequestNpcUiSnapshotPayload.TYPE, C2SRequestNpcUiSnapshotPayload.STREAM_CODEC) { payload, ctx -> C2SRequestNpcUiSnapshotPayload.handle(payload, ctx) }
        npcUi.playToServer(C2SApplyNpcUiSettingsPayload.TYPE, C2SApplyNpcUiSettingsPayload.STREAM_CODEC) { payload, ctx -> C2SApplyNpcUiSettingsPayload.handle(payload, ctx) }
        npcUi.playToServer(C2SSyncNpcUiSettingsPayload.TYPE, C2SSyncNpcUiSettingsPayload.STREAM_CODEC) { payload, ctx -> C2SSyncNpcUiSettingsPayload.handle(payload, ctx) }
        npcUi.playToClient(S2CNpcUiSnapshotPayload.TYPE, S2CNpcUiSnapshotPayload.STREAM_CODEC) { payload, ctx -> S2CNpcUiSnapshotPayload.handle(payload, ctx) }
        npcUi.playToClient(S2CNpcUiRequestFailurePayload.TYPE, S2CNpcUiRequestFailurePayload.STREAM_CODEC) { payload, ctx -> S2CNpcUiRequestFailurePayload.handle(payload, ctx) }

        // The camera group pairs one client-bound sync payload with one server-bound target-lock
        // switch, so camera state flows both ways under one version string.
        val camera = event.registrar("camera")
        camera.playToClient(CameraControlSyncPayload.TYPE, CameraControlSyncPayload.STREAM_CODEC) { payload, ctx -> CameraControlSyncPayload.handle(payload, ctx) }
        camera.playToServer(C2STargetLockSwitchPayload.TYPE, C2STargetLockSwitchPayload.STREAM_CODEC) { payload, ctx -> C2STargetLockSwitchPayload.handle(payload, ctx) }

        // The visual-effect group currently binds only the camera shake payload.
        val visual = event.registrar("visual_effect")
        // Unlike every other binding here, this one forwards to handleInClient rather than handle.
        // Renaming or merging that method has to be mirrored in this lambda.
        visual.playToClient(CameraShakePayload.TYPE, CameraShakePayload.STREAM_CODEC) { payload, ctx -> CameraShakePayload.handleInClient(payload, ctx) }

        // The movement group has a single client-bound payload. It has no server-bound counterpart
        // in this file, so the client has no registered payload in this group for answering.
        val movement = event.registrar("movement")
        movement.playToClient(S2CStartPrecisionMovementPayload.TYPE, S2CStartPrecisionMovementPayload.STREAM_CODEC) { payload, ctx -> S2CStartPrecisionMovementPayload.handle(payload, ctx) }

        // The combat-spacing group likewise carries one client-bound snapshot and nothing toward
        // the server.
        val combatSpacing = event.registrar("combat_spacing")
        combatSpacing.playToClient(S2CCombatSpacingSnapshotPayload.TYPE, S2CCombatSpacingSnapshotPayload.STREAM_CODEC) { payload, ctx -> S2CCombatSpacingSnapshotPayload.handle(payload, ctx) }

        // The state-tree editor group covers state-tree documents and packages, blueprint drafts,
        // sub-graph opening, action asset moves and NPC animation graph management. All of them
        // share one version string, so a version change here affects the animation graph payloads
        // too.
        val stateTreeEditor = event.registrar("state_tree_editor")
        stateTreeEditor.playToServer(C2SOpenStateTreeEditorPayload.TYPE, C2SOpenStateTreeEditorPayload.STREAM_CODEC) { payload, ctx -> C2SOpenStateTreeEditorPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SCreateStateTreeDocumentPayload.TYPE, C2SCreateStateTreeDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SCreateStateTreeDocumentPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SCreateStateTreePackagePayload.TYPE, C2SCreateStateTreePackagePayload.STREAM_CODEC) { payload, ctx -> C2SCreateStateTreePackagePayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SCopyStateTreeDocumentPayload.TYPE, C2SCopyStateTreeDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SCopyStateTreeDocumentPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SMoveStateTreeDocumentPayload.TYPE, C2SMoveStateTreeDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SMoveStateTreeDocumentPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SCopyStateTreePackagePayload.TYPE, C2SCopyStateTreePackagePayload.STREAM_CODEC) { payload, ctx -> C2SCopyStateTreePackagePayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SRenameStateTreePackagePayload.TYPE, C2SRenameStateTreePackagePayload.STREAM_CODEC) { payload, ctx -> C2SRenameStateTreePackagePayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SRenameStateTreeDisplayNamePayload.TYPE, C2SRenameStateTreeDisplayNamePayload.STREAM_CODEC) { payload, ctx -> C2SRenameStateTreeDisplayNamePayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SDeleteStateTreePackagePayload.TYPE, C2SDeleteStateTreePackagePayload.STREAM_CODEC) { payload, ctx -> C2SDeleteStateTreePackagePayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SDeleteStateTreeDocumentPayload.TYPE, C2SDeleteStateTreeDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SDeleteStateTreeDocumentPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SSetDefaultStateTreePayload.TYPE, C2SSetDefaultStateTreePayload.STREAM_CODEC) { payload, ctx -> C2SSetDefaultStateTreePayload.handle(payload, ctx) }
        // C2SMoveActionAssetPayload is imported from an action editor package but registered in
        // the state-tree editor group, so its version follows this registrar.
        stateTreeEditor.playToServer(C2SMoveActionAssetPayload.TYPE, C2SMoveActionAssetPayload.STREAM_CODEC) { payload, ctx -> C2SMoveActionAssetPayload.handle(payload, ctx) }
        // The two client-bound payloads here, open-editor and operation-result, are how the server
        // answers the server-bound requests above, since the server can only send payloads
        // registered with playToClient.
        stateTreeEditor.playToClient(S2COpenStateTreeEditorPayload.TYPE, S2COpenStateTreeEditorPayload.STREAM_CODEC) { payload, ctx -> S2COpenStateTreeEditorPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2CStateTreeOperationResultPayload.TYPE, S2CStateTreeOperationResultPayload.STREAM_CODEC) { payload, ctx -> S2CStateTreeOperationResultPayload.handle(payload, ctx) }
        // Save and blueprint-draft confirm and discard requests go to the server. The save result
        // and draft confirmation payloads registered just below are the client-bound payloads
        // available for their answers.
        stateTreeEditor.playToServer(C2SSaveStateTreeDocumentPayload.TYPE, C2SSaveStateTreeDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SSaveStateTreeDocumentPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SConfirmStateTreeBlueprintDraftPayload.TYPE, C2SConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC) { payload, ctx -> C2SConfirmStateTreeBlueprintDraftPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SDiscardStateTreeBlueprintDraftsPayload.TYPE, C2SDiscardStateTreeBlueprintDraftsPayload.STREAM_CODEC) { payload, ctx -> C2SDiscardStateTreeBlueprintDraftsPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2CStateTreeSaveResultPayload.TYPE, S2CStateTreeSaveResultPayload.STREAM_CODEC) { payload, ctx -> S2CStateTreeSaveResultPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2CConfirmStateTreeBlueprintDraftPayload.TYPE, S2CConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC) { payload, ctx -> S2CConfirmStateTreeBlueprintDraftPayload.handle(payload, ctx) }
        // Blueprint and sub-graph open requests go to the server. Only
        // S2COpenStateTreeBlueprintPayload is registered as a client-bound open payload for this
        // part of the group.
        stateTreeEditor.playToServer(C2SOpenStateTreeBlueprintPayload.TYPE, C2SOpenStateTreeBlueprintPayload.STREAM_CODEC) { payload, ctx -> C2SOpenStateTreeBlueprintPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SOpenStateTreeSubGraphPayload.TYPE, C2SOpenStateTreeSubGraphPayload.STREAM_CODEC) { payload, ctx -> C2SOpenStateTreeSubGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2COpenStateTreeBlueprintPayload.TYPE, S2COpenStateTreeBlueprintPayload.STREAM_CODEC) { payload, ctx -> S2COpenStateTreeBlueprintPayload.handle(payload, ctx) }
        // The NPC animation graph operations (create, copy, delete, resolve, temp-file rollback,
        // reload, rename, config save and blend-space save) all run their handlers on the server.
        stateTreeEditor.playToServer(C2SCreateNpcAnimationGraphPayload.TYPE, C2SCreateNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SCreateNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SCopyNpcAnimationGraphPayload.TYPE, C2SCopyNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SCopyNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SDeleteNpcAnimationGraphPayload.TYPE, C2SDeleteNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SDeleteNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SResolveNpcAnimationGraphPayload.TYPE, C2SResolveNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SResolveNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SRollbackNpcAnimationGraphTempFilesPayload.TYPE, C2SRollbackNpcAnimationGraphTempFilesPayload.STREAM_CODEC) { payload, ctx -> C2SRollbackNpcAnimationGraphTempFilesPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SReloadNpcAnimationGraphPayload.TYPE, C2SReloadNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SReloadNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SRenameNpcAnimationGraphPayload.TYPE, C2SRenameNpcAnimationGraphPayload.STREAM_CODEC) { payload, ctx -> C2SRenameNpcAnimationGraphPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SSaveNpcAnimationGraphConfigPayload.TYPE, C2SSaveNpcAnimationGraphConfigPayload.STREAM_CODEC) { payload, ctx -> C2SSaveNpcAnimationGraphConfigPayload.handle(payload, ctx) }
        stateTreeEditor.playToServer(C2SSaveNpcAnimationGraphBlendSpacesPayload.TYPE, C2SSaveNpcAnimationGraphBlendSpacesPayload.STREAM_CODEC) { payload, ctx -> C2SSaveNpcAnimationGraphBlendSpacesPayload.handle(payload, ctx) }
        // The list request is server-bound, while the list itself and the edit result, registered
        // next, go back to the client under the same version string.
        stateTreeEditor.playToServer(C2SRequestNpcAnimationGraphListPayload.TYPE, C2SRequestNpcAnimationGraphListPayload.STREAM_CODEC) { payload, ctx -> C2SRequestNpcAnimationGraphListPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2CNpcAnimationGraphListPayload.TYPE, S2CNpcAnimationGraphListPayload.STREAM_CODEC) { payload, ctx -> S2CNpcAnimationGraphListPayload.handle(payload, ctx) }
        stateTreeEditor.playToClient(S2CNpcAnimationGraphEditResultPayload.TYPE, S2CNpcAnimationGraphEditResultPayload.STREAM_CODEC) { payload, ctx -> S2CNpcAnimationGraphEditResultPayload.handle(payload, ctx) }

        // The animation editor group has two server-bound payloads, a document save and a metadata
        // commit, and one client-bound save result.
        val animationEditor = event.registrar("animation_editor")
        animationEditor.playToServer(C2SSaveAnimationEditorDocumentPayload.TYPE, C2SSaveAnimationEditorDocumentPayload.STREAM_CODEC) { payload, ctx -> C2SSaveAnimationEditorDocumentPayload.handle(payload, ctx) }
        animationEditor.playToServer(C2SCommitAnimationEditorMetadataPayload.TYPE, C2SCommitAnimationEditorMetadataPayload.STREAM_CODEC) { payload, ctx -> C2SCommitAnimationEditorMetadataPayload.handle(payload, ctx) }
        animationEditor.playToClient(S2CAnimationEditorSaveResultPayload.TYPE, S2CAnimationEditorSaveResultPayload.STREAM_CODEC) { payload, ctx -> S2CAnimationEditorSaveResultPayload.handle(payload, ctx) }

        // The action runtime group sends mapped input from client to server. It returns a
        // mapped-input result and a hit-stop payload from server to client.
        val actionRuntime = event.registrar("action_runtime")
        actionRuntime.playToServer(C2SActionMappedInputPayload.TYPE, C2SActionMappedInputPayload.STREAM_CODEC) { payload, ctx -> C2SActionMappedInputPayload.handle(payload, ctx) }
        actionRuntime.playToClient(S2CActionMappedInputResultPayload.TYPE, S2CActionMappedInputResultPayload.STREAM_CODEC) { payload, ctx -> S2CActionMappedInputResultPayload.handle(payload, ctx) }
        // ActionHitStopPayload is client-bound only. The server can send it, but a client cannot
        // send it back.
        actionRuntime.playToClient(ActionHitStopPayload.TYPE, ActionHitStopPayload.STREAM_CODEC) { payload, ctx -> ActionHitStopPayload.handle(payload, ctx) }

        // The state-tree runtime group has a single server-bound input key payload. Its five
        // client-bound payloads let the server toggle vanilla jump and left-click suppression,
        // trigger a jump, suppress the block outline and change the player's movement speed
        // transition on the client.
        val stateTreeRuntime = event.registrar("state_tree_runtime")
        stateTreeRuntime.playToServer(C2SStateTreeInputKeyPayload.TYPE, C2SStateTreeInputKeyPayload.STREAM_CODEC) { payload, ctx -> C2SStateTreeInputKeyPayload.handle(payload, ctx) }
        // Each of these client-bound handlers runs on the receiving client, so whatever state it
        // changes is on that client; the server cannot read that state back through any payload
        // registered here.
        stateTreeRuntime.playToClient(S2CSetVanillaPlayerJumpSuppressedPayload.TYPE, S2CSetVanillaPlayerJumpSuppressedPayload.STREAM_CODEC) { payload, ctx -> S2CSetVanillaPlayerJumpSuppressedPayload.handle(payload, ctx) }
        stateTreeRuntime.playToClient(S2CSetVanillaPlayerLeftClickSuppressedPayload.TYPE, S2CSetVanillaPlayerLeftClickSuppressedPayload.STREAM_CODEC) { payload, ctx -> S2CSetVanillaPlayerLeftClickSuppressedPayload.handle(payload, ctx) }
        stateTreeRuntime.playToClient(S2CPerformCurrentPlayerJumpPayload.TYPE, S2CPerformCurrentPlayerJumpPayload.STREAM_CODEC) { payload, ctx -> S2CPerformCurrentPlayerJumpPayload.handle(payload, ctx) }
        stateTreeRuntime.playToClient(S2CSetPlayerBlockOutlineSuppressedPayload.TYPE, S2CSetPlayerBlockOutlineSuppressedPayload.STREAM_CODEC) { payload, ctx -> S2CSetPlayerBlockOutlineSuppressedPayload.handle(payload, ctx) }
        stateTreeRuntime.playToClient(S2CSetPlayerMovementSpeedTransitionPayload.TYPE, S2CSetPlayerMovementSpeedTransitionPayload.STREAM_CODEC) { payload, ctx -> S2CSetPlayerMovementSpeedTransitionPayload.handle(payload, ctx) }

        // The debug group is registered on the string search_debug. It is registered in every
        // environment, not only in development, so these payloads are always known to both sides.
        val debug = event.registrar("search_debug")
        debug.playToServer(C2SSetNpcSearchDebugPayload.TYPE, C2SSetNpcSearchDebugPayload.STREAM_CODEC) { payload, ctx -> C2SSetNpcSearchDebugPayload.handle(payload, ctx) }
        // The ray and score debug payloads are client-bound. The only server-bound debug payload
        // is the set request registered just above.
        debug.playToClient(S2CNpcSearchRayDebugPayload.TYPE, S2CNpcSearchRayDebugPayload.STREAM_CODEC) { payload, ctx -> S2CNpcSearchRayDebugPayload.handle(payload, ctx) }
        debug.playToClient(S2CNpcSearchScoreDebugPayload.TYPE, S2CNpcSearchScoreDebugPayload.STREAM_CODEC) { payload, ctx -> S2CNpcSearchScoreDebugPayload.handle(payload, ctx) }
    }
}
