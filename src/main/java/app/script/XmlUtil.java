package app.script;

import java.util.regex.Pattern;

/**
 * Static utilities for working with XML.
 */
public class XmlUtil {

    /**
     * Parallel arrays where plainChars[i] maps to entities[i]. '&' stays first so that escape
     * never re-escapes the ampersands of entities it has already inserted. For example, "a<b"
     * gives "a&lt;b" rather than "a&amp;lt;b".
     */
    static final String[] plainChars = {"&", "<", ">", "\"", "'"};
    static final String[] entities = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    static {
        Pattern.compile(entities[0]).matcher("");
        Pattern.compile(entities[1]).matcher("");
        Pattern.compile(entities[2]).matcher("");
        Pattern.compile(entities[3]).matcher("");
        Pattern.compile(entities[4]).matcher("");
    }

    /**
     * Return &lt;/(argument)&gt;
     *
     * @param tag
     * @return String
     */
    static String closeTag(String tag) {
        StringBuilder sb = new StringBuilder("</");
        sb.append(tag);
        sb.append('>');
        return sb.toString();
    }

    /**
     * Return &lt;(argument)/&gt;
     *
     * @param tag
     * @return String
     */
    static String emptyTag(String tag) {
        StringBuilder sb = new StringBuilder("<");
        sb.append(tag);
        sb.append("/>");
        return sb.toString();
    }

    /**
     * Replaces every literal occurrence of target in sb with replacement.
     */
    private static void replaceAll(StringBuilder sb, String target, String replacement) {
        int pos = sb.indexOf(target);
        while (pos != -1) {
            sb.replace(pos, pos + target.length(), replacement);
            // The search resumes after the inserted text, so replacing "&" with "&amp;" cannot
            // match inside its own output and loop forever.
            int nextPos = pos + replacement.length();
            pos = sb.indexOf(target, nextPos);
        }
    }

    /**
     * Return &lt;(argument)&gt;
     *
     * @param tag
     * @return String
     */
    static String openTag(String tag) {
        StringBuilder sb = new StringBuilder("<");
        sb.append(tag);
        sb.append('>');
        return sb.toString();
    }

    public static String escape(String plain) {
        StringBuilder sb = new StringBuilder(plain);
        for (int i = 0; i < XmlUtil.plainChars.length; i++) {
            replaceAll(sb, plainChars[i], entities[i]);
        }
        return sb.toString();
    }

    /**
     * Replaces each entity with its plain character. "&amp;" goes last, so an escaped "&lt;"
     * comes back as "&lt;" and not as "<".
     *
     * @param escaped
     * @return String
     */
    public static String unescape(String escaped) {
        StringBuilder sb = new StringBuilder(escaped);
        for (int i = XmlUtil.plainChars.length - 1; i >= 0; i--) {
            replaceAll(sb, entities[i], plainChars[i]);
        }
        return sb.toString();
    }
}
