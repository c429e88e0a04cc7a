/*
 * Checks the start sequence on the running MIDlet: the splash in state 0, then the logo replacing
 * it, then the main menu, painted once into a 128 by 128 image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenLogoThenMainMenuWithSixRows() throws Exception {
		Phone.start();
		assertEquals(0, Phone.screen.state);
		assertNotNull(BaseScreen.splash);
		Phone.await("the logo", () -> BaseScreen.logo != null);
		assertNull(BaseScreen.splash);
		Phone.menu();
		Image menu = Phone.paint();
		// Scans seven 12-pixel bands from y 32 across x 20..107: yellow appears only in row 0, the
		// highlighted row, white in rows 1 to 5, and neither in row 6, so six rows are drawn.
		for (int row = 0; row < 7; row++) {
			boolean white = false, yellow = false;
			for (int y = 32 + row * 12; y < 43 + row * 12; y++)
				for (int x = 20; x < 108; x++) {
					white |= Phone.pixel(menu, x, y) == 0xffffff;
					yellow |= Phone.pixel(menu, x, y) == 0xffff00;
				}
			assertEquals("row " + row + " highlighted", row == 0, yellow);
			assertEquals("row " + row + " drawn", row > 0 && row < 6, white);
		}
	}
}
