/*
 * Registers every network payload of this module with NeoForge. register attaches a listener to
 * the given bus, and when RegisterPayloadHandlersEvent fires, onRegisterPayloads opens one
 * registrar per feature group and binds each payload type to its stream codec and handler.
 * playToServer is used for types the client sends and playToClient for types the server sends, so
 * each call also fixes which way that type may travel. Every handler is a lambda that passes the
 * decoded payload and its context to a method on the payload type itself, so this object keeps no
 * state and only routes. register must run before the event fires, or none of these types exist on
 * the connection.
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

import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * As a Kotlin object there is a single instance with no fields. All routing is fixed at compile
 * time by the calls in onRegisterPayloads, so adding a payload means adding a call there and
 * importing its type.
 */
object NpcNetworkPayloads {
  @JvmStatic
  fun register(bus: IEventBus) {
    // The explicit parameter type on the lambda is what tells addListener which event to subscribe
    // to. RegisterPayloadHandlersEvent is a mod-bus event, so bus has to be the mod's own event
    // bus, not the game event bus, or the listener never fires.
    bus.addListener { event: RegisterPayloadHandlersEvent -> onRegisterPayloads(event) }
  }

  /**
   * Runs once, inside the event. Each val below holds a registrar used only by the block that
   * follows it; no registrar is shared between groups. A new payload goes into the block whose
   * label it should share, through playToServer if the client sends it or playToClient if the
   * server sends it.
   */
  private fun onRegisterPayloads(event: RegisterPayloadHandlersEvent) {
    // The string given to registrar is that registrar's version label, and every payload
    // registered through it carries the same label. Client and server compare these labels when
    // they connect, so editing one string affects every type in its block at once.
    val item = event.registrar("item")
    // This is the only type in the item group, and it travels only from client to server. TYPE
    // identifies the payload on the wire, STREAM_CODEC reads and writes its fields, and the lambda
    // hands the decoded payload p and its context ctx to ModelSwitchPayload.handle.
    item.playToServer(
      ModelSwitchPayload.TYPE,
      ModelSwitchPayload.STREAM_CODEC,
    ) { p, ctx -> ModelSwitchPayload.handle(p, ctx) }

    // The editor group is the largest: 27 registrations, 17 client-to-server and 10
    // server-to-client. It covers NPC and player basic settings, state tree bindings, factions,
    // model switching and equipment. Payloads are keyed by their TYPE identifier rather than by
    // call order, so the interleaving of directions here has no effect.
    val editor = event.registrar("editor")
    // playToClient handlers run on the receiving client. The server side only needs TYPE and
    // STREAM_CODEC to encode the payload before sending.
    editor.playToClient(
      S2COpenNpcBasicEditorPayload.TYPE,
      S2COpenNpcBasicEditorPayload.STREAM_CODEC,
    ) { p, ctx -> S2COpenNpcBasicEditorPayload.handle(p, ctx) }
    editor.playToClient(
      S2CRefreshNpcBasicSettingsPayload.TYPE,
      S2CRefreshNpcBasicSettingsPayload.STREAM_CODEC,
    ) { p, ctx -> S2CRefreshNpcBasicSettingsPayload.handle(p, ctx) }
    // The player-side editor types (open, workspace snapshot, state tree binding result) share the
    // editor label with the NPC-side types above and below, not a group of their own.
    editor.playToClient(
      S2COpenPlayerBasicEditorPayload.TYPE,
      S2COpenPlayerBasicEditorPayload.STREAM_CODEC,
    ) { p, ctx -> S2COpenPlayerBasicEditorPayload.handle(p, ctx) }
    editor.playToClient(
      S2CPlayerWorkspaceSnapshotPayload.TYPE,
      S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
    ) { p, ctx -> S2CPlayerWorkspaceSnapshotPayload.handle(p, ctx) }
    editor.playToClient(
      S2CPlayerStateTreeBindingsResultPayload.TYPE,
      S2CPlayerStateTreeBindingsResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CPlayerStateTreeBindingsResultPayload.handle(p, ctx) }
    // S2CSyncFactionLibraryPayload is the only faction type in this group that goes to the client.
    // The five faction edits registered further down all travel the other way.
    editor.playToClient(
      S2CSyncFactionLibraryPayload.TYPE,
      S2CSyncFactionLibraryPayload.STREAM_CODEC,
    ) { p, ctx -> S2CSyncFactionLibraryPayload.handle(p, ctx) }
    // From here the client-to-server types begin. Each handle call receives the sending connection
    // through ctx, which is where a handler gets the sender from.
    editor.playToServer(
      C2SOpenNpcBasicEditorPayload.TYPE,
      C2SOpenNpcBasicEditorPayload.STREAM_CODEC,
    ) { p, ctx -> C2SOpenNpcBasicEditorPayload.handle(p, ctx) }
    editor.playToServer(
      C2SUpdateNpcBasicSettingsPayload.TYPE,
      C2SUpdateNpcBasicSettingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SUpdateNpcBasicSettingsPayload.handle(p, ctx) }
    editor.playToServer(
      C2SUpdatePlayerBasicSettingsPayload.TYPE,
      C2SUpdatePlayerBasicSettingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SUpdatePlayerBasicSettingsPayload.handle(p, ctx) }
    editor.playToServer(
      C2SUpdatePlayerStateTreeBindingsPayload.TYPE,
      C2SUpdatePlayerStateTreeBindingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SUpdatePlayerStateTreeBindingsPayload.handle(p, ctx) }
    // The request type here and S2CPlayerWorkspaceSnapshotPayload above are both registered under
    // editor, so they always carry the same version label.
    editor.playToServer(
      C2SRequestPlayerWorkspaceSnapshotPayload.TYPE,
      C2SRequestPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
    ) { p, ctx -> C2SRequestPlayerWorkspaceSnapshotPayload.handle(p, ctx) }
    editor.playToServer(
      C2SDeleteNpcPayload.TYPE,
      C2SDeleteNpcPayload.STREAM_CODEC,
    ) { p, ctx -> C2SDeleteNpcPayload.handle(p, ctx) }
    // C2SSetNpcFactionPayload, C2SSetFactionRelationPayload, C2SCreateFactionPayload,
    // C2SDeleteFactionPayload and C2SRenameFactionPayload follow one after another. All five only
    // travel from client to server.
    editor.playToServer(
      C2SSetNpcFactionPayload.TYPE,
      C2SSetNpcFactionPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSetNpcFactionPayload.handle(p, ctx) }
    editor.playToServer(
      C2SSetFactionRelationPayload.TYPE,
      C2SSetFactionRelationPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSetFactionRelationPayload.handle(p, ctx) }
    editor.playToServer(
      C2SCreateFactionPayload.TYPE,
      C2SCreateFactionPayload.STREAM_CODEC,
    ) { p, ctx -> C2SCreateFactionPayload.handle(p, ctx) }
    editor.playToServer(
      C2SDeleteFactionPayload.TYPE,
      C2SDeleteFactionPayload.STREAM_CODEC,
    ) { p, ctx -> C2SDeleteFactionPayload.handle(p, ctx) }
    editor.playToServer(
      C2SRenameFactionPayload.TYPE,
      C2SRenameFactionPayload.STREAM_CODEC,
    ) { p, ctx -> C2SRenameFactionPayload.handle(p, ctx) }
    // The NPC binding update sits here among the other NPC edits, while its player counterpart
    // C2SUpdatePlayerStateTreeBindingsPayload was registered earlier in the same group.
    editor.playToServer(
      C2SUpdateNpcStateTreeBindingsPayload.TYPE,
      C2SUpdateNpcStateTreeBindingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SUpdateNpcStateTreeBindingsPayload.handle(p, ctx) }
    // Model switching is registered for both NPC and player: two client-to-server switch types
    // here, and their result types right below going to the client.
    editor.playToServer(
      C2SSwitchNpcModelPayload.TYPE,
      C2SSwitchNpcModelPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSwitchNpcModelPayload.handle(p, ctx) }
    editor.playToServer(
      C2SSwitchPlayerModelPayload.TYPE,
      C2SSwitchPlayerModelPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSwitchPlayerModelPayload.handle(p, ctx) }
    // C2SUnbindPlayerAnimationGraphPayload has a client-bound counterpart registered at
    // S2CPlayerAnimationGraphUnbindResultPayload in this same group, so both share one version
    // label.
    editor.playToServer(
      C2SUnbindPlayerAnimationGraphPayload.TYPE,
      C2SUnbindPlayerAnimationGraphPayload.STREAM_CODEC,
    ) { p, ctx -> C2SUnbindPlayerAnimationGraphPayload.handle(p, ctx) }
    editor.playToClient(
      S2CNpcModelSwitchResultPayload.TYPE,
      S2CNpcModelSwitchResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcModelSwitchResultPayload.handle(p, ctx) }
    editor.playToClient(
      S2CPlayerModelSwitchResultPayload.TYPE,
      S2CPlayerModelSwitchResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CPlayerModelSwitchResultPayload.handle(p, ctx) }
    editor.playToClient(
      S2CPlayerAnimationGraphUnbindResultPayload.TYPE,
      S2CPlayerAnimationGraphUnbindResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CPlayerAnimationGraphUnbindResultPayload.handle(p, ctx) }
    // The equipment types close the editor group. C2SOpenEquipmentMenu has no Payload suffix but
    // is wired exactly like the others, with TYPE, STREAM_CODEC and handle.
    editor.playToServer(
      C2SSaveModelEquipmentBindingPayload.TYPE,
      C2SSaveModelEquipmentBindingPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSaveModelEquipmentBindingPayload.handle(p, ctx) }
    editor.playToServer(
      C2SOpenEquipmentMenu.TYPE,
      C2SOpenEquipmentMenu.STREAM_CODEC,
    ) { p, ctx -> C2SOpenEquipmentMenu.handle(p, ctx) }
    editor.playToClient(
      S2CModelEquipmentBindingSaveResultPayload.TYPE,
      S2CModelEquipmentBindingSaveResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CModelEquipmentBindingSaveResultPayload.handle(p, ctx) }

    // The preset group has six types. Two go to the client (the copy wand screen and the template
    // operation result) and four template operations (save, load, delete, copy) go to the server.
    val preset = event.registrar("preset")
    // This is the only client-bound type in this group that is not an operation result; it is
    // registered first but that order has no effect.
    preset.playToClient(
      S2COpenNpcCopyWandScreenPayload.TYPE,
      S2COpenNpcCopyWandScreenPayload.STREAM_CODEC,
    ) { p, ctx -> S2COpenNpcCopyWandScreenPayload.handle(p, ctx) }
    preset.playToServer(
      C2SSaveNpcTemplatePayload.TYPE,
      C2SSaveNpcTemplatePayload.STREAM_CODEC,
    ) { p, ctx -> C2SSaveNpcTemplatePayload.handle(p, ctx) }
    preset.playToServer(
      C2SLoadNpcTemplatePayload.TYPE,
      C2SLoadNpcTemplatePayload.STREAM_CODEC,
    ) { p, ctx -> C2SLoadNpcTemplatePayload.handle(p, ctx) }
    preset.playToServer(
      C2SDeleteNpcTemplatePayload.TYPE,
      C2SDeleteNpcTemplatePayload.STREAM_CODEC,
    ) { p, ctx -> C2SDeleteNpcTemplatePayload.handle(p, ctx) }
    preset.playToServer(
      C2SCopyNpcTemplatePayload.TYPE,
      C2SCopyNpcTemplatePayload.STREAM_CODEC,
    ) { p, ctx -> C2SCopyNpcTemplatePayload.handle(p, ctx) }
    preset.playToClient(
      S2CNpcTemplateOperationResultPayload.TYPE,
      S2CNpcTemplateOperationResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcTemplateOperationResultPayload.handle(p, ctx) }

    // The rts_integration group pairs two client-to-server operations, place and manage, with one
    // result type each going back to the client. The results are registered in the opposite order
    // to the requests, which makes no difference.
    val rtsIntegration = event.registrar("rts_integration")
    rtsIntegration.playToServer(
      C2SRtsNpcPlacePayload.TYPE,
      C2SRtsNpcPlacePayload.STREAM_CODEC,
    ) { p, ctx -> C2SRtsNpcPlacePayload.handle(p, ctx) }
    rtsIntegration.playToServer(
      C2SRtsNpcManagePayload.TYPE,
      C2SRtsNpcManagePayload.STREAM_CODEC,
    ) { p, ctx -> C2SRtsNpcManagePayload.handle(p, ctx) }
    rtsIntegration.playToClient(
      S2CRtsNpcManageResultPayload.TYPE,
      S2CRtsNpcManageResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CRtsNpcManageResultPayload.handle(p, ctx) }
    rtsIntegration.playToClient(
      S2CRtsNpcPlaceResultPayload.TYPE,
      S2CRtsNpcPlaceResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CRtsNpcPlaceResultPayload.handle(p, ctx) }

    // The npc_ui group has three client-to-server types (snapshot request, apply, sync) and two
    // client-bound types, a snapshot and a request failure.
    val npcUi = event.registrar("npc_ui")
    npcUi.playToServer(
      C2SRequestNpcUiSnapshotPayload.TYPE,
      C2SRequestNpcUiSnapshotPayload.STREAM_CODEC,
    ) { p, ctx -> C2SRequestNpcUiSnapshotPayload.handle(p, ctx) }
    npcUi.playToServer(
      C2SApplyNpcUiSettingsPayload.TYPE,
      C2SApplyNpcUiSettingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SApplyNpcUiSettingsPayload.handle(p, ctx) }
    npcUi.playToServer(
      C2SSyncNpcUiSettingsPayload.TYPE,
      C2SSyncNpcUiSettingsPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSyncNpcUiSettingsPayload.handle(p, ctx) }
    npcUi.playToClient(
      S2CNpcUiSnapshotPayload.TYPE,
      S2CNpcUiSnapshotPayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcUiSnapshotPayload.handle(p, ctx) }
    npcUi.playToClient(
      S2CNpcUiRequestFailurePayload.TYPE,
      S2CNpcUiRequestFailurePayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcUiRequestFailurePayload.handle(p, ctx) }

    // The camera group has one type each way. CameraControlSyncPayload goes to the client and the
    // target lock switch comes from the client.
    val camera = event.registrar("camera")
    camera.playToClient(
      CameraControlSyncPayload.TYPE,
      CameraControlSyncPayload.STREAM_CODEC,
    ) { p, ctx -> CameraControlSyncPayload.handle(p, ctx) }
    camera.playToServer(
      C2STargetLockSwitchPayload.TYPE,
      C2STargetLockSwitchPayload.STREAM_CODEC,
    ) { p, ctx -> C2STargetLockSwitchPayload.handle(p, ctx) }

    // CameraShakePayload is imported from the animation camera package but registered here under
    // its own visual_effect label.
    val visual = event.registrar("visual_effect")
    // Unlike every other registration, this lambda calls handleInClient rather than handle.
    // Renaming that method on CameraShakePayload requires changing this line.
    visual.playToClient(
      CameraShakePayload.TYPE,
      CameraShakePayload.STREAM_CODEC,
    ) { p, ctx -> CameraShakePayload.handleInClient(p, ctx) }

    // movement and combat_spacing each hold a single client-bound type, so each label versions
    // exactly one payload.
    val movement = event.registrar("movement")
    movement.playToClient(
      S2CStartPrecisionMovementPayload.TYPE,
      S2CStartPrecisionMovementPayload.STREAM_CODEC,
    ) { p, ctx -> S2CStartPrecisionMovementPayload.handle(p, ctx) }

    // S2CCombatSpacingSnapshotPayload is the only type under this label, and it only travels from
    // server to client.
    val combatSpacing = event.registrar("combat_spacing")
    combatSpacing.playToClient(
      S2CCombatSpacingSnapshotPayload.TYPE,
      S2CCombatSpacingSnapshotPayload.STREAM_CODEC,
    ) { p, ctx -> S2CCombatSpacingSnapshotPayload.handle(p, ctx) }

      // The state_tree_editor registrar carries 32 types. The first 20 come from the
      // editor.state_tree package, and the last 12 come from editor.animation_graph, so the
      // animation graph editor shares this version label rather than having its own.
      val stateTreeEditor = event.registrar("state_tree_editor")
      // Ten client-to-server state tree edits come first: open editor, create, copy, rename and
      // delete of documents and packages, and setting the default tree.
      stateTreeEditor.playToServer(
        C2SOpenStateTreeEditorPayload.TYPE,
        C2SOpenStateTreeEditorPayload.STREAM_CODEC,
      ) { p, ctx -> C2SOpenStateTreeEditorPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SCreateStateTreeDocumentPayload.TYPE,
        C2SCreateStateTreeDocumentPayload.STREAM_CODEC,
      ) { p, ctx -> C2SCreateStateTreeDocumentPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SCreateStateTreePackagePayload.TYPE,
        C2SCreateStateTreePackagePayload.STREAM_CODEC,
      ) { p, ctx -> C2SCreateStateTreePackagePayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SCopyStateTreeDocumentPayload.TYPE,
        C2SCopyStateTreeDocumentPayload.STREAM_CODEC,
      ) { p, ctx -> C2SCopyStateTreeDocumentPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SCopyStateTreePackagePayload.TYPE,
        C2SCopyStateTreePackagePayload.STREAM_CODEC,
      ) { p, ctx -> C2SCopyStateTreePackagePayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SRenameStateTreePackagePayload.TYPE,
        C2SRenameStateTreePackagePayload.STREAM_CODEC,
      ) { p, ctx -> C2SRenameStateTreePackagePayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SRenameStateTreeDisplayNamePayload.TYPE,
        C2SRenameStateTreeDisplayNamePayload.STREAM_CODEC,
      ) { p, ctx -> C2SRenameStateTreeDisplayNamePayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SDeleteStateTreePackagePayload.TYPE,
        C2SDeleteStateTreePackagePayload.STREAM_CODEC,
      ) { p, ctx -> C2SDeleteStateTreePackagePayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SDeleteStateTreeDocumentPayload.TYPE,
        C2SDeleteStateTreeDocumentPayload.STREAM_CODEC,
      ) { p, ctx -> C2SDeleteStateTreeDocumentPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SSetDefaultStateTreePayload.TYPE,
        C2SSetDefaultStateTreePayload.STREAM_CODEC,
      ) { p, ctx -> C2SSetDefaultStateTreePayload.handle(p, ctx) }
      // Two client-bound replies follow: the editor open payload and the generic operation result.
      stateTreeEditor.playToClient(
        S2COpenStateTreeEditorPayload.TYPE,
        S2COpenStateTreeEditorPayload.STREAM_CODEC,
      ) { p, ctx -> S2COpenStateTreeEditorPayload.handle(p, ctx) }
      stateTreeEditor.playToClient(
        S2CStateTreeOperationResultPayload.TYPE,
        S2CStateTreeOperationResultPayload.STREAM_CODEC,
      ) { p, ctx -> S2CStateTreeOperationResultPayload.handle(p, ctx) }
      // Save, confirm draft and discard drafts form the next client-to-server block, with their
      // save and confirm results registered right after.
      stateTreeEditor.playToServer(
        C2SSaveStateTreeDocumentPayload.TYPE,
        C2SSaveStateTreeDocumentPayload.STREAM_CODEC,
      ) { p, ctx -> C2SSaveStateTreeDocumentPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SConfirmStateTreeBlueprintDraftPayload.TYPE,
        C2SConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC,
      ) { p, ctx -> C2SConfirmStateTreeBlueprintDraftPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SDiscardStateTreeBlueprintDraftsPayload.TYPE,
        C2SDiscardStateTreeBlueprintDraftsPayload.STREAM_CODEC,
      ) { p, ctx -> C2SDiscardStateTreeBlueprintDraftsPayload.handle(p, ctx) }
      stateTreeEditor.playToClient(
        S2CStateTreeSaveResultPayload.TYPE,
        S2CStateTreeSaveResultPayload.STREAM_CODEC,
      ) { p, ctx -> S2CStateTreeSaveResultPayload.handle(p, ctx) }
      stateTreeEditor.playToClient(
        S2CConfirmStateTreeBlueprintDraftPayload.TYPE,
        S2CConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC,
      ) { p, ctx -> S2CConfirmStateTreeBlueprintDraftPayload.handle(p, ctx) }
      // Blueprint and sub-graph opening both go to the server, and
      // S2COpenStateTreeBlueprintPayload is the client-bound type registered after them.
      stateTreeEditor.playToServer(
        C2SOpenStateTreeBlueprintPayload.TYPE,
        C2SOpenStateTreeBlueprintPayload.STREAM_CODEC,
      ) { p, ctx -> C2SOpenStateTreeBlueprintPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SOpenStateTreeSubGraphPayload.TYPE,
        C2SOpenStateTreeSubGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SOpenStateTreeSubGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToClient(
        S2COpenStateTreeBlueprintPayload.TYPE,
        S2COpenStateTreeBlueprintPayload.STREAM_CODEC,
      ) { p, ctx -> S2COpenStateTreeBlueprintPayload.handle(p, ctx) }
      // The animation graph types start here. Ten go to the server (create, copy, delete, resolve,
      // roll back temp files, reload, rename, save config, save blend spaces, list request) and
      // two go to the client (list and edit result).
      stateTreeEditor.playToServer(
        C2SCreateNpcAnimationGraphPayload.TYPE,
        C2SCreateNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SCreateNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SCopyNpcAnimationGraphPayload.TYPE,
        C2SCopyNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SCopyNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SDeleteNpcAnimationGraphPayload.TYPE,
        C2SDeleteNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SDeleteNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SResolveNpcAnimationGraphPayload.TYPE,
        C2SResolveNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SResolveNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SRollbackNpcAnimationGraphTempFilesPayload.TYPE,
        C2SRollbackNpcAnimationGraphTempFilesPayload.STREAM_CODEC,
      ) { p, ctx -> C2SRollbackNpcAnimationGraphTempFilesPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SReloadNpcAnimationGraphPayload.TYPE,
        C2SReloadNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SReloadNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SRenameNpcAnimationGraphPayload.TYPE,
        C2SRenameNpcAnimationGraphPayload.STREAM_CODEC,
      ) { p, ctx -> C2SRenameNpcAnimationGraphPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SSaveNpcAnimationGraphConfigPayload.TYPE,
        C2SSaveNpcAnimationGraphConfigPayload.STREAM_CODEC,
      ) { p, ctx -> C2SSaveNpcAnimationGraphConfigPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SSaveNpcAnimationGraphBlendSpacesPayload.TYPE,
        C2SSaveNpcAnimationGraphBlendSpacesPayload.STREAM_CODEC,
      ) { p, ctx -> C2SSaveNpcAnimationGraphBlendSpacesPayload.handle(p, ctx) }
      stateTreeEditor.playToServer(
        C2SRequestNpcAnimationGraphListPayload.TYPE,
        C2SRequestNpcAnimationGraphListPayload.STREAM_CODEC,
      ) { p, ctx -> C2SRequestNpcAnimationGraphListPayload.handle(p, ctx) }
      // S2CNpcAnimationGraphListPayload is the client-bound list, and the list request it sits
      // next to was registered as the last client-to-server type above.
      stateTreeEditor.playToClient(
        S2CNpcAnimationGraphListPayload.TYPE,
        S2CNpcAnimationGraphListPayload.STREAM_CODEC,
      ) { p, ctx -> S2CNpcAnimationGraphListPayload.handle(p, ctx) }
      stateTreeEditor.playToClient(
        S2CNpcAnimationGraphEditResultPayload.TYPE,
        S2CNpcAnimationGraphEditResultPayload.STREAM_CODEC,
      ) { p, ctx -> S2CNpcAnimationGraphEditResultPayload.handle(p, ctx) }

    // The animation_editor group has two client-to-server types, save document and commit
    // metadata, and one client-bound save result.
    val animationEditor = event.registrar("animation_editor")
    animationEditor.playToServer(
      C2SSaveAnimationEditorDocumentPayload.TYPE,
      C2SSaveAnimationEditorDocumentPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSaveAnimationEditorDocumentPayload.handle(p, ctx) }
    animationEditor.playToServer(
      C2SCommitAnimationEditorMetadataPayload.TYPE,
      C2SCommitAnimationEditorMetadataPayload.STREAM_CODEC,
    ) { p, ctx -> C2SCommitAnimationEditorMetadataPayload.handle(p, ctx) }
    animationEditor.playToClient(
      S2CAnimationEditorSaveResultPayload.TYPE,
      S2CAnimationEditorSaveResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CAnimationEditorSaveResultPayload.handle(p, ctx) }

    // These action runtime payloads come from another package (cn.velvatec.action.runtime.sync) but are
    // registered here with the rest of the module's traffic.
    val actionRuntime = event.registrar("action_runtime")
    // The mapped input type goes from client to server, and its result type below goes back to the
    // client under the same action_runtime label.
    actionRuntime.playToServer(
      C2SActionMappedInputPayload.TYPE,
      C2SActionMappedInputPayload.STREAM_CODEC,
    ) { p, ctx -> C2SActionMappedInputPayload.handle(p, ctx) }
    actionRuntime.playToClient(
      S2CActionMappedInputResultPayload.TYPE,
      S2CActionMappedInputResultPayload.STREAM_CODEC,
    ) { p, ctx -> S2CActionMappedInputResultPayload.handle(p, ctx) }
    // ActionHitStopPayload is client-bound only. It also comes from the action runtime sync
    // package and is handled through its own handle method.
    actionRuntime.playToClient(
      ActionHitStopPayload.TYPE,
      ActionHitStopPayload.STREAM_CODEC,
    ) { p, ctx -> ActionHitStopPayload.handle(p, ctx) }

    // The state_tree_runtime group has one client-to-server type, the input key, and four
    // client-bound types that switch jump, left click, block outline and movement speed behaviour
    // on the client.
    val stateTreeRuntime = event.registrar("state_tree_runtime")
    stateTreeRuntime.playToServer(
      C2SStateTreeInputKeyPayload.TYPE,
      C2SStateTreeInputKeyPayload.STREAM_CODEC,
    ) { p, ctx -> C2SStateTreeInputKeyPayload.handle(p, ctx) }
    stateTreeRuntime.playToClient(
      S2CSetVanillaPlayerJumpSuppressedPayload.TYPE,
      S2CSetVanillaPlayerJumpSuppressedPayload.STREAM_CODEC,
    ) { p, ctx -> S2CSetVanillaPlayerJumpSuppressedPayload.handle(p, ctx) }
    stateTreeRuntime.playToClient(
      S2CSetVanillaPlayerLeftClickSuppressedPayload.TYPE,
      S2CSetVanillaPlayerLeftClickSuppressedPayload.STREAM_CODEC,
    ) { p, ctx -> S2CSetVanillaPlayerLeftClickSuppressedPayload.handle(p, ctx) }
    // Unlike the neighbouring suppression toggles, this payload is named for a single action,
    // making the current player jump. It is still a plain client-bound registration.
    stateTreeRuntime.playToClient(
      S2CPerformCurrentPlayerJumpPayload.TYPE,
      S2CPerformCurrentPlayerJumpPayload.STREAM_CODEC,
    ) { p, ctx -> S2CPerformCurrentPlayerJumpPayload.handle(p, ctx) }
    stateTreeRuntime.playToClient(
      S2CSetPlayerBlockOutlineSuppressedPayload.TYPE,
      S2CSetPlayerBlockOutlineSuppressedPayload.STREAM_CODEC,
    ) { p, ctx -> S2CSetPlayerBlockOutlineSuppressedPayload.handle(p, ctx) }
    stateTreeRuntime.playToClient(
      S2CSetPlayerMovementSpeedTransitionPayload.TYPE,
      S2CSetPlayerMovementSpeedTransitionPayload.STREAM_CODEC,
    ) { p, ctx -> S2CSetPlayerMovementSpeedTransitionPayload.handle(p, ctx) }

    // The local is named debug but the version label is search_debug; the label is the string that
    // goes on the wire.
    val debug = event.registrar("search_debug")
    // The only client-to-server debug type; the two debug outputs below, ray and score, only
    // travel to the client.
    debug.playToServer(
      C2SSetNpcSearchDebugPayload.TYPE,
      C2SSetNpcSearchDebugPayload.STREAM_CODEC,
    ) { p, ctx -> C2SSetNpcSearchDebugPayload.handle(p, ctx) }
    debug.playToClient(
      S2CNpcSearchRayDebugPayload.TYPE,
      S2CNpcSearchRayDebugPayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcSearchRayDebugPayload.handle(p, ctx) }
    debug.playToClient(
      S2CNpcSearchScoreDebugPayload.TYPE,
      S2CNpcSearchScoreDebugPayload.STREAM_CODEC,
    ) { p, ctx -> S2CNpcSearchScoreDebugPayload.handle(p, ctx) }
  }
}
