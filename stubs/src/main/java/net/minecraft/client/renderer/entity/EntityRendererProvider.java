// Stand-in for Minecraft (the host, not served here): makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final EntityModelSet modelSet;
        private final ItemInHandRenderer itemInHandRenderer;
        private final Font font;
        /**
         * Each context builds a new, empty model manager in this stub, while Minecraft's context
         * hands out the client's own shared model manager.
         */
        private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

        public Context(EntityRenderDispatcher entityRenderDispatcher, EntityModelSet modelSet, ItemInHandRenderer itemInHandRenderer, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.modelSet = modelSet;
            this.itemInHandRenderer = itemInHandRenderer;
            this.font = font;
        }

        public static Context fromMinecraft(Minecraft minecraft) {
            return new Context(minecraft.getEntityRenderDispatcher(), minecraft.getEntityModels(), minecraft.gameRenderer.getItemInHandRenderer(), minecraft.font);
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
        public EntityModelSet getModelSet() { return modelSet; }
        public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
        public Font getFont() { return font; }
        public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
    }
}
