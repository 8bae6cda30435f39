/*
 * Shows a note screen for an offer loaded from a note text resource and waits for the player's
 * answer. On acceptance it grants the reward tied to the note id, saves and closes. open loads the
 * note's fields, builds the preview text and hands a NoteView to the display, and key presses then
 * browse until the note is confirmed or cancelled. The state field sequences the flow: 0 while
 * browsing, -2 once selected so that update closes the view, -1 when onNoteItem gets -1, and -4
 * after a reward until its dialog is answered. closeNote is the common exit; it restores the
 * previous screen and resumes music.
 */
package unnamed;

import com.MainMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ItemNoteScreen
    implements KeyHandler, DialogListener, ScreenListener
{

    public int noteSlot;
    public int slotCount;
    public ItemListener2 listener;
    public static String codeA;
    public static String codeB;
    public static String codeC;
    public static String codeD;
    private NoteView noteScreen;
    public static boolean flagOpened;
    private TextView noteList;
    private GameMain game;
    public int screenMode;
    private String extraMessage;
    private String noteText;
    private int noteId;
    private int state;
    private Menu menu;

    public ItemNoteScreen(GameMain game)
    {
        noteSlot = 0;
        slotCount = 0;
        this.game = game;
        noteList = new TextView();
        // The list view starts 10 pixels down, spans 320 by 240, and uses 3 columns.
        noteList.setBounds(0, 10, 320, 240);
        noteList.columns = 3;
    }

    public final void countItem(int id)
    {
        GameMain.counters[id]++;
    }

    public final void onNoteItem(int itemId)
    {
        // Id -1 only sets state -1. Any other id is counted in both GameMain.counters and
        // itemCounts, then rewarded, reported to the listener and saved twice before state becomes
        // -4. Music is re-enabled in both cases.
        switch(itemId)
        {
        case -1:
            state = -1;
            break;
        default:
            System.out.println(new StringBuffer().append("itemNote").append(itemId).toString());
            countItem(itemId);
            GameMain.itemCounts[itemId]++;
            applyReward();
            listener.onItemSelected(itemId);
            GameMain.saveGame();
            GameMain.saveSettings();
            state = -4;
            break;
        }
        System.currentTimeMillis();
        GameScreen.setMusicEnabled(true);
    }

    public final void open(int noteId, int slot, String fields[])
    {
        this.noteId = noteId;
        // When no fields are passed, they come from note.txt under the note id as key. Index 1 is
        // the note text, index 3 the slot count, and indexes 0 and 2 go to NoteView.
        if(fields == null)
            fields = (ConfigFile.open("/res/data/note.txt")).getStrings(new StringBuffer().append("").append(noteId).toString());
        screenMode = 2;
        // A non-numeric count throws NumberFormatException, and a count of 0 makes the modulo
        // below throw ArithmeticException.
        slotCount = Integer.parseInt(fields[3]);
        if(fields.length > 5)
            extraMessage = fields[4];
        noteText = fields[1];
        // Wraps the slot into range, so slot 7 with 3 slots gives 1. A negative slot stays
        // negative.
        noteSlot = slot % slotCount;
        populateList();
        GameScreen.setActive(true);
        noteScreen = new NoteView(MainMIDlet.midlet, MainMIDlet.midlet.game, codeB, codeA, fields[2], codeD, screenMode, fields[0], fields[1], codeC);
        noteScreen.listener = this;
        Display.getDisplay(MainMIDlet.midlet).setCurrent(noteScreen);
        Tracker.record(codeB, codeA, fields[2], codeD, screenMode);
    }

    public final void populateList()
    {
        noteList.setText(GameTexts.summonPreview(noteText, noteSlot, slotCount));
        state = 0;
    }

    public final void onKeyReleased(int code)
    {
    }

    public final boolean onKeyPressed(int key)
    {
        if(state == 0)
        {
            int ret;
            // handleKey returns -2 to cancel, which closes the screen and tells the listener. It
            // returns 0 to confirm, which selects the note in the view and sets -2 so that update
            // closes it.
            if((ret = noteList.handleKey(key)) == -2)
            {
                closeNote();
                listener.onItemChanged(noteId);
            } else
            if(ret == 0)
            {
                noteScreen.select(noteId);
                state = -2;
            }
        } else
        if(state == -1 && key == 18)
        {
            closeNote();
            listener.onItemChanged(noteId);
        }
        // Every key press is reported as handled.
        return true;
    }

    public final boolean onKeyHeld(int i)
    {
        return false;
    }

    /**
     * Returns a label for ids 0, 1 and 3 only when their unlock or level cap has been reached. It
     * returns null otherwise, including for id 2.
     */
    public static final String getStatusLabel(int id)
    {
        switch(id)
        {
        case 0:
            if(GameMain.goodsAdded)
                return "Đã mở";
            return null;
        case 1:
            if(GameMain.autoUnlock)
                return "Đã mở";
            return null;
        case 3:
            if(PlayerActor.playerStats.level >= PlayerStats.maxLevel)
                return "Cấp cao nhất !";
            return null;
        default:
            return null;
        }
    }

    private final void applyReward()
    {
        // Note 0 closes at once with no dialog. Every other id shows extraMessage when the note
        // had one, or the standard success text otherwise, with this screen as the dialog
        // listener.
        switch(noteId)
        {
        case 0:
            GameMain.goodsAdded = true;
            closeNote();
            return;
        case 1:
            GameMain.setAutoUnlock(true);
            break;
        case 2:
            GameMain.stageController.addMoney(100000);
            break;
        case 3:
            PlayerActor.playerStats.addLevel(10);
            GameMain.stageController.addMoney(20000);
            break;
        default:
            break;
        }
        if(extraMessage != null)
        {
            GameScreen.showDialog(this, new String[] {
                            extraMessage
                        }, (byte)0);
            return;
        }
        GameScreen.showDialog(this, GameTexts.sendSuccess, (byte)0);
    }

    public final void update()
    {
        // Closes the note view while state is -2.
        switch(state)
        {
        case -2:
            noteScreen.close();
            break;
        default:
            break;
        }
    }

    private final void closeNote()
    {
        GameScreen.setActive(false);
        release();
        GameScreen.restorePreviousScreen();
    }

    private final boolean canConfirm(int id)
    {
        return false;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    public final void release()
    {
        // flagOpened is static, so resetting it here affects every instance.
        state = 0;
        flagOpened = false;
        GameScreen.resumeMusicPlayback();
    }

    public final boolean loadAssets(int i)
    {
        return true;
    }

    public final void onDialogResult(int key, byte type)
    {
        // Only the reward dialog, answered in state -4, is acted on here.
        switch(state)
        {
        case -4:
            if(!canConfirm(noteId))
            {
                closeNote();
                return;
            }
            state = 0;
            noteSlot = 0;
            break;
        default:
            break;
        }
    }

    public final void onResult(boolean confirmed)
    {
        // Accepting runs the same grant as a listed item and closes. Declining closes and notifies
        // the listener with the note id.
        if(confirmed)
        {
            onNoteItem(noteId);
            closeNote();
            return;
        }
        closeNote();
        listener.onItemChanged(noteId);
    }

    /**
     * Fills the static strings passed to NoteView and Tracker. clears sets them back to null along
     * with the opened flag.
     */
    public static void cinitclone()
    {
        codeA = "010";
        codeB = "537";
        codeC = "13900000000";
        codeD = "109";
    }

    public static void clears()
    {
        codeA = null;
        codeB = null;
        codeC = null;
        codeD = null;
        flagOpened = false;
    }

    static
    {
        Static.regClass(6);
        cinitclone();
    }
}
