package prompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a rule's content into literal texts and the placeholders its type offers ({{webpage_url}},
 * {{webpage_title}}, {{webpage_content}} for pages, {{input}} for input, {{time}} for both); any
 * other {{...}} stays literal text.
 */
public final class PromptParser {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    private PromptParser() {
    }

    public static List<String> variables(int type) {
        return type == PromptRule.TYPE_PAGE
                ? Arrays.asList("webpage_url", "webpage_title", "webpage_content", "time")
                : Arrays.asList("input", "time");
    }

    /** The parts in order; a placeholder part is "{{name}}", every other part is literal text. */
    public static List<String> compile(String content, int type) {
        List<String> parts = new ArrayList<>();
        List<String> known = variables(type);
        StringBuilder text = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(content);
        int last = 0;
        while (m.find()) {
            text.append(content, last, m.start());
            last = m.end();
            if (known.contains(m.group(1))) {
                if (text.length() > 0) parts.add(text.toString());
                text.setLength(0);
                parts.add(m.group());
            } else {
                text.append(m.group());
            }
        }
        text.append(content.substring(last));
        if (text.length() > 0) parts.add(text.toString());
        return parts;
    }

    /** The placeholders the compiled rule uses, each once, comma-separated. */
    public static String describe(List<String> compiled) {
        Set<String> used = new LinkedHashSet<>();
        for (String part : compiled) {
            if (PLACEHOLDER.matcher(part).matches()) used.add(part);
        }
        return String.join(", ", used);
    }
}
