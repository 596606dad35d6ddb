/*
 * Shares the config file name and key with the mixin plugin, which reads the flag as raw text. It
 * also decides, by class-name suffix, which zombie and vindicator mixins the flag governs.
 */
package cn.velvatec.animation.config;

/** 统一原版怪物动画功能的开关语义。 */
public final class VanillaMobAnimationGate {
	public static final String FILE_NAME = "dbe_npc-common.toml";
	public static final String KEY = "enable_vanilla_mob_animations";

	private VanillaMobAnimationGate() {
	}

	public static boolean isVanillaMobAnimationMixin(String mixinClassName) {
		return mixinClassName.endsWith(".animatable.ZombieMixin")
				|| mixinClassName.endsWith(".animatable.VindicatorMixin");
	}

	public static boolean isEnabledLine(String line) {
		// A split limit of 2 keeps any further '=' inside the value;
		// "enable_vanilla_mob_animations = TRUE" matches, a quoted "true" does not.
		String[] parts = line.split("=", 2);
		return parts.length == 2
				&& parts[0].trim().equals(KEY)
				&& parts[1].trim().equalsIgnoreCase("true");
	}
}
