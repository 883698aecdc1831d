/*
 * Flies a shot from a launch point toward a sprite, its owner, and settles what happens when it
 * gets there. launch sets a position scaled by 64 and a direction whose longer axis is 64. update,
 * called once per step, moves the shot at a per-kind speed from shortTables and tests the owner's
 * hit box along the step. It drops the shot when it strays far from the camera or meets a blocking
 * tile. onHit spawns a coloured Burst and sends the owner an event chosen by the owner's kind.
 * During a dialog, two shots that come close cancel each other and open a battle screen.
 */
import java.util.Vector;

public final class Projectile extends Sprite implements Tables {
    public Sprite owner;
    public int projectileKind;
    /**
     * Direction in 6-bit fixed point; after launch, the larger of the absolute values of dx and dy
     * is 64.
     */
    public int dx;
    public int dy;
    /**
     * Position scaled by 64; posX and posY are this value shifted right by 6.
     */
    public int pixelX;
    public int pixelY;
    /**
     * Changes by 2 on each update and swings between -6 and 6, turning once it passes 4 or -4.
     */
    public int wobbleStep;
    public int wobbleDir;
    public boolean justLaunched;

    public Projectile() {
        super(0, 0, 0, 64);
    }

    public final void launch(int tileX, int tileY, Sprite owner, int kind, int targetX, int targetY) {
        this.posX = tileX;
        this.posY = tileY;
        this.pixelX = tileX << 6;
        this.pixelY = tileY << 6;
        this.owner = owner;
        this.projectileKind = kind;
        // A target counts only when both of its coordinates are non-negative; otherwise the shot
        // aims at the owner.
        if (targetX >= 0 && targetY >= 0) {
            this.dx = targetX - tileX;
            this.dy = targetY - tileY;
        } else if (GameCanvas.inDialog) {
            this.dx = owner.posX - tileX;
            this.dy = owner.posY - tileY;
        } else {
            Rect hitBox = owner.getHitBox();
            // Kind 3 aims straight up or down at the hit box's middle height; kind 9 aims at the
            // owner's position plus its spawn offset, which needs the owner to be a Creature.
            if (kind == 3) {
                this.dx = 0;
                this.dy = (hitBox.top + hitBox.bottom >> 1) - tileY;
            } else if (kind == 9) {
                this.dx = owner.posX + ((Creature) owner).spawnOffsetX - tileX;
                this.dy = owner.posY + ((Creature) owner).spawnOffsetY - tileY;
            } else {
                int centerX = hitBox.left + hitBox.right >> 1;
                this.dx = centerX - tileX;
                int centerY = hitBox.top + hitBox.bottom >> 1;
                this.dy = centerY - tileY;
            }
        }
        // A zero vector would divide by zero below, so dx and dy stay 0 and justLaunched keeps its
        // previous value.
        if (this.dx == 0 && this.dy == 0) {
            return;
        }
        int absX = Math.abs(this.dx);
        int absY = Math.abs(this.dy);
        int maxAbs = absX > absY ? absX : absY;
        // Example: dx 30 and dy -10 give maxAbs 30, so dx becomes 64 and dy becomes -640/30, which
        // truncates to -21.
        this.dx = (this.dx << 6) / maxAbs;
        this.dy = (this.dy << 6) / maxAbs;
        this.wobbleStep = 0;
        this.wobbleDir = 2;
        this.justLaunched = true;
    }

