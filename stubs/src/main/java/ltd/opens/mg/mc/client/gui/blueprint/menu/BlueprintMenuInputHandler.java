// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): handles input on the add-node menu.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

public class BlueprintMenuInputHandler {
}
