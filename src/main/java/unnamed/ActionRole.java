/*
 * Implements an abstract fighting character: a byte state drives its animation, movement,
 * knock-back, buffs, damage and skill effects, and subclasses fill in the abstract hooks. setState
 * is the one entry point that changes the state. It picks the animation for the new state and
 * tells ai, and state 10 locks it until tickAction releases it. Each frame update() runs per-state
 * movement, ticks the buffs, then calls onUpdate. onActionEnd, onLanded, onFalling and onBlocked
 * move the state on when an animation finishes or the body lands. Facing 2 picks the left-hand
 * action of each pair and facing 3 the right-hand one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A role that a subclass makes concrete. It is also a Callback, so a role can be the listener of
 * another role's playAction, as spawnProjectile does.
 */
public abstract class ActionRole
extends BasePanel
implements Interactive, Callback {
    /**
     * Gets handleMessage when a playAction duration runs out, and onJumpEnd when jump sub-state 5
     * ends.
     */
    public Callback actionListener;
    /**
     * Row of skillEffects that setTarget(ActionRole) applies to a target.
     */
    public int comboStep;

    /**
     * canStand needs this true, and isReady returns it.
     */
    public boolean ready = true;
    public String spriteName;
    /**
     * Copied from definition.targetType. Team 0 roles are cast to PlayerActor for hp and mp
     * warnings, team 1 spawns a death projectile, team 2 pauses and shakes the engine, and team 3
     * takes its stand frames from SkillCaster.
     */
    public byte team;
    /**
     * When set, isHittable is false. When blocked or stunned is set, addBuff drops type-1 buffs.
     */
    public boolean blocked;
    public boolean stunned;
    public PlayerStats stats;
    /**
     * elapsed counts tickAction calls up to duration. nextState is an action index to play
     * afterwards, and -1 keeps the current action.
     */
    private int elapsed;
    private int duration;
    private int nextState;
    /**
     * Values used here: 1 stand, 3 act, 4 and 8 knocked, 5 hurt, 6 dying, 7 skill, 9 after death,
     * 10 scripted action.
     */
    public byte state;
    private static Sprite deathSprite;
    public Definition data;
    /**
     * One row of buffs per combo step, indexed by comboStep.
     */
    public Buff[][] skillEffects;
    public boolean moveLeft;
    public boolean moveRight;
    /**
     * setVelocity counts calls in hitCount. Once it passes maxHits, setVelocity and non-zero
     * setVelocityX are ignored until resetAll zeroes the count.
     */
    private int maxHits = 2;
    private int hitCount;
    /**
     * Hit spark set by hurt. effectX and effectY already hold screen coordinates, and effectTick
     * is the frame drawn next.
     */
    private Sprite effectSprite;
    private static Sprite actSprite;
    private int effectFrame;
    private int effectTick;
    private int effectX;
    private int effectY;
    private boolean showEffect;
    /**
     * Kept buffs with timers. currentBuff is the one whose effect sprite draw shows, always an
     * entry that has an effect.
     */
    public Vector buffs;
    private Buff currentBuff;
    /**
     * knockBack(int, int) sets these and updateKnockBack reads them: the x to stop at, the speed,
     * and whether the move is still running.
     */
    private int knockTargetX;
    private int knockDistance;
    private boolean knocking;
    public Element skill;
    /**
     * World position of the jump-sprite flash. -1 in either value means no flash.
     */
    private int flashX = -1;
    private int flashY = -1;
    /**
     * Set by the four-argument knockBack. It chooses the bounce axis in startDeath and the
     * horizontal slowdown in updateSlide.
     */
    private int attackMode;
    /**
     * Base position that moveBy offsets are added to. setAnimation records it whenever the action
     * changes.
     */
    private int targetX;
    private int targetY;

    static {
        // Registers the class, then loads the shared death sprite that newAnimation uses.
        Static.regClass(27);
        ActionRole.initStatics();
    }

    /**
     * The frame is built from the definition before super runs. setState(1) calls
     * handlePostMoveReset and picks an animation here, so those subclass hooks run before the
     * subclass constructor body.
     */
    public ActionRole(GameEngine gameEngine, Definition definition) {
        super(ActionRole.buildAnimation(definition, gameEngine), gameEngine);
        this.moveSpeed = 4;
        this.speedY = 0;
        this.setState((byte)1);
        this.frame.parent = this;
        this.data = definition;
        this.frame.layer = 1;
        this.frame.getWidth();
        this.frame.getHeight();
        this.blocked = false;
        this.stunned = false;
        this.team = definition.targetType;
    }

    /**
     * Plays an action for a number of onActionEnd calls. setStand runs first and is refused if a
     * scripted action is already running. Without a listener the state never becomes 10, so
     * tickAction is never reached and duration has no effect. Example: playAction(0, 1, -1, this)
     * enters state 10, and the next action end sets elapsed to 1, which meets duration 1, so the
     * state returns to 1 and handleMessage fires.
     */
    public final void playAction(int action, int duration, int nextState, Callback actionListener) {
        this.setStand();
        this.actionListener = actionListener;
        this.frame.setAction(action);
        this.duration = duration;
        this.elapsed = 0;
        this.nextState = nextState;
        if (actionListener != null) {
            this.setState((byte)10);
        }
    }

    /**
     * Called only from onActionEnd in state 10. It adds one per call, and a duration of 0 does
     * nothing.
     */
    private final void tickAction() {
        if (this.duration > 0) {
            ++this.elapsed;
            if (this.elapsed >= this.duration) {
                // the state is changed first so that setState is not refused in the action state
                this.state = 1;
                // With the lock already lifted, this puts back the stand animation and tells ai
                // about state 1.
                this.setState(this.state);
                if (this.nextState != -1) {
                    this.frame.setAction(this.nextState);
                }
                // The state is already back to 1 and the duration cleared here, so the listener may
                // call setState or playAction from inside handleMessage without being refused by the
                // state-10 lock or having the new action's duration cleared.
                this.duration = 0;
                this.actionListener.handleMessage(this);
            }
        }
    }

    /**
     * A frame on the shared death sprite, action 0. spawnProjectile uses it.
     */
    public final Frame newAnimation() {
        Frame animation = new Frame();
        animation.setSprite(deathSprite, 0);
        animation.layer = 1;
        return animation;
    }

    /**
     * Returns null for a null definition. The third loadSprite argument is true only for target
     * types 1 and 2. Hit boxes the definition lacks are taken from actions 12 and 13, the default
     * left and right skill animations in useSkill. They are written into the definition itself, so
     * later roles built from it skip the scan.
     */
    public static final Frame buildAnimation(Definition definition, GameEngine gameEngine) {
        if (definition == null) {
            return null;
        }
        Frame frame = new Frame();
        Sprite sprite = gameEngine.loadSprite(definition.spritePath, definition.description, definition.targetType == 1 || definition.targetType == 2);
        // Takes rect 0 of the first frame whose width is positive. Example: widths 0, 0, 20 in
        // frames 0 to 2 give {x, y, 20, h} from frame 2.
        if (definition.leftHitBox == null && sprite.actionCount > 12) {
            int nn = sprite.getFrameCount(12);
            for (int i = 0; i < nn; ++i) {
                int n = sprite.getRectWidth(12, i, 0);
                if (n <= 0) continue;
                definition.leftHitBox = new int[]{sprite.getRectX(12, i, 0), sprite.getRectY(12, i, 0), n, sprite.getRectHeight(12, i, 0)};
                break;
            }
        }
        if (definition.rightHitBox == null && sprite.actionCount > 13) {
            int nn = sprite.getFrameCount(13);
            for (int i = 0; i < nn; ++i) {
                int n = sprite.getRectWidth(13, i, 0);
                if (n <= 0) continue;
                definition.rightHitBox = new int[]{sprite.getRectX(13, i, 0), sprite.getRectY(13, i, 0), n, sprite.getRectHeight(13, i, 0)};
                break;
            }
        }
        frame.setSprite(sprite, 0);
        frame.layer = 1;
        return frame;
    }

    /**
     * From state 3 it calls onStand(true) here, because setState skips that hook when the new
     * state is 1.
     */
    public final void setStand() {
        System.out.println("setStand" + this.state);
        if (this.state == 10) {
            System.out.println("试图强制改变state setStand  but state =State_Action role id=" + this.id);
            return;
        }
        this.moveLeft = false;
        this.moveRight = false;
        this.velocity = 0;
        if (this.state == 3) {
            this.onStand(true);
        }
        this.setState((byte)1);
    }

    /**
     * Does nothing while already acting, so onAct runs once for each entry into state 3.
     */
    public final void startAct() {
        if (3 != this.state) {
            this.setState((byte)3);
            this.onAct();
        }
    }

    /**
     * hurt uses this to pick blinking over a stagger for the team-0 role.
     */
    public final boolean isControllable() {
        return this.team == 0 && (this.isJumping() || this.state == 3);
    }

    /**
     * False while hurt (5), dying (6), after death (9), while blocked, or when not visible.
     */
    public boolean isHittable() {
        return this.frame.visible && !this.blocked && this.state != 6 && this.state != 9 && this.state != 5;
    }

    /**
     * Reads stats, so stats must be set before this is called.
     */
    public boolean hasEffects() {
        return this.frame.visible && this.stats.getMp() > 0;
    }

    public final boolean canStand() {
        if (!this.frame.visible) {
            return false;
        }
        if (this.state != 1 || !this.ready) {
            return false;
        }
        return true;
    }

    /**
     * True only in act (3) and skill (7).
     */
    public final boolean isBusy() {
        if (this.state != 3 && this.state != 7) {
            return false;
        }
        return true;
    }

    public abstract void drawExtra(Graphics graphics, int offsetX, int offsetY);

    public abstract void onUpdate();

    public abstract void onDeath();

    public abstract void onAct();

    public abstract void onHit(int x, int y);

    public abstract void onStand(boolean flag);

    public abstract void endSkill(boolean flag);

    public abstract boolean canHit(BasePanel basePanel);

    /**
     * Loaded lazily and kept. hurt uses actSprite for non-team-0 hits that have no effectDef, so
     * it must be loaded first.
     */
    public static final void loadActSprite() {
        if (actSprite != null) {
            return;
        }
        actSprite = new Sprite("/res/map/actaction.sprite", "/res/map/actaction.png");
    }

    /**
     * Drawing order: an inactive buff effect behind the body, the body unless hidden, an active
     * buff effect in front, the flash, subclass extras, then the hit spark. The spark moves one
     * frame per draw and stops after its last frame. Example: a 5-frame action shows on 5 draws.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (this.currentBuff != null && !this.currentBuff.active) {
            this.drawSkillEffect(graphics, offsetX, offsetY);
        }
        if (!this.hidden) {
            this.frame.draw(graphics, offsetX, offsetY);
        }
        if (this.currentBuff != null && this.currentBuff.active) {
            this.drawSkillEffect(graphics, offsetX, offsetY);
        }
        this.drawFlash(graphics, offsetX, offsetY);
        this.drawExtra(graphics, offsetX, offsetY);
        if (this.showEffect) {
            this.effectSprite.setAction(this.effectFrame);
            this.effectSprite.setFrame(this.effectTick);
            this.effectSprite.paint(graphics, this.effectX, this.effectY);
            ++this.effectTick;
            if (this.effectTick < this.effectSprite.getFrameTotal()) return;
            this.showEffect = false;
        }
    }

    /**
     * Placed by the buff's anchor through getEffectX and getEffectY. It paints and then advances
     * the sprite, so the effect animates once per draw.
     */
    private final void drawSkillEffect(Graphics graphics, int offsetX, int offsetY) {
        if (this.currentBuff.effect != null) {
            int x = offsetX + ActionRole.getEffectX(this, this.currentBuff.anchor);
            int y = offsetY + ActionRole.getEffectY(this, this.currentBuff.anchor);
            this.currentBuff.effect.getSprite(this.engine).paint(graphics, x, y);
            this.currentBuff.effect.getSprite(this.engine).update();
        }
    }

    /**
     * Applies the buff at once through the engine. It keeps the buff only when remaining is not 1
     * and canStack is set. An entry with the same id is replaced in place, which restarts its
     * timer and skips applyBuffEffectOnly. A new id is appended and then given
     * applyBuffEffectOnly.
     */
    public final void addBuff(Buff buff) {
        if (buff == null) {
            return;
        }
        if (buff.type == 1 && (this.blocked || this.stunned)) {
            return;
        }
        this.engine.applyBuff(buff, null, this);
        if (buff.remaining == 1) {
            return;
        }
        if (!buff.canStack) {
            return;
        }
        // Starts the periodic timer, so updateBuffs reapplies the buff 1000 ticks after now.
        buff.lastTick = GameClock.getTicks();
        if (this.buffs != null) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                Buff existing = (Buff)this.buffs.elementAt(i);
                if (buff.id == existing.id) {
                    this.buffs.setElementAt(buff, i);
                    if (buff.effect != null) {
                        this.currentBuff = buff;
                    }
                    return;
                }
            }
        }
        if (buff.effect != null) {
            this.currentBuff = buff;
        }
        if (this.buffs == null) {
            this.buffs = new Vector();
        }
        this.buffs.addElement(buff);
        this.engine.applyBuffEffectOnly(buff, null, this);
    }

    /**
     * Always removes index 0, because each removal shifts the rest down, so every buff is reverted
     * and removed.
     */
    public final void clearBuffs() {
        if (this.buffs != null && this.buffs.size() > 0) {
            int n = 0;
            while (n < this.buffs.size()) {
                Buff buff = (Buff)this.buffs.elementAt(n);
                this.engine.revertBuffEffect(buff, null, this);
                this.buffs.removeElementAt(n);
            }
        }
        this.currentBuff = null;
    }

    /**
     * Reverts and removes only the first entry with that id. If that entry was currentBuff,
     * another buff with an effect takes its place.
     */
    public final void removeBuff(int id) {
        boolean bl = false;
        if (this.buffs != null && this.buffs.size() > 0) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                Buff buff = (Buff)this.buffs.elementAt(i);
                if (buff.id != id) continue;
                System.out.println("removeBuff" + buff.name);
                this.engine.revertBuffEffect(buff, null, this);
                this.buffs.removeElementAt(i);
                if (this.currentBuff != null && buff.id == this.currentBuff.id) {
                    this.currentBuff = null;
                    bl = true;
                }
                break;
            }
        }
        if (!bl) return;
        this.pickCurrentBuff();
    }

    /**
     * Takes the first kept buff that has an effect. If there is none, currentBuff keeps its value,
     * which is null in both callers.
     */
    private final void pickCurrentBuff() {
        if (this.buffs != null && this.buffs.size() > 0) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                Buff buff = (Buff)this.buffs.elementAt(i);
                if (buff.effect == null) continue;
                this.currentBuff = buff;
                return;
            }
        }
    }

    /**
     * Each buff whose lastTick is 1000 or more ticks old is reapplied with this role as source.
     * remaining -1 never expires, and any other value drops by 1000 per reapply. Example:
     * remaining 3000 gives three reapplies, then it reaches 0 and the buff is reverted and
     * removed.
     */
    private final void updateBuffs() {
        boolean bl = false;
        if (this.buffs != null && this.buffs.size() > 0) {
            long l = GameClock.getTicks();
            for (int i = 0; i < this.buffs.size(); ++i) {
                Buff buff = (Buff)this.buffs.elementAt(i);
                if (!(l - buff.lastTick >= 1000L)) continue;
                this.engine.applyBuff(buff, this, this);
                buff.lastTick = GameClock.getTicks();
                if (buff.remaining == -1) continue;
                buff.remaining -= 1000;
                if (buff.remaining > 0) continue;
                this.engine.revertBuffEffect(buff, null, this);
                if (this.currentBuff != null && buff.id == this.currentBuff.id) {
                    this.currentBuff = null;
                    bl = true;
                }
                this.buffs.removeElementAt(i);
            }
        }
        if (!bl) return;
        this.pickCurrentBuff();
    }

    /**
     * moving is cleared every frame and only checkAutoMove sets it again. Buffs tick in every
     * state.
     */
    public final void update() {
        this.moving = false;
        switch (this.state) {
            case 1: {
                this.checkAutoMove();
                break;
            }
            case 4: 
            case 8: {
                this.updateSlide();
            }
        }
        this.updateBuffs();
        this.onUpdate();
    }

    /**
     * Left wins over right. Walk actions 1 and 3 are not used while jumping.
     */
    private final void checkAutoMove() {
        if (this.moveLeft && !this.isJumping()) {
            this.moving = true;
            this.setAnimation(1);
            return;
        }
        if (!this.moveRight || this.isJumping()) return;
        this.moving = true;
        this.setAnimation(3);
    }

    /**
     * By the code, the role moves toward fromX and stops on reaching it. resetAll runs even if
     * setStand is then refused in state 10. setMovingLeft or setMovingRight sets velocity to
     * moveSpeed, and the lines after it replace that with speed.
     */
    public final void knockBack(int speed, int fromX) {
        this.knockDistance = speed;
        this.knocking = true;
        this.resetAll();
        this.setStand();
        // The role is pushed away from x position fromX at that speed. fromX is also the stopping point.
        if (fromX < this.getPosX()) {
            this.setMovingLeft(true);
            this.velocity = - speed;
        } else {
            this.setMovingRight(true);
            this.velocity = speed;
        }
        this.knockTargetX = fromX;
    }

    /**
     * Returns false while still short of knockTargetX in the facing direction, and true once there
     * or when no knock-back is running. Example: x 100, target 60, speed 6, facing 2: velocity
     * stays -6 until x is at most 60, then the role stands.
     */
    public final boolean updateKnockBack() {
        if (this.knocking) {
            if (this.direction == 2) {
                if (this.getPosX() > this.knockTargetX) {
                    this.moveLeft = true;
                    this.velocity = - this.knockDistance;
                    return false;
                }
            } else if (this.direction == 3 && this.getPosX() < this.knockTargetX) {
                this.moveRight = true;
                this.velocity = this.knockDistance;
                return false;
            }
            this.knockDistance = 0;
            this.knocking = false;
            this.setStand();
            return true;
        }
        return true;
    }

    /**
     * Changes only facing and the stand animation. The state is left as it is.
     */
    public final void setStateWithDir(byte facing) {
        this.setFacing(facing);
        this.setAnimation(ActionRole.standAction(facing, this.team));
    }

    /**
     * When the action changes, the current position becomes the base that moveBy adds frame-event
     * offsets to.
     */
    public final void setAnimation(int action) {
        if (this.frame != null && this.frame.getAction() != action) {
            this.setTarget(this.getPosX(), this.getPosY());
        }
        super.setAnimation(action);
    }

    /**
     * Moves the state on when the current action ends. 3 gives stand handling to the subclass
     * without changing state. 4 and 8 wait for landing or updateSlide. 5 and 7 go through
     * finishStand, which gives 1, or 6 when hp is gone. 10 advances the scripted action and then
     * falls through to the jump handling below.
     */
    public final void onActionEnd() {
        switch (this.state) {
            case 3: {
                this.resetMove();
                this.onStand(false);
                return;
            }
            case 4: 
            case 8: {
                return;
            }
            case 5: {
                this.finishStand(false);
                return;
            }
            case 6: {
                // Roles outside team 1 go straight from 6 to 9 and call onDeath. Team-1 roles only
                // hide here and reach state 9 later through handleMessage, which is driven by the
                // projectile spawned in setState(6).
                if (this.team != 1) {
                    this.setState((byte)9);
                    this.onDeath();
                    return;
                }
                this.frame.visible = false;
                return;
            }
            case 7: {
                this.finishStand(false);
                this.endSkill(false);
                return;
            }
            case 10: {
                this.tickAction();
                break;
            }
        }
        // Reached in state 10 and in any state the switch above does not return from. Jump
        // sub-states move 1 to 4 and 2 to 3, and 5 ends the jump. Example: in state 1 facing 2,
        // animation 4 ends, subState becomes 4, and resetMotion picks animation 5.
        if (!this.isJumping()) return;
        switch (this.subState) {
            case 1: {
                this.subState = 4;
                this.resetMotion();
                return;
            }
            case 2: {
                this.subState = 3;
                this.resetMotion();
                return;
            }
            case 5: {
                this.resetAll();
                this.resetMotion();
                if (this.actionListener == null) return;
                this.actionListener.onJumpEnd(this);
                return;
            }
        }
    }

    /**
     * A knocked role (4) bounces through startDeath, counted as grounded when its own tile is
     * solid or a platform. Note the row-then-column argument order. A sliding role (8) stands. Any
     * other landing stops motion and unlocks.
     */
    public final void onLanded(boolean onSolid) {
        if (this.state == 4) {
            this.startDeath(this.engine.camera.isSolid(this.tileY, this.tileX) || this.engine.camera.isPlatform(this.tileY, this.tileX));
            return;
        }
        if (this.state == 8) {
            this.finishStand(false);
            return;
        }
        this.speedX = 0;
        this.speedY = 0;
        this.locked = false;
        this.frozen = false;
        if (!this.isJumping()) return;
        this.resetMotion();
    }

    public abstract void handlePostMoveReset();

    /**
     * hp is read only when stats is set. setState(1) also puts back the stand animation.
     */
    public final void finishStand(boolean immediate) {
        this.handlePostMoveReset();
        this.resetAll();
        this.resetMove();
        // A role whose hp is at or below 0 does not stand. It dies at once when immediate is set,
        // otherwise it enters state 6.
        if (this.stats != null && this.stats.getHp() <= 0) {
            if (immediate) {
                this.onDeath();
                return;
            }
            this.setState((byte)6);
            return;
        }
        this.setState((byte)1);
    }

    /**
     * Unlike resetAll, it keeps speeds and hitCount and sets subState 1, so resetMotion in state 1
     * then picks animation 4 or 8.
     */
    private final void clearFlags() {
        this.moveLeft = false;
        this.moveRight = false;
        this.velocity = 0;
        this.subState = 1;
    }

    /**
     * Also zeroes hitCount, which reopens setVelocity after the maxHits limit.
     */
    private final void resetAll() {
        this.moveLeft = false;
        this.moveRight = false;
        this.velocity = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.subState = 0;
        this.hitCount = 0;
    }

    public abstract boolean tryUseSkill(int id);

    /**
     * Applies every buff in the current combo row to the target, with this role as source. It does
     * nothing when the table or that row is missing.
     */
    public final void setTarget(ActionRole actionRole) {
        if (this.skillEffects == null || this.skillEffects[this.comboStep] == null) {
            return;
        }
        int n = 0;
        while (n < this.skillEffects[this.comboStep].length) {
            this.engine.applyBuff(this.skillEffects[this.comboStep][n], this, actionRole);
            ++n;
        }
    }

    /**
     * Fails only for a null or cooling element. Otherwise it faces the target, may aim bullets,
     * plays the skill animation and enters state 7. An aimed element with bulletDefs needs a
     * non-null target.
     */
    public final boolean useSkill(Element element, ActionRole actionRole, int[] nArray) {
        if (element == null) {
            return false;
        }
        if (element.cooling) {
            return false;
        }
        this.skill = element;
        if (actionRole != null) {
            if (actionRole.getPosX() > this.getPosX()) {
                this.setFacing((byte)3);
            }
            if (actionRole.getPosX() < this.getPosX()) {
                this.setFacing((byte)2);
            }
        }
        if (element.aimed) {
            if (element.bulletDefs != null) {
                // The angle goes into slot 1 of each bullet row only where that slot is 0. It is
                // written into the element's own array, so later uses keep the angle set first.
                int n = ActorAi.directionAngle(this.getPosX(), this.getPosY(), actionRole.getPosX(), actionRole.getPosY());
                for (int i = 0; i < element.bulletDefs.length; ++i) {
                    if (element.bulletDefs[i][1] != 0) continue;
                    element.bulletDefs[i][1] = n;
                }
            }
        }
        // Uses nArray[1] for facing 2 and nArray[2] otherwise, only when both are non-zero, and
        // else 12 or 13. Example: {0, 20, 21} facing 3 gives 21. The animation is set before state
        // 7 because setState has no animation for 7.
        int n2 = nArray != null && nArray[1] != 0 && nArray[2] != 0 ? (this.direction == 2 ? nArray[1] : nArray[2]) : (this.direction == 2 ? 12 : 13);
        this.setAnimation(n2);
        this.setState((byte)7);
        return true;
    }

    /**
     * Anchor 4 puts the x one frame width ahead of posX on the facing side. Every other anchor
     * uses the frame's horizontal center.
     */
    private static final int getEffectX(ActionRole actionRole, int n) {
        int n2 = actionRole.getAnchorX();
        switch (n) {
            case 4: {
                if (actionRole.direction == 2) {
                    n2 = actionRole.getPosX() - actionRole.frame.getWidth();
                    break;
                }
                n2 = actionRole.getPosX() + actionRole.frame.getWidth();
            }
        }
        return n2;
    }

    /**
     * Anchor 1 uses posY. Every other anchor uses the frame's vertical center.
     */
    private static final int getEffectY(ActionRole actionRole, int n) {
        int n2 = actionRole.getAnchorY();
        switch (n) {
            case 1: {
                n2 = actionRole.getPosY();
            }
        }
        return n2;
    }

    // scans down from the row below n2 in column n and returns the last free row above the ground
    private static final int findGroundRow(int n, int n2, TileMap tileMap) {
        // The loop has no other stop, so the column must have a solid or platform tile below.
        // Example: start row 5, rows 6 and 7 free, row 8 solid gives 7.
        int n3 = n2 + 1;
        while (!tileMap.isSolid(n3, n) && !tileMap.isPlatform(n3, n)) {
            ++n3;
        }
        return n3 - 1;
    }

    /**
     * Spawns the ground and projectile effects for the listed element types and returns false for
     * any other type. side is 1 for team 0 and 0 for every other team. Effects are added to the
     * engine, and positions are in pixels with tiles 16 wide.
     */
    public static final boolean playSkillEffect(ActionRole actionRole, GameEngine gameEngine, Element element) {
        int n = actionRole.getPosX();
        int n2 = actionRole.team == 0 ? 1 : 0;
        // One projectile one frame width ahead at mid-height. It starts with speedY -16 and speedX
        // 8 in the facing direction and hits at most 4 times.
        if (element.type == 2) {
            Effect effect = new Effect(gameEngine, element.effect);
            effect.setPosition(n + (actionRole.direction == 2 ? - actionRole.frame.getWidth() : actionRole.frame.getWidth()), actionRole.getPosY() - actionRole.frame.getHeight() / 2);
            effect.flipped = actionRole.direction == 3;
            effect.speedY = -16;
            effect.groundRow = actionRole.tileY;
            effect.speedX = actionRole.direction == 2 ? -8 : 8;
            effect.collides = true;
            effect.repeat = false;
            effect.moveType = 3;
            effect.bind(element, actionRole);
            effect.piercing = false;
            effect.side = n2;
            effect.moving = true;
            effect.hitLimit = 4;
            effect.start();
            gameEngine.addEffect(effect, true);
            return true;
        }
        // Stationary effects every 3 tiles ahead on the ground row, centered in a tile: one for
        // 93, three for 94. Example: tileX 10 facing 3 gives tiles 13, 16, 19, so x is 216, 264,
        // 312.
        if (element.type == 93 || element.type == 94) {
            int n3 = 1;
            while (n3 < (element.type == 94 ? 4 : 2)) {
                Effect effect = new Effect(gameEngine, element.effect);
                int n4 = actionRole.tileX + (actionRole.direction == 2 ? - n3 * 3 : n3 * 3);
                effect.setPosition(n4 * 16 + 8, ActionRole.findGroundRow(n4, actionRole.tileY, gameEngine.camera) * 16 + 8);
                effect.bind(element, actionRole);
                effect.side = n2;
                effect.side = n2;
                effect.start();
                effect.moving = false;
                gameEngine.addEffect(effect, true);
                ++n3;
            }
            return true;
        }
        // Three effects 40, 80 and 120 px ahead that start 32, 64 and 96 px above cameraY. They
        // fall at 32 per step with no gravity.
        if (element.type == 3 || element.type == 71) {
            int n5 = 1;
            while (n5 < 4) {
                Effect effect = new Effect(gameEngine, element.effect);
                effect.setPosition(n + (actionRole.direction == 2 ? - n5 * 40 : n5 * 40), gameEngine.camera.cameraY - (n5 - 1) * 32 - 32);
                effect.speedY = 32;
                effect.speedX = 0;
                effect.groundRow = actionRole.tileY;
                effect.gravity = false;
                effect.collides = true;
                effect.repeat = false;
                effect.moveType = 3;
                effect.piercing = false;
                effect.bind(element, actionRole);
                effect.side = n2;
                effect.moving = true;
                effect.start();
                gameEngine.addEffect(effect, true);
                ++n5;
            }
            return true;
        }
        // Three from the same point with speedX 4, 8 and 12 toward the facing, released after
        // delays 0, 8 and 16.
        if (element.type == 4) {
            int n6 = n + (actionRole.direction == 2 ? - actionRole.frame.getWidth() : actionRole.frame.getWidth());
            int n7 = 1;
            while (n7 < 4) {
                Effect effect = new Effect(gameEngine, element.effect);
                effect.setPosition(n6, actionRole.getPosY() - 16);
                effect.speedY = -16;
                effect.groundRow = actionRole.tileY;
                effect.speedX = actionRole.direction == 2 ? -4 * n7 : 4 * n7;
                effect.setDelay((n7 - 1) * 8);
                effect.collides = true;
                effect.moveType = 4;
                effect.piercing = false;
                effect.bind(element, actionRole);
                effect.side = n2;
                effect.moving = true;
                effect.hitLimit = 4;
                effect.start();
                gameEngine.addEffect(effect, true);
                ++n7;
            }
            return true;
        }
        // Three stationary effects 50, 100 and 150 px ahead at foot level, with delays 0, 4 and 8.
        if (element.type == 1) {
            int n8 = 1;
            while (n8 < 4) {
                Effect effect = new Effect(gameEngine, element.effect);
                effect.setPosition(n + (actionRole.direction == 2 ? - n8 * 50 : n8 * 50), actionRole.getPosY());
                effect.setDelay((n8 - 1) * 4);
                effect.bind(element, actionRole);
                effect.side = n2;
                effect.start();
                effect.moving = false;
                gameEngine.addEffect(effect, true);
                ++n8;
            }
            return true;
        }
        // One stationary effect at the role's mid-height, mirrored when facing 3.
        if (element.type == 6) {
            Effect effect = new Effect(gameEngine, element.effect);
            effect.flipped = actionRole.direction == 3;
            effect.moving = false;
            effect.setPosition(n, actionRole.getPosY() - actionRole.frame.getHeight() / 2);
            effect.bind(element, actionRole);
            effect.side = n2;
            effect.start();
            gameEngine.addEffect(effect, true);
            return true;
        }
        // The loop bound 2 gives a single effect, one frame width ahead at cameraY, falling at 32.
        if (element.type == 9 || element.type == 7) {
            int n9 = 1;
            while (n9 < 2) {
                Effect effect = new Effect(gameEngine, element.effect);
                effect.setPosition(n + (actionRole.direction == 2 ? - n9 * actionRole.frame.getWidth() : n9 * actionRole.frame.getWidth()), gameEngine.camera.cameraY - (n9 - 1) * 40);
                effect.speedY = 32;
                effect.speedX = 0;
                effect.gravity = false;
                effect.collides = true;
                effect.groundRow = actionRole.tileY;
                effect.repeat = false;
                effect.moveType = 3;
                effect.bind(element, actionRole);
                effect.side = n2;
                effect.moving = true;
                effect.piercing = false;
                effect.start();
                gameEngine.addEffect(effect, true);
                ++n9;
            }
            return true;
        }
        return false;
    }

    /**
     * The base point comes from the element anchor. For type 95 it is the center of the ground
     * tile under the second role, which must then be non-null. side is 1 for teams 0, 3 and 4 and
     * 0 for other teams, the opposite mapping from playSkillEffect.
     */
    public static final void spawnEffect(ActionRole actionRole, ActionRole actionRole2, Element element, int n, int n2) {
        if (element.effect == null) {
            return;
        }
        int n3 = ActionRole.getEffectX(actionRole, element.anchor);
        int n4 = ActionRole.getEffectY(actionRole, element.anchor);
        if (element.type == 95) {
            int n5 = actionRole2.tileX;
            int n6 = ActionRole.findGroundRow(n5, actionRole2.tileY, actionRole2.engine.camera);
            n3 = n5 * 16 + 8;
            n4 = n6 * 16 + 8;
        }
        if (element.bulletDefs != null) {
            // Each bullet row is read as speedX, speedY, x offset, y offset. Position and speed
            // are set after start and addEffect.
            int[][] nnArray = element.createBullets();
            if (nnArray == null) {
                return;
            }
            if (element.effect == null) {
                return;
            }
            int n7 = 0;
            while (n7 < nnArray.length) {
                Effect effect = new Effect(actionRole.engine, element.effect);
                effect.gravity = element.gravity;
                effect.collides = effect.gravity;
                effect.bind(element, actionRole);
                if (actionRole.team == 0 || actionRole.team == 3 || actionRole.team == 4) {
                    effect.side = 1;
                } else {
                    effect.side = 0;
                }
                effect.start();
                actionRole.engine.addEffect(effect, true);
                effect.setPosition(n3 + nnArray[n7][2], n4 + nnArray[n7][3]);
                effect.speedY = nnArray[n7][1];
                effect.speedX = nnArray[n7][0];
                // Facing right with an aimed element, speedX is made non-negative, and the sprite
                // is mirrored unless the effect is directional.
                if (actionRole.direction == 3 && element.aimed) {
                    if (effect.speedX < 0) {
                        effect.speedX = - effect.speedX;
                    }
                    if (!element.effect.directional) {
                        effect.flipped = true;
                    }
                }
                ++n7;
            }
            return;
        }
        // Without bullets, one stationary effect at the anchor point, mirrored when facing 3
        // unless directional.
        EffectDef effectDef = element.effect;
        if (effectDef == null) return;
        Effect effect = new Effect(actionRole.engine, effectDef);
        effect.moving = false;
        if (!element.effect.directional && actionRole.direction == 3) {
            effect.flipped = true;
        }
        effect.bind(element, actionRole);
        if (actionRole.team == 0 || actionRole.team == 3 || actionRole.team == 4) {
            effect.side = 1;
        } else {
            effect.side = 0;
        }
        effect.start();
        actionRole.engine.addEffect(effect, true);
        effect.setPosition(n3, n4);
    }

    /**
     * Uses the shared PlayerActor.jumpSprite and adds the draw offsets to world coordinates. After
     * the last frame it clears the position.
     */
    private final void drawFlash(Graphics graphics, int offsetX, int offsetY) {
        if (this.flashX == -1 || this.flashY == -1) {
            return;
        }
        PlayerActor.jumpSprite.paint(graphics, this.flashX + offsetX, this.flashY + offsetY);
        PlayerActor.jumpSprite.update();
        if (PlayerActor.jumpSprite.frameIndex >= PlayerActor.jumpSprite.getFrameTotal() - 1) {
            this.flashX = -1;
            this.flashY = -1;
        }
    }

    /**
     * Every call counts toward maxHits. Example: the first call since resetAll moves with no
     * flash, the second also starts a flash at the current position, and the third sees 3 > 2 and
     * is ignored.
     */
    public final void setVelocity(int vx, int vy) {
        ++this.hitCount;
        if (this.isOverLimit()) return;
        this.clearFlags();
        this.resetMotion();
        this.speedY = vy;
        this.speedX = vx;
        this.locked = false;
        this.frozen = false;
        this.setPosition(this.getPosX(), this.getPosY(), true);
        if (this.hitCount <= 1) return;
        this.flashX = this.getPosX();
        this.flashY = this.getPosY();
        PlayerActor.jumpSprite.setFrame(0);
    }

    private final boolean isOverLimit() {
        if (this.hitCount > this.maxHits) {
            return true;
        }
        return false;
    }

    /**
     * Zero always passes, so horizontal motion can be stopped even past the hit limit.
     */
    public final void setVelocityX(int vx) {
        if (vx != 0) {
            if (this.isOverLimit()) {
                return;
            }
        }
        this.speedX = vx;
    }

    /**
     * In the air, except in sub-state 5, it only turns and sets air speed from speed rather than
     * moveSpeed. On the ground, starting resets motion and hitCount, and stopping shows the stand
     * animation. setMovingRight mirrors it.
     */
    public final void setMovingLeft(boolean moving) {
        if (moving && this.isJumping()) {
            if (this.subState != 5) {
                this.setFacing((byte)2);
                this.setVelocityX(- this.speed);
                this.resetMotion();
                return;
            }
        }
        if (!moving) {
            this.setAnimation(ActionRole.standAction(this.direction, this.team));
        }
        this.moveLeft = moving;
        if (!this.moveLeft) return;
        this.resetAll();
        this.setFacing((byte)2);
        this.moveRight = false;
        this.moveLeft = true;
        this.velocity = - this.moveSpeed;
    }

    public final void setMovingRight(boolean moving) {
        if (moving && this.isJumping()) {
            if (this.subState != 5) {
                this.setFacing((byte)3);
                this.setVelocityX(this.speed);
                this.resetMotion();
                return;
            }
        }
        if (!moving) {
            this.setAnimation(ActionRole.standAction(this.direction, this.team));
        }
        this.moveRight = moving;
        if (!this.moveRight) return;
        this.resetAll();
        this.setFacing((byte)3);
        this.moveLeft = false;
        this.moveRight = true;
        this.velocity = this.moveSpeed;
    }

    /**
     * Outside state 1 it only resets. In state 1 the jump sub-state picks a left/right pair: 1
     * gives 4/8, 2 gives 6/10, 3 and 4 give 5/9, 5 gives 7/11, and 0 gives stand.
     */
    private final void resetMotion() {
        if (this.state != 1) {
            this.resetAll();
            return;
        }
        switch (this.subState) {
            case 1: {
                this.setAnimation(this.direction == 2 ? 4 : 8);
                return;
            }
            case 2: {
                this.setAnimation(this.direction == 2 ? 6 : 10);
                return;
            }
            case 3: 
            case 4: {
                this.setAnimation(this.direction == 2 ? 5 : 9);
                return;
            }
            case 5: {
                this.setAnimation(this.direction == 2 ? 7 : 11);
                return;
            }
            case 0: {
                this.setAnimation(ActionRole.standAction(this.direction, this.team));
            }
        }
    }

    /**
     * Team 3 takes its frame from SkillCaster. Every other team gets 0 facing left and 2
     * otherwise.
     */
    private static final int standAction(byte facing, int team) {
        if (team == 3) return SkillCaster.getFacingFrame(facing);
        if (facing != 2) return 2;
        return 0;
    }

    /**
     * Refused while in state 10. Leaving state 3 for anything but 1 calls onStand(true), and
     * setStand covers the move to 1. States 3, 7, 8, 9 and 10 keep the current animation. ai hears
     * the new state last.
     */
    public final void setState(byte by) {
        if (this.state == 10) {
            System.out.println("试图强制改变 setState buyr state=State_Action role id=" + this.id);
            return;
        }
        if (this.state == 3 && by != 1) {
            this.onStand(true);
        }
        this.handlePostMoveReset();
        this.state = by;
        switch (this.state) {
            case 1: {
                this.setAnimation(ActionRole.standAction(this.direction, this.team));
                break;
            }
            case 4: {
                this.setAnimation(this.direction == 2 ? 16 : 17);
                break;
            }
            case 5: {
                if (this.isJumping()) {
                    this.resetAll();
                    this.resetMove();
                }
                this.moveLeft = false;
                this.moveRight = false;
                this.setAnimation(this.direction == 2 ? 14 : 15);
                break;
            }
            case 6: {
                if (this.isJumping()) {
                    this.resetAll();
                }
                this.setAnimation(this.direction == 2 ? 18 : 19);
                // Only in state 6: team 2 pauses and shakes the engine, and team 1 spawns the
                // projectile whose end later calls handleMessage.
                if (this.team == 2) {
                    this.engine.pauseAndShake();
                    break;
                }
                if (this.team != 1) break;
                this.spawnProjectile();
                break;
            }
        }
        if (this.ai == null) return;
        this.ai.onEvent(this.state);
    }

    private final boolean isKnocked() {
        if (this.state == 4 || this.state == 8) return true;
        return false;
    }

    /**
     * Knocked roles ignore this, an acting role sets knockState 1, and a jumping role refreshes
     * its jump animation.
     */
    public final void onFalling(boolean pastApex) {
        if (this.state == 4 || this.state == 8) {
            return;
        }
        if (this.state == 3) {
            this.knockState = 1;
            return;
        }
        if (!this.isJumping()) return;
        this.resetMotion();
    }

    /**
     * Enters state 8. Grounded, mode 0 reverses the vertical speed and modes 1 and 2 reverse the
     * horizontal one. Airborne, mode 0 rises at 4 and modes 1 and 2 move 4 px away from the facing
     * side. If both speeds end at 0, knockState becomes 3.
     */
    private final void startDeath(boolean grounded) {
        this.setState((byte)8);
        this.knockState = 2;
        if (grounded) {
            switch (this.attackMode) {
                case 0: {
                    this.speedY = - this.speedY;
                    break;
                }
                case 1: 
                case 2: {
                    this.speedX = - this.speedX;
                }
            }
        } else {
            switch (this.attackMode) {
                case 0: {
                    this.speedX = 0;
                    this.speedY = -4;
                    break;
                }
                case 1: 
                case 2: {
                    this.speedX = this.direction == 2 ? 4 : -4;
                    this.speedY = 0;
                }
            }
        }
        if (this.speedY == 0 && this.speedX == 0) {
            this.knockState = 3;
        }
    }

    /**
     * A living role that is not rising stands at once, so the slowdown below only runs while dying
     * or while speedY is negative. Example: speedX 10, decel 3 gives 7, 4, 1, then clamps at 0.
     */
    private final void updateSlide() {
        if (!this.dying && this.speedY >= 0) {
            this.finishStand(false);
            return;
        }
        if (this.attackMode == 1) {
            if (this.speedX > 0) {
                this.speedX -= this.decel;
                if (this.speedX > 0) return;
                this.speedX = 0;
                if (!this.dying) {
                    this.finishStand(false);
                    return;
                }
            } else {
                this.speedX += this.decel;
                if (this.speedX < 0) return;
                this.speedX = 0;
                if (!this.dying) {
                    this.finishStand(false);
                    return;
                }
            }
        }
    }

    /**
     * Enters state 4 and turns toward the attacker, whose facing is reversed. Mode 1 moves flat.
     * Other modes rise with speedY n2 - 6 and set knockState 2. A positive push gains 4 and is
     * sent away from the facing side. Example: n 6, attacker facing 3 gives facing 2 and speedX
     * 10.
     */
    public final void knockBack(int n, int n2, ActionRole actionRole, int n3) {
        this.resetAll();
        this.setState((byte)4);
        this.pendingHit = false;
        this.syncPosition = true;
        this.attackMode = n3;
        if (n3 == 1) {
            this.speedY = 0;
        } else {
            this.speedY = n2 - 6;
            this.knockState = 2;
        }
        if (n > 0) {
            n += 4;
        }
        if (actionRole != null) {
            this.setFacing(ActionRole.getOppositeFacing(actionRole.direction));
        }
        if (this.direction == 2) {
            this.speedX = n;
            return;
        }
        this.speedX = - n;
    }

    public final int getCenterX() {
        return this.frame.getX() + this.frame.getWidth() / 2;
    }

    public final int getTop() {
        return this.frame.getY();
    }

    public final int getAnchorX() {
        return this.frame.getX() + this.frame.getWidth() / 2;
    }

    public final int getAnchorY() {
        return this.frame.getY() + this.frame.getHeight() / 2;
    }

    /**
     * Any value other than 2 maps to 2.
     */
    public static final byte getOppositeFacing(byte facing) {
        if (facing == 2) {
            return 3;
        }
        return 2;
    }

    /**
     * hp is read after the change, so stats must be set. At 0 or below a knocked role is left to
     * land first. Any other role goes through finishStand and enters 6. Damage to a team-0 role
     * checks the hp warning, which needs that role to be a PlayerActor.
     */
    public final void changeHp(int amount, boolean critical) {
        if (this.stats != null) {
            this.stats.addHp(amount);
        }
        // The display kind is 1 when critical is set, 2 for a positive change (healing), and 0 for
        // damage.
        this.engine.addFloatText(amount, this.getCenterX(), this.getTop(), critical ? 1 : (amount > 0 ? 2 : 0));
        if (this.stats.getHp() <= 0) {
            if (this.isKnocked()) return;
            this.finishStand(false);
            return;
        }
        if (amount >= 0) return;
        if (this.team != 0) return;
        ((PlayerActor)this).checkHpWarning();
    }

    public final void changeMp(int amount) {
        if (this.stats != null) {
            this.stats.addMp(amount);
        }
        // A negative value triggers checkMpWarning for team-0 roles,
        // and only gains are shown as numbers.
        if (amount < 0) {
            if (this.team == 0) {
                ((PlayerActor)this).checkMpWarning();
            }
        }
        if (amount <= 0) return;
        // Gains show as kind 3, 10 px left of the center.
        this.engine.addFloatText(amount, this.getCenterX() - 10, this.getTop(), 3);
    }

    /**
     * The team-0 role, while it can be controlled, gets 20 blink counts and dodging. Other roles
     * turn, are staggered into state 5 unless knocked, and, outside team 0, show a hit spark fixed
     * in screen coordinates at the anchor. Facing uses the given selfX, not the role's own
     * position.
     */
    public final void hurt(int damage, int sourceX, int selfX, EffectDef effectDef, boolean critical) {
        if (this.isControllable()) {
            this.blinkCount = 20;
            this.dodging = true;
        } else {
            // The role turns toward the hit source: sourceX greater than selfX faces
            // right (3).
            if (sourceX > selfX) {
                this.setFacing((byte)3);
            } else if (sourceX < selfX) {
                this.setFacing((byte)2);
            }
            if (!this.isKnocked()) {
                this.setState((byte)5);
            }
            if (this.team != 0) {
                if (effectDef == null) {
                    // A random action from ImageLoader.randomInt(0, 4) of the shared act sprite.
                    this.effectFrame = ImageLoader.randomInt(0, 4);
                    this.effectSprite = actSprite;
                } else {
                    this.effectSprite = effectDef.getSprite(this.engine);
                    this.effectFrame = effectDef.action;
                }
                this.effectX = this.getAnchorX() + this.engine.camera.getOffsetX();
                this.effectY = this.getAnchorY() + this.engine.camera.getOffsetY();
                this.effectTick = 0;
                this.showEffect = true;
            }
        }
        // The damage amount is negated, so hp decreases by damage.
        this.changeHp(-damage, critical);
    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Same result as trySendState.
     */
    public final boolean canSendState(byte facing, int x, int y) {
        if (this.trySendState(facing, x, y)) return true;
        return false;
    }

    /**
     * Recenters the camera when followCamera is set, and reports the new position to ai when there
     * is one.
     */
    public final void onMoved() {
        if (this.followCamera) {
            this.engine.camera.centerOn(this, false);
        }
        if (this.ai != null) {
            this.ai.enqueueMove(this.getPosX(), this.getPosY(), true);
        }
    }

    /**
     * Offsets are measured from the base recorded at the last action change and do not add up.
     * Example: base x 100, offsets 4 then 8 give x 104 then 108. After a horizontal change with
     * syncPosition set, it sends 3 for a move right or 2 for a move left, together with the base
     * coordinates.
     */
    public final void moveBy(int n, int n2) {
        if (n2 == 0 && n == 0) {
            return;
        }
        int n3 = this.getPosX();
        int n4 = 0;
        this.setPosition(this.targetX + n, this.targetY + n2, true);
        int n5 = this.getPosX() > n3 ? 3 : 2;
        if (!this.syncPosition) return;
        if (this.getPosX() == n3) return;
        this.canSendState((byte)n5, this.targetX, this.targetY);
    }

    /**
     * Kind 0 events move the role. Kind 1 events are hit points and reach onHit only in the skill
     * state.
     */
    public final void onFrameEvent(int n, int n2, int n3) {
        if (n == 0) {
            this.moveBy(n2, n3);
        }
        if (this.state != 7) return;
        if (n != 1) return;
        this.onHit(n2, n3);
    }

    /**
     * Placed at the role's position and added to the camera's entities.
     */
    public final void spawnProjectile() {
        MovableObject equip = new MovableObject(this.newAnimation(), this.engine);
        equip.setPosition(this.getPosX(), this.getPosY(), false);
        equip.frame.visible = true;
        this.engine.camera.addEntity(equip);
        // A one-tick action with this role as listener, so handleMessage fires on the next action tick.
        equip.playAction(0, 1, -1, this);
    }

    /**
     * The remaining Callback methods, onJumpEnd, onActEnd and onSkillEnd, do nothing in this
     * class.
     */
    @Override
    public final void onJumpEnd(ActionRole actionRole) {
    }

    @Override
    public final void onActEnd(ActionRole actionRole) {
    }

    @Override
    public final void onSkillEnd(ActionRole actionRole) {
    }

    /**
     * Acts only while dying, which is the team-1 path after the projectile's single tick: state 9,
     * then onDeath.
     */
    @Override
    public final void handleMessage(Object object) {
        if (this.state != 6) return;
        this.setState((byte)9);
        this.onDeath();
    }

    /**
     * A knocked or sliding role that hits an obstacle bounces as if grounded.
     */
    @Override
    public final void onBlocked() {
        switch (this.state) {
            case 4: 
            case 8: {
                this.startDeath(true);
                return;
            }
        }
    }

    /**
     * The shared death sprite is loaded once per class load, and clears() drops it. newAnimation
     * must not run after clears() unless initStatics is called again.
     */
    public static void initStatics() {
        deathSprite = new Sprite("/res/map/death.sprite", "/res/map/death.png");
    }

    /**
     * loadActSprite can reload the act sprite, but the death sprite returns only through
     * initStatics.
     */
    public static void clears() {
        deathSprite = null;
        actSprite = null;
    }

    // The hero's spirit (set by PlayerActor.createBody); null for every other role.
    public Castable ai;
    // Attack presses queued (player) / repeats wanted (units).
    public int queuedAttacks;
    // Buff modifiers: walk-speed bonus, jump modifier, buff 27 flag, knock-back resistance (100 = immune).
    public int fireResist;
    public int coldResist;
    public boolean canDefend = true;
    public int knockResist;

    /**
     * Counts only state 3, unlike isBusy, which also counts 7.
     */
    public boolean isAttacking() {
        return this.state == 3;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * The stand animation is put back only in state 1, but ai is told 1 whatever the state is.
     */
    public final void stopMoving() {
        this.moveLeft = false;
        this.moveRight = false;
        this.velocity = 0;
        if (this.state == 1) {
            this.setAnimation(ActionRole.standAction(this.direction, this.team));
        }
        if (this.ai != null) {
            this.ai.onEvent(1);
        }
    }

    /**
     * Equal x leaves the facing unchanged.
     */
    public final void faceTarget(ActionRole actionRole) {
        if (actionRole.getPosX() > this.getPosX()) {
            this.setFacing((byte)3);
        }
        if (actionRole.getPosX() < this.getPosX()) {
            this.setFacing((byte)2);
        }
    }

    /**
     * The facing argument is not forwarded. Without ai this returns false and nothing is sent.
     */
    public final boolean trySendState(byte facing, int x, int y) {
        if (this.ai == null) return false;
        this.ai.enqueueMove(x, y, true);
        return true;
    }
}
