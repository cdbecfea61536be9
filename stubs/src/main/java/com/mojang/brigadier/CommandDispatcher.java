// Stand-in for Mojang Brigadier's CommandDispatcher: parses and runs registered command trees.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    public static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node found in the tree, which after a merge is the earlier node; Brigadier
        // returns the newly built node.
        return root.getChild(command.getLiteral());
    }

    /** Parses the whole line for the source and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), new Parse<>(), source);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw CommandSyntaxException.at(parse.reader, parse.nodes.isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
        }
        if (parse.command == null) throw CommandSyntaxException.at(parse.reader, UNKNOWN_COMMAND);
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader original, Parse<S> soFar, S source) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Parse<S> state = soFar.copy();
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.at(reader, EXPECTED_SEPARATOR);
                if (!child.isLiteral()) state.arguments.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            state.nodes.add(child);
            state.command = child.getCommand();
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parse(child, reader, state, source));
            } else {
                state.reader = reader;
                potentials.add(state);
            }
        }
        if (potentials.isEmpty()) {
            soFar.reader = original;
            soFar.errors = errors;
            return soFar;
        }
        potentials.sort(Comparator.<Parse<S>, Boolean>comparing(p -> p.reader.canRead()).thenComparingInt(p -> p.errors.size()));
        return potentials.get(0);
    }

    private static final class Parse<S> {
        final Map<String, Object> arguments = new LinkedHashMap<>();
        final List<CommandNode<S>> nodes = new ArrayList<>();
        Command<S> command;
        StringReader reader;
        List<CommandSyntaxException> errors = List.of();

        Parse<S> copy() {
            Parse<S> copy = new Parse<>();
            copy.arguments.putAll(arguments);
            copy.nodes.addAll(nodes);
            copy.command = command;
            return copy;
        }
    }
}
