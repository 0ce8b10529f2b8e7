package app.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.script.ScriptText.LineCandidate;
import app.script.ScriptText.ParseContext;
import app.script.ScriptText.ParseContext.ActKind;
import app.script.ScriptText.ParseContext.Alignment;
import app.script.ScriptText.ParseContext.CueStyle;
import app.script.ScriptText.ParseContext.ScriptType;
import app.script.ScriptText.Script;
import app.script.ScriptText.Script.SpacingType;
import app.script.ScriptText.StringCallback;
import app.script.ScriptText.TextFragment;
import app.script.ScriptText.TextLine;
import app.script.ScriptText.TextPage;
import app.script.ScriptText.TextStyle;
import app.script.ScriptText.TextStyle.ItalicState;
import app.script.ScriptText.TextStyle.UpperCaseState;

import com.fentavex.fentavex3free.R;

// Detects the layout of a script's pages (headers, footers, act and scene
// headings, character name, dialogue and cue positions) and extracts
// headings, character names, dialogue and notes from it.

public class ScreenplayParser {

	static String capitalCharClass = "A-ZÀ-ʯ0-9_+#'\\-\\/";
			// characters allowed in character names
	static String nameCharClass = "a-z"+capitalCharClass;

	static String characterNamePattern =			// shared by some following patterns
		"[" + capitalCharClass + "](?:[" + nameCharClass + "])*\\.??";
	static String parentheticalPattern =
		"(?:[" + nameCharClass +  "\\(\\)])+\\.??"; // shared by some following patterns
	static String upperParentheticalPattern =
			"(?:[" + capitalCharClass + "\\(\\)])+\\.??";

	public static Comparator<Counted<?>> countDescending = new Comparator<Counted<?>>() { // sorts in descending order of count
		// Collections.sort is stable, so equal counts keep their first-seen order and the earliest
		// candidate wins ties.
		@Override
		public int compare(Counted<?> g1, Counted<?> g2) {return -(g1.count - g2.count);}
	};

	public static Comparator<Tally> tallyDescending = new Comparator<Tally>() { // sorts in descending order of count
		@Override
		public int compare(Tally e1, Tally e2) {return -(e1.count - e2.count);}
	};

	int headingIndex, actionIndex;

	class Candidate {
		String text; int count;
		Candidate(String t) {text = t; count = 1;}
	}

	class CandidateList extends ArrayList<Candidate> {
		// count an item, ignoring case
		void tally(String item) {
			Boolean counted = false;
			for (Candidate candidate: this) {
				// Case-insensitive comparison is an equivalence, so at most one candidate matches.
				// The first spelling seen is the one kept.
				if (String.CASE_INSENSITIVE_ORDER.compare(candidate.text, item) == 0) {
					candidate.count++; counted = true;
				}
			}
			if (!counted) {
				this.add(new Candidate(item));
			}
		}

		void sort() {Collections.sort(this, candidateDescending);}
	}

	// continuation markers in page headings and footers

	String contdRegexText = "(\\(?(?:CONT'D|Cont'd|CONTINUED|Continued)(?:\\:|\\.)?\\)?)";
	Pattern contdRegex = Pattern.compile(contdRegexText);

	String moreRegexText = "(\\(?(?:CONT'D|Cont'd|CONTINUED|Continued|MORE|More)(?:\\:|\\.)?\\)?)";
		// page footers may also say "more"
	Pattern moreRegex = Pattern.compile(moreRegexText);

	/**
	 * This also matches bare and lower-case forms. It is used only to strip markers from lines.
	 */
	String contdOrMoreRegexText = "(\\(?(?:CONT'D|Cont'd|cont'd|CONT|Cont|cont|CONTINUED|Continued|MORE|More)(?:\\:|\\.)?\\)?)";
	Pattern contdOrMoreRegex = Pattern.compile(contdOrMoreRegexText);

	String actHeaderText =
			"^\\s*((ACT\\W+(" + ScriptText.combinedPatternText
			+ "[A-Za-z]?))(?:[ :.-].*)?.*$)";

	Pattern actHeaderPattern = Pattern.compile(actHeaderText, Pattern.CASE_INSENSITIVE);
	int actTextGroup = 1, actLabelGroup = 2;

	String adjActText =
			"^\\s*((" + ScriptText.ordinalWordsPatternText
			+ "\\W+ACT).*$)";
	Pattern adjActPattern = Pattern.compile(adjActText, Pattern.CASE_INSENSITIVE);
	int adjActTextGroup = 1, adjActLabelGroup = 2;

	String sceneHeadingText =
			"^(?:SCENE )?\\s*(?:\\d+\\.?\\s+-?\\s*)?(?:EXT|INT)\\.? .*$";
	Pattern sceneHeadingPattern =
			Pattern.compile(sceneHeadingText);

	String sceneTitleText =
			"^((?:SCENE )?\\s*((\\d+\\.?)|(EXT\\.)|(INT)|((INT|EXT)\\.? ?\\/ ?(INT|EXT)\\.?)).*?)\\2?$";
			// e.g.
			// 33. EXT. RAKE IN THE BLUE
			// 36 EXT. THE DOWNS
			// EXT. MAIN DECK, GREEN FLASH - DAY - 1740
			// INT     CRATER RIM     4240
			// INT/EXT. AIRLOCK
			// INT./EXT. AIRLOCK
			// INT/ EXT AIRLOCK
			Pattern sceneTitlePattern =
			Pattern.compile(sceneTitleText);

	int sceneTitleTextGroup = 1, sceneTitleNumberGroup = 2;

	String stageSceneText =
			"^\\s*(SCENE\\W+((" + ScriptText.numberPatternText + "[a-z]?|"
					+ ScriptText.romanNumeralPatternText + "|"
					+ ScriptText.numberWordsPatternText
					+ "))(?:[ :,.-].*)?$)";
	Pattern stageSceneHeadingPattern =
			Pattern.compile(stageSceneText, Pattern.CASE_INSENSITIVE);
	int stageSceneTextGroup = 1, stageSceneNumberGroup = 2;

	String endActText =
			"End Act|End Act " + ScriptText.combinedPatternText
			+ "|End Scene|End Scene " + ScriptText.combinedPatternText
			+ "|Curtain|Curtains|Close Curtains|Curtains Close|Lights Down|Blackout|Curtains and Blackout|Final Curtain|Captions|End Captions|End|The End|End Of Play";
	String endMarkerText =
			"^\\W*(" + endActText + ")\\W*$";
	Pattern endMarkerPattern =
			Pattern.compile(endMarkerText, Pattern.CASE_INSENSITIVE);

	// character name on its own line
	String characterLineText =
			"^\\s*" + characterNamePattern + "(?:\\s+" + parentheticalPattern + ")?:?\\s*$";
	Pattern characterLinePattern =
			Pattern.compile(characterLineText);

