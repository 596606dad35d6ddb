// Stand-in for Minecraft (the host, not served here): the client options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public int fov = 70;
    private net.minecraft.client.CameraType cameraType = net.minecraft.client.CameraType.FIRST_PERSON;

    public net.minecraft.client.CameraType getCameraType() { return cameraType; }
    public void setCameraType(net.minecraft.client.CameraType cameraType) { this.cameraType = cameraType; }
}
