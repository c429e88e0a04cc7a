/**
 * Axis-aligned rectangle stored as four edges, with an overlap test and methods that shift it
 * without changing its size.
 */
public class Rect
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean intersects(Rect other)
    {
        // Strict comparisons mean rectangles that only share an edge do not intersect. For
        // (0,0,16,16) and (16,0,32,16), the test right 16 > left 16 is false, so the result is
        // false.
        if (this.bottom > other.top && this.top < other.bottom && this.right > other.left && this.left < other.right)
        {
            return true;
        }
        return false;
    }

    /**
     * Both edges move together, so height is kept; a negative amount moves the rectangle up.
     */
    public void moveDown(int amount)
    {
        this.bottom += amount;
        this.top += amount;
    }

    /**
     * A negative amount moves it left, the same as moveLeft with the positive amount.
     */
    public void moveRight(int amount)
    {
        this.left += amount;
        this.right += amount;
    }

    public void moveLeft(int amount)
    {
        this.left -= amount;
        this.right -= amount;
    }

    public void moveUp(int amount)
    {
        this.bottom -= amount;
        this.top -= amount;
    }
}
