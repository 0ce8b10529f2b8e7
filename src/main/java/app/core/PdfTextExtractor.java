/*
 * Reads a PDF from a content URI with iText and turns each text chunk into a Word. Each Word
 * carries its baseline start, right edge, ascent height, space width, italic state and bold flag.
 * extractWords gives each page a fresh TextCollector, whose renderText the parser calls once per
 * chunk. It then wraps that collector's WordList in one TextBlock, so the returned BlockList holds
 * one block per page in page order.
 */
package app.core;

import android.net.Uri;

import app.script.DataException;
import app.script.PageTextParser;
import app.script.ResourceProvider;
import app.script.ScriptText;

import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.DocumentFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.io.IOException;
import java.util.Locale;

public class PdfTextExtractor extends PageTextParser
{
  public class TextCollector implements TextExtractionStrategy
  {
    @Override
    public void beginTextBlock() {}
    @Override
    public void endTextBlock() {}
    @Override
    public void renderImage(ImageRenderInfo imageRenderInfo) {}
    @Override
    public String getResultantText() { return text.toString(); }

    TextCollector()
    {
      words = new WordList();
    }

    @Override
    public void renderText(TextRenderInfo renderInfo)
    {
      // The start is taken from the baseline and the end from the ascent line, so endPoint.x is
      // the chunk's right edge and the y gap is its height.
      Vector start = renderInfo.getBaseline().getStartPoint();
      Point2 startPoint = new Point2(start.get(0), start.get(1));
      Vector end = renderInfo.getAscentLine().getEndPoint();
      Point2 endPoint = new Point2(end.get(0), end.get(1));
      DocumentFont pdfFont = renderInfo.getFont();
      // Uses the name in the fourth element of the first full-name entry, upper-cased with
      // Locale.US so the case-sensitive contains checks in isBold and resolveItalic match.
      String fontName = pdfFont.getFullFontName()[0][3].toUpperCase(Locale.US);
      boolean isBold = isBold(fontName);
      float italicAngle = pdfFont.getFontDescriptor(BaseFont.ITALICANGLE, 10f);
      Word word = new Word(renderInfo.getText(),
                           verticalGap(startPoint, endPoint),
                           startPoint,
                           endPoint.x,
                           renderInfo.getSingleSpaceWidth(),
                           resolveItalic(renderInfo.getText(), italicAngle, fontName),
                           isBold);
      words.add(word);
    }

    WordList getWords()
    {
      return words;
    }

    private WordList words;
    private final StringBuffer text = new StringBuffer();
  }

  private ScriptText.TextStyle.ItalicState resolveItalic(String text, float italicAngle, String fontName)
  {
    // An angle above 1, or a name with OBLIQUE or ITALIC, gives TRUE. Otherwise text with a word
    // character gives FALSE, and text such as "," in an upright font gives NEUTRAL.
    if (italicAngle > 1)
      return ScriptText.TextStyle.ItalicState.TRUE;
    else if (fontName.contains("OBLIQUE") || fontName.contains("ITALIC"))
      return ScriptText.TextStyle.ItalicState.TRUE;
    else if (text.matches(".*\\w.*"))
      return ScriptText.TextStyle.ItalicState.FALSE;  // Contains word, not italic
    else
      return ScriptText.TextStyle.ItalicState.NEUTRAL;
  }

  private boolean isBold(String fontName)
  {
      // A name such as HELVETICA-BOLDOBLIQUE counts as bold here, and through OBLIQUE as italic
      // too.
      if (fontName.contains("BOLD"))
        return true;
      else
        return false;
  }

  private float verticalGap(Point2 baseline, Point2 ascent)
  {
    // A baseline at y 700 and an ascent line at y 709 give 9.
    return ascent.y - baseline.y;
  }

  @Override
  public BlockList extractWords(String uriString, ScriptText.StringCallback callback) throws DataException, IOException
  {
    PdfReader reader;
    BlockList blocks = new BlockList();

    try
    {
      // Only an invalid-format PDF becomes a DataException; any other IOException from opening the
      // stream or reader reaches the caller.
      reader = new PdfReader(MyApp.instance.getContentResolver().openInputStream(Uri.parse(uriString)));
    }
    catch (com.itextpdf.text.exceptions.InvalidPdfException ex) // Invalid PDF file format
    {
      throw new DataException(ResourceProvider.instance.getString3(R.string.import_dialog_invalid_file_exception, ex.getMessage()));
    }
    PdfReaderContentParser parser = new com.itextpdf.text.pdf.parser.PdfReaderContentParser(reader);
    TextCollector strategy;
    // iText numbers pages from 1, so the loop runs up to and including the page count.
    for (int i = 1; i <= reader.getNumberOfPages(); i++) 
    {
      if (callback != null)
        callback.accept(ResourceProvider.instance.getString3(R.string.pdfParser_progress_reading, i));
      strategy = parser.processContent(i, new TextCollector());
      TextBlock block = new TextBlock();
      block.words = strategy.getWords();
      blocks.add(block);
    }
    reader.close();
    return blocks;
  }
}
