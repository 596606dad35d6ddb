/*
 * Hooks the head of BlueprintManager.isValidFileName and returns true early for paths that pass a
 * strict spark_graphs check. Any other name falls through to the original validation.
 */
package cn.velvatec.npc.mixin;

import ltd.opens.mg.mc.core.blueprint.BlueprintManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintManager.class, remap = false)
public abstract class MgmcBlueprintManagerMixin {
    @Inject(
            method = "isValidFileName",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void dbeNpc$allowSparkGraphBlueprintPath(String fileName, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true; a name that fails this check is never forced to false here.
        if (dbeNpc$isSafeSparkGraphBlueprintPath(fileName)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Pure check on the given name only, with no file-system access.
     */
    @Unique
    private static boolean dbeNpc$isSafeSparkGraphBlueprintPath(String fileName) {
        if (fileName == null) return false;
        // Backslashes become slashes, so "spark_graphs\a\b.json" is checked as
        // "spark_graphs/a/b.json".
        String normalized = fileName.trim().replace('\\', '/');
        if (normalized.isEmpty() || !normalized.startsWith("spark_graphs/")) return false;
        if (!normalized.endsWith(".json") || normalized.contains("..") || normalized.contains("//")) return false;
        // Colons and the characters * ? " < > | anywhere in the path reject it.
        if (normalized.contains(":") || normalized.matches(".*[*?\"<>|].*")) return false;
        String[] parts = normalized.split("/");
        // At least three segments are needed: "spark_graphs/x.json" is rejected, while
        // "spark_graphs/npc/x.json" passes.
        if (parts.length < 3) return false;
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) return false;
        }
        return true;
    }
}
