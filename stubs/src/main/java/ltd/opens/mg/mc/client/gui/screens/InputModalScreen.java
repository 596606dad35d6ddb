// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): a modal screen asking for one line of text, over a parent screen.
package ltd.opens.mg.mc.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;

public class InputModalScreen extends Screen {
    private final Screen parent;
    private final String prompt;
    private String value;
    private final Consumer<String> onConfirm;

    public InputModalScreen(Screen parent, String title, String value, Consumer<String> onConfirm) {
        this.parent = parent;
        this.prompt = title;
        this.value = value;
        this.onConfirm = onConfirm;
    }

    public void confirm() {
        if (onConfirm != null) {
            onConfirm.accept(value);
        }
    }
}
