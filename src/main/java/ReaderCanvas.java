/*
 * Displays a text file full screen, with a worker thread that loads and lays the text out into a
 * RichText while a timer repaints a progress screen. Once loaded, paint draws the text with one of
 * three scrollbars, and for rotated orientations it paints into an off-screen buffer that
 * drawRegion then rotates onto the canvas. Setters record new settings and set loadStage to 0
 * (read the file again) or 1 (lay out again), and they clear loaded when a reload is needed;
 * setFileName also starts loading itself. keyPressed dispatches on state, and in the reading state
 * it maps keys to paging, search, stats and auto-play. The same worker can run autoScroll, which
 * steps the text every frameDelay until autoPlaying is cleared or the text cannot scroll further,
 * while paint and the key handlers read fields that the worker and the timer write.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen text viewer driven by the state field: 0 loading, 1 reading, 2 stats, 3 waits for
 * the right soft key, 6 help, 7 credits, 8 about. Loading and auto-scrolling run on the
 * worker thread, and paint reads the fields that thread writes.
 */
final class ReaderCanvas extends Canvas implements Runnable {

    /**
     * Set true only at the end of loadText. It decides whether setters may touch reader directly,
     * and it is the only way a key leaves the loading screen.
     */
    private boolean loaded = false;
    /**
     * 0 means the file must be read again, 1 means only a relayout is needed, and 2 means loading
     * is done. loadText, the progress timer and the loading label all branch on it.
     */
    private int loadStage = 0;
    /**
     * Progress from 0 to 100, drawn as the fill of the loading bar. The timer copies it from
     * reader.getLoadProgress, and loadText resets it or sets it to 100.
     */
    private int loadPercent = 0;

    /**
     * Null whenever no thread is running, because run clears it on exit. keyPressed and
     * startAutoPlay start a new thread only when it is null, and the field is read from the UI
     * thread while the worker writes it.
     */
    private volatile Thread worker = null;
    /**
     * Created for each load by startProgressTimer and cancelled near the end of loadText.
     */
    private Timer timer = null;

    /**
     * The laid-out document. During a full reload it is null between the reset and the
     * construction of the replacement.
     */
    public RichText reader;
    /**
     * Help text, laid out once in the constructor and scrolled only on the help screen.
     */
    private RichText help;

    public  int backgroundColor = 0x91D4FC;
    public  int foregroundColor = 0x000000;

    /**
     * Set to 0 by startLoading and to 1 by loadText when it finishes. keyPressed and paint both
     * switch on it.
     */
    public int state = 0;
    /**
     * Milliseconds spent drawing the last reading frame, shown on the stats screen.
     */
    private long frameTime;

    private main app;
    private Image logoImage = null;
    private Image splashImage = null;
    /**
     * Off-screen image used for every orientation other than TRANS_NONE. It is the screen size for
     * ROT180 and the screen size with width and height swapped for ROT90 and ROT270, which matches
     * the sw and sh that paint computes.
     */
    Image buffer = null;

    /**
     * Set by the constructor when the help text is taller than the screen, in which case the help
     * width is also reduced by the 7 pixels of drawTextScrollbar.
     */
    boolean helpNeedsScrollbar = false;

    String fileName = "";
    String encoding = "ansi";
    boolean wordWrap = true;
    int orientation = Sprite.TRANS_NONE;
    /**
     * The requested bar mode: 1 lets loadText decide from the text height, and 0 or 2 are copied
     * into scrollMode as they are.
     */
    int scrollState = 2;
    /**
     * The effective bar mode. A bar is painted only when this is 2, and loadText turns a requested
     * 1 into 2 or 0.
     */
    int scrollMode = 2;
    /**
     * Bar drawing: 0 is drawPositionBar (1 pixel wide), 1 is drawGripBar (3 pixels), and 2 is
     * drawTextScrollbar (7 pixels). The same widths are taken off the text area.
     */
    int scrollbarStyle = 2;
    /**
     * Records that the automatic overflow check has already been run for the current settings.
     * setScrollbar clears it so that the next loadText measures again.
     */
    boolean scrollChecked = false;

    boolean vibrate = true;
    /**
     * Hours added to the calendar hour in currentTimeText. Negative values wrap around.
     */
    int timeZoneOffset = 0;

    /**
     * Loop condition of autoScroll. Clearing it from the UI thread stops the loop after its
     * current sleep.
     */
    boolean autoPlaying = false;
    /**
     * Number of scrollDown or scrollUp calls made per frame when autoAction is 0.
     */
    public int stepCount = 1;
    int fontFace = Font.FACE_PROPORTIONAL;
    int fontStyle = Font.STYLE_PLAIN;
    int fontSize = Font.SIZE_SMALL;

    /**
     * Line to jump to once loading finishes. Only values above 0 are applied, and the field is
     * then reset to -1.
     */
    int pendingJump = -1;
    /**
     * Character position of the last match, or -1 when no search can be continued. findNextMatch
     * searches from one past this position.
     */
    int searchPos = -1;
    String searchText;

    /**
     * Passed to DeviceControl.setLights on every auto-scroll frame.
     */
    public  int lightLevel = 100;

