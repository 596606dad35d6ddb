/*
 * Bootstraps the mod when the loader constructs the @Mod class. The constructor registers the
 * config and loads the native physics library, then attaches the common registries, event
 * listeners and network payloads to the mod event bus. Next it writes default local files and
 * reloads the runtimes that read from them. Rendering, input, camera and UI hooks are registered
 * only when the physical side is the client, and items, creative tabs and blueprints are
 * registered last on both sides. The companion object exposes the mod id, the shared logger and
 * the registry store as static fields.
 */
package cn.velvatec.npc

import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.animation.camera.client.CameraClientRuntime
import cn.velvatec.animation.camera.shake.CameraShakeApplier
import cn.velvatec.animation.camera.shake.CameraShakeRuntime
import cn.velvatec.animation.config.VanillaMobAnimationConfig
import cn.velvatec.animation.registry.AnimationCapabilities
import cn.velvatec.animation.registry.AnimationDataComponents
import cn.velvatec.animation_graph.DbeAnimationGameplayTagSource
import cn.velvatec.animation_graph.debug.server.DebugServerInit
import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.client.DbeShaders
import cn.velvatec.effect.particle.bootstrap.DbeParticleProviderRegister
import cn.velvatec.effect.particle.client.AnimationNotifyParticleBridge
import cn.velvatec.event.DbeClientEventRegistrar
import cn.velvatec.event.DbeCommonEventRegistrar
import cn.velvatec.gas.client.hitbox.HitboxWindowClientMirror
import cn.velvatec.input_mapping.client.InputMappingClientBridge
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.item.DbeItems
import cn.velvatec.model.registry.ModelItemRegistration
import cn.velvatec.network.DbePayloadRegister
import cn.velvatec.npc.ai.rotation.BlankNpcYawWriteDelegate
import cn.velvatec.npc.camera.client.CameraController
import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import cn.velvatec.npc.client.input.PlayerStateTreeInputClientBridge
import cn.velvatec.npc.client.lockon.LockOnIndicatorRenderer
import cn.velvatec.npc.client.lockon.LockOnInteractionHandler
import cn.velvatec.npc.client.movement.CameraRelativeMovement
import cn.velvatec.npc.client.movement.PrecisionMovementClientApplier
import cn.velvatec.npc.command.NpcCommandRegister
import cn.velvatec.npc.control.action.ActionWindowGameplayFacingApplier
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRootMotionWrapper
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.npc.event.NpcEventListeners
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.NpcNetworkPayloads
import cn.velvatec.npc.registry.NpcAttachments
import cn.velvatec.npc.registry.NpcCreativeTabs
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.npc.registry.NpcMenus
import cn.velvatec.npc.registry.client.DbeItemInHandModelRegister
import cn.velvatec.npc.registry.client.NpcEntityRenderers
import cn.velvatec.npc.registry.client.NpcScreens
import cn.velvatec.pack.registry.PackModuleRegistry
import cn.velvatec.physics.PhysicsNativeLoader
import cn.velvatec.physics.selectLib
import cn.velvatec.registry.DbeCodeRegistry
import cn.velvatec.registry.DbeRegistries
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.registry.RegistryObjectStore
import cn.velvatec.state_tree.pack.StateTreePackModuleRegister
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.weapon.WeaponTypeMappingRuntime
import cn.velvatec.tools.blueprint.DbeBlueprintBootstrap
import cn.velvatec.tools.command.DbeCommandRegister
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.tools.storage.weapon.WeaponTypeMappingStorage
import cn.velvatec.ui.workspace.DbeWorkspaceUiClient

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.common.NeoForge

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The loader creates this class and passes the mod's own event bus and container; everything below
 * happens in the constructor.
 */
