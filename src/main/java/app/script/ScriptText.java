/*
 * Models text taken from script pages as a Script of pages, each page holding lines, and each line
 * holding positioned, styled fragments, along with helpers that clean and split that text.
 * Fragments carry a start x, an end and a derived middle, and a line rebuilds its text by adding a
 * space only where the gap between fragments is wide enough. Script.alignPages shifts every
 * horizontal coordinate left by an offset chosen separately for even and odd pages. LineCandidate
 * stores an expected alignment, x and style, and checks whether other candidates or fragments fit
 * it through TextStyle.matches, where NEUTRAL states act as wildcards. The copy constructors copy
 * down to each fragment's text and style.
 */
package app.script;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptText {
	public static String LINE_BREAK_TAG = "<br>";
	static String numberPatternText = "(\\d+)";
	static String romanNumeralPatternText = "(([IVX])+)";
	static String numberWordsPatternText = "(ONE|TWO|THREE|FOUR|FIVE|SIX|SEVEN|EIGHT|NINE|TEN|ELEVEN|TWELVE|THIRTEEN|FOURTEEN|FIFTEEN|SIXTEEN|SEVENTEEN|EIGHTEEN|NINETEEN|TWENTY)";
	/**
	 * The outer group is group 1; digits are group 2, the Roman run is group 3 with its last
	 * letter in group 4, and the words are group 5. CARDINAL_PATTERN matches case-insensitively,
	 * so "three" or "iv" count too.
	 */
	static String combinedPatternText = "(" +  numberPatternText + "|" + romanNumeralPatternText + "|" + numberWordsPatternText + ")";
	static Pattern CARDINAL_PATTERN = Pattern.compile(combinedPatternText, Pattern.CASE_INSENSITIVE);
	static String ordinalWordsPatternText = "(FIRST|SECOND|THIRD|FOURTH|FIFTH|SIXTH|SEVENTH|EIGHTH|NINTH|TENTH|ELEVENTH|TWELFTH|THIRTEENTH|FOURTEENTH|FIFTEENTH|SIXTEENTH|SEVENTEENTH|EIGHTEENTH|NINETEENTH|TWENTIETH)";
	private static String WHITESPACE_REGEX = "\\s*";
	static Pattern WHITESPACE_PATTERN = Pattern.compile(WHITESPACE_REGEX);
	/**
	 * Anchored at the start: one to seven runs of optional whitespace plus the parser's upper
	 * parenthetical pattern, an optional colon, then one whitespace character or the end of the
	 * text. That trailing whitespace is part of group 0, so a split prefix keeps it.
	 */
	private static String NAME_PREFIX_REGEX = "(^(?:\\s*" + ScreenplayParser.upperParentheticalPattern + "){1,7}:?(\\s|$))";
	private static Pattern NAME_PREFIX_PATTERN = Pattern.compile(NAME_PREFIX_REGEX);
	/**
	 * Needs a capital letter followed by at least one more capital within a run that has no space
	 * characters, so "JOHN:" passes while "A B" does not.
	 */
	private static String CAPITALIZED_WORDS_REGEX = "([A-Z][^ ]*?){2,}";
	private static Pattern CAPITALIZED_WORDS_PATTERN = Pattern.compile(CAPITALIZED_WORDS_REGEX);
	/**
	 * Reports 0 when isSimilarTo holds and 1 for any other pair, so it only separates similar
	 * candidates from dissimilar ones.
	 */
	static Comparator<LineCandidate> LINE_ORDER = (thisLine, thatLine) -> {
		if (!thisLine.isSimilarTo(thatLine)) return 1;
		return 0;
	};

	/**
	 * Joins only when neither side already has a space at the seam and the new item starts at
	 * least 4 units past lastX; with lastX 100, an item at 104 gets a space and one at 103 does
	 * not.
	 */
	public static boolean canJoinWithSpace(String lineText, int lastX, String itemText, int itemX) {
		return !lineText.endsWith(" ") && !itemText.startsWith(" ") && (itemX - lastX >= 4);
	}

	// splits a leading capitalized name off each fragment into its own upper case fragment
	public static ArrayList<TextFragment> splitNameLines(ArrayList<TextFragment> fragments) {
		// Both matchers are created once on empty input and reset for each fragment.
		Matcher prefixMatcher = NAME_PREFIX_PATTERN.matcher("");
		Matcher capitalsMatcher = CAPITALIZED_WORDS_PATTERN.matcher("");
		// Walks backwards so that inserting a prefix fragment at i only pushes the already visited
		// fragment to i+1 and leaves the unvisited ones at their indexes.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			TextFragment fragment = fragments.get(i);
			prefixMatcher.reset(fragment.text);
			if (prefixMatcher.find()) {
				String prefix = prefixMatcher.group(0);
				capitalsMatcher.reset(prefix);
				// A matched prefix is treated as a name only when it also contains the capitals
				// run.
				if (capitalsMatcher.find()) {
					// When the name is the whole fragment, it is only marked upper case and no
					// split happens.
					if (fragment.text.length() == prefix.length()) {
						fragment.style.upperCase = TextStyle.UpperCaseState.TRUE;
					} else {
						// The copy gets its own text builder and style, so deleting its tail or
						// changing its upper-case state leaves the remaining fragment untouched;
						// both keep the original x, middle and end.
						TextFragment prefixFragment = new TextFragment(fragment);
						fragment.text.delete(0, prefix.length());
						// The remainder records no line or paragraph break before it, while the
						// prefix copy keeps the original spacing.
						fragment.spacing = Script.SpacingType.NONE;
						prefixFragment.text.delete(prefix.length(), prefixFragment.text.length());
						prefixFragment.style.upperCase = TextStyle.UpperCaseState.TRUE;
						fragments.add(i, prefixFragment);
					}
				}
			}
		}
		return fragments;
	}

	// replaces typographic and garbled characters with plain ones and removes carriage returns
	public static String normalizeQuotes(String text) {
		String[] replacements = {"\u2018", "'", "\u2019", "'", "\u00e2\u20ac\u02dc", "'", "\u00e2\u20ac\u2122", "'",
				"\u00e2\u20ac\u00a6", "...", "\u00e2\u20ac\u201d", "-", "\u2026", "...", "\u00e2\u20ac\u0153", "\"",
				"\u2010", "-", "\u2011", "-", "\u2012", "-", "\u2013", "-", "\u2015", "-", "\u2014", "-",
				"\u00e2\u20ac\u009d", "\"", "\u201c", "\"", "\u201d", "\"", "\u2029", "", "\u02bb", "'", "\u200b", "",
				"\u00c3", "\u00e0", "\u00a0", " ", "[", "(", "]", ")"};
		String result = text;
		// Entries are read as pattern and replacement pairs, so the array needs an even length;
		// each pair runs over the result of the pairs before it, so a later pattern only sees text
		// the earlier pairs left.
		for (int i = 0; i < replacements.length; i += 2) {
			result = result.replace(replacements[i], replacements[i + 1]);
		}
		// A CR-LF pair becomes a line feed. A lone CR is removed rather than turned into a space,
		// so text split by it joins without a gap.
		return result.replace("\r\n", "\n").replace("\r", "");
	}

	public interface StringCallback {
		void accept(String string);
	}

	public static class TextFragment {
		// the position of some text that starts at x on y.  spacing indicates whether a graphic space occurred prior to this fragment and whether a line or paragraph we skipped prior to this fragment.  style specifies whether the text is italicized or bolded.  text is the string of text
		public int x;
		public int y;
		/**
		 * Kept equal to floor((x + end) / 2) by setStart and setEnd; code that writes x or end
		 * directly must move middle too, as alignPages does.
		 */
		public int middle;
		public int end;
		public StringBuilder text;
		public Script.SpacingType spacing;
		public TextStyle style;
		TextFragment(int x, int y, int end, Script.SpacingType space, TextStyle style, String text) {
			// setStart runs before end is assigned, so middle is first computed with end 0 and
			// then corrected by setEnd.
			setStart(x);
			this.y = y;
			setEnd(end);
			spacing = space;
			this.style = style;
			this.text = new StringBuilder().append(text);
		}
		public String getText() {
			return text.toString();
		}
		public void setEnd(int newEnd) {
			end = newEnd;
			updateMiddle();
		}
		void updateMiddle() {
			// Integer addition and division already round down for non-negative sums; with x 100
			// and end 151 the middle is 125.
			middle = x + end;
			middle = (int)Math.floor(middle/2);
		}
		public void setStart(int newStart) {
			x = newStart;
			updateMiddle();
		}

		@Override
		public String toString() {
			String result = "";
			// The default case covers NONE, TAB and SCENE, which all get a single space; LINE and
			// PARA add one or two line feeds after it.
			switch (spacing) {
				default:
					result += " ";
					break;
				case LINE:
					result += " " + "\n";
					break;
				case PARA:
					result += " " + "\n\n";
					break;
		   }
		   result += "x:" + Integer.toString(x);
		   result += " y:" + Integer.toString(y);
		   result += " m:" + Integer.toString(middle);
		   result += " e:" + Integer.toString(end);
		   result += " ";
		   result += style.toString();
		   result += " ";
		   result += text.toString();
		   return result;
		}
		// copy constructor
		TextFragment(TextFragment from) {
			// middle is copied rather than recomputed, so the copy matches the source even when
			// the source's middle was shifted directly.
			x = from.x;
			y = from.y;
			middle = from.middle;
			end = from.end;
			spacing = from.spacing;
			// Style and text are new objects, so edits to the copy do not reach the source.
			style = new TextStyle(from.style);
			text = new StringBuilder().append(from.text);
		}
	}

	public static class TextLine {
		int start;
		int top;
		public ArrayList<TextFragment> fragments = new ArrayList<>();
		/**
		 * start and top come from this first fragment and are not updated by addFragment.
		 */
		TextLine(TextFragment fragment) {
			start = fragment.x;
			top = fragment.y;
			fragments.add(fragment);
		}
		public void addFragment(TextFragment fragment) {
			fragments.add(fragment);
		}
		public Script.SpacingType getSpacing() {
			// The line's spacing is that of its first fragment; an empty fragments list would
			// throw here.
			return (fragments.get(0).spacing);
		}
		public String getLineText() {
			String result = "";
			int prevEnd = 0;
			for (TextFragment fragment : fragments) {
				// prevEnd starts at 0 but is only used once result is non-empty; with a fragment
				// ending at 150, a next fragment starting at 160 gets a space before it, while one
				// starting at 152 is butted on.
				if (result.length() > 0 && canJoinWithSpace(result, prevEnd, fragment.getText(), fragment.x)) {
					result += " ";
				}
				result += fragment.getText();
				prevEnd = fragment.end;
			}
			// trim removes spaces that fragments carried at either end of the line.
			result = result.trim();
			return result;
		}
		@Override
		public String toString() {
			String result = "";
			// TAB and SCENE add nothing before the text.
			switch (getSpacing()) {
				case NONE:
					break;
				case LINE:
					result += "" + "\n";
					break;
				case PARA:
					result += "" + "\n\n";
					break;
			}
			result += getLineText();
			return result;
		}
		// copy constructor
		TextLine(TextLine from) {
			// Each fragment is copied, so the new line shares no fragments with the source.
			fragments = new ArrayList<>();
			start = from.start;
			top = from.top;
			for (TextFragment fragment : from.fragments) {
				fragments.add(new TextFragment(fragment));
			}
		}
	}


	public static class TextStyle
	{

		public ItalicState italic;
		boolean bold;
		UpperCaseState upperCase;
		public float height;

		public enum ItalicState {
			TRUE,
			NEUTRAL,
			FALSE
		}

		public enum UpperCaseState {
			TRUE,
			NEUTRAL,
			FALSE
		}

		TextStyle(ItalicState italic, boolean bold, UpperCaseState upperCase, float height) {
			this.italic = italic;
			this.bold = bold;
			this.upperCase = upperCase;
			this.height = height;
		}
		public boolean matches(TextStyle other) {
			// NEUTRAL on either side counts as a match for italic and for upper case, but bold
			// must be equal.
			if (italic != TextStyle.ItalicState.NEUTRAL && other.italic != TextStyle.ItalicState.NEUTRAL && italic != other.italic) {
				return false;
			}
			if (bold != other.bold) {
				return false;
			}
			if (upperCase != TextStyle.UpperCaseState.NEUTRAL && other.upperCase != UpperCaseState.NEUTRAL && upperCase != other.upperCase) {
				return false;
			}
			// Heights 12.0 and 12.5 match; 12.0 and 13.0 do not.
			if (Math.abs(height - other.height) < 0.8f) {
				return true;
			} else {
				return false;
			}
		}
		@Override
		public String toString() {
			String result = "(height:" + Float.toString(height);
			result += " italic:" + italic;
			result += " bold:" + bold;
			result += " upperCase:" + upperCase;
			result += ")";
			return result;
		}
		TextStyle(TextStyle from) {
			italic = from.italic;
			bold = from.bold;
			upperCase = from.upperCase;
			height = from.height;
		}
	}

	public static class Script {
		public String name;
		public ArrayList<TextPage> pages = new ArrayList<>();
		public enum SpacingType {
			NONE,
			TAB,
			LINE,
			PARA,
			SCENE
		}

		public void alignPages() {
			// even and odd pages are shifted separately by the leading tally of their left offsets
			ScreenplayParser.TallyList[] topOffsets = new ScreenplayParser.TallyList[2];
			// One tally per page parity: index 0 for even page numbers, 1 for odd.
			for (int i = 0; i < 2; i++) topOffsets[i] = new ScreenplayParser.TallyList(4);
			for (int p = 0; p < pages.size(); p++) {
				TextPage page = pages.get(p);
				// find the leftmost start of a line on the page
				int offset = Integer.MAX_VALUE;
				for (TextLine line: page.lines) {
					// Only the first fragment of each line is considered.
					if (line.fragments.size() > 0 && line.fragments.get(0).x < offset) {
						offset = line.fragments.get(0).x;
					}
				}
				topOffsets[p % 2].tallyInt(offset);
			}
			int[] pageOffsets = new int[2];
			for (int i = 0; i < 2; i++) {
				// Defaults to 0 when no page of this parity was tallied.
				pageOffsets[i] = 0;
				if (topOffsets[i].size() > 0) {
					// After sortDescending the first entry supplies the shift; the ordering it
					// uses is decided by TallyList.
					topOffsets[i].sortDescending();
				    ScreenplayParser.Tally topOffset = topOffsets[i].get(0);
				    pageOffsets[i] = topOffset.value;
				}
			}
			for (int p = 0; p < pages.size(); p++) {
				TextPage page = pages.get(p);
				int pageOffset = pageOffsets[p % 2];
				for (TextLine line : page.lines) {
					line.start -= pageOffset;
					for (TextFragment fragment : line.fragments) {
						fragment.x -= pageOffset;
						// middle is shifted directly instead of recomputed; subtracting the same
						// offset from x and end lowers their floored midpoint by exactly that
						// offset, so x 100, end 151 and middle 125 with offset 10 become 90, 141
						// and 115.
						fragment.middle -= pageOffset;
						fragment.end -= pageOffset;
					}
				}
			}
		}
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append(">ScriptName:" + name + " PageCount:" + pages.size());
			for (int p = 0; p < pages.size(); p++) {
				TextPage page = pages.get(p);
				buf.append("\n" + ">Page:" + p);
				buf.append(page.toString());
			}
			return buf.toString();
		}
		public Script() {}
		// copy constructor
		public Script(Script from) {
			name = from.name;
			for (TextPage page : from.pages) {
				pages.add(new TextPage(page));
			}
		}
	}

	public static class TextPage {
		public ArrayList<TextLine> lines = new ArrayList<>();
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("  LineCount:" + lines.size());
			for (int l = 0; l < lines.size(); l++) {
				TextLine line = lines.get(l);
				buf.append(line.toString());
			}
			return buf.toString();
		}
		TextPage() {}
		// copy constructor
		TextPage(TextPage from) {
			for (TextLine line : from.lines) {
				lines.add(new TextLine(line));
			}
		}
	}

	public static class ParseContext {
		enum ScriptType {
			NONE,
			SCREENPLAY,
			STAGEPLAY
		}
		public ScriptType scriptType;
		enum ActKind {
			NONE,
			ACTNUM,
			ADJACT
		}
		public ActKind actKind;
		enum Alignment {
			OWNLINEL,
			OWNLINEM,
			OWNLINER,
			SAMELINE
		}
		enum CueStyle {
			NONE,
			NORMAL,
			PARENTHESES
		}
		public String contdMarker;
		public String moreMarker;
		public String[] pageFooters = new String[2];
		public CueStyle cueStyle = CueStyle.NONE;
		public String[] pageHeadings = new String[4];
		public LineCandidate actPosition;
		public LineCandidate characterPosition;
		public LineCandidate dialoguePosition;
		public LineCandidate cuePosition;
		public LineCandidate scenePosition;
		public int startPage;

		ParseContext() {}
	}

	static class LineCandidate {
		String separator;
		ParseContext.Alignment position;
		int x;
		TextStyle style;
		LineCandidate(ParseContext.Alignment pos, int x, TextStyle style) {
			this(pos, x, style, null);
		}
		LineCandidate(ParseContext.Alignment pos, int x, TextStyle style, String separator) {
			position = pos;
			this.x = x;
			// The style is copied, so later edits to the style it came from do not change the
			// candidate.
			this.style = new TextStyle(style);
			this.separator = separator;
		}
		/**
		 * Needs the same position and an x gap below 4 for SAMELINE or below 20 otherwise.
		 * Separators are compared only when both are set; styles must match.
		 */
		boolean isSimilarTo(LineCandidate other) {
			int threshold;
			if (position != other.position) return false;
			if (position == ParseContext.Alignment.SAMELINE) {
				threshold = 4;
			} else {
				threshold = 20;
			}
			if (Math.abs(x - other.x) >= threshold) return false;
			if (separator != null && other.separator != null && !separator.equals(other.separator)) return false;
			if (!style.matches(other.style)) return false;
			return true;
		}
		static String TYPE_MARKER = "<T>";
		/**
		 * x is compared here against the fragment's x, end or a midpoint. Fails only when
		 * the difference is above the tolerance, so 20 itself still fits.
		 */
		boolean accepts(TextLine blockFirstLine, TextFragment fragment) {
			// determine whether a text fragment fits with the originating line given its position (as located by the first line of a potential block) and style.  used to find a block of lines to determine whether a line is a name.
			switch (position) {
				case OWNLINEL:
					if (Math.abs(fragment.x - x) > 20) return false;
					break;
				case OWNLINER:
					if (Math.abs((fragment.end) - x) > 20) return false;
					break;
				case OWNLINEM:
					// Compares x with the point halfway between this fragment's start and the end
					// of the last fragment on the block's first line; with 100 and 300 that point
					// is 200, so x from 180 to 220 passes. The first line must hold a fragment.
					if (Math.abs(((fragment.x + blockFirstLine.fragments.get(blockFirstLine.fragments.size()-1).end) / 2) - x) > 20) return false;
					break;
				case SAMELINE:
					// A gap of exactly 4 passes here but fails isSimilarTo, whose limit is
					// exclusive.
					if (Math.abs(fragment.x - x) > 4) return false;
					break;
			}
			// Position alone is not enough; the fragment's style must also match the stored one,
			// with NEUTRAL states as wildcards.
			return fragment.style.matches(style);
		}
	}
}
