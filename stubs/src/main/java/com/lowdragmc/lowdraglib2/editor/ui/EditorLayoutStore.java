// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): keeps editor layouts by key for the running game.
package com.lowdragmc.lowdraglib2.editor.ui;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class EditorLayoutStore {
    private static final Map<String, EditorLayout> LAYOUTS = new ConcurrentHashMap<>();

    private EditorLayoutStore() {
    }

    public static void save(String key, EditorLayout layout) {
        LAYOUTS.put(key, layout);
    }

    public static Optional<EditorLayout> load(String key) {
        return Optional.ofNullable(LAYOUTS.get(key));
    }
}
