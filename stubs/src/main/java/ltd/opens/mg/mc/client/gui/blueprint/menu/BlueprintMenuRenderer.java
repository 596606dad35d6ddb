// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): draws the add-node menu; drawing does nothing here.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

public class BlueprintMenuRenderer {
}
