package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
* Class representation of a single glyph in the game's font set.
*/
public final class Glyph {
	private String character;
	
	/**
	* Per row of the glyph, pairs of start and end x offsets
	* of the line segments to draw.
	*/
	private byte[][] rows;
	public static int glyphHeight;
	
	private static Glyph defaultGlyph;
	
	private static Hashtable glyphs;

	static {
		Static.regClass( 30 );
		initStatics();
	}
	
	/**
	 * Create an array of glyphs for each character in input string.
	 */
	public static final Glyph[] toGlyphs( String string ) {
		if ( glyphs == null ) return null;
		
		Glyph[] glyphArray = new Glyph[ string.length() ];
		for ( int i = 0; i < string.length(); i++ ) {
			glyphArray[ i ] = (Glyph) glyphs.get( string.substring( i, i + 1 ) );
			if ( glyphArray[ i ] == null ) {
				 glyphArray[ i ] = defaultGlyph;
			}
		}
		
		return glyphArray;
	}
	
	/**
	* Create an array of glyphs for each String element in the input array.
	*/
	public static final Glyph[] toGlyphs( String[] strings ) {
		if ( glyphs == null ) return null;
		
		System.currentTimeMillis();
		
		int i;
		Glyph[] glyphArray = new Glyph[ strings.length ];
		for ( i = 0; i < strings.length; i++ ) {
			// Stops at the first null entry; later slots stay null and drawGlyph skips them.
			if ( strings[ i ] == null ) break;
			// Whole strings are looked up, so only one-character entries match a glyph; anything
			// else gets defaultGlyph.
			glyphArray[ i ] = (Glyph) glyphs.get( strings[ i ] );
			if ( glyphArray[ i ] == null )
				 glyphArray[ i ] = defaultGlyph;
		}
		
		return glyphArray;
	}
	
	/**
	 * Draws a single glyph at the position and color specified
	 */
	public static final void drawGlyph( Graphics g, Glyph glyph,
			int x, int y, int color ) {
		if ( glyph == null ) return;
		g.setColor( color );
		
		for ( int i = 0; i < glyph.rows.length; i++ ) {

			// The number of line segments to draw per row
			int spans = 0;

			if ( glyph.rows[ i ] != null ) {
				// Each row holds start/end byte pairs, so a row of 5 bytes draws 2 segments and
				// ignores the last byte.
				spans = glyph.rows[ i ].length >> 1;

				byte index = 0;
				for ( byte s = 0; s < spans; s++ ) {
					// Offsets are signed bytes added to x, so a segment can start left of x.
					g.drawLine( x + glyph.rows[ i ][ index     ],
								y, 
								x + glyph.rows[ i ][ index + 1 ],
								y );
					index += 2;
				}
			}
			// One glyph row maps to one pixel row, so a glyph spans glyphHeight pixels.
			y++;
		}
	}
	
	public static final void drawGlyph( Graphics g, Glyph glyph,
			int x, int y, int[] colors ) {
		if ( glyph == null ) return;
		
		for ( int i = 0; i < glyph.rows.length; i++ ) {

			// The number of line segments to draw per row
			int spans = 0;

			// colors must have at least rows.length entries, one colour per pixel row including
			// empty rows.
			g.setColor( colors[ i ] );			

			if ( glyph.rows[ i ] != null ) {
				spans = glyph.rows[ i ].length >> 1;
				
				byte index = 0;
				for ( byte s = 0; s < spans; s++ ) {
					g.drawLine( x + glyph.rows[ i ][ index     ],
								y, 
								x + glyph.rows[ i ][ index + 1 ],
								y );
					index += 2;
				}
			}
			y++;
		}
	}

	public static final void loadFont( String path ) {
		glyphs = new Hashtable();
		
		byte[] data;
		if ( ( data = ImageLoader.readBytes( path ) ) == null ) return;
		
		DataInputStream stream = new DataInputStream(
			 new ByteArrayInputStream( data ) );
		
		try {
			short numGlyphs = stream.readShort();
			// glyphHeight is read only when the file has glyphs; with zero glyphs the table stays
			// empty and the previous height remains.
			if ( numGlyphs > 0 ) {
				glyphHeight = stream.readByte();
				Glyph g;
				
				for ( short s = 0; s < numGlyphs; s++ ) {
					g = readGlyph( stream );
					// The first glyph in the file becomes the fallback for unknown characters. It
					// is not reset here, so a second loadFont without clears() keeps the old one.
					if ( defaultGlyph == null ) {
						 defaultGlyph = g;
					}
					glyphs.put( g.character, g );
				}
			}
		}
		catch ( Exception e ) { e.printStackTrace(); }
	}

	/*
	 * Reads out the next glyph found based on the stream
	 * passed in.
	 */
	private static final Glyph readGlyph( DataInputStream stream )
			throws IOException {
		char c = stream.readChar();
		Glyph g = new Glyph();
		g.character = String.valueOf( c );

		// Rows are sized by the shared glyphHeight, so loadFont must set it before any glyph is
		// read.
		g.rows = new byte[ glyphHeight ][];
		byte spans;
		for ( int i = 0; i < glyphHeight; i++ ) {
			
			// Number of segment bytes for this row
			spans = stream.readByte();
			
			if ( spans != 0 ) {
				// The count byte is signed; a value above 127 reads as negative and makes this
				// allocation throw, ending the load with the glyphs read so far.
				g.rows[ i ] = new byte[ spans ];
				for ( int j = 0; j < spans; j++ ) {
					g.rows[ i ][ j ] = stream.readByte();
				}
			}
		}
		return g;
	}

	public static void initStatics() {}

	public static void clears() {
		glyphHeight = 0;
		defaultGlyph = null;
		glyphs = null;
	}
}
