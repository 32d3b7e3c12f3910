import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game loop. navigate and the key handlers only queue; one loop
 * thread hands the queued keys to the current screen and the queued messages, in order, to
 * GameScreen.handleMessage, then updates the current screen with the elapsed ms and repaints.
 */
public final class DisplayController extends Canvas implements Runnable {
    private static DisplayController canvas;
    private static MIDlet midlet;
    private static GameScreen game;
    private static BaseScreen current;
    /**
     * Entries are {message, payload}; key events use message -1 (press) or -2 (release) with the
     * internal key code as payload.
     */
    private static final Vector queue = new Vector();
    private static boolean running;

    private DisplayController() {
        setFullScreenMode(true);
    }

    /**
     * Creates the canvas and takes the screen size from it, before any screen exists.
     */
    public static void init(MIDlet owner) {
        midlet = owner;
        canvas = new DisplayController();
        BaseScreen.width = canvas.getWidth();
        BaseScreen.height = canvas.getHeight();
    }

    public static void start(GameScreen screen) {
        game = screen;
        running = true;
        new Thread(canvas).start();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public static void navigate(int message, Object payload) {
        queue.addElement(new Object[]{new Integer(message), payload});
    }

    public static void setScreen(BaseScreen screen) {
        current = screen;
    }

    public static BaseScreen currentScreen() {
        return current;
    }

    // One record per store; no record reads as null.
    public static byte[] readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void writeRecord(byte[] data, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Ends the loop and the MIDlet.
     */
    public static void exit() {
        running = false;
        midlet.notifyDestroyed();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            while (!queue.isEmpty()) {
                Object[] entry = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
                int message = ((Integer) entry[0]).intValue();
                BaseScreen screen = current;
                if (message == -1 && screen != null) {
                    screen.onKeyPressed(((Integer) entry[1]).intValue());
                } else if (message == -2 && screen != null) {
                    screen.onKeyReleased(((Integer) entry[1]).intValue());
                } else if (message >= 0) {
                    game.handleMessage(message, entry[1]);
                }
            }
            long now = System.currentTimeMillis();
            BaseScreen screen = current;
            if (screen != null) {
                screen.update((int) (now - last));
            }
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ie) {}
        }
    }

    protected void paint(Graphics g) {
        BaseScreen screen = current;
        g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
        g.setColor(0);
        g.fillRect(0, 0, BaseScreen.width, BaseScreen.height);
        if (screen != null) {
            screen.paint(g);
            screen.paintLabels(g);
        }
    }

    protected void keyPressed(int keyCode) {
        navigate(-1, new Integer(mapKey(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        navigate(-2, new Integer(mapKey(keyCode)));
    }

    /**
     * Digits, star, hash and the soft keys map by key code, the rest by game action.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 10;
        }
        if (keyCode == KEY_STAR) {
            return 20;
        }
        if (keyCode == KEY_POUND) {
            return 21;
        }
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
            default:
                return 0;
        }
    }
}
