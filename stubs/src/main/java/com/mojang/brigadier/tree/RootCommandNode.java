// Stand-in for Mojang's brigadier library (not served by any registry here): the root of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override public String getName() { return ""; }
    @Override public Object parse(StringReader reader) { return ""; }
}
