/*
 * Chooses the sixth main menu row, then waits for state 9 with a negative timer and for the
 * MIDlet's context to be gone.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void lastMenuRowEndsTheMidlet() throws Exception {
		JobsTest.row(5);
		Phone.await("the end of the MIDlet", () -> Phone.screen.state == 9 && Phone.screen.timer < 0);
		Phone.await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Phone.game) == null);
	}
}
