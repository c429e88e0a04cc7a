/*
 * Rectangular panel holding a slot id and a Vector of items, built from edges or from a Rect; its
 * update and draw are empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel extends Rect {
	public Panel(int left, int top, int right, int bottom, int slotId) {
		super(left, top, right, bottom);
		slot = slotId;
	}

	public Panel(Rect area, int slotId) {
		this(area.left, area.top, area.right, area.bottom, slotId);
	}

	public void update() {}

	public void draw(Graphics g, Rect dr) {}

	int slot;
	Vector items = new Vector();
}
