/*
 * Runs one stage of a tile-based action game. loadStage reads a map resource, decodeCell turns
 * each cell into a compact tile value and creates the enemies, boxes and items it encodes, and
 * spawnPlayer places the player. Each actor sits in two linked structures at once: per-row doubly
 * linked buckets in actorBuckets, used for drawing and hit tests, and the nextMover chain from
 * firstActor, which advanceTime walks to move, collide and attack. paint draws ground tiles,
 * actors, overlay tiles and the HUD from the camera offsets, and runs the scripted scenes of
 * stages 0 and 6 while inDialog is set. Key handlers set movement, fire weapons and open dialogue
 * through startChapter, and readState and writeState keep player progress in a fixed field order.
 * The scratch fields tmpX, tmpY, tmpDx and tmpDy and the dual-use pendingScreen are shared by many
 * methods, so a value left in them is overwritten by the next method that uses them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions follow the code's own use of the names: posY is the horizontal pixel coordinate
 * (column times tileSize) and posX the vertical one (row times tileSize). bucketX and bucketY
 * mirror them as the position last used to file the actor into a row bucket.
 */
class GameWorld {

	private GameScreen game; // 游戏类
	// 每行占两个元素：链表头和链表尾
	private Entity[] actorBuckets;
	// 所有游戏精灵组成的链表头
	private Entity firstActor;
	// 碰撞到的精灵，地形碰撞为空
	private Entity collider;
	// 玩家
	protected Mover player;
	// 目标对象
	private Entity nearbyActor;
	// 速度
	private int moveSpeed = 4;
	/**
	 * Pixels an enemy patrols per step; moveUnit sets it to 2 for each enemy and raises it to 4
	 * for kind 6000000 before using it.
	 */
	private int stepSize;
	/**
	 * Pixels a bullet travels per step once its lifetime has dropped below 20.
	 */
	private int projectileSpeed = 6;
	// 坐标的临时与备份变量tmpX, tmpY, tmpDx, tmpDy
	private int tmpX, tmpY;
	/**
	 * Shared scratch values: drawImageClipped, moveUnit, moveSpriteTo and findTileAhead all
	 * overwrite them, so nothing should rely on them across such calls.
	 */
	private int tmpDx, tmpDy;
	/**
	 * Slots start empty, and decodeCell copies an image from game.itemImages into index overlay -
	 * 1 only for overlays that a loaded map uses.
	 */
	protected Image[] overlayTiles = null;
	/**
	 * Slots stay empty until decodeCell meets an actor kind and copies that kind's images from
	 * game.enemyImages at the same indexes; drawMap then picks a slot from a per-kind base plus
	 * direction and phase.
	 */
	protected Image[] spriteFrames = null;
	protected Image[] hudImages = null;
	protected Image[] effectImages = null;
	/**
	 * Ground tile images, indexed by tile number minus one in drawMap.
	 */
	protected Image[] tileImages;
	/**
	 * Decoded cells of the current map, indexed [row][column], each holding event * 10000 +
	 * overlay * 100 + tile; isBlocked treats a tile part of 50 or more as a wall.
	 */
	protected int[][] mapGrid = null;
	/**
	 * Map size read from the map file header; it also bounds the row window of findCollision and
	 * findActorInFront and the walkable area in isBlocked.
	 */
	int mapRows = 0;
	int mapCols = 0;
	/**
	 * Spawn tile and flags used by the next loadStage; spawnPlayer takes flags % 4 as the phase
	 * and flags / 4 as the direction.
	 */
	private int spawnCol;
	private int spawnRow;
	private int spawnFlags;
	private final int tileSize = 16;
	/**
	 * drawDialog shows this many text lines starting at textScroll.
	 */
	private int linesPerPage = 3;
	/**
	 * An enemy turns toward the player when both axis gaps are at most this many pixels.
	 */
	private int chaseRange = 20;
	/**
	 * Set by damageTarget to draw the damage digits; drawMap clears it once frameCount reaches 2.
	 */
	private boolean showDamage = false;
	protected boolean victory = false;
	protected boolean gameOver = false;
	// 上下黑幕的值
	private int fadeBarHeight = 32;
	/**
	 * One-shot request for updateScene to open a stage 6 chapter; set when the player reaches row
	 * 13 there or when the boss dies, and cleared right after startChapter.
	 */
	private boolean pendingAttack = false;
	/**
	 * Set by getTileType when the inspected tile carries event 3.
	 */
	protected boolean alertFlag = false;
	/**
	 * While set, paint shows a 15-frame progress animation instead of the map.
	 */
	protected boolean flashing = false;
	private int flashCounter = 0;

