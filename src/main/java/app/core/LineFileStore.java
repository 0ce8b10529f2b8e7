/*
 * Reads and writes script files as lists of lines for the script loader. readLines first decodes
 * the file strictly as UTF-8. If that read ends in an IOException, it reads the file again with
 * the ANSI charset, and it throws DataException only when both attempts fail. Reading resolves
 * filePath as a content URI, while writeLines treats filePath as a plain file path.
 */
package app.core;

import android.net.Uri;

import app.script.DataException;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.ScriptLoader;
import app.script.ScriptText;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class LineFileStore extends ScriptLoader
{
    /**
     * A decoder from newDecoder() reports malformed input instead of replacing it, so a file that
     * is not valid in this charset raises an IOException here and yields null.
     */
    private ScriptLoader.ParsedLines readLinesWithCharset(String filePath, String charset) throws DataException
    {
        ScriptLoader.ParsedLines lines = new ScriptLoader.ParsedLines();
        // The path is parsed as a URI and opened through the content resolver; try-with-resources
        // closes the stream on every exit.
        try (InputStream inputStream = MyApp.instance.getContentResolver().openInputStream(Uri.parse(filePath)))
        {
            CharsetDecoder decoder = Charset.forName(charset).newDecoder();
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(inputStream, decoder));

            String nextLine;
            while ((nextLine = fileReader.readLine()) != null)
            {
                lines.add(nextLine);
            }

            fileReader.close();
            return lines;
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported at once and is not retried with another charset.
            throw new DataException(ResourceProvider.instance.getString(R.string.import_dialog_invalid_file_exception, e.getMessage()));
        }
        catch (IOException e)
        {
            // null tells readLines that reading or decoding failed, so it can try the next
            // charset.
            return null;
        }
    }

    @Override
    protected ScriptLoader.ParsedLines readLines(String filePath, ScriptText.StringCallback listener) throws DataException
    {
        ScriptLoader.ParsedLines lines = readLinesWithCharset(filePath, FentavexUtil.utf8Charset);
        if (lines == null)
        {
            // Fallback for files that are not valid UTF-8.
            lines = readLinesWithCharset(filePath, FentavexUtil.ansiCharset);
            if (lines == null)
            {
                throw new DataException(ResourceProvider.instance.getString(R.string.import_dialog_invalid_file_exception, "Unable to read or decode file"));
            }
        }

        return lines;
    }

    @Override
    protected void writeLines(String filePath, ScriptLoader.ParsedLines lines) throws IOException
    {
        // Writes are always UTF-8, whatever charset the file was read with.
        File writeFile = new File(filePath);
        FileOutputStream fileOutputStream = new FileOutputStream(writeFile);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, FentavexUtil.utf8Charset));

        // Each entry is written exactly as stored, with no separator added between entries.
        for (String aChunk : lines)
        {
            writer.write(aChunk);
        }

        // Closing flushes the buffer to the file.
        writer.close();
    }
}
