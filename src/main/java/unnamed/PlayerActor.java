/*
 * Models the player character as a controllable ActionRole. Its key handlers move it, run a melee
 * combo, and hand special skills to an attached SkillCaster body. The body follows the player's
 * facing and position through refresh, receives the same move commands, and is also stored as the
 * player's ai. Attack presses are counted in attackStep; onAct plays a frame, and onStand advances
 * comboStep until the queue or the air or ground limit is reached, after which endCombo resets
 * everything. The sprites are built by the static initializer, and clears drops them together with
 * the shared playerStats.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends ActionRole
{
	public SkillCaster body;
	public boolean changingBody;
	private boolean active;
	public ActionRole attachedTarget;
	public static Sprite jumpSprite;
	private boolean hasHeldItem;
	private static Sprite playerSprite;
	private static Sprite numberSprite;
	public static PlayerStats playerStats;
	private boolean holdAction;
	
	/**
	 * Holds a script for the next action key. Setting an equal script again does nothing, a new
	 * one restarts the marker animation at action 5, and null drops the held script.
	 */
	public final void setSkillEffect(Script cell)
	{
		if (cell == null)
		{
			this.cell = null;
			hasHeldItem = false;
			return;
		}
		if ((this.cell != null) && (this.cell.equals(cell))) return;
		hasHeldItem = true;
		this.cell = cell;
		numberSprite.setAction(5);
	}
	
	public final void drawEffect(Graphics graphics, int offsetX, int offsetY)
	{
		// Draws the marker above the player's top centre and advances its animation, but only
		// while a script is held.
		if (!hasHeldItem) return;
		numberSprite.paint(graphics, getCenterX() + offsetX, getTop() + offsetY);
		numberSprite.update();
	}
	
	public PlayerActor(GameEngine engine)
	{
		super(engine, (Definition) GameMain.mapLoader.loadDefinition(GameMain.playerId, 3));
		jumpSpeed = -20;
		effectStep = 8;
		speed = 8;
		blocked = true;
		typeId = data.id;
		status = 0;
		// If the shared stats belong to another player id, initPlayer rebuilds them before they
		// are attached to this actor.
		if (playerStats != null && playerStats.playerId != GameMain.playerId)
		{
			GameMain.initPlayer();
		}
		stats = playerStats;
		createBody(GameMain.darlingId);
		Frame frame;
		(frame = new Frame()).setSprite(playerSprite, 0);
		// Four buff slots, each built by makeBuffs from its spec. Indexes 1 and 3 have one row
		// each, and indexes 0 and 2 have none.
		int[][][] buffSpecs = new int[][][] {null, 
											{{26, 100, 0, 8, 0}}, 
											null, 
											{{22, 100, 0, 8, 8}}};
		skillEffects = new Buff[buffSpecs.length][];
		for (int i = 0; i < buffSpecs.length; i++)
		{
			skillEffects[i] = GameEngine.makeBuffs(buffSpecs[i]);
		}
		setFacing((byte) 3);
	}
	
	public final void addExperience(int exp)
	{
		// When gainExp reports true, an extra buff is added.
		if (PlayerStats.gainExp(stats, exp, engine))
		{
			addBuff(Buff.create(28, 200, 1000, 0, 0));
		}
	}
	
	public final void removeBody()
	{
		// With no body, this only clears the field. Otherwise the body leaves the camera before it
		// is destroyed.
		if (body != null)
		{
			engine.camera.removeEntity(body);
			body.destroy();
		}
		body = null;
	}
	
	public final void createBody(int definitionId)
	{
		// -1 means no body. The new body takes its level from the saved slot for its type, becomes
		// this actor's ai, joins the camera and is placed beside the player.
		if (definitionId == -1) return;
		body = new SkillCaster(this, engine, definitionId);
		body.setLevel(GameMain.getSlotValue(body.typeId));
		ai = body;
		engine.camera.addEntity(body);
		refresh();
	}
	
	public final void refresh()
	{
		if (body == null) return;
		body.setFacing(direction);
		// The body stands at a facing-dependent x offset and a fixed y offset from the player, and
		// its queued commands are cleared.
		body.setPosition(getPosX() + SkillCaster.getFacingOffset(body.direction), getPosY() + SkillCaster.spawnOffsetY, false);
		body.clearQueue();
	}
	
	public final void drawExtra(Graphics g, int offsetX, int offsetY)
	{
		// Overlays the effect sprite at the current frame index only while an action is active.
		if (active)
		{
			playerSprite.setFrame(frame.getFrameIndex());
			playerSprite.paint(g, getPosX() + offsetX - frame.getFrameOffset(0), getPosY() + offsetY - frame.getFrameOffset(1));
		}
	}
	
	public final void onUpdate()
	{}
	
	public final void onKey(int key)
	{
		// Presses are ignored until the actor is ready. State 1 handles movement keys and the
		// action key, state 3 only the action key, and other states nothing.
		if (!isReady()) return;
		switch (state)
		{
		case 1:
			switch (key)
			{
				case 1:
					return;
				// Keys 2 and 4 face left or right, set velocity from speed and jumpSpeed, and pass
				// the move to the body.
				case 2:
					setFacing((byte) 2);
					setVelocity(-speed, jumpSpeed);
					if (body != null)
					{
						body.startMove((byte) 2);
						return;
					}
					break;
				case 4:
					setFacing((byte) 3);
					setVelocity(speed, jumpSpeed);
					if (body != null)
					{
						body.startMove((byte) 3);
						return;
					}
					break;
				case 12:
					engine.tryChangeBody();
					return;
				case 13:
					setVelocity(0, jumpSpeed);
					if (body != null)
					{
						body.startMove(direction);
						return;
					}
					break;
				case 14:
				case 15:
				case 16:
					return;
				case 19:
					// The action key starts a held script instead of attacking when one is held,
					// and consumes it.
					if (hasHeldItem)
					{
						engine.hud.startScript(cell);
						setSkillEffect((Script) null);
						return;
					}
					attackStep();
					break;
				default:
					break;
			}
			break;
		case 3:
			switch (key)
			{
			case 19:
				attackStep();
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}
	
	public final boolean canHit(BasePanel area)
	{
		if (active)
		{
			return BasePanel.canHitRole(this, area);
		}
		return false;
	}
	
	public final void handlePostMoveReset()
	{}
	
	private final void attackStep()
	{
		// While the body is changing, attacks are refused with tip 1. Each press queues one more
		// hit. Only a press at comboStep 0 starts the action; later presses extend the combo that
		// onStand drives.
		if (changingBody)
		{
			engine.showTip(1);
			return;
		}
		queuedAttacks++;
		if (comboStep == 0)
		{
			startAct();
		}
	}
	
	public final void onKeyUp(int key)
	{
		// Releasing the action key cancels a hold whatever the state.
		if (key == 19)
		{
			holdAction = false;
		}
		switch (state)
		{
		case 1:
			switch (key)
			{
			case 15:
				setMovingLeft(false);
				if (body != null)
				{
					body.stopMove((byte) 2);
					return;
				}
				return;
			case 16:
				setMovingRight(false);
				if (body != null)
				{
					body.stopMove((byte) 3);
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}
	
	public final void checkHpWarning()
	{
		// Half of max HP by shift: a max of 99 gives 49, so 48 HP warns.
		if (stats.getHp() < stats.getMaxHp() >> 1)
		{
			engine.showHint(GameTexts.warnings[0]);
		}
	}
	
	public final void checkMpWarning()
	{
		// Integer third: a max of 100 gives 33, so 32 MP warns.
		if (stats.getMp() < stats.getMaxMp() / 3)
		{
			engine.showHint(GameTexts.warnings[1]);
		}
	}
	
	public final void onKeyHeld(int key)
	{
		if (!ready) return;
		switch (state)
		{
		case 1:
			// Held keys 15 and 16 keep walking unless that side is locked. In state 3, holding the
			// action key sets holdAction so that onStand chains the next hit.
			switch (key)
			{
			case 15:
				if (leftLocked) return;
				setMovingLeft(true);
				if (body != null)
				{
					body.startMove((byte) 2);
					return;
				}
				return;
			case 16:
				if (rightLocked) return;
				setMovingRight(true);
				if (body != null)
				{
					body.startMove((byte) 3);
				}
				return;
			default:
				return;
			}
		case 3:
			if (key == 19)
			{
				holdAction = true;
				return;
			}
			break;
		default:
			break;
		}
	}
	
	public final void onAct()
	{
		playComboFrame(true);
		if (!active)
		{
			active = true;
		}
	}
	
	private final void playComboFrame(boolean initial)
	{
		// Facing 3 uses animations from 24 and sprite actions from 4, and other facings use 20 and
		// 0, each offset by comboStep. For example, step 2 facing 3 plays animation 26 and sprite
		// action 6.
		setAnimation(direction == 3 ? comboStep + 24 : 20 + comboStep);
		playerSprite.setAction(direction == 3 ? comboStep + 4 : comboStep);
		setTarget(getPosX(), getPosY());
	}
	
	public final boolean isAttacking()
	{
		// True only in state 3 while an active combo frame still has frames left.
		if (state == 3 && active && frame.getRemainingFrames() > 0)
		{
			return true;
		}
		return false;
	}
	
	private final void endCombo()
	{
		attacking = false;
		active = false;
		comboStep = 0;
		queuedAttacks = 0;
		canAct = true;
		holdAction = false;
		if (actionListener != null)
		{
			actionListener.onActEnd(this);
		}
	}
	
	// Combos are shorter in the air.
	private final boolean comboFinished()
	{
		// The limit is 2 hits while jumping and 4 on the ground.
		if (isJumping())
		{
			if (comboStep >= 2)
			{
				return true;
			}
		}
		else if (comboStep >= 4)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Runs when a combo frame ends, and cancelled ends the combo outright. Otherwise comboStep
	 * advances. A held key continues, wrapping to 0 past the limit. Queued presses continue while
	 * comboStep is below queuedAttacks and the limit, and otherwise the player stands. For
	 * example, with three ground presses, steps 1 and 2 continue and step 3 ends.
	 */
	public final void onStand(boolean cancelled)
	{
		canAct = true;
		clearHitState();
		if (cancelled)
		{
			endCombo();
			return;
		}
		comboStep++;
		if (holdAction)
		{
			if (comboFinished())
			{
				comboStep = 0;
			}
			holdAction = false;
			playComboFrame(false);
			return;
		}
		if (comboStep < queuedAttacks && !comboFinished())
		{
			playComboFrame(false);
			return;
		}
		endCombo();
		setStand();
	}
	
	public final void playHurt()
	{
		setAnimation(direction == 2 ? 12 : 13);
		engine.onPlayerHurt();
	}
	
	public final void revive()
	{
		// Refills stats, clears the dying flag, stands the player and adds a buff.
		stats.refresh();
		setDying(false);
		setStand();
		addBuff(Buff.create(8, 100, 5000, 0, 0));
	}
	
	public final void onHit(int x, int y)
	{
		System.out.println("startSkill");
		// Delegates to the body, so a null body throws here.
		body.onHit(x, y);
	}
	
	public final void interrupt()
	{
		actionState = 3;
		attacking = false;
	}
	
	public final void endSkill(boolean frozen)
	{}
	
	public final boolean tryUseSkill(int id)
	{
		// The body casts the skill. On success the pending action listener moves from this actor
		// to the body, so the end-of-action callback comes from the body.
		if (body == null) return false;
		if (body.tryUseSkill(id))
		{
			if (actionListener != null)
			{
				body.actionListener = actionListener;
				actionListener = null;
			}
			return true;
		}
		return false;
	}
	
	public final void engage(ActionRole target)
	{
		attachedTarget = target;
		// Every non-null target adds one combo point.
		if (attachedTarget != null)
		{
			engine.addComboPoints(1);
		}
	}
	
	public final boolean isHittable()
	{
		// The player cannot be hit while changing body.
		if (changingBody) return false;
		return super.isHittable();
	}
	
	public final void setChangingBody(boolean changingBody)
	{
		System.out.println(new StringBuffer().append("setChangeBody").append(changingBody).toString());
		this.changingBody = changingBody;
		Frame frame;
		// Only the sprite of this actor's frame changes: it comes from definition 31 during the
		// change and from the player definition afterwards. Entering the change also clears the
		// body's queue, which needs a body.
		if (changingBody)
		{
			frame = ActionRole.buildAnimation((Definition) GameMain.mapLoader.loadDefinition(31, 3), engine);
			body.clearQueue();
		}
		else
		{
			frame = ActionRole.buildAnimation((Definition) GameMain.mapLoader.loadDefinition(GameMain.playerId, 3), engine);
		}
		((Frame) this.frame).sprite = frame.sprite;
	}
	
	public static void initStatics()
	{
		jumpSprite = new Sprite("/res/map/jump.sprite", "/res/map/jump.png");
		playerSprite = new Sprite("/res/map/player1.sprite", "/res/map/player1.png");
		numberSprite = new Sprite("/res/map/num.sprite", "/res/map/num.png");
	}
	
	public static void clears()
	{
		PlayerActor.jumpSprite=null;
		PlayerActor.playerSprite=null;
		PlayerActor.numberSprite=null;
		PlayerActor.playerStats=null;
	}
	
	static
	{
		Static.regClass(4);
		initStatics();
	}

	public static Tracker record = new Tracker();
	public byte status;
	public boolean attacking;
	public byte actionState;
	public boolean canAct;
	
	public final void onDeath()
	{
		engine.showReviveDialog();
	}
	
	public final void clearHitState()
	{
		attacking = false;
	}
}
