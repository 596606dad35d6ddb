// Stand-in for Minecraft (the host, not served here): the client options.
package net.minecraft.client;

/**
 * Holds defaults only; Minecraft loads these from options.txt.
 */
public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    private net.minecraft.client.CameraType cameraType = net.minecraft.client.CameraType.FIRST_PERSON;

    public net.minecraft.client.CameraType getCameraType() { return cameraType; }
    public void setCameraType(net.minecraft.client.CameraType cameraType) { this.cameraType = cameraType; }
}
