/*
 * Registers every custom network payload of the mod with NeoForge, binding each payload's TYPE and
 * STREAM_CODEC to a handler that forwards to the payload's own static handler method. The public
 * register method must be called with the mod event bus, so that onRegisterPayloads runs when
 * NeoForge posts RegisterPayloadHandlersEvent; until then nothing is registered. Inside that
 * handler the payloads are split across several registrars, one per version string. Each call
 * fixes one direction: playToServer for client-to-server types and playToClient for
 * server-to-client types. The object keeps no state of its own, since everything registered lives
 * in the event's registrars.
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
import cn.velvatec.npc.network.editor.workspace.C2SRenameWorkspaceAssetPayload
import cn.velvatec.npc.network.editor.workspace.S2CWorkspaceAssetRenameResultPayload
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

/**
 * A stateless singleton. Its only job is to hook payload registration onto an event bus, so no
 * instance data has to be created or kept in step.
 */
object NpcNetworkPayloads {

    @JvmStatic
    fun register(bus: IEventBus) {
        // The bus reads the listener's event type from the parameter type of onRegisterPayloads,
        // so this listener fires only for RegisterPayloadHandlersEvent. That event is posted on
        // the mod event bus during mod loading. If the listener is added to another bus, or added
        // after the event has been posted, every payload below stays unregistered.
        bus.addListener(::onRegisterPayloads)
    }

