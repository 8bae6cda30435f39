package lib;

import javax.microedition.midlet.MIDlet;

// Host adapter: the MIDP display of a MIDlet (lcdui.Display cannot be subclassed).
public final class Display {

    public static javax.microedition.lcdui.Display getDisplay(MIDlet m) {
        return javax.microedition.lcdui.Display.getDisplay(m);
    }
}
