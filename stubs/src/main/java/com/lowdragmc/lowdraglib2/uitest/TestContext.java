// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): what a client step of a scenario sees: the game, the open UI, input and queries.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class TestContext {
    private final Minecraft minecraft;
    private final Supplier<ModularUI> ui;
    private final Supplier<LocalPlayer> player;
    private final Supplier<ClientLevel> level;
    private final TestInput input;
    private final List<String> log = new ArrayList<>();

    public TestContext(Minecraft minecraft, Supplier<ModularUI> ui, Supplier<LocalPlayer> player, Supplier<ClientLevel> level) {
        this.minecraft = minecraft;
        this.ui = ui;
        this.player = player;
        this.level = level;
        this.input = new TestInput(ui);
    }

    public Minecraft mc() {
        return minecraft;
    }

    public ModularUI modularUI() {
        return ui.get();
    }

    public LocalPlayer player() {
        return player.get();
    }

    public LocalPlayer requirePlayer() {
        LocalPlayer value = player.get();
        if (value == null) {
            throw new IllegalStateException("No player");
        }
        return value;
    }

    public ClientLevel level() {
        return level.get();
    }

    public TestInput input() {
        return input;
    }

    private UIElement root() {
        ModularUI modularUI = ui.get();
        if (modularUI == null) {
            throw new IllegalStateException("No ModularUI is open");
        }
        return modularUI.getUi().getRootElement();
    }

    public Stream<UIElement> select(String selector) {
        return root().select(selector);
    }

    /** The first element matching the selector; fails when there is none. */
    public ElementHandle el(String selector) {
        return new ElementHandle(select(selector).findFirst()
                .orElseThrow(() -> new IllegalStateException("No element matches " + selector)));
    }

    public ElementQuery query() {
        return new ElementQuery(root().select("*").toList());
    }

    /** Records that a screenshot with this label was asked for; nothing is drawn here. */
    public void screenshot(String label) {
        log.add("screenshot " + label);
    }

    /** Fails the step with the message when the condition does not hold. */
    public void check(String message, boolean condition) {
        if (!condition) throw new AssertionError(message);
    }

    public void log(String message) {
        log.add(message);
    }

    /** Attaches a named piece of text to the test's record, kept with the log. */
    public void attach(String name, String content) {
        log.add(name + ": " + content);
    }

    public List<String> getLog() {
        return log;
    }
}
