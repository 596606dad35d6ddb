// Stand-in for Minecraft (the host, not served here): Minecraft.
package net.minecraft.client;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static final Minecraft INSTANCE = new Minecraft();

    public net.minecraft.client.gui.screens.Screen screen;
    public net.minecraft.client.player.LocalPlayer player;
    public net.minecraft.client.multiplayer.ClientLevel level;
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public net.minecraft.world.phys.HitResult hitResult;
    public net.minecraft.world.entity.Entity crosshairPickEntity;
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    public final net.minecraft.client.Options options = new net.minecraft.client.Options();
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
    public final net.minecraft.client.MouseHandler mouseHandler = new net.minecraft.client.MouseHandler();
    public final net.minecraft.client.KeyboardHandler keyboardHandler = new net.minecraft.client.KeyboardHandler();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer(this);
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    private net.minecraft.world.entity.Entity cameraEntity;
    private final Thread gameThread = Thread.currentThread();

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.MainTarget(854, 480);
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() { return languageManager; }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }
    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }
    /**
     * Only clears level and player; Minecraft's disconnect also closes the connection, stops the
     * integrated server and opens a screen.
     */
    public void disconnect() { level = null; player = null; }
    public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows createWorldOpenFlows() { return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(); }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }
    /** The game connection of the client's player, or null before it joins. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }
    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    private final net.minecraft.client.resources.GuiSpriteManager guiSprites = new net.minecraft.client.resources.GuiSpriteManager();
    public net.minecraft.client.resources.GuiSpriteManager getGuiSprites() { return guiSprites; }
    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }
    /**
     * Always the same tracker with every delta fixed at 1, where Minecraft's timer changes each
     * frame.
     */
    public net.minecraft.client.DeltaTracker getTimer() { return net.minecraft.client.DeltaTracker.ONE; }
    /**
     * Falls back to the player while no camera entity is set; Minecraft returns the field as it
     * stands.
     */
    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }
    public boolean isSameThread() { return Thread.currentThread() == gameThread; }
    /**
     * Runs the task at once on the calling thread; Minecraft hands a task from another thread to
     * the game thread.
     */
    public void execute(Runnable task) { task.run(); }
    public boolean isPaused() { return false; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public boolean isEnforceUnicode() { return false; }
    public void resizeDisplay() {}
    private net.minecraft.client.server.IntegratedServer singleplayerServer;
    public net.minecraft.client.server.IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    /** The stand-in launcher's client mode: the integrated server of the world the client plays. */
    public void setSingleplayerServer(net.minecraft.client.server.IntegratedServer server) { singleplayerServer = server; }

    /** Opens the screen (null closes the open one): the old screen is told it is removed, the new one is set up for the window. */
    public void setScreen(net.minecraft.client.gui.screens.Screen screen) {
        if (this.screen != null) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Closing(this.screen));
            this.screen.removed();
        }
        // Minecraft opens the title screen when given null with no level, posts an opening event
        // that can cancel or replace the screen, and grabs or releases the mouse; this stub does
        // none of these.
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: the payloads the server had sent, then the open screen and the level and its entities, between ClientTickEvent.Pre and Post. */
    public void tick() {
        net.neoforged.neoforge.network.registration.NetworkRegistry.handleReceived(false);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }
}
