/*
 * Plays the game end to end through Phone. Each test starts a fresh emulator, walks the menus with
 * key presses, usually empties the map with clearField and places units and buildings by hand,
 * then reads the game's own fields back by reflection. A key press returns once it has been
 * handled, but walks, attack animations and the computer's turn finish on the game's own tick.
 * Those steps are therefore followed by waitSubState or endTurn before any assertion. In these
 * tests unitLists 0, 2 and 4 hold the player's castles, villages and combat units, and 1, 3 and 5
 * hold the opponent's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The jobs on the map: new game, continue, move, attack, support, buy, game menu, computer turn, map end. */
public class GameTest {
	/**
	 * Set in the constructor, so every test method, which JUnit runs on its own instance, gets a
	 * freshly started emulator.
	 */
	Phone phone;

	public GameTest() throws Exception {
		phone = new Phone();
	}

	@Test
	public void newGameTurnsTheStoryThenTheSideStartsMapZero() throws Exception {
		phone.menu();
		phone.press(Phone.FIRE);
		assertEquals(4, phone.i("state"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.i("storyPage"));
		while (phone.i("state") == 4)
			phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, phone.i("state"));
		// The side list starts on its first entry. Three DOWN presses and one UP leave it two
		// entries down, and SOFT_LEFT takes that entry, which is side 2 as currentSide shows.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.SOFT_LEFT);
		assertEquals(7, phone.i("state"));
		assertEquals(2, phone.i("currentSide"));
		assertEquals(0, phone.i("mapIndex"));
		assertEquals(1500, phone.i("gold"));
		Object castle = phone.list(0).get(0);
		assertEquals(3, Phone.i(castle, "x"));
		assertEquals(13, Phone.i(castle, "y"));
		assertEquals(1, phone.list(2).size());
		// The number of player units on map 0 is only checked to lie from one to four, and each of
		// them must belong to the chosen side.
		assertTrue(phone.list(4).size() >= 1 && phone.list(4).size() <= 4);
		for (Object u : phone.list(4))
			assertEquals(2, Phone.i(u, "side"));
		assertEquals(1, phone.list(1).size());
		assertEquals(1, phone.list(3).size());
		assertTrue(phone.list(5).size() >= 1 && phone.list(5).size() <= 2);
		// The opposing side is read from the opposing castle rather than fixed, since it need only
		// differ from side 2.
		int enemy = Phone.i(phone.list(1).get(0), "side");
		assertNotEquals(2, enemy);
		for (Object u : phone.list(5))
			assertEquals(enemy, Phone.i(u, "side"));
	}

	@Test
	public void continueListsTheSlotsAndRestoresASavedGameAfterARestart() throws Exception {
		phone.newGame(1);
		// SOFT_LEFT opens the game menu and FIRE takes its first entry. The next FIRE saves into
		// the first slot, which is why savedTimes[0] is set below and savedTimes[1] is still 0.
		phone.press(Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE);
		String saved = phone.lists();
		int gold = phone.i("gold");
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();

		// A second emulator run is handed the first run's record store manager, so the restarted
		// game reads the save made above.
		Phone again = new Phone();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		again.menu();
		again.press(Phone.DOWN, Phone.FIRE);
		assertEquals(9, again.i("state"));
		// savedTimes holds one time per slot, with 0 for a slot never saved.
		long[] times = (long[]) Phone.get(again.game, "savedTimes");
		assertTrue(times[0] > 0);
		assertEquals(0, times[1]);
		// Choosing the empty second slot loads nothing and stays in state 9.
		again.press(Phone.DOWN, Phone.FIRE);
		assertEquals(9, again.i("state"));
		again.press(Phone.SOFT_RIGHT);
		assertEquals(1, again.i("state"));
		// The menu still sits on its second entry, so FIRE reopens the slot list. UP then moves
		// from the second slot, where the earlier DOWN left it, to the first, and FIRE loads that
		// slot.
		again.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals(7, again.i("state"));
		assertEquals(1, again.i("currentSide"));
		assertEquals(gold, again.i("gold"));
		// The loaded game matches the saved one entry by entry, including hp, bonus, healedTurns,
		// levels and ready flags, as lists() records them.
		assertEquals(saved, again.lists());
	}

