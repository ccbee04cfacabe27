package net.renvivel.androxplorerbase.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a stream line by line.
 */
public class LineReader extends BufferedReader {
    public LineReader(Reader in) {
        super(in);
    }

    /** The next line without its terminator, or null at the end. */
    public String nextLine() throws IOException {
        // Same as readLine: a line ends at \n, \r or \r\n.
        return readLine();
    }
}
