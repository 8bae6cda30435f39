package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One skill at one level.
 */
public final class Element extends Entity {

    /** Projectile pattern (ActionRole.playSkillEffect), 95 = at the target's feet. */
    public int type;
    public EffectDef effect;
    /** 4 in front, 1 at the feet, else the centre. */
    public int anchor;
    /** Rows {speed, angle, offsetX, offsetY}; angle in degrees clockwise from up, 0 = aim. */
    public int[][] bulletDefs;
    public boolean aimed;
    /** The effects fall. */
    public boolean gravity;
    /** Buffs go to the owner; no button. */
    public boolean passive;
    /** Cast less than cooldown ms ago. */
    public boolean cooling;
    /** MP checked at cast, charged per hit. */
    public int manaCost;
    /** Damage bonus. */
    public int power;
    /** ms. */
    public int cooldown;
    public Buff[] buffs;

    /** bulletDefs as read. */
    private int[][] bulletRecord;
    private long castTime;
    /** Elements whose cooldown is running. */
    private static Vector coolingList = new Vector();

    public final void readFrom(DataInputStream in) throws IOException {
        id = in.readShort();
        level = in.readByte();
        name = in.readUTF();
        scriptSource = in.readUTF();
        icon = in.readShort();
        type = in.readByte();
        int effectId = in.readShort();
        anchor = in.readByte();
        aimed = in.readBoolean();
        gravity = in.readBoolean();
        passive = in.readBoolean();
        manaCost = in.readShort();
        power = in.readShort();
        cooldown = in.readShort();
        bulletRecord = ImageLoader.readMatrix(in);
        // bulletDefs is a working copy that casts may change. bulletRecord keeps the angles as
        // read, for createBullets and reset.
        bulletDefs = copyRows(bulletRecord);
        buffs = GameEngine.makeBuffs(ImageLoader.readMatrix(in));
        // An id of 0 or less means the skill has no effect.
        if (effectId > 0) {
            effect = (EffectDef) GameMain.mapLoader.loadDefinition(effectId, 4);
        }
        parseStrings();
    }

    /**
     * Rows {speedX, speedY, offsetX, offsetY}: the speed split by the angle.
     */
    public final int[][] createBullets() {
        int[][] rows = new int[bulletDefs.length][];
        for (int i = 0; i < rows.length; i++) {
            int[] d = bulletDefs[i];
            // Degrees clockwise from up, with y growing downwards. Speed 8 at 90 gives {8, 0}; at
            // 0 it gives {0, -8}.
            double a = d[1] * Math.PI / 180.0;
            rows[i] = new int[] { round(d[0] * Math.sin(a)), round(-d[0] * Math.cos(a)), d[2], d[3] };
            // the cast wrote its aim into the shared row: aimed rows go back to 0 for the next cast
            if (bulletRecord[i][1] == 0) {
                bulletDefs[i][1] = 0;
            }
        }
        return rows;
    }

    private static final int round(double v) {
        // Halves round up: 2.5 gives 3, -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    /** Clears the cooldown and restores bulletDefs from the record. */
    public final void reset() {
        cooling = false;
        coolingList.removeElement(this);
        bulletDefs = copyRows(bulletRecord);
    }

    /** Makes sure effect.sprite is loaded. */
    public final void load() {
        if (effect != null && effect.sprite == null) {
            // Loads straight from the /res/map/ paths instead of through GameEngine.loadSprite.
            effect.sprite = new Sprite("/res/map/" + effect.spriteFile, "/res/map/" + effect.imageFile);
        }
    }

    /** Called by Effect.bind when the skill is cast. */
    final void startCooldown() {
        castTime = GameClock.getTicks();
        // A zero cooldown never enters the list. Casting again while cooling only moves castTime,
        // so the wait restarts from the new cast.
        if (cooldown > 0 && !cooling) {
            cooling = true;
            coolingList.addElement(this);
        }
    }

    /** Ends the cooldowns that have run out (once per frame, BasePanel.animate of the player). */
    static final void updateCooling() {
        long now = GameClock.getTicks();
        // Walks backwards so removeElementAt does not skip the next entry.
        for (int i = coolingList.size() - 1; i >= 0; i--) {
            Element e = (Element) coolingList.elementAt(i);
            // Cast at tick 1000 with cooldown 1500: free from tick 2500 on.
            if (now - e.castTime >= e.cooldown) {
                e.cooling = false;
                coolingList.removeElementAt(i);
            }
        }
    }

    private static final int[][] copyRows(int[][] rows) {
        if (rows == null) {
            return null;
        }
        int[][] copy = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = new int[rows[i].length];
            System.arraycopy(rows[i], 0, copy[i], 0, rows[i].length);
        }
        return copy;
    }
}
