package com.vellelia.dee.web.util.format;

/**
 * Indents JSON text for the workspace files: one member or element a line, four spaces a level.
 * Text inside strings is copied as it stands; whitespace outside them is dropped. Text that does
 * not begin as an object or array is returned unchanged.
 */
public class JavaFormatJson {

    public static String formatJson(String json) {
        // text that is not JSON (a plain payload) is shown as it stands
        if (json == null || !json.trim().startsWith("{") && !json.trim().startsWith("[")) {
            return json;
        }
        StringBuilder sb = new StringBuilder();
        int level = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                sb.append(c);
                if (c == '\\' && i + 1 < json.length()) {
                    sb.append(json.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            switch (c) {
            case '"':
                inString = true;
                sb.append(c);
                break;
            case '{':
            case '[':
                sb.append(c);
                char next = nextSignificant(json, i + 1);
                if (next == '}' || next == ']') {
                    break;
                }
                newLine(sb, ++level);
                break;
            case '}':
            case ']':
                char prev = sb.length() > 0 ? sb.charAt(sb.length() - 1) : ' ';
                if (prev != '{' && prev != '[') {
                    newLine(sb, --level);
                }
                sb.append(c);
                break;
            case ',':
                sb.append(c);
                newLine(sb, level);
                break;
            case ':':
                sb.append(": ");
                break;
            default:
                if (!Character.isWhitespace(c)) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    private static char nextSignificant(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return s.charAt(i);
            }
        }
        return ' ';
    }

    private static void newLine(StringBuilder sb, int level) {
        sb.append('\n');
        for (int i = 0; i < level; i++) {
            sb.append("    ");
        }
    }
}
