package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Effect definition (kind 4): a sprite and the action to play.
 */
public final class EffectDef extends Entity {

    /** Loaded once by getSprite (or Element.load). */
    public Sprite sprite;
    public int action;
    /** False: mirrored instead of rotated. */
    public boolean directional;
    public String imageFile;
    public String spriteFile;

    /**
     * Loaded on first use and then shared by every effect of this definition.
     */
    public final Sprite getSprite(GameEngine e) {
        if (sprite == null) {
            sprite = e.loadSprite(spriteFile, imageFile, true);
        }
        return sprite;
    }

    /**
     * Read order must match the stored record: id, name, script, image file, sprite file, action,
     * directional.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        scriptSource = in.readUTF();
        imageFile = in.readUTF();
        spriteFile = in.readUTF();
        action = in.readByte();
        directional = in.readBoolean();
    }
}
