/** 
 * Entity is the base class of all game objects.
 */
public abstract class Entity {
	public abstract void paint();
	/**
	 * Both are no-ops unless a subclass overrides them.
	 */
	public void update(int delta) {}
	public void reset() {}

	public int posX,
			   posY;
	public int defaultDir;
	public int kind;
	public int health;

    public int [] timers;

	public boolean active = true;
}
