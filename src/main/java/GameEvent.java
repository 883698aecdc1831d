/*
 * Runs trigger zones on the map: each frame the zone checks whether the player, or the mover the
 * player carries, is inside its rectangle with a positive state, and if so fires a typed action.
 * Actions include warps, camera pans, checkpoint saves, pickups, door and tile swaps, timed
 * mini-games and scripted battles. update calls trigger only while the zone is armed (health 0),
 * and tick advances actions that span frames (health 1 or 3); several of these are state machines
 * driven by the phase field. Linked objects come from the inherited timers array, where each entry
 * packs an object group in the high 16 bits and a slot in the low 16 bits of GameCanvas.objects.
 * The static savedCode and elapsedTime are shared by every instance.
 */
import javax.microedition.lcdui.Image;

public final class GameEvent extends Sprite implements Tables, Constants {
	/**
	 * Selects the branch taken in trigger, tick and paint; targetX, targetY, param, mode and
	 * counter hold different data for each type.
	 */
	public byte type;
	/**
	 * left, top, right and bottom are offsets from posX/posY, and update and paint test them
	 * inclusively.
	 */
	public short left;
	public short top;
	public short right;
	public short bottom;
	/**
	 * When set, trigger ignores later calls once triggered is true, and leaving the zone marks the
	 * event done (2) instead of re-arming it (0).
	 */
	public boolean repeat;
	public boolean triggered;
	/**
	 * Holds milliseconds for types 2, 11, 13 and the hit game, a tick count for types 9 and 15,
	 * and a path point index for type 19.
	 */
	public int counter;
	public int targetX;
	public int targetY;
	public int param;
	public int mode;
	/**
	 * Restored by reset, except that a value of 1 becomes 0.
	 */
	public byte startState;
	public Entity linked;
	public int phase;
	public boolean paused = false;
	/**
	 * While not -1, update copies this into GameCanvas.fadeTarget on every frame of every event;
	 * inFadeWindow sets it and clearFade clears it.
	 */
	public static int savedCode = -1;
	public Animation overlay;
	/**
	 * itemCount, scrollOffset, selectedIndex, scrollPos, timeLeft and hoverIndex belong to the
	 * type 17 countdown game, which runCountdown updates and paint draws.
	 */
	public int itemCount;
	public int scrollOffset;
	public int selectedIndex;
	public int scrollPos;
	public int timeLeft = 0;
	public int hoverIndex = 0;
	public int hits;
	/**
	 * Battle time in milliseconds, shared by all events; accumulate adds to it and the phase 212
	 * branches turn it into score.
	 */
	public static int elapsedTime;



	public GameEvent(int x, int y, byte type) {
		super(x, y, type, 2);
	}

	public final void update(int dt) {
		if (savedCode != -1) {
			GameCanvas.fadeTarget = savedCode;
		}
		Creature creature = GameCanvas.player;
		int deltaX = creature.posX - posX;
		int deltaY = creature.posY - posY;
		// The press only counts when the player's state is positive.
		boolean activePress = creature.state > 0;
		if (type == 9 || (GameCanvas.player.holdMode && (type == 11 || type == 1))) {
			// the carried mover decides the position and whether the press counts
			if (GameCanvas.player.mover.state <= 0 || !GameCanvas.player.holdMode) {
				activePress = false;
			}
			deltaX = GameCanvas.player.mover.posX - posX;
			deltaY = GameCanvas.player.mover.posY - posY;
		}
		// Example: with posX 100, left -12 and right 12, a player x from 88 to 112 inclusive is
		// inside.
		boolean withinBounds = left <= deltaX &&
				top <= deltaY &&
				deltaX <= right &&
				deltaY <= bottom;
		// Firing needs an armed event (health 0). Leaving the zone while running (health 1)
		// resolves it, except for types 13 and 16, which keep running after the player leaves.
		if (withinBounds && activePress) {
			if (health == 0) {
				trigger();
			}
		} else if (health == 1 &&
				type != 13 &&
				type != 16) {
			resolve();
		}
		// Type 4 finishes inside trigger, so it is never ticked.
		if ((health == 1 || health == 3) &&
				type != 4) {
			tick(dt);
		}
	}

