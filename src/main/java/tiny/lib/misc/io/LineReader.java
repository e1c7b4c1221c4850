/*
 * Opens a BufferedReader on text for readLine: a path starting with "content:" is parsed as a Uri
 * and opened through the app's ContentResolver, any other path as a plain file. The caller closes
 * it.
 */
package tiny.lib.misc.io;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import tiny.lib.misc.BackgroundExecutor;

/**
 * Reads a text file line by line, given its path or the text of its content Uri.
 */
public class LineReader extends BufferedReader {
    private LineReader(Reader in) {
        super(in);
    }

    public static LineReader open(String path) throws IOException {
        if (path.startsWith("content:"))
            return new LineReader(new InputStreamReader(BackgroundExecutor.getContentResolver().openInputStream(Uri.parse(path))));
        return new LineReader(new FileReader(path));
    }
}