	// character name followed by dialogue, separated by punctuation
	String dialogueSplitText =
			"^\\s*" + characterNamePattern + "(?:\\s+" + parentheticalPattern + ")?\\s*([:\\-\\.])\\s*\\S+";
	Pattern dialogueSplitPattern =
			Pattern.compile(dialogueSplitText);

	// detect special case where a character name appears without dialogue
	String looseCharacterText =
			"^\\s*" + characterNamePattern + "(?:\\s*" + parentheticalPattern + ")?\\s*$";
	Pattern looseCharacterPattern =
			Pattern.compile(looseCharacterText);

	// detect group line
	String characterGroupText =
			"^((?:\\s*" + characterNamePattern + ")(?:\\s*" + parentheticalPattern + "){0,6}):?\\s*$";
	Pattern characterGroupPattern =
			Pattern.compile(characterGroupText);
	int characterGroupIndex = 1;

	// pattern for setting off a parenthetical, allowing for abbreviated names
	String parentheticalPrefixText =
			"^(\\W*(" + characterNamePattern + "(?:\\W+" + parentheticalPattern + "){0,6}?)\\s*";	// assigned as group 2
	String parentheticalSuffixText =
			")(?:\\s|$)";
	int prefixGroupIndex = 1, nameGroupIndex = 2;
	
	String characterGroupTextCopy = characterGroupText;
	Pattern characterGroupPatternCopy =
			Pattern.compile(characterGroupTextCopy);
	int characterGroupIndexCopy = 1;

	String trailingPunctuationText =
			"[\\.:]$";

	String parenthesizedText =
			"^.*(\\(.*\\))\\s*$";
	Pattern parenPattern =
			Pattern.compile(parenthesizedText);
	int parenGroupIndex = 1;

	Matcher parenMatcher =
			parenPattern.matcher("");

	String openBracketClass = "[\\(\\[]", notOpenBracketClass = "[^\\(\\[]";
	String closeBracketClass = "[\\)\\]]", notCloseBracketClass = "[^\\)\\]]";
	/**
	 * The line must be a whole bracketed text, an opening bracket with no close, or a close with
	 * no opening bracket before it, optionally ending with a period.
	 */
	String bracketLineText =
			"^\\s*(" + openBracketClass+".*"+closeBracketClass +
			"|" + openBracketClass+notCloseBracketClass+"*"
			+ "|" + notOpenBracketClass+"*"+closeBracketClass+")\\.?\\s*$";
	Pattern bracketLinePattern =
			Pattern.compile(bracketLineText);
	int bracketGroupIndex = 1;

	String nestedParenText =
			"(\\(((?:[^\\(\\)]*\\([^\\(\\)]*\\))*[^\\(\\)]*)\\)\\.?)";
	int nestedParenGroupIndex = 2;
	Pattern nestedParenPattern =
			Pattern.compile(nestedParenText, Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
	Matcher nestedParenMatcher =
			nestedParenPattern.matcher("");

	String actLabel = "";

	public Comparator<Candidate> candidateDescending = new Comparator<Candidate>() { // sorts in descending order of count
		@Override
		public int compare(Candidate i1, Candidate i2) {return -(i1.count - i2.count);}
	};

	static class Tally {
		int value; int count; Object key;
		Tally(int  v, Object k) {value = v; count = 1; key = k;}
	}

	static class TallyList extends ArrayList<Tally> {
		private int tolerance; // how close must two numerical values be to one another to be considered part of the same vertical alignment
		TallyList(int t) {tolerance = t;}
		void tallyInt(int item) {tally(item, null);}

		void tally(int item, Object key) {
			Boolean counted = false;
			for (Tally tally: this) {
				// Each tally keeps its first value as the reference, not an average. A new value
				// within tolerance of several tallies increments all of them. A new tally is added
				// only when none matched.
				if (Math.abs(tally.value - item) <= tolerance) {
					if (	key == null		// a null key counts for any value within tolerance
							|| key == tally.key
							|| (key instanceof String && tally.key instanceof String && ((String) key).equals((String)tally.key))
						) {
						tally.count++; counted = true;
					}
				}
			}
			if (!counted) {
				this.add(new Tally(item, key));
			}
		}

		TallyList sortDescending() {
			Collections.sort(this, tallyDescending);
			return this;
		}
	}

	static class Counted <T> {
		T value; int count;
		Counted(T v) {value = v; count = 1;}
	}

	static class CountedList <T> extends ArrayList<Counted<T>> {
		private Comparator<T> comparator;
		CountedList(Comparator<T> c) {comparator = c;}

		void tally(T item) {
			Boolean counted = false;
			for (Counted<T> counter: this) {
				if (comparator.compare(counter.value, item) == 0) {
					counter.count++; counted = true;
				}
			}
			if (!counted) {this.add(new Counted<T>(item));}
		}

		void sortDescending() {
			Collections.sort(this, countDescending);
		}
	}

	private ParseContext detectActStyle(Script sr, ParseContext c)
				throws Exception {
		ActKind[] actStyles = new ActKind[]
				{ActKind.ACTNUM, ActKind.ADJACT};
		// ACTNUM is tried first. The first style that finds any heading wins.
		for (int i = 0; i < 2; i++) {
			matchHeadings(sr, actStyles[i], ScriptType.NONE, c);
			if (c.actKind != ActKind.NONE) {return c;}
		}
		return c;
	}

	private ParseContext detectCharacterPosition(Script p, ParseContext c)
				throws ReadException {
		// review each line of text looking for potential character names. count each potential character name. take the highest frequency
		CountedList<LineCandidate> candidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);
		Matcher characterMatcher = characterLinePattern.matcher("");		// detect ordinary character lines
		Matcher dialogueSplitMatcher = dialogueSplitPattern.matcher("");	// detect character name followed by dialogue
		Matcher looseCharacterMatcher = looseCharacterPattern.matcher("");	// detect character name without dialogue

		for (int i = c.startPage - 1; i < p.pages.size(); i++) {
			for (TextLine l: p.pages.get(i).lines) {
				if (l.getSpacing() == SpacingType.PARA) {
					// Continuation and "more" markers are stripped so that a name line such as
					// "JOHN (CONT'D)" still matches.
					characterMatcher.reset(l.getLineText().replaceAll(contdOrMoreRegexText,""));
					if (characterMatcher.find()) {
						// guess character line is OWNLINE
						candidates.tally(new LineCandidate(Alignment.OWNLINEL, l.fragments.get(0).x, l.fragments.get(0).style));
						candidates.tally(new LineCandidate(Alignment.OWNLINEM, l.fragments.get(0).middle, l.fragments.get(0).style));
						candidates.tally(new LineCandidate(Alignment.OWNLINER, l.fragments.get(0).end, l.fragments.get(0).style));
					}
				}

				// will be non-empty if we find a character name AND dialogue on the line
				String separator = "";
				if (l.getSpacing() != SpacingType.SCENE) {
					dialogueSplitMatcher.reset(l.getLineText());
					if (dialogueSplitMatcher.find()) {
						// Group 1 is the separator character (':', '-' or '.'), not the name,
						// because the name and parenthetical patterns only use non-capturing
						// groups. It is stored as the candidate's separator, and
						// extractCharacterName later uses it to split name from dialogue.
						separator = dialogueSplitMatcher.group(1);
						// guess character line is at same position as dialogue
						candidates.tally(new LineCandidate(Alignment.SAMELINE,
								l.fragments.get(0).x, l.fragments.get(0).style, separator));
					}
				}

				if (l.getSpacing() != SpacingType.SCENE
					&& separator == ""
					&& l.fragments.size() > 1	// just to protect ourselves when we look at fragment[1]
					&& (
							(l.fragments.get(0).style.bold && !l.fragments.get(1).style.bold)
							|| (l.fragments.get(0).style.upperCase == UpperCaseState.TRUE
								&& l.fragments.get(1).style.upperCase != UpperCaseState.TRUE)
						)
					) {
					// first fragment styled differently from the rest: take it as the character name
					candidates.tally(new LineCandidate(Alignment.SAMELINE,
							l.fragments.get(0).x, l.fragments.get(0).style, ""));
				}

				// character name separated from the dialogue by a tab
				if (l.fragments.size() > 1
					&& l.fragments.get(1).spacing == SpacingType.TAB) {
					looseCharacterMatcher.reset(l.fragments.get(0).getText());
					if (looseCharacterMatcher.find()) {
						candidates.tally(new LineCandidate(Alignment.SAMELINE,
								l.fragments.get(0).x, l.fragments.get(0).style, LineCandidate.TYPE_MARKER));
					}
				}
			}
		}

		candidates.sortDescending();
		// With no name position there is nothing to extract, so detection stops here.
		if (candidates.size() == 0) {
			throw new ReadException(ResourceProvider.instance.getString(R.string.pdfParser_no_char_pos_found));
		}
		c.characterPosition = candidates.get(0).value;

		return c;
	}

