/*
 * Walks a new character through the main menu's entries: status, sheet, purse and options, then
 * equipment, improve, new start and exit. Each test reaches a page with Player, opens the menu and
 * picks entries by position or by value. It asserts on the shown text through Player.shows and on
 * the game's stats, slots, points and saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The main menu, opened with the Menu command on a page.
public class MenuJobsTest {

	static final int START = 0, GATE = 1, INN = 2, FOREST = 3, CELLAR = 9;
	/**
	 * Positions of the entries in the main menu list, in the order that menu shows them.
	 */
	static final int STATUS = 0, SHEET = 1, EQUIPMENT = 2, PURSE = 3, IMPROVE = 4, OPTIONS = 5, NEW_START = 7, EXIT = 8;

	@Test
	public void statusSheetPurseAndOptionsShowTheCharacter() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final TextLayoutWriter list = player.canvas.writer;
		player.fire().menu().pick(list, STATUS);
		player.awaitInput();
		assertTrue(Player.shows(list, "Hal") && Player.shows(list, "Swordsman") && Player.shows(list, "Sword"));
		player.fire().pick(list, SHEET);
		final String[] sections = { "Courage", "Swords", "Climbing", "Armour" };
		for (int i = 0; i < sections.length; i++) {
			player.pick(list, i);
			player.awaitInput();
			// The first three sections name the attributes, the weapon skills and the talents; the
			// fourth does not show "Armour".
			assertEquals(Player.dump(list), i < 3, Player.shows(list, sections[i]));
			player.fire();
		}
		player.back().pick(list, PURSE);
		player.awaitInput();
		assertTrue(Player.shows(list, "Silver") && Player.shows(list, "10") && Player.shows(list, "25"));
		assertEquals(125, player.game.computeStat(53) * 10 + player.game.computeStat(54));
		player.fire().pick(list, OPTIONS).fire();
		player.awaitInput();
		// Flag 11 is the one Player.rolling reads as fast dice.
		assertTrue(player.game.isFlagSet(11));
		player.back().back();
		assertEquals(GATE, player.page());
	}

	@Test
	public void equipmentEquipsAndUsesAHealingItemOnlyWhenItHeals() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		final TextLayoutWriter list = player.canvas.writer;
		player.fire().choose(0).choose(5);
		assertEquals(GATE, player.page());
		// Slot 3 holds the healing herbs in class 0's starting inventory. At full life, using them
		// leaves item 6 in the slot.
		player.menu().pick(list, EQUIPMENT).pick(list, 3).pickValue(list, 3);
		player.awaitInput();
		assertEquals(6, game.inventory[3]);
		player.back().back().back().choose(1);
		assertEquals(FOREST, player.page());
		final int life = game.computeStat(9);
		player.menu().pick(list, EQUIPMENT).pick(list, 3).pickValue(list, 3);
		player.awaitInput();
		assertEquals(-1, game.inventory[3]);
		// The thorns took 2 life, and the herbs heal 5 in ITEMS, yet life rises by only 2.
		assertEquals(life + 2, game.computeStat(9));
		player.back().pick(list, 4);
		player.awaitInput();
		assertTrue(Player.dump(list), Player.shows(list, "Room") && Player.shows(list, "Torch"));
		assertFalse(Player.shows(list, "Sword"));
		player.fire().pick(list, 0).pickValue(list, 7);
		// Slot 7 holds the dagger in class 0's inventory, while slots 1 and 2 hold the chain shirt
		// and round shield that start equipped; afterwards only the dagger is equipped.
		player.back().pick(list, 1).pickValue(list, 1);
		player.back().pick(list, 2).pickValue(list, 2);
		player.awaitInput();
		assertEquals(7, game.weaponSlot);
		assertEquals(-1, game.armourSlot);
		assertEquals(-1, game.shieldSlot);
	}

	@Test
	public void improveSpendsPointsOnAttributesSkillPartsTalentsAndAbilities() {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		final GameMidlet game = player.game;
		final BattleCanvas canvas = player.canvas;
		final TextLayoutWriter list = canvas.writer;
		player.fire().choose(0).choose(2).pickValue(list, 20);
		assertEquals(CELLAR, player.page());
		// The total is 10 from the start, 5 at the inn and 60 for the cellar.
		assertEquals(75, game.freePoints);
		player.menu().pick(list, IMPROVE).pick(list, 3);
		player.awaitInput();
		// Ability 5 needs ability 4 learned, so it is offered only after 96 + 4 is bought.
		assertFalse(Player.contains(list, 96 + 5));
		player.pickValue(list, 96 + 4);
		player.pickValue(list, 96 + 5);
		player.awaitInput();
		assertTrue(game.isFlagSet(4) && game.isFlagSet(5));
		assertEquals(75 - 10 - 20, game.freePoints);
		player.back().pick(list, 0).pickValue(list, 9);
		// Value 12 raises the attack part of Swords and 12 + 48 the parry part. Class 0's pack(4,
		// 3) becomes attack 5 and parry 4.
		player.back().pick(list, 1).pickValue(list, 12).pickValue(list, 12 + 48);
		player.back().pick(list, 2).pickValue(list, 24);
		player.awaitInput();
		assertEquals(1, game.stats[1][9]);
		assertEquals(5, canvas.extractAttack(game.computeStat(12)));
		assertEquals(4, canvas.extractParry(game.computeStat(12)));
		assertEquals(6, game.computeStat(24));
		assertEquals(45 - 2 - 9 - 10 - 7, game.freePoints);
	}

	@Test
	public void newStartDeletesTheSavesAndExitEndsTheGame() {
		Player player = Player.start(true).newGame(1, 0, "Hal");
		player.fire().choose(0);
		assertEquals(INN, player.page());
		player.menu().pick(player.canvas.writer, NEW_START);
		assertEquals(START, player.page());
		assertNull(player.game.playerName);
		// New start also removes the saves, so readSave finds none.
		assertNull(player.game.readSave());
		player = Player.start(false).newGame(1, 0, "Hal");
		player.fire().menu().pick(player.canvas.writer, EXIT);
		assertTrue(player.ends());
	}
}
