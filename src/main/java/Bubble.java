/*
 * Moves a small bouncing projectile in 1/64-pixel fixed point, waits out a start delay, and tests
 * it on each update against the player and companion held by GameCanvas. It replaces itself with a
 * Burst when it hits one of them or has lived 8000 elapsed units. launch must run first to set
 * position, velocity, delay and kind. update drives the state that hitsSprite and paint both read:
 * neither collides nor draws while the delay is pending. The kind picks both the Burst pattern in
 * explode and the palette row in paint.
 */
import javax.microedition.lcdui.Graphics;

/** 
 * A bubble projectile that bounces around the visible area and bursts when it
 * touches the player or the companion, or when its lifetime runs out.
 */
 public final class Bubble extends Sprite implements Tables {
    /**
     * Resets the lifetime timer so a reused bubble starts a fresh life; fixed coordinates are
     * pixels times 64, e.g. x 10 gives fixedX 640.
     */
    public final void launch(int x, int y, int dx, int dy, int delay, int type) {
        posX = x;
        posY = y;
        bubbleKind = type;
        fixedX = x << 6;
        fixedY = y << 6;
        velX = dx;
        velY = dy;
        initialDelay = delay;
        timer = 0;
    }
	/**
	 * Only flips velocity components and never pushes the bubble back inside, so a bubble past an
	 * edge returns over the next steps; a position exactly on a limit does not flip.
	 */
	private void bounceOff(int minX, int minY, int maxX, int maxY) {
		if (posX < minX || posX > maxX) {
			velX = -velX;
		}
		if (posY < minY || posY > maxY) {
			velY = -velY;
		}

	}
	public final void update(int elapsed) {
		// The delay counts down by elapsed time; the update that takes it below zero clamps it to
		// 0 and carries on, e.g. 100 with two updates of 60 leaves 40 (return), then -20 (clamped,
		// processed).
		if (initialDelay > 0) {
			initialDelay -= elapsed;
			if (initialDelay >= 0) {
				return;
			}
			initialDelay = 0;
		}

		Creature player = GameCanvas.player;
		Actor companion = GameCanvas.player.companion;

		if (hitsSprite(player)) {
			// At health 20 the bubble is deflected by the player's hit box instead of popping; at
			// 19 the update ends here, so the bubble neither ages nor moves while touching.
			if (player.health != 20) {
				if (player.health == 19) {
					return;
				}
				player.onEvent(3);
				explode();
				return;
			}
			Rect loc = player.getHitBox();
			bounceOff(loc.right, loc.bottom, loc.left, loc.top);
		}
		if (hitsSprite(companion) && companion.health != 6) {
			companion.onEvent(3);
			explode();
			return;
		}
		// Lifetime only counts once the delay has run out.
		timer += elapsed;
		if (timer >= 8000) {
			explode();
			return;
		}
		bounceOff(0 + GameCanvas.scrollOriginX, 0 + GameCanvas.scrollOriginY, 
				208 + GameCanvas.scrollOriginX, 208 + GameCanvas.scrollOriginY);
		// Multiplication binds before the shift, so each update moves velX whole pixels whatever
		// elapsed is; velX 3 adds 192 to fixedX.
		fixedX += 1 * velX << 6;
		fixedY += 1 * velY << 6;
		posX = fixedX >> 6;
		posY = fixedY >> 6;
	}

	/**
	 * Tests a square from posX to posX + 5 against the sprite's bounds offsets, with its top edge
	 * shifted by bounds[6]; a bubble still in its delay never collides.
	 */
	public final boolean hitsSprite(Sprite sprite) {
		if (initialDelay > 0) {
			return false;
		}

	return GameCanvas.rectsOverlap(posX, posY, posX + 5, posY + 5,
								sprite.posX + sprite.bounds[2], sprite.posY + sprite.bounds[6] + sprite.bounds[3], sprite.posX + sprite.bounds[4],
								sprite.posY + sprite.bounds[5]);
	}

	/**
	 * Registers the Burst in listener group 65 before setting it up, then removes this bubble;
	 * kinds 0 and 2 get a short gravity-free burst, and kinds without a case, such as 3, get no
	 * particles.
	 */
	public final void explode() {
		Burst burst;
		GameCanvas.addListener(burst = new Burst(), 65);

		int theKind = bubbleKind;
		burst.setup(posX, posY, GameCanvas.levelTier(theKind));
		switch (theKind) {
			case 0:
				burst.spawnCircle(100, 500, 0, 400, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x1F, 0x1F, 0x04), Projectile.packColor(0x19, 0x0B, 0x00));
			    break;
			case 1:
				burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x1F, 0x19, 0x1F), Projectile.packColor(0x1F, 0x13, 0x1F));
			    break;
			case 2:
				burst.spawnCircle(100, 500, 0, 400, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x1F, 0x19, 0x19), Projectile.packColor(0x1F, 0x13, 0x00));
				break;
			case 4:
				burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x19, 0x19, 0x1F), Projectile.packColor(0x00, 0x13, 0x1F));
				break;
			case 5:
				burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x19, 0x19, 0x1F), Projectile.packColor(0x00, 0x13, 0x1F));
				break;
			case 6:
				burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x0F, 0x1F, 0x04), Projectile.packColor(0x0B, 0x19, 0x00));
			    break;
			case 7:
			    burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x1F, 0x19, 0x1F), Projectile.packColor(0x1F, 0x13, 0x1F));
				break;
			case 8:
				burst.spawnSpray(0, 700, 0, 200, 36, Projectile.packColor(0x1F, 0x1F, 0x1F),
						Projectile.packColor(0x0F, 0x1F, 0x04), Projectile.packColor(0x0B, 0x19, 0x00));
				break;
			default:
				break;
		}
		GameCanvas.removeListener(this, 66);
	}

	/**
	 * Paints four filled circles centred on x, y, from diameter 8 down to 2, each over the last;
	 * size 8 takes palette entry 3 and size 2 entry 0, so the first entry ends up in the middle.
	 */
	public static void drawBubble(Graphics g, int x, int y, int bubble) {
		int size = 8;
		while (size >= 2) {
			g.setColor(palettes[bubble][(size - 2) >> 1]);
			g.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
			size -= 2;
		}
	}

	/**
	 * Maps kind to a palette row, with kinds that have no case, such as 3 and 6, keeping row 0;
	 * world position becomes screen position by subtracting the scroll origin.
	 */
	public final void paint() {
		if (initialDelay == 0) {
                    int bubble =0;
                    switch(bubbleKind){
                        case 0:
                            bubble=4;
                            break;
                        case 1:
                            bubble=5;
                            break;
                        case 2:
                            bubble=1;
                            break;
                        case 4:
                            bubble=2;
                            break;
                        case 5:
                            bubble=2;
                            break;
                        case 7:
                            bubble=5;
                            break;
                        case 8:
                            bubble=0;
                            break;
                        default:
                            break;
                    }
                    drawBubble(GameCanvas.graphics, posX - GameCanvas.scrollOriginX, posY - GameCanvas.scrollOriginY, bubble);
		}
	}

	/**
	 * Each row lists colours from the centre outward, indexed by (size - 2) >> 1 in drawBubble.
	 */
	public static int[][] palettes = new int [][]{
		{0xFFFFFF, 0xAAFF55, 0x7FFF00, 0x55BF00},
		{0xFFFFFF, 0xFFBF55, 0xFF7F00, 0xAA5F00},
		{0xFFFFFF, 0x7BFFFF, 0x007FFF, 0x007FAA},
		{0xFFFFFF, 0xFF5555, 0xFF1111, 0xAA0000},
		{0xFFFFFF, 0xFFDF55, 0xFFBF00, 0xAA7F00},
		{0xFFFFFF, 0xD47FFF, 0xD41FFF, 0xAA00AA},
	};
	//start delay for bubble
	public int initialDelay;
	
	//timer for checking bubble life time
	public int timer;
	
	//kind for bubble
	public int bubbleKind;
	
	//fixed point x value for position
	public int fixedX;
	
	//fixed point y value for position
	public int fixedY;
	
	//velocity x
	public int velX;
	
	//velocity y
	public int velY;
}