	public final void trigger() {
		if (repeat && triggered) {
			return;
		}
		triggered = true;
		// Types 1, 13, 15 and 5 set health themselves; every other type is marked done before the
		// switch, so a type without a case simply ends.
		if (type != 1 && type != 13 &&
				type != 15 && type != 5) {
			health = 2;
		}
		Creature creature = GameCanvas.player;
		int i = 0;
		switch (type) {
			case 1:
				// Labeled block: a blocking monster breaks out to the return below, which leaves
				// health unchanged.
				checkLinks: {
					if (param == 0 && !GameCanvas.player.holdMode) {
						i = 0;
						// Example link: 327683 is 5*65536+3, so group 5 and slot 3.
						while (timers != null && i < timers.length) {
							int slot = timers[i] & 65535;
							int group = timers[i] >> 16;
							Entity entity = GameCanvas.objects[group][slot];
							// Any linked group 5 object whose health is not 17 blocks the warp.
							if (group == 5 && entity.health != 17) {
								break checkLinks;
							}
							i++;
						}
						if (mode != 2) {
							GameCanvas.fadeTarget = 208;
						}
						setTriggered();
						GameCanvas.player.setDestination((short) targetX,
								(short) targetY,
								(byte) defaultDir);
						if (mode == 1) {
							GameCanvas.player.flipPending = true;
						} else if (mode == 3) {
							GameCanvas.player.hidden = false;
							GameCanvas.player.toggleRequested = false;
						}
						health = 2;
					} else if (param == 1 && GameCanvas.player.holdMode) {
						GameCanvas.fadeTarget = 208;
						GameCanvas.player.scheduleDash((short) targetX,
								(short) targetY,
								(byte) defaultDir);
						health = 2;
						return;
					}
					return;
				}
				return;
			case 8:
				GameCanvas.player.resetMovement();
				setTriggered();
				GameCanvas.player.walkTo(true, targetX, targetY);
				return;
			case 11:
				// The same blocking check as type 1, but a blocked event is re-armed to health 0.
				i = 0;
				while (timers != null && i < timers.length) {
					int slot = timers[i] & 65535;
					int group = timers[i] >> 16;
					Entity entity = GameCanvas.objects[group][slot];
					if (group == 5 && entity.health != 17) {
						health = 0;
						return;
					}
					i++;
				}
				// The timed state (health 1, counter 0) starts only for targetX 0 without hold
				// mode or targetX 1 with hold mode; every other case re-arms at once.
				if ((targetX != 0 || GameCanvas.player.holdMode) &&
						(targetX != 1 || !GameCanvas.player.holdMode)) {
					health = 0;
				} else {
					counter = 0;
					health = 1;
				}
				setTriggered();
				return;
			case 5:
				// Checkpoints save only in order: the one whose targetX is lastFacing+1 saves and
				// then advances lastFacing, so each checkpoint saves once.
				if (targetX == GameCanvas.player.lastFacing + 1) {
					GameCanvas.writeSaveState();
					GameCanvas.saveGame(false);
					GameCanvas.player.lastFacing++;
					targetY = 1;
					health = 2;
				}
				i = 0;
				// Fires every linked type 14 event in group 2; on map type 4 it also clears the
				// paused flag of their linked events.
				while (timers != null && i < timers.length) {
					int link = timers[i];
					if ((link >> 16 == 2)) {
						GameEvent event = (GameEvent) GameCanvas.objects[2][link & 65535];
						if (event.type == 14) {
							event.trigger();
							if (GameCanvas.mapType == 4) {
								event.applyToGroup(false);
							}
						}
					}
					i++;
				}
				return;
			case 4:
				setTriggered();
				// targetX 0 casts, targetX 1 selects, and any other targetX plays a burst only
				// when mode is 1.
				if (targetX == 0) {
					GameCanvas.castSpell(targetY, param, (byte) mode);
				} else if (targetX == 1) {
					GameCanvas.selectSpell(targetY);
				} else if (mode == 1) {
					GameCanvas.castSpellBurst(0, 183, (byte) targetX);
				}
				return;
			case 9:
				if (param != -1) {
					GameCanvas.selectSpell(param);
				}
				GameCanvas.fadeTarget = 208;
				health = 1;
				counter = 0;
				return;
			case 2:
				if (targetX > 0 && targetY > 0) {
					GameCanvas.setCameraTarget(targetX, targetY, false);
					GameCanvas.player.frozen = true;
				}
				health = 1;
				counter = 0;
				return;
			case 0:
				if (param > 0) {
					GameCanvas.selectSpell(param);
				}
				GameCanvas.player.setMoveTarget(targetX, targetY);
				health = 1;
				setTriggered();
				return;
			case 14:
				GameCanvas.setCameraBounds(targetX, targetY, param, mode);
				GameCanvas.resetCamera();
				setTriggered();
				return;
			case 10:
				// Pickup: with targetX 3, secondaryCount rises by 3 here and then drops by 1
				// below, for a net gain of 2. State is capped at 100.
				creature.secondaryCount += targetX;
				creature.primaryCount += targetY;
				if (param > 0) {
					creature.toggleRequested = true;
				}
				if (mode > 0) {
					GameCanvas.stats[14]++;
					creature.state += mode;
					if (creature.state > 100) {
						creature.state = 100;
					}
				}
				if (targetX > 0) {
					creature.secondaryCount--;
					Sprite sprite = new Sprite(posX,
							this.posY, (byte) 0, 68);
					sprite.bounds = GameCanvas.boxStats[1];
					sprite.state = 1;
					GameCanvas.addListener(sprite, 68);
					creature.findNearestItem();
				}
				setTriggered();
				return;
			case 16:
				GameCanvas.player.resetMovement();
				if (targetX > 0 && targetY > 0) {
					GameCanvas.setCameraTarget(targetX, targetY, false);
				}
				GameCanvas.player.frozen = true;
				health = 1;
				phase = 100;
				return;
			case 3:
				GameCanvas.setScreen(6);
				return;
			case 17:
				GameCanvas.player.resetMovement();
				health = 1;
				phase = 201;
				return;
			case 18:
				GameCanvas.player.resetMovement();
				health = 1;
				phase = 211;
				return;
			case 19:
				GameCanvas.player.frozen = true;
				health = 1;
				counter = 0;
				phase = 301;
				return;
			case 6:
				// Needs at least one link, because timers[0] is read without a check; the linked
				// entity is later cast to Guard.
				i = timers[0];
				int slot = i & 65535;
				int group = i >> 16;
				linked = GameCanvas.objects[group][slot];
				health = 1;
				phase = 221;
				return;
			case 15:
				counter = 0;
				health = 1;
				GameCanvas.player.frozen = true;
				frames = new Animation[1];
				frames[0] = new Animation();
				// Failures while reading the door resources are caught and not passed on.
				try {
					frames[0].load(GameCanvas.readResource("/door.mfa"));
					frames[0].image = Image.createImage("/door.png");
				} catch (Exception e) {
				}
				System.gc();
				return;
		}
	}

