/*
 * Opens a buffered writer on a file; FileWriter replaces an existing file's content. Text reaches
 * the file only on flush or close.
 */
package tiny.lib.misc.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a text file; the caller writes its own line ends.
 */
public class TextFileWriter extends BufferedWriter {
    private TextFileWriter(Writer out) {
        super(out);
    }

    public static TextFileWriter open(String path) throws IOException {
        return new TextFileWriter(new FileWriter(path));
    }
}
