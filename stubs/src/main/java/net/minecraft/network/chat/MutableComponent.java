// Stand-in for Minecraft (the host, not served here): a chat text that more text can be appended to.
// A translatable text has no language file here, so it reads as its key followed by its arguments.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            builder.append(text);
        } else {
            builder.append(key);
            for (Object arg : args) {
                builder.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
        }
        for (Component sibling : siblings) builder.append(sibling.getString());
        return builder.toString();
    }

    @Override
    public String toString() { return getString(); }
}
