/*
 * Ties the game canvas to the MIDlet lifecycle: the canvas gets the display and this MIDlet, and
 * its thread starts in the constructor. startApp raises the canvas running flag and shows it, and
 * showGame shows it again. destroyApp lowers the flag, calls saveRecord, clears the display and
 * reports destruction.
 */
package Solvatec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class SolvatecMidlet
    extends MIDlet
    implements CommandListener
{
    Display display = Display.getDisplay(this);
    SolvatecGame canvas = new SolvatecGame(this.display, this);
    /**
     * Device key codes; KEY_FIRE and KEY_ACTION share -6, and KEY_LEFT and KEY_LEFT_ALT share 48.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_RIGHT = 54;
    static final int KEY_FIRE = -6;
    static final int KEY_LEFT = 48;
    static final int KEY_SOFT_LEFT = -10;
    static final int KEY_ACTION = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_LEFT_ALT = 48;

    public SolvatecMidlet()
    {
        new Thread(this.canvas).start();
    }

    public void destroyApp(boolean unconditional)
    {
        this.canvas.running = false;
        this.canvas.saveRecord();
        this.display.setCurrent(null);
        notifyDestroyed();
    }

    public void pauseApp() {}

    public void startApp() {
        this.canvas.running = true;
        this.display.setCurrent(this.canvas);
    }

    public void showGame() {
        this.display.setCurrent(this.canvas);
    }

    public void commandAction(Command cmd, Displayable d) {}

    public static void main(String[] s) {
        // Desktop entry point: starts the emulator with a resizable 96 by 80 device running this
        // MIDlet.
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "96", "80", SolvatecMidlet.class.getName()});
    }
}
