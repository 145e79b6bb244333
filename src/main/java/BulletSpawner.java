/*
 * Moves, hit-tests and draws short-lived projectiles fired by an Enemy, and also runs a separate
 * 50-slot pool of falling weather particles. The projectile constructor builds Particles chosen by
 * the owner's mode, typeId and facing, and createBullet turns a direction code into a fixed
 * velocity. update advances each live particle, applies hits, and sets done once every particle
 * has expired. draw then picks an image using the same owner checks. updateWeather and drawWeather
 * work only on the pool made by the capacity constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class BulletSpawner {

	/**
	 * Direction codes 1 to 16 in order: mode-1 owners fire all sixteen, and typeId 5 fires the
	 * first eight, which are the four straight and four diagonal moves.
	 */
	private byte[] sequence = null;
	private GameCanvas game;
	/**
	 * Counts update calls made while the spawner is not done.
	 */
	private int frames;

	private Particle bullets[];
	/**
	 * Copy of the owner's facing, taken in initBullets. It selects the spread for typeId 4, and
	 * the hit shape and image for typeId 15.
	 */
	private byte pattern;
	private int mode;
	/**
	 * Once true, update and draw return immediately.
	 */
	boolean done;
	Enemy owner;

	public BulletSpawner(byte m, Enemy owner, GameCanvas game, int x, int y) {
		sequence = (new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		this.owner = owner;
		this.game = game;
		done = false;
		mode = 0;
		initBullets(x, y);
	}

	/**
	 * This pool is used only by updateWeather and drawWeather, which expect every slot to be
	 * non-null.
	 */
	public BulletSpawner(int capacity) {
		sequence = (new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		// the pool size is fixed; the argument is not used
		bullets = new Particle[50];
		for (int i = 0; i < 50; i++) {
			bullets[i] = new Particle();
		}
	}

	/**
	 * Codes 1 to 4 move 8 pixels per frame straight down, left, up or right, codes 5 to 8 move 5
	 * pixels on both axes, and codes 9 to 16 pair 3 and 7 pixels. Any other code leaves a
	 * stationary particle. Every particle lives 20 updates, so a straight shot covers 160 pixels.
	 */
	private Particle createBullet(int direction, int x, int y) {
		int dx = 0;
		int dy = 0;
		Particle p = new Particle();
		switch (direction) {
			case 0x00000001: {
				dx = 0;
				dy = 8;
				break;
			}
			case 0x00000002: {
				dx = -8;
				dy = 0;
				break;
			}
			case 0x00000003: {
				dx = 0;
				dy = -8;
				break;
			}
			case 0x00000004: {
				dx = 8;
				dy = 0;
				break;
			}
			case 0x00000005: {
				dx = -5;
				dy = -5;
				break;
			}
			case 0x00000006: {
				dx = 5;
				dy = -5;
				break;
			}
			case 0x00000007: {
				dx = -5;
				dy = 5;
				break;
			}
			case 0x00000008: {
				dx = 5;
				dy = 5;
				break;
			}
			case 0x00000009: {
				dx = -3;
				dy = 7;
				break;
			}
			case 0x0000000A: {
				dx = -7;
				dy = -3;
				break;
			}
			case 0x0000000B: {
				dx = 3;
				dy = -7;
				break;
			}
			case 0x0000000C: {
				dx = 7;
				dy = 3;
				break;
			}
			case 0x0000000D: {
				dx = -7;
				dy = 3;
				break;
			}
			case 0x0000000E: {
				dx = -3;
				dy = -7;
				break;
			}
			case 0x0000000F: {
				dx = 7;
				dy = -3;
				break;
			}
			case 0x00000010: {
				dx = 3;
				dy = 7;
				break;
			}
		}
		p.x = x;
		p.y = y;
		p.dx = dx;
		p.dy = dy;
		p.life = 20;
		p.size = 0;
		return p;
	}

	private void initBullets(int x, int y) {
		pattern = owner.facing;
		bullets = new Particle[8];
		// Branch order matters: owner mode 1 is checked before any typeId. An owner that matches
		// no branch keeps eight empty slots.
		if (mode == -1) {
			for (int i = 0; i < bullets.length; i++) {
				bullets[i] = new Particle();
				bullets[i].x = GameCanvas.rng.nextInt() % 5 + x;
				bullets[i].y = GameCanvas.rng.nextInt() % 5 + y;
				bullets[i].dx = GameCanvas.rng.nextInt() % 10 * 200 + 1;
				bullets[i].dy = GameCanvas.rng.nextInt() % 10 * 200 + 1;
				bullets[i].life = 10;
				bullets[i].size = Math.abs(GameCanvas.rng.nextInt()) % 2 + 1;
			}
		} else if (owner.mode == 1) {
			bullets = new Particle[16];
			for (int i = 0; i < bullets.length; i++) {
				bullets[i] = createBullet(sequence[i], x, y);
			}
		} else if (owner.typeId == 15) {
			bullets = new Particle[1];
			bullets[0] = createBullet(pattern, x, y);
		} else if (owner.typeId == 4) {
			bullets = new Particle[3];
			int directions[] = new int[3];
			// Fans three shots around the facing. For example, facing 1 gives codes 9, 1 and 16:
			// straight down plus two shots angled 3 pixels left and right. A facing outside 1 to 4
			// leaves the codes at 0, which makes three still particles.
			switch (pattern) {
				case 1: {
					directions = new int[] { 9, 1, 16 };
					break;
				}
				case 2: {
					directions = new int[] { 10, 2, 13 };
					break;
				}
				case 3: {
					directions = new int[] { 14, 3, 11 };
					break;
				}
				case 4: {
					directions = new int[] { 15, 4, 12 };
					break;
				}
			}
			for (int i = 0; i < 3; i++) {
				bullets[i] = createBullet(directions[i], x, y);
			}
		} else if (owner.typeId == 5) {
			bullets = new Particle[8];
			for (int i = 0; i < bullets.length; i++) {
				bullets[i] = createBullet(sequence[i], x, y);
			}
		}
	}

	public final void update() {
		if (done) {
			return;
		}
		frames++;
		int expired = 0;
		if (bullets != null && bullets.length > 0) {
			// The label lets a hit inside the three-point check below skip straight to the next
			// particle.
			LOOP: for (int i = 0; i < bullets.length; i++) {
				if (bullets[i] != null) {
					if (bullets[i].life > 0) {
						bullets[i].x += bullets[i].dx;
						bullets[i].y += bullets[i].dy;
						bullets[i].life--;
						if (owner.mode == 1) {
							// Starts at index 1, so actor 0 is never tested by these shots.
							for (int j = 1; j < GameCanvas.actors.size(); j++) {
								Enemy npc = (Enemy) GameCanvas.actors.elementAt(j);
								// A hit counts only while the actor is on screen and the game
								// state is 11, testing the bullet point shifted by 7 left and 16
								// up. Mode-1 bullets keep flying after a hit, so they can strike
								// several actors, and the same actor again on later frames.
								if (game.isOnScreen(npc) && GameCanvas.state == 11 && npc.containsPoint(bullets[i].x - 7, bullets[i].y - 16)) {
									npc.hit = true;
									npc.damageTaken = 5;
								}
								// Any pending hit flag is applied here, including one set outside
								// this loop. An actor whose hp reaches 0 or below gets action 7.
								if (npc.hit) {
									npc.hit = false;
									npc.hp -= npc.damageTaken;
									if (npc.hp <= 0) {
										npc.setAction((byte) 7);
									}
								}
							}
						} else if (owner.typeId == 15) {
							// The single typeId-15 shot is tested at three points 14 pixels apart
							// across its path: a horizontal row for facing 1 or 3, and a vertical
							// column for facing 2 or 4.
							int xes[] = new int[3];
							int yes[] = new int[3];
							switch (pattern) {
								case 1:
								case 3: {
									xes[0] = bullets[0].x - 14;
									yes[0] = bullets[0].y;
									xes[1] = bullets[0].x;
									yes[1] = bullets[0].y;
									xes[2] = bullets[0].x + 14;
									yes[2] = bullets[0].y;
									break;
								}
								case 2:
								case 4: {
									xes[0] = bullets[0].x;
									yes[0] = bullets[0].y - 14;
									xes[1] = bullets[0].x;
									yes[1] = bullets[0].y;
									xes[2] = bullets[0].x;
									yes[2] = bullets[0].y + 14;
									break;
								}
							}
							for (int k = 0; k < 3; k++) {
								if (GameCanvas.hero.containsPoint(xes[k], yes[k]) && GameCanvas.hero.state != 6) {
									// Damage grows with the hero's maxRage. For example, maxRage
									// 120 gives 5 + 120/50 = 7 hp. A hero in state 6 takes no
									// damage.
									GameCanvas.hero.hp -= (5 + GameCanvas.hero.maxRage / 50);
									bullets[0].life = 0;
									continue LOOP;
								}
							}
						} else if (owner.typeId == 4) {
							if (GameCanvas.hero.containsPoint(bullets[i].x, bullets[i].y) && GameCanvas.hero.state != 6) {
								GameCanvas.hero.hp -= (5 + GameCanvas.hero.maxRage / 50);
								bullets[i].life = 0;
							}
						} else if (owner.typeId == 5) {
							if (GameCanvas.hero.containsPoint(bullets[i].x, bullets[i].y) && GameCanvas.hero.state != 6) {
								GameCanvas.hero.hp -= (5 + GameCanvas.hero.maxRage / 50);
								bullets[i].life = 0;
							}
						}
					} else {
						expired++;
					}
				}
			}
			// Only non-null slots with no life left are counted, so the spawner finishes when all
			// of them have run out.
			if (expired >= bullets.length) {
				done = true;
			}
		}
	}

	public final void updateWeather() {
		for (int i = 0; i < bullets.length; i++) {
			// A free slot spends this frame respawning: x falls between 0 and screenWidth-1 on the
			// top edge, radius between 1 and 5, leftward speed between 3 and 5, and downward speed
			// between 5 and 10.
			if (!bullets[i].active) {
				bullets[i].x = Math.abs(GameCanvas.rng.nextInt() % GameCanvas.screenWidth);
				bullets[i].y = 0;
				bullets[i].radius = Math.abs(GameCanvas.rng.nextInt() % 5) + 1;
				bullets[i].dx = -(Math.abs(GameCanvas.rng.nextInt() % 3) + 3);
				bullets[i].dy = Math.abs(GameCanvas.rng.nextInt() % 6) + 5;
				bullets[i].active = true;
				continue;
			}
			bullets[i].x += bullets[i].dx;
			// A particle leaving the left edge reappears at the right edge. Falling past the
			// bottom frees the slot for the next call.
			if (bullets[i].x < 0) {
				bullets[i].x = GameCanvas.screenWidth;
			}
			bullets[i].y += bullets[i].dy;
			if (bullets[i].y > GameCanvas.screenHeight) {
				bullets[i].active = false;
			}
		}
	}

	public final void drawWeather(Graphics g, int kind) {
		// One random frame, 0 or 1, is shared by every particle in this call, so the whole rain
		// layer flickers between two images.
		int frame = Math.abs(GameCanvas.rng.nextInt() % 2);
		for (int k = 0; k < bullets.length; k++) {
			// Kind 1 draws white circles of each particle's radius, kind 2 draws the rain image,
			// and any other kind draws nothing.
			if (kind == 1) {
				g.setColor(0xFFFFFF);
				g.fillArc(bullets[k].x, bullets[k].y, bullets[k].radius, bullets[k].radius, 0, 360);
			}
			if (kind == 2) {
				g.drawImage(GameCanvas.rainFrames[frame], bullets[k].x, bullets[k].y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The offsets are added to every particle's position, so the caller converts positions to
	 * screen coordinates through them.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		if (bullets == null || done) {
			return;
		}
		try {
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i] != null && bullets[i].life > 0) {
					if (mode == -1) {
						g.setColor(0xFF0000);
						g.fillRect(bullets[i].x + offsetX, bullets[i].y + offsetY, bullets[i].size, bullets[i].size);
					} else if (owner.mode == 1) {
						GameCanvas.drawImageClipped(g, GameCanvas.plateImage, bullets[i].x + offsetX, bullets[i].y + offsetY, 109, 53, 13, 32);
					} else if (owner.typeId == 15) {
						// Pattern 1 to 4 selects moon frame 0 to 3.
						g.drawImage(GameCanvas.moonFrames[pattern - 1], bullets[i].x + offsetX, bullets[i].y + offsetY, Graphics.VCENTER | Graphics.HCENTER);
					} else if (owner.typeId == 4) {
						g.drawImage(GameCanvas.starEffect, bullets[i].x + offsetX, bullets[i].y + offsetY, Graphics.VCENTER | Graphics.HCENTER);
					} else if (owner.typeId == 5) {
						g.drawImage(GameCanvas.fireEffect, bullets[i].x + offsetX, bullets[i].y + offsetY, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
