/*
 * Drives a ColorPicker by key codes. One key chooses which byte of the colour changes, and right
 * and left step that byte by 0x20, held between 0x00 and 0xFF.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ColorPickerTest {

    static void press(ColorPicker picker, int action, int times) {
        for(int i = 0; i < times; i++) picker.keyPressed(picker.getKeyCode(action));
    }

    @Test
    public void keysPickAByteAndStepItWithinRange() throws Exception {
        Program.start();
        ColorPicker picker = new ColorPicker();
        picker.setColor(0x102030);
        press(picker, Canvas.UP, 1);
        press(picker, Canvas.RIGHT, 1);
        assertEquals(0x102050, picker.getColor());
        // 0x50 minus three steps of 0x20 would go below zero, so the byte stops at 0x00. Eight
        // steps up from 0x10 likewise stop at 0xFF.
        press(picker, Canvas.LEFT, 3);
        assertEquals(0x102000, picker.getColor());
        press(picker, Canvas.DOWN, 3);
        press(picker, Canvas.RIGHT, 8);
        assertEquals(0xFF2000, picker.getColor());
        press(picker, Canvas.UP, 1);
        press(picker, Canvas.LEFT, 1);
        assertEquals(0xFF0000, picker.getColor());
    }
}
