/*
 * Provides the shared canvas for the front-end screens and the tile-map renderer used in play. A
 * 50 ms loop thread calls tick, which advances the state selected by the byte state, then
 * repaints, and paint draws whichever page that state selects. Entering a menu or text page sets
 * timer to 10: the first tick at 10 loads or lays out the content and picks a random slide
 * direction, and later ticks count the timer down to 0 while the panel slides in. Subclasses
 * supply the play, intro and result states. loadLevel fills tiles, objects and viewport, which
 * drawMap, tileAt and countTiles then read.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Abstract screen framework: loads the tile map, runs the main loop, draws the menus and text pages
public abstract class BaseScreen extends FullCanvas implements Runnable {

   // 2D tile map grid: tiles[column][row] = tile value, tile size 16x16
   public int[][] tiles;

   // Level objects read from the map resource
   public Vector objects;

   // Camera window into the tile map
   public Rect viewport;

   /**
    * Set from the constructor argument and not read again.
    */
   private Display display;

   public Game game;

   // Game loop thread (volatile for thread visibility)
   private static volatile Thread thread = null;

   // Menu text font
   Font font;

   /**
    * Shared countdown. The splash runs it from 120, menus and text pages from 10, and it sets the
    * slide offset of the menu panel.
    */
   public int timer;

   public static Image splash = null;

   public static Image logo = null;

   // Menu background and frame images
   public static Image background = null;

   public static Image frame = null;

   // Paginated text lines shown by the text screens
   Vector messages;

   private int scroll;

   Image arrowUp;

   Image arrowDown;

   public int direction;

   /**
    * Label string ids of the six main-menu rows. Slot 1 is the sound toggle, shown as id 3 when
    * sound is off and 4 when it is on.
    */
   private int[] menuIds;

   public int cursor;

   // Current screen state: 0=splash, 1=main menu, 2=stats, 3 and 4=text pages, 6=stage select,
   //                       7=stage chosen, 9=exit; 5 and 8 are driven by subclasses
   public byte state;

   byte[] musicData;

   public Sound sound;

   public int[] titleIds;

   /**
    * Label ids for the stats page. Entry i pairs with game.stats[i], and entry 0 is the heading.
    */
   public int[] infoIds;

   /**
    * Stage-select rows. An index at or above game.stats[17] is drawn locked and cannot be chosen.
    */
   int[] itemIds;

   /**
    * Icon id for each stage row. Subtracting 9 gives an index into icons, and the values 9 to 17
    * map onto its nine slots.
    */
   int[] itemIcons;

   Image[] icons;

   Image lockedIcon;

   /**
    * First stage row visible on the stage-select page, which shows four rows at a time.
    */
   int page;

   int startItem;

   /**
    * Camera position of the frame cached in screenBuffer. The value -200 is far enough from any
    * real position that drawMap repaints every visible tile.
    */
   private static int lastX = -200;

   private static int lastY = -200;

   /**
    * Tile pixel data in 4444 format, 256 shorts (16x16) per tile, indexed by tile value times 256.
    */
   short[] tileset;

   /**
    * Last composed 128x96 map view, stored at a stride of 128, from which the next frame is
    * scrolled.
    */
   short[] screenBuffer;

   public BaseScreen(Game game, Display display) {
      this.objects = new Vector();
      this.viewport = new Rect(0, 0, 128, 96);
      this.display = null;
      this.game = null;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.timer = 0;
      this.messages = new Vector();
      this.scroll = 0;
      this.arrowUp = null;
      this.arrowDown = null;
      this.direction = 0;
      this.menuIds = new int[]{2, 4, 5, 6, 7, 8};
      this.cursor = 0;
      this.state = 0;
      this.musicData = new byte[350];
      this.sound = null;
      this.titleIds = new int[]{38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
      this.infoIds = new int[]{21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
      this.itemIds = new int[]{9, 10, 11, 12, 13, 14, 121, 122, 123, 124, 125};
      this.itemIcons = new int[]{9, 10, 11, 17, 12, 13, 14, 17, 15, 17, 16};
      this.icons = new Image[9];
      this.lockedIcon = null;
      this.page = 0;
      this.startItem = 0;
      this.tileset = null;
      this.screenBuffer = null;
      this.display = display;
      this.game = game;
      // The label of the sound row must match the saved setting before the first paint of the
      // menu.
      if(!this.game.soundOn) {
         this.menuIds[1] = 3;
      } else {
         this.menuIds[1] = 4;
      }

      // If the splash fails to load it stays null, and drawSplash then falls back to the logo.
      try {
         splash = this.game.loadImage(2);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * States 1 and 6 share drawMenu, and states 2, 3 and 4 share drawInfo. States 5, 7 and 8 go to
    * the subclass, and state 9 only clears the screen to white.
    */
   public void paint(Graphics graphics) {
      if(this.state == 0) {
         this.drawSplash(graphics);
      } else if(this.state != 1 && this.state != 6) {
         if(this.state != 2 && this.state != 3 && this.state != 4) {
            if(this.state != 5 && this.state != 7 && this.state != 8) {
               if(this.state == 9) {
                  graphics.setClip(0, 0, 128, 128);
                  graphics.setColor(0xffffff);
                  graphics.fillRect(0, 0, 128, 128);
               }
            } else {
               this.drawState(graphics, this.state);
            }
         } else {
            graphics.setClip(0, 0, 128, 128);
            this.drawInfo(graphics);
         }
      } else {
         graphics.setClip(0, 0, 128, 128);
         this.drawMenu(graphics);
      }

   }

   public abstract void updateIntro();

   public void drawSplash(Graphics graphics) {
      // The splash is shown while timer runs from 120 down to 60. Below 60, or when no splash
      // exists, only the logo is drawn, anchored top-left.
      if(this.timer < 60 || splash == null) {
         if(logo != null) {
            graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         return;
      }

      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 128, 128);
      graphics.drawImage(splash, 64, (128 - splash.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
   }

   public abstract Image loadImage(int id);

   public abstract void drawState(Graphics graphics, int state);

   public void drawMenu(Graphics graphics) {
      // Nothing is drawn at timer 10, because that tick is still loading images and choosing the
      // slide direction.
      if(this.timer != 10) {
         graphics.setFont(this.font);
         graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
         int offsetY = 0;
         int offsetX = 0;
         if(this.direction == 0) {
            // The panel starts 114 px off-screen and moves in as timer falls. For example, timer 5
            // gives an offset of 114*5/10 = 57 px, and timer 0 puts it in place.
            offsetX += 114 * this.timer / 10;
         } else if(this.direction == 1) {
            offsetX -= 114 * this.timer / 10;
         } else if(this.direction == 2) {
            offsetY += 114 * this.timer / 10;
         } else if(this.direction == 3) {
            offsetY -= 114 * this.timer / 10;
         }

         // Only the 100x100 panel area, shifted by the slide offset, is filled from the
         // background. The frame image stays visible around it.
         graphics.setClip(offsetX + 14, offsetY + 14, 100, 100);
         graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 128, 128);
         // The translation makes the panel contents below use fixed coordinates. It is undone
         // after the rows so that the soft-key labels do not slide.
         graphics.translate(offsetX, offsetY);
         graphics.setColor(0xffffff);
         // White top and left edges with black bottom and right edges give the panel a raised
         // bevel.
         graphics.drawLine(14, 14, 114, 14);
         graphics.drawLine(14, 14, 14, 114);
         graphics.setColor(0);
         graphics.drawLine(114, 14, 114, 114);
         graphics.drawLine(14, 114, 114, 114);
         this.game.setLargeFontColor(0xffff);
         if(this.state == 1) {
            this.game.drawString(graphics, 0, 64, 18, Graphics.TOP | Graphics.HCENTER, false);
         } else if(this.state == 6) {
            this.game.drawString(graphics, 1, 64, 18, Graphics.TOP | Graphics.HCENTER, false);
         }

         int index;
         if(this.state == 1) {
            for(index = 0; index < this.menuIds.length; ++index) {
               if(index == this.cursor) {
                  this.game.setLargeFontColor(0xfff0);
               } else {
                  this.game.setLargeFontColor(0xffff);
               }

               this.game.drawString(graphics, this.menuIds[index], 64, 32 + index * 12, Graphics.TOP | Graphics.HCENTER, false);
            }
         } else if(this.state == 6) {
            // At most four stage rows from page are shown, spaced 20 px apart. For example, with
            // page 2, index 4 is drawn at y 36+2*20 = 76.
            for(index = this.page; index < this.itemIds.length && index < this.page + 4; ++index) {
               // Stages the player has not yet reached show lockedIcon instead of their own icon,
               // and their text uses a separate colour unless the cursor is on them.
               if(index >= this.game.stats[17]) {
                  graphics.drawImage(this.lockedIcon, 108, 36 + (index - this.page) * 20 - 4, Graphics.TOP | Graphics.RIGHT);
               } else {
                  graphics.drawImage(this.icons[this.itemIcons[index] - 9], 108, 36 + (index - this.page) * 20 - 4, Graphics.TOP | Graphics.RIGHT);
               }

               if(index == this.cursor) {
                  this.game.setLargeFontColor(0xfff0);
                  graphics.setColor(0xffff00);
                  graphics.drawRect(80, 36 + (index - this.page) * 20 - 4, 27, 18);
               } else if(index >= this.game.stats[17]) {
                  this.game.setLargeFontColor(0xfccc);
               } else {
                  this.game.setLargeFontColor(0xffff);
               }

               this.game.drawString(graphics, this.itemIds[index], 20, 36 + (index - this.page) * 20, Graphics.TOP | Graphics.LEFT, false);
            }
         }

         graphics.translate(-offsetX, -offsetY);
         // Restores the background behind the left soft-key label, from y 116 to the screen
         // bottom, then draws label 19 at the bottom-left corner.
         int width = this.game.measureString(19, false) + 5;
         graphics.setClip(0, 116, width, 12);
         graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 128, 128);
         this.game.setLargeFontColor(0xffff);
         this.game.drawString(graphics, 19, 2, 128, Graphics.BOTTOM | Graphics.LEFT, false);
         // Only stage select also shows right label 20, anchored BOTTOM|RIGHT at x 126. Its key
         // (-7) returns to the main menu there.
         if(this.state == 6) {
            width = this.game.measureString(20, false) + 5;
            graphics.setClip(128 - width, 116, width, 12);
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 128);
            this.game.setLargeFontColor(0xffff);
            this.game.drawString(graphics, 20, 126, 128, Graphics.BOTTOM | Graphics.RIGHT, false);
         }

      }
   }

   /**
    * Uses the same sliding panel as drawMenu but always draws at once, because updateText builds
    * messages on the entry tick before any paint.
    */
   public void drawInfo(Graphics graphics) {
      graphics.setFont(this.font);
      graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
      int offsetY = 0;
      int offsetX = 0;
      if(this.direction == 0) {
         offsetX += 114 * this.timer / 10;
      } else if(this.direction == 1) {
         offsetX -= 114 * this.timer / 10;
      } else if(this.direction == 2) {
         offsetY += 114 * this.timer / 10;
      } else if(this.direction == 3) {
         offsetY -= 114 * this.timer / 10;
      }

      graphics.setClip(offsetX + 14, offsetY + 14, 100, 100);
      graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 128, 128);
      graphics.translate(offsetX, offsetY);
      graphics.setColor(0xffffff);
      graphics.drawLine(14, 14, 114, 14);
      graphics.drawLine(14, 14, 14, 114);
      graphics.setColor(0);
      graphics.drawLine(114, 14, 114, 114);
      graphics.drawLine(14, 114, 114, 114);
      graphics.setColor(0xffffff);
      int align = Graphics.LEFT;
      this.game.setLargeFontColor(0xffff);
      if(this.state == 2) {
         // The stats page centres its lines, while the other text pages use left alignment.
         align = Graphics.HCENTER;
         this.game.drawString(graphics, 55, 64, 18, Graphics.TOP | Graphics.HCENTER, false);
      } else if(this.state == 3) {
         this.game.drawString(graphics, 56, 64, 18, Graphics.TOP | Graphics.HCENTER, false);
      } else if(this.state == 4) {
         this.game.drawString(graphics, 57, 64, 18, Graphics.TOP | Graphics.HCENTER, false);
      }

      this.drawMessages(graphics, 18, 32, 78, align, false, 12);
      if(this.scroll > 0) {
         graphics.drawImage(this.arrowUp, 104, 20, Graphics.TOP | Graphics.LEFT);
      }

      // Six lines fit on the page, so the down arrow appears only while lines remain below
      // scroll+6. keyPressed uses the same limit when clamping scroll.
      if(this.scroll + 6 < this.messages.size()) {
         graphics.drawImage(this.arrowDown, 104, 102, Graphics.TOP | Graphics.LEFT);
      }

      graphics.translate(-offsetX, -offsetY);
      int width = this.game.measureString(20, false) + 5;
      graphics.setClip(128 - width, 116, width, 12);
      graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 128, 128);
      this.game.setLargeFontColor(0xffff);
      this.game.drawString(graphics, 20, 126, 128, Graphics.BOTTOM | Graphics.RIGHT, false);
   }

   /**
    * Draws messages starting at scroll, one row every lineHeight px from y. It stops when the list
    * ends or when the next row plus font height would exceed height.
    */
   public void drawMessages(Graphics graphics, int x, int y, int height, int align, boolean largeFont, int lineHeight) {
      int fontHeight = this.font.getHeight();
      int lineIndex = this.scroll;

      for(int row = 0; lineIndex < this.messages.size() && fontHeight + 2 + row * lineHeight <= height; ++row) {
         byte[] line = (byte[])this.messages.elementAt(lineIndex);
         int textX;
         // Lines starting with -2 carry an image id followed by the text
         if(line[0] == -2) {
            Image image = this.loadImage(line[1]);
            byte[] text = new byte[line.length - 2];
            System.arraycopy(line, 2, text, 0, text.length);
            // An image line is centred as a group on x 64. For example, a 16 px image and 40 px of
            // text give left = 64-(16+8+40)/2 = 32, with the text starting at 56.
            int left = 64 - (image.getWidth() + 8 + this.game.measureText(text, false)) / 2;
            // The clip keeps the image within 50 px across and within the remaining height of the
            // text area.
            graphics.setClip(left, y + row * lineHeight, 50, height - row * lineHeight + 4);
            graphics.drawImage(image, left, y + row * lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 128);
            this.game.drawText(graphics, text, left + image.getWidth() + 8, y + row * lineHeight, Graphics.TOP | Graphics.LEFT, largeFont);
         } else {
            if(align == Graphics.HCENTER) {
               textX = 64;
            } else {
               textX = x;
            }

            // Text is anchored at the top combined with the requested horizontal alignment.
            // Centred lines use x 64 and ignore the x argument.
            this.game.drawText(graphics, line, textX, y + row * lineHeight, Graphics.TOP | align, largeFont);
         }

         ++lineIndex;
      }

   }

   /**
    * Restarts from the splash with timer 120 and clears all menu positions before the loop thread
    * starts.
    */
   public void start() {
      this.state = 0;
      this.timer = 120;
      this.cursor = 0;
      this.scroll = 0;
      this.page = 0;
      if(thread == null) {
         thread = new Thread(this);
      }

      thread.start();
   }

   public void stop() {
      if(this.sound != null) {
         this.sound.release();
      }

      // Clearing the shared thread field is what ends run. The loop compares it with its own
      // thread on every pass.
      thread = null;
   }

   /**
    * Keeps a fixed 50 ms frame. For example, if tick and repaint take 20 ms, the thread waits the
    * remaining 30 ms. A frame that runs over the budget is followed at once by the next.
    */
   public void run() {
      byte delay = 50;
      Thread current = Thread.currentThread();

      try {
         while(current == thread) {
            long startTime = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            if(elapsed < delay) {
               synchronized(this) {
                  // wait needs the monitor held, which is why this synchronized block exists, and
                  // it is interrupted by InterruptedException, which ends the loop.
                  this.wait(delay - elapsed);
               }
            }
         }
      } catch (InterruptedException e) {
         ;
      }

   }

   public void keyRepeated(int keyCode) {
      // Auto-repeat is only passed on in the menu and text states, so holding a key keeps the
      // cursor or scroll moving.
      if(this.state == 1 || this.state == 6 || this.state == 2 || this.state == 3 || this.state == 4) {
         this.keyPressed(keyCode);
      }

   }

   public void keyPressed(int keyCode) {
      // Menus act on keys only once timer is below 10, after their entry tick. Before that the key
      // falls through and matches nothing.
      if(this.state != 1 && this.state != 6 || this.timer >= 10) {
         if(this.state == 2 || this.state == 3 || this.state == 4) {
            // On the text pages -7, the right soft key, returns to the main menu.
            if(keyCode == -7) {
               this.state = 1;
               this.timer = 10;
            } else if(this.getGameAction(keyCode) == Canvas.DOWN) {
               ++this.scroll;
               // Scroll stops once the last six lines are shown. For example, with 10 lines it
               // stops at 4, and with fewer than 6 lines it stays at 0.
               if(this.scroll > this.messages.size() - 6) {
                  this.scroll = this.messages.size() - 6;
                  if(this.scroll < 0) {
                     this.scroll = 0;
                  }
               }
            } else if(this.getGameAction(keyCode) == Canvas.UP) {
               --this.scroll;
               if(this.scroll < 0) {
                  this.scroll = 0;
               }
            }
         } else if(this.state == 5 || this.state == 7 || this.state == 8) {
            this.onKey(keyCode);
         }

      } else {
         if(this.getGameAction(keyCode) == Canvas.DOWN) {
            ++this.cursor;
            if(this.state == 1) {
               if(this.cursor >= this.menuIds.length) {
                  this.cursor = this.menuIds.length - 1;
               }
            } else if(this.state == 6) {
               if(this.cursor >= this.itemIds.length && this.state == 6) {
                  this.cursor = this.itemIds.length - 1;
               }

               // Moving the cursor below the fourth visible row advances page by one, so the
               // cursor stays on screen.
               if(this.cursor > this.page + 4 - 1) {
                  ++this.page;
               }
            }
         } else if(this.getGameAction(keyCode) == Canvas.UP) {
            --this.cursor;
            if(this.cursor < 0) {
               this.cursor = 0;
            }

            if(this.cursor < this.page && this.state == 6) {
               --this.page;
            }
         } else if(this.getGameAction(keyCode) != Canvas.FIRE && keyCode != -6) {
            if(keyCode == -7 && this.state == 6) {
               this.state = 1;
               this.timer = 10;
               this.cursor = 0;
               this.page = 0;
            }
         } else if(this.state == 1) {
            this.onMenuSelect(this.cursor);
         } else if(this.state == 6 && this.cursor < this.game.stats[17]) {
            this.startStage(this.cursor);
         }

      }
   }

   protected void keyReleased(int keyCode) {
      if(this.state == 5) {
         this.onKeyReleased(keyCode);
      }

   }

   public abstract void onKey(int keyCode);

   public abstract void onKeyReleased(int keyCode);

   /**
    * Stores the chosen stage 1-based in StageScreen.stage and enters state 7, where each tick
    * calls updateIntro.
    */
   public void startStage(int stage) {
      StageScreen.stage = stage + 1;
      this.state = 7;
      this.timer = 0;
      // Dropping the menu image references lets them be garbage-collected before the stage loads,
      // and updateMenu reloads them because arrowUp is null again. This step needs sound to be
      // set.
      frame = null;
      background = null;

      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = null;
      }

      this.lockedIcon = null;
      this.arrowUp = null;
      this.arrowDown = null;
      this.sound.stop();
   }

   public void onMenuSelect(int item) {
      if(item == 0) {
         this.state = 6;
         this.timer = 10;
         this.cursor = this.startItem;
         this.page = this.cursor;

         // Starts the page at startItem but keeps four full rows in view. For example, startItem 9
         // gives page 7, showing rows 7 to 10.
         while(this.page + 4 > 11) {
            --this.page;
         }
      } else {
         if(item == 1) {
            if(this.game.soundOn) {
               this.game.soundOn = false;
               this.menuIds[1] = 3;
            } else {
               this.game.soundOn = true;
               this.menuIds[1] = 4;
            }

            // After the toggle the sound is started or stopped at once, and the new setting is
            // saved.
            this.syncSound();
            this.game.saveSettings();
         } else if(item == 2) {
            this.state = 2;
            this.timer = 10;
         } else if(item == 3) {
            this.state = 3;
            this.timer = 10;
         } else if(item == 4) {
            this.state = 4;
            this.timer = 10;
         } else if(item == 5) {
            // State 9 makes the next tick stop the loop and exit the game.
            this.state = 9;
            this.timer = 0;
         }

      }
   }

   /**
    * Must run before drawMap. It allocates the 128x96 view cache and sets the sentinel camera
    * position so that the first draw repaints every tile.
    */
   public void reset() {
      lastX = -200;
      lastY = -200;
      this.screenBuffer = new short[12288];
   }

   // Scrolls the cached frame by the camera movement and redraws only the newly exposed tile strips
   public void drawMap(Graphics graphics, int x, int y, int width, int height) {
      if(this.tiles != null) {
         int left = this.viewport.left;
         int top = this.viewport.top;
         // dx and dy are how far the cached frame must shift. For example, if the camera moved 5
         // px right, dx = -5 and the old image is drawn 5 px further left.
         int dx = lastX - left;
         int dy = lastY - top;
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         // Redraws the previous frame, offset by dx and dy, from the cache. Only the strips it no
         // longer covers need tiles drawn on top.
         directGraphics.drawPixels(this.screenBuffer, false, 0, 128, dx, dy, 128, 96, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         int firstCol;
         int lastCol;
         int firstRow;
         int lastRow;
         int row;
         int col;
         if(dx != 0) {
            firstCol = left / 16;
            lastCol = width / 16 + 1 + firstCol;
            if(dx < 0) {
               // When the camera moves right, only the rightmost columns are redrawn. For example,
               // with width 128 and dx = -5, drawing starts (128-5)/16 = 7 columns past the first
               // visible one.
               firstCol += (width + dx) / 16;
            } else {
               // When the camera moves left, only the columns from the new left edge up to left+dx
               // are redrawn.
               lastCol = (left + dx) / 16 + 1;
            }

            firstRow = top / 16;
            lastRow = height / 16 + 1 + firstRow;
            // The clamps keep the strip inside the map. After reset, dx = -200-left makes firstCol
            // negative, and clamping it to 0 redraws every visible column.
            if(lastCol >= this.tiles.length) {
               lastCol = this.tiles.length - 1;
            }

            if(lastRow >= this.tiles[0].length) {
               lastRow = this.tiles[0].length - 1;
            }

            if(firstCol < 0) {
               firstCol = 0;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            for(row = firstRow; row <= lastRow; ++row) {
               for(col = firstCol; col <= lastCol; ++col) {
                  // Each tile is copied from its 256-short block in tileset to its screen
                  // position, relative to the camera.
                  directGraphics.drawPixels(this.tileset, false, this.tiles[col][row] * 256, 16, col * 16 - left, row * 16 - top, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
               }
            }
         }

         if(dy != 0) {
            firstCol = left / 16;
            lastCol = width / 16 + 1 + firstCol;
            firstRow = top / 16;
            lastRow = height / 16 + 1 + firstRow;
            if(dy < 0) {
               // The vertical strip follows the same rule as the columns. For example, moving down
               // 8 px redraws rows from (96-8)/16 = 5 below the top row.
               firstRow += (height + dy) / 16;
            } else {
               lastRow = (top + dy) / 16 + 1;
            }

            if(lastCol >= this.tiles.length) {
               lastCol = this.tiles.length - 1;
            }

            if(lastRow >= this.tiles[0].length) {
               lastRow = this.tiles[0].length - 1;
            }

            if(firstCol < 0) {
               firstCol = 0;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            for(row = firstRow; row <= lastRow; ++row) {
               for(col = firstCol; col <= lastCol; ++col) {
                  directGraphics.drawPixels(this.tileset, false, this.tiles[col][row] * 256, 16, col * 16 - left, row * 16 - top, 16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
               }
            }
         }

         // The finished view is saved and becomes the cache for the next call's scroll.
         lastX = left;
         lastY = top;
         directGraphics.getPixels(this.screenBuffer, 0, 128, 0, 0, 128, 96, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
   }

   /**
    * Runs once per frame before repaint. It advances the state's timers and loads content, so
    * paint sees the result of the same frame.
    */
   public void tick() {
      if(this.state == 0) {
         this.updateSplash();
      } else if(this.state != 1 && this.state != 6) {
         if(this.state == 2 || this.state == 3 || this.state == 4) {
            this.updateText();
         } else if(this.state == 5) {
            this.updatePlay();
         } else if(this.state == 7) {
            this.updateIntro();
         } else if(this.state == 8) {
            this.updateResult();
         } else if(this.state == 9 && this.timer >= 0) {
            --this.timer;
            this.stop();
            this.game.exitGame();
         }
      } else {
         this.updateMenu();
      }

   }

   public abstract void updatePlay();

   public abstract void updateResult();

   public void updateSplash() {
      // At 60 the splash is released and the logo loaded. The timer then becomes 1, so the logo
      // shows for two more ticks before the main menu opens at timer 10.
      if(this.timer == 60) {
         splash = null;

         try {
            logo = this.game.loadImage(3);
         } catch (Exception e) {
            ;
         }

         this.timer = 2;
         --this.timer;
      } else if(this.timer > 0) {
         --this.timer;
      } else if(this.timer == 0) {
         logo = null;
         this.state = 1;
         this.timer = 10;
      }

   }

   public void updateMenu() {
      // The entry tick of a menu. Images are loaded only on the main menu, and then only while
      // arrowUp is null, either on first entry or after startStage released them.
      if(this.timer == 10) {
         if(this.state == 1) {
            try {
               logo = null;
               if(arrowUp == null) {
                  this.loadImage(99);
                  arrowUp = this.game.loadImage(4);
                  arrowDown = this.game.loadImage(5);
                  frame = this.game.loadImage(6);
                  this.lockedIcon = this.game.loadImage(8);

                  for(int i = 0; i < this.icons.length; ++i) {
                     this.icons[i] = this.game.loadImage(9 + i);
                  }
               }
            } catch (Exception e) {
               ;
            }

            this.syncSound();
         }

         // Picks one of four sides for the panel to slide in from. drawMenu and drawInfo read this
         // value.
         this.direction = Game.randomInt(4);
         --this.timer;
      } else if(this.timer > 0) {
         --this.timer;
      }

   }

   public void syncSound() {
      // getState() 0 is the playing state, so play is only called when the sound is not already
      // running. It is stopped only when the setting is off.
      if(this.game.soundOn && this.sound.getState() != 0) {
         try {
            this.sound.play(0);
         } catch (Exception e) {
            ;
         }
      } else if(!this.game.soundOn) {
         this.sound.stop();
      }

   }

   public void updateText() {
      // The text is rebuilt on each entry tick. The first addText or layoutText call clears the
      // list, so visits never stack up lines.
      if(this.timer == 10) {
         this.direction = Game.randomInt(4);
         if(this.state == 2) {
            this.addText(this.infoIds[0], false, 92, true, false);
            this.layoutText(this.game.encode(this.game.formatTime()), false, 92, false, false);

            for(int i = 1; i < this.infoIds.length; ++i) {
               this.addText(this.infoIds[i], false, 92, false, true);
               // Each stats label is followed by its value on its own line. stats[16] is shown as
               // a percentage.
               String text = "" + this.game.stats[i];
               if(i == 16) {
                  text = text + "%";
               }

               this.layoutText(this.game.encode(text), false, 92, false, false);
            }
         } else if(this.state == 3) {
            this.addText(this.titleIds[0], false, 92, true, false);

            for(int i = 1; i < this.titleIds.length; ++i) {
               this.addText(this.titleIds[i], false, 92, false, true);
            }
         } else if(this.state == 4) {
            // The about text is string 15, the version in parentheses, and string 16, followed by
            // string 17 with the upper-cased licensee name and a full stop, or by string 18 when
            // no name is set.
            byte[] about = this.game.concatEncoded(this.game.concatEncoded(this.game.getString(15), this.game.encode(" (" + this.game.version + ") ")), this.game.getString(16));
            byte[] licence = null;
            if(this.game.licenseeName != null) {
               licence = this.game.concatEncoded(this.game.getString(17), this.game.encode(this.game.licenseeName.toUpperCase() + "."));
            } else {
               licence = this.game.getString(18);
            }

            this.layoutText(this.game.concatEncoded(about, licence), false, 92, true, false);
         }

         --this.timer;
      } else if(this.timer > 0) {
         --this.timer;
      }

   }

   public void addText(int textId, boolean largeFont, int maxWidth, boolean clear, boolean spacer) {
      this.layoutText(this.game.getString(textId), largeFont, maxWidth, clear, spacer);
   }

   // Splits the text into lines no wider than maxWidth and appends them to the message list
   public void layoutText(byte[] text, boolean largeFont, int maxWidth, boolean clear, boolean spacer) {
      int breakPos = -1;
      int offset = 0;
      // clear empties the list and resets scrolling, while spacer inserts a separator line before
      // the new text. When both are set, only clear takes effect.
      if(clear) {
         this.messages.removeAllElements();
         this.scroll = 0;
      } else if(spacer) {
         byte[] separator = new byte[]{53, -1};
         this.messages.addElement(separator);
      }

      // Works on a copy, so stored lines never share an array with the caller.
      byte[] rest = new byte[text.length];
      System.arraycopy(text, 0, rest, 0, text.length);
      // A text starting with -2 is an image line that drawMessages draws whole, so it is not
      // wrapped.
      if(rest[0] == -2) {
         this.messages.addElement(rest);
      } else {
         int remaining = rest.length;

         while(remaining > 0) {
            int count = 1;

            byte[] line;
            // Grows the prefix count until its measured width reaches maxWidth or the line takes
            // up all the remaining bytes.
            for(line = this.game.truncateAtMarker(rest, count); this.game.measureText(line, largeFont) < maxWidth && line.length < remaining; line = this.game.truncateAtMarker(rest, count)) {
               ++count;
            }

            // If the last step went past maxWidth, one step back is taken, so each line fits
            // within maxWidth unless even a count of 1 is too wide.
            if(this.game.measureText(line, largeFont) > maxWidth) {
               line = this.game.truncateAtMarker(rest, count - 1);
            }

            this.messages.addElement(line);
            remaining -= line.length;
            // The rest of the text is copied from the end of the original, and -1 is appended
            // after it.
            rest = new byte[remaining + 1];
            System.arraycopy(text, text.length - remaining, rest, 0, remaining);
            rest[remaining] = -1;
         }

      }
   }

   /**
    * Reads a level resource: the map size and tiles, a camera start with its direction, and a list
    * of objects with their links. Any exception ends the read quietly and leaves whatever was
    * loaded up to that point.
    */
   public void loadLevel(int level) {
      int posX = 0;
      int posY = 0;
      int sizeX = 0;
      int sizeY = 0;

      try {
         // Levels are 1-based, so level 1 reads resource 92.
         this.game.readResource(92 + level - 1);
         InputStream in = this.game.stream;
         // Two-byte values are combined in base 128. For example, bytes 1 and 5 give 133.
         int rows = in.read() * 128 + in.read();
         int columns = in.read() * 128 + in.read();
         // The data is stored row by row but indexed [column][row], which tileAt and drawMap also
         // follow.
         this.tiles = new int[columns][rows];

         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < columns; ++col) {
               this.tiles[col][row] = in.read();
            }
         }

         int startX = in.read() * 128 + in.read();
         int startY = in.read() * 128 + in.read();
         // The start point becomes a corner of the 128x96 viewport: 0 top-left, 1 bottom-left, 2
         // bottom-right, 3 top-right.
         int facing = in.read();
         if(facing == 0) {
            this.viewport.setBounds(startX, startY, startX + 128, startY + 96);
         } else if(facing == 1) {
            this.viewport.setBounds(startX, startY - 96, startX + 128, startY);
         } else if(facing == 2) {
            this.viewport.setBounds(startX - 128, startY - 96, startX, startY);
         } else if(facing == 3) {
            this.viewport.setBounds(startX - 128, startY, startX, startY + 96);
         }

         int count = in.read() * 128 + in.read();

         for(int i = 0; i < count; ++i) {
            int objectX = in.read() * 128 + in.read();
            int objectY = in.read() * 128 + in.read();
            int kind = in.read();
            int objectWidth = in.read();
            int objectHeight = in.read();
            Panel panel = new Panel(objectX, objectY, objectX + objectWidth, objectY + objectHeight, kind);
            // The object in slot 0 sets the player spawn area, given with inclusive right and
            // bottom edges, hence the -1.
            if(panel.slot == 0) {
               PlayerActor.spawnPoint.setBounds(objectX, objectY, objectX + objectWidth - 1, objectY + objectHeight - 1);
            }

            int linkCount = in.read();

            for(int j = 0; j < linkCount; ++j) {
               int link = in.read() * 128 + in.read();
               panel.items.addElement(new Integer(link));
            }

            this.objects.addElement(panel);
         }

         this.game.closeResource();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns -1 outside the map, and also at x or y equal to 0, because the test is strict. For
    * example, point (40, 20) falls in column 2, row 1.
    */
   public int tileAt(int x, int y) {
      if(x > 0 && x < 16 * this.tiles.length && y > 0 && y < 16 * this.tiles[0].length) {
         int col = x / 16;
         int row = y / 16;
         return this.tiles[col][row];
      } else {
         return -1;
      }
   }

   // Counts steps in the given direction while the tile stays the same, up to max
   public int countTiles(int dir, int x, int y, int max) {
      int count = 0;
      int previous = 0;
      int tile = this.tileAt(x, y);
      if(tile == -1) {
         return count;
      } else {
         // Steps one pixel at a time (0 down, 1 up, 2 left, 3 right) until the tile value changes,
         // the map ends or max is reached. For example, going right from x 30 counts 31 (same
         // tile) and 32 (next tile), then stops and returns 2.
         for(previous = tile; tile != -1 && previous == tile && count < max; tile = this.tileAt(x, y)) {
            if(dir == 0) {
               ++y;
            } else if(dir == 1) {
               --y;
            } else if(dir == 2) {
               --x;
            } else if(dir == 3) {
               ++x;
            }

            previous = tile;
            ++count;
         }

         return count;
      }
   }

}
