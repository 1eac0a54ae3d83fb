import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The jobs of the start menu and the MIDlet's life: start, menu, help, about, sound, exit, pause. */
public class MenuTest {
	Phone phone;

	public MenuTest() throws Exception {
		phone = new Phone();
	}

	@Test
	public void splashShowsBothFramesThenTheCoverAndAKeyOpensTheMenu() throws Exception {
		Phone.waitFor("the splash", () -> phone.current() != null, 5000);
		Object splash = phone.current();
		assertEquals("SplashCanvas", splash.getClass().getName());
		Object[] frames = (Object[]) Phone.get(splash, "frames");
		assertNotNull(frames[0]);
		assertNotNull(frames[1]);
		Object game = phone.game();
		assertEquals(0, phone.i("state"));
		assertNotNull(Phone.get(game, "coverImage"));
		phone.press(Phone.LEFT);
		assertEquals(1, phone.i("state"));
	}

	@Test
	public void soundEntryOpensTheSoundScreenWhoseKeysFlipIt() throws Exception {
		phone.menu();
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
}
