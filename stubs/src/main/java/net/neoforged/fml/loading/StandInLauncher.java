// Stand-in for NeoForge's mod loader and a dedicated server's console (the host, not served here).
// Finds the @Mod classes among the compiled classes, constructs each with its own event bus and
// ModContainer, posts the mod-bus lifecycle events and the server-start events in NeoForge's order,
// then reads console commands from standard input and dispatches them, printing each reply.
// `--client` starts it as the integrated game instead: a physical client with its integrated server, where
// one local player has joined the overworld; each typed line is then that player's chat command.
// It runs in a MixinClassLoader (or under the MixinApplier agent), which merges the mods' mixins as classes load.
package net.neoforged.fml.loading;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class StandInLauncher {
    public static final List<ModContainer> MODS = new ArrayList<>();

    private StandInLauncher() {}

    /** In client mode: the client's command tree, the dispatcher that RegisterClientCommandsEvent handed out. */
    private static com.mojang.brigadier.CommandDispatcher<CommandSourceStack> clientCommands;
    private static Commands serverCommands;

    public static void main(String[] args) throws Exception {
        // The loader merges the mods' mixins as classes load: without the agent, run again in a loader that does.
        if (!MixinApplier.applying(StandInLauncher.class)) {
            MixinClassLoader.run(StandInLauncher.class, args);
            return;
        }
        Dist dist = List.of(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Commands commands = start(dist);
        if (dist.isClient()) {
            // The game's window shows each screen the client opens: here its title is printed.
            NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.ScreenEvent.Init.Post.class,
                event -> System.out.println("[screen] " + shownTitle(event.getScreen())));
        }
        CommandSourceStack console = new CommandSourceStack("Server", 4, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (dist.isClient()) {
                type(line, System.out);
            } else {
                dispatch(commands, line, console);
                // The stand-in server ticks once per console line, so queued work and tick listeners run.
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer().tickServer();
            }
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.level != null) {
            // The client leaves its world first: its level unloads.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(minecraft.level));
            minecraft.disconnect();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer().stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(null);
        ltd.opens.mg.mc.MaingraphforMC.setServerManager(null);
    }

    /** Loads the mods and starts the server; returns its command tree. */
    public static Commands start(Dist dist) {
        FMLEnvironment.dist = dist;
        // The MGMC blueprint mod that this mod integrates with is installed beside it: its stand-in
        // (ltd.opens.mg in the stubs) is listed as a loaded mod, ahead of the mods that use it.
        MODS.add(new ModContainer("mgmc", new EventBus()));
        for (Class<?> modClass : findModClasses()) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModContainer container = new ModContainer(modId, new EventBus());
            // The loader knows every mod (its file, isLoaded) before it constructs any of them.
            MODS.add(container);
            construct(modClass, container);
        }
        registerSubscribers(dist);
        postToMods(new FMLConstructModEvent());
        registerAll();
        postToMods(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            // The client's registration events, posted while the client starts and loads its resources.
            postToMods(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
            postToMods(new net.neoforged.neoforge.client.event.RegisterShadersEvent(net.minecraft.client.Minecraft.getInstance().getResourceManager()));
            postToMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
            postToMods(new net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional());
            postToMods(new FMLClientSetupEvent());
            postToMods(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
        } else {
            postToMods(new FMLDedicatedServerSetupEvent());
        }
        postToMods(new InterModEnqueueEvent());
        postToMods(new InterModProcessEvent());
        postToMods(new FMLLoadCompleteEvent());
        postToMods(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
        postToMods(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        Commands commands = new Commands();
        serverCommands = commands;
        net.minecraft.server.MinecraftServer server = dist.isClient()
            ? new net.minecraft.client.server.IntegratedServer(Path.of("world"), commands)
            : new net.minecraft.server.MinecraftServer(Path.of("world"), commands);
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(server);
        // MGMC keeps the server's blueprints in the world folder while the server runs.
        ltd.opens.mg.mc.MaingraphforMC.setServerManager(new ltd.opens.mg.mc.core.blueprint.BlueprintManager(Path.of("world", "blueprints")));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(),
            dist.isClient() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED, new net.minecraft.commands.CommandBuildContext() {}));
        if (dist.isClient()) {
            clientCommands = new com.mojang.brigadier.CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(clientCommands,
                new net.minecraft.commands.CommandBuildContext() {}));
        }
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.loadLevel();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (dist.isClient()) joinLocalPlayer((net.minecraft.client.server.IntegratedServer) server);
        return commands;
    }

    /**
     * The integrated game's player joins, as a single-player world is entered: the connection is configured
     * first (the configuration tasks the mods register run), then its ServerPlayer (the world's owner, an
     * operator) is placed on the integrated server in the overworld, and the client gets the overworld's
     * ClientLevel and its LocalPlayer, of the same profile.
     */
    private static void joinLocalPlayer(net.minecraft.client.server.IntegratedServer server) {
        configureConnection();
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
            java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        net.minecraft.server.level.ServerPlayer player = new net.minecraft.server.level.ServerPlayer(server, server.overworld(), profile,
            net.minecraft.server.level.ClientInformation.createDefault());
        server.getPlayerList().op(profile);
        player.setPermissionLevel(4);
        // The connection in process: a payload the server sends the player reaches the client's handler at its next tick.
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(server, player) {
            @Override
            public void send(Object packet) {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (packet instanceof net.minecraft.network.protocol.common.custom.CustomPacketPayload payload && client.player != null) {
                    net.neoforged.neoforge.network.registration.NetworkRegistry.deliver(payload, client.player);
                } else if (packet instanceof net.minecraft.network.protocol.Packet<?> game && client.getConnection() != null) {
                    // The game's own packets (the entities the player tracks) go to the client's connection.
                    ((net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) game).handle(client.getConnection());
                }
            }
        };
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        minecraft.setSingleplayerServer(server);
        minecraft.level = new net.minecraft.client.multiplayer.ClientLevel(net.minecraft.world.level.Level.OVERWORLD);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(minecraft.level));
        minecraft.player = new net.minecraft.client.player.LocalPlayer(minecraft, minecraft.level, profile);
        // The client's copy of an entity has the server entity's id.
        minecraft.player.setId(player.getId());
        minecraft.level.addEntity(minecraft.player);
        server.getPlayerList().placeNewPlayer(player);
    }

    /**
     * The configuration phase of the local player's connection: the mods register its tasks
     * ({@code RegisterConfigurationTasksEvent}), which run one after another; each sends its payloads to the client
     * and is done when a handler finishes it, the payloads of both sides being handled until then.
     */
    private static void configureConnection() {
        net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent event = new net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent();
        postToMods(event);
        for (net.minecraft.server.network.ConfigurationTask task : event.getConfigurationTasks()) {
            if (!(task instanceof net.neoforged.neoforge.network.configuration.ICustomConfigurationTask custom)) continue;
            boolean[] finished = {false};
            java.util.function.Consumer<net.minecraft.server.network.ConfigurationTask.Type> finish = type -> {
                if (!type.equals(task.type())) throw new IllegalStateException("Unexpected finish of task " + type.id() + ", current task: " + task.type().id());
                finished[0] = true;
            };
            custom.run(payload -> net.neoforged.neoforge.network.registration.NetworkRegistry.deliverConfiguration(payload, false, finish));
            while (!finished[0]) {
                if (!net.neoforged.neoforge.network.registration.NetworkRegistry.anyOnTheWay()) {
                    throw new IllegalStateException("Configuration task " + task.type().id() + " was never finished");
                }
                net.neoforged.neoforge.network.registration.NetworkRegistry.handleReceived(false);
                net.neoforged.neoforge.network.registration.NetworkRegistry.handleReceived(true);
            }
        }
    }

    /**
     * In client mode: a line typed in the game's chat by the local player (a leading slash is dropped). A
     * client command (its tree reads further along the line's words than the server's) runs on the client's
     * dispatcher; anything else is sent to the integrated server and runs there as the player. Replies go to
     * {@code chat}. Then the game ticks once (server, then client).
     */
    public static int type(String line, java.io.PrintStream chat) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        String command = line.startsWith("/") ? line.substring(1) : line;
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        int result;
        if (literalDepth(clientCommands, command) > literalDepth(serverCommands.getDispatcher(), command)) {
            result = dispatch(clientCommands, command, new CommandSourceStack(minecraft.player.getScoreboardName(), 4, chat).withEntity(minecraft.player));
        } else {
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
            result = dispatch(serverCommands.getDispatcher(), command,
                new CommandSourceStack(player.getScoreboardName(), player.hasPermissions(4) ? 4 : 0, chat).withEntity(player));
        }
        server.tickServer();
        minecraft.tick();
        return result;
    }

    /** The screen's title; an LDLib2 screen without one shows the title of the editor in its editor window. */
    private static String shownTitle(net.minecraft.client.gui.screens.Screen screen) {
        String title = screen.getTitle().getString();
        if (title.isEmpty() && screen instanceof com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen modular && modular.getModularUI() != null) {
            java.util.ArrayDeque<com.lowdragmc.lowdraglib2.gui.ui.UIElement> open = new java.util.ArrayDeque<>();
            open.add(modular.getModularUI().getUi().getRootElement());
            for (com.lowdragmc.lowdraglib2.gui.ui.UIElement element; (element = open.poll()) != null; ) {
                if (element instanceof com.lowdragmc.lowdraglib2.editor.ui.EditorWindow window && window.getCurrentEditor() != null) {
                    return window.getCurrentEditor().getTitle().getString();
                }
                open.addAll(element.getChildren());
            }
        }
        return title;
    }

    /** How many of the line's leading words name literal nodes down the tree from its root. */
    private static int literalDepth(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher, String command) {
        com.mojang.brigadier.tree.CommandNode<CommandSourceStack> node = dispatcher.getRoot();
        int depth = 0;
        for (String word : command.trim().split(" +")) {
            node = node.getChild(word);
            if (!(node instanceof com.mojang.brigadier.tree.LiteralCommandNode)) break;
            depth++;
        }
        return depth;
    }

    /** The registry phase, as NeoForge runs it: new registries, then one RegisterEvent per registry
     * (vanilla content first), then the entity attribute events. */
    private static void registerAll() {
        List<Class<?>> vanilla = List.of(net.neoforged.neoforge.registries.NeoForgeRegistries.class, net.minecraft.world.level.block.Blocks.class,
            net.minecraft.world.item.Items.class, net.minecraft.world.entity.ai.attributes.Attributes.class,
            net.minecraft.world.effect.MobEffects.class, net.minecraft.world.entity.EntityType.class,
            net.minecraft.sounds.SoundEvents.class, net.minecraft.core.particles.ParticleTypes.class);
        for (Class<?> type : vanilla) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        postToMods(new net.neoforged.neoforge.registries.NewRegistryEvent());
        for (net.minecraft.core.Registry<?> registry : List.copyOf(net.minecraft.core.registries.BuiltInRegistries.REGISTRY.keySet().stream()
                .map(net.minecraft.core.registries.BuiltInRegistries.REGISTRY::get).toList())) {
            postToMods(new net.neoforged.neoforge.registries.RegisterEvent(registry.key(), registry));
        }
        postToMods(new net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent());
        postToMods(new net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent());
    }

    /** Runs one console line as the server console does: a leading slash is dropped, errors are printed. */
    public static int dispatch(Commands commands, String line, CommandSourceStack source) {
        return dispatch(commands.getDispatcher(), line, source);
    }

    private static int dispatch(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static void postToMods(Event event) {
        // Each mod's bus gets the event in turn on this thread; NeoForge dispatches
        // ParallelDispatchEvents to the mods concurrently.
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        try {
            for (Constructor<?> constructor : modClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                    else if (types[i] == ModContainer.class) args[i] = container;
                    else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                    else throw new IllegalStateException("Unsupported @Mod constructor argument " + types[i]);
                }
                constructor.newInstance(args);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalStateException("No public constructor on " + modClass);
    }

    /** The @Mod classes in the class-path folders, ordered by mod id. */
    private static List<Class<?>> findModClasses() {
        List<Class<?>> found = findAnnotated(Mod.class);
        // Sorted by mod id here; NeoForge orders mods by their declared dependencies.
        found.sort((a, b) -> a.getAnnotation(Mod.class).value().compareTo(b.getAnnotation(Mod.class).value()));
        return found;
    }

    /** The classes in the class-path folders that carry the annotation. */
    private static List<Class<?>> findAnnotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL root : Collections.list(loader.getResources(""))) {
                if (!root.getProtocol().equals("file")) continue;
                Path base = Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        if (!contains(Files.readAllBytes(file), marker)) continue;
                        String name = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                        Class<?> type;
                        try {
                            type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                        } catch (ClassNotFoundException | LinkageError e) {
                            continue; // a class file under a root that is not its own class-path root
                        }
                        if (type.isAnnotationPresent(annotation)) found.add(type);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to scan for @" + annotation.getSimpleName() + " classes", e);
        }
        return found;
    }

    /** Registers the @EventBusSubscriber classes for this side, as the loader does after constructing the mods
     * (a Kotlin object is registered through its instance). */
    private static void registerSubscribers(Dist dist) {
        for (Class<?> type : findAnnotated(net.neoforged.fml.common.EventBusSubscriber.class)) {
            net.neoforged.fml.common.EventBusSubscriber subscriber = type.getAnnotation(net.neoforged.fml.common.EventBusSubscriber.class);
            if (!List.of(subscriber.value()).contains(dist)) continue;
            IEventBus bus = NeoForge.EVENT_BUS;
            if (subscriber.bus() == net.neoforged.fml.common.EventBusSubscriber.Bus.MOD) {
                // With no modid the first listed mod is taken, which is mgmc; NeoForge takes the
                // mod of the class's own file.
                bus = MODS.stream().filter(m -> subscriber.modid().isEmpty() || m.getModId().equals(subscriber.modid())).findFirst().orElseThrow().getEventBus();
            }
            Object target = type;
            try {
                target = type.getField("INSTANCE").get(null);
            } catch (ReflectiveOperationException ignored) {
                // not a Kotlin object: its static methods are registered
            }
            bus.register(target);
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }
}
