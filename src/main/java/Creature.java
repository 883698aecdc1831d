/*
 * Runs one map character as a state machine keyed on the inherited health code, together with a
 * static timing minigame that all instances share. Each update dispatches to one step method,
 * which animates, reads held keys through GameCanvas and writes the next state code. Positions are
 * kept both as whole pixels (posX/posY) and as 1/64-pixel fixed point (pixelX/pixelY), so any code
 * that moves the character must write both. In the static half, a body point follows a looping
 * spline through route points taken from GameCanvas.binImages. pollInput scores a key press
 * against four indicators placed 43 pixels from a centre, and particle, trail and burst arrays
 * animate the result. collectStep, timerStep and returnHome read that shared input through
 * pollInput, and update runs tickAll in state 29 or in dialog, so the static fields act as one
 * session.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold one character's state, while the static fields declared at the end of the
 * class hold a single minigame session shared by every instance.
 */
public final class Creature extends Sprite implements Tables {

    /**
     * Written only by findTarget on map types 5 and 6, where it is the nearest qualifying monster.
     * idleStep turns it into the target and enters state 5, and chooseAttackType reads its hit
     * count.
     */
    public Monster primaryDestination;
    public int actionTimer;
    /**
     * Helper used by states 24, 25, 26 and 32. walkTo spawns it, turnStep steps it, tryRotate
     * steers it, beginRetreat places it and drawMover draws it.
     */
    public Seeker mover;
    public Actor companion;
    /**
     * Holds whatever the current state acts on. That can be a Monster from findTarget, a GameEvent
     * from tryEnterHouse, or the companion once collectStep has landed enough hits.
     */
    public Sprite target;
    /**
     * beginChallenge sets this to 8. collectStep compares hitsLanded against it to decide when the
     * companion is attacked.
     */
    public int hitsNeeded;
    public int chargeLevel;
    public long idleTime;
    public Actor escort;
    public Sprite pickup;
    /**
     * Always 67 or 68 when it is set here. The value is used as the listener key for placed items,
     * and after subtracting 67 it indexes GameCanvas.boxStats.
     */
    public byte itemType;
    /**
     * reset copies this into secondaryCount and baseValue into primaryCount, so these are the
     * starting item counts for each respawn.
     */
    public byte baseLane;
    public byte baseValue;
    public int secondaryCount;
    public int primaryCount;
    public int targetIndex;
    public boolean hidden;
    public boolean flipPending = false;
    /**
     * Lags behind hitsLanded so the shown count climbs one step per 300 ms. hitProgress is the
     * millisecond accumulator for that climb.
     */
    public int displayedHits;
    public int hitProgress;
    public boolean frozen;
    public boolean disabled = false;
    public boolean holdMode;
    public boolean toggleRequested = false;
    /**
     * Teleport target stored by setDestination (state 30) and scheduleDash (state 32), given in
     * whole pixels plus a facing.
     */
    public short destX;
    public short destY;
    public byte destFacing;
    public byte lastFacing;
    /**
     * Fixed-point endpoints of a straight move started by setMoveTarget. stepToward measures
     * progress from moveStart and stops at moveEnd.
     */
    public int moveStartX;
    public int moveStartY;
    public int moveEndX;
    public int moveEndY;
    public boolean hasTarget;
    public boolean invulnerable = false;
    public boolean playerVisible;
    /**
     * Held in 1/64-pixel units while walking: idleStep sets 384, which tryStep shifts down to a
     * 6-pixel step. stepToward reuses the field as a speed factor of 2 or 3.
     */
    public int stepSize;
    public int stepDx;
    public int stepDy;
    /**
     * Launch point relative to posX/posY, chosen by computeOffset from the facing so projectiles
     * leave from the matching side.
     */
    public int spawnOffsetX;
    public int spawnOffsetY;
    /**
     * Key mask that began the current walk. walkStep keeps walking only while this same mask stays
     * held.
     */
    public int pendingInput;
    public int pendingDx;
    public int pendingDy;
    public byte attackType;
    public int tickCounter;
    // Position in 1/64 pixel fixed point.
    public int pixelX;
    public int pixelY;
    /**
     * Last applied step in fixed point, written by tryStep and stepToward.
     */
    public int stepX;
    public int stepY;
    public int hitsLanded;
    public boolean paused;
    public boolean enabled = true;
    /**
     * walkStep sets this so the first idleStep after a walk skips writing GameCanvas.cameraMode
     * once, then clears it.
     */
    public static boolean suppressCursorSync;
    /**
     * drawOverlay shows this divided by 1000 as whole seconds, so 12345 prints as 12. Nothing in
     * this class increments it.
     */
    public static int elapsedMs = 0;

    /**
     * Stores the spawn pixel in offsetX/offsetY and the spawn direction in phase. reset later
     * restores position and facing from those fields. The fixed-point position starts at x and y
     * shifted left by 6.
     */
    public Creature(int x, int y, byte dir) {
        super(x, y, dir, 0);
        this.pixelX = x << 6;
        this.pixelY = y << 6;
        this.offsetX = (short) x;
        this.offsetY = (short) y;
        this.phase = dir;
        this.baseLane = 0;
        this.mover = new Seeker();
        this.escort = null;
        this.lastFacing = -1;
        this.hasTarget = false;
    }

    /**
     * Only one step method runs per tick. Codes 2 and 6 to 13, and any unknown code, leave the
     * character idle without changing state.
     */
    public final void update(int delta) {
        if (!this.frozen && !this.disabled) {
            switch (this.health) {
                case 0:
                    this.idleStep(delta);
                    break;
                case 1:
                    this.walkStep(delta);
                    break;
                case 2:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                default:
                    break;
                case 3:
                    this.chaseStep(delta);
                    break;
                case 4:
                    this.strikeStep(delta);
                    break;
                case 5:
                    this.approachStep(delta);
                    break;
                case 14:
                    this.guardStep(delta);
                    break;
                case 15:
                    this.castStep(delta);
                    break;
                case 16:
                    this.collectStep(delta);
                    break;
                case 17:
                    this.stunnedStep(delta);
                    break;
                case 18:
                    this.lookForHunt(delta);
                    break;
                case 19:
                    this.timerStep(delta);
                    break;
                case 20:
                    this.scanStep(delta);
                    break;
                case 21:
                    this.cooldownStep(delta);
                    break;
                case 22:
                    this.faceTarget(delta);
                    break;
                case 23:
                    this.interactStep(delta);
                    break;
                case 24:
                    this.turnStep(delta);
                    break;
                case 25:
                    this.resetIdle();
                    break;
                case 26:
                    this.tryRotate(delta);
                    break;
                case 27:
                    this.pickupItem(delta);
                    break;
                case 28:
                    this.dropItem(delta);
                    break;
                case 29:
                    this.returnHome(delta);
                    break;
                case 30:
                    this.advanceToDestination(delta);
                    break;
                case 31:
                    this.stepToward(delta);
                    break;
                case 32:
                    this.beginRetreat();
            }

            // Advances the shared minigame after the step method: in state 29 at any time, and in
            // dialog when this is in state 16 or the companion is in state 1.
            if (GameCanvas.inDialog && (this.health == 16 || this.companion.health == 1) || this.health == 29) {
                tickAll(delta);
            }

        } else {
            // A frozen or disabled character drops every held key, so presses made meanwhile are
            // not acted on once it resumes.
            GameCanvas.clearKeys();
        }
    }

    /**
     * Restores the spawn condition: item counts come from the base values, state from bounds[0],
     * facing from phase, and both position forms from offsetX/offsetY. The sequence is set again
     * from the idle animation base bounds[8].
     */
    public final void reset() {
        this.spellId = -1;
        this.groupIndex = 0;
        this.defaultDir = this.phase;
        this.secondaryCount = this.baseLane;
        this.primaryCount = this.baseValue;
        this.pickup = null;
        this.state = bounds[0];
        this.stepDx = 0;
        this.stepDy = 0;
        this.hidden = false;
        this.primaryDestination = null;
        this.flipped = false;
        this.actionTimer = 0;
        this.targetIndex = -1;
        this.holdMode = false;
        this.frozen = false;
        this.health = 0;
        this.attackType = 0;
        this.target = null;
        this.itemType = 68;
        this.mover.reset();
        this.posX = this.offsetX;
        this.posY = this.offsetY;
        this.pixelX = this.posX << 6;
        this.pixelY = this.posY << 6;
        this.setSequence(this.bounds[8] + this.getDefaultDir());
        this.active = true;
        this.disabled = false;
        // A spawn facing of 100 marks the character as starting hidden, and it then faces
        // direction 2 instead.
        if (this.defaultDir == 100) {
            this.hidden = true;
            this.defaultDir = 2;
        }

        // Triggers at most one type-14 event: the first whose rectangle contains the position,
        // with edges counted as inside. The loop returns right after that event.
        GameEvent event;
        for (int i = 0; i < GameCanvas.objects[2].length; ++i) {
            if ((event = (GameEvent) GameCanvas.objects[2][i]).type == 14 && event.left + event.posX <= this.posX && event.top + event.posY <= this.posY && this.posX <= event.right + event.posX && this.posY <= event.bottom + event.posY) {
                event.trigger();
                return;
            }
        }

    }

