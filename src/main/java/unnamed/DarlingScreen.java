/*
 * Runs a multi-state in-game menu: the player stats page, item use, buying and selling, a skill
 * list with animated previews, a tips list, help text, system options, and a screen for buying,
 * upgrading and switching spirit companions. The owning engine calls render and handleKey each
 * frame. Both switch on the byte field state, so a key handler moves the screen on only through
 * changeState or a direct write to state. Static images come from loadImages and the companion
 * price table from initStatics. Both must exist before any draw or lookup. The static drawStatus
 * and drawPurchaseDialog helpers also serve other screens and need only those statics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as a dialog listener so that confirm dialogs opened here report back through
 * onDialogResult. The two item-listener callbacks are empty.
 */
public final class DarlingScreen
  implements DialogListener, ItemListener2
{
  /**
   * Digit strip images, filled by loadImages from files number1 to number10 into slots 0 to 9.
   */
  public static Image[] numberImages;
  /**
   * Text-label strips indexed by number. Slots 1, 3, 4 and 9 stay null because loadImages skips
   * them.
   */
  public static Image[] wordImages;
  /**
   * Shared HUD and window images. Slot 5 is null, and slots 2 and 7 hold the same file loaded
   * twice.
   */
  public static Image[] uiImages;
  /**
   * Holds one level of back navigation. changeState copies the current state here, and
   * returnToPrevious restores it and then clears it to 0, so a second back goes through
   * changeState(0) to game.goBack.
   */
  private byte prevState = 0;

  private GameEngine game;
  private static Image[] portraitImages;
  public static Sprite chargeSprite;
  public static int[][] levelTable;
  private Definition[] darlings;
  public static AnimatedSprite zhuanEffect;
  /**
   * Current screen mode. It selects both the draw routine in render and the key routine in
   * handleKey. A value with no case, such as 0 after reset, draws only the footer and ignores
   * keys.
   */
  private byte state;
  private Sprite effectSprite;
  /**
   * Quantity being chosen in the buy/sell dialog. It never goes below 0 and is reset to 0 whenever
   * the dialog opens, closes or completes.
   */
  private int pendingCount;
  /**
   * True while the quantity dialog is open over the shop or sell list. While it is set, keys go to
   * handleSelectAction instead of the list.
   */
  private boolean selecting;
  /**
   * Option ids for the current menu. State 2 uses {0,1,2,3}; state 11 uses five or six ids
   * depending on GameScreen.menuOpen.
   */
  private int[] menuOptions = null;
  /**
   * Cursor row shared by the option list (state 11) and the two-row list (state 18). changeState
   * resets it to 0.
   */
  private int menuIndex;
  /**
   * Cursor row for the four-row menu in state 2.
   */
  private int subIndex;
  /**
   * Full-screen text panel used by state 15. Its handleKey returning -2 means leave.
   */
  private HelpScreen renderer = new HelpScreen(0, 0, 320, 240);
  /**
   * Cursor row in the tips list (state 12). It indexes GameTexts.tips and, offset by one, the
   * status and counter lookups.
   */
  private int listIndex;
  private Sprite mapSprite;
  /**
   * Skill or companion element whose effect sprite is animated in state 19.
   */
  private Element currentDarling;
  /**
   * Index into darlings of the companion shown in states 16 and 17. It wraps over
   * portraitImages.length, and it is read later by the body-swap thread.
   */
  private int darlingIndex = 0;
  /**
   * Inventory entry spent to buy or upgrade the current companion. selectDarling sets it from
   * column 1 of levelTable.
   */
  private EntryData selectedItem;
  /**
   * Scroll offset passed to ImageLoader.drawText for the tip text. It starts at -10 and is updated
   * once per frame in drawSelectList.
   */
  private int animCounter = -10;
  /**
   * List widget rebuilt each time states 1, 6, 7 or 10 are entered. Its handleKey returns -2 for
   * back and a row index of 0 or more on selection.
   */
  private ItemPanel itemListView;

  static
  {
      Static.regClass(10);
      // Fills levelTable when the class loads, so that lookups work before any instance exists.
      initStatics();
  }

  public DarlingScreen(GameEngine paramGameEngine)
  {
    this.game = paramGameEngine;
    // Puts the help panel on page 1 once at construction, so state 15 opens on that page.
    this.renderer.showText(1);
  }

  /**
   * Returns the levelTable row whose column 0 equals id. An unknown id falls back to row 0 instead
   * of failing, so prices and items for it come from the first row. Example: id 27 gives 1.
   */
  public static final int getLevelIndex(int id)
  {
    for (int i = 0; i < levelTable.length; i++)
      if (levelTable[i][0] == id)
        return i;
    return 0;
  }

  /**
   * Returns column 3 of the row with this id, which changeDarling compares with the player's
   * level. An unknown id gives -1, which any level passes.
   */
  public static final int getLevelPrice(int id)
  {
    for (int i = 0; i < levelTable.length; i++)
      if (levelTable[i][0] == id)
        return levelTable[i][3];
    return -1;
  }

  /*
   * 蓝钻价格表
   */
  private final int selectValue(int paramInt1, int paramInt2)
  {
    // Returns its second argument unchanged. Callers pass the companion's current level, so the
    // upgrade cost in gems equals that level; for example, level 3 costs 3.
    return paramInt2;
  }

  /**
   * 界面资源加载
   */
  public static final void loadImages()
  {
    //符灵的头像
    portraitImages = new Image[8];
    // Eight portraits, files 0 to 7. This length also sets how far darlingIndex wraps and how many
    // neighbours are shown.
    for (int i = 0; i < portraitImages.length; i++)
      portraitImages[i] = ImageLoader.loadImage("/res/ui/" + i + ".png");
    //符灵旋转特效
    zhuanEffect = new AnimatedSprite(ImageLoader.loadImage("/res/ui/zhuan.png"), 4, 0, -1);
    chargeSprite = new Sprite("/res/ui/c.sprite", "/res/ui/c.png");
    //数字
    numberImages = new Image[10];
    // Runs from 1 to 10 so that file numberN lands in slot N-1.
    for (int i = 1; i < numberImages.length + 1; i++)
      numberImages[i - 1] = ImageLoader.loadImage("/res/ui/number" + i + ".png");
    //文字
    wordImages = new Image[GameScreen.menuOpen ? 14 : 17];
    for (int i = 0; i < wordImages.length; i++)
    {
      if ((i == 1) || (i == 3) || (i == 4) || (i == 9))
        continue;
      wordImages[i] = ImageLoader.loadImage("/res/ui/word" + i + ".png");
    }

    // The order matters because every index below refers to a position in this array; reordering
    // it shifts every reference.
    uiImages = new Image[] { ImageLoader.loadImage("/res/ui/blood.png"), ImageLoader.loadImage("/res/ui/enemyhead.png"), ImageLoader.loadImage("/res/ui/playerhead.png"), ImageLoader.loadImage("/res/ui/icon.png"), ImageLoader.loadImage("/res/ui/ring.png"), null, ImageLoader.loadImage("/res/ui/playerhead1.png"), ImageLoader.loadImage("/res/ui/playerhead.png"), ImageLoader.loadImage("/res/ui/icondi.png"), ImageLoader.loadImage("/res/ui/optionBar.png"), ImageLoader.loadImage("/res/ui/scrollPoint.png"), ImageLoader.loadImage("/res/ui/bar.png"), ImageLoader.loadImage("/res/ui/tiao.png"), ImageLoader.loadImage("/res/ui/tiao1.png"), ImageLoader.loadImage("/res/ui/item.png"), ImageLoader.loadImage("/res/ui/blood_red.png"), ImageLoader.loadImage("/res/ui/blood_blue.png"), ImageLoader.loadImage("/res/ui/blood_exp.png"), ImageLoader.loadImage("/res/ui/icondi2.png"), ImageLoader.loadImage("/res/ui/h1.png"), ImageLoader.loadImage("/res/ui/h2.png") };
  }

  /**
   * Draws frame 8 of the wordImages[2] label strip, then one slot per buff whose icon is 0 or
   * more. Each slot is the uiImages[8] frame with a 24x24 icon from uiImages[3] centred in it, and
   * x advances by the frame width. Buffs with a negative icon are skipped and take no space.
   */
  private static final void drawItemBar(Graphics g, int x, int y, ActionRole role)
  {
    ImageLoader.drawFrame(g, wordImages[2], x, y, wordImages[2].getWidth(), wordImages[2].getHeight() / 9, 8, 0);



    if ((role.buffs != null) && (role.buffs.size() > 0))
    {
      int w = x + (wordImages[2].getWidth() + 2);
      for (int i = 0; i < role.buffs.size(); i++)
      {
        Buff buff= (Buff)role.buffs.elementAt(i);
        if (buff.icon >= 0)
        {
            Image image = uiImages[8];
          g.drawImage(image, w, y, 0);
           ImageLoader.drawRegion(g, uiImages[3], w + (image.getWidth() - 24) / 2, y + (image.getHeight() - 24) / 2, 24, 24, 0, buff.icon, 0);
          w += image.getWidth();
        }
      }
    }
  }

  /*
   * 游戏画面左上角状态栏
   */
  public static final void drawStatus(Graphics g, int x,int y, ActionRole role)
  {
    //仅做窗口剪切作用
    g.setClip(0, 0, 320, 240);
    Image b;
    // Team 0 gets the full player HUD with portrait, HP, MP and experience bars, and the buff row.
    // Any other team gets the compact enemy bar below.
    if (role.team == 0)
    {
      int startX = x;
      int startY = y;
      y = y + 10;

      // The bars start just right of the portrait, overlapping it by 5 pixels. The portrait image
      // depends on typeId, so its width is taken from the same image that is drawn later.
      int d0x = startX + ((role.typeId == 0 ? uiImages[7].getWidth() : uiImages[20].getWidth()) - 5);
      b = uiImages[0];
      g.drawImage(b, d0x, y, 0);
      //红血条
     ImageLoader.drawBar(g, d0x, y + 5, 68, 5, -1, uiImages[15], role.stats.getMaxHp(), role.stats.getHp());
      // The bars are stacked 11 and then 5 pixels apart inside the frame image drawn above. Moving
      // them requires moving that frame too.
      y = y + 11;
      //蓝条
      ImageLoader.drawBar(g, d0x, y, 68, 5, -1, uiImages[16], role.stats.getMaxMp(), role.stats.getMp());
      //经验条
      y =y + 5;
     ImageLoader.drawBar(g, d0x, y, 68, 5, -1, uiImages[17], role.stats.expToNext, role.stats.exp);
      y= y + 10;

      d0x = d0x + 5;
      //头像
      g.drawImage(role.typeId == 0 ? uiImages[7] : uiImages[20], startX, startY, 0);
      drawItemBar(g, d0x, y, role);
      return;
    }

    // Where the level number starts: after the icon frame, or after the name text when there is no
    // icon.
    int d0x = 0;
    // 取贴图下标
    if (role.data.icon >= 0)
    {
      g.drawImage(uiImages[18], x, y, 0);
      // uiImages[1] is a strip of 14 equal head frames. role.data.icon selects the column, centred
      // inside the uiImages[18] frame.
      int c1x = uiImages[1].getWidth() / 14;
      ImageLoader.drawFrame(g, uiImages[1], x + (uiImages[18].getWidth() - c1x) / 2, y + (uiImages[18].getHeight() - uiImages[1].getHeight()) / 2, c1x, uiImages[1].getHeight(), role.data.icon, 1);
      d0x = x + uiImages[18].getWidth();
    }
    else
    {
      g.setColor(0);
      g.drawString(role.spriteName, x, y, 0);
      d0x = x + (g.getFont().stringWidth(role.spriteName) + 5);
    }
    y++;
    //等级
    int c1x = ImageLoader.drawNumber(g, numberImages[2], role.stats.level, d0x, y + 2, 11);
    g.drawImage(wordImages[6], c1x + 5, y, 0);
    y += wordImages[6].getHeight() + 2;
    ImageLoader.drawBorder(g, uiImages[13], d0x, y, 60, 11);
   ImageLoader.drawBar(g, d0x, y + 3, 60, 5, -1, uiImages[15], role.stats.getMaxHp(), role.stats.getHp());
    d0x += 60;
    // Cap image placed right after the 60-pixel HP bar.
    g.drawImage(uiImages[12], d0x, y, 0);
  }

  /*
   * 宠物特效 xiaoshi.sprite
   */
  private final void initEffect()
  {
    // Loads a one-shot effect centred at (160,101). render plays it over whatever state is showing
    // and drops it after one cycle.
    this.effectSprite = this.game.loadSprite("xiaoshi.sprite", "xiaoshi.png", false);
    this.effectSprite.setFrame(0);
    this.effectSprite.x = 160;
    this.effectSprite.y = 101;
  }

  public final void render(Graphics g)
  {
    // States 6 and 7 share the list view, and 16 and 17 share the companion page. The paired
    // handlers tell them apart by comparing state.
    switch (this.state)
    {
    case 1:
      drawSelectBackground(g);
      break;
    case 2:
      drawMenuList(g);
      break;
    case 3:
      drawDetail(g, this.game.player.stats);
      break;
    case 6:
    case 7:
      drawDarlingSelect(g);
      break;
    case 10:
      drawHelp(g);
      break;
    case 11:
      drawOptionList(g);
      break;
    case 12:
      drawSelectList(g);
      break;
    case 15:
      drawScene(g);
      break;
    case 16:
    case 17:
      drawDarlingInfo(g);
      break;
    case 18:
      drawScrollList(g);
      break;
    case 19:
      drawDarlingScene(g);
      break;
    }if (this.effectSprite != null)
    {
      this.effectSprite.paint(g);
      this.effectSprite.update();
      // The effect plays once and is dropped after its last frame has been painted, when update
      // wraps back to frame 0.
      if (this.effectSprite.frameIndex == 0)
        this.effectSprite = null;
    }
    // The footer is drawn last so that the soft-key labels stay on top of the effect and the
    // panels.
    drawFooter(g);
  }

  /**
   * Mirrors render's state switch. States without a case, such as 0, ignore keys.
   */
  public final void handleKey(int paramInt)
  {
    switch (this.state)
    {
    case 2:
      handleOptionKey(paramInt);
      return;
    case 3:
      handleSubKey(paramInt);
      return;
    case 12:
      handleListKey(paramInt);
      return;
    case 18:
      handleSubMenuKey(paramInt);
      return;
    case 1:
      handleItemKey(paramInt);
      return;
    case 10:
      handleDarlingPick(paramInt);
      return;
    case 15:
      handleSceneKey(paramInt);
      return;
    case 19:
      handleSessionKey(paramInt);
      return;
    case 11:
      handleShopKey(paramInt);
      return;
    case 6:
    case 7:
      handleDarlingKey(paramInt, this.state == 7);
      return;
    case 16:
    case 17:
      handleConfirmKey(paramInt, this.state == 17);
      return;
    }
  }

  /*
   * 人物属性界面
   */
  private final void drawDetail(Graphics g, PlayerStats player)
  {
    //蓝色界面
    GameMain.animations.drawWindow(g, 72, 15, 176, 210);
    //控制头部
  drawHeaderBanner(g, 1);

    // Layout starts at x=77 and y=35 inside the window drawn at (72,15).
    int d0x = 77;
    int d0y = 0;
    //主角头像
   g.drawImage(player.playerId == 0 ? uiImages[6] : uiImages[19], 77, 35, 0);
    // Adds 3 pixels only in the second branch, because the conditional expression binds + 3 to
    // uiImages[19].getWidth() alone.
    d0x += (player.playerId == 0 ? uiImages[6].getWidth() : uiImages[19].getWidth() + 3);
    // wordImages[2] is a strip of 9 label rows. The label frame height is one ninth of the image.
    int unusedc3x = wordImages[2].getHeight() / 9;
    int i = wordImages[2].getWidth();
    //等级
    d0y = 35 + 5;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 0, 0);
    int j = ImageLoader.drawNumber(g, numberImages[2], player.level, d0x + i, d0y + 2, 11);
    g.drawImage(wordImages[6], j + 5, d0y, 0);
    //经验
    d0y += unusedc3x + 2;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 3, 0);
   ImageLoader.drawNumberPair(g, numberImages[3], player.exp, player.expToNext, d0x + i, d0y + 2, 11, 10);
    d0y += unusedc3x + 2;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 1, 0);
    ImageLoader.drawNumberPair(g, numberImages[3], player.getHp(), player.getMaxHp(), d0x + i, d0y + 2, 11, 10);
    d0y += unusedc3x + 2;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 2, 0);
    ImageLoader.drawNumberPair(g, numberImages[3], player.getMp(), player.getMaxMp(), d0x + i, d0y + 2, 11, 10);
    d0y += 20;
    int i1 = 225;
    // The attribute box reaches from the current y down to 30 pixels above y=225.
    int m = i1 - d0y - 30;
    GameMain.animations.drawBox(g, 82, d0y, 156, m);
    d0y += 10;
    d0x = 102;
    //攻击力
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 4, 0);
    ImageLoader.drawNumber(g, numberImages[3], player.getAct(), d0x + i, d0y + 2, 11);
    //防御力
    d0y += unusedc3x + 5;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 5, 0);
    ImageLoader.drawNumber(g, numberImages[3], player.getDefend(), d0x + i, d0y + 2, 11);
    //命中
    d0y += unusedc3x + 5;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 6, 0);
    ImageLoader.drawNumber(g, numberImages[3], player.getDodge(), d0x + i, d0y + 2, 11);
    d0y += unusedc3x + 5;
    ImageLoader.drawFrame(g, wordImages[2], d0x, d0y, i, unusedc3x, 7, 0);
    ImageLoader.drawNumber(g, numberImages[3], player.getCrit(), d0x + i, d0y + 2, 11);
    //金币
    drawMoney(g, 120, d0y + unusedc3x + 10 + 10);
  }

  private static final void drawMoney(Graphics g, int x, int y)
  {
    //金币
    ImageLoader.drawFrame(g, wordImages[0], x, y, wordImages[0].getWidth(), wordImages[0].getHeight() >> 2, 2, 0);
   ImageLoader.drawNumber(g, numberImages[2], GameMain.stageController.money, x + wordImages[0].getWidth() + 5, y + 2, 11);
  }

  /**
   * The stats page only responds to back; every other key is ignored.
   */
  private final void handleSubKey(int key)
  {
    switch (key)
    {
    case 18:
      returnToPrevious();
      break;
    default:
      break;
    }
  }

  private final void drawDarlingSelect(Graphics g)
  {
    GameMain.animations.drawWindow(g, 72, 15, 176, 210);
    drawHeaderBanner(g, 5);
    this.itemListView.paint(g);
    drawMoney(g, 120, 207);
    // The dialog's third argument is true for the sell list (state 6) and false for the shop
    // (state 7).
    if (this.selecting)
      drawPurchaseDialog(g, this.pendingCount, this.state != 7, (EntryData)this.itemListView.getSelectedItem());
  }

  /**
   * Keys 15 and 16 change the quantity, 17 or 19 confirm, and 18 cancels. The last flag blocks
   * confirm and cancel; the only caller passes false. A confirm with quantity 0 does nothing.
   */
  private final void handleSelectAction(EntryData item, int key, boolean selling, boolean paramBoolean)
  {
    switch (key)
    {
    default:
      break;

    case 15:
      if (this.pendingCount <= 0)
        return;
      this.pendingCount = (-1 + this.pendingCount);
      return;
    case 16:
      // Increases only while canAfford allows it. When selling, this caps the quantity at the
      // owned count; when buying, there is no cap here and buyItem decides.
      if (!canAfford(selling, this.pendingCount, item))
        return;
      this.pendingCount = (1 + this.pendingCount);
      return;
    case 17:
    case 19:
      if (paramBoolean)
        return;
      if (this.pendingCount <= 0)
        break;
      if (selling)
      {
        if (GameMain.stageController.sellItem(item, this.pendingCount))
        {
          // After a sale the list is rebuilt and reset from the current sellable items, so entries
          // sold out are removed.
          EntryData[] arrayOfGoods = GameMain.stageController.getSellableItems();
          this.itemListView.setItemsAndReset(arrayOfGoods);
          GameScreen.showDialog(this, GameTexts.sold, (byte)0);
          this.selecting = false;
          this.pendingCount = 0;
          return;
        }
        GameScreen.showDialog(this, GameTexts.operationFailed, (byte)0);
        return;
      }
      if (GameMain.stageController.buyItem(item, this.pendingCount))
      {
        this.selecting = false;
        this.pendingCount = 0;
        GameScreen.showDialog(this, GameTexts.bought, (byte)0);
        return;
      }
      // A failed purchase is reported as not enough money, whatever the reason buyItem failed.
      GameScreen.showDialog(this, new String[] { GameTexts.notEnoughMoney }, (byte)0);
      return;

    case 18:
      if (paramBoolean)
        return;
      this.selecting = false;
      this.pendingCount = 0;
      return;
    }
  }

  /**
   * When selling, returns true while count is below the owned amount, so it answers whether one
   * more can be added. Example: owning 3, count 2 gives true and count 3 gives false. Buying
   * always returns true.
   */
  public static final boolean canAfford(boolean selling, int count, EntryData item)
  {
    if (selling)
    {
      if (count < item.count)
        return true;
      return false;
    }
    return true;
  }

  /**
   * Draws a 160-wide box centred on a 320x240 screen with four text rows. Example: if lineHeight
   * were 16, the height would be 18*4+10=82 and the top (240-82-20)>>1=69.
   */
  public static final void drawPurchaseDialog(Graphics paramGraphics, int paramInt, boolean paramBoolean, EntryData paramEntryData)
  {
      int k = (ImageLoader.lineHeight+2)*4 + 10;
      int p = 160;
      int q = (320 - p) / 2;
      int k1 = (240 - k - 20) >> 1;
      // The unit price shown is the entry's offsetY when the flag is true (selling) and offsetX
      // otherwise. The total is that price times the quantity.
      int m = paramBoolean ? paramEntryData.offsetY : paramEntryData.offsetX;
      GameMain.animations.drawBox(paramGraphics, q, k1, p, k);
      k1 += 10;
      paramGraphics.setColor(ImageLoader.fontColor);
      paramGraphics.drawString("Giá: " + m, q + 10, k1, 0);
      k1 += (ImageLoader.lineHeight + 2);
      paramGraphics.drawString("Số lượng: ", q + 10, k1, 0);
      int n = q + 10 + ImageLoader.font.stringWidth("Số lượng: ");
      Image localImage3;
      Image image2;
      // uiImages[14] holds two side-by-side arrows. Frame 0 appears before the number when it can
      // go down, and frame 1 after it when canAfford allows going up.
      if (paramInt > 0)
      {
          localImage3 = uiImages[14];
          ImageLoader.drawFrame(paramGraphics, localImage3, n, k1 + (ImageLoader.lineHeight-localImage3.getHeight()) / 2,localImage3.getWidth()/2, localImage3.getHeight(), 0, 1);
          n = n +  localImage3.getWidth()/2 + 5;
      }
      paramGraphics.drawString("" + paramInt, n, k1, 0);
      if (canAfford(paramBoolean, paramInt, paramEntryData))
      {
          image2 = uiImages[14];
          ImageLoader.drawFrame(paramGraphics, image2, n+ ImageLoader.font.stringWidth("" + paramInt)+5,k1 + (ImageLoader.lineHeight-image2.getHeight())/2,image2.getWidth()/2,image2.getHeight(), 1,1);
      }
      k1 += (ImageLoader.lineHeight + 2);
      paramGraphics.drawString("Tổng: " + m * paramInt, q + 10, k1, 0);
      k1 += (ImageLoader.lineHeight + 2);
      drawMoney(paramGraphics, q + 10, k1);
      k1= k1 + 20;
      // canAfford returns true whenever the flag is false, so the red line drawn here depends only
      // on that call's result.
      if ((!paramBoolean) && (!canAfford(paramBoolean, paramInt, paramEntryData)) && (paramInt == 0))
      {
          paramGraphics.setColor(16711680);
          paramGraphics.drawString("Không đủ tiền !", q + 10 + (160 - paramGraphics.getFont().stringWidth("Không đủ tiền !")) / 2, k1, 0);
      }
  }

  /**
   * The flag is true in the shop (state 7). Passing !buying makes state 6 a sell dialog. Selecting
   * a row opens the quantity dialog at 0 instead of acting at once.
   */
  private final void handleDarlingKey(int key, boolean buying)
  {
    int i;
    if (this.selecting)
      handleSelectAction((EntryData)this.itemListView.getSelectedItem(), key, !buying, false);
    else
	if ((i = this.itemListView.handleKey(key)) == -2)
	{
	  returnToPrevious();
	  return;
	}
    else if (i >= 0)
    {
      this.selecting = true;
      this.pendingCount = 0;
    }
  }

  /*
   * 在选中项两侧画箭头
   */
  private final void drawSelectionArrows(Graphics g, int left, int right, int y, int height)
  {
    // Centres the selector arrows vertically on the row and places them 5 pixels outside the left
    // and right edges of the row.
    int d0y = y + (height - MenuScreen.selector.frameHeight) / 2;
    MenuScreen.selector.paintAt(g, left - MenuScreen.selector.frameWidth - 5, d0y);
    MenuScreen.selector.paintAt(g, right + 5, d0y);
  }

  private final void drawMenuList(Graphics g)
  {
    int d0w = wordImages[5].getWidth() + 20;
    int d0h = wordImages[5].getHeight() + 20;
    int d0x = (320 - d0w) >> 1;
    int d0y = (240 - d0h) >> 1;
      // wordImages[5] holds four menu rows stacked vertically. subIndex picks which quarter gets
      // the arrows.
      int rowHeight = wordImages[5].getHeight() >> 2;
    g.drawImage(wordImages[5], d0x, d0y, 0);

    drawSelectionArrows(g, d0x, d0x + wordImages[5].getWidth(), d0y + this.subIndex * rowHeight, rowHeight);
  }

    /**
     * 执行菜单中选中的一项
     * @param option
     */
  private final void handleMenuAction(int option)
  {
    // Ids come from menuOptions for state 2: 0 opens companion summoning (17), 1 the stats page, 2
    // item use, and 3 the skill list. The skill list requires the player to have a body, since
    // state 10 reads its skills.
    switch (option)
    {
    case 0:
      changeState((byte)17);
      return;
    case 1:
      changeState((byte)3);
      return;
    case 2:
      changeState((byte)1);
      return;
    case 3:
      if (this.game.player.body == null)
      {
        GameScreen.showDialog(this, GameTexts.swapFirstSpirit, (byte)0);
        return;
      }
      changeState((byte)10);
      return;
    }
  }

  private final void handleOptionKey(int key)
  {
    switch (key)
    {
        default:
            break;
        case 13:
      // Up and down wrap around the menuOptions array: moving up from row 0 goes to the last row,
      // and moving down past the end goes to row 0.
      this.subIndex = (-1 + this.subIndex);
      if (this.subIndex < 0)
      {
        this.subIndex = (-1 + this.menuOptions.length);
        return;
      }
      break;
     case 14:

      this.subIndex = (1 + this.subIndex);
      if (this.subIndex >= this.menuOptions.length)
      {
        this.subIndex = 0;
        return;
      }
      break;
        //点击确定
    case 17:
    case 19:
      handleMenuAction(this.menuOptions[this.subIndex]);
      return;
        //点击返回
    case 18:
      // Back leaves this screen entirely, not just the menu.
      this.game.goBack();
    }
  }

  private final void drawScrollList(Graphics g)
  {
    int d0w = wordImages[10].getWidth();
    int d0h = wordImages[10].getHeight();
    int d0x = (320 - d0w) >> 1;
    int d0y = (240 - d0h) >> 1;
      // wordImages[10] holds two rows, matching the fixed wrap at 2 in handleSubMenuKey.
      int rowHeight = wordImages[10].getHeight() >> 1;
    g.drawImage(wordImages[10], d0x, d0y, 0);

    drawSelectionArrows(g, d0x, d0x + wordImages[10].getWidth(), d0y + rowHeight * this.menuIndex, rowHeight);
  }

  /**
   * Two-row chooser: row 0 opens the shop (state 7) and row 1 the sell list (state 6). The rows
   * wrap at the hard-coded count of 2.
   */
  private final void handleSubMenuKey(int key)
  {
    switch (key)
    {
    case 13:
      this.menuIndex = (-1 + this.menuIndex);
      if (this.menuIndex < 0)
      {
        this.menuIndex = 1;
        return;
      }
      break;

    case 14:
      this.menuIndex = (1 + this.menuIndex);
      if (this.menuIndex >= 2)
      {
       this. menuIndex = 0;
       return;
      }
      break;

    case 17:
    case 19:
      switch (this.menuIndex)
      {
      case 1:
        changeState((byte)6);
        break;
      case 0:
        changeState((byte)7);
        break;
      default:
          break;
      }
      return;

    case 18:
      returnToPrevious();
    }
  }

  private final void drawOptionList(Graphics g)
  {
    int b = wordImages[7].getWidth();
    int h = wordImages[7].getHeight();
    // wordImages[7] has 6 rows, one per option id. Each row draws the frame named by its id, so
    // when option 0 is dropped the list starts at frame 1.
    int c0h = wordImages[7].getHeight() / 6;
    int x = (320 - b) >> 1;
    int y = (240 - h) >> 1;
    for (int i = 0; i < this.menuOptions.length; i++)
    {
      if (this.menuIndex == i)
      {
        drawSelectionArrows(g, x, x + wordImages[7].getWidth(), y, c0h);
      }
      ImageLoader.drawFrame(g, wordImages[7], x, y, wordImages[7].getWidth(), c0h, this.menuOptions[i], 0);
      y += c0h;
    }
  }

  /**
   * Acts on the option id under the cursor, not the row number. That keeps the actions right
   * whether or not option 0 is in the list.
   */
  private final void handleShopKey(int key)
  {
    switch (key)
    {
    default:
    	break;
    case 13:
      this.menuIndex = (-1 + this.menuIndex);
      if (this.menuIndex < 0)
      {
        this.menuIndex = (-1 + this.menuOptions.length);
        return;
      }
      break;

    case 14:
      this.menuIndex = (1 + this.menuIndex);
      if (this.menuIndex >= this.menuOptions.length)
      {
        this.menuIndex = 0;
        return;
      }
      break;

    case 17:
    case 19:
      switch (this.menuOptions[this.menuIndex])
      {
      case 0:
           if (!GameMain.goodsAdded)
           {
               GameScreen.showDialog(null, new String[]{"Chức năng chưa mở !"}, (byte)0);
               return;
           }
           changeState((byte)12);
           return;
      case 1:
          changeState((byte)7);
          return;
      case 2://返回主城
        if (GameMain.itemNames[13] != null)
        {
          GameScreen.showDialog(null, new String[] { GameMain.itemNames[13] }, (byte)0);
          return;
        }

        // Dialog type 4 is the one onDialogResult checks. Accepting it while in state 11 returns
        // to town.
        GameScreen.showDialog(this, new String[]{"Bạn muốn về thành ?"},(byte)4);
        return;
      case 3://音乐开关
        // Toggles the shared music flag and resumes or pauses playback to match it.
        GameScreen.musicPlaying = !GameScreen.musicPlaying;
        if (GameScreen.musicPlaying)
        {
          GameScreen.resumeMusicPlayback();
          return;
        }

        GameScreen.pauseMusic();
        return;
      case 4:
            changeState((byte)15);
            return;
      case 5://返回菜单
          // Also a type-4 dialog, handled by onDialogResult as option 5.
          GameScreen.showDialog(this, new String[]{"Trở về menu ?"},(byte)4);
          return;
      }
      return;

    case 18:
      this.game.goBack();
      return;
    }
  }

  private final void drawScene(Graphics g)
  {
      renderer.paint(g);
  }

  private final void handleSceneKey(int key)
  {
    // Writes state directly instead of calling changeState, so prevState and the menu cursor are
    // kept and the option list reopens on the same row.
    if (this.renderer.handleKey(key) == -2)
    {
      this.state = 11;
      return;
    }
  }

  private final void drawSelectList(Graphics g)
  {
    GameMain.animations.drawWindow(g, 72, 15, 176, 210);
    drawHeaderBanner(g, 4);

    int y = 35;
    int x = 72 + (176 - wordImages[14].getWidth()) / 2;
    // wordImages[14] and [15] hold four rows each, one per tip. The highlighted row is drawn from
    // [15] and the others from [14].
    int unusedc2y = wordImages[14].getHeight() >> 2;
    int width_c2y = 5 + unusedc2y;
    for (int i = 0; i < GameTexts.tips.length; i++)
    {
      if (this.listIndex == i)
      {
        drawSelectionArrows(g, x, x + wordImages[14].getWidth(), y, unusedc2y);
          ImageLoader.drawFrame(g, wordImages[15], x, y, wordImages[15].getWidth(), unusedc2y, i, 0);
      }
      else
      {
        ImageLoader.drawFrame(g, wordImages[14], x, y, wordImages[14].getWidth(), unusedc2y, i, 0);
      }
      y += width_c2y;
    }

    y += 20;
    // The text box fills from below the list to 10 pixels above y=225. The text area is then inset
    // 5 pixels on each side.
    int d0h = 225 - y - 10;
    GameMain.animations.drawBox(g, 82, y, 156, d0h);
    y += 5;
    d0h -= 10;
    int i = ImageLoader.drawText(g, GameTexts.tips[this.listIndex], 87, y, 146, d0h, ImageLoader.fontColor, this.animCounter);
    // A positive result from drawText makes the tip scroll one step per frame. Once animCounter
    // passes that value it restarts at minus the box height, so the text scrolls in again from
    // below.
    if (i > 0)
    {
      this.animCounter++;
      if (this.animCounter > i)
        this.animCounter = (-d0h);
    }
    else
    {
      this.animCounter = 0;
    }
  }

  private final void handleListKey(int key)
  {
    switch (key)
    {
    case 13:
      this.listIndex = (-1 + this.listIndex);
      if (this.listIndex < 0)
      {
        this.listIndex = (-1 + GameTexts.tips.length);
        return;
      }
      break;

    case 14:
      this.listIndex = (1 + this.listIndex);
      if (this.listIndex >= GameTexts.tips.length)
      {
        this.listIndex = 0;
        return;
      }
      break;

    case 17:
    case 19:
      String d0r;
      // List rows are numbered from 1 in the status, menu and counter lookups. A non-null status
      // label is shown instead of opening the menu.
      if ((d0r = ItemNoteScreen.getStatusLabel(1 + this.listIndex)) != null)
      {
        GameScreen.showDialog(null, new String[] { d0r }, (byte)0);
        return;
      }
      GameScreen.showMenu(this, 1 + this.listIndex, GameMain.counters[(1 + this.listIndex)], null);
      return;

    case 18:
      // Returns to the option list by writing state directly, keeping prevState and skipping
      // changeState's setup and checks.
      this.state = 11;
    }
  }

  private final void drawHelp(Graphics g)
  {
    GameMain.animations.drawWindow(g, 72, 15, 176, 210);
    drawHeaderBanner(g, 2);
    this.itemListView.paint(g);
  }

    /**
     * Row index results come from the skill list built from player.body.skills. Only key 19 acts
     * on them; other selections do nothing.
     */
    private final void handleDarlingPick(int key)
    {
        int result;
        if ((result = this.itemListView.handleKey(key)) == -2)
        {
            returnToPrevious();
            return;
        }
        // Key 19 previews the skill the list returned.
        if (key == 19 && result >= 0)
        {
            startDarlingSession(this.game.player.body.skills[result]);
        }
    }

  /**
   * Clearing prevState after use means a second back from the restored state exits the screen
   * through changeState(0).
   */
  private final void returnToPrevious()
  {
    changeState(this.prevState);
    this.prevState = 0;
  }

  /**
   * Pixel offset of the preview sprite from its base point. Kinds 4 and 8 share (-70,-30), kind 7
   * uses (-40,-40), and any other kind gets null, which the caller treats as no offset.
   */
  private static final int[] getSpriteOffset(int kind)
  {
    switch (kind)
    {
    default:
      return null;
    case 8:
      return new int[] { -70, -30 };
    case 7:
      return new int[] { -40, -40 };
    case 4:
    }
    return new int[] { -70, -30 };
  }

  /**
   * Prepares the element for state 19. It loads its data, starts the last action of its effect
   * sprite at frame 0, and places it at (160,193) plus the offset for its type; for example, type
   * 7 lands at (120,153). It keeps the camera's UI sprite as the backdrop.
   */
  private final void startDarlingSession(Element paramElement)
  {
    this.mapSprite = this.game.camera.getUiSprite();
    this.currentDarling = paramElement;
    this.currentDarling.load();
    // actionCount - 1 picks the final action in the sprite's list.
    this.currentDarling.effect.sprite.setAction(this.currentDarling.effect.sprite.actionCount - 1);
    this.currentDarling.effect.sprite.setFrame(0);
    int[] offset = getSpriteOffset(this.currentDarling.type);
    this.currentDarling.effect.sprite.x = 160 + (offset != null ? offset[0] : 0);
    this.currentDarling.effect.sprite.y = 193 + (offset != null ? offset[1] : 0);
    changeState((byte)19);
  }

  private final void drawDarlingScene(Graphics g)
  {
    g.setColor(0);
    // Fills the window interior black first, then clips to the window so the map backdrop cannot
    // spill outside it.
    g.fillRect(74, 17, 172, 206);
    g.setClip(72, 15, 176, 210);
    // The clip is restored to the full screen before the frame and header are drawn over the
    // window edge.
    this.mapSprite.paint(g, 72, 222);
    g.setClip(0, 0, 320, 240);
    int y = 15;
    GameMain.animations.drawBoxColored(g, 72, y, 176, 210, -1);
    drawHeaderBanner(g, 2);
    this.currentDarling.effect.sprite.paint(g);
    // update advances the preview each frame, so it loops for as long as the state lasts.
    this.currentDarling.effect.sprite.update();
  }

  /**
   * Only key 18 leaves the preview; key 17 and all other keys are ignored.
   */
  private final void handleSessionKey(int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case 17:
      return;
    case 18:
    }
    returnToPrevious();
  }

  private final void drawSelectBackground(Graphics g)
  {
    GameMain.animations.drawWindow(g, 72, 15, 176, 210);
    drawHeaderBanner(g, 3);
    this.itemListView.paint(g);
    drawMoney(g, 120, 207);
  }

    /**
     * Only entries with category 5 can be used from here. If using one drops its count to 0, the
     * list is refreshed with setItems, without a reset.
     */
    private final void handleItemKey(int key)
    {
        int result;
        if ((result = this.itemListView.handleKey(key)) == -2)
        {
            returnToPrevious();
            return;
        }
        Entity goods;
        if (result >= 0 && (goods = this.itemListView.getSelectedItem()).category == 5)
        {
            this.game.useItem((EntryData)goods, true);
            if (goods.count <= 0)
                this.itemListView.setItems(GameMain.stageController.getUsableItems());
        }
    }

  /*
   * 符灵信息界面
   */
  private final void drawDarlingInfo(Graphics graphics)
  {
      //蓝色界面
    GameMain.animations.drawWindow(graphics, 72, 15, 176, 210);
      drawHeaderBanner(graphics, this.state == 16 ? 9 : 0);
      // The slot value is the companion's level, and 0 or less means it is not yet owned. It
      // decides whether the level, upgrade price and owned marker are shown.
      int b0 = GameMain.getSlotValue(this.darlings[this.darlingIndex].id);
      //等级
      if (b0 > 0)
    {
        int c0x = ImageLoader.drawNumber(graphics, numberImages[2], b0, 100, 45, 11) + 2;
        graphics.drawImage(wordImages[6], c0x, 43, 0);
    }
      graphics.drawImage(uiImages[8], 140, 35, 0);
      //道具贴图
      ImageLoader.drawRegion(graphics, uiImages[3], 140 + (uiImages[8].getWidth() - 24) / 2, 35 + (uiImages[8].getHeight() - 24) / 2, 24, 24, 0, this.selectedItem.icon, 0);
      int startX = 140 + (uiImages[8].getWidth() + 5);
      //价格
      ImageLoader.drawFrame(graphics, wordImages[13], startX, 35, wordImages[13].getWidth(), wordImages[13].getHeight() >> 1, 0, 0);
    // Owned companions show the upgrade cost (their level). Others show the base price from column
    // 2 of levelTable, which is 10 for every current row.
    ImageLoader.drawNumber(graphics, numberImages[2], b0 > 0 ? selectValue(0, b0) : levelTable[getLevelIndex(this.darlings[this.darlingIndex].id)][2], startX + uiImages[8].getWidth() + 5, 37, 11);
      int d0y = 35 + ((wordImages[13].getHeight() >> 1) + 2);
      //持有数量
      ImageLoader.drawFrame(graphics, wordImages[13], startX, d0y, wordImages[13].getWidth(), wordImages[13].getHeight() >> 1, 1, 0);
    ImageLoader.drawNumber(graphics, numberImages[2], this.selectedItem.count, startX + uiImages[8].getWidth() + 5, d0y + 2, 11);
      d0y +=20;
      //上一个符灵
      GameMain.animations.drawBox(graphics, 81, d0y + 10, 40, 40);
      graphics.setClip(83, d0y + 10 + 2, 36, 36);
      // The previous and next portraits wrap over portraitImages.length. This matches the 8 rows
      // of levelTable only while darlings has the same length.
      int c0x = darlingIndex==0 ? portraitImages.length-1 : darlingIndex-1;
      int curPortrait = this.darlings[c0x].portraitIndex;
      // Each portrait is centred in its 40-pixel box by shifting it back by half the size
      // difference. The clip trims it to the box interior.
      graphics.drawImage(portraitImages[curPortrait], 81 - (portraitImages[0].getWidth() - 40) / 2, d0y + 10 - (portraitImages[0].getHeight() - 40) / 2, 0);
    //当前符灵
    GameMain.animations.drawBox(graphics, 130, d0y, 60, 60);
    graphics.setClip(132, d0y + 2, 56, 56);
    curPortrait = this.darlings[this.darlingIndex].portraitIndex;
    graphics.drawImage(portraitImages[curPortrait], 130 - (portraitImages[0].getWidth() - 60) / 2, d0y - (portraitImages[0].getHeight() - 60) / 2, 0);
    graphics.setClip(0, 0, 320, 240);
    if (b0 > 0)
    {
        graphics.drawImage(wordImages[11], 160, d0y + 60 + 5, Graphics.HCENTER | Graphics.BOTTOM);
    }
    //下一个符灵
    GameMain.animations.drawBox(graphics, 199, d0y + 10, 40, 40);
    graphics.setClip(201, d0y + 10 + 2, 36, 36);
      c0x = darlingIndex==portraitImages.length-1 ? 0 : darlingIndex+1;
    curPortrait = this.darlings[c0x].portraitIndex;
    graphics.drawImage(portraitImages[curPortrait], 199 - (portraitImages[0].getWidth() - 40) / 2, d0y + 10 - (portraitImages[0].getHeight() - 40) / 2, 0);
    graphics.setClip(0, 0, 320, 240);
    int y = d0y + 65;
    GameMain.animations.drawBox(graphics, 87, y, 146, 225-y-10);
    graphics.setColor(ImageLoader.fontColor);
    // The companion name is wrapped into the 126-pixel text area of the lower box.
    ImageLoader.drawWrappedText(graphics, this.darlings[this.darlingIndex].name, 97, y + 10, 126, ImageLoader.fontColor, 2, 2);
    if (this.state == 16)
    {
      if (b0 > 0)
      {
          // In state 16 the soft key shows label 4 for an owned companion and 6 otherwise,
          // matching upgrade versus buy in handleConfirmKey.
          GameScreen.drawSoftKey(graphics, 4, true);
          return;
      }
      GameScreen.drawSoftKey(graphics, 6, true);
    }
  }

  /*
   * 召唤符灵
   */
  private final void changeDarling()
  {
    System.out.println("changeDarling");
    // Switching is refused while the player is mid-transformation.
    if (this.game.player.changingBody)
    {
        GameScreen.showDialog(this, GameTexts.transformStateNoChange, (byte)0);
        return;
    }
    // The level requirement from levelTable column 3 is skipped when menuOpen or autoUnlock is
    // set. Example: id 26 needs level 40.
    if ((!GameScreen.menuOpen) && (!GameMain.autoUnlock))
    {
        int requiredLevel = getLevelPrice(this.darlings[this.darlingIndex].id);
        if (this.game.player.stats.level < requiredLevel)
        {
            GameScreen.showDialog(this, new String[] { "cần nhân vật chánh cấp bậc" + requiredLevel + "cấp " }, (byte)0);
            return;
        }
    }
    int value = GameMain.getSlotValue(this.darlings[this.darlingIndex].id);
    if (value > 0)
    {
      // Picking the companion already in use just leaves the screen without reloading it.
      if ((this.game.player.body != null) && (this.game.player.body.typeId == this.darlings[this.darlingIndex].id))
      {
        this.game.goBack();
        return;
      }
      long time = System.currentTimeMillis();
      GameScreen.showText(true, " Thay thế ...");
      // The swap runs on a separate thread while a wait message is shown. That thread removes the
      // old body, builds the new one, stores its id in GameMain.darlingId, rebuilds the buttons,
      // and then hides the message and leaves. It reads darlings and darlingIndex through the
      // static accessors when it runs, not when it is started.
      new Thread()
      {
        public final void run()
        {
          GameEngine localGameEngine = DarlingScreen.getGame(DarlingScreen.this);
          localGameEngine.player.removeBody();
          DarlingScreen.getGame(DarlingScreen.this).player.createBody(DarlingScreen.getDarlings(DarlingScreen.this)[DarlingScreen.getDarlingIndex(DarlingScreen.this)].id);
          GameMain.darlingId = DarlingScreen.getDarlings(DarlingScreen.this)[DarlingScreen.getDarlingIndex(DarlingScreen.this)].id;
          DarlingScreen.getGame(DarlingScreen.this).setupButtons();
          System.gc();
          try
          {
            Thread.sleep(100L);
          }
          catch (InterruptedException localInterruptedException)
          {
            localInterruptedException.printStackTrace();
          }
          GameScreen.showText(false, null);
          DarlingScreen.getGame(DarlingScreen.this).goBack();
        }
      }
      .start();
      return;
    }
    GameScreen.showDialog(this, GameTexts.notInvited, (byte)0);
  }

  /*
   * 花钻石
   */
  private final boolean buyDarling()
  {
    // Buying is refused for a companion already owned. Otherwise it costs column 2 of levelTable
    // from the item in column 1. On success it plays the effect, removes the items, and sets the
    // level to 1.
    if (GameMain.getSlotValue(this.darlings[this.darlingIndex].id) > 0)
    {
        GameScreen.showDialog(this, GameTexts.alreadyInvited, (byte)0);
        return false;
    }
    // Example: id 25 needs 10 of item 11, so owning 9 shows the shortage dialog and changes
    // nothing.
    if (this.selectedItem.count < levelTable[getLevelIndex(this.darlings[this.darlingIndex].id)][2])
    {
        GameScreen.showDialog(this, GameTexts.gemsInsufficient, (byte)0);
        return false;
    }
    initEffect();
    // The cost is removed by adding a negative amount to the entry's id.
    GameMain.stageController.addGoods(this.selectedItem.id, -levelTable[getLevelIndex(this.darlings[this.darlingIndex].id)][2]);
    GameMain.setSlotValue(this.darlings[this.darlingIndex].id, 1);
    GameScreen.showDialog(this, GameTexts.inviteSuccess, (byte)0);
    return true;
  }

  /*
   * 花钻石--成功并升级
   */
  private final void upgradeDarling()
  {
    int count;
    // Upgrading requires ownership and stops at level 10. Each step costs as many items as the
    // current level and raises the level by one. Example: level 3 costs 3 and becomes 4.
    if ((count = GameMain.getSlotValue(this.darlings[this.darlingIndex].id)) <= 0)
    {
        GameScreen.showDialog(this, GameTexts.notInvitedSpirit, (byte)0);
        return;
    }
    if (count == 10)
    {
        GameScreen.showDialog(this, new String[] { "Cấp cao nhất !" }, (byte)0);
        return;
    }
    if (this.selectedItem.count < this.selectValue(0, count))
    {
        GameScreen.showDialog(this, GameTexts.gemsInsufficient, (byte)0);
        return;
    }
    initEffect();
    GameMain.stageController.addGoods(this.selectedItem.id, -this.selectValue(0, count));
    GameMain.setSlotValue(this.darlings[this.darlingIndex].id, count + 1);
    GameScreen.showDialog(this, GameTexts.upgradeSuccess, (byte)0);
  }

  /**
   * Keys 15 and 16 step through companions with wraparound and refresh selectedItem. Key 17
   * summons in state 17, and in state 16 upgrades an owned companion or buys a new one. Key 19
   * previews the element named by the companion's first entry.
   */
  private final void handleConfirmKey(int key, boolean summon)
  {
      switch (key)
      {
          default:
              break;
          case 15:
              this.darlingIndex = (-1 + this.darlingIndex);
              if (this.darlingIndex < 0)
              {
                  this.darlingIndex = (-1 + portraitImages.length);
              }
              selectDarling(this.darlingIndex);
              this.animCounter = 0;
              return;
          case 16:
              this.darlingIndex = (1 + this.darlingIndex);
              if (this.darlingIndex >= portraitImages.length)
              {
                  this.darlingIndex = 0;
              }
              selectDarling(this.darlingIndex);
              return;
          case 17:
              if (summon)
              {
                  changeDarling();
                  return;
              }
              //花钻石
              if (GameMain.getSlotValue(this.darlings[this.darlingIndex].id) > 0)
              {
                  upgradeDarling();
                  return;
              }
              buyDarling();
              return;
          case 18:
              //点击返回
              returnToPrevious();
              break;
          case 19:
              startDarlingSession(GameMain.mapLoader.getElement(this.darlings[this.darlingIndex].entries[0][0], 1));
              return;
      }
  }

  /*
   * 界面头部标题
   */
  private final void drawHeaderBanner(Graphics graphics, int titleIndex)
  {
    // wordImages[8] holds 10 title rows. The title row is centred on the window and on y=15, since
    // j+15 works out to 15 minus half a row.
    int c4h = wordImages[8].getHeight() / 10;
    int j = 15 - c4h / 2 - 15;
      // The ring image is drawn once to the left of centre and again with transform 2 starting 10
      // pixels right of centre.
      graphics.drawImage(uiImages[4], 160 - uiImages[4].getWidth() - 10, 15 - uiImages[4].getHeight() / 2 - 10, 0);
      ImageLoader.drawRegion(graphics, uiImages[4], 160+10, 15 - uiImages[4].getHeight() / 2 - 10, uiImages[4].getWidth(), uiImages[4].getHeight(), 2, 0, 0);
      int x = 72 + (176 - wordImages[8].getWidth()>>1);
      ImageLoader.drawFrame(graphics, wordImages[8], x, j+15, wordImages[8].getWidth(), c4h, titleIndex, 0);
  }

  /**
   * Returns to the idle state, in which render draws only the footer and handleKey ignores every
   * key.
   */
  public final void reset()
  {
    this.effectSprite = null;
    this.state = 0;
    this.prevState = 0;
  }

  private final void drawFooter(Graphics g)
  {
    // States 10, 16, 17 and 19 draw the wordImages[12] hint at the bottom centre instead of soft
    // key 0. State 17 also shows soft key 9. Soft key 1 is drawn in every state.
    switch (this.state)
    {
    case 10:
      g.drawImage(wordImages[12], 160, 235, Graphics.HCENTER | Graphics.BOTTOM);
      break;
    case 16:
      g.drawImage(wordImages[12], 160, 235, Graphics.HCENTER | Graphics.BOTTOM);
      break;
    case 17:
      GameScreen.drawSoftKey(g, 9, true);
      g.drawImage(wordImages[12], 160, 235, Graphics.HCENTER | Graphics.BOTTOM);
      break;
    case 19:
      g.drawImage(wordImages[12], 160, 235, Graphics.HCENTER | Graphics.BOTTOM);
      break;
    default:
      GameScreen.drawSoftKey(g, 0, true);
      break;
    }
    GameScreen.drawSoftKey(g, 1, false);
  }

  /**
   * Returns false and leaves everything unchanged when the move is blocked. A move is blocked when
   * a body change bars states 16 and 17, or when GameMain.itemNames holds a message at this
   * state's index, which is then shown. State 0 exits the screen instead.
   */
  public final boolean changeState(byte state)
  {
      if (state == 0)
      {
          this.game.goBack();
          return true;
      }
      if (this.game.player.changingBody)
      {
          if (state == 17)
          {
              GameScreen.showDialog(null, GameTexts.transformNoSpiritChange, (byte)0);
              return false;
          }
          if (state == 16)
          {
              GameScreen.showDialog(null, GameTexts.transformNoDisciple, (byte)0);
              return false;
          }
      }
      if (GameMain.itemNames[state] != null)
      {
          GameScreen.showDialog(null, new String[] { GameMain.itemNames[state] }, (byte)0);
          return false;
      }
      // Only one previous state is kept. Moving forward twice loses the first one, so back returns
      // only one step.
      this.prevState = this.state;
      this.state = state;
      // All cursors reset on every successful change, so each list opens at its first row.
      this.listIndex = 0;
      this.menuIndex = 0;
      this.subIndex = 0;
      switch (state)
      {
      case 1:
      {
          this.itemListView = new ItemPanel(1);
          // States 1, 6, 7 and 10 each build a fresh two-row list in the same 156x170 area. They
          // differ only in their source items, and the shop also hides counts.
          this.itemListView.rowCount = 2;
          this.itemListView.setBounds(82, 35, 156, 170);
          EntryData[] items = GameMain.stageController.getUsableItems();
          this.itemListView.setItemsAndReset(items);
          return true;
      }
      case 2:
          this.menuOptions = new int[] { 0, 1, 2, 3 };
          return true;
      case 3:
          return true;
      case 6:
      {
          this.itemListView = new ItemPanel(6);
          this.itemListView.rowCount = 2;
          this.itemListView.setBounds(82, 35, 156, 170);
          EntryData[] items = GameMain.stageController.getSellableItems();
          this.itemListView.setItemsAndReset(items);
          return true;
      }
      case 7:
      {
          this.itemListView = new ItemPanel(7);
          this.itemListView.rowCount = 2;
          this.itemListView.showCount = false;
          this.itemListView.setBounds(82, 35, 156, 170);
          EntryData[] items = GameMain.stageController.getShopItems();
          this.itemListView.setItemsAndReset(items);
          return true;
      }
      case 10:
      {
          this.itemListView = new ItemPanel(10);
          this.itemListView.rowCount = 2;
          this.itemListView.setBounds(82, 35, 156, 170);
          // Reads the current body's skills, which is why handleMenuAction checks for a body
          // before entering this state.
          Element[] hud = this.game.player.body.skills;
          this.itemListView.setItemsAndReset(hud);
          return true;
      }
      case 11:
          // Option 0 opens the tips list. It is left out when menuOpen is set, and in that case
          // loadImages leaves wordImages without the slots the tips list draws.
          if (GameScreen.menuOpen)
              this.menuOptions = new int[] { 1, 2, 3, 4, 5 };
          else
              this.menuOptions = new int[] { 0, 1, 2, 3, 4, 5 };
          return true;
      case 16:
      case 17:
          // Companion definitions are loaded once and kept for the life of this screen.
          if (this.darlings == null)
              this.darlings = GameMain.mapLoader.loadSpiritDefinitions(3);
          // Finds the first entry with the current companion's id. With unique ids this is
          // darlingIndex itself, so the call mainly refreshes selectedItem from the current
          // inventory.
          for (int i = 0; i < this.darlings.length; i++)
          {
              if (this.darlings[this.darlingIndex].id == this.darlings[i].id)
              {
                  selectDarling(i);
                  break;
              }
          }
          return true;
      case 19:
          return true;
      default:
          return true;
      }
  }

  private final void selectDarling(int index)
  {
    this.darlingIndex = index;
    // Looks up the spend item in column 1 of the companion's levelTable row. An id not in the
    // table falls back to row 0.
    this.selectedItem = GameMain.stageController.getEntry(levelTable[getLevelIndex(this.darlings[this.darlingIndex].id)][1]);
  }

  public final void onDialogResult(int paramInt, byte paramByte)
  {
    // Only type-4 dialogs accepted with result 0 while the option list is showing have an effect.
    // The selected option id decides between returning to the menu (5) and returning to town (2).
    if ((paramByte == 4) && (paramInt == 0) && (this.state == 11))
    {
      if (this.menuOptions[this.menuIndex] == 5)
      {
        GameScreen.handleGameEvent(0);
        return;
      }
      if (this.menuOptions[this.menuIndex] == 2)
      {
        GameEngine.enterMapDefault();
        return;
      }
    }
  }

  public final void onItemChanged(int paramInt)
  {
  }

  public final void onItemSelected(int paramInt)
  {
  }

  /**
   * Static accessors that let the body-swap thread in changeDarling read this instance's fields.
   */
  public static final GameEngine getGame(DarlingScreen paramDarlingScreen)
  {
    return paramDarlingScreen.game;
  }

  public static final Definition[] getDarlings(DarlingScreen paramDarlingScreen)
  {
    return paramDarlingScreen.darlings;
  }

  public static final int getDarlingIndex(DarlingScreen paramDarlingScreen)
  {
    return paramDarlingScreen.darlingIndex;
  }

  /**
   * The 8 rows line up with the 8 portraits. Prices are column 2, and getLevelIndex and
   * getLevelPrice search on column 0.
   */
  public static void initStatics()
  {
    // 每行：符灵id，所需道具id，价格，需要等级
    levelTable = new int[][]{{25, 11, 10, 0}, {27, 10, 10, 20}, {24, 12, 10, 0}, {26, 15, 10, 40}, {29, 14, 10, 50},
            {28, 13, 10, 30}, {23, 9, 10, 0}, {22, 16, 10, 60}};
  }

  /**
   * Drops all shared images and the price table. loadImages and initStatics must run again before
   * this screen draws or looks up a price.
   */
  public static void clears()
  {
    numberImages = null;
    wordImages = null;
    uiImages = null;
    portraitImages = null;
    chargeSprite = null;
    levelTable = null;
    zhuanEffect = null;
  }
}
