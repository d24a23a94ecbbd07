import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the sample book on a ReaderCanvas and serves the menu behind the right soft
 * key, with auto-scroll, search, help, about and exit.
 */
public final class main extends MIDlet implements CommandListener {

    public Display display;
    public Alert alert;

    ReaderCanvas canvas;
    List menu;
    TextBox findBox;

    final Command ok = new Command("OK", Command.OK, 1);
    final Command back = new Command("Back", Command.BACK, 1);

    protected final void startApp() {
        if(canvas != null) {
            display.setCurrent(display.getCurrent());
            return;
        }
        display = Display.getDisplay(this);
        alert = new Alert("Find");
        menu = new List("Menu", List.IMPLICIT,
                new String[] { "Play", "Find", "Help", "About", "Exit" }, null);
        menu.addCommand(back);
        menu.setCommandListener(this);
        findBox = new TextBox("Find", "", 64, TextField.ANY);
        findBox.addCommand(ok);
        findBox.addCommand(back);
        findBox.setCommandListener(this);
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
        menu.set(0, mode == 0 ? "Stop" : "Play", null);
    }

    public final void handleStarKey() {
        display.setCurrent(findBox);
    }

    public final void commandAction(Command c, Displayable d) {
        if(c == back) {
            display.setCurrent(canvas);
        } else if(d == findBox) {
            String text = findBox.getString();
            if(canvas.findFirstMatch(text)) {
                display.setCurrent(canvas);
            } else {
                alert.setString(new StringBuffer().append("Could not find '").append(text).
                        append("'.").toString());
                display.setCurrent(alert, canvas);
            }
        } else if(d == menu) {
            switch(menu.getSelectedIndex()) {
            case 0: /* play or stop */
                boolean play = menu.getString(0).equals("Play");
                canvas.startAutoPlay(true, play, canvas.forward, canvas.autoAction,
                        canvas.scrollDelay, canvas.frameDelay);
                updatePlayCommand(play ? 0 : 1);
                display.setCurrent(canvas);
                break;
            case 1: /* find */
                handleStarKey();
                break;
            case 2: /* help */
                canvas.state = 6;
                display.setCurrent(canvas);
                break;
            case 3: /* credits, then about */
                canvas.state = 7;
                display.setCurrent(canvas);
                break;
            case 4: /* exit */
                destroyApp(true);
                notifyDestroyed();
                break;
            }
        }
    }
}
