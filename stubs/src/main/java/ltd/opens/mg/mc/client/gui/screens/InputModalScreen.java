// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): a modal screen over a parent that asks for a text or a choice among options, then hands the value to its callback.
package ltd.opens.mg.mc.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InputModalScreen extends Screen {
    /** Whether the value is typed or chosen among the options. */
    public enum Mode { INPUT, SELECTION }

    private final Screen parent;
    private final String initialValue;
    private final boolean numeric;
    private final String[] options;
    private final Mode mode;
    private final Consumer<String> onConfirm;

    public InputModalScreen(Screen parent, String title, String initialValue, boolean numeric, String[] options, Mode mode,
            Consumer<String> onConfirm) {
        super(Component.literal(title));
        this.parent = parent;
        this.initialValue = initialValue;
        this.numeric = numeric;
        this.options = options == null ? new String[0] : options;
        this.mode = mode;
        this.onConfirm = onConfirm;
    }

    public Mode getMode() {
        return mode;
    }

    /** Hands the value to the callback and goes back to the parent screen. */
    public void confirm(String value) {
        if (onConfirm != null) {
            onConfirm.accept(value);
        }
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
