// Stand-in for Brigadier's ArgumentType: turns one word of a command line into a value, or says why it can't.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one space-separated word (never null, possibly empty). */
    T parse(String word) throws CommandSyntaxException;
}
