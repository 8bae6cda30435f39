package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Renders and advances the image sequence for an Image passed in.
*/
public final class AnimatedSprite {
	
	/** Image containing the animation frame */
	private Image image;
	
	/** The currently rendered frame from any loop sequence defined */
	private int frame;
	private int frameColumns;
	private int frameRows;
	
	/** Delay between frames in the animation (in milliseconds) */
	public int frameDelay = 200;
	
	/** The current column index drawn from the image */
	private int column;
	private int row;
	
	/** Timestamp of the last frame advance */
	private long lastFrameTime;
	
	/** -1 repeats the animation; other values stop it after one pass */
	private int loopMode;	
	
	private int[] frameSequence;
	
	private boolean running;
	private boolean active;
	public int frameWidth;
	public int frameHeight;
	private int x;
	private int y;
	private boolean paired;
	
	/**
	* Create a new AnimatedSprite using a horizontal image grid with
	* the total numColumns specified.
	*/
	public AnimatedSprite( Image image, int numColumns, int numRows, final int loopMode ) {
		if ( image != null ) {
			this.image = image;
			// A zero count uses the whole image width as one frame, avoiding division by zero.
			if ( numColumns != 0 ) frameWidth = image.getWidth() / numColumns;
			else frameWidth = image.getWidth();
			if ( numRows != 0 ) frameHeight = image.getHeight() / numRows;
			else frameHeight = image.getHeight();
			
			this.loopMode = loopMode;
			// loopMode 0 leaves running false, so the sprite never advances even after
			// construction.
			if ( this.loopMode != 0 ) running = true;
			
			frameColumns = numColumns;
			frameRows = numRows;
		}
	}
	
	public AnimatedSprite() {}
	
	/**
	* Advance only when delay specified has passed. Advance by one
	* frame within the defined sequence array.
	*/
	private final void advanceSequence() {
		// Frames advance on paint calls only when more than frameDelay ms have passed, so the real
		// rate is capped by the paint rate.
		if ( System.currentTimeMillis() - lastFrameTime > frameDelay ) {
			
			lastFrameTime = System.currentTimeMillis();
			
			if ( frameSequence != null ) {
				if ( frameColumns != 0 ) {
					if ( column < frameSequence.length ) {
						// With a sequence, column indexes frameSequence rather than the image
						// grid; frame holds the sequence value.
						frame = frameSequence[ column ];
						column++;
					}
				}
				
				if ( frameRows != 0 ) {
					if ( row < frameSequence.length )
						row++;
				}
				
				// Any loopMode other than -1 ends the animation after one pass and clears active,
				// so start() is needed to replay it.
				if ( row == frameSequence.length ) {
					if ( loopMode == -1 ) {
						row = 0;
					}
					else {
						active = false;
						running = false;
						row = 0;
					}
				}

				if ( column == frameSequence.length ) {
					if ( loopMode == -1 ) {
						column = 0;
					}
					else {
						active = false;
						running = false;
						// A finished one-pass animation rests on frame 0, not its last frame.
						frame = 0;
						column = 0;
					}
				}
				
			}
			else advanceGrid();
		}
	}
	
	/**
	* Advance through the image grid by one frame.
	*/
	private final void advanceGrid() {
		
		if ( frameRows != 0 ) {
			// With rows set, frames still step across the columns, since drawFrame samples only
			// the top row.
			if ( column < frameColumns ) {
				frame = column;
				column++;
			}
			
			if ( column == frameColumns ) {
				if ( loopMode == -1 ) {
					column = 0;
				}
				else {
					active = false;
					running = false;
					column = 0;
				}
			}
		}
		else {
			if ( column < frameColumns ) {
				frame = column;
				column++;
			}
	
			if ( column == frameColumns ) {
				if ( loopMode == -1 ) {
					column = 0;
				}
				else {
					active = false;
					running = false;
					frame = 0;
					column = 0;
				}
			}
		}
	}
	
	// Set the pixel position this sprite will be drawn at
	public final void setPosition( int x, int y ) {
		this.x = x;
		this.y = y;
	}
	
	private final void drawFrame( Graphics g ) {
		// Only the top image row is sampled; frame picks the horizontal offset, e.g. frame 3 with
		// 16-pixel frames starts at x 48.
		g.drawRegion( image, frame * frameWidth, 0, frameWidth, frameHeight,
					  javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
		
		if ( paired ) {
			// The paired copy is mirrored and placed just right of the first.
			g.drawRegion( image, frame * frameWidth, 0, frameWidth, frameHeight,
						  javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + frameWidth, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	* Draws the current frame at the stored position.
	*/
	public final void paint( Graphics g ) {
		if ( image == null ) return;
		
		if ( active && running ) {
			advanceSequence();
		}
		drawFrame( g );
	}
	
	public final void paintAt( Graphics g, int x, int y ) {
		setPosition( x, y );
		if ( image == null ) return;
		
		if ( active && running ) {
			advanceSequence();
		}
		drawFrame( g );
	}

	public final void start() {
		active = true;
		running = true;
	}
}
