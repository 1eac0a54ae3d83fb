/*
 * Calls the game's rule methods directly by reflection, so each rule is checked without going
 * through menus. The constructor builds the same position for every test: a new game on side 0
 * with the map emptied by clearField. Units are then added with Phone.unit, and results are read
 * back from currentHp, killCount, unitLists, reachableTiles and gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on: damage, healing, reach, capture and income, text wrapping, refusals. */
public class RulesTest {
	Phone phone;

	public RulesTest() throws Exception {
		phone = new Phone();
		phone.newGame(0);
		phone.clearField();
	}

	private boolean reaches(int x, int y) throws Exception {
		// reachableTiles is the list floodReach fills. This scans it for an entry at x, y.
		for (Object t : (Vector<?>) Phone.get(phone.game, "reachableTiles"))
			if (Phone.i(t, "x") == x && Phone.i(t, "y") == y)
				return true;
		return false;
	}

	@Test
	public void damageIsAttackLessDefenceAtLeastOneAndOnlyOpposingLossesCount() throws Exception {
		Object soldier = phone.unit(0, 0, 5, 5);
		Object mage = phone.unit(3, 1, 6, 5);
		Phone.call(phone.game, "resolveAttack", soldier, mage);
		// Type 0 attacks with 20 against type 3's defence of 18, so a hit costs 2 and leaves 8 of
		// 10.
		assertEquals(10 - (20 - 18), Phone.i(mage, "currentHp"));

		Object home = phone.unit(3, 1, 20, 21);
		// 20,21 is the opposing village of map 0. The same attack does only 1 to a unit standing
		// there.
		Phone.call(phone.game, "resolveAttack", soldier, home);
		assertEquals(9, Phone.i(home, "currentHp"));

		Phone.set(mage, "currentHp", 2);
		// At 2 hp the hit of 2 kills: the mage leaves list 5 and killCount rises to 1.
		Phone.call(phone.game, "resolveAttack", soldier, mage);
		assertFalse(phone.list(5).contains(mage));
		assertEquals(1, phone.i("killCount"));

		Phone.set(soldier, "currentHp", 1);
		// A side 1 unit killing the player's unit removes it from list 4, but killCount stays 1,
		// so only opposing losses count.
		Phone.call(phone.game, "resolveAttack", home, soldier);
		assertFalse(phone.list(4).contains(soldier));
		assertEquals(1, phone.i("killCount"));
	}

	@Test
	public void healStopsAtFullHp() throws Exception {
		Object healer = phone.unit(7, 0, 5, 5);
		Object hurt = phone.unit(2, 0, 6, 5);
		Phone.set(hurt, "currentHp", 8);
		// resolveAttack with the type 7 unit on a friend heals it by 4, so 8 would become 12 but
		// stops at 10.
		Phone.call(phone.game, "resolveAttack", healer, hurt);
		assertEquals(10, Phone.i(hurt, "currentHp"));
	}

	@Test
	public void reachCountsRoughGroundAndStopsAtOpposingUnits() throws Exception {
		// floodReach for side 0 from 5,5 with a range of 3. Plain tiles cost one step each, so 8,5
		// is reached and 9,5 is not.
		Phone.call(phone.game, "floodReach", 0, 5, 5, 3);
		assertTrue(reaches(8, 5));
		assertTrue(reaches(7, 5));
		assertFalse(reaches(9, 5));

		((byte[][]) Phone.get(phone.game, "map"))[5][6] = 1;
		Phone.call(phone.game, "floodReach", 0, 5, 5, 3);
		assertTrue(reaches(6, 5));
		assertFalse(reaches(7, 5));

		((byte[][]) Phone.get(phone.game, "map"))[5][6] = 0;
		// A friendly unit on 6,5 is passed through, so 7,5 stays reachable.
		phone.unit(0, 0, 6, 5);
		Phone.call(phone.game, "floodReach", 0, 5, 5, 3);
		assertTrue(reaches(7, 5));
		// An opposing unit on 6,5 blocks that tile and the tile behind it, since every other path
		// to 7,5 takes at least 4 steps.
		phone.unit(0, 1, 6, 5);
		Phone.call(phone.game, "floodReach", 0, 5, 5, 3);
		assertFalse(reaches(6, 5));
		assertFalse(reaches(7, 5));
	}

	@Test
	public void buildingsChangeOwnerAtTheSecondTurnEndAndPayIncome() throws Exception {
		Object village = phone.list(3).get(0);
		Object second = phone.building("Unit", 1, 10, 10);
		phone.unit(0, 0, 20, 21);
		phone.unit(0, 0, 10, 10);
		// The first turn end only raises the two villages' levels, and income is 300 for the
		// castle plus 500 for the player's village.
		phone.endTurn();
		assertEquals(2, phone.list(3).size());
		assertEquals(1, Phone.i(village, "level"));
		assertEquals(1500 + 300 + 500, phone.i("gold"));
		// The second turn end moves both villages into list 2 for side 0 with their levels back at
		// 0. Gold then rises by 300 plus 3 × 500 for three villages, on top of the 800 from the
		// first turn.
		phone.endTurn();
		assertEquals(0, phone.list(3).size());
		assertTrue(phone.list(2).contains(village));
		assertTrue(phone.list(2).contains(second));
		assertEquals(0, Phone.i(village, "side"));
		assertEquals(0, Phone.i(second, "level"));
		assertEquals(1500 + 800 + 300 + 3 * 500, phone.i("gold"));
	}

	@Test
	public void wrapTextFillsEachLineToTheWidthAndBreaksAtNewlines() throws Exception {
		Font font = (Font) Phone.get(phone.game, "font");
		String text = (String) Phone.get(phone.game, "storyText");
		// Wraps the story text to 118 pixels in the game's font.
		Vector<?> lines = (Vector<?>) Phone.call(phone.game, "wrapText", text, 118);
		StringBuilder joined = new StringBuilder();
		for (int k = 0; k < lines.size(); k++) {
			String line = (String) lines.get(k);
			joined.append(line);
			assertTrue(font.stringWidth(line) <= 118);
			// A line not ended by a newline must be full: adding the next line's first character
			// would pass 118 pixels.
			if (k + 1 < lines.size() && text.charAt(joined.length()) != '\n')
				assertTrue(font.stringWidth(line + ((String) lines.get(k + 1)).charAt(0)) > 118);
			// Newlines are not kept in the lines, so one is added back when the text has one at
			// this point. Math.min keeps the index inside the text after the last line.
			if (text.charAt(Math.min(joined.length(), text.length() - 1)) == '\n')
				joined.append('\n');
		}
		assertEquals(text, joined.toString());
	}

	@Test
	public void tooLittleGoldBuysNothingAndATargetOutsideTheDiamondIsNotHit() throws Exception {
		Phone.set(phone.game, "gold", 699);
		phone.cursor(3, 13);
		// FIRE on the castle opens the buy panel and FIRE takes entry 0. With 699 gold nothing is
		// bought and the panel stays open.
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(17, phone.i("subState"));
		assertEquals(0, phone.list(4).size());
		assertEquals(699, phone.i("gold"));
		phone.press(Phone.SOFT_RIGHT);

		phone.unit(0, 0, 5, 5);
		Object far = phone.unit(0, 1, 6, 6);
		phone.cursor(5, 5);
		// RIGHT then DOWN moves the target cursor from 5,5 to 6,6, a diagonal that type 0 cannot
		// hit, so subState stays 6 and hp stays 10.
		phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(6, phone.i("subState"));
		assertEquals(10, Phone.i(far, "currentHp"));
	}
}
