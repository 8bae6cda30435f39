/*
 * Drives non-player units each tick from a shared table of behaviour records, which is loaded once
 * from a data resource into a static array. update first lets an active, idle unit run its script.
 * When the engine is not paused and the unit is ready, it then tries a condition-triggered skill
 * through tryPerform. Failing that, it walks a small state machine: state 0 counts idle ticks, and
 * other states chase or attack the player through tryStartSkill and steer. Range checks compare
 * the player and the unit on each axis against the record's tolerance, and cooldowns compare
 * GameClock ticks with times stored on the unit. onWallAhead and onLedgeAhead are public hooks
 * that choose between turnAround and settle using the record's checks.
 */
package unnamed;

import java.io.DataInputStream;

public final class ActorAi
{
	/**
	 * Shared by every instance. load fills it only while it is null, and clears resets it so that
	 * the next load reads the resource again.
	 */
	private static SkillData[] entries;
	private GameEngine host;
	private ScriptRunner mover;
	
	public ActorAi(GameEngine host)
	{
		mover = new ScriptRunner(host);
		this.host=host;
		// Constructing another ActorAi does not reread the data, because load returns early once
		// entries is set.
		load();
	}
	
	public final void load()
	{
		final String path = "/res/data/CHGD.ai";
		if (entries != null) return;
		try
		{
			DataInputStream stream;
			stream = ImageLoader.wrapStream(ImageLoader.openResource(path));
			// The resource starts with a signed short count, followed by that many records in
			// SkillData.readFrom's layout.
			short count = stream.readShort();
			entries = new SkillData[count];
			for (int i = 0; i < count; i++)
			{
				entries[i] = new SkillData();
				entries[i].readFrom(stream);
			}
			stream.close();
		}
		catch (Exception e)
		{
			// Any failure here is printed and swallowed. entries may stay null, or hold an array
			// whose later slots are still null, and findEntry tolerates both.
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search by id. It returns the first match, or null when the table is not loaded or no
	 * record has that id.
	 */
	public final SkillData findEntry(int id)
	{
		if (entries != null)
		{
			for (int i1 = 0; i1 < entries.length; i1 = i1 + 1)
			{
				if ((entries[i1] != null) && (entries[i1].id == id))
				{
					return entries[i1];
				}
			}
		}
		return null;
	}
	
	// Runs the unit's script until it stops or runs out; true if it finished without running out.
	private final boolean runScript(Script cell, ScriptRunner runner)
	{
		// Cleared before running so that a stop flag left by an earlier call does not end this
		// run.
		runner.stopped = false;
		if (cell.hasNext())
		{
			// Executes one command per pass; runRoot returning true with no stop means go on to
			// the next command. Running past the last command rewinds the script and returns
			// false, so update falls through to the AI.
			while (runner.runRoot(cell) && !runner.stopped)
			{
				cell.advance(1);
				if (!cell.hasNext())
				{
					cell.rewind();
					return false;
				}
			}
			// A script may request an event by id. The HUD starts that script, the request is
			// reset to -1 so it fires once, and the HUD state is set to 1.
			if (runner.nextEvent != -1)
			{
				host.hud.startScript(host.hud.findScript(runner.nextEvent));
				runner.nextEvent = -1;
				host.hud.setState((byte) 1);
			}
			// The script is rewound on every exit path, so each call starts from its first
			// command.
			cell.rewind();
			return true;
		}
		cell.rewind();
		return false;
	}
	
	public final void update(Unit unit, GameEngine engine)
	{
		// A unit without a behaviour record is never driven.
		if (unit.level == null)
		{
			return;
		}
		// A script that completes consumes the tick. The remaining checks run only when no script
		// ran or it ran out of commands.
		if (unit.active && !unit.isBusy() && runScript(unit.cell, mover))
		{
			return;
		}
		if (engine.isPaused)
		{
			return;
		}
		if (!unit.isReady())
		{
			return;
		}
		SkillData skill = unit.level;
		PlayerActor player = engine.player;
		// A triggered skill takes priority over the state machine.
		if (tryPerform(unit, skill, player))
		{
			return;
		}
		switch (unit.aiState)
		{
			// State 0 waits, and idleTicks grows by one per call. isOutOfRange is evaluated first
			// and may start the unit walking. The unit switches to state 3 when that check is true
			// or the count passes waitLimit; for example, waitLimit 30 switches on the 31st tick.
			case 0:
				unit.idleTicks++;
				if (isOutOfRange(unit, skill) || unit.idleTicks > unit.waitLimit)
				{
					unit.setAiState((byte) 3);
				}
				return;
			default:
				// Other states try to chase or attack first. Otherwise isOutOfRange runs for the
				// patrol movement it starts.
				if (tryStartSkill(unit, skill, player))
				{
					return;
				}
				if (isOutOfRange(unit, skill))
				{
					return;
				}
				return;
		}
	}
	
	/**
	 * Scans the first column of the definition's entry rows for the id. A null entry table means
	 * no match.
	 */
	private final boolean hasTarget(int id, Definition definition)
	{
		if (definition.entries != null)
		{
			for (int i = 0; i < definition.entries.length; i = i + 1)
			{
				if (definition.entries[i][0] == id)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private final boolean inRange(SkillData skill, PlayerActor player, Unit unit)
	{
		// Square test on both axes. For example, with tolerance 40, a dx of 40 passes and a dx of
		// 41 fails.
		if (Math.abs(player.getPosX() - unit.getPosX()) > skill.tolerance)
		{
			return false;
		}
		if (Math.abs(player.getPosY() - unit.getPosY()) > skill.tolerance)
		{
			return false;
		}
		return true;
	}
	
	private final boolean canUse(SkillData data, PlayerActor actor, Unit unit)
	{
		// Mode 2 units always qualify. Other modes qualify only when the player's team equals the
		// unit's team.
		if (unit.mode == 2) return true;
		if (actor.team == unit.team) return true;
		return false;
	}
	
	/**
	 * Moves the unit toward a target. Returns true for modes 1 and 2, which handle steering and
	 * set state 3, and false for any other mode.
	 */
	private final boolean steer(Unit unit, PlayerActor player, int targetX, int targetY, boolean wait)
	{
		// Mode 1 moves only horizontally. Once x matches and the hitbox does not touch the player,
		// the unit enters state 0 if wait is true, or starts attacking through startWait
		// otherwise.
		if (unit.mode == 1)
		{
			unit.setAiState((byte) 3);
			if (targetX > unit.getPosX())
			{
				if (!unit.moveRight)
				{
					unit.setMovingRight(true);
				}
			}
			else if (targetX < unit.getPosX())
			{
				if (!unit.moveLeft)
				{
					unit.setMovingLeft(true);
				}
			}
			else if (!overlapsHitbox(unit, player))
			{
				if (wait)
				{
					unit.setAiState((byte) 0);
				}
				else
				{
					startWait(unit);
				}
			}
			return true;
		}
		else if (unit.mode == 2)
		{
			unit.setAiState((byte) 3);
			// Facing 2 picks the left hitbox and any other facing the right. The box is x, y,
			// width and height relative to the unit, so {4, 10, 20, 30} at (100, 200) gives the
			// centre (114, 225).
			int[] box = unit.direction == 2 ? unit.data.leftHitBox : unit.data.rightHitBox;
			int centerY = unit.getPosY();
			int centerX = unit.getPosX();
			if (box != null)
			{
				centerY += box[1] + box[3] / 2;
				centerX += box[0] + box[2] / 2;
			}
			// effectStep is both the dead zone and the change per step. A targetY at least
			// effectStep greater than centreY sets a positive changeState, and one at least
			// effectStep smaller sets a negative one.
			if (targetY >= centerY + unit.effectStep)
			{
				unit.changeState = unit.effectStep;
			}
			else if (targetY <= centerY - unit.effectStep)
			{
				unit.changeState = -unit.effectStep;
			}
			else
			{
				unit.changeState = 0;
			}
			// While vertical correction is needed, the unit keeps moving in its facing direction,
			// and horizontal steering waits for a later call.
			if (unit.changeState != 0)
			{
				if (unit.direction == 2)
				{
					unit.setMovingLeft(true);
				}
				else
				{
					unit.setMovingRight(true);
				}
				return true;
			}
			if (targetX >= centerX + unit.effectStep)
			{
				if (!unit.moveRight)
				{
					unit.setMovingRight(true);
				}
			}
			else if (targetX <= centerX - unit.effectStep)
			{
				if (!unit.moveLeft)
				{
					unit.setMovingLeft(true);
				}
			}
			else
			{
				unit.setStand();
			}
			// Mode 2 arrival: within tolerance and not touching the player, the unit returns to
			// state 0.
			if ((inRange(unit.level, player, unit)) && (!overlapsHitbox(unit, player)))
			{
				unit.setAiState((byte) 0);
			}
			return true;
		}
		return false;
	}
	
	private final boolean overlapsHitbox(Unit unit, ActionRole target)
	{
		int[] box;
		// Facing 3 picks the right hitbox and any other facing the left. A unit without that box
		// never overlaps.
		if ((box = unit.direction == 3 ? unit.data.rightHitBox : unit.data.leftHitBox) != null)
		{
			return ImageLoader.intersects(box[0] + unit.getPosX(), box[1] + unit.getPosY(), box[2], box[3], target.frame.getX(), target.frame.getY(), target.frame.getWidth(), target.frame.getHeight());
		}
		return false;
	}
	
	/**
	 * Cooldown 0 disables the check. A unit that never acted (lastTickTime 0), or whose last
	 * action is more than cooldown ticks old, is free. For example, with cooldown 50 and last
	 * action at 100, tick 150 is still cooling and tick 151 is free.
	 */
	private final boolean isRecentlyUsed(Unit unit, SkillData skill)
	{
		if (skill.cooldown == 0)
		{
			return false;
		}
		if ((GameClock.getTicks() - unit.lastTickTime > skill.cooldown) || (unit.lastTickTime == 0L))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Starts the action, enters state 1, and stamps the time that isRecentlyUsed measures the
	 * cooldown from.
	 */
	private final void startWait(Unit unit)
	{
		unit.startAct();
		unit.setAiState((byte) 1);
		unit.lastTickTime = GameClock.getTicks();
	}
	
	private final boolean tryStartSkill(Unit unit, SkillData skill, PlayerActor player)
	{
		// Records with cooldown 0 never start skills here.
		if (skill.cooldown == 0) return false;
		if (unit.isBusy()) return false;
		// When touching the player, the unit attacks if off cooldown, or holds in state 0
		// otherwise. Either way the tick is consumed.
		boolean overlapping = overlapsHitbox(unit, player);
		boolean cooling;
		if (!(cooling = isRecentlyUsed(unit, skill)))
		{
			if (overlapping)
			{
				startWait(unit);
				return true;
			}
		}
		else if (overlapping)
		{
			unit.setAiState((byte) 0);
			return true;
		}
		// When not touching, the unit chases the player's x and centre y, provided the record is
		// repeatable, the player is within tolerance and canUse allows it. cooling is passed as
		// wait, so a cooling unit waits on arrival instead of attacking.
		if ((skill.repeatable) && (inRange(skill, player, unit)) && (canUse(skill, player, unit)))
		{
			return steer(unit, player, player.getPosX(), player.getCenterY(), cooling);
		}
		return false;
	}
	
	private final boolean checkSkill(int id, PlayerActor player)
	{
		// Rejects condition id 95 while the player is jumping. Every other id passes.
		if (id == 95 && player.isJumping())
		{
			System.out.println("checkSkill faile");
			return false;
		}
		return true;
	}
	
	/**
	 * Condition rows are a skill id plus an argument for ImageLoader.check, tried in order. The
	 * first skill that the unit's definition lists, that passes both checks, and that tryUseSkill
	 * accepts fires and stamps lastHitTime.
	 */
	private final boolean tryPerform(Unit unit, SkillData skill, PlayerActor player)
	{
		if (unit.isBusy())
		{
			return false;
		}
		if (skill.conditions != null)
		{
			if (!inRange(skill, player, unit))
			{
				return false;
			}
			// Spaces out triggers. With retryDelay 20 and lastHitTime 100, ticks 100 to 119 are
			// blocked.
			if (GameClock.getTicks() - unit.lastHitTime < skill.retryDelay)
			{
				return false;
			}
			for (int i = 0; i < skill.conditions.length; i = i + 1)
			{
				if (hasTarget(skill.conditions[i][0], unit.data))
				{
					if (!ImageLoader.check(skill.conditions[i][1])) continue;
				}
				else continue;
				if (!checkSkill(skill.conditions[i][0], player)) continue;
				if (unit.tryUseSkill(skill.conditions[i][0]))
				{
					unit.lastHitTime = GameClock.getTicks();
					return true;
				}
			}
		}
		return false;
	}
	
	// Angle in 45 degree steps, 0 pointing to smaller y and growing clockwise.
	public static final int directionAngle(int srcX, int srcY, int destX, int destY)
	{
		// Identical points return 0 from this branch.
		if (srcX == destX)
		{
			if (destY > srcY)
			{
				return 180;
			}
			return 0;
		}
		if (srcY == destY)
		{
			if (destX > srcX)
			{
				return 90;
			}
			return 270;
		}
		if ((destX > srcX) && (destY < srcY)) return 45;
		if ((destX > srcX) && (destY > srcY)) return 135;
		if ((destX < srcX) && (destY < srcY)) return 315;
		if ((destX < srcX) && (destY > srcY)) return 225;
		return 0;
	}
	
	/**
	 * Launches the unit along its current facing, using speed horizontally and jumpSpeed
	 * vertically. The facing itself is not changed.
	 */
	private final void turnAround(Unit unit)
	{
		if (unit.direction == 2)
		{
			// The x speed follows facing 2 (left negative); the y velocity is
			// jumpSpeed itself (negative = up).
			unit.setVelocity(-unit.speed, unit.jumpSpeed);
			return;
		}
		unit.setVelocity(unit.speed, unit.jumpSpeed);
	}
	
	private final int chebyshevDistance(Unit unit)
	{
		// The larger of the two axis distances from home. For example, offsets (30, -50) give 50.
		return Math.max(Math.abs(unit.getPosX() - unit.homeX), Math.abs(unit.getPosY() - unit.homeY));
	}
	
	/**
	 * Returns true when the unit cannot patrol: mode 0, a busy unit outside mode 2, range 0, or
	 * effectStep 0. It also returns true when the unit has just turned back at its limit.
	 * Otherwise it keeps the unit walking in its facing direction and returns false.
	 */
	private final boolean isOutOfRange(Unit unit, SkillData skill)
	{
		if ((unit.mode != 0) && ((unit.mode == 2) || (!unit.isBusy())) && (skill.range != 0))
		{
			if (unit.effectStep == 0)
			{
				return true;
			}
			unit.changeState = 0;
			// A positive range caps the distance from home. On crossing the cap, the unit stops,
			// turns to the opposite facing and makes the current spot its new home, so the next
			// leg is measured from there. A negative range skips the cap.
			if ((skill.range > 0) && (chebyshevDistance(unit) > skill.range))
			{
				unit.stopMoving();
				resetAnimation(unit);
				unit.setHome(unit.getPosX(), unit.getPosY());
				return true;
			}
			if ((unit.direction == 2) && (!unit.moveLeft))
			{
				unit.setMovingLeft(true);
				return false;
			}
			if ((unit.direction == 3) && (!unit.moveRight))
			{
				unit.setMovingRight(true);
				return false;
			}
			return false;
		}
		return true;
	}
	
	private final void resetAnimation(Unit unit)
	{
		unit.setFacing(ActionRole.getOppositeFacing(unit.direction));
		unit.setStand();
	}
	
	/**
	 * Code 0 settles. Code 2 turns around when the level check passes. Code 3 also needs a nonzero
	 * jumpSpeed and the power check. Any other code does nothing.
	 */
	public final void onWallAhead(int code, Unit unit, SkillData skill)
	{
		if (code == 0)
		{
			unit.settle();
			return;
		}
		if (code == 2)
		{
			if ((ImageLoader.check(skill.level)))
			{
				turnAround(unit);
				return;
			}
			unit.settle();
			return;
		}
		if (code == 3)
		{
			// A turn-around happens only when jumpSpeed is nonzero and both the level and
			// power checks pass.
			if (unit.jumpSpeed != 0)
			{
				if (ImageLoader.check(skill.level))
				{
					if (ImageLoader.check(skill.power))
					{
						turnAround(unit);
						return;
					}
				}
			}
			unit.settle();
			return;
		}
	}
	
	public final void onLedgeAhead(Unit unit, SkillData skill)
	{
		// Only idle units in mode 1 react, and the jump needs the same checks as wall code 3.
		if (unit.isBusy()) return;
		if (unit.mode != 1) return;
		if (unit.jumpSpeed != 0)
		{
			if (ImageLoader.check(skill.level))
			{
				if (ImageLoader.check(skill.power))
				{
					turnAround(unit);
					return;
				}
			}
		}
		unit.settle();
	}
	
	public static void initStatics()
	{}
	
	/**
	 * Drops the table so that the next load reads the resource again.
	 */
	public static void clears()
	{
		entries = null;
	}
	
	static
	{
		Static.regClass(3);
		initStatics();
	}
}
