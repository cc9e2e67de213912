// Stand-in for Brigadier's dispatcher: literal-only trees, parsed word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A second root with the same literal replaces the first here; Brigadier merges their
        // children.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        final String[] words = input.strip().split(" +");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int index = 1; node != null && index < words.length; index++) {
            node = node.child(words[index]);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
