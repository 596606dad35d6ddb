/*
 * Builds a config spec holding one boolean, enable_vanilla_mob_animations, off by default, and
 * reports COMMON as the config type it belongs to.
 */
package cn.velvatec.animation.config;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** 将原版怪物 DBE 动画接入开关暴露到模组配置中。 */
public final class VanillaMobAnimationConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.BooleanValue ENABLE_VANILLA_MOB_ANIMATIONS;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		ENABLE_VANILLA_MOB_ANIMATIONS = builder
				.comment("是否让原版生物接入 DBE 动画、模型和物理系统。修改后重启游戏。")
				.define("enable_vanilla_mob_animations", false);
		SPEC = builder.build();
	}

	private VanillaMobAnimationConfig() {
	}
	public static ModConfig.Type type() {
		return ModConfig.Type.COMMON;
	}
}
