package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One map; for a world-map stage also its stage entry.
 */
public final class MapDef {

    public int mapId;
    /** Map file under /res/data/. */
    public String dataFile;
    /** Script file under /res/data/, "null" = none. */
    public String scriptFile;
    public String title;
    public String lockedMessage;
    public int startX;
    public int startY;
    /** 0 enters with spawn type 2, others with 3. */
    public int kind;

    /**
     * Field order is the map record layout in CHGD.dat: short id, four UTF strings, two shorts,
     * one byte. Changing it shifts every record read after this one.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        // Shorts are signed, so ids, startX and startY range from -32768 to 32767.
        mapId = in.readShort();
        dataFile = in.readUTF();
        scriptFile = in.readUTF();
        title = in.readUTF();
        lockedMessage = in.readUTF();
        startX = in.readShort();
        startY = in.readShort();
        kind = in.readByte();
    }
}