	// 玩家与敌人的属性：攻击、防御、生命，最后一项为Boss
	private int stats[][] = new int[][] { { 12, 10, 18 }, { 40, 22, 40 }, { 20, 6, 25 }, { 54, 30, 80 }, { 12, 2, 10 },
			{ 80, 48, 300 } };
	/**
	 * One flag per cell event 31 to 34: while a flag is nonzero, a box on such a cell drops a
	 * 600000 item, and triggerPickup clears the flag when that item is collected.
	 */
	private byte[] pickupFlagsA = new byte[] { 1, 1, 1, 1 };
	/**
	 * Same scheme for cell events 36 to 43 and the 700000 item.
	 */
	private byte[] pickupFlagsB = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 };
	// 回血道具的掉落率
	private int[] dropChances = new int[] { 12, 10, 15, 6, 8 };
	/**
	 * Where drawMap draws the muzzle effect of weapon 2; set by fireWeapon.
	 */
	private int shotX;
	private int shotY;
	/**
	 * Melee lockout: fireWeapon sets it to 1 and drawHud counts it down while weapon 0 is
	 * selected.
	 */
	private int shotCooldown = 0;
	/**
	 * Reload frames for weapons 1 and 2, set to 10 and 20 by fireWeapon and counted down once per
	 * drawHud call.
	 */
	private int reloadTimer = 0;
	private int heavyReloadTimer = 0;
	/**
	 * Holds the dialogue id that startChapter loads, but tryDropItem and findTileAhead also store
	 * cell events and tile results in it, and drawDialog shows the yes/no choice when it is 15.
	 */
	private int pendingScreen;
	boolean paused = false;
	/**
	 * Set when the current stage must be left; paint handles it on its next call.
	 */
	boolean stageChange = false;
	/**
	 * While set, moveUnit moves nothing and paint runs updateScene each frame.
	 */
	boolean inDialog = false;
	/**
	 * Set once the stage 6 boss has appeared; it is saved, so loading stage 6 again spawns the
	 * boss directly.
	 */
	boolean bossRevealed = false;
	/**
	 * Gates the second walking branch of the stage 0 scene; the scenes and the boss death clear
	 * it.
	 */
	boolean playing = true;
	// 传送点数据：关卡、出生X、出生Y、朝向
	private int levelCodes[] = new int[] { 1091905, 100002, 2190813, 4091905, 3000909, 1000809, 1090002, 1190813,
			6091905, 4090002, 5141905, 3140002, 4191213, 5001209 };
	/**
	 * Scene waypoints for updateScene: the hundreds part is compared with posY and the last two
	 * digits with posX, both in tiles, so 913 gives a posX target of 13 * 16 = 208.
	 */
	private int[] waveTable = new int[] { 913, 908, 904, 1004, 1000 };
	/**
	 * Health carried into the next spawnPlayer; 0 means start with full health.
	 */
	private int savedHealth = 0;
	/**
	 * Damage last dealt to an enemy, drawn as a tens digit and a units digit.
	 */
	private int lastDamage = 0;
	// 伤害数字的显示位置
	private int damageX, damageY;
	/**
	 * Set when damageTarget kills an enemy; drawMap shows a three-frame effect from
	 * effectImages[frameCount] and clears it at frameCount 2.
	 */
	private boolean showHitMark = false;
	/**
	 * First dialogue line drawn by drawDialog.
	 */
	protected int textScroll = 0;
	/**
	 * Selects the portrait hudImages[12 + textPage] above the dialogue box.
	 */
	protected int textPage = 0;
	private Random random = new Random();
	/**
	 * Weapon count for cycleWeapon: at 2 it cycles weapons 0 and 1, at any other value 0, 1 and 2;
	 * each 400000 pickup adds one.
	 */
	private int weaponMode = 2;
	/**
	 * 0 is the melee weapon, 1 fires 8000000 bullets, 2 fires 9000000 bullets.
	 */
	private int currentWeapon = 0;
	private int stage;
	/**
	 * Picks day or night variants: decodeCell shifts overlays 5 and 6, and drawMap swaps wall
	 * image 25 and blinks overlay 6.
	 */
	protected boolean daytime = true;
	/**
	 * Row bound for the actor pass of drawMap, set to mapRows by loadMap.
	 */
	private int mapTopRow;
	// 作用于玩家追随视角
	private int viewWidth = 128;
	public int viewHeight = 128;
	/**
	 * Clip height used by drawMap.
	 */
	private int viewMaxY = 128;
	/**
	 * Largest camera offsets: the map size in pixels minus the view size.
	 */
	private int mapMaxX;
	private int mapMaxY;
	/**
	 * Camera offset in pixels, set by centerCamera.
	 */
	private int camX, camY;
	/**
	 * frameTimer grows by 2 each step and paces enemy turns and attacks and the boss circles, and
	 * the scenes reset it to 0; frameCount grows by 1 each step and times animations, and
	 * damageTarget resets it to 0 to time the damage display.
	 */
	private int frameTimer, frameCount;
	/**
	 * Shown in the HUD and saved; each 600000 pickup raises it by one.
	 */
	private int level = 1;
	private int swordLevel = 1;
	private int swordBonus = 5;
	/**
	 * Pickup counters; the first pickup of each kind opens a dialogue.
	 */
	private int healCount = 0;
	private int redCrystals = 0;
	private int yellowCrystals = 0;
	/**
	 * 0 highlights the first answer of the yes/no prompt in drawDialog.
	 */
	protected byte selectedOption = 0;
	// 保存当前按下的键
	private int lastKey;
	/**
	 * Set whenever the player fires and cleared by a direction key.
	 */
	private boolean hintShown;
	/**
	 * Set by fireWeapon; drawMap then calls drawPlayer, which resolves the attack and clears it.
	 */
	private boolean attackFlash = false;
	/**
	 * Nokia UI handle, fetched from the frame's Graphics for the stage 0 translucent triangles.
	 */
	private DirectGraphics directGraphics;

	/**
	 * Only sizes the image slot arrays; the map, actors and player come from loadStage, which must
	 * run before paint or advanceTime because both use mapGrid, actorBuckets and player.
	 */
	GameWorld(GameScreen game) {
		this.game = game;
		this.frameCount = 0;
		this.stage = 0;
		this.frameTimer = 0;
		this.lastKey = -1;
		this.overlayTiles = new Image[54];
		this.spriteFrames = new Image[63];
		this.hudImages = new Image[20];
		this.effectImages = new Image[53];
		this.tileImages = new Image[26];
	}

	// 得到关卡数
	public int getStage() {
		return this.stage;
	}

	public void setStage(int levelNum) {
		this.stage = levelNum;
	}

	protected void setPendingScreen(int screenId) {
		this.pendingScreen = screenId;
	}

	/**
	 * Drops every actor reference of the current map: the mover chain head, each row bucket and
	 * then the bucket array, and asks for a collection; mapGrid stays until loadMap replaces it.
	 */
	protected void unloadMap() {
		this.firstActor = null;
		if (this.actorBuckets != null) {
			for (int i = 0; i < this.actorBuckets.length; i++) {
				this.actorBuckets[i] = null;
			}
		}

		this.actorBuckets = null;
		System.gc();
	}

	/**
	 * Clips to the image's box before drawing so neighbouring pixels are untouched. A negative x
	 * or y moves the clip origin to 0 and shrinks the clip by the same amount, so x = -5 with a
	 * 16-pixel image gives a clip from 0 that is 11 wide. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	protected void drawImageClipped(Graphics g, Image img, int x, int y) {
		if (img != null) {
			if ((x >= 0) && (y >= 0)) {
				g.setClip(x, y, img.getWidth(), img.getHeight());
			} else {
				this.tmpX = x;
				this.tmpY = y;
				this.tmpDx = img.getWidth();
				this.tmpDy = img.getHeight();
				if (x < 0) {
					this.tmpDx += x;
					this.tmpX = 0;
				}

				if (y < 0) {
					this.tmpDy += y;
					this.tmpY = 0;
				}

				g.setClip(this.tmpX, this.tmpY, this.tmpDx, this.tmpDy);
			}

			g.drawImage(img, x, y, 20);
		}
	}

	// 更新场景
	protected void updateScene(Graphics g) {
		// Drives the scripted scenes, run by paint only while inDialog is set. In stage 0 the
		// branches are tried in order each frame and each moves the player by moveSpeed or changes
		// the dialogue; the equality tests work because positions start on multiples of 16 and
		// change in steps of 4.
		if (this.stage == 0) {
			if (!this.victory && !this.gameOver) {
				if (!this.game.autoScroll && this.game.textIndex == 5
						&& this.player.posX > (this.waveTable[1] % 100) * 16) {
					this.playing = false;
					this.player.direction = 1;
					this.player.phase = (1 + this.player.phase) % 2;
					this.player.posX -= this.moveSpeed;
				} else if (this.playing && !this.game.autoScroll && this.player.posX <= (this.waveTable[1] % 100) * 16
						&& this.player.posX > (this.waveTable[3] % 100) * 16) {
					// While playing, the walk up continues from waypoint 1 down to waypoint 3, row
					// 4, which is 64.
					this.player.direction = 1;
					this.player.phase = (1 + this.player.phase) % 2;
					this.player.posX -= this.moveSpeed;
				} else if (this.game.chapter == 3 && this.game.textIndex == 13) {
					if (this.player.posY < (this.waveTable[3] / 100) * 16) {
						this.player.direction = 2;
						this.player.phase = (1 + this.player.phase) % 2;
						this.player.posY += this.moveSpeed;
					} else if (this.player.posX > (this.waveTable[4] % 100) * 16) {
						this.player.direction = 1;
						this.player.phase = (1 + this.player.phase) % 2;
						this.player.posX -= this.moveSpeed;
					}
				} else if (!this.game.autoScroll && this.player.posX == (this.waveTable[2] % 100) * 16) {
					this.game.autoScroll = true;
					this.game.textIndex = 0;
					this.game.setChapter(3);
					this.game.loadDialogue(this.game.chapter);
				} else if (this.player.posX == (this.waveTable[1] % 100) * 16) {
					this.game.autoScroll = true;
					if (this.game.textIndex == 5) {
						this.textScroll = 0;
						this.game.textIndex++;
						this.game.loadDialogue(this.game.chapter);
					}
				} else if (this.player.posX > (this.waveTable[0] % 100) * 16) {
					this.player.phase = (1 + this.player.phase) % 2;
					this.player.posX -= this.moveSpeed;
				} else if (this.player.posX == (this.waveTable[0] % 100) * 16) {
					this.game.autoScroll = true;
					this.player.direction = 2;
				}
			} else {
				// Ending scenes draw black bars fadeBarHeight tall at the top and bottom.
				if (this.victory) {
					// 上下出现黑幕
					g.setColor(0);
					g.fillRect(0, 0, this.game.width, this.fadeBarHeight);
					g.fillRect(0, this.game.height - this.fadeBarHeight, this.game.width, this.fadeBarHeight);
					if (this.game.textIndex == 3) {
						// 主人公往右走
						if (this.player.posX == 112) {
							this.game.autoScroll = false;
						}

						this.player.direction = 0;
						this.player.phase = (1 + this.player.phase) % 2;
						this.player.posX += this.moveSpeed;
						if (this.player.posX == 192) {
							this.player.posX = 304;
							this.game.loadDialogue(this.pendingScreen);
							this.game.autoScroll = true;
							this.centerCamera(160, 208);
						}
					} else if (this.game.textIndex == 4) {
						// 黑幕加深，出现终字
						this.fadeBarHeight += 4;
						// The bars grow 4 pixels a frame; once taller than half the screen the
						// closing text is drawn in the middle, and 40 pixels later the title
						// screen returns. With height 128 the text shows from 68 and the switch
						// comes at 108, ten frames later.
						if (this.fadeBarHeight > this.game.height / 2) {
							g.setColor(0xffffff);
							g.setFont(this.game.font);
							g.drawString("终", (this.game.width - this.game.font.stringWidth("终")) / 2,
									(this.game.height - this.game.font.getHeight()) / 2, 20);
							if (this.fadeBarHeight > this.game.height / 2 + 40) {
								this.game.setScreen(this.game.screenTitle);
							}
						}
					}
				} else if (this.gameOver) {
					g.setClip(0, 0, this.game.width, this.game.height);
					g.setColor(0);
					g.fillRect(0, 0, this.game.width, this.fadeBarHeight);
					g.fillRect(0, this.game.height - this.fadeBarHeight, this.game.width, this.fadeBarHeight);
					if (this.game.textIndex < 2) {
						g.fillRect(0, 0, this.game.width, this.game.height);
					} else if (this.game.textIndex == 5) {
						if (this.player.posX == 224) {
							this.game.autoScroll = false;
							this.playing = false;
						}

						if (this.player.posX < 304) {
							// 主人公向右移动
							this.player.direction = 0;
							this.player.phase = (1 + this.player.phase) % 2;
							this.player.posX += this.moveSpeed;
						} else {
							this.game.autoScroll = true;
						}
					} else if (this.game.textIndex == 6) {
						// 黑幕加深，出现游戏结束
						this.fadeBarHeight += 4;
						if (this.fadeBarHeight > this.game.height / 2) {
							g.setColor(0xffffff);
							g.setFont(this.game.font);
							g.drawString("游戏结束", (this.game.width - this.game.font.stringWidth("游戏结束")) / 2,
									(this.game.height - this.game.font.getHeight()) / 2, 20);
							if (this.fadeBarHeight > this.game.height / 2 + 40) {
								this.game.setScreen(this.game.screenTitle);
							}
						}
					}
				}
			}
		} else if (this.stage == 6) {
			if (this.victory) {
				if (this.pendingAttack) {
					this.pendingScreen = 5;
					this.startChapter();
					this.pendingAttack = false;
				}

				if (this.game.textIndex == 2 && this.game.autoScroll) {
					this.game.autoScroll = false;
					this.game.loadDialogue(this.pendingScreen);
					this.frameTimer = 0;
				}
			} else {
				// Boss approach: first align posY to 144, then walk up to posX 80, then open
				// dialogue 4 if it was requested.
				if (this.player.posY != 144) {
					this.player.direction = this.player.posY > 144 ? 3 : 2;
					this.player.phase = (1 + this.player.phase) % 2;
					if (this.player.direction == 2) {
						this.player.posY += this.moveSpeed;
					} else if (this.player.direction == 3) {
						this.player.posY -= this.moveSpeed;
					}
				} else if (this.player.posX > 80) {
					this.player.phase = (1 + this.player.phase) % 2;
					this.player.direction = 1;
					this.player.posX -= this.moveSpeed;
				} else if (this.pendingAttack) {
					this.pendingScreen = 4;
					this.startChapter();
					this.pendingAttack = false;
				}

				if (this.game.textIndex == 10) {
					this.game.textIndex = 0;
					this.frameTimer = 0;
					this.bossRevealed = true;
				}
			}
		}

	}

	/**
	 * Opens the dialogue whose id is in pendingScreen, so callers set pendingScreen first;
	 * autoScroll makes paint draw the box.
	 */
	protected void startChapter() {
		this.game.autoScroll = true;
		this.game.setChapter(this.pendingScreen);
		this.game.textIndex = 0;
		this.game.loadDialogue(this.pendingScreen);
	}

	public void paint(Graphics g) {
		// A stage switch replaces the map drawing for this frame: sound stops, the spawn is chosen
		// and the loading screen takes over.
		if (this.stageChange) {
			this.game.stopSound();
			if (this.stage == 1 && this.inDialog) {
				this.inDialog = false;
			}
			// Victory returns to stage 0 at tile (9, 7) with flags 0; game over keeps the stage 0
			// set by applyAttackDamage and sets dialogue 2.
			if (this.victory) {
				this.setStage(0);
				this.spawnCol = 9;
				this.spawnRow = 7;
				this.spawnFlags = 0;
			} else if (this.gameOver) {
				this.pendingScreen = 2;
				this.spawnCol = 10;
				this.spawnRow = 14;
				this.spawnFlags = 4;
			}

			// spawnCol, spawnRow and spawnFlags are the spawn column, row and flags consumed by
			// loadStage. 10, 14, 4 means phase 0, facing 1.
			this.game.setScreen(this.game.screenLoading);
			this.stageChange = false;
		} else if (this.flashing) {
			// flashCounter counts 1 to 14 and wraps to 0 at 15; the sprite moves 3 pixels per
			// frame and the bar is 3 * flashCounter wide, so at 10 the sprite is at x 49 and the
			// bar 30 pixels long.
			++this.flashCounter;
			if (this.flashCounter == 15) {
				this.flashCounter = 0;
				this.flashing = false;
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			this.drawImageClipped(g, this.game.sprites[8 + this.flashCounter % 2], 19 + this.flashCounter * 3, 64);
			g.setClip(0, 0, 128, 128);
			g.setColor(0xaa);
			g.fillRect(19, 84, this.flashCounter * 3, 8);
			g.setColor(0xff);
			g.fillRect(21, 86, this.flashCounter * 3 - 4, 4);
		} else {
			this.drawMap(g, this.camX, this.camY);
		}

		// Scene work and the dialogue box come after the map so they draw on top of it.
		if (this.inDialog) {
			this.updateScene(g);
		}

		if (this.game.autoScroll) {
			this.drawDialog(g);
		}

	}

	// 绘制地图
	private void drawMap(Graphics g, int offsetX, int offsetY) {
		// Four passes in order: ground tiles, actors row by row, overlay tiles, then the stage 0
		// triangles and the HUD; each later pass covers the earlier ones.
		g.setClip(0, 0, this.viewWidth, this.viewMaxY);
		// First visible tile and its screen offset: offsetX 40 gives startCol 2 and firstX -8, so
		// the leftmost tile is partly off screen.
		int startCol = offsetX / this.tileSize;
		int startRow = offsetY / this.tileSize;
		int firstX = startCol * this.tileSize - offsetX;
		int drawY = startRow * this.tileSize - offsetY;
		int rowOffset = 0;
		// 地面图块
		while (drawY < this.viewHeight) {
			int drawX = firstX;
			int colOffset = 0;
			while (drawX < this.viewWidth) {
				// Only the last two digits pick the ground image; values above 50 are wall tiles
				// drawn with image 100 - tile, so 91 uses tileImages[8]. Wall image 9 flickers to
				// 8 on every sixth frame, and wall image 25 shows as 23 in daytime.
				int tile = this.mapGrid[startRow + rowOffset][startCol + colOffset] % 100;
				if (tile > 50) {
					tile = 100 - tile;
					if (tile == 9) {
						if (this.frameCount % 6 == 0) {
							--tile;
						}
					} else if (tile == 25 && this.daytime) {
						tile -= 2;
					}
				}

				this.drawImageClipped(g, this.tileImages[tile - 1], drawX, drawY);
				drawX += this.tileSize;
				++colOffset;
			}

			drawY += this.tileSize;
			++rowOffset;
		}

		// Actors are filed by the row of their top edge, so the pass starts one row above the
		// screen to catch actors hanging into view, and ends two rows below it, capped at the map
		// size.
		if (startRow > 0) {
			--startRow;
		}

		int endRow = (offsetY + this.viewHeight) / this.tileSize;
		endRow += 2;

		if (endRow > this.mapTopRow) {
			endRow = this.mapTopRow;
		}

		// 精灵
		for (; startRow < endRow; ++startRow) {
			// Screen x is posY - offsetX and screen y is posX - offsetY, following the coordinate
			// use of posY and posX.
			for (Entity actor = this.actorBuckets[startRow * 2 + 0]; actor != null; actor = actor.next) {
				int frame = actor.phase;
				switch (actor.code) {
				// Boxes: after damageTarget activates one, its phase steps each frame, and at the
				// next multiple of 3 it may drop an item and leaves its row bucket. The image base
				// is 51 for 100000 and 58 for 200000.
				case 100000:
				case 200000:
					this.drawImageClipped(g, this.spriteFrames[51 + (actor.code / 100000 - 1) * 7 + frame],
							actor.posY - offsetX, actor.posX - offsetY);
					if (actor.active) {
						++actor.phase;
						if (actor.phase % 3 == 0) {
							this.tryDropItem(actor);
							this.removeActor(actor, false);
						}
					}
					break;
				// Steps up to phase 3 once activated and stays there.
				case 300000:
					this.drawImageClipped(g, this.spriteFrames[54 + frame], actor.posY - offsetX, actor.posX - offsetY);
					if (actor.active && actor.phase < 3) {
						++actor.phase;
					}
					break;
				// Alternates phases 0 and 1 every frame.
				case 400000:
					this.drawImageClipped(g, this.spriteFrames[61 + frame], actor.posY - offsetX, actor.posX - offsetY);
					++actor.phase;
					actor.phase %= 2;
					break;
				// Pickups jitter upward by 0 to 3 random pixels each frame.
				case 500000:
					this.drawImageClipped(g, this.effectImages[11], actor.posY - offsetX, actor.posX - offsetY
							- Math.abs(this.random.nextInt() % 4));
					break;
				case 600000:
					this.drawImageClipped(g, this.effectImages[12], actor.posY - offsetX, actor.posX - offsetY
							- Math.abs(this.random.nextInt() % 4));
					break;
				case 700000:
					this.drawImageClipped(g, this.effectImages[13], actor.posY - offsetX, actor.posX - offsetY
							- Math.abs(this.random.nextInt() % 4));
					break;
				// Movers pick an image from direction and phase; the player uses four images per
				// direction from game.sprites.
				case 1000000: {
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.game.sprites[direction * 4 + frame], actor.posY - offsetX,
							actor.posX - offsetY);
					break;
				}
				case 2000000: {
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.spriteFrames[direction * 3 + frame], actor.posY - offsetX,
							actor.posX - offsetY);
					break;
				}
				case 3000000: {
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.spriteFrames[39 + direction * 2 + frame], actor.posY - offsetX,
							actor.posX - offsetY);
					break;
				}
				case 4000000: {
					int direction = ((Mover) actor).direction;
					g.setClip(0, 0, this.viewWidth, this.viewMaxY);
					this.drawImageClipped(g, this.spriteFrames[27 + direction * 3 + frame], actor.posY - offsetX,
							actor.posX - offsetY);
					break;
				}
				case 5000000:
					this.drawImageClipped(g, this.spriteFrames[23 + frame], actor.posY - offsetX, actor.posX - offsetY);
					break;
				case 6000000: {
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.spriteFrames[12 + direction * 3 + frame], actor.posY - offsetX,
							actor.posX - offsetY);
					// The circle stays centred because its origin moves by frameTimer / 2 as its
					// size shrinks; frameTimer grows by 2 per step from the reset in updateScene,
					// so the removal comes after 15 steps.
					if (this.victory && this.game.textIndex == 2) {
						g.setClip(actor.posY - offsetX - 20, actor.posX - offsetY - 20, actor.posY - offsetX + 50,
								actor.posX - offsetY + 50);
						g.setColor(0x360000);
						// The circle is 56 - frameTimer pixels wide. At frameTimer 30 the boss is
						// removed and stageChange hands control to paint.
						g.fillArc(actor.posY - offsetX - 20 + this.frameTimer / 2, actor.posX - offsetY - 20
								+ this.frameTimer / 2, 56 - this.frameTimer, 56 - this.frameTimer, 0, 360);
						if (this.frameTimer == 30) {
							this.playing = false;
							this.removeActor(actor, true);
							this.stageChange = true;
						}
					}
					break;
				}
				case 7000000:
					this.drawImageClipped(g, this.spriteFrames[47 + frame], actor.posY - offsetX, actor.posX - offsetY);
					// Reveal circle: it grows from 16 to 56 pixels while frameTimer goes to 40 and
					// shrinks back to 16 by 80; then this actor is replaced by the boss at tile
					// (9, 2) and the scene ends.
					if (this.stage == 6 && this.bossRevealed) {
						g.setClip(actor.posY - offsetX - 40, actor.posX - offsetY - 40, actor.posY - offsetX + 80,
								actor.posX - offsetY + 80);
						g.setColor(0x360000);
						if (this.frameTimer <= 40) {
							g.fillArc(actor.posY - offsetX - this.frameTimer / 2, actor.posX - offsetY
									- this.frameTimer / 2, 16 + this.frameTimer, 16 + this.frameTimer, 0, 360);
						} else {
							g.fillArc(actor.posY - offsetX + (this.frameTimer - 40) / 2 - 20, actor.posX - offsetY
									+ (this.frameTimer - 40) / 2 - 20, 96 - this.frameTimer, 96 - this.frameTimer, 0,
									360);
							if (this.frameTimer == 80) {
								this.removeActor(actor, true);
								this.spawnBoss(9, 2, 0);
								this.inDialog = false;
							}
						}
					}
					break;
				case 8000000: {
					// 子弹是向四个方向发射的
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.effectImages[34 + direction], actor.posY - offsetX,
							actor.posX - offsetY);
					// Each draw uses up one unit of lifetime; at 0 the bullet leaves both chains.
					--((Mover) actor).lifetime;
					if (((Mover) actor).lifetime <= 0) {
						this.removeActor(actor, true);
					}
					break;
				}
				case 9000000: {
					int direction = ((Mover) actor).direction;
					this.drawImageClipped(g, this.effectImages[7 + direction], actor.posY - offsetX,
							actor.posX - offsetY);
					--((Mover) actor).lifetime;
					if (((Mover) actor).lifetime <= 0) {
						this.removeActor(actor, true);
					}
					break;
				}
				default:
					break;
				}

				// Damage digits come from effectImages[43 + digit], so 27 draws effectImages[45]
				// and then effectImages[50]. The impact image shows only on frameCount 1 and never
				// for kind 5000000, and the display ends at frameCount 2.
				if (this.showDamage) {
					if (actor.code != 5000000 && this.frameCount == 1) {
						this.drawImageClipped(g, this.effectImages[0], this.damageX - offsetX, this.damageY - offsetY);
					}

					this.drawImageClipped(g, this.effectImages[43 + this.lastDamage / 10], this.damageX - offsetX + 2,
							this.damageY - offsetY - 10);
					this.drawImageClipped(g, this.effectImages[43 + this.lastDamage % 10], this.damageX - offsetX + 8,
							this.damageY - offsetY - 10);
					if (this.frameCount == 2) {
						this.showDamage = false;
					}
				}
			}
		}

		// Death effect: frames 0 to 2 of effectImages follow frameCount, which damageTarget reset
		// to 0.
		if (this.showHitMark) {
			this.drawImageClipped(g, this.effectImages[this.frameCount], this.damageX - offsetX, this.damageY - offsetY);
			if (this.frameCount == 2) {
				this.showHitMark = false;
			}
		}

		// Weapon 2 also shows a muzzle image for the player's direction at shotX, shotY.
		if (this.currentWeapon == 2 && this.attackFlash) {
			this.drawImageClipped(g, this.effectImages[3 + this.player.direction], this.shotX - offsetX, this.shotY
					- offsetY);
		}

		// drawPlayer resolves melee hits, so melee damage is applied while drawing, after this
		// frame's actors are drawn.
		if (this.attackFlash) {
			this.drawPlayer(g);
		}

		// 覆盖层图块
		int overlayRow = offsetY / this.tileSize;
		int overlayY = overlayRow * this.tileSize - offsetY;
		int rowIndex = 0;

		while (overlayY < this.viewHeight) {
			int overlayX = firstX;
			int colIndex = 0;

			while (overlayX < this.viewWidth) {
				int overlay = (this.mapGrid[overlayRow + rowIndex][startCol + colIndex]
						- this.mapGrid[overlayRow + rowIndex][startCol + colIndex] / 10000 * 10000) / 100;
				if (overlay == 6 && !this.daytime && this.frameCount % 3 == 0) {
					overlay = 2;
				}

				if (overlay != 0) {
					this.drawImageClipped(g, this.overlayTiles[overlay - 1], overlayX, overlayY);
				}

				overlayX += this.tileSize;
				++colIndex;
			}

			overlayY += this.tileSize;
			++rowIndex;
		}

		// 半透明的三角形遮罩
		if (this.stage == 0) {
			// The two triangles fill the world rectangle from (128, 128) to (191, 159) with the
			// translucent ARGB colour 0xaa005ce7 through the Nokia DirectGraphics API.
			this.directGraphics = DirectUtils.getDirectGraphics(g);
			g.setClip(0, 0, this.game.width, this.game.height);
			this.directGraphics.fillTriangle(128 - offsetX, 128 - offsetY, 128 - offsetX, 160 - offsetY - 1,
					192 - offsetX - 1, 160 - offsetY - 1, 0xaa005ce7);
			this.directGraphics.fillTriangle(128 - offsetX, 128 - offsetY, 192 - offsetX - 1, 128 - offsetY,
					192 - offsetX - 1, 160 - offsetY - 1, 0xaa005ce7);
		}
		this.drawHud(g);
	}

	private void drawHud(Graphics g) {
		// Draws the status overlay and, as a side effect, counts down the weapon timers once per
		// call, so shotCooldown, reloadTimer and heavyReloadTimer only run while their own weapon
		// is selected.
		g.setClip(0, 0, this.game.width, this.game.height);
		g.setFont(this.game.font);
		g.drawImage(this.hudImages[11], 2, 2, 20);
		g.drawImage(this.hudImages[18], 9, 9, 20);

		// 血量条
		g.setColor(0xff0000);
		// The red bar covers the missing share of 22 pixels and ends at x 45. For example, health 9
		// of 18 gives an 11-pixel bar from x 34.
		g.fillRect(45 - (22 - this.player.health * 22 / this.player.maxHealth), 13, 22 - this.player.health * 22
				/ this.player.maxHealth, 3);
		g.drawImage(this.hudImages[19], 25, 23, 20);
		// The level digit is drawn from effectImages[37 + level].
		g.drawImage(this.effectImages[37 + this.level], 40, 22, 20);
		if (this.currentWeapon == 0) {
			g.drawImage(this.hudImages[19], this.game.width - 32, 22, 20);
			g.drawImage(this.effectImages[37 + this.swordLevel], this.game.width - 17, 21, 20);
		}
		g.drawImage(this.hudImages[0], this.game.width - 40, 4, 20);
		g.drawImage(this.hudImages[1], this.game.width - 10, 4, 20);
		g.drawImage(this.hudImages[2], this.game.width - 40, 22, 20);
		g.drawImage(this.hudImages[3], this.game.width - 10, 22, 20);
		// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the weapon icon; melee shows
		// hudImages[5 + swordLevel], weapon 1 hudImages[5] and weapon 2 hudImages[4].
		if (this.currentWeapon == 0) {
			if (this.shotCooldown > 0) {
				--this.shotCooldown;
			}
			g.drawImage(this.hudImages[6 + this.swordLevel - 1], this.game.width - 22, 13, 3);
		} else {
			g.drawImage(this.hudImages[6 - this.currentWeapon], this.game.width - 22, 13, 3);
			g.setColor(0xffffff);
			if (this.currentWeapon == 1) {
				if (this.reloadTimer > 0) {
					--this.reloadTimer;
					// The reload text blinks, drawn on even frames only.
					if (this.frameCount % 2 == 0) {
						g.drawString("装弹中...", this.game.width - 42, 8, 20);
					}
				}
			} else if (this.currentWeapon == 2 && this.heavyReloadTimer > 0) {
				--this.heavyReloadTimer;
				if (this.frameCount % 2 == 0) {
					g.drawString("装弹中...", this.game.width - 42, 8, 20);
				}
			}
		}
	}

	private void drawDialog(Graphics g) {
		// The box is fontHeight * 3 + 10 pixels tall at the bottom of the screen, with two outline
		// colours and a filled inside, and the portrait hudImages[12 + textPage] sits on its top
		// edge.
		g.setClip(0, 0, this.game.width, this.game.height);
		// 边框
		g.setColor(0xcc0000);
		g.drawRect(2, this.game.height - (this.game.fontHeight * 3 + 12), this.game.width - 4,
				this.game.fontHeight * 3 + 10);
		g.setColor(0x330000);
		g.drawRect(3, this.game.height - (this.game.fontHeight * 3 + 11), this.game.width - 6,
				this.game.fontHeight * 3 + 8);
		// 对话窗区域
		g.setColor(0x660000);
		g.fillRect(4, this.game.height - (this.game.fontHeight * 3 + 10), this.game.width - 7, this.game.fontHeight
				* 3 + 7);
		this.drawImageClipped(g, this.hudImages[12 + this.textPage], 2,
				this.game.height - (this.game.fontHeight * 3 + 12) - 16);
		// 显示对话内容
		g.setClip(0, 80, this.game.width, 48);
		g.setColor(0xffffff);
		g.setFont(this.game.font);
		for (int line = this.textScroll; line < this.textScroll + this.linesPerPage
				&& line < this.game.textLines.length; ++line) {
			g.drawString(this.game.textLines[line], 5, this.game.height - (this.game.fontHeight * 3 + 10)
					+ (this.game.fontHeight + 2) * (line % 3), 0);
		}

		// 是/否选择
		if (this.pendingScreen == 15) {
			// Dialogue 15 ends in a yes/no choice; the chosen answer is drawn with
			// game.drawOutlinedText.
			if (this.selectedOption == 0) {
				this.game.drawOutlinedText(g, "是", this.game.width - 40, this.game.height - 18, 20, 0xffffff, 0);
				g.setColor(0xffffff);
				g.drawString("否", this.game.width - 20, this.game.height - 18, 20);
			} else {
				g.setColor(0xffffff);
				g.drawString("是", this.game.width - 40, this.game.height - 18, 20);
				this.game.drawOutlinedText(g, "否", this.game.width - 20, this.game.height - 18, 20, 0xffffff, 0);
			}
		}

	}

	/**
	 * One game step, with frameTimer advancing by 2.
	 */
	public void advanceTime() {
		this.stepActors(2);
	}

	// 移动所有精灵并更新视角
	private void stepActors(int val) {
		// Moves each actor on the nextMover chain and then files it into its row bucket; the
		// second code check skips moveSpriteTo for an actor that moveUnit just removed, such as a
		// bullet that hit something. The camera then follows the player.
		this.frameTimer += val;

		for (Mover actor = (Mover) this.firstActor; actor != null; actor = (Mover) actor.nextMover) {
			if (actor.code != -10) {
				this.moveUnit(actor);
				if (actor.code != -10) {
					this.moveSpriteTo(actor, actor.posY, actor.posX);
				}
			}
		}

		this.centerCamera(this.player.posY, this.player.posX);
		++this.frameCount;
	}

	// 计算精灵的新坐标并处理碰撞
	private void moveUnit(Mover sprite) {
		// 对话期间暂停移动
		if (this.inDialog) {
			return;
		}
		// tmpX and tmpY become the target posY and posX; each branch below sets them before the
		// shared collision test.
		this.tmpX = 0;
		this.tmpY = 0;
		// 敌人
		if ((sprite.code > 1000000) && (sprite.code <= 6000000)) {
			// Enemies are kinds 2000000 to 6000000; tmpDx and tmpDy are the player's horizontal
			// and vertical offset from this enemy.
			this.stepSize = 2;
			this.tmpDx = this.player.posY - sprite.posY;
			this.tmpDy = this.player.posX - sprite.posX;
			int attackRange = distanceBetween(sprite, this.player);

			// 动画帧
			if (sprite.code == 2000000) {
				sprite.phase++;
				sprite.phase %= 2;
			} else if (sprite.code == 3000000) {
				sprite.phase = 1 + sprite.phase % 2;
			} else if (sprite.code == 4000000) {
				sprite.phase = 1 + sprite.phase % 2;
			} else if (sprite.code == 5000000) {
				sprite.phase = 1 + sprite.phase % 4;
			} else if (sprite.code == 6000000) {
				sprite.phase++;
				sprite.phase %= 2;
				this.stepSize = 4;
			}

			// By default the enemy stays where it is.
			this.tmpX = sprite.posY;
			this.tmpY = sprite.posX;
			// A blocked enemy reverses: directions 0 and 1 swap, as do 2 and 3.
			if (sprite.blocked) {
				// 角色移动方向的改变
				if (sprite.direction < 2) {
					sprite.direction = (sprite.direction + 1) % 2;
				} else {
					sprite.direction = (sprite.direction + 1) % 2 + 2;
				}

				sprite.blocked = false;
			}
			// 玩家在追击范围内时转向玩家，靠近时攻击
			if (this.chaseRange >= attackRange && this.frameTimer % 4 == 0) {
				// Chasing happens on every fourth frameTimer value, that is every other step: the
				// enemy turns along the axis with the larger gap without moving, and on every
				// eighth value attacks if within 16 pixels. A player 12 pixels right and 5 below
				// gives direction 2.
				if (Math.abs(this.tmpDx) > Math.abs(this.tmpDy)) {
					sprite.direction = (this.tmpDx > 0 ? 2 : 3);
				} else {
					sprite.direction = (this.tmpDy > 0 ? 0 : 1);
				}

				if (attackRange <= this.tileSize && this.frameTimer % 8 == 0) {
					this.fireWeapon(sprite);
				}
			} else {
				// Otherwise the enemy patrols stepSize pixels in its facing direction.
				switch (sprite.direction) {
				case 0:
					this.tmpY = sprite.posX + this.stepSize;
					break;
				case 1:
					this.tmpY = sprite.posX - this.stepSize;
					break;
				case 2:
					this.tmpX = sprite.posY + this.stepSize;
					break;
				case 3:
					this.tmpX = sprite.posY - this.stepSize;
					break;
				default:
					break;
				}
			}

			// 子弹
		} else if (sprite.code >= 8000000) {
			this.tmpX = sprite.posY;
			this.tmpY = sprite.posX;
			// lifetime starts at 20 and drawMap counts it down, so a new bullet holds still until
			// its first draw. It is removed after 20 draws.
			if (sprite.lifetime < 20) {
				switch (sprite.direction) {
				case 0:
					this.tmpY = sprite.posX + this.projectileSpeed;
					break;
				case 1:
					this.tmpY = sprite.posX - this.projectileSpeed;
					break;
				case 2:
					this.tmpX = sprite.posY + this.projectileSpeed;
					break;
				case 3:
					this.tmpX = sprite.posY - this.projectileSpeed;
					break;
				default:
					break;
				}
			}

		} else if (sprite.code == 1000000) {
			// 主人公
			if (sprite.moveX != 0) {
				// moveX moves along posY and wins over moveY, so the player moves on one axis per
				// step, and the walk cycle steps only while moving.
				sprite.phase++;
				sprite.phase %= 2;
				sprite.direction = (sprite.moveX >= 0 ? 2 : 3);
				this.tmpX = sprite.posY + sprite.moveX;
				this.tmpY = sprite.posX;
			} else if (sprite.moveY != 0) {
				sprite.phase++;
				sprite.phase %= 2;
				sprite.direction = (sprite.moveY >= 0 ? 0 : 1);
				this.tmpX = sprite.posY;
				this.tmpY = sprite.posX + sprite.moveY;
			} else {
				this.tmpX = sprite.posY;
				this.tmpY = sprite.posX;
			}

			// In stage 6, reaching row 13 before the boss is revealed starts the approach scene.
			// In stage 0 a step ending at posX 116 or more is dropped before any collision test,
			// so from 112 a step of 4 down is ignored.
			if (this.stage == 6) {
				if (!this.bossRevealed && this.player.posX / this.tileSize == 13) {
					this.pendingAttack = true;
					this.inDialog = true;
				}
			} else if (this.stage == 0 && this.tmpY >= 112 + this.moveSpeed) {
				return;
			}
		}
		// The collision test runs even for a standing sprite. Any wall or actor in the way sets
		// blocked, which enemies use to turn, and for the player findCollision may already have
		// collected a pickup here.
		this.collider = this.findCollision(sprite, this.tmpX, this.tmpY);
		if (this.isBlocked(sprite, this.tmpX, this.tmpY) || this.collider != null) {
			sprite.blocked = true;

			// A bullet that hits a wall or an actor is removed at once, dealing its attack as
			// strength to any actor it hit.
			if (sprite.code == 8000000 || sprite.code == 9000000) {
				if (this.collider != null) {
					this.damageTarget(this.collider, sprite.attack);
				}

				this.removeActor(sprite, true);
				return;
			}
		} else {
			// Only an unobstructed step is committed.
			sprite.posY = this.tmpX;
			sprite.posX = this.tmpY;
		}

	}

	/**
	 * bucketX and bucketY hold the position last used for bucketing; x and y are the new posY and
	 * posX.
	 */
	private void moveSpriteTo(Entity sprite, int x, int y) {
		// Compares the tile of the last bucket position with the new one. When the player enters a
		// new tile whose event is 17 to 30, levelCodes[event - 17] sets the next stage and spawn:
		// 1091905 gives stage 1, column 9, row 19 and flags 5. The player leaves both chains and
		// paint performs the switch.
		this.tmpX = sprite.bucketX / this.tileSize;
		this.tmpY = sprite.bucketY / this.tileSize;
		this.tmpDx = x / this.tileSize;
		this.tmpDy = y / this.tileSize;
		if ((this.tmpY != this.tmpDy || this.tmpX != this.tmpDx) && sprite.code == 1000000) {
			// 传送点：切换关卡并记录出生位置与朝向
			int cell = this.mapGrid[this.tmpDy][this.tmpDx] / 10000;
			if (cell >= 17 && cell <= 30) {
				this.stageChange = true;
				int nextStage = this.levelCodes[cell - 17] / 1000000;
				this.setStage(nextStage);
				this.removeActor(sprite, true);
				this.spawnCol = (this.levelCodes[cell - 17] - nextStage * 1000000) / 10000;
				this.spawnRow = (this.levelCodes[cell - 17] - this.levelCodes[cell - 17] / 10000 * 10000) / 100;
				this.spawnFlags = this.levelCodes[cell - 17] % 100;
				return;
			}
		}
		// 换行时移到新行的链表
		if (this.tmpY != this.tmpDy) {
			// Order matters: removeActor finds the old row from bucketY, so it runs before bucketY
			// changes, and addActor files by posX, which moveUnit already updated.
			this.removeActor(sprite, false);
		}

		sprite.bucketX = x;
		sprite.bucketY = y;
		if (this.tmpY != this.tmpDy) {
			this.addActor(sprite, false);
		}
	}

	/**
	 * Largest of the horizontal and vertical gaps, so gaps of 12 and 5 count as 12.
	 */
	private int distanceBetween(Entity a, Entity b) {
		return Math.max(Math.abs(a.posY - b.posY), Math.abs(a.posX - b.posX));
	}

	private void tryDropItem(Entity source) {
		// Drops appear at the source's position and do not join the mover chain. Enemies drop a
		// 500000 item with chance dropChances[kind / 1000000 - 2] percent, so kind 3000000 uses
		// 10. Boxes look at their cell's event: 31 to 34 give a 600000 item and 36 to 43 a 700000
		// item while the matching flag is set, and every other case rolls the 8 percent in
		// dropChances[4]. pendingScreen is overwritten with the event.
		Entity drop = null;
		int col = source.posY / this.tileSize;
		int row = source.posX / this.tileSize;
		if (source.code >= 2000000) {
			if (Math.abs(this.random.nextInt() % 100) < this.dropChances[source.code / 1000000 - 2]) {
				drop = new Entity(500000);
			}
		} else {
			this.pendingScreen = this.mapGrid[row][col] / 10000;
			if (this.pendingScreen > 30 && this.pendingScreen < 35) {
				if (this.pickupFlagsA[this.pendingScreen - 31] != 0) {
					drop = new Entity(600000);
				} else if (Math.abs(this.random.nextInt() % 100) < this.dropChances[4]) {
					drop = new Entity(500000);
				}
			} else if (this.pendingScreen > 35 && this.pendingScreen < 44) {
				if (this.pickupFlagsB[this.pendingScreen - 36] != 0) {
					drop = new Entity(700000);
				} else if (Math.abs(this.random.nextInt() % 100) < this.dropChances[4]) {
					drop = new Entity(500000);
				}
			} else if (Math.abs(this.random.nextInt() % 100) < this.dropChances[4]) {
				drop = new Entity(500000);
			}
		}

		if (drop != null) {
			drop.bucketX = drop.posY = source.posY;
			drop.bucketY = drop.posX = source.posX;
			drop.width = this.tileSize;
			drop.height = this.tileSize;
			this.addActor(drop, false);
		}

	}

	// 依次检查玩家下、左、上、右的图块
	private void findTileAhead() {
		// Tile coordinates of the player's top-left corner; result 8 means nothing found, and the
		// first other result wins and is left in pendingScreen.
		this.tmpX = this.player.posY / this.tileSize;
		this.tmpY = this.player.posX / this.tileSize;
		this.pendingScreen = this.getTileType(this.tmpX, this.tmpY + 1);
		if (this.pendingScreen == 8) {
			this.pendingScreen = this.getTileType(this.tmpX - 1, this.tmpY);
			if (this.pendingScreen == 8) {
				this.pendingScreen = this.getTileType(this.tmpX, this.tmpY - 1);
				if (this.pendingScreen == 8) {
					this.pendingScreen = this.getTileType(this.tmpX + 1, this.tmpY);
				}
			}
		}

	}

	// 获取当前坐标地图
	private int getTileType(int x, int y) {
		// Only cells with overlay 1 or event 3 give a result, and coordinates outside 0 to 19 give
		// 8. An overlay 1 cell returns event 6 or 7 as is; otherwise a roll of dropChances[4]
		// percent gives 9, which keyPressed turns into a heal. Event 3 sets alertFlag and returns
		// 15, the dialogue with the yes/no choice.
		int result = 8;
		if (y >= 0 && y <= 19 && x >= 0 && x <= 19) {
			if ((this.mapGrid[y][x] - this.mapGrid[y][x] / 10000 * 10000) / 100 == 1) {
				int event = this.mapGrid[y][x] / 10000;
				if (event == 6 || event == 7) {
					return event;
				}

				if (Math.abs(this.random.nextInt() % 100) < this.dropChances[4]) {
					result = 9;
				} else {
					result = 8;
				}
			} else if (this.mapGrid[y][x] / 10000 == 3) {
				this.alertFlag = true;
				result = 15;
			}
		}

		return result;
	}

	private void healPlayer() {
		// Heals 10, capped at maxHealth, and carries the result to the next stage load.
		this.player.health += 10;
		if (this.player.health > this.player.maxHealth) {
			this.player.health = this.player.maxHealth;
		}

		this.savedHealth = this.player.health;
	}

	private Entity findActorInFront(Mover mover, int x, int y) {
		// Searches the row window around y for an inactive actor 1 to 16 pixels ahead of the mover
		// on its facing axis and within 14 pixels across it, returning the first one found. Facing
		// 2 at x 32, an actor at posY 48 is 16 ahead and qualifies.
		int firstRow = y / this.tileSize;
		int lastRow = (y + this.tileSize - 1) / this.tileSize;
		// 避免数组越界
		if (firstRow == 0) {
			// Raising firstRow to 1 keeps firstRow - 1 at row 0, and lowering lastRow keeps
			// lastRow + 1 on the last row.
			firstRow = 1;
		} else if (lastRow == this.mapRows - 1) {
			lastRow = this.mapRows - 2;
		}

		for (int i = firstRow - 1; i <= lastRow + 1; ++i) {
			Entity head = this.actorBuckets[i * 2 + 0];
			if (head != null) {
				for (Entity entity = head; entity != null; entity = entity.next) {
					if (entity != mover && entity.code != -10) {
						switch (mover.direction) {
						case 0:
							if (entity.posX - y > 0 && entity.posX - y <= this.tileSize
									&& Math.abs(entity.posY - x) <= this.tileSize - 2 && !entity.active) {
								return entity;
							}
							break;
						case 1:
							if (y - entity.posX > 0 && y - entity.posX <= this.tileSize
									&& Math.abs(entity.posY - x) <= this.tileSize - 2 && !entity.active) {
								return entity;
							}
							break;
						case 2:
							if (entity.posY - x > 0 && entity.posY - x <= this.tileSize
									&& Math.abs(entity.posX - y) <= this.tileSize - 2 && !entity.active) {
								return entity;
							}
							break;
						case 3:
							if (x - entity.posY > 0 && x - entity.posY <= this.tileSize
									&& Math.abs(entity.posX - y) <= this.tileSize - 2 && !entity.active) {
								return entity;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}

		return null;
	}

	private Entity findCollision(Mover sprite, int x, int y) {
		// Uses the same row window as findActorInFront. Removed actors and bullets are never hit.
		// A bullet hits when its leading edge lies inside the other's box and the two overlap
		// across its path; any other sprite hits when both axis gaps are at most 14 pixels, so
		// 16-pixel actors can overlap by 2.
		int firstRow = y / this.tileSize;
		int lastRow = (y + this.tileSize - 1) / this.tileSize;
		if (firstRow <= 0) {
			firstRow = 1;
		} else if (lastRow >= this.mapRows - 1) {
			lastRow = this.mapRows - 2;
		}

		for (int i = firstRow - 1; i <= lastRow + 1; ++i) {
			Entity head = this.actorBuckets[i * 2 + 0];
			if (head != null) {
				for (Entity other = head; other != null; other = other.next) {
					if (other != sprite && other.code != -10 && other.code < 8000000) {
						if (sprite.code >= 8000000) {
							// 子弹的碰撞
							if (sprite.direction == 0) {
								if (x - other.posY < other.width && x - other.posY > -sprite.width
										&& y + sprite.height <= other.posX + other.height
										&& y + sprite.height >= other.posX) {
									return other;
								}
							} else if (sprite.direction == 1) {
								if (x - other.posY < other.width && x - other.posY > -sprite.width && y >= other.posX
										&& y <= other.posX + other.height) {
									return other;
								}
							} else if (sprite.direction == 2) {
								if (y - other.posX < other.height && y - other.posX > -sprite.height
										&& x + sprite.width <= other.posY + other.width
										&& x + sprite.width >= other.posY) {
									return other;
								}
							} else if (sprite.direction == 3 && y - other.posX < other.height
									&& y - other.posX > -sprite.height && x >= other.posY
									&& x <= other.posY + other.width) {
								return other;
							}
						} else if (Math.abs(other.posY - x) <= this.tileSize - 2
								&& Math.abs(other.posX - y) <= this.tileSize - 2) {
							// The player collects a pickup by touching it; the actor is still
							// returned, so that step is blocked.
							if (sprite.code == 1000000) {
								this.triggerPickup(other);
							}

							return other;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * 判断坐标x,y对应的地图是否为墙壁
	 */
	private boolean isBlocked(Mover sprite, int x, int y) {
		// Tile span the sprite covers now. Walls are checked only when the leading edge would
		// enter a new tile row or column, and then both end tiles of the span there must be below
		// 50. Facing 2 at posY 16 with width 16 and target x 20 gives newCol 2, unlike right 1, so
		// column 2 is tested at rows top and bottom.
		int left = sprite.posY / this.tileSize;
		int top = sprite.posX / this.tileSize;
		int right = (sprite.posY + sprite.width - 1) / this.tileSize;
		int bottom = (sprite.posX + sprite.height - 1) / this.tileSize;
		// 地图范围之外都算阻挡；图块编号大于等于50为障碍
		if (x >= 0 && x <= (this.mapCols - 1) * this.tileSize && y >= 0 && y <= (this.mapRows - 1) * this.tileSize) {
			switch (sprite.direction) {
			case 0: {
				int newRow = (y + sprite.height - 1) / this.tileSize;
				if (bottom != newRow) {
					if (left == right) {
						if (this.mapGrid[newRow][left] % 100 < 50) {
							return false;
						}
						return true;
					}
					if (this.mapGrid[newRow][left] % 100 < 50 && this.mapGrid[newRow][right] % 100 < 50) {
						return false;
					}
					return true;
				}
				break;
			}
			case 1: {
				int newRow = y / this.tileSize;
				if (top != newRow) {
					if (left == right) {
						if (this.mapGrid[newRow][left] % 100 < 50) {
							return false;
						}

						return true;
					}

					if (this.mapGrid[newRow][left] % 100 < 50 && this.mapGrid[newRow][right] % 100 < 50) {
						return false;
					}

					return true;
				}
				break;
			}
			case 2: {
				int newCol = (x + sprite.width - 1) / this.tileSize;
				if (right != newCol) {
					if (top == bottom) {
						if (this.mapGrid[top][newCol] % 100 < 50) {
							return false;
						}

						return true;
					}

					if (this.mapGrid[top][newCol] % 100 < 50 && this.mapGrid[bottom][newCol] % 100 < 50) {
						return false;
					}

					return true;
				}
				break;
			}
			case 3: {
				int newCol = x / this.tileSize;
				if (left != newCol) {
					if (top == bottom) {
						if (this.mapGrid[top][newCol] % 100 < 50) {
							return false;
						}

						return true;
					}

					if (this.mapGrid[top][newCol] % 100 < 50 && this.mapGrid[bottom][newCol] % 100 < 50) {
						return false;
					}

					return true;
				}
				break;
			}
			default:
				break;
			}

			return false;
		}

		return true;
	}

	private void applyAttackDamage(Mover attacker) {
		// Enemy hits are instant: damage is (attack - player defense) times a random percent per
		// kind, over 100. Kind 3000000 with attack 20 against defense 10 and percent 40 to 89
		// deals 4 to 8. Damage of zero or less changes nothing, and damage of at least the
		// remaining health ends the game through the stage switch path.
		int percent = 0;
		this.lastDamage = 0;
		switch (attacker.code) {
		case 2000000:
			attacker.phase = 2;
			percent = Math.abs(this.random.nextInt() % 40) + 80;
			break;
		case 3000000:
			percent = Math.abs(this.random.nextInt() % 50) + 40;
			break;
		case 4000000:
			attacker.phase = 3;
			percent = Math.abs(this.random.nextInt() % 90) + 40;
			break;
		case 5000000:
			percent = Math.abs(this.random.nextInt() % 10) + 90;
			break;
		case 6000000:
			attacker.phase = 2;
			percent = Math.abs(this.random.nextInt() % 60) + 40;
			break;
		default:
			break;
		}

		this.lastDamage = (attacker.attack - this.player.defense) * percent / 100;
		if (this.player.health > this.lastDamage && this.lastDamage > 0) {
			this.player.health -= this.lastDamage;
			this.savedHealth = this.player.health;
		} else if (this.player.health <= this.lastDamage) {
			this.setStage(0);
			this.gameOver = true;
			this.inDialog = true;
			this.stageChange = true;
		}
	}

	private void damageTarget(Entity target, int str) {
		// Player hits use a percent of 70 to 109. Boxes only become active and break later in
		// drawMap. Enemies lose (str - defense from stats) * percent / 100, capped at their
		// health, so melee 17 against kind 3000000 with defense 6 deals 7 to 11. A kill shows the
		// death effect, may drop an item and removes the enemy.
		this.lastDamage = 0;
		int percent = Math.abs(this.random.nextInt() % 40) + 70;
		switch (target.code) {
		case 100000:
		case 200000:
		case 300000:
			target.active = true;
			break;
		case 2000000:
		case 3000000:
		case 4000000:
		case 5000000: {
			int damage = (str - this.stats[target.code / 1000000 - 1][1]) * percent / 100;
			if (damage > 0) {
				if (damage > target.health) {
					damage = target.health;
				}

				this.lastDamage = damage;
				target.health -= this.lastDamage;
				this.showDamage = true;
				this.frameCount = 0;
				this.damageX = target.posY;
				this.damageY = target.posX;
				if (target.health <= 0) {
					this.showHitMark = true;
					this.tryDropItem(target);
					this.removeActor(target, true);
				}
			}
			break;
		}
		// The boss is not removed here: at zero health the victory scene starts, and drawMap
		// removes the boss when its circle closes.
		case 6000000: {
			int damage = (str - this.stats[5][1]) * percent / 100;
			if (damage > 0) {
				this.lastDamage = damage;
				target.health -= this.lastDamage;
				this.showDamage = true;
				this.frameCount = 0;
				this.damageX = target.posY;
				this.damageY = target.posX;
				if (target.health <= 0) {
					this.victory = true;
					this.inDialog = true;
					this.pendingAttack = true;
				}
			}
			break;
		}
		default:
			break;
		}

	}

	private void fireWeapon(Mover mover) {
		// The player attacks with the selected weapon; any other kind below 8000000 hits the
		// player at once through applyAttackDamage. Melee only sets the pose and attackFlash, and
		// drawPlayer resolves the hit. Guns create a moving bullet with lifetime 20 next to the
		// player on its facing side: weapon 1 adds 2 to attack with a 10-frame reload, weapon 2
		// adds 40 with a 20-frame reload.
		if (mover.code == 1000000) {
			this.hintShown = true;
			Mover bullet;
			if (this.currentWeapon == 0) {
				if (this.shotCooldown <= 0) {
					this.shotCooldown = 1;
					this.attackFlash = true;
					mover.phase = 2;
				}
			} else if (this.currentWeapon == 1) {
				if (this.reloadTimer <= 0) {
					this.game.playSound(6, 1);
					this.attackFlash = true;
					this.reloadTimer = 10;
					// 枪射击子弹发射的形式
					bullet = new Mover(8000000);
					bullet.setDirection(mover.direction);
					bullet.lifetime = 20;
					bullet.attack = this.player.attack + 2;
					// The bullet's size follows its image, and findCollision uses it for hits.
					bullet.width = this.effectImages[34 + mover.direction].getWidth();
					bullet.height = this.effectImages[34 + mover.direction].getHeight();
					switch (mover.direction) {
					case 0:
						bullet.bucketX = bullet.posY = this.player.posY + 10;
						bullet.bucketY = bullet.posX = this.player.posX + 15;
						break;
					case 1:
						bullet.bucketX = bullet.posY = this.player.posY + 2;
						bullet.bucketY = bullet.posX = this.player.posX - bullet.height;
						break;
					case 2:
						bullet.bucketX = bullet.posY = this.player.posY + 15;
						bullet.bucketY = bullet.posX = this.player.posX + 5;
						break;
					case 3:
						bullet.bucketX = bullet.posY = this.player.posY - bullet.height;
						bullet.bucketY = bullet.posX = this.player.posX + 5;
						break;
					default:
						break;
					}

					mover.phase = 3;
					this.addActor(bullet, true);
				}
			} else if (this.currentWeapon == 2 && this.heavyReloadTimer <= 0) {
				this.game.playSound(6, 1);
				this.attackFlash = true;
				this.heavyReloadTimer = 20;
				bullet = new Mover(9000000);
				bullet.setDirection(mover.direction);
				bullet.lifetime = 20;
				bullet.attack = this.player.attack + 40;
				bullet.width = this.effectImages[7 + mover.direction].getWidth();
				bullet.height = this.effectImages[7 + mover.direction].getHeight();
				switch (mover.direction) {
				case 0:
					bullet.bucketX = bullet.posY = this.player.posY + 8;
					bullet.bucketY = bullet.posX = this.player.posX + 14;
					this.shotX = this.player.posY;
					this.shotY = this.player.posX + 15;
					break;
				case 1:
					bullet.bucketX = bullet.posY = this.player.posY + 2;
					bullet.bucketY = bullet.posX = this.player.posX - 14;
					this.shotX = this.player.posY - 1;
					this.shotY = this.player.posX - 15;
					break;
				case 2:
					bullet.bucketX = bullet.posY = this.player.posY + 14;
					bullet.bucketY = bullet.posX = this.player.posX + 5;
					this.shotX = this.player.posY + 14;
					this.shotY = this.player.posX - 2;
					break;
				case 3:
					bullet.bucketX = bullet.posY = this.player.posY - 14;
					bullet.bucketY = bullet.posX = this.player.posX + 5;
					this.shotX = this.player.posY - 14;
					this.shotY = this.player.posX - 2;
					break;
				default:
					break;
				}

				mover.phase = 3;
				this.addActor(bullet, true);
			}
		} else if (mover.code < 8000000) {
			this.applyAttackDamage(mover);
		}
	}

	private void centerCamera(int x, int y) {
		// Centres the view on a point and clamps it to the map: x 40 gives -24 and becomes 0; on a
		// 20-column map x 300 gives 236, clamped to 320 - 128 = 192.
		int offset = x - this.viewWidth / 2;
		if (offset < 0) {
			offset = 0;
		} else if (offset > this.mapMaxX) {
			offset = this.mapMaxX;
		}

		this.camX = offset;
		offset = y - this.viewHeight / 2;
		if (offset < 0) {
			offset = 0;
		} else if (offset > this.mapMaxY) {
			offset = this.mapMaxY;
		}

		this.camY = offset;
	}

	/**
	 * Actions follow Canvas game actions: UP 1 and DOWN 6 set moveY, LEFT 2 and RIGHT 5 set
	 * moveX, and anything else stops the player.
	 */
	protected void setMoveDirection(int action) {
		switch (action) {
		case 1:
			this.player.moveX = 0;
			this.player.moveY = -this.moveSpeed;
			break;
		case 2:
			this.player.moveX = -this.moveSpeed;
			this.player.moveY = 0;
			break;
		case 5:
			this.player.moveX = this.moveSpeed;
			this.player.moveY = 0;
			break;
		case 6:
			this.player.moveX = 0;
			this.player.moveY = this.moveSpeed;
			break;
		default:
			this.player.moveY = 0;
			this.player.moveX = 0;
			break;
		}

	}

	private void cycleWeapon() {
		// weaponMode 2 cycles weapons 0 and 1; a higher value after a 400000 pickup adds weapon 2.
		// Switching to a gun that is still reloading restarts its full reload time.
		if (this.weaponMode == 2) {
			++this.currentWeapon;
			this.currentWeapon %= 2;
		} else {
			++this.currentWeapon;
			this.currentWeapon %= 3;
		}

		if (this.currentWeapon == 1) {
			if (this.reloadTimer > 0) {
				this.reloadTimer = 10;
			}
		} else if (this.currentWeapon == 2 && this.heavyReloadTimer > 0) {
			this.heavyReloadTimer = 20;
		}

	}

	private void triggerPickup(Entity pickup) {
		// The cell under the item tells, through its event, which pickup flag a crystal clears.
		int col = pickup.posY / this.tileSize;
		int row = pickup.posX / this.tileSize;
		// 400000 raises weaponMode and opens dialogue 10; 500000 heals 10 and the first one opens
		// dialogue 11.
		if (pickup.code == 400000) {
			++this.weaponMode;
			if (this.weaponMode == 1) {
			}

			this.removeActor(pickup, false);
			this.pendingScreen = 10;
			this.startChapter();
		} else if (pickup.code == 500000) {
			this.healPlayer();
			++this.healCount;
			if (this.healCount == 1) {
				this.pendingScreen = 11;
				this.startChapter();
			}

			this.removeActor(pickup, false);
		} else if (pickup.code == 600000) {
			++this.redCrystals;
			if (this.redCrystals == 1) {
				this.pendingScreen = 12;
				this.startChapter();
			}

			// The gains are mirrored into stats[0] because spawnPlayer rebuilds the player from stats
			// on every stage load.
			this.player.maxHealth += 20;
			this.savedHealth = this.player.health = this.player.maxHealth;
			this.stats[0][2] += 20;
			this.player.attack += 10;
			this.stats[0][0] += 10;
			this.player.defense += 5;
			this.stats[0][1] += 5;
			++this.level;
			// Clears the flag so boxes on cells with this event stop dropping this crystal; the
			// flag is saved with the game.
			this.pickupFlagsA[this.mapGrid[row][col] / 10000 - 31] = 0;
			this.removeActor(pickup, false);
		} else if (pickup.code == 700000) {
			++this.yellowCrystals;
			if (this.yellowCrystals == 1) {
				this.pendingScreen = 13;
				this.startChapter();
			} else if (this.yellowCrystals == 2) {
				this.pendingScreen = 14;
				this.startChapter();
			}

			// Every second 700000 pickup raises swordLevel. swordBonus gains 5 at levels 2 and 3
			// and 10 after that, so it goes 5, 10, 15, 25.
			if (this.yellowCrystals % 2 == 0) {
				++this.swordLevel;
				if (this.swordLevel == 2 || this.swordLevel == 3) {
					this.swordBonus = 5 + this.swordBonus;
				} else {
					this.swordBonus = 10 + this.swordBonus;
				}
			}

			this.pickupFlagsB[this.mapGrid[row][col] / 10000 - 36] = 0;
			this.removeActor(pickup, false);
		}

	}

	/**
	 * Rebuilds the current stage from its map file with the stored spawn.
	 */
	void reloadStage() {
		this.loadStage(this.stage);
	}

	private void loadStage(int levelNum) {
		// Order matters: the old actors go first, loadMap then builds the grid and its actors, and
		// only then can the player be added to the fresh buckets and the camera placed.
		this.unloadMap();
		this.loadMap(levelNum);
		// With no player yet and game.noRecord set, the spawn defaults to column 9, row 19, flags 5
		// (phase 1, facing 1).
		if (this.player == null && this.game.noRecord) {
			this.spawnCol = 9;
			this.spawnRow = 19;
			this.spawnFlags = 5;
		}

		this.spawnPlayer(this.spawnCol, this.spawnRow, this.spawnFlags);
		this.centerCamera(this.player.posY, this.player.posX);
		System.gc();
	}

	// 从行链表中移除；option为true时同时从精灵链表中移除
	private void removeActor(Entity actor, boolean option) {
		// The row comes from bucketY, the y last used for bucketing, not from posX; the two differ
		// while an actor is crossing rows. Each bucket is a doubly linked list through next and
		// previous.
		int row = actor.bucketY / this.tileSize;
		Entity head = this.actorBuckets[row * 2 + 0];
		Entity tail = this.actorBuckets[row * 2 + 1];
		if (actor.previous != null) {
			actor.previous.next = actor.next;
		}

		if (actor == head) {
			this.actorBuckets[row * 2 + 0] = actor.next;
		}

		if (actor.next != null) {
			actor.next.previous = actor.previous;
		}

		if (actor == tail) {
			this.actorBuckets[row * 2 + 1] = actor.previous;
		}

		actor.next = null;
		actor.previous = null;
		// With option set, the actor is also marked -10 and unlinked from the nextMover chain that
		// stepActors walks. Code -10 makes every other scan skip it.
		if (option && actor.isMover()) {
			actor.code = -10;
			// The nextMover chain is singly linked, so a non-head actor is unlinked by scanning
			// for its predecessor.
			if (this.firstActor != actor) {
				for (Entity current = this.firstActor; current != null; current = current.nextMover) {
					if (current.nextMover == actor) {
						current.nextMover = actor.nextMover;
						break;
					}
				}
			} else {
				this.firstActor = actor.nextMover;
			}

			actor.nextMover = null;
		}
	}

	public void keyReleased(int key) {
		// Stops only when the released direction is the one pressed last, so letting go of an
		// older key while a newer one is held keeps the player moving.
		int gameAction = this.game.getGameAction(key);
		switch (gameAction) {
		case 1:
		case 2:
		case 5:
		case 6:
			if (gameAction == this.lastKey) {
				this.setMoveDirection(-1);
			}
			break;
		default:
			break;
		}

	}

	public void keyPressed(int key) {
		// Raw key codes come first: -6 sets game.paused, pound cycles the weapon and star inspects
		// the tile ahead. Other keys go through game actions, where directions 1, 2, 5 and 6 set
		// movement and 8 fires.
		switch (key) {
		case -6:
			if (!this.game.paused) {
				this.game.paused = true;
			}
			return;
		case Canvas.KEY_POUND:
			this.cycleWeapon();
			return;
		case Canvas.KEY_STAR:
			// findTileAhead leaves its result in pendingScreen, which startChapter then loads as
			// dialogue. A result of 9 also heals 10, capped at the maximum.
			this.findTileAhead();
			// 回血
			if (this.pendingScreen == 9) {
				this.healPlayer();
			}

			this.startChapter();
			return;
		default:
			int gameAction = this.game.getGameAction(key);
			switch (gameAction) {
			case 1:
			case 2:
			case 5:
			case 6:
				if (this.hintShown) {
					this.hintShown = false;
				}

				this.lastKey = gameAction;
				this.setMoveDirection(this.lastKey);
				break;
			case 8:
				this.fireWeapon(this.player);
				break;
			default:
				break;
			}
			return;
		}
	}

	private void drawPlayer(Graphics g) {
		if (this.currentWeapon == 0) {
			// Swing images start at effectImages[14], with four per swordLevel, one for each
			// direction.
			int base = 14;
			switch (this.player.direction) {
			case 0:
				this.drawImageClipped(g, this.effectImages[base + (this.swordLevel - 1) * 4 + 0], this.player.posY
						- this.camX, this.player.posX + this.tileSize - this.camY);
				break;
			case 1:
				this.drawImageClipped(g, this.effectImages[base + (this.swordLevel - 1) * 4 + 1], this.player.posY
						- this.camX, this.player.posX - this.tileSize / 2 - this.camY);
				break;
			case 2:
				this.drawImageClipped(g, this.effectImages[base + (this.swordLevel - 1) * 4 + 2], this.player.posY
						+ this.tileSize - this.camX, this.player.posX - this.camY);
				break;
			case 3:
				this.drawImageClipped(g, this.effectImages[base + (this.swordLevel - 1) * 4 + 3], this.player.posY
						- this.tileSize / 2 - this.camX, this.player.posX - this.camY);
				break;
			default:
				break;
			}

			// Melee strength is attack plus swordBonus. The attack pose phase set by fireWeapon
			// is stepped back here.
			this.player.phase -= 1;
			this.nearbyActor = this.findActorInFront(this.player, this.player.posY, this.player.posX);
			if (this.nearbyActor != null) {
				this.damageTarget(this.nearbyActor, this.player.attack + this.swordBonus);
			}
		} else {
			// Guns undo the phase 3 set by fireWeapon.
			this.player.phase -= 3;
		}

		// Clearing attackFlash ends the attack, so each press resolves once.
		this.attackFlash = false;
	}

	private void loadMap(int mapIndex) {
		// Reads map<stage>.mp, so stage 6 loads map6.mp: two ints for rows and columns, then one
		// int per cell in row order, each passed through decodeCell, which also creates the
		// actors. The camera limits and the bucket array, two slots per row, are sized from the
		// header.
		this.stage = mapIndex;
		DataInputStream stream = null;
		try {
			// 读取地图文件 mapN.mp
			stream = new DataInputStream(this.getClass().getResourceAsStream(
					(new StringBuffer()).append("map").append(this.stage).append(".mp").toString()));
			this.mapRows = stream.readInt();
			this.mapCols = stream.readInt();
			this.mapTopRow = this.mapRows;
			this.mapMaxY = this.mapRows * this.tileSize - this.viewHeight;
			this.mapMaxX = this.mapCols * this.tileSize - this.viewWidth;
			this.firstActor = null;
			this.mapGrid = new int[this.mapRows][this.mapCols];
			this.actorBuckets = new Entity[this.mapRows * 2];
			for (int row = 0; row < this.mapRows; ++row) {
				for (int col = 0; col < this.mapCols; ++col) {
					int mapVal = stream.readInt();
					this.mapGrid[row][col] = this.decodeCell(mapVal, row, col);
				}
			}
		} catch (Exception e) {
			// 读取失败时保留已读取的部分
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

	}

	// 解析地图数据：千万位为事件，其余位依次为精灵、覆盖层与地面图块
	private int decodeCell(int mapval, int row, int col) {
		// Input layout: digits from ten million up are the event, the millions digit a moving
		// actor kind, and the hundred-thousands digit a box or item kind. The next two digits are
		// that actor's parameter, the hundreds digit the overlay, and the last two digits the
		// ground tile. The returned cell keeps only event*10000 + overlay*100 + tile, and actors
		// go into the row buckets instead. Example: 23010512 gives event 2, kind 3000000 with
		// parameter 1, overlay 5 and tile 12. It is stored as 20512, or as 20712 in daytime,
		// which shifts overlay 5 to 7.
		int code = mapval;
		int overlay = 0;
		int event = 0;
		if (code > 10000000) {
			event = code / 10000000;
			code -= code / 10000000 * 10000000;
		}
		if (code > 100000) {
			if (code > 1000000) {
				int kind = code / 1000000 * 1000000;
				code -= kind;
				int param = code / 10000;
				Mover actor = new Mover(kind);
				actor.bucketX = actor.posY = col * this.tileSize;
				actor.bucketY = actor.posX = row * this.tileSize;
				actor.width = this.tileSize;
				actor.height = this.tileSize;
				// Kind 2000000 with parameter 4 gets phase 0 and setDirection(1).
				if (kind == 2000000) {
					for (int i = 0; i < 12; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
					actor.attack = this.stats[1][0];
					actor.defense = this.stats[1][1];
					actor.maxHealth = actor.health = this.stats[1][2];
					actor.phase = param % 4;
					actor.setDirection((param - 1) / 3);
				} else if (kind == 3000000) {
					for (int i = 40; i < 48; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
					actor.direction = param;
					actor.attack = this.stats[2][0];
					actor.defense = this.stats[2][1];
					actor.maxHealth = actor.health = this.stats[2][2];
					actor.phase = param % 3;
					actor.setDirection((param - 1) / 2);
				} else if (kind == 4000000) {
					for (int i = 28; i < 40; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
					actor.direction = param;
					actor.attack = this.stats[3][0];
					actor.defense = this.stats[3][1];
					actor.maxHealth = actor.health = this.stats[3][2];
					actor.phase = param % 4;
					actor.setDirection((param - 1) / 3);
				} else if (kind == 5000000) {
					for (int i = 24; i < 28; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
					actor.attack = this.stats[4][0];
					actor.defense = this.stats[4][1];
					actor.maxHealth = actor.health = this.stats[4][2];
					actor.phase = param % 5;
					actor.setDirection(0);
				} else {
					// Boss的生成
					if (this.stage == 6) {
						// In stage 6 a revealed boss is spawned at tile (9, 2) at once, and the
						// cell becomes plain tile 13.
						for (int i = 12; i < 24; ++i) {
							this.spriteFrames[i] = this.game.enemyImages[i];
						}
						if (this.bossRevealed) {
							this.spawnBoss(9, 2, 0);
							return 13;
						}
					}

					// Any other kind, such as 7000000 or the boss before its reveal, loads one
					// image at 48 + param - 1 and uses param as its phase.
					this.spriteFrames[48 + param - 1] = this.game.enemyImages[48 + param - 1];
					actor.phase = param;
				}

				this.addActor(actor, true);
			} else {
				// 箱子与道具
				int kind = code / 100000 * 100000;
				if (kind == 100000) {
					for (int i = 51; i < 54; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
				} else if (kind == 200000) {
					for (int i = 58; i < 61; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
				} else if (kind == 300000) {
					for (int i = 54; i < 58; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
				} else if (kind == 400000 && this.game.getHour() == 18 && this.weaponMode < 3) {
					for (int i = 61; i < 63; ++i) {
						this.spriteFrames[i] = this.game.enemyImages[i];
					}
					code -= kind;
					int param = code / 10000;
					Entity item = new Entity(kind);
					item.bucketX = item.posY = col * this.tileSize;
					item.bucketY = item.posX = row * this.tileSize;
					item.phase = param;
					item.width = this.tileSize;
					item.height = this.tileSize;
					this.addActor(item, false);
				}

				if (kind != 400000) {
					code -= kind;
					int param = code / 10000;
					Entity item = new Entity(kind);
					item.bucketX = item.posY = col * this.tileSize;
					item.bucketY = item.posX = row * this.tileSize;
					item.phase = param;
					item.width = this.tileSize;
					item.height = this.tileSize;
					this.addActor(item, false);
				}
			}

			// The actor digits are gone, leaving the overlay and the tile.
			code %= 10000;
		}
		// 覆盖层
		if (code > 100) {
			overlay = code / 100;
			code -= overlay * 100;
			// In daytime, overlays 5 and 6 are stored as 7 and 8. At night, overlay image 2 is
			// loaded too, because drawMap swaps overlay 6 for 2 every third frame then.
			if (this.daytime) {
				if (overlay == 5 || overlay == 6) {
					overlay += 2;
				}
			} else {
				this.overlayTiles[1] = this.game.itemImages[1];
			}

			this.overlayTiles[overlay - 1] = this.game.itemImages[overlay - 1];
		}

		return event * 10000 + overlay * 100 + code;
	}

	public void spawnPlayer(int x, int y, int direction) {
		// x and y are tiles and direction is the spawn flags, so 5 gives phase 1 and
		// setDirection(1). Health is savedHealth, or full when it is 0; attack, defense and
		// maximum come from stats[0].
		this.player = new Mover(1000000);
		this.player.bucketX = this.player.posY = x * this.tileSize;
		this.player.bucketY = this.player.posX = y * this.tileSize;
		this.player.width = this.tileSize;
		this.player.height = this.tileSize;
		this.player.attack = this.stats[0][0];
		this.player.defense = this.stats[0][1];
		this.player.maxHealth = this.stats[0][2];
		if (this.savedHealth == 0) {
			this.player.health = this.stats[0][2];
		} else {
			this.player.health = this.savedHealth;
		}

		this.player.phase = direction % 4;
		this.player.weapon = this.currentWeapon;
		this.player.setDirection(direction / 4);
		this.addActor(this.player, true);
	}

	private void spawnBoss(int mapI, int mapJ, int dir) {
		// dir 0 gives phase 0 and setDirection(0), since (0 - 1) / 3 truncates to 0.
		Mover boss = new Mover(6000000);
		boss.bucketX = boss.posY = mapI * this.tileSize;
		boss.bucketY = boss.posX = mapJ * this.tileSize;
		boss.width = this.tileSize;
		boss.height = this.tileSize;
		boss.attack = this.stats[5][0];
		boss.defense = this.stats[5][1];
		boss.maxHealth = boss.health = this.stats[5][2];
		boss.phase = dir % 4;
		boss.setDirection((dir - 1) / 3);
		this.addActor(boss, true);
	}

	public void addActor(Entity actor, boolean option) {
		// Appends at the tail of the bucket for the row given by posX. With option set, the actor
		// is pushed onto the front of the nextMover chain so stepActors moves it. Boxes, items and
		// drops are added without option and never move.
		int row = actor.posX / this.tileSize;
		Entity tail = this.actorBuckets[row * 2 + 1];
		if (tail == null) {
			this.actorBuckets[row * 2 + 0] = actor;
			this.actorBuckets[row * 2 + 1] = actor;
		} else {
			if (this.actorBuckets[row * 2 + 0] == null) {
				this.actorBuckets[row * 2 + 0] = actor;
			}

			tail.next = actor;
			actor.previous = tail;
			this.actorBuckets[row * 2 + 1] = actor;
		}

		if (option && actor.isMover()) {
			actor.nextMover = this.firstActor;
			this.firstActor = actor;
		}

	}

	void readState(DataInputStream dis) throws IOException {
		// The field order must match writeState exactly. The position comes back as a spawn tile
		// in spawnCol and spawnRow; spawnFlags is not stored.
		this.savedHealth = dis.readShort();
		this.spawnCol = dis.readShort();
		this.spawnRow = dis.readShort();
		this.stats[0][0] = dis.readShort();
		this.stats[0][1] = dis.readShort();
		this.stats[0][2] = dis.readShort();
		this.level = dis.readShort();
		this.swordLevel = dis.readShort();
		this.swordBonus = dis.readShort();
		this.currentWeapon = dis.readShort();
		this.weaponMode = dis.readShort();
		this.healCount = dis.readShort();
		this.redCrystals = dis.readShort();
		this.yellowCrystals = dis.readShort();
		this.bossRevealed = dis.readBoolean();

		for (int i = 0; i < this.pickupFlagsA.length; ++i) {
			this.pickupFlagsA[i] = dis.readByte();
		}

		for (int i = 0; i < this.pickupFlagsB.length; ++i) {
			this.pickupFlagsB[i] = dis.readByte();
		}

		// Closes the stream it was given.
		dis.close();
	}

	void writeState(DataOutputStream dos) throws IOException {
		// savedHealth stays 0 until the player is first hurt or healed, so such a save restores
		// full health; the position is saved as the player's tile.
		dos.writeShort(this.savedHealth);
		dos.writeShort(this.player.posY / this.tileSize);
		dos.writeShort(this.player.posX / this.tileSize);
		dos.writeShort(this.stats[0][0]);
		dos.writeShort(this.stats[0][1]);
		dos.writeShort(this.stats[0][2]);
		dos.writeShort(this.level);
		dos.writeShort(this.swordLevel);
		dos.writeShort(this.swordBonus);
		dos.writeShort(this.currentWeapon);
		dos.writeShort(this.weaponMode);
		dos.writeShort(this.healCount);
		dos.writeShort(this.redCrystals);
		dos.writeShort(this.yellowCrystals);
		dos.writeBoolean(this.bossRevealed);

		for (int i = 0; i < this.pickupFlagsA.length; ++i) {
			dos.writeByte(this.pickupFlagsA[i]);
		}

		for (int i = 0; i < this.pickupFlagsB.length; ++i) {
			dos.writeByte(this.pickupFlagsB[i]);
		}
		dos.close();
	}
}
