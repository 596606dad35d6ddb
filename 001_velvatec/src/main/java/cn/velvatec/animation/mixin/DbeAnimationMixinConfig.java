/*
 * Mixin config plugin that reads the vanilla mob flag straight from the config file when it is
 * instantiated, during mixin application. While the flag is off it refuses the gated mob mixins;
 * every other decision goes to the MixinExtras parent.
 */
package cn.velvatec.animation.mixin;

import cn.velvatec.animation.config.VanillaMobAnimationGate;

import com.llamalad7.mixinextras.platform.neoforge.MixinExtrasConfigPlugin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** 在 Mixin 应用阶段读取同一个 ModConfig 文件并筛除关闭期间的原版怪物注入。 */
public final class DbeAnimationMixinConfig extends MixinExtrasConfigPlugin {
	/**
	 * Read once per plugin instance, so a change to the file takes effect only on the next launch.
	 */
	private final boolean enableVanillaMobAnimations = readStartupValue();

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		if (VanillaMobAnimationGate.isVanillaMobAnimationMixin(mixinClassName) && !enableVanillaMobAnimations) {
			return false;
		}
		return super.shouldApplyMixin(targetClassName, mixinClassName);
	}

	private static boolean readStartupValue() {
		try {
			Path file = FMLPaths.CONFIGDIR.get().resolve(VanillaMobAnimationGate.FILE_NAME);
			// With no file yet, as before the config is first written, the gated mixins stay off.
			if (!Files.isRegularFile(file)) {
				return false;
			}
			return Files.readAllLines(file).stream().anyMatch(VanillaMobAnimationGate::isEnabledLine);
		} catch (Throwable ignored) {
			return false;
		}
	}
}
