// Stand-in for Mojang's DataFixerUpper (not served here): the single "no value" value.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE;

    @Override
    public String toString() { return "Unit"; }
}
