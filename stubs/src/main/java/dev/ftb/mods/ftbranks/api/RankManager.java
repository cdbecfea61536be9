// Stand-in for FTB Ranks' rank manager: the ranks are the top-level keys of world/serverconfig/ftbranks/ranks.snbt; who holds them is kept in memory and written to players.snbt.
package dev.ftb.mods.ftbranks.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RankManager {
    /** Written when a world has no ranks.snbt yet, as the mod does on first start. */
    private static final String DEFAULT_RANKS = "{\n\tmember: {\n\t\tname: \"Member\"\n\t}\n\tvip: {\n\t\tname: \"VIP\"\n\t}\n"
            + "\tmvp: {\n\t\tname: \"MVP\"\n\t}\n}\n";
    private static final Pattern PLAYER = Pattern.compile("^\\s*\"([0-9a-fA-F-]{36})\": \\{");
    private static final Pattern NAME = Pattern.compile("^\\s*name: \"(.*)\"");
    private static final Pattern HELD = Pattern.compile("^\\s*\"(.+)\": true");
    private final Path folder;
    private final Map<String, Rank> ranks = new LinkedHashMap<>();
    final Map<UUID, String> names = new LinkedHashMap<>();

    /** Loads the ranks (writing the default file when missing) and the saved players of a world. */
    public RankManager(Path worldRoot) throws IOException {
        folder = worldRoot.resolve("serverconfig").resolve("ftbranks");
        Path ranksFile = folder.resolve("ranks.snbt");
        if (!Files.exists(ranksFile)) {
            Files.createDirectories(folder);
            Files.writeString(ranksFile, DEFAULT_RANKS);
        }
        for (String id : topLevelKeys(Files.readString(ranksFile))) ranks.put(id, new Rank(this, id));
        Path players = folder.resolve("players.snbt");
        if (!Files.exists(players)) return;
        UUID current = null;
        for (String line : Files.readAllLines(players)) {
            Matcher m;
            if ((m = PLAYER.matcher(line)).find()) current = UUID.fromString(m.group(1));
            else if (current != null && (m = NAME.matcher(line)).find()) names.put(current, m.group(1));
            else if (current != null && (m = HELD.matcher(line)).find() && ranks.containsKey(m.group(1))) ranks.get(m.group(1)).members.add(current);
        }
    }

    public Optional<Rank> getRank(String id) { return Optional.ofNullable(ranks.get(id)); }

    public Collection<Rank> getAllRanks() { return List.copyOf(ranks.values()); }

    /** Writes every player holding a rank, with the ranks held, to players.snbt. */
    void savePlayersNow() {
        StringBuilder out = new StringBuilder("{\n");
        names.forEach((uuid, name) -> {
            List<Rank> held = ranks.values().stream().filter(r -> r.members.contains(uuid)).toList();
            if (held.isEmpty()) return;
            out.append("\t\"").append(uuid).append("\": {\n\t\tname: \"").append(name).append("\"\n\t\tranks: {\n");
            held.forEach(r -> out.append("\t\t\t\"").append(r.getId()).append("\": true\n"));
            out.append("\t\t}\n\t}\n");
        });
        try {
            Files.writeString(folder.resolve("players.snbt"), out.append("}\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keys of the outermost compound: a name (bare or quoted) followed by ':' at depth 1. */
    static List<String> topLevelKeys(String snbt) {
        List<String> keys = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < snbt.length(); i++) {
            char c = snbt.charAt(i);
            if (c == '"' || c == '\'') {
                int end = snbt.indexOf(c, i + 1);
                if (end < 0) break;
                if (depth == 1) token.append(snbt, i + 1, end);
                i = end;
            } else if (c == '{' || c == '[') {
                depth++;
                token.setLength(0);
            } else if (c == '}' || c == ']') {
                depth--;
                token.setLength(0);
            } else if (depth == 1 && c == ':') {
                if (!token.toString().isBlank()) keys.add(token.toString().trim());
                token.setLength(0);
            } else if (depth == 1 && (c == ',' || c == '\n')) {
                token.setLength(0);
            } else if (depth == 1) {
                token.append(c);
            }
        }
        return keys;
    }
}
