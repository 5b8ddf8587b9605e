package tordarex;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class AMPLDoc {

    String contents;
    // Lines and their starting offsets in contents
    String lines[];

    int beginnings[];

    URI uri;

    public void updateContents(String contents) {
        init(contents);
    }

    /**
     * Convert a standard file URI to VS Code's proprietary format
     * 
     * @param uriStr The standard URI string
     * @return The VS Code formatted URI
     */
    @SuppressWarnings("unused")
    public static String toVSCodeURI(String uriStr) {
        // Convert file:///c:/... to file:///c%3A/...
        // Only modify if it's a Windows file URI with a drive letter
        if (uriStr.matches("^file:///[A-Za-z]:/.*")) {
            char driveLetter = Character.toLowerCase(uriStr.charAt(8)); // 'c' in 'file:///c:'
            String rest = uriStr.substring(11); // everything after 'file:///c:/'
            return "file:///" + driveLetter + "%3A/" + rest;
        }
        // Return original URI if it doesn't match the pattern
        return uriStr;
    }

    public String getVSCodeURI() {
        return toVSCodeURI(uri().toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AMPLDoc{");
        sb.append("uri=").append(uri != null ? uri.toString() : "null").append(", ");
        sb.append("lines=").append(lines != null ? lines.length : "null").append(", ");
        sb.append("beginnings=");
        if (beginnings != null) {
            sb.append(Arrays.toString(beginnings));
        } else {
            sb.append("null");
        }
        sb.append(", ");
        sb.append("contents.length=").append(contents != null ? contents.length() : "null");
        sb.append("}");
        return sb.toString();
    }

    public String text() {
        return contents;
    }

    // Replaces the contents on modification in memory
    public void text(String src) {
        init(src);
    }

    public URI uri() {
        // A missing URI becomes the relative URI "untitled", so callers never get null here.
        if (uri == null) {
            Util.log("URI is null or empty, returning 'untitled'");
            return URI.create("untitled");
        }
        return uri;
    }

    private void init(String src) {
        contents = src;
        // \R matches any Unicode line break and treats "\r\n" as one. The limit -1 keeps trailing
        // empty strings, so a text ending in a line break has an empty last line, and "" yields
        // one empty line.
        lines = contents.split("\\R", -1);
        if (lines.length > 0) {
            beginnings = new int[lines.length];
            beginnings[0] = 0;
            for (int i = 1; i < lines.length; ++i) {
                // Offsets assume a line whose terminator starts with '\r' ends in "\r\n" and count
                // it as two characters; every other break counts as one. Example: "ab\r\ncd\nx"
                // gives beginnings {0, 4, 7}.
                int newlineLength = contents.charAt(beginnings[i - 1] + lines[i - 1].length()) == '\r' ? 2 : 1;
                beginnings[i] = beginnings[i - 1] + lines[i - 1].length() + newlineLength;
            }
        }
    }

    @SuppressWarnings("unused")
    public AMPLDoc(String src, URI uri) {
        // If init throws, for example when src is null, the document falls back to empty contents,
        // lines and beginnings.
        try {
            init(src);
        } catch (Exception e) {
            Util.log("Error initializing AMPLDoc: " + e.getMessage());
            contents = "";
            lines = new String[0];
            beginnings = new int[0];
        }
        this.uri = uri;
        if (lines.length == 1) {
            Util.log("Line length 1, because contents are: " + contents);
        }
    }

    /* Returns true if the character is a valid character for an AMPL identifier. */
    boolean isAMPLID(char c, boolean isfilename) {
        // Filename mode also accepts '.', '/' and '\\' so that paths read as a single word.
        if (!isfilename)
            return Character.isDigit(c) || Character.isAlphabetic(c) || c == '_';
        else
            return
            // isalphabetic, numbers
            Character.isDigit(c) || Character.isAlphabetic(c)
                    // underscore, dot, slash, backslash
                    || c == '_' || c == '.' || c == '/' || c == '\\';
    }

    public class SignatureHelper {
        public String word;
        public int indexLevel;
    }

    // Get the word before the cursor, tries to account for being inside indexing
    // Example:
    // set DEPOTS = {1..n}
    // var X[ DEPOTS, 472 ]
    // The word before the opening bracket is returned, together with the
    // number of commas between [ and the cursor

    // Assume no [ multiple nested ]
    SignatureHelper getWordBefore(Position pos) {
        int cc = pos.getCharacter();
        String currentLine = lines[pos.getLine()];
        boolean inWord = false;
        int lastBeginning = -1;
        int lastEnd = -1;

        int indexingLevel = -1; // Start at -1, meaning not in indexing
        for (int current = 0; current < cc; ++current) {
            char c = currentLine.charAt(current);
            // Opening '[' marks the end of the word before it and starts counting commas. Example:
            // "var X[ DEPOTS, 4" with the cursor after 4 gives word "X" and indexLevel 1.
            if (c == '[') {
                indexingLevel = 0;
                lastEnd = current;
            } else if (c == ']') {
                // A closing ']' leaves indexing, so the last word before the cursor is used again.
                indexingLevel = -1;
            } else if (indexingLevel >= 0) {
                if (c == ',') {
                    indexingLevel++;
                }
            } else if (isAMPLID(c, false)) {
                if (!inWord) {
                    lastBeginning = current;
                    lastEnd = -1;
                }
                inWord = true;
            } else {
                if (inWord)
                    lastEnd = current;
                inWord = false;
            }
        }
        // If no end is found, end at the cursor (the end is exclusive)
        if (lastEnd < 0)
            lastEnd = cc;

        SignatureHelper sh = new SignatureHelper();
        // With no word before the cursor (a blank line, a '[' at the start of a line), the word
        // stays null.
        if (lastBeginning >= 0)
            sh.word = currentLine.substring(lastBeginning, lastEnd);
        sh.indexLevel = indexingLevel;
        return sh;
    }

    /* Simple state machine to find the identifier started before the cursor. */
    String getWordStarted(Position pos) {
        int c = pos.getCharacter();
        String currentLine = lines[pos.getLine()];
        boolean inWord = false;
        int lastBeginning = -1;
        for (int current = 0; current < c; ++current) {
            boolean isId = isAMPLID(currentLine.charAt(current), false);
            if (!inWord && isId) {
                lastBeginning = current;
                inWord = true;
            }
            if (!isId)
                inWord = false;
        }
        if (!inWord)
            return null;
        // Returns the text from the start of the identifier to the cursor. It returns null when
        // the character before the cursor is not an identifier character.
        return currentLine.substring(lastBeginning, c);
    }

    /* Simple state machine to find the identifier around the cursor. */
    String getWordAround(Position pos, int lineOffset, boolean isfilename) {
        int c = pos.getCharacter() + lineOffset;
        String currentLine = lines[pos.getLine()];
        boolean inWord = false;
        int lastBeginning = -1;
        // With the cursor at or past the end of the line, the scan stops one character earlier so
        // charAt stays in bounds.
        int endLoops = currentLine.length() > c ? c : c - 1;
        for (int current = 0; current <= endLoops; ++current) {
            boolean isId = isAMPLID(currentLine.charAt(current), isfilename);
            if (!inWord && isId) {
                lastBeginning = current;
                inWord = true;
            }
            if (!isId)
                inWord = false;
        }
        if (!inWord)
            return null;
        // Form string
        if (currentLine.length() > c) {
            // Extends the word to the right up to the first character that is not part of an
            // identifier.
            for (int current = c + 1; current < currentLine.length(); ++current)
                if (!isAMPLID(currentLine.charAt(current), isfilename))
                    return currentLine.substring(lastBeginning, current);
        }
        return currentLine.substring(lastBeginning);
    }

    /**
     * Creates a Range object from two offsets
     * 
     * @param startOffset The starting offset
     * @param endOffset   The ending offset (exclusive)
     * @return A new Range object representing the range
     */
    public Range toRange(int startOffset, int endOffset) {
        return new Range(toPosition(startOffset), toPosition(endOffset));
    }

    /**
     * Find the line containing the given offset using binary search
     * 
     * @param offset The offset to find the line for
     * @return The index of the line containing the offset
     */
    int findLine(int offset) {
        int lineIndex = Arrays.binarySearch(beginnings, offset);
        // If binarySearch returns non-negative, that's the line number
        // If negative, it's (-(insertion point) - 1), so convert to line number
        return lineIndex >= 0 ? lineIndex : (-lineIndex) - 2;
    }

    public Position toPosition(int offset) {
        // Offset 0 maps to the first position without searching beginnings.
        if (offset == 0)
            return new Position(0, 0);
        int cl = findLine(offset);
        return new Position(cl, offset - beginnings[cl]);
    }

    /**
     * Creates a normalized URI from a path or URI string
     * 
     * @param uri The path or URI string
     * @return A normalized URI object, or null if the URI is invalid
     */
    public static URI createNormalizedURI(String uri) {
        Path path;

        if (uri.startsWith("file://")) {
            // Handle file:// URIs
            try {
                URI u = new URI(uri);
                if (u.isAbsolute() && u.getPath() != null && !u.getPath().isEmpty()
                        && !uri.startsWith("file://./")) {
                    // Absolute URI
                    path = Paths.get(u);
                } else {
                    // Relative URI
                    String relPath = uri.substring("file://".length());
                    if (relPath.startsWith("./")) {
                        relPath = relPath.substring(2);
                    }
                    path = Paths.get(System.getProperty("user.dir")).resolve(relPath).normalize();
                }
            } catch (URISyntaxException e) {
                // Invalid URI
                Util.log("Invalid URI: " + uri + ", error: " + e.getMessage());
                return null;
            }
        } else {
            // Raw file path
            path = Paths.get(uri);
            if (!path.isAbsolute()) {
                path = Paths.get(System.getProperty("user.dir")).resolve(path).normalize();
            }
        }

        // Convert to URI
        return path.toUri();
    }

    public static AMPLDoc fromURI(URI uri) {
        try {
            Util.log("fromURIorPath: " + uri);
            // Any read failure is logged and null is returned instead of an exception.
            String txt = Files.readString(Paths.get(uri));
            return new AMPLDoc(txt, uri);
        } catch (Exception e) {
            Util.log("fromURIorPath error: " + e);
            return null;
        }
    }

    public static AMPLDoc fromPath(String path) {
        return fromURI(createNormalizedURI(path));
    }

    public static String getIDFromPath(String path) {
        return createNormalizedURI(path).toString();
    }

}
