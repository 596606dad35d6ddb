// Stand-in for PlayerAnimator (dev.kosmx.playerAnim, not served here): the stack of animation layers of a player; active when a layer is.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AnimationStack {
    private final List<BooleanSupplier> layers = new ArrayList<>();

    public void addLayer(BooleanSupplier active) {
        layers.add(active);
    }

    public boolean isActive() {
        for (BooleanSupplier layer : layers) {
            if (layer.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
