// Stand-in for Brigadier's ArgumentBuilder: the shared then / requires / executes of the node builders.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** Holds the children added so far (same-named children merge, as in the tree). */
    private final CommandNode<S> children = new CommandNode<>("", null, s -> true, null);
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** Builds the node from what was set so far. */
    public abstract CommandNode<S> build();

    /** Adds the child built from {@code argument} now (later changes to that builder are not seen). */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.addChild(argument.build());
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected CommandNode<S> build(CommandNode<S> node) {
        for (CommandNode<S> child : children.getChildren()) node.addChild(child);
        return node;
    }

    protected Predicate<S> getRequirement() {
        return requirement;
    }

    protected Command<S> getCommand() {
        return command;
    }
}