    /**
     * Runs all registrations in one pass. Payloads are told apart by their TYPE, so the order of
     * calls inside a registrar does not change how incoming packets are dispatched. What matters
     * for each payload is the registrar it goes through, which sets its version, and the direction
     * method, which sets which side may receive it.
     */
    private fun onRegisterPayloads(event: RegisterPayloadHandlersEvent) {
        // The string passed to registrar is a network version, not a namespace; the payload's
        // identity comes from its TYPE. Every payload registered through itemRegistrar carries the
        // version "item". Both sides of a connection must be built with the same string for these
        // payloads to negotiate.
        val itemRegistrar = event.registrar("item")
        // playToServer declares ModelSwitchPayload as travelling from client to server, so this
        // handler is invoked on the server side. The trailing lambda is converted to NeoForge's
        // handler interface and hands the decoded payload and its context unchanged to the
        // payload's handle.
        itemRegistrar.playToServer(
            ModelSwitchPayload.TYPE,
            ModelSwitchPayload.STREAM_CODEC
        ) { payload, context ->
            ModelSwitchPayload.handle(payload, context)
        }
        // Payloads of both directions share the "editor" version here. The registrar also carries
        // EntityAssetPackSyncPayload and LoadPlayerPresetPayload from the pack package, so
        // grouping follows the version string rather than the Kotlin package. Moving a payload to
        // another registrar changes the version it negotiates under.
        val editorRegistrar = event.registrar("editor")
        // playToClient makes this a server-to-client type whose handler runs on the client. The
        // STREAM_CODEC is used to encode on the server and decode on the client, so both builds
        // must agree on its field layout.
        editorRegistrar.playToClient(
            S2COpenNpcBasicEditorPayload.TYPE,
            S2COpenNpcBasicEditorPayload.STREAM_CODEC
        ) { payload, context ->
            S2COpenNpcBasicEditorPayload.handle(payload, context)
        }
        // Has its own TYPE, so it is dispatched separately from the open-editor payload above even
        // though both concern the NPC basic editor. A client that receives one has no reason to
        // expect the other alongside it.
        editorRegistrar.playToClient(
            S2CRefreshNpcBasicSettingsPayload.TYPE,
            S2CRefreshNpcBasicSettingsPayload.STREAM_CODEC
        ) { payload, context ->
            S2CRefreshNpcBasicSettingsPayload.handle(payload, context)
        }
        // The player-side editor opens under the same "editor" version as the NPC-side one, so
        // changing that version string affects both editors together.
        editorRegistrar.playToClient(
            S2COpenPlayerBasicEditorPayload.TYPE,
            S2COpenPlayerBasicEditorPayload.STREAM_CODEC
        ) { payload, context ->
            S2COpenPlayerBasicEditorPayload.handle(payload, context)
        }
        // A client-bound snapshot. The server-bound request type for the same workspace,
        // C2SRequestPlayerWorkspaceSnapshotPayload, is registered further down on this same
        // registrar.
        editorRegistrar.playToClient(
            S2CPlayerWorkspaceSnapshotPayload.TYPE,
            S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            S2CPlayerWorkspaceSnapshotPayload.handle(payload, context)
        }
        // A client-bound result type. C2SUpdatePlayerStateTreeBindingsPayload, the server-bound
        // type for the same bindings, is declared a few calls later on this registrar.
        editorRegistrar.playToClient(
            S2CPlayerStateTreeBindingsResultPayload.TYPE,
            S2CPlayerStateTreeBindingsResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CPlayerStateTreeBindingsResultPayload.handle(payload, context)
        }
        // The only client-bound faction type. The five faction edits registered below all go the
        // other way, and all six share the "editor" version.
        editorRegistrar.playToClient(
            S2CSyncFactionLibraryPayload.TYPE,
            S2CSyncFactionLibraryPayload.STREAM_CODEC
        ) { payload, context ->
            S2CSyncFactionLibraryPayload.handle(payload, context)
        }
        // The server-bound editor types start here. Registration adds no checks on who sent a
        // packet, so any connected client can deliver one of these, and whatever validation of the
        // sender or target exists has to live in the payload's handle.
        editorRegistrar.playToServer(
            C2SOpenNpcBasicEditorPayload.TYPE,
            C2SOpenNpcBasicEditorPayload.STREAM_CODEC
        ) { payload, context ->
            C2SOpenNpcBasicEditorPayload.handle(payload, context)
        }
        // Server-bound counterpart of S2CRefreshNpcBasicSettingsPayload above; the settings travel
        // up through this type and the refresh type carries the other direction.
        editorRegistrar.playToServer(
            C2SUpdateNpcBasicSettingsPayload.TYPE,
            C2SUpdateNpcBasicSettingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SUpdateNpcBasicSettingsPayload.handle(payload, context)
        }
        // The player version of the basic-settings update. It has a separate TYPE and codec, so
        // its fields can differ from the NPC one without affecting it.
        editorRegistrar.playToServer(
            C2SUpdatePlayerBasicSettingsPayload.TYPE,
            C2SUpdatePlayerBasicSettingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SUpdatePlayerBasicSettingsPayload.handle(payload, context)
        }
        // Server-bound side of the player binding update; its client-bound result type was
        // registered earlier under S2CPlayerStateTreeBindingsResultPayload.
        editorRegistrar.playToServer(
            C2SUpdatePlayerStateTreeBindingsPayload.TYPE,
            C2SUpdatePlayerStateTreeBindingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SUpdatePlayerStateTreeBindingsPayload.handle(payload, context)
        }
        // Client-to-server request paired by subject with S2CPlayerWorkspaceSnapshotPayload above;
        // both must stay on this registrar to keep the same version.
        editorRegistrar.playToServer(
            C2SRequestPlayerWorkspaceSnapshotPayload.TYPE,
            C2SRequestPlayerWorkspaceSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRequestPlayerWorkspaceSnapshotPayload.handle(payload, context)
        }
        // Server-bound; whatever deletion C2SDeleteNpcPayload.handle performs happens on the
        // server, and no client-bound type for it is registered in this method.
        editorRegistrar.playToServer(
            C2SDeleteNpcPayload.TYPE,
            C2SDeleteNpcPayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteNpcPayload.handle(payload, context)
        }
        // This call and the four after it register the server-bound faction operations. All five
        // are handled on the server, and S2CSyncFactionLibraryPayload is the single client-bound
        // faction type.
        editorRegistrar.playToServer(
            C2SSetNpcFactionPayload.TYPE,
            C2SSetNpcFactionPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSetNpcFactionPayload.handle(payload, context)
        }
        editorRegistrar.playToServer(
            C2SSetFactionRelationPayload.TYPE,
            C2SSetFactionRelationPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSetFactionRelationPayload.handle(payload, context)
        }
        editorRegistrar.playToServer(
            C2SCreateFactionPayload.TYPE,
            C2SCreateFactionPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCreateFactionPayload.handle(payload, context)
        }
        editorRegistrar.playToServer(
            C2SDeleteFactionPayload.TYPE,
            C2SDeleteFactionPayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteFactionPayload.handle(payload, context)
        }
        editorRegistrar.playToServer(
            C2SRenameFactionPayload.TYPE,
            C2SRenameFactionPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRenameFactionPayload.handle(payload, context)
        }
        // The NPC binding update. Unlike the player version, no result type with a matching name
        // is registered for it here.
        editorRegistrar.playToServer(
            C2SUpdateNpcStateTreeBindingsPayload.TYPE,
            C2SUpdateNpcStateTreeBindingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SUpdateNpcStateTreeBindingsPayload.handle(payload, context)
        }
        // Server-bound NPC model switch. S2CNpcModelSwitchResultPayload, registered a few calls
        // below, is the client-bound type for the same subject.
        editorRegistrar.playToServer(
            C2SSwitchNpcModelPayload.TYPE,
            C2SSwitchNpcModelPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSwitchNpcModelPayload.handle(payload, context)
        }
        // Player model switch, kept separate from the NPC one; S2CPlayerModelSwitchResultPayload
        // below is its client-bound counterpart by name.
        editorRegistrar.playToServer(
            C2SSwitchPlayerModelPayload.TYPE,
            C2SSwitchPlayerModelPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSwitchPlayerModelPayload.handle(payload, context)
        }
        // Server-bound unbind request. S2CPlayerAnimationGraphUnbindResultPayload, registered
        // further down on this registrar, is the client-bound type for the same subject.
        editorRegistrar.playToServer(
            C2SUnbindPlayerAnimationGraphPayload.TYPE,
            C2SUnbindPlayerAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SUnbindPlayerAnimationGraphPayload.handle(payload, context)
        }
        // Client-bound results for the model switches; registering them after the requests has no
        // effect on dispatch.
        editorRegistrar.playToClient(
            S2CNpcModelSwitchResultPayload.TYPE,
            S2CNpcModelSwitchResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcModelSwitchResultPayload.handle(payload, context)
        }
        editorRegistrar.playToClient(
            S2CPlayerModelSwitchResultPayload.TYPE,
            S2CPlayerModelSwitchResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CPlayerModelSwitchResultPayload.handle(payload, context)
        }
        // Comes from the pack package but is registered under the "editor" version, so its version
        // follows this registrar and not its package.
        editorRegistrar.playToClient(
            EntityAssetPackSyncPayload.TYPE,
            EntityAssetPackSyncPayload.STREAM_CODEC
        ) { payload, context ->
            EntityAssetPackSyncPayload.handle(payload, context)
        }
        // Server-bound type from the pack package, also sharing the "editor" version. Its handler
        // runs on the server like the other playToServer entries.
        editorRegistrar.playToServer(
            LoadPlayerPresetPayload.TYPE,
            LoadPlayerPresetPayload.STREAM_CODEC
        ) { payload, context ->
            LoadPlayerPresetPayload.handle(payload, context)
        }
        editorRegistrar.playToClient(
            S2CPlayerAnimationGraphUnbindResultPayload.TYPE,
            S2CPlayerAnimationGraphUnbindResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CPlayerAnimationGraphUnbindResultPayload.handle(payload, context)
        }
        // Server-bound equipment binding save. S2CModelEquipmentBindingSaveResultPayload at the
        // end of this registrar is the client-bound type for the same subject.
        editorRegistrar.playToServer(
            C2SSaveModelEquipmentBindingPayload.TYPE,
            C2SSaveModelEquipmentBindingPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveModelEquipmentBindingPayload.handle(payload, context)
        }
        // Registered with the same TYPE, STREAM_CODEC and handle members as the other payload
        // types, so it plugs into the registrar in the same way.
        editorRegistrar.playToServer(
            C2SOpenEquipmentMenu.TYPE,
            C2SOpenEquipmentMenu.STREAM_CODEC
        ) { payload, context ->
            C2SOpenEquipmentMenu.handle(payload, context)
        }
        editorRegistrar.playToClient(
            S2CModelEquipmentBindingSaveResultPayload.TYPE,
            S2CModelEquipmentBindingSaveResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CModelEquipmentBindingSaveResultPayload.handle(payload, context)
        }

        // Payloads under the "preset" version. It also carries the workspace asset rename pair
        // from the editor.workspace package, so those negotiate under "preset" rather than
        // "editor".
        val presetRegistrar = event.registrar("preset")
        // The only client-bound type here apart from the two result types. It is sent by the
        // server and handled on the client.
        presetRegistrar.playToClient(
            S2COpenNpcCopyWandScreenPayload.TYPE,
            S2COpenNpcCopyWandScreenPayload.STREAM_CODEC
        ) { payload, context ->
            S2COpenNpcCopyWandScreenPayload.handle(payload, context)
        }
        // This call and the next three register the server-bound template operations: save, load,
        // delete and copy. Each has its own TYPE but none has its own result type; the one
        // client-bound template result follows them.
        presetRegistrar.playToServer(
            C2SSaveNpcTemplatePayload.TYPE,
            C2SSaveNpcTemplatePayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveNpcTemplatePayload.handle(payload, context)
        }
        presetRegistrar.playToServer(
            C2SLoadNpcTemplatePayload.TYPE,
            C2SLoadNpcTemplatePayload.STREAM_CODEC
        ) { payload, context ->
            C2SLoadNpcTemplatePayload.handle(payload, context)
        }
        presetRegistrar.playToServer(
            C2SDeleteNpcTemplatePayload.TYPE,
            C2SDeleteNpcTemplatePayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteNpcTemplatePayload.handle(payload, context)
        }
        presetRegistrar.playToServer(
            C2SCopyNpcTemplatePayload.TYPE,
            C2SCopyNpcTemplatePayload.STREAM_CODEC
        ) { payload, context ->
            C2SCopyNpcTemplatePayload.handle(payload, context)
        }
        // A single client-bound result type shared by name with all four template operations. Any
        // change to its codec affects how the outcome of every one of them reaches the client.
        presetRegistrar.playToClient(
            S2CNpcTemplateOperationResultPayload.TYPE,
            S2CNpcTemplateOperationResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcTemplateOperationResultPayload.handle(payload, context)
        }
        // The workspace rename request. Together with S2CWorkspaceAssetRenameResultPayload just
        // below, it forms the second server-bound and client-bound pair on this registrar.
        presetRegistrar.playToServer(
            C2SRenameWorkspaceAssetPayload.TYPE,
            C2SRenameWorkspaceAssetPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRenameWorkspaceAssetPayload.handle(payload, context)
        }
        presetRegistrar.playToClient(
            S2CWorkspaceAssetRenameResultPayload.TYPE,
            S2CWorkspaceAssetRenameResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CWorkspaceAssetRenameResultPayload.handle(payload, context)
        }

        // "rts_integration" holds two server-bound requests, place and manage, and their two
        // client-bound results. The results are registered in the opposite order to the requests,
        // which is harmless because dispatch goes by TYPE.
        val rtsIntegrationRegistrar = event.registrar("rts_integration")
        rtsIntegrationRegistrar.playToServer(
            C2SRtsNpcPlacePayload.TYPE,
            C2SRtsNpcPlacePayload.STREAM_CODEC
        ) { payload, context ->
            C2SRtsNpcPlacePayload.handle(payload, context)
        }
        rtsIntegrationRegistrar.playToServer(
            C2SRtsNpcManagePayload.TYPE,
            C2SRtsNpcManagePayload.STREAM_CODEC
        ) { payload, context ->
            C2SRtsNpcManagePayload.handle(payload, context)
        }
        rtsIntegrationRegistrar.playToClient(
            S2CRtsNpcManageResultPayload.TYPE,
            S2CRtsNpcManageResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CRtsNpcManageResultPayload.handle(payload, context)
        }
        rtsIntegrationRegistrar.playToClient(
            S2CRtsNpcPlaceResultPayload.TYPE,
            S2CRtsNpcPlaceResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CRtsNpcPlaceResultPayload.handle(payload, context)
        }

        // The "npc_ui" version covers three server-bound types and two client-bound ones, a
        // snapshot and a failure type. The failure type has its own TYPE, so a client handles it
        // separately from the snapshot.
        val npcUiRegistrar = event.registrar("npc_ui")
        npcUiRegistrar.playToServer(
            C2SRequestNpcUiSnapshotPayload.TYPE,
            C2SRequestNpcUiSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRequestNpcUiSnapshotPayload.handle(payload, context)
        }
        npcUiRegistrar.playToServer(
            C2SApplyNpcUiSettingsPayload.TYPE,
            C2SApplyNpcUiSettingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SApplyNpcUiSettingsPayload.handle(payload, context)
        }
        npcUiRegistrar.playToServer(
            C2SSyncNpcUiSettingsPayload.TYPE,
            C2SSyncNpcUiSettingsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSyncNpcUiSettingsPayload.handle(payload, context)
        }
        npcUiRegistrar.playToClient(
            S2CNpcUiSnapshotPayload.TYPE,
            S2CNpcUiSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcUiSnapshotPayload.handle(payload, context)
        }
        npcUiRegistrar.playToClient(
            S2CNpcUiRequestFailurePayload.TYPE,
            S2CNpcUiRequestFailurePayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcUiRequestFailurePayload.handle(payload, context)
        }

        // The camera version has one type per direction: control sync sent to clients, and the
        // target-lock switch sent from clients to the server.
        val cameraRegistrar = event.registrar("camera")
        cameraRegistrar.playToClient(
            CameraControlSyncPayload.TYPE,
            CameraControlSyncPayload.STREAM_CODEC
        ) { payload, context ->
            CameraControlSyncPayload.handle(payload, context)
        }
        cameraRegistrar.playToServer(
            C2STargetLockSwitchPayload.TYPE,
            C2STargetLockSwitchPayload.STREAM_CODEC
        ) { payload, context ->
            C2STargetLockSwitchPayload.handle(payload, context)
        }

        // CameraShakePayload comes from the animation camera package and is the only registration
        // that forwards to handleInClient instead of handle. Renaming either method must keep this
        // lambda in step.
        val visualRegistrar = event.registrar("visual_effect")
        visualRegistrar.playToClient(
            CameraShakePayload.TYPE,
            CameraShakePayload.STREAM_CODEC
        ) { payload, context ->
            CameraShakePayload.handleInClient(payload, context)
        }

        // The "movement" registrar and the "combat_spacing" registrar below each hold a single
        // client-bound type. Clients send nothing under either version.
        val movementRegistrar = event.registrar("movement")
        movementRegistrar.playToClient(
            S2CStartPrecisionMovementPayload.TYPE,
            S2CStartPrecisionMovementPayload.STREAM_CODEC
        ) { payload, context ->
            S2CStartPrecisionMovementPayload.handle(payload, context)
        }
        val combatSpacingRegistrar = event.registrar("combat_spacing")
        combatSpacingRegistrar.playToClient(
            S2CCombatSpacingSnapshotPayload.TYPE,
            S2CCombatSpacingSnapshotPayload.STREAM_CODEC
        ) { payload, context ->
            S2CCombatSpacingSnapshotPayload.handle(payload, context)
        }

        // The largest group: 34 registrations, 27 server-bound and 7 client-bound. Besides
        // state-tree document and package operations, it carries C2SMoveActionAssetPayload and all
        // the NPC animation graph payloads, so those negotiate under "state_tree_editor" and not
        // "animation_editor".
        val stateTreeEditorRegistrar = event.registrar("state_tree_editor")
        // Eleven server-bound document and package operations start here (open, create, copy,
        // move, rename, delete, set default). Their outcomes reach the client through the
        // client-bound types registered after them.
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeEditorPayload.TYPE,
            C2SOpenStateTreeEditorPayload.STREAM_CODEC
        ) { payload, context ->
            C2SOpenStateTreeEditorPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SCreateStateTreeDocumentPayload.TYPE,
            C2SCreateStateTreeDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCreateStateTreeDocumentPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SCreateStateTreePackagePayload.TYPE,
            C2SCreateStateTreePackagePayload.STREAM_CODEC
        ) { payload, context ->
            C2SCreateStateTreePackagePayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SCopyStateTreeDocumentPayload.TYPE,
            C2SCopyStateTreeDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCopyStateTreeDocumentPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SMoveStateTreeDocumentPayload.TYPE,
            C2SMoveStateTreeDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SMoveStateTreeDocumentPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SCopyStateTreePackagePayload.TYPE,
            C2SCopyStateTreePackagePayload.STREAM_CODEC
        ) { payload, context ->
            C2SCopyStateTreePackagePayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SRenameStateTreePackagePayload.TYPE,
            C2SRenameStateTreePackagePayload.STREAM_CODEC
        ) { payload, context ->
            C2SRenameStateTreePackagePayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SRenameStateTreeDisplayNamePayload.TYPE,
            C2SRenameStateTreeDisplayNamePayload.STREAM_CODEC
        ) { payload, context ->
            C2SRenameStateTreeDisplayNamePayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteStateTreePackagePayload.TYPE,
            C2SDeleteStateTreePackagePayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteStateTreePackagePayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteStateTreeDocumentPayload.TYPE,
            C2SDeleteStateTreeDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteStateTreeDocumentPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SSetDefaultStateTreePayload.TYPE,
            C2SSetDefaultStateTreePayload.STREAM_CODEC
        ) { payload, context ->
            C2SSetDefaultStateTreePayload.handle(payload, context)
        }
        // An action asset move from the editor.action package, handled on the server but versioned
        // with the state-tree editor.
        stateTreeEditorRegistrar.playToServer(
            C2SMoveActionAssetPayload.TYPE,
            C2SMoveActionAssetPayload.STREAM_CODEC
        ) { payload, context ->
            C2SMoveActionAssetPayload.handle(payload, context)
        }
        // Client-bound: opening the editor and reporting operation results. Both are received on
        // the client and must decode with the same codec the server encodes with.
        stateTreeEditorRegistrar.playToClient(
            S2COpenStateTreeEditorPayload.TYPE,
            S2COpenStateTreeEditorPayload.STREAM_CODEC
        ) { payload, context ->
            S2COpenStateTreeEditorPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToClient(
            S2CStateTreeOperationResultPayload.TYPE,
            S2CStateTreeOperationResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CStateTreeOperationResultPayload.handle(payload, context)
        }
        // Save, confirm-draft and discard-drafts are server-bound. S2CStateTreeSaveResultPayload
        // and S2CConfirmStateTreeBlueprintDraftPayload below carry the other direction; no
        // client-bound type named for discard is registered.
        stateTreeEditorRegistrar.playToServer(
            C2SSaveStateTreeDocumentPayload.TYPE,
            C2SSaveStateTreeDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveStateTreeDocumentPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SConfirmStateTreeBlueprintDraftPayload.TYPE,
            C2SConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC
        ) { payload, context ->
            C2SConfirmStateTreeBlueprintDraftPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SDiscardStateTreeBlueprintDraftsPayload.TYPE,
            C2SDiscardStateTreeBlueprintDraftsPayload.STREAM_CODEC
        ) { payload, context ->
            C2SDiscardStateTreeBlueprintDraftsPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToClient(
            S2CStateTreeSaveResultPayload.TYPE,
            S2CStateTreeSaveResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CStateTreeSaveResultPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToClient(
            S2CConfirmStateTreeBlueprintDraftPayload.TYPE,
            S2CConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC
        ) { payload, context ->
            S2CConfirmStateTreeBlueprintDraftPayload.handle(payload, context)
        }
        // Two server-bound open requests, for a blueprint and for a sub-graph. Only one
        // client-bound open-blueprint type follows them, so what the sub-graph request sends back,
        // if anything, is left to its handle.
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeBlueprintPayload.TYPE,
            C2SOpenStateTreeBlueprintPayload.STREAM_CODEC
        ) { payload, context ->
            C2SOpenStateTreeBlueprintPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeSubGraphPayload.TYPE,
            C2SOpenStateTreeSubGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SOpenStateTreeSubGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToClient(
            S2COpenStateTreeBlueprintPayload.TYPE,
            S2COpenStateTreeBlueprintPayload.STREAM_CODEC
        ) { payload, context ->
            S2COpenStateTreeBlueprintPayload.handle(payload, context)
        }
        // The NPC animation graph operations (create, copy, delete, resolve, rollback temp files,
        // reload, rename, save config, save blend spaces, request list) are all server-bound and
        // run on the server.
        stateTreeEditorRegistrar.playToServer(
            C2SCreateNpcAnimationGraphPayload.TYPE,
            C2SCreateNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCreateNpcAnimationGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SCopyNpcAnimationGraphPayload.TYPE,
            C2SCopyNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCopyNpcAnimationGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteNpcAnimationGraphPayload.TYPE,
            C2SDeleteNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SDeleteNpcAnimationGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SResolveNpcAnimationGraphPayload.TYPE,
            C2SResolveNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SResolveNpcAnimationGraphPayload.handle(payload, context)
        }
        // A separate server-bound type for rolling back temp files. The handler runs on the
        // server, so any files it touches are the server's.
        stateTreeEditorRegistrar.playToServer(
            C2SRollbackNpcAnimationGraphTempFilesPayload.TYPE,
            C2SRollbackNpcAnimationGraphTempFilesPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRollbackNpcAnimationGraphTempFilesPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SReloadNpcAnimationGraphPayload.TYPE,
            C2SReloadNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SReloadNpcAnimationGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SRenameNpcAnimationGraphPayload.TYPE,
            C2SRenameNpcAnimationGraphPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRenameNpcAnimationGraphPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SSaveNpcAnimationGraphConfigPayload.TYPE,
            C2SSaveNpcAnimationGraphConfigPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveNpcAnimationGraphConfigPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToServer(
            C2SSaveNpcAnimationGraphBlendSpacesPayload.TYPE,
            C2SSaveNpcAnimationGraphBlendSpacesPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveNpcAnimationGraphBlendSpacesPayload.handle(payload, context)
        }
        // A list request that the client sends. The client-bound S2CNpcAnimationGraphListPayload
        // registered right after it is its counterpart by name.
        stateTreeEditorRegistrar.playToServer(
            C2SRequestNpcAnimationGraphListPayload.TYPE,
            C2SRequestNpcAnimationGraphListPayload.STREAM_CODEC
        ) { payload, context ->
            C2SRequestNpcAnimationGraphListPayload.handle(payload, context)
        }
        stateTreeEditorRegistrar.playToClient(
            S2CNpcAnimationGraphListPayload.TYPE,
            S2CNpcAnimationGraphListPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcAnimationGraphListPayload.handle(payload, context)
        }
        // One client-bound edit result type shared by name with the animation graph operations
        // above, alongside the separate list type.
        stateTreeEditorRegistrar.playToClient(
            S2CNpcAnimationGraphEditResultPayload.TYPE,
            S2CNpcAnimationGraphEditResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcAnimationGraphEditResultPayload.handle(payload, context)
        }

        // The "animation_editor" version carries document saves and metadata commits from client
        // to server, plus one client-bound save result.
        val animationEditorRegistrar = event.registrar("animation_editor")
        animationEditorRegistrar.playToServer(
            C2SSaveAnimationEditorDocumentPayload.TYPE,
            C2SSaveAnimationEditorDocumentPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSaveAnimationEditorDocumentPayload.handle(payload, context)
        }
        animationEditorRegistrar.playToServer(
            C2SCommitAnimationEditorMetadataPayload.TYPE,
            C2SCommitAnimationEditorMetadataPayload.STREAM_CODEC
        ) { payload, context ->
            C2SCommitAnimationEditorMetadataPayload.handle(payload, context)
        }
        animationEditorRegistrar.playToClient(
            S2CAnimationEditorSaveResultPayload.TYPE,
            S2CAnimationEditorSaveResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CAnimationEditorSaveResultPayload.handle(payload, context)
        }

        // Action runtime payloads come from the action.runtime.sync package. One server-bound
        // input type and two client-bound types share the "action_runtime" version.
        val actionRuntimeRegistrar = event.registrar("action_runtime")
        actionRuntimeRegistrar.playToServer(
            C2SActionMappedInputPayload.TYPE,
            C2SActionMappedInputPayload.STREAM_CODEC
        ) { payload, context ->
            C2SActionMappedInputPayload.handle(payload, context)
        }
        actionRuntimeRegistrar.playToClient(
            S2CActionMappedInputResultPayload.TYPE,
            S2CActionMappedInputResultPayload.STREAM_CODEC
        ) { payload, context ->
            S2CActionMappedInputResultPayload.handle(payload, context)
        }
        // Client-bound only. The handler runs on the client and is a separate type from the input
        // result registered just above.
        actionRuntimeRegistrar.playToClient(
            ActionHitStopPayload.TYPE,
            ActionHitStopPayload.STREAM_CODEC
        ) { payload, context ->
            ActionHitStopPayload.handle(payload, context)
        }

        // State-tree runtime traffic: one server-bound input key type, then five client-bound
        // types that each carry a single player-side setting or action to the client.
        val stateTreeRuntimeRegistrar = event.registrar("state_tree_runtime")
        stateTreeRuntimeRegistrar.playToServer(
            C2SStateTreeInputKeyPayload.TYPE,
            C2SStateTreeInputKeyPayload.STREAM_CODEC
        ) { payload, context ->
            C2SStateTreeInputKeyPayload.handle(payload, context)
        }
        // Jump suppression, left-click suppression, the jump request, block outline suppression
        // and the speed transition each have their own TYPE, so the client handles every one of
        // them independently.
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetVanillaPlayerJumpSuppressedPayload.TYPE,
            S2CSetVanillaPlayerJumpSuppressedPayload.STREAM_CODEC
        ) { payload, context ->
            S2CSetVanillaPlayerJumpSuppressedPayload.handle(payload, context)
        }
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetVanillaPlayerLeftClickSuppressedPayload.TYPE,
            S2CSetVanillaPlayerLeftClickSuppressedPayload.STREAM_CODEC
        ) { payload, context ->
            S2CSetVanillaPlayerLeftClickSuppressedPayload.handle(payload, context)
        }
        stateTreeRuntimeRegistrar.playToClient(
            S2CPerformCurrentPlayerJumpPayload.TYPE,
            S2CPerformCurrentPlayerJumpPayload.STREAM_CODEC
        ) { payload, context ->
            S2CPerformCurrentPlayerJumpPayload.handle(payload, context)
        }
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetPlayerBlockOutlineSuppressedPayload.TYPE,
            S2CSetPlayerBlockOutlineSuppressedPayload.STREAM_CODEC
        ) { payload, context ->
            S2CSetPlayerBlockOutlineSuppressedPayload.handle(payload, context)
        }
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetPlayerMovementSpeedTransitionPayload.TYPE,
            S2CSetPlayerMovementSpeedTransitionPayload.STREAM_CODEC
        ) { payload, context ->
            S2CSetPlayerMovementSpeedTransitionPayload.handle(payload, context)
        }

        // The variable is named debugRegistrar, but the version string is "search_debug". That
        // string, not the variable name, is what the payloads below negotiate under.
        val debugRegistrar = event.registrar("search_debug")
        debugRegistrar.playToServer(
            C2SSetNpcSearchDebugPayload.TYPE,
            C2SSetNpcSearchDebugPayload.STREAM_CODEC
        ) { payload, context ->
            C2SSetNpcSearchDebugPayload.handle(payload, context)
        }
        // The two client-bound debug types, ray and score, are dispatched separately from each
        // other. The server-bound setting type above is the only one clients send under this
        // version.
        debugRegistrar.playToClient(
            S2CNpcSearchRayDebugPayload.TYPE,
            S2CNpcSearchRayDebugPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcSearchRayDebugPayload.handle(payload, context)
        }
        debugRegistrar.playToClient(
            S2CNpcSearchScoreDebugPayload.TYPE,
            S2CNpcSearchScoreDebugPayload.STREAM_CODEC
        ) { payload, context ->
            S2CNpcSearchScoreDebugPayload.handle(payload, context)
        }
    }
}
