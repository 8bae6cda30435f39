package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The game's RMS store "CHGDsave": record 1 = game, record 2 = settings.
 */
public final class SaveStore {

    private static final String STORE = "CHGDsave";

    /** Writes record id, creating the store and any missing records before it. */
    public static final void saveRecord(byte[] data, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // setRecord needs an existing record, so empty records fill every id up to id: saving
            // record 2 into a new store adds ids 1 and 2.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each open is paired with one close on every path.
            close(rs);
        }
    }

    /** The record, or null when the store or record is missing or empty. */
    public static final byte[] readRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, false);
            // Ids never added read as null here instead of going through the exception.
            if (id >= rs.getNextRecordID()) return null;
            byte[] data = rs.getRecord(id);
            // An empty placeholder left by saveRecord reads as null, just like a missing record.
            if (data == null || data.length == 0) return null;
            return data;
        } catch (Exception e) {
            // no store yet, or the record was never written
            return null;
        } finally {
            close(rs);
        }
    }

    private static final void close(RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
