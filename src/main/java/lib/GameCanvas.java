package lib;

import javax.microedition.lcdui.Graphics;

// Host adapter: routes the canvas's paint and key events to the game's own entry points.
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    public void paint(Graphics g) {
        PAINT(g);
    }

    protected void keyPressed(int code) {
        leyPressed(code);
    }

    protected void keyReleased(int code) {
        leyReleased(code);
    }

    public abstract void PAINT(Graphics g);

    public abstract void leyPressed(int code);

    public abstract void leyReleased(int code);
}
