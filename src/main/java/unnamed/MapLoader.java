/*
 * Loads the definition database once and then answers lookups by id. init reads the file's
 * sections back to back, each with its own count, so their order is fixed: effects, buffs,
 * pickups, roles, goods, elements, maps, stage ids and shared sprites. The stage ids are resolved
 * through the map table, so maps must already be read. A read error stops the reading, and
 * whatever was read before it stays. Every lookup returns null for an unknown key, and nothing is
 * read again after init.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The definition database /res/data/CHGD.dat: effects, buffs, pickups, roles, goods, skills,
 * maps, the world-map stages and shared sprites. A missing file leaves every table empty.
 */
public final class MapLoader {

    /** The world-map stages in map-select order. */
    public MapDef[] worldStages = new MapDef[0];
    /** Every goods record (kind 5) in file order. */
    EntryData[] goods = new EntryData[0];

    /** Records by id, index = kind (1 MarkerDef, 2 Buff, 3 Definition, 4 EffectDef, 5 EntryData). */
    private Hashtable[] tables = new Hashtable[6];
    /** Elements by (id << 8 | level). */
    private Hashtable elements = new Hashtable();
    /**
     * Maps by mapId, including those that are not world stages; the stage list is resolved through
     * this table.
     */
    private Hashtable maps = new Hashtable();
    /** Shared sprites by sprite name + image name. */
    private Hashtable sprites = new Hashtable();

    /**
     * Slot 0 is left null; loadDefinition rejects kind 0 before indexing, so it is never read.
     */
    public MapLoader() {
        for (int i = 1; i < tables.length; i++) {
            tables[i] = new Hashtable();
        }
    }

    /**
     * Must run before any lookup; until then every table is empty and worldStages and goods are
     * zero-length.
     */
    public final void init() {
        InputStream res = ImageLoader.openResource("/res/data/CHGD.dat");
        if (res == null) {
            System.out.println("CHGD.dat not found");
            return;
        }
        DataInputStream in = ImageLoader.wrapStream(res);
        Vector goodsList = new Vector();
        try {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                EffectDef d = new EffectDef();
                d.readFrom(in);
                tables[4].put(new Integer(d.id), d);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                Buff b = new Buff();
                b.load(in);
                tables[2].put(new Integer(b.id), b);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                MarkerDef d = new MarkerDef();
                d.readFrom(in);
                tables[1].put(new Integer(d.id), d);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                Definition d = new Definition();
                d.readFrom(in);
                tables[3].put(new Integer(d.id), d);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                EntryData d = new EntryData();
                d.readFrom(in);
                tables[5].put(new Integer(d.id), d);
                goodsList.addElement(d);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                Element d = new Element();
                d.readFrom(in);
                // Only the low 8 bits of the level enter the key, so id 7 at level 2 is stored
                // under 7 << 8 | 2 = 1794; getElement builds the same key.
                elements.put(new Integer(d.id << 8 | (d.level & 255)), d);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                MapDef d = new MapDef();
                d.readFrom(in);
                maps.put(new Integer(d.mapId), d);
            }
            // The stage count is a single byte, and a negative count gives no stages; a stage id
            // with no map record leaves a null slot.
            n = in.readByte();
            MapDef[] stages = new MapDef[n > 0 ? n : 0];
            for (int i = 0; i < stages.length; i++) {
                stages[i] = findMap(in.readShort());
            }
            // Assigned only after every stage id is read, so a failure inside that loop keeps the
            // previous empty array.
            worldStages = stages;
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String sprite = in.readUTF();
                String image = in.readUTF();
                // The key joins the two bare names, while the files are loaded from under
                // /res/map/.
                sprites.put(sprite + image, new Sprite("/res/map/" + sprite, "/res/map/" + image));
            }
        } catch (IOException e) {
            // Sections read before the error stay filled, and the later ones stay empty.
            e.printStackTrace();
        }
        // Built outside the try, so goods keeps every record read even after a read error.
        goods = new EntryData[goodsList.size()];
        goodsList.copyInto(goods);
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The record of that kind (1 MarkerDef, 2 Buff, 3 Definition, 4 EffectDef, 5 EntryData) and
     * id, or null.
     */
    public final Object loadDefinition(int id, int kind) {
        if (kind < 1 || kind >= tables.length) {
            return null;
        }
        return tables[kind].get(new Integer(id));
    }

    /**
     * The spirit definitions (team 3) in DarlingScreen.levelTable order.
     */
    public final Definition[] loadSpiritDefinitions(int kind) {
        Vector list = new Vector();
        // Column 0 of each levelTable row is the id looked up; unknown ids, records of other types
        // and other teams are skipped, and the order of the rows is kept.
        int[][] table = DarlingScreen.levelTable;
        for (int i = 0; i < table.length; i++) {
            Object o = loadDefinition(table[i][0], kind);
            if (o instanceof Definition && ((Definition) o).targetType == 3) {
                list.addElement(o);
            }
        }
        Definition[] defs = new Definition[list.size()];
        list.copyInto(defs);
        return defs;
    }

    public final Element getElement(int id, int level) {
        return (Element) elements.get(new Integer(id << 8 | (level & 255)));
    }

    /** All goods of that dataType (3 HP, 4 MP). */
    public final EntryData[] getGoodsOfType(int type) {
        // Scans goods in file order, so the result keeps that order; an empty array comes back
        // when nothing matches.
        Vector list = new Vector();
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].dataType == type) {
                list.addElement(goods[i]);
            }
        }
        EntryData[] found = new EntryData[list.size()];
        list.copyInto(found);
        return found;
    }

    /** A preloaded shared sprite, or null. */
    public final Sprite getSprite(String sprite, String image) {
        return (Sprite) sprites.get(sprite + image);
    }

    public final MapDef findMap(int mapId) {
        return (MapDef) maps.get(new Integer(mapId));
    }
}
