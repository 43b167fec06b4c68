package app.http;

import app.core.flow.ResultSink;
import app.core.values.StoredValue;
import app.core.values.ValueStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the Value tokens of a stored setting before it is used: "$local{name}" becomes the
 * run's local Value (id "$local{name}" in the ResultSink), or without one the step result of that
 * name (e.g. GET_RESULT), and "$val{id}" the global Value of the ValueStore. A token without a
 * value becomes "", and so does null text.
 */
public class VariableResolver {

    /**
     * Group 1 is the kind and group 2 the name, which runs up to the first '}', so a name cannot
     * contain '}'.
     */
    private static final Pattern TOKEN = Pattern.compile("\\$(local|val)\\{([^}]*)\\}");

    /**
     * @param sink the running flow's sink; null resolves local tokens to ""
     */
    public static String resolve(String text, ResultSink sink) {
        if (text == null) {
            return "";
        }
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value;
            if ("local".equals(m.group(1))) {
                // The local lookup uses the whole token, e.g. "$local{name}", as the id.
                value = sink == null ? null : sink.getLocalValue(m.group());
                if (value == null && sink != null) {
                    value = sink.getValue(m.group(2));
                }
            } else {
                StoredValue sv = ValueStore.getInstance().get(m.group(2));
                value = sv == null || sv.getValue() == null ? null : sv.getValue().toString();
            }
            // The value is quoted so that '$' or '\' in it is copied as text, not read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Keeps the text after the last token, or all the text when there is no token.
        m.appendTail(sb);
        return sb.toString();
    }
}
