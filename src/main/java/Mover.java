/**
 * Entity that can walk. move first flips phase between 1 and 2, so 0 becomes 1, 1 becomes 2 and 2
 * becomes 1. It then shifts the position by the given amount: direction 0 goes right, 1 left, 2
 * down and 3 up. Any other direction only changes phase.
 */
class Mover extends Entity
{
	protected int lifetime;
	// Current direction
	protected int direction;
	protected int moveX, moveY, attack, weapon, defense;
	protected boolean blocked = false;

	///////////////////////////////////////////////////////////////////////////

	public Mover(int _code) { super(_code); }

	///////////////////////////////////////////////////////////////////////////

	public void setDirection(int _direction) {
		direction = _direction;
	}

	///////////////////////////////////////////////////////////////////////////

	protected void move(int _mod)
	{
		// Alternate the animation phase between 1 and 2
		phase = (phase % 2) + 1;

		switch (direction)
		{
			// Right
			case 0: posX += _mod; break;
			// Left
			case 1: posX -= _mod; break;
			// Down
			case 2: posY += _mod; break;
			// Up
			case 3: posY -= _mod; break;
		}
	}
}
