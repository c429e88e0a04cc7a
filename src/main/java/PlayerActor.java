/*
 * Runs the player character each game tick. update reads the input keys and probes tiles around
 * the bounding box, then applies falling, ladder climbing and accelerating walking, pushes gates,
 * scrolls the viewport and tests collisions against the stage's objects. An object's slot decides
 * whether it is a pickup, the exit or deadly. A 40-tick death sequence and the cleared-stage
 * walk-off take over update and return early. animFrame carries the pose between ticks, and draw
 * turns it into an image index and a mirror flag.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Panel {
    /**
     * Pose number: 0..7 walk left, 8..15 walk right (drawn as mirrored 0..7), 16..21 climb, 22
     * idle, 23 and 24 fall after walking right or left, 25..26 and 27..28 the two death sequences.
     */
    int animFrame = 22;
    /**
     * Where update puts the player after a lost life; only its four edges are copied into the
     * actor.
     */
    public static Rect spawnPoint = new Rect(0, 0, 0, 0);
    /**
     * -1 while alive; startDeath sets 40, update counts it down one per tick and respawns the
     * player at 0.
     */
    public static int deathTimer = -1;
    private boolean visible = true;
    /**
     * Consecutive ticks the move has run; it indexes distanceTable so walking speeds up, and any
     * tick without the move resets it to 0.
     */
    int leftSteps = 0;
    int rightSteps = 0;
    int pushCount = 0;
    /**
     * Pixels per tick for ladder moves: 4 during a speed boost, otherwise 2.
     */
    int speed = 2;
    StageScreen game;
    /**
     * Ticks left with the left and right keys swapped; a pickup sets it to 100.
     */
    private int reverseTimer = 0;
    /**
     * Ticks left with doubled walk steps and climbing speed 4.
     */
    private int speedBoostTimer = 0;
    /**
     * Counts down one per tick; on the tick it reaches 0 it drops to -1 and resets the pose to
     * idle unless a death is running. Climbing forces it to -1.
     */
    public static int waitTimer = 0;
    /**
     * Consecutive airborne ticks; it sets the fall speed through clampStep, and draw shows a fall
     * image only while it is above 0.
     */
    int fallSteps = 0;
    int state = 1;
    /**
     * Overwritten from the actor's bounds on every checkCollisions call.
     */
    Rect hitBox = new Rect(0, 0, 0, 0);
    /**
     * Walking pixels per tick by step count: holding a direction gives 1, 2, 3, 3, ... and reaches
     * 8 from the 26th step on.
     */
    private static int[] distanceTable = { 1, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8 };
    /**
     * Maps animFrame (0..28) to an index in StageScreen.playerImages; -1 entries are frames that
     * draw() always remaps before lookup (8..15 mirrored to 0..7, 24, 27 and 28), so they must
     * never reach the array index.
     */
    private static int[] frameMap = { 0, 0, 1, 1, 2, 2, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 4, 4, 4, 5, 6, -1, 7, 8, -1, -1 };

    public PlayerActor(StageScreen game, Rect spawn) {
        super(spawn, 0);
        this.game = game;
    }

    public void draw(Graphics g, Rect camera) {
        if (!this.visible) {
            return;
        }
        int flip = 0;
        int drawFrame = this.animFrame;
        // Right-walk frames reuse the left-walk images, mirrored.
        if (this.animFrame >= 8 && this.animFrame <= 15) {
            drawFrame = this.animFrame - 8;
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        // Left-facing fall pose: the mirrored fall image while airborne, the idle image once
        // fallSteps is back to 0.
        if (this.animFrame == 24) {
            if (this.fallSteps > 0) {
                drawFrame = this.animFrame - 1;
                flip = DirectGraphics.FLIP_HORIZONTAL;
            }
            else {
                drawFrame = 22;
            }
        }
        // The right-facing fall pose falls back to the idle image the same way.
        if (this.animFrame == 23 && this.fallSteps == 0) {
            drawFrame = 22;
        }
        // The second death sequence reuses frames 25..26, mirrored.
        if (this.animFrame >= 27 && this.animFrame <= 28) {
            drawFrame = this.animFrame - 2;
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The fall image is drawn 4 px above the box, all others 1 px below its top; both are
        // shifted by the camera origin.
        if (drawFrame != 23) {
            dg.drawImage(StageScreen.playerImages[PlayerActor.frameMap[drawFrame]], this.left - camera.left, this.top - camera.top + 1, Graphics.TOP | Graphics.LEFT, flip);
        }
        else {
            dg.drawImage(StageScreen.playerImages[PlayerActor.frameMap[drawFrame]], this.left - camera.left, this.top - camera.top - 4, Graphics.TOP | Graphics.LEFT, flip);
        }
    }

    public void update() {
        // Climbing cancels any pending idle reset.
        if (this.animFrame >= 16 && this.animFrame <= 21) {
            PlayerActor.waitTimer = -1;
        }
        if (PlayerActor.waitTimer > 0) {
            --PlayerActor.waitTimer;
        }
        else if (PlayerActor.waitTimer == 0) {
            --PlayerActor.waitTimer;
            if (PlayerActor.deathTimer < 0) {
                this.animFrame = 22;
            }
        }
        // Death sequence from 40 down to 1. Ticks 40..36 pick the death frame for the facing: 25
        // after right-walk, right-fall or climbing, 27 after left-walk or left-fall. Ticks 35..31
        // advance it, and from 30 the sprite blinks on each multiple of 5. Returning here skips
        // movement and collisions.
        if (PlayerActor.deathTimer > 0) {
            if (PlayerActor.deathTimer > 35) {
                if ((this.animFrame >= 8 && this.animFrame <= 15) || this.animFrame == 23 || (this.animFrame >= 16 && this.animFrame <= 21)) {
                    this.animFrame = 25;
                }
                if ((this.animFrame >= 0 && this.animFrame <= 7) || this.animFrame == 24) {
                    this.animFrame = 27;
                }
            }
            else if (PlayerActor.deathTimer <= 35 && PlayerActor.deathTimer > 30) {
                if (this.animFrame == 25) {
                    this.animFrame = 26;
                }
                if (this.animFrame == 27) {
                    this.animFrame = 28;
                }
            }
            else if (PlayerActor.deathTimer % 5 == 0 && PlayerActor.deathTimer <= 30) {
                this.visible = !this.visible;
            }
            --PlayerActor.deathTimer;
            return;
        }
        // One tick after the sequence a life is taken; with lives left the player reappears at
        // spawnPoint in the idle pose. Either way the timer becomes -1.
        if (PlayerActor.deathTimer == 0) {
            --StageScreen.lives;
            if (StageScreen.lives > 0) {
                StageScreen.needsRedraw = true;
                this.visible = true;
                this.left = PlayerActor.spawnPoint.left;
                this.right = PlayerActor.spawnPoint.right;
                this.top = PlayerActor.spawnPoint.top;
                this.bottom = PlayerActor.spawnPoint.bottom;
                this.animFrame = 22;
            }
            --PlayerActor.deathTimer;
            return;
        }
        // Stage cleared: input is ignored and the player walks 3 px per tick, to the right when at
        // x 64 or beyond, otherwise to the left. Walking right stops once left passes
        // viewport.right.
        if (this.game.passed) {
            if (this.left >= 64) {
                if (this.left <= this.game.viewport.right) {
                    this.moveRight(3);
                    if (this.animFrame >= 8 && this.animFrame < 15) {
                        ++this.animFrame;
                    }
                    else {
                        this.animFrame = 8;
                    }
                }
            }
            else if (this.left < 64) {
                this.moveLeft(3);
                if (this.animFrame >= 0 && this.animFrame < 7) {
                    ++this.animFrame;
                }
                else {
                    this.animFrame = 0;
                }
            }
            return;
        }
        int jumpAnim = -1;
        int hDist = 0;
        int vDist = 0;
        // Fall distance this tick: 4, 8, then 10 from the third airborne tick on.
        hDist = PlayerActor.clampStep(this.fallSteps);
        // Walk speeds use the step counts from before this tick, so the first tick of a press
        // moves 1 px, or 2 px with a boost.
        int rightSpeed = PlayerActor.lookupDistance(this.rightSteps);
        int leftSpeed = PlayerActor.lookupDistance(this.leftSteps);
        // Tile probes sit one pixel outside the box: below each bottom corner, beside each side at
        // the top and bottom rows, and above and below the centre column.
        int footLeft = this.game.tileAt(this.left, this.bottom + 1);
        int footRight = this.game.tileAt(this.right, this.bottom + 1);
        int rightTop = this.game.tileAt(this.right + 1, this.top);
        int rightBot = this.game.tileAt(this.right + 1, this.bottom);
        int leftTop = this.game.tileAt(this.left - 1, this.top);
        int leftBot = this.game.tileAt(this.left - 1, this.bottom);
        int headCenter = this.game.tileAt((this.left + this.right) / 2, this.top - 1);
        int footCenter = this.game.tileAt((this.left + this.right) / 2, this.bottom + 1);
        Rect platform = this.game.findNearestPlatform(this);
        // 99999 means no platform. Otherwise the gap is the number of free pixels between the feet
        // and its top, so 0 means standing on it.
        int platformGap = 99999;
        if (platform != null) {
            platformGap = platform.top - this.bottom - 1;
        }
        Rect gateRight = this.game.findNearestGate(this, 2);
        // The same sentinel for gates. It exceeds any step, so min() ignores it and the touch
        // tests below fail, which keeps the gate casts away from null.
        int rightGap = 99999;
        if (gateRight != null) {
            rightGap = gateRight.left - this.right - 1;
        }
        Rect gateLeft = this.game.findNearestGate(this, 1);
        int leftGap = 99999;
        if (gateLeft != null) {
            leftGap = this.left - gateLeft.right - 1;
        }
        // A hazard under either foot starts a death, but the rest of this tick still runs; the
        // early return only applies from the next tick.
        if (this.game.isHazardTile(footLeft) || this.game.isHazardTile(footRight)) {
            this.startDeath();
        }
        if (this.reverseTimer > 0) {
            --this.reverseTimer;
        }
        // The tick the boost counter reaches 0, the climbing speed goes back to 2.
        if (this.speedBoostTimer > 0) {
            leftSpeed *= 2;
            rightSpeed *= 2;
            this.speed = 4;
            --this.speedBoostTimer;
            if (this.speedBoostTimer == 0) {
                this.speed = 2;
            }
        }
        // Descending only happens while standing on a ladder tile and the key at index 3 is
        // held.
        if (this.game.isLadderTile(footCenter) && this.game.keyStates[3]) {
            // snap to the middle of the tile column before climbing
            int offset = (this.left + this.right) / 2;
            // Tiles are 16 px. A centre x of 37 gives 32 + 8 - 37 = 3, a 3 px move to 40; a centre
            // of 45 gives -5.
            this.moveRight(offset / 16 * 16 + 8 - offset);
            this.moveDown(this.speed);
            if (this.animFrame >= 16 && this.animFrame < 21) {
                ++this.animFrame;
            }
            else {
                this.animFrame = 16;
            }
        }
        else if (!this.game.isGroundTile(footLeft) && !this.game.isGroundTile(footRight) && !this.game.isLadderTile(footCenter)) {
            ++this.fallSteps;
            // countTiles type 0 scans down from each bottom corner for up to hDist pixels, and the
            // fall is cut to the nearer result.
            int scanLeft = this.game.countTiles(0, this.left, this.bottom + 1, hDist);
            int scanRight = this.game.countTiles(0, this.right, this.bottom + 1, hDist);
            int nearest = Math.min(scanLeft, scanRight);
            vDist = Math.min(nearest, hDist);
            if (nearest < vDist && PlayerActor.deathTimer < 0) {
                jumpAnim = 22;
            }
            // The fall pose follows the walking direction: 23 after right-walk frames, 24 after
            // left-walk frames. It is applied at the end only if the player is not on a platform.
            if (this.animFrame >= 8 && this.animFrame <= 15) {
                jumpAnim = 23;
            }
            else if (this.animFrame >= 0 && this.animFrame <= 7) {
                jumpAnim = 24;
            }
            // With a platform below, the drop is limited to platformGap. For a platform whose
            // horizontal is 2, its getVelocity() is first subtracted from the step before the
            // comparison. For example, vDist 10, velocity 4 and gap 7 give 6 < 7, so the full 10
            // px is used; with gap 5 it moves 5.
            if (platformGap == 99999) {
                this.moveDown(vDist);
            }
            else if (((Patroller)platform).horizontal == 2) {
                if (vDist - ((Patroller)platform).getVelocity() < platformGap) {
                    this.moveDown(vDist);
                }
                else {
                    this.moveDown(platformGap);
                }
            }
            else {
                this.moveDown(Math.min(vDist, platformGap));
            }
        }
        else {
            // On ground or a ladder the fall counter resets, so the next fall starts slow.
            this.fallSteps = 0;
        }
        // Climbing up needs a ladder at the head or the feet plus keyStates[2], and uses the same
        // centring. It can run on the same tick as a fall.
        if ((this.game.isLadderTile(headCenter) || this.game.isLadderTile(footCenter)) && this.game.keyStates[2]) {
            int offset = (this.left + this.right) / 2;
            this.moveRight(offset / 16 * 16 + 8 - offset);
            this.moveUp(this.speed);
            if (this.animFrame >= 16 && this.animFrame < 21) {
                ++this.animFrame;
            }
            else {
                this.animFrame = 16;
            }
        }
        // while reverseTimer runs, the left and right keys are swapped
        if (!this.game.isWallTile(leftTop) && !this.game.isWallTile(leftBot) && ((this.game.keyStates[0] && this.reverseTimer <= 0) || (this.reverseTimer > 0 && this.game.keyStates[1]))) {
            ++this.leftSteps;
            // The step is the smallest of the gate gap, the free pixels scanned left from the top
            // and bottom rows, and the walk speed, so the player stops flush against walls and
            // gates.
            hDist = Math.min(leftGap, Math.min(Math.min(this.game.countTiles(2, this.left - 1, this.top, leftSpeed), this.game.countTiles(2, this.left - 1, this.bottom, leftSpeed)), leftSpeed));
            this.moveLeft(hDist);
            if (this.animFrame >= 0 && this.animFrame < 7) {
                ++this.animFrame;
            }
            else {
                this.animFrame = 0;
            }
        }
        else {
            // Releasing the key or being blocked restarts acceleration.
            this.leftSteps = 0;
        }
        if (!this.game.isWallTile(rightTop) && !this.game.isWallTile(rightBot) && ((this.game.keyStates[1] && this.reverseTimer <= 0) || (this.reverseTimer > 0 && this.game.keyStates[0]))) {
            ++this.rightSteps;
            // Mirrors the left move, using countTiles type 3. If both directions register on one
            // tick, both moves run.
            hDist = Math.min(rightGap, Math.min(Math.min(this.game.countTiles(3, this.right + 1, this.top, rightSpeed), this.game.countTiles(3, this.right + 1, this.bottom, rightSpeed)), rightSpeed));
            this.moveRight(hDist);
            if (this.animFrame >= 8 && this.animFrame < 15) {
                ++this.animFrame;
            }
            else {
                this.animFrame = 8;
            }
        }
        else {
            this.rightSteps = 0;
        }
        // Standing exactly on a platform (gap 0) marks it as carrying the player and cancels the
        // fall pose. Otherwise a fall pose chosen above replaces the walk frame.
        if (platform != null && platform.top - 1 == this.bottom) {
            ((Patroller)platform).carriesPlayer = true;
            this.fallSteps = 0;
        }
        else if (jumpAnim != -1) {
            this.animFrame = jumpAnim;
        }
        // Touching a gate (gap 0 or 1) pushes it each tick; pushCount counts ticks of continuous
        // contact and gives the push strength, and the open sound plays only on the first tick.
        if (rightGap <= 1) {
            this.game.handleGate((Ornament)gateRight);
            if (this.pushCount == 0 && ((Ornament)gateRight).color != 0) {
                this.game.showGateMessage((Ornament)gateRight);
            }
            ((Ornament)gateRight).setStrength(this.pushCount++);
        }
        else if (leftGap <= 1) {
            this.game.handleGate((Ornament)gateLeft);
            if (this.pushCount == 0 && ((Ornament)gateLeft).color != 0) {
                this.game.showGateMessage((Ornament)gateLeft);
            }
            ((Ornament)gateLeft).setStrength(this.pushCount++);
        }
        else {
            this.pushCount = 0;
        }
        // The camera follows the moved box before collisions are tested.
        this.scrollCamera();
        this.checkCollisions();
    }

    public void scrollCamera() {
        // minimum distance in pixels kept between the player and the screen edges
        final int leftPad = 52;
        final int rightPad = 52;
        final int topPad = 36;
        final int bottomPad = 36;
        // Each edge is handled separately: when the player is closer than the pad, the viewport
        // moves by the shortfall. For example, left 40 and viewport.left 10 give gap 30 and a move
        // of 22. The viewport is then kept inside the level, which is 16 px per tile, tiles.length
        // wide and tiles[0].length tall.
        int gap = this.left - this.game.viewport.left;
        if (gap < leftPad) {
            this.game.viewport.moveLeft(leftPad - gap);
            // Moving back by the overshoot puts the viewport edge at 0.
            if (this.game.viewport.left < 0) {
                this.game.viewport.moveLeft(this.game.viewport.left);
            }
        }
        gap = this.game.viewport.right - this.right;
        if (gap < rightPad) {
            this.game.viewport.moveRight(rightPad - gap);
            if (this.game.viewport.right > 16 * this.game.tiles.length) {
                this.game.viewport.moveRight(16 * this.game.tiles.length - this.game.viewport.right);
            }
        }
        gap = this.top - this.game.viewport.top;
        if (gap < topPad) {
            this.game.viewport.moveUp(topPad - gap);
            if (this.game.viewport.top < 0) {
                this.game.viewport.moveUp(this.game.viewport.top);
            }
        }
        gap = this.game.viewport.bottom - this.bottom;
        if (gap < bottomPad) {
            this.game.viewport.moveDown(bottomPad - gap);
            if (this.game.viewport.bottom > 16 * this.game.tiles[0].length) {
                this.game.viewport.moveDown(16 * this.game.tiles[0].length - this.game.viewport.bottom);
            }
        }
    }

    public void checkCollisions() {
        this.hitBox.left = this.left;
        this.hitBox.top = this.top;
        this.hitBox.right = this.right;
        this.hitBox.bottom = this.bottom;
        // narrower hit box while climbing
        if (this.animFrame >= 16 && this.animFrame <= 21) {
            this.hitBox.left += 4;
            this.hitBox.right -= 4;
        }
        // Every other object whose bounds meet the hit box is handled, in the order of
        // game.objects; equals skips the player itself.
        for (int i = 0; i < this.game.objects.size(); ++i) {
            final Panel element = (Panel)this.game.objects.elementAt(i);
            if (!element.equals(this) && element.intersects(this.hitBox)) {
                this.onCollide(element, i);
            }
        }
    }

    public void onCollide(Panel object, int index) {
        // slot selects the handler: 1 is a pickup (Bouncer), 2 the exit, 5 deadly; any other slot
        // does nothing.
        if (object.slot == 1) {
            final Bouncer collectable = (Bouncer)object;
            // bouncing marks a pickup as already taken, so each one counts once.
            if (collectable.bouncing) {
                return;
            }
            // Kind 1 reacts only until it is launched and is not marked bouncing here.
            if (collectable.kind == 1 && !collectable.launched) {
                this.game.handleSwitch(collectable);
                ++this.game.game.stats[9];
                this.game.playSound(2);
            }
            else if (collectable.kind == 6) {
                collectable.bouncing = true;
                this.reverseTimer = 100;
                ++this.game.game.stats[14];
                this.game.playSound(4);
            }
            else if (collectable.kind == 7) {
                collectable.bouncing = true;
                ++StageScreen.lives;
                this.game.playSound(8);
            }
            else if (collectable.kind == 8) {
                collectable.bouncing = true;
                this.speedBoostTimer = 100;
                ++this.game.game.stats[15];
                this.game.playSound(5);
            }
            else if (collectable.kind == 2 || collectable.kind == 3 || collectable.kind == 4 || collectable.kind == 5) {
                collectable.bouncing = true;
                if (!this.game.isBossStage(StageScreen.stage)) {
                    ++this.game.game.stats[collectable.kind + 8];
                }
                StageScreen.slotValues[this.game.collected] = collectable.kind - 2;
                ++this.game.collected;
                this.game.showKeyMessage();
                StageScreen.transition = 2;
                StageScreen.needsRedraw = true;
                if (this.game.collected == 4) {
                    this.game.openGate();
                }
                this.game.playSound(3);
            }
        }
        else if (object.slot == 2) {
            // The exit reacts only after four pieces are collected. It ends reversed controls and
            // sets passed, which switches update to the walk-off.
            if (this.game.collected != 4) {
                return;
            }
            this.reverseTimer = 0;
            this.game.passed = true;
            StageScreen.needsRedraw = true;
            StageScreen.transition = 3;
            this.game.playSound(1);
        }
        else if (object.slot == 5) {
            this.startDeath();
        }
    }

    /**
     * Starts the 40-tick death sequence, cancels reversed controls, counts the death in stats[8],
     * calls releaseSwitch and plays sound 7.
     */
    public void startDeath() {
        PlayerActor.deathTimer = 40;
        this.reverseTimer = 0;
        ++this.game.game.stats[8];
        this.game.releaseSwitch();
        this.game.playSound(7);
    }

    /**
     * 4*(i+1) capped at 10: 0 gives 4, 1 gives 8, and 2 or more gives 10.
     */
    public static int clampStep(int i) {
        return Math.min(10, 4 * (i + 1));
    }

    /**
     * Out-of-range counts clamp to the first or last entry, so 40 gives 8.
     */
    public static int lookupDistance(int i) {
        if (i < 0) {
            return PlayerActor.distanceTable[0];
        }
        if (i >= PlayerActor.distanceTable.length) {
            return PlayerActor.distanceTable[PlayerActor.distanceTable.length - 1];
        }
        return PlayerActor.distanceTable[i];
    }
}
