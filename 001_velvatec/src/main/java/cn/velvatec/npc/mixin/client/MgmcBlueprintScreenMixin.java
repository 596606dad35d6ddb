/*
 * Adds behaviour to the host BlueprintScreen through Mixin injections, so one node-graph editor
 * can serve several kinds of asset: state tree blueprints and their subgraphs, animation graph
 * blueprints with an asset sidebar, action notify graph drafts and a notification library. Each
 * handler first works out which kind of session the screen belongs to by looking up blueprintName
 * in the session registries. It then either reroutes the host behaviour for save, close, toolbar
 * buttons, keys, clicks and rendering, or lets the host code run. Per-screen state lives in the
 * @Unique fields: sidebar UIs that are mounted again after every load, pointer-capture flags,
 * paste baselines, unsaved-leave overlay flags and a pending view-centering request. Graph content
 * is read from the shadowed BlueprintState and serialized to JSON through reflection; on the state
 * tree path that JSON is handed to a parent StateTreeEditorScreen as drafts or confirmation
 * requests.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner;
import cn.velvatec.action.editor.blueprint.ActionNotifyGraphEditorSession;
import cn.velvatec.animation.asset.AnimationClipSet;
import cn.velvatec.model.ModelIndex;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeSubGraphPayload;
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload;
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload;
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor;
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable;
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession;
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient;
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorEntry;
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession;
import cn.velvatec.tools.blueprint.client.SparkAnimationGraphBlueprintEditorEntry;
import cn.velvatec.tools.blueprint.client.notification.NotificationLibraryGraphEditorSession;
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeMgmcEventEntryPorts;
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphBlueprintSidebar;
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphEditorSession;
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphSessionInfo;
import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.tools.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphReference;
import cn.velvatec.tools.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper;
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore;
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService;
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver;
import cn.velvatec.ui.blueprint.AnimationGraphAssetSidebar;
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup;
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen;
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorShellScreen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.client.gui.screens.BlueprintHelpScreen;
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap is off on the class and on every injector, so method and field targets are matched by the
 * names written here. Several injectors also set require = 0, which lets the class apply even when
 * that call site is not found.
 */
@Mixin(value = BlueprintScreen.class, remap = false)
public abstract class MgmcBlueprintScreenMixin {
    /**
     * Shadowed host fields. blueprintName is the key for every session lookup in this class,
     * parent is the screen returned to on close, and state holds the live nodes, connections,
     * viewport, selection and dirty flag that most handlers read or change.
     */
    @Shadow @Final private String blueprintName;
    @Shadow @Final private Screen parent;
    @Shadow @Final private BlueprintState state;
    /**
     * Id of the last openable node that got a left click. An empty string means no click is
     * pending, and it is reset after a successful open so that a third quick click does not open
     * the target again.
     */
    @Unique private String dbeNpc$lastSparkOpenClickNodeId = "";
    /**
     * Wall-clock millisecond time of that click. A second click on the same node id within 350 ms
     * counts as a double click.
     */
    @Unique private long dbeNpc$lastSparkOpenClickTimeMs;
    /**
     * Created again on every loadFromNetwork. A non-null value marks this screen as hosting the
     * animation graph asset sidebar, and many handlers branch on that null check.
     */
    @Unique private AnimationGraphAssetSidebar dbeNpc$sparkAnimationSidebar;
    /**
     * Widget tree built from the sidebar. It is null whenever the sidebar is null or gives no UI,
     * so every use checks it first.
     */
    @Unique private ModularUI dbeNpc$sparkAnimationSidebarUi;
    /**
     * Sidebar UI for state tree blueprints. It is rebuilt after each load, and on init for
     * sessions that are not state tree sessions.
     */
    @Unique private ModularUI dbeNpc$stateTreeSidebarUi;
    /**
     * nanoTime stamp taken at the start of loadFromNetwork for state tree sessions. The TAIL
     * handler of the same method uses it to log how long the core load took.
     */
    @Unique private long dbeNpc$stateTreeLoadStartedAt;
    /**
     * Set when a mouse press lands inside the state tree sidebar, so drags and the release go to
     * the same widget even if the pointer leaves it. It is cleared on release and when the UI is
     * remounted.
     */
    @Unique private boolean dbeNpc$stateTreeSidebarPointerCaptured;
    /**
     * The same capture flag for the animation sidebar. It is also set when the unsaved-leave
     * overlay takes a click.
     */
    @Unique private boolean dbeNpc$sparkAnimationSidebarPointerCaptured;
    /**
     * Snapshot of a multi-node selection taken before the host handles a left click on one of the
     * selected animation nodes. It is consumed in the TAIL click handler and is otherwise an empty
     * immutable list.
     */
    @Unique private List<GuiNode> dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
    /**
     * Set after each load that produced a sidebar. The render HEAD handler clears it once the view
     * has been centred on the graph, or when there is nothing to centre.
     */
    @Unique private boolean dbeNpc$sparkAnimationCenterViewPending;
    /**
     * Frames still allowed for nodes to report a real size before the view is centred anyway. It
     * is set to DBE_NPC_SPARK_ANIMATION_CENTER_WAIT_FRAMES on each load.
     */
    @Unique private int dbeNpc$sparkAnimationCenterViewWaitFrames;
    /**
     * True while the unsaved-changes overlay is shown. Keys, clicks and further close requests are
     * held back while it is open.
     */
    @Unique private boolean dbeNpc$sparkAnimationUnsavedLeaveOpen;
    /**
     * True from the moment "save and leave" starts a save until its result arrives. It blocks a
     * second save request and the Escape shortcuts.
     */
    @Unique private boolean dbeNpc$sparkAnimationSavingAndLeaving;
    /**
     * Whether the custom "create subgraph" context menu is open. While it is open the host node
     * menu is forced closed at every render.
     */
    @Unique private boolean dbeNpc$stateTreeSubGraphMenuOpen;
    /**
     * Screen position where the create menu was opened, cast to int from the right-click position.
     * Its 120 by 22 box is drawn and hit-tested from here.
     */
    @Unique private int dbeNpc$stateTreeSubGraphMenuX;
    @Unique private int dbeNpc$stateTreeSubGraphMenuY;
    /**
     * Node ids that existed just before a Ctrl+V in a state tree session. After the paste, nodes
     * whose ids are not in this set are treated as pasted.
     */
    @Unique private Set<String> dbeNpc$stateTreeSubGraphPrePasteNodeIds = Set.of();
    /**
     * Guards the state tree baseline. The fork-after-paste handler only trusts the set when the
     * HEAD key handler recorded it during the same Ctrl+V key press.
     */
    @Unique private boolean dbeNpc$stateTreeSubGraphPasteBaselineReady;
    /**
     * Pre-paste node ids for animation graph sessions, used in the same way as the state tree
     * baseline.
     */
    @Unique private Set<String> dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = Set.of();
    /**
     * Readiness flag for the animation baseline. It is reset after every fork attempt and on every
     * other key press.
     */
    @Unique private boolean dbeNpc$sparkAnimationSubGraphPasteBaselineReady;

    /**
     * Layout of the right-aligned subgraph toolbar. The five widths (20, 20, 40, 70 and 50) plus
     * four gaps of 3 give a row 212 pixels wide.
     */
    @Unique private static final int DBE_NPC_SUBGRAPH_SAVE_BUTTON_WIDTH = 50;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_Y = 3;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP = 3;
    @Unique private static final int DBE_NPC_SUBGRAPH_HELP_BUTTON_WIDTH = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_SETTINGS_BUTTON_WIDTH = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_RESET_VIEW_BUTTON_WIDTH = 70;
    @Unique private static final int DBE_NPC_SUBGRAPH_AUTO_LAYOUT_BUTTON_WIDTH = 40;
    /**
     * Lowest y of the toolbar band: 3 + 20 + 3 = 26. Clicks above it, the status line and the
     * centering area all use this value.
     */
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM = DBE_NPC_SUBGRAPH_TOP_BUTTON_Y + DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT + 3;
    /**
     * The status text starts at x = 80 and is drawn at y = 3 + 6 = 9, which lines it up with the
     * button labels that sit 6 pixels below the button top.
     */
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_TOP_STATUS_LEFT = 80;
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_TOP_STATUS_Y = DBE_NPC_SUBGRAPH_TOP_BUTTON_Y + 6;
    /**
     * Y of the node and connection count line that replaces the host's own count in animation
     * graph sessions.
     */
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_STATS_Y = 32;
    /**
     * Up to 8 render frames are spent waiting for node sizes before centering uses the default
     * sizes.
     */
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_CENTER_WAIT_FRAMES = 8;
    /**
     * Fallback node size for centering when a node still reports a width or height of 1 or less,
     * as a freshly loaded node may.
     */
    @Unique private static final float DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_WIDTH = 160.0F;
    @Unique private static final float DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_HEIGHT = 72.0F;
    /**
     * Left-to-right order of the relocated subgraph toolbar. Both the x positions and the row
     * width are computed by walking this array.
     */
    @Unique private static final String[] DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER = {
            "help",
            "settings",
            "auto_layout",
            "reset_view",
            "save"
    };

    /**
     * Runs before the host save. Sidebar variable edits are committed first for every kind of
     * session, then the save is routed by session kind: notification library, action notify draft,
     * state tree subgraph, and finally the animation sidebar. When none of these matches, or the
     * sidebar's save returns false, the host save goes on.
     */
    @Inject(
            method = "saveBlueprint",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$saveSparkAnimationGraphThroughSidecar(CallbackInfo ci) {
        dbeNpc$commitStateTreeVariableDrafts();
        if (NotificationLibraryGraphEditorSession.isSession(blueprintName)) {
            String json = dbeNpc$serializeCurrentBlueprint();
            // A blank string is what serialization returns when reflection fails. It counts as a
            // failed save and the session save method is never called with it.
            boolean saved = !json.isBlank() && NotificationLibraryGraphEditorSession.save(blueprintName, json);
            state.showNotification(saved ? "通知库已保存" : "通知库保存失败");
            if (saved) {
                state.isDirty = false;
            }
            ci.cancel();
            return;
        }
        if (ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            String json = dbeNpc$serializeCurrentBlueprint();
            // The parent screen is passed as the draft owner only when it implements
            // ActionNotifyGraphDraftOwner; otherwise null is passed.
            ActionNotifyGraphDraftOwner draftOwner = parent instanceof ActionNotifyGraphDraftOwner owner ? owner : null;
            boolean saved = !json.isBlank() && ActionNotifyGraphEditorSession.save(blueprintName, json, draftOwner);
            state.showNotification(saved ? "已保存通知子图草稿" : "通知子图草稿保存失败");
            if (saved) {
                state.isDirty = false;
            }
            ci.cancel();
            return;
        }
        if (dbeNpc$isStateTreeSubGraphBlueprintSession()) {
            // Subgraph saves go through the state tree editor's confirmation flow instead of the
            // host save, so the host save is always cancelled here.
            dbeNpc$saveStateTreeSubGraphBlueprintNow();
            ci.cancel();
            return;
        }
        // The dirty flag is cleared and the host save skipped only when the sidebar reports that
        // it handled the save.
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.saveFromMgmcButton()) {
            state.isDirty = false;
            ci.cancel();
        }
    }

    /**
     * Builds a new widget tree each time it is called, because the sidebar itself is replaced on
     * every load. setScreenAndInit binds the tree to this screen so it lays itself out against the
     * current screen size.
     */
    @Unique
    private void dbeNpc$mountSparkAnimationSidebarUi() {
        dbeNpc$sparkAnimationSidebarUi = dbeNpc$sparkAnimationSidebar == null ? null : dbeNpc$sparkAnimationSidebar.createTypedUi();
        if (dbeNpc$sparkAnimationSidebarUi != null) {
            dbeNpc$sparkAnimationSidebarUi.setScreenAndInit((Screen) (Object) this);
        }
    }

    /**
     * Rebuilds the state tree sidebar UI and passes two callbacks: subgraph id or name edits go to
     * applySubGraphSettingsEdits, and variable edits go to the parent state tree editor. The
     * capture flag is reset because any earlier pointer capture belonged to the old widget tree.
     */
    @Unique
    private void dbeNpc$mountStateTreeSidebarUi() {
        long startedAt = System.nanoTime();
        dbeNpc$stateTreeSidebarUi = StateTreeSubGraphBlueprintSidebar.createTypedUi(
                state,
                blueprintName,
                dbeNpc$stateTreeEditorParent(),
                (subGraphId, displayName) -> dbeNpc$applySubGraphSettingsEdits(subGraphId, displayName),
                (stateId, stableVariables, stateVariables) -> dbeNpc$applyStateTreeVariableDrafts(
                        stateId,
                        stableVariables,
                        stateVariables
                )
        );
        dbeNpc$stateTreeSidebarPointerCaptured = false;
        if (dbeNpc$stateTreeSidebarUi != null) {
            dbeNpc$stateTreeSidebarUi.setScreenAndInit((Screen) (Object) this);
        }
        // Mount time is logged only for state tree sessions, tagged with the open request id so it
        // can be matched with the core load log line.
        if (dbeNpc$isStateTreeBlueprintSession()) {
            DbeNpc.LOGGER.info("[StateTreeBlueprintOpen] request={} phase=sidecar_mount elapsedMs={} mounted={} blueprint={}",
                    dbeNpc$stateTreeOpenRequestId(),
                    (System.nanoTime() - startedAt) / 1_000_000L,
                    dbeNpc$stateTreeSidebarUi != null,
                    blueprintName);
        }
    }

    /**
     * Records the start time so the TAIL handler of loadFromNetwork can log the elapsed time in
     * whole milliseconds.
     */
    @Inject(
            method = "loadFromNetwork",
            at = @At("HEAD"),
            remap = false
    )
    private void dbeNpc$traceStateTreeLoadStart(String json, long version, CallbackInfo ci) {
        if (dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$stateTreeLoadStartedAt = System.nanoTime();
        }
    }

