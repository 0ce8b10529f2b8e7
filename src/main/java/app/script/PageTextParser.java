package app.script;

import app.script.ScriptText.Script;
import app.script.ScriptText.Script.SpacingType;
import app.script.ScriptText.StringCallback;
import app.script.ScriptText.TextFragment;
import app.script.ScriptText.TextLine;
import app.script.ScriptText.TextStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Parses text to produce paragraphs. Sub-classes extract the words.
 */
public abstract class PageTextParser {
    /** Singleton instance */
    public static PageTextParser instance;

    /** An (x, y) coordinate containing the position of a word in a text document */
    public static class Point2 {
        /** X coordinate */
        public float x;
        /** Y coordinate */
        public float y;

        /**
         * Constructor
         * @param x x coordinate
         * @param y Y coordinate
         */
        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Debugging aid
         * @return String representation of the object
         */
        @Override
        public String toString() {
            return "(x:" + x + " y:" + y + ")";
        }
    }

    /**
     * A word with its position and style.
     */
    public static class Word {
        /** Text of the word */
        public String text;
        /** Style of the word */
        public TextStyle style;
        /** Start of the word */
        public Point2 position;

        /** X coordinate of the end of the word */
        float endX;
        /** Width of a space between words */
        float singleSpaceWidth;

        /**
         * Constructor
         * @param text
         * @param size
         * @param position
         * @param endX
         * @param singleSpaceWidth
         * @param italic
         * @param bold
         */
        public Word(String text, float size, Point2 position, float endX, float singleSpaceWidth,
                    TextStyle.ItalicState italic, boolean bold) {
            this.text = text;
            // The third style flag always starts as FALSE for extracted words.
            style = new TextStyle(italic, bold, TextStyle.UpperCaseState.FALSE, size);
            this.position = position;
            this.endX = endX;
            this.singleSpaceWidth = singleSpaceWidth;
        }

        /**
         * Debugging aid
         * @return String form of the object
         */
        @Override
        public String toString() {
            return text + " font:" + style.toString() + " start:"
                    + position.toString() + " endX:"
                    + endX + " singleSpaceWidth:" + singleSpaceWidth;
        }
    }

    /** A list of words */
    public static class WordList extends ArrayList<Word> {
    }

    /** A block of words */
    public static class TextBlock {
        /** List of words */
        public WordList words = new WordList();
    }

    /** A list of blocks */
    public static class BlockList extends ArrayList<TextBlock> {
    }

    /**
     * Extracts the blocks of words from the text. A word has a
     * position (top-left) and a style.
     */
    public abstract BlockList extractWords(String uri, StringCallback warning)
            throws DataException, IOException;

    /**
     * Parses the text into a script with one page for each block of words.
     * @param uri Content URI of the document to be parsed
     * @param scriptName Name of script being parsed
     * @param warning Callback for reporting parsing issues.
     */
    public Script parse(String uri, String scriptName, StringCallback warning) throws DataException, IOException {
        Script script = new Script();
        script.name = scriptName;
        // Each block becomes one page. alignPages runs only after every page has been added.
        BlockList blockList = extractWords(uri, warning);
        for (TextBlock block : blockList) {
            script.pages.add(buildParagraphs(block.words));
        }
        script.alignPages();
        return script;
    }

    /** The order in which words should be sorted for assembling using buildParagraphs */
    private Comparator<Word> wordOrder =
            (Word a, Word b) -> {
                // Words whose y values differ by 3 or less after truncation count as one line and
                // fall through to the x comparison; otherwise higher y sorts first. For example, y
                // 100.0 against 97.5 truncates to -2, so it is the same line.
                int retval = (int) (b.position.y - a.position.y);
                if (Math.abs(retval) > 3) { // 'Near enough'
                    return retval;
                } else {
                    // Sorts left to right within a line. The factor of 1000000 keeps sub-unit gaps
                    // from truncating to zero, so a gap of 0.5 in x becomes 500000.
                    return -(int) (1000000 * (b.position.x - a.position.x));
                }
            };

    /** Helper for buildParagraphs. Adds a text fragment */
    private final void addBlock(ArrayList<TextFragment> fragments, int x, int rawY, int lowY,
                                Script.SpacingType spacing, TextStyle style, String text) {
        fragments.add(new TextFragment(x, rawY, lowY, spacing, style, text));
    }

    /** Helper for buildParagraphs. Appends to the last text fragment */
    private final void appendText(ArrayList<TextFragment> fragments, int rawY, int lowY, String extraText) {
        TextFragment lastBlock = fragments.get(fragments.size() - 1);
        // A fragment holding only whitespace so far gets its start moved to the first real text. A
        // zero argument means leave the bound unchanged.
        if (lastBlock.text.toString().trim().equals("") && rawY > 0) {
            lastBlock.setStart(rawY);
        }
        lastBlock.text.append(extraText);
        if (lowY > 0) {
            lastBlock.setEnd(lowY);
        }
    }

