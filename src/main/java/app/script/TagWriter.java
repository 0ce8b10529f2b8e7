/*
 * Builds indented tag lines into a ParsedLines list that getLines hands back while it is still
 * being built. Each typed write call turns its value into text and calls writeString. writeString
 * renders one open-value-close line and passes it to writeLine, which adds the indent and the
 * separator.
 */
package app.script;

public class TagWriter {
	private ScriptLoader.ParsedLines lines = new ScriptLoader.ParsedLines();
	private String separator = "";

	TagWriter() {
	}
	
	public ScriptLoader.ParsedLines getLines() {
		return lines;
	}
	public void writeInt(int level, String tag, int value) {
		writeString(level, tag, Integer.toString(value));
	}
	/**
	 * Null becomes an empty string, and the value is escaped before it is wrapped in the open and
	 * close tags.
	 */
	public void writeString(int level, String tag, String value) {
		if (value == null || value.equals("")) {
			value = "";
		}
		String line = XmlUtil.openTag(tag) + XmlUtil.escape(value) + XmlUtil.closeTag(tag);

		writeLine(level, line);
	}	
	public void writeBoolean(int level, String tag, boolean value) {
		writeString(level, tag, value ? "true" : "false");
	}	
	public void writeEndTag(int level, String tag) {
		writeLine(level, XmlUtil.closeTag(tag));
	}	
	public void writeEmpty(int level, String tag) {
		writeLine(level, XmlUtil.emptyTag(tag));
	}	
	public void writeStartTag(int level, String tag) {
		writeLine(level, XmlUtil.openTag(tag));
	}	
	/**
	 * Indents three spaces per level, so level 2 gives six spaces. Every line after the first
	 * starts with the line separator.
	 */
	void writeLine(int level, String line) {
		String levelString = "";

		if (level != 0) {
			levelString = String.format("%" + (level * 3) + "s", "");
		}
		lines.add(separator + levelString + line);
		separator = FentavexUtil.lineSeparator;
	}
}
