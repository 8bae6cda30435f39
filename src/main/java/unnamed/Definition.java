/*
 * Holds one record decoded from a binary stream. readFrom fills the inherited id, name, script
 * text and icon plus the fields here in a fixed order, then builds glyphs from the name and
 * script. Each new instance starts with category 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Read-only data definition loaded from a data stream.
 */
public final class Definition extends Entity {

    public String description;
    public String spritePath;
    public byte targetType;
    public int portraitIndex;
    public int[][] entries;

    public int[] costs;
    public int[] requirements;

    public Definition() {
        this.category = 3;
    }

    public final void readFrom(DataInputStream in) {
        try {
            id = in.readShort();
            name = in.readUTF();
            scriptSource = in.readUTF();
            description = in.readUTF();
            spritePath = in.readUTF();
            targetType = in.readByte();
            portraitIndex = in.readByte();
            icon = in.readByte();

            // The count is a signed byte, so zero or a negative value leaves entries unset;
            // SkillCaster checks entries for null before using them.
            byte entryCount = in.readByte();
            parseStrings();

            if (entryCount > 0) {
                entries = new int[entryCount][];
                for (int i = 0; i < entryCount; i++) {
                    // Each entry is a variable-length int array; SkillCaster reads element 0 of
                    // each as a skill id.
                    entries[i] = ImageLoader.readIntArray(in);
                }
            }
        } catch (IOException e) {
            // On a read error the record keeps whatever fields were read before the failure, and
            // no exception reaches the caller.
            e.printStackTrace();
        }
    }

    // Attack boxes {x, y, w, h} cached by ActionRole.buildAnimation.
    public int[] leftHitBox;
    public int[] rightHitBox;
}
