/*
 * Draws and animates a stage object in one of two forms: kind 1 is a switch whose image is chosen
 * by variant, and any other kind is a pickup whose image is chosen by kind. Once a switch is
 * launched or a pickup is bouncing, update raises the drawn image by a growing offsetY until it
 * passes above the camera's top edge. At that point a pickup removes itself from the level, and a
 * switch marks itself finished and is no longer drawn. draw stores camera.top in cameraY for
 * update to test against, so draw should run before update each frame. While an object rests, a
 * countdown shows a short two-frame sparkle over it.
 */
import javax.microedition.lcdui.Graphics;

public class Bouncer extends Panel
{
    StageScreen level;

    public int kind;
    int initialState;
    int fallSpeed;
    int offsetY;
    /**
     * 0 hides the sparkle; 1 and 2 pick sparkleImages entries 0 and 1.
     */
    int effectFrame;
    int animTimer;
    int cameraY;
    public int variant;
    public boolean launched;
    public boolean bouncing;
    public boolean finished;

    public Bouncer(StageScreen level, Rect bounds)
    {
        super(bounds, 1);
        this.kind = 0;
        this.variant = 0;
        this.launched = false;
        this.bouncing = false;
        this.finished = false;
        this.level = level;
        this.initialState = 0;
        this.fallSpeed = 6;
        this.offsetY = 0;
        this.effectFrame = 0;
        this.cameraY = 0;
        this.animTimer = Game.randomInt(30) + 30;
    }

    public void draw(Graphics graphics, Rect camera)
    {
        this.cameraY = camera.top;
        if (this.kind != 1)
        {
            if (!this.bouncing)
            {
                // Kinds other than 1 index pickupImages from kind 2, so kind must be at least 2
                // here.
                graphics.drawImage(StageScreen.pickupImages[this.kind - 2], this.left - camera.left, this.top - camera.top, Graphics.TOP | Graphics.LEFT);
                if (this.effectFrame > 0)
                {
                    graphics.drawImage(StageScreen.sparkleImages[this.effectFrame - 1], this.left - camera.left + 3, this.top - camera.top + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                graphics.drawImage(StageScreen.pickupImages[this.kind - 2], this.left - camera.left, this.top - camera.top - this.offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (!this.launched)
        {
            // Kind 1 uses variant, starting at 1, to choose its switch image.
            graphics.drawImage(StageScreen.switchImages[this.variant - 1], this.left - camera.left, this.top - camera.top, Graphics.TOP | Graphics.LEFT);
            if (this.effectFrame > 0)
            {
                graphics.drawImage(StageScreen.sparkleImages[this.effectFrame - 1], this.left - camera.left + 3, this.top - camera.top + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.launched && !this.finished)
        {
            graphics.drawImage(StageScreen.switchImages[this.variant - 1], this.left - camera.left, this.top - camera.top - this.offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void update()
    {
        --this.animTimer;
        // The speed grows by one before it is added each tick. From the reset value 6, the offset
        // runs 7, 15, 24, 34, so the image rises faster and faster.
        if (this.kind == 1 && this.bottom - this.offsetY > this.cameraY && this.launched && !this.finished)
        {
            ++this.fallSpeed;
            this.offsetY += this.fallSpeed;
        }
        if (this.kind != 1 && this.bottom - this.offsetY > this.cameraY && this.bouncing)
        {
            ++this.fallSpeed;
            this.offsetY += this.fallSpeed;
        }
        // The object has left the view once its raised bottom is at or above the camera top. The
        // offsetY > 0 test stops a resting object that sits above the view from being handled
        // here.
        if (this.bottom - this.offsetY <= this.cameraY && this.offsetY > 0)
        {
            if (this.kind != 1)
            {
                this.bouncing = false;
                this.level.removeObject(this);
                if (this.kind == 7)
                {
                    StageScreen.needsRedraw = true;
                }
            }
            if (this.kind == 1)
            {
                this.finished = true;
                StageScreen.needsRedraw = true;
            }
            // Resetting offset and speed lets the next launch or bounce start again from speed 6.
            this.offsetY = 0;
            this.fallSpeed = 6;
        }
        // The sparkle plays only in the last ticks of the countdown. After the decrement, values 4
        // and 3 show frame 1, values 2 and 1 show frame 2, and 0 hides it and restarts the
        // countdown at 30 plus a random amount.
        if ((this.animTimer != 4) && (this.animTimer != 3))
        {
            if ((this.animTimer != 2) && (this.animTimer != 1))
            {
                if (this.animTimer == 0)
                {
                    this.animTimer = Game.randomInt(30) + 30;
                    this.effectFrame = 0;
                }
            }
            else
            {
                this.effectFrame = 2;
            }
        }
        else
        {
            this.effectFrame = 1;
        }
    }
}
