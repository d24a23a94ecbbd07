/*
 * Tests RichText directly: how a file splits into tokens, how lines wrap and cut long words, that
 * paging stays between the first line and the last page start, and how search matches words across
 * tokens. Each load writes the same resource file again, then loads and lays it out at the given
 * size.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules of RichText: loading, layout, paging and search. */
public class RichTextTest {

    static RichText load(String text, String encoding, boolean forceBreaks, int width, int height)
            throws Exception {
        Program.start();
        RichText rich = new RichText(width, height, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The text is always written as windows-1251 bytes, while the encoding passed in says how
        // RichText should read them.
        rich.loadText(Program.resource("rich.txt", text.getBytes("windows-1251")), encoding, forceBreaks);
        rich.relayout();
        return rich;
    }

    static String tokens(CharStringTable table) {
        String result = "";
        for(int i = 0; i < table.size(); i++) result += "|" + table.getString(i);
        return result;
    }

    @Test
    public void loadTextSplitsTagsAndSwitchesEncoding() throws Exception {
        String book = "a<b>c x<q>y\n<encoding=\"cp1251\">\nДа\n";
        // The <b> tag becomes its own token, but "x<q>y" stays one token. With forced breaks each
        // source line ends in <br>, and the encoding line gives no token and no break. "Да" still
        // reads in Cyrillic because that line switches to cp1251.
        assertEquals("|a|<b>|c|x<q>y|<br>|Да|<br>", tokens(load(book, "ansi", true, 100, 100).tokens));
        assertEquals("|a|<b>|c|x<q>y|Да", tokens(load(book, "ansi", false, 100, 100).tokens));
    }

    @Test
    public void wrapLinesBreaksCutsAndPagingStaysInRange() throws Exception {
        String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        String book = "<l>один два три\n" + word + "\n";
        for(int i = 0; i < 20; i++) book += "слово число\n";
        RichText text = load(book, "cp1251", true, 60, 40);
        TripleList metrics = text.metrics;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        String pieces = "";
        for(int line = 0; line + 1 < metrics.size(); line++) {
            // The last token of each line is left out, so a <br> may only end a line, never sit
            // inside one.
            int end = metrics.getThird(line + 1) - 1;
            for(int k = metrics.getThird(line); k < end; k++) {
                assertFalse("<br>".equals(text.wrappedTokens.getString(k)));
            }
        }
        for(int k = 0; k < text.wrappedTokens.size(); k++) {
            String piece = text.wrappedTokens.getString(k);
            if(piece.startsWith("x")) {
                assertTrue(font.stringWidth(piece) <= 60);
                pieces += "|" + piece;
            }
        }
        // The 40-letter word is cut into more than one piece, and each piece fits the 60-pixel
        // width. Joined back without separators the pieces give the word exactly, so these cuts
        // add no hyphen.
        assertTrue(pieces.lastIndexOf('|') > 0);
        assertEquals(word, pieces.replace("|", ""));

        text.goToEnd();
        int end = text.getPageIndex();
        int below = 0;
        for(int line = end; line < metrics.size(); line++) below += metrics.getFirst(line);
        // The last page start is the earliest line from which the rest of the book fits in 40
        // pixels. Starting one line earlier would overflow.
        assertTrue(below <= 40 && below + metrics.getFirst(end - 1) > 40);
        pageThrough(text, end);
        text.setScrollPercent(100);
        assertEquals(end, text.getPageIndex());
        text.setScrollPercent(-1);
        assertEquals(0, text.getPageIndex());
        // Percentages outside 0 to 100 and starts past the end are held to the first line and the
        // last page start.
        text.setPageStart(end + 5);
        assertEquals(end, text.getPageIndex());

        // an image taller than the view, first and last: the end is the last line
        RichText tall = load("<img=\"/c.png\"> раз два три\n<img=\"/c.png\">\n", "cp1251", false, 60, 40);
        tall.goToEnd();
        assertEquals(tall.getLineCount() - 1, tall.getPageIndex());
        pageThrough(tall, tall.getLineCount() - 1);
    }

    static void pageThrough(RichText text, int end) {
        // From every start, pageDown must not pass the last page start, and pageUp must land at or
        // before the start the loop set.
        for(int start = 0; start <= end; start++) {
            text.setPageStart(start);
            text.pageDown();
            assertTrue(text.getPageIndex() >= start && text.getPageIndex() <= end);
            text.pageUp();
            assertTrue(text.getPageIndex() >= 0 && text.getPageIndex() <= start);
        }
    }

    @Test
    public void findTextMatchesWordsAcrossTokens() throws Exception {
        RichText text = load("раз два три четыре\n", "cp1251", false, 100, 100);
        assertEquals(2, text.findText("ТРИ", 0));
        // findText returns the index of the token where the match begins, ignoring case. Starting
        // at token 3 skips "три" at token 2.
        assertEquals(-1, text.findText("три", 3));
        assertEquals(0, text.findText("аз Два", 0));
        assertEquals(0, text.findText("аз два три чет", 0));
        // The words must follow each other and the text must not run past the end, so "раз три"
        // and "ре пять" fail. A query of only spaces also gives -1.
        assertEquals(-1, text.findText("раз три", 0));
        assertEquals(-1, text.findText("ре пять", 0));
        assertEquals(-1, text.findText("   ", 0));
        // a match on the last line maps to that line
        assertEquals(0, load("раз два\n", "cp1251", false, 100, 100).mapToLine("два", 1));
    }
}
