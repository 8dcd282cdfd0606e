// Stand-in for Brigadier's ArgumentType. The only kind here, the greedy string, takes the rest of the line.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String rest);
}
