/*
 * Gives the tests one running MIDlet and helpers to wait on it. The display and the book loader
 * work on their own threads, so shows and waitForBook poll with short sleeps and time limits
 * rather than reading the state once.
 */
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet `main` once per test run, as the host does, and waits for its book.
 */
final class Program {

    private static main app;

    static synchronized main start() throws Exception {
        if(app == null) {
            // Starts the MicroEmulator headless host with the MIDlet class main on the system
            // class loader, then takes the running instance from MIDletBridge.
            Headless.main(new String[] { "--appclassloader", "system", "main" });
            app = (main) MIDletBridge.getCurrentMIDlet();
        }
        waitForBook(app.canvas);
        return app;
    }

    /** Waits for the display to show the screen, as setCurrent takes effect later. */
    static boolean shows(main app, Object screen) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, about two seconds in all.
        for(int i = 0; i < 100 && app.display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        return app.display.getCurrent() == screen;
    }

    /** Waits until the canvas shows a laid-out book again, at its pending place. */
    static void waitForBook(ReaderCanvas canvas) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // The loop keeps waiting while a jump is still pending, up to 30 seconds. After that, a
        // state other than 1 fails the caller.
        while((canvas.state != 1 || canvas.pendingJump > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if(canvas.state != 1) throw new IllegalStateException("the book did not load");
        // the worker marks the book loaded just after it sets the state
        Thread.sleep(100);
    }

    /** Writes a resource that the program opens by the path returned. */
    static String resource(String name, byte[] data) throws IOException {
        // Files under target/test-classes are on the test class path, so the program finds this
        // one at "/" plus the name. Each call with the same name overwrites the file.
        FileOutputStream out = new FileOutputStream("target/test-classes/" + name);
        out.write(data);
        out.close();
        return "/" + name;
    }
}
