/**
 * Sprite is an animated game object with a bounding box.
 */
public class Sprite extends Entity implements Tables {
	public Sprite() {
	}

	public Sprite(int x, int y, int dir, int spriteKind) {
		posX = x;
		posY = y;
		defaultDir = dir;
		kind = spriteKind;
	}

	public void update(int elapsed) {
	}

	public final boolean isLastFrame() {
		// frames[groupIndex] must exist.
		return frame >= (frames[groupIndex].frameCount(animId) - 1);
	}

	public final void setSequence(int id) {
		animId = (byte)id;
		frame = 0;
	}

        public final boolean animate(int id, int elapsed) { return animateStep(id, elapsed, true); }

	/**
	 * id packs the group in bits 8 to 15 and the animation in bits 0 to 7, so 0x0203 is group 2,
	 * animation 3. A new id restarts at frame 0. One frame advances per 50 of ticks, and the
	 * overshoot is dropped. Returns true only when the frame advanced.
	 */
	public final boolean animateStep(int id, int elapsed, boolean forever) {
		if (id == -1) {
			return false;
		}
		// Masking both sides with 0xFF makes the signed byte animId compare as 0 to 255.
		if ((this.animId & 0xFF) != (id & 0xFF) || this.groupIndex != (id & 0xFF00) >> 8) {
			//8 bits for animation id
			//8 bits for group id
			this.groupIndex = (id & 0xFF00) >> 8;
			this.animId = (byte) (id & 0xFF);
			this.frame = -1;
			this.repeats = 0;
			this.ticks = 0;
		}
		// repeats at 0xFFFF freezes the animation.
		if (repeats == 0xFFFF) {
			return false;
		}
		if (frame < 0) {
			frame = 0;
		}
		ticks += elapsed;

		//CHECK FOR TIME TO NEXT FRAME
		if (ticks < 50) {
			return false;
		}
		ticks = 0;
		frame++;
		// A failed frameCount lookup is swallowed, leaving frame as incremented.
		try {
			if (frame >= this.frames[this.groupIndex].frameCount(this.animId)) {
				if (forever ) {
					frame = 0;
				} else {
					frame = (byte)(this.frames[this.groupIndex].frameCount(this.animId) -1);
				}
			}
                } catch(Exception ex) {

                }

                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
		return true;
	}

	static public boolean isAvailable() { return true; }
        public static long startTime = 0;

	public void paint() {
		// bounds[2] to bounds[5] hold the left, top, right and bottom offsets from the position.
		int x = posX + bounds[2] - GameCanvas.scrollOriginX,
		    y = posY + bounds[3] - GameCanvas.scrollOriginY,
		    w = bounds[4] - bounds[2],
		    h = bounds[5] - bounds[3];
		// kinds 68 and 67 use sprite frame 8, anything else is drawn as a filled box
		if( kind == 68 ) {
                    GameCanvas.spritesSprite.drawFrame( 8, GameCanvas.graphics, x, y, 0);
		} else if( kind == 67 ) {
                    GameCanvas.spritesSprite.drawFrame( 8, GameCanvas.graphics, x, y, 0);
		} else {
                    GameCanvas.graphics.setColor(0xFF00FF);
                    GameCanvas.graphics.fillRect(x, y, w, h);
		}
    }

	/**
	 * Takes an offset toward the target. On a tie between the axes the horizontal result, 0 or 1,
	 * wins. A zero offset returns defaultDir.
	 */
	public int directionTo(int targetX, int targetY) {
		//SPRITE AT SAME SPOT AS TARGET?
		if (targetX == 0 && targetY == 0) {
			return defaultDir;
		}

		//TARGET TO RIGHT?
		if (targetX >= 0) {
			if (targetY >= 0) {
				//TARGET MORE TO THE RIGHT
				if (targetX >= targetY) {
					return 0;
				} else {
					return 3;
				}
			} else {
				if (targetX >= -targetY) {
					return 0;
				} else {
					return 2;
				}
			}
		} else {
			if (targetY >= 0) {
				if (-targetX >= targetY) {
					return 1;
				} else {
					return 3;
				}
			} else {
				if (targetX <= targetY) {
					return 1;
				} else {
					return 2;
				}
			}
		}
	}

	public int getDefaultDir() {
		return defaultDir;
	}

	public Rect getHitBox() {
		// Builds a new Rect on each call.
		return new Rect(bounds[2] + posX, bounds[3] + posY,
				bounds[4] + posX, bounds[5] + posY);
	}

	//Check if the given box overlaps the bounding rectangle
	final public boolean collidesWithBox(int left, int top, int right,
			int bottom) {
		// Edges count as touching, as in Rect.overlaps.
		int dx = (left - (bounds[4] + posX));
		if (dx > 0) {
			return false;
		}
		dx = (right - (bounds[2] + posX));
		if (dx < 0) {
			return false;
		}
		dx = (top - (bounds[5] + posY));
		if (dx > 0) {
			return false;
		}
		dx = (bottom - (bounds[3] + posY));
		if (dx < 0) {
			return false;
		}

		return true;
	}
         
	/**
	 *  onEvent is used to catch any event which may occur in the gaming session.
         * @param evt event code
	 */

	public void onEvent(int evt) {
	}
        
	public Animation [] frames;

	public short[] bounds;
	public int groupIndex;
	public byte animId,
			  frame;
	public short  offsetX,
					 offsetY;

	public int	timeout;
	public byte	phase;

	public int	ticks;
	public int	repeats;
	public int state;
	public boolean flipped;
}
