// Stand-in for NeoForge (the host, not served here): model loading events on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public void register(ModelResourceLocation model) { models.add(model); }
        public Set<ModelResourceLocation> getModels() { return models; }
    }

    public static class BakingCompleted extends ModelEvent implements IModBusEvent {
        private final ModelBakery modelBakery;

        public BakingCompleted(ModelBakery modelBakery) {
            this.modelBakery = modelBakery;
        }

        public ModelBakery getModelBakery() { return modelBakery; }
    }
}