    public final void update(int step) {
        // The first update after launch only clears the flag, so the shot is shown at its start
        // point once before it moves.
        if (this.justLaunched) {
            this.justLaunched = false;
            return;
        }
        int speedScale = 8;
        if (GameCanvas.level >= 5) {
            speedScale = 3;
        }
        // Speed is the kind's table value, cut to 3/8 from level 5 on, times step. For example,
        // value 16 at level 5 with step 2 gives 16*3/8*2 = 12, so a dx of 64 moves 12 units in x.
        int moveSpeed = shortTables[this.projectileKind][2] * speedScale / 8 * step;
        int moveX = this.dx * moveSpeed >> 6;
        int moveY = this.dy * moveSpeed >> 6;
        this.wobbleStep += this.wobbleDir;
        if (this.wobbleDir == 2) {
            if (this.wobbleStep > 4) {
                this.wobbleDir = -2;
            }
        } else if (this.wobbleStep < -4) {
            this.wobbleDir = 2;
        }
        if (GameCanvas.inDialog) {
            // In a dialog, shots are listed under listener key 64. Two shots within twice this
            // step's x move and five times its y move are both removed, and the battle screen
            // opens at the midpoint of their positions; the return right after removal stops the
            // loop from reading the changed list.
            Vector projectiles = (Vector) GameCanvas.listeners.get(new Integer(64));
            for (int idx = 0; idx < projectiles.size(); idx++) {
                Projectile other;
                if ((other = (Projectile) projectiles.elementAt(idx)) != this 
                        && Math.abs(other.pixelX - this.pixelX) <= Math.abs(2 * moveX) 
                        && Math.abs(other.pixelY - this.pixelY) <= Math.abs(5 * moveY)) {
                    GameCanvas.removeListener(this, 64);
                    GameCanvas.removeListener(other, 64);
                    GameCanvas.openBattleScreen((other.posX + this.posX) / 2, (this.posY + other.posY) / 2);
                    return;
                }
            }
        }
        // The owner's hit box is scaled to fixed point and also stored in GameCanvas.minX to maxY.
        // It is then tested against the rectangle from the current position to the next one, not
        // just the end point.
        if (this.owner.state > 0) {
            Rect hitBox;
            GameCanvas.minX = (hitBox = this.owner.getHitBox()).left << 6;
            GameCanvas.minY = hitBox.top << 6;
            GameCanvas.maxX = hitBox.right << 6;
            GameCanvas.maxY = hitBox.bottom << 6;
            if (GameCanvas.rectsOverlap(hitBox.left << 6, hitBox.top << 6, hitBox.right << 6, hitBox.bottom << 6, 
                    this.pixelX, this.pixelY, this.pixelX + moveX, this.pixelY + moveY)) {
                this.onHit();
                GameCanvas.removeListener(this, this.kind);
                return;
            }
        }
        this.pixelX += moveX;
        this.pixelY += moveY;
        this.posX = this.pixelX >> 6;
        this.posY = this.pixelY >> 6;
        // Outside dialogs only, the shot is removed when it is more than 400 units from cameraX or
        // cameraY on either axis, or when it sits on a blocking tile on maps whose mapType is
        // below 6.
        if (!GameCanvas.inDialog) {
            if (this.posX < GameCanvas.cameraX - 400 || this.posY < GameCanvas.cameraY - 400 
                    || this.posX > GameCanvas.cameraX + 400 || this.posY > GameCanvas.cameraY + 400) {
                GameCanvas.removeListener(this, this.kind);
                return;
            }
            if (GameCanvas.findBlockingTile(this.posX, this.posY, 0, 0, 1) != null && GameCanvas.mapType < 6) {
                GameCanvas.removeListener(this, this.kind);
                return;
            }
        }
    }

