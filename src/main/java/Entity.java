class Entity
{
	protected boolean active;
	protected int code;
	protected Entity next, fallback;
	protected Entity owner;
	// Positions
	protected int posX, posY;
	protected int targetX;
	protected int lives;
	protected int glyph, phase;
	protected int speed, width, height;

	///////////////////////////////////////////////////////////////////////////

	Entity(int _code) {
		code = _code;
		active = false;
	}

	///////////////////////////////////////////////////////////////////////////

	boolean isKnownCode() {
		if (code < 1000000 || code > 6000000) {
			if (code != 8000000) {
				if (code != 9000000) return false;
			}
		}
		return true;
	}
}
