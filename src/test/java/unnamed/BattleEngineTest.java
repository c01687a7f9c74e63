package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BattleEngine's rules on fighters made as FightScene makes them, stepped frame by frame as
 * FightScene's update steps them: hit, defence, crit, dodge, invincibility, stun, buffs and poses.
 */
public class BattleEngineTest {
	@BeforeClass
	public static void emulator() throws Exception {
		com.GameHarness.start(); // the fighters' images need the emulator's MIDP implementation
	}

	@Test
	public void attackDamageFollowsDefenceCritDodgeAndInvincibility() {
		BattleEngine engine = new BattleEngine();
		Fighter hero = hero(100); // attack 59, defence 54, 198 HP
		Fighter bandit = bandit(); // attack 36, defence 0, 92 HP
		hero.stats.setCritical(0); // no crits and no dodges until a case asks for them
		hero.stats.setDodge(0);
		bandit.stats.setDodge(0);

		int[][] hit = strike(engine, hero, bandit);
		assertTrue("" + hit[0][0] + "," + hit[0][3], hit[0][0] >= 59 && hit[0][0] <= 66); // attack - defence / 2, plus 0..7
		assertEquals(92 - hit[0][0], bandit.stats.getHp());
		assertEquals(0, hit[0][3]);

		hit = strike(engine, bandit, hero);
		assertTrue(hit[0][0] >= 36 - 27 && hit[0][0] <= 36 - 27 + 7);
		assertEquals(198 - hit[0][0], hero.stats.getHp());

		hero.stats.setCritical(100); // sure crit: twice the attack less the whole defence
		int hp = bandit.stats.getHp();
		hit = strike(engine, hero, bandit);
		assertEquals(7, hit[0][3]);
		assertTrue(hit[0][0] >= 118 && hit[0][0] <= 125);
		assertEquals(Math.max(0, hp - hit[0][0]), bandit.stats.getHp());
		assertEquals(4, bandit.getState()); // fallen

		bandit = bandit();
		bandit.stats.setDodge(100); // sure dodge against an attacker without accuracy
		hit = strike(engine, hero, bandit);
		assertEquals(0, hit[0][0]);
		assertEquals(92, bandit.stats.getHp());

		hp = hero.stats.getHp();
		hero.setStatusEffect(-1, 3); // 无敌药: three rounds untouchable
		hit = strike(engine, bandit, hero);
		assertEquals(0, hit[0][0]);
		assertEquals(hp, hero.stats.getHp());
		for (int round = 0; round < 3; round++) {
			engine.tickStatus(new Fighter[] { hero });
		}
		assertEquals(0, hero.getStatusEffect());
	}

	@Test
	public void stunBuffsAndPosesWearOffAsTheRoundsPass() {
		BattleEngine engine = new BattleEngine();
		Fighter hero = hero(101);
		Fighter bandit = bandit();
		Fighter[] heroes = { hero };

		// a stunning blow holds the hero for four rounds; a blow on a stunned unit wakes it
		hero.stats.setDodge(0);
		bandit.stats.stunChance = 100;
		int[][] hit = strike(engine, bandit, hero);
		assertEquals(9, hit[0][3]);
		assertEquals(6, hero.getState());
		assertEquals(2, hero.getStatusEffect());
		for (int round = 0; round < 3; round++) {
			engine.tickStatus(heroes);
			assertEquals(6, hero.getState());
		}
		engine.tickStatus(heroes);
		assertEquals(0, hero.getState());
		assertEquals(0, hero.getStatusEffect());
		strike(engine, bandit, hero);
		bandit.stats.stunChance = 0;
		strike(engine, bandit, hero);
		assertEquals(0, hero.getStatusEffect());
		assertTrue(hero.getState() != 6);

		// 铁壁诀 (skill 2, level 1: +50% of the base defence for 3 rounds) on the whole party
		Limits wall = new GameState().getSkills()[2];
		hero.stats.skillLevels[2] = 1;
		int defence = hero.stats.getDefense();
		int mp = hero.stats.getMp();
		EffectPlayer effect = new EffectPlayer();
		int[][] shown = engine.resolveGroupSkill(hero, heroes, wall, effect);
		for (int i = 0; i < 200 && shown == null; i++) {
			effect.update();
			shown = engine.resolveGroupSkill(hero, heroes, wall, effect);
		}
		assertEquals(defence * 50 / 100, shown[0][0]);
		assertEquals(defence + defence * 50 / 100, hero.stats.getDefense());
		assertEquals(mp - wall.getCost(1), hero.stats.getMp());
		for (int round = 0; round < 3; round++) {
			engine.tickStatus(heroes);
			assertEquals(defence + defence * 50 / 100, hero.stats.getDefense());
		}
		engine.tickStatus(heroes);
		assertEquals(defence, hero.stats.getDefense());

		// poses: a hero at 10% of his HP or less looks worn (14), an enemy does not; no HP is fallen (4)
		hero.stats.setHp(hero.stats.getHpMax() * PlayerStats.lowHpPercent / 100);
		BattleEngine.refreshUnitState(hero);
		assertEquals(14, hero.getState());
		bandit.stats.setHp(1);
		BattleEngine.refreshUnitState(bandit);
		assertEquals(0, bandit.getState());
		hero.stats.setHp(0);
		BattleEngine.refreshUnitState(hero);
		assertEquals(4, hero.getState());
	}

