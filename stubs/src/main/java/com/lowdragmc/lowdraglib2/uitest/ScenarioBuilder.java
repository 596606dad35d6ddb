// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): builds the ordered steps of a scenario. Each call adds one step (client, server, wait or teardown) that a runner performs in order.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.client.gui.screens.Screen;

public class ScenarioBuilder {
    /** Where a step runs and how it ends. */
    public enum Kind { CLIENT, SERVER, WAIT_CLIENT, WAIT_SERVER, FRAMES, TEARDOWN_CLIENT, TEARDOWN_SERVER }

    /** One step: a client step has a client action or condition, a server step a server one. */
    public record Step(String name, Kind kind, Consumer<TestContext> client, Consumer<ServerContext> server,
            Predicate<TestContext> clientCondition, Predicate<ServerContext> serverCondition, int frames, long timeoutMs) {
    }

    private final List<Step> steps = new ArrayList<>();
    private long nextTimeoutMs = 10_000L;

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    private ScenarioBuilder add(String name, Kind kind, Consumer<TestContext> client, Consumer<ServerContext> server,
            Predicate<TestContext> clientCondition, Predicate<ServerContext> serverCondition, int frames) {
        steps.add(new Step(name, kind, client, server, clientCondition, serverCondition, frames, nextTimeoutMs));
        return this;
    }

    /** Sets the time limit of the steps added after this call. */
    public ScenarioBuilder timeoutMs(long timeoutMs) {
        nextTimeoutMs = timeoutMs;
        return this;
    }

    public ScenarioBuilder step(String name, Consumer<TestContext> action) {
        return add(name, Kind.CLIENT, action, null, null, null, 0);
    }

    public ScenarioBuilder check(String name, Consumer<TestContext> action) {
        return step(name, action);
    }

    public ScenarioBuilder server(String name, Consumer<ServerContext> action) {
        return add(name, Kind.SERVER, null, action, null, null, 0);
    }

    public ScenarioBuilder waitUntil(String name, Predicate<TestContext> condition) {
        return add(name, Kind.WAIT_CLIENT, null, null, condition, null, 0);
    }

    public ScenarioBuilder waitUntilServer(String name, Predicate<ServerContext> condition) {
        return add(name, Kind.WAIT_SERVER, null, null, null, condition, 0);
    }

    public ScenarioBuilder frames(int frames) {
        return add("wait " + frames + " frames", Kind.FRAMES, null, null, null, null, frames);
    }

    /** Waits until the server has ticked the given number of times (the condition is checked once a tick). */
    public ScenarioBuilder serverTicks(int ticks) {
        int[] seen = {0};
        return add("wait " + ticks + " server ticks", Kind.WAIT_SERVER, null, null, null, context -> ++seen[0] >= ticks, 0);
    }

    public ScenarioBuilder teardown(String name, Consumer<TestContext> action) {
        return add(name, Kind.TEARDOWN_CLIENT, action, null, null, null, 0);
    }

    public ScenarioBuilder teardownServer(String name, Consumer<ServerContext> action) {
        return add(name, Kind.TEARDOWN_SERVER, null, action, null, null, 0);
    }

    public ScenarioBuilder openScreen(String name, Function<TestContext, Screen> screen) {
        return step(name, context -> context.mc().setScreen(screen.apply(context)));
    }

    public ScenarioBuilder closeScreen() {
        return step("close screen", context -> context.mc().setScreen(null));
    }

    public ScenarioBuilder awaitScreen(Class<? extends Screen> type) {
        return waitUntil("await " + type.getSimpleName(), context -> type.isInstance(context.mc().screen));
    }

    public ScenarioBuilder awaitModularUI() {
        return waitUntil("await ModularUI", context -> context.modularUI() != null);
    }

    public ScenarioBuilder awaitElement(String selector) {
        return waitUntil("await " + selector, context -> context.modularUI() != null && context.select(selector).findFirst().isPresent());
    }

    public ScenarioBuilder checkExists(String selector) {
        return step("check " + selector, context -> context.el(selector));
    }

    public ScenarioBuilder checkValue(String selector, String value) {
        return step("check value of " + selector, context -> {
            String actual = context.el(selector).text();
            if (!actual.equals(value)) {
                throw new IllegalStateException(selector + " is '" + actual + "', expected '" + value + "'");
            }
        });
    }

    /** Waits until the element's shown text contains the given text. */
    public ScenarioBuilder waitForTextContains(String selector, String text) {
        return waitUntil("await text of " + selector, context -> context.modularUI() != null
                && context.select(selector).findFirst().map(element -> new ElementHandle(element).text().contains(text)).orElse(false));
    }

    public ScenarioBuilder click(String selector) {
        return step("click " + selector, context -> {
            ElementBounds bounds = context.el(selector).bounds();
            context.input().mouseDown(bounds.centerX(), bounds.centerY(), 0);
            context.input().mouseUp(bounds.centerX(), bounds.centerY(), 0);
        });
    }

    public ScenarioBuilder hover(String selector) {
        return step("hover " + selector, context -> {
            ElementBounds bounds = context.el(selector).bounds();
            context.input().moveTo(bounds.centerX(), bounds.centerY());
        });
    }

    /** Focuses the text field and sets its text as typing would. */
    public ScenarioBuilder typeInto(String selector, String text) {
        return step("type into " + selector, context -> {
            UIElement element = context.el(selector).element();
            element.focus();
            if (element instanceof TextField field) {
                field.setText(text, true);
            } else {
                for (char c : text.toCharArray()) {
                    context.input().charTyped(c, 0);
                }
            }
        });
    }

    public ScenarioBuilder screenshot(String name) {
        return step("screenshot " + name, context -> context.log("screenshot " + name));
    }
}
