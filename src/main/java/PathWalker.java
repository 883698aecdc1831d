/**
 * Moves a sprite back and forth along a Path2 in fixed point with 6 fractional bits. reset takes
 * the path from the first timers entry of group 4 and places the walker on its first point. Each
 * update follows the path, one pixel per elapsed unit along the segment's longer axis, then
 * animates.
 */
public final class PathWalker extends Sprite {

    public Path2 path;
    public int pathIndex;
    public int prevIndex;
    public int dx;
    public int dy;
    public int fx;
    public int fy;
    public int vx;
    public int vy;
    public int maxDist;
    public int step = 1;

    public PathWalker(short x, short y, byte defaultDir) {
        super(x, y, defaultDir, 5);
        pathIndex = -1;
    }

    public final void update(int elapsed) {
        if (path != null) {
            followPath(elapsed);
        }
        animate(5 + kind, elapsed);
    }

    public final void paint() {
        frames[0].draw(
                animId,
                frame,
                GameCanvas.graphics,
                posX - GameCanvas.scrollOriginX,
                posY - GameCanvas.scrollOriginY);
    }

    private boolean followPath(int elapsed) {
        if (path == null) return false;

        boolean result = false;
        // On the first call both indices are 0 and the walker already stands on point 0, so dx and
        // dy are 0, advance reports arrival at once and nextSegment moves on to point 1.
        if (pathIndex == -1) {
            pathIndex = 0;
            prevIndex = 0;
            result = true;
        }

        Point target = path.points[pathIndex];
        Point from = path.points[prevIndex];

        if (result) {
            dx = target.x - posX;
            dy = target.y - posY;
            result = false;
            computeVelocity(from, target);
        } else if (super.health == 14 && super.bounds[1] == 14) {
            dx = target.x - posX;
            dy = target.y - posY;
        }

        defaultDir = directionTo(dx, dy);

        // On arrival the position snaps to the point and the fixed-point copies are rebuilt, so
        // rounding error does not carry into the next segment.
        if (!advance(from, target, 1, elapsed)) {
            result = true;
        } else {
            posX = target.x;
            posY = target.y;
            fx = posX << 6;
            fy = posY << 6;
            nextSegment();

            Point nextTarget = path.points[pathIndex];
            Point nextFrom = path.points[prevIndex];
            dx = nextTarget.x - posX;
            dy = nextTarget.y - posY;
            computeVelocity(nextFrom, nextTarget);
            defaultDir = directionTo(dx, dy);

            if (dx != 0 || dy != 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * maxDist is the Manhattan length of the segment. The longer axis gets speed 64, one pixel in
     * 1/64 units, and the other is scaled to keep the slope, e.g. dx 10 and dy 5 give vx 64 and vy
     * 320 / 10 = 32.
     */
    private void computeVelocity(Point from, Point to) {
        maxDist = Math.abs(to.x - from.x) + Math.abs(to.y - from.y);

        if (dx == 0 && dy == 0) {
            vx = 0;
            vy = 0;
            return;
        }

        if (Math.abs(dx) >= Math.abs(dy)) {
            vy = (dy << 6) / Math.abs(dx);
            if (dx > 0) {
                vx = 64;
            } else {
                vx = -64;
            }
        } else {
            vx = (dx << 6) / Math.abs(dy);
            if (dy > 0) {
                vy = 64;
            } else {
                vy = -64;
            }
        }
    }

    /**
     * delta equals unit times amount; with unit 1 and 3 elapsed, vx 64 adds 192 to fx, i.e. 3
     * pixels. Arrival is when the Manhattan distance from the segment start reaches maxDist.
     */
    private boolean advance(Point from, Point to, int unit, int amount) {
        if (dx == 0 && dy == 0) return true;

        int delta = (unit << 6) * amount >> 6;
        fx += vx * delta >> 6;
        fy += vy * delta >> 6;
        posX = fx >> 6;
        posY = fy >> 6;

        int dist;
        if ((dist = Math.abs(posX - from.x) + Math.abs(posY - from.y)) >= maxDist) {
            posX = to.x;
            posY = to.y;
            return true;
        }

        return false;
    }

    /**
     * Reverses at the ends: with 3 points the index runs 0, 1, 2, then 1 from 2, then 0, then 1
     * from 0 with step 1 again.
     */
    private void nextSegment() {
        prevIndex = pathIndex;
        pathIndex += step;

        if (pathIndex < 0) {
            pathIndex = 1;
            prevIndex = 0;
            step = 1;
        }

        if (this.pathIndex >= this.path.length) {
            this.pathIndex = this.path.length - 2;
            this.prevIndex = this.path.length - 1;
            this.step = -1;
        }
    }

    public final void reset() {
        setSequence(5 + kind);

        pathIndex = -1;
        dx = 0;
        dy = 0;
        path = null;

        int dataIdx = 0;
        if (this.timers != null) {
            // each entry packs an object group in the high 16 bits and its index in the low 16 bits
            for (; dataIdx < this.timers.length; dataIdx++) {
                int packed;
                int low = (packed = this.timers[dataIdx]) & 0xFFFF;
                int high;
                if ((high = packed >> 16) == 4) {
                    path = (Path2) GameCanvas.objects[high][low];
                    break;
                }
            }
        }

        if (path != null) {
            Point first = path.points[0];
            posX = first.x;
            posY = first.y;
        }

        fx = posX << 6;
        fy = posY << 6;
        setSequence(0);
        active = true;
    }
}
