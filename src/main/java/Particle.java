/**
 * One bullet or weather drop of a BulletSpawner: position, speed per frame, frames left, size.
 */
final class Particle {
	int x;
	int y;
	/**
	 * Added to x and y each frame; either may be negative.
	 */
	int dx;
	int dy;
	int life;
	int size;
	int radius;
	boolean active;
}
