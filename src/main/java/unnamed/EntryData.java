/*
 * Holds one data entry of category 5 and fills it from a binary stream. readFrom reads a fixed
 * field order: short id, byte type, two UTF strings, four booleans, five shorts, an int, then a
 * byte count of hit-box arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EntryData extends Entity {
	
	public boolean canSolid = true;

	public boolean isVisible = true;
	public boolean isAnimated = true;
	public int value;
	public int percent;
	
	public int offsetX;
	public int offsetY;
	public int[][] hitBoxes;
	public int[] nameChars;
	
	public EntryData() {
		category = 5;
	}
	
	public final void readFrom(DataInputStream data) {
		try {
			id = data.readShort();
			dataType = data.readByte();
			name = data.readUTF();
			System.out.println("dataType=" + dataType + "name=" + name);
			nameChars = GameMain.wordFont.toChars(name);
			scriptSource = data.readUTF();
			isVisible = data.readBoolean();
			canSolid = data.readBoolean();
			isAnimated = data.readBoolean();
			// This boolean and the int below are unused, but they must still be read so that later
			// fields stay aligned.
			data.readBoolean();
			
			value = data.readShort();
			percent = data.readShort();
			offsetX = data.readShort();
			offsetY = data.readShort();
			icon = data.readShort();
			data.readInt();
			
			// The count is a signed byte, so a value of 128 or more reads as negative and, like
			// zero, leaves hitBoxes null.
			int len = data.readByte();
	        
			parseStrings();
			// The reset keeps an entry that is reread with no boxes from holding boxes from an
			// earlier read.
			hitBoxes = null;
			
			if (len > 0) {
	            hitBoxes = new int[len][];
	            for (int i = 0; i < len; i++) {
	            	hitBoxes[i] = ImageLoader.readIntArray(data);
	            }
	        }
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// Goods type: 1 level-up, 3 HP, 4 MP (others: buffs only).
	public int dataType;
}
