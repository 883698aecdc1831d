/*
 * Drives an animated actor whose health field works as a state number from 0 to 8, and update
 * dispatches on that number. reset places it at its offset in landing state 5 with the player as
 * target. stop puts it in state 0 and takes the next spell kind from the current Timing sequence.
 * In state 1, applyAi counts timer up by chance; reaching duration leads through the grab and
 * throw animations to a Projectile launch and back to state 5. onEvent drains state.
 */
import java.util.Vector;

public final class Actor extends Sprite implements Tables {
    public int timer;
    public int duration;
    public Creature target;
    public Projectile projectile;
    public int castOffsetX;
    public int castOffsetY;
    public int pathIndex;
    public int spellKind;
    public int loops;
    public int delayTimer;
    public int wait;

    /**
     * Draws at the position shifted by bounds entries 2 and 3 and by the scroll origin; an
     * exception from drawing is printed and swallowed so paint still returns normally.
     */
    public final void paint() {

        short offsetX = this.bounds[2];
        short offsetY = this.bounds[3];

        GameCanvas.graphics.setClip(0, 0, 208, 208);

        try {
            this.frames[this.groupIndex].draw(
                    this.animId,
                    this.frame,
                    GameCanvas.graphics,
                    this.posX + offsetX - GameCanvas.scrollOriginX,
                    this.posY + offsetY - GameCanvas.scrollOriginY
            );
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public Actor(int x, int y, int defaultDir) {
        super(x, y, defaultDir, 3);
    }

    public final void update(int elapsed) {
        switch (health) {
            case 0:
                updateIdle(elapsed);
                break;

            case 1:
                updateRun(elapsed);
                break;

            case 2:
                updateGrab(elapsed);
                break;

            case 3:
                updateThrow(elapsed);
                break;

            case 4:
                updateWait(elapsed);
                break;

            case 5:
                updateLand(elapsed);
                break;

            case 6:
                updateFall(elapsed);
                break;

            case 7:
                updateStun(elapsed);
                break;

            case 8:
                updateHit(elapsed);
                break;
        }
    }

    /**
     * applyOffsets runs first because the cast offsets depend on bounds[1] and defaultDir. State 5
     * only animates, so the actor then waits until stop, onEvent or release changes health.
     */
    public final void reset() {
        applyOffsets();
        health = 5;
        target = GameCanvas.player;
        posX = offsetX;
        posY = offsetY;
        setSequence(bounds[7] + getDefaultDir());
        pathIndex = -1;
        state = bounds[0];
    }

    public final void stop() {
        timer = 0;
        health = 0;
        advanceFrame();
    }

    /**
     * Steps cyclically through the Timing sequence, e.g. with 3 entries pathIndex goes 0, 1, 2, 0;
     * each step also restarts the count so applyAi needs eight count-ups before a grab.
     */
    private void advanceFrame() {
        pathIndex++;

        if (pathIndex >= GameCanvas.currentConfig.sequence.length) {
            pathIndex = 0;
        }

        spellKind = (byte) GameCanvas.currentConfig.sequence[pathIndex];
        timer = 0;
        duration = 8;
    }

    /**
     * At zero, inDialog is cleared, bubbles in group 66 explode, and projectiles (64) and bursts
     * (65) go through removeListener. Otherwise state 7 becomes 8 and any state but 4 and 8
     * becomes 4, so a running wait or hit reaction is not restarted.
     */
    public final void onEvent(int amount) {
        state -= amount;
        if (state <= 0) {
            state = 0;
            GameCanvas.inDialog = false;

            Vector bubbles = (Vector) GameCanvas.listeners.get(new Integer(66));
            if (bubbles != null) {
                // Walking from the end keeps the remaining indices valid if explode or
                // removeListener takes an element out of the same Vector.
                for (int index = bubbles.size() - 1; index >= 0; index--) {
                    ((Bubble) bubbles.elementAt(index)).explode();
                }
            }

            Vector projectiles = (Vector) GameCanvas.listeners.get(new Integer(64));
            if (projectiles != null) {
                for (int index = projectiles.size() - 1; index >= 0; index--) {
                    Projectile projectile = (Projectile) projectiles.elementAt(index);
                    GameCanvas.removeListener(projectile, projectile.kind);
                }
            }

            Vector bursts = (Vector) GameCanvas.listeners.get(new Integer(65));
            if (bursts != null) {
                for (int index = bursts.size() - 1; index >= 0; index--) {
                    GameCanvas.removeListener((Burst) bursts.elementAt(index), 65);
                }
            }
        } else if (health != 8 && health != 4) {
            if (health == 7) {
                health = 8;
            } else {
                health = 4;
            }
        }
    }

    private void updateIdle(int elapsed) {
        animate(bounds[7] + getDefaultDir(), elapsed);

        if (GameCanvas.freezeTimer == 0) {
            health = 1;
        }
    }

    private void updateLand(int elapsed) {
        animate(bounds[7] + getDefaultDir(), elapsed);
    }

    /**
     * When timer reaches duration the actor enters grab state 2 and timer restarts at 0.
     */
    private void countUp() {
        timer++;
        if (timer >= duration) {
            health = 2;
            timer = 0;
        }
    }

    private void countDown() {
        timer--;
        if (timer < 0) {
            timer = 0;
        }
    }

    private void updateRun(int elapsed) {
        animate(bounds[7] + getDefaultDir(), elapsed);
    }

    /**
     * gap counts player hits still needed and progress the count-ups still missing; each chance is
     * a base plus a step times their difference, e.g. mode 0 with baseChance 30, chanceStep 5,
     * progress 8 and gap 3 gives 30 + 5 * 5 = 55.
     */
    public final void applyAi(int mode) {
        if (health != 1) {
            return;
        }

        Timing timing = GameCanvas.currentConfig;
        int unusedA = 0;
        int unusedB = 0;
        int gap = GameCanvas.player.hitsNeeded - GameCanvas.player.hitsLanded;
        int progress = duration - timer;

        switch (mode) {
            case 0: {
                int chance = timing.baseChance + (progress - gap) * timing.chanceStep;
                if (GameCanvas.randomInRange(0, 100) < chance) {
                    countUp();
                    return;
                }
                break;
            }
            case 1: {
                // Mode 1 rolls a second time with the same chance while timer is below duration,
                // so one call can count up twice.
                int chance = timing.baseChance + (progress - gap) * timing.chanceStep;
                if (GameCanvas.randomInRange(0, 100) < chance) {
                    countUp();
                }

                if (timer < duration && GameCanvas.randomInRange(0, 100) < chance) {
                    countUp();
                    return;
                }
                break;
            }
            case 2: {
                int chance;
                // The far chance uses gap minus progress only when gap leads by more than 3;
                // otherwise it uses progress minus gap, e.g. gap 5 and progress 4 give farBase
                // minus farStep.
                if (gap - 3 > progress) {
                    chance = timing.farBase + (gap - progress) * timing.farStep;
                } else {
                    chance = timing.farBase + (progress - gap) * timing.farStep;
                }

                if (GameCanvas.randomInRange(0, 100) < chance) {
                    countUp();
                    return;
                }

                // A failed far roll gets a second, near roll that can take one step back.
                chance = timing.nearBase + (gap - progress) * timing.nearStep;
                if (GameCanvas.randomInRange(0, 100) < chance) {
                    countDown();
                    return;
                }
                break;
            }
            case 3: {
                int chance = timing.lateBase + (progress - gap) * timing.lateStep;
                if (GameCanvas.randomInRange(0, 100) < chance) {
                    countUp();
                }
                break;
            }
        }
    }

    private void updateGrab(int elapsed) {
        animateStep(bounds[8] + getDefaultDir(), elapsed, false);

        if (isLastFrame()) {
            delayTimer = 0;
            loops = 0;
            health = 3;
        }
    }

    /**
     * While loops is negative the launch waits, raising loops once per 60 elapsed units, e.g.
     * loops -2 waits 120 units; updateGrab leaves it at 0, so launching then starts on the first
     * last-frame tick.
     */
    private void updateThrow(int elapsed) {
        animateStep(bounds[8] + getDefaultDir(), elapsed, false);

        if (isLastFrame()) {
            if (loops < 0) {
                delayTimer += elapsed;
                if (delayTimer >= 60) {
                    loops++;
                    delayTimer -= 60;
                }
                return;
            }

            // If no object can be created the actor stays in state 3 and retries on the next
            // update.
            projectile = (Projectile) GameCanvas.createObject(64);
            if (projectile != null) {
                // The target is moved by its spawn offset only around the launch call, so launch
                // sees the offset position, and the target's own position is restored afterwards.
                target.posX += target.spawnOffsetX;
                target.posY += target.spawnOffsetY;
                projectile.launch(posX + castOffsetX, posY + castOffsetY, target, spellKind, -1, -1);
                target.posX -= target.spawnOffsetX;
                target.posY -= target.spawnOffsetY;
                setSequence(bounds[7] + getDefaultDir());
                health = 5;
            }
        }
    }

    private void updateWait(int elapsed) {
        animate(bounds[10] + getDefaultDir(), elapsed);

        if (isLastFrame()) {
            GameCanvas.duelMenuPending = true;
        }
    }

    public final void release() {
        health = 7;
    }

    private boolean isBlocked() {

        return false;
    }

    private void updateStun(int elapsed) {
        animate(bounds[7] + getDefaultDir(), elapsed);
    }

    private void updateFall(int elapsed) {
        animate(bounds[9] + getDefaultDir(), elapsed);

        if (isLastFrame() && !isBlocked()) {
            health = 7;
        }
    }

    /**
     * Same bounds[10] animation as state 4, but its last frame leads to stun state 7 instead of
     * raising duelMenuPending.
     */
    private void updateHit(int elapsed) {
        animate(bounds[10] + getDefaultDir(), elapsed);

        if (isLastFrame()) {
            health = 7;
        }
    }

    /**
     * bounds[1] values 0 and 2 share one offset set and 1 has another, chosen by defaultDir 0 to
     * 3, e.g. bounds[1] 1 with direction 2 gives (-5, -45); other values keep the previous
     * offsets.
     */
    private void applyOffsets() {
        switch (bounds[1]) {
            case 0:
            case 2:
                switch (defaultDir) {
                    case 0:
                        castOffsetX = 27;
                        castOffsetY = -18;
                        break;

                    case 1:
                        castOffsetX = -27;
                        castOffsetY = -18;
                        break;

                    case 2:
                        castOffsetX = 9;
                        castOffsetY = -23;
                        break;

                    case 3:
                        castOffsetX = 4;
                        castOffsetY = -12;
                        break;
                }
                break;

            case 1:
                switch (defaultDir) {
                    case 0:
                        castOffsetX = 30;
                        castOffsetY = -30;
                        break;

                    case 1:
                        castOffsetX = -25;
                        castOffsetY = -30;
                        break;

                    case 2:
                        castOffsetX = -5;
                        castOffsetY = -45;
                        break;

                    case 3:
                        castOffsetX = 5;
                        castOffsetY = -25;
                        break;
                }
                break;
        }
    }

    /**
     * Built from bounds entries 2, 6, 4 and 5 added to the current position, so the box moves with
     * the actor.
     */
    public final Rect getHitBox() {
        return new Rect(
                bounds[2] + posX,
                bounds[6] + posY,
                bounds[4] + posX,
                bounds[5] + posY);
    }
}
