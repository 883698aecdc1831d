/** 
 * Rect is a Rectangle Object. 
 */
public final class Rect {
	public Rect(int cur_l, int cur_t, int cur_r, int cur_b) {
		left = cur_l;
		top = cur_t;
		right = cur_r;
		bottom = cur_b;
	}

	/**
	 * Edges are inclusive, so rectangles that only share a border, such as right 10 and l 10,
	 * overlap.
	 */
	public final boolean overlaps(int l, int t, int r, int b) {
		return r >= left && b >= top && right >= l && bottom >= t;
	}

	public int left,
			   top,
			   right,
			   bottom;
}
