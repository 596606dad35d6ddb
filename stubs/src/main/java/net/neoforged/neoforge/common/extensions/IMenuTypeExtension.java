// Stand-in for NeoForge (the host, not served here): IMenuTypeExtension.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