    /**
     * Records the key and per-step offset, then hands control to walkStep through state 1.
     */
    private void beginMove(int key, int dx, int dy) {
        this.pendingInput = (short) key;
        this.pendingDx = dx;
        this.pendingDy = dy;
        this.health = 1;
    }

    private void halt(boolean hold) {
        this.walkTo(hold, 0, 0);
    }

    /**
     * Sends the character to state 24 with the mover spawned at x, y. hold is kept in holdMode so
     * that tryRotate can ignore the cancel key.
     */
    public final void walkTo(boolean hold, int x, int y) {
        this.mover.flipped = false;
        this.hasTarget = true;
        this.health = 24;
        this.mover.spawnAt(x, y);
        this.holdMode = hold;
    }

    /**
     * The jump happens on the next update, because advanceToDestination runs only from state 30.
     */
    public final void setDestination(short x, short y, byte facing) {
        this.destX = x;
        this.destY = y;
        this.destFacing = facing;
        this.health = 30;
    }

    /**
     * beginRetreat places the mover rather than the character at this point on the next update,
     * then steering continues in state 26.
     */
    public final void scheduleDash(short x, short y, byte facing) {
        this.destX = x;
        this.destY = y;
        this.destFacing = facing;
        this.health = 32;
    }

    /**
     * Teleports the character, then calls resetMovement, which sets state 0, so this runs exactly
     * once. A pending flip toggles hidden once and is then consumed.
     */
    private void advanceToDestination(int delta) {
        this.posX = this.destX;
        this.posY = this.destY;
        this.pixelX = this.posX << 6;
        this.pixelY = this.posY << 6;
        this.defaultDir = this.destFacing;
        this.resetMovement();
        GameCanvas.focusPlayer(this, true);
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
        if (this.flipPending) {
            this.hidden = !this.hidden;
            this.flipPending = false;
        }

        this.updateTargetFlag();
    }

    /**
     * Sets both the whole-pixel and the fixed-point position of the mover, because the mover keeps
     * both forms just as this class does.
     */
    private void beginRetreat() {
        this.mover.posX = this.destX;
        this.mover.posY = this.destY;
        this.mover.worldX = this.mover.posX << 6;
        this.mover.worldY = this.mover.posY << 6;
        this.mover.heading = this.destFacing;
        GameCanvas.focusPlayer(this, true);
        this.health = 26;
    }

    /**
     * Runs in state 0. On map type 6, when the target uses gargoyle frames, the tick only centres
     * the camera on that target and skips all input.
     */
    private void idleStep(int delta) {
        if (this.target != null && this.target.frames == GameCanvas.gargoyleSprites && GameCanvas.mapType == 6) {
            GameCanvas.centerOn(this.target, false);
        } else {
            // 384 is 6 pixels in 1/64 units. The step offsets are cleared so a walk always starts
            // from rest.
            this.stepSize = 384;
            this.stepDx = 0;
            this.stepDy = 0;
            if (suppressCursorSync) {
                suppressCursorSync = false;
            } else {
                GameCanvas.cameraMode = this.defaultDir;
            }

            this.animate(this.bounds[8] + this.getDefaultDir(), delta);
            // On map types below 5 the action key tries its actions in a fixed order: toggle
            // hidden, enter a house, take a nearby item, place a carried item. The first one that
            // succeeds ends the tick.
            if (GameCanvas.mapType < 5) {
                this.findTarget();
                if (GameCanvas.isKeyHeld(16416)) {
                    if (this.toggleRequested) {
                        this.hidden = !this.hidden;
                        GameCanvas.clearKeys();
                        return;
                    }

                    if (isPinned()) {
                        return;
                    }

                    if (this.tryEnterHouse()) {
                        return;
                    }

                    if (this.findNearestItem()) {
                        return;
                    }

                    if (this.checkItemDrop()) {
                        return;
                    }
                }

                // Key 1 is released even when nothing happens, so a single press is not read again
                // on the next tick.
                if (GameCanvas.isKeyHeld(1)) {
                    GameCanvas.releaseKey(1);
                    if (this.mover.state > 0 && (GameCanvas.mapType == 4 || GameCanvas.mapType == 1 && this.hasTarget)) {
                        this.halt(false);
                    }

                    return;
                }
            }

            // Movement keys are checked in pairs (4096 or 16 left, 8192 or 64 right, 1024 or 4 up,
            // 2048 or 256 down), and the first held key wins. The sign of the offset sets the
            // direction.
            if (!GameCanvas.hudHidden && !GameCanvas.overlayHidden) {
                if (GameCanvas.isKeyHeld(4096)) {
                    this.beginMove(4096, -this.stepSize, 0);
                    return;
                }

                if (GameCanvas.isKeyHeld(16)) {
                    this.beginMove(16, -this.stepSize, 0);
                    return;
                }

                if (GameCanvas.isKeyHeld(8192)) {
                    this.beginMove(8192, this.stepSize, 0);
                    return;
                }

                if (GameCanvas.isKeyHeld(64)) {
                    this.beginMove(64, this.stepSize, 0);
                    return;
                }

                if (GameCanvas.isKeyHeld(1024)) {
                    this.beginMove(1024, 0, -this.stepSize);
                    return;
                }

                if (GameCanvas.isKeyHeld(4)) {
                    this.beginMove(4, 0, -this.stepSize);
                    return;
                }

                if (GameCanvas.isKeyHeld(2048)) {
                    this.beginMove(2048, 0, this.stepSize);
                    return;
                }

                if (GameCanvas.isKeyHeld(256)) {
                    this.beginMove(256, 0, this.stepSize);
                    return;
                }

                // Map types 5 and 6 search for a target only after the movement keys, so walking
                // takes priority over engaging.
                if (GameCanvas.mapType >= 5) {
                    this.findTarget();
                }

                if (this.primaryDestination != null) {
                    this.target = this.primaryDestination;
                    this.health = 5;
                }
            }

        }
    }

    /**
     * Runs in state 1. Releasing the key that started the walk returns to state 0 with the step
     * offsets cleared.
     */
    private void walkStep(int delta) {
        suppressCursorSync = true;
        if (!GameCanvas.isKeyHeld(this.pendingInput)) {
            this.health = 0;
            this.stepDx = 0;
            this.stepDy = 0;
        } else {
            if (this.pendingDx != 0) {
                this.stepDx = this.pendingDx;
            }

            // A vertical step also updates stepSize to its absolute size. For -384 that gives 384.
            if (this.pendingDy != 0) {
                this.stepSize = Math.abs(this.pendingDy);
                this.stepDy = this.pendingDy;
            }

            // A blocked step shows the idle frame for the current facing and drops back to state
            // 0.
            if (!this.tryStep(this.stepDx, this.stepDy, this.stepSize, delta)) {
                this.animate(this.bounds[8] + this.defaultDir, delta);
                this.stepDx = 0;
                this.stepDy = 0;
                this.health = 0;
            } else {
                this.updateTargetFlag();
            }
        }
    }

    /**
     * Sets flipped when a kind-2 tile intersects the collision box, given as left, top, width and
     * height from bounds 2 to 5. paint draws a marker above the character while flipped is set.
     */
    public final void updateTargetFlag() {
        if (GameCanvas.findBlockingTile(this.posX + this.bounds[2], this.posY + this.bounds[3], this.bounds[4] - this.bounds[2], this.bounds[5] - this.bounds[3], 2) != null) {
            this.flipped = true;
        } else {
            this.flipped = false;
        }

    }

