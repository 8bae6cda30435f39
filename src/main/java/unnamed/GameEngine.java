/*
 * Runs one map's play session. It keeps the lists of monsters, projectiles, gears, panels and
 * items, updates them in update() and draws them in paint() along with the HUD, combo counter,
 * floating text, screen shake and flash. A map is loaded in two phases: enterMap stores the spawn
 * point in statics and asks the screen to quit, then a new engine runs onEvent codes 0 to 3 in
 * order. Combat is settled in checkMonsterTouch and updateEffects, both through applyDamage, and
 * buffs are dispatched by id in applyBuff, applyBuffEffectOnly and revertBuffEffect. The transform
 * sequence is a state machine that paint steps through updateBodyAnim; a timer checked in update
 * starts its reverse.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the dialog and item listener interfaces so that dialogs and the revive menu report
 * back through onDialogResult, onItemSelected and onItemChanged.
 */
public final class GameEngine implements DialogListener, ItemListener2 {

    /**
     * Screen point of each map-select marker. Index i also picks worldStages[i] and the unlock
     * flag tested with GameMain.isFlagSet(i). Set in initStatics and nulled in clears.
     */
    private static int[][] mapPositions;

    /**
     * True while the pause menu owns the keys. handleSystemKey sets it and goBack clears it; paint
     * then renders the menu and onKeyPress routes keys to it.
     */
    public boolean isPaused;
    /**
     * Set by hideFace. While true, paint skips the status bars, buttons, soft keys and player
     * effect, but still draws the world.
     */
    private boolean isInputPaused;

    /**
     * bodyEffect and returnEffect are the two effect frames of the transform sequence; each is
     * created and nulled as the stages of updateBodyAnim move on.
     */
    private Frame bodyEffect = null;
    private Frame returnEffect = null;
    /**
     * 0 when no sequence runs; the other values are the stages handled in updateBodyAnim.
     */
    private int changeState = 0;
    /**
     * Per-step slide of bodyEffect in pixels, and the step counter that ends the slide after four
     * steps.
     */
    private int effectDx, effectDy, effectStep;
    /**
     * While true, update stops all gameplay and paint gives the frame to updateBodyAnim after
     * rendering the map.
     */
    private boolean isChangingBody;
    /**
     * Static, so it survives a map change. It stays in 0..3 because addEnergy caps it; each
     * finished transform spends one, and energyPos has one slot per charge.
     */
    public static int energyCharges;

    /**
     * Accumulated hit count. Each full 30 turns into one energy charge in addComboPoints, and
     * drawCombo resets it to 0 when its animation runs out.
     */
    public int comboCount;
    public boolean isBossMap;
    public TileMap camera;
    public ActorAi spawner;
    /**
     * Static, so the map chosen by enterMap is still known to the next engine; onEvent treats id
     * 100 as the boss map.
     */
    public static int currentMapId;
    /**
     * Static lock. While true, update returns after the HUD script and floating texts stop moving.
     * The constructor and clears reset it.
     */
    public static boolean isUiLocked;

    private Vector monsters = new Vector();
    private Vector projectiles = new Vector();
    private Vector gears = new Vector();
    private Vector effects = new Vector();
    private Vector items = new Vector();
    private Vector triggers = new Vector();
    /**
     * Created on the first addEquip, so findEquip and disposeAll accept it as null.
     */
    private Vector equips;
    private Button topButton;
    private Button bottomButton;
    /**
     * One button per non-passive skill of the current body. It stays null until
     * refreshSkillButtons finds at least one such skill.
     */
    private Button[] skillButtons;
    public PlayerActor player;
    /**
     * Holds sprites and images keyed by their path strings (see loadSprite and loadImage).
     * disposeAll empties it.
     */
    private Hashtable cache = new Hashtable();
    public ScriptRunner hud = new ScriptRunner(this);
    /**
     * 1 is normal play and 4 is the map-select view; paint, update and the key handlers switch on
     * it. setState refuses 0, so only disposeAll sets it back to 0.
     */
    private byte state;
    private Image mapImage;
    private Image wordsImage;
    private Sprite maoSprite;
    private Sprite dianSprite;
    private Sprite selectSprite;
    private int selectedMap;
    private int lastSelected;
    private static Sprite comboSprite;
    private DarlingScreen input;
    public GameMain game;
    /**
     * spawnX, spawnY and hasPendingEnter are static because enterMap writes them before the next
     * engine exists; onEvent case 2 reads them and clears the flag.
     */
    private static int spawnX, spawnY;
    private static boolean hasPendingEnter;
    /**
     * Screen position of each charge icon, one row per charge up to the cap of 3.
     */
    public int[][] energyPos = {{5, 5}, {6, 42}, {40, 41}};
    private int energyFrame;
    public boolean isFrozen;

    /**
     * Each entry is {value or data index, age, x, y, type[, extra]}. For types -2 and -1 the first
     * slot indexes floatTextData, which is emptied only once no entries remain, so those indices
     * stay valid.
     */
    private Vector floatTexts = new Vector();
    private Vector floatTextData = new Vector();
    private static Image iconImage;
    /**
     * Y of the last addFloatText call, used to push a second text at the same height down by 20
     * pixels.
     */
    private int lastFloatY;

    /**
     * Shake state: shakeCount is negative while a shake runs and counts up to 0, with -10000
     * meaning endless; shakeOffset sweeps between minus and plus shakeAmplitude/shakeSpeed.
     */
    private int shakeCount;
    private int shakeSpeed;
    private int shakeAmplitude;
    private int shakeOffset;
    /**
     * Flash state: flashTimer is negative while a flash runs and counts up to 0, with -10000
     * meaning endless; flashPeriod is the length of one on/off cycle in frames.
     */
    private int flashTimer;
    private int flashColor;
    private int flashPeriod;
    /**
     * Counts up from minus the pause length; tickPause reads it.
     */
    private int pauseFrames;
    /**
     * Marks that the next dialog result is the answer to the revive question.
     */
    private boolean showReborn;
    private boolean isPendingDialog;

    static {
        // Runs when the class loads so that the static fields are ready before the first engine;
        // clears() undoes initStatics.
        Static.regClass(2);
        initStatics();
    }

    /**
     * The pause menu decides whether it accepts the requested screen. Only when it does is the
     * game paused, the UI locked and the player stopped, so a refused request leaves play running.
     */
    public final void handleSystemKey(byte key) {
        if (!input.changeState(key)) return;

        isPaused = true;
        isUiLocked = true;
        player.stopMoving();
    }

    /**
     * The transform lasts 15 seconds plus one more for every full 5 levels, using integer
     * division. Level 23 gives 23/5 = 4, so 19 seconds; endChangeBody converts this to
     * milliseconds for the timer.
     */
    private final int getChangeSeconds() {
        return (15 + player.stats.level / 5 * 1);
    }

    /**
     * The effect starts at the body's frame, half its height up, in screen coordinates. Stage 100
     * later reads these fields back.
     */
    public final void startChangeBody() {
        System.out.println("startChangeBody");
        // Input and music stay off for the whole sequence; endChangeBody or stage -3 turn them
        // back on.
        GameScreen.setInputEnabled(false);
        GameScreen.setMusicEnabled(false);
        bodyEffect = new Frame();
        bodyEffect.setSprite(((EffectDef) GameMain.mapLoader.loadDefinition(28, 4)).getSprite(this), 0);
        bodyEffect.posY = player.body.frame.posY - player.body.frame.getHeight() / 2 + camera.getOffsetY();
        bodyEffect.posX = player.body.frame.posX + camera.getOffsetX();

        // Hides the tile and layer drawing and swaps the background to colour 0, so only actors
        // and effects show during the sequence; swapBackgroundColor(-1) restores it later.
        camera.hideOverlayLayer = true;
        camera.hideLayers = true;
        camera.hideTiles = true;
        camera.swapBackgroundColor(0);

        isChangingBody = true;
        changeState = 100;
    }

    /**
     * Starts the reverse sequence. update calls this when the transform timer runs out. It plays
     * returnEffect action 3 over the player, starts a red full-screen flash, and begins at stage
     * -5.
     */
    public final void startReturnBody() {
        GameScreen.setInputEnabled(false);
        GameScreen.setMusicEnabled(false);
        returnEffect = new Frame();
        returnEffect.setSprite(((EffectDef) GameMain.mapLoader.loadDefinition(18, 4)).getSprite(this), 3);

        camera.hideOverlayLayer = true;
        camera.hideLayers = true;
        camera.hideTiles = true;
        camera.swapBackgroundColor(0);
        returnEffect.posX = player.getCenterX() + camera.getOffsetX();
        returnEffect.posY = player.getTop() + camera.getOffsetY();

        isChangingBody = true;
        changeState = -5;
        startFlash(2, 0x00FF0000, 4);
    }

