/*
 * Plays the adventure that GameData builds through Player, from the splash to new games, saves,
 * checks, battles, found items and learning abilities. Each test starts a fresh game or restarts
 * on the stored records and drives it by keys and commands. It then asserts the level shown and
 * the game's points, stats, variables and flags. Setting game.seed before a choice makes the dice
 * of that choice repeat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameJobsTest {

	// Pages of the shipped adventure (src/build/GameData.java).
	static final int START = 0, GATE = 1, INN = 2, FOREST = 3, CHEST = 4, SUCCESS = 5, FAILURE = 6, BEATEN = 7,
			TALK = 8, CELLAR = 9;

	@Test
	public void startShowsTheSplashThenPageZeroWithItsChoices() {
		final Player player = Player.start(true);
		player.awaitInput();
		assertNotNull(player.canvas.splash);
		assertEquals(2 + player.game.sceneCount - 1, player.game.loadedImageIndex);
		player.fire();
		assertEquals(START, player.page());
		assertNull(player.canvas.splash);
		// Page 0 has two choices and the restore item, so it lists 3 entries.
		assertEquals(3, player.game.engine.itemCount);
	}

	@Test
	public void newGameAsksVariantClassAndNameThenShowsTheStatus() {
		final Player player = Player.start(true);
		player.fire().choose(0);
		player.pick(player.canvas.writer, 0);
		player.pick(player.canvas.writer, 1);
		// The empty name and "!?" are refused, since type needs the game waiting for text again
		// each time. "aLRIK" is stored as "Alrik".
		player.type("");
		player.type("!?");
		player.type("aLRIK");
		player.awaitInput();
		final GameMidlet game = player.game;
		assertArrayEquals(game.toGlyphCodes("Alrik"), game.playerName);
		assertEquals(1, game.characterClass);
		assertTrue(game.isFlagSet(9));
		assertEquals(0, game.weaponSlot);
		// Variant 0 and class 1 select name index 58, "Huntress".
		assertTrue(Player.shows(game.engine, "Huntress"));
		player.fire();
		assertEquals(GATE, player.page());
		// The 10 points come from page 0's trigger for GATE with id 0.
		assertEquals(10, game.freePoints);
		player.menu();
		player.awaitInput();
		assertEquals(10, player.canvas.writer.itemCount);
	}

	@Test
	public void aNewStartResumesFromTheAutosave() {
		Player player = Player.start(true).newGame(1, 0, "Thorwal");
		player.fire().choose(0);
		assertEquals(INN, player.page());
		// false keeps the record stores, so the restart resumes from the last save, which is the
		// one the inn page made.
		player = Player.start(false);
		player.fire();
		assertEquals(INN, player.page());
		assertArrayEquals(player.game.toGlyphCodes("Thorwal"), player.game.playerName);
		assertEquals(0, player.game.characterClass);
	}

	@Test
	public void pagesShowTextByVariantAndConditionAndChangeStatsAndPoints() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		player.fire();
		assertEquals(GATE, player.page());
		assertTrue(player.shows("he"));
		assertFalse(player.shows("she"));
		final GameMidlet game = player.game;
		final int life = game.computeStat(9);
		player.choose(1);
		assertEquals(FOREST, player.page());
		// The visited variable is still 0, so the when branch is skipped and otherwise prints the
		// howling line.
		assertTrue(player.shows("howling"));
		assertFalse(player.shows("warned"));
		assertEquals(life - 2, game.computeStat(9));
		assertTrue(player.shows("Life:") && player.shows(String.valueOf(life - 2)));
		// The gate's trigger for FOREST pays 5, and the forest's points op pays 3.
		assertEquals(10 + 5 + 3, game.freePoints);
		assertEquals(10 + 5 + 3, game.totalPoints);
		player.choose(2);
		assertEquals(GATE, player.page());
		// the forest's second trigger to the gate, behind the start's that was awarded already
		assertEquals(10 + 5 + 3 + 5, game.freePoints);
		player.choose(0);
		assertEquals(INN, player.page());
		assertEquals(1, game.variables[0]);
		player.choose(5).choose(1);
		assertEquals(FOREST, player.page());
		assertTrue(player.shows("warned"));
		assertFalse(player.shows("howling"));
		// Gate to inn pays id 1's 5. Going back to the forest pays id 2 nothing the second time,
		// but points(3) pays again, so the total is 31.
		assertEquals(10 + 5 + 3 + 5 + 5 + 3, game.freePoints);
	}

	@Test
	public void attributeAndTalentChecksLeadToTheSuccessOrTheFailurePage() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		player.fire().fastDice().choose(0);
		final long[][] seedsAndPages = { { 1, SUCCESS }, { 2, FAILURE }, { 1, SUCCESS }, { 3, FAILURE } };
		for (int i = 0; i < seedsAndPages.length; i++) {
			assertEquals(INN, player.page());
			player.game.seed = seedsAndPages[i][0];
			// i / 2 chooses the Climbing check for the first two runs and the Strength check for
			// the last two.
			player.choose(i / 2);
			assertEquals(seedsAndPages[i][1], player.page());
			player.choose(0);
		}
	}

	@Test
	public void battlesEndInVictorySpecialChoiceRetreatOrDefeat() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire().fastDice().choose(1);
		final int life = game.computeStat(9);
		game.seed = 2;
		player.choose(0);
		// With seed 2 the wolves fall, and victory leads to CHEST.
		assertEquals(CHEST, player.fight(CHEST, 0));
		assertTrue(game.computeStat(9) < life);
		player.choose(0).choose(1);
		game.seed = 1;
		player.choose(0);
		// The TALK choice appears only once rounds reaches 3, so at least three turns have passed.
		assertEquals(TALK, player.fight(TALK, 0));
		assertTrue(game.canvas.turnCount >= 3);
		player.choose(0).choose(1).choose(0);
		assertEquals(GATE, player.fight(GATE, 0));
		// Each visit to the forest costs 2 life through its thorns. The loop stops once life is 9
		// or less, before facing the bandit.
		while (game.computeStat(9) > 9) {
			player.choose(1);
			player.page();
			player.choose(2);
		}
		player.choose(1);
		game.seed = 1;
		player.choose(1);
		assertEquals(BEATEN, player.fight(BEATEN, 0));
		assertTrue(game.computeStat(9) <= 0);
	}

	@Test
	public void surpriseRoundsLetOneSideActOnceARoundAndEndWhenTheEnemiesAreDown() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire().fastDice().choose(1);
		assertEquals(FOREST, player.page());
		final int life = game.computeStat(9);
		// the player's surprise rounds: the wolf falls in the first, and nobody fights in the others
		game.seed = 3;
		// Choice 3 is "Ambush a wolf", with cooldown 3; choice 4 below rests with cooldown -1.
		player.choose(3);
		assertEquals(CHEST, player.fight(CHEST, 0));
		assertEquals(life, game.computeStat(9));
		assertEquals(1, game.canvas.turnCount);
		player.choose(0).choose(1);
		assertEquals(FOREST, player.page());
		// the wolves' surprise round: both attack, and the player acts only after the first menu
		game.seed = 1;
		player.choose(4);
		final String where = player.awaitInput();
		assertTrue(where, where.startsWith("waitKey<runSelection<loadBattle"));
		assertEquals(GATE, player.fight(GATE, 0));
	}

	@Test
	public void learnedBattleOptionsAreOffered() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire().fastDice().choose(0);
		player.choose(5).choose(1);
		assertEquals(FOREST, player.page());
		// The points are 10 from the start, 5 at the inn, 5 at the gate from the forest's trigger
		// id 3 and 3 for the visit. That is enough for ability 0, which costs 20.
		assertEquals(10 + 5 + 5 + 3, game.freePoints);
		player.menu().pick(player.canvas.writer, 4).pick(player.canvas.writer, 3);
		// Ability values in the improve list are 96 plus the ability index.
		player.pickValue(player.canvas.writer, 96).awaitInput();
		assertTrue(game.isFlagSet(0));
		player.back().back().back();
		game.seed = 1;
		player.choose(1);
		assertEquals(CHEST, player.fight(CHEST, 1));
		assertTrue(player.optionTaken);
	}

	@Test
	public void foundItemsThatDoNotFitMakeThePlayerDropOne() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire().choose(0);
		// Class 0 starts with 11 of its 20 slots filled, so the cellar's ten items leave one over
		// and the game waits on a list to drop one.
		player.choose(2);
		player.pickValue(player.canvas.writer, 0);
		assertEquals(CELLAR, player.page());
		assertEquals(10, game.inventory[0]);
		assertEquals(7, game.weaponSlot);
		for (int i = 0; i < 20; i++) {
			assertTrue(game.inventory[i] >= 0);
		}
	}

	@Test
	public void savePointsAreRestoredFromThePageAndFromTheMenu() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire();
		final int life = game.computeStat(9);
		player.choose(0);
		assertEquals(INN, player.page());
		// Choice 3 on the inn page is the restore item. Its list has two entries here, and entry 1
		// leads back to the gate.
		player.choose(3);
		player.awaitInput();
		assertEquals(2, player.canvas.writer.itemCount);
		player.pick(player.canvas.writer, 1);
		assertEquals(GATE, player.page());
		// The gate save comes from before the inn, so its points and its unset visited variable
		// come back.
		assertEquals(10, game.freePoints);
		assertEquals(0, game.variables[0]);
		player.choose(1);
		assertEquals(FOREST, player.page());
		assertEquals(life - 2, game.computeStat(9));
		player.menu().pick(player.canvas.writer, 6).pick(player.canvas.writer, 1);
		assertEquals(INN, player.page());
		assertEquals(15, game.freePoints);
		// Restoring from the menu returns life to its level at the inn, before the thorns took 2.
		assertEquals(life, game.computeStat(9));
		assertEquals(1, game.variables[0]);
	}

	@Test
	public void learningAnAbilityCostsThePriceShown() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		player.fire();
		assertEquals(GATE, player.page());
		assertEquals(10, game.freePoints);
		player.menu().pick(player.canvas.writer, 4).pick(player.canvas.writer, 3);
		player.pickValue(player.canvas.writer, 96 + 4);
		player.awaitInput();
		// Ability 4 has cost 10 and no requirements in ABILITIES, so the starting 10 points can
		// buy it.
		assertEquals(10 - player.canvas.getAbilityCost((short)4), game.freePoints);
		assertTrue(game.isFlagSet(4));
	}
}