	private ParseContext detectDialoguePosition(Script p, ParseContext c)
			throws DataException {
		CountedList<LineCandidate> candidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);

		for (int i = c.startPage - 1; i < p.pages.size(); i++) {
			for (TextLine l: p.pages.get(i).lines) {
				LineCandidate line = new LineCandidate(Alignment.OWNLINEL,
						l.fragments.get(0).x,
						l.fragments.get(0).style);
				SpacingType spacing = l.fragments.get(0).spacing;
				if (spacing == SpacingType.SCENE) {continue;}

				// skip lines at the character name position
				if (	c.characterPosition.position != Alignment.SAMELINE
						&& spacing == SpacingType.PARA
						&& line.isSimilarTo(c.characterPosition)) {
					continue;
				}

				if (c.characterPosition.position == Alignment.SAMELINE
					&& c.characterPosition.style.matches(line.style)
					&& c.characterPosition.x == line.x
					&& (c.characterPosition.separator.equals("")
							|| l.fragments.get(0).getText().contains(c.characterPosition.separator))) {
					continue;
				}

				// skip lines at the cue position
				if (c.cueStyle == CueStyle.NORMAL && line.isSimilarTo(c.cuePosition)) {
					continue;
				}
				line.style.upperCase = UpperCaseState.NEUTRAL;
				candidates.tally(line);
			}
		}

