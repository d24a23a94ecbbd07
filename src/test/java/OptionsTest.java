/*
 * Works the options form, the colour picker and their commands through the shared MIDlet. It
 * checks that font, orientation and encoding changes reload or relay the book while keeping the
 * reading place, and that a colour pick reaches the canvas only on OK. Each test puts back the
 * settings it changed, because the MIDlet is shared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** Options, colours and their screens, through `main` as the host starts it. */
public class OptionsTest {

    @Test
    public void fontAndOrientationLayTheBookOutAgainInPlace() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        // The book starts three lines in, so the assertion below shows the position surviving the
        // new layout.
        canvas.reader.setPageStart(3);
        int lines = canvas.reader.getLineCount();

        MainTest.select(app, 3);
        assertTrue(Program.shows(app, app.options));
        app.sizeChoice.setSelectedIndex(2, true);
        app.orientationChoice.setSelectedIndex(1, true);
        // auto mode turns the bar on, and later layouts leave room for it
        app.scrollbarChoice.setSelectedIndex(1, true);
        app.commandAction(app.ok, app.options);
        // State 0 right after OK shows the book is being laid out again. The waitForBook call then
        // waits for state 1.
        assertEquals(0, canvas.state);
        Program.waitForBook(canvas);
        assertEquals(Font.SIZE_LARGE, canvas.reader.baseFont.getSize());
        assertEquals(Sprite.TRANS_ROT90, canvas.orientation);
        assertNotEquals(lines, canvas.reader.getLineCount());
        // The larger font and the rotation change the line count, yet getPosition still gives 3.
        assertEquals(3, canvas.getPosition());
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());

        MainTest.select(app, 3);
        app.sizeChoice.setSelectedIndex(0, true);
        app.orientationChoice.setSelectedIndex(0, true);
        app.commandAction(app.ok, app.options);
        Program.waitForBook(canvas);
        // With small type and no rotation the line count returns to the first one, so the layout
        // depends only on the options.
        assertEquals(lines, canvas.reader.getLineCount());
    }

    @Test
    public void encodingReloadsTheBook() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        RichText before = canvas.reader;

        MainTest.select(app, 3);
        // Item 0 is "unicode", which reads the cp1251 bytes of the sample book wrongly, so the
        // Cyrillic title is not found.
        app.encodingChoice.setSelectedIndex(0, true);
        app.commandAction(app.ok, app.options);
        Program.waitForBook(canvas);
        assertNotSame(before, canvas.reader);
        assertEquals(-1, canvas.reader.tokens.indexOf("Вечер".toCharArray()));

        MainTest.select(app, 3);
        app.encodingChoice.setSelectedIndex(1, true);
        app.commandAction(app.ok, app.options);
        Program.waitForBook(canvas);
        // Item 1 is "ansi", and the book's own encoding line switches to cp1251, so the title
        // reads again.
        assertEquals("Вечер", canvas.reader.tokens.getString(3));
    }

    @Test
    public void colourPickerGivesTheCanvasItsColour() throws Exception {
        main app = Program.start();
        ReaderCanvas canvas = app.canvas;
        ColorPicker picker = app.picker;
        int background = canvas.backgroundColor;

        MainTest.select(app, 4);
        assertTrue(Program.shows(app, picker));
        // The picker changes its colour, but Back returns to the menu without writing it to the
        // canvas.
        picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
        app.commandAction(app.back, picker);
        assertEquals(background, canvas.backgroundColor);
        assertTrue(Program.shows(app, app.menu));

        MainTest.select(app, 5);
        assertEquals(canvas.foregroundColor, picker.getColor());
        picker.keyPressed(picker.getKeyCode(Canvas.UP));
        picker.keyPressed(picker.getKeyCode(Canvas.UP));
        picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
        app.commandAction(app.ok, picker);
        // One step of 0x20 on the middle byte gives 0x002000 when the text colour starts at 0, and
        // the last line leaves it at 0 for the tests that follow.
        assertEquals(0x002000, canvas.foregroundColor);
        assertEquals(background, canvas.backgroundColor);
        canvas.foregroundColor = 0;
    }
}
