// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the pan and zoom of the blueprint canvas.
package ltd.opens.mg.mc.client.gui.blueprint;

public class Viewport {
    public float panX;
    public float panY;
    public float zoom = 1f;

    public void set(float panX, float panY, float zoom) {
        this.panX = panX;
        this.panY = panY;
        this.zoom = zoom;
    }

    public float toScreenX(float worldX) {
        return worldX * zoom + panX;
    }

    public float toScreenY(float worldY) {
        return worldY * zoom + panY;
    }

    public double toWorldX(double screenX) {
        return (screenX - panX) / zoom;
    }

    public double toWorldY(double screenY) {
        return (screenY - panY) / zoom;
    }

    public float toWorldX(float screenX) {
        return (screenX - panX) / zoom;
    }

    public float toWorldY(float screenY) {
        return (screenY - panY) / zoom;
    }
}
