/*
 * Stores header fields in a multi-value map keyed by the lower-cased name, while each value list
 * keeps the last spelling of the name that was added. It serialises them as CRLF-terminated "Name:
 * value" lines followed by a blank line.
 */
package app.bridge.handler;

import java.util.List;
import java.util.Locale;

public class HeaderTable {
    final MultiValueMap map = new MultiValueMap() {
        @Override
        protected List<String> newList() {
            return new ValueList<String>();
        }
    };

    /**
     * Lookup ignores case, but the tag is overwritten on each add, so adding "Host" and then
     * "HOST" prints both values under "HOST".
     */
    public HeaderTable addHeader(String key, String field) {
        String lowkey = key.toLowerCase(Locale.US);
        map.add(lowkey, field);
        ((ValueList<String>) map.get(lowkey)).setTag(key);
        return this;
    }

    public HeaderTable addLine(String value) {
        if (value == null) {
            return this;
        }

        // Splits at the first colon only, so "X: a:b" keeps "a:b" as the value; a line with no
        // colon becomes a name with an empty value.
        String[] pair = value.trim().split(":", 2);
        if (pair.length == 2) {
            addHeader(pair[0].trim(), pair[1].trim());
        } else {
            addHeader(pair[0].trim(), "");
        }

        return this;
    }

    public HeaderTable setHeader(String key, String field) {
        // Only this path rejects CR or LF in the value; addHeader and addLine do not check for
        // them.
        if (field != null && (field.contains("\n") || field.contains("\r")))
            throw new IllegalArgumentException("value must not contain a new line or line feed");
        String lowkey = key.toLowerCase(Locale.US);
        map.setSingle(lowkey, field);
        ((ValueList<String>) map.get(lowkey)).setTag(key);
        return this;
    }

    public StringBuilder buildRawHeaders() {
        StringBuilder result = new StringBuilder(256);
        for (String key : map.keySet()) {
            ValueList<String> values = (ValueList<String>) map.get(key);
            for (String value : values) {
                result.append(values.getTag()).append(": ").append(value).append("\r\n");
            }
        }
        result.append("\r\n");
        return result;
    }

    @Override
    public String toString() {
        return buildRawHeaders().toString();
    }

    public String withPrefix(String prefix) {
        // The prefix is placed before the first header with its own CRLF terminator.
        return buildRawHeaders().insert(0, prefix + "\r\n").toString();
    }

    public List<String> removeAll(String key) {
        return map.remove(key.toLowerCase(Locale.US));
    }

    // Removes all values of the key and returns the first of them
    public String getFirst(String key) {
        List<String> ret = removeAll(key.toLowerCase(Locale.US));
        if (ret == null || ret.size() == 0)
            return null;
        return ret.get(0);
    }

    public String getValue(String key) {
        return map.getString(key.toLowerCase(Locale.US));
    }

    public MultiValueMap getMap() {
        return map;
    }
}
