/*
 * Holds one behaviour record and reads it from a stream in a fixed order: id, two UTF strings,
 * range, flag bytes and booleans, three shorts, then two matrices. Discarded reads keep the stream
 * aligned, and an IOException is printed while the fields already read are kept.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SkillData extends Entity {

	public int range;
	public int power;
	public int level;
	public boolean repeatable;
	public int[][] conditions;
	public int[][] hitBoxes;
	public int cooldown;
	public int retryDelay;
	public int tolerance;
	
	public final void readFrom(DataInputStream stream) {
		
		try {
			id = stream.readShort();
			name = stream.readUTF();
			scriptSource = stream.readUTF();
			range = stream.readShort();
			// Read and discarded to stay aligned with the record layout, as are the boolean and
			// byte after repeatable.
			stream.readByte();
			power = stream.readByte();
			level = stream.readByte();
			repeatable = stream.readBoolean();
			stream.readBoolean();
			stream.readByte();
			cooldown = stream.readShort();
			retryDelay = stream.readShort();
			tolerance = stream.readShort();
			conditions = ImageLoader.readMatrix(stream);
			hitBoxes = ImageLoader.readMatrix(stream);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
}
