/*
 * Checks the start screens and the MIDlet's life cycle by pressing keys through Phone and reading
 * fields by reflection. Each test starts from a fresh emulator run. Most reach the start menu with
 * Phone.menu, then compare state, menuIndex, pageIndex or sectionIndex after each press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the start menu and the MIDlet's life: start, menu, help, about, sound, exit, pause. */
public class MenuTest {
	Phone phone;

	public MenuTest() throws Exception {
		phone = new Phone();
	}

	@Test
	public void splashShowsBothFramesThenTheCoverAndAKeyOpensTheMenu() throws Exception {
		// The splash may not be current yet when the constructor returns, so the test polls for it
		// for up to 5 seconds.
		Phone.waitFor("the splash", () -> phone.current() != null, 5000);
		Object splash = phone.current();
		assertEquals("SplashCanvas", splash.getClass().getName());
		Object[] frames = (Object[]) Phone.get(splash, "frames");
		assertNotNull(frames[0]);
		assertNotNull(frames[1]);
		Object game = phone.game();
		assertEquals(0, phone.i("state"));
		assertNotNull(Phone.get(game, "coverImage"));
		// LEFT opens the menu from the cover just as FIRE does in Phone.menu.
		phone.press(Phone.LEFT);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void menuWrapsAndChoosesWithFireOrLeftSoftKey() throws Exception {
		phone.menu();
		phone.press(Phone.UP);
		// UP from entry 0 wraps to entry 5 and DOWN from 5 wraps back to 0, so the menu has six
		// entries.
		assertEquals(5, phone.i("menuIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.i("menuIndex"));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(2, phone.i("state"));
		// Back from help the menu is still on entry 2. DOWN reaches entry 3, which the left soft
		// key opens as state 13, the same screen three UP presses reach below.
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
		assertEquals(13, phone.i("state"));
	}

	@Test
	public void helpPagesUpAndDownThenBack() throws Exception {
		phone.menu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		int lines = ((java.util.Vector<?>) Phone.get(phone.game, "helpLines")).size();
		// Help shows 6 lines a page; for example 13 lines give (13 + 5) / 6 − 1 = 2 as the last
		// page index. One extra DOWN shows that paging stops at the last page.
		int last = (lines + 5) / 6 - 1;
		assertTrue(last > 0);
		for (int k = 0; k <= last; k++)
			phone.press(Phone.DOWN);
		assertEquals(last, phone.i("pageIndex"));
		phone.press(Phone.UP);
		assertEquals(last - 1, phone.i("pageIndex"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void aboutCrossesFromOneSectionToTheOther() throws Exception {
		phone.menu();
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(13, phone.i("state"));
		java.util.Vector<?>[] pages = (java.util.Vector<?>[]) Phone.get(phone.game, "aboutPages");
		// The number of pages in section 0, rounded up. That many DOWN presses cross into section
		// 1, and UP returns to section 0's last page.
		int firstPages = (pages[0].size() + 5) / 6;
		for (int k = 0; k < firstPages; k++)
			phone.press(Phone.DOWN);
		assertEquals(1, phone.i("sectionIndex"));
		assertEquals(0, phone.i("pageIndex"));
		phone.press(Phone.UP);
		assertEquals(0, phone.i("sectionIndex"));
		assertEquals(firstPages - 1, phone.i("pageIndex"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void soundEntryOpensTheSoundScreenWhoseKeysFlipIt() throws Exception {
		phone.menu();
		// Two UP presses from entry 0 reach entry 4, the sound screen, where FIRE and RIGHT each
		// flip isPaused.
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(12, phone.i("state"));
		boolean paused = (Boolean) Phone.call(phone.midlet, "isPaused");
		phone.press(Phone.FIRE);
		assertEquals(!paused, Phone.call(phone.midlet, "isPaused"));
		phone.press(Phone.RIGHT);
		assertEquals(paused, Phone.call(phone.midlet, "isPaused"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		phone.menu();
		phone.press(Phone.UP);
		// The key is sent without press, which would wait for a serial call afterwards. The test
		// waits instead for the current MIDlet to change.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
		assertFalse((Boolean) Phone.get(phone.game, "running"));
	}

	@Test
	public void resumeAfterPauseShowsTheSameScreen() throws Exception {
		Object game = phone.menu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// A pause and resume must leave the same canvas current and keep it on help, state 2.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(game, phone.current());
		assertEquals(2, phone.i("state"));
	}
}
