// Stand-in for Minecraft's MutableComponent: a Component that can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text; // null for a translatable
    private final String key;  // null for a literal
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    /**
     * Formats are only listed here; Minecraft merges them into the component's Style, where a
     * later color replaces an earlier one.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        formatting.addAll(Arrays.asList(formats));
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key), args));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** Fills {@code %s}, {@code %1$s} and {@code %%}; a token without a matching arg is left as written. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%") && m.group(1) == null) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Here a bad token stays as written and the rest is filled; Minecraft shows the whole
            // translated text unfilled when any token is unsupported or out of range.
            if (!m.group(2).equals("s") || index < 0 || index >= args.length) { out.append(m.group()); continue; }
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.deepEquals(args, c.args) && siblings.equals(c.siblings) && formatting.equals(c.formatting);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.deepHashCode(args), siblings, formatting); }

    @Override
    public String toString() {
        String self = key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return self + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]") + (formatting.isEmpty() ? "" : "[style=" + formatting.stream().map(Enum::name).toList() + "]");
    }
}
