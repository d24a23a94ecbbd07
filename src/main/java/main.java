/*
 * Runs the book reader. The first start builds the menu, the Find and Go to boxes and the colour
 * picker, shows a ReaderCanvas and names the sample book. A later start only shows the current
 * screen again. Every screen reports to commandAction, which acts on the screen the command came
 * from. Menu items switch screens or set the canvas state, the text boxes search or jump, and the
 * picker and the options form write their values into the canvas before the book is shown again.
 * The options form is built fresh from the canvas each time it opens, and applyOptions reads it
 * back.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the sample book on a ReaderCanvas and serves the menu behind the right soft
 * key, with auto-scroll, search, go to, options, colours, help, about and exit.
 */
public final class main extends MIDlet implements CommandListener {

    /**
     * Set once by the first startApp. Every screen change in this class goes through it.
     */
    public Display display;
    /**
     * Built once and reused for every failed search; only its text changes.
     */
    public Alert alert;

    /**
     * Null until the first startApp, so a non-null canvas tells startApp it is resuming.
     */
    ReaderCanvas canvas;
    List menu;
    TextBox findBox;
    TextBox goToBox;
    ColorPicker picker;
    /**
     * Set when menu item 4 or 5 opens the picker, and read when the picker's OK arrives, to choose
     * which canvas colour gets the pick.
     */
    boolean pickingBackground;

    /**
     * These are replaced each time showOptions runs, so applyOptions can only run after
     * showOptions has built them.
     */
    Form options;
    TextField fileField, timeZoneField, scrollDelayField, frameDelayField, stepField;
    ChoiceGroup encodingChoice, lineChoice, orientationChoice, scrollbarChoice, barStyleChoice,
            faceChoice, styleChoice, sizeChoice, vibrateChoice, directionChoice, actionChoice;
    Gauge lightGauge;

    /**
     * Entry i of each array is the value for item i of the matching ChoiceGroup in showOptions, so
     * the order here must follow the order of the labels there.
     */
    static final String[] ENCODINGS = { "unicode", "ansi", "utf-8", "cp1251" };
    static final int[] ORIENTATIONS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    static final int[] FACES = { Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };
    static final int[] STYLES = { Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED };
    static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    /**
     * One pair of commands is shared by every screen, and commandAction tells them apart by
     * identity.
     */
    final Command ok = new Command("OK", Command.OK, 1);
    final Command back = new Command("Back", Command.BACK, 1);

