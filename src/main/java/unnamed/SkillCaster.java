/*
 * A companion actor that follows the hero. The hero's moves are queued as target points and
 * replayed as position changes. Its skills come from its definition's entries at the current
 * level, and casting them charges the hero's mana. On each level change, the buffs of passive
 * skills are removed from the hero by id and then re-added for the new level. Playback is gated by
 * holding: stopMove sets it so the queue drains, and startMove clears it and queues a turn.
 * Without holding, playback starts only once four commands are queued.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays skill caster animations and effects.
 */
public final class SkillCaster extends ActionRole implements Castable {

    private PlayerActor hero;
    /**
     * Commands in order: {x, y} moves and {direction} turns; pendingIndex is the next one to
     * replay.
     */
    private Vector pending = new Vector();
    public int level;

    public Element[] skills;
    private int pendingIndex;
    private boolean holding;
    /**
     * The last queued target, so a repeated identical target is not queued twice.
     */
    private int lastX;
    private int lastY;
    /**
     * Direction requested during state 7, applied by endSkill; -1 means none.
     */
    private byte queuedState = -1;
    /**
     * Horizontal offset added to each target, negated for direction 2; loadResources sets it to 0.
     */
    private static int facingSign;
    public static int spawnOffsetY;

    static {
        Static.regClass(14);
        loadResources();
    }
    public final void destroy() {
        System.out.println("jinglin destory");
        clearEffects();
        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                skills[i] = null;
            }
        }
        skills = null;
        pending.removeAllElements();
        pending = null;
        frame.parent = null;
    }

    public final void setLevel(int newLevel) {
        // The early return keeps passive buffs from being added twice for the same level.
        if (level == newLevel) {
            return;
        }
        // Runs before level changes, so it removes the buffs of the old level's skills.
        clearEffects();
        level = newLevel;
        hero.stats.setLevelOverride(newLevel);
        if (data != null && data.entries != null) {
            Vector newSkills = new Vector();
            for (int i = 0; i < data.entries.length; i++) {
                // Element 0 of each entry is a skill id looked up at the new level; ids with no
                // element are dropped. If there are no entries, skills stays as it was.
                Element skill = GameMain.mapLoader.getElement(data.entries[i][0], newLevel);
                if (skill != null) {
                    if (skill.passive && skill.buffs != null) {
                        for (int j = 0; j < skill.buffs.length; j++) {
                            hero.addBuff(skill.buffs[j].copy());
                        }
                    }
                    newSkills.addElement(skill);
                }
            }
            skills = new Element[newSkills.size()];
            newSkills.copyInto(skills);
            for (int i = 0; i < skills.length; i++) {
                skills[i].reset();
            }
        }
    }
    public SkillCaster(PlayerActor hero, GameEngine controller, int definitionId) {
        // Loads the definition with category 3, the category a Definition gets on construction.
        super(controller, (Definition) GameMain.mapLoader.loadDefinition(definitionId, 3));
        this.hero = hero;
        blocked = false;
        timer = 0;
        ready = true;
        clearQueue();
        typeId = data.id;
        collidable = true;
        gravity = false;
        // The override below also sets the idle frame for that direction.
        setFacing(hero.direction);
    }

    private final void clearEffects() {
        if (data != null && data.entries != null) {
            for (int i = 0; i < data.entries.length; i++) {
                Element skill = GameMain.mapLoader.getElement(data.entries[i][0], level);
                if (skill != null) {
                    if (skill.passive && skill.buffs != null) {
                        for (int j = 0; j < skill.buffs.length; j++) {
                            hero.removeBuff(skill.buffs[j].id);
                        }
                    }
                }
            }
        }
    }

    public static final int getFacingFrame(byte actionState) {
        // Direction 2 uses idle frame 0; every other direction uses frame 4.
        if (actionState == 2) {
            return 0;
        }
        return 4;
    }

    public static final int getFacingOffset(byte actionState) {
        if (actionState == 2) {
            return -facingSign;
        }
        return facingSign;
    }



    public final void clearQueue() {
        pending.removeAllElements();
        pendingIndex = 0;
    }

    public final void drawExtra(Graphics g, int x, int y) {
    }

    public final void onReset() {
        ready = true;
        timer = 3;
    }

    private final void advanceQueue() {
        if (pending.size() == 0) {
            return;
        }
        // While holding, once the queue is fully replayed it is cleared and the idle pose is
        // shown.
        if (holding && pendingIndex >= pending.size()) {
            pendingIndex = 0;
            pending.removeAllElements();
            playIdle();
            return;
        }
        if (holding || pending.size() >= 4) {
            if (pendingIndex < pending.size()) {
                int[] cmd = (int[]) pending.elementAt(pendingIndex);
                // A one-element command is a turn; otherwise it is a move target.
                if (cmd.length == 1) {
                    setFacing((byte) cmd[0]);
                } else {
                    int prevX = getPosX();
                    // Example: target (100, 200), facingSign 0 and spawnOffsetY -50 give
                    // moveTo(100, 150).
                    setPosition(cmd[0] + getFacingOffset(direction), cmd[1] + spawnOffsetY, false);
                    // The facing animation is chosen from the x before and after the move.
                    updateFacing(getPosX(), prevX);
                }
                pendingIndex++;
            }
        }
    }

    public final void onUpdate() {
        advanceQueue();
    }

    private final void updateFacing(int current, int prev) {
        // In state 7 the current animation is left as it is.
        if (state == 7) {
            return;
        }
        int index = 0;

        // Example: direction 2 with x going from 100 to 120 plays animation 2; going the other
        // way, or staying in place, plays 1. Other directions play 6 when x decreases and 5
        // otherwise.
        if (direction == 2) {
            index = (prev < current) ? 2 : 1;
        } else {
            index = (prev > current) ? 6 : 5;
        }

        setAnimation(index);
    }

    private final void playIdle() {
        if (state == 7) {
            return;
        }
        setAnimation(getFacingFrame(direction));
    }

    /**
     * Notifies the hero's action listener, applies a direction held back during state 7, and
     * returns to the idle pose.
     */
    public final void endSkill(boolean moving) {
        if (hero.actionListener != null) {
            hero.actionListener.onSkillEnd(hero);
        }
        if (queuedState != -1) {
            requestState(queuedState);
            queuedState = -1;
        }
        playIdle();
    }

    public final boolean tryUseSkill(int skillId) {
        // Linear search by id, which needs skills to have been built by setLevel; an unknown id
        // returns false. The mana check is skipped while the hero is changing body.
        for (int i = 0; i < skills.length; i++) {
            Element skill = skills[i];
            if (skill.id == skillId) {
                if (!hero.changingBody && skill.manaCost > hero.stats.getMp()) {
                    // Shows a floating message above the hero's centre.
                    engine.addFloatTexts(new int[][] { GameMain.wordFont.toChars("Không đủ mana") }, null,
                            hero.getCenterX(), hero.getTop());
                    return false;
                }
                // While changing body, the hero casts the skill with actions {0, 20, 24} and its
                // body records the skill; otherwise the companion casts it with {0, 3, 7}.
                if (hero.changingBody) {
                    int[] actions = new int[] { 0, 20, 24 };
                    hero.useSkill(skill, null, actions);
                    hero.body.skill = skill;
                } else {
                    int[] actions = new int[] { 0, 3, 7 };
                    useSkill(skill, null, actions);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean canHit(BasePanel otherRole) {
        return false;
    }

    public final void onHit(int x, int y) {
        // Mana is charged when the skill hits, not when it starts, and never while the hero is
        // changing body.
        if (!hero.changingBody) {
            hero.changeMp(-skill.manaCost);
        }
        // The effect is spawned at the hit point only when playSkillEffect returns false.
        if (!ActionRole.playSkillEffect(hero, engine, skill)) {
            ActionRole.spawnEffect(hero, null, skill, x, y);
        }
    }

    public final void beginHold(byte action) {
        holding = true;
    }

    public final void endHold(byte action) {
        holding = false;
    }

    public final void handlePostMoveReset() {
    }

    public final void enqueueMove(int targetX, int targetY, boolean force) {
        // Moves are ignored while the hero changes body, and while the hero is in state 3 unless
        // force is set.
        if (hero.changingBody) {
            return;
        }
        if (hero.state == 3 && force == false) {
            return;
        }
        if (lastX == targetX && lastY == targetY) {
            return;
        }
        lastX = targetX;
        lastY = targetY;
        int[] pos = new int[] { targetX, targetY };
        pending.addElement(pos);
    }

    public final void onAct() {
    }

    public final void onEvent(int eventId) {
        switch (eventId) {
            // Event 1 starts holding, which lets the queue drain.
            case 1:
                beginHold(hero.direction);
                break;
        }
    }

    public final void onStand(boolean landed) {
    }

    public final void onDeath() {
    }

    private final void enqueueState(byte action) {
        int[] cmd = new int[] { action };
        pending.addElement(cmd);
    }

    public final void setFacing(byte action) {
        super.setFacing(action);
        playIdle();
    }

    public final void requestState(byte action) {
        // During state 7 only the latest request is kept for endSkill.
        if (state == 7) {
            queuedState = action;
            return;
        }
        // Compared with the current direction, not with turns still waiting in the queue.
        if (direction != action) {
            enqueueState(action);
        }
    }

    public static void loadResources() {
        // Together these make each move target the hero's point raised by 50 with no horizontal
        // shift.
        facingSign = 0;
        spawnOffsetY = -50;
    }

    public static void releaseResources() {
        facingSign = 0;
        spawnOffsetY = 0;
    }

    /**
     * Set to 0 on construction and to 3 by onReset.
     */
    public int timer;

    public final void startMove(byte facing) {
        // Trail the hero again and turn with him.
        endHold(facing);
        requestState(facing);
    }

    public final void stopMove(byte facing) {
        // Catch up with the queued trail, then idle.
        beginHold(facing);
    }
}