    /**
     * Wraps the host's per-tick state update. A reset_view long press is seen finishing when the
     * button was the long-press target with the mouse down before the tick, and after the tick the
     * target is cleared and the view is animating. The target pan is then moved right by half of
     * the sidebar's left inset, so the graph lands in the middle of the visible canvas. For
     * example, an inset of 200 gives targetPanX = 100.
     */
    @Redirect(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/BlueprintState;tick(IIIIZ)V"
            ),
            remap = false
    )
    private void dbeNpc$centerStateTreeResetView(BlueprintState state, int screenWidth, int screenHeight, int mouseX, int mouseY, boolean mouseDown) {
        boolean resetting = mouseDown && "reset_view".equals(state.buttonLongPressTarget);
        state.tick(screenWidth, screenHeight, mouseX, mouseY, mouseDown);
        if (resetting && state.buttonLongPressTarget == null && state.isAnimatingView) {
            state.viewManager.targetPanX = StateTreeSubGraphBlueprintSidebar.visibleCanvasLeftInset(blueprintName) / 2.0F;
        }
    }

    /**
     * Runs after every host init, which includes resizes. The animation sidebar UI is remounted
     * against the new size, while a new sidebar only comes from a load. For state tree sessions
     * the state tree sidebar is mounted from the load handler only.
     */
    @Inject(
            method = "init",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$resetSparkAnimationInputStateOnInit(CallbackInfo ci) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationInputStateForKeyboard();
        }
        dbeNpc$mountSparkAnimationSidebarUi();
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$mountStateTreeSidebarUi();
        }
    }

    /**
     * Runs after the host has rebuilt the graph from JSON. The order of steps matters: the
     * animation sidebar is built from the same JSON, centering is scheduled, and the state tree
     * sidebar data is refreshed before its UI is mounted. Event entry ports are reapplied last so
     * they change the freshly loaded nodes.
     */
    @Inject(
            method = "loadFromNetwork",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$applyEventEntryPortsAfterLoad(String json, long version, CallbackInfo ci) {
        if (dbeNpc$isStateTreeBlueprintSession()) {
            DbeNpc.LOGGER.info("[StateTreeBlueprintOpen] request={} phase=mgmc_core_load elapsedMs={} blueprint={} jsonChars={} nodes={} connections={}",
                    dbeNpc$stateTreeOpenRequestId(),
                    (System.nanoTime() - dbeNpc$stateTreeLoadStartedAt) / 1_000_000L,
                    blueprintName,
                    json == null ? 0 : json.length(),
                    state.nodes.size(),
                    state.connections.size());
        }
        // AnimationGraphAssetSidebar.create is called for every blueprint load, and its result
        // decides whether this screen counts as having an animation sidebar from now on.
        dbeNpc$sparkAnimationSidebar = AnimationGraphAssetSidebar.create((Screen) (Object) this, state, blueprintName, json);
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            DbeNpc.LOGGER.debug("mgmc.animation_load_trace blueprint={} jsonLength={} sidebar={} nodes={} connections={}",
                    blueprintName,
                    json == null ? 0 : json.length(),
                    dbeNpc$sparkAnimationSidebar != null,
                    state.nodes.size(),
                    state.connections.size());
        }
        // Centering waits for a render frame, because node sizes are not known straight after
        // loading.
        dbeNpc$sparkAnimationCenterViewPending = dbeNpc$sparkAnimationSidebar != null;
        dbeNpc$sparkAnimationCenterViewWaitFrames = DBE_NPC_SPARK_ANIMATION_CENTER_WAIT_FRAMES;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$resetSparkAnimationInputStateForKeyboard();
        }
        dbeNpc$mountSparkAnimationSidebarUi();
        StateTreeSubGraphBlueprintSidebar.refresh(blueprintName);
        dbeNpc$mountStateTreeSidebarUi();
        StateTreeMgmcEventEntryPorts.reapply(blueprintName, state);
    }

    /**
     * Reads the open-request id that tags the state tree load logs. The result is "" when there is
     * no registered session or no id.
     */
    @Unique
    private String dbeNpc$stateTreeOpenRequestId() {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        return session == null ? "" : session.getMetadata().getOrDefault("state_tree_open_request_id", "");
    }

    /**
     * Resets all modal input state for animation editing: the unsaved overlay, the save-in-flight
     * flag, the create menu and the input choice popup, and clears widget focus. The focus is
     * cleared at once and again on the next client task.
     */
    @Unique
    private void dbeNpc$resetSparkAnimationInputStateForKeyboard() {
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.hideUnsavedLeaveOverlay();
        }
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        MgmcInputChoicePopup.close();
        Screen self = (Screen) (Object) this;
        self.setFocused(null);
        Minecraft minecraft = Minecraft.getInstance();
        // Clear focus again on the next client task, after the screen finished its own setup.
        minecraft.execute(() -> {
            // The deferred clear applies only if this screen is still the one shown, so a screen
            // opened in the meantime keeps its focus.
            if (minecraft.screen == self) {
                self.setFocused(null);
            }
        });
    }

    /**
     * After the server confirms a successful save, the sidebar is told about it. A state tree
     * session also pushes its current graph to the parent editor as a draft, so the parent holds
     * the saved content.
     */
    @Inject(
            method = "onSaveResult",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$saveStateTreeAfterBlueprintSave(boolean success, String message, long version, CallbackInfo ci) {
        if (success && dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.onBlueprintSaveConfirmed();
        }
        if (success && dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$captureStateTreeBlueprintDraft();
        }
    }

    /**
     * Closing a state tree blueprint never runs the host close. Variable drafts and the graph
     * draft go to the parent state tree editor, then the session is forgotten and the parent is
     * shown.
     */
    @Inject(
            method = "onClose",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$returnStateTreeBlueprintToParent(CallbackInfo ci) {
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            return;
        }

        ci.cancel();
        dbeNpc$commitStateTreeVariableDrafts();
        dbeNpc$captureStateTreeBlueprintDraft();
        dbeNpc$returnToParent();
    }

    /**
     * Close handling for action notify subgraphs. A clean graph is closed without saving; a dirty
     * graph is saved as a draft and left only if that worked. With no parent, or when the draft
     * cannot be saved, a notification is shown and the screen stays open so edits are kept.
     */
    @Inject(
            method = "onClose",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$returnActionNotifyGraphToParent(CallbackInfo ci) {
        if (!ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            return;
        }

        ci.cancel();
        if (parent == null) {
            state.showNotification("通知子图返回失败，编辑内容仍保留在当前界面");
            return;
        }

        if (!state.isDirty) {
            ActionNotifyGraphEditorSession.closeWithoutSave(blueprintName);
            Minecraft.getInstance().setScreen(parent);
            return;
        }

        String json = dbeNpc$serializeCurrentBlueprint();
        ActionNotifyGraphDraftOwner draftOwner = parent instanceof ActionNotifyGraphDraftOwner owner ? owner : null;
        boolean drafted = !json.isBlank() && ActionNotifyGraphEditorSession.saveAndClose(blueprintName, json, draftOwner);
        if (!drafted) {
            state.showNotification("通知子图草稿保存失败，未离开当前界面");
            return;
        }

        state.isDirty = false;
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * NotificationLibraryGraphEditorSession.requestClose gets the serialized graph and the dirty
     * flag and is left to decide how to close. A notification is shown here only when it returns
     * false or the graph could not be serialized.
     */
    @Inject(
            method = "onClose",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$returnNotificationLibraryGraphToParent(CallbackInfo ci) {
        if (!NotificationLibraryGraphEditorSession.isSession(blueprintName)) {
            return;
        }

        ci.cancel();
        String json = dbeNpc$serializeCurrentBlueprint();
        boolean handled = !json.isBlank()
                && NotificationLibraryGraphEditorSession.requestClose(
                (Screen) (Object) this,
                parent,
                blueprintName,
                json,
                state.isDirty
        );
        if (!handled) {
            state.showNotification("通知库返回失败，编辑内容仍保留在当前界面");
        }
    }

    /**
     * When the sidebar hides the host save button, close captures a draft and goes straight back
     * without asking about unsaved changes. The redirect helper turns a blueprint selection screen
     * into the parent for animation sessions.
     */
    @Inject(
            method = "onClose",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$returnSparkAnimationSubGraphToParent(CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebar == null || !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }

        ci.cancel();
        dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
    }

    /**
     * Close handling when the sidebar shows its own save button. A second close while the overlay
     * is open is swallowed. With no unsaved changes, the host close runs and its setScreen call is
     * redirected below. Otherwise the overlay opens with save-and-leave, leave and continue
     * callbacks, and the host close is cancelled.
     */
    @Inject(
            method = "onClose",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$showSparkAnimationUnsavedLeaveOverlay(CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        if (dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            ci.cancel();
            return;
        }
        if (!dbeNpc$sparkAnimationSidebar.hasUnsavedChanges(state.isDirty)) {
            return;
        }

        dbeNpc$sparkAnimationUnsavedLeaveOpen = true;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        MgmcInputChoicePopup.close();
        dbeNpc$sparkAnimationSidebar.showUnsavedLeaveOverlay(
                false,
                this::dbeNpc$saveSparkAnimationAndLeave,
                this::dbeNpc$leaveSparkAnimationWithoutSaving,
                this::dbeNpc$continueEditingSparkAnimation
        );
        ci.cancel();
    }

    /**
     * Replaces the screen switch inside the host close. Modal and confirm screens pass through
     * untouched so the host can still ask its own question; the class name is matched when it
     * equals InputModalScreen or contains "confirm". Any real departure first saves a draft and
     * rolls back temporary files, then goes through the selection-screen redirect.
     */
    @Redirect(
            method = "onClose",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$returnSparkAnimationGraphCloseToParent(Minecraft minecraft, Screen nextScreen) {
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$isCloseIntermediateScreen(nextScreen)) {
            minecraft.setScreen(nextScreen);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        minecraft.setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(nextScreen));
    }

    // Targets the confirm-close lambda inside onClose.
    @Redirect(
            method = "lambda$onClose$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$returnSparkAnimationGraphConfirmCloseToParent(Minecraft minecraft, Screen nextScreen) {
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        minecraft.setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(nextScreen));
    }

    /**
     * Intercepts every top-bar custom button the host draws. For each call it may first draw the
     * animation status text, using that button's x as the right edge, and then decides whether the
     * button is hidden, restyled, moved or drawn as usual.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;renderCustomButton(Lnet/minecraft/client/gui/GuiGraphics;IIIIIILnet/minecraft/network/chat/Component;Ljava/lang/String;)V"
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$hideStateTreeBlueprintSaveButton(
            BlueprintScreen screen,
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            int height,
            Component label,
            String action
    ) {
        if (dbeNpc$sparkAnimationSidebar != null && !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            dbeNpc$renderSparkAnimationTopStatusInTopLayer(guiGraphics, x, y, height);
        }
        // The main state tree graph and action notify graphs have no save button; their toolbar
        // save click is handled by the saveBlueprint redirect in mouseClicked. State tree
        // subgraphs keep theirs, but it is moved into the right-aligned row.
        if (dbeNpc$isStateTreeBlueprintSession() && !dbeNpc$isStateTreeSubGraphBlueprintSession() && "save".equals(action)) {
            return;
        }
        if (ActionNotifyGraphEditorSession.isSession(blueprintName) && "save".equals(action)) {
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && "save".equals(action) && dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        // In animation sessions that keep the save button, it is drawn in the flat top-bar style
        // with a label from the sidebar that depends on the dirty flag. The host's label argument
        // is not used for this button.
        if (dbeNpc$sparkAnimationSidebar != null && "save".equals(action) && !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            dbeNpc$renderStateTreeStyleTopButton(
                    guiGraphics,
                    mouseX,
                    mouseY,
                    x,
                    y,
                    width,
                    height,
                    Component.literal(dbeNpc$sparkAnimationSidebar.mgmcSaveButtonLabel(state.isDirty))
            );
            return;
        }
        // For subgraph sessions only the x position and width are replaced. Both come from the
        // fixed button order, so drawing and hit-testing in mouseClicked agree on where each
        // button is.
        if (dbeNpc$isStateTreeSubGraphBlueprintSession() && dbeNpc$isSubGraphTopButtonAction(action)) {
            dbeNpc$renderSubGraphTopButton(guiGraphics, mouseX, mouseY, dbeNpc$subGraphTopButtonX(action), dbeNpc$subGraphTopButtonWidth(action), label, action);
            return;
        }
        dbeNpc$callRenderCustomButton(guiGraphics, mouseX, mouseY, x, y, width, height, label, action);
    }

    /**
     * Draws the sidebar's status string from x = 80 up to 8 pixels before the given right edge. It
     * is skipped when the button row lies outside the top band (26 pixels) or the room left is 12
     * pixels or less. For example, a right edge of 400 gives a text width of 400 - 80 - 8 = 312.
     */
    @Unique
    private void dbeNpc$renderSparkAnimationTopStatusInTopLayer(GuiGraphics guiGraphics, int rightBound, int y, int height) {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        if (y > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM || y + height < 0) {
            return;
        }
        String status = dbeNpc$sparkAnimationSidebar.topBarStatusLabel();
        if (status == null || status.isBlank()) {
            return;
        }
        int x = DBE_NPC_SPARK_ANIMATION_TOP_STATUS_LEFT;
        int maxWidth = rightBound - x - 8;
        if (maxWidth <= 12) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        String text = dbeNpc$fitTopBarText(status, maxWidth);
        guiGraphics.drawString(minecraft.font, text, x, DBE_NPC_SPARK_ANIMATION_TOP_STATUS_Y, 0xFFE6E6E6, false);
    }

    /**
     * The hover test uses inclusive edges on all four sides. When the button is not hovered the
     * fill colour has zero alpha, so only the label shows. The label is cut to the width minus 8,
     * with a minimum of 1, and centred with its baseline 6 pixels below the top.
     */
    @Unique
    private void dbeNpc$renderStateTreeStyleTopButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height, Component label) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        guiGraphics.fill(x, y, x + width, y + height, hovered ? 0xFF3B3B3D : 0x00121212);
        if (hovered) {
            dbeNpc$drawBorder(guiGraphics, x, y, width, height, 0xFF4A4A4A);
        }
        Minecraft minecraft = Minecraft.getInstance();
        String text = dbeNpc$fitTopBarText(label.getString(), Math.max(1, width - 8));
        guiGraphics.drawString(minecraft.font, text, x + width / 2 - minecraft.font.width(text) / 2, y + 6, 0xFFE6E6E6, false);
    }

    /**
     * Draws four one-pixel strips inside the rectangle, so the border never grows the button's
     * area.
     */
    @Unique
    private void dbeNpc$drawBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Returns the text as it is if it fits. Otherwise it cuts the text to maxWidth minus the width
     * of "..." (at least 1) and adds the ellipsis. For example, with maxWidth 100 and an ellipsis
     * width of 9, the body is cut to 91 pixels.
     */
    @Unique
    private String dbeNpc$fitTopBarText(String text, int maxWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int bodyWidth = Math.max(1, maxWidth - minecraft.font.width(ellipsis));
        return minecraft.font.plainSubstrByWidth(text, bodyWidth) + ellipsis;
    }

    /**
     * The overlay's save button. The flag blocks repeated clicks while a save is running. If the
     * sidebar could not start the save, the failure path runs at once, so the overlay never stays
     * stuck in its saving state.
     */
    @Unique
    private void dbeNpc$saveSparkAnimationAndLeave() {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSavingAndLeaving) {
            return;
        }

        dbeNpc$sparkAnimationSavingAndLeaving = true;
        dbeNpc$sparkAnimationSidebar.setUnsavedLeaveSaving(true);
        boolean requested = dbeNpc$sparkAnimationSidebar.saveFromMgmcButtonWithResult(
                success -> dbeNpc$finishSparkAnimationSaveAndLeave(Boolean.TRUE.equals(success))
        );
        if (!requested) {
            dbeNpc$finishSparkAnimationSaveAndLeave(false);
        }
    }

    /**
     * Completion of save-and-leave. On failure the overlay stays open with its saving state
     * cleared, so the user can retry or choose another option. On success the dirty flag is
     * cleared, a draft is captured, and the screen goes to the parent, forgetting the session
     * first when the parent is a blueprint selection screen.
     */
    @Unique
    private void dbeNpc$finishSparkAnimationSaveAndLeave(boolean success) {
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (!success) {
            dbeNpc$sparkAnimationUnsavedLeaveOpen = true;
            if (dbeNpc$sparkAnimationSidebar != null) {
                dbeNpc$sparkAnimationSidebar.setUnsavedLeaveSaving(false);
            }
            state.showNotification("保存失败");
            return;
        }

        state.isDirty = false;
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.hideUnsavedLeaveOverlay();
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
    }

    /**
     * Leaving without saving rolls back the sidebar's temporary files and does not capture a
     * draft, unlike the save and close paths.
     */
    @Unique
    private void dbeNpc$leaveSparkAnimationWithoutSaving() {
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.hideUnsavedLeaveOverlay();
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
    }

    /**
     * Closes the overlay and clears both flags, so Escape and the close handlers act normally
     * again.
     */
    @Unique
    private void dbeNpc$continueEditingSparkAnimation() {
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.hideUnsavedLeaveOverlay();
        }
    }

    /**
     * Takes left clicks on the top bar in state tree subgraph sessions, because the buttons are
     * drawn at moved positions and the host would hit-test its own layout. Every click also
     * records this blueprint as the active one for menu code, whatever the session. Inside the
     * band from y 3 to 26, any click that hits no button is swallowed, so the host toolbar cannot
     * react to its hidden original positions.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$handleStateTreeSubGraphTopRightSaveClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (!dbeNpc$isStateTreeSubGraphBlueprintSession() || button != 0) {
            return;
        }
        // Save is tested before the band check; its own hit test still limits y to the button
        // height.
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "save")) {
            dbeNpc$saveStateTreeSubGraphBlueprintNow();
            cir.setReturnValue(true);
            return;
        }
        if (mouseY < DBE_NPC_SUBGRAPH_TOP_BUTTON_Y || mouseY > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        // The back button area is fixed at x 5 to 45 and goes through onClose, which runs this
        // class's state tree close handling.
        if (dbeNpc$isInTopButton(mouseX, mouseY, 5, 40)) {
            ((BlueprintScreen) (Object) this).onClose();
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "help")) {
            Minecraft.getInstance().setScreen(new BlueprintHelpScreen((Screen) (Object) this));
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "settings")) {
            state.showSettings = !state.showSettings;
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "auto_layout")) {
            // Starts the host's long-press action rather than acting at once. The host tick
            // advances the press, and the tick redirect above moves the view after a reset_view
            // press completes.
            dbeNpc$beginTopButtonLongPress("auto_layout");
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "reset_view")) {
            dbeNpc$beginTopButtonLongPress("reset_view");
            cir.setReturnValue(true);
            return;
        }
        cir.setReturnValue(true);
    }

    /**
     * In animation sessions where the sidebar hides the save button, a left click on the top-left
     * back area (x 5 to 45 inside the button height) captures a draft and returns to the parent,
     * with no unsaved-changes prompt.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$handleSparkAnimationSubGraphTopLeftReturn(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar == null || !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton() || button != 0) {
            return;
        }
        if (mouseY < DBE_NPC_SUBGRAPH_TOP_BUTTON_Y || mouseY > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        if (dbeNpc$isInTopButton(mouseX, mouseY, 5, 40)) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
            cir.setReturnValue(true);
        }
    }

    /**
     * Replaces the host's toolbar save call inside mouseClicked. Action notify graphs and state
     * tree subgraphs do nothing here, because they save elsewhere. The main state tree graph only
     * pushes a draft to the parent editor. Every other session calls the host save through the
     * invoker, which still passes through the saveBlueprint HEAD handler.
     */
    @Redirect(
            method = "mouseClicked",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;saveBlueprint()V"
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipStateTreeBlueprintToolbarSave(BlueprintScreen screen) {
        if (ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            return;
        }
        if (dbeNpc$isStateTreeBlueprintSession()) {
            if (dbeNpc$isStateTreeSubGraphBlueprintSession()) {
                return;
            }
            dbeNpc$captureStateTreeBlueprintDraft();
            return;
        }
        dbeNpc$callSaveBlueprint();
    }

    /**
     * Draws the moved button at the shared toolbar y and height, so its rectangle matches the hit
     * test in isInTopButton.
     */
    @Unique
    private void dbeNpc$renderSubGraphTopButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int width, Component label, String action) {
        dbeNpc$callRenderCustomButton(guiGraphics, mouseX, mouseY, x, DBE_NPC_SUBGRAPH_TOP_BUTTON_Y, width, DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT, label, action);
    }

    /**
     * A null or unknown action is not part of the relocated row, so the render redirect leaves
     * such buttons at the host's position.
     */
    @Unique
    private boolean dbeNpc$isSubGraphTopButtonAction(String action) {
        if (action == null) {
            return false;
        }
        for (String candidate : DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER) {
            if (candidate.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the row flush right with an 8-pixel margin and returns the left x of the action. For
     * example, on a 480-wide screen the row starts at 480 - 8 - 212 = 260, which gives help 260,
     * settings 283, auto_layout 306, reset_view 349 and save 422, ending at 472. An unknown action
     * gets the position after the last gap, 475.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonX(String action) {
        int x = dbeNpc$screenWidth() - 8 - dbeNpc$subGraphTopButtonRowWidth();
        for (String candidate : DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER) {
            if (candidate.equals(action)) {
                return x;
            }
            x += dbeNpc$subGraphTopButtonWidth(candidate) + DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP;
        }
        return x;
    }

    /**
     * Adds the widths of all five buttons and a gap between each pair: 20 + 20 + 40 + 70 + 50 + 4
     * × 3 = 212.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonRowWidth() {
        int width = 0;
        for (int i = 0; i < DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER.length; i++) {
            if (i > 0) {
                width += DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP;
            }
            width += dbeNpc$subGraphTopButtonWidth(DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER[i]);
        }
        return width;
    }

    /**
     * An unknown action has width 0, so it cannot be hit or take space.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonWidth(String action) {
        return switch (action) {
            case "help" -> DBE_NPC_SUBGRAPH_HELP_BUTTON_WIDTH;
            case "settings" -> DBE_NPC_SUBGRAPH_SETTINGS_BUTTON_WIDTH;
            case "auto_layout" -> DBE_NPC_SUBGRAPH_AUTO_LAYOUT_BUTTON_WIDTH;
            case "reset_view" -> DBE_NPC_SUBGRAPH_RESET_VIEW_BUTTON_WIDTH;
            case "save" -> DBE_NPC_SUBGRAPH_SAVE_BUTTON_WIDTH;
            default -> 0;
        };
    }

    /**
     * An inclusive box from x to x + width and from y 3 to 23. Pixels exactly on the right and
     * bottom edges still count as inside.
     */
    @Unique
    private boolean dbeNpc$isInTopButton(double mouseX, double mouseY, int x, int width) {
        return mouseX >= x
                && mouseX <= x + width
                && mouseY >= DBE_NPC_SUBGRAPH_TOP_BUTTON_Y
                && mouseY <= DBE_NPC_SUBGRAPH_TOP_BUTTON_Y + DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT;
    }

    /**
     * Puts the host state into the same long-press start the host sets up for its own buttons:
     * target, zero progress and mouse down.
     */
    @Unique
    private void dbeNpc$beginTopButtonLongPress(String action) {
        state.buttonLongPressTarget = action;
        state.buttonLongPressProgress = 0.0F;
        state.isMouseDown = true;
    }

    /**
     * Only actions in the fixed order can be hit, so an unknown name cannot match the zero-width
     * slot placed after the row.
     */
    @Unique
    private boolean dbeNpc$isInSubGraphTopButton(double mouseX, double mouseY, String action) {
        if (!dbeNpc$isSubGraphTopButtonAction(action)) {
            return false;
        }
        return dbeNpc$isInTopButton(mouseX, mouseY, dbeNpc$subGraphTopButtonX(action), dbeNpc$subGraphTopButtonWidth(action));
    }

    /**
     * Screen sizes come from the window's GUI-scaled size, the same space as mouse and widget
     * coordinates.
     */
    @Unique
    private int dbeNpc$screenWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    @Unique
    private int dbeNpc$screenHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Draws the state tree name as a large faint label before the host draws regions, so regions
     * and everything drawn after them cover it. The text is scaled 5.5 times around the fixed
     * anchor and centred on it by shifting it half its unscaled width to the left. The colour has
     * a low alpha of 0x22.
     */
    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/render/BlueprintRenderer;drawRegions(Lnet/minecraft/client/gui/GuiGraphics;Ljava/util/List;Lnet/minecraft/client/gui/Font;Lltd/opens/mg/mc/client/gui/blueprint/Viewport;)V",
                    shift = At.Shift.BEFORE
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$renderStateTreeBlueprintWatermark(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session == null || !"state_tree".equals(session.getKind())) {
            return;
        }
        String displayName = dbeNpc$blueprintDisplayName(session);
        Minecraft minecraft = Minecraft.getInstance();
        float[] anchor = dbeNpc$blueprintWatermarkAnchor();
        float scale = 5.5F;
        int textWidth = minecraft.font.width(displayName);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(anchor[0], anchor[1], 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(minecraft.font, displayName, -textWidth / 2, 0, 0x22FFFFFF, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Replaces the host's read of its own title field during render. State tree sessions get a
     * translatable editor title; other sessions get the normal screen title.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "FIELD",
                    target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;title:Lnet/minecraft/network/chat/Component;",
                    opcode = Opcodes.GETFIELD
            ),
            remap = false
    )
    private Component dbeNpc$stateTreeBlueprintTitle(BlueprintScreen screen) {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session == null || !"state_tree".equals(session.getKind())) {
            return screen.getTitle();
        }
        return Component.translatable("screen.dbe_npc.blueprint_editor.title");
    }

    /**
     * For animation graph sessions, skips the fill call that is third in render (ordinal 2);
     * renderSparkAnimationCornerLabels draws its own count box. The four ordinal redirects depend
     * on the exact order of fill and drawString calls in the host render method.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V",
                    ordinal = 2
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipSparkAnimationNativeStatsBackground(GuiGraphics guiGraphics, int minX, int minY, int maxX, int maxY, int color) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        guiGraphics.fill(minX, minY, maxX, maxY, color);
    }

    /**
     * Skips the fourth fill in render (ordinal 3) for animation graph sessions; the graph id box
     * drawn at TAIL replaces it.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V",
                    ordinal = 3
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipSparkAnimationNativeTitleBackground(GuiGraphics guiGraphics, int minX, int minY, int maxX, int maxY, int color) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        guiGraphics.fill(minX, minY, maxX, maxY, color);
    }

    /**
     * Skips the first drawString in render for animation graph sessions and returns 0 in place of
     * the width the call would have returned.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I",
                    ordinal = 0
            ),
            remap = false,
            require = 0
    )
    private int dbeNpc$skipSparkAnimationNativeStatsText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return 0;
        }
        return guiGraphics.drawString(font, text, x, y, color, dropShadow);
    }

    /**
     * Skips the second drawString in render for animation graph sessions; the bottom-right graph
     * id label drawn at TAIL takes its place.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I",
                    ordinal = 1
            ),
            remap = false,
            require = 0
    )
    private int dbeNpc$skipSparkAnimationNativeTitleText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return 0;
        }
        return guiGraphics.drawString(font, text, x, y, color, dropShadow);
    }

    /**
     * Key dispatch ahead of the host. Each step ends handling when it consumes the key: the
     * unsaved overlay, the input popup, Escape on the create menu, focused state tree sidebar
     * fields, Ctrl+G, then the animation sidebar's suggestions, Escape, undo/redo and focused
     * fields. Paste baselines are recorded in the middle of this chain, before the host pastes.
     * Keys that nothing consumes fall through to the host.
     */
    @Inject(
            method = "keyPressed",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$closeRootNodeMenuWithEsc(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        // While the overlay is open every key is swallowed. Escape counts as "continue editing"
        // unless a save is running.
        if (dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            if (keyCode == InputConstants.KEY_ESCAPE && !dbeNpc$sparkAnimationSavingAndLeaving) {
                dbeNpc$continueEditingSparkAnimation();
            }
            cir.setReturnValue(true);
            return;
        }
        if (MgmcInputChoicePopup.keyPressed(blueprintName, keyCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        if (keyCode == InputConstants.KEY_ESCAPE && dbeNpc$stateTreeSubGraphMenuOpen) {
            dbeNpc$stateTreeSubGraphMenuOpen = false;
            cir.setReturnValue(true);
            return;
        }
        // Ctrl+Z and Ctrl+Y are kept from the state tree sidebar fields, so undo and redo always
        // reach the graph rather than a focused text field.
        boolean stateTreeHistoryShortcut = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && (keyCode == InputConstants.KEY_Z || keyCode == InputConstants.KEY_Y);
        if (!stateTreeHistoryShortcut
                && dbeNpc$stateTreeSidebarUi != null
                && StateTreeSubGraphBlueprintSidebar.hasTypedFieldFocus(blueprintName)
                && dbeNpc$stateTreeSidebarUi.getWidget().keyPressed(keyCode, scanCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$createStateTreeSubGraphShortcut(keyCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        // Both baselines are recorded here on every key press and reset for any key that is not
        // Ctrl+V. The TAIL fork handlers therefore only act on the Ctrl+V that set them.
        dbeNpc$rememberStateTreeSubGraphPasteBaseline(keyCode, modifiers);
        dbeNpc$rememberSparkAnimationSubGraphPasteBaseline(keyCode, modifiers);
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.handleTypedSuggestionKey(keyCode)) {
            cir.setReturnValue(true);
            return;
        }

        // Escape in an animation session closes the host node menu only when it is at its root
        // category with an empty search; closing also resets both scrolls and, where the menu
        // allows it, hover. Otherwise it asks to close the screen, unless save-and-leave is
        // running.
        if (keyCode == InputConstants.KEY_ESCAPE && dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            if (state.showNodeMenu && state.menu != null && state.menu.getSearchQuery().isEmpty() && "node_category".equals(state.menu.getCurrentPath())) {
                state.showNodeMenu = false;
                state.menu.setScrollAmount(0.0D);
                state.menu.setSubScrollAmount(0.0D);
                if (state.menu instanceof MgmcBlueprintMenuAccess access) {
                    access.dbeNpc$clearHoveredCategory();
                    access.dbeNpc$suppressHoverUntilMouseMove();
                }
                cir.setReturnValue(true);
                return;
            }
            if (dbeNpc$sparkAnimationSavingAndLeaving) {
                return;
            }
            ((BlueprintScreen) (Object) this).onClose();
            cir.setReturnValue(true);
            return;
        }

        // Undo and redo go to the sidebar's typed graph history. Ctrl+Y or Ctrl+Shift+Z is redo;
        // Ctrl+Z alone is undo.
        boolean sparkAnimationHistoryShortcut = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && (keyCode == InputConstants.KEY_Z || keyCode == InputConstants.KEY_Y);
        if (sparkAnimationHistoryShortcut && dbeNpc$sparkAnimationSidebar != null) {
            boolean redo = keyCode == InputConstants.KEY_Y
                    || (keyCode == InputConstants.KEY_Z && (modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
            dbeNpc$sparkAnimationSidebar.runTypedGraphHistory(redo);
            cir.setReturnValue(true);
            return;
        }
        if (!sparkAnimationHistoryShortcut
                && dbeNpc$sparkAnimationSidebarUi != null
                && dbeNpc$sparkAnimationSidebar != null
                && dbeNpc$sparkAnimationSidebar.hasTypedFieldFocus()
                && dbeNpc$sparkAnimationSidebarUi.getWidget().keyPressed(keyCode, scanCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }

        // Keys other than Escape that reach this point are left to the host.
        if (keyCode != InputConstants.KEY_ESCAPE) {
            return;
        }

        // The same root-menu Escape rule for every other session. After it, Escape closes the
        // screen only when an animation sidebar exists and no save is running; otherwise the host
        // handles Escape.
        if (state.showNodeMenu && state.menu != null && state.menu.getSearchQuery().isEmpty() && "node_category".equals(state.menu.getCurrentPath())) {
            state.showNodeMenu = false;
            state.menu.setScrollAmount(0.0D);
            state.menu.setSubScrollAmount(0.0D);
            if (state.menu instanceof MgmcBlueprintMenuAccess access) {
                access.dbeNpc$clearHoveredCategory();
                access.dbeNpc$suppressHoverUntilMouseMove();
            }
            cir.setReturnValue(true);
            return;
        }

        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSavingAndLeaving) {
            return;
        }
        ((BlueprintScreen) (Object) this).onClose();
        cir.setReturnValue(true);
    }

    /**
     * TAIL runs only when the host keyPressed reaches its final return, not after a HEAD handler
     * above has set a result. The inspector is refreshed after any such key except Ctrl+Z and
     * Ctrl+Y.
     */
    @Inject(
            method = "keyPressed",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$refreshSparkAnimationInspectorAfterKey(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar != null) {
            boolean historyShortcut = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                    && (keyCode == InputConstants.KEY_Z || keyCode == InputConstants.KEY_Y);
            if (!historyShortcut) {
                dbeNpc$sparkAnimationSidebar.refreshTypedUi();
            }
        }
    }

    /**
     * After a Ctrl+V in a state tree session, nodes that were not in the pre-paste baseline and
     * point at subgraphs get their own copies of those subgraphs. The baseline is cleared on every
     * exit path. When some copied subgraph's source cannot be found, nothing is applied and a
     * warning is logged; otherwise any change goes to the parent editor as a confirmation request
     * with the new child blueprints.
     */
    @Inject(
            method = "keyPressed",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$forkStateTreeSubGraphsAfterPaste(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (keyCode != InputConstants.KEY_V || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            return;
        }
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$stateTreeSubGraphPasteBaselineReady) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }

        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }

        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (parentRef.isBlank()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        String parentJson = dbeNpc$serializeCurrentBlueprint();
        if (parentJson.isBlank()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        // Collects the current JSON of every child subgraph the pasted graph refers to, preferring
        // pending drafts over stored files, so the fork can copy their content.
        Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(
                stateTreeEditor,
                parentJson,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );

        StateTreeMgmcSubGraphWrapper.ParentForkResult pasted = StateTreeMgmcSubGraphWrapper.forkCopiedSubGraphNodes(
                parentJson,
                dbeNpc$stateTreeSubGraphPrePasteNodeIds,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        dbeNpc$resetStateTreeSubGraphPasteBaseline();
        if (!pasted.getMissingSourceRefs().isEmpty()) {
            state.showNotification("复制子图失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph copy_missing_source blueprint={} missing={}",
                    blueprintName,
                    pasted.getMissingSourceRefs());
            return;
        }
        if (!pasted.getChanged()) {
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                pasted.getParentJson(),
                dbeNpc$stateTreeBlueprintWritePayloads(pasted.getChildWrites()),
                List.of(),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "已复制子图"
        );
    }

    /**
     * Records the node ids present before the host handles the key. Any other key, a non state
     * tree session or a failed reflective read resets the baseline, so a baseline left from an
     * earlier key is never used.
     */
    @Unique
    private void dbeNpc$rememberStateTreeSubGraphPasteBaseline(int keyCode, int modifiers) {
        if (keyCode != InputConstants.KEY_V || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        Set<String> nodeIds = dbeNpc$currentBlueprintNodeIds();
        if (nodeIds == null) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        dbeNpc$stateTreeSubGraphPrePasteNodeIds = nodeIds;
        dbeNpc$stateTreeSubGraphPasteBaselineReady = true;
    }

    @Unique
    private void dbeNpc$resetStateTreeSubGraphPasteBaseline() {
        dbeNpc$stateTreeSubGraphPrePasteNodeIds = Set.of();
        dbeNpc$stateTreeSubGraphPasteBaselineReady = false;
    }

    /**
     * Animation version of fork-after-paste. Pasted sub_graph nodes are pointed at new graph ids.
     * If any changed, the state is marked dirty, a draft is captured so the new references
     * persist, and a notification gives the count.
     */
    @Inject(
            method = "keyPressed",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$forkSparkAnimationSubGraphsAfterPaste(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (keyCode != InputConstants.KEY_V || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            return;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$sparkAnimationSubGraphPasteBaselineReady) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }

        int changed = dbeNpc$forkPastedSparkAnimationSubGraphNodes();
        dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
        if (changed > 0) {
            state.markDirty();
            if (dbeNpc$sparkAnimationSidebar != null) {
                dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            }
            state.showNotification("已复制动画子图: " + changed);
        }
    }

    /**
     * Same baseline rules as the state tree version, but only in animation graph sessions.
     */
    @Unique
    private void dbeNpc$rememberSparkAnimationSubGraphPasteBaseline(int keyCode, int modifiers) {
        if (keyCode != InputConstants.KEY_V || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        Set<String> nodeIds = dbeNpc$currentBlueprintNodeIds();
        if (nodeIds == null) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = nodeIds;
        dbeNpc$sparkAnimationSubGraphPasteBaselineReady = true;
    }

    @Unique
    private void dbeNpc$resetSparkAnimationSubGraphPasteBaseline() {
        dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = Set.of();
        dbeNpc$sparkAnimationSubGraphPasteBaselineReady = false;
    }

    /**
     * Gives every pasted "sparkcore:sub_graph" node that refers to a graph under the current owner
     * a new, unused graph id, and records the old id in _copied_from_graph so opening the node can
     * seed the copy from the source. Nodes in the baseline, sub_graph nodes pointing outside this
     * owner, and sessions without a parsable graph id are left alone. The count returned is the
     * number of nodes rewritten.
     */
    @Unique
    private int dbeNpc$forkPastedSparkAnimationSubGraphNodes() {
        SparkAnimationGraphBlueprintEditorEntry session = AnimationGraphBlueprintEditorSession.get(blueprintName);
        String sessionGraphIdText = session == null || session.getGraphId() == null ? "" : session.getGraphId().trim();
        ResourceLocation sessionGraphId = ResourceLocation.tryParse(sessionGraphIdText);
        if (sessionGraphId == null) {
            return 0;
        }
        ResourceLocation ownerGraphId = dbeNpc$animationOwnerGraphId(sessionGraphId);
        Set<String> reserved = dbeNpc$currentSparkAnimationGraphRefs(ownerGraphId);
        int changed = 0;
        for (GuiNode node : state.nodes) {
            if (node == null || node.id == null || dbeNpc$sparkAnimationSubGraphPrePasteNodeIds.contains(node.id)) {
                continue;
            }
            if (!"sparkcore:sub_graph".equals(dbeNpc$sparkImplId(node))) {
                continue;
            }
            String sourceGraphIdText = dbeNpc$getFirstNodeInputString(node, "sub_graph_id", "subGraphId");
            ResourceLocation sourceGraphId = ResourceLocation.tryParse(sourceGraphIdText);
            if (sourceGraphId == null || !dbeNpc$animationOwnerGraphId(sourceGraphId).equals(ownerGraphId)) {
                continue;
            }
            // Each new id is added to the reserved set at once, so two pasted nodes copied from
            // the same source get different targets.
            ResourceLocation targetGraphId = dbeNpc$nextCopiedSparkSubGraphId(ownerGraphId, sourceGraphId, node.id, reserved);
            if (targetGraphId == null || targetGraphId.equals(sourceGraphId)) {
                continue;
            }
            // The snake_case key is written and the camelCase alias removed, so later reads
            // through getFirstNodeInputString see only the new id.
            node.inputValues.addProperty("sub_graph_id", targetGraphId.toString());
            node.inputValues.remove("subGraphId");
            node.inputValues.addProperty("_copied_from_graph", sourceGraphId.toString());
            reserved.add(targetGraphId.toString());
            changed++;
        }
        return changed;
    }

    /**
     * The reserved set holds every sub_graph id already on the canvas plus every stored graph
     * under the same owner. If listing the stored sources throws, the set holds only the ids on
     * the canvas.
     */
    @Unique
    private Set<String> dbeNpc$currentSparkAnimationGraphRefs(ResourceLocation ownerGraphId) {
        Set<String> refs = new LinkedHashSet<>();
        for (GuiNode node : state.nodes) {
            if (node == null) {
                continue;
            }
            String subGraphId = dbeNpc$getFirstNodeInputString(node, "sub_graph_id", "subGraphId");
            if (!subGraphId.isBlank()) {
                refs.add(subGraphId);
            }
        }
        try {
            for (AnimationGraphFileStore.AnimationGraphSource source : AnimationGraphFileStore.INSTANCE.listSources(true)) {
                if (source.getGraphId() != null && dbeNpc$animationOwnerGraphId(source.getGraphId()).equals(ownerGraphId)) {
                    refs.add(source.getGraphId().toString());
                }
            }
        } catch (Exception ignored) {
        }
        return refs;
    }

    /**
     * Cuts a graph id down to its first two path segments when it lives under animation_graphs.
     * For example, "ns:animation_graphs/hero/subgraphs/run" becomes "ns:animation_graphs/hero".
     * Any other path is returned unchanged.
     */
    @Unique
    private ResourceLocation dbeNpc$animationOwnerGraphId(ResourceLocation graphId) {
        String[] segments = graphId.getPath().split("/");
        if (segments.length >= 2 && "animation_graphs".equals(segments[0])) {
            return ResourceLocation.fromNamespaceAndPath(graphId.getNamespace(), segments[0] + "/" + segments[1]);
        }
        return graphId;
    }

    /**
     * Builds "<owner path>/subgraphs/<leaf>_<node suffix>" and adds _2, _3 and so on until it
     * finds an id that is not reserved and differs from the source. For example, owner
     * "ns:animation_graphs/hero", source leaf "run" and node id "Node#7" give
     * ".../subgraphs/run_node_7", then "..._2" if that is taken. It returns null after 999
     * attempts.
     */
    @Unique
    private ResourceLocation dbeNpc$nextCopiedSparkSubGraphId(ResourceLocation ownerGraphId, ResourceLocation sourceGraphId, String nodeId, Set<String> reserved) {
        String sourcePath = sourceGraphId.getPath();
        int slash = sourcePath.lastIndexOf('/');
        String sourceLeaf = slash >= 0 ? sourcePath.substring(slash + 1) : sourcePath;
        String base = dbeNpc$safeAnimationGraphPathSegment(sourceLeaf);
        if (base.isBlank()) {
            base = dbeNpc$safeAnimationGraphPathSegment(nodeId);
        }
        if (base.isBlank()) {
            base = "sub_graph";
        }
        String nodeSuffix = dbeNpc$safeAnimationGraphPathSegment(nodeId);
        if (!nodeSuffix.isBlank()) {
            base = base + "_" + nodeSuffix;
        }
        String root = ownerGraphId.getPath() + "/subgraphs/" + base;
        for (int index = 1; index <= 999; index++) {
            String path = index == 1 ? root : root + "_" + index;
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(ownerGraphId.getNamespace(), path);
            if (!reserved.contains(candidate.toString()) && !candidate.equals(sourceGraphId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Lower-cases the text, turns every character outside a-z, 0-9, '_', '.' and '-' into '_',
     * then strips leading and trailing '_', '.' and '-'. For example, "  My Node! " becomes
     * "my_node". A null input gives "".
     */
    @Unique
    private String dbeNpc$safeAnimationGraphPathSegment(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        value = value.replaceAll("^[_\\.-]+", "").replaceAll("[_\\.-]+$", "");
        return value;
    }

    /**
     * Reads the state's nodes field through reflection and returns the trimmed, non-blank ids in
     * their original order. It returns null, not an empty set, when the field cannot be read or is
     * not iterable, so callers can tell a failed read from an empty graph.
     */
    @Unique
    private Set<String> dbeNpc$currentBlueprintNodeIds() {
        try {
            Object nodes = dbeNpc$stateField("nodes");
            if (!(nodes instanceof Iterable<?> iterable)) {
                return null;
            }
            Set<String> ids = new LinkedHashSet<>();
            for (Object entry : iterable) {
                if (entry instanceof GuiNode node && node.id != null && !node.id.isBlank()) {
                    ids.add(node.id.trim());
                }
            }
            return ids;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Runs before every frame. It records the active blueprint for menu code, keeps the host node
     * menu closed while the create menu is open, and tries the pending view centering before
     * anything is drawn.
     */
    @Inject(
            method = "render",
            at = @At("HEAD"),
            remap = false
    )
    private void dbeNpc$suppressNativeNodeMenuForStateTreeSubGraphMenu(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (dbeNpc$stateTreeSubGraphMenuOpen) {
            state.showNodeMenu = false;
        }
        dbeNpc$centerSparkAnimationGraphViewIfPending();
    }

    /**
     * Draws this class's layers over the host frame in a fixed order: animation sidebar, corner
     * labels, state tree sidebar, input popup and create menu. While the unsaved overlay is open
     * the animation sidebar is drawn last instead, so the overlay sits above everything.
     */
    @Inject(
            method = "render",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$renderStateTargetPopup(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebarUi != null && !dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            dbeNpc$sparkAnimationSidebarUi.getWidget().render(guiGraphics, mouseX, mouseY, partialTick);
        }
        dbeNpc$renderSparkAnimationCornerLabels(guiGraphics);
        if (dbeNpc$stateTreeSidebarUi != null) {
            dbeNpc$stateTreeSidebarUi.getWidget().render(guiGraphics, mouseX, mouseY, partialTick);
        }
        Minecraft minecraft = Minecraft.getInstance();
        MgmcInputChoicePopup.render(
                guiGraphics,
                blueprintName,
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(),
                mouseX,
                mouseY
        );
        dbeNpc$renderStateTreeSubGraphCreateMenu(guiGraphics, mouseX, mouseY);
        if (dbeNpc$sparkAnimationSidebarUi != null && dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            dbeNpc$sparkAnimationSidebarUi.getWidget().render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * In animation sessions, draws the node and connection counts at the top right (y 32) and the
     * graph id at the bottom right, each on a translucent black box. The graph id label may use
     * only the right half of the screen. For example, on a 480-wide screen it starts no further
     * left than x 240 and is cut to 234 pixels.
     */
    @Unique
    private void dbeNpc$renderSparkAnimationCornerLabels(GuiGraphics guiGraphics) {
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = dbeNpc$screenWidth();
        int screenHeight = dbeNpc$screenHeight();
        String stats = Component.translatable(
                "screen.dbe_npc.animation_graph.canvas.stats",
                state.nodes.size(),
                state.connections.size()
        ).getString();
        int statsMaxWidth = Math.max(24, screenWidth - 16);
        String fittedStats = dbeNpc$fitTopBarText(stats, statsMaxWidth);
        int statsWidth = minecraft.font.width(fittedStats);
        int statsX = screenWidth - statsWidth - 8;
        int statsY = DBE_NPC_SPARK_ANIMATION_STATS_Y;
        guiGraphics.fill(statsX - 4, statsY - 3, screenWidth - 4, statsY + 11, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedStats, statsX, statsY, 0xFFAAAAAA, false);

        String title = Component.translatable(
                "screen.dbe_npc.animation_graph.canvas.graph_id",
                dbeNpc$currentSparkAnimationGraphId()
        ).getString();
        int titleLeft = Math.max(4, screenWidth / 2);
        int titleMaxWidth = Math.max(24, screenWidth - titleLeft - 6);
        String fittedTitle = dbeNpc$fitTopBarText(title, titleMaxWidth);
        int titleWidth = minecraft.font.width(fittedTitle);
        int titleX = Math.max(titleLeft, screenWidth - titleWidth - 2);
        int titleY = screenHeight - 11;
        guiGraphics.fill(Math.max(0, titleX - 4), titleY - 3, screenWidth, screenHeight, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedTitle, titleX, titleY, 0xFFFFFFFF, false);
    }

    /**
     * Picks the graph id shown at the bottom right: the animation session's graph id, then the
     * session's animation_graph_id metadata, then the blueprint name without a trailing ".json",
     * and finally a fixed placeholder.
     */
    @Unique
    private String dbeNpc$currentSparkAnimationGraphId() {
        SparkAnimationGraphBlueprintEditorEntry sparkSession = AnimationGraphBlueprintEditorSession.get(blueprintName);
        if (sparkSession != null && sparkSession.getGraphId() != null && !sparkSession.getGraphId().isBlank()) {
            return sparkSession.getGraphId();
        }
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session != null) {
            String graphId = session.getMetadata().getOrDefault("animation_graph_id", "").trim();
            if (!graphId.isBlank()) {
                return graphId;
            }
        }
        String fallback = blueprintName == null ? "" : blueprintName.trim();
        if (fallback.endsWith(".json")) {
            fallback = fallback.substring(0, fallback.length() - ".json".length());
        }
        return fallback.isBlank() ? "未知" : fallback;
    }

    /**
     * Pans the viewport so the bounding box of all nodes sits in the middle of the canvas to the
     * right of the sidebar and below the top bar. The zoom is not changed; a zoom of zero or less
     * counts as 1. For example, nodes covering 0 to 400 by 0 to 200 on a 480 by 270 screen with a
     * 120 inset give screen centre (300, 148) and pan (100, 48).
     */
    @Unique
    private void dbeNpc$centerSparkAnimationGraphViewIfPending() {
        if (!dbeNpc$sparkAnimationCenterViewPending || dbeNpc$sparkAnimationSidebar == null) {
            return;
        }

        int screenWidth = dbeNpc$screenWidth();
        int screenHeight = dbeNpc$screenHeight();
        // Nothing happens while the window is too small to have a canvas; the request stays
        // pending for a later frame.
        if (screenWidth <= 0 || screenHeight <= DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        // An empty graph has nothing to centre on, so the request is dropped rather than retried.
        if (state.nodes == null || state.nodes.isEmpty()) {
            dbeNpc$sparkAnimationCenterViewPending = false;
            return;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean found = false;
        boolean waitingForNodeSize = false;
        for (GuiNode node : state.nodes) {
            if (node == null) {
                continue;
            }
            float nodeWidth = node.width;
            float nodeHeight = node.height;
            // A node of 1 pixel or less has not been measured yet. It still counts in the box with
            // the default 160 by 72 size, but it triggers the frame wait.
            if (nodeWidth <= 1.0F || nodeHeight <= 1.0F) {
                waitingForNodeSize = true;
            }
            nodeWidth = nodeWidth > 1.0F ? nodeWidth : DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_WIDTH;
            nodeHeight = nodeHeight > 1.0F ? nodeHeight : DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_HEIGHT;
            minX = Math.min(minX, node.x);
            minY = Math.min(minY, node.y);
            maxX = Math.max(maxX, node.x + nodeWidth);
            maxY = Math.max(maxY, node.y + nodeHeight);
            found = true;
        }
        if (!found) {
            dbeNpc$sparkAnimationCenterViewPending = false;
            return;
        }
        // Give freshly loaded nodes a few frames to report their real size before centering.
        if (waitingForNodeSize && dbeNpc$sparkAnimationCenterViewWaitFrames > 0) {
            dbeNpc$sparkAnimationCenterViewWaitFrames--;
            return;
        }

        float zoom = state.viewport.zoom <= 0.0F ? 1.0F : state.viewport.zoom;
        float graphCenterX = (minX + maxX) / 2.0F;
        float graphCenterY = (minY + maxY) / 2.0F;
        int leftInset = Math.max(0, dbeNpc$sparkAnimationSidebar.visibleCanvasLeftInset());
        float screenCenterX = leftInset + (screenWidth - leftInset) / 2.0F;
        float screenCenterY = DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM + (screenHeight - DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) / 2.0F;
        state.viewport.panX = screenCenterX - graphCenterX * zoom;
        state.viewport.panY = screenCenterY - graphCenterY * zoom;
        dbeNpc$sparkAnimationCenterViewPending = false;
    }

    /**
     * Click dispatch ahead of the host, in this order: the unsaved overlay takes every click; then
     * the input popup; then the state tree and animation sidebars when the pointer is over them,
     * and a left click elsewhere clears their field focus; then the create menu; a right click may
     * open the create menu; and a left double click may open a node's target.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$handleStateTargetPopupClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        MgmcInputChoicePopup.rememberMouse(mouseX, mouseY);
        if (dbeNpc$sparkAnimationUnsavedLeaveOpen && dbeNpc$sparkAnimationSidebarUi != null) {
            dbeNpc$sparkAnimationSidebarPointerCaptured = true;
            dbeNpc$sparkAnimationSidebarUi.getWidget().mouseClicked(mouseX, mouseY, button);
            cir.setReturnValue(true);
            return;
        }
        if (MgmcInputChoicePopup.mouseClicked(blueprintName, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }

        if (dbeNpc$stateTreeSidebarUi != null
                && StateTreeSubGraphBlueprintSidebar.shouldHandleTypedPointer(blueprintName, mouseX, mouseY)) {
            dbeNpc$stateTreeSidebarPointerCaptured = true;
            dbeNpc$stateTreeSidebarUi.getWidget().mouseClicked(mouseX, mouseY, button);
            cir.setReturnValue(true);
            return;
        }
        dbeNpc$stateTreeSidebarPointerCaptured = false;
        if (button == 0 && dbeNpc$stateTreeSidebarUi != null) {
            StateTreeSubGraphBlueprintSidebar.clearTypedFieldFocus(blueprintName, true);
        }

        if (dbeNpc$sparkAnimationSidebarUi != null
                && dbeNpc$sparkAnimationSidebar.shouldHandleTypedPointer(mouseX, mouseY)) {
            dbeNpc$sparkAnimationSidebarPointerCaptured = true;
            dbeNpc$sparkAnimationSidebarUi.getWidget().mouseClicked(mouseX, mouseY, button);
            cir.setReturnValue(true);
            return;
        }
        dbeNpc$sparkAnimationSidebarPointerCaptured = false;
        if (button == 0 && dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.clearTypedFieldFocus();
        }
        if (dbeNpc$handleStateTreeSubGraphCreateMenuClick(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }
        // A right click opens the create menu only when openStateTreeSubGraphCreateMenu accepts
        // the position; otherwise the host handles the right click.
        if (button == 1 && dbeNpc$openStateTreeSubGraphCreateMenu(mouseX, mouseY)) {
            cir.setReturnValue(true);
            return;
        }
        if (button != 0) {
            return;
        }
        if (dbeNpc$openSparkNodeTargetOnDoubleClick(mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Scroll goes to the input popup first, then to whichever sidebar lies under the pointer, and
     * otherwise to the host canvas.
     */
    @Inject(
            method = "mouseScrolled",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$handleStateTargetPopupScroll(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (MgmcInputChoicePopup.mouseScrolled(blueprintName, mouseX, mouseY, scrollY)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$stateTreeSidebarUi != null
                && StateTreeSubGraphBlueprintSidebar.shouldHandleTypedPointer(blueprintName, mouseX, mouseY)) {
            dbeNpc$stateTreeSidebarUi.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebarUi != null
                && dbeNpc$sparkAnimationSidebar.shouldHandleTypedPointer(mouseX, mouseY)) {
            dbeNpc$sparkAnimationSidebarUi.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            cir.setReturnValue(true);
        }
    }

    /**
     * Before the host handles a left click on an animation node that is part of a multi-node
     * selection, the selection is copied. The TAIL handler can then restore it when the host has
     * narrowed it to the clicked node. The snapshot is cleared on every click first, so an old one
     * never survives.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("HEAD"),
            remap = false
    )
    private void dbeNpc$rememberSparkSelectionBeforeNodeClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
        if (dbeNpc$sparkAnimationSidebar == null || button != 0 || state.selectedNodes.size() <= 1) {
            return;
        }
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node == null || !dbeNpc$isSparkAnimationNode(node) || !state.selectedNodes.contains(node)) {
            return;
        }
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = new ArrayList<>(state.selectedNodes);
    }

    /**
     * After the host has handled a left click, the selection is put into the shape the sidebar
     * expects: the saved multi-selection is restored, or a node that is already selected stays
     * selected, or the clicked animation node becomes the only selection. The inspector is
     * refreshed on every left click, even over empty canvas or a node that is not an animation
     * node.
     */
    @Inject(
            method = "mouseClicked",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$syncSparkNodeSelectionForSidebar(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar == null || button != 0) {
            return;
        }
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node != null && dbeNpc$isSparkAnimationNode(node)) {
            if (dbeNpc$restoreSparkSelectionAfterNodeClick(node)) {
                dbeNpc$sparkAnimationSidebar.refreshTypedUi();
                return;
            }
            if (state.selectedNodes.contains(node) && node.isSelected) {
                dbeNpc$sparkAnimationSidebar.refreshTypedUi();
                return;
            }
            for (GuiNode selection : state.selectedNodes) {
                selection.isSelected = false;
            }
            state.selectedNodes.clear();
            node.isSelected = true;
            state.selectedNodes.add(node);
            dbeNpc$sparkAnimationSidebar.refreshTypedUi();
            return;
        }
        dbeNpc$sparkAnimationSidebar.refreshTypedUi();
    }

    /**
     * Consumes the snapshot and restores it only if it contains the clicked node. Nodes that are
     * no longer on the canvas are skipped. It returns false when nothing was restored, so the
     * caller falls back to single selection.
     */
    @Unique
    private boolean dbeNpc$restoreSparkSelectionAfterNodeClick(GuiNode clickedNode) {
        if (dbeNpc$sparkAnimationSelectionBeforeNodeClick.isEmpty()) {
            return false;
        }
        List<GuiNode> previousSelection = dbeNpc$sparkAnimationSelectionBeforeNodeClick;
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
        if (!previousSelection.contains(clickedNode)) {
            return false;
        }
        for (GuiNode selection : state.selectedNodes) {
            selection.isSelected = false;
        }
        state.selectedNodes.clear();
        for (GuiNode selected : previousSelection) {
            if (!state.nodes.contains(selected)) {
                continue;
            }
            selected.isSelected = true;
            state.selectedNodes.add(selected);
        }
        return !state.selectedNodes.isEmpty();
    }

    /**
     * While a sidebar holds pointer capture, drags go to it and not to the canvas. The state tree
     * sidebar is checked first.
     */
    @Inject(
            method = "mouseDragged",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$mouseDraggedSparkAnimationSidebar(double mouseX, double mouseY, int button, double dragX, double dragY, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$stateTreeSidebarUi != null && dbeNpc$stateTreeSidebarPointerCaptured) {
            dbeNpc$stateTreeSidebarUi.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebarUi != null && dbeNpc$sparkAnimationSidebarPointerCaptured) {
            dbeNpc$sparkAnimationSidebarUi.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
            cir.setReturnValue(true);
        }
    }

    /**
     * Release goes to the capturing sidebar and ends the capture, so the next drag goes back to
     * the canvas.
     */
    @Inject(
            method = "mouseReleased",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$mouseReleasedSparkAnimationSidebar(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$stateTreeSidebarUi != null && dbeNpc$stateTreeSidebarPointerCaptured) {
            dbeNpc$stateTreeSidebarUi.getWidget().mouseReleased(mouseX, mouseY, button);
            dbeNpc$stateTreeSidebarPointerCaptured = false;
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebarUi != null && dbeNpc$sparkAnimationSidebarPointerCaptured) {
            dbeNpc$sparkAnimationSidebarUi.getWidget().mouseReleased(mouseX, mouseY, button);
            dbeNpc$sparkAnimationSidebarPointerCaptured = false;
            cir.setReturnValue(true);
        }
    }

    /**
     * Refreshes the inspector after the host release, where a node move or a selection change may
     * have finished.
     */
    @Inject(
            method = "mouseReleased",
            at = @At("TAIL"),
            remap = false
    )
    private void dbeNpc$refreshSparkAnimationInspectorAfterMouseRelease(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.refreshTypedUi();
        }
    }

    /**
     * Typed characters go to the input popup first, then to a focused state tree sidebar field,
     * then to a focused animation sidebar field, and otherwise to the host.
     */
    @Inject(
            method = "charTyped",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$charTypedSparkAnimationSidebar(char codePoint, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (MgmcInputChoicePopup.charTyped(blueprintName, codePoint)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$stateTreeSidebarUi != null
                && StateTreeSubGraphBlueprintSidebar.hasTypedFieldFocus(blueprintName)
                && dbeNpc$stateTreeSidebarUi.getWidget().charTyped(codePoint, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebarUi != null
                && dbeNpc$sparkAnimationSidebar != null
                && dbeNpc$sparkAnimationSidebar.hasTypedFieldFocus()
                && dbeNpc$sparkAnimationSidebarUi.getWidget().charTyped(codePoint, modifiers)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Besides answering, this records the state's event entry ports each time it sees a state tree
     * session. It is called from render, click, key and close paths, so the ports are recorded
     * again and again.
     */
    @Unique
    private boolean dbeNpc$isStateTreeBlueprintSession() {
        boolean stateTreeSession = StateTreeSubGraphEditorSession.isStateTreeSession(blueprintName);
        if (stateTreeSession) {
            StateTreeMgmcEventEntryPorts.remember(blueprintName, state);
        }
        return stateTreeSession;
    }

    @Unique
    private boolean dbeNpc$isStateTreeSubGraphBlueprintSession() {
        return StateTreeSubGraphEditorSession.isSubGraphSession(blueprintName);
    }

    public boolean isPauseScreen() {
        return dbeNpc$isStateTreeBlueprintSession();
    }

    /**
     * Saves the open state tree subgraph by asking the parent state tree editor to confirm one
     * write of this subgraph's JSON under its ref. The parent ref and parent JSON are left empty,
     * and this subgraph is named as the active blueprint. Each failure, such as a missing session
     * or editor, a blank ref or empty content, only shows a notification.
     */
    @Unique
    private void dbeNpc$saveStateTreeSubGraphBlueprintNow() {
        StateTreeSubGraphSessionInfo subGraphSession = StateTreeSubGraphEditorSession.subGraphSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (subGraphSession == null || stateTreeEditor == null) {
            state.showNotification("无法保存子图：状态树编辑器不存在");
            return;
        }
        String ref = subGraphSession.getRef();
        if (ref.isBlank()) {
            state.showNotification("无法保存子图：引用无效");
            return;
        }
        // Serialized with event entry ports put back first, so the saved JSON does not contain the
        // port changes applied for editing.
        String json = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (json.isBlank()) {
            state.showNotification("无法保存子图：内容为空");
            return;
        }
        String subGraphId = subGraphSession.getSubGraphId();
        String displayName = subGraphSession.getDisplayName();
        stateTreeEditor.requestBlueprintDraftConfirmation(
                "",
                "",
                List.of(new StateTreeBlueprintWritePayload(ref, json)),
                List.of(),
                ref,
                "",
                json,
                displayName,
                subGraphId,
                subGraphSession.getOwnerKind(),
                subGraphSession.getOwnerId(),
                subGraphSession.getParentNodeId(),
                "已保存子图"
        );
        state.showNotification("正在保存子图");
    }

    /**
     * Pushes the current state tree graph to the parent editor. First subgraph nodes are synced
     * with their child blueprints, then bindings are normalized, then duplicated subgraph nodes
     * are forked. With no child writes or renames the draft is captured directly; otherwise one
     * confirmation request carries everything. If either stage cannot find a child's source,
     * nothing is sent.
     */
    @Unique
    private void dbeNpc$captureStateTreeBlueprintDraft() {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            return;
        }
        String ref = session.getMetadata().get("state_tree_ref");
        if (ref == null || ref.isBlank()) {
            return;
        }
        String json = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (json.isBlank()) {
            return;
        }
        Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(
                stateTreeEditor,
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );
        StateTreeMgmcSubGraphWrapper.ParentForkResult synced = StateTreeMgmcSubGraphWrapper.synchronizeParentSubGraphNodes(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        if (!synced.getMissingSourceRefs().isEmpty()) {
            state.showNotification("子图同步失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph parent_sync_missing_source blueprint={} missing={}",
                    blueprintName,
                    synced.getMissingSourceRefs());
            return;
        }
        List<StateTreeBlueprintWritePayload> syncedChildWrites = new ArrayList<>();
        List<StateTreeBlueprintRenamePayload> syncedChildRenames = new ArrayList<>();
        if (synced.getChanged()) {
            json = synced.getParentJson();
            syncedChildWrites.addAll(dbeNpc$stateTreeBlueprintWritePayloads(synced.getChildWrites()));
            syncedChildRenames.addAll(dbeNpc$stateTreeBlueprintRenamePayloads(synced.getChildRenames()));
            // The child map is updated with the synced writes, so the duplicate fork below copies
            // the synced child content rather than the older content.
            dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, syncedChildWrites, syncedChildRenames);
        }
        StateTreeMgmcSubGraphWrapper.BindingNormalizeResult canonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );
        if (canonical.getChanged()) {
            json = canonical.getParentJson();
        }
        StateTreeMgmcSubGraphWrapper.ParentForkResult forkedDuplicates = StateTreeMgmcSubGraphWrapper.forkDuplicateSubGraphNodes(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        if (!forkedDuplicates.getMissingSourceRefs().isEmpty()) {
            state.showNotification("复制子图失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph duplicate_sync_missing_source blueprint={} missing={}",
                    blueprintName,
                    forkedDuplicates.getMissingSourceRefs());
            return;
        }
        if (forkedDuplicates.getChanged()) {
            json = forkedDuplicates.getParentJson();
            List<StateTreeBlueprintWritePayload> forkedWrites = dbeNpc$stateTreeBlueprintWritePayloads(forkedDuplicates.getChildWrites());
            syncedChildWrites.addAll(forkedWrites);
            dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, forkedWrites, List.of());
        }
        if (syncedChildWrites.isEmpty() && syncedChildRenames.isEmpty()) {
            stateTreeEditor.captureBlueprintDraft(ref, json);
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                ref,
                json,
                syncedChildWrites,
                syncedChildRenames,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "已同步子图草稿"
        );
    }

    /**
     * Serializes nodes, connections and regions with BlueprintIO.serialize, called through
     * reflection. Any reflection failure returns "", and callers treat a blank result as a failure
     * to save or send.
     */
    @Unique
    private String dbeNpc$serializeCurrentBlueprint() {
        try {
            Object nodes = dbeNpc$stateField("nodes");
            Object connections = dbeNpc$stateField("connections");
            Object regions = dbeNpc$stateField("regions");
            Object json = Class.forName("ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO")
                    .getMethod("serialize", List.class, List.class, List.class)
                    .invoke(null, nodes, connections, regions);
            return json == null ? "" : json.toString();
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Walks up the class chain of the state object until a field with this name is declared, and
     * throws NoSuchFieldException when none of them has one.
     */
    @Unique
    private Object dbeNpc$stateField(String name) throws ReflectiveOperationException {
        Class<?> type = state.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(state);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Serializes another BlueprintScreen by reading its state field through reflection. For this
     * screen it simply uses the direct path.
     */
    @Unique
    private String dbeNpc$serializeBlueprintScreen(Screen screen) {
        if (screen == (Object) this) {
            return dbeNpc$serializeCurrentBlueprint();
        }
        try {
            Object stateObject = dbeNpc$blueprintScreenField(screen, "state");
            Object nodes = dbeNpc$objectField(stateObject, "nodes");
            Object connections = dbeNpc$objectField(stateObject, "connections");
            Object regions = dbeNpc$objectField(stateObject, "regions");
            Object json = Class.forName("ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO")
                    .getMethod("serialize", List.class, List.class, List.class)
                    .invoke(null, nodes, connections, regions);
            return json == null ? "" : json.toString();
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Puts event entry ports back to their stored form while serializing and reapplies them in
     * finally, so the live graph keeps its edit form even when serialization throws.
     */
    @Unique
    private String dbeNpc$serializeCurrentStateTreeBlueprintForSave() {
        boolean restoredEventEntryPorts = StateTreeMgmcEventEntryPorts.restore(state);
        try {
            return dbeNpc$serializeCurrentBlueprint();
        } finally {
            if (restoredEventEntryPorts) {
                StateTreeMgmcEventEntryPorts.reapply(blueprintName, state);
            }
        }
    }

    /**
     * Same idea for another blueprint screen. If its state is not a BlueprintState the plain
     * serializer is used, and ports are reapplied only when the screen's blueprint name could be
     * read.
     */
    @Unique
    private String dbeNpc$serializeStateTreeBlueprintScreenForSave(Screen screen) {
        if (screen == (Object) this) {
            return dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        }
        try {
            Object stateObject = dbeNpc$blueprintScreenField(screen, "state");
            if (!(stateObject instanceof BlueprintState blueprintState)) {
                return dbeNpc$serializeBlueprintScreen(screen);
            }
            String screenBlueprintName = dbeNpc$blueprintName(screen);
            boolean restoredEventEntryPorts = StateTreeMgmcEventEntryPorts.restore(blueprintState);
            try {
                return dbeNpc$serializeBlueprintScreen(screen);
            } finally {
                if (restoredEventEntryPorts && !screenBlueprintName.isBlank()) {
                    StateTreeMgmcEventEntryPorts.reapply(screenBlueprintName, blueprintState);
                }
            }
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Reads another screen's blueprintName through reflection and returns "" on failure or when
     * the value is not a String.
     */
    @Unique
    private String dbeNpc$blueprintName(Screen screen) {
        try {
            Object value = dbeNpc$blueprintScreenField(screen, "blueprintName");
            return value instanceof String name ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    @Unique
    private void dbeNpc$loadBlueprintScreen(Screen screen, String json) {
        try {
            Class.forName("ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
                    .getMethod("loadFromNetwork", String.class, long.class)
                    .invoke(screen, json, -1L);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Looks only at fields declared on BlueprintScreen itself, unlike objectField, which walks
     * superclasses.
     */
    @Unique
    private Object dbeNpc$blueprintScreenField(Screen screen, String name) throws ReflectiveOperationException {
        Field field = BlueprintScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    @Unique
    private Object dbeNpc$objectField(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Uses the session's display_name metadata when it is not blank, and a fixed label otherwise.
     */
    @Unique
    private String dbeNpc$blueprintDisplayName(MgmcBlueprintEditorEntry session) {
        String displayName = session.getMetadata().get("display_name");
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        return "蓝图";
    }

    @Unique
    private float[] dbeNpc$blueprintWatermarkAnchor() {
        return new float[]{300.0F, 180.0F};
    }

    /**
     * Opens the create menu at the right-click position only in a state tree session, with at
     * least two nodes selected and the click on empty canvas. The host node menu is closed so the
     * two menus never show together.
     */
    @Unique
    private boolean dbeNpc$openStateTreeSubGraphCreateMenu(double mouseX, double mouseY) {
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            return false;
        }
        if (state.selectedNodes.size() < 2 || dbeNpc$findNodeAt(mouseX, mouseY) != null) {
            return false;
        }
        state.showNodeMenu = false;
        dbeNpc$stateTreeSubGraphMenuOpen = true;
        dbeNpc$stateTreeSubGraphMenuX = (int) mouseX;
        dbeNpc$stateTreeSubGraphMenuY = (int) mouseY;
        return true;
    }

    /**
     * While the menu is open it takes the next click: any non-left button just closes it. A left
     * click closes it and creates the subgraph if the click falls inside the 120 by 22 box. The
     * click is consumed in both cases.
     */
    @Unique
    private boolean dbeNpc$handleStateTreeSubGraphCreateMenuClick(double mouseX, double mouseY, int button) {
        if (!dbeNpc$stateTreeSubGraphMenuOpen) {
            return false;
        }
        if (button != 0) {
            dbeNpc$stateTreeSubGraphMenuOpen = false;
            return true;
        }
        int x = dbeNpc$stateTreeSubGraphMenuX;
        int y = dbeNpc$stateTreeSubGraphMenuY;
        int width = 120;
        int height = 22;
        boolean inside = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        if (inside) {
            dbeNpc$createStateTreeSubGraphFromSelection();
        }
        return true;
    }

    /**
     * Draws the menu as a single 120 by 22 entry with an accent line on top and a tint while
     * hovered. The size matches the hit test above.
     */
    @Unique
    private void dbeNpc$renderStateTreeSubGraphCreateMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!dbeNpc$stateTreeSubGraphMenuOpen) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int x = dbeNpc$stateTreeSubGraphMenuX;
        int y = dbeNpc$stateTreeSubGraphMenuY;
        int width = 120;
        int height = 22;
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        guiGraphics.fill(x, y, x + width, y + height, 0xEE181A20);
        guiGraphics.fill(x, y, x + width, y + 1, 0xFF4A90E2);
        if (hovered) {
            guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x334A90E2);
        }
        guiGraphics.drawString(minecraft.font, "创建子图", x + 10, y + 7, 0xFFFFFFFF, false);
    }

    /**
     * Wraps the selected nodes into a new subgraph owned by the current state. Tree id, owner id
     * and parent ref must all be known, and the wrapper must accept the selection, or else its
     * message is shown. The new parent JSON and the new subgraph blueprint go to the parent editor
     * as one confirmation request.
     */
    @Unique
    private void dbeNpc$createStateTreeSubGraphFromSelection() {
        MgmcBlueprintEditorEntry session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            state.showNotification("无法确定状态树编辑上下文");
            return;
        }
        String treeId = session.getMetadata().getOrDefault("tree_id", "").trim();
        String ownerKind = session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim();
        String ownerId = session.getMetadata().getOrDefault("current_state_id", "").trim();
        String ownerDisplayName = StateTreeSubGraphEditorSession.ownerDisplayName(session, ownerId);
        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (treeId.isBlank() || ownerId.isBlank() || parentRef.isBlank()) {
            state.showNotification("无法确定当前子图归属状态");
            return;
        }
        Set<String> selectedIds = dbeNpc$selectedNodeIds();
        String parentJson = dbeNpc$serializeCurrentBlueprint();
        StateTreeMgmcSubGraphWrapper.WrapResult result = StateTreeMgmcSubGraphWrapper.wrapSelection(
                parentJson,
                selectedIds,
                treeId,
                ownerKind,
                ownerId,
                ownerDisplayName
        );
        if (!result.getOk()) {
            state.showNotification(result.getMessage());
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                result.getParentJson(),
                List.of(new StateTreeBlueprintWritePayload(result.getSubGraphRef(), result.getSubGraphJson())),
                List.of(),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                result.getMessage()
        );
    }

    /**
     * Ctrl+G makes a subgraph directly, with the same session and two-node rules as the menu, but
     * not while the host node menu is open.
     */
    @Unique
    private boolean dbeNpc$createStateTreeSubGraphShortcut(int keyCode, int modifiers) {
        if (keyCode != InputConstants.KEY_G || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            return false;
        }
        if (!dbeNpc$isStateTreeBlueprintSession() || state.selectedNodes.size() < 2 || state.showNodeMenu) {
            return false;
        }
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        dbeNpc$createStateTreeSubGraphFromSelection();
        return true;
    }

    /**
     * The ids are trimmed and blank ones skipped; the LinkedHashSet keeps selection order and
     * drops duplicates.
     */
    @Unique
    private Set<String> dbeNpc$selectedNodeIds() {
        List<String> ids = new ArrayList<>();
        for (GuiNode node : state.selectedNodes) {
            if (node.id != null && !node.id.isBlank()) {
                ids.add(node.id.trim());
            }
        }
        return new LinkedHashSet<>(ids);
    }

    /**
     * Callback from the subgraph settings sidebar; returns whether the rename request was sent. A
     * blank display name falls back to the new id. The new ref must be valid, the parent must be a
     * state tree blueprint with a ref and serializable JSON, and a changed ref must be free. The
     * rename then rewrites parent and child JSON and sends one confirmation request with the new
     * ref active and the old ref as the previous one.
     */
    @Unique
    private boolean dbeNpc$applySubGraphSettingsEdits(String nextSubGraphId, String nextDisplayName) {
        StateTreeSubGraphSessionInfo subGraphSession = StateTreeSubGraphEditorSession.subGraphSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (subGraphSession == null || stateTreeEditor == null) {
            return false;
        }

        String treeId = subGraphSession.getTreeId();
        String ownerKind = subGraphSession.getOwnerKind();
        String ownerId = subGraphSession.getOwnerId();
        String oldSubGraphId = subGraphSession.getSubGraphId();
        String oldRef = subGraphSession.getRef();
        String parentSubGraphNodeId = subGraphSession.getParentNodeId();
        String newSubGraphId = nextSubGraphId == null ? "" : nextSubGraphId.trim();
        String newDisplayName = nextDisplayName == null ? "" : nextDisplayName.trim();
        if (newDisplayName.isBlank()) {
            newDisplayName = newSubGraphId;
        }
        String newRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, newSubGraphId);
        // generatedSubGraphRef returns a blank ref for an id it cannot use; the notification then
        // tells the user which characters are allowed.
        if (newRef.isBlank()) {
            state.showNotification("子图 ID 只能使用小写字母、数字、下划线或横线");
            return false;
        }
        Screen parentBlueprint = parent instanceof BlueprintScreen ? parent : null;
        if (parentBlueprint == null) {
            state.showNotification("无法找到父图，不能改名子图");
            return false;
        }
        String parentBlueprintName = dbeNpc$blueprintName(parentBlueprint);
        MgmcBlueprintEditorEntry parentSession = parentBlueprintName.isBlank()
                ? null
                : StateTreeSubGraphEditorSession.stateTreeSession(parentBlueprintName);
        if (parentSession == null) {
            state.showNotification("无法确定父图编辑上下文");
            return false;
        }
        String parentRef = parentSession.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (parentRef.isBlank()) {
            state.showNotification("父图引用无效，不能改名子图");
            return false;
        }
        // The parent graph is read from the parent screen's live state, not from storage, so
        // unsaved parent edits are part of the rename.
        String parentJson = dbeNpc$serializeStateTreeBlueprintScreenForSave(parentBlueprint);
        if (parentJson.isBlank()) {
            state.showNotification("无法同步父图，不能改名子图");
            return false;
        }
        // The ref collision check runs only when the ref actually changes, so a rename that only
        // changes the display name is never rejected.
        if (!newRef.equals(oldRef) && dbeNpc$subGraphRefAlreadyOccupied(stateTreeEditor, newRef)) {
            state.showNotification("子图 ID 已存在，请换一个 ID");
            return false;
        }

        String currentChildJson = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        StateTreeMgmcSubGraphWrapper.RenameResult rename = StateTreeMgmcSubGraphWrapper.renameSubGraph(
                parentJson,
                currentChildJson,
                treeId,
                ownerKind,
                ownerId,
                oldSubGraphId,
                oldRef,
                newSubGraphId,
                newDisplayName,
                parentSubGraphNodeId
        );
        if (!rename.getOk()) {
            state.showNotification(rename.getMessage());
            return false;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                rename.getParentJson(),
                List.of(),
                List.of(new StateTreeBlueprintRenamePayload(rename.getOldRef(), rename.getNewRef(), rename.getChildJson())),
                rename.getNewRef(),
                oldRef,
                rename.getChildJson(),
                rename.getDisplayName(),
                rename.getSubGraphId(),
                ownerKind,
                ownerId,
                parentSubGraphNodeId,
                rename.getMessage()
        );
        return true;
    }

    /**
     * A ref counts as taken when the editor holds a pending draft for it, has a pending delete for
     * it, or storage already holds a generated blueprint under it.
     */
    @Unique
    private boolean dbeNpc$subGraphRefAlreadyOccupied(StateTreeEditorScreen stateTreeEditor, String ref) {
        if (stateTreeEditor.pendingBlueprintDraft(ref) != null) {
            return true;
        }
        if (stateTreeEditor.isBlueprintDeletePending(ref)) {
            return true;
        }
        return StateTreeStorageService.INSTANCE.readGenerated(ref) != null;
    }

    /**
     * The sidebar, event ports and session entry are forgotten before the parent is shown, so a
     * later screen with the same blueprint name starts from a clean state.
     */
    @Unique
    private void dbeNpc$returnToParent() {
        StateTreeSubGraphBlueprintSidebar.forget(blueprintName);
        StateTreeMgmcEventEntryPorts.forget(state);
        MgmcBlueprintEditorSession.forget(blueprintName);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Climbs through at most 8 nested parent screens. A state tree editor shell returns its legacy
     * editor, which may be null, and any screen that is not a blueprint screen ends the search
     * with null.
     */
    @Unique
    private StateTreeEditorScreen dbeNpc$stateTreeEditorParent() {
        Screen current = parent;
        int guard = 0;
        // Walk up through nested blueprint screens until the state tree editor is found.
        while (current != null && guard++ < 8) {
            if (current instanceof StateTreeEditorScreen stateTreeEditor) {
                return stateTreeEditor;
            }
            if (current instanceof StateTreeEditorShellScreen stateTreeShell) {
                StateTreeEditorScreen stateTreeEditor = stateTreeShell.legacyEditorScreen();
                return stateTreeEditor;
            }
            if (!(current instanceof BlueprintScreen)) {
                return null;
            }
            current = dbeNpc$blueprintParent(current);
        }
        return null;
    }

    /**
     * Passes variable edits to the parent editor; returns false when there is no editor or the
     * editor refuses them.
     */
    @Unique
    private boolean dbeNpc$applyStateTreeVariableDrafts(
            String stateId,
            List<StateTreeEditorVariable> stableVariables,
            List<StateTreeEditorVariable> stateVariables
    ) {
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        return stateTreeEditor != null
                && stateTreeEditor.applyBlueprintVariableDrafts(stateId, stableVariables, stateVariables);
    }

    /**
     * Flushes any pending variable edits from the sidebar through the same callback before a save
     * or a close serializes the graph.
     */
    @Unique
    private void dbeNpc$commitStateTreeVariableDrafts() {
        StateTreeSubGraphBlueprintSidebar.commitVariables(
                blueprintName,
                (stateId, stableVariables, stateVariables) -> dbeNpc$applyStateTreeVariableDrafts(
                        stateId,
                        stableVariables,
                        stateVariables
                )
        );
    }

    /**
     * Reads another blueprint screen's parent through reflection; on any failure it returns null,
     * which ends the walk in stateTreeEditorParent.
     */
    @Unique
    private Screen dbeNpc$blueprintParent(Screen screen) {
        try {
            Field field = BlueprintScreen.class.getDeclaredField("parent");
            field.setAccessible(true);
            Object value = field.get(screen);
            return value instanceof Screen parentScreen ? parentScreen : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * For animation sessions only, a move to the blueprint selection screen becomes a return to
     * this screen's parent, and the session is forgotten. Every other target, and any screen
     * without a parent, passes through unchanged.
     */
    @Unique
    private Screen dbeNpc$redirectSparkAnimationGraphBlueprintSelection(Screen nextScreen) {
        if (parent == null || !dbeNpc$isBlueprintSelectionScreen(nextScreen)) {
            return nextScreen;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return nextScreen;
        }
        MgmcBlueprintEditorSession.forget(blueprintName);
        return parent;
    }

    /**
     * The selection screen is recognised by its fully qualified class name, so that class is never
     * referenced directly.
     */
    @Unique
    private boolean dbeNpc$isBlueprintSelectionScreen(Screen screen) {
        return screen != null && "ltd.opens.mg.mc.client.gui.screens.BlueprintSelectionScreen".equals(screen.getClass().getName());
    }

    @Unique
    private boolean dbeNpc$isCloseIntermediateScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        String className = screen.getClass().getName();
        return "ltd.opens.mg.mc.client.gui.screens.InputModalScreen".equals(className)
                || className.toLowerCase(Locale.ROOT).contains("confirm");
    }

    /**
     * A screen counts as an animation graph session when the animation session registry knows its
     * name, or when its general session metadata marks asset_kind as spark_animation_graph.
     */
    @Unique
    private boolean dbeNpc$isSparkAnimationGraphBlueprintSession() {
        if (AnimationGraphBlueprintEditorSession.get(blueprintName) != null) {
            return true;
        }
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        return session != null && "spark_animation_graph".equals(session.getMetadata().get("asset_kind"));
    }

    /**
     * Finds the openable node under the cursor and treats a second left click on the same node id
     * within 350 ms as a double click. A click anywhere else resets the tracking. On a double
     * click the target is chosen by node kind: sub_graph, state tree subgraph, clip or animation
     * player, state machine or blend space (only through the sidebar), and state tree
     * play_animation. A single click returns false, so the host handles it.
     */
    @Unique
    private boolean dbeNpc$openSparkNodeTargetOnDoubleClick(double mouseX, double mouseY) {
        GuiNode node = dbeNpc$findSparkOpenableNode(mouseX, mouseY);
        if (node == null || node.id == null) {
            dbeNpc$lastSparkOpenClickNodeId = "";
            return false;
        }

        long now = System.currentTimeMillis();
        boolean doubleClick = node.id.equals(dbeNpc$lastSparkOpenClickNodeId)
                && now - dbeNpc$lastSparkOpenClickTimeMs <= 350L;
        dbeNpc$lastSparkOpenClickNodeId = node.id;
        dbeNpc$lastSparkOpenClickTimeMs = now;
        if (!doubleClick) {
            return false;
        }

        String implId = dbeNpc$sparkImplId(node);
        if ("sparkcore:sub_graph".equals(implId)) {
            return dbeNpc$openSparkSubGraph(node);
        }
        if (dbeNpc$isStateTreeSubGraphNode(node)) {
            return dbeNpc$openStateTreeSubGraph(node);
        }
        if ("sparkcore:clip".equals(implId) || "sparkcore:animation_player".equals(implId)) {
            return dbeNpc$openSparkClipAnimation(node);
        }
        if (dbeNpc$sparkAnimationSidebar != null
                && ("sparkcore:state_machine".equals(implId) || "sparkcore:blend_space_player".equals(implId))) {
            return dbeNpc$sparkAnimationSidebar.openNodeTarget(node);
        }
        if (dbeNpc$isStateTreePlayAnimationNode(node)) {
            return dbeNpc$openStateTreeAnimationGraph(node);
        }
        return false;
    }

    /**
     * Opens a referenced animation subgraph through the server. Missing or invalid ids and a
     * missing session still return true, so the click is consumed and only a notification shows.
     * Any local drafts for the copy source and the target go with the request, and the return
     * target is registered first so the server's answer can come back to this screen.
     */
    @Unique
    private boolean dbeNpc$openSparkSubGraph(GuiNode node) {
        String subGraphId = dbeNpc$getNodeInputString(node, "sub_graph_id");
        if (subGraphId.isBlank()) {
            state.showNotification("SubGraph 节点缺少 sub_graph_id");
            return true;
        }
        if (ResourceLocation.tryParse(subGraphId) == null) {
            state.showNotification("SubGraph 图 ID 无效: " + subGraphId);
            return true;
        }
        SparkAnimationGraphBlueprintEditorEntry session = AnimationGraphBlueprintEditorSession.get(blueprintName);
        if (session == null) {
            state.showNotification("请从 NPC 编辑器打开主动画图后再跳转子图");
            return true;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        String copySourceGraphId = dbeNpc$getNodeInputString(node, "_copied_from_graph");
        AnimationGraphBlueprintEditorSession.BlueprintDraft copySourceDraft =
                AnimationGraphBlueprintEditorSession.blueprintDraftForGraph(copySourceGraphId);
        AnimationGraphBlueprintEditorSession.BlueprintDraft targetDraft =
                AnimationGraphBlueprintEditorSession.blueprintDraftForGraph(subGraphId);
        AnimationGraphBlueprintEditorSession.expectReturnTo(session.getEntityId(), blueprintName, "animation", (Screen) (Object) this);
        PacketDistributor.sendToServer(new C2SResolveNpcAnimationGraphPayload(
                session.getEntityId(),
                subGraphId,
                "animation",
                true,
                copySourceGraphId,
                copySourceDraft == null ? "" : copySourceDraft.getBlueprintJson(),
                copySourceDraft == null ? "" : copySourceDraft.getConfig().toString(),
                targetDraft == null ? "" : targetDraft.getBlueprintJson(),
                targetDraft == null ? "" : targetDraft.getConfig().toString(),
                session.getPackId()
        ));
        state.showNotification("正在打开子图: " + subGraphId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Opens a state tree subgraph node. If the parent graph needs syncing, forking or normalizing,
     * that is sent as one confirmation request, with the clicked subgraph as the active blueprint,
     * and nothing is opened. Otherwise the subgraph ref is resolved, the parent draft captured,
     * and the subgraph is opened from a pending draft or storage, or else requested from the
     * server.
     */
    @Unique
    private boolean dbeNpc$openStateTreeSubGraph(GuiNode node) {
        MgmcBlueprintEditorEntry session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName);
        if (session == null) {
            return false;
        }
        String subStateId = dbeNpc$getFirstNodeInputString(node, "sub_state_id", "subgraph_id", "sub_graph_id");
        String explicitSubGraphRef = dbeNpc$getFirstNodeInputString(node, "subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref");
        String displayName = dbeNpc$getFirstNodeInputString(node, "display_name", "title");
        String treeId = session.getMetadata().getOrDefault("tree_id", "").trim();
        String ownerKind = session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim();
        String ownerId = session.getMetadata().getOrDefault("current_state_id", "").trim();
        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        String inheritedEventName = session.getMetadata().getOrDefault("state_tree_event_name", "").trim();
        String inheritedEventMemberPorts = session.getMetadata().getOrDefault("state_tree_event_member_ports", "");
        if (treeId.isBlank() || ownerId.isBlank()) {
            state.showNotification("无法确定当前子图归属状态");
            return true;
        }
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        String clickedNodeId = node.id == null ? "" : node.id.trim();
        String parentJson = dbeNpc$serializeCurrentBlueprint();
        if (!parentJson.isBlank()) {
            if (stateTreeEditor != null) {
                Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(
                        stateTreeEditor,
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId
                );
                StateTreeMgmcSubGraphWrapper.ParentForkResult synced = StateTreeMgmcSubGraphWrapper.synchronizeParentSubGraphNodes(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId,
                        childJsonByRef
                );
                if (!synced.getMissingSourceRefs().isEmpty()) {
                    state.showNotification("子图同步失败：找不到原子图内容");
                    DbeNpc.LOGGER.warn("state_tree.subgraph open_missing_source blueprint={} missing={}",
                            blueprintName,
                            synced.getMissingSourceRefs());
                    return true;
                }
                List<StateTreeBlueprintWritePayload> syncedChildWrites = new ArrayList<>();
                List<StateTreeBlueprintRenamePayload> syncedChildRenames = new ArrayList<>();
                boolean needsDraftConfirmation = false;
                if (synced.getChanged()) {
                    parentJson = synced.getParentJson();
                    syncedChildWrites.addAll(dbeNpc$stateTreeBlueprintWritePayloads(synced.getChildWrites()));
                    syncedChildRenames.addAll(dbeNpc$stateTreeBlueprintRenamePayloads(synced.getChildRenames()));
                    dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, syncedChildWrites, syncedChildRenames);
                    needsDraftConfirmation = true;
                }
                StateTreeMgmcSubGraphWrapper.ParentForkResult forkedDuplicates = StateTreeMgmcSubGraphWrapper.forkDuplicateSubGraphNodes(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId,
                        childJsonByRef
                );
                if (!forkedDuplicates.getMissingSourceRefs().isEmpty()) {
                    state.showNotification("复制子图失败：找不到原子图内容");
                    DbeNpc.LOGGER.warn("state_tree.subgraph open_duplicate_missing_source blueprint={} missing={}",
                            blueprintName,
                            forkedDuplicates.getMissingSourceRefs());
                    return true;
                }
                // If the fork gave the clicked node a new subgraph, the new id and name become the
                // active ones, so the confirmation opens the copy rather than the original.
                String activeSubGraphId = subStateId;
                String activeDisplayName = displayName.isBlank() ? subStateId : displayName;
                if (forkedDuplicates.getChanged()) {
                    parentJson = forkedDuplicates.getParentJson();
                    List<StateTreeBlueprintWritePayload> forkedWrites = dbeNpc$stateTreeBlueprintWritePayloads(forkedDuplicates.getChildWrites());
                    syncedChildWrites.addAll(forkedWrites);
                    dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, forkedWrites, List.of());
                    if (!clickedNodeId.isBlank() && forkedDuplicates.getNodeSubGraphIds().containsKey(clickedNodeId)) {
                        activeSubGraphId = forkedDuplicates.getNodeSubGraphIds().get(clickedNodeId);
                        activeDisplayName = forkedDuplicates.getNodeDisplayNames().getOrDefault(clickedNodeId, activeSubGraphId);
                    }
                    needsDraftConfirmation = true;
                }
                StateTreeMgmcSubGraphWrapper.BindingNormalizeResult openedCanonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId
                );
                if (openedCanonical.getChanged()) {
                    parentJson = openedCanonical.getParentJson();
                    needsDraftConfirmation = true;
                }
                if (needsDraftConfirmation) {
                    if (parentRef.isBlank()) {
                        state.showNotification("无法同步子图草稿：父图引用无效");
                        return true;
                    }
                    String activeSubGraphRef = "";
                    String activeSubGraphJson = "";
                    // The active subgraph's JSON is looked up in this order: new writes, renames
                    // by new ref, the collected child map, the editor's pending draft, and
                    // storage. The first non-blank value wins.
                    if (!activeSubGraphId.isBlank()) {
                        activeSubGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, activeSubGraphId);
                        for (StateTreeBlueprintWritePayload write : syncedChildWrites) {
                            if (activeSubGraphRef.equals(write.getRef())) {
                                activeSubGraphJson = write.getJson();
                                break;
                            }
                        }
                        if (activeSubGraphJson.isBlank()) {
                            for (StateTreeBlueprintRenamePayload rename : syncedChildRenames) {
                                if (activeSubGraphRef.equals(rename.getNewRef())) {
                                    activeSubGraphJson = rename.getJson();
                                    break;
                                }
                            }
                        }
                        if (activeSubGraphJson.isBlank() && childJsonByRef.containsKey(activeSubGraphRef)) {
                            activeSubGraphJson = childJsonByRef.get(activeSubGraphRef);
                        }
                        if (activeSubGraphJson.isBlank() && !activeSubGraphRef.isBlank()) {
                            String pendingJson = stateTreeEditor.pendingBlueprintDraft(activeSubGraphRef);
                            activeSubGraphJson = pendingJson == null ? "" : pendingJson;
                        }
                        if (activeSubGraphJson.isBlank() && !activeSubGraphRef.isBlank()) {
                            String storedJson = StateTreeStorageService.INSTANCE.readGenerated(activeSubGraphRef);
                            activeSubGraphJson = storedJson == null ? "" : storedJson;
                        }
                    }
                    dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                            stateTreeEditor,
                            parentRef,
                            parentJson,
                            syncedChildWrites,
                            syncedChildRenames,
                            activeSubGraphRef,
                            "",
                            activeSubGraphJson,
                            activeDisplayName.isBlank() ? activeSubGraphId : activeDisplayName,
                            activeSubGraphId,
                            ownerKind,
                            ownerId,
                            clickedNodeId,
                            "已同步子图草稿"
                    );
                    return true;
                }
            }
            // Reached with no editor, or when no confirmation was needed. Normalizing here only
            // changes the local graph; if it changes anything the parent draft is captured when
            // possible, and the screen reloads the normalized JSON at its current version.
            StateTreeMgmcSubGraphWrapper.BindingNormalizeResult canonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                    parentJson,
                    treeId,
                    ownerKind,
                    ownerId
            );
            if (canonical.getChanged()) {
                parentJson = canonical.getParentJson();
                if (stateTreeEditor != null && !parentRef.isBlank()) {
                    stateTreeEditor.captureBlueprintDraft(parentRef, parentJson);
                }
                dbeNpc$callLoadFromNetwork(parentJson, state.version);
            }
        }
        if (!subStateId.isBlank() && explicitSubGraphRef.isBlank()) {
            explicitSubGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, subStateId);
        }
        String subGraphRef = "";
        // An explicit ref is used only when it parses as a generated subgraph reference for this
        // tree and its owner id and owner type match the current state. The owner kind is compared
        // in lower case, with "state" when blank. The sub-state id is then taken from the ref.
        BlueprintSubGraphReference explicitReference = dbeNpc$parseStateTreeSubGraphReference(treeId, explicitSubGraphRef);
        String normalizedOwnerKind = ownerKind.isBlank() ? "state" : ownerKind.trim().toLowerCase(Locale.ROOT);
        if (explicitReference != null
                && ownerId.equals(explicitReference.getOwner().getOwnerId())
                && normalizedOwnerKind.equals(explicitReference.getOwner().getOwnerType().getId())) {
            subGraphRef = explicitSubGraphRef.trim();
            subStateId = explicitReference.getSubGraphId();
        }
        if (subStateId.isBlank()) {
            state.showNotification("子图节点缺少子状态 ID");
            return true;
        }
        if (displayName.isBlank()) {
            displayName = subStateId;
        }
        dbeNpc$captureStateTreeBlueprintDraft();
        if (subGraphRef.isBlank()) {
            subGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, subStateId);
        }
        // A subgraph already available on the client opens at once as a nested blueprint. Only
        // when none is available is the server asked.
        if (stateTreeEditor != null
                && !subGraphRef.isBlank()
                && dbeNpc$openAvailableStateTreeSubGraph(
                stateTreeEditor,
                treeId,
                ownerKind,
                ownerId,
                subStateId,
                displayName,
                subGraphRef,
                clickedNodeId,
                inheritedEventName,
                inheritedEventMemberPorts
        )) {
            return true;
        }
        if (stateTreeEditor == null) {
            state.showNotification("状态树编辑会话已失效，请返回后重新打开");
            dbeNpc$lastSparkOpenClickNodeId = "";
            return true;
        }
        long requestId = stateTreeEditor.beginSubGraphBlueprintOpenRequest(treeId);
        PacketDistributor.sendToServer(new C2SOpenStateTreeSubGraphPayload(
                requestId,
                treeId,
                ownerKind.isBlank() ? "STATE" : ownerKind,
                ownerId,
                subStateId,
                stateTreeEditor.getPackId()
        ));
        state.showNotification("正在打开子图: " + subStateId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Returns null for blank or unparsable tree id or ref text. Otherwise it leaves the parse to
     * StateTreeStorageService.
     */
    @Unique
    private BlueprintSubGraphReference dbeNpc$parseStateTreeSubGraphReference(String treeIdText, String refText) {
        if (treeIdText == null || treeIdText.isBlank() || refText == null || refText.isBlank()) {
            return null;
        }
        ResourceLocation treeId = ResourceLocation.tryParse(treeIdText.trim());
        ResourceLocation ref = ResourceLocation.tryParse(refText.trim());
        if (treeId == null || ref == null) {
            return null;
        }
        return StateTreeStorageService.INSTANCE.generatedSubGraphReferenceFromRef(ref, treeId);
    }

    /**
     * Collects child subgraph JSON for every subgraph link in the parent. Each link is looked up
     * by its own ref and, when tree and owner are known, also by the ref generated from its
     * subgraph id, so children stored under either ref are found.
     */
    @Unique
    private Map<String, String> dbeNpc$stateTreeSubGraphChildJsonByRef(
            StateTreeEditorScreen stateTreeEditor,
            String parentJson,
            String treeId,
            String ownerKind,
            String ownerId
    ) {
        Map<String, String> childJsonByRef = new HashMap<>();
        if (stateTreeEditor == null || parentJson == null || parentJson.isBlank()) {
            return childJsonByRef;
        }
        for (StateTreeBlueprintEventExtractor.SubGraphLink link : StateTreeBlueprintEventExtractor.INSTANCE.extractSubGraphLinks(parentJson)) {
            String ref = link.getRef() == null ? "" : link.getRef().trim();
            dbeNpc$collectSubGraphJson(stateTreeEditor, childJsonByRef, ref);
            if (treeId == null || treeId.isBlank() || ownerId == null || ownerId.isBlank()) {
                continue;
            }
            String expectedRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(
                    treeId,
                    ownerKind == null || ownerKind.isBlank() ? "STATE" : ownerKind,
                    ownerId,
                    link.getSubGraphId()
            );
            dbeNpc$collectSubGraphJson(stateTreeEditor, childJsonByRef, expectedRef);
        }
        return childJsonByRef;
    }

    /**
     * Adds a ref's JSON to the map once. Refs with a pending delete are skipped, a pending draft
     * wins over storage, and blank or missing JSON is not stored.
     */
    @Unique
    private void dbeNpc$collectSubGraphJson(StateTreeEditorScreen stateTreeEditor, Map<String, String> childJsonByRef, String ref) {
        if (ref == null || ref.isBlank() || childJsonByRef.containsKey(ref)) {
            return;
        }
        if (stateTreeEditor.isBlueprintDeletePending(ref)) {
            return;
        }
        String json = stateTreeEditor.pendingBlueprintDraft(ref);
        if (json == null || json.isBlank()) {
            json = StateTreeStorageService.INSTANCE.readGenerated(ref);
        }
        if (json != null && !json.isBlank()) {
            childJsonByRef.put(ref, json);
        }
    }

    /**
     * Folds new writes and renames back into the child map under their trimmed new refs, so later
     * pipeline steps work on updated children. Entries with a blank ref or blank JSON are skipped.
     */
    @Unique
    private void dbeNpc$rememberSubGraphChildDrafts(
            Map<String, String> childJsonByRef,
            List<StateTreeBlueprintWritePayload> writes,
            List<StateTreeBlueprintRenamePayload> renames
    ) {
        if (childJsonByRef == null) {
            return;
        }
        if (writes != null) {
            for (StateTreeBlueprintWritePayload write : writes) {
                if (write.getRef() == null || write.getRef().isBlank() || write.getJson() == null || write.getJson().isBlank()) {
                    continue;
                }
                childJsonByRef.put(write.getRef().trim(), write.getJson());
            }
        }
        if (renames != null) {
            for (StateTreeBlueprintRenamePayload rename : renames) {
                if (rename.getNewRef() == null || rename.getNewRef().isBlank() || rename.getJson() == null || rename.getJson().isBlank()) {
                    continue;
                }
                childJsonByRef.put(rename.getNewRef().trim(), rename.getJson());
            }
        }
    }

    /**
     * Converts each wrapper write to a network payload, keeping the order.
     */
    @Unique
    private List<StateTreeBlueprintWritePayload> dbeNpc$stateTreeBlueprintWritePayloads(List<StateTreeMgmcSubGraphWrapper.SubGraphBlueprintWrite> writes) {
        List<StateTreeBlueprintWritePayload> payloads = new ArrayList<>();
        for (StateTreeMgmcSubGraphWrapper.SubGraphBlueprintWrite write : writes) {
            payloads.add(new StateTreeBlueprintWritePayload(write.getRef(), write.getJson()));
        }
        return payloads;
    }

    /**
     * Converts each wrapper rename to a payload with its old ref, new ref and JSON.
     */
    @Unique
    private List<StateTreeBlueprintRenamePayload> dbeNpc$stateTreeBlueprintRenamePayloads(List<StateTreeMgmcSubGraphWrapper.SubGraphBlueprintRename> renames) {
        List<StateTreeBlueprintRenamePayload> payloads = new ArrayList<>();
        for (StateTreeMgmcSubGraphWrapper.SubGraphBlueprintRename rename : renames) {
            payloads.add(new StateTreeBlueprintRenamePayload(rename.getOldRef(), rename.getNewRef(), rename.getJson()));
        }
        return payloads;
    }

    /**
     * Single path for sending draft changes to the parent editor. Every null argument becomes ""
     * or an empty list before the call, and a progress notification follows the request; without
     * an editor only a failure notification is shown.
     */
    @Unique
    private void dbeNpc$requestStateTreeBlueprintDraftConfirmation(
            StateTreeEditorScreen stateTreeEditor,
            String parentRef,
            String parentJson,
            List<StateTreeBlueprintWritePayload> childWrites,
            List<StateTreeBlueprintRenamePayload> childRenames,
            String activeBlueprintRef,
            String previousActiveBlueprintRef,
            String activeBlueprintJson,
            String activeBlueprintDisplayName,
            String activeSubGraphId,
            String activeOwnerKind,
            String activeOwnerId,
            String activeParentNodeId,
            String message
    ) {
        if (stateTreeEditor == null) {
            state.showNotification("无法同步子图草稿：状态树编辑器不存在");
            return;
        }
        stateTreeEditor.requestBlueprintDraftConfirmation(
                parentRef == null ? "" : parentRef,
                parentJson == null ? "" : parentJson,
                childWrites == null ? List.of() : childWrites,
                childRenames == null ? List.of() : childRenames,
                activeBlueprintRef == null ? "" : activeBlueprintRef,
                previousActiveBlueprintRef == null ? "" : previousActiveBlueprintRef,
                activeBlueprintJson == null ? "" : activeBlueprintJson,
                activeBlueprintDisplayName == null ? "" : activeBlueprintDisplayName,
                activeSubGraphId == null ? "" : activeSubGraphId,
                activeOwnerKind == null ? "" : activeOwnerKind,
                activeOwnerId == null ? "" : activeOwnerId,
                activeParentNodeId == null ? "" : activeParentNodeId,
                message == null ? "" : message
        );
        state.showNotification("正在同步子图草稿");
    }

    /**
     * Opens the subgraph on the client when content is at hand. A pending draft wins; storage is
     * read only when no delete is pending, so a subgraph whose delete is pending and that has no
     * draft returns false and is requested from the server. The metadata passed on carries owner,
     * parent node, inherited event and navigation data. It returns true once an open was tried,
     * even if it failed.
     */
    @Unique
    private boolean dbeNpc$openAvailableStateTreeSubGraph(
            StateTreeEditorScreen stateTreeEditor,
            String treeId,
            String ownerKind,
            String ownerId,
            String subStateId,
            String displayName,
            String subGraphRef,
            String parentSubGraphNodeId,
            String inheritedEventName,
            String inheritedEventMemberPorts
    ) {
        String blueprintJson = stateTreeEditor.pendingBlueprintDraft(subGraphRef);
        boolean deletePending = stateTreeEditor.isBlueprintDeletePending(subGraphRef);
        if ((blueprintJson == null || blueprintJson.isBlank()) && !deletePending) {
            blueprintJson = StateTreeStorageService.INSTANCE.readGenerated(subGraphRef);
        }
        if (blueprintJson == null || blueprintJson.isBlank()) {
            return false;
        }
        Map<String, String> metadata = StateTreeSubGraphEditorSession.openMetadata(
                treeId,
                subGraphRef,
                ownerKind,
                ownerId,
                subStateId,
                parentSubGraphNodeId == null ? "" : parentSubGraphNodeId,
                stateTreeEditor.stateIdsForBlueprintPicker(),
                displayName,
                inheritedEventName,
                inheritedEventMemberPorts,
                stateTreeEditor.animationGraphNavigationMetadata()
        );
        String blueprintName = dbeNpc$flatStateTreeBlueprintName(subGraphRef);
        if (!BlueprintEditorClient.INSTANCE.openMgmcBlueprint((Screen) (Object) this, blueprintName, "state_tree", blueprintJson, metadata)) {
            state.showNotification("无法打开子图: " + subStateId);
            return true;
        }
        state.showNotification("正在打开子图: " + subStateId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Turns a ref into a blueprint name. A parsable ResourceLocation uses the storage's flat name.
     * Other text is lower-cased, with ':', '/', '\\' and any other character outside a-z, 0-9,
     * '_', '.' and '-' turned into '_'. For example, "Bad Ref:x/y" becomes "bad_ref_x_y". Blank
     * text gives a fixed default name.
     */
    @Unique
    private String dbeNpc$flatStateTreeBlueprintName(String refText) {
        ResourceLocation ref = ResourceLocation.tryParse(refText);
        if (ref != null) {
            return StateTreeStorageService.INSTANCE.flatGeneratedName(ref);
        }
        String cleaned = refText == null ? "" : refText.trim()
                .toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replace('/', '_')
                .replace('\\', '_')
                .replaceAll("[^a-z0-9_.-]", "_");
        return cleaned.isBlank() ? "state_tree_subgraph" : cleaned;
    }

    /**
     * Opens the animation editor for a clip node's animation after checking that the name is set,
     * that a model index can be resolved, and that the model's clip set has the animation. Every
     * failure consumes the click and shows a notification.
     */
    @Unique
    private boolean dbeNpc$openSparkClipAnimation(GuiNode node) {
        String animationName = dbeNpc$getFirstNodeInputString(node, "animation_name", "animationName");
        if (animationName.isBlank()) {
            state.showNotification("动画播放节点缺少 animation_name");
            return true;
        }
        ModelIndex modelIndex = dbeNpc$modelIndexForClipNode(node);
        if (modelIndex == null) {
            state.showNotification("无法解析动画播放节点的模型索引");
            return true;
        }
        if (!AnimationClipSet.getOrEmpty(modelIndex).hasAnimation(animationName)) {
            state.showNotification("模型 " + modelIndex + " 中不存在动画: " + animationName);
            return true;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        AnimationEditorClientDriver.open(modelIndex.toString(), animationName);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Opens the NPC animation graph that belongs to this state tree. The request name of the
     * play_animation node is used only in the notification.
     */
    @Unique
    private boolean dbeNpc$openStateTreeAnimationGraph(GuiNode node) {
        AnimationGraphNavigationTarget target = dbeNpc$animationGraphNavigationTarget();
        if (target == null) {
            state.showNotification("无法确定当前状态树对应的 NPC 动画图");
            return true;
        }
        AnimationGraphBlueprintEditorSession.expectReturnTo(target.entityId(), blueprintName, target.graphRole(), (Screen) (Object) this);
        PacketDistributor.sendToServer(new C2SResolveNpcAnimationGraphPayload(
                target.entityId(),
                target.graphId(),
                target.graphRole(),
                true
        ));
        String requestName = dbeNpc$getFirstNodeInputString(node, "request_name", "requestName");
        String suffix = requestName.isBlank() ? "" : " (请求: " + requestName + ")";
        state.showNotification("正在打开动画图: " + target.graphId() + suffix);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Only nodes that double-click can open are returned: the five sparkcore kinds plus state tree
     * subgraph and play_animation nodes. Any other node gives null, which resets the double-click
     * tracking.
     */
    @Unique
    private GuiNode dbeNpc$findSparkOpenableNode(double mouseX, double mouseY) {
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node == null) {
            return null;
        }
        String implId = dbeNpc$sparkImplId(node);
        return "sparkcore:sub_graph".equals(implId)
                || "sparkcore:clip".equals(implId)
                || "sparkcore:animation_player".equals(implId)
                || "sparkcore:state_machine".equals(implId)
                || "sparkcore:blend_space_player".equals(implId)
                || dbeNpc$isStateTreeSubGraphNode(node)
                || dbeNpc$isStateTreePlayAnimationNode(node) ? node : null;
    }

    /**
     * Converts the mouse position to graph coordinates with the viewport. Bounds are inclusive.
     */
    @Unique
    private GuiNode dbeNpc$findNodeAt(double mouseX, double mouseY) {
        double worldMouseX = state.viewport.toWorldX(mouseX);
        double worldMouseY = state.viewport.toWorldY(mouseY);
        // Iterate from the top-most node downwards.
        for (int i = state.nodes.size() - 1; i >= 0; i--) {
            GuiNode node = state.nodes.get(i);
            boolean overNode = worldMouseX >= node.x
                    && worldMouseX <= node.x + node.width
                    && worldMouseY >= node.y
                    && worldMouseY <= node.y + node.height;
            if (overNode) {
                return node;
            }
        }
        return null;
    }

    /**
     * A node counts as an animation node when some sparkcore implementation id can be found for
     * it.
     */
    @Unique
    private boolean dbeNpc$isSparkAnimationNode(GuiNode node) {
        return dbeNpc$sparkImplId(node) != null;
    }

    /**
     * Matches a bare "play_animation" type or any namespaced one, such as "mymod:play_animation".
     */
    @Unique
    private boolean dbeNpc$isStateTreePlayAnimationNode(GuiNode node) {
        String typeId = node.typeId == null ? "" : node.typeId.trim();
        return "play_animation".equals(typeId) || typeId.endsWith(":play_animation");
    }

    /**
     * Same suffix rule for subgraph nodes: "state_tree_subgraph" bare or after any namespace.
     */
    @Unique
    private boolean dbeNpc$isStateTreeSubGraphNode(GuiNode node) {
        String typeId = node.typeId == null ? "" : node.typeId.trim();
        return "state_tree_subgraph".equals(typeId) || typeId.endsWith(":state_tree_subgraph");
    }

    /**
     * Resolves the implementation id: first the definition's spark_impl_id property when it starts
     * with "sparkcore:"; otherwise the type id from its first "sparkcore:" onward. For example,
     * "npc/sparkcore:clip" gives "sparkcore:clip". A type without that prefix gives null.
     */
    @Unique
    private String dbeNpc$sparkImplId(GuiNode node) {
        Object propertyImplId = node.definition.properties().get("spark_impl_id");
        if (propertyImplId instanceof String implId && implId.startsWith("sparkcore:")) {
            return implId;
        }
        if (Boolean.TRUE.equals(node.definition.properties().get("spark_animation_graph_node"))) {
            if (node.typeId.startsWith("sparkcore:")) {
                return node.typeId;
            }
            int sparkPrefix = node.typeId.indexOf("sparkcore:");
            if (sparkPrefix >= 0) {
                return node.typeId.substring(sparkPrefix);
            }
            return null;
        }
        if (node.typeId.startsWith("sparkcore:")) {
            return node.typeId;
        }
        int sparkPrefix = node.typeId.indexOf("sparkcore:");
        return sparkPrefix >= 0 ? node.typeId.substring(sparkPrefix) : null;
    }

    /**
     * Reads an input as trimmed text. It accepts a JSON primitive or an object whose "value"
     * member is a primitive; a missing key, null or any other shape gives "".
     */
    @Unique
    private String dbeNpc$getNodeInputString(GuiNode node, String key) {
        JsonObject values = node.inputValues;
        if (values == null || !values.has(key)) {
            return "";
        }
        JsonElement value = values.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString().trim();
        }
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            JsonElement wrapped = object.get("value");
            if (wrapped != null && wrapped.isJsonPrimitive()) {
                return wrapped.getAsString().trim();
            }
        }
        return "";
    }

    /**
     * Returns the first non-blank value among the keys, in the order given, so snake_case names
     * can be listed before their aliases.
     */
    @Unique
    private String dbeNpc$getFirstNodeInputString(GuiNode node, String... keys) {
        for (String key : keys) {
            String value = dbeNpc$getNodeInputString(node, key);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Resolves a clip node's model in this order: an explicit model index string, a model type
     * plus a parsable model path, and the model_index from the animation session config's
     * metadata. It returns null when none of them resolves.
     */
    @Unique
    private ModelIndex dbeNpc$modelIndexForClipNode(GuiNode node) {
        String explicit = dbeNpc$getFirstNodeInputString(node, "source_model_index", "sourceModelIndex");
        ModelIndex explicitIndex = dbeNpc$parseModelIndex(explicit);
        if (explicitIndex != null) {
            return explicitIndex;
        }

        String sourceType = dbeNpc$getFirstNodeInputString(node, "source_model_type", "sourceModelType");
        String sourcePath = dbeNpc$getFirstNodeInputString(node, "source_model_path", "sourceModelPath");
        if (!sourceType.isBlank() && !sourcePath.isBlank()) {
            ResourceLocation location = ResourceLocation.tryParse(sourcePath);
            if (location != null) {
                return new ModelIndex(sourceType, location);
            }
        }

        SparkAnimationGraphBlueprintEditorEntry session = AnimationGraphBlueprintEditorSession.get(blueprintName);
        if (session == null) {
            return null;
        }
        JsonObject config = session.getConfig();
        if (config == null || !config.has("metadata") || !config.get("metadata").isJsonObject()) {
            return null;
        }
        JsonElement value = config.getAsJsonObject("metadata").get("model_index");
        return value == null || !value.isJsonPrimitive() ? null : dbeNpc$parseModelIndex(value.getAsString());
    }

    /**
     * Returns null for blank text and for any runtime exception from ModelIndex.parse.
     */
    @Unique
    private ModelIndex dbeNpc$parseModelIndex(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return ModelIndex.parse(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Looks up the animation graph target in the session metadata first, then in the parent
     * editor's navigation metadata. When neither is usable it logs why and returns null.
     */
    @Unique
    private AnimationGraphNavigationTarget dbeNpc$animationGraphNavigationTarget() {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        Map<String, String> sessionMetadata = session == null ? Map.of() : session.getMetadata();
        AnimationGraphNavigationTarget target = dbeNpc$animationGraphNavigationTarget(sessionMetadata);
        if (target != null) {
            return target;
        }

        Map<String, String> editorMetadata = Map.of();
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (stateTreeEditor != null) {
            editorMetadata = stateTreeEditor.animationGraphNavigationMetadata();
            target = dbeNpc$animationGraphNavigationTarget(editorMetadata);
            if (target != null) {
                return target;
            }
        }

        dbeNpc$logMissingAnimationGraphNavigationTarget(sessionMetadata, editorMetadata);
        return null;
    }

    /**
     * Needs an entity id of 0 or more and a parsable animation_graph_id. The role defaults to
     * "animation" when it is missing or blank.
     */
    @Unique
    private AnimationGraphNavigationTarget dbeNpc$animationGraphNavigationTarget(Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return null;
        }
        int entityId = dbeNpc$parsePositiveInt(metadata.get("entity_id"));
        String graphId = metadata.getOrDefault("animation_graph_id", "").trim();
        if (entityId < 0 || graphId.isBlank() || ResourceLocation.tryParse(graphId) == null) {
            return null;
        }
        String graphRole = metadata.getOrDefault("animation_graph_role", "animation").trim();
        if (graphRole.isBlank()) {
            graphRole = "animation";
        }
        return new AnimationGraphNavigationTarget(entityId, graphId, graphRole);
    }

    @Unique
    private void dbeNpc$logMissingAnimationGraphNavigationTarget(Map<String, String> sessionMetadata, Map<String, String> editorMetadata) {
        DbeNpc.LOGGER.warn("[StateTreeAnimGraphOpen] missing navigation target blueprint={} parent={} reason={} sessionMetadata={} editorMetadata={}",
                blueprintName,
                parent == null ? "null" : parent.getClass().getSimpleName(),
                dbeNpc$animationGraphNavigationFailureReason(sessionMetadata, editorMetadata),
                sessionMetadata,
                editorMetadata);
    }

    /**
     * Explains the failure using the editor metadata when it is not empty, and otherwise the
     * session metadata. It checks in this order: no metadata, bad entity id, missing graph id,
     * unparsable graph id; it reports "unknown" when none of these applies.
     */
    @Unique
    private String dbeNpc$animationGraphNavigationFailureReason(Map<String, String> sessionMetadata, Map<String, String> editorMetadata) {
        Map<String, String> metadata = !editorMetadata.isEmpty() ? editorMetadata : sessionMetadata;
        if (metadata.isEmpty()) {
            return "missing_metadata";
        }
        String entityId = metadata.get("entity_id");
        if (dbeNpc$parsePositiveInt(entityId) < 0) {
            return "invalid_entity_id=" + (entityId == null ? "null" : entityId);
        }
        String graphId = metadata.getOrDefault("animation_graph_id", "").trim();
        if (graphId.isBlank()) {
            return "missing_animation_graph_id";
        }
        if (ResourceLocation.tryParse(graphId) == null) {
            return "invalid_animation_graph_id=" + graphId;
        }
        return "unknown";
    }

    /**
     * Parses a trimmed integer and maps negatives, blanks and parse errors to -1. For example, "0"
     * gives 0, "-3" gives -1 and "abc" gives -1.
     */
    @Unique
    private int dbeNpc$parsePositiveInt(String raw) {
        if (raw == null || raw.isBlank()) {
            return -1;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Invoker for the host's protected button renderer, used to draw buttons that the render
     * redirect does not replace.
     */
    @Invoker("renderCustomButton")
    protected abstract void dbeNpc$callRenderCustomButton(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            int height,
            Component label,
            String action
    );

    /**
     * Invoker for the host save. Calls through it still pass the saveBlueprint HEAD handler of
     * this class.
     */
    @Invoker("saveBlueprint")
    protected abstract void dbeNpc$callSaveBlueprint();

    /**
     * Invoker used to reload this screen from normalized JSON, passing the current state version.
     */
    @Invoker("loadFromNetwork")
    protected abstract void dbeNpc$callLoadFromNetwork(String json, long version);

    /**
     * Entity id, graph id and graph role for the server request that opens an NPC animation graph.
     */
    @Unique
    private record AnimationGraphNavigationTarget(int entityId, String graphId, String graphRole) {
    }
}
