// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): a link between an output port and an input port in the editor.
package ltd.opens.mg.mc.client.gui.components;

public class GuiConnection {
    public final GuiNode from;
    public final String fromPort;
    public final GuiNode to;
    public final String toPort;

    public GuiConnection(GuiNode from, String fromPort, GuiNode to, String toPort) {
        this.from = from;
        this.fromPort = fromPort;
        this.to = to;
        this.toPort = toPort;
    }
}
