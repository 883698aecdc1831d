/**
 * Holds constant tables shared by the classes that implement this interface. Rows 0 to 4 of
 * tableSet, flags, sizes2 and sequences each describe one Emitter setup: frame values per piece,
 * whether arcs are drawn by weight, the piece count, and interleaved weight and limit pairs.
 */
public interface Tables {

    // quarter-wave sine, one entry per degree (0..90), 65536 == 1.0
    int[] sinTable = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742,
            15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729,
            29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643,
            52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396,
            59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104,
            64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};

    int[] stepOffsets = {0, 200, 400, 600, 800, 1000, 1200, 1400, 1600, 1800, 2000, 2200};
    /**
     * Read by Emitter.load as 12 pairs: even positions become weightsA, odd positions weightsB.
     */
    int[] beatPatternA = {8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1};
    int[] offsetsB = {0, 400, 0, 400, 0, 400, 0, 400, 0, 400, 0, 400};
    int[] beatPatternB = {8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1};
    int[] ramp = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500};
    int[] beatPatternC = {8, 1, 8, 2, 9, 1, 8, 1, 8, 2, 9, 1, 8, 1, 8, 2, 9, 1, 8, 1, 8, 2, 9, 1};
    int[] offsetsC = {0, 500, 1000, 0, 500, 1000, 0, 500, 1000, 0, 500, 1000};
    int[] beatPatternD = {8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1, 8, 1, 8, 1, 9, 1};
    int[] zeros = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] beatPatternE = {0, 0, 25, 3, 0, 0, 0, 0, 25, 3, 0, 0, 0, 0, 25, 3, 0, 0, 0, 0, 25, 3, 0, 0};
    int[] sizes2 = {12, 12, 16, 12, 12};
    /**
     * spawnPiece reads frames[i] for every slot i, so each row needs at least sizes2 entries for
     * its index; row 2 has 16 entries for 16 slots.
     */
    int[][] tableSet = {stepOffsets, offsetsB, ramp, offsetsC, zeros};
    /**
     * Only row 4 is drawn by weight; its 12 pairs match its 12 slots, which pickWeighted needs
     * since it indexes the weight arrays by slot.
     */
    boolean[] flags = {false, false, false, false, true};

    /**
     * Interface fields initialise in textual order, so the beat patterns read by initSequences are
     * already set here; moving this line above them would fill the rows with null.
     */
    int[][] sequences = initSequences();

    short[] shortTableA = {360, 8, 40, 0};
    short[] shortTableB = {360, 8, 16, 40};
    short[] shortTableC = {240, 4, 24, 20};
    short[] shortTableD = {240, 4, 20, 30};
    short[] shortTableE = {240, 4, 10, 40};
    short[] shortTableF = {240, 8, 24, 40};
    short[] shortTableG = {360, 0, 12, 40};
    short[] shortTableH = {360, 0, 12, 40};
    short[] shortTableI = {240, 2, 20, 40};
    short[] shortTableJ = {240, 2, 18, 40};
    short[] shortTableK = {360, 4, 18, 50};

    int[] indices = {0,1,2,3,4,5,6,7,8,9,10};

    short[][] shortTables = {shortTableE,shortTableK,shortTableC,shortTableJ,shortTableD,shortTableF,shortTableA,shortTableI,shortTableB,shortTableH,shortTableG};

    int[] order = {0,1,3,4,2,0,1,2,3};

    static int[][] initSequences() {
        int[] sizes = {12, 12, 12, 12, 12};
        return new int[][]{
                beatPatternA,
                beatPatternB,
                beatPatternC,
                beatPatternD,
                beatPatternE
        };
    }
}
