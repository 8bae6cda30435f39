/*
 * Shows either help or about text in a scrolling TextView drawn over the shared background
 * animation. loadText reads both sections from one resource file once and caches them in static
 * arrays that every instance shares, and clears resets that cache. showText loads the text on
 * demand, paint draws the background, then the text, then a soft key, and handleKey passes keys to
 * the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen {

	private int width;
	private int height;
	private int x;
	private int y;
	
	private TextView view;
	
	private static String[] helpLines;
	private static String[] aboutLines;

	static {
		Static.regClass( 29 );
		initStatics();
	}
	
	public HelpScreen ( int x, int y, int width, int height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		view = new TextView();
		view.setBounds( x, y, width, height );
		view.scrollOffset = 0;
	}

	public static final void loadText() {
		// If loading fails before helpLines is set, it stays null and the next showText tries
		// again.
		if ( helpLines != null ) return;
		try {
			ConfigFile file = ConfigFile.open( "/res/data/help.txt" );
			String content = file.content.toString();
			String section =
				ConfigFile.extractSection( content, "help", "endHelp" );
			String aboutSection = 
				ConfigFile.extractSection( content, "about", "endAbout" );
			helpLines = ImageLoader.split( section, "\r\n" );
			aboutLines = ImageLoader.split( aboutSection, "\r\n" );
			file.close();
		}
		catch ( Exception e ) { e.printStackTrace(); }
		System.gc();
	}
	
	public final void showText( int type ) {
		if ( helpLines == null ) loadText();
		
		String[] lines = null;
		// Type 1 selects the help lines; any other value, 0 included, selects the about lines.
		switch ( type ) {
			case 1: lines = helpLines; break;
			default: lines = aboutLines; break;
		}
		view.setText( lines );	
	}
	
	public final void paint( Graphics g ) {
		GameMain.animations.draw(g, x, y, width, height);
		view.paint(g);
		GameScreen.drawSoftKey(g, 1, false);
	}
	
	/**
	 * Call this last, since paint, showText and handleKey all use view.
	 */
	public final void dispose() {
		view = null;
		System.gc();
	}

	public final int handleKey( int key ) {
		return view.handleKey(key);
	}

	public static void initStatics() {}

	public static void clears() {
		helpLines = null;
		aboutLines = null;
	}
}
