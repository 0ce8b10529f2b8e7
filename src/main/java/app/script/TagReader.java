/*
 * Reads a sequence of tagged values from parsed lines, keeping one lookahead group in current that
 * each read or expect call checks and then advances past. Lines are trimmed and unescaped, then
 * joined into groups that end in '>', so a single value may span several lines.
 */
package app.script;

public class TagReader {
    private ScriptLoader.ParsedLines lines;
    private String current;
    private int index = 0;
    /**
     * Primes current with the first group so tag checks can start at once.
     */
    TagReader(ScriptLoader.ParsedLines data) {
        lines = data;
        current = readLineGroup();
    }
    private String readLine()
    {
        if(index >= lines.size())
            return null;
        // index only moves forward; a null result marks the end of input.
        String result =lines.get(index++);
        result = result.trim();
        result = XmlUtil.unescape(result);
        return result;
    }
    public boolean readBoolean(String name) throws TagException
    {
        String part=readString(name);
        // Only the exact text "true" gives true; anything else gives false.
        return part.equals("true");

    }
    public int readInt(String name) throws TagException
    {
        String part=readString(name);
        // Non-numeric text makes parseInt throw NumberFormatException.
        return Integer.parseInt(part);

    }

    public String readString(String name) throws TagException
    {
        // In the single-group form, "<n>v</n>" gives "v". In the split form, current "<n>"
        // followed by the group "v</n>" also gives "v". Either way, current moves past the value.
        if(current==null||!current.startsWith(XmlUtil.openTag(name)))
            throw new TagException("DataTag "+name+" expected but found:"+((current==null)?"NULL":current));
        String part;
        if(current.endsWith(XmlUtil.closeTag(name)))
        {
            part=current.substring(XmlUtil.openTag(name).length(),current.length()-XmlUtil.closeTag(name).length());
        }
        else
        {
            current=readLineGroup();
            if (current == null || !current.endsWith(XmlUtil.closeTag(name)))
                throw new TagException("EndDataTag " + name + " expected but found:" + ((current == null) ? "NULL" : current));
            part=current.substring(0,current.length()-XmlUtil.closeTag(name).length());
        }
        current=readLineGroup();
        return part;
    }

    /**
     * Reads lines until one ends with '>' and joins them with line separators.
     *
     */
    String readLineGroup()
    {
        String section=readLine();
        if(section==null)
            return null;
        StringBuilder combinedLine=new StringBuilder(section);
        // Empty lines keep the group open. Because readLine unescapes first, a line ending in
        // "&gt;" also ends a group. For example, "<a>x" and "y</a>" join as "<a>x", the separator,
        // then "y</a>".
        while(section!=null&&(section.length()==0||section.charAt(section.length()-1) != '>'))
        {
            section=readLine();
            if(section==null)
                break;
            combinedLine.append(FentavexUtil.lineSeparator);
            combinedLine.append(section);
        }
        return combinedLine.toString();
    }

    /**
     * These checks do not advance and need current to be non-null, meaning input is not exhausted.
     */
    public boolean isEndTag(String name)
    {
        return current.equals(XmlUtil.closeTag(name));
    }

    public boolean isNullTag(String name)
    {
        return current.equals(XmlUtil.emptyTag(name));
    }
    public boolean isStartTag(String name)
    {
        return current.startsWith(XmlUtil.openTag(name));
    }
    /**
     * Each expect method needs an exact match with current, then advances to the next group.
     */
    public void expectEndTag(String name) throws TagException
    {
        if(!XmlUtil.closeTag(name).equals(current))
            throw new TagException("EndTag "+name+" expected but found:"+((current==null)?"NULL":current));
        current=readLineGroup();
    }
    public void expectNullTag(String name) throws TagException
    {
        if(!XmlUtil.emptyTag(name).equals(current))
            throw new TagException("NullTag "+name+" expected but found:"+((current==null)?"NULL":current));
        current=readLineGroup();
    }
    public void expectStartTag(String name) throws TagException
    {
        if(!XmlUtil.openTag(name).equals(current))
            throw new TagException("StartTag "+name+" expected but found:"+((current==null)?"NULL":current));
        current=readLineGroup();
    }
}
