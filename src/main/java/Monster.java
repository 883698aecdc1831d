/*
 * Runs an enemy sprite as a numbered state machine. The current behaviour state is kept in health,
 * while state holds hit points: reset fills it from bounds[0] and onEvent subtracts damage. Each
 * tick, update refreshes the launch offsets and then dispatches to one handler. Handlers advance
 * stateTimer and moveTimer, play animation sequences indexed from bounds, and change behaviour by
 * assigning health. The type code bounds[1] selects which detection, movement and projectile rules
 * apply. Path movement runs in 6-bit fixed point through computeStep, stepTowards and
 * advanceRoute, and reset links the path and route objects and seeds fixedX and fixedY from the
 * position.
 */
import java.util.Vector;

/**
 * Implementing Tables gives access to shortTables; fireProjectile reads the row for projectileKind
 * to get its firing delay.
 */
public final class Monster extends Sprite implements Tables {
    public int stateTimer;     // time spent in the current state
    public int moveTimer;      // time since the last path step
    public short hitCount;     // number of times staggered
    public Path2 partner;      // path the monster walks along
    public Path route;         // per-point facing and wait times for the path
    public int fixedX, fixedY; // position in 6-bit fixed point (posX<<6, posY<<6)
    public int pathIndex;      // path point being walked to
    public int prevPathIndex;  // path point walked from
    public int pathStep;       // +1 forward, -1 backward along the path
    /**
     * Rate passed to stepTowards; the constructor sets it to 1.
     */
    public int speed;
    /**
     * Ticks spent waiting at either end of a path that has no route. For type 10 in alert state 4,
     * it is also the delay before the monster turns on the player and prepares to fire.
     */
    public short idleLimit;
    public boolean pingPong;   // reverse at the path ends instead of wrapping
    public int targetDx, targetDy; // current heading vector
    /**
     * Set to 3 when a pull starts and to 7 when firing starts; approach and fireProjectile then
     * raise it by one per tick up to 12.
     */
    public int animFrame;
    public Sprite target;      // object being pulled in
    public Sprite currentTarget; // sprite being attacked
    public byte projectileKind;
    public int projX, projY;   // projectile aim point
    public int attackTimer;    // time spent in the firing state
    /**
     * In a scripted chase, a value above 1 sets GameCanvas.spellDelay to 8 + chainLength - 1 and
     * later hides the monster. A value of exactly 1 passes bounds[8] to the player's onEvent
     * instead.
     */
    public byte chainLength;
    public short skillId;      // spell selected when the player is caught, -1 for none

    /**
     * reset sets this to true, and engage reports nothing while it is false. The scripted chase
     * clears it once the spell has been selected, so the selection happens only on the first tick.
     */
    public boolean engaged;
    /**
     * Gates detection beyond bounds[13] in engage and tryFlank; reset sets it to false.
     */
    public boolean alerted;

    public int fixedProjX, fixedProjY; // pulled object position in 6-bit fixed point
    public int launchOffsetX, launchOffsetY; // projectile launch offset
    public int stepX, stepY;   // movement step per tick in fixed point (<<6)
    public int pathLength;     // Manhattan length of the current path segment
    public int summonCount;    // hits taken while pingPong is set

    /**
     * The 5 passed up matches the kind value that alertPack tests and the object group index 5
     * that findAlly and rally read monsters from. phase keeps the spawn facing so that reset and
     * followRoute can restore it.
     */
    public Monster(short x, short y, byte facing) {
        super(x, y, facing, 5);
        phase = facing;
        pathIndex = -1;
        pingPong = true;
        pathStep = 1;
        speed = 1;
        chainLength = 0;
        skillId = -1;
    }

    /**
     * setAimOffsets runs first so the launch offsets match the facing left by the previous tick.
     * States 1 and 17 do nothing here, and paint also skips drawing in those states.
     */
    public final void update(int t1) {
        setAimOffsets();
        switch(health) {
	        case 0: idle(t1); break;
	        case 1: break;
	        case 2: walk(t1); break;
	        case 4: alert(t1); break;
	        case 5:	patrol(t1); break;
	        case 6: chase(t1); break;
	        case 7: approach(t1); break;
	        case 8:	strike(t1);	break;
	        case 9: hurt(t1); break;
	        case 10: prepareAttack(t1); break;
	        case 11: fireProjectile(t1); break;
	        case 14: pursue(t1); break;
	        case 15: roam(t1); break;
	        case 16: dying(t1); break;
	        case 17: break;
	        case 18: recover(t1); break;
	        case 19: leap(t1);	break;
	        case 20:	stagger(t1); break;
	        case 21: retreatToStart(t1); break;
	        case 22: hold(t1);	break;
	        case 23: rally(t1); break;
	        case 24: die(t1); break;
        }
    }

    private void idle(int dt) {
		// Standing sequence bounds[17] plus the facing offset; idle changes no state.
		animate(bounds[17] + getDefaultDir(), dt);
	}

    private void walk(int dt) {
        // Walking state 2. Both timers count up here, and moveTimer is zeroed on every tick the
        // monster actually moves, so it measures how long it has stood still.
        stateTimer += dt;
        moveTimer += dt;
        // These types move by jumping between path points through tryCharge instead of walking.
        // When tryCharge reports no relocation, the monster falls back to alert state 4.
        switch(bounds[1]) {
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 12: // '\f'
        case 21: // '\025'
            if(!tryCharge()) {
                health = 4;
                break;
            }
            animate((bounds[17] + getDefaultDir()), dt);
            moveTimer = 0; break;

        case 0: // '\0'
        case 1: // '\001'
        case 7: // '\007'
        case 8: // '\b'
            // findPrey switches to the pull state 7 when it picks something up, so the rest of the
            // tick must be skipped.
            if(findPrey()) {
                return;
            }
            // followRoute returns false when there is no path or the monster is pausing at a
            // point. The pause is handed to alert state 4, which sends most types back to 2
            // through canAggro once nothing is detected.
            if(!followRoute(dt)) {
	            health = 4;
            } else {
                animate((bounds[18] + getDefaultDir()), dt);
                moveTimer = 0;
            }
            break;

        case 10: // '\n'
        case 11: // '\013'
            if(!followRoute(dt)) {
                health = 4;
            } else {
                animate((bounds[18] + getDefaultDir()), dt);
                moveTimer = 0;
            }
            break;

        case 14: // '\016'
            if(!followRoute(dt)) {
                health = 4;
            } else {
                animate((bounds[18] + getDefaultDir()), dt);
                moveTimer = 0;
            }
            break;
        }
        // After moving, the monster checks for the player and then for allies. Either find ends
        // the tick, because the detecting call has already set the new state.
        boolean targetFound = engage(false);
        if(findAlly()) {
            targetFound = true;
        }
        if(targetFound) {
            return;
        }
        // The timer is cleared before tryFlank so that a flank that finds nothing leaves walking
        // time starting from zero.
        stateTimer = 0;
        if(tryFlank()) {
            return;
        }
    }

    private void die(int dt) {
        // State 24, entered from onEvent for type 11. The camera follows the monster while it
        // walks out the rest of its path.
        GameCanvas.centerOn(this, true);
        if(!followRoute(dt)) {
            // At the end of the path, the monster hides itself in state 1 and charges
            // currentTarget a quarter of that monster's maximum hit points. For example, bounds[0]
            // = 40 deals 10. It then returns that monster to walking and unfreezes the player.
            // currentTarget must be a Monster here.
            health = 1;
            Monster leader = (Monster) currentTarget;
            leader.onEvent(leader.bounds[0] >> 2);
            leader.health = 2;
            GameCanvas.player.frozen = false;
            GameCanvas.player.target = null;
            GameCanvas.vibrate();
            return;
        }
        animate((bounds[18] + getDefaultDir()), dt);
        moveTimer = 0;
    }

