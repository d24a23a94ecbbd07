/*
 * Replaces the shared MIDlet's book with a generated book of 150 chapters, each with tags and long
 * words. It then checks that Find lands on the line of a match, that key 0 keeps moving forward
 * through the matches, and that Go to 50 reaches the middle line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Search and Go to through `main` in a long book with tags and hyphenated words. */
public class LongBookTest {

    static main app;

    @BeforeClass
    public static void openLongBook() throws Exception {
        // The text starts with a byte-order mark and is written as UTF-16LE for the "unicode"
        // encoding. Only chapter 140 says "кот", so the search for it has a single answer deep in
        // the book.
        StringBuffer book = new StringBuffer("\uFEFFленивый\n");
        for(int i = 1; i <= 150; i++) {
            book.append("<bl><b>Глава ").append(i).append("</b> <i>достопримечательности</i> ")
                .append(i == 140 ? "ленивый кот" : "ленивый пёс")
                .append(" электроэнергетика высокопроизводительный <u>город</u> стоит.\n");
        }
        app = Program.start();
        app.canvas.setEncoding("unicode");
        app.canvas.setFileName(Program.resource("long.txt", book.toString().getBytes("UTF-16LE")));
        Program.waitForBook(app.canvas);
    }

    /**
     * Every test class shares one MIDlet, so the sample book and its starting encoding are put
     * back for the tests that follow.
     */
    @AfterClass
    public static void reopenSampleBook() throws Exception {
        app.canvas.setEncoding("ansi");
        app.canvas.setFileName("/book.txt");
        Program.waitForBook(app.canvas);
    }

    @Test
    public void searchLeavesThePageOnTheLineOfTheMatch() {
        app.findBox.setString("Кот");
        app.commandAction(app.ok, app.findBox);

        RichText reader = app.canvas.reader;
        int line = reader.getPageIndex();
        String text = "";
        // The third metric of a line is the index of its first wrapped token, so the range from
        // this line's value to the next line's collects the words shown on that line.
        for(int k = reader.metrics.getThird(line); k < reader.metrics.getThird(line + 1); k++) {
            text += reader.wrappedTokens.getString(k) + " ";
        }
        assertTrue(text, text.indexOf("кот") >= 0);

        // the first match is the first word; 0 then moves on through every chapter
        app.findBox.setString("ленивый");
        app.commandAction(app.ok, app.findBox);
        reader.goToEnd();
        int end = reader.getPageIndex();
        reader.rewind();
        for(int chapter = 1; chapter < 150; chapter++) {
            int page = reader.getPageIndex();
            app.canvas.keyPressed(Canvas.KEY_NUM0);
            assertTrue(chapter + ": " + page, reader.getPageIndex() > page || page == end);
        }
    }

    @Test
    public void goToHalfShowsTheMiddle() {
        RichText reader = app.canvas.reader;
        reader.rewind();
        MainTest.select(app, 2);
        app.goToBox.setString("50");
        app.commandAction(app.ok, app.goToBox);
        assertEquals(reader.getLineCount() / 2, reader.getPageIndex());
    }
}
