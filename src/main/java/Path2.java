/**
 * Plain path record: a point array, its used length and closed flag.
 */
public final class Path2 extends Sprite {

    public boolean closed;
    public int length;
    public Point[] points;

}
