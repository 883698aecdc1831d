import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from one image, the animations made of them,
 * and for the font the glyph of each character.
 *
 * .mfa layout, little-endian:
 *   font only (fontMode -1 before load): u8 character of frame 0, the next frames follow in code order
 *   u16 F, then F frames: s16 x, s16 y, s16 w, s16 h (region of the image), s16 dx, s16 dy (offset from the point drawn at)
 *   u16 A, then A animations: u8 n, then n x u8 frame
 * A frame with an empty region draws nothing.
 */
public final class Animation {

    public static int lineHeight = 10;
    // tile flip bits (1 mirrored, 2 upside down) as lcdui.game.Sprite transforms
    private static final int[] flips = {0, 2, 1, 3};

    public Image image;
    public int fontMode;
    private short[] regions;
    private byte[][] animations;
    private int[] steps;
    private int offset;

    /**
     * Parses an .mfa into this sheet. The offset restarts at 0, so a sheet can be loaded again.
     * After the first load, fontMode no longer holds -1, so a later load reads no leading
     * character byte.
     */
    public final void load(byte[] data) {
        offset = 0;
        if (fontMode == -1) {
            // The character of frame 0. Glyph lookups subtract it from a character's code.
            fontMode = data[offset++] & 0xff;
        }
        // Six shorts per frame, in the order x, y, w, h, dx, dy. For example, 3 frames take 18
        // entries, and frame f starts at index f * 6.
        regions = new short[readShort(data) * 6];
        for (int i = 0; i < regions.length; i++) {
            regions[i] = readShort(data);
        }
        animations = new byte[readShort(data)][];
        steps = new int[animations.length];
        for (int i = 0; i < animations.length; i++) {
            // Both the count and the frame numbers are unsigned bytes: at most 255 frames per
            // animation, indexing frames 0..255.
            animations[i] = new byte[data[offset++] & 0xff];
            for (int j = 0; j < animations[i].length; j++) {
                animations[i][j] = data[offset++];
            }
        }
    }

    private short readShort(byte[] data) {
        offset += 2;
        // The low byte is masked and the high byte keeps its sign, giving an s16. Bytes 0x34 0x12
        // give 0x1234; bytes 0xFE 0xFF give -2.
        return (short) (data[offset - 2] & 0xff | data[offset - 1] << 8);
    }

    public final int frameCount(int anim) {
        return animations[anim].length;
    }

    // whether the animation, played by itself, has shown its last frame
    public final boolean isDone(int anim) {
        // Only self-play (frame -1) advances the count. It stays true after a full cycle until a
        // fixed frame is drawn.
        return steps[anim] >= animations[anim].length;
    }

    public final void drawFrame(int frame, Graphics g, int x, int y, int transform) {
        int base = frame * 6;
        // A zero or negative width or height skips the draw entirely.
        if (regions[base + 2] > 0 && regions[base + 3] > 0) {
            g.drawRegion(image, regions[base], regions[base + 1], regions[base + 2], regions[base + 3], transform,
                    x + regions[base + 4], y + regions[base + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawFrame(int frame, Graphics g, int x, int y) {
        drawFrame(frame, g, x, y, 0);
    }

    public final void draw(int frame, Graphics g, int x, int y) {
        drawFrame(frame, g, x, y, 0);
    }

    public final void drawFrameTransformed(int frame, Graphics g, int x, int y, int transform) {
        drawFrame(frame, g, x, y, transform);
    }

    // frame -1 plays the animation by itself, one frame per call
    public final void drawFrame(int anim, int frame, Graphics g, int x, int y) {
        if (frame == -1) {
            // The modulo makes the animation loop. The count keeps growing past the length, so
            // isDone stays true.
            frame = steps[anim] % animations[anim].length;
            steps[anim]++;
        } else {
            // Drawing a chosen frame restarts self-play from frame 0.
            steps[anim] = 0;
        }
        // The mask lets frame bytes 128..255 index the frame table.
        drawFrame(animations[anim][frame] & 0xff, g, x, y, 0);
    }

    public final void draw(int anim, int frame, Graphics g, int x, int y) {
        drawFrame(anim, frame, g, x, y);
    }

    public final void drawAt(int anim, int frame, Graphics g, int x, int y) {
        drawFrame(anim, frame, g, x, y);
    }

    public final void drawTile(int tile, Graphics g, int x, int y, int flip, int width, int height) {
        // Only the region's origin is used. The caller gives the size, and the frame's dx/dy
        // offset is ignored. flip must be 0..3.
        g.drawRegion(image, regions[tile * 6], regions[tile * 6 + 1], width, height, flips[flip], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    // '|' and '^' mark line and page breaks and take no room
    public final int charWidth(char c) {
        // If frame 0 is the character 32, then 'A' (65) is frame 33.
        int glyph = c - fontMode;
        // Characters before the first glyph or past the last frame have no width, and they are
        // never drawn.
        if (c == '|' || c == '^' || glyph < 0 || glyph * 6 >= regions.length) {
            return 0;
        }
        // One pixel of spacing follows each glyph, so a 5-wide glyph advances 6.
        return regions[glyph * 6 + 2] + 1;
    }

    // draws the text with the anchor's alignment, or only measures it when g is null; returns the width
    public final int drawText(String s, Graphics g, int x, int y, int anchor) {
        // The whole width is measured first, because the alignment below needs it.
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        if (g == null) {
            return width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving: a 15-wide text starts 7 pixels left of x.
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Zero-width characters, the line and page breaks included, neither draw nor advance.
            if (charWidth(c) > 0) {
                drawFrame(c - fontMode, g, x, y, 0);
                x += charWidth(c);
            }
        }
        return width;
    }
}
