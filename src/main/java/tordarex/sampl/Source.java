package tordarex.sampl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A named text to parse. Positions are 0-based char offsets into the text, which is kept exactly as
 * given; line endings are not normalised.
 */
public final class Source {
    private final String name;
    private final String text;
    /** Offset of the first char of each line; built on first use. */
    private int[] lineStarts;

    private Source(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /**
     * Reads the file as UTF-8. The source is named by the file: URI of the absolute normalised
     * path, the form AMPLDoc.uri() has, so diagnostics of an included file land on a URI the editor
     * knows.
     */
    public static Source newFileSource(String path) throws IOException {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        return new Source(p.toUri().toString(), text);
    }

    public static Source newStringSource(String name, String text) {
        return new Source(name, text);
    }

    public String getName() { return name; }

    public String getText() { return text; }

    /**
     * The 1-based line of an offset. "\r\n", "\n" and a lone "\r" each end a line.
     */
    public int getLineNumber(int offset) {
        return findLine(offset) + 1;
    }

    /**
     * The 1-based column of an offset, in chars; a tab counts as one.
     */
    public int getColumnNumber(int offset) {
        return offset - lineStarts[findLine(offset)] + 1;
    }

    private int findLine(int offset) {
        if (lineStarts == null)
            lineStarts = computeLineStarts(text);
        int line = Arrays.binarySearch(lineStarts, offset);
        return line >= 0 ? line : -line - 2;
    }

    private static int[] computeLineStarts(String text) {
        int[] starts = new int[16];
        int n = 1;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n')
                i++;
            else if (c != '\r' && c != '\n')
                continue;
            if (n == starts.length)
                starts = Arrays.copyOf(starts, n * 2);
            starts[n++] = i + 1;
        }
        return Arrays.copyOf(starts, n);
    }
}
