/**
 * Base record for a game object, holding position, size, health, animation phase and bucket cell,
 * and linked through the next, previous and nextMover references. isMover is true only for codes
 * 1000000 to 6000000 inclusive, 8000000 or 9000000.
 */
class Entity
{
	protected boolean active;
	protected int code;
	protected Entity next, nextMover;
	protected Entity previous;
	// Positions
	protected int posX, posY;
	protected int bucketX;
	protected int health;
	protected int bucketY, phase;
	protected int maxHealth, width, height;

	///////////////////////////////////////////////////////////////////////////

	Entity(int _code) {
		code = _code;
		active = false;
	}

	///////////////////////////////////////////////////////////////////////////

	boolean isMover() {
		if (code < 1000000 || code > 6000000) {
			if (code != 8000000) {
				if (code != 9000000) return false;
			}
		}
		return true;
	}
}
