package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The spirit's skill (Element 101) on its HUD button, monster aiming, and the transform. */
public class SkillTest {

    /**
     * Character codes of '#' and '*', the keys for the skill button and the transform.
     */
    static final int SHARP = 35, STAR = 42;

    @Test(timeout = 60000)
    public void skillKeyCastsTheElementForItsManaAndHurtsTheEnemyButNotWithoutMana() throws Exception {
        GameEngine e = EnemyTest.newGame();
        PlayerActor p = e.player;
        Unit enemy = (Unit) e.findUnit(11);
        Element skill = p.body.skills[0];
        assertEquals(10, skill.manaCost); // level 1
        int mp = p.stats.getMp();
        int hp = enemy.stats.getHp();
        int casts = 0;
        // Each try puts the enemy back in the throw's path; casts are counted so the mana check
        // can charge 10 for every one, a dodged one included.
        for (; casts < 5 && enemy.stats.getHp() == hp; casts++) { // it may dodge
            enemy.setPosition(p.getPosX() + 40, p.getPosY(), true); // in the throw's way
            EnemyTest.key(SHARP); // the spirit's button takes '#'
            EnemyTest.frames(20); // the hit, and the cooldown (800 ms)
        }
        assertTrue(enemy.stats.getHp() < hp);
        // Worked: three casts from 50 mp leave 20.
        assertEquals(mp - 10 * casts, p.stats.getMp());

        // 9 is one short of the 10-point cost, so the cast must be refused and the mana left
        // untouched.
        p.stats.setMp(9);
        EnemyTest.key(SHARP);
        EnemyTest.frames(10);
        assertEquals(9, p.stats.getMp());
        assertEquals(1, p.body.state); // refused: no cast
    }

    @Test(timeout = 60000)
    public void aimedBulletsAimAnewAtEveryCast() throws Exception {
        GameEngine e = EnemyTest.newGame();
        Unit enemy = (Unit) e.findUnit(11);
        Element bolt = enemy.elements[0]; // 201: one aimed row {speed 6, angle 0}
        e.player.setPosition(enemy.getPosX() + 100, enemy.getPosY(), false);
        enemy.useSkill(bolt, e.player, null);
        // row[0] carries the signed speed, +6 with the player 100 px to the right.
        assertEquals(6, bolt.createBullets()[0][0]); // to the right
        e.player.setPosition(enemy.getPosX() - 100, enemy.getPosY(), false);
        enemy.useSkill(bolt, e.player, null);
        int[] row = bolt.createBullets()[0];
        assertEquals(-6, row[0]); // to the left, not the first cast's aim
        assertEquals(0, row[1]);
    }

    @Test(timeout = 60000)
    public void enemyBoltThatHitsTheHeroPoisonsHimAsTheTrapDoes() throws Exception {
        GameEngine e = EnemyTest.newGame();
        Unit enemy = (Unit) e.findUnit(11);
        PlayerActor p = e.player;
        p.setPosition(enemy.getPosX() - 60, enemy.getPosY(), true);
        enemy.useSkill(enemy.elements[0], p, null); // 201: its buffs row {31, 100 %, 3 s, 5, 0}
        Buff poison = null;
        // The bolt needs time to fly 60 px; up to 30 frames wait for buff 19 to show up on the
        // player.
        for (int i = 0; i < 30 && poison == null; i++) {
            EnemyTest.frames(1);
            poison = BuffTest.find(p, 19);
        }
        assertNotNull(poison);
        // 5 is the value from the buffs row of element 201.
        assertEquals(5, poison.value);
    }

    @Test(timeout = 60000)
    public void starTurnsTheHeroIntoDefinition31ForItsTimeWithSpiritGemAndCharge() throws Exception {
        GameEngine e = EnemyTest.newGame(); // the intro gave the gem (16) and a charge
        PlayerActor p = e.player;
        assertEquals(1, GameEngine.energyCharges);
        EnemyTest.key(STAR);
        // The transform begins only once its effect has played, so frames run until changingBody
        // turns on.
        for (int i = 0; i < 100 && !p.changingBody; i++) {
            EnemyTest.frames(1);
        }
        assertTrue(p.changingBody);
        // The charge drops to 0 only when the effect ends, not on the key press; waiting for that
        // marks the start of the timed form.
        for (int i = 0; i < 100 && GameEngine.energyCharges > 0; i++) {
            EnemyTest.frames(1); // effect 18 ends: the charge is spent, the time starts
        }
        assertEquals(0, GameEngine.energyCharges);
        int mp = p.stats.getMp();
        EnemyTest.key(SHARP); // the transformed hero casts himself, free of mana
        assertEquals(24, p.frame.getAction());
        // Worked: 15 * 20 - 10 = 290 frames, 10 short of 15 s counted at 20 frames a second, so
        // the form must still hold.
        EnemyTest.frames(15 * 20 - 10);
        assertTrue(p.changingBody);
        EnemyTest.frames(80); // 15 s of game time over: the return
        assertFalse(p.changingBody);
        assertTrue(p.body.frame.visible);
        // Mana is unchanged after a cast in the transformed form and after the return.
        assertEquals(mp, p.stats.getMp());

        EnemyTest.key(STAR); // no charge left: refused with a dialog
        assertTrue(GameScreen.dialogShowing);
        assertFalse(p.changingBody);
        // FIRE closes the refusal dialog.
        EnemyTest.key(EnemyTest.FIRE);
    }
}
