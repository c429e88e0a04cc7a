/*
 * Drives a walker object on a stage. animFrame holds both the facing and the walk cycle: 0 to 7
 * face left and 8 to 15 face right. Each update checks the way ahead using the stage's
 * findNearestGate, tileAt, isGroundTile and isWallTile. If the way is clear it moves 3 px and
 * advances the cycle, and if not it flips to the other range. draw maps the cycle through frames
 * to an image in StageScreen.walkerImages and mirrors it for the right-facing half.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// Walking object: moves 3 pixels per tick while there is ground ahead and nothing in the way, otherwise turns around
public class ItemObject extends Panel {

   // Image index for each animation step; steps 8-15 are drawn mirrored
   private static int[] frames = new int[]{0, 0, 1, 1, 2, 2, 1, 1, 3, 3, 4, 4, 5, 5, 4, 4};

   /**
    * Values 0 to 7 walk left and 8 to 15 walk right, wrapping within each range.
    */
   int animFrame;

   StageScreen level;

   int spare;

   /**
    * Public counter that starts at 0. The code here never changes it.
    */
   public int steps;

   public ItemObject(StageScreen level, Rect bounds) {
      // Passes the bounds with kind 5 to the Panel constructor.
      super(bounds, 5);
      this.animFrame = 0;
      this.spare = 0;
      this.steps = 0;
      this.level = level;
   }

   public void draw(Graphics graphics, Rect view) {
      int transform = 0;
      int frame = this.animFrame;
      if(this.animFrame >= 8 && this.animFrame <= 15) {
         frame = this.animFrame - 8;
         // The right-facing steps reuse the left-facing images mirrored.
         transform = DirectGraphics.FLIP_HORIZONTAL;
      }

      // Drawn at map position minus view origin.
      DirectUtils.getDirectGraphics(graphics).drawImage(StageScreen.walkerImages[frames[frame]], this.left - view.left, this.top - view.top, Graphics.TOP | Graphics.LEFT, transform);
   }

   public void update() {
      if(this.animFrame >= 8 && this.animFrame <= 15) {
         Rect neighbor = this.level.findNearestGate(this, 2);
         boolean blocked = false;
         // The way counts as blocked when the gap to the nearest object on the right is 3 px or
         // less. For example, neighbor.left = right+4 leaves a gap of 3, which blocks.
         if(neighbor != null && neighbor.left - this.right - 1 <= 3) {
            blocked = true;
         }

         // Looks 3 px ahead. The tile just below the feet must pass isGroundTile, and the tile
         // level with the feet must not pass isWallTile.
         if(this.level.isGroundTile(this.level.tileAt(this.right + 3, this.bottom + 1)) && !this.level.isWallTile(this.level.tileAt(this.right + 3, this.bottom)) && !blocked) {
            this.moveRight(3);
            // The right walk cycle runs from 8 to 15 and wraps back to 8.
            if(this.animFrame >= 8 && this.animFrame < 15) {
               ++this.animFrame;
            } else {
               this.animFrame = 8;
            }
         } else {
            // Turning only changes the facing and does not move. The next update tests the left
            // side instead.
            this.animFrame = 0;
         }
      } else if(this.animFrame >= 0 && this.animFrame <= 7) {
         Rect neighbor = this.level.findNearestGate(this, 1);
         boolean blocked = false;
         if(neighbor != null && this.left - neighbor.right - 1 <= 3) {
            blocked = true;
         }

         // Uses the same ground and wall probes as the right-facing branch, taken 3 px to the left
         // of the left edge.
         if(this.level.isGroundTile(this.level.tileAt(this.left - 3, this.bottom + 1)) && !this.level.isWallTile(this.level.tileAt(this.left - 3, this.bottom)) && !blocked) {
            this.moveLeft(3);
            if(this.animFrame >= 0 && this.animFrame < 7) {
               ++this.animFrame;
            } else {
               this.animFrame = 0;
            }
         } else {
            this.animFrame = 8;
         }
      }

   }

}