    /**
     * The checks run in order: a sequence already running, a dead player, a player already
     * transformed, no body, too few of the needed goods (names the missing entry), and no energy
     * charge. The first one that fails shows its dialog or just returns.
     */
    public final void tryChangeBody() {
        if (isChangingBody) return;
        if (player.stats.getHp() <= 0) {
            System.out.println("tryToChangeBody when hp=0");
            return;
        }
        if (player.changingBody) return;
        if (player.body == null) {
            GameScreen.showDialog(input, GameTexts.transformNeedsSpirit, (byte) 0);
            return;
        }
        // The goods needed to transform depend on the body's type: its levelTable row gives the
        // stage entry id in column 1.
        EntryData data =
                GameMain.stageController.getEntry(DarlingScreen.levelTable[DarlingScreen.getLevelIndex(player.body.typeId)][1]);
        if (data.count < 1) {
            GameScreen.showDialog(input, new String[]{"Thi\u1ebfu" + data.name}, (byte) 0);
            return;
        }
        if (energyCharges <= 0) {
            GameScreen.showDialog(input, GameTexts.energyShortage(30), (byte) 0);
            return;
        }
        startChangeBody();
    }

    /**
     * Final step of the transform. It spends one charge, restores the map layers, input and music,
     * and starts the timer that update compares against changeDuration to begin the return.
     */
    private final void endChangeBody() {
        isChangingBody = false;
        energyCharges--;
        bodyEffect = null;
        returnEffect = null;
        camera.hideOverlayLayer = false;
        camera.hideLayers = false;
        camera.hideTiles = false;
        camera.swapBackgroundColor(-1);
        GameScreen.setInputEnabled(true);
        GameScreen.setMusicEnabled(true);
        changeDuration = getChangeSeconds() * 1000;
        changeStartTime = GameClock.getTicks();
    }

    /**
     * Reverts at once with no animation. Clearing changeStartTime stops update from starting the
     * return sequence later.
     */
    public final void changeBodyBack() {
        if (player.body == null) return;
        System.out.println("changeBodyBack");
        player.body.frame.visible = true;
        player.setChangingBody(false);
        changeStartTime = 0L;
        changeState = 0;
    }

    /**
     * Set together by endChangeBody. A changeStartTime of 0 means no transform timer is running.
     */
    private long changeStartTime;
    private long changeDuration;

    // changeState: 100 -> 1 -> 2 -> 3 while transforming, -5 -> -4 -> -3 while changing back
    private final void updateBodyAnim(Graphics g) {
        switch (changeState) {
            case -5:
            case 3: {
                // Stages -5 and 3 share the draw and finish test; what happens when the effect
                // ends depends on which stage it is.
                returnEffect.draw(g, 0, 0);
                if (returnEffect.isFinished()) {
                    if (changeState == -5) {
                        returnEffect = null;

                        bodyEffect = new Frame();
                        // Starts the reverse slide from the player's frame, using action 1 as
                        // stage 100 does before stage 1.
                        bodyEffect.setSprite(((EffectDef) GameMain.mapLoader.loadDefinition(28, 4)).getSprite(this), 1);
                        int x, y;
                        y = player.frame.posY - player.frame.getHeight() / 2;
                        x = player.frame.posX;
                        bodyEffect.posX = x + camera.getOffsetX();
                        bodyEffect.posY = y + camera.getOffsetY();

                        player.refresh();
                        // Same four-step rule with +1 as stage 100, measured from the player to
                        // the body's centre and upper half.
                        effectDx = (player.body.getCenterX() - x) / 4 + 1;
                        effectDy = (player.body.getTop() - player.body.frame.getHeight() / 2 - y) / 4 + 1;
                        effectStep = 0;

                        changeState = -4;

                    } else {
                        endChangeBody();
                    }
                    return;
                } else {
                    if (changeState == -5) {
                        // The player leaves the transformed form at frame 1 of the effect, so the
                        // switch happens while the effect covers it.
                        if (returnEffect.getFrameIndex() == 1)
                            player.setChangingBody(false);
                    }
                    returnEffect.update();
                }
                return;
            }
            case 1:
            case -4: {
                // Drawn before it moves, so the first step shows the starting point.
                bodyEffect.draw(g, 0, 0);

                bodyEffect.posX = bodyEffect.posX + (effectDx);
                bodyEffect.posY = bodyEffect.posY + effectDy;
                effectStep++;
                if (effectStep >= 4) {
                    if (changeState == -4) {
                        // Action 0 is the animation that stage -3 plays until it finishes.
                        bodyEffect.setAction(0);
                        changeState = -3;
                    } else {
                        // The slide has reached the player. The effect is replaced by returnEffect
                        // action 3 at the player, with the same flash that startReturnBody uses.
                        changeState = 2;
                        bodyEffect = null;
                        returnEffect = new Frame();
                        returnEffect.setSprite(((EffectDef) GameMain.mapLoader.loadDefinition(18, 4)).getSprite(this), 3);
                        returnEffect.posX = player.getCenterX() + camera.getOffsetX();
                        returnEffect.posY = player.getTop() + camera.getOffsetY();

                        startFlash(2, 0x00FF0000, 4);
                    }
                }
                return;
            }
            case -3: {
                bodyEffect.draw(g, 0, 0);

                // Ends the return sequence with the same restore steps as endChangeBody, but
                // leaves energyCharges alone and clears the timer instead of starting it.
                if (bodyEffect.isFinished()) {
                    changeStartTime = 0L;
                    changeState = 0;
                    isChangingBody = false;
                    bodyEffect = null;
                    returnEffect = null;
                    camera.hideOverlayLayer = false;
                    camera.hideLayers = false;
                    camera.hideTiles = false;
                    camera.swapBackgroundColor(-1);
                    GameScreen.setInputEnabled(true);
                    GameScreen.setMusicEnabled(true);

                } else {
                    bodyEffect.update();
                    if (bodyEffect.getFrameIndex() == 3) {
                        // The body becomes visible again partway through, at frame 3, while the
                        // effect is still playing.
                        player.body.frame.visible = true;
                    }
                }
                return;
            }
            case 2: {
                returnEffect.draw(g, 0, 0);
                if (returnEffect.isFinished()) {
                    // setChangingBody(true) runs only once the second effect has finished, so the
                    // body swap happens under the flash.
                    player.setChangingBody(true);
                    changeState = 3;
                    // Action 4 is then drawn by stage 3 until it finishes, which calls
                    // endChangeBody.
                    returnEffect.setAction(4);
                } else
                    returnEffect.update();
                return;
            }
            case 100: {

                bodyEffect.draw(g, 0, 0);

                if (bodyEffect.isFinished()) {
                    changeState = 1;
                    int x, y;
                    y = player.frame.posY - player.frame.getHeight() / 2 + camera.getOffsetY();
                    x = player.frame.posX + camera.getOffsetX();
                    // The slide always takes four steps. The +1 keeps the step nonzero when the
                    // gap is under 4 pixels. For example, a 37-pixel gap gives 37/4+1 = 10 per
                    // step, so four steps cover 40 and overshoot slightly rather than stop short.
                    effectDx = (x - bodyEffect.posX) / 4 + 1;
                    effectDy = (y - bodyEffect.posY) / 4 + 1;
                    bodyEffect.setAction(1);
                    effectStep = 0;
                    changeState = 1;
                } else {
                    // At frame 4 the body sprite is hidden, so it seems to be taken into the
                    // effect.
                    if (bodyEffect.getFrameIndex() == 4)
                        player.body.frame.visible = false;
                }
                // Runs on every frame of this stage. On the frame where the slide is set up, it
                // advances the newly set action 1.
                bodyEffect.update();
                return;
            }
        }
    }

    public final void addEnergy() {
        // Caps the stored charges at 3; a further charge is lost.
        if (energyCharges < 3) {
            energyCharges++;

        }
    }

    /**
     * Any surplus over 30 is kept: 25 plus 8 gives 33, so one charge is added and 3 remain. Only
     * one charge is added per call, so 0 plus 65 leaves 35. The animation indices reset so the
     * counter replays on each new hit.
     */
    public final void addComboPoints(int combo) {
        comboCount += combo;
        if (comboCount >= 30) {
            comboCount -= 30;
            addEnergy();
        }
        comboParam1 = 0;
        comboSwingIdx = 0;
    }

    /**
     * The score parameter is the y coordinate for every part. Action 0 advances one frame per
     * call, and when it runs past its last frame comboCount is set to 0, which removes the counter
     * and drops the points not yet turned into a charge. Action 1 advances too but holds on its
     * last frame.
     */
    public final void drawCombo(Graphics g, int score) {
        if (comboCount <= 0) return;
        comboSprite.setAction(0);
        comboSprite.setFrame(comboParam1);
        comboSprite.paint(g, 320, score);
        comboSprite.setAction(1);
        comboSprite.setFrame(comboSwingIdx);
        comboSprite.paint(g, 320, score);

        drawComboNumber(g, comboCount, comboSwingIdx, 260, score);

        comboParam1++;
        if (comboParam1 > comboSprite.getFrameCount(0) - 1) {
            comboCount = 0;
            return;
        }
        comboSwingIdx++;
        if (comboSwingIdx >= comboSprite.getFrameCount(1)) {
            comboSwingIdx = comboSprite.getFrameCount(1) - 1;
        }
    }