    /** Helper for buildParagraphs. Adds a word to the text fragments */
    private void placeWord(ArrayList<TextFragment> fragments, Word prevWord, Word word) {
        boolean addNewBlock = fragments.size() == 0;
        String wordText = ScriptText.normalizeQuotes(word.text);
        SpacingType spacing = Script.SpacingType.NONE;
        if (prevWord == null) { // first
            spacing = Script.SpacingType.PARA;
        } else {
            float spaceFromPreviousLine = Math.abs(prevWord.position.y
                    - word.position.y);
            float fontHeight = word.style.height;
            // Gaps are measured against the new word's font height. With a height of 10, a gap of
            // 25 starts a paragraph, 15 starts a line, and 8 stays on the same line.
            if (spaceFromPreviousLine > 2.3F * fontHeight) { //new paragraph
                addNewBlock = true;
                spacing = Script.SpacingType.PARA;
            } else if (spaceFromPreviousLine > fontHeight) { //new line
                addNewBlock = true;
                spacing = Script.SpacingType.LINE;
            }
        }
        //change of style means create a new block
        if (!addNewBlock && prevWord != null && !word.style.matches(prevWord.style)) {
            // Whitespace with a different style takes the previous word's style, so a styled space
            // does not split the fragment.
            if (wordText.trim().length() == 0) {  //fix if whitespace has a style change
                word.style = new TextStyle(prevWord.style);
            } else {
                addNewBlock = true;
            }
        }
        if (!addNewBlock && prevWord != null) {
            if (word.text.trim().length() == 0) {
                // whitespace takes the style of the previous word
                word.style = new TextStyle(prevWord.style);
            } else if (!word.style.matches(prevWord.style)) {
                addNewBlock = true;
            } else if ((word.position.x > (prevWord.endX + 10.0F))) { // a gap after the previous word is a tab
                spacing = Script.SpacingType.TAB;
                addNewBlock = true;
            }
        }
        // prevWord is never null here: for the first word of a page the fragment list is still
        // empty, so addNewBlock is already true and the right-hand call is skipped.
        if (!addNewBlock && ScriptText.canJoinWithSpace(prevWord.text, (int) prevWord.endX, wordText, (int) word.position.x)) {
            // Zero start and end values make appendText leave the fragment's bounds alone and only
            // add the joining space.
            appendText(fragments, 0, 0, " ");
        }
        // Italic NEUTRAL is filled in both ways. The last fragment takes the word's state first,
        // then the word takes the fragment's.
        TextFragment blk = (fragments.size() == 0) ? null : fragments.get(fragments.size() - 1);
        if (blk != null && blk.style.italic == TextStyle.ItalicState.NEUTRAL) {
            blk.style.italic = word.style.italic;
        }
        if (blk != null && word.style.italic == TextStyle.ItalicState.NEUTRAL) {
            word.style.italic = blk.style.italic;
        }
        if (addNewBlock) {
            addBlock(fragments, (int) word.position.x, (int) word.position.y,
                    (int) word.endX, spacing, word.style, wordText);
        } else {
            appendText(fragments, (int) word.position.x, (int) word.endX, wordText);
        }
    }

    /**
     * Does the work of building paragraphs from a list of words. A word has a
     * position (top-left) and a style (font name or font size + italic + bold)
     */
    private ScriptText.TextPage buildParagraphs(ArrayList<Word> words) {
        ScriptText.TextPage page = new ScriptText.TextPage();
        ArrayList<TextFragment> fragments = new ArrayList<>();
        // Sorts the caller's list in place. This must happen before placement, because each word
        // is compared with its predecessor in sorted order.
        Collections.sort(words, wordOrder);
        for (int i = 0; i < words.size(); i++) {
            placeWord(fragments, i == 0 ? null : words.get(i - 1),
                    words.get(i));
        }
        ScriptText.splitNameLines(fragments);
        for (TextFragment frag : fragments) {
            // NONE and TAB fragments continue the previous line
            if (frag.spacing != SpacingType.NONE && frag.spacing != SpacingType.TAB) {
                page.lines.add(new TextLine(frag));
            } else {
                // NONE and TAB fragments need an existing line. The first fragment placeWord makes
                // for a page always has PARA spacing, which provides one.
                page.lines.get(page.lines.size() - 1).addFragment(frag);
            }
        }
        trimBlanks(page.lines);
        return page;
    }

    /**
     * Removes lines that consist entirely of whitespace, giving the line
     * following PARA spacing, and removes blank fragments from the other lines.
     */
    private ArrayList<TextLine> trimBlanks(ArrayList<TextLine> lines) {
        // Walks backwards so removing an element does not shift entries still to be visited.
        for (int i = lines.size() - 1; i >= 0; i--) {
            TextLine line = lines.get(i);
            if (line.getLineText().trim().length() == 0) {
                if (i < lines.size() - 1) {
                    TextLine nextLine = lines.get(i + 1);
                    // The following line has already been kept, so it has at least one non-blank
                    // fragment. It inherits the paragraph break of the removed blank line.
                    nextLine.fragments.get(0).spacing = SpacingType.PARA;
                }
                lines.remove(i);
            } else {
                for (int j = line.fragments.size() - 1; j >= 0; j--) {
                    TextFragment frag = line.fragments.get(j);
                    if (frag.text.toString().trim().length() == 0) {
                        // When a leading blank fragment is dropped, its spacing and x move to the
                        // new first fragment, so the line keeps its break type and start.
                        if (j == 0 && line.fragments.size() > 1) {
                            line.fragments.get(1).spacing = frag.spacing;
                            line.start = frag.x;
                        }
                        line.fragments.remove(j);
                    }
                }
            }
        }
        // The list is changed in place; the returned reference is the same list.
        return lines;
    }
}
