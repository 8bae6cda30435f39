/*
 * Describes a timed effect on a character and builds instances of it. load fills a definition from
 * a stream, takes stacking and type from the id and may look up a linked EffectDef. create asks
 * GameMain.mapLoader for a stored definition by id and copies it. When none is found, it builds a
 * bare one whose name, stacking and debuff flag come from the static id tables. In both cases it
 * then sets the per-use duration, value, percent and chance on the new instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Buff/Debuff Skill - hiệu ứng tạm thời áp lên nhân vật.
public final class Buff extends Entity {

    public int effectId;
    public EffectDef effect;
    public int type;
    public int value;
    public int percent;
    public int remaining;
    public long lastTick;
    public boolean isDebuff;
    public int chance = 100;
    public boolean active;
    public boolean canStack = true;

    /**
     * Hiệu ứng có phải debuff hay không theo id.
     */
    private static final boolean isNegativeEffect(int effectId) {
        // True only for ids 21, 22, 23, 26, 31, 32 and 33; any other id, including unknown ones,
        // is not a debuff.
        switch (effectId) {
            case 21:
            case 22:
            case 23:
            case 26:
            case 31:
            case 32:
            case 33:
                return true;
        }
        return false;
    }

    /**
     * Loại hiệu ứng theo id.
     */
    private static final int getCategory(int effectId) {
        // Ids 1, 8, 20 and 27 give 1 and every other id gives 0; only load stores the result, in
        // type.
        switch (effectId) {
            case 20:
            case 1:
            case 8:
                return 1;
            case 27:
                return 1;
        }
        return 0;
    }

    /**
     * Buff/Debuff có thể chồng hay không.
     */
    private static final boolean isStackable(int effectId) {
        // Only ids 24 and 25 refuse stacking, so any unlisted id stacks, matching the field's
        // initial true.
        switch (effectId) {
            case 24:
            case 25:
                return false;
        }
        return true;
    }

    /**
     * Tên buff theo id.
     */
    private static final String getBuffName(int effectId) {
        // An id without a case, for example 27, yields "error buff=27" rather than null, so
        // callers always get a string.
        switch (effectId) {
            case 1:
                return "trở về lam ";
            case 2:
                return "thêm công ";
            case 3:
                return "thêm phòng";
            case 4:
                return "thêm bạo kích ";
            case 5:
                return "thêm né tránh ";
            case 6:
                return "thêm tốc độ di động ";
            case 7:
                return "thêm toát ra độ cao ";
            case 8:
                return "vô địch ";
            case 9:
                return "giảm tốc độ công kích ";
            case 10:
                return "đi máu ";
            case 11:
                return "đi lam ";
            case 12:
                return "giảm công kích ";
            case 13:
                return "giảm phòng ngự ";
            case 14:
                return "giảm bạo kích ";
            case 15:
                return "giảm né tránh ";
            case 16:
                return "去有害Buff";
            case 17:
                return "hôn mê ";
            case 18:
                return "đốt đốt ";
            case 19:
                return "trúng độc ";
            case 20:
                return "trở về máu ";
            case 21:
                return "lui về phía sau ném ";
            case 22:
                return "hướng tà sau ném ";
            case 23:
                return "đập ngất ";
            case 24:
                return "chấn bình";
            case 25:
                return "nhanh chóng bình ";
            case 26:
                return "đi lên ném ";
            case 30:
                return "thời gian dừng lại ";
            case 33:
                return "phụ đóng băng ";
        }
        return "error buff=" + effectId;
    }

    /**
     * Category 2 is the same kind number that create passes to loadDefinition when looking a buff
     * up.
     */
    public Buff() {
        category = 2;
    }

    /**
     * Tạo buff mới.
     */
    public static final Buff create(int effectId, int chance, int duration, int value, int percent) {
        // The lookup may return null; the fallback below then sets only id, name, canStack and
        // isDebuff, and the other fields keep their defaults.
        Buff buff = (Buff) GameMain.mapLoader.loadDefinition(effectId, 2);
        Buff buffInstance;
        if (buff == null) {
            (buffInstance = new Buff()).id = effectId;
            buffInstance.name = getBuffName(effectId);
            buffInstance.canStack = isStackable(effectId);
            buffInstance.isDebuff = isNegativeEffect(effectId);
        } else {
            // Working on a copy leaves the stored definition unchanged when the per-use fields
            // below are overwritten.
            buffInstance = buff.copy();
        }
        // A duration of 0 is stored as -1, which never runs out.
        buffInstance.remaining = (duration == 0) ? -1 : duration;
        buffInstance.value = value;
        buffInstance.percent = percent;
        // The chance argument overrides the default of 100.
        buffInstance.chance = chance;
        return buffInstance;
    }

    public final Buff copy() {
        Buff copy = new Buff();
        copy.id = id;
        copy.name = name;
        copy.scriptSource = scriptSource;
        copy.effectId = effectId;
        copy.icon = icon;
        copy.anchor = anchor;
        copy.value = value;
        copy.percent = percent;
        copy.chance = chance;
        copy.remaining = remaining;
        copy.active = active;
        copy.canStack = canStack;
        copy.effect = effect;
        copy.type = type;
        // isDebuff is recomputed from id instead of copied; load never sets it, so copies of
        // loaded definitions still get the flag.
        copy.isDebuff = isNegativeEffect(id);
        return copy;
    }

    public final void load(DataInputStream dis) {
        try {
            // The stream must match this order exactly: short id, two UTF strings, short effect
            // id, short anchor, one icon byte, then the active flag.
            id = dis.readShort();
            name = dis.readUTF();
            scriptSource = dis.readUTF();
            effectId = dis.readShort();
            anchor = dis.readShort();
            icon = dis.readByte();
            active = dis.readBoolean();
            canStack = isStackable(id);
            type = getCategory(id);
            // An effect id of 0 or below means no linked effect, and effect keeps its previous
            // value.
            if (effectId > 0) {
                effect = (EffectDef) GameMain.mapLoader.loadDefinition(effectId, 4);
            }
        } catch (IOException ioe) {
            // A read failure is only printed; fields read before it keep their new values and the
            // rest keep their old ones.
            ioe.printStackTrace();
        }
    }

    // Aura anchor.
    public int anchor;
}
