/**
 * Draws a tileset frame chosen by mode, moved by offsets[1] sideways in mode 0 or upward in modes
 * 1 and 2. The no-argument update steps pathIndex forward in mode 0, stopping at the last path
 * point, and in mode 1 sets finished once Sprite.isAvailable is false. retreat steps pathIndex
 * back, never below 0. Once finished is set, both ignore calls until reset clears it.
 */
public final class Guard extends Sprite implements Tables {

    public int[] offsets = new int[3];
    public boolean finished;
    public byte mode;
    public byte pathIndex;
    public Path2 path;

    public Guard(short x, short y, byte defaultDir) {
        super(x, y, defaultDir, 8);
        super.defaultDir = defaultDir;
    }

    public final void update(int elapsed) {
    }

    public final void paint() {
        // Frame 198 serves mode 0 and every unlisted mode; unlisted modes draw with no offset.
        int frameIndex = 198;
        int drawX = super.posX - GameCanvas.scrollOriginX;
        int drawY = super.posY - GameCanvas.scrollOriginY;

        switch (mode) {
            case 0:
                drawX += offsets[1];
                break;
            case 1:
                drawY -= offsets[1];
                frameIndex = 196;
                break;
            case 2:
                drawY -= offsets[1];
                frameIndex = 197;
                break;
            default:
                break;
        }

        GameCanvas.tilesetSprite.draw(frameIndex, GameCanvas.graphics, drawX, drawY);
    }

    public final void reset() {
        finished = false;
    }

    public final void update() {
        if (finished) return;

        switch (mode) {
            case 0:
                pathIndex++;
                // Mode 0 needs path set, since its length caps pathIndex at the last point.
                if (pathIndex >= this.path.length) {
                    pathIndex = (byte) (this.path.length - 1);
                    return;
                }
                break;
            case 1:
                if (!Sprite.isAvailable()) {
                    finished = true;
                }
                break;
            default:
                break;
        }
    }

    public final void retreat() {
        if (finished) return;

        switch (mode) {
            case 0:
                pathIndex--;
                if (pathIndex < 0) {
                    pathIndex = 0;
                }
                break;
            default:
                break;
        }
    }
}
