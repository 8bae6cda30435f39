/*
 * Keeps every player-facing message in static fields. The class's static block registers it with
 * Static and then calls initStatics, so the texts exist from first use. clears drops them all to
 * null, and initStatics rebuilds them, so any read in between gets null. Two helper methods build
 * messages that embed numbers at call time instead of holding them in fields.
 */
package unnamed;

/**
 * Holds the game's user-facing texts as static fields, filled by initStatics and released by
 * clears, so they can be rebuilt after being dropped.
 */
public final class GameTexts
{    
	static { Static.regClass(25); initStatics(); }
    
    /**
     * Set by initStatics to three entries.
     */
    public static String tips[];
    
    /**
     * Set by initStatics to nine entries.
     */
    public static String credits[];
    /**
     * A single row holding two labels, for music on and music off.
     */
    public static String[][] musicOptions;
    
    public static String notEnoughMoney;
    public static String[] cannotUse;
    public static String[] useSuccess;
    public static String[] transformNeedsSpirit;
    public static String[] sendSuccess;
    public static String[] upgradeSuccess;
    public static String[] transformNoSpiritChange;
    public static String[] transformNoDisciple;
    public static String[] notInvited;
    public static String[] inviteSuccess;
    public static String[] alreadyInvited;
    public static String[] gemsInsufficient;
    public static String[] newGameWarning;
    public static String[] activateSuccess;
    public static String[] needActivate;
    public static String[] sold;
    public static String[] bought;
    public static String[] operationFailed;
    public static String[] swapFirstSpirit;
    public static String[] notInvitedSpirit;
    public static String[] transformStateNoChange;
    
    /**
     * Builds a one-element array with attackCount placed directly before the next word with no
     * space between them, so 3 yields "3lần".
     */
    public static final String[] energyShortage(int attackCount)
    {
        return new String[]{"năng lượng không đủ , " + attackCount + "lần liên kích là có thể đạt được năng lượng "};
    }
    
    /**
     * Returns two lines: spiritName, then a progress text. count is zero-based and is shown plus
     * one, so count 0 with total 5 shows 1 and 5.
     */
    public static final String[] summonPreview(String spiritName, int count, int total)
    {
        return new String[]{spiritName, "trước mặt phát đưa thứ " + (count + 1) + "con , cộng cần phát đưa " + total + "con . "};
    }
    
    /**
     * Reassigns every field with new arrays, so calling it after clears restores all texts;
     * earlier arrays held by callers are not changed.
     */
    public static void initStatics()
    {
        tips = new String[]{
            "có thể khiến cho nhà chơi lập tức học tập tất cả tinh linh kỹ năng . ",
            "nhà chơi lập tức đạt được 10 vạn kim tệ ",
            "có thể để cho nhà chơi đích cấp bậc lập tức tăng lên 10 cấp , cũng tặng 2 vạn kim tệ "
        };
        credits = new String[]{
            "Game viet hoa boi HOAMAI", "Game viet hoa boi HOAMAI", "Game viet hoa boi HOAMAI ", "Game viet hoa boi HOAMAI", "nhà chơi cấp bậc càng cao , tổn thương 、 lớn nhất sinh mạng 、 phòng ngự lực 、 né tránh tỷ lệ càng cao . ", "Game viet hoa boi HOAMAI",
            "Game viet hoa boi HOAMAI", "Game viet hoa boi HOAMAI", "Game viet hoa boi HOAMAI"
        };
        musicOptions = new String[][]{
            {"Âm nhạc: Bật", "Âm nhạc: Tắt"}
        };
        // Chosen from GameScreen.menuOpen at the time of this call: when it is true the shorter
        // text is stored, otherwise the longer one. Later changes to menuOpen have no effect until
        // initStatics runs again.
        notEnoughMoney = GameScreen.menuOpen ? "không đủ tiền " : "không đủ tiền , thương trong thành có thể mua kim tệ ";
        cannotUse = new String[]{"không thể sử dụng "};
        useSuccess = new String[]{"sử dụng thành công ! "};
        transformNeedsSpirit = new String[]{"cần cùng đổi tinh linh mới có thể biến thân"};
        sendSuccess = new String[]{"phát đưa thành công , đã tồn đương . "};
        upgradeSuccess = new String[]{"thăng cấp thành công "};
        transformNoSpiritChange = new String[]{"biến thân trung không cách nào thay đổi tinh linh "};
        transformNoDisciple = new String[]{"biến thân trung không cách nào sử dụng tế đàn "};
        notInvited = new String[]{"chưa cho gọi "};
        inviteSuccess = new String[]{"cho gọi thành công "};
        alreadyInvited = new String[]{"đã cho gọi "};
        gemsInsufficient = new String[]{"bảo thạch số lượng chưa đủ "};
        newGameWarning = new String[]{"mới trò chơi sẽ thanh trừ hết trước kia kịch tình mô thức đích trò chơi ghi chép , xác định bắt đầu mới trò chơi sao ? "};
        activateSuccess = new String[]{"trò chơi kích hoạt thành công , đã tự động tồn đương "};
        needActivate = new String[]{"Cần kích hoạt trò chơi"};
        sold = new String[]{"Đã bán"};
        bought = new String[]{"Đã mua"};
        operationFailed = new String[]{"thao tác thất bại "};
        swapFirstSpirit = new String[]{"xin/mời trước tiên ở tinh linh giới mặt thay đổi tinh linh "};
        notInvitedSpirit = new String[]{"chưa cho gọi tinh linh , xin/mời ở trong trò chơi bên phải mềm kiện thực đơn trung đích tinh linh thực đơn trung cho gọi "};
        transformStateNoChange = new String[]{"biến thân trạng thái không cách nào thay đổi tinh linh "};
        // warnings and tipTexts are declared after the static block without initializers, so the
        // values set here during class initialization are kept.
        warnings = new String[]{"Máu sắp hết !", "Mana sắp hết !"};
        // Indexed by GameEngine.showTip; slot 0 is unused.
        tipTexts = new String[]{"", "Đang biến thân: hãy dùng kỹ năng !"};
    }
    
    /**
     * Sets every text field to null; any read before initStatics runs again sees null.
     */
    public static void clears()
    {
        tips = null; credits = null;
        musicOptions = null;
        notEnoughMoney = null; cannotUse = null;
        useSuccess = null; transformNeedsSpirit = null;
        sendSuccess = null; upgradeSuccess = null;
        transformNoSpiritChange = null; transformNoDisciple = null;
        notInvited = null; inviteSuccess = null;
        alreadyInvited = null; gemsInsufficient = null;
        newGameWarning = null; activateSuccess = null;
        needActivate = null; sold = null;
        bought = null; operationFailed = null;
        swapFirstSpirit = null; notInvitedSpirit = null;
        transformStateNoChange = null;
        warnings = null; tipTexts = null;
    }
    
    // HP and MP warnings shown by PlayerActor.
    public static String[] warnings;
    /**
     * Set by initStatics to two entries, of which only slot 1 holds text.
     */
    public static String[] tipTexts;
}