		candidates.sortDescending();
		if (candidates.size() == 0) {
			throw new DataException(ResourceProvider.instance.getString(R.string.pdfParser_no_dialog_pos_found));}
		c.dialoguePosition = candidates.get(0).value;
		return c;
	}

	private ParseContext detectMoreFooter(Script p, ParseContext c) {

			// ==> detect page 'more' footer in the last two lines of each page
			CandidateList moreCandidates = new CandidateList();
			for (TextPage pg: p.pages) {
				// These are the last two lines, or every line if the page has fewer.
				int topLines = (int) Math.min(2, Math.floor(pg.lines.size()));
				for (int j = pg.lines.size() - topLines; j < pg.lines.size(); j++) {
					Matcher moreMatcher = moreRegex.matcher(pg.lines.get(j).getLineText());
					while (moreMatcher.find()) {
						moreCandidates.tally(moreMatcher.group());
					}
				}
			}
			moreCandidates.sort();
			c.moreMarker =
				(moreCandidates.size() == 0) ? "" : moreCandidates.get(0).text;
			return c;
	}

	private ParseContext detectPageFooters(Script p, ParseContext c) {
				// ==> detect page footers in the last two lines of each page
			CandidateList[] pageCandidates =
					new CandidateList[2];
			for (int i = 0; i < 2; i++) {
				pageCandidates[i] = new CandidateList();
			}
			for (TextPage pg: p.pages) {
				// At most two lines, and never more than half the page, are checked. A one-line
				// page gives 0 lines and a three-line page gives 1. The same rule with 4 applies
				// to headings.
				int topLines = Math.min(2, pg.lines.size() / 2);
				for (int j = 0; j < topLines; j++) {
					String candidate =
							pg.lines.get(pg.lines.size() - 1 - j).getLineText();
					pageCandidates[j].tally(cleanCandidate(candidate, c.moreMarker));
				}
			}
			// a footer must occur on at least half of the pages (minimum 3)
			int pageThresh = Math.max(3, p.pages.size() / 2);
			for (int i = 0; i < 2; i++) {
				c.pageFooters[i] = "";
				if (pageCandidates[i].size() > 0) {
					pageCandidates[i].sort();
					if (pageCandidates[i].get(0).count >= pageThresh) {
						c.pageFooters[i] = pageCandidates[i].get(0).text;
					}
				}
			}
			return c;
	}

	private ParseContext detectContdHeading(Script p, ParseContext c) {

			// ==> detect 'continued' marker in the first four lines of each page
			CandidateList contdCandidates = new CandidateList();
			for (TextPage pg: p.pages) {
				// These are the first four lines, or every line if the page has fewer.
				int topLines = (int) Math.min(4, Math.floor(pg.lines.size()));
				for (int j = 0; j < topLines; j++) {
					Matcher contdMatcher = contdRegex.matcher(pg.lines.get(j).getLineText());
					while (contdMatcher.find()) {
						contdCandidates.tally(contdMatcher.group());
					}
				}
			}
			contdCandidates.sort();
			c.contdMarker =
				(contdCandidates.size() == 0) ? "" : contdCandidates.get(0).text;
			return c;
	}

	private ParseContext detectPageHeadings(Script p, ParseContext c) {
			// ==> detect page headings in the first four lines of each page
			CandidateList[] pageCHCandidates =
					new CandidateList[4];
			for (int i = 0; i < 4; i++) {
				pageCHCandidates[i] = new CandidateList();
			}
			for (TextPage pg: p.pages) {
					int topLines = Math.min(4, pg.lines.size() / 2);
					for (int j = 0; j < topLines; j++) {
						String candidate = pg.lines.get(j).getLineText();
						pageCHCandidates[j].tally(cleanCandidate(candidate, c.contdMarker));
					}
			}
			// a heading must occur on at least half of the pages (minimum 3)
			int pageThresh = Math.max(3, p.pages.size()/2);
			for (int i = 0; i < 4; i++) {
				c.pageHeadings[i] = "";
				if (pageCHCandidates[i].size() > 0) {
					pageCHCandidates[i].sort();
					if (pageCHCandidates[i].get(0).count >= pageThresh) {
						c.pageHeadings[i] = pageCHCandidates[i].get(0).text;
					}
				}
			}
			return c;
	}

	private ParseContext detectNotesPosition(Script p, ParseContext c) throws DataException {
				// screenplay only: the most frequent line positions other than
				// the character name position are taken as cue and dialogue positions

				CountedList<LineCandidate> candidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);

				for (int i = c.startPage - 1; i < p.pages.size(); i++) {
					for (TextLine l: p.pages.get(i).lines) {
						LineCandidate line = new LineCandidate(Alignment.OWNLINEL,
								l.fragments.get(0).x,
								l.fragments.get(0).style);
						if (line.isSimilarTo(c.characterPosition)) {
							continue;
						}
						line.style.upperCase = UpperCaseState.NEUTRAL;
						candidates.tally(line);
					}
				}
				if (candidates.size() == 0) {
					throw new DataException(ResourceProvider.instance.getString(R.string.pdfParser_no_notes_dialog_found));}
				else if (candidates.size() == 1) {
					// a single candidate: assume parenthetical cues
					c.dialoguePosition = candidates.get(0).value;
					c.cueStyle = CueStyle.PARENTHESES;
					c.cuePosition = candidates.get(0).value;
				}

				else {
					// of the two most frequent candidates, the one with the
					// smaller x value becomes the cue position
					candidates.sortDescending();
					boolean select1 = true;
					Counted<LineCandidate> ncandidate = candidates.get(0), lcandidate = candidates.get(1);
					// Of the two most frequent positions, the one with the smaller x becomes the
					// cue position, and the other becomes the note position. On equal
					// x values the most frequent is the cue.
					if (lcandidate.value.x >= ncandidate.value.x) {
						select1 = false;
					}
					c.cueStyle = CueStyle.NORMAL;
					c.cuePosition = select1 ? lcandidate.value : ncandidate.value;
					c.dialoguePosition = select1 ? ncandidate.value : lcandidate.value;
				}
			return c;
	}

	private ParseContext detectCueStyle(Script p, ParseContext c) {
		// If all-italic candidates outnumber bracketed ones, use them. Else
		// use bracketed
		CountedList<LineCandidate> parenCandidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);
		CountedList<LineCandidate> plainCandidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);
		Matcher bracketMatcher = bracketLinePattern.matcher("");
		Matcher markerMatcher = contdOrMoreRegex.matcher("");
		int plainCount = 0, parenCount = 0;
		for (int i = c.startPage - 1; i < p.pages.size(); i++) {
			for (TextLine line: p.pages.get(i).lines) {
				// only lines starting a paragraph are considered
				if (line.getSpacing() != SpacingType.PARA) {
					continue;
				}

				LineCandidate lCandidate = new LineCandidate(Alignment.OWNLINEL,
						line.fragments.get(0).x,
						line.fragments.get(0).style);
				LineCandidate mCandidate = new LineCandidate(Alignment.OWNLINEM,
						line.fragments.get(0).middle,
						line.fragments.get(0).style);
				// Continuation markers are removed so that a "(CONT'D)" line isn't counted as a
				// bracketed cue.
				markerMatcher.reset(line.getLineText());
				bracketMatcher.reset(markerMatcher.replaceAll(""));
				if (bracketMatcher.find()) {
					parenCandidates.tally(lCandidate);
					parenCandidates.tally(mCandidate);
					parenCount++;
				}
				else {
					boolean allItalic = true;
					for (TextFragment f: line.fragments) {
						if (f.style.italic == ItalicState.FALSE) {allItalic = false;}
					}
					if (allItalic) {
						plainCandidates.tally(lCandidate);
						plainCandidates.tally(mCandidate);
						plainCount++;
					}
				}
			}
		}
		// On a tie, bracketed cues win if there are any. With no candidates of either kind,
		// cueStyle and cuePosition are left as they were.
		if (plainCount > parenCount) {
			c.cueStyle = CueStyle.NORMAL;
			plainCandidates.sortDescending();
			c.cuePosition = plainCandidates.get(0).value;
			c.cuePosition.style.upperCase = UpperCaseState.NEUTRAL;
		}
		else if (parenCount > 0) {
			c.cueStyle = CueStyle.PARENTHESES;
			parenCandidates.sortDescending();
			c.cuePosition = parenCandidates.get(0).value;
			c.cuePosition.style = new TextStyle(c.cuePosition.style);
			c.cuePosition.style.italic = ItalicState.NEUTRAL;
			c.cuePosition.style.upperCase = UpperCaseState.NEUTRAL;
		}
		return c;
	}

	private ParseContext detectScriptType(Script p, ParseContext c) throws Exception {
		ScriptType[] scriptTypes = new ScriptType[]
				{ScriptType.SCREENPLAY, ScriptType.STAGEPLAY};
		for (int i = 0; i < 2; i++) {
			matchHeadings(p, ActKind.NONE, scriptTypes[i], c);
			if (c.scriptType != ScriptType.NONE) {return c;}
		}
		return c;
	}

	private ParseContext matchHeadings(Script p,
			ActKind actStyle,
			ScriptType scriptStyle,
			ParseContext c) throws Exception {
		// count clusters of formatting. take the most frequent formatting cluster among screenplay/stageplay heading candidates
		CountedList<LineCandidate> candidates = new CountedList<LineCandidate>(ScriptText.LINE_ORDER);

		Matcher actMatcher = null, sceneMatcher = null;
		boolean scanScriptScenes = (scriptStyle != ScriptType.NONE);
		switch (scriptStyle) {
		case SCREENPLAY:
			sceneMatcher = sceneHeadingPattern.matcher("");			break;
		case STAGEPLAY:
			sceneMatcher = stageSceneHeadingPattern.matcher("");	break;
		case NONE:
			break;
		}
		if (!scanScriptScenes) {
			switch (actStyle) {
			case ACTNUM:
				actMatcher = actHeaderPattern.matcher("");	break;
			case ADJACT:
				actMatcher = adjActPattern.matcher("");		break;
			case NONE:
				throw new Exception("matchActScene called with sceneStyle and actStyle both NONE");
			}
		}
		// first match
		String firstCandidateMatch = null;
		for (TextPage pg: p.pages) {
			boolean counted = false;
			pgloop:
			for (TextLine l: pg.lines) {
				TextFragment f = l.fragments.get(0);
				if (scanScriptScenes) {
					sceneMatcher.reset(l.getLineText());
					if (sceneMatcher.find()) {
						// Only the first heading on each page adds to the position tally, so pages
						// full of headings don't outweigh others. Every matching line is still
						// marked SCENE. The later position searches use that mark to skip heading
						// lines.
						if (!counted) {
							candidates.tally(new LineCandidate(Alignment.OWNLINEL, f.x, f.style));
							candidates.tally(new LineCandidate(Alignment.OWNLINEM, f.middle, f.style));
							candidates.tally(new LineCandidate(Alignment.OWNLINER, f.end, f.style));
						}
						f.spacing = SpacingType.SCENE;
						if (firstCandidateMatch == null) {
							firstCandidateMatch = l.getLineText();
						}
						counted = true;
						continue pgloop;
					}
				}
				else {									// else scanActHeadings {
					actMatcher.reset(l.getLineText());
					if (actMatcher.find()) {
						if (!counted) {
							candidates.tally(new LineCandidate(Alignment.OWNLINEL, f.x, f.style));
							candidates.tally(new LineCandidate(Alignment.OWNLINEM, f.middle, f.style));
							candidates.tally(new LineCandidate(Alignment.OWNLINER, f.end, f.style));
						}
						f.spacing = SpacingType.SCENE;
						if (firstCandidateMatch == null) {
							firstCandidateMatch = l.getLineText();
						}
						counted = true;
						continue pgloop;
					}
				}
			}
		}
		if (candidates.size() > 0) {
			candidates.sortDescending();
			Counted<LineCandidate> highest = candidates.get(0);
			// The act patterns are case-insensitive, so the chosen position must not require a
			// particular case.
			if (actStyle != ActKind.NONE) {highest.value.style.upperCase = UpperCaseState.NEUTRAL;}
			if (scanScriptScenes) {
				c.scriptType = scriptStyle;
				c.scenePosition = highest.value;
			}
			else {
				c.actKind = actStyle;
				c.actPosition = highest.value;
			}
			// find first act or scene heading
			c.startPage = 0;

			find1stScene:
			for (int i = 0; i < p.pages.size(); i++) {
				for (TextLine l: p.pages.get(i).lines) {
					// startPage is a one-based page number. If the first heading found is scene or
					// act one, extraction starts on its page. Otherwise it starts on page 1, so
					// that earlier material is kept.
					if (scriptStyle != ScriptType.NONE && matchSceneHeading(l, c) != null) {
						if (matchSceneHeading(l, c).startsAtOne) {
							c.startPage = i + 1;
						}
						else {
							c.startPage = 1;
						}
						i = Integer.MAX_VALUE - 1; break find1stScene;
					}
					if (matchActHeading(l, c) != null) {
						if (matchActHeading(l, c).isFirstAct) {
							c.startPage = i + 1;
						}
						else {
							c.startPage = 1;
						}
						i = Integer.MAX_VALUE - 1; break find1stScene;
					}
				}
			}
			// This is thrown when headings were tallied but none passes the chosen position. It
			// propagates out of detectLayout.
			if (c.startPage == 0) {
				throw new Exception(
						"MatchActScene not found. firstCandidateMatch:"
					+ firstCandidateMatch);
			}
		}
		else {
			// With no matches, only the field for the kind being tested is reset to NONE.
			if (scriptStyle != ScriptType.NONE) {c.scriptType = ScriptType.NONE;}
			else {c.actKind = ActKind.NONE;}
		}
		return c;
	}

	private String cleanCandidate(String candidate, String marker) {
		// Detection and removal clean lines the same way, so text tallied here is found again by
		// removeHeadings and removeFooters. The marker patterns contain no whitespace, so they
		// still match after whitespace is stripped.
		String result = ScriptText.WHITESPACE_PATTERN.matcher(candidate).replaceAll("");
		if (!marker.equals("")) {result = result.replaceAll(Pattern.quote(marker), "").trim();}
		result = ScriptText.CARDINAL_PATTERN.matcher(result).replaceAll("#");
		return result;
	}

	// ==== LINE-SPECIFIC METHODS ====
	// - extract a single feature (headings/notes/character names/parenthetical notes etc) from a single line, given all the context data we already have

	class SceneMatch {
		String text;
		boolean startsAtOne;
		SceneMatch(String t, boolean start1) {
			text = t; startsAtOne = start1;
		}
	}

	class ActMatch {
		String text;
		boolean isFirstAct;
		ActMatch(String t, boolean first) {
			text = t; isFirstAct = first;
		}
	}


	void replaceLineText(TextLine l, String newText) {
		 // wipe all fragments & replace with a single one
		l.fragments.get(0).text.setLength(0);
		l.fragments.get(0).text.append(newText);
		while (l.fragments.size() > 1) {
			l.fragments.remove(1);
		}
	}

	void addLine(ParsedScript p, int lastCueIndex, String text) {
		// An empty text or no current speaker adds nothing.
		if (lastCueIndex == -1 || text.equals("")) {return;}

		if (lastCueIndex != actionIndex && lastCueIndex != headingIndex) {
			// a parenthetical at the end of (but not making up all of) a
			// speech is split off and added as a separate action line
			nestedParenMatcher.reset(text.replace("[", "(").replace("]", ")"));
			MatchResult result = null;
			while (nestedParenMatcher.find()) {result = nestedParenMatcher.toMatchResult();}
			if (result != null
				&& result.end() == text.length()	// is at end of text...
				&& result.start() != 0) {			// and is not the whole text

				addLine(p, lastCueIndex, text.substring(0, result.start()).trim());
				// The parenthetical's inner text, without its brackets, becomes an action line
				// after the speech. For example, "Go now (exits)" gives "Go now" to the speaker
				// and "exits" as action. One level of nested parentheses is allowed inside.
				p.lines.add(new app.script.TextLine(actionIndex,
					result.group(nestedParenGroupIndex).replace(ScriptText.LINE_BREAK_TAG,"\n")));
				return;
			}
			text = text.replace(ScriptText.LINE_BREAK_TAG,"\n");
			p.lines.add(new app.script.TextLine(lastCueIndex, text));
			return;
		}
		text = text.replace(ScriptText.LINE_BREAK_TAG,"\n");
		p.lines.add(new app.script.TextLine(lastCueIndex, text));
	}

	String matchDialogue(TextLine l, ParseContext c, AtomicBoolean inParenthetical) {
		// return the dialogue text of line l, or null if it is not dialogue
		// inParenthetical tracks a parenthetical that continues onto following lines
		String text = l.getLineText();
		// End markers are always passed through as text, whatever the cue style.
		String cueSplit = matchEndMarker(text);
		if (cueSplit != null) {return cueSplit;}

		Matcher bracketMatcher = bracketLinePattern.matcher("");

		switch (c.cueStyle) {
		case NORMAL:	// ==== known or assumed NORMAL position  ====
			if (!c.cuePosition.accepts(l, l.fragments.get(0))) {return null;}
			return text;

		case PARENTHESES:
				bracketMatcher.reset(text);
				if (!bracketMatcher.find()) {
					// A line without brackets is a cue only while a parenthetical opened on an
					// earlier line is still open.
					if (inParenthetical.get()) {return text;} else {return null;}
				}
				String parenthetical = bracketMatcher.group(bracketGroupIndex);
				boolean hasClose = parenthetical.matches(".*" + closeBracketClass + "$");
				boolean hasOpen = parenthetical.matches("^" + openBracketClass + ".*");
				// A closing bracket with nothing open is not a cue.
				if (hasClose && !hasOpen && !inParenthetical.get()) {
					return null;
				}
				if (hasOpen) {
					parenthetical = parenthetical.substring(1,parenthetical.length());
				}
				if (hasClose) {
					parenthetical = parenthetical.substring(0,parenthetical.length()-1);
				}
				if (inParenthetical.get() && hasClose) {
					// end of a parenthetical spanning several lines
					inParenthetical.set(false);
					return parenthetical;
				}
				else {
					if (!c.cuePosition.accepts(l, l.fragments.get(0))) {return null;}
					// For example, "(turns away" sets inParenthetical and returns "turns away". The next
					// line, "slowly)", clears it and returns "slowly".
					inParenthetical.set(!hasClose);
					return parenthetical;
				}

		default:
			return null;
		}
	}

	String matchNote(TextLine l, ParseContext c) { 		// determine whether line l is a note line
		// This returns null when no note position was detected.
		if (c.dialoguePosition == null) {return null;}

		if (c.dialoguePosition.accepts(l, l.fragments.get(0))) {
			return l.getLineText();
		}
		return null;
	}

	String matchEndMarker(String text) {
		Matcher matcher = endMarkerPattern.matcher(text);
		if (matcher.find()) {return text;}
		return null;
	}

	SceneMatch matchSceneHeading(TextLine l, ParseContext c) {
		if (c.scriptType == ScriptType.NONE) {return null;}
		if (!c.scenePosition.accepts(l, l.fragments.get(0))) {return null;}
		Matcher matcher = null;
		int textGroup = 0, numberGroup = 0;
		switch (c.scriptType) {
		case SCREENPLAY:
			matcher = sceneTitlePattern.matcher(l.getLineText());
			textGroup = sceneTitleTextGroup;
			numberGroup = sceneTitleNumberGroup;
			break;
		case STAGEPLAY:
			matcher = stageSceneHeadingPattern.matcher(l.getLineText());
			textGroup = stageSceneTextGroup;
			numberGroup = stageSceneNumberGroup;
			break;
		case NONE:
			return null;
		}
		if (matcher.find()) {
			String text = matcher.group(textGroup).trim();
			String number = matcher.group(numberGroup).toUpperCase();
			// Group 2 holds the number or word alone. "1", "1.", "ONE" or "I" mark the first
			// scene.
			boolean startsAtOne = number.equals("1")
					|| number.equals("1.")
					|| number.equals("ONE")
					|| number.equals("I");
			return new SceneMatch(text, startsAtOne);
		}
		return null;
	}

	ActMatch matchActHeading(TextLine l, ParseContext c) {
		if (c.actKind == ActKind.NONE) {return null;}
		if (!c.actPosition.accepts(l, l.fragments.get(0))) {return null;}
		Matcher matcher = null; int textGroup = 0, labelGroup = 0;
		switch (c.actKind) {
		case ACTNUM:
			matcher = actHeaderPattern.matcher(l.getLineText());
			textGroup = actTextGroup;
			labelGroup = actLabelGroup;
			break;
		case ADJACT:
			matcher = adjActPattern.matcher(l.getLineText());
			textGroup = adjActTextGroup;
			labelGroup = adjActLabelGroup;
			break;
		case NONE:
			return null;
		}
		if (matcher.find()) {
			String text = matcher.group(textGroup).trim();
			// actLabel is a side effect read by extractLines to prefix later scene headings, so
			// matchActHeading must run before matchSceneHeading on each line.
			actLabel = matcher.group(labelGroup).trim();
			String actUC = actLabel.toUpperCase();
			boolean isFirstAct = actUC.equals("ACT 1")
					|| actUC.equals("ACT ONE")
					|| actUC.equals("ACT I");
			return new ActMatch(text, isFirstAct);
		}
		else {
			return null;
		}
	}

	String extractCharacterName(TextLine l, ParseContext c) {
		// determine whether line l is a character line; if so, return the
		// name and leave only the dialogue in the line
		if (!c.characterPosition.accepts(l, l.fragments.get(0))) {return null;}
		String text = l.getLineText().replaceAll(contdOrMoreRegexText, "");
		if (matchEndMarker(text) != null) {return null;}	// was END OF ACT
		String name = null;
		String dialogue = "";
		Matcher characterLineMatcher;

		switch (c.characterPosition.position) {
		case SAMELINE:
			// A SAMELINE separator is one of three things. It is "" when the name is told apart by
			// style (bold or upper case), LineCandidate.TYPE_MARKER when a tab follows the name,
			// and otherwise the separator character found by dialogueSplitPattern.
			if (c.characterPosition.separator == "") {	// collect fragments at the character name position until dialogue appears
				TextFragment p = null;
				for (TextFragment f: l.fragments) {
					if (c.characterPosition.accepts(l, f) && dialogue.equals("")) {
						name = (name == null ? "" : name + " ") + f.getText();
						name = name.trim();
					}
					else {
						boolean join = (dialogue != "") && ScriptText.canJoinWithSpace(dialogue, p.end, f.getText(), f.x);
						dialogue += (join ? " " : "") + f.getText();
					}
					p = f;
				}
				// an upper case name ending in a single "A", "I", "(" or "["
				// gives that character to the dialogue
				if (c.characterPosition.style.upperCase == UpperCaseState.TRUE
					&& name.length() > 2
					&& name.charAt(name.length() - 2) == ' ') {
					char trailChar = name.charAt(name.length() - 1);
					switch (trailChar) {
					case 'A':
					case 'I':
						dialogue = name.charAt(name.length() - 1) + " " + dialogue;
						name = name.substring(0, name.length() - 2).trim();
						break;
					case '(':
					case '[':
						dialogue = name.charAt(name.length() - 1) + dialogue;
						name = name.substring(0, name.length() - 2).trim();
						break;
					}
				}
			}
			else {
				if (c.characterPosition.separator == LineCandidate.TYPE_MARKER) {
					// character name separated from the dialogue by a tab
					if (l.fragments.size() > 1					// just to protect ourselves for l.fragments.get(1) below
						&& l.fragments.get(1).spacing == SpacingType.TAB) {
						Matcher groupMatcher = characterGroupPatternCopy.matcher(l.fragments.get(0).getText());
						if (groupMatcher.find()) {
							name = groupMatcher.group(characterGroupIndexCopy);
							// This assumes the line text begins with fragment 0's text, so the
							// name length is also the offset of the dialogue.
							dialogue = l.getLineText().substring(name.length());
						}
					}
				}
				else {
					Matcher parentheticalMatcher =
							Pattern.compile(parentheticalPrefixText
									+ Pattern.quote(c.characterPosition.separator)
									+ parentheticalSuffixText)
								.matcher(text);
					if (parentheticalMatcher.find()) {
						name = parentheticalMatcher.group(nameGroupIndex);
						// The dialogue is everything after the prefix group, meaning the name, any
						// parenthetical words and leading punctuation. The prefix was found in the
						// text without markers, so the markers within it add to its length.
						int prefixEnd = parentheticalMatcher.group(prefixGroupIndex).length();
						Matcher markerMatcher = contdOrMoreRegex.matcher(l.getLineText());
						while (markerMatcher.find() && markerMatcher.start() < prefixEnd) {
							prefixEnd += markerMatcher.end() - markerMatcher.start();
						}
						dialogue = l.getLineText()
								.substring(prefixEnd)
								.trim();
					}
				}
			}
			break;

		case OWNLINEL:
		case OWNLINEM:
		case OWNLINER:
			// An own-line name must fill the whole line, so no dialogue remains and the line
			// becomes empty.
			characterLineMatcher = characterGroupPattern.matcher(text);
			if (characterLineMatcher.find()) {
				name = characterLineMatcher.group(characterGroupIndex);
			}
			break;
		}

		if (name != null) {				// accept name as character name
			// strip trailing punctuation and move a trailing parenthetical into the dialogue
			name = name.replaceAll(trailingPunctuationText, "");
			// The greedy ".*" makes the group start at the last '(' in the name. For example,
			// "JOHN (V.O.)" gives the name "JOHN" and dialogue starting "(V.O.)".
			parenMatcher.reset(name);
			if (parenMatcher.find()) {
				String parenthetical = parenMatcher.group(parenGroupIndex);
				name = name.replace(parenthetical, "");
				dialogue = parenthetical + " " + dialogue;
			}
			name = name.trim();

			// The line keeps only the dialogue, in fragment 0, so extractLines reads what follows
			// the name.
			replaceLineText(l, dialogue);
		}
		return name;
	}

	int findOrAddCharacter(ParsedScript p, String characterName) {
		if (characterName == null) {return -1;}

		int lastCueIndex;
		try {
			// Absence is signalled by findCharacter throwing. A new character's index is the last
			// one.
			lastCueIndex = p.findCharacter(characterName);
		}
		catch (Exception e) {
			// not found: add character to script list
			p.characters.add(new ScriptCharacter(characterName));
			lastCueIndex = p.characters.size() - 1;
		}
		return lastCueIndex;
	}

	public ParseContext detectLayout(Script p, final StringCallback callback) throws Exception {

		ParseContext c = new ParseContext();
		p = new Script(p);

		callback.accept(ResourceProvider.instance.getString(R.string.pdfParser_progress_detecting_page));

		// The order matters. The continuation and "more" markers must be known first, because
		// cleanCandidate strips them before headings and footers are tallied. Headings and footers
		// are removed before act and scene detection so that repeated page text is not counted as
		// headings.
		detectContdHeading(p, c);	// find common "continued" markers at the top of pages
		detectPageHeadings(p, c);	// find common page headings
		detectMoreFooter(p, c);	// find common "more" markers at the bottom of pages
		detectPageFooters(p, c);	// find common page footers
		removeHeadings(p, c);	// remove common page headings
		removeFooters(p, c);	// remove common page footers

		callback.accept(ResourceProvider.instance.getString(R.string.pdfParser_progress_detecting_actscene));

		// Both calls may set startPage, and the scene search runs last, so a scene heading decides
		// where extraction starts.
		detectActStyle(p, c);	// find act heading style
		detectScriptType(p, c);	// find scene headings & find whether screenplay

		// A screenplay ignores act headings. Its scene headings alone decide the structure.
		if (c.scriptType == ScriptType.SCREENPLAY) {c.actKind = ActKind.NONE;}
		// With no heading found, extraction starts on page 1. The loops start at startPage - 1.
		if (c.startPage == 0) {c.startPage = 1;}

		callback.accept(ResourceProvider.instance.getString(R.string.pdfParser_progress_detecting_dialog));

		// The character position must be known first. The notes, cue and dialogue searches skip
		// lines that look like c.characterPosition.
		detectCharacterPosition(p, c);	// find character name position
		if (c.scriptType == ScriptType.SCREENPLAY) {
			detectNotesPosition(p, c);	// find cue & dialogue positions
		}
		else {
			// detectDialoguePosition reads c.cueStyle and c.cuePosition, so the cue style has to be
			// found first.
			detectCueStyle(p, c);	// find cue style & position
			detectDialoguePosition(p, c);	// find dialogue position
		}

		return c;
	}

	ParsedScript extractLines(Script p, ParseContext c, ParsedScript ps) {
		AtomicBoolean inParenthetical = new AtomicBoolean(false);
		// lastCueIndex is the speaker of the buffered lastCueText, and -1 means nothing is
		// buffered. Each heading and character line flushes the buffer first.
		int lastCueIndex = -1;
		int characterIndex = -1;	// character of the current speech, -1 if none
		String lastCueText = "";

		// This is reset so that an act label from an earlier extraction doesn't prefix this
		// script's scenes.
		actLabel = "";

		for (int i = c.startPage - 1; i < p.pages.size(); i++) {
			for (TextLine l: p.pages.get(i).lines) {
				ActMatch actMatch = matchActHeading(l, c);
				if (actMatch != null) {
					inParenthetical.set(false);
					addLine(ps, lastCueIndex, lastCueText);
					// Act headings become heading lines only when there are no scene headings.
					// Otherwise the act label is folded into each scene heading, for example "ACT
					// TWO, 33. EXT. RAKE IN THE BLUE".
					if (c.scriptType == ScriptType.NONE) {
						addLine(ps, headingIndex, actMatch.text);
					}
					lastCueIndex = actionIndex;
					lastCueText = "";
					characterIndex = -1;
					continue;
				}
				else {
					SceneMatch sceneMatch = matchSceneHeading(l, c);
					if (sceneMatch != null) {
						inParenthetical.set(false);
						addLine(ps, lastCueIndex, lastCueText);
						addLine(ps, headingIndex, (actLabel.equals("")) ? sceneMatch.text : actLabel + ", " + sceneMatch.text);
						lastCueIndex = actionIndex;
						lastCueText = "";
						characterIndex = -1;
						continue;
					}
					else {
						// ==> If line is a character line, start a new speech for that character
						String characterName = extractCharacterName(l, c);
						if (characterName != null) {
							inParenthetical.set(false);
							addLine(ps, lastCueIndex, lastCueText);

							characterIndex = findOrAddCharacter(ps, characterName);

							if (!l.getLineText().equals("")) {
								lastCueText = l.getLineText();
							}
							else {
								lastCueText = "";
							}
							lastCueIndex = characterIndex;
							continue;
						}
						else {
							// cue line
							String text = matchDialogue(l, c, inParenthetical);
							if (text != null) {
								if (lastCueIndex != actionIndex) {
									// A cue right after a character line with no dialogue yet
									// stays in that character's text, wrapped in parentheses,
									// rather than becoming an action line.
									if (lastCueIndex != -1 && lastCueText.length() == 0) {
										// cue directly after a character name
										lastCueText = "(" + text + ")";
										continue;
									}
									addLine(ps, lastCueIndex, lastCueText);
									lastCueIndex = actionIndex;
									lastCueText = "";
								}
								lastCueText += (lastCueText.length() > 0) ? " " : "";
								lastCueText += text;
								if (c.cueStyle == CueStyle.PARENTHESES && !inParenthetical.get()) {
									// end parenthetical
									addLine(ps, lastCueIndex, lastCueText);
									// A finished parenthetical is flushed as action, and speech
									// returns to the current character if there is one.
									lastCueIndex = (characterIndex == -1) ? actionIndex : characterIndex;
									lastCueText = "";
								}
								continue;
							}
							else {
								// line at the note/dialogue position
								String noteCueText = matchNote(l, c);
								if (noteCueText != null) {
									if (lastCueIndex != actionIndex
										&& lastCueIndex != headingIndex) {
										lastCueText += (lastCueText.length() > 0 && noteCueText.length() > 0 ? " " : "") + noteCueText;
									}
									else if (characterIndex == -1) {
										if (lastCueText.length() != 0) {
											lastCueText = lastCueText + (noteCueText.length() > 0 ? " " : "") + noteCueText;
										}
										else {
											lastCueIndex = actionIndex;
											lastCueText = noteCueText;
										}
									}
									else {
										// back to the current character's speech
										addLine(ps, lastCueIndex, lastCueText);
										lastCueIndex = (characterIndex == -1) ? actionIndex : characterIndex;
										lastCueText = noteCueText;
									}
									continue;
								}
								else {
									// -----------------add action/heading-----------------
									String lineText = l.getLineText();
									// Any other line continues the buffered text under the current
									// speaker.
									lastCueText +=
										((lastCueText.length() > 0) ? " " : "") + lineText;
								}
							}
						}
					}
				}
			}
		}
		addLine(ps, lastCueIndex, lastCueText);
		return ps;
	}

	public ParsedScript parse(Script p, ParseContext c, final StringCallback callback) {

			// Remove page headings & footers
			p = new Script(p);

			// Headings and footers are removed again here. parse works from the Script passed in,
			// not the one detectLayout built and cleaned.
			removeHeadings(p, c);	// remove page headings
			removeFooters(p, c);	// remove page footers

		ParsedScript ps = new ParsedScript();
		ps.name = p.name;

		callback.accept(ResourceProvider.instance.getString(R.string.pdfParser_progress_extracting_names));

		// Heading and action are added first. Their indexes are stored so addLine and extractLines
		// can tell them apart from spoken parts.
		ps.characters.add(new ScriptCharacter(ScriptDb.DEFAULT_NAME_998));
		headingIndex = ps.characters.size() - 1;

		ps.characters.add(new ScriptCharacter(ScriptDb.DEFAULT_NAME_999));
		actionIndex = ps.characters.size() - 1;

		ps.characters.add(new ScriptCharacter(ScriptDb.DEFAULT_NAME_996));
		ps.characters.add(new ScriptCharacter(ScriptDb.DEFAULT_NAME_997));

		callback.accept(ResourceProvider.instance.getString(R.string.pdfParser_progress_extracting_lines));

		extractLines(p, c, ps);
		return ps;
	}

	Script removeHeadings(Script p, ParseContext ctx) {
		// look for page headings in the first four lines of each page and remove them
		Matcher[] cueHeadingMatchers = new Matcher[4];
		for (int j = 0; j < 4; j++) {
			// An empty pageHeadings entry matches only a line that cleans to the empty string.
			cueHeadingMatchers[j] = Pattern.compile("^" + Pattern.quote(ctx.pageHeadings[j]) + "$").matcher("");
		}
		for (TextPage page: p.pages) {
			// Lines are checked from the fourth down to the first so that removing one never
			// shifts a line whose index is still to be checked. Removal is by object, and each
			// line is matched against the heading tallied at the same index in detectPageHeadings.
			for (int j = 3; j >= 0; j--) {
				if (j < page.lines.size()) {
					TextLine line = page.lines.get(j);
					cueHeadingMatchers[j].reset(cleanCandidate(line.getLineText(), ctx.contdMarker));
					if (cueHeadingMatchers[j].find()) {
						page.lines.remove(line);	// remove _found_ line only
					}
				}
			}
		}
		return p;
	}

	Script removeFooters(Script p, ParseContext ctx) {
		// look for page footers and remove them
		int footerPairs = 2;		// number of lines checked at the bottom of each page
		Matcher[] headerFooterMatchers = new Matcher[footerPairs];
		for (int j = 0; j < footerPairs; j++) {
			headerFooterMatchers[j] = Pattern.compile("^" + Pattern.quote(ctx.pageFooters[j]) + "$").matcher("");
		}

		TextPage page;
		TextLine pageLine;
		for (int i = 0; i < p.pages.size(); i++) {
			// l0 is the line count before any removal. Index j counts up from the last line,
			// matching pageCandidates[j] in detectPageFooters. Removing the last line leaves the
			// second-to-last at l0 - 2, so the index stays valid.
			page = p.pages.get(i); int l0 = page.lines.size();

			for (int j = 0; j < footerPairs; j++) {
				if (l0 - j > 0) {
					pageLine = page.lines.get(l0 - 1 - j);
					headerFooterMatchers[j].reset(cleanCandidate(pageLine.getLineText(), ctx.moreMarker));
					if (headerFooterMatchers[j].find()) {
						page.lines.remove(pageLine);
					}
				}
			}
		}
		return p;
	}
}
