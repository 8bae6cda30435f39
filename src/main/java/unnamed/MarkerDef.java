/*
 * Pickup record of the definition database, read field by field in stream order by MapLoader; its
 * buffs and goods rows describe what collecting it grants.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Pickup definition (kind 1).
 */
public final class MarkerDef extends Entity {

    /** Rows {buffId, rate, ms, value, percent}. */
    public int[][] buffs;
    /** Rows {goodsId, count}. */
    public int[][] goods;
    public String imageFile;
    public String spriteFile;
    public int action;

    public final void readFrom(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        scriptSource = in.readUTF();
        imageFile = in.readUTF();
        spriteFile = in.readUTF();
        action = in.readByte();
        // Both matrices are read after the fixed fields, in this order.
        buffs = ImageLoader.readMatrix(in);
        goods = ImageLoader.readMatrix(in);
    }
}
