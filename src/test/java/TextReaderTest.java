/*
 * Runs bytes through TextReader in each encoding and checks the decoded lines, the dropped
 * carriage returns and byte order mark, and the reported progress.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class TextReaderTest {

    /**
     * Takes ints so that bytes above 127 can be listed without casts, and sets the encoding before
     * any line is read.
     */
    static TextReader reader(String encoding, int... bytes) {
        byte[] data = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        TextReader reader = new TextReader(new DataInputStream(new ByteArrayInputStream(data)));
        reader.setEncoding(encoding);
        return reader;
    }

    @Test
    public void eachEncodingDecodesLinesAndDropsCarriageReturns() {
        // UTF-16LE: the byte order mark and CR are dropped, LF ends the line
        TextReader unicode = reader("unicode", 0xFF, 0xFE, 0x14, 0x04, 0x30, 0x04, 13, 0, 10, 0, 'x', 0);
        assertEquals(0, unicode.getProgress());
        assertEquals("Да", unicode.readLine());
        // After the first line, 10 of the 12 bytes are consumed (mark 2, two chars 4, CR 2, LF 2),
        // so integer division gives 1000 / 12 = 83.
        assertEquals(100 * 10 / 12, unicode.getProgress());
        assertEquals("x", unicode.readLine());
        assertEquals(100, unicode.getProgress());

        TextReader ansi = reader("ANSI", 'a', 0xE9, 13, 10, 'b');
        assertEquals("a\u00E9", ansi.readLine());
        assertEquals("b", ansi.readLine());

        // the table maps byte n+32 by entry n
        assertEquals("Да\tё", reader("cp1251", 0xC4, 0xE0, 9, 0xB8, 10).readLine());

        // UTF-8 with a two-byte and a three-byte char
        assertEquals("aД€", reader("utf-8", 'a', 0xD0, 0x94, 0xE2, 0x82, 0xAC, 13, 10).readLine());
    }

    @Test
    public void missingTableReadsSpaces() {
        TextReader reader = reader("nosuch", 'A', 0xC4, 9, 10, 'b');
        // An unknown name leaves the field at 2, and every byte except tab and line feed then
        // reads as a space.
        assertEquals(2, reader.encoding);
        assertEquals("  \t", reader.readLine());
        assertEquals(" ", reader.readLine());
        assertEquals(100, reader.getProgress());
    }
}
