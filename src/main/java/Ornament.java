/*
 * Draws one of two stage fixtures, chosen by mode. Mode 2 is a 32-pixel square painted from the
 * level's raw tile pixels, or boardImage when hidden. Mode 4 is a gate sprite with a colour icon
 * that can be mirrored. For gates, setStrength stores a value and update turns a change in it into
 * an animation state that picks the gate image. The gate therefore animates only on updates where
 * the strength differs from the one seen at the previous update.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Ornament extends Panel
{
    StageScreen level;

    int slot2;
    int mode;
    public int color;
    public int mirrored;
    int animState;
    boolean hidden;
    /**
     * Each step of paletteIndex moves 256 shorts, one 16x16 tile, into the tileset buffer.
     */
    int paletteIndex;
    public int strength;
    public int lastStrength;

    public Ornament(StageScreen level, Rect bounds, int mode)
    {
        super(bounds, mode);
        this.slot2 = 0;
        // This 4 is replaced at once by the constructor's mode argument below.
        this.mode = 4;
        this.color = 0;
        this.mirrored = 0;
        this.animState = 0;
        this.hidden = false;
        this.paletteIndex = 23;
        this.strength = 0;
        this.lastStrength = 0;
        this.level = level;
        this.mode = mode;
    }

    public void draw(Graphics graphics, Rect camera)
    {
        if (this.mode == 2)
        {
            if (!this.hidden)
            {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                // 2x2 block of 16x16 tiles taken from the shared ARGB4444 pixel buffer
                for (int column = 0; column < 2; ++column)
                {
                    for (int row = 0; row < 2; ++row)
                    {
                        // The offset 256 * paletteIndex does not depend on column or row, so the
                        // same tile fills all four cells. With the default paletteIndex of 23, the
                        // tile starts at element 5888.
                        directGraphics.drawPixels(this.level.tileset, false, 256 * this.paletteIndex, 16, column * 16 + this.left - camera.left, row * 16 + this.top - camera.top, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
            else
            {
                graphics.drawImage(StageScreen.boardImage, this.left - camera.left, this.top - camera.top, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.mode == 4)
        {
            int transform = 0;
            // The colour icon sits 11 pixels in from the left edge and moves to 2 when the sprite
            // is flipped.
            int iconOffsetX = 11;
            if (this.mirrored == 1)
            {
                // mirror horizontally
                transform = DirectGraphics.FLIP_HORIZONTAL;
                iconOffsetX = 2;
            }
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(StageScreen.gateImages[this.animState], this.left - camera.left, this.top - camera.top, Graphics.TOP | Graphics.LEFT, transform);
            // color starts at 0, so it must be set to at least 1 before a mode 4 draw.
            directGraphics.drawImage(StageScreen.gateColorImages[this.color - 1], this.left - camera.left + iconOffsetX, this.top - camera.top + 8, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    public void update()
    {
        // If strength changed, a value of 1 to 4 gives animState 1 and 5 or more gives 2; a change
        // to 0 or below leaves animState as it was. For example, setStrength(3) followed by update
        // gives 1, and a second update with no new value drops it back to 0.
        if (this.lastStrength != this.strength)
        {
            if (this.strength > 0 && this.strength < 5)
            {
                this.animState = 1;
            }
            else if (this.strength >= 5)
            {
                this.animState = 2;
            }
        }
        else
        {
            this.animState = 0;
        }
        this.lastStrength = this.strength;
    }

    /**
     * The new value only affects the image at the next update.
     */
    public void setStrength(int strength)
    {
        this.strength = strength;
    }
}
