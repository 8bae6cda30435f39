/*
 * Checks the helpers that the start and title-menu code relies on: cutting sections out of text
 * and scrolling them in the pager, wrapping cells at an exact width, round trips of the stream
 * helpers through the record store, and the level formula evaluator. The headless display is set
 * up once for the class before any test runs. The save test deletes the store before and after
 * itself, so its hand-written record 2 never reaches another test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the start and title-menu jobs rest on: help sections, save records, stat formulas. */
public class StartRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        HeadlessLcdui.init();
    }

    @Test(timeout = 10000)
    public void helpSectionsCutFromCrlfTextAndScrollStaysInRange() {
        // Every line ends in CRLF; a section is the text between its start and end markers, so
        // "help" gives the five lines A to E once split on "\r\n".
        String text = "help\r\nA\r\nB\r\nC\r\nD\r\nE\r\nendHelp\r\nabout\r\nF\r\nendAbout\r\n";
        String help = ConfigFile.extractSection(text, "help", "endHelp");
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E"}, ImageLoader.split(help, "\r\n"));
        assertEquals("F", ConfigFile.extractSection(text, "about", "endAbout"));
        // A section whose markers are missing comes back as the empty string, not null.
        assertEquals("", ConfigFile.extractSection(text, "credits", "endCredits"));

        GameMain.initAnimations(); // the pager's images (title menu loading step 7)
        TextView view = new TextView();
        // The height fits exactly three rows, each the row height plus a 2 px gap, so five lines
        // allow a largest offset of 5 - 3 = 2.
        view.setBounds(0, 0, 320, 3 * (WrappedText.getRowHeight() + 2));
        view.setText(ImageLoader.split(help, "\r\n"));
        // Down (14) answers -1 on every press, even after the offset has stopped at 2 and can go
        // no further.
        for (int i = 0; i < 5; i++) assertEquals(-1, view.handleKey(14));
        assertEquals(2, view.scrollOffset);
        // Five presses of Up bring the offset back and hold it at 0.
        for (int i = 0; i < 5; i++) view.handleKey(13);
        assertEquals(0, view.scrollOffset);
        // F1 (17) and F2 (18) answer 0 and -2, the values the pager's caller reads to tell the two
        // keys apart.
        assertEquals(0, view.handleKey(17));
        assertEquals(-2, view.handleKey(18));
    }

    @Test(timeout = 10000)
    public void wrappedRowsHoldOnlyTheCellsThatFitWhenTheWidthDividesExactly() {
        // width 98, cell 8, gap 2: ten cells fill the row, the eleventh starts the next
        String[] text = {"abcdefghijk"};
        // Ten cells take 10 * 8 + 9 * 2 = 98 px, exactly the width, so the eleventh letter opens a
        // second row; both split variants must agree on this.
        assertEquals(2, WrappedText.split(text, 98, 8, 2, 0, 0).length);
        assertEquals(2, WrappedText.splitWithIndices(text, 98, 8, 2, 0, null).length);
    }

    @Test(timeout = 10000)
    public void saveRecordsKeepNullsAndSettingsAloneAreNoSave() throws Exception {
        // Starts with no store, so record 1 is surely absent.
        deleteStore();
        try {
            checkRoundTrip();
        } finally {
            deleteStore(); // record 2 here is not in the settings layout
        }
    }

    /**
     * Deleting a store that does not exist throws, which is ignored here.
     */
    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("CHGDsave");
        } catch (Exception e) {
            // no store
        }
    }

    static void checkRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Null entries and null arrays are written on purpose; reading back must return them as
        // null, not as empty values.
        StreamUtil.writeStrings(out, new String[] {"Bình máu", null, "c"});
        StreamUtil.writeStrings(out, null);
        StreamUtil.writeInts2D(out, new int[][] {{1, -2}, null});
        StreamUtil.writeBooleans(out, new boolean[] {true, false});
        StreamUtil.writeInts(out, null);
        // Only record 2 is written, so the store holds settings but no game.
        SaveStore.saveRecord(bytes.toByteArray(), 2);

        assertNull(SaveStore.readRecord(1));
        // With record 1 absent, loading must leave saveExists false.
        GameMain.loadGame();
        assertFalse(GameMain.saveExists);

        // The readers run in the same order as the writers above; each must consume exactly the
        // bytes its writer produced, or every later read would be misaligned.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord(2)));
        assertArrayEquals(new String[] {"Bình máu", null, "c"}, StreamUtil.readStrings(in));
        assertNull(StreamUtil.readStrings(in));
        int[][] rows = StreamUtil.readInts2D(in);
        assertArrayEquals(new int[] {1, -2}, rows[0]);
        assertNull(rows[1]);
        boolean[] flags = StreamUtil.readBooleans(in);
        assertEquals(2, flags.length);
        assertEquals(true, flags[0]);
        assertEquals(false, flags[1]);
        assertNull(StreamUtil.readInts(in));
    }

    @Test(timeout = 10000)
    public void statFormulasKeepPrecedenceOrderSignsAndLevel() {
        // With g = 5: 100 + 10 * 4 * 4 = 260, so multiplication binds tighter than addition.
        assertEquals(260, ExpressionEvaluator.evaluateWith("100+10*(g-1)*(g-1)", 5));
        // Subtraction groups to the left: (20 - 5) - 3 = 12, not 20 - (5 - 3) = 18.
        assertEquals(12, ExpressionEvaluator.evaluateWith("20-5-3", 1));
        // Division groups to the left: 100 / 5 = 20, then 20 / 2 = 10.
        assertEquals(10, ExpressionEvaluator.evaluateWith("100/g/2", 5));
        assertEquals(36, ExpressionEvaluator.evaluateWith("2*g+g", 12));
        // A leading minus applies to the first number: -5 + 10 * 2 = 15.
        assertEquals(15, ExpressionEvaluator.evaluateWith("-5+g*2", 10));
        // A minus right after an operator negates the next number: 3 * -2 = -6.
        assertEquals(-6, ExpressionEvaluator.evaluateWith("g*-2", 3));
        // A blank formula evaluates to 0.
        assertEquals(0, ExpressionEvaluator.evaluateWith(" ", 3));
    }
}
