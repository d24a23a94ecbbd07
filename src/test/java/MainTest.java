/*
 * Starts the shared MIDlet through Program and works it by key codes and commands as a user would:
 * the first page of the sample book, the help and about pages, search, paging keys, auto-scroll
 * and statistics. Each test moves the book back to the top or resets what it changed, because
 * later tests reuse the same canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;

/** The jobs of the MIDlet `main`, started as the host starts it. */
public class MainTest {

    @Test
    public void startShowsTheBook() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        assertEquals("/book.txt", canvas.fileName);
        assertTrue(canvas.reader.getLineCount() > 10);
        // cp1251 after the encoding line: the title reads in Cyrillic
        assertEquals("Вечер", canvas.reader.tokens.getString(3));
        // long words are split with a hyphen while wrapping
        boolean hyphenated = false;
        for(int i = 0; i < canvas.reader.wrappedTokens.size(); i++) {
            hyphenated |= canvas.reader.wrappedTokens.getString(i).matches("[а-яё]+-");
        }
        assertTrue(hyphenated);

        // The book is painted into an offscreen image, and pixels of exactly the text and
        // background colours are counted. More than 500 text pixels and over half background show
        // that text was drawn on the right colours.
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
        // Key code -7 on the canvas brings up the menu.
        canvas.keyPressed(-7);
        assertTrue(Program.shows(app, app.menu));

        select(app, 6);
        assertEquals(6, canvas.state);
        assertTrue(Program.shows(app, canvas));
        // A move key on the help page leaves the canvas in state 6; only key 5 leaves it.
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(6, canvas.state);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, canvas.state);
        assertTrue(Program.shows(app, app.menu));

        select(app, 7);
        assertEquals(7, canvas.state);
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Key 5 moves the about screens from state 7 to 8, and a second press returns to the menu.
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
        // Key 1 returns to the first page, so the successful search must move the page past 0.
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertTrue(Program.shows(app, app.findBox));
        app.findBox.setString("Журавли");
        app.commandAction(app.ok, app.findBox);
        assertTrue(canvas.reader.getPageIndex() > 0);
        assertTrue(Program.shows(app, canvas));

        canvas.keyPressed(Canvas.KEY_STAR);
        assertTrue(Program.shows(app, app.findBox));
        app.findBox.setString("xyz");
        app.commandAction(app.ok, app.findBox);
        assertEquals("Could not find 'xyz'.", app.alert.getString());
        // the Find box is hidden, so its text input no longer keeps the keys from the canvas
        assertTrue(Program.shows(app, app.alert));
        // The wait is at most 50 steps of 20 ms for the device's text input to switch off after
        // the Find box is hidden.
        InputMethod input = DeviceFactory.getDevice().getInputMethod();
        for(int i = 0; i < 50 && input.getInputMode() != InputMethod.INPUT_NONE; i++) {
            Thread.sleep(20);
        }
        assertEquals(InputMethod.INPUT_NONE, input.getInputMode());
        // Key 0 looks again for the last text that matched. There is no further "Журавли" after
        // the match, so the alert names it rather than "xyz".
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals("Could not find 'Журавли'.", app.alert.getString());
    }

    @Test
    public void keysMoveThroughTheBook() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        RichText reader = canvas.reader;
        // Key 7 goes to the last page, 1 back to the first, and up and down move one line.
        canvas.keyPressed(Canvas.KEY_NUM7);
        int end = reader.getPageIndex();
        assertTrue(end > 1);
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertEquals(0, reader.getPageIndex());
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, reader.getPageIndex());
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, reader.getPageIndex());
        canvas.keyPressed(Canvas.KEY_NUM9);
        assertEquals(end, reader.getPageIndex());
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(0, reader.getPageIndex());

        // at 90 degrees the text's down is the screen's left
        canvas.setOrientation(Sprite.TRANS_ROT90);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, reader.getPageIndex());
        // Orientation and page are put back because later tests share this canvas.
        canvas.setOrientation(Sprite.TRANS_NONE);
        canvas.keyPressed(Canvas.KEY_NUM1);
    }

    @Test
    public void leftSoftKeyScrollsToTheEndOrStops() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        canvas.keyPressed(Canvas.KEY_NUM1);
        // Step by lines, with a 200 ms scroll delay and a 10 ms frame delay, so the run to the end
        // is short.
        canvas.startAutoPlay(false, false, true, 1, 200, 10);
        canvas.keyPressed(-6);
        assertEquals("Stop", app.menu.getString(0));
        canvas.keyPressed(-6);
        assertEquals("Play", app.menu.getString(0));
        // After the second press stops the run, a second of waiting must leave the page at 0.
        Thread.sleep(1000);
        assertEquals(0, canvas.reader.getPageIndex());

        canvas.keyPressed(-6);
        // The third press starts the run again. The loop waits up to 200 steps of 20 ms for it to
        // end by itself at the bottom of the book, which also sets the label back to "Play".
        for(int i = 0; i < 200 && canvas.autoPlaying; i++) {
            Thread.sleep(20);
        }
        assertEquals("Play", app.menu.getString(0));
        assertFalse(canvas.reader.canScroll(true));
        // The step is set back to pixels with slower delays, and the book back to the top, for
        // later tests.
        canvas.startAutoPlay(false, false, true, 0, 1000, 500);
        canvas.keyPressed(Canvas.KEY_NUM1);
    }

    @Test
    public void poundShowsStatistics() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        // The pound key opens the statistics screen (state 2), which must paint without error
        // before key 5 returns to the book.
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(2, canvas.state);
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, canvas.state);
    }

    static void select(main app, int item) {
        // An implicit List reports a choice as SELECT_COMMAND. That command is not Back, so
        // commandAction takes it to the menu branch.
        app.menu.setSelectedIndex(item, true);
        app.commandAction(List.SELECT_COMMAND, app.menu);
    }
}
