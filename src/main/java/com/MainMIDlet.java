package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

// The MIDlet the host starts: one GameScreen, made current on every start.
public class MainMIDlet extends MIDlet {

    public static MainMIDlet midlet;
    public GameScreen game;

    public MainMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp also runs on every resume after pauseApp, so the screen is built once and the
        // same game is shown again.
        if (game == null) game = new GameScreen();
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        GameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
