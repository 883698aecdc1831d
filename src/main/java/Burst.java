/**
 * Particle burst effect, spawned when a bubble pops.
 */
public final class Burst extends Sprite implements Tables {
    /**
     * Mode 65 matches no case in update or paint, so the burst stays inert until setup assigns a
     * mode.
     */
    public Burst() {
        mode = 65;
    }
    /**
     * Only mode 0 loads bounds, from sprite parameter set 65; modes 1 to 4 depend on a spawn
     * method having filled the debris arrays.
     */
    final public void setup(int x, int y, int kind) {
        mode = kind;
        posX = x;
        posY = y;
        switch (mode) {
            case 0:
               bounds = GameCanvas.getSpriteParams(65, kind);
            break;
        }
    }
	
	final public void update(int elapsed) {
        switch (mode) {
            case 0:
                // Mode 0 plays a sprite animation and unregisters itself once isLastFrame reports
                // the final frame.
                if (isLastFrame()) {
                    GameCanvas.removeListener(this, 65);
                    return;
                }
            break;
                
		case 1:
		case 2:
		case 3:
		case 4:
			// Age starts from the visibility value given to a spawn method, so visibility 100 with
			// time 500 removes the burst once more than 400 units have elapsed.
			age += elapsed;
			height += bounceSpeed;
			// Past maxHeight the height is capped, the direction reversed and the height halved;
			// max 10, height 8, speed 4 gives 12, then 10, speed -4, height 5.
			if (height > maxHeight) {
				height = maxHeight;
				bounceSpeed = -1 * bounceSpeed;
				height = height >> 1;
			}
			if (height < 0) {
				height = 0;
			}
			if (age > lifeTime) {
				GameCanvas.removeListener(this, 65);
				return;
			}
			// Gravity is added once per update, not scaled by elapsed, and acts only on vertical
			// velocity.
			for(int i = 0; i < numDebris; i++) {
				velocityY[i] += gravity;
			}
			break;
		}
	}
	
    /**
     * Spaces up to 36 particles, the array size, over a full turn; bits must be positive because
     * 360 / numDebris divides by it, and 36 gives a 10-degree step.
     */
    final public void spawnCircle(int visibility, int time, int gravity, int speed, int bits, int clr1, int clr2, int clr3) {
		numDebris = bits;
		if (numDebris > 36)
			numDebris = 36;
		this.gravity = gravity;
		age = visibility;
		lifeTime = time;

		color1 = clr1;
		color2 = clr2;
		color3 = clr3;
		int step = 360 / numDebris,
			angle = 0;
		int sign = 0;
		for(int i = 0; i < numDebris; i++) {
			int valRan = GameCanvas.randomInRange(0, 6);
			int quadrantAngle = angle;
			// Speed is scaled by 64 and reduced by a random power-of-two multiple; speed 400 with
			// a shift of 2 gives 25600 - 1600 = 24000.
			valRan = (speed << 6) - (speed << valRan);
			// Each quadrant reuses the 0 to 90 degree table, taking sinTable[90 - q] for the
			// horizontal part and flipping signs to place it.
			if (angle <= 90) {
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
			}
			else if (angle <= 180) {
				quadrantAngle = angle-90;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityX[i] = -velocityX[i];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
			}
			else if (angle <= 270) {
				quadrantAngle = angle-180;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityX[i] = -velocityX[i];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
				velocityY[i] = -velocityY[i];
			}
			else {
				quadrantAngle = angle-270;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
				velocityY[i] = -velocityY[i];
			}
			angle += step;
			// Shifting down 16 bits scales the table product back to the velocity units
			// drawParticle uses.
			velocityX[i] = velocityX[i] >> 16;
			velocityY[i] = velocityY[i] >> 16;
		}
    }
    
