package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside SMS billing screen, which cannot be had here. No message is ever sent:
 * every payment answers "unpaid", and only after the caller's open() has returned.
 */
public class NoteView extends Canvas implements Runnable {

    public ScreenListener listener;
    private final MIDlet midlet;
    private final Displayable back;
    private final String title;
    private final String text;
    private boolean answered;

    public NoteView(MIDlet m, Displayable back, String codeB, String codeA, String itemCode, String codeD,
            int mode, String title, String text, String number) {
        this.midlet = m;
        this.back = back;
        this.title = title;
        this.text = text;
        setFullScreenMode(true);
    }

    public void select(int noteId) {
        Display.getDisplay(midlet).callSerially(this);
    }

    public void close() {
        Display.getDisplay(midlet).setCurrent(back);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        Font f = g.getFont();
        int y = 10;
        if (title != null) { g.drawString(title, 10, y, Graphics.TOP | Graphics.LEFT); y += f.getHeight() + 4; }
        if (text != null) { g.drawString(text, 10, y, Graphics.TOP | Graphics.LEFT); y += f.getHeight() + 4; }
        g.drawString("SMS payment is not available", 10, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        run();
    }

    protected void pointerPressed(int x, int y) {
        run();
    }

    // Answers "unpaid" once.
    public void run() {
        if (answered) return;
        answered = true;
        close();
        if (listener != null) listener.onResult(false);
    }
}
