import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Test;

/** Search through `main` in a long book with tags and hyphenated words. */
public class SearchTest {

    @Test
    public void searchLeavesThePageOnTheLineOfTheMatch() throws Exception {
        StringBuffer book = new StringBuffer("\uFEFF");
        for(int i = 1; i <= 150; i++) {
            book.append("<bl><b>Глава ").append(i).append("</b> <i>достопримечательности</i> ")
                .append(i == 140 ? "ленивый кот" : "ленивый пёс")
                .append(" электроэнергетика высокопроизводительный <u>город</u> стоит.\n");
        }
        FileOutputStream out = new FileOutputStream("target/test-classes/long.txt");
        out.write(book.toString().getBytes("UTF-16LE"));
        out.close();

        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        try {
            canvas.setEncoding("unicode");
            canvas.setFileName("/long.txt");
            Program.waitForBook(canvas);
            app.findBox.setString("Кот");
            app.commandAction(app.ok, app.findBox);

            RichText reader = canvas.reader;
            int line = reader.getPageIndex();
            String text = "";
            for(int k = reader.metrics.getThird(line); k < reader.metrics.getThird(line + 1); k++) {
                text += reader.wrappedLines.getString(k) + " ";
            }
            assertTrue(text, text.indexOf("кот") >= 0);
        } finally {
            canvas.setEncoding("ansi");
            canvas.setFileName("/book.txt");
            Program.waitForBook(canvas);
        }
    }
}