    /**
     * Draws one digit with action digit+2, so actions 2 to 11 cover 0 to 9, and the frame is
     * clamped to the sprite's last frame. Larger numbers recurse: 47 draws 7 at x and 4 at x-20,
     * and 123 draws 3 at x, then 2 at x-20 and 1 at x-40.
     */
    private final void drawComboNumber(Graphics g, int num, int param, int x, int score) {
        if (num < 10) {
            comboSprite.setAction(num + 2);
            comboSprite.setFrame(param > comboSprite.getFrameTotal() - 1 ? comboSprite.getFrameTotal() - 1 : param);
            comboSprite.paint(g, x, score);
            return;
        }
        int second_digit = num / 10;
        int first_digit = num % 10;
        drawComboNumber(g, first_digit, param, x, score);
        drawComboNumber(g, second_digit, param, x - 20, score);
    }

    private boolean hasMessage;
    private int messageY;
    private String message;

    /**
     * A null string turns the message off; otherwise it is drawn at y on every paint until
     * replaced.
     */
    public final void showMessage(String s, int y) {
        if (s == null) {
            hasMessage = false;
            return;
        }
        hasMessage = true;
        message = s;
        messageY = y;
    }

    private int comboParam1;
    private int comboSwingIdx;

    private final void drawMessage(Graphics g) {
        // Centred at x 160 and wrapped to 300 pixels, just below messageY.
        GameMain.animations.drawMessage(g, message, 160,
                messageY + ImageLoader.lineHeight / 2 + 10, 300, ImageLoader.textColor);
    }

    /**
     * Enters map 100, which onEvent treats as the boss map, so the map-select assets load there.
     */
    public static final void enterMapDefault() {
        enterMap(100, 110, 310, 3);
    }

    private final void loadMapAssets() {
        wordsImage = ImageLoader.loadImage("/res/menu/words.png");
        mapImage = ImageLoader.loadImage("/res/map/map.png");
        maoSprite = new Sprite("/res/menu/mao.sprite", "/res/menu/mao.png");
        dianSprite = new Sprite("/res/menu/dian.sprite", "/res/menu/dian.png");
        selectSprite = new Sprite("/res/menu/map_select.sprite", "/res/menu/map_select-Z.png");
    }

    /**
     * Each marker dot uses action 1 if selected, 2 if unlocked, or 0 if locked. An unlocked marker
     * also gets a label cut from wordsImage: one row of eight equal rows, row i. The select ring
     * stays at lastSelected while the pointer follows selectedMap. A box at the bottom shows the
     * selected stage's title.
     */
    private final void drawMapSelect(Graphics g) {
        g.drawImage(mapImage, 0, 0, 0);
        for (int i = 0; i < mapPositions.length; i++) {
            if (this.selectedMap == i)
                dianSprite.setAction(1);
            else if (GameMain.isFlagSet(i))
                dianSprite.setAction(2);
            else
                dianSprite.setAction(0);
            dianSprite.paint(g, mapPositions[i][0], mapPositions[i][1]);

            if (GameMain.isFlagSet(i))
                ImageLoader.drawFrame(g, wordsImage, mapPositions[i][0] - wordsImage.getWidth() / 2,
                        mapPositions[i][1] - 30, wordsImage.getWidth(), wordsImage.getHeight() >> 3, i, 0);
        }
        selectSprite.paint(g, mapPositions[lastSelected][0], mapPositions[lastSelected][1]);
        selectSprite.update();
        maoSprite.paint(g, mapPositions[this.selectedMap][0], mapPositions[this.selectedMap][1]);
        maoSprite.update();
        GameMain.animations.fillBox(g, 0, 180, 320, 60);
        ImageLoader.drawWrappedText(g, GameMain.mapLoader.worldStages[this.selectedMap].title, 45, 190, 230, ImageLoader.frameColor, 2, 2);

        GameScreen.drawSoftKey(g, 0, true);
        GameScreen.drawSoftKey(g, 1, false);
    }

    /**
     * Keys 13 and 15 step back and keys 14 and 16 step forward, wrapping at both ends. Keys 17 and
     * 19 confirm: a locked stage shows its locked message, an unlocked one is entered at its start
     * point. Key 18 returns to play state 1.
     */
    private final void handleMapSelectKey(int key) {
        switch (key) {
            case 13:
            case 15: {
                selectedMap--;
                if (selectedMap < 0) {
                    selectedMap = mapPositions.length - 1;
                    return;
                }
                break;
            }

            case 14:
            case 16: {
                selectedMap++;
                if (selectedMap > mapPositions.length - 1) {
                    selectedMap = 0;
                    return;
                }
                break;
            }
            case 17:
            case 19: {
                if (!GameMain.isFlagSet(selectedMap)) {
                    GameScreen.showDialog(this,
                            new String[]{GameMain.mapLoader.worldStages[selectedMap].lockedMessage},
                            (byte) 0);
                } else {
                    enterMap(GameMain.mapLoader.worldStages[selectedMap].mapId,
                            GameMain.mapLoader.worldStages[selectedMap].startX, GameMain.mapLoader.worldStages[selectedMap].startY, GameMain.mapLoader.worldStages[selectedMap].kind == 0 ? 2 : 3);
                }
                return;
            }
            case 18: {
                setState((byte) 1);
                break;
            }
        }
    }

    /**
     * Registering with stageController lets the stage code reach this engine. Play only starts
     * once onEvent has run.
     */
    public GameEngine(GameMain game) {
        this.game = game;
        isUiLocked = false; // a pause menu left by a map change or the title does not lock the new map
        input = new DarlingScreen(this);
        GameMain.stageController.engine = this;
        System.out.println("gameEngine init currMapId=" + currentMapId + " runtime " + Runtime.getRuntime().freeMemory() / 1000L);
    }

    /**
     * The menu opens only during normal play, with no HUD script running and no pause already
     * active.
     */
    public final boolean canOpenMenu() {
        if (hud.isRunning()) return false;
        if (isPaused || state != 1) return false;
        return true;
    }

    /**
     * Builds the two shortcut buttons and the skill buttons, then replaces the touch list with
     * them. onEvent case 3 calls it after the player exists, because refreshSkillButtons reads the
     * player's body.
     */
    public final void setupButtons() {
        initButton(true);
        initButton(false);
        refreshSkillButtons();
        GameScreen.clearTouchables();
        GameScreen.addTouchable(topButton);
        GameScreen.addTouchable(bottomButton);
        if (skillButtons != null) {
            for (int i = 0; i < skillButtons.length; i++) {
                GameScreen.addTouchable(skillButtons[i]);
            }
        }

    }

    private final void drawButtons(Graphics g) {
        topButton.paint(g);
        bottomButton.paint(g);
        if (skillButtons != null) {
            for (int i = 0; i < skillButtons.length; i++) {
                skillButtons[i].paint(g);
            }
        }
    }

