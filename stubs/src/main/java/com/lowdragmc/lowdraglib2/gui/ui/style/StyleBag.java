// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the style values of one element: per property, the candidates from each origin.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class StyleBag {
    /** One value for a property, with where it came from. */
    public record Candidate(Object value, StyleOrigin origin) {
    }

    private final Map<String, List<Candidate>> candidates = new LinkedHashMap<>();

    public void set(String property, Object value, StyleOrigin origin) {
        List<Candidate> list = candidates.computeIfAbsent(property, key -> new ArrayList<>());
        list.removeIf(candidate -> candidate.origin() == origin);
        list.add(new Candidate(value, origin));
    }

    /** The value of the strongest origin, or null. */
    public Object get(String property) {
        List<Candidate> list = candidates.get(property);
        if (list == null || list.isEmpty()) {
            return null;
        }
        Candidate best = list.get(0);
        for (Candidate candidate : list) {
            if (candidate.origin().ordinal() >= best.origin().ordinal()) {
                best = candidate;
            }
        }
        return best.value();
    }

    public List<Candidate> getCandidates(String property) {
        return candidates.getOrDefault(property, List.of());
    }

    public void removeCandidates(String property, Predicate<Candidate> filter) {
        List<Candidate> list = candidates.get(property);
        if (list != null) {
            list.removeIf(filter);
        }
    }
}
