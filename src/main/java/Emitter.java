/**
 * Scatters a ring of Bubble pieces around a point. load takes row tableIndex of the Tables arrays:
 * per-piece frames, the random flag, the slot count, and the interleaved sequence split into
 * weightsA and weightsB. spawn clears the per-slot counts and divides 360 degrees into one arc per
 * slot. It launches a Bubble at a random angle within each arc, taking arcs in order or, if random
 * is set, by weighted draw.
 */
public final class Emitter implements Tables {

    public int[] frames;
    public int[] weightsA;
    public int[] weightsB;
    public int[] slots;
    public boolean random;

    public final void load(int tableIndex) {
        this.frames = Tables.tableSet[tableIndex];
        this.random = Tables.flags[tableIndex];
        this.weightsA = new int[Tables.sequences[tableIndex].length / 2];
        this.weightsB = new int[Tables.sequences[tableIndex].length / 2];
        this.slots = new int[Tables.sizes2[tableIndex]];

        for (int k = 0; k < this.weightsA.length; k++) {
            this.weightsA[k] = Tables.sequences[tableIndex][k * 2];
            this.weightsB[k] = Tables.sequences[tableIndex][k * 2 + 1];
        }
    }

    /**
     * Sums the sizes of indices still under their limit, rolls within that total and walks the
     * same indices to the interval hit, e.g. sizes {2, 3} with no counts give total 5 and roll 3
     * picks index 1; no match falls back to 0.
     */
    private static int pickWeighted(int[] sizes, int[] limits, int[] counts) {
        int total = 0;
        for (int index = 0; index < counts.length; index++) {
            if (counts[index] < limits[index]) total += sizes[index];
        }

        int roll = GameCanvas.randomInRange(0, total - 1);
        int start = 0;
        int chosen = 0;

        for (chosen = 0; chosen < counts.length; chosen++) {
            if (counts[chosen] >= limits[chosen]) continue;
            int size = sizes[chosen];
            if (roll >= start && roll < start + size) {
                break;
            }
            start += size;
        }

        if (chosen == counts.length) chosen = 0;
        counts[chosen]++;
        return chosen;
    }

    private void spawnPiece(int index, int x, int y, int angleFrom, int angleTo) {
        Bubble piece;
        GameCanvas.addListener(piece = new Bubble(), 66);

        int angle = GameCanvas.randomInRange(angleFrom, angleTo);
        int type;
        if ((angle & 1) != 0) {
            type = GameCanvas.player.attackType;
        } else {
            type = GameCanvas.player.companion.spellKind;
        }

        Point point = GameCanvas.getCirclePoint(angle);
        piece.launch(x, y, point.x >> 4, point.y >> 4, frames[index], type);
    }

    public final void spawn(int x, int y) {
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = 0;
        }

        // With 12 slots each arc spans 30 degrees.
        int step = 360 / slots.length;

        for (int i = 0; i < slots.length; i++) {
            int pick = i % slots.length;
            if (random) pick = pickWeighted(weightsA, weightsB, slots);
            int angle = pick * step;
            spawnPiece(i, x, y, angle, angle + step);
        }
    }
}
