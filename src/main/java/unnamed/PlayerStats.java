/*
 * Holds a character's level, experience and fighting stats, and derives each base stat from the
 * level through formulas chosen by growth type: strings from /res/p.txt when loaded, otherwise
 * built-in defaults. Attack, defence, crit and dodge also carry flat and percentage bonuses, which
 * the add methods fold into a total. setLevel, readState and tryLevelUp all end in refresh, which
 * rebuilds the bases and refills HP and MP.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerStats {

	public int level;

	public int exp;

	public int expToNext;

	/**
	 * Index 0 hp, 1 max hp, 2 mp, 3 max mp, 4 act base, 5 defend base, 6 crit base, 7 dodge base.
	 */
	private int[] stats;

	/**
	 * Picks the formula string from each array and the default case in each calc method.
	 */
	private byte growthType;

	public static int maxLevel;

	/**
	 * Zero means no override.
	 */
	private int levelOverride;

	/**
	 * Each total is the flat part plus the percent part of the matching stats entry; the getters
	 * add it to that entry.
	 */
	private int actTotal;

	private int critBase;

	private int defendBase;

	private int dodgeBase;

	/**
	 * setActBase writes stats[4], not this field; this holds the flat part summed by addAct. The
	 * other flat fields work the same way.
	 */
	private int actBase;

	private int critBonus;

	private int defendBonus;

	private int dodgeBonus;

	private int actBonus;

	private int defendTotal;

	private int critTotal;

	private int dodgeTotal;

	public int playerId;

	static {
		Static.regClass(28);
		initStatics();
	}

	// While set, max mp is computed from this level instead of the current one
	public final void setLevelOverride(int levelOverride) {
		this.levelOverride = levelOverride;
		setMaxMp(calcMp(this.levelOverride != 0 ? this.levelOverride : level, growthType));
		// Current MP is only lowered to fit a smaller maximum; a larger maximum leaves it as it
		// was.
		if (getMp() > getMaxMp())
			setMp(getMaxMp());
	}

	/**
	 * A failure is printed and swallowed; target keeps the fields read so far, and refresh runs
	 * only if all three were read.
	 */
	public static final void readState(PlayerStats target, DataInputStream stream) {
		try {
			target.level = stream.readByte();
			target.exp = stream.readInt();
			target.expToNext = stream.readInt();
			target.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void writeState(PlayerStats stats, DataOutputStream out) {
		try {
			out.writeByte(stats.level);
			out.writeInt(stats.exp);
			out.writeInt(stats.expToNext);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * stats stays all zero and expToNext 0 until setLevel or refresh runs.
	 */
	public PlayerStats(byte growthType, int playerId) {
		this.stats = new int[10];
		this.level = 1;
		this.growthType = growthType;
		this.playerId = playerId;
	}

	public final void refresh() {
		recalcStats(growthType);
	}

	/**
	 * Max MP honours levelOverride while the other bases use level. The zero add calls recompute
	 * each total against the new base: flat 5, percent 20 and base 100 give total 25 and getAct
	 * 125.
	 */
	private final void recalcStats(byte growthType) {
		setMaxHp(calcHp(level, growthType));
		setHp(getMaxHp());
		setMaxMp(calcMp(levelOverride != 0 ? levelOverride : level, growthType));
		setMp(getMaxMp());

		setActBase(calcAct(level, growthType));
		setDefendBase(calcDefend(level, growthType));
		setDodgeBase(calcDodge(level, growthType));
		setCritBase(calcCrit(level, growthType));

		addAct(0, 0);
		addDefend(0, 0);
		addCrit(0, 0);
		addDodge(0, 0);
	}

	/**
	 * Above maxLevel the level is capped, and exp is set to the expToNext from the earlier call.
	 * Otherwise, with the default formula, setLevel(3) sets expToNext to calcExp(4) = 100 + 10*3*3
	 * = 190.
	 */
	public final void setLevel(int targetLevel) {
		level = targetLevel;
		if (level > maxLevel) {
			level = maxLevel;
			exp = expToNext;
		} else {
			expToNext = calcExp(targetLevel + 1, growthType);
		}
		refresh();
	}

	/**
	 * A negative diff lowers the level; there is no lower bound.
	 */
	public final void addLevel(int diff) {
		setLevel(diff + level);
	}

	public final boolean isMaxLevel() {
		if (level == maxLevel)
			return true;
		return false;
	}

	/**
	 * Carries extra exp over and recurses for more levels: at level 1 with expToNext 110 and exp
	 * 300, it reaches level 2 with 190 against 140, then level 3 with 50 against 190, and returns
	 * true.
	 */
	private static final boolean tryLevelUp(PlayerStats target) {
		if (target.isMaxLevel()) {
			target.exp = target.expToNext;
			return false;
		}
		if (target.exp >= target.expToNext) {
			target.exp -= target.expToNext;
			target.setLevel(target.level + 1);
			tryLevelUp(target);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only if at least one level was gained; at maxLevel nothing changes. engine is
	 * used unchecked, and the floating text showing the amount appears only when
	 * engine.canOpenMenu() is true.
	 */
	public static final boolean gainExp(PlayerStats target, int amount,
			GameEngine engine) {
		if (target.level < maxLevel) {
			target.exp += amount;

			if (engine.canOpenMenu()) {
				engine.addFloatTexts(new int[][] { GameMain.wordFont
						.toChars("kinh nghi\u1ec7m") },
						new int[] { amount }, engine.player.getCenterX(),
						engine.player.getTop());
			}

			if (target.exp >= target.expToNext) {
				if (tryLevelUp(target))
					return true;
			}

			return false;
		}
		return false;
	}

	public final int getHp() {
		return stats[0];
	}

	/**
	 * Keeps MP within 0 to max; addHp does the same for HP.
	 */
	public final void addMp(int val) {
		stats[2] += val;
		if (stats[2] > stats[3])
			stats[2] = stats[3];
		if (stats[2] < 0)
			stats[2] = 0;
	}

	public final void addHp(int val) {
		stats[0] += val;
		if (stats[0] > stats[1])
			stats[0] = stats[1];
		if (stats[0] < 0)
			stats[0] = 0;
	}

	/**
	 * Only the top is clamped; a negative value is stored as given.
	 */
	public final void setHp(int val) {
		if (val > stats[1])
			stats[0] = stats[1];
		else
			stats[0] = val;
	}

	public final int getMaxHp() {
		return stats[1];
	}

	public final void setMaxHp(int val) {
		stats[1] = val;
	}

	public final int getMp() {
		return stats[2];
	}

	public final void setMp(int val) {
		if (val > stats[3])
			stats[2] = stats[3];
		else
			stats[2] = val;
	}

	public final int getMaxMp() {
		return stats[3];
	}

	public final void setMaxMp(int val) {
		stats[3] = val;
	}

	public final int getCrit() {
		return stats[6] + critTotal;
	}

	/**
	 * Integer division truncates the percent part: base 30 with 15 percent adds 450/100 = 4. The
	 * total is never allowed to drop below -base, so getCrit is never negative.
	 */
	public final void addCrit(int base, int bonus) {
		critBase += base;
		critBonus += bonus;
		critTotal = critBase + ((stats[6] * critBonus) / 100);

		if (stats[6] + critTotal < 0)
			critTotal = -stats[6];
	}

	/**
	 * Does not recompute the total; call addCrit(0, 0) afterwards so a percentage bonus follows
	 * the new base.
	 */
	public final void setCritBase(int val) {
		stats[6] = val;
	}

	public final int getDodge() {
		return stats[7] + dodgeTotal;
	}

	public final void addDodge(int base, int bonus) {
		dodgeBase += base;
		dodgeBonus += bonus;
		dodgeTotal = dodgeBase + ((stats[7] * dodgeBonus) / 100);

		if (stats[7] + dodgeTotal < 0)
			dodgeTotal = -stats[7];
	}

	public final void setDodgeBase(int val) {
		stats[7] = val;
	}

	public final int getAct() {
		return stats[4] + actTotal;
	}

	public final void addAct(int base, int bonus) {
		actBase += base;
		actBonus += bonus;
		actTotal = actBase + ((stats[4] * actBonus) / 100);

		if (stats[4] + actTotal < 0)
			actTotal = -stats[4];
	}

	public final void setActBase(int val) {
		stats[4] = val;
	}

	public final int getDefend() {
		return stats[5] + defendTotal;
	}

	public final void addDefend(int base, int bonus) {
		defendBase += base;
		defendBonus += bonus;
		defendTotal = defendBase + ((stats[5] * defendBonus) / 100);

		if (stats[5] + defendTotal < 0)
			defendTotal = -stats[5];
	}

	public final void setDefendBase(int val) {
		stats[5] = val;
	}

	private static String[] shanbiFormulas;

	private static String[] baojiFormulas;

	private static String[] expFormulas;

	private static String[] hpFormulas;

	private static String[] mpFormulas;

	private static String[] actFormulas;

	private static String[] defendFormulas;

	/**
	 * Without the file the defaults stay. Each array is indexed by growthType, so it needs an
	 * entry for every type in use.
	 */
	public static final void loadFormulas() {
		ConfigFile config = ConfigFile.open("/res/p.txt");
		if (config == null)
			return;
		PlayerStats.shanbiFormulas = config.getStrings("shanbi");
		PlayerStats.baojiFormulas = config.getStrings("baoji");
		PlayerStats.expFormulas = config.getStrings("exp");
		PlayerStats.hpFormulas = config.getStrings("hp");
		PlayerStats.mpFormulas = config.getStrings("mp");
		PlayerStats.actFormulas = config.getStrings("act");
		PlayerStats.defendFormulas = config.getStrings("defend");
		config.close();
	}

	private static final int calcDodge(int level, byte growthType) {
		if (shanbiFormulas != null) {
			return ExpressionEvaluator.evaluateWith(shanbiFormulas[growthType],
					level);
		}
		return 10;
	}

	/**
	 * Default: level 2 needs 110, level 4 needs 190.
	 */
	private static final int calcExp(int level, byte growthType) {
		if (expFormulas != null) {
			return ExpressionEvaluator.evaluateWith(expFormulas[growthType],
					level);
		}

		return 100 + 10 * (level - 1) * (level - 1);
	}

	private static final int calcCrit(int level, byte growthType) {
		if (baojiFormulas != null) {
			return ExpressionEvaluator.evaluateWith(baojiFormulas[growthType],
					level);
		}
		return 30;
	}

	/**
	 * Defaults: type 0 at level 10 gives 950; type 1 at level 20 gives 1000 + 60*19*2 = 3280,
	 * since level / 20 steps to 1 there.
	 */
	private static final int calcHp(int level, byte growthType) {
		if (hpFormulas != null) {
			return ExpressionEvaluator.evaluateWith(hpFormulas[growthType],
					level);
		}

		switch (growthType) {
		case 0:
			return 500 + 50 * (level - 1);
		case 1:
			return 1000 + 60 * (level - 1) * (1 + level / 20);
		default:
			return 800 * level + 10 * (level - 1) * (level - 1);
		}
	}

	/**
	 * Type 1 at level 12: 5 + 60 + 144/6 - 12/6 = 87. calcAct uses the same default formulas.
	 */
	private static final int calcMp(int level, byte growthType) {
		if (mpFormulas != null) {
			return ExpressionEvaluator.evaluateWith(mpFormulas[growthType],
					level);
		}

		switch (growthType) {
		case 0:
			return 90 + 10 * level;
		case 1:
			return 5 + 5 * level + (level * level) / 6 - level / 6;
		default:
			return 10 * level;
		}
	}

	private static final int calcAct(int level, byte growthType) {
		if (actFormulas != null) {
			return ExpressionEvaluator.evaluateWith(actFormulas[growthType],
					level);
		}

		switch (growthType) {
		case 0:
			return 90 + 10 * level;
		case 1:
			return 5 + 5 * level + (level * level) / 6 - level / 6;
		default:
			return 10 * level;
		}
	}

	/**
	 * Integer division: type 0 at level 5 gives 10 + 15/2 = 17.
	 */
	private static final int calcDefend(int level, byte growthType) {
		if (defendFormulas != null) {
			return ExpressionEvaluator.evaluateWith(defendFormulas[growthType],
					level);
		}

		switch (growthType) {
		case 0:
			return 10 + level * 3 / 2;
		case 1:
			return 10 + level;
		default:
			return 10 + 2 * level;
		}
	}

	public static void initStatics() {
		maxLevel = 99;
	}

	public static void clears() {
		// With maxLevel 0, setLevel caps any positive level to 0.
		maxLevel = 0;
		shanbiFormulas = null;
		baojiFormulas = null;
		expFormulas = null;
		hpFormulas = null;
		mpFormulas = null;
		actFormulas = null;
		defendFormulas = null;
	}
}
