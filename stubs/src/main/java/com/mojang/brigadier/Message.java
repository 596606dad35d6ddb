// Stand-in for Mojang's brigadier library (not served by any registry here): text of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
