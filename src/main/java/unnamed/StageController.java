package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Inventory and money. Holds one entry per goods record (kind 5) of the MapLoader; its count is
 * the owned number.
 */
public final class StageController {

    /** Current engine: its potion shortcuts follow the counts. */
    public GameEngine engine;
    /** Gold. */
    public int money;

    private EntryData[] goods;

    public StageController() {
        // Shares the EntryData objects of MapLoader.goods, so counts live on those records. Every
        // StageController works on the same counts, and creating one resets them.
        goods = GameMain.mapLoader.goods;
        leave();
    }

    /** New game without starter goods: counts and money 0. */
    public final void leave() {
        for (int i = 0; i < goods.length; i++) {
            goods[i].count = 0;
        }
        money = 0;
    }

    /** New game with starter goods: 10 each of goods 1 and 2. */
    public final void enter() {
        leave();
        // A goods id missing from the database is skipped.
        EntryData e = getEntry(1);
        if (e != null) {
            e.count = 10;
        }
        e = getEntry(2);
        if (e != null) {
            e.count = 10;
        }
    }

    /** int money; short n; n x (short id, int count) of the held goods. */
    public final void save(DataOutputStream out) throws IOException {
        // Counted first so the written n matches the rows that follow, because load reads exactly
        // n rows.
        int n = 0;
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].count > 0) {
                n++;
            }
        }
        out.writeInt(money);
        out.writeShort(n);
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].count > 0) {
                out.writeShort(goods[i].id);
                out.writeInt(goods[i].count);
            }
        }
    }

    public final void load(DataInputStream in) throws IOException {
        // Cleared first, so goods absent from the save end at 0.
        leave();
        money = in.readInt();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            EntryData e = getEntry(in.readShort());
            // The count is read even for an unknown id, which keeps the stream aligned with the
            // next row.
            int count = in.readInt();
            if (e != null) {
                e.count = count;
            }
        }
    }

    public final void addMoney(int amount) {
        money += amount;
        // Money never goes below 0.
        if (money < 0) {
            money = 0;
        }
    }

    /** count += n (not below 0); null for an unknown id. */
    public final EntryData addGoods(int id, int n) {
        EntryData e = getEntry(id);
        if (e == null) {
            return null;
        }
        e.count += n;
        if (e.count < 0) {
            e.count = 0;
        }
        // Refreshes the potion shortcuts: dataType 3 (HP) calls initButton(true), and 4 (MP) calls
        // initButton(false).
        if (engine != null) {
            if (e.dataType == 3) {
                engine.initButton(true);
            } else if (e.dataType == 4) {
                engine.initButton(false);
            }
        }
        return e;
    }

    public final int getItemCount(int id) {
        EntryData e = getEntry(id);
        return e == null ? 0 : e.count;
    }

    /** The entry (also at count 0), null if unknown. */
    public final EntryData getEntry(int id) {
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].id == id) {
                return goods[i];
            }
        }
        return null;
    }

    /** Held goods of that dataType, null when none. */
    public final EntryData[] getEntries(int type) {
        Vector list = new Vector();
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].count > 0 && goods[i].dataType == type) {
                list.addElement(goods[i]);
            }
        }
        // Unlike the other lists, this returns null when nothing is held, so callers must check
        // for null.
        return list.size() == 0 ? null : toArray(list);
    }

    /** Held goods that can be used. */
    public final EntryData[] getUsableItems() {
        Vector list = new Vector();
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].count > 0 && goods[i].isVisible) {
                list.addElement(goods[i]);
            }
        }
        return toArray(list);
    }

    /** Held goods with a sell price. */
    public final EntryData[] getSellableItems() {
        Vector list = new Vector();
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].count > 0 && goods[i].offsetY > 0) {
                list.addElement(goods[i]);
            }
        }
        return toArray(list);
    }

    /** All goods with a buy price. */
    public final EntryData[] getShopItems() {
        Vector list = new Vector();
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].offsetX > 0) {
                list.addElement(goods[i]);
            }
        }
        return toArray(list);
    }

    public final boolean buyItem(EntryData e, int n) {
        // offsetX is the buy price and offsetY the sell price: 3 goods at 25 cost 75.
        int cost = e.offsetX * n;
        if (money < cost) {
            return false;
        }
        money -= cost;
        addGoods(e.id, n);
        return true;
    }

    public final boolean sellItem(EntryData e, int n) {
        // Selling more than is held is refused without change.
        if (e.count < n) {
            return false;
        }
        addGoods(e.id, -n);
        money += e.offsetY * n;
        return true;
    }

    private static final EntryData[] toArray(Vector list) {
        EntryData[] items = new EntryData[list.size()];
        list.copyInto(items);
        return items;
    }
}
