// Stand-in for Brigadier's CommandDispatcher: parses a command line over the registered trees, runs it, and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * Brigadier merges a tree registered again under the same name and returns the built node.
     * This stub replaces the earlier builder and returns an empty node.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return new LiteralCommandNode<>();
    }

    /** Runs the command of the deepest node that the whole input reaches: literals match whole words, an argument takes the rest. */
    public int execute(String input, S source) throws CommandSyntaxException {
        var context = new CommandContext<S>(source);
        List<? extends ArgumentBuilder<S, ?>> children = new ArrayList<>(roots.values());
        ArgumentBuilder<S, ?> node = null;
        String rest = input;
        while (node == null || !rest.isEmpty()) {
            ArgumentBuilder<S, ?> next = null;
            for (var child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && (rest.equals(literal.getLiteral()) || rest.startsWith(literal.getLiteral() + " "))) {
                    rest = rest.substring(Math.min(rest.length(), literal.getLiteral().length() + 1));
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && !rest.isEmpty()) {
                    context.putArgument(argument.getName(), argument.getType().parse(rest));
                    rest = "";
                } else {
                    continue;
                }
                next = child;
                break;
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command");
            node = next;
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(context);
    }

    /** Completes the last word of the input: the matching literals, and what the arguments' providers suggest. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Brigadier takes parse results here and gives each argument its own builder, merging the
        // returned futures. This stub takes the raw line, shares one builder and ignores what
        // providers return.
        List<? extends ArgumentBuilder<S, ?>> children = new ArrayList<>(roots.values());
        int start = 0;
        boolean descended = true;
        while (descended) {
            descended = false;
            for (var child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && input.startsWith(literal.getLiteral() + " ", start)) {
                    start += literal.getLiteral().length() + 1;
                    children = child.getArguments();
                    descended = true;
                    break;
                }
            }
        }
        var builder = new SuggestionsBuilder(input, start);
        for (var child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(builder.getRemaining())) {
                builder.suggest(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                ((SuggestionProvider<S>) argument.getSuggestionsProvider()).getSuggestions(new CommandContext<>(source), builder);
            }
        }
        return builder.buildFuture();
    }
}