	/**
	 * Swaps a rectangle of map cells between the source at pixel (targetX, targetY) and the area
	 * under the event's rectangle. The swap moves both the tile bytes and their 2-bit modes, so a
	 * second call undoes the first.
	 */
	private void swapTiles() {
		// Width and height are rounded up to whole 24-pixel cells: a span of 48 gives 2 columns,
		// and a span of 50 gives (50+23)/24 = 3.
		int cols = (right - left + 24 - 1) / 24;
		int rows = (bottom - top + 24 - 1) / 24;
		// Start indices are row*mapWidth+column of the top-left cell of each area.
		int srcStart = (targetY / 24 * GameCanvas.mapWidth) + targetX / 24;
		int dstStart = ((posY + top) / 24 * GameCanvas.mapWidth) + (posX + left) / 24;
		byte[] tiles = GameCanvas.tileData;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				byte swap = tiles[srcStart + col];
				tiles[srcStart + col] = tiles[dstStart + col];
				tiles[dstStart + col] = swap;
				int src = srcStart + col;
				int dst = dstStart + col;
				// two bits per cell are packed after the tile bytes
				int tileOffset = GameCanvas.mapCellCount;
				int srcMode = (tiles[tileOffset + (src >> 2)]
						>> ((src & 3) << 1)) & 3;
				int srcMask = 0;
				int dstMask = 0;
				// Each mask clears one cell's two bits: -4 clears bits 0-1, -13 bits 2-3, -49 bits
				// 4-5, and 63 bits 6-7. For example, cell 10 uses byte offset+2, shift 4 and mask
				// -49.
				switch (src & 3) {
					case 0:
						srcMask = -4;
						break;
					case 1:
						srcMask = -13;
						break;
					case 2:
						srcMask = -49;
						break;
					case 3:
						srcMask = 63;
						break;
				}
				switch (dst & 3) {
					case 0:
						dstMask = -4;
						break;
					case 1:
						dstMask = -13;
						break;
					case 2:
						dstMask = -49;
						break;
					case 3:
						dstMask = 63;
						break;
				}
				tiles[tileOffset + (src >> 2)] =
						(byte) (tiles[tileOffset + (src >> 2)] & srcMask
								| ((((tiles[tileOffset + (dst >> 2)]
								>> ((dst & 3) << 1)) & 3)
								<< ((src & 3) << 1))));
				tiles[tileOffset + (dst >> 2)] =
						(byte) (tiles[tileOffset + (dst >> 2)] & dstMask
								| (srcMode << ((dst & 3) << 1)));
			}
			// Both areas move down one map row; columns are addressed by col within the row.
			srcStart += GameCanvas.mapWidth;
			dstStart += GameCanvas.mapWidth;
		}
		GameCanvas.setScroll((short) GameCanvas.cameraX, (short) GameCanvas.cameraY);
	}

	/**
	 * Advances a running event by dt milliseconds; update calls it only while health is 1 or 3.
	 */
	public final void tick(int dt) {
		switch (type) {
			case 11:
				counter += dt;
				// When the timer passes targetY (and the step itself is smaller than targetY), the
				// event re-arms and update runs again at once, so a player still pressing inside
				// the zone retriggers it.
				if (counter > targetY &&
						dt < targetY) {
					health = 0;
					update(dt);
					return;
				}
				return;
			case 9:
				// The first tick only keeps the event running, so hold mode ends one tick after
				// the trigger.
				if (counter > 0) {
					GameCanvas.player.holdMode = false;
					GameCanvas.player.returnToIdle();
					setTriggered();
					health = 2;
				} else {
					health = 1;
				}
				counter++;
				return;
			case 17:
				runCountdown(dt);
				return;
			case 2:
				if (targetX > 0 && targetY > 0) {
					GameCanvas.setCameraTarget(targetX, targetY, false);
					// The target is clamped so a 208-pixel view stays in bounds. For example, with
					// clampX2 500, a targetX of 400 becomes 292.
					if (targetX < GameCanvas.clampX1) {
						targetX = GameCanvas.clampX1;
					} else if (targetX + 208 > GameCanvas.clampX2) {
						targetX = GameCanvas.clampX2 - 208;
					}
					if (targetY < GameCanvas.clampY1) {
						targetY = GameCanvas.clampY1;
					} else if (targetY + 208 > GameCanvas.clampY2) {
						targetY = GameCanvas.clampY2 - 208;
					}
					// Nothing more happens until the camera reaches the target; after that the
					// counter runs until it reaches param and no spell is playing.
					if (GameCanvas.cameraX != targetX ||
							GameCanvas.cameraY != targetY) {
						return;
					}
					if (counter == 0 && mode > 0) {
						GameCanvas.selectSpell(mode);
					}
					counter += dt;
					if (counter >= param &&
							!GameCanvas.isSpellPlaying()) {
						setTriggered();
						health = 2;
						GameCanvas.player.frozen = false;
						GameCanvas.cameraManual = false;
						GameCanvas.centerOn(GameCanvas.player, false);
						if (repeat) {
							GameCanvas.centerOn(GameCanvas.player, true);
						}
					}
				}
				return;
			case 15:
				// The door animates on even ticks only. Phase 0 opens it and swaps the tiles on
				// its last frame, then phase 1 plays and the resources are released.
				if ((counter & 1) == 0) {
					if (phase == 0) {
						animate(0, dt);
					} else {
						animate(1, dt);
					}
				}
				counter++;
				if (isLastFrame()) {
					if (phase == 0) {
						swapTiles();
						phase = 1;
						counter = 0;
						return;
					}
					GameCanvas.player.frozen = false;
					frames = null;
					System.gc();
					health = 2;
					return;
				}
				return;
			case 18:
				accumulate(dt);
				return;
			case 13:
				// With targetX 0, the first linked type 13 event is ticked instead of this one, so
				// that event drives the swap.
				if (targetX == 0 &&
						timers != null) {
					int i = 0;
					while (i < timers.length) {
						int link = timers[i];
						int slot = link & 65535;
						int group = link >> 16;
						if (group == 2) {
							GameEvent event = (GameEvent) GameCanvas.objects[group][slot];
							if (event.type == 13) {
								event.tick(dt);
								return;
							}
						}
						i++;
					}
				}
				// The first tick swaps the tiles in and marks health 1; after 5000 ms the same
				// call swaps them back and re-arms the event.
				if (counter == 0) {
					swapTiles();
					health = 1;
				}
				counter += dt;
				if (counter >= 5000) {
					counter = 0;
					swapTiles();
					health = 0;
					GameCanvas.player.updateTargetFlag();
				}
				return;
			case 6:
				// targetX 0 runs the timed hit game. targetX 1 raises the guard's offset by 10 on
				// each of five ticks and ends on the sixth.
				if (targetX == 0) {
					runHitGame(dt);
					return;
				} else if (targetX == 1) {
					GameCanvas.player.frozen = true;
					hits++;
					if (hits < 6) {
						Guard guard = (Guard) linked;
						guard.offsets[1] = guard.offsets[1] + 10;
						return;
					}
					GameCanvas.player.frozen = false;
					setTriggered();
					health = 2;
					return;
				}
				return;
			case 19:
				runPhase();
				return;
			case 16:
				runScript(dt);
				return;
			case 0:
				if (!GameCanvas.isSpellPlaying()) {
					GameCanvas.player.setMoveTarget(targetX, targetY);
				}
				return;
		}
	}

	/**
	 * Returns true once the monster is at health 0 or has no partner. A 1 becomes 2 with a fresh
	 * move timer, and a partnered monster at its last path point with health 4 is set to 0 but
	 * still reports false on that call.
	 */
	private static boolean monsterIdle(Monster monster) {
		if (monster.health == 1) {
			monster.health = 2;
			monster.moveTimer = monster.idleLimit;
		}
		if (monster.health == 0) {
			return true;
		}
		if (monster.partner != null) {
			if (monster.pathIndex == monster.partner.length - 1 &&
					monster.health == 4) {
				monster.health = 0;
			}
			return false;
		}
		return true;
	}

	/**
	 * Places the monster 104 pixels left of the player, faces the two toward each other, and pans
	 * the camera; returns true when the camera's x has reached its target.
	 */
	private static boolean monsterMoveTo(Monster monster, int dt) {
		monster.health = 0;
		monster.posY = GameCanvas.player.posY;
		monster.posX = GameCanvas.player.posX - 104;
		monster.defaultDir = 0;
		GameCanvas.player.defaultDir = 1;
		GameCanvas.player.castStep(dt);
		GameCanvas.setCameraTarget((GameCanvas.player.posX - 104)
				+ monster.bounds[2] - 1, GameCanvas.cameraY, false);
		if (GameCanvas.cameraX == GameCanvas.cameraTargetX) {
			return true;
		}
		return false;
	}

	/**
	 * Mirror of monsterIdle for the return trip: health 0 becomes 2, a partnered monster at path
	 * index 0 with health 4 becomes 1, and a monster without a partner is set to 1 at once.
	 */
	private static boolean monsterReady(Monster monster) {
		if (monster.health == 0) {
			monster.health = 2;
			monster.moveTimer = monster.idleLimit;
		}
		if (monster.health == 1) {
			return true;
		}
		if (monster.partner != null) {
			if (monster.pathIndex == 0 &&
					monster.health == 4) {
				monster.health = 1;
			}
			return false;
		}
		monster.health = 1;
		return true;
	}

	/**
	 * Recenters on the player while the player walks; once the camera's x has arrived, the monster
	 * is set to health 1.
	 */
	private static boolean monsterFollow(Monster monster, int dt) {
		GameCanvas.cameraManual = false;
		GameCanvas.centerOn(GameCanvas.player, false);
		GameCanvas.player.defaultDir = 0;
		GameCanvas.player.castStep(dt);
		if (GameCanvas.cameraX == GameCanvas.cameraTargetX) {
			monster.health = 1;
			return true;
		}
		return false;
	}

	/**
	 * Sets the shared fade target to 52 and returns true while the fade level lies between 52 and
	 * 62 inclusive; savedCode makes update reapply this target each frame.
	 */
	private static boolean inFadeWindow() {
		GameEvent.savedCode = 52;
		GameCanvas.fadeTarget = GameEvent.savedCode;
		if (GameCanvas.fadeLevel >= GameCanvas.fadeTarget &&
				GameCanvas.fadeLevel <= GameCanvas.fadeTarget + 10) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the fade target to 0, stops update from reapplying it, and returns true once the fade
	 * level is at or below 0.
	 */
	private static boolean clearFade() {
		GameCanvas.fadeTarget = 0;
		GameEvent.savedCode = -1;
		if (GameCanvas.fadeLevel <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Cutscene and battle script run by phase. The route is: 100 waits for the fade and idle
	 * soldier monsters, 101 and 102 wait out spells, 103 waits for ready monsters, then 211 starts
	 * a battle, 210 waits for it to end, and 212 scores it. After that, 104 waits for the fade,
	 * 106 moves monsters, 107 waits out a spell, 108 follows, and 109 finishes.
	 */
	private void runScript(int dt) {
		int i = 0;
		// Reapplied on each tick so the camera stays on the scene.
		if (targetX > 0 && targetY > 0) {
			GameCanvas.setCameraTarget(targetX, targetY, false);
		}
		switch (phase) {
			case 100:
				if (inFadeWindow()) {
					boolean allClear = true;
					GameCanvas.player.frozen = true;
					int index = 0;
					while (timers != null &&
							index < timers.length) {
						int link = timers[index];
						int slot = link & 65535;
						int group = link >> 16;
						if (group == 5) {
							Monster monster = (Monster) GameCanvas.objects[group][slot];
							if (monster.frames == GameCanvas.soldierSprites &&
									!monsterIdle(monster)) {
								allClear = false;
							}
						}
						index++;
					}
					if (allClear) {
						phase = 101;
						GameCanvas.selectSpell(param);
						return;
					}
					return;
				}
				return;
			// Sets the first linked monster whose bounds[1] is 7 to 0, drops the battle actor,
			// undoes the 30-pixel shift from phase 211, and falls through to the phase 104 code
			// below.
			case 212:
				i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 7) {
							monster.health = 0;
							break;
						}
					}
					i++;
				}
				GameCanvas.objects[3] = new Entity[0];
				GameCanvas.inDialog = false;
				GameCanvas.player.posX += 30;
				// pixelX keeps a copy of the position scaled by 64, so a posX of 100 gives 6400.
				GameCanvas.player.pixelX = GameCanvas.player.posX << 6;
				GameCanvas.stats[2] = GameCanvas.stats[2] + elapsedTime;
				// Score adds (180 - seconds) times the player's state: 45 s with state 60 adds
				// 8100. Past 180 s the term is negative.
				GameCanvas.stats[3] = GameCanvas.stats[3]
						+ ((180 - (elapsedTime / 1000)) * GameCanvas.player.state);
				elapsedTime = 0;
				phase = 104;
				break;
			case 211:
				GameCanvas.player.posX -= 30;
				elapsedTime = 0;
				GameCanvas.player.pixelX = GameCanvas.player.posX << 6;
				// setupBattle resets player.state to 100 and installs the companion actor that
				// phase 210 watches.
				setupBattle(5, 7, 67108864, 300, 1, true);
				phase = 210;
				i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 7) {
							monster.health = 1;
							return;
						}
					}
					i++;
				}
				return;
			// The battle ends when the companion's state reaches exactly 0.
			case 210:
				if (GameCanvas.player.companion.state == 0) {
					phase = 212;
					GameCanvas.fadeTarget = 208;
					return;
				}
				return;
			case 101:
				GameCanvas.player.frozen = true;
				if (!GameCanvas.isSpellPlaying()) {
					phase = 102;
					return;
				}
				return;
			case 102:
				GameCanvas.player.frozen = true;
				if (!GameCanvas.isSpellPlaying()) {
					phase = 103;
					return;
				}
				return;
			case 103:
				// Only monsters whose bounds[1] is 1 must be ready. Once they are, the fade is
				// cleared and the phase ends at 211.
				boolean allReady = true;
				GameCanvas.player.frozen = true;
				int readyIndex = 0;
				while (timers != null &&
						readyIndex < timers.length) {
					int link = timers[readyIndex];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 1 &&
								!monsterReady(monster)) {
							allReady = false;
						}
					}
					readyIndex++;
				}
				if (allReady) {
					phase = 104;
					clearFade();
					GameCanvas.fadeTarget = 208;
					GameCanvas.player.resetMovement();
					phase = 211;
					GameCanvas.fadeTarget = 208;
					return;
				}
				return;
			case 104:
				break;
			case 106:
				// Every monster whose bounds[1] is 8 must reach its spot next to the player before
				// the next spell starts.
				boolean allReached = true;
				GameCanvas.player.frozen = true;
				i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 8 &&
								!monsterMoveTo(monster, dt)) {
							allReached = false;
						}
					}
					i++;
				}
				if (allReached) {
					phase = 107;
					GameCanvas.selectSpell(param + 2);
					return;
				}
				return;
			case 105:
				GameCanvas.player.frozen = true;
				if (targetX > 0 &&
						targetY > 0) {
					GameCanvas.setCameraTarget(targetX, targetY, true);
				}
				if (!GameCanvas.isSpellPlaying()) {
					phase = 106;
					return;
				}
				return;
			case 107:
				GameCanvas.player.frozen = true;
				if (!GameCanvas.isSpellPlaying()) {
					phase = 108;
					return;
				}
				return;
			case 108:
				boolean allFollow = true;
				GameCanvas.player.frozen = true;
				i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 8 &&
								!monsterFollow(monster, dt)) {
							allFollow = false;
						}
					}
					i++;
				}
				if (allFollow) {
					phase = 109;
					return;
				}
				return;
			case 109:
				// The event finishes only when every monster whose bounds[1] is 7 is ready and the
				// fade has cleared; it then sets player.health to 0.
				boolean allDone = true;
				GameCanvas.player.frozen = true;
				i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 7 &&
								!monsterReady(monster)) {
							allDone = false;
						}
					}
					i++;
				}
				if (allDone && clearFade()) {
					health = 2;
					GameCanvas.player.frozen = false;
					GameCanvas.player.health = 0;
					return;
				}
				return;
			default:
				return;
		}
		// phase 104, also entered right after phase 212 finishes
		if (inFadeWindow()) {
			GameCanvas.inDialog = false;
			if (targetX > 0 &&
					targetY > 0) {
				GameCanvas.setCameraTarget(targetX, targetY, true);
			}
			// Spells param+1 and param+2 follow the opening spell param, giving three scenes.
			phase = 106;
			GameCanvas.selectSpell(param + 1);
			return;
		}
	}

	/**
	 * Timed item game with phases 201 to 203 to 204 to 200 to 202: 30000 ms to take
	 * Tables.order.length items, where running out of time switches to screen 7.
	 */
	private void runCountdown(int dt) {
		switch (phase) {
			case 201:
				GameCanvas.hudHidden = true;
				Creature.startRoute(17);
				phase = 203;
				if (overlay == null) {
					overlay = GameCanvas.ingredientSprite;
				}
				scrollOffset = 0;
				itemCount = 0;
				selectedIndex = 0;
				scrollPos = 104;
				timeLeft = 30000;
				GameCanvas.clearKeys();
				GameCanvas.castSpellAt(352321536, 127, (byte) -1, 65536);
				GameCanvas.setSoftKeys(118, 117);
				return;
			case 204:
				phase = 200;
				return;
			case 203:
				GameCanvas.castSpellAt(352321536, 128, (byte) -1, 65536);
				phase = 204;
				GameCanvas.setSoftKeys(118, 117);
				return;
			case 200:
				GameCanvas.setSoftKeys(118, -1);
				timeLeft -= dt;
				if (timeLeft < 0) {
					GameCanvas.setScreen(7);
				}
				Creature.tickAll(dt);
				int input = Creature.pollInput();
				// Input 1 adds an item and restarts the drop animation at scrollPos 0; input -1
				// removes one, stopping at 0.
				if (input == 1) {
					itemCount++;
					selectedIndex = itemCount - 1;
					scrollPos = 0;
				}
				if (input == -1) {
					itemCount--;
					if (itemCount < 0) {
						itemCount = 0;
					}
				}
				// The drop moves 15 per frame, so 0, 15, and so on up to 105 takes 8 frames before
				// selectedIndex catches up.
				if (scrollPos < 104) {
					scrollPos += 15;
				} else {
					selectedIndex++;
					if (selectedIndex > itemCount) {
						selectedIndex = itemCount;
					} else {
						hoverIndex = -1;
					}
				}
				if (itemCount == Tables.order.length) {
					phase = 202;
					return;
				}
				return;
			case 202:
				// Remaining time is stored in ms and in whole seconds, so 12345 ms gives 12.
				GameCanvas.stats[4] = timeLeft;
				GameCanvas.stats[5] = timeLeft / 1000;
				GameCanvas.hudHidden = false;
				overlay = null;
				System.gc();
				health = 2;
				setTriggered();
				return;
			default:
				return;
		}
	}


	/**
	 * Button-mash game over 15000 ms: six net hits finish it (phase 222), and a timeout goes to
	 * phase 223, which disables the player and waits for the linked monsters whose bounds[1] is 1
	 * to go idle.
	 */
	private void runHitGame(int dt) {
		switch (phase) {
			case 221:
				GameCanvas.overlayHidden = true;
				Creature.startRoute(2);
				phase = 220;
				counter = 15000;
				hits = 0;
				GameCanvas.clearKeys();
				return;
			case 222:
				GameCanvas.overlayHidden = false;
				System.gc();
				health = 2;
				return;
			case 220:
				counter -= dt;
				if (counter <= 0) {
					phase = 223;
					return;
				}
				Creature.tickAll(dt);
				int input = Creature.pollInput();
				if (input == 1) {
					hits++;
					GameCanvas.playMusic(3);
					Guard guard = (Guard) linked;
					guard.offsets[1] = guard.offsets[1] - 8;
				}
				// A miss always vibrates; the guard moves back only when hits did not drop below
				// 0.
				if (input == -1) {
					hits--;
					if (hits < 0) {
						hits = 0;
					} else {
						Guard guard = (Guard) linked;
						guard.offsets[1] = guard.offsets[1] + 8;
					}
					GameCanvas.vibrate();
				}
				if (hits >= 6) {
					phase = 222;
					return;
				}
				return;
			case 223:
				GameCanvas.overlayHidden = false;
				GameCanvas.player.disabled = true;
				boolean allIdle = true;
				int i = 0;
				while (timers != null &&
						i < timers.length) {
					int link = timers[i];
					int slot = link & 65535;
					int group = link >> 16;
					if (group == 5) {
						Monster monster = (Monster) GameCanvas.objects[group][slot];
						if (monster.bounds[1] == 1 &&
								!monsterIdle(monster)) {
							allIdle = false;
						}
					}
					i++;
				}
				if (allIdle) {
					health = 2;
					return;
				}
				return;
		}
	}

	/**
	 * Starts a duel by swapping the screen, choosing a config (difficulties outside 1 to 4 use
	 * easy), and placing one Actor as objects[3] and as the player's companion.
	 */
	private static void setupBattle(int spriteGroup, int spriteId, int waitValue, int reserved, int difficulty,
									boolean zero) {
		GameCanvas.inDialog = true;
		GameCanvas.setScreen(2);
		switch (difficulty) {
			case 1:
				GameCanvas.currentConfig = GameCanvas.easyConfig;
				break;
			case 2:
				GameCanvas.currentConfig = GameCanvas.mediumConfig;
				break;
			case 3:
				GameCanvas.currentConfig = GameCanvas.hardConfig;
				break;
			case 4:
				GameCanvas.currentConfig = GameCanvas.expertConfig;
				break;
			default:
				GameCanvas.currentConfig = GameCanvas.easyConfig;
				break;
		}
		GameCanvas.player.defaultDir = 0;
		GameCanvas.player.state = 100;
		// The actor mirrors the player across the view: cameraX 0, camera_w 208 and player x 60
		// put it at 148.
		Actor actor = new Actor(GameCanvas.cameraX + (GameCanvas.camera_w
				- (GameCanvas.player.posX - GameCanvas.cameraX)),
				GameCanvas.player.posY, 1);
		actor.offsetX = (short) actor.posX;
		actor.offsetY = (short) actor.posY;
		actor.bounds = GameCanvas.getSpriteParams(3, spriteId);
		actor.frames = GameCanvas.getSpriteGroup(spriteGroup, spriteId);
		actor.timers = null;
		GameCanvas.objects[3] = new Entity[1];
		GameCanvas.objects[3][0] = actor;
		actor.reset();
		actor.state = 100;
		actor.wait = waitValue;
		GameCanvas.player.companion = actor;
		GameCanvas.player.frozen = false;
		GameCanvas.duelMenuPending = true;
		// Centers the camera between the two: with 60 and 148, (60+148-208)>>1 gives 0.
		if (zero) {
			GameCanvas.setCameraTarget((GameCanvas.player.posX + actor.posX - 208) >> 1,
					(actor.posY - 104) - 24, true);
		}
	}

	/**
	 * Battle flow for type 18: phase 211 sets up, 210 times the fight until the companion's state
	 * drops to 0 or below, and 212 scores it the same way runScript does.
	 */
	private void accumulate(long dt) {
		switch (phase) {
			case 211:
				int level = 0;
				// Only targetX 5, 6 and 15 give a nonzero level, which is shifted into the top
				// byte of the actor's wait value.
				switch (targetX) {
					case 5:
						level = 1;
						break;
					case 6:
						level = 3;
						break;
					case 15:
						level = 2;
						break;
				}
				setupBattle(5, targetX, level << 24,
						param, mode, false);
				elapsedTime = 0;
				phase = 210;
				return;
			case 210:
				if (GameCanvas.player.companion.state <= 0) {
					phase = 212;
					return;
				}
				elapsedTime = (int) (elapsedTime + dt);
				return;
			case 212:
				health = 2;
				GameCanvas.stats[2] = GameCanvas.stats[2] + elapsedTime;
				GameCanvas.stats[3] = GameCanvas.stats[3]
						+ ((180 - (elapsedTime / 1000)) * GameCanvas.player.state);
				elapsedTime = 0;
				GameCanvas.objects[3] = new Entity[0];
				GameCanvas.inDialog = false;
				setTriggered();
				return;
		}
	}

	/**
	 * Called when the player leaves a running zone.
	 */
	private void resolve() {
		if (repeat) {
			health = 2;
		} else {
			health = 0;
		}
	}

	/**
	 * Counter is zeroed so timed types start over.
	 */
	public final void reset() {
		health = startState;
		if (health == 1) {
			health = 0;
		}
		counter = 0;
	}


	/**
	 * Draws only running events, plus armed events of types 10 and 13.
	 */
	public final void paint() {
		if (health != 1) {
			if (health != 0 ||
					(type != 10 && type != 13)) {
				return;
			}
		}
		GameCanvas.graphics.setClip(0, 0, 208, 208);
		switch (type) {
			case 15:
				GameCanvas.graphics.setClip(0, 0, 208, 208);
				frames[0].drawFrame(animId, frame, GameCanvas.graphics,
						this.param - GameCanvas.scrollOriginX,
						this.mode - GameCanvas.scrollOriginY);
				return;
			case 11:
				if (counter < targetY) {
					GameCanvas.spritesSprite.drawFrame(1 + defaultDir, -1,
							GameCanvas.graphics, param - GameCanvas.scrollOriginX,
							this.mode - GameCanvas.scrollOriginY);
					return;
				}
				return;
			case 13:
				Entity player = GameCanvas.player;
				int pX = player.posX - posX;
				int pY = player.posY - posY;
				if (left <= pX &&
						top <= pY &&
						pX <= right &&
						pY <= bottom &&
						targetX == 0 &&
						timers != null) {
					GameCanvas.spritesSprite.drawFrame(4, -1,
							GameCanvas.graphics, param - GameCanvas.scrollOriginX,
							this.mode - GameCanvas.scrollOriginY);
					return;
				}
				return;
			case 17:
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 168, 208, 30);
				// Moves the strip 5 per frame relative to -itemCount*19, 19 pixels per item.
				if (scrollOffset > (-itemCount * 19)) {
					scrollOffset -= 5;
				}
				if (scrollOffset < (-itemCount * 19)) {
					scrollOffset += 5;
				}
				overlay.drawFrame(11, GameCanvas.graphics, 104, 104);
				overlay.drawFrame(0, hoverIndex, GameCanvas.graphics, 104, 104);
				if (overlay.isDone(0)) {
					hoverIndex = 0;
				}
				if (scrollPos < 104) {
					overlay.drawFrame(order[selectedIndex], GameCanvas.graphics, 104, scrollPos);
				}
				// Items not yet taken are drawn in order from itemCount onward, starting 12 pixels
				// in.
				int i = itemCount;
				while (true) {
					if (i < order.length) {
						overlay.drawFrame(order[i],
								GameCanvas.graphics, scrollOffset + (i * 19) + 12, 183);
						i++;
					} else {
						GameCanvas.graphics.setColor(13535793);
						GameCanvas.graphics.drawRect(0, 168, 207, 30);
						// Seconds are zero-padded: 7 gives "00:07", and 25 gives "00:25".
						int seconds = timeLeft / 1000;
						String format = GameCanvas.getString(83)
								+ "00:" +
								(seconds < 10 ? "0" : "")
								+ seconds;
						GameCanvas.fontSprite.drawText(format, GameCanvas.graphics, 1, 1, 20);
						return;
					}
				}
			case 6:
				if (targetX == 0 &&
						phase != 223) {
					// The hit game's remaining time is published for drawing through
					// Creature.elapsedMs.
					Creature.elapsedMs = counter;
					return;
				}
				return;
			case 10:
				if (health == 0) {
					if (targetX > 0) {
						GameCanvas.spritesSprite.drawFrame(8, GameCanvas.graphics,
								posX - GameCanvas.scrollOriginX, posY - GameCanvas.scrollOriginY, 0);
						return;
					} else if (mode > 0) {
						GameCanvas.owlSprite.drawFrame(4, -1, GameCanvas.graphics,
								posX - GameCanvas.scrollOriginX, posY - GameCanvas.scrollOriginY);
					}
				}
		}
	}

	private void setTriggered() {
		applyToGroup(true);
	}

	/**
	 * For each link, group 2 events get the paused flag, and group 5 monsters whose health is not
	 * 17 flip between 1 and 0; an alerted monster going to 0 also sets the fade target.
	 */
	private void applyToGroup(boolean paused) {
		int i = 0;
		while (timers != null &&
				i < timers.length) {
			int slot = timers[i] & 65535;
			int group = timers[i] >> 16;
			if (group == 2) {
				((GameEvent) GameCanvas.objects[group][slot]).paused = paused;
			} else if (group == 5) {
				Monster monster = (Monster) GameCanvas.objects[group][slot];
				if (monster.health != 17) {
					if (monster.health != 1) {
						monster.health = 1;
					} else {
						monster.health = 0;
						if (monster.alerted) {
							GameCanvas.fadeTarget = 208;
						}
					}
				}
			}
			i++;
		}
	}

	/**
	 * Flips between done and armed; any state other than 2 becomes done and unfreezes the player.
	 */
	public final void toggle() {
		if (health == 2) {
			health = 0;
		} else {
			health = 2;
			GameCanvas.player.frozen = false;
		}
	}

	/**
	 * Swaps the tiles again while a type 13 swap is in effect (health 1).
	 */
	public final void refresh() {
		if (type == 13 && health == 1) {
			swapTiles();
		}
	}

	/**
	 * Camera tour for type 19: phase 301 pans point by point along a linked path, then 302
	 * recenters on the player, unfreezes, and sets linked monsters to 2.
	 */
	private void runPhase() {
		switch (phase) {
			case 302:
				GameCanvas.cameraManual = false;
				GameCanvas.centerOn(GameCanvas.player, false);
				if (GameCanvas.cameraX == GameCanvas.cameraTargetX &&
						GameCanvas.cameraY == GameCanvas.cameraTargetY) {
					GameCanvas.player.frozen = false;
					int i = 0;
					while (timers != null &&
							i < timers.length) {
						int slot = timers[i] & 65535;
						int group = timers[i] >> 16;
						if (group == 5) {
							GameCanvas.objects[5][slot].health = 2;
						}
						i++;
					}
					health = 2;
					return;
				}
				return;
			case 301:
				Path2 path = null;
				int index = 0;
				// The loop first scans every link, keeping the last group 4 path, and only then
				// pans; with no path it goes straight to 302.
				while (true) {
					if (timers != null &&
							index < timers.length) {
						int slot = timers[index] & 65535;
						int group = timers[index] >> 16;
						if (group == 4) {
							path = (Path2) GameCanvas.objects[4][slot];
						}
						index++;
					} else if (path == null ||
							counter == path.length) {
						phase = 302;
						return;
					} else {
						// Each point is offset by 104 so it sits at the view's center, and counter
						// advances only after the camera arrives.
						GameCanvas.setCameraTarget(path.points[counter].x - 104,
								path.points[counter].y - 104, false);
						if (GameCanvas.cameraX != GameCanvas.cameraTargetX ||
								GameCanvas.cameraY != GameCanvas.cameraTargetY) {
							return;
						}
						counter++;
						return;
					}
				}
			default:
				return;
		}
	}
}