    /**
     * Tells run what to do: 0 loads the text and then auto-scrolls if autoPlaying is set, and 1
     * only auto-scrolls.
     */
    int  playMode = 0;
    boolean forward = true;
    /**
     * Auto-scroll step: 0 is stepCount small scrolls, 1 is one line, and 2 is one page.
     */
    int  autoAction = 0;
    /**
     * scrollDelay is the wait before the first auto-scroll step, and frameDelay is the wait
     * between steps, both in milliseconds.
     */
    public int scrollDelay = 1000;
    public int frameDelay = 500;

    /**
     * Lays out the help text inside a 1-pixel margin on each side. If it overflows the screen
     * height, the help is narrowed by the 7-pixel text scrollbar and laid out again, so the bar
     * drawn in paint does not cover text.
     */
    public ReaderCanvas(main app) {
        this.setFullScreenMode(true);
        this.app = app;

        this.help = new RichText("/h.txt", this.getWidth() - 2, this.getHeight() - 2);
        if(this.help.getTotalHeight() > this.getHeight() - 2) {
            this.help.setWidth(this.getWidth() - 2 - 7);
            this.help.relayout();
            this.helpNeedsScrollbar = true;
        }
        try {
            // A failure here is swallowed, which leaves the image that failed, and any image after
            // it, null.
            this.splashImage = Image.createImage("/c.png");
            this.logoImage = Image.createImage("/e.png");
        } catch (Exception e) {
            // images are optional
        }
    }

    /**
     * Unlike the other setters, this one starts loading at once. It sets loadStage to 0 so the new
     * file is read, not just laid out again.
     */
    public final void setFileName(String fileName) {
        this.fileName = fileName;
        loadStage = 0;
        loaded = false;
        startLoading();
    }

    /**
     * Returns true only when the encoding differs, as compareTo returns 0 for equal strings. It
     * then forces a full reread at the next load but does not start one.
     */
    public final boolean setEncoding(String encoding) {
        if(this.encoding.compareTo(encoding) != 0) {
            this.encoding = encoding;
            loadStage = 0;
            loaded = false;
            return true;
        }
        return false;
    }

    /**
     * Follows the same pattern as setEncoding: a real change forces a full reread, and the caller
     * is told through the return value.
     */
    public final boolean setWordWrap(boolean wordWrap) {
        boolean res = false;

        if(this.wordWrap != wordWrap) {
            this.wordWrap = wordWrap;
            loadStage = 0;
            loaded = false;
            res = true;
        }
        return res;
    }

    /**
     * Returns true only when the text area's width and height swap, which requires a relayout
     * (loadStage 1). Moving between TRANS_NONE and ROT180, or between ROT90 and ROT270, keeps the
     * same dimensions. For example, on a 176x208 screen, going from TRANS_NONE to ROT90 creates a
     * 208x176 buffer, sets the reader to width 206 and height 174, and returns true. Going from
     * TRANS_NONE to ROT180 only creates a buffer and returns false.
     */
    public final boolean setOrientation(int orientation) {
        boolean res = false;

        if(loaded) {
            if(orientation != this.orientation) {
                switch(orientation) {
                case Sprite.TRANS_NONE:
                    buffer = null;
                    if(this.orientation != Sprite.TRANS_ROT180) {
                        // These widths include no scrollbar allowance. The stage-1 pass in
                        // loadText sets the width again with the bar deducted.
                        reader.setHeight(this.getHeight() - 2);
                        reader.setWidth(this.getWidth() - 2);
                        res = true;
                    }
                    break;
                case Sprite.TRANS_ROT180:
                    buffer = Image.createImage(this.getWidth(), this.getHeight());
                    if(this.orientation != Sprite.TRANS_NONE) {
                        reader.setHeight(this.getHeight() - 2);
                        reader.setWidth(this.getWidth() - 2);
                        res = true;
                    }
                    break;
                case Sprite.TRANS_ROT90:
                    if(this.orientation != Sprite.TRANS_ROT270) {
                        buffer = Image.createImage(this.getHeight(), this.getWidth());
                        reader.setHeight(this.getWidth() - 2);
                        reader.setWidth(this.getHeight() - 2);
                        res = true;
                    }
                    break;
                case Sprite.TRANS_ROT270:
                    if(this.orientation != Sprite.TRANS_ROT90) {
                        buffer = Image.createImage(this.getHeight(), this.getWidth());
                        reader.setHeight(this.getWidth() - 2);
                        reader.setWidth(this.getHeight() - 2);
                        res = true;
                    }
                    break;
                }
                this.orientation = orientation;
                if(res) loadStage = 1;
            }
        } else {
            if(orientation != this.orientation) {
                switch(orientation) {
                case Sprite.TRANS_NONE:
                    buffer = null;
                    break;
                case Sprite.TRANS_ROT180:
                    buffer = Image.createImage(this.getWidth(), this.getHeight());
                    if(this.orientation != Sprite.TRANS_NONE) {

                    }
                    break;
                case Sprite.TRANS_ROT90:
                    if(this.orientation != Sprite.TRANS_ROT270) {
                        buffer = Image.createImage(this.getHeight(), this.getWidth());
                    }
                    break;
                case Sprite.TRANS_ROT270:
                    if(this.orientation != Sprite.TRANS_ROT90) {
                        buffer = Image.createImage(this.getHeight(), this.getWidth());
                    }
                    break;
                }
                // Gives the collector a chance to free the buffer that was just replaced.
                System.gc();
                this.orientation = orientation;
            }
        }
        return res;
    }