    protected final void startApp() {
        // startApp runs again after a pause; rebuilding the screens then would discard the open
        // book.
        if(canvas != null) {
            display.setCurrent(display.getCurrent());
            return;
        }
        display = Display.getDisplay(this);
        alert = new Alert("Find");
        // The switch in commandAction uses these positions, and updatePlayCommand rewrites item 0,
        // so adding or moving an item means changing both.
        menu = new List("Menu", List.IMPLICIT,
                new String[] { "Play", "Find", "Go to", "Options", "Background", "Text colour",
                "Help", "About", "Exit" }, null);
        menu.addCommand(back);
        menu.setCommandListener(this);
        findBox = new TextBox("Find", "", 64, TextField.ANY);
        addCommands(findBox);
        // The box takes at most three digits, and the number is used as a percentage of the book.
        goToBox = new TextBox("Go to %", "", 3, TextField.NUMERIC);
        addCommands(goToBox);
        picker = new ColorPicker();
        addCommands(picker);
        // Setting the file name starts the load, as applyOptions also relies on, so the canvas is
        // made current first and is on screen while the book loads.
        canvas = new ReaderCanvas(this);
        display.setCurrent(canvas);
        canvas.setFileName("/book.txt");
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void showMenu() {
        display.setCurrent(menu);
    }

    /**
     * 0 means auto-scroll runs, so the first item offers to stop it; 1 means it stopped.
     */
    public final void updatePlayCommand(int mode) {
        // The label is the only record in this class of whether auto-scroll runs, so case 0 of the
        // menu reads the label back to decide.
        menu.set(0, mode == 0 ? "Stop" : "Play", null);
    }

    public final void handleStarKey() {
        display.setCurrent(findBox);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back is checked before the screen, so Back on any screen never reaches the OK handling
        // below it. Any other command, including the implicit list's select, is handled by screen.
        if(c == back) {
            // Back from the menu or the search returns to the book, from other screens to the menu.
            display.setCurrent(d == menu || d == findBox ? (Displayable) canvas : menu);
        } else if(d == options) {
            applyOptions();
        } else if(d == picker) {
            if(pickingBackground) {
                canvas.backgroundColor = picker.getColor();
            } else {
                canvas.foregroundColor = picker.getColor();
            }
            display.setCurrent(canvas);
        } else if(d == goToBox) {
            // An empty box gives 0, which jumps to the start of the book.
            canvas.reader.setScrollPercent(number(goToBox.getString(), 0));
            display.setCurrent(canvas);
        } else if(d == findBox) {
            String text = findBox.getString();
            // findFirstMatch returns true when it found the text, and the canvas has moved to it
            // by then.
            if(canvas.findFirstMatch(text)) {
                display.setCurrent(canvas);
            } else {
                alert.setString(new StringBuffer().append("Could not find '").append(text).
                        append("'.").toString());
                // the Find box is hidden first, or its text input keeps the keys from the canvas
                display.setCurrent(canvas);
                display.setCurrent(alert);
            }
        } else if(d == menu) {
            switch(menu.getSelectedIndex()) {
            case 0: /* play or stop */
                boolean play = menu.getString(0).equals("Play");
                // The canvas's own direction, step kind and delays are passed back unchanged, so
                // only the playing flag changes. For example, "Play" passes true and relabels the
                // item "Stop".
                canvas.startAutoPlay(true, play, canvas.forward, canvas.autoAction,
                        canvas.scrollDelay, canvas.frameDelay);
                updatePlayCommand(play ? 0 : 1);
                display.setCurrent(canvas);
                break;
            case 1: /* find */
                handleStarKey();
                break;
            case 2: /* go to */
                display.setCurrent(goToBox);
                break;
            case 3: /* options */
                showOptions();
                break;
            case 4: /* background */
            case 5: /* text colour */
                // Items 4 and 5 share one path, and the index alone decides which colour the
                // picker edits.
                pickingBackground = menu.getSelectedIndex() == 4;
                picker.setColor(pickingBackground ? canvas.backgroundColor : canvas.foregroundColor);
                display.setCurrent(picker);
                break;
            case 6: /* help */
                // The canvas draws the help page for state 6; MainTest shows that key 5 then
                // returns it to state 1.
                canvas.state = 6;
                display.setCurrent(canvas);
                break;
            case 7: /* credits, then about */
                canvas.state = 7;
                display.setCurrent(canvas);
                break;
            case 8: /* exit */
                // destroyApp is empty here, so notifyDestroyed alone ends the program.
                destroyApp(true);
                notifyDestroyed();
                break;
            }
        }
    }

    /**
     * Builds the options form from the canvas's current values.
     */
    private void showOptions() {
        // The form is rebuilt every time rather than kept. The order of the choice and field calls
        // below is the order the items appear on screen.
        options = new Form("Options");
        fileField = field("File", canvas.fileName, TextField.ANY);
        encodingChoice = choice("Encoding", Choice.EXCLUSIVE, ENCODINGS);
        // If canvas.encoding is not one of ENCODINGS, no item is set here, and the group keeps its
        // default selection.
        for(int i = 0; i < ENCODINGS.length; i++) {
            if(ENCODINGS[i].equals(canvas.encoding)) encodingChoice.setSelectedIndex(i, true);
        }
        lineChoice = choice("Line breaks", Choice.MULTIPLE,
                new String[] { "Each source line a paragraph" });
        lineChoice.setSelectedIndex(0, canvas.wordWrap);
        orientationChoice = choice("Orientation", Choice.EXCLUSIVE,
                new String[] { "0", "90", "180", "270" });
        select(orientationChoice, ORIENTATIONS, canvas.orientation);
        scrollbarChoice = choice("Scrollbar", Choice.EXCLUSIVE, new String[] { "off", "auto", "on" });
        // scrollState, scrollbarStyle and autoAction are used directly as item indexes, so each
        // must be 0 to 2.
        scrollbarChoice.setSelectedIndex(canvas.scrollState, true);
        barStyleChoice = choice("Scrollbar style", Choice.EXCLUSIVE,
                new String[] { "position", "grip", "text" });
        barStyleChoice.setSelectedIndex(canvas.scrollbarStyle, true);
        faceChoice = choice("Font face", Choice.EXCLUSIVE,
                new String[] { "system", "monospace", "proportional" });
        select(faceChoice, FACES, canvas.fontFace);
        styleChoice = choice("Font style", Choice.MULTIPLE,
                new String[] { "bold", "italic", "underlined" });
        for(int i = 0; i < STYLES.length; i++) {
            // Each style bit ticks its own box. For example, fontStyle BOLD|ITALIC ticks "bold"
            // and "italic" and leaves "underlined" clear.
            styleChoice.setSelectedIndex(i, (canvas.fontStyle & STYLES[i]) != 0);
        }
        sizeChoice = choice("Font size", Choice.EXCLUSIVE, new String[] { "small", "medium", "large" });
        select(sizeChoice, SIZES, canvas.fontSize);
        vibrateChoice = choice("Vibrate", Choice.MULTIPLE, new String[] { "when loaded" });
        vibrateChoice.setSelectedIndex(0, canvas.vibrate);
        timeZoneField = field("Time-zone offset, hours", "" + canvas.timeZoneOffset, TextField.NUMERIC);
        directionChoice = choice("Auto-scroll", Choice.EXCLUSIVE, new String[] { "forward", "back" });
        directionChoice.setSelectedIndex(canvas.forward ? 0 : 1, true);
        actionChoice = choice("Auto-scroll step", Choice.EXCLUSIVE,
                new String[] { "pixels", "lines", "pages" });
        actionChoice.setSelectedIndex(canvas.autoAction, true);
        scrollDelayField = field("Scroll delay, ms", "" + canvas.scrollDelay, TextField.NUMERIC);
        frameDelayField = field("Frame delay, ms", "" + canvas.frameDelay, TextField.NUMERIC);
        stepField = field("Pixels per step", "" + canvas.stepCount, TextField.NUMERIC);
        lightGauge = new Gauge("Backlight", true, 100, canvas.lightLevel);
        options.append(lightGauge);
        // OK sends the form to applyOptions, and Back goes to the menu without applying anything.
        addCommands(options);
        display.setCurrent(options);
    }

    /**
     * Hands the options to the canvas. When one needs the text loaded or laid out again, the
     * reading place is kept.
     */
    private void applyOptions() {
        // Each setter returns true when the text has to be loaded or laid out again. Using |=
        // rather than || makes every setter run even after an earlier one has asked for a reload.
        boolean reload = canvas.setEncoding(ENCODINGS[encodingChoice.getSelectedIndex()]);
        reload |= canvas.setWordWrap(lineChoice.isSelected(0));
        reload |= canvas.setOrientation(ORIENTATIONS[orientationChoice.getSelectedIndex()]);
        reload |= canvas.setScrollbar(scrollbarChoice.getSelectedIndex(),
                barStyleChoice.getSelectedIndex());
        // The style starts as STYLE_PLAIN and collects one bit per ticked box. For example,
        // ticking bold and underlined gives STYLE_BOLD|STYLE_UNDERLINED.
        int style = Font.STYLE_PLAIN;
        for(int i = 0; i < STYLES.length; i++) {
            if(styleChoice.isSelected(i)) style |= STYLES[i];
        }
        reload |= canvas.setFontSpec(FACES[faceChoice.getSelectedIndex()], style,
                SIZES[sizeChoice.getSelectedIndex()]);
        canvas.setVibrate(vibrateChoice.isSelected(0));
        canvas.setTimeZoneOffset(number(timeZoneField.getString(), canvas.timeZoneOffset));
        // This passes false as the play flag and hands over the new direction, step kind (0
        // pixels, 1 lines, 2 pages) and delays. An unreadable delay keeps the current one.
        canvas.startAutoPlay(false, false, directionChoice.getSelectedIndex() == 0,
                actionChoice.getSelectedIndex(), number(scrollDelayField.getString(), canvas.scrollDelay),
                number(frameDelayField.getString(), canvas.frameDelay));
        canvas.stepCount = number(stepField.getString(), canvas.stepCount);
        canvas.lightLevel = lightGauge.getValue();

        // A new file name loads that file, and this takes the place of any reload. The same file
        // is reloaded only when a setter asked for it.
        if(!fileField.getString().equals(canvas.fileName)) {
            canvas.setFileName(fileField.getString());
        } else if(reload) {
            // The jump is stored before loading starts, so the reloaded text opens at the same
            // place. OptionsTest shows position 3 kept across a font and orientation change.
            canvas.setPendingJump(canvas.getPosition());
            canvas.startLoading();
        }
        display.setCurrent(canvas);
    }

    private ChoiceGroup choice(String label, int type, String[] items) {
        ChoiceGroup group = new ChoiceGroup(label, type, items, null);
        options.append(group);
        return group;
    }

    private TextField field(String label, String text, int constraints) {
        TextField field = new TextField(label, text, 128, constraints);
        options.append(field);
        return field;
    }

    /**
     * Selects the item whose value equals the given one. If none matches, no item is set.
     */
    private static void select(ChoiceGroup group, int[] values, int value) {
        for(int i = 0; i < values.length; i++) {
            if(values[i] == value) group.setSelectedIndex(i, true);
        }
    }

    /**
     * An empty or unreadable number keeps the value it had.
     */
    private static int number(String text, int value) {
        // parseInt throws NumberFormatException on an empty string, a lone sign or a number beyond
        // int. For example, number("", 7) gives 7 and number("12", 7) gives 12.
        try {
            return Integer.parseInt(text);
        } catch(NumberFormatException e) {
            return value;
        }
    }

    /**
     * Gives the screen OK and Back and sends both to commandAction.
     */
    private void addCommands(Displayable screen) {
        screen.addCommand(ok);
        screen.addCommand(back);
        screen.setCommandListener(this);
    }
}
