package unnamed;

import java.util.Hashtable;

/**
 * A UTF-8 text resource of key=value lines: '\r' stripped, blank and '#' lines skipped, a line
 * without '=' is a key with an empty value, multi-field values separated by '|'.
 */
public final class ConfigFile {

    /** The whole text, line breaks kept. */
    public StringBuffer content;

    private Hashtable values;

    private ConfigFile(String text) {
        content = new StringBuffer(text);
        values = new Hashtable();
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int nl = text.indexOf('\n', pos);
            int end = nl < 0 ? len : nl;
            String line = text.substring(pos, end);
            // Stripping '\r' makes CRLF files give the same keys.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            // '#' must be the first character; an indented '#' line is read as a key.
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    values.put(line.trim(), "");
                } else {
                    // Split at the first '=', so values may hold '='; a repeated key keeps the
                    // last value.
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            // Steps past the '\n'; a last line without one ends the loop.
            pos = end + 1;
        }
    }

    /** The parsed file, or null when the resource is missing. */
    public static final ConfigFile open(String path) {
        byte[] data = ImageLoader.readBytes(path);
        if (data == null) return null;
        try {
            String text = new String(data, "UTF-8");
            // Drops a leading byte order mark so the first key still matches.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
            return new ConfigFile(text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Decimal value, 0 when absent. */
    public final int getInt(String key) {
        String v = find(key);
        if (v == null) return 0;
        // A value that is not a decimal number throws NumberFormatException.
        return Integer.parseInt(v);
    }

    /** Raw value or null. */
    public final String find(String key) {
        // After close every lookup returns null.
        return values == null ? null : (String) values.get(key);
    }

    /** Value split on '|', null when absent. */
    public final String[] getStrings(String key) {
        String v = find(key);
        if (v == null) return null;
        return ImageLoader.split(v, "|");
    }

    /**
     * The text between the line equal to start and the line equal to end (whole lines, case
     * sensitive: "help" does not match "endHelp"). The file's own line breaks are kept; the break
     * before the end line is not part of the result. "" when start is not found.
     */
    public static final String extractSection(String content, String start, String end) {
        int from = -1;
        int pos = 0;
        int len = content.length();
        while (pos < len) {
            int nl = content.indexOf('\n', pos);
            int lineEnd = nl < 0 ? len : nl;
            // A trailing '\r' is left out when comparing, so CRLF lines match too.
            int textEnd = lineEnd > pos && content.charAt(lineEnd - 1) == '\r' ? lineEnd - 1 : lineEnd;
            String line = content.substring(pos, textEnd);
            if (from < 0) {
                // The section starts after the start line; a start line with no break after it
                // gives from = len.
                if (line.equals(start)) from = nl < 0 ? len : nl + 1;
            } else if (line.equals(end)) {
                int to = pos;
                // Drops the break before the end line, '\n' then any '\r'.
                if (to > from && content.charAt(to - 1) == '\n') to--;
                if (to > from && content.charAt(to - 1) == '\r') to--;
                return content.substring(from, to);
            }
            pos = lineEnd + 1;
        }
        // With no end line, the section runs to the end of the text.
        return from < 0 ? "" : content.substring(from);
    }

    /** Drops the text and the table. */
    public final void close() {
        content = null;
        values = null;
    }
}