    /**
     * Before loading, it records the mode and style and clears scrollChecked so that loadText
     * decides. After loading, it returns true when the layout width may change. For example, if
     * the automatic mode (1) had resolved scrollMode to 2 and the user now picks 2, only
     * scrollState changes and the result is false. Picking 0 instead changes scrollMode and
     * returns true. A new style with a nonzero mode also returns true, because the bar widths of
     * 1, 3 and 7 pixels differ.
     */
    public final boolean setScrollbar(int mode, int form) {
        boolean res = false;

        if(loaded) {
            if(scrollState != mode) {
                if(scrollState == 1 && scrollMode == mode) {
                    scrollState = mode;
                } else {
                    res = true;
                    scrollState = mode;
                    scrollMode = mode;
                    scrollChecked = false;
                }
            }
            if(scrollbarStyle != form && mode != 0) {
                res = true;
                scrollState = mode;
                scrollMode = mode;
                scrollChecked = false;
            }
            scrollbarStyle = form;
        } else {
            scrollbarStyle = form;
            scrollState = mode;
            scrollMode = mode;
            scrollChecked = false;
        }
        return res;
    }

    /**
     * Forces a full reread the next time loading starts.
     */
    public final void invalidate() {
        loadStage = 0;
        loaded = false;
    }

    public final void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Always stores the parameters. A thread is started in playMode 1 only when startThread and
     * play are both set and no worker is running. A worker that is still loading picks up
     * autoPlaying in run after loadText returns.
     */
    public final void startAutoPlay(boolean startThread, boolean play, boolean forward,
            int action, int scrollDelay, int frameDelay) {

        this.forward = forward;
        this.autoAction = action;
        this.scrollDelay = scrollDelay;
        this.frameDelay = frameDelay;
        this.autoPlaying = play;
        if (startThread) {
            if (autoPlaying && worker == null) {
                playMode = 1;
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    /**
     * After loading, a font that differs in face, style or size replaces reader.baseFont and
     * requests a relayout. The fields are always updated so that a later full reload builds its
     * RichText with them.
     */
    public final boolean setFontSpec(int face, int style, int size) {
        Font newFont;
        boolean res = false;

        if(loaded) {
            if(face != reader.baseFont.getFace() || style != reader.baseFont.getStyle() ||
               size != reader.baseFont.getSize()) {
                newFont  = Font.getFont(face, style, size);
                reader.baseFont = newFont;
                res = true;
                loadStage = 1;
            }
        }
        fontFace = face;
        fontStyle = style;
        fontSize = size;
        return res;
    }

    /**
     * State 0 shows the progress screen, and playMode 0 makes run load the text.
     */
    public final void startLoading() {
        state = 0;
        playMode = 0;
        // The timer is scheduled before the worker starts, as the worker cancels it when done.
        startProgressTimer();
        worker = new Thread(this);
        worker.start();
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The interrupt wakes a sleeping
     * autoScroll, which then sees autoPlaying as false and exits. The value 1 passed to
     * updatePlayCommand is the same one the other stop paths pass.
     */
    protected final void hideNotify() {
        if(autoPlaying) {
            autoPlaying = false;
            app.updatePlayCommand(1);
            if(worker != null) worker.interrupt();
        }
    }

    /**
     * Builds "HH:MM" with the offset applied. The double modulo keeps negative sums in 0 to 23:
     * hour 1 with offset -3 gives -2, and (-2 % 24 + 24) % 24 = 22, so the text at minute 5 is
     * "22:05".
     */
    private String currentTimeText() {
        StringBuffer sb = new StringBuffer(5);
        Calendar c = Calendar.getInstance();
        int min = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY) + timeZoneOffset;

        hours = (hours % 24 + 24) % 24;
        if(hours < 10) sb.append('0');
        sb.append(hours);
        sb.append(':');
        if (min < 10) sb.append('0');
        sb.append(min);
        return sb.toString();
    }

    /**
     * Draws a 7-pixel bar at the right edge, with 4-pixel arrow caps at the top and bottom, a
     * track between them, and a striped thumb. The thumb height is the track length (height - 12)
     * times the visible height (height - 2) divided by the text height, clamped to between 7 and
     * the track length. For example, with height 208 and text height 1030, the thumb is 196 * 206
     * / 1030 = 39.
     */
    private static void drawTextScrollbar(Graphics g, RichText text, int width, int height) {
        int x = width - 7;
        int oldColor = g.getColor();

        g.setColor(0x028AC1);
        g.drawRect(x, 0, 6, height - 2 + 1);
        g.drawLine(x + 1, 5, x + 5, 5);
        g.drawLine(x + 1, (height - 2 + 1) - 5, x + 5, (height - 2 + 1) - 5);
        g.setColor(0x9BD8F1);
        g.fillRect(x + 1, 1, 5, 4);
        g.fillRect(x + 1, (height - 2 + 1) - 4, 5, 4);
        g.setColor(0x00A8EC);
        g.fillRect(x + 1, 6, 5, (height - 2) - 10);
        g.setColor(0x145570);
        g.drawLine(x + 2, 3, x + 4, 3);
        g.drawLine(x + 3, 2, x + 3, 2);
        g.drawLine(x + 2, (height - 2 + 1) - 3, x + 4, (height - 2 + 1) - 3);
        g.drawLine(x + 3, (height - 2 + 1) - 2, x + 3, (height - 2 + 1) - 2);

        int textHeight = text.getTotalHeight();
        // An empty text would otherwise divide by zero below.
        if(textHeight == 0) textHeight = 1;
        int thumbHeight = ((height - 2) - 10) * (height - 2) / textHeight;
        if (thumbHeight < 7) thumbHeight = 7;
        if (thumbHeight > ((height - 2) - 10)) thumbHeight = ((height - 2) - 10);
        int maxOffsetHeight = text.getMaxOffsetHeight();
        int offsetHeight = text.getOffsetHeight();
        int thumbTop;
        if(maxOffsetHeight > 0) {
            // Scales the offset into the free track range, then adds 6 to start below the top cap.
            // With height 208 and a thumb of 39, the range is 206 - 1 - 39 - 9 = 157, so halfway
            // through the text the thumb top is 78 + 6 = 84. At the end it is 163, and the thumb
            // ends at 202, just above the bottom cap at 203.
            thumbTop = (((height - 2) - 1 - thumbHeight) - 9) * offsetHeight / maxOffsetHeight;
        } else {
            thumbTop = 0;
        }
        thumbTop += 6;

        g.setColor(0x096B93);
        g.fillRect(x + 1, thumbTop, 5, thumbHeight);
        g.setColor(0x9BD8F1);
        for(int idx = 1; idx < thumbHeight; idx += 2) {
            g.drawLine(x + 1, thumbTop + idx, x + 5, thumbTop + idx);
        }

        g.setColor(oldColor);
    }

    /**
     * Draws a dotted 1-pixel column at the right edge, lit on every other pixel, with a solid line
     * as the thumb. The thumb is proportional to visible over total height and clamped to between
     * 3 and the full height. With height 208 and text height 832, the thumb is 52 pixels and can
     * move down to a top of 156.
     */
    private void drawPositionBar(Graphics g, int width, int height) {
        int x = width - 1;
        int oldColor = g.getColor();

        g.setColor(0x004000);
        for(int idx = 0; idx < height; idx += 2) {
            g.drawLine(x, idx, x, idx);
        }

        g.setColor(0x00C000);
        int offsetHeight = reader.getOffsetHeight();
        int maxOffsetHeight = reader.getMaxOffsetHeight();
        int textHeight = reader.getTotalHeight();
        if(textHeight == 0) textHeight = 1;
        int thumbHeight = height * height / textHeight;
        if (thumbHeight < 3) thumbHeight = 3;
        if (thumbHeight > height) thumbHeight = height;
        int thumbTop = 0;
        if(maxOffsetHeight > 0) {
            thumbTop = (height - thumbHeight) * offsetHeight / maxOffsetHeight;
        }
        g.drawLine(x, thumbTop, x, thumbTop + thumbHeight);

        g.setColor(oldColor);
    }

    /**
     * Draws a 3-pixel column covering the last three pixels of the width. The middle line is one
     * pixel longer at each end, which rounds both the track and the thumb. The thumb top ranges
     * over height - 1 - thumbHeight.
     */
    private void drawGripBar(Graphics g, int width, int height) {
        int oldColor = g.getColor();
        g.setColor(0x004000);
        int x = width - 5;
        g.drawLine(x + 2, 1, x + 2, height - 2);
        g.drawLine(x + 3, 0, x + 3, height - 1);
        g.drawLine(x + 4, 1, x + 4, height - 2);

        g.setColor(0x008000);
        int offsetHeight = reader.getOffsetHeight();
        int maxOffsetHeight = reader.getMaxOffsetHeight();
        int textHeight = reader.getTotalHeight();
        if(textHeight == 0) textHeight = 1;
        int thumbHeight = height * height / textHeight;
        int thumbTop = 0;
        if(maxOffsetHeight > 0) {
            thumbTop = (height - 1 - thumbHeight) * offsetHeight / maxOffsetHeight;
        }
        g.drawLine(x + 4, thumbTop + 1, x + 4, thumbTop + thumbHeight - 1);
        g.drawLine(x + 3, thumbTop, x + 3, thumbTop + thumbHeight);
        g.drawLine(x + 2, thumbTop + 1, x + 2, thumbTop + thumbHeight - 1);

        g.setColor(oldColor);
    }

    /**
     * Fills with the same blue as the default backgroundColor, centres the splash image, and draws
     * two title lines starting at one sixteenth of the height. The caller's font is restored
     * afterwards.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0x91D4FC);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(splashImage, (this.getWidth() - splashImage.getWidth()) >> 1,
                (this.getHeight() - splashImage.getHeight()) >> 1, 0);

        g.setColor(0x0000ff);
        Font temp = g.getFont();
        Font f1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        String text = "Mobile";
        int y = this.getHeight() >> 4;
        g.setFont(f1);
        g.drawString(text, (this.getWidth() - f1.stringWidth(text)) >> 1, y, 0);
        y = y + f1.getHeight();
        text = "Text Reader";
        Font f2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(f2);
        g.drawString(text, (this.getWidth() - f2.stringWidth(text)) >> 1, y, 0);
        g.setFont(temp);
    }

    /**
     * Each state is drawn from scratch. Only the reading state uses reader, buffer and the
     * scrollbar settings.
     */
    public final void paint(Graphics g) {
        int progressWidth;
        int progressLeft;

        switch(state) {
        case 0: /* loading */
            String lstr = "Ready";
            // The progress bar sits at four fifths of the height, and its width scales 110 pixels
            // per 176 of screen width, so a 240-pixel screen gets 150.
            int y = this.getHeight() * 4 / 5;
            progressWidth = this.getWidth() * 110 / 176;
            progressLeft = ((this.getWidth() - progressWidth) >> 1);
            this.drawSplash(g);
            g.setColor(0xAAAAFA);
            g.drawLine(progressLeft, y, progressLeft + progressWidth, y);
            g.drawLine(progressLeft, y, progressLeft, y + 5);
            g.setColor(0x4343B9);
            g.drawLine(progressLeft, y + 5, progressLeft + progressWidth, y + 5);
            g.drawLine(progressLeft + progressWidth, y+1, progressLeft + progressWidth, y + 5);
            g.setColor(0x0000ff);
            g.drawRect(progressLeft+1, y+1, progressWidth-2, 3);
            g.setColor(0x4F6F4F);
            g.drawRect(progressLeft+2, y+2, progressWidth-4, 1);
            // The inner fill is 4 pixels narrower than the frame and scaled by loadPercent. With a
            // 110-pixel bar at 50%, it is 106 * 50 / 100 = 53.
            progressWidth -= 4;
            progressWidth = progressWidth * loadPercent / 100;
            g.setColor(0x00ff00);
            g.drawRect(progressLeft+2, y+2, progressWidth, 1);
            // Stage 2 keeps the "Ready" label.
            switch(loadStage) {
            case 0:
                lstr = new StringBuffer().append("Loading... ").append(loadPercent).append("%").toString();
                break;
            case 1:
                lstr = new StringBuffer().append("Formatting... ").append(loadPercent).append("%").toString();
                break;
            }
            g.setColor(0x000000);
            g.drawString(lstr, (this.getWidth() - g.getFont().stringWidth(lstr)) >> 1, y + 10, 0);
            break;
        case 1: /* reading */
            long startTime = System.currentTimeMillis();
            // Upright text is drawn straight to the screen. Any other orientation is drawn into
            // buffer at its unrotated size and transformed on the final drawRegion.
            if(orientation == Sprite.TRANS_NONE) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(foregroundColor);
                reader.paint(g);
                if(scrollMode == 2) {
                    // The clip is reset to the full canvas in case reader.paint left a narrower
                    // one, because the bar lies outside the text area.
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    switch(scrollbarStyle) {
                    case 0:
                        drawPositionBar(g, this.getWidth(), this.getHeight());
                        break;
                    case 1:
                        drawGripBar(g, this.getWidth(), this.getHeight());
                        break;
                    case 2:
                        drawTextScrollbar(g, reader, this.getWidth(), this.getHeight());
                        break;
                    }
                }
            } else {
                Graphics gb = buffer.getGraphics();
                gb.setColor(backgroundColor);
                // sw and sh are the buffer's unrotated size: the screen size for ROT180, and the
                // screen size with width and height swapped for ROT90 and ROT270.
                int sw = this.getHeight();
                int sh;
                if(orientation == Sprite.TRANS_ROT180) {
                    sh = sw;
                    sw = this.getWidth();
                } else {
                    sh = this.getWidth();
                }
                gb.fillRect(0, 0, sw, sh);
                gb.setColor(foregroundColor);
                reader.paint(gb);
                if(scrollMode == 2) {
                    gb.setClip(0, 0, sw, sh);
                    switch(scrollbarStyle) {
                    case 0:
                        drawPositionBar(gb, sw, sh);
                        break;
                    case 1:
                        drawGripBar(gb, sw, sh);
                        break;
                    case 2:
                        drawTextScrollbar(gb, reader, sw, sh);
                        break;
                    }
                }
                // drawRegion applies the orientation as a Sprite transform while copying the
                // buffer to the screen's corner.
                g.drawRegion(buffer, 0, 0, sw, sh, orientation, 0, 0, 0);
            }
            frameTime = System.currentTimeMillis() - startTime;
            break;
        case 2: /* stats */
            g.setColor(backgroundColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(foregroundColor);
            g.drawString(new StringBuffer().append("Current time: ").append(currentTimeText()).toString(),
                    1, 0, 0);
            g.drawString(new StringBuffer().append("File: ").append(fileName).toString(),
                    1, 20, 0);
            // The percent uses integer division, so position 150 of 600 lines shows 25%.
            int position = reader.getPageIndex();
            int lineCount = reader.getLineCount();
            int percent = 100 * position / lineCount;
            g.drawString( new StringBuffer().append("Text position: ").append(position).
                    append("/").append(lineCount).append("(").append(percent).append("%)").toString(),
                    1, 40, 0);
            g.drawString(new StringBuffer().append("El time: ").append(frameTime).append("ms").toString(),
                    0, 60, 0);
            Runtime rt = Runtime.getRuntime();
            g.drawString(new StringBuffer().append("Free mem: ").append(rt.freeMemory()).toString(),
                    1, 80, 0);
            g.drawString(new StringBuffer().append("Total mem: ").append(rt.totalMemory()).toString(),
                    1, 100, 0);
            g.drawString(new StringBuffer().append("Used mem: ").append(rt.totalMemory() - rt.freeMemory()).toString(),
                    1, 120, 0);
            break;
        // Only UP and DOWN in keyPressed move this text. Any other key returns to the menu.
        case 6: /* help */
            g.setColor(backgroundColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(foregroundColor);
            help.paint(g);
            if(helpNeedsScrollbar) {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                drawTextScrollbar(g, help, this.getWidth(), this.getHeight());
            }
            break;
        case 7: /* credits */
            // Centres six lines one font height apart from y = 10, then centres the logo in the
            // space below them. With a step of 20 and height 208, that space starts at 130, so a
            // 40-pixel logo goes at 130 + (208 - 130 - 40) / 2 = 149.
            Font creditsFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(creditsFont);
            g.setColor(0x7C7C7C);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            y = 0;
            int step = creditsFont.getHeight();
            g.setColor(0x000090);
            lstr = "Mobile Text Reader v1.0";
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10,
                    Graphics.TOP | Graphics.LEFT);
            lstr = "(c) Example Studio" ;
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10 + step,
                    Graphics.TOP | Graphics.LEFT);
            lstr = "code: John Doe";
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10 + step * 2,
                    Graphics.TOP | Graphics.LEFT);
            lstr = "gfx: Jane Roe";
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10 + step * 3,
                    Graphics.TOP | Graphics.LEFT);
            lstr = "mailto: author@mail.example";
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10 + step * 4,
                    Graphics.TOP | Graphics.LEFT);
            lstr = "www.textreader.example";
            g.drawString(lstr, (this.getWidth() - creditsFont.stringWidth(lstr)) >> 1, y + 10 + step * 5,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) >> 1,
                    (y + 10 + step * 6) + ((getHeight() - (y + 10 + step * 6) - logoImage.getHeight()) >> 1),
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 8: /* about */
            this.drawSplash(g);
            String atext = "version 1.0";
            g.drawString(atext, (getWidth() - g.getFont().stringWidth(atext)) >> 1,
                    this.getHeight() * 4 / 5 + 10, 0);
            break;
        }
    }

    /**
     * A held key repeats its press action, so paging and line keys keep moving while held.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * getGameAction throws IllegalArgumentException for codes it does not know, and the raw code
     * is then used as the action. Every state except reading is handled and returns in the first
     * switch. The reading state goes through a key-code switch and then a game-action switch, so a
     * single key can trigger both.
     */
    protected final void keyPressed(int key_code) {
        int action;
        try {
            action = this.getGameAction(key_code);
        } catch(IllegalArgumentException e) {
            action = key_code;
        }

        switch(this.state) {
        case 0: /* loading */
            // A key on the loading screen is ignored until loaded is set.
            if(loaded) {
                this.state = 1;
                app.showMenu();
            }
            return;
        case 1: /* reading */
            break;
        case 2: /* stats */
            this.state = 1;
            this.repaint();
            return;
        case 3:
            switch(key_code) {
            case -7: // right soft key
                this.state = 1;
                this.repaint();
                break;
            }
            return;
        case 6: /* help */
            switch(action) {
            case Canvas.DOWN:
                help.moveToNextLine();
                this.repaint();
                break;
            case Canvas.UP:
                help.moveToPreviousLine();
                this.repaint();
                break;
            default:
                this.state = 1;
                app.showMenu();
                break;
            }
            return;
        case 7: /* credits */
            // From the credits screen, any key goes to the about screen and then to the menu.
            this.state = 8;
            this.repaint();
            return;
        case 8: /* about */
            this.state = 1;
            app.showMenu();
            return;
        default:
            return;
        }

        switch(key_code) {
        case -7: // right soft key
            autoPlaying = false;
            app.showMenu();
            break;
        case -6: // left soft key
            // A null worker means no thread is running, so auto-play starts one. Otherwise,
            // clearing autoPlaying lets the running loop end after its current sleep.
            if(worker == null) {
                app.updatePlayCommand(0);
                autoPlaying = true;
                playMode = 1;
                worker = new Thread(this);
                worker.start();
            } else {
                app.updatePlayCommand(1);
                autoPlaying = false;
            }
            break;
        case Canvas.KEY_POUND:
            app.updatePlayCommand(1);
            autoPlaying = false;
            switch(state) {
            case 1: /* switch to stats screen */
                // Collecting before showing stats makes the memory figures reflect the heap after
                // garbage is freed.
                System.gc();
                this.state = 2;
                this.repaint();
                break;
            case 2: /* switch to text screen */
                this.state = 1;
                this.repaint();
                break;
            }
            break;
        case Canvas.KEY_STAR:
            app.handleStarKey();
            break;
        case Canvas.KEY_NUM7:
           reader.goToEnd();
           this.repaint();
           break;
        case Canvas.KEY_NUM9:
           reader.pageDown();
           this.repaint();
           break;
        case Canvas.KEY_NUM1:
           reader.rewind();
           this.repaint();
           break;
        case Canvas.KEY_NUM3:
           reader.pageUp();
           this.repaint();
           break;
        case Canvas.KEY_NUM0:
           app.updatePlayCommand(1);
           autoPlaying = false;
           // Repeats the last search from the previous match. On a miss, an alert is shown and the
           // display then returns to this canvas.
           if(this.findNextMatch()) {
               this.repaint();
           } else {
               app.alert.setString(new StringBuffer().append("Could not find '").append(this.searchText).
                       append("'.").toString());
               app.display.setCurrent(app.alert, this);
           }
            break;
        }

        // Arrows follow the rotated screen, so the key that points down on the display advances.
        // For ROT90, LEFT moves to the next line. UP and DOWN do nothing in ROT90 and ROT270, and
        // LEFT and RIGHT do nothing in TRANS_NONE and ROT180.
        switch (action) {
        case Canvas.LEFT:
            switch(orientation) {
            case Sprite.TRANS_ROT90:
                reader.moveToNextLine();
                this.repaint();
                break;
            case Sprite.TRANS_ROT270:
                reader.moveToPreviousLine();
                this.repaint();
                break;
            }
            break;
        case Canvas.RIGHT:
            switch(orientation) {
            case Sprite.TRANS_ROT90:
                reader.moveToPreviousLine();
                this.repaint();
                break;
            case Sprite.TRANS_ROT270:
                reader.moveToNextLine();
                this.repaint();
                break;
            }
            break;
        case Canvas.DOWN:
            switch(orientation) {
            case Sprite.TRANS_NONE:
                reader.moveToNextLine();
                this.repaint();
                break;
            case Sprite.TRANS_ROT180:
                reader.moveToPreviousLine();
                this.repaint();
                break;
            }
            break;
        case Canvas.UP:
            switch(orientation) {
            case Sprite.TRANS_NONE:
                reader.moveToPreviousLine();
                this.repaint();
                break;
            case Sprite.TRANS_ROT180:
                reader.moveToNextLine();
                this.repaint();
                break;
            }
            break;
        }
    }

    /**
     * Continues only an active search (searchPos >= 0). A miss resets searchPos to -1, so further
     * calls return false until findFirstMatch succeeds again.
     */
    public final boolean findNextMatch() {
        int pos;

        if(searchPos >= 0) {
            if( (pos = reader.findText(searchText, searchPos + 1)) == -1) {
                searchPos = -1;
                return false;
            } else {
                searchPos = pos;
                reader.setPageStart( reader.mapToLine(searchText, pos) );
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the start of the text. searchText is replaced only on a match, while a miss
     * still sets searchPos to -1 so findNextMatch stops.
     */
    public final boolean findFirstMatch(String str) {
        int pos;

        if( (pos = reader.findText(str, 0)) == -1) {
            searchPos = -1;
            return false;
        } else {
            searchPos = pos;
            reader.setPageStart( reader.mapToLine(str, pos) );
            searchText = str;
            return true;
        }
    }

    public final int getPosition() {
        return reader.getPageIndex();
    }

    /**
     * Applied at the end of loadText, and only when it is above 0.
     */
    public final void setPendingJump(int line) {
        pendingJump = line;
    }

    /**
     * Body of the worker thread. Clearing worker on exit lets keyPressed and startAutoPlay start a
     * new one.
     */
    public final void run() {
        switch(playMode) {
        case 0: //load text
            loadText();
            if (autoPlaying) {
                autoScroll();
            }
            break;
        case 1: //autoplay
            autoScroll();
            break;
        }
        worker = null;
    }

    /**
     * Waits scrollDelay, then on each frame takes one step of the kind set by autoAction,
     * repaints, sets the backlight and sleeps frameDelay. An interrupt only shortens a sleep; the
     * loop ends when autoPlaying is false or reader cannot scroll further in the current
     * direction.
     */
    private void autoScroll() {
        try {
            Thread.yield(); Thread.sleep(scrollDelay);
        } catch (InterruptedException e) {}

        for (; autoPlaying && reader.canScroll(forward); ) {
            switch (autoAction) {
            case 0:
                for (int idx = 0; idx < stepCount; idx++) {
                    if (forward)
                        reader.scrollDown();
                    else
                        reader.scrollUp();
                }
                break;
            case 1:
                if (forward)
                    reader.moveToNextLine();
                else
                    reader.moveToPreviousLine();
                break;
            case 2:
                if (forward)
                    reader.pageDown();
                else
                    reader.pageUp();
                break;
            }
            this.repaint();
            try {
                try {
                    // Looking the class up first turns its absence into a ClassNotFoundException
                    // caught just below, before DeviceControl is used.
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    DeviceControl.setLights(0, lightLevel);
                } catch(Exception e) { System.out.println("No DeviceControl support"); }
                Thread.yield();
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {}
        }
        reader.resetOffset();
        // Only reaching the end updates the command here, because the paths that stop auto-play
        // themselves already do so.
        if(!reader.canScroll(forward)) {
            app.updatePlayCommand(1);
            autoPlaying = false;
        }
    }

    /**
     * After a one-second delay, the task copies the reader's progress every second while loadStage
     * is 0 or 1 and repaints. reader can be null during a full reload. The method is synchronized
     * on the task object, not on the canvas.
     */
    private void startProgressTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final synchronized void run() {
                if(loadStage <= 1) {
                    if( reader != null )
                        loadPercent = reader.getLoadProgress();
                    else
                        loadPercent = 0;
                }
                ReaderCanvas.this.repaint();
            }
        }, 1000, 1000);
    }

    /**
     * Chooses the text area from orientation, rebuilds or resizes reader according to loadStage,
     * lays the text out, and resolves the automatic bar mode. It then finishes the progress screen
     * and switches to reading.
     */
    private void loadText() {
        loadPercent = 0;
        this.repaint();
        Thread.yield();
        long startTime = System.currentTimeMillis();
        System.gc();
        int width = this.getWidth() - 2;
        int height;
        // For ROT90 and ROT270 the screen height becomes the text width. On a 176x208 screen that
        // gives width 206 and height 174.
        if(orientation == Sprite.TRANS_NONE || orientation == Sprite.TRANS_ROT180) {
            height = this.getHeight() - 2;
        } else {
            height = width;
            width = this.getHeight() - 2;
        }

        if(loadStage == 0) {
            // Dropping the old reader lets the collector free its text before the new one is
            // allocated, and the timer checks it for null meanwhile.
            reader = null;
            System.gc();
            startTime = System.currentTimeMillis();
            // A bar that is on, or that auto mode has turned on, takes its width from the text area
            // before layout: 1 pixel for the position bar, 3 for the grip, and 7 for the text
            // scrollbar.
            if(scrollMode == 2) {
                switch(scrollbarStyle) {
                case 0:
                    width -= 1;
                    break;
                case 1:
                    width -= 3;
                    break;
                case 2:
                    width -= 7;
                    break;
                }
            }
            // The new reader is assigned under the canvas lock, the same lock held when
            // pendingJump is applied.
            synchronized(this) {
                reader = new RichText(width, height, fontFace, fontStyle, fontSize);
            }
            reader.loadText(this.fileName, this.encoding, this.wordWrap);
            System.gc();
            this.repaint();
            loadPercent = 0;
            // From here the timer and the label treat the work as formatting.
            loadStage = 1; // next stage - formatting
            Thread.yield();
        } else {
            if(scrollMode == 2) {
                switch(scrollbarStyle) {
                case 0:
                    width -= 1;
                    break;
                case 1:
                    width -= 3;
                    break;
                case 2:
                    width -= 7;
                    break;
                }
            }
            reader.setWidth(width);
        }
        reader.relayout();
        // Automatic mode measures once. For example, text 500 pixels tall against a height of 174
        // overflows, so the width loses the style's bar width, the text is laid out again and
        // scrollMode becomes 2; otherwise scrollMode becomes 0.
        if(scrollState == 1 && !scrollChecked) {
            if(reader.getTotalHeight() > height) {
                switch(scrollbarStyle) {
                case 0:
                    width -= 1;
                    break;
                case 1:
                    width -= 3;
                    break;
                case 2:
                    width -= 7;
                    break;
                }

                reader.setWidth(width);
                loadPercent = 0;
                reader.relayout();
                scrollMode = 2;
            } else {
                scrollMode = 0;
            }
            scrollChecked = true;
        }
        // The timer is cancelled so it stops repainting and updating progress once loading is
        // finished.
        timer.cancel();
        loadPercent = 100;
        this.repaint();
        Thread.yield();
        System.gc();
        long dt = System.currentTimeMillis() - startTime;
        loadStage = 2; // next stage - completed
        // Keeps the progress screen up for at least 2 seconds in total: a load that took 500 ms
        // sleeps a further 1500.
        if(dt < 2000) {
            this.repaint();
            try {
                Thread.yield(); Thread.sleep(2000-dt);
            } catch(InterruptedException e) {}
        }
        // state is set before loaded, so keys act as in reading mode from here on.
        this.state = 1; // reading
        this.loaded = true;
        if(pendingJump > 0) {
            synchronized(this) {
               reader.setPageStart(pendingJump);
               pendingJump = -1;
            }
        }
        // A 500 ms vibration signals that the text is ready when vibration is enabled.
        if(vibrate) Display.getDisplay(app).vibrate(500);
        this.repaint();
    }

}