@Mod(DbeNpc.MOD_ID)
class DbeNpc(modEventBus: IEventBus, modContainer: ModContainer) {
    init {
        // Registers the spec with the container, so the loader manages a config of the type that
        // VanillaMobAnimationConfig.type() returns.
        modContainer.registerConfig(VanillaMobAnimationConfig.type(), VanillaMobAnimationConfig.SPEC)
        // Loads the native library named "bullet", using the variant that selectLib() returns.
        PhysicsNativeLoader.load("bullet", selectLib())
        DbeRuntimeDiagnostics.suppressCommonsScxmlLogs()
        BlankNpcYawWriteDelegate.register()
        CombatSpacingRootMotionWrapper.register()
        ActionWindowGameplayFacingApplier.register()

        // Binds the shared REGISTER store from the companion object to this mod's event bus.
        REGISTER.register(modEventBus)
        // Unlike the registrations that follow, these first two take no event bus.
        DbeRegistries.register()
        DbeSyncerTypeRegistry.register()
        DbeCodeRegistry.register(modEventBus)
        DbeCommonEventRegistrar.register(modEventBus)
        DbePayloadRegister.register(modEventBus)
        PackModuleRegistry.register(modEventBus)

        // 注册 DBE 效果注册表（始终注册，不区分 client/server）
        DbeEffects.register()

        // A plain scope with no condition, so everything in it runs on both the client and a
        // dedicated server.
        run {
            AnimationDataComponents.register()
            AnimationCapabilities.register()
            NpcAttachments.register(modEventBus)
            NpcCommandRegister.register()
            DbeCommandRegister.register()
            NpcEventListeners.register(modEventBus)
            NpcEntities.register(modEventBus)
            NpcMenus.register(modEventBus)
            NpcNetworkPayloads.register(modEventBus)
            StateTreePackModuleRegister.register(modEventBus)
            LocalStorageRuntimeRefreshHandlers.register()
            // Default local files are written before the runtimes below reload from them. A
            // failure is only logged, so startup continues with whatever data is present.
            // The default local pack comes first: the Action defaults below live in it.
            runCatching { LocalPackAccess.ensure() }.onFailure { failure ->
                LOGGER.error("默认资产包初始化失败。", failure)
            }
            // A fresh storage instance is created just for this call; ensureDefaults returns a
            // Result, so a failure is logged here instead of being thrown.
            ActionCategoryStorage().ensureDefaults().onFailure { failure ->
                LOGGER.error("Action 分类本地文件初始化失败。", failure)
            }
            WeaponTypeMappingStorage.ensureDefaults().onFailure { failure ->
                LOGGER.error("武器类型本地文件初始化失败。", failure)
            }
            // Runs after LocalPackAccess.ensure, so the default pack is present when it exists;
            // its return value is not checked.
            GameplayTagRegistry.reloadFromLocalPacks()
            // Reloads after WeaponTypeMappingStorage.ensureDefaults, so it can read the defaults
            // just written; a failed Result is only logged.
            WeaponTypeMappingRuntime.reload().onFailure { failure ->
                LOGGER.error("武器类型映射加载失败。", failure)
            }
            DbeAnimationGameplayTagSource.register()
            DebugServerInit.register(modEventBus)
            // Unlike the Result-returning calls above, the results of these two reloads are not
            // inspected here.
            InputMappingRuntime.reload()
            ActionRouteRuntime.reload()
        }

        // FMLEnvironment.dist is the physical side, so a dedicated server skips this whole block
        // and never calls the client registrations inside it.
        if (FMLEnvironment.dist.isClient) {
            DbeClientEventRegistrar.register(modEventBus)
            AnimationNotifyParticleBridge.register()
            DbeShaders.register(modEventBus)
            ModelItemRegistration.register(modEventBus)

            DbeParticleProviderRegister.register(modEventBus)
            // Client 侧效果注册
            DbeEffects.Client.register()
            // 命中窗口的客户端镜像
            NeoForge.EVENT_BUS.register(HitboxWindowClientMirror)

            // Like the common group, this scope only groups the calls; it adds no condition beyond
            // the client check above.
            run {
                DbeItemInHandModelRegister.register(modEventBus)
                NpcEntityRenderers.register(modEventBus)
                NpcScreens.register(modEventBus)
                PlayerStateTreeInputClientBridge.register(modEventBus)
                InputMappingClientBridge.register(modEventBus)
                PrecisionMovementClientApplier.register(modEventBus)
                CameraRelativeMovement.register(modEventBus)
                LockOnInteractionHandler.register(modEventBus)
                LockOnIndicatorRenderer.register(modEventBus)
                NpcSearchDebugRenderer.register(modEventBus)
                CameraController.register(modEventBus)
                CameraShakeRuntime.register()
                // These objects go on NeoForge.EVENT_BUS, the game event bus, not on the mod bus,
                // so they receive in-game events instead of mod lifecycle events.
                NeoForge.EVENT_BUS.register(CameraClientRuntime)
                NeoForge.EVENT_BUS.register(CameraShakeApplier)
                // DBE 工作台 UI 客户端
                DbeWorkspaceUiClient.register(modEventBus)
                // RTS NPC 放置客户端桥
                RtsNpcPlacementClient.register(modEventBus)
            }
        }

        // Runs after both the common and the client registration, on every side.
        DbeItems.register()
        NpcCreativeTabs.register()
        DbeBlueprintBootstrap.register()
    }

    companion object {
        const val MOD_ID = "dbe_npc"
        @JvmField val LOGGER: Logger = LoggerFactory.getLogger("DBE NPC")
        @JvmField val REGISTER: RegistryObjectStore = RegistryObjectStore(MOD_ID)
        /**
         * Builds the name "DBE NPC/" plus suffix; for example, logger("camera") is named "DBE
         * NPC/camera", and with the default empty suffix the name is "DBE NPC/", which is not the
         * same name as LOGGER.
         */
        @JvmStatic fun logger(suffix: String = ""): Logger = LoggerFactory.getLogger("DBE NPC/$suffix")
    }
}