	@Test
	public void groupSkillsPassOverTheFallenAndCostOneCharge() {
		BattleEngine engine = new BattleEngine();
		Fighter hero = hero(100);
		Fighter[] enemies = { bandit(), bandit(), bandit() };
		enemies[0].stats.setHp(0); // the first and the last 山贼 have fallen
		enemies[2].stats.setHp(0);
		Limits dance = new GameState().getSkills()[12]; // 乱舞 on all enemies, level 1: 11 + 33 MP
		hero.stats.skillLevels[12] = 1;
		hero.stats.adjustMp(-40); // below his 88 MP, where a refund would show
		int mp = hero.stats.getMp();
		EffectPlayer effect = new EffectPlayer();
		int[][] shown = engine.resolveGroupSkill(hero, enemies, dance, effect);
		assertEquals(1, effect.sprites.length); // one effect, on the one live enemy
		for (int i = 0; i < 200 && shown == null; i++) {
			effect.update();
			shown = engine.resolveGroupSkill(hero, enemies, dance, effect);
		}
		assertNull(shown[0]);
		assertTrue(shown[1][0] > 0);
		assertNull(shown[2]);
		assertEquals(mp - 44, hero.stats.getMp());
	}

	/** One attack from its first frame to its numbers, the attacker's frames stepped as FightScene does. */
	private static int[][] strike(BattleEngine engine, Fighter attacker, Fighter target) {
		int[][] shown = engine.planAttack(attacker, target);
		for (int i = 0; i < 100 && shown == null; i++) {
			attacker.nextFrame();
			shown = engine.planAttack(attacker, target);
		}
		return shown;
	}

	/** A hero as FightScene.createPlayers makes one (frame counts and columns of its tables). */
	private static Fighter hero(int id) {
		Fighter unit = new Fighter("/res/fightImg/sprite/" + id + ".b",
				GameUtils.loadImage("/res/fightImg/sprite/" + id + ".png"), id - 100);
		unit.stats = new PlayerStats();
		PlayerStats.initPreset(id, unit.stats);
		unit.setup(unit.stats.getLevel(), "hero", true, 210, 170);
		unit.attackMode = 1;
		unit.startFrame = 5;
		return unit;
	}

	/** Enemy 0 (山贼) at level 1 as FightScene.createEnemies makes it. */
	private static Fighter bandit() {
		Fighter unit = new Fighter("/res/fightImg/sprite/0.b", GameUtils.loadImage("/res/fightImg/sprite/0.png"), 0);
		unit.stats = new PlayerStats();
		PlayerStats.initPreset(0, unit.stats);
		unit.setup(1, "\u5c71\u8d3c", false, 20, 170);
		unit.attackMode = 1;
		unit.startFrame = 3;
		unit.stats.setHpBase(12 + 80);
		unit.stats.setAttack(6 + 30);
		return unit;
	}
}