    /**
     * Spreads the debris over an arc starting at 210 degrees.
     */
    final public void spawnArc(int visibility, int time, int gravity, int speed, int bits, int clr1, int clr2, int clr3) {
		numDebris = bits;
		if (numDebris > 36) {
			numDebris = 36;
		}
		this.gravity = gravity;
		age = visibility;
		lifeTime = time;

		color1 = clr1;
		color2 = clr2;
		color3 = clr3;
		// With 36 particles the step is 3 degrees, so the angles run from 210 to 315.
		int step = 120 / numDebris,
			angle = 210;
		int sign = 0;
		for(int i = 0; i < numDebris; i++) {
			int valRan = GameCanvas.randomInRange(0,6);
			int quadrantAngle = angle;
			valRan = (speed << 6) - (speed << valRan);
			if (angle <= 90) {
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
			}
			else if (angle <= 180) {
				quadrantAngle = angle-90;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityX[i] = -velocityX[i];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
			}
			else if (angle <= 270) {
				quadrantAngle = angle-180;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityX[i] = -velocityX[i];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
				velocityY[i] = -velocityY[i];
			}
			else {
				quadrantAngle = angle-240;
				velocityX[i] = valRan * Tables.sinTable[90 - quadrantAngle];
				velocityY[i] = valRan * Tables.sinTable[quadrantAngle];
				velocityY[i] = -velocityY[i];
			}
			angle += step;
			velocityX[i] = velocityX[i] >> 16;
			velocityY[i] = velocityY[i] >> 16;
		}
    }
    
    final public void spawnSpray(int visibility, int time, int gravity, int speed, int bits, int clr1, int clr2, int clr3) {
		numDebris = bits;
		if (numDebris > 36) {
			numDebris = 36;
		}
		//round numDebris to the lower multiple of 4
		numDebris -= numDebris % 4;
		this.gravity = gravity;
		age = visibility;
		lifeTime = time;

		color1 = clr1;
		color2 = clr2;
		color3 = clr3;

		// Splits particles into four index groups heading along +x, +y, -x and -y; with 36
		// particles delPoint is 9, giving indices 0-9, 10-18, 19-27 and 28-35. Fewer than 4 bits
		// leaves no particles.
		int delPoint = (numDebris >> 2);
		int sign = 0;
		for(int i = 0; i < numDebris; i++) {
			int shift = GameCanvas.randomInRange(0, 6);
			int valRan = (speed << 6) - (speed << shift);
			if (i <= delPoint) {
				velocityX[i] = valRan * Tables.sinTable[1];
				// Shifts above 3 make the cross-axis drift negative; after the final 16-bit shift
				// that drift equals valRan >> 4, e.g. 24000 gives 1500.
				if (shift > 3) {
					velocityY[i] = -((valRan >> 4) * 65536);
				}
				else {
					velocityY[i] = (valRan >> 4) * 65536;
				}
			}
			else if (i <= delPoint * 2) {
				velocityY[i] = valRan * Tables.sinTable[1];
				if (shift > 3) {
					velocityX[i] = -((valRan >> 4) * 65536);
				}
				else {
					velocityX[i] = (valRan >> 4) * 65536;
				}
			}
			else if (i <= delPoint * 3) {
				velocityX[i] = -(valRan * Tables.sinTable[1]);
				if (shift > 3) {
					velocityY[i] = -((valRan >> 4) * 65536);
				}
				else {
					velocityY[i] = (valRan >> 4) * 65536;
				}
			}
			else {
				velocityY[i] = -(valRan * Tables.sinTable[1]);
				if (shift > 3) {
					velocityX[i] = -((valRan >> 4) * 65536);
				}
				else {
					velocityX[i] = (valRan >> 4) * 65536;
				}
			}

			velocityX[i] = velocityX[i] >> 16;
			velocityY[i] = velocityY[i] >> 16;
		}
    }

	static private void setColor(int color) {
		GameCanvas.graphics.setColor(color);
	}

	/**
	 * A line from y to y + 1 draws a two-pixel vertical dash, the smallest mark a particle uses.
	 */
	static private void drawPixel(int x, int y) {
		GameCanvas.graphics.drawLine(x, y, x, y + 1);
	}