    /**
     * Chase state for getting close to the prey and setting up for melee attack.
     */
    private void chase(int dt) {
        // Chase state 6. bounds[9] is the wind-up length. Close-range detection in engage starts
        // stateTimer at bounds[9], so the attack comes after about one tick. Long-range detection
        // starts it at 0: with bounds[9] = 20 and dt = 1 the monster counts 0 to 20, which is 21
        // ticks, before preparing its attack.
        Creature player = GameCanvas.player;
        switch(bounds[1]) {
        case 11: // '\013'
            // Type 11 passes bounds[8] to the player's onEvent on the first chase tick and goes
            // straight back to walking.
            player.onEvent(bounds[8]);
            health = 2;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 7: // '\007'
        case 8: // '\b'
            // Scripted encounter with a chain or spell against the player. The player is turned to
            // face the monster, and the camera mode is set to that facing.
            if((chainLength > 0 || skillId >= 0) && currentTarget == player) {
                player.defaultDir = player.directionTo(posX - player.posX, posY - player.posY);
                GameCanvas.cameraMode = player.defaultDir;
                if(engaged) {
                    if(skillId >= 0) {
                        GameCanvas.selectSpell(skillId);
                    }
                    if(chainLength > 1) {
                        GameCanvas.spellDelay = 8 + chainLength - 1;
                    }
                    engaged = false;
                } else if(!GameCanvas.isSpellPlaying()) {
                    if(chainLength > 1) {
                        health = 1;
                    } else if(chainLength == 1) {
                        player.onEvent(bounds[8]);
                    } else {
                        if(route != null && partner == null) {
                            health = 5;
                        } else {
                            health = 2;
                        }
                    }
                }
            } else if(stateTimer < (bounds[9] >> 1)) {
                // engage() may reset the timer; the wait keeps running
                int savedTimer = stateTimer;
                // Passing true lets engage use the long range even when alerted is false. If the
                // player drops out of sight during the first half of the wind-up, the monster
                // switches to pursue state 14.
                if(!engage(true)) {
                    health = 14;
                }
                stateTimer = savedTimer;
            }
            // During the wind-up the monster keeps turning toward its target; paint shows the
            // exclamation icon for the first half of this count.
            if(stateTimer <= bounds[9]) {
                defaultDir = directionTo(currentTarget.posX - posX, currentTarget.posY - posY);
                animate((bounds[17] + getDefaultDir()), dt);
                stateTimer = stateTimer + dt;
                break;
            }
            // With the wind-up over, the monster attacks the player, bumps stats[7] and calls
            // alertPack. A non-player target at the origin (0, 0) is treated as gone, and the
            // monster returns to patrol or walk.
            if(currentTarget == player) {
                health = 10;
                alertPack();
                GameCanvas.stats[7]++;
            } else if(currentTarget != player) {
                if(currentTarget.posX == 0 && currentTarget.posY == 0) {
                    if(route != null && partner == null) {
                        health = 5;
                    } else {
                        health = 2;
                    }
                } else {
                    health = 10;
                }
            } else {
                health = 14;
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 12: // '\f'
            break;

        case 14: // '\016'
            // Type 14 runs only the scripted branch. It waits until the spell stops playing and
            // then returns to walking.
            if((chainLength > 0 || skillId >= 0) && currentTarget == player) {
                if(engaged) {
                    player.defaultDir = player.directionTo(posX - player.posX, posY - player.posY);
                    GameCanvas.cameraMode = player.defaultDir;
                    if(skillId >= 0) {
                        GameCanvas.selectSpell(skillId);
                    }
                    if(chainLength > 1) {
                        GameCanvas.spellDelay = 8 + chainLength - 1;
                    }
                    engaged = false;
                    break;
                }
                if(GameCanvas.isSpellPlaying()) {
                    break;
                }
                health = 2;
                break;
            }
            break;
        }
    }

    private void prepareAttack(int dt) {
        // Type 10 keeps its facing; every other type turns toward the target while the preparation
        // sequence plays.
        if(bounds[1] != 10) {
            defaultDir = directionTo(currentTarget.posX - posX, currentTarget.posY - posY);
        }
        // Plays bounds[19] through animateStep with false. The switch to firing waits for
        // isLastFrame.
        animateStep(bounds[19] + getDefaultDir(), dt, false);
        stateTimer += dt;
        moveTimer += dt;
        if(isLastFrame()) {
            health = 11;
            attackTimer = 0;
            // The aim point is the centre of the target's hit box. For example, left 100 and right
            // 120 give projX 110.
            Rect targetBox = currentTarget.getHitBox();
            projX = (targetBox.left + targetBox.right) >> 1;
            projY = (targetBox.top + targetBox.bottom) >> 1;
            animFrame = 7;
            attackTimer = 0;
            switch(bounds[1]) {
            case 0: // '\0'
            case 8: // '\b'
                projectileKind = 5;
                return;
            case 1: // '\001'
            case 7: // '\007'
                projectileKind = 1;
                return;
            case 2: // '\002'
                // Some types pick between two projectile kinds by comparing GameCanvas.randomTick
                // with a per-type threshold. Type 2 uses kind 6 above 700 and kind 8 otherwise.
                if(GameCanvas.randomTick > 700) {
                    projectileKind = 6;
                    return;
                }
                projectileKind = 8;
                return;
            case 3: // '\003'
                projectileKind = 8;
                return;
            case 4: // '\004'
                if(GameCanvas.randomTick > 600) {
                    projectileKind = 6;
                    return;
                }
                projectileKind = 8;
                return;
            case 10: // '\n'
                // Type 10 aims at a point 30 below its own launch position instead of at the
                // target's box.
                projectileKind = 0;
                projX = posX + launchOffsetX;
                projY = posY + launchOffsetY + 30;
                return;
            case 12: // '\f'
                if(GameCanvas.randomTick > 500) {
                    projectileKind = 6;
                    return;
                }
                projectileKind = 8;
                return;
            case 14: // '\016'
                // Type 14 uses three bands: kind 1 above 640, kind 2 from 321 to 640, and kind 5
                // otherwise.
                if(GameCanvas.randomTick > 320) {
                    if(GameCanvas.randomTick > 640) {
                        projectileKind = 1;
                        return;
                    }
                    projectileKind = 2;
                    return;
                }
                projectileKind = 5;
                break;
            case 21: // '\025'
                if(GameCanvas.randomTick > 300) {
                    projectileKind = 6;
                    return;
                }
                projectileKind = 8;
                return;
            default:
                break;
            }
        }
    }

    private void fireProjectile(int dt) {
        // For type 10, setAimOffsets has already reset launchOffsetY to -10 this tick, so adding
        // 20 gives a launch point 10 below the monster on every tick.
        if(bounds[1] != 10) {
            defaultDir = directionTo(currentTarget.posX - posX, currentTarget.posY - posY);
        } else {
            launchOffsetY += 20;
        }
        animateStep(bounds[19] + getDefaultDir(), dt, false);
        attackTimer += dt;
        // Row 0 of the kind's table entry is the delay in ticks before the shot leaves.
        short duration = Tables.shortTables[projectileKind][0];
        stateTimer += dt;
        moveTimer += dt;
        if(animFrame < 12) {
            animFrame++;
        }
        if(attackTimer > duration) {
            // A shot is only created while the target still has hit points. createObject(64) can
            // return null, and then that shot is skipped.
            if(currentTarget.state > 0) {
                Projectile shot;
                if((shot = (Projectile) GameCanvas.createObject(64)) != null) {
                    shot.launch(posX + launchOffsetX, posY + launchOffsetY, currentTarget, projectileKind, projX, projY);
                }
                // type 21 at a quarter health or less fires two more shots beside the first
                if(bounds[1] == 21 && state <= bounds[0] >> 2) {
                    // The second shot moves the aim by (+10, +40) or (+40, +10) depending on
                    // facing. The third then moves it back by (-40, -80) or (-80, -40). Starting
                    // at (x, y) with facing 0, the shots go to (x, y), (x+10, y+40) and (x-30,
                    // y-40).
                    switch(defaultDir) {
                    case 0:
                    case 1:
                        projX += 10;
                        projY += 40;
                        break;
                    case 2:
                    case 3:
                        projX += 40;
                        projY += 10;
                        break;
                    default:
                        break;
                    }
                    Projectile shot2;
                    if((shot2 = (Projectile) GameCanvas.createObject(64)) != null) {
                        shot2.launch(posX + launchOffsetX, posY + launchOffsetY, currentTarget, projectileKind, projX, projY);
                    }
                    switch(defaultDir) {
                    case 0:
                    case 1:
                        projX -= 40;
                        projY -= 80;
                        break;
                    case 2:
                    case 3:
                        projX -= 80;
                        projY -= 40;
                        break;
                    default:
                        break;
                    }
                    Projectile shot3 = (Projectile) GameCanvas.createObject(64);
                    if(shot3 != null) {
                        shot3.launch(posX + launchOffsetX, posY + launchOffsetY, currentTarget, projectileKind, projX, projY);
                    }
                }
                if(shot != null) {
                    // An aim of -1, -1 is the value that reset also uses for no aim point.
                    projX = -1;
                    projY = -1;
                }
            }
            // Against anything other than the player's mover, melee types go to patrol or roam
            // state 15 and remember the target's position. Ranged types go to pursue, and type 10
            // goes to alert. After shooting at the mover the monster goes back to patrol or walk.
            if(currentTarget != GameCanvas.player.mover) {
                switch(bounds[1]) {
                case 0:
                case 1:
                case 7:
                case 8:
                    if(route != null && partner == null) {
                        health = 5;
                    } else {
                        health = 15;
                    }
                    projX = currentTarget.posX;
                    projY = currentTarget.posY;
                    break;
                case 2:
                case 3:
                case 4:
                case 12:
                case 14:
                case 21:
                    health = 14;
                    break;
                case 10:
                    health = 4;
                    break;
                default:
                    break;
                }
            } else if(route != null && partner == null) {
                health = 5;
            } else {
                health = 2;
            }
            stateTimer = 0;
        }
    }

    private void pursue(int dt) {
        // Pursue state 14. The first group re-detects the player or an ally each tick and walks
        // back to state 2 when both are lost.
        stateTimer += dt;
        moveTimer += dt;
        boolean targetFound = false;
        switch(bounds[1]) {
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 12: // '\f'
            targetFound = engage(false);
            if(findAlly()) {
                targetFound = true;
            }
            if(!targetFound) {
                health = 2;
                stateTimer = 0;
                break;
            }
            targetDx = currentTarget.posX - posX;
            targetDy = currentTarget.posY - posY;
            defaultDir = directionTo(targetDx, targetDy);
            // An attack starts only after bounds[7] ticks in pursuit and when hasTarget allows
            // one. Otherwise tryCharge may start a leap, and if it does not, the monster stands.
            if(stateTimer >= bounds[7] && hasTarget()) {
                health = 10;
                break;
            }
            if(!tryCharge()) {
                animate((bounds[17] + getDefaultDir()), dt);
            }
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 7: // '\007'
        case 8: // '\b'
            // Melee types have lost the player, so they sweep their facing through 0 to 3 while
            // searching. With bounds[12] = 5 the facing turns after more than 80 idle ticks.
            if(engage(false)) {
                break;
            }
            if(tryFlank()) {
                return;
            }
            if(moveTimer > bounds[12] << 4) {
                moveTimer = 0;
                defaultDir++;
                if(defaultDir > 3) {
                    defaultDir = 0;
                }
            }
            // After bounds[11] ticks without a find, the search is abandoned.
            if(stateTimer > bounds[11]) {
                if(route != null && partner == null) {
                    health = 5;
                } else {
                    health = 2;
                }
                stateTimer = 0;
            }
            break;

        case 14: // '\016'
            // Type 14 pursues only allies found by findAlly, and walks its path while waiting for
            // the attack timer.
            if(!findAlly()) {
                health = 2;
                stateTimer = 0;
                break;
            }
            targetDx = currentTarget.posX - posX;
            targetDy = currentTarget.posY - posY;
            defaultDir = directionTo(targetDx, targetDy);
            if(stateTimer >= bounds[7] && hasTarget()) {
                health = 10;
                break;
            }
            if(!followRoute(dt)) {
                animate((bounds[17] + getDefaultDir()), dt);
            } else {
                animate((bounds[18] + getDefaultDir()), dt);
            }
            break;

        case 21: // '\025'
            targetFound = engage(false);
            if(findAlly()) {
                targetFound = true;
            }
            if(!targetFound) {
                health = 2;
                stateTimer = 0;
                break;
            }
            targetDx = currentTarget.posX - posX;
            targetDy = currentTarget.posY - posY;
            defaultDir = directionTo(targetDx, targetDy);
            if(stateTimer >= bounds[7] && hasTarget()) {
                health = 10;
                break;
            }
            if(!tryCharge()) {
                animate((bounds[17] + getDefaultDir()), dt);
            }
            break;
        }
    }

    private void alert(int dt) {
        // Alert state 4. The monster stands while the detectors run, and canAggro decides whether
        // it resumes walking.
        animate(bounds[17] + getDefaultDir(), dt);
        stateTimer += dt;
        moveTimer += dt;
        boolean targetFound = false;
        switch(bounds[1]) {
        case 1: // '\001'
            // Type 1 checks allies, the player's mover and prey before it goes back to walking.
            if(findAlly()) {
                targetFound = true;
            }
            if(targetFound) {
                break;
            }
            if(tryFlank()) {
                return;
            }
            if(findPrey()) {
                return;
            }
            if(canAggro()) {
                health = 2;
            }
            break;

        case 3: // '\003'
            targetFound = engage(false);
            if(findAlly()) {
                targetFound = true;
            }
            if(!targetFound && canAggro()) {
                health = 2;
            }
            break;

        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 7: // '\007'
        case 8: // '\b'
        case 11: // '\013'
        case 12: // '\f'
        case 21: // '\025'
            targetFound = engage(false);
            if(findAlly()) {
                targetFound = true;
            }
            if(!targetFound && canAggro()) {
                health = 2;
            }
            break;

        case 14: // '\016'
            targetFound = engage(false);
            if(findAlly()) {
                targetFound = true;
            }
            if(!targetFound && canAggro()) {
                health = 2;
            }
            break;

        case 10: // '\n'
            // Type 10 never moves. After idleLimit ticks in this state it turns on the player and
            // prepares to fire.
            if(stateTimer >= idleLimit) {
                currentTarget = GameCanvas.player;
                health = 10;
            }
            break;
        }
    }

    private void patrol(int dt) {
        // Patrol state 5 stands in place and uses pathIndex as an index into route rather than
        // into a path.
        if(pathIndex == -1) {
            pathIndex = 0;
            pathIndex = 0;
        }
        animate(bounds[17] + getDefaultDir(), dt);
        stateTimer += dt;
        moveTimer += dt;
        boolean targetFound = false;

        // Detection runs before turning, so a find ends the tick with the state already changed.
        targetFound = engage(false);
        if(findAlly()) {
            targetFound = true;
        }
        if(targetFound) {
            return;
        }
        if(tryFlank()) {
            return;
        }
        if(findPrey()) {
            return;
        }
        // Facing follows route.xs and each entry is held for route.ys ticks before wrapping. With
        // xs {0, 2} and ys {30, 50}, the monster faces 0 for more than 30 ticks, then 2 for more
        // than 50, then repeats.
        if(route != null) {
            defaultDir = route.xs[pathIndex];
            if(moveTimer > route.ys[pathIndex]) {
                moveTimer = 0;
                pathIndex++;
                if(pathIndex >= route.count) {
                    pathIndex = 0;
                }
            }
        }
    }

    private void approach(int dt) {
        // Pull state 7. The camera follows the monster while the grab sequence bounds[19] plays.
        GameCanvas.centerOn(this, true);
        animateStep(bounds[19] + getDefaultDir(), dt, false);
        if(engage(false)) {
            return;
        }
        // After the grab sequence ends, the pulled object moves a step each tick. Reaching the
        // monster switches to strike state 8.
        if(isLastFrame()) {
            animFrame++;
            if(animFrame > 12) {
                animFrame = 12;
            }
            if(moveProjectile(target, dt)) {
                health = 8;
            }
        }
    }

    private void strike(int dt) {
        GameCanvas.centerOn(this, true);
        // The pulled object is taken out of the listener lists under its own kind, so findPrey can
        // no longer offer it.
        GameCanvas.removeListener(target, target.kind);
        // Plays bounds[20] without a facing offset; the last frame leads to state 9.
        animate(bounds[20], dt);
        if(engage(false)) {
            return;
        }
        if(isLastFrame()) {
            health = 9;
        }
    }

    private void hurt(int dt) {
        animate(bounds[21], dt);
    }

    private void roam(int dt) {
        // Roam state 15 is entered from fireProjectile or aggroOn. Detection of the player, the
        // mover or prey takes priority over moving.
        if(engage(false)) {
            return;
        }
        if(tryFlank()) {
            return;
        }
        if(findPrey()) {
            return;
        }
        stateTimer += dt;
        // Without a path there is nowhere to roam, so the monster moves to pursue straight away.
        if(partner == null) {
            health = 14;
            stateTimer = 0;
        }
        // steerAlongRoute returns true while the monster is moving along its current direction,
        // which picks the walking sequence over the standing one.
        if(steerAlongRoute(dt)) {
            animate(bounds[18] + getDefaultDir(), dt);
        } else {
            animate(bounds[17] + getDefaultDir(), dt);
        }
        // Roaming ends in pursue after bounds[16] ticks.
        if(stateTimer > bounds[16]) {
            health = 14;
            stateTimer = 0;
        }
        moveTimer = moveTimer + dt;
    }

    private void dying(int dt) {
        // Dying state 16. Type 21 returns to idle state 0 when the sequence ends. Other types
        // become dead state 17, which paint skips, and bump stats[13].
        animate(bounds[21] + getDefaultDir(), dt);
        if(isLastFrame()) {
            if(bounds[1] == 21) {
                health = 0;
            } else {
                health = 17;
                GameCanvas.stats[13]++;
            }
        }
    }

    private void stagger(int dt) {
        // Stagger state 20, set by markDead. The monster resumes pursuit after the sequence.
        animate(bounds[22] + getDefaultDir(), dt);
        if(isLastFrame()) {
            health = 14;
        }
    }

    private void leap(int dt) {
        // Leap state 19. At the last frame the state is set to 18 before tryCharge is called, and
        // that order is what makes tryCharge relocate the monster to a path point.
        animate(bounds[24] + getDefaultDir(), dt);
        if(isLastFrame()) {
            health = 18;
            tryCharge();
        }
    }

    private void recover(int dt) {
        // Recover state 18 plays bounds[23] and then returns to walking.
        animate(bounds[23] + getDefaultDir(), dt);
        if(isLastFrame()) {
            health = 2;
        }
    }

    private void retreatToStart(int dt) {
        // Retreat state 21 expects partner to be linked. A monster already at the last path point
        // goes straight to rally state 23.
        if(pathIndex == partner.length - 1) {
            animate(bounds[17] + getDefaultDir(), dt);
            health = 23;
            return;
        }
        // The player stays frozen while the retreat sequence plays. At its last frame the monster
        // snaps to the final path point and syncs the fixed-point position, so later path steps
        // start from there.
        GameCanvas.centerOn(this, true);
        GameCanvas.player.frozen = true;
        animate(bounds[24] + getDefaultDir(), dt);
        if(isLastFrame()) {
            health = 22;
            Point lastPoint = partner.points[partner.length - 1];
            pathIndex = partner.length - 1;
            posX = lastPoint.x;
            posY = lastPoint.y;
            fixedX = posX << 6;
            fixedY = posY << 6;
        }
    }

    private void hold(int dt) {
        // Hold state 22 keeps the player frozen for one sequence and then goes to rally.
        GameCanvas.centerOn(this, true);
        GameCanvas.player.frozen = true;
        animate(bounds[23] + getDefaultDir(), dt);
        if(isLastFrame()) {
            animate(bounds[17] + getDefaultDir(), dt);
            health = 23;
        }
    }

    private void rally(int dt) {
        GameCanvas.centerOn(this, true);
        GameCanvas.player.frozen = true;
        // Rally state 23 plays bounds[24], then hides this monster and releases the player.
        animate(bounds[24] + getDefaultDir(), dt);
        if(isLastFrame()) {
            health = 1;
            GameCanvas.player.frozen = false;
            for(int i = 0; timers != null && i < timers.length; i++) {
                // Each link holds the object group in the high 16 bits and the slot in the low 16.
                // For example, 0x00050003 is group 5, slot 3. Hidden type-2 monsters linked here
                // are woken: they walk if they have a path and wait in alert state 4 otherwise.
                int link = timers[i];
                int slot = link & 0xFFFF;
                int group = link >> 16;
                if(group != 5) {
                    continue;
                }
                Monster linked = (Monster)GameCanvas.objects[group][slot];
                if(linked.bounds[1] != 2) {
                    continue;
                }
                if(linked.health != 1) {
                    continue;
                }
                if(linked.partner != null) {
                    linked.health = 2;
                } else {
                    linked.health = 4;
                }
            }
        }
    }


    /**
     * Player detection. It returns true when the monster committed to an action or handled the
     * player in a way that should end the caller's tick. flag allows the long-range check when
     * alerted is false.
     */
    private boolean engage(boolean flag) {
        if(!engaged) {
            return false;
        }
        Creature li;
        // Only a visible player counts, and a frozen player is ignored unless a spell is set.
        if((li = GameCanvas.player).playerVisible) {
            if(li.frozen && skillId < 0) {
                return false;
            }
            int d = li.posX - posX;
            int e = li.posY - posY;
            // Distance is Chebyshev, the larger of the two axis gaps. For example, d = -30 and e =
            // 12 give 30.
            int f = Math.abs(d) < Math.abs(e) ? Math.abs(e) : Math.abs(d);
            // Type 1 does not react while it is pulling or striking.
            if((health == 7 || health == 8 || health == 9) && bounds[1] == 1) {
                return false;
            }
            // Within bounds[13] the player is close. Ranged types only switch to pursue when
            // alerted, and they still return false.
            if(f < bounds[13]) {
                switch(bounds[1]) {
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 12: // '\f'
                case 21: // '\025'
                    if(alerted) {
                        if(health != 14) {
                            health = 14;
                            stateTimer = bounds[9];
                        }
                        currentTarget = li;
                    }
                    return false;

                case 0: // '\0'
                case 1: // '\001'
                case 7: // '\007'
                case 8: // '\b'
                	// Melee types need the player active unless a spell is set. stats[7] is
                	// counted only on the first entry into chase, and a hidden player is revealed.
                	if(!li.active && skillId < 0) {
                        return false;
                    }
                    if(health != 6) {
                        GameCanvas.stats[7]++;
                    }
                    health = 6;
                    stateTimer = bounds[9];
                    defaultDir = directionTo(d, e);
					setSequence(bounds[17] + getDefaultDir());
                    currentTarget = li;
                    if(li.hidden) {
                        li.hidden = false;
                    }
                    break;

                case 11: // '\013'
                    health = 6;
                    stateTimer = bounds[9];
					setSequence(bounds[17] + getDefaultDir());
                    currentTarget = li;
                    if(li.hidden) {
                        li.hidden = false;
                    }
                    break;


                // Type 10 and unlisted types change nothing but still report true from close
                // range.
                case 10: // '\n'
                default:
                    break;

                case 14: // '\016'
                    // Type 14 chases only when it carries a spell.
                    if(skillId >= 0 && engaged) {
                        health = 6;
						setSequence(bounds[17] + getDefaultDir());
                        currentTarget = li;
                        break;
                    }
                    return false;
                }
                return true;
            }
            // Beyond close range nothing reacts while the monster is pulling or striking, or while
            // the player is hidden.
            if(health == 7 || health == 8 || health == 9 || li.hidden) {
                return false;
            }
            // Long range reaches out to bounds[14] and also needs canSee.
            if(f < bounds[14] && (alerted || flag)) {
                if(canSee(li)) {
                    int i = li.posX - posX;
                    int j = li.posY - posY;
                    switch(bounds[1]) {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 7: // '\007'
                    case 8: // '\b'
                        // Melee types also require the player's flipped flag. They start chase
                        // with stateTimer 0, which gives the full wind-up.
                        if(li.active || skillId >= 0) {
                            if(!li.flipped) {
                                return false;
                            }
                            if(health != 6){ 
                                GameCanvas.stats[7]++;
                            }
                            health = 6;
                            stateTimer = 0;
                            defaultDir = directionTo(i, j);
							setSequence(bounds[17] + getDefaultDir());
                            currentTarget = li;
                            break;
                        }
                        return false;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 12: // '\f'
                    case 21: // '\025'
                        if(health != 14) {
                            health = 14;
                            stateTimer = bounds[9];
                        }
                        currentTarget = li;
                        break;
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private boolean tryFlank() {
        Creature player;
        // Runs only while the player is in state 26 with no spell set, and targets the player's
        // mover (a Seeker) instead of the player.
        if((player = GameCanvas.player).health != 26) {
            return false;
        }

        if(!player.active || skillId >= 0) {
            return false;
        }
        Seeker seeker  = player.mover;
        if(seeker.state <= 0) {
            return false;
        }

        int dx = seeker.posX - posX;
        int dy = seeker.posY - posY;
        int distance = Math.abs(dx) < Math.abs(dy) ? Math.abs(dy) : Math.abs(dx);
        // Within bounds[13], any type reports true, but only melee types switch to chase the
        // mover.
        if(distance < bounds[13]) {
            switch(bounds[1]) {
            case 0: // '\0'
            case 1: // '\001'
            case 7: // '\007'
            case 8: // '\b'
                health = 6;
                stateTimer = bounds[9];
                currentTarget = seeker;
                defaultDir = directionTo(seeker.posX - posX, seeker.posY - posY);
				setSequence(bounds[17] + getDefaultDir());
                break;

            default:
                break;
            }
            return true;
        }
        // Long-range flanking needs alerted, line of sight and the mover's flipped flag.
        if(distance < bounds[14] && alerted) {
            if(canSee(seeker)) {
                if(seeker.flipped) {
                    switch(bounds[1]) {
                    default:
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 7: // '\007'
                    case 8: // '\b'
                        health = 6;
                        stateTimer = bounds[9];
                        currentTarget = seeker;
                        defaultDir = directionTo(seeker.posX - posX, seeker.posY - posY);
						setSequence(bounds[17] + getDefaultDir());
                        break;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }



    private boolean findAlly() {
        Creature player = GameCanvas.player;
        // Every object in group 5 is cast to Monster. Ranged types 2, 3, 4, 12 and 21 look for
        // type-14 monsters within half of bounds[14], and type 14 looks for those ranged types
        // within the full bounds[14]. A type never matches itself.
        Entity monsters[] = GameCanvas.objects[5];
        int count = monsters.length;
        int j = 0;
        Monster nearest = null;
        // The large starting distance means that when no candidate is found, a living current
        // target within range is kept.
        int nearestDistance = 999999;
        Monster other = null;
        switch(bounds[1]) {
        case 2:
        case 3:
        case 4:
        case 12:
        case 21:
            for(j = 0; j < count; j++) {
                other = (Monster)monsters[j];
                switch(other.bounds[1]) {
                default:
                    break;

                case 14:
                    if(other.health != 1 && other.state > 0 && other.active) {
                        int distance = Math.max(Math.abs(other.posX - posX), Math.abs(other.posY - posY));
                        if(distance <= bounds[14] >> 1 && GameCanvas.isReady() && distance < nearestDistance) {
                            nearestDistance = distance;
                            nearest = other;
                        }
                    }
                    break;
                }
            }

            // A dead or missing target is replaced by the nearest candidate, which can be null. A
            // living target within range is kept unless a candidate is nearer. A target out of
            // range or not ready is replaced.
            if(currentTarget == null || currentTarget.state <= 0) {
                currentTarget = nearest;
            } else {
                int targetDistance = Math.max(Math.abs(currentTarget.posX - posX), Math.abs(currentTarget.posY - posY));
                if(targetDistance <= bounds[14] && GameCanvas.isReady()) {
                    if(targetDistance > nearestDistance) {
                        currentTarget = nearest;
                    }
                } else {
                    currentTarget = nearest;
                }
            }
            if(currentTarget != null) {
                // Ranged types report true even when the kept target is the player, but they
                // switch to pursue only for other targets.
                if(health != 14 && currentTarget != player) {
                    health = 14;
                    stateTimer = bounds[9];
                }
                return true;
            }
            break;

        case 14: // '\016'
            for(j = 0; j < count; j++) {
                other = (Monster)monsters[j];
                switch(other.bounds[1]) {
                default:
                    break;

                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 12: // '\f'
                case 21: // '\025'
                    if(other.health != 1 && other.health != 0 && other.state > 0 && other.active) {
                        int distance = Math.max(Math.abs(other.posX - posX), Math.abs(other.posY - posY));
                        if(distance <= bounds[14] && GameCanvas.isReady() && distance < nearestDistance) {
                            nearestDistance = distance;
                            nearest = other;
                        }
                    }
                    break;
                }
            }

            if(currentTarget == null || currentTarget.state <= 0) {
                currentTarget = nearest;
            } else {
                int targetDistance = Math.max(Math.abs(currentTarget.posX - posX), Math.abs(currentTarget.posY - posY));
                if(targetDistance <= bounds[14] && GameCanvas.isReady()) {
                    if(targetDistance > nearestDistance) {
                        currentTarget = nearest;
                    }
                } else {
                    currentTarget = nearest;
                }
            }
            // Type 14 reports true only for a non-player target.
            if(currentTarget != null && currentTarget != player) {
                if(health != 14) {
                    health = 14;
                    stateTimer = bounds[9];
                }
                return true;
            }
            break;
        }
        return false;
    }

    private boolean canSee(Sprite entity) {
        boolean inFront = false;
        // A bounds[15] value of 1 gives all-round sight.
        if (bounds[15] == 1)
        	return true;
        switch(bounds[1]) {
	       case 0: // '\0'
	       case 1: // '\001'
	       case 7: // '\007'
	       case 8: // '\b'
 	           int dx = entity.posX - posX;
	           int dy = entity.posY - posY;
	           if(health != 2){ 
	               // Melee types only see the half-plane ahead. Facing 0 looks toward +x, 1 toward
	               // -x, 2 toward -y and 3 toward +y.
	               switch(defaultDir) {
	               case 0: // '\0'
	                   if(dx >= 0) {
	                       inFront = true;
	                   }
	               break;
	               case 1: // '\001'
	                   if(dx <= 0) {
	                       inFront = true;
	                   }
	               break;
	               case 2: // '\002'
	                   if(dy <= 0) {
	                       inFront = true;
	                   }
	               break;
	               case 3: // '\003'
	                   if(dy >= 0) {
	                       inFront = true;
	                   }
	               break;
	               }
	           } else {
	               // While walking, the test uses the dot product with the heading. With heading
	               // (10, 0), an entity at dx = -5 gives -50, so it is not seen.
	               if(dx * targetDx + dy * targetDy >= 0) {
	                   inFront = true;
	               }
	           }
	           if(inFront) {
	               return true;
	           }
	           return false;
	       default:
	       	break;
        }        
       
        return true;
    }

    private boolean canAggro() {
        // Only type 14 returns false; every other type may resume walking from alert.
        switch(bounds[1]) {
        case 0: // '\0'
        case 1: // '\001'
        case 7: // '\007'
        case 8: // '\b'
            return true;

        case 14: // '\016'
            return false;
        }
        return true;
    }

    private boolean hasTarget() {
        // An attack is allowed only against a living target within bounds[10] that
        // GameCanvas.isReady permits.
        if(currentTarget == null || currentTarget.state <= 0) {
            return false;
        }
        int dx = currentTarget.posX - posX;
        int dy = currentTarget.posY - posY;
        int distance = Math.abs(dx) >= Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        boolean canAttack = false;
        if(distance <= bounds[10]) {
            canAttack = GameCanvas.isReady();
        }
        switch(bounds[1]) {
        default:
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 12: // '\f'
        case 14: // '\016'
        case 21: // '\025'
            // Ranged types and type 14 hold the attack back when randomTick is above 512.
            if(canAttack && GameCanvas.randomTick > 512) {
                canAttack = false;
            }
            break;
        }
        return canAttack;
    }

    private boolean followRoute(int dt) {
        // Returns whether the monster is moving this tick. Without a path, the spawn facing is
        // restored, except during pursuit.
        if(partner == null) {
            if(health != 14) {
                defaultDir = phase;
            }
            return false;
        }
        boolean flag = false;
        // On the first call, both indices point at point 0. That makes pathLength 0, so
        // stepTowards snaps the monster onto point 0 at once.
        if(pathIndex == -1) {
            pathIndex = 0;
            prevPathIndex = 0;
            flag = true;
        }
        Point point = partner.points[pathIndex];
        Point point1 = partner.points[prevPathIndex];
        if(flag) {
            targetDx = point.x - posX;
            targetDy = point.y - posY;
            flag = false;
            computeStep(point1, point);
        } else if(health == 14 && bounds[1] == 14) {
            targetDx = point.x - posX;
            targetDy = point.y - posY;
        }
        defaultDir = directionTo(targetDx, targetDy);
        if(!stepTowards(point1, point, speed, dt)) {
            flag = true;
        } else {
            // On arrival the monster snaps to the point. With a route it faces route.xs and waits
            // route.ys ticks; without one it waits idleLimit ticks, and only at the two ends of
            // the path.
            posX = point.x;
            posY = point.y;
            fixedX = posX << 6;
            fixedY = posY << 6;
            if(route != null) {
                defaultDir = route.xs[pathIndex];
                if(moveTimer < route.ys[pathIndex]) {
                    return false;
                }
            } else if(moveTimer < idleLimit && (pathIndex == 0 || pathIndex == partner.length - 1)) {
	            return false;
            }
            // After the wait, the monster advances to the next point and prepares the new heading
            // and step. A zero-length segment reports not moving.
            advanceRoute();
            Point point2 = partner.points[pathIndex];
            Point point3 = partner.points[prevPathIndex];
            targetDx = point2.x - posX;
            targetDy = point2.y - posY;
            computeStep(point3, point2);
            defaultDir = directionTo(targetDx, targetDy);
            if(targetDx != 0 || targetDy != 0) {
                flag = true;
            }
        }
        return flag;
    }

    private boolean steerAlongRoute(int dt) {
        // Used by roam and needs currentTarget set. Returns true only when the monster kept moving
        // along its current direction without arriving.
        if(partner == null) {
            return false;
        }
        boolean flag = false;
        if(pathIndex == -1) {
            pathIndex = 0;
            prevPathIndex = 0;
            flag = true;
        }
        Point point = partner.points[pathIndex];
        Point point1 = partner.points[prevPathIndex];
        int i = point.x - posX;
        int j = point.y - posY;
        int k = Math.abs(i) >= Math.abs(j) ? Math.abs(i) : Math.abs(j);
        if(flag) {
            if(bounds[1] == 0 || bounds[1] == 1 || bounds[1] == 7 || bounds[1] == 8) {
                targetDx = i;
                targetDy = j;
                computeStep(point1, point);
            }
            flag = false;
        }
        defaultDir = directionTo(targetDx, targetDy);
        // Farther than 4 from the current point, the monster tries a step toward that point,
        // reverses pathStep and tries a step toward the point the other way. Each trial measures
        // the Chebyshev distance to currentTarget, and 0x10000 marks a trial that arrived or did
        // not run.
        if(k > 4) {
            int l = fixedX;
            int i1 = fixedY;
            int j1 = 0;
            int k1 = 0;
            int l1 = 0x10000;
            int i2 = 0x10000;
            if(!stepTowards(point1, point, speed, dt)) {
                int j2 = currentTarget.posX - posX;
                int k2 = currentTarget.posY - posY;
                l1 = Math.abs(j2) >= Math.abs(k2) ? Math.abs(j2) : Math.abs(k2);
                j1 = fixedX;
                k1 = fixedY;
                flag = true;
            }
            int l2 = pathIndex;
            int i3 = pathStep;
            pathStep = -pathStep;
            advanceRoute();
            Point point2 = partner.points[pathIndex];
            Point point3 = partner.points[prevPathIndex];
            // The reverse trial runs only when the index actually changed and the monster has been
            // moving for more than bounds[12] << 4 ticks or has just started.
            if(pathIndex != l2 && (moveTimer > bounds[12] << 4 || moveTimer == 0)) {
                if(!stepTowards(point3, point2, speed, dt)) {
                    int j3 = currentTarget.posX - posX;
                    int k3 = currentTarget.posY - posY;
                    i2 = Math.abs(j3) >= Math.abs(k3) ? Math.abs(j3) : Math.abs(k3);
                }
                moveTimer = 0;
            }
            // When the reverse trial gets closer (for example, 90 against 120), the reversed
            // direction is adopted and the saved position is restored. Otherwise the original
            // indices and step come back, and the monster stays at the first trial's position.
            if(i2 < l1) {
                int l3 = point2.x - posX;
                int i4 = point2.y - posY;
                targetDx = l3;
                targetDy = i4;
                Point point4 = partner.points[pathIndex];
                Point point5 = partner.points[prevPathIndex];
                computeStep(point5, point4);
                fixedX = l;
                fixedY = i1;
                posX = fixedX >> 6;
                posY = fixedY >> 6;
                flag = false;
            } else {
                prevPathIndex = pathIndex;
                pathIndex = l2;
                pathStep = i3;
                if(flag) {
                    fixedX = j1;
                    fixedY = k1;
                } else {
                    fixedX = l;
                    fixedY = i1;
                }
                posX = fixedX >> 6;
                posY = fixedY >> 6;
            }
        } else {
            // Within 4 of the point, the monster snaps onto it and advances. Melee types recompute
            // their heading for the new segment.
            posX = point.x;
            posY = point.y;
            fixedX = posX << 6;
            fixedY = posY << 6;
            advanceRoute();
            if(bounds[1] == 0 || bounds[1] == 1 || bounds[1] == 7 || bounds[1] == 8) {
                Point point3 = partner.points[pathIndex];
                Point point4 = partner.points[prevPathIndex];
                int i3 = point3.x - posX;
                int k3 = point3.y - posY;
                targetDx = i3;
                targetDy = k3;
                computeStep(point4, point3);
            }
        }
        return flag;
    }

    private boolean tryCharge() {
        // Teleporting movement along the path. It returns true only when the monster was
        // relocated, which happens only when called in state 18.
        if(partner == null) {
            return false;
        }
        // Nothing happens until the monster has stood still for bounds[12] ticks.
        if(moveTimer < bounds[12]) {
            return false;
        }
        if(pathIndex == -1) {
            pathIndex = 0;
        }
        Point dest = partner.points[pathIndex];
        int dx = dest.x - posX;
        int dy = dest.y - posY;
        int distance = Math.abs(dx) >= Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        defaultDir = directionTo(targetDx, targetDy);
        Creature player = GameCanvas.player;
        int relocate = 0;
        // Outside states 18 and 19, a leap starts only when randomTick is 255 or less. It switches
        // to leap state 19 and still returns false.
        if(GameCanvas.randomTick > 255 && health != 18 && health != 19) {
            return false;
        }
        if(health == 18) {
            relocate = 1;
            moveTimer = 0;
        } else {
            relocate = 0;
            health = 19;
        }
        if(relocate != 0) {
            // jump to the next path point that is far from the player or clear of the player's box, else to the tenth tried
            pathIndex = GameCanvas.randomTick % partner.length;
            boolean placed = false;
            short tries = 0;
            while(!placed) { 
                tries++;
                pathIndex += pathStep;
                if(pathIndex < 0) {
                    pathIndex = partner.length - 1;
                }
                if(pathIndex >= partner.length) {
                    pathIndex = 0;
                }
                Point spot = partner.points[pathIndex];
                posX = spot.x;
                posY = spot.y;
                targetDx = spot.x - player.posX;
                targetDy = spot.y - player.posY;
                distance = Math.abs(targetDx) >= Math.abs(targetDy) ? Math.abs(targetDx) : Math.abs(targetDy);
                if(distance > 400 || tries >= 10) {
                    placed = true;
                }
                if(!collidesWithBox(player.posX + player.bounds[2], player.posY + player.bounds[3], player.posX + player.bounds[4], player.posY + player.bounds[5])) {
                    placed = true;
                }
            }
        }
        return relocate != 0;
    }

    private void advanceRoute() {
        // pathStep gives the direction. For example, with a path of length 4 and pingPong set,
        // index 3 stepping forward reflects to index 2 with previous 3 and step -1.
        prevPathIndex = pathIndex;
        pathIndex += pathStep;
        if(pathIndex < 0) {
            // Below zero, pingPong bounces forward to index 1. A closed path wraps to the last
            // point. An open path stays on point 0.
            if(pingPong) {
                pathIndex = 1;
                prevPathIndex = 0;
                pathStep = 1;
            } else if(partner.closed) {
                pathIndex = partner.length - 1;
                prevPathIndex = 0;
            } else {
                pathIndex = 0;
                prevPathIndex = 0;
            }
        }
        // Past the end, a closed path wraps to 0 with previous set to the last point. An open one
        // without pingPong stays on the last point.
        if(pathIndex >= partner.length) {
            if(pingPong) {
                pathIndex = partner.length - 2;
                prevPathIndex = partner.length - 1;
                pathStep = -1;
            } else if(partner.closed) {
                pathIndex = 0;
                prevPathIndex = partner.length - 1;
            } else {
                pathIndex = partner.length - 1;
            }
        }
    }



    // =====================================================================
    //   paint
    // =====================================================================

    /**
     * Draws the monster relative to the camera with its alert icon and,
     * from level 5 on, a health bar for some types.
     */
    public final void paint() {
        // Hidden state 1 and dead state 17 are not drawn. The clip covers the 208 by 208 view.
        if(health == 1 || health == 17) {
            return;
        }
        short yOffset = bounds[3];
        GameCanvas.graphics.setClip(0, 0, 208, 208);

        try {
            // World coordinates become screen coordinates by subtracting the scroll origin, and
            // bounds[3] shifts the sprite vertically.
            frames[groupIndex].draw(animId, frame, GameCanvas.graphics, (posX - GameCanvas.scrollOriginX), (posY + yOffset - GameCanvas.scrollOriginY));

            // Frame 10 marks the first half of the chase wind-up. Frame 19 marks chase,
            // preparation and firing for every type except 10. Both are drawn 46 above the sprite.
            if((health == 6) && stateTimer < (bounds[9] >> 1)) {
                GameCanvas.spritesSprite.drawFrameTransformed(10, GameCanvas.graphics, (posX - GameCanvas.scrollOriginX) - 2, ((posY + yOffset) - GameCanvas.scrollOriginY) - 46, 0);
            } else if(
		           (bounds[1] != 10)
		           && (health == 6
		           || health == 10 ||
		           health == 11 )) {
                GameCanvas.spritesSprite.drawFrame(19, GameCanvas.graphics, (posX - GameCanvas.scrollOriginX) - 2, ((posY + yOffset) - GameCanvas.scrollOriginY) - 46);
            } 
        } catch(Exception e) {
            e.printStackTrace();
        }

        // From level 5 on, types 2, 3, 4 and 21, and type 14 outside state 0, show a 32-pixel bar
        // 5 above the hit box.
        if(GameCanvas.level >= 5) {
	       switch(bounds[1]) {        
		    case 2: // '\002'
		    case 3: // '\003'
		    case 4: // '\004'
		    case 21: // '\025'
 	           break;
	       case 14: // '\016'
	           if(health == 0) {
	               return;
	           }
	           break;
        	   default:
	           return;
	       }
           Rect hitBox = getHitBox();
           int x = posX - GameCanvas.scrollOriginX - 16;
           int y = hitBox.top - GameCanvas.scrollOriginY - 5;
           byte barWidth = 32;
           GameCanvas.graphics.setColor(0, 255, 0);
           GameCanvas.graphics.drawLine(x, y, x + barWidth, y);
           GameCanvas.graphics.setColor(255, 0, 0);
           // A full green line is overdrawn in red from the remaining fraction onward. For
           // example, state 15 of 40 gives (15 << 5) / 40 = 12, so red runs from x + 12 to x + 32.
           if(state < bounds[0]) {
               int healthLength = (state << 5) / bounds[0];
               GameCanvas.graphics.drawLine(x + healthLength, y, x + barWidth, y);
           }
        }
    }



    // =====================================================================
    //   movement and npc-to-npc interaction methods
    // =====================================================================

    /**
     * Picks the nearest visible listener object (key 68, or 67 for types 0 and 8)
     * within half the detection range and starts pulling it in.
     */
    private boolean findPrey() {
		int bestDistance = 999999;
		Sprite nearest = null;
        int l = 0;
        if(GameCanvas.listeners == null) {
            return false;
        }
        // Listener lists are keyed by Integer. Types 0 and 8 look under 67, and all other types
        // under 68.
        Vector candidates = (Vector)GameCanvas.listeners.get(new Integer(68));
        switch(bounds[1]) {
            default:
            	break;
            case 0:
			case 8:
                candidates = (Vector)GameCanvas.listeners.get(new Integer(67));
                break;
        }
        if(candidates == null) {
            return false;
        }
        for(l = 0; l < candidates.size(); l++) {
            Sprite candidate;
            int distance;
            // A candidate must be in state 1, within half of bounds[14], visible to canSee, have
            // its flipped flag set, and be nearer than the best found so far.
            if((candidate = (Sprite)candidates.elementAt(l)).state != 1 || (distance = Math.max(Math.abs(candidate.posX 
            		- posX), Math.abs(candidate.posY - posY))) > bounds
            		[14] >> 1 || !canSee(candidate) || !candidate.flipped || distance >= bestDistance) {
                continue;
            }
            bestDistance = distance;
            nearest = candidate;
        }

        if( nearest != null) {
            // The facing is measured from a point 18 above the monster, which is where
            // moveProjectile pulls the object. Setting the object's state to 0 removes it from any
            // other monster's search.
            defaultDir = directionTo(nearest.posX - posX, nearest.posY - (posY - 18));
            target = nearest;
            target.state = 0;
            health = 7;
            fixedProjX = target.posX << 6;
            fixedProjY = target.posY << 6;
            animFrame = 3;
            return true;
        }
        return false;
    }

    /**
     * Moves the pulled object toward the monster in fixed point.
     * Returns true once it is within 24 units.
     */
    private boolean moveProjectile(Sprite entity, int dt) {
        // The gap is measured to (posX, posY - 18) using the Chebyshev distance; under 24 counts
        // as arrived.
        int dx = posX - target.posX;
        int dy = posY - 18 - target.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int distance = absDx <= absDy ? Math.abs(dy) : Math.abs(dx);
        if(distance < 24) {
            return true;
        }
        // The direction is scaled so the major axis is 64. For example, dx = -100 and dy = -50
        // give -64 and -32, so with dt = 1 the fixed coordinates move by -6 and -3 per tick.
        int dirX = (dx << 6) / distance;
        int dirY = (dy << 6) / distance;
        distance = absDx <= absDy ? Math.abs(dy) : Math.abs(dx);
        int preStep = (dt * 6 * dirX) >> 6;
        fixedProjX += preStep;
        preStep = (dt * 6 * dirY) >> 6;
        fixedProjY += preStep;
        entity.posX = fixedProjX >> 6;
        entity.posY = fixedProjY >> 6;
        return false;
    }

    /**
     * Turns toward the given sprite and switches to state 15 aimed at it.
     */
    private void aggroOn(Sprite target) {
        // The target's position is stored in projX and projY, and both timers restart so that roam
        // state 15 begins its own timing.
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        currentTarget = target;
        defaultDir = directionTo(dx, dy);
		setSequence(bounds[17] + getDefaultDir());
        health = 15;
        projX = target.posX;
        projY = target.posY;
        moveTimer = 0;
        stateTimer = 0;
    }

    /**
     * Sends other visible monsters in states 0, 2, 7 or 8 after the current target.
     */
    private void alertPack() {
        // Only monsters in the current visible list react, and only those idling, walking or
        // pulling.
        Entity visible[] = GameCanvas.visibles;
        int count = GameCanvas.visibleCount;
        for(int i = 0; i < count; i++) {
            if(visible[i].kind == 5) {
                Monster other;
                if((other = (Monster)visible[i]) != this) {
                    switch(other.health) {
                    default:
                        break;

                    case 0: // '\0'
                    case 2: // '\002'
	                case 7: // '\007'
	                case 8: // '\b'
                        other.aggroOn(currentTarget);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Reset monster state from spawn parameters and link its path and route objects.
     */
    public final void reset()
    {
        // Hit points come from bounds[0], and the starting behaviour state comes from timeout.
        state = bounds[0];
        defaultDir = phase;
        health = timeout;
        posX = offsetX;
        posY = offsetY;
		setSequence(bounds[17] + getDefaultDir());
        moveTimer = 0;
        hitCount = 0;
        pathIndex = -1;
        stateTimer = 0;
        targetDx = 0;
        targetDy = 0;
        target = null;
        currentTarget = null;
        projectileKind = 5;
        projX = -1;
        projY = -1;
        engaged = true;
        alerted = false;
        partner = null;
        int i = 0;
        if(timers != null) {
            // Links use group in the high 16 bits and slot in the low 16. Group 4 is the path and
            // group 9 is the route. The loop stops at the first path link, so a route link is only
            // read if it comes before that link.
            for(i = 0; i < timers.length; i++) {
                int link = timers[i];
                int slot = link & 0xFFFF;
                int group = link >> 16;
                if(group == 4) {
                    partner = (Path2)GameCanvas.objects[group][slot];
                    break;
                }
                if(group == 9) {
                    route = (Path)GameCanvas.objects[group][slot];
                }
            }

        }
        // The monster spawns on the first path point unless it starts in state 17 or 9. The
        // fixed-point position is then seeded from whichever position applies.
        if(partner != null && (health != 17 && health != 9)) {
            Point start = partner.points[0];
            posX = start.x;
            posY = start.y;
        }
        fixedX = posX << 6;
        fixedY = posY << 6;
		setSequence(bounds[17] + getDefaultDir());
        active = true;
        summonCount = 0;
    }

    /**
     * Applies damage and the type-specific reactions to it.
     */
    public final void onEvent(int event)
    {
        // Damage is subtracted before any type reaction, and type 11 also loses the hit points.
        state -= event;
        switch(bounds[1]) {
        default:
        	break;

        case 12: // '\f'
        case 21: // '\025'
            // Types 12 and 21 with pingPong set count hits, and the fourth hit starts retreat
            // state 21.
            if(pingPong) {
                summonCount++;
                if(summonCount > 3) {
                    health = 21;
                    attackTimer = 0;
                }
                break;
            }
            break;

        case 11: // '\013'
            // Type 11 starts die state 24, freezes the player, sets currentTarget's health to 0
            // and skips the death check.
            health = 24;
            GameCanvas.player.frozen = true;
            currentTarget.health = 0;
            return;
        }
        // Hit points are clamped at 0 and the monster enters dying state 16.
        if(state <= 0) {
            state = 0;
            health = 16;
        }
        if(state == 0 && bounds[1] == 14 && GameCanvas.mapType >= 5) {
            GameCanvas.player.state = 0;
        }
        // Once a type-21 monster falls to 10 or less, linked group-2 events are triggered and
        // linked type-21 monsters have their hit points set to 10. For example, 12 minus 5 leaves
        // 7, which triggers this.
        if(state <= 10 && bounds[1] == 21) {
            for(int i = 0; timers != null && i < timers.length; i++) {
                int link = timers[i];
                int slot = link & 0xFFFF;
                int group = link >> 16;
                if(group == 2) {
                    GameEvent trigger;
                    (trigger = (GameEvent)GameCanvas.objects[group][slot]).triggered = true;
                } else {
			        Sprite linked;
                    if(group == 5 && (linked = (Monster)GameCanvas.objects[group][slot]).bounds[1] == 21) {
                        linked.state = 10;
                    }
                }
            }
        }

    }


    public static boolean canDespawn() {
        // Always returns false.
        return false;
    }

    /**
     * Switches to the stagger state, counting the hit.
     */
    public final void markDead()
    {
        // A hit during a stagger already in progress is neither counted nor restarted.
        if(health != 20) {
            hitCount++;
            health = 20; 
        }
    }

    /**
     * Compute damage hit box at scale 1:1.
     */
    public final Rect getHitBox()
    {
        // The box is left bounds[2], top bounds[6], right bounds[4] and bottom bounds[5], each
        // offset by the position.
        return new Rect(bounds[2] + posX, bounds[6] + posY, bounds[4] + posX, bounds[5] + posY);
    }

    /**
     * Sets the projectile launch offset for the current type and direction.
     */
    private void setAimOffsets() {
        // Offsets are relative to posX and posY and depend on the type group and facing. Type 14
        // keeps whatever values it already has.
        switch(bounds[1]) {
        default:
        	break;

        case 1: // '\001'
        case 7: // '\007'
        case 8: // '\b'
	       switch(defaultDir) {
	       case 0: // '\0'
	           launchOffsetX = 27;
	           launchOffsetY = -18;
	       break;
	       case 1: // '\001'
	           launchOffsetX = -27;
	           launchOffsetY = -18;
	       break;
	       case 2: // '\002'
	           launchOffsetX = 9;
	           launchOffsetY = -23;
	       break;
	       case 3: // '\003'
	           launchOffsetX = 4;
	           launchOffsetY = -12;
	       break;
	       }
	       break;

        case 10: // '\n'
            launchOffsetX = 0;
            launchOffsetY = -10;
            break;

        case 0: // '\0'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 12: // '\f'
        case 21: // '\025'
	       switch(defaultDir) {
	           case 0: // '\0'
	               launchOffsetX = 30;
	               launchOffsetY = -30;
	           break;
	           case 1: // '\001'
	               launchOffsetX = -25;
	               launchOffsetY = -30;
	           break;
	           case 2: // '\002'
	               launchOffsetX = -5;
	               launchOffsetY = -45;
	           break;
	           case 3: // '\003'
	               launchOffsetX = 5;
	               launchOffsetY = -25;
	           break;
	       }
	       break;
        case 14: // '\016'
            break;
        }
    }

    /**
     * Get default animation direction. Types 10 and 11 always use 0.
     */
    public final int getDefaultDir() {
        // Types 10 and 11 have a single sequence per action, so the index is bounds[17] plus 0.
        if(bounds[1] == 11 || bounds[1] == 10) {
            return 0;
        } else {
            return super.getDefaultDir();
        }
    }

    /**
     * Advances one fixed-point step from origin toward dest. Returns true and
     * snaps to dest once the segment length is covered.
     */
    private boolean stepTowards(Point origin, Point dest, int rate, int dt) {
        // A zero heading counts as arrived at once.
        if(targetDx == 0 && targetDy == 0) {
            return true;
        }
        // The step is rate * dt. It is scaled by stepX and stepY and shifted back, so with stepX
        // 64, speed 1 and dt 1, fixedX grows by 1.
        int step = (rate << 6) * dt >> 6;
        fixedX += stepX * step >> 6;
        fixedY += stepY * step >> 6;
        posX = fixedX >> 6;
        posY = fixedY >> 6;
        // Progress is the Manhattan distance from the segment's start point, compared with
        // pathLength. Reaching it snaps the position to dest, but not fixedX and fixedY.
        int travelled = Math.abs(posX - origin.x) + Math.abs(posY - origin.y);
        if(travelled >= pathLength) {
            posX = dest.x;
            posY = dest.y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computes the segment length and the per-tick step for the current heading.
     */
    private void computeStep(Point origin, Point dest) {
        // pathLength is the Manhattan length between the two points. The major axis gets a step of
        // ±64, and the minor axis gets a step scaled by the heading ratio.
        pathLength = Math.abs(dest.x - origin.x) + Math.abs(dest.y - origin.y);
        if(targetDx == 0 && targetDy == 0) {
            stepX = 0;
            stepY = 0;
        } else if(Math.abs(targetDx) >= Math.abs(targetDy)) {
            // For example, targetDx = 100 and targetDy = -40 give stepX = 64 and stepY = -2560 /
            // 100 = -25, since integer division truncates.
            stepY = (targetDy << 6) / Math.abs(targetDx);
            if(targetDx > 0) {
                stepX = 64;
            } else {
                stepX = -64;
            }
        } else {
            stepX = (targetDx << 6) / Math.abs(targetDy);
            if(targetDy > 0) {
                stepY = 64;
            } else {
                stepY = -64;
            }
        }
    }

    /**
     * Whether the second point of this monster's path lies inside the box of
     * the player's current target when that target is of type 21.
     */
    public final boolean isLeaderOnLine() {
        Monster leader;
        // The player's target is cast to Monster. The path needs at least two points for the test
        // below.
        leader = (Monster) GameCanvas.player.target;
        if(partner == null || leader == null || leader.bounds[1] != 21) {
            return false;
        }
        // The test uses the same box edges as getHitBox, inclusive on all four sides.
        if(partner.points[1].x >= leader.posX + leader.bounds[2] && partner.points[1].x <= leader.posX +
                                                                                   leader.bounds[4] &&
           partner.points[1].y >= leader.posY + leader.bounds[6] && partner.points[1].y <= leader.posY +
                                                                                   leader.bounds[5]) {
            return true;
        } else {
            return false;
        }
    }
}
