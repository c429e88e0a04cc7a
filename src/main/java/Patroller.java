/*
 * Moves a row of platform tiles back and forth between minX and maxX. It moves horizontally when
 * horizontal is 1 and vertically otherwise, and in the vertical case the same two fields bound top
 * and bottom. direction 1 moves left or up and direction 2 moves right or down, by speed pixels
 * per update. At each end the platform waits out a pauseTimer countdown before it reverses. While
 * carriesPlayer is set, each step is also applied to the last entry of level.objects, and
 * getVelocity reports the current step, or 0 while paused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Patroller extends Panel
{
    private static Image iconImage = null;
    
    StageScreen level;

    public int horizontal;
    public int tileCount;
    public int direction;
    public int minX;
    public int maxX;
    public int speed;
    /**
     * -1 means moving; any value from 0 upward means paused at an end.
     */
    private int pauseTimer;
    private int moveStep;
    public boolean carriesPlayer;

    public Patroller(StageScreen level, Rect bounds)
    {
        // Passes 3, the slot of moving platforms in a stage's objects.
        super(bounds, 3);
        this.horizontal = 0;
        this.tileCount = 1;
        this.direction = 1;
        this.minX = 0;
        this.maxX = 0;
        this.speed = 1;
        this.pauseTimer = -1;
        this.moveStep = 0;
        this.carriesPlayer = false;
        this.level = level;
    }

    public void draw(Graphics graphics, Rect camera)
    {
        int tile = 0;
        while (tile < this.tileCount)
        {
            // Draws tileCount 16-pixel tiles side by side starting at the left edge.
            graphics.drawImage(StageScreen.platformImage, this.left - camera.left + tile * 16, this.top - camera.top, Graphics.TOP | Graphics.LEFT);
            ++tile;
        }
    }
    
    private int getDirectedSpeed()
    {
        int result = this.speed;
        // Direction 1 negates speed; any other direction value keeps it positive.
        if (this.direction == 1)
        {
            result *= -1;
        }
        return result;
    }
    
    public int getVelocity()
    {
        // This returns 0 through the whole pause. On the tick that reverses direction, the timer
        // has already dropped back to -1, so the new direction's speed is reported even though no
        // move happened on that tick.
        if (this.pauseTimer > -1)
        {
            return 0;
        }
        return this.getDirectedSpeed();
    }

    public void update()
    {
        this.moveStep = 0;
        if (this.horizontal == 1)
        {
            if (this.right >= this.maxX && this.direction == 2)
            {
                // Trace at the right end: the first tick sets 4 and decrements it to 3, three more
                // ticks reach 0, and the fifth reverses and leaves -1, so the pause lasts five
                // updates. The 9 used at the other ends gives ten.
                if (this.pauseTimer == -1)
                {
                    this.pauseTimer = 4;
                }
                else if (this.pauseTimer == 0)
                {
                    this.direction = 1;
                }
                --this.pauseTimer;
            }
            else if (this.left <= this.minX && this.direction == 1)
            {
                if (this.pauseTimer == -1)
                {
                    this.pauseTimer = 9;
                }
                else if (this.pauseTimer == 0)
                {
                    this.direction = 2;
                }
                --this.pauseTimer;
            }
            else
            {
                this.moveStep = this.getDirectedSpeed();
                this.moveRight(this.moveStep);
                if (this.carriesPlayer)
                {
                    ((Panel)this.level.objects.lastElement()).moveRight(this.moveStep);
                }
            }
        }
        else if (this.bottom >= this.maxX && this.direction == 2)
        {
            if (this.pauseTimer == -1)
            {
                this.pauseTimer = 9;
            }
            else if (this.pauseTimer == 0)
            {
                this.direction = 1;
            }
            --this.pauseTimer;
        }
        else if (this.top <= this.minX && this.direction == 1)
        {
            if (this.pauseTimer == -1)
            {
                this.pauseTimer = 9;
            }
            else if (this.pauseTimer == 0)
            {
                this.direction = 2;
            }
            --this.pauseTimer;
        }
        else
        {
            this.moveStep = this.getDirectedSpeed();
            this.moveDown(this.moveStep);
            if (this.carriesPlayer)
            {
                ((Panel)this.level.objects.lastElement()).moveDown(this.moveStep);
            }
        }
        // The flag is cleared after every update, so whatever sets it must set it again before the
        // next update for the carry to continue.
        this.carriesPlayer = false;
    }
}
