/**
 * Difficulty settings of a duel: the opponent's spell sequence, the player's
 * spell for each duel-menu choice, the time limit of a challenge and the
 * chances that Actor.applyAi rolls against.
 */
public final class Timing implements Tables {

    public int[] sequence;
    public int[] attackTypes;
    public int timeLimit;
    public int baseChance;
    public int chanceStep;
    public int farBase;
    public int farStep;
    public int nearBase;
    public int nearStep;
    public int lateBase;
    public int lateStep;

    public Timing(int[] sequence, int[] spells, int rate, int[] attackTypes, int[] order, int timeLimit,
                  int baseChance, int chanceStep, int farBase, int farStep,
                  int nearBase, int nearStep, int lateBase, int lateStep) {
        this.sequence = sequence;
        this.attackTypes = attackTypes;
        this.timeLimit = timeLimit;
        this.baseChance = baseChance;
        this.chanceStep = chanceStep;
        this.farBase = farBase;
        this.farStep = farStep;
        this.nearBase = nearBase;
        this.nearStep = nearStep;
        this.lateBase = lateBase;
        this.lateStep = lateStep;
    }

    // the route of a challenge is the one stored under the spell's id
    public static int routeFor(int spellId) {
        return spellId;
    }

    // a spread of bubbles, one of the emitter tables chosen by the type
    public static Emitter forType(int type) {
        Emitter emitter = new Emitter();
        emitter.load(type % tableSet.length);
        return emitter;
    }
}
