// Stand-in for Mojang's brigadier library (not served by any registry here): a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    /**
     * Completions are plain strings here; brigadier keeps Suggestion objects with a range.
     */
    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
}
