// Stand-in for Minecraft (the host, not served here): a fixed or growable list with no null elements.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        // A null default is not rejected here, unlike the game.
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) values), defaultValue);
    }

    @Override public E get(int index) { return list.get(index); }
    @Override public E set(int index, E value) { return list.set(index, java.util.Objects.requireNonNull(value)); }
    @Override public void add(int index, E value) { list.add(index, java.util.Objects.requireNonNull(value)); }
    @Override public E remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) super.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
