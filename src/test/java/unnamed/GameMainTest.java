/*
 * Checks GameMain's slot table from fresh statics: a repeated id overwrites its value, unknown ids
 * read 0, and auto-unlock gives level 1 to levelTable ids still at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMainTest {

    @Test(timeout = 10000)
    public void slotTableUpdatesTakesEmptySlotsAndAutoUnlockRaisesOnlyEmptyLevels() {
        GameMain.initStatics();
        GameMain.setSlotValue(25, 4);
        GameMain.setSlotValue(27, 2);
        // A second write to id 25 replaces 4 with 6 instead of adding another entry.
        GameMain.setSlotValue(25, 6);
        assertEquals(6, GameMain.getSlotValue(25));
        assertEquals(2, GameMain.getSlotValue(27));
        assertEquals(0, GameMain.getSlotValue(99));

        GameMain.setAutoUnlock(true);
        assertEquals(6, GameMain.getSlotValue(25));
        for (int i = 0; i < DarlingScreen.levelTable.length; i++) {
            int id = DarlingScreen.levelTable[i][0];
            if (id != 25 && id != 27) assertEquals(1, GameMain.getSlotValue(id));
        }
    }
}
