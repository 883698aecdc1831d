/**
 * Moves a small sprite in 6-bit fixed point, either straight from a recorded origin toward a
 * target with tryStep or by free steps through move, which can also run tile collision. spawnAt
 * places it, and given (0, 0) it uses a point left of and below the camera. Each move updates the
 * whole-unit posX and posY, the heading and the walk animation chosen from that heading, and draw
 * picks the owlSprite frame from the heading. When a hit lands, onEvent either passes 255 to a
 * player in holdMode, or sets the player's health to 25, saves the current spot as origin, sets
 * posX and posY to zero and counts the event in stats[9].
 */
public final class Seeker extends Sprite implements Tables {
    public int worldX; // fixed-point, 6 fractional bits
    public int worldY;

    /**
     * Start of the current leg in fixed point. tryStep measures direction and progress from here,
     * so its targets use the same fixed-point units.
     */
    public int originX;
    public int originY;

    public int heading;

    public Seeker() {
        super(0, 0, 0, 0);
        // bounds is the shared GameCanvas.shortStats array, so the -4 to 4 box written here
        // changes that array for everything that reads it.
        bounds = GameCanvas.shortStats;
        bounds[2] = -4;
        bounds[3] = -4;
        bounds[4] = 4;
        bounds[5] = 4;
    }

    public final void spawnAt(int tileX, int tileY) {
        this.state = 1;
        if (tileX == 0 && tileY == 0) {
            tileX = GameCanvas.cameraX - 70;
            tileY = GameCanvas.cameraY + GameCanvas.camera_h + 70;
        }
        this.originX = this.worldX = tileX << 6;
        this.originY = this.worldY = tileY << 6;
        this.posX = this.worldX >> 6;
        this.posY = this.worldY >> 6;
    }

    public final void reset() {
        this.state = 1;
    }

    public final boolean tryStep(int speed, int targetX, int targetY) {
        int dxT = targetX - this.originX;
        int dyT = targetY - this.originY;
        int absX = Math.abs(dxT);
        int absY = Math.abs(dyT);
        // The larger axis, at least 64, is divided by 64 so that the longer step part comes out
        // near 64. For example, dxT 640 and dyT -320 give a divisor of 10 and a step of (64, -32).
        int maxAbs = Math.max(absX > absY ? absX : absY, 64);
        int stepX = dxT / (maxAbs >> 6);
        int stepY = dyT / (maxAbs >> 6);
        this.move(speed, stepX, stepY, false);
        this.heading = directionTo(stepX, stepY);
        int targetDist = (targetX - this.originX) * (targetX - this.originX) + (targetY - this.originY) * (targetY - this.originY);
        int curDist;
        // Squared distances from the origin detect arrival once the sprite is at least as far out
        // as the target; it then snaps onto the target exactly.
        if ((curDist = (this.worldX - this.originX) * (this.worldX - this.originX) + (this.worldY - this.originY) * (this.worldY - this.originY)) >= targetDist) {
            this.worldX = targetX;
            this.worldY = targetY;
            this.posX = this.worldX >> 6;
            this.posY = this.worldY >> 6;
            return true;
        }
        return false;
    }

    public final int directionTo(int dx, int dy) {
        // The vertical axis wins only when it is strictly larger: 3 for positive dy, 2 for
        // negative. Otherwise positive dx gives 0 and negative gives 1, and a zero vector gives 3.
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                return 3;
            }
            if (dy < 0) {
                return 2;
            }
        }
        if (dx > 0) {
            return 0;
        }
        if (dx < 0) {
            return 1;
        }
        return 3;
    }

    public final void move(int speed, int stepDirX, int stepDirY, boolean collide) {
        int offsetX = 0;
        int offsetY = 0;
        // 384*speed>>6 equals 6*speed, so speed 2 with a step of 64 moves 12 fixed-point units.
        int scaled = 384 * speed >> 6;
        int moveX;
        int moveY;
        if (collide) {
            Point hit;
            moveX = (hit = GameCanvas.moveWithCollision(this.worldX >> 6, this.worldY >> 6, this.bounds[2], this.bounds[3] + 0, this.bounds[4], this.bounds[5] + 0, stepDirX * scaled >> 6, stepDirY * scaled >> 6)).x << 6;
            moveY = hit.y << 6;
            // A blocking tile at the destination cancels the whole move, which leaves position,
            // heading and animation unchanged.
            if (GameCanvas.findBlockingTile(this.worldX + moveX >> 6, this.worldY + moveY >> 6, this.bounds[4] - this.bounds[2], this.bounds[5] - this.bounds[3], 1) != null) {
                return;
            }
        } else {
            moveX = stepDirX * scaled >> 6;
            moveY = stepDirY * scaled >> 6;
        }
        this.worldX += moveX;
        this.worldY += moveY;
        this.posX = this.worldX >> 6;
        this.posY = this.worldY >> 6;
        if (stepDirX != 0 || stepDirY != 0) {
            this.heading = directionTo(stepDirX, stepDirY);
        }
        this.animate(speed);
        if (collide) {
            // After a colliding move, flipped records whether the box overlaps a type-2 tile.
            if (GameCanvas.findBlockingTile(this.posX + this.bounds[2], this.posY + this.bounds[3], this.bounds[4] - this.bounds[2], this.bounds[5] - this.bounds[3], 2) != null) {
                this.flipped = true;
                return;
            }
            this.flipped = false;
        }
    }

    private void animate(int speed) {
        switch (this.heading) {
            case 0: {
                this.animate(2, speed);
                return;
            }
            case 1: {
                this.animate(5, speed);
                return;
            }
            case 2: {
                this.animate(3, speed);
                return;
            }
            case 3: {
                this.animate(4, speed);
                break;
            }
        }
    }

    public final void draw() {
        GameCanvas.owlSprite.drawFrame(0 + this.heading, -1, GameCanvas.graphics, this.posX - GameCanvas.scrollOriginX, this.posY - GameCanvas.scrollOriginY);
    }

    public final void onEvent(int amount) {
        GameCanvas.vibrate();
        if (GameCanvas.player.holdMode) {
            GameCanvas.player.onEvent(255);
            return;
        }
        GameCanvas.fadeTarget = 208;
        this.originX = this.posX << 6;
        this.originY = this.posY << 6;
        GameCanvas.player.health = 25;
        this.posX = 0;
        this.posY = 0;
        GameCanvas.stats[9]++;
    }
}