	@Test
	public void unitWalksToAReachableTileAndGoesBackOrEndsItsAction() throws Exception {
		phone.newGame(0);
		phone.clearField();
		// Type 0 for side 0, the player's side after newGame(0), on an otherwise empty plain map.
		Object unit = phone.unit(0, 0, 5, 5);
		phone.cursor(5, 5);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.i("subState"));
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		// The walk from 5,5 to 7,5 is animated on the game's tick, so the test waits for subState
		// 4 before reading x.
		phone.waitSubState(4);
		assertEquals(7, Phone.i(unit, "x"));
		// SOFT_RIGHT at subState 4 puts the unit back on its starting tile.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, Phone.i(unit, "x"));
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.waitSubState(4);
		assertEquals(6, Phone.i(unit, "y"));
		// The entry two below the first in the post-move menu also returns the unit to 5,5 and
		// leaves it ready to act again.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(5, Phone.i(unit, "y"));
		assertEquals(true, Phone.call(unit, "isReady"));
		// An opposing village with level 1 is put under the unit's tile to check what leaving that
		// tile does to its level.
		Object village = phone.building("Unit", 1, 5, 5);
		Phone.set(village, "level", 1);
		phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		phone.waitSubState(4);
		// UP from the first entry reaches the entry that ends the action. The unit stays on 4,5
		// and is no longer ready, and the village it left is back at level 0.
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals(0, phone.i("subState"));
		assertEquals(4, Phone.i(unit, "x"));
		assertEquals(false, Phone.call(unit, "isReady"));
		assertEquals(0, Phone.i(village, "level"));
	}

	@Test
	public void attackHitsAnOpposingUnitAfterTheAnimationAndAKillCounts() throws Exception {
		phone.newGame(0);
		phone.clearField();
		phone.unit(0, 0, 5, 5);
		phone.unit(0, 0, 6, 4);
		Object target = phone.unit(0, 1, 6, 5);
		phone.cursor(5, 5);
		// Three FIRE presses select the unit, end its move on its own tile and take the first
		// action entry, which enters target choice at subState 6.
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(6, phone.i("subState"));
		phone.press(Phone.RIGHT, Phone.FIRE);
		// The hit is only shown in subState 8, and hp is still 10 until the animation ends.
		assertEquals(8, phone.i("subState"));
		assertEquals(10, Phone.i(target, "currentHp"));
		phone.waitSubState(0);
		// A hit of 4 between two type 0 units leaves 10 − 4 = 6.
		assertEquals(6, Phone.i(target, "currentHp"));

		Phone.set(target, "currentHp", 4);
		phone.cursor(6, 4);
		// The unit at 6,4 strikes the target below it. With 4 hp left, the same hit of 4 removes
		// it from list 5 and counts one kill.
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.waitSubState(0);
		assertEquals(0, phone.list(5).size());
		assertEquals(1, phone.i("killCount"));

		Object village = phone.list(3).get(0);
		Phone.set(village, "level", 1);
		// A type 4 unit stands on the opposing village at 20,21, with an opposing unit diagonally
		// next to it at 21,20, a distance of 2.
		phone.unit(4, 0, 20, 21);
		phone.unit(0, 1, 21, 20);
		phone.cursor(20, 21);
		// RIGHT then UP carries the target cursor from 20,21 to 21,20. A type 4 unit can hit
		// there, while RulesTest shows a type 0 unit's diagonal target being refused.
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.UP, Phone.FIRE);
		assertEquals(8, phone.i("subState"));
		phone.waitSubState(0);
		// Attacking from the village tile keeps the village's level at 1, unlike leaving the tile
		// in the move test.
		assertEquals(1, Phone.i(village, "level"));
	}

	@Test
	public void supportHealsAPlayerUnitInItsDiamond() throws Exception {
		phone.newGame(0);
		phone.clearField();
		phone.unit(7, 0, 5, 5);
		Object hurt = phone.unit(0, 0, 6, 5);
		Phone.set(hurt, "currentHp", 3);
		phone.cursor(5, 5);
		// DOWN picks the second action entry, which enters support choice at subState 7.
		phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(7, phone.i("subState"));
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitSubState(0);
		// The heal adds 4, from 3 to 7. RulesTest shows it stops at the full 10.
		assertEquals(7, Phone.i(hurt, "currentHp"));
	}

	@Test
	public void buyPanelScrollsAndBuysAUnitOnTheCastle() throws Exception {
		phone.newGame(0);
		phone.clearField();
		phone.cursor(3, 13);
		phone.press(Phone.FIRE);
		assertEquals(17, phone.i("subState"));
		// Six DOWN presses move the choice to entry 6 and scroll the list by 2 rows.
		for (int k = 0; k < 6; k++)
			phone.press(Phone.DOWN);
		assertEquals(2, phone.i("panelScroll"));
		// Five UP presses come back from entry 6 to entry 1, and FIRE buys that type for 850,
		// placed on the castle tile.
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(0, phone.i("subState"));
		assertEquals(1500 - 850, phone.i("gold"));
		assertEquals(1, phone.i("producedCount"));
		Object bought = phone.list(4).get(0);
		assertEquals(1, Phone.i(bought, "typeIndex"));
		assertEquals(3, Phone.i(bought, "x"));
		assertEquals(13, Phone.i(bought, "y"));
		assertEquals(false, Phone.call(bought, "isReady"));
		// The bought unit now stands on the castle, so FIRE there no longer opens the buy panel
		// and subState stays 0.
		phone.cursor(3, 13);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.i("subState"));
	}

	@Test
	public void gameMenuSavesLoadsShowsHelpAndLeaves() throws Exception {
		phone.newGame(0);
		phone.clearField();
		// Each field set here is one that lists() records, so the save and load below must keep
		// hp, healedTurns, the ready flag, bonus and the village level.
		Object moved = phone.unit(2, 0, 5, 5);
		Phone.set(moved, "currentHp", 7);
		Phone.set(moved, "healedTurns", 1);
		Phone.call(moved, "setReady", false);
		Object enemy = phone.unit(4, 1, 9, 9);
		Phone.set(enemy, "bonus", 1);
		Phone.set(phone.list(3).get(0), "level", 1);
		phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		assertEquals(15, phone.i("subState"));
		// DOWN and FIRE on the save screen save into the second slot and return to subState 0.
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(0, phone.i("subState"));
		String saved = phone.lists();

		// Gold, the player's units and the enemy's x are spoiled, so only a load can bring back
		// the recorded lists.
		Phone.set(phone.game, "gold", 1);
		phone.list(4).setSize(0);
		Phone.set(enemy, "x", 1);
		// The second game-menu entry opens the load screen at subState 16. FIRE then loads,
		// restoring the 1500 gold and every entry.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		assertEquals(16, phone.i("subState"));
		phone.press(Phone.FIRE);
		assertEquals(1500, phone.i("gold"));
		assertEquals(saved, phone.lists());

		// The third entry opens help at subState 14. SOFT_RIGHT returns to the game menu at
		// subState 3, still on that entry, so two DOWN presses reach the fifth entry, the sound
		// screen at subState 18.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(14, phone.i("subState"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, phone.i("subState"));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(18, phone.i("subState"));
		// FIRE on the sound screen flips the MIDlet's isPaused result, the same switch MenuTest
		// checks from the start menu.
		boolean paused = (Boolean) Phone.call(phone.midlet, "isPaused");
		phone.press(Phone.FIRE);
		assertEquals(!paused, Phone.call(phone.midlet, "isPaused"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.i("subState"));
		// The reopened game menu starts again at its first entry. Five DOWN presses reach the
		// sixth entry, which leaves the map for the start menu, state 1.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void computerWalksTowardABuildingAttacksThenANewTurnBegins() throws Exception {
		phone.newGame(0);
		phone.clearField();
		// Marked not ready, so ready being true after the turn shows that the new turn reset it.
		Object mine = phone.unit(0, 0, 5, 4);
		Phone.call(mine, "setReady", false);
		Object enemy = phone.unit(0, 1, 8, 5);
		phone.endTurn();
		assertEquals(0, phone.i("subState"));
		// The opposing type 0 unit walks 3 tiles from 8,5 to 5,5, next to the player's unit at
		// 5,4, and hits it for 4, leaving 6.
		assertEquals(5, Phone.i(enemy, "x"));
		assertEquals(5, Phone.i(enemy, "y"));
		assertEquals(6, Phone.i(mine, "currentHp"));
		assertEquals(2, phone.i("turnNumber"));
		// Income at the start of turn 2 adds 300 for the castle and 500 for the one village the
		// player holds to the starting 1500.
		assertEquals(1500 + 300 + 500, phone.i("gold"));
		assertEquals(true, Phone.call(mine, "isReady"));
		assertEquals(1, phone.list(5).size());
		// After the second turn end the opposing list holds one more unit.
		phone.endTurn();
		assertEquals(2, phone.list(5).size());
	}

	@Test
	public void takingEveryOpposingBuildingShowsResultAndStatsThenTheNextMap() throws Exception {
		phone.newGame(0);
		// The kill count set before the win must still be 3 on map 1.
		Phone.set(phone.game, "killCount", 3);
		takeTheOpposingBuildings();
		// From the win at subState 12, FIRE shows the stats at subState 20, and the next FIRE
		// loads map 1.
		phone.press(Phone.FIRE);
		assertEquals(20, phone.i("subState"));
		phone.press(Phone.FIRE);
		assertEquals(7, phone.i("state"));
		assertEquals(0, phone.i("subState"));
		assertEquals(1, phone.i("mapIndex"));
		assertEquals(3, Phone.i(phone.list(0).get(0), "x"));
		assertEquals(3, phone.i("killCount"));
	}

	@Test
	public void aNewGameAfterTheLastMapsGameOverStartsMapZeroWithNoKills() throws Exception {
		phone.newGame(0);
		// With mapIndex at 14, winning leads to state 10 instead of a further map.
		Phone.set(phone.game, "mapIndex", 14);
		Phone.set(phone.game, "killCount", 3);
		takeTheOpposingBuildings();
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(10, phone.i("state"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.i("state"));
		// Starting again from the cover resets mapIndex and killCount.
		phone.newGame(1);
		assertEquals(7, phone.i("state"));
		assertEquals(0, phone.i("mapIndex"));
		assertEquals(0, phone.i("killCount"));
		assertTrue(phone.list(4).size() >= 1);
	}

	/** Player units on map 0's opposing castle and village: the second turn end takes both, a win. */
	private void takeTheOpposingBuildings() throws Exception {
		phone.clearField();
		phone.unit(0, 0, 19, 7);
		phone.unit(0, 0, 20, 21);
		phone.endTurn();
		// One turn end on the buildings is not yet a capture, so subState stays 0.
		assertEquals(0, phone.i("subState"));
		phone.endTurn();
		assertEquals(12, phone.i("subState"));
	}

	@Test
	public void losingEveryBuildingShowsLossStatsGameOverThenTheCover() throws Exception {
		phone.newGame(0);
		// Emptying the player's castle and village lists leaves the player with no building, so
		// the next turn end is a loss at subState 13.
		phone.list(0).setSize(0);
		phone.list(2).setSize(0);
		phone.endTurn();
		assertEquals(13, phone.i("subState"));
		phone.press(Phone.FIRE);
		assertEquals(20, phone.i("subState"));
		phone.press(Phone.FIRE);
		assertEquals(10, phone.i("state"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.i("state"));
		assertNotNull(Phone.get(phone.game, "coverImage"));
	}
}