    /**
     * Returns true while either shortcut button is missing, so onKeyPress drops keys before
     * setupButtons has run. Otherwise it returns true only for a key bound to one of the buttons.
     */
    public final boolean isButtonKey(int key) {
        if (topButton != null && bottomButton != null) {
            if (topButton.isKey(key)) {
                return true;
            } else if (bottomButton.isKey(key)) {
                return true;
            } else if (skillButtons != null) {
                for (int i = 0; i < skillButtons.length; i++) {
                    if (skillButtons[i].isKey(key)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts the non-passive skills first, then builds that many buttons. Key action indices are
     * given from the end of Button.keyActions downward and clamped at 0: with six actions and
     * three skills they are 5, 4 and 3. Buttons sit 30 pixels apart from x 120. With no body or no
     * active skill, the previous array is kept.
     */
    private final void refreshSkillButtons() {
        if (player.body == null) return;
        Element[] elements = player.body.skills;
        if (elements == null) return;
        int size = 0;
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].passive) size++;
        }
        if (size == 0) return;

        skillButtons = new Button[size];
        int _index = 0;
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].passive) {
                skillButtons[_index] = new Button(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], DarlingScreen.uiImages[18]);
                int index = Button.keyActions.length - 1 - _index;
                if (index <= -1) index = 0;
                skillButtons[_index].setIndex(index);
                skillButtons[_index].item = elements[i];
                skillButtons[_index].setBounds(120 + _index * 30, 11, 30, 30);

                _index++;
            }
        }
    }

    /**
     * The top button shows the last type-3 entry the player owns, and the bottom button the last
     * type-4 entry. When the player owns none, it falls back to the loader's goods of that type.
     * Each button is created once and only its item and index are refreshed.
     */
    public final void initButton(boolean top) {
        if (top) {
            if (topButton == null) {
                topButton = new Button(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], null);
                topButton.setBounds(250, 5, 35, 30);
                topButton.isShortcut = true;
            }
            EntryData[] items;
            if ((items = GameMain.stageController.getEntries(3)) == null) {
                items = GameMain.mapLoader.getGoodsOfType(3);
            }
            topButton.item = items[items.length - 1];
            topButton.setIndex(0);
        } else {
            if (bottomButton == null) {
                bottomButton = new Button(this, DarlingScreen.uiImages[3], DarlingScreen.numberImages[0], null);
                bottomButton.setBounds(250, 35, 35, 30);
                bottomButton.isShortcut = true;
            }
            EntryData[] items;
            if ((items = GameMain.stageController.getEntries(4)) == null) {
                items = GameMain.mapLoader.getGoodsOfType(4);
            }

            bottomButton.item = items[items.length - 1];
            bottomButton.setIndex(1);
        }

    }

    /**
     * Drops the player's body and target first, then empties and nulls every list, the cache, the
     * camera and the HUD runner. After this the draw methods find null lists, and update returns
     * because camera is null.
     */
    public final void disposeAll() {

        player.removeBody();
        player.attachedTarget = null;
        player = null;

        monsters.removeAllElements();
        monsters = null;
        projectiles.removeAllElements();
        projectiles = null;
        gears.removeAllElements();
        gears = null;
        effects.removeAllElements();
        effects = null;
        items.removeAllElements();
        items = null;
        triggers.removeAllElements();
        triggers = null;

        if (equips != null) {
            equips.removeAllElements();
            equips = null;
        }

        cache.clear();
        cache = null;
        camera.dispose();
        camera = null;
        hud.release();
        hud = null;
        state = 0;
        mapImage = null;
        camera = null;
        wordsImage = null;
        dianSprite = null;
    }

    public final void addTrigger(Matcher t) {
        triggers.addElement(t);
    }

    public final void drawTriggers(Graphics g, int x, int y) {
        if (triggers != null) {
            for (int i = 0; i < triggers.size(); i++) {
                triggers.elementAt(i);
            }
        }
    }

    /**
     * Tests the triggers in order and stops at the first one whose matches returns true, so at
     * most one fires per call.
     */
    public final void checkTriggers() {
        if (triggers != null) {
            Matcher t;
            for (int i = 0; i < triggers.size(); i++) {

                t = (Matcher) triggers.elementAt(i);
                if (t.matches(player, this))
                    return;
            }
        }
    }

    public final void addItem(Marker i) {
        items.addElement(i);
    }

    public final void removeItem(Marker item) {
        items.removeElement(item);
    }

    /**
     * Shows or hides only the first item with this id; a missing id is only logged.
     */
    public final void setItemVisible(int id, boolean visible) {
        Marker i;
        for (int j = 0; j < items.size(); j++) {
            i = (Marker) items.elementAt(j);
            if (i.id == id) {
                i.frame.visible = visible;
                return;
            }
        }
        System.out.println("<XXXX error XXX> hideItem find not id=" + id);
    }

    /**
     * Id 0 or the player's own id returns the player. Otherwise the first monster with that id is
     * returned, or null.
     */
    public final ActionRole findUnit(int id) {
        if (player.id == id || id == 0) return player;
        Unit u;
        for (int i = 0; i < monsters.size(); i++) {
            u = (Unit) monsters.elementAt(i);
            if (u.id == id)
                return u;
        }
        return null;
    }

    /**
     * Besides drawing, this advances each visible item and checks whether the player picks it up.
     * Hidden items skip all three steps.
     */
    public final void drawItems(Graphics g, int left, int top) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            Marker item = (Marker) items.elementAt(i);
            if (item == null) continue;
            if (!item.frame.visible) continue;
            item.setViewport(camera.cameraX, camera.cameraY, 320, 240);
            item.draw(g, left, top);

            item.update();
            item.animate();
            tryPickItem(item, player);
        }
    }

    /**
     * An item is picked up once when it is active, the player is visible and their boxes overlap.
     * It is set to status 4 and its buffs and goods are given.
     */
    private final void tryPickItem(Marker i, PlayerActor a) {
        if (!i.isActive()) return;
        if (!a.frame.visible) return;
        if (!Collision.overlaps(a, i)) return;
        i.setStatus((byte) 4);
        applyItemBuffs(i, a);
    }

    public final void addEffect(SpiritPanel e) {
        effects.addElement(e);
    }

    /**
     * Each panel is drawn and advanced, then switched to state 2 when it is idle and a visible,
     * attacking player can hit it.
     */
    public final void drawEffects(Graphics g, int left, int top) {
        if (effects == null) return;
        for (int i = 0; i < effects.size(); i++) {
            SpiritPanel item = (SpiritPanel) effects.elementAt(i);
            if (item == null) continue;

            item.setViewport(camera.cameraX, camera.cameraY, 320, 240);
            item.draw(g, left, top);
            item.animate();
            item.update();
            tryTriggerEffect(item, player);
        }
    }

    private final void tryTriggerEffect(SpiritPanel i, PlayerActor a) {
        if (!i.isIdle()) return;
        if (!a.frame.visible) return;
        if (a.isAttacking() && a.canHit(i)) {
            i.setState(2);
        }
    }

    public final MovableObject findEquip(int id) {
        if (equips != null) {
            for (int i = 0; i < equips.size(); i++) {
                MovableObject e = (MovableObject) equips.elementAt(i);
                if (e.id == id)
                    return e;
            }
        }
        return null;
    }

    public final void addEquip(MovableObject a) {
        if (equips == null) {
            equips = new Vector();
        }
        equips.addElement(a);
    }

    public final Gear findGear(int id) {
        for (int i = 0; i < gears.size(); i++) {
            Gear e = (Gear) gears.elementAt(i);
            if (e.id == id)
                return e;
        }
        return null;
    }

    /**
     * init runs after the gear is added to the list.
     */
    public final void addGear(Gear h) {
        System.out.println("addGear" + h.id);
        gears.addElement(h);
        h.init();
    }

    /**
     * A ready gear hurts a visible, hittable actor that overlaps it. The knock direction comes
     * from the gear's centre, and the gear's buffs are applied with no attacker. onTriggered then
     * runs on the gear.
     */
    private final void tryGear(Gear h, ActionRole a) {
        if (!h.isReady()) return;
        if (!a.frame.visible) return;
        if (a.isHittable() && Collision.overlaps(h, a)) {
            a.hurt(h.damage, h.getCenterX(), a.getCenterX(), null, false);
            if (h.buffs != null) {
                for (int i = 0; i < h.buffs.length; i++) {
                    applyBuff(h.buffs[i], null, a);
                }
            }
            h.onTriggered();
        }
    }

    public final void drawGears(Graphics g, int left, int top) {
        if (gears == null) return;
        for (int i = 0; i < gears.size(); i++) {
            Gear item = (Gear) gears.elementAt(i);
            if (item == null) continue;
            if (!item.isActive()) continue;
            item.setViewport(camera.cameraX, camera.cameraY, 320, 240);
            item.draw(g, left, top);
            item.update();
            item.animate();
            tryGear(item, player);
        }
    }

    /**
     * Enemy projectiles go on camera layer 3 and the player's on layer 2. The camera also gets the
     * effect so it renders and updates it; removeProjectile undoes both steps.
     */
    public final void addEffect(Effect e, boolean isEnemy) {
        if (e == null) return;
        projectiles.addElement(e);
        if (isEnemy)
            e.setLayer((byte) 3);
        else
            e.setLayer((byte) 2);
        camera.addEntity(e);
    }

    public final void removeProjectile(Effect e) {
        if (e == null) return;
        projectiles.removeElement(e);
        camera.removeEntity(e);
    }

    public final void addMonster(Unit unit) {
        if (unit == null) return;
        monsters.addElement(unit);
        camera.addEntity(unit);
    }

    public final void removeMonster(Unit unit) {
        if (unit == null) return;
        monsters.removeElement(unit);
        camera.removeEntity(unit);
    }

    /**
     * Only records where to go. The map loads when the screen builds the next engine and runs
     * onEvent, where hasPendingEnter makes case 2 use this spawn point. ridId is not stored.
     */
    public static final void enterMap(int currMapId, int startX, int startY, int ridId) {
        spawnX = startX;
        spawnY = startY;
        GameEngine.currentMapId = currMapId;
        hasPendingEnter = true;
        GameScreen.requestQuit();
    }

    private final void drawFloatLayer(Graphics g) {
        drawFloatTexts(g);
    }

    /**
     * Draws the player's status, and the engaged target's status when there is one; a target in
     * state 9 is dropped. Charge icons share one frame counter that loops over the sprite's
     * frames.
     */
    private final void drawWorld(Graphics g) {
        DarlingScreen.drawStatus(g, 0, 0, player);
        if (player.attachedTarget != null) {
            DarlingScreen.drawStatus(g, 110, 200, player.attachedTarget);
            if (player.attachedTarget.state == 9) {
                player.engage((ActionRole) null);
            }
        }
        drawButtons(g);

        if (energyCharges > 0) {
            for (int i = 0; i < energyCharges; i++) {
                DarlingScreen.chargeSprite.setAction(i);
                DarlingScreen.chargeSprite.setFrame(energyFrame);
                DarlingScreen.chargeSprite.paint(g, energyPos[i][0], energyPos[i][1]);
            }
            energyFrame++;
            if (energyFrame >= DarlingScreen.chargeSprite.getFrameTotal())
                energyFrame = 0;
        }
    }

    public final void hideFace() {
        isInputPaused = true;
    }

    public final void showFace() {
        isInputPaused = false;
    }

    /**
     * The order matters. A hidden map draws black and the HUD only. During a flash frame, the map,
     * HUD and flash colour are drawn and the rest is skipped. During a transform, only the map and
     * updateBodyAnim run. Otherwise combo, state view, HUD and message are drawn in that order.
     */
    public final void paint(Graphics g) {
        if (camera.hideMap) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            hud.draw(g);
            return;
        }

        // Shake and flash are advanced here, once per painted frame, not in update.
        updateShake();
        updateFlash();
        if (camera.flashOn) {
            camera.render(g);
            hud.draw(g);
            drawFlash(g);
            return;
        }

        camera.render(g);
        if (isChangingBody) {
            updateBodyAnim(g);
            return;
        }

        drawCombo(g, 100);

        switch (state) {
            case 1: {
                drawFloatLayer(g);
                if (!isInputPaused)
                    drawWorld(g);
                if (isPaused) {
                    input.render(g);
                } else if (!isInputPaused) {
                    GameScreen.drawSoftKey(g, 3, true);
                    GameScreen.drawSoftKey(g, 5, false);
                    player.drawEffect(g, camera.getOffsetX(), camera.getOffsetY());
                }
                break;
            }
            case 4: {
                drawMapSelect(g);
                break;
            }
            default:
                break;
        }
        hud.draw(g);
        if (hasMessage) {
            drawMessage(g);
        }
    }

    public final void repaintScreen() {
        switch (state) {
            case 1: {
                camera.pauseEntities();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The HUD script always advances. The transform timer is checked before the isChangingBody
     * return, so the return sequence can start while nothing else moves. During play, entity
     * updates, contact damage and projectile hits run every tick, while monster AI waits for any
     * HUD script to end.
     */
    public final void update() {

        hud.update();

        if (isUiLocked || isFrozen || camera == null) return;

        if (changeStartTime != 0L && GameClock.getTicks() - changeStartTime >= changeDuration) {
            startReturnBody();
        }

        if (isChangingBody)
            return;

        switch (state) {

            case 1: {
                camera.updateEntities();
                checkMonsterTouch();
                updateEffects();
                if (!hud.isRunning())
                    updateMonsters();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The loading steps run in order 0 to 3. 0 loads the map and, for map 100, saves. 1 loads the
     * map-select assets on that map. 2 creates the player at the pending spawn point, or at
     * (100,100) if none is pending. 3 focuses the camera, enters play state, builds the buttons
     * and ends the HUD script.
     */
    public final void onEvent(int eventCode) {
        switch (eventCode) {
            case 0: {
                ActionRole.loadActSprite();
                spawner = new ActorAi(this);
                TileMap.loadMap(currentMapId, this);
                isBossMap = (currentMapId == 100) ? true : false;
                if (isBossMap)
                    GameMain.saveGame();
                break;
            }

            case 1: {
                if (isBossMap) loadMapAssets();
                break;
            }
            case 2: {
                player = new PlayerActor(this);
                if (!hasPendingEnter) {
                    player.setFacing((byte) 3);
                    player.setPosition(100, 100, true);
                    break;
                }
                player.setPosition(spawnX, spawnY, true);
                player.refresh();
                player.setFacing((byte) 3);
                player.stopMoving();
                camera.centerOn(player, true);
                hasPendingEnter = false;
                break;
            }

            case 3: {
                player.refresh();
                camera.setFocus(player);
                setState((byte) 1);
                setupButtons();
                hud.finishScript();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The HUD runner sees each key first; when it returns false or is dirty, the key stops there.
     * During play, keys 17 and 18 open the pause menu at screens 11 and 2, button keys are
     * dropped, and any other key goes to the player.
     */
    public final void onKeyPress(int key) {
        if (!hud.onKey(key)) return;
        if (hud.dirty) return;
        if (isPaused) {
            input.handleKey(key);
            return;
        }

        switch (state) {
            case 1: {
                switch (key) {
                    case 17: {
                        handleSystemKey((byte) 11);
                        break;
                    }
                    case 18: {
                        handleSystemKey((byte) 2);
                        break;
                    }
                    default: {
                        if (isButtonKey(key)) return;
                        player.onKey(key);
                        break;
                    }
                }
                break;
            }
            case 4: {
                handleMapSelectKey(key);
                break;
            }
            default:
                break;
        }
    }

    public final void onKeyRelease(int key) {
        if (isPaused ) return;
        if (hud.dirty || hud.hasConKey()) return;
        switch (state) {
            case 1: {
                player.onKeyUp(key);
                break;
            }
            default:
                break;
        }

    }

    public final void onKeyHold(int key) {
        if (isPaused ) return;
        if (hud.dirty || hud.hasConKey()) return;
        switch (state) {
            case 1: {
                player.onKeyHeld(key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks in the cache first, then in the map loader, then loads the files under /res/map/. Only
     * a cached=true call stores the result, so uncached sprites load again on every call.
     */
    public final Sprite loadSprite(String pathName, String name, boolean cached) {
        Sprite sprite = (Sprite) getCache(pathName + name);
        if (sprite == null) {
            sprite = GameMain.mapLoader.getSprite(pathName, name);
            if (sprite == null)
                sprite = new Sprite("/res/map/" + pathName, "/res/map/" + name);
            if (cached) {
                putCache(pathName + name, sprite);
            }
        }
        return sprite;
    }

    public final Image loadImage(String name, boolean cached) {
        Image o = (Image) getCache(name);
        if (o == null) {
            o = ImageLoader.loadImage("/res/map/" + name);
            if (cached) {
                putCache(name, o);
            }
        }
        return o;
    }

    public final void putCache(String key, Object value) {
        cache.put(key, value);
    }

    public final Object getCache(String key) {
        return cache.get(key);
    }

    /**
     * State 0 is ignored, so callers cannot send the engine back to its unloaded state this way.
     */
    public final void setState(byte state) {
        if (state == 0) return;
        this.state = state;
    }

    /**
     * Stops the loop as soon as a monster update sets isFrozen, so the rest wait for a later tick.
     */
    private final void updateMonsters() {
        if (monsters == null) return;
        for (int i = 0; i < monsters.size(); i++) {
            Unit monster = (Unit) monsters.elementAt(i);
            spawner.update(monster, this);
            if (isFrozen) break;
        }
    }

    /**
     * Returns -1 when there is no hit: the attacker is not in state 3 or not attacking, or the
     * target cannot be hit. On a hit it returns attack minus defence, floored at 0, plus
     * ImageLoader.randomInt(1, 5); attack 30 against defence 25 gives 5 plus the roll.
     */
    private final int getHitDamage(ActionRole attacker, ActionRole target) {
        if (attacker.state == 3
                && target.isHittable() && attacker.isAttacking() && attacker.canHit(target)) {
            int d = 0;
            d = attacker.stats.getAct() - target.stats.getDefend();
            if (d < 0) d = 0;
            return d + ImageLoader.randomInt(1, 5);
        }
        return -1;

    }

    /**
     * Side 3 effects and team 3 targets never hit. Side 1 effects skip teams 0 and 4, and side 0
     * effects skip teams 1 and 2. Any other pair hits only when the boxes overlap.
     */
    private final boolean canEffectHit(Effect effect, ActionRole hitTarget) {
        if (!effect.isActive()) return false;
        if (!hitTarget.isHittable()) return false;
        if (effect.side == 3
                || hitTarget.team == 3) return false;
        if ((hitTarget.team == 0 || hitTarget.team == 4)
                && effect.side == 1)
            return false;
        if ((hitTarget.team == 1 || hitTarget.team == 2)
                && effect.side == 0)
            return false;
        if (Collision.overlaps(effect, hitTarget)) return true;
        return false;
    }

    /**
     * Team 2 targets use their raw dodge. Others add the level gap: dodge 10, attacker level 5 and
     * target level 8 give 13.
     */
    private final int dodgeChance(ActionRole attacker, ActionRole hitTarget) {
        if (hitTarget.team == 2) return hitTarget.stats.getDodge();
        return hitTarget.stats.getDodge() - attacker.stats.level + hitTarget.stats.level;
    }

    private final int critChance(ActionRole attacker, ActionRole hitTarget) {
        return attacker.stats.getCrit() + attacker.stats.level - hitTarget.stats.level;
    }

    private final void shakeLight() {
        int intensity = 2;
        startShake(2, 2, intensity);
    }

    /**
     * Dodge is rolled first; a dodge shows the icon text (type 4) and returns false, so callers
     * skip engaging. Otherwise a crit roll scales the damage by (200 + attacker level - target
     * level)/100: 40 damage at levels 12 and 10 gives 40*202/100 = 80, with a light shake.
     */
    private final boolean applyDamage(int hurt, ActionRole attacker, ActionRole hitTarget, EffectDef effect) {
        if (ImageLoader.check(dodgeChance(attacker, hitTarget))) {
            addFloatText(0, hitTarget.getCenterX() - 10, hitTarget.getTop(), 4);
            return false;
        } else if (ImageLoader.check(critChance(attacker, hitTarget))) {
            hurt = hurt * (200 + attacker.stats.level - hitTarget.stats.level) / 100;
            attacker.faceTarget(hitTarget);
            hitTarget.hurt(hurt, attacker.getCenterX(), hitTarget.getCenterX(), effect, true);
            shakeLight();
        } else {
            attacker.faceTarget(hitTarget);
            hitTarget.hurt(hurt, attacker.getCenterX(), hitTarget.getCenterX(), effect, false);
        }
        return true;
    }

    /**
     * Team 4 monsters are skipped both ways. Only the monster with the highest contact damage
     * hurts the player each tick, and the first one wins a tie. An attacking player, however,
     * applies damage to every monster hit and engages it unless a HUD script runs.
     */
    private final void checkMonsterTouch() {
        int maxHurt = 0;
        ActionRole hurtAttacker = null;
        boolean playerAttacking = player.isAttacking();
        for (int i = 0; i < monsters.size(); i++) {
            Unit attacker = (Unit) monsters.elementAt(i);
            if (attacker.team == 4) continue;

            int hurt = getHitDamage(attacker, player);
            if (hurt > maxHurt) {
                maxHurt = hurt;
                hurtAttacker = attacker;
            }
            if (playerAttacking) {
                hurt = getHitDamage(player, attacker);
                if (hurt > 0) {
                    if (applyDamage(hurt, player, attacker, null) && !hud.isRunning()) {
                        player.engage((ActionRole) attacker);
                    }
                }
            }
        }
        if (maxHurt > 0) {
            applyDamage(maxHurt, hurtAttacker, player, null);
        }

    }

    /**
     * Each projectile is tested against every monster and then the player, with power minus
     * defence, floored at 0, plus a random bonus. hit keeps the result of the last applyDamage
     * made, and onHit(null) runs when that is false. Projectiles whose sprite has no frames are
     * skipped.
     */
    private final void updateEffects() {
        ActionRole hitTarget;
        Effect effect;
        boolean hit = false;
        for (int i = 0; i < projectiles.size(); i++) {
            effect = (Effect) projectiles.elementAt(i);
            hit = false;
            if (effect.sprite.getFrameTotal() <= 0) continue;
            int hurt = 0;

            for (int j = 0; j < monsters.size(); j++) {
                hitTarget = (ActionRole) monsters.elementAt(j);
                if (canEffectHit(effect, hitTarget)) {
                    hurt = effect.power - hitTarget.stats.getDefend();
                    if (hurt < 0) hurt = 0;
                    hit = applyDamage(hurt + ImageLoader.randomInt(1, 5), effect.attacker, hitTarget, effect.owner.effect);
                    effect.onHit(hitTarget);
                    if (hit && !hud.isRunning())
                        player.engage((ActionRole) hitTarget);
                }
            }

            if (canEffectHit(effect, player)) {
                hurt = effect.power - player.stats.getDefend();
                if (hurt < 0) hurt = 0;
                hit = applyDamage(hurt + ImageLoader.randomInt(1, 5), effect.attacker, player, effect.owner.effect);
                effect.onHit(player);
            }
            if (!hit) {
                effect.onHit(null);
            }
        }
    }

    /**
     * Type -2 draws glyph text and, if the extra value is positive, a sign frame followed by that
     * number. Type -1 draws a coloured string. Types 0 to 3 draw numbers with
     * numberImages[type+4], and type 4 draws the dodge icon. Each entry is drawn ten times and
     * moves 8, 7, ... 0 up then 1 down, a net rise of 35 pixels, before removal. Entries do not
     * move or age while the UI is locked.
     */
    private final void drawFloatTexts(Graphics g) {
        if (floatTexts.size() <= 0) {
            if (floatTextData.size() > 0) {
                floatTextData.removeAllElements();
            }
            return;
        }
        int[] array;
        for (int i = 0; i < floatTexts.size(); i++) {
            array = (int[]) floatTexts.elementAt(i);
            switch (array[4]) {
                case -2: {
                    int[] charArray = (int[]) floatTextData.elementAt(array[0]);
                    int y2 = array[3] + camera.getOffsetY();
                    int x = GameMain.wordFont.drawChars(g, charArray, array[2] + camera.getOffsetX(), y2);
                    int combo = array[5];
                    if (combo > 0) {
                        ImageLoader.drawFrame(g, DarlingScreen.numberImages[9], x, y2 + 2,
                                DarlingScreen.numberImages[9].getWidth() / 11,
                                DarlingScreen.numberImages[9].getHeight(), 10, 1);
                        x = x + 9;
                        ImageLoader.drawNumber(g, DarlingScreen.numberImages[9], combo, x, y2 + 2, 11);
                    }
                    break;
                }
                case -1: {
                    g.setColor(array[5]);
                    g.drawString((String) floatTextData.elementAt(array[0]),
                            array[2] + camera.getOffsetX(), array[3] + camera.getOffsetY(), 0);
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3: {
                    ImageLoader.drawNumber(g, DarlingScreen.numberImages[array[4] + 4],
                            array[0], array[2] + camera.getOffsetX(), array[3] + camera.getOffsetY(), 10);
                    break;
                }
                case 4:
                    g.drawImage(iconImage, array[2] + camera.getOffsetX(), array[3] + camera.getOffsetY(), 0);
                    break;
            }
            if (isUiLocked) continue;

            array[3] += -(8 - array[1]);
            if (array[1]++ > 8) {
                floatTexts.removeElementAt(i--);
            }
        }
    }

    /**
     * Each non-null line is centred on posX and placed one line height below the last. Its data
     * index is the next free slot in floatTextData; null lines take no slot. The extra value comes
     * from intArrays when given.
     */
    public final void addFloatTexts(int[][] charArrays, int[] intArrays, int posX, int posY) {
        int _index = floatTextData.size();
        for (int i = 0; i < charArrays.length; i++) {
            if (charArrays[i] == null) continue;
            floatTextData.addElement(charArrays[i]);
            floatTexts.addElement(new int[]{_index, 0,
                    posX - GameMain.wordFont.measure(charArrays[i]) / 2,
                    posY + i * GameMain.wordFont.getLineHeight(),
                    -2, intArrays == null ? 0 : intArrays[i]});
            _index++;
        }
    }

    // entry layout: {value or data index, age, x, y, type, extra}
    public final void addFloatText(int value, int posX, int posY, int type) {
        // Negative values are shown as positive. Text at the same y as the last call is pushed 20
        // pixels lower, and x moves left 5 pixels per digit, so 123 starts 15 pixels left of posX.
        if (value < 0) value = Math.abs(value);
        if (lastFloatY == posY) posY += 20;
        lastFloatY = posY;
        posX = posX - 5 * Integer.toString(value).length();
        floatTexts.addElement(new int[]{value, 0, posX, posY, type});
    }

    public final void stopShake() {
        shakeCount = 0;
        camera.setTarget(0, 0);
    }

    /**
     * The timer rises toward 0 each frame; -10000 never rises. The colour shows in the second half
     * of each period: startFlash(2, c, 4) sets -16, and the frames run on, on, off, off four times
     * before stopFlash.
     */
    private final void updateFlash() {
        if (flashTimer < 0) {
            if (flashTimer != -10000) flashTimer++;
            if (camera == null) {
                stopFlash();
                return;
            }
            if ((-flashTimer) % flashPeriod >= flashPeriod / 2)
                camera.flashOn = true;
            else {
                camera.flashOn = false;
            }
            if (flashTimer >= 0) {
                stopFlash();
            }
        }
    }

    private final void drawFlash(Graphics g) {
        if (camera.flashOn) {
            g.setColor(flashColor);
            g.fillRect(0, 0, 320, 240);
        }
    }

    /**
     * Each frame the camera target moves by -speed while shakeOffset is negative and by +speed
     * otherwise. One pass from -A/s to A/s counts one shake. startShake(2, 2, 2) starts at -1 and
     * ends after two passes of three frames each.
     */
    private final void updateShake() {
        if (shakeCount < 0) {
            if (shakeOffset < 0)
                camera.setTarget(0, -shakeSpeed);
            else
                camera.setTarget(0, shakeSpeed);
            shakeOffset += 1;
            if (shakeOffset > (shakeAmplitude / shakeSpeed)) {
                shakeOffset = -shakeAmplitude / shakeSpeed;
                if (shakeCount != -10000) shakeCount += 1;
                if (shakeCount == 0)
                    stopShake();
            }
        }
    }

    // count == -1 shakes until stopped
    public final void startShake(int count, int speed, int amplitude) {
        System.out.println("setShakeScreen count=" + count + "speed=" + speed + "fudu=" + amplitude);
        if (shakeCount < 0) return;
        if (count != -1)
            shakeCount = -count;
        else shakeCount = -10000;

        shakeSpeed = speed;
        shakeAmplitude = (amplitude / shakeSpeed) * shakeSpeed;
        if (shakeAmplitude == 0) {
            shakeAmplitude = shakeSpeed;
        }
        shakeOffset = -shakeAmplitude / shakeSpeed;
    }

    public final void stopFlash() {
        flashTimer = 0;
        camera.flashOn = false;
        camera.flashState = 0;
    }

    // count == -1 flashes until stopped
    public final void startFlash(int count, int color, int period) {
        flashColor = color;


        flashPeriod = period;
        if (flashPeriod < 0)
            flashPeriod = 0;

        if (count == -1)
            flashTimer = -10000;
        else
            flashTimer = -2 * flashPeriod * count;

        camera.flashState = -1;
    }

    /**
     * pauseFrames counts up from -frames. The UI stays locked until it reaches 0.
     */
    public final void setPauseFrames(int frames) {
        pauseFrames = -frames;
        // dialogFlag stays raised until tickPause sees the count reach 0.
        GameScreen.dialogFlag = true;
    }

    /**
     * Returns true on every even count and at the end, so a caller that advances only on true runs
     * at half speed during the pause. Sixteen frames give -15 false, -14 true, and so on, up to 0,
     * which is true and lowers dialogFlag.
     */
    public final boolean tickPause() {
        pauseFrames += 1;
        if (pauseFrames >= 0) {
            GameScreen.dialogFlag = false;
            return true;
        } else if (pauseFrames % 2 == 0) {
            return true;
        } else
            return false;
    }

    /**
     * Each row needs five ints, passed in order to Buff.create; a null table gives null.
     */
    public static final Buff[] makeBuffs(int[][] buffs) {
        if (buffs == null) return null;
        Buff[] list = new Buff[buffs.length];
        for (int i = 0; i < buffs.length; i++) {
            list[i] = Buff.create(buffs[i][0], buffs[i][1], buffs[i][2], buffs[i][3], buffs[i][4]);
        }
        return list;
    }

    /**
     * When create is false, only stackable buffs are applied, so a repeated application skips the
     * one-shot ones; create applies every buff.
     */
    public final void applyBuffGroup(Element g, ActionRole attacker, ActionRole hitTarget, boolean create) {
        if (g.buffs == null) return;
        for (int i = 0; i < g.buffs.length; i++) {
            if (g.buffs[i] == null) continue;
            if (!create) {
                if (g.buffs[i].canStack)
                    applyBuff(g.buffs[i], attacker, hitTarget);
            } else
                applyBuff(g.buffs[i], attacker, hitTarget);
        }
    }

    /**
     * Each buff row becomes a new Buff applied with the player as both attacker and target. The
     * item's goods are then added, scaled by its amount, and floated above the player.
     */
    public final void applyItemBuffs(Marker i, ActionRole playerRole) {
        if (i.def.buffs != null) {
            for (int j = 0; j < i.def.buffs.length; j++) {
                applyBuff(Buff.create(i.def.buffs[j][0], i.def.buffs[j][1],
                        i.def.buffs[j][2], i.def.buffs[j][3], i.def.buffs[j][4]), playerRole, playerRole);
            }
        }
        if (i.def.goods != null)
            addGoods(i.amount, i.def.goods, playerRole.getCenterX(), playerRole.getTop());
    }

    /**
     * Empty or hidden entries are refused; hidden ones show a dialog only when useGoods is set.
     * Level, HP and MP entries are refused at the cap or when full. A restore gives value plus
     * percent of the maximum, at least 1: value 50 and 10% of 400 HP gives 90. Its buff rows are
     * then applied and one unit is spent.
     */
    final public void useItem(EntryData m, boolean useGoods) {
        if (m == null || m.count == 0) return;
        if (!m.isVisible) {
            if (useGoods) {
                GameScreen.showDialog(this, GameTexts.cannotUse, (byte) 0);
            }
            return;
        }
        int score;
        switch (m.dataType) {
            case 1: {
                if (player.stats.level >= PlayerStats.maxLevel) {
                    String str = "C\u1ea5p cao nh\u1ea5t !";
                    if (useGoods) {
                        GameScreen.showDialog(this,
                                new String[]{str},
                                (byte) 0);
                    } else {
                        addFloatTexts(new int[][]{GameMain.wordFont.toChars(str)}, null, player.getCenterX(), player.getTop());
                    }
                    return;
                }

                player.stats.addLevel(m.value);
                if (useGoods) {
                    GameScreen.showDialog(this, GameTexts.useSuccess, (byte) 0);
                }
                break;
            }
            case 3: {
                if (player.stats.getHp() >= player.stats.getMaxHp()) {
                    String str = "\u0110\u1ea7y m\u00e1u";
                    if (useGoods) {
                        GameScreen.showDialog(this,
                                new String[]{str},
                                (byte) 0);
                    } else {
                        addFloatTexts(new int[][]{GameMain.wordFont.toChars(str)}, null, player.getCenterX(), player.getTop());
                    }
                    return;
                }
                score = m.value + player.stats.getMaxHp() * m.percent / 100;
                player.changeHp(score > 0 ? score : 1, false);
                break;
            }
            case 4: {
                if (player.stats.getMp() >= player.stats.getMaxMp()) {
                    String str = "\u0110\u1ea7y mana";
                    if (useGoods) {
                        GameScreen.showDialog(this,
                                new String[]{str},
                                (byte) 0);
                    } else {
                        addFloatTexts(new int[][]{GameMain.wordFont.toChars(str)}, null, player.getCenterX(), player.getTop());
                    }
                    return;
                }
                score = m.value + player.stats.getMaxMp() * m.percent / 100;
                player.changeMp(score > 0 ? score : 1);
                break;
            }
        }
        if (m.hitBoxes != null) {
            for (int j = 0; j < m.hitBoxes.length; j++) {
                applyBuff(Buff.create(m.hitBoxes[j][0], m.hitBoxes[j][1], m.hitBoxes[j][2], m.hitBoxes[j][3], m.hitBoxes[j][4]),
                        player,
                        player);
            }
        }

        GameMain.stageController.addGoods(m.id, -1);
    }

    /**
     * Each goods row is scaled by amount. Rows that fail to add leave a null name, which
     * addFloatTexts skips.
     */
    public final void addGoods(int amount, int data[][], int left, int top) {
        int[][] charArrays = new int[data.length][];
        int[] values = new int[data.length];
        EntryData m;
        for (int i = 0; i < data.length; i++) {
            // Each row is {goods id, count}, and the count is multiplied by amount before it is
            // added.
            if ((m = GameMain.stageController.addGoods(data[i][0],
                    data[i][1] * amount)) != null) {
                charArrays[i] = m.nameChars;
                values[i] = data[i][1] * amount;
            } else {
                System.out.println("<<addGoods  error>> id=" + data[i][0]);
            }
        }
        addFloatTexts(charArrays, values, left, top);
    }

    /**
     * Removes every type-1 buff. i-- runs after each removal so that the element shifted into this
     * slot is checked too.
     */
    private final void clearTransientBuffs(ActionRole a) {
        if (a.buffs == null) return;
        for (int i = 0; i < a.buffs.size(); i++) {
            Object o = a.buffs.elementAt(i);
            Buff buff;
            if ((buff = (Buff) o).type == 1) {
                a.buffs.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Chance 0 never applies and 100 always does; other values are rolled. Only a stackable buff
     * with a target, or a non-stackable one without one, gets past the gate. Type 1 buffs skip a
     * blocked or stunned target. Knock-back ids subtract knockResist, with 100 meaning immune:
     * value 30 against resist 10 pushes 20. Ids 23, 31 and 33 add timed buffs 17, 19 and 27 with
     * chance 100 and the same duration.
     */
    public final void applyBuff(Buff buff, ActionRole attacker, ActionRole hitTarget) {
        if (buff == null || buff.chance == 0) return;
        if (hitTarget == null && buff.canStack) return;
        if (hitTarget != null && !buff.canStack) return;

        if (buff.type == 1) {
            if (hitTarget.blocked || hitTarget.stunned)
                return;
        }

        if (buff.chance != 100 && !ImageLoader.check(buff.chance)) return;
        switch (buff.id) {
            case 1: {
                hitTarget.changeMp(buff.value + buff.percent * hitTarget.stats.getMaxMp() / 100);
                return;
            }
            case 16: {
                if (!hitTarget.stunned)
                    clearTransientBuffs(hitTarget);
                return;
            }
            case 18: {
                hitTarget.changeHp(-(buff.value + buff.percent * hitTarget.stats.getMaxHp() / 100), false);
                return;
            }
            case 19: {
                hitTarget.changeHp(-(buff.value + buff.percent * hitTarget.stats.getMaxHp() / 100), false);
                return;
            }
            case 20: {
                if (hitTarget.stats.getHp() < hitTarget.stats.getMaxHp()) {
                    int heal = buff.value + buff.percent * hitTarget.stats.getMaxHp() / 100;
                    hitTarget.changeHp(heal > 0 ? heal : 1, false);
                }

                return;
            }
            case 21: {
                if (hitTarget.knockResist != 100) {
                    int dx = buff.value - hitTarget.knockResist;
                    if (dx > 0) {
                        hitTarget.knockBack(dx, 0, attacker, 1);
                        return;
                    }
                }
                System.out.println("Buff_PaoHou mgSpeed is Max!!!");
                return;
            }
            case 22: {
                if (hitTarget.knockResist != 100) {
                    int dx = buff.value - hitTarget.knockResist;
                    int dy = buff.percent - hitTarget.knockResist;
                    if (dx > 0 && dy > 0) {
                        hitTarget.knockBack(dx, -dy, attacker, 2);
                        return;
                    } else if (dx > 0) {
                        hitTarget.knockBack(dx, 0, attacker, 1);
                        return;
                    } else if (dy > 0) {
                        hitTarget.knockBack(0, -dy, attacker, 0);
                        return;
                    }

                }
                System.out.println("Buff_PaoXieHou mgSpeed is Max!!!");
                return;
            }
            case 26: {

                if (hitTarget.knockResist != 100) {
                    int dy = buff.value - hitTarget.knockResist;
                    if (dy > 0) {
                        hitTarget.knockBack(0, -dy, attacker, 0);
                        return;
                    }
                }
                System.out.println("Buff_PaoShang mgSpeed is Max!!!");
                return;
            }
            case 23: {
                Buff b;
                b = Buff.create(17,
                        100, buff.remaining, buff.value, buff.percent);

                hitTarget.addBuff(b);
                return;
            }
            case 24: {
                startShake(1, buff.value, buff.percent);

                return;
            }
            case 25: {
                return;
            }
            case 30: {
                setPauseFrames(buff.value);
                return;
            }
            case 31: {

                Buff b;
                b = Buff.create(19,
                        100, buff.remaining, buff.value, buff.percent);

                hitTarget.addBuff(b);
                return;
            }
            case 33: {
                Buff b;
                b = Buff.create(27,
                        100, buff.remaining, buff.value, buff.percent);

                hitTarget.addBuff(b);
                return;
            }
        }

    }

    /**
     * Applies the stat change of a timed buff; revertBuffEffect undoes each id with the opposite
     * sign, so the two switches must stay mirrored. Ids 12 to 15 are the negative forms of 2 to 5.
     * Only stackable buffs with a target are handled.
     */
    public final void applyBuffEffectOnly(Buff buff, ActionRole attacker, ActionRole hitTarget) {
        if (hitTarget == null || !buff.canStack) return;
        switch (buff.id) {
            case 2:
                hitTarget.stats.addAct(buff.value, buff.percent);
                break;
            case 3:
                hitTarget.stats.addDefend(buff.value, buff.percent);
                break;
            case 4:
                hitTarget.stats.addCrit(buff.value, buff.percent);
                break;
            case 5:
                hitTarget.stats.addDodge(buff.value, buff.percent);
                break;
            case 6:
                hitTarget.fireResist += buff.value;
                break;
            case 7:
                hitTarget.coldResist -= buff.value;
                break;
            case 8:
            case 28:
                hitTarget.blocked = true;
                break;
            case 12:
                hitTarget.stats.addAct(-buff.value, -buff.percent);
                break;
            case 13:
                hitTarget.stats.addDefend(-buff.value, -buff.percent);
                break;
            case 14:
                hitTarget.stats.addCrit(-buff.value, -buff.percent);
                break;
            case 15:
                hitTarget.stats.addDodge(-buff.value, -buff.percent);
                break;
            case 16:
                hitTarget.stunned = true;
                break;
            case 17:
                hitTarget.fireResist -= buff.value;
                hitTarget.coldResist += buff.percent;
                break;
            case 27:
                hitTarget.canDefend = false;
                break;
        }
    }

    public final void revertBuffEffect(Buff buff, ActionRole attacker, ActionRole hitTarget) {
        if (hitTarget == null || !buff.canStack) return;
        switch (buff.id) {
            case 2:
                hitTarget.stats.addAct(-buff.value, -buff.percent);
                break;
            case 3:
                hitTarget.stats.addDefend(-buff.value, -buff.percent);
                break;
            case 4:
                hitTarget.stats.addCrit(-buff.value, -buff.percent);
                break;
            case 5:
                hitTarget.stats.addDodge(-buff.value, -buff.percent);
                break;
            case 6:
                hitTarget.fireResist -= buff.value;
                break;
            case 7:
                hitTarget.coldResist += buff.value;
                break;
            case 8:
            case 28:
                hitTarget.blocked = false;
                break;
            case 12:
                hitTarget.stats.addAct(buff.value, buff.percent);
                break;
            case 13:
                hitTarget.stats.addDefend(buff.value, buff.percent);
                break;
            case 14:
                hitTarget.stats.addCrit(buff.value, buff.percent);
                break;
            case 15:
                hitTarget.stats.addDodge(buff.value, buff.percent);
                break;
            case 16:
                hitTarget.stunned = false;
                break;
            case 17:
                hitTarget.fireResist += buff.value;
                hitTarget.coldResist -= buff.percent;
                break;
            case 27:
                hitTarget.canDefend = true;
                break;
        }
    }

    final public void resetMonsters() {
        for (int i = 0; i < monsters.size(); i++) {
            Unit m = (Unit) monsters.elementAt(i);
            m.setState((byte) 6);
        }
    }

    /**
     * Sixteen frames of pause with sixteen shake passes at speed 4 and amplitude 4.
     */
    final public void pauseAndShake() {
        setPauseFrames(16);
        startShake(16, 4, 4);
    }


    /**
     * The item gets its initial velocity and id, and an amount of 1, before it joins the item
     * list.
     */
    final public void spawnItem(int defId, int vx, int vy, int x, int y, int id) {
        Marker m = new Marker((MarkerDef) GameMain.mapLoader.loadDefinition(defId, 1), this);
        m.vx = vx;
        m.vy = vy;
        m.id = id;
        m.amount = 1;
        m.setPosition(x, y, false);

        addItem(m);
    }

    // spreads dropped items symmetrically around the drop point
    final public void layoutItems(Marker[] items, int x, int y) {
        // One item goes straight up. With more, they fan out in pairs 2 pixels per step apart,
        // each with vy -6. Four items get vx -4, -2, +4 and +2. Three items put the middle one at
        // 0 and the others at -2 and +2. All start at (x, y).
        if (items == null || items.length == 0) return;
        if (items.length == 1) {
            items[0].vx = 0;
            items[0].vy = -6;
        } else {
            int k, len;
            k = items.length >> 1;
            len = 0;
            if (items.length % 2 == 1) {
                items[k].vx = 0;
                items[k].vy = -6;
                len = 1;
            }

            for (int i = 0; i < k; i++) {
                items[i].vx = -(k - i) * 2;
                items[i].vy = -6;
                items[i + k + len].vx = (k - i) * 2;
                items[i + k + len].vy = -6;
            }
        }

        for (int i = 0; i < items.length; i++) {
            items[i].setPosition(x, y, false);
            addItem(items[i]);
        }
    }

    /**
     * Leaves the pause menu: resets it and releases both pause and the UI lock.
     */
    final public void goBack() {
        input.reset();
        isPaused = false;
        isUiLocked = false;
    }

    final public void showReviveDialog() {
        GameMain.goodsAdded = true;
        // The next onDialogResult reads this flag to treat the result as the revive answer.
        showReborn = true;
        GameScreen.showDialog(this, new String[]{"B\u1ea1n mu\u1ed1n s\u1ed1ng l\u1ea1i ?" + (GameMain.goodsAdded ? "" : "(\u672c\u6b21\u514d\u8d39)")}, (byte) 2);
    }

    /**
     * With showReborn set, a result of -1 declines and sends game event 0. Otherwise the player
     * revives at once when goodsAdded is false, or menu 4 opens when it is true. Any other result
     * is ignored.
     */
    final public void onDialogResult(int t, byte Type) {
        if (isPendingDialog) {
            GameScreen.handleGameEvent(0);
            return;
        }
        if (showReborn) {
            showReborn = false;
            if (t == -1) {
                GameScreen.handleGameEvent(0);
                return;
            }
            if (!GameMain.goodsAdded) {
                player.revive();
                return;
            }
            GameScreen.showMenu(this, 4, GameMain.counters[4], null);
            return;
        }
    }

    public final void setSelectedMap(int i) {
        selectedMap = i;
        lastSelected = i;
    }

    /**
     * Choosing item 4 records step 3, revives the player and grants 10 each of goods 1 and 2.
     */
    public final void onItemSelected(int t) {
        if (t == 4) {
            PlayerActor.record.setStep(3);
            player.revive();
            GameMain.stageController.addGoods(1, 10);
            GameMain.stageController.addGoods(2, 10);
        }
    }

    public final void onItemChanged(int t) {
        if (t == 4) GameScreen.handleGameEvent(0);
    }

    /**
     * Also called from the static initializer, so these values are set again each time the class
     * loads.
     */
    public static void initStatics() {
        mapPositions = new int[][]{{90, 107}, {123, 146}, {188, 150}, {221, 128}, {195, 60}, {137, 61}, {165, 110}, {250, 35}};
        energyCharges = 0;
        comboSprite = new Sprite("/res/lianji.sprite", "/res/lianji.png");
        currentMapId = 0;
        iconImage = ImageLoader.loadImage("/res/ui/shanbi.png");
    }

    /**
     * Resets the shared statics, including the pending spawn data, so a new game starts without
     * the old map's state.
     */
    public static void clears() {
        mapPositions = null;
        energyCharges = 0;
        comboSprite = null;
        currentMapId = 0;
        isUiLocked = false;
        spawnX = 0;
        spawnY = 0;
        hasPendingEnter = false;
        iconImage = null;
    }

    // Saved scene flag: 0, or 3 once the starter goods were given.
    public static byte sceneState;
    // Camera glide step in pixels per frame (TileMap.updateCamera).
    public int scrollStep = 8;

    /**
     * Floats the text above the player, centred on the player's x.
     */
    public final void showHint(String s) {
        addFloatTexts(new int[][]{GameMain.wordFont.toChars(s)}, null, player.getCenterX(), player.getTop());
    }

    public final void showTip(int id) {
        showHint(GameTexts.tipTexts[id]);
    }

    /**
     * A player hit uses the same two-pass light shake as a crit.
     */
    public final void onPlayerHurt() {
        shakeLight();
    }
}