	/**
	 * Offsets grow linearly with age: velocity times (age >> 6) is shifted down 12 bits in all, so
	 * velocity 1500 at age 640 gives 15000, then 234, then 3 pixels; the result is then made
	 * relative to the camera.
	 */
	private void drawParticle(int id) {
		// A fresh random value on every paint changes the extra spark pixels, so particles
		// flicker; larger values add more pixels.
		int r = GameCanvas.randomInRange(0, 12);
		screenX = velocityX[id] * (age >> 6) >> 6;
		screenY = velocityY[id] * (age >> 6) >> 6;
		int offsetX = screenX >> 6;
		int offsetY = screenY >> 6;
		screenX = posX + offsetX - GameCanvas.cameraX;
		screenY = posY + offsetY - GameCanvas.cameraY;
            
		// Distance from the centre picks the look: beyond 8 pixels color3 with trail pixels,
		// beyond 4 color2, beyond 2 color1, otherwise a single color1 dash.
		if (Math.abs(offsetX) > 8 || Math.abs(offsetY) > 8) {
			setColor(color3);
			drawPixel(screenX, screenY);
			if (r > 3) {
				setColor(color2);
				// draw the trailer line of the spark
				drawPixel(screenX - 1 - (r >> 2), screenY + 2 + (r >> 2));
				drawPixel(screenX - 1 - (r >> 2), screenY + 1 + (r >> 2));
			}
			if (r > 6) {
				setColor(color3);
				drawPixel(screenX + 3 + (r >> 2), screenY + 2 + (r >> 2));
				drawPixel(screenX + 3 + (r >> 2), screenY + 3 + (r >> 2));
			}
			if (r > 9) {
				setColor(color3);
				drawPixel(screenX - 3 - (r >> 2), screenY - 3 - (r >> 2));
				drawPixel(screenX - 3 - (r >> 2), screenY - 1 - (r >> 2));
			}
		}
		else if (Math.abs(offsetX) > 4 || Math.abs(offsetY) > 4) {
			setColor(color2);
			drawPixel(screenX, screenY);
			if (r > 3) {
				setColor(color2);
				drawPixel(screenX - 1, screenY - 2);
			}
			if (r > 6) {
				setColor(color1);
				drawPixel(screenX + 3, screenY + 1);
			}
			if (r > 9) {
				setColor(color3);
				drawPixel(screenX + 2, screenY - 3);
			}
		}
		else if (Math.abs(offsetX) > 2 || Math.abs(offsetY) > 2) {
			setColor(color1);
			drawPixel(screenX, screenY);
			if (r > 3) {
				setColor(color2);
				drawPixel(screenX - 1, screenY - 1);
			}
			if (r > 6) {
				setColor(color1);
				drawPixel(screenX + 1, screenY + 2);
			}
			if (r > 9) {
				setColor(color2);
				drawPixel(screenX - 2, screenY + 1);
			}
		}
		else {
			setColor(color1);
			drawPixel(screenX, screenY);
		}
	}

	private void drawAll() {
		for(int j = 0; j < numDebris; j++) {
			drawParticle(j);
		}
	}
	
    /**
     * Only the particle modes draw here; mode 0 and the initial 65 draw nothing.
     */
    final public void paint() {
        switch (mode) {
            
            case 1:
            case 2:
            case 3:
            case 4:
                drawAll();
            break;
		}
    }
	
	/**
	 * mode is 65 before setup, 0 for the animated sprite and 1 to 4 for particle bursts; screenX
	 * and screenY are scratch values rewritten for each particle.
	 */
	public int mode,
		   screenX,
		   screenY;
	
	//velocity x axis for debris
	public int[] velocityX = new int[36];
	
	//velocity y axis for debris
	public int[] velocityY = new int[36];
	
	//gravity applied to burst
	public int gravity;
	
	//how long the burst debris has been alive
	public int age;
	
	//number of debris objects
	public int numDebris;
	
	//life time of the burst
	public int lifeTime;
	
	/**
	 * color1 marks particles near the centre and color3 the farthest ones, as chosen in
	 * drawParticle.
	 */
	public int color1,
			   color2,
			   color3;

	//change of height per update, reversed at the top of a bounce
	public int bounceSpeed;
	
	//magnitude of bounce height
	public int maxHeight;
	
	//height
	public int height;

}