    /**
     * Moves in whole pixels: both the position and the step are shifted down by 6 before
     * collision, and the allowed move is shifted back up. A zero result, or any rectangle reported
     * by findBlockingRect, rejects the step and leaves the position unchanged.
     */
    private boolean tryStep(int dx, int dy, int speed, int delta) {
        Point moved = GameCanvas.moveWithCollision(this.pixelX >> 6, this.pixelY >> 6, this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5], dx >> 6, dy >> 6);
        this.stepX = moved.x << 6;
        this.stepY = moved.y << 6;
        this.defaultDir = directionTo(this.stepX, this.stepY);
        if (this.stepX == 0 && this.stepY == 0) {
            return false;
        } else {
            // Adding 32 rounds to the nearest pixel. For example, pixelX 640 plus step 384 plus 32
            // is 1056, and 1056 >> 6 gives posX 16.
            short newX = (short) (this.pixelX + this.stepX + 32 >> 6);
            short newY = (short) (this.pixelY + this.stepY + 32 >> 6);
            if (GameCanvas.findBlockingRect() != null) {
                return false;
            } else {
                this.animate(this.bounds[9] + this.defaultDir, delta);
                this.pixelX += this.stepX;
                this.pixelY += this.stepY;
                this.posX = newX;
                this.posY = newY;
                return true;
            }
        }
    }

    /**
     * Box test rather than distance: strictly under 170 pixels horizontally and under 190
     * vertically.
     */
    private boolean isNear(Sprite other) {
        return Math.abs(other.posX - this.posX) < 170 && Math.abs(other.posY - this.posY) < 190;
    }

    private static boolean isOnScreen(Sprite sprite) {
        Rect box = sprite.getHitBox();
        return box.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraX + GameCanvas.camera_w, GameCanvas.cameraY + GameCanvas.camera_h);
    }

    /**
     * best starts at 28900, which is 170 squared, so only candidates under 170 pixels away by
     * straight-line distance can be chosen.
     */
    private void findTarget() {
        int count = GameCanvas.visibleCount;
        Entity[] visible = GameCanvas.visibles;
        this.primaryDestination = null;
        int best = 28900;
        int i;
        Monster monster;
        int distance;
        switch (GameCanvas.mapType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Map types 0 to 4 pick the nearest kind-5 monster whose code is not 1 and that
                // passes isNear. The target is cleared first, so it is null when nothing
                // qualifies.
                this.target = null;

                for (i = 0; i < count; ++i) {
                    if (visible[i].kind == 5 && (monster = (Monster) visible[i]).health != 1 && this.isNear(monster) && (distance = (monster.posX - this.posX) * (monster.posX - this.posX) + (monster.posY - this.posY) * (monster.posY - this.posY)) < best) {
                        this.target = monster;
                        best = distance;
                    }
                }

                // The item type follows the target's bounds[1]: 0 or 8 selects 67, and 1 selects
                // 68. Other values, targets off screen and targets in codes 7 to 9 leave it
                // unchanged.
                if (this.target != null && this.target.health != 7 && this.target.health != 8 && this.target.health != 9 && isOnScreen(this.target)) {
                    switch (this.target.bounds[1]) {
                        case 0:
                        case 8:
                            this.itemType = 67;
                            break;
                        case 1:
                            this.itemType = 68;
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 5:
            case 6:
                // Map types 5 and 6 accept only active, alerted kind-5 monsters with state above
                // 0, a bounds[1] of 2, 3, 4, 12 or 21, and a code outside 0, 1, 16 and 21 to 23.
                for (i = 0; i < count; ++i) {
                    if (visible[i].kind == 5 && visible[i].active && (monster = (Monster) visible[i]).state > 0 && monster.health != 16 && monster.health != 21 && monster.health != 22 && monster.health != 23 && monster.health != 1 && monster.health != 0 && (monster.bounds[1] == 2 || monster.bounds[1] == 3 || monster.bounds[1] == 4 || monster.bounds[1] == 12 || monster.bounds[1] == 21) && monster.alerted) {
                        int dx = monster.posX - this.posX;
                        int dy = monster.posY - this.posY;
                        if ((distance = dx * dx + dy * dy) < best) {
                            // While GameCanvas.isReady is false nothing is chosen, but attackType
                            // is still recomputed for each closer candidate.
                            if (GameCanvas.isReady()) {
                                // A monster in code 18, 19 or 20 is taken only while nothing is
                                // chosen, and then best is not tightened, so any later candidate
                                // closer than the current best replaces it. Once a destination
                                // exists, code-20 monsters are skipped and codes 18 and 19 compete
                                // normally.
                                if (monster.health != 19 && monster.health != 18 && monster.health != 20 || this.primaryDestination != null) {
                                    if (monster.health != 20) {
                                        this.primaryDestination = monster;
                                        best = distance;
                                    }
                                } else {
                                    this.primaryDestination = monster;
                                }
                            }

                            this.attackType = this.chooseAttackType();
                        }
                    }
                }
        }

    }

    /**
     * Subtracts amount from state unless invulnerable. Outside dialog on map types below 5, any
     * hit drops state straight to 0 and counts stats[8].
     */
    public final void onEvent(int amount) {
        if (!this.invulnerable) {
            this.state -= amount;
            if (GameCanvas.mapType < 5 && !GameCanvas.inDialog) {
                this.state = 0;
                GameCanvas.stats[8]++;
            }

            if (this.state <= 0) {
                this.state = 0;
            }

            // In dialog the damage adds to stats[1], and the code moves to 21 if it was 18 and to
            // 17 otherwise. Codes 21 and 17 are left alone so repeated hits do not restart them,
            // and outside dialog the code never changes here.
            if (this.health != 21 && this.health != 17) {
                if (GameCanvas.inDialog) {
                    GameCanvas.stats[1] += amount;
                    if (this.health == 18) {
                        this.health = 21;
                    } else {
                        this.health = 17;
                    }
                }

            }
        }
    }

    /**
     * Runs in state 3. Outside dialog, 15360 (1024 + 2048 + 4096 + 8192, the four movement masks)
     * cancels back to state 0 unless the target is a monster with bounds[1] 11.
     */
    private void chaseStep(int delta) {
        if (!GameCanvas.inDialog && GameCanvas.isKeyHeld(15360) && (this.target == null || this.target.kind != 5 || this.target.bounds[1] != 11)) {
            this.health = 0;
        } else {
            this.defaultDir = directionTo(this.target.posX - this.posX, this.target.posY - this.posY);
            this.animateStep(this.bounds[10] + this.getDefaultDir(), delta, false);
            if (GameCanvas.inDialog) {
                // In dialog a negative chargeLevel rises by 1 every 60 ms before the strike. At
                // zero or above, the strike happens on this same tick.
                if (this.chargeLevel < 0) {
                    this.tickCounter += delta;
                    if (this.tickCounter >= 60) {
                        this.chargeLevel++;
                        this.tickCounter -= 60;
                    }

                    return;
                }
            } else {
                // Outside dialog chargeLevel climbs by one per tick up to 12, and the strike waits
                // until tickCounter exceeds the delay that shortTables gives for the current
                // attackType.
                this.tickCounter += delta;
                if (this.chargeLevel < 12) {
                    this.chargeLevel++;
                }

                if (this.tickCounter <= shortTables[this.attackType][0]) {
                    return;
                }
            }

            // Entering state 4 restarts tickCounter, so strikeStep times its 128 ms from here.
            // Type 3 never throws at this point, and neither does a monster target whose state has
            // reached 0.
            this.health = 4;
            this.tickCounter = 0;
            if (this.attackType != 3 && this.target != null && (this.target.kind != 5 || this.target.state > 0)) {
                this.throwItem(delta);
            }

        }
    }

    /**
     * Acts only on map type 6 when the current monster target's pingPong is false. It hands that
     * target to the first bounds[1]-11 monster in objects[5] that reports isLeaderOnLine.
     */
    private void passLeadership() {
        if (!((Monster) this.target).pingPong && GameCanvas.mapType == 6) {
            Entity[] group = GameCanvas.objects[5];

            for (int i = 0; i < group.length; ++i) {
                Monster monster;
                if ((monster = (Monster) group[i]).bounds[1] == 11 && monster.isLeaderOnLine()) {
                    // A leader in code 0 or 2 takes over the old target, sets that target's code
                    // to 0 and becomes the new target. The fall-through into case 1 then ends the
                    // search, and a leader in any other code lets the loop continue.
                    switch (monster.health) {
                        case 0:
                        case 2:
                            monster.currentTarget = this.target;
                            this.target.health = 0;
                            this.target = monster;
                        case 1:
                            return;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * computeOffset runs first so the launch offsets match the current facing. Each createObject
     * call may return null, and that projectile is then skipped.
     */
    private void throwItem(int delta) {
        byte type = this.attackType;
        Object spare = null;
        this.computeOffset();
        Projectile first;
        switch (type) {
            // Type 3 drops three projectiles from above the target, starting one camera height up
            // and staggered left and right by 3 pixels and upward by 60 and 100 pixels.
            case 3:
                if ((first = (Projectile) GameCanvas.createObject(64)) != null) {
                    first.launch(this.target.posX, this.target.posY - GameCanvas.camera_h, this.target, type, -1, -1);
                }

                Projectile second;
                if ((second = (Projectile) GameCanvas.createObject(64)) != null) {
                    second.launch(this.target.posX - 3, this.target.posY - GameCanvas.camera_h - 60, this.target, type, -1, -1);
                }

                Projectile third;
                if ((third = (Projectile) GameCanvas.createObject(64)) != null) {
                    third.launch(this.target.posX + 3, this.target.posY - GameCanvas.camera_h - 100, this.target, type, -1, -1);
                }
                break;
            default:
                if ((first = (Projectile) GameCanvas.createObject(64)) != null) {
                    // With a companion, a single throw also replays the strike animation and moves
                    // to state 15, where castStep holds the idle pose.
                    if (this.companion != null) {
                        // Aim at the companion's offset point, then restore its position.
                        this.target.posX += ((Actor) this.target).castOffsetX;
                        this.target.posY += ((Actor) this.target).castOffsetY;
                        first.launch(this.posX + this.spawnOffsetX, this.posY + this.spawnOffsetY, this.target, this.attackType, -1, -1);
                        this.target.posX -= ((Actor) this.target).castOffsetX;
                        this.target.posY -= ((Actor) this.target).castOffsetY;
                        this.animateStep(this.bounds[10] + this.getDefaultDir(), delta, false);
                        this.health = 15;
                    } else {
                        first.launch(this.posX + this.spawnOffsetX, this.posY + this.spawnOffsetY, this.target, type, -1, -1);
                    }
                }
        }

    }

    /**
     * Runs in state 4. The strike pose lasts until tickCounter passes 128 ms, then the code
     * returns to 0. The movement keys cut it short outside dialog.
     */
    private void strikeStep(int delta) {
        if (!GameCanvas.inDialog && GameCanvas.isKeyHeld(15360)) {
            this.health = 0;
        } else {
            this.defaultDir = directionTo(this.target.posX - this.posX, this.target.posY - this.posY);
            this.animateStep(this.bounds[10] + this.getDefaultDir(), delta, false);
            this.tickCounter += delta;
            if (this.tickCounter > 128) {
                this.health = 0;
            }

        }
    }

    /**
     * Runs in state 5. The wind-up plays once. On its last frame a bounds[1]-21 target may pass to
     * a leader, then the code moves to state 3 with a fresh attack type.
     */
    private void approachStep(int delta) {
        if (!GameCanvas.inDialog && GameCanvas.isKeyHeld(15360)) {
            this.health = 0;
        } else {
            this.defaultDir = directionTo(this.target.posX - this.posX, this.target.posY - this.posY);
            this.animateStep(this.bounds[10] + this.getDefaultDir(), delta, false);
            if (this.isLastFrame()) {
                if (this.target.bounds[1] == 21) {
                    this.passLeadership();
                }

                this.health = 3;
                this.tickCounter = 0;
                this.attackType = this.chooseAttackType();
                // Type 3 launches its volley at the start of the chase, with chargeLevel 0,
                // instead of waiting for the chase delay.
                if (this.attackType == 3) {
                    this.chargeLevel = 0;
                    this.throwItem(delta);
                }

            }
        }
    }

    /**
     * Draws in screen coordinates, subtracting the scroll origin, with a 208 by 208 clip. The
     * bounds[3] top offset lifts the frame to the collision box top.
     */
    public final void paint() {
        if (!this.hidden) {
            Graphics gfx;
            short top = this.bounds[3];
            (gfx = GameCanvas.graphics).setClip(0, 0, 208, 208);

            try {
                this.frames[this.groupIndex].drawAt(this.animId, this.frame, gfx, this.posX - GameCanvas.scrollOriginX, this.posY + top - GameCanvas.scrollOriginY);
                if (this.flipped) {
                    GameCanvas.spritesSprite.drawFrame(19, gfx, this.posX - GameCanvas.scrollOriginX - 2, this.posY + top - GameCanvas.scrollOriginY - 46);
                }
            } catch (Exception e) {
                Exception caught = e;
                e.printStackTrace();
            }

        }
    }

    /**
     * Only the states that use the mover (24, 25, 26 and 32) draw it.
     */
    public final void drawMover() {
        if (this.health == 24 || this.health == 26 || this.health == 25 || this.health == 32) {
            this.mover.draw();
        }

    }

    /**
     * For destinations with bounds[1] 2, 3, 4 or 21, the choice depends on hitCount and
     * GameCanvas.randomTick. 0 gives 2. 1 gives 5 up to 320, 3 up to 640 and 1 above that. More
     * than 1 gives 3 up to 512 and 1 above. For example, hitCount 1 with randomTick 500 gives 3.
     */
    private byte chooseAttackType() {
        if (this.primaryDestination != null) {
            switch (this.primaryDestination.bounds[1]) {
                case 2:
                case 3:
                case 4:
                case 21:
                    if (this.primaryDestination.hitCount == 0) {
                        return 2;
                    }

                    if (this.primaryDestination.hitCount == 1) {
                        if (GameCanvas.randomTick > 320) {
                            if (GameCanvas.randomTick > 640) {
                                return 1;
                            }

                            return 3;
                        }

                        return 5;
                    }

                    if (this.primaryDestination.hitCount > 1) {
                        if (GameCanvas.randomTick > 512) {
                            return 1;
                        }

                        return 3;
                    }
                    break;
                default:
                    break;
            }
        }

        // Otherwise a companion fight takes the type from currentConfig.attackTypes at
        // targetIndex, and without a companion the current attackType is kept.
        if (this.companion != null) {
            return (byte) GameCanvas.currentConfig.attackTypes[this.targetIndex];
        } else {
            return this.attackType;
        }
    }

    /**
     * In dialog, state 16 draws the full minigame, state 19 draws the banner, and state 20 draws
     * it only during the 500 ms feedback window. Outside dialog, either hidden flag draws the full
     * minigame, once for each flag that is set.
     */
    public final void drawOverlay() {
        if (GameCanvas.inDialog) {
            if (this.health == 16) {
                drawAll();
                return;
            }

            if (this.health == 19) {
                drawBanner();
                return;
            }

            if (this.health == 20 && waitTimer < 500) {
                drawBanner();
                return;
            }
        } else {
            if (GameCanvas.overlayHidden) {
                GameCanvas.drawShadowText("" + elapsedMs / 1000, 0, 13535793);
                drawAll();
            }

            if (GameCanvas.hudHidden) {
                drawAll();
            }
        }

    }

    /**
     * Among the bubbles listed under key 66 that overlap this sprite, picks the one nearest by
     * squared distance. A match moves to state 19 with a fresh idle timer and no feedback showing.
     */
    private boolean seekNearestHunt(int delta) {
        Vector hunts;
        Bubble nearest = null;
        int best = 999999;
        if ((hunts = (Vector) GameCanvas.listeners.get(new Integer(66))) != null) {
            for (int i = 0; i < hunts.size(); ++i) {
                Bubble bubble;
                int distance;
                if ((bubble = (Bubble) hunts.elementAt(i)).hitsSprite(this) && (distance = (this.posX - bubble.posX) * (this.posX - bubble.posX) + (this.posY - bubble.posY) * (this.posY - bubble.posY)) < best) {
                    best = distance;
                    nearest = bubble;
                }
            }
        }

        if (nearest == null) {
            return false;
        } else {
            this.health = 19;
            this.idleTime = 0L;
            waitTimer = 500;
            int fromX = this.pixelX;
            int fromY = this.pixelY;
            int toX = nearest.fixedX;
            int toY = nearest.fixedY;
            // Setting changedDir means the first press after this counts as entering the chosen
            // zone.
            changedDir = true;
            // Sets aimDirection from the fixed-point offset to the bubble. Right-hand offsets with
            // |dy| <= dx give 2, left-hand ones with |dy| <= -dx give 1, and the rest give 3 above
            // and 4 below. For example, dx 640 and dy -320 give 2.
            if (fromX == toX) {
                if (toY <= fromY) {
                    aimDirection = 3;
                } else {
                    aimDirection = 4;
                }
            } else if (toX > fromX) {
                if (toY - fromY <= toX - fromX && toY - fromY >= fromX - toX) {
                    aimDirection = 2;
                } else if (toY < fromY) {
                    aimDirection = 3;
                } else {
                    aimDirection = 4;
                }
            } else if (toY - fromY >= toX - fromX && toY - fromY <= fromX - toX) {
                aimDirection = 1;
            } else if (toY < fromY) {
                aimDirection = 3;
            } else {
                aimDirection = 4;
            }

            return true;
        }
    }

    /**
     * Runs in state 18. With no bubbles left it requests the duel menu. Otherwise it keeps
     * searching each tick until seekNearestHunt finds an overlapping bubble.
     */
    private void lookForHunt(int delta) {
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
        if (GameCanvas.countListeners(66) == 0) {
            GameCanvas.duelMenuPending = true;
        } else {
            this.seekNearestHunt(delta);
        }

    }

    /**
     * Runs in state 19. Waiting past currentConfig.timeLimit returns to state 18, and a scored
     * press moves to state 20. A miss changes nothing here apart from the effects inside
     * pollInput.
     */
    private void timerStep(int delta) {
        this.idleTime += (long) delta;
        if (this.idleTime >= GameCanvas.currentConfig.timeLimit) {
            this.health = 18;
        } else {
            this.animate(this.bounds[8] + this.getDefaultDir(), delta);
            int result;
            if ((result = pollInput()) == 1) {
                this.health = 20;
            }

        }
    }

    /**
     * Runs in state 20. After the bounds[11] animation ends, it chains to the next bubble, or
     * returns to state 18 when none overlaps.
     */
    private void scanStep(int delta) {
        this.animate(this.bounds[11] + this.getDefaultDir(), delta);
        if (this.isLastFrame() && !this.seekNearestHunt(delta)) {
            this.health = 18;
        }

    }

    /**
     * Runs in state 21. It plays the bounds[14] animation once and then returns to state 18.
     */
    private void cooldownStep(int delta) {
        this.animate(this.bounds[14] + this.getDefaultDir(), delta);
        if (this.isLastFrame()) {
            this.health = 18;
        }

    }

    public final void beginHunt() {
        this.health = 18;
    }

    /**
     * Picks a random group from 0 to 3 and a random start point, one of the length / 3 points in
     * that route. The random direction is mapped to +1 or -1.
     */
    public final void beginChallenge(int index) {
        this.health = 14;
        int group = GameCanvas.randomInRange(0, 3);
        this.spellId = GameCanvas.groups[index][group];
        int start = GameCanvas.randomInRange(0, GameCanvas.binImages[this.spellId].length / 3 - 1);
        int direction;
        if ((direction = GameCanvas.randomInRange(0, 1)) == 0) {
            direction = -1;
        }

        // Step -1 makes tickAll first carry the body linearly toward the start point before the
        // spline takes over.
        beginRoute(Timing.routeFor(this.spellId), -1, start, direction);
        this.targetIndex = index;
        this.attackType = this.chooseAttackType();
        this.hitsLanded = 0;
        this.hitsNeeded = 8;
        this.displayedHits = 0;
        this.hitProgress = 0;
    }

    /**
     * Runs in state 14. It holds the idle pose until GameCanvas.freezeTimer reaches 0, then starts
     * collecting in state 16.
     */
    private void guardStep(int delta) {
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
        if (GameCanvas.freezeTimer == 0) {
            this.health = 16;
        }

    }

    public final void castStep(int delta) {
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
    }

    /**
     * Runs in state 16. A scored press adds pendingChoice, which is 1 or 2, to hitsLanded. For
     * example, four presses scoring 2 reach the 8 needed, and the companion is then attacked
     * through state 5.
     */
    private void collectStep(int delta) {
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
        int result = pollInput();
        if (result == 1) {
            GameCanvas.playMusic(3);
            this.hitsLanded += pendingChoice;
            if (pendingChoice == 1) {
                this.companion.applyAi(0);
            } else if (pendingChoice == 2) {
                this.companion.applyAi(1);
            }

            if (this.hitsLanded >= this.hitsNeeded) {
                this.hitsLanded = 0;
                this.target = this.companion;
                this.health = 5;
            }
        } else if (result == -1) {
            --this.hitsLanded;
            if (this.hitsLanded < 0) {
                this.hitsLanded = 0;
            }

            if (this.displayedHits > this.hitsLanded) {
                this.displayedHits = this.hitsLanded;
            }

            this.companion.applyAi(2);
        } else if (aimDirection == 0 && aimDirection != lastAimDirection && comboState == 0) {
            this.companion.applyAi(3);
        }

        // The displayed count catches up one per 300 ms. For example, a jump from 0 to 2 shows 1
        // after 300 ms and 2 after 600 ms.
        if (this.displayedHits < this.hitsLanded) {
            this.hitProgress += delta;
            if (this.hitProgress >= 300) {
                this.displayedHits++;
                this.hitProgress = 0;
            }
        }

        // Each of the three hint pages appears at most once, and at most one per tick because of
        // the else-if chain.
        if (result == 1 && pendingChoice == 1 && GameCanvas.sfxEnabled && !GameCanvas.hintShown) {
            GameCanvas.hintShown = true;
            GameCanvas.pageState = 55;
            GameCanvas.setScreen(22);
        } else if (result == 1 && pendingChoice == 2 && GameCanvas.sfxEnabled && !GameCanvas.secondHintShown) {
            GameCanvas.secondHintShown = true;
            GameCanvas.pageState = 57;
            GameCanvas.setScreen(22);
        } else if (result == -1 && GameCanvas.sfxEnabled && !GameCanvas.thirdHintShown) {
            GameCanvas.thirdHintShown = true;
            GameCanvas.pageState = 59;
            GameCanvas.setScreen(22);
        }

    }

    /**
     * Runs in state 17. After the bounds[14] animation ends it requests the duel menu on every
     * tick, because the state itself does not change.
     */
    private void stunnedStep(int delta) {
        this.animate(this.bounds[14] + this.getDefaultDir(), delta);
        if (this.isLastFrame()) {
            GameCanvas.duelMenuPending = true;
        }

    }

    /**
     * Runs in state 29. The camera is centred on the escort's spawn point. A scored press stops
     * the escort and a miss releases it, while update keeps tickAll running in this state.
     */
    private void returnHome(int delta) {
        this.animate(this.bounds[8] + this.getDefaultDir(), delta);
        GameCanvas.setCameraTarget(this.escort.offsetX - (GameCanvas.camera_w >> 1), this.escort.offsetY - (GameCanvas.camera_h >> 1), false);
        int result = pollInput();
        if (result == 1) {
            this.escort.stop();
        } else if (result == -1) {
            this.escort.release();
        }

    }

    private static boolean isPinned() {
        return false;
    }

    /**
     * Searches both item lists (keys 67 and 68) for placed items with state 1 within 24 pixels on
     * each axis. The nearest wins, and on a tie the earlier item is kept, with list 67 searched
     * first.
     */
    public final boolean findNearestItem() {
        int best = 999999;
        Sprite nearest = null;
        int distance;
        Sprite item = null;
        if (GameCanvas.listeners == null) {
            return false;
        }
        Vector items = (Vector) GameCanvas.listeners.get(new Integer(67));

        for (int i = 0; items != null && i < items.size(); ++i) {
            if ((item = (Sprite) items.elementAt(i)).state == 1 && (distance = Math.max(Math.abs(item.posX - this.posX), Math.abs(item.posY - this.posY))) <= 24 && distance < best) {
                best = distance;
                nearest = item;
            }
        }

        items = (Vector) GameCanvas.listeners.get(new Integer(68));

        for (int i = 0; items != null && i < items.size(); ++i) {
            if ((item = (Sprite) items.elementAt(i)).state == 1 && (distance = Math.max(Math.abs(item.posX - this.posX), Math.abs(item.posY - this.posY))) <= 24 && distance < best) {
                best = distance;
                nearest = item;
            }
        }

        // Taking an item goes through state 28, where dropItem adds it to the matching count and
        // removes it from the world.
        if (nearest != null) {
            this.pickup = nearest;
            this.health = 28;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Succeeds only if the count for the current item type is above 0. State 27 then places one
     * such item through pickupItem.
     */
    private boolean checkItemDrop() {
        switch (this.itemType) {
            case 67:
                if (this.primaryCount > 0) {
                    this.health = 27;
                    return true;
                }

                return false;
            case 68:
                if (this.secondaryCount > 0) {
                    this.health = 27;
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Takes the first type-13 event whose health is 0 and whose rectangle overlaps the collision
     * box. It stores the event as the target and moves to state 22.
     */
    private boolean tryEnterHouse() {
        if (this.health != 23 && this.health != 22) {
            Entity[] events = GameCanvas.objects[2];

            for (int i = 0; i < events.length; ++i) {
                GameEvent event;
                if ((event = (GameEvent) events[i]).type == 13 && event.health == 0 && GameCanvas.rectsOverlap(this.posX + this.bounds[2], this.posY + this.bounds[3], this.posX + this.bounds[4], this.posY + this.bounds[5], event.posX + event.left, event.posY + event.top, event.posX + event.right, event.posY + event.bottom)) {
                    this.target = event;
                    this.health = 22;
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Runs in state 22. It faces the event's target point along the dominant axis: 1 when that
     * point is to the left, 0 to the right, 2 above and 3 otherwise. A tie such as dx = dy = 0 is
     * vertical and gives 3.
     */
    private void faceTarget(int delta) {
        this.flipped = true;
        GameEvent event = (GameEvent) this.target;
        int dx = this.posX - event.targetX;
        int dy = this.posY - event.targetY;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                this.defaultDir = 1;
            } else {
                this.defaultDir = 0;
            }
        } else if (dy > 0) {
            this.defaultDir = 2;
        } else {
            this.defaultDir = 3;
        }

        this.animateStep(this.bounds[10] + this.getDefaultDir(), delta, false);
        // When the turn animation ends, state 23 starts with its timer at 0.
        if (this.isLastFrame()) {
            this.health = 23;
            this.actionTimer = 0;
        }

    }

    /**
     * Runs in state 23. After bounds[7] ms the event is ticked once and control returns to state
     * 0, with the marker flag refreshed for the new surroundings.
     */
    private void interactStep(int delta) {
        this.animateStep(this.bounds[15] + this.getDefaultDir(), delta, false);
        this.actionTimer += delta;
        if (this.actionTimer >= this.bounds[7]) {
            ((GameEvent) this.target).tick(delta);
            this.health = 0;
            this.updateTargetFlag();
        }

    }

    /**
     * Shared exit to state 0. It shows the idle frame at once and clears the walk offsets.
     */
    public final void resetMovement() {
        this.health = 0;
        this.setSequence(this.bounds[8] + this.getDefaultDir());
        this.stepDy = 0;
        this.stepDx = 0;
    }

    /**
     * Runs in state 24. The mover advances from this character's fixed-point position, and state
     * 26 begins once its tryStep reports true.
     */
    private void turnStep(int delta) {
        if (this.mover.tryStep(delta, this.pixelX, this.pixelY)) {
            this.health = 26;
        }

    }

    /**
     * Runs in state 25. It returns to state 0 and puts the camera back on this character.
     */
    private void resetIdle() {
        this.health = 0;
        GameCanvas.focusPlayer(this, true);
    }

    /**
     * Runs in state 26. Unless holdMode is set, key 1 ends the steering. Held keys give a one-axis
     * direction in the same left, right, up, down priority as idleStep, and no key gives 0, 0.
     */
    private void tryRotate(int delta) {
        if (!this.holdMode && GameCanvas.isKeyHeld(1)) {
            GameCanvas.releaseKey(1);
            this.returnToIdle();
        } else {
            int dx = 0;
            int dy = 0;
            if (!GameCanvas.isKeyHeld(4096) && !GameCanvas.isKeyHeld(16)) {
                if (!GameCanvas.isKeyHeld(8192) && !GameCanvas.isKeyHeld(64)) {
                    if (!GameCanvas.isKeyHeld(1024) && !GameCanvas.isKeyHeld(4)) {
                        if (GameCanvas.isKeyHeld(2048) || GameCanvas.isKeyHeld(256)) {
                            dy = 1;
                        }
                    } else {
                        dy = -1;
                    }
                } else {
                    dx = 1;
                }
            } else {
                dx = -1;
            }

            this.mover.move(delta, dx, dy, true);
        }
    }

    /**
     * Runs in state 28. The first tick credits the item by its kind and removes it from its
     * listener list, then clears pickup so later ticks only animate.
     */
    private void dropItem(int delta) {
        if (this.pickup != null) {
            switch (this.pickup.kind) {
                case 67:
                    ++this.primaryCount;
                    break;
                case 68:
                    ++this.secondaryCount;
                    break;
                default:
                    break;
            }

            GameCanvas.removeListener(this.pickup, this.pickup.kind);
            this.pickup = null;
        }

        this.animate(this.bounds[12] + this.getDefaultDir(), delta);
        if (this.isLastFrame()) {
            this.health = 0;
        }

    }

    /**
     * Runs in state 27. When the bounds[13] animation ends, a new item of itemType is registered
     * and sized from boxStats[itemType - 67], so 67 uses entry 0 and 68 entry 1.
     */
    private void pickupItem(int delta) {
        this.animate(this.bounds[13] + this.getDefaultDir(), delta);
        if (this.isLastFrame()) {
            this.pickup = new Sprite(0, 0, (byte) 0, this.itemType);
            GameCanvas.addListener(this.pickup, this.itemType);
            this.pickup.bounds = GameCanvas.boxStats[this.itemType - 67];
            this.pickup.state = 1;
            if (this.pickup != null) {
                // Facing 1 places the item one pixel past the left edge of the collision box
                // (bounds[2]), and any other facing places it past the right edge (bounds[4]).
                if (this.defaultDir == 1) {
                    this.pickup.posX = this.posX + this.bounds[2] + 1;
                } else {
                    this.pickup.posX = this.posX + this.bounds[4] + 1;
                }

                this.pickup.posY = this.posY;
                this.pickup.state = 1;
                switch (this.itemType) {
                    case 67:
                        if (this.primaryCount > 0) {
                            --this.primaryCount;
                        }
                        break;
                    case 68:
                        if (this.secondaryCount > 0) {
                            --this.secondaryCount;
                        }
                }
            }

            // Uses the same kind-2 tile test as updateTargetFlag, but applies it to the placed
            // item's own box.
            if (GameCanvas.findBlockingTile(this.pickup.posX + this.pickup.bounds[2], this.pickup.posY + this.pickup.bounds[3], this.pickup.bounds[4] - this.pickup.bounds[2], this.pickup.bounds[5] - this.pickup.bounds[3], 2) != null) {
                this.pickup.flipped = true;
            } else {
                this.pickup.flipped = false;
            }

            this.health = 0;
        }

    }

    public final void returnToIdle() {
        this.health = 0;
        GameCanvas.focusPlayer(this, true);
    }

    /**
     * Each facing from 0 to 3 has its own offset. Any other facing keeps the previous offset.
     */
    private void computeOffset() {
        switch (this.defaultDir) {
            case 0:
                this.spawnOffsetX = 27;
                this.spawnOffsetY = -18;
                return;
            case 1:
                this.spawnOffsetX = -27;
                this.spawnOffsetY = -18;
                break;
            case 2:
                this.spawnOffsetX = 9;
                this.spawnOffsetY = -23;
                return;
            case 3:
                this.spawnOffsetX = 4;
                this.spawnOffsetY = -12;
        }

    }

    /**
     * The top edge uses bounds[6], while the collision and overlap tests use bounds[3], so the hit
     * box can be taller or shorter than the collision box.
     */
    public final Rect getHitBox() {
        return new Rect(this.bounds[2] + this.posX, this.bounds[6] + this.posY, this.bounds[4] + this.posX, this.bounds[5] + this.posY);
    }

    /**
     * Starts state 31. Both endpoints are kept in fixed point and the facing is set once for the
     * whole move.
     */
    public final void setMoveTarget(int x, int y) {
        this.moveStartX = this.pixelX;
        this.moveStartY = this.pixelY;
        this.moveEndX = x << 6;
        this.moveEndY = y << 6;
        this.health = 31;
        this.defaultDir = directionTo(x - this.posX, y - this.posY);
    }

    /**
     * The direction comes from the fixed start and end points, so it does not drift during the
     * move. Diagonal moves use speed factor 3 and straight moves use 2.
     */
    private void stepToward(int delta) {
        int dx = this.moveEndX - this.moveStartX;
        int dy = this.moveEndY - this.moveStartY;
        if (dx != 0 && dy != 0) {
            this.stepSize = 3;
        } else {
            this.stepSize = 2;
        }

        // (stepSize << 6) * delta >> 6 equals stepSize * delta in 1/64 units. For example, factor
        // 2 over 50 ms gives 100 units, about 1.56 pixels.
        int distance = (this.stepSize << 6) * delta >> 6;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // Scales the longer axis to about 64. The floor of 64 keeps longest >> 6 at least 1, so
        // the divisions below cannot divide by zero. For example, dx 6400 and dy 3200 give dirX 64
        // and dirY 32.
        int longest = Math.max(absX > absY ? absX : absY, 64);
        int dirX = dx / (longest >> 6);
        int dirY = dy / (longest >> 6);
        this.stepX = dirX * distance >> 6;
        this.stepY = dirY * distance >> 6;
        this.stepDx = this.stepX;
        this.stepDy = this.stepY;
        this.pixelX += this.stepX;
        this.pixelY += this.stepY;
        this.posX = this.pixelX >> 6;
        this.posY = this.pixelY >> 6;
        int total = (this.moveEndX - this.moveStartX) * (this.moveEndX - this.moveStartX) + (this.moveEndY - this.moveStartY) * (this.moveEndY - this.moveStartY);
        int travelled = (this.pixelX - this.moveStartX) * (this.pixelX - this.moveStartX) + (this.pixelY - this.moveStartY) * (this.pixelY - this.moveStartY);
        this.animate(this.bounds[9] + this.getDefaultDir(), delta);
        // Arrival compares squared distances from the start, so an overshoot is snapped back to
        // the exact end point before returning to state 0.
        if (travelled >= total) {
            this.pixelX = this.moveEndX;
            this.pixelY = this.moveEndY;
            this.posX = this.pixelX >> 6;
            this.posY = this.pixelY >> 6;
            this.health = 0;
        }

        GameCanvas.focusPlayer(this, true);
    }

    /**
     * Starts a forward route at point 0, carrying the body there in a straight line first.
     */
    public static void startRoute(int id) {
        beginRoute(id, -1, 0, 1);
    }

    /**
     * Resets the whole shared session, and must run before tickAll uses a new route. Each route
     * point in binImages[id] is three ints: x, y and a duration in tens of milliseconds.
     */
    private static void beginRoute(int id, int step, int start, int direction) {
        routeId = id;
        routeStep = step;
        routeStart = start;
        routeDir = direction;
        // -1 forces computeSpline to rebuild its coefficients for the new route.
        lastSegment = -1;
        if (routeStep == -1) {
            bodyX = 104;
            bodyY = GameCanvas.mapHeight >> 1;
        } else {
            bodyX = GameCanvas.binImages[id][routeStep * 3];
            bodyY = GameCanvas.binImages[id][routeStep * 3 + 1];
        }

        bodyPixelX = bodyX << 6;
        bodyPixelY = bodyY << 6;
        stepAccumulator = 0;
        // waitTimer at 500 means no feedback window is open.
        waitTimer = 500;
        changedDir = false;

        for (int i = 0; i < 35; ++i) {
            particleLife[i] = 0;
        }

        frameAccum = 0;
        aimDirection = 0;
        comboState = 0;
        speedPercent = 100;
    }

    /**
     * Top and bottom are checked only when |bodyY| is at least 28, and left and right when |bodyX|
     * is at least 28. A vertical zone that scores takes priority. aimDirection stays 0 unless some
     * side scores.
     */
    private static void updateAim() {
        aimDirection = 0;
        if (bodyY <= -28) {
            // pendingChoice keeps the last score, including -1. If neither axis reaches 28 it is
            // not written at all.
            pendingChoice = scoreDirection(3);
            if (pendingChoice != -1) {
                aimDirection = 3;
                return;
            }
        } else if (bodyY >= 28) {
            pendingChoice = scoreDirection(4);
            if (pendingChoice != -1) {
                aimDirection = 4;
                return;
            }
        }

        if (bodyX <= -28) {
            pendingChoice = scoreDirection(1);
            if (pendingChoice != -1) {
                aimDirection = 1;
                return;
            }
        } else if (bodyX >= 28) {
            pendingChoice = scoreDirection(2);
            if (pendingChoice != -1) {
                aimDirection = 2;
                return;
            }
        }

    }

    // Returns 2 when the body is close to the indicator on the given side, 1 when near, else -1.
    private static int scoreDirection(int side) {
        int targetX = -1;
        int targetY = -1;
        if (side == 3) {
            targetX = 0;
            targetY = -43;
        }

        if (side == 4) {
            targetX = 0;
            targetY = 43;
        }

        if (side == 1) {
            targetX = -43;
            targetY = 0;
        }

        if (side == 2) {
            targetX = 43;
            targetY = 0;
        }

        // Sides other than 1 to 4 keep the target at (-1, -1) and fall through to -1. As an
        // example, with the body at (0, -40) on side 3 the squared distance is 9, which scores 2.
        // At (0, -32) it is 121, which scores 1.
        if (targetX != -1 || targetY != -1) {
            int distance;
            if ((distance = (bodyX - targetX) * (bodyX - targetX) + (bodyY - targetY) * (bodyY - targetY)) <= 36) {
                return 2;
            }

            if (distance <= 225) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Each call drifts every trail point 3 pixels down with random horizontal jitter. It then
     * writes the current body position into the ring slot at trailHead.
     */
    public static void updateTrail() {
        int i;
        for (i = 0; i < trailY.length; ++i) {
            trailX[i] -= GameCanvas.random.nextInt() % 4;
            trailY[i] += 3;
        }

        trailX[trailHead] = bodyX;
        trailY[trailHead] = bodyY;
        ++trailHead;
        trailHead %= trailX.length;
        // Burst debris moves by its velocity once per call, regardless of delta, and is discarded
        // when the feedback window closes.
        if (burstX != null) {
            for (i = 0; i < burstX.length; ++i) {
                burstX[i] += burstVelX[i];
                burstY[i] += burstVelY[i];
            }
        }

        if (waitTimer >= 500) {
            burstVelX = null;
            burstVelY = null;
            burstX = null;
            burstY = null;
        }

    }

    /**
     * Order matters. changedDir compares the aim from the previous tick with the one before it
     * before lastAimDirection is overwritten. The body then moves and updateAim computes the aim
     * for the next tick.
     */
    public static void tickAll(int delta) {
        if (aimDirection != 0) {
            if (aimDirection != lastAimDirection) {
                changedDir = true;
            }
        } else {
            changedDir = false;
            comboState = 0;
        }

        lastAimDirection = aimDirection;
        if (routeStep == -1) {
            moveLinear(delta);
        } else {
            advanceRoute(delta);
        }

        updateTrail();
        updateAim();
        // waitTimer measures time since the last scored press, and stops at 500 ms, which marks
        // the feedback window as closed.
        waitTimer += delta;
        if (waitTimer >= 500) {
            waitTimer = 500;
        }

        // Ambient particles spawn every 50 ms outside the feedback window, and also during it
        // after a hit.
        if (waitTimer >= 500 || isAlternate) {
            frameAccum += delta;
            if (frameAccum >= 50) {
                frameAccum = 0;
                spawnParticle();
            }
        }

        // wobble alternates between 0 and 64, so ambient particles sink one pixel every second
        // tick.
        wobble = 64 - wobble;

        int i;
        for (i = 0; i < 10; ++i) {
            if (particleLife[i] > 0) {
                particleLife[i] -= delta;
                particleY[i] += wobble;
            }
        }

        // Slots 10 to 34 are burst particles and move by velocity * delta >> 6. For example, a
        // velocity of 960 over 64 ms moves 15 pixels.
        for (i = 10; i < 35; ++i) {
            if (particleLife[i] > 0) {
                particleLife[i] -= delta;
                int moveX = particleVelX[i] * delta >> 6;
                particleX[i] += moveX;
                int moveY = particleVelY[i] * delta >> 6;
                particleY[i] += moveY;
            }
        }

    }

    /**
     * The while loop can skip several segments when delta is large, and the modulo wraps the index
     * in either direction. For example, a stored duration of 50 gives 500 ms, and an accumulator
     * of 520 moves one step on with 20 ms left.
     */
    private static void advanceRoute(int delta) {
        int points = GameCanvas.binImages[routeId].length / 3;
        int duration = GameCanvas.binImages[routeId][routeStep * 3 + 2] * 10;
        // When travelling backward, the segment runs from routeStep toward the previous point, so
        // it uses that previous point's duration.
        if (routeDir == -1) {
            duration = GameCanvas.binImages[routeId][(points + routeStep - 1) % points * 3 + 2] * 10;
        }

        int scaled = duration * speedPercent / 100;
        stepAccumulator += delta;

        while (stepAccumulator >= scaled) {
            stepAccumulator -= scaled;
            routeStep += routeDir;
            routeStep = (points + routeStep) % points;
        }

        computeSpline(routeStep, stepAccumulator, scaled);
        bodyX = bodyPixelX >> 6;
        bodyY = bodyPixelY >> 6;
    }

    private static Point routePoint(int index) {
        Point point = new Point(GameCanvas.binImages[routeId][index * 3], GameCanvas.binImages[routeId][index * 3 + 1]);
        return point;
    }

    /**
     * Fixed-point multiply by factor / 64.
     */
    private static int scale(int value, int factor) {
        return value * factor >> 6;
    }

    private static int doubleIt(int value) {
        return value << 1;
    }

    private static int tripleIt(int value) {
        return (value << 1) + value;
    }

    private static int quadIt(int value) {
        return value << 2;
    }

    private static int quintupleIt(int value) {
        return (value << 2) + value;
    }

    // Cubic spline through four neighbouring route points, evaluated in fixed point.
    private static void computeSpline(int segment, int elapsed, int duration) {
        // The coefficients are rebuilt only when the segment changes. Within a segment, only t
        // changes.
        if (lastSegment != segment) {
            lastSegment = segment;
            int points = GameCanvas.binImages[routeId].length / 3;
            Point p0;
            Point p1;
            Point p2;
            Point p3;
            // Going backward, the four points are mirrored so that p1 is still the current point
            // and p2 is the next one in the direction of travel.
            if (routeDir == 1) {
                p0 = routePoint((points + segment - 1) % points);
                p1 = routePoint((points + segment) % points);
                p2 = routePoint((points + segment + 1) % points);
                p3 = routePoint((points + segment + 2) % points);
            } else {
                p0 = routePoint((points + segment + 1) % points);
                p1 = routePoint((points + segment) % points);
                p2 = routePoint((points + segment - 1) % points);
                p3 = routePoint((points + segment - 2) % points);
            }

            // These are the Catmull-Rom cubic terms. Shifting by 5 multiplies by 32, which is 64 /
            // 2, so the curve's halving and the conversion to 1/64-pixel units happen together.
            coefXa = -p0.x + tripleIt(p1.x) - tripleIt(p2.x) + p3.x << 5;
            coefXb = doubleIt(p0.x) - quintupleIt(p1.x) + quadIt(p2.x) - p3.x << 5;
            coefXc = -p0.x + p2.x << 5;
            coefXd = doubleIt(p1.x) << 5;
            coefYa = -p0.y + tripleIt(p1.y) - tripleIt(p2.y) + p3.y << 5;
            coefYb = doubleIt(p0.y) - quintupleIt(p1.y) + quadIt(p2.y) - p3.y << 5;
            coefYc = -p0.y + p2.y << 5;
            coefYd = doubleIt(p1.y) << 5;
        }

        // t runs from 0 to 63 across a segment. At t = 0 the result is coefXd, which is p1 times
        // 64, so each segment starts exactly on its point.
        int t = (elapsed << 6) / duration;
        bodyPixelX = scale(scale(scale(coefXa, t) + coefXb, t) + coefXc, t) + coefXd;
        bodyPixelY = scale(scale(scale(coefYa, t) + coefYb, t) + coefYc, t) + coefYd;
    }

    /**
     * Steps along the direction from the origin to the start point at 3 units per millisecond,
     * which is 192 * delta >> 6.
     */
    private static void moveLinear(int delta) {
        int goalX = routePoint(routeStart).x << 6;
        int goalY = routePoint(routeStart).y << 6;
        int distance = 192 * delta >> 6;
        int dx = goalX - 0;
        int dy = goalY - 0;
        if (dx == 0 && dy == 0) {
            bodyPixelX = 0;
            bodyPixelY = 0;
            routeStep = routeStart;
            stepAccumulator = 0;
        } else {
            int step = distance;
            if (Math.abs(dx) > Math.abs(dy)) {
                bodyPixelX += dx >= 0 ? step : -step;
                bodyPixelY += step * dy / Math.abs(dx);
            } else {
                bodyPixelX += step * dx / Math.abs(dy);
                bodyPixelY += dy >= 0 ? step : -step;
            }

            // Once the body is farther from the origin than the goal, it snaps to the goal and
            // routeStep takes the start index, which switches tickAll to advanceRoute.
            if ((bodyPixelX - 0) * (bodyPixelX - 0) + (bodyPixelY - 0) * (bodyPixelY - 0) > (goalX - 0) * (goalX - 0) + (goalY - 0) * (goalY - 0)) {
                bodyPixelX = goalX;
                bodyPixelY = goalY;
                routeStep = routeStart;
                stepAccumulator = 0;
            }
        }

        bodyX = bodyPixelX >> 6;
        bodyY = bodyPixelY >> 6;
    }

    /**
     * Shows one indicator frame at the banner position: kind 2 after a hit and kind 3 otherwise.
     */
    private static void drawBanner() {
        GameCanvas.graphics.translate(104, 131);
        drawIndicator(GameCanvas.graphics, 0, 0, isAlternate ? 2 : 3);
        GameCanvas.graphics.translate(-104, -131);
    }

    /**
     * Indicator kinds 0 to 3 map to consecutive frames beginning at 23.
     */
    private static void drawIndicator(Graphics gfx, int x, int y, int kind) {
        GameCanvas.spritesSprite.drawFrame(23 + kind, gfx, x, y);
    }

    /**
     * Draws around a centre at y 131, or at 104 when either hidden flag is set. The four
     * indicators sit at ±43, matching the targets in scoreDirection.
     */
    public static void drawAll() {
        int centerY = 131;
        if (GameCanvas.hudHidden || GameCanvas.overlayHidden) {
            centerY = 104;
        }

        GameCanvas.graphics.translate(104, centerY);
        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;
        // During the feedback window, a miss shows all four indicators as kind 3. A hit lights
        // only the pressed side, with kind 1 or 2 from the score, and leaves the others at 0.
        if (waitTimer < 500) {
            if (!isAlternate) {
                left = 3;
                bottom = 3;
                right = 3;
                top = 3;
            } else {
                int kind = 0;
                if (pendingKind == 1) {
                    kind = 1;
                } else if (pendingKind == 2) {
                    kind = 2;
                }

                if (displayKind == 3) {
                    top = kind;
                }

                if (displayKind == 2) {
                    right = kind;
                }

                if (displayKind == 4) {
                    bottom = kind;
                }

                if (displayKind == 1) {
                    left = kind;
                }
            }
        }

        // On screen 22 with page 51, 52 or 53, every indicator is reset and the shared body
        // position is moved to the centre. This is a real write, not only a drawing change.
        if (GameCanvas.screenState == 22 && (GameCanvas.pageState == 51 || GameCanvas.pageState == 52 || GameCanvas.pageState == 53)) {
            left = 0;
            bottom = 0;
            right = 0;
            top = 0;
            bodyY = 0;
            bodyX = 0;
        }

        drawIndicator(GameCanvas.graphics, -43, 0, left);
        drawIndicator(GameCanvas.graphics, 0, -43, top);
        drawIndicator(GameCanvas.graphics, 43, 0, right);
        drawIndicator(GameCanvas.graphics, 0, 43, bottom);
        drawBody();
        GameCanvas.graphics.translate(-104, -centerY);
    }

    public static void drawBody() {
        GameCanvas.graphics.setColor(14206321);
        GameCanvas.graphics.drawLine(bodyX, bodyY - 2, bodyX - 27, bodyY + 25);
        GameCanvas.graphics.setColor(9401136);
        GameCanvas.graphics.drawLine(bodyX, bodyY - 1, bodyX - 27, bodyY + 26);
        GameCanvas.graphics.setColor(6638878);
        GameCanvas.graphics.drawLine(bodyX - 10, bodyY + 10, bodyX - 27 + 2, bodyY + 27 - 2);
        GameCanvas.spritesSprite.drawAt(0, -1, GameCanvas.graphics, bodyX, bodyY);
    }

    /**
     * Opens the 500 ms feedback window for the pressed side and consumes changedDir, so a second
     * press in the same zone cannot score again.
     */
    private static void setMode(int kind, boolean alternate) {
        displayKind = kind;
        waitTimer = 0;
        isAlternate = alternate;
        changedDir = false;
    }

    /**
     * Reacts only to key mask 16416, and clears every held key when it is seen. It returns 0 when
     * that key is not held, 1 for a scored press and -1 for a miss.
     */
    public static int pollInput() {
        int pressed = -1;
        if (GameCanvas.isKeyHeld(16416)) {
            pressed = aimDirection;
            GameCanvas.clearKeys();
        }

        if (pressed == -1) {
            return 0;
        } else {
            // pressed has just been copied from aimDirection, so a hit needs only changedDir set
            // and a non-zero aim: the first press after the body enters a scoring zone.
            if (pressed == aimDirection && changedDir && aimDirection != 0) {
                setMode(pressed, true);
                burstX = new int[10];
                burstY = new int[10];
                burstVelX = new int[10];
                burstVelY = new int[10];

                for (int i = 0; i < burstVelX.length; ++i) {
                    burstX[i] = bodyX;
                    burstY[i] = bodyY;
                    burstVelX[i] = GameCanvas.random.nextInt() % 30;
                    burstVelY[i] = GameCanvas.random.nextInt() % 30;
                }

                // Stores the score for drawAll. In dialog, a score of 1 emits 8 particles and a
                // score of 2 emits 25.
                pendingKind = pendingChoice;
                if (GameCanvas.inDialog) {
                    if (pendingChoice == 1) {
                        burst(8);
                    } else {
                        burst(25);
                    }
                }

                comboState = 1;
                return 1;
            } else {
                // A miss still marks the zone as failed when the press came inside it. The setMode
                // call closes the zone for later presses, and the device vibrates.
                if (changedDir) {
                    comboState = -1;
                }

                setMode(pressed, false);
                GameCanvas.vibrate();
                return -1;
            }
        }
    }

    /**
     * Uses the first free slot from 0 to 9 and does nothing when all are busy. Each particle lives
     * 350 to 1050 ms and starts within 5 pixels of a point 6 left of and 13 above the body.
     */
    private static void spawnParticle() {
        int slot;
        for (slot = 0; slot < 10 && particleLife[slot] > 0; ++slot) {
        }

        if (slot != 10) {
            int offset = 350 - GameCanvas.randomInRange(0, 700);
            particleLife[slot] = 700 + offset;
            offset = 5 - GameCanvas.randomInRange(0, 10);
            particleX[slot] = bodyX - 6 + offset << 6;
            offset = 5 - GameCanvas.randomInRange(0, 10);
            particleY[slot] = bodyY - 13 + offset << 6;
            particleVelX[slot] = 0;
            particleVelY[slot] = 0;
        }
    }

    /**
     * Same as spawnParticle, but uses the slots from 10 to 34 and gives the particle a velocity.
     */
    private static void emitParticle(int velX, int velY) {
        int slot;
        for (slot = 10; slot < 35 && particleLife[slot] > 0; ++slot) {
        }

        if (slot != 35) {
            int offset = 350 - GameCanvas.randomInRange(0, 700);
            particleLife[slot] = 700 + offset;
            offset = 5 - GameCanvas.randomInRange(0, 10);
            particleX[slot] = bodyX - 6 + offset << 6;
            offset = 5 - GameCanvas.randomInRange(0, 10);
            particleY[slot] = bodyY - 13 + offset << 6;
            particleVelX[slot] = velX;
            particleVelY[slot] = velY;
        }
    }

    /**
     * Velocities range from -15 to 15 pixels per 64 ms on each axis, stored in 1/64 units.
     */
    private static void burst(int count) {
        for (int i = 0; i < count; ++i) {
            int velX = 15 - GameCanvas.randomInRange(0, 30) << 6;
            int velY = 15 - GameCanvas.randomInRange(0, 30) << 6;
            emitParticle(velX, velY);
        }

    }

    /**
     * -1 after reset. beginChallenge fills it from GameCanvas.groups, and it then selects the
     * route data.
     */
    public int spellId;
    public static int comboState;
    /**
     * Body position in 1/64 units, relative to the indicator centre. bodyX and bodyY below hold
     * the same position in whole pixels.
     */
    public static int bodyPixelX;
    public static int bodyPixelY;
    public static int bodyX;
    public static int bodyY;
    public static int routeId;
    public static int routeStep;
    /**
     * 0 when no zone scores. Otherwise 1 left, 2 right, 3 top and 4 bottom, matching the targets
     * in scoreDirection.
     */
    public static int aimDirection;
    public static int lastAimDirection;
    public static boolean changedDir;
    /**
     * Milliseconds spent in the current route segment.
     */
    public static int stepAccumulator;
    public static int displayKind;
    /**
     * Milliseconds since setMode, stopped at 500.
     */
    public static int waitTimer;
    public static boolean isAlternate;
    /**
     * pendingKind is the score of the last hit and pendingChoice is the last value from
     * scoreDirection.
     */
    public static int pendingKind;
    public static int pendingChoice;
    public static int routeDir;
    public static int routeStart;
    /**
     * Percentage applied to segment durations. For example, 50 would halve every segment's time.
     */
    public static int speedPercent;
    public static int lastSegment;
    public static int frameAccum;
    public static int wobble;
    /**
     * Slots 0 to 9 are ambient particles and slots 10 to 34 are burst particles. Positions are in
     * 1/64 units and particleLife is the remaining time in ms.
     */
    public static int[] particleX = new int[35];
    public static int[] particleY = new int[35];
    public static int[] particleVelX = new int[35];
    public static int[] particleVelY = new int[35];
    public static int[] particleLife = new int[35];
    /**
     * Cached spline terms for lastSegment, in 1/64 units with the curve's halving already applied.
     */
    public static int coefXa;
    public static int coefXb;
    public static int coefXc;
    public static int coefXd;
    public static int coefYa;
    public static int coefYb;
    public static int coefYc;
    public static int coefYd;
    /**
     * Ring buffer of the last 8 body positions. trailHead is the next slot to be overwritten.
     */
    public static int[] trailX = new int[8];
    public static int[] trailY = new int[8];
    /**
     * Debris from the latest hit. These arrays are null outside the feedback window.
     */
    public static int[] burstX;
    public static int[] burstY;
    public static int[] burstVelX;
    public static int[] burstVelY;
    public static int trailHead = 0;
}
