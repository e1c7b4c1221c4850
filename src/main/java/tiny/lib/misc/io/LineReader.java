package tiny.lib.misc.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a text file line by line.
 */
public class LineReader extends BufferedReader {
    private LineReader(Reader in) {
        super(in);
    }

    public static LineReader open(String path) throws IOException {
        return new LineReader(new FileReader(path));
    }
}
