import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The jobs of the MIDlet `main`, started as the host starts it. */
public class MainTest {

    @Test
    public void startShowsTheBook() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        assertEquals("/book.txt", canvas.fileName);
        assertTrue(canvas.reader.getLineCount() > 10);
        // cp1251 after the encoding line: the title reads in Cyrillic
        assertEquals("Вечер", canvas.reader.lines.getString(3));

        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        screen.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int text = 0, background = 0;
        for(int i = 0; i < pixels.length; i++) {
            if((pixels[i] & 0xFFFFFF) == canvas.foregroundColor) text++;
            if((pixels[i] & 0xFFFFFF) == canvas.backgroundColor) background++;
        }
        assertTrue(text > 500);
        assertTrue(background > pixels.length / 2);
    }

    @Test
    public void menuReachesHelpAndAbout() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        canvas.keyPressed(-7);
        assertTrue(Program.shows(app, app.menu));

        select(app, 6);
        assertEquals(6, canvas.state);
        assertTrue(Program.shows(app, canvas));
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, canvas.state);
        assertTrue(Program.shows(app, app.menu));

        select(app, 7);
        assertEquals(7, canvas.state);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(8, canvas.state);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Program.shows(app, app.menu));
        app.commandAction(app.back, app.menu);
        assertTrue(Program.shows(app, canvas));
    }

    @Test
    public void searchMovesThePageOrFillsTheAlert() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertTrue(Program.shows(app, app.findBox));
        app.findBox.setString("Журавли");
        app.commandAction(app.ok, app.findBox);
        assertTrue(canvas.reader.getPageIndex() > 0);
        assertTrue(Program.shows(app, canvas));

        app.findBox.setString("xyz");
        app.commandAction(app.ok, app.findBox);
        assertEquals("Could not find 'xyz'.", app.alert.getString());
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals("Could not find 'Журавли'.", app.alert.getString());
    }

    static void select(main app, int item) {
        app.menu.setSelectedIndex(item, true);
        app.commandAction(List.SELECT_COMMAND, app.menu);
    }
}