    public final void paint() {
        // Draws only when screenState is 2. Kind 0 uses frame 5 of spritesSprite, kinds 1 to 8 use
        // Bubble frames, and any other kind draws nothing; every position is relative to the
        // scroll origin, moved up and left by 2.
        if (GameCanvas.screenState != 2) {
            return;
        }
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        switch (this.projectileKind) {
            case 0:
                GameCanvas.spritesSprite.drawFrame(5, -1, GameCanvas.graphics, 
                        this.posX - GameCanvas.scrollOriginX - 2, 
                        this.posY - GameCanvas.scrollOriginY - 2);
                return;
            case 1:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 0);
                return;
            case 2:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 5);
                return;
            case 3:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 4);
                return;
            case 4:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 2);
                return;
            case 5:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 2);
                return;
            case 6:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 0);
                return;
            case 7:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 4);
                return;
            case 8:
                drawFrame(this.posX - GameCanvas.scrollOriginX - 2, this.posY - GameCanvas.scrollOriginY - 2, 0);
            default:
                return;
        }
    }

    private static void drawFrame(int x, int y, int frameId) {
        Bubble.drawBubble(GameCanvas.graphics, x, y, frameId);
    }

    // Packs 5-bit colour components into the upper bits of an RGB int.
    public static int packColor(int red, int green, int blue) {
        // Example: packColor(31, 31, 31) gives 0xF80000 | 0xF800 | 0xF8 = 0xF8F8F8.
        return red << 19 | green << 11 | blue << 3;
    }

    private void onHit() {
        // Kinds 9 and 10 produce neither a burst nor an owner event.
        if (this.projectileKind == 9 || this.projectileKind == 10) {
            return;
        }
        Burst burst;
        // The burst is registered under listener key 65 before its setup. Only owners whose bounds
        // array is not GameCanvas.shortStats get particles, and Seeker uses that array as its
        // bounds.
        GameCanvas.addListener(burst = new Burst(), 65);
        Creature player = GameCanvas.player;
        Rect hitBox = this.owner.getHitBox();
        if (this.owner.bounds != GameCanvas.shortStats) {
            switch (this.projectileKind) {
                case 0:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(100, 500, 0, 400, 36, packColor(31, 31, 31), packColor(31, 31, 4), packColor(25, 11, 0));
                    break;
                case 1:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(0, 800, 400, 768, 36, packColor(31, 31, 31), packColor(31, 25, 31), packColor(31, 19, 31));
                    break;
                case 2:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(100, 500, 0, 400, 36, packColor(31, 31, 31), packColor(31, 25, 25), packColor(31, 19, 0));
                    break;
                case 3:
                    // Kind 3 bursts at the shot's x on the top edge of the hit box, which matches
                    // its vertical aim.
                    burst.setup(this.posX, hitBox.top, 1);
                    burst.spawnArc(100, 800, 400, 400, 18, packColor(31, 31, 31), packColor(31, 25, 25), packColor(31, 19, 0));
                    break;
                case 4:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(100, 500, 0, 400, 36, packColor(31, 31, 31), packColor(25, 25, 31), packColor(0, 19, 31));
                    break;
                case 5:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(0, 800, 400, 768, 36, packColor(31, 31, 31), packColor(25, 25, 31), packColor(0, 19, 31));
                    break;
                case 6:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(0, 800, 400, 768, 36, packColor(31, 31, 31), packColor(15, 31, 4), packColor(11, 25, 0));
                    break;
                case 7:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnCircle(100, 500, 0, 400, 36, packColor(31, 31, 31), packColor(31, 25, 31), packColor(31, 19, 31));
                    break;
                case 8:
                    burst.setup(hitBox.left + hitBox.right >> 1, hitBox.top + hitBox.bottom >> 1, 1);
                    burst.spawnSpray(0, 700, 0, 200, 36, packColor(31, 31, 31), packColor(15, 31, 4), packColor(11, 25, 0));
            }
        }
        // Owner kind 0 gets the table value, or 40 in a dialog, and kind 3 gets
        // GameCanvas.messageValue. Kind 5 turns to face the player and is marked dead when
        // Monster.canDespawn allows; otherwise it falls through to the table value that every
        // other kind gets.
        switch (this.owner.kind) {
            case 0:
                if (!GameCanvas.inDialog) {
                    this.owner.onEvent(shortTables[this.projectileKind][1]);
                    return;
                }
                this.owner.onEvent(40);
                return;
            case 3:
                this.owner.onEvent(GameCanvas.messageValue);
                return;
            case 5:
                int dxToPlayer = player.posX - this.owner.posX;
                int dyToPlayer = player.posY - this.owner.posY;
                this.owner.defaultDir = this.owner.directionTo(dxToPlayer, dyToPlayer);
                if (Monster.canDespawn()) {
                    ((Monster) this.owner).markDead();
                    return;
                }
            default:
                this.owner.onEvent(shortTables[this.projectileKind][1]);
        }
    }
}
