/*
 * Drives a tank game on a Nokia full-screen canvas: the intro animation, the main menu, the about,
 * help and settings screens, the stage briefing and pause menu, the isometric play field with its
 * HUD and radar, and the win and game-over screens. paint() and keyPressed() both branch on the
 * same loading flag and Level state flags, so each screen has a draw method and a key handler that
 * changes that state and requests a repaint. Most screens are composed in the off-screen buffer
 * and then copied to the display in one drawImage call. Text overlays are chosen through screenId,
 * which a draw method sets and paint() then uses and clears. run() animates the intro through
 * slideOffset and loadState and then hands over to the menu; startGame() must create the Level
 * first, because paint() reads it as soon as loading is false.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TankCanvas extends FullCanvas implements Runnable {
	/**
	 * Static, so the setting is shared by every instance; the settings screen sets it with LEFT
	 * and RIGHT, and drawMenu highlights the current choice.
	 */
	public static boolean soundOn = true;
	/**
	 * Fixed at 180 x 220 by the constructor rather than read from the canvas; the tiling, culling
	 * and layout arithmetic below all depend on these values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	/**
	 * Set to 1 to overlay the loading image on the next paint, which draws it once and resets it
	 * to 0.
	 */
	public int loadingFlag;
	/**
	 * keyPressed ignores every key while this is 1; paint resets it to 0 at the end of each frame.
	 */
	private int inputLocked;
	/**
	 * Intro phase read by drawStart: 0 draws nothing, 1 is the sliding animation, 2 adds the
	 * loading image, and 3 or more shows the push prompt.
	 */
	public int loadState = 0;
	/**
	 * Pixels subtracted from every help-text baseline; the help key handler keeps it within -10 to
	 * 410.
	 */
	public int helpScroll = -10;
	/**
	 * Set to 1 when play starts or resumes; paint clears it once the stage is won or lost.
	 */
	public int startPending = 0;
	/**
	 * While true, paint shows the intro and keyPressed ignores all input.
	 */
	public boolean loading;
	public Image bgImage;
	public Image pushImage;
	public Image loadingImage;
	public Image tankImage;
	public Image forceImage;
	public Image deltaImage;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * How far the intro images have slid in; run() raises it in steps of 3 up to 105.
	 */
	public int slideOffset = 0;
	/**
	 * Selects a text overlay that paint draws straight onto the screen after the buffer has been
	 * copied. Because paint resets it to 0 every frame, the draw method must set it again on each
	 * frame.
	 */
	public int screenId = 0;
	public Level game;
	public TankMidlet midlet;
	/**
	 * Off-screen image the size of the logical screen; drawStart, drawMenu, drawSelect and
	 * drawGame compose into it through bufferGraphics.
	 */
	public Image buffer = null;
	public Graphics bufferGraphics = null;

	/**
	 * Derives halfWidth 90 and halfHeight 110 from the fixed 180 x 220 size, loads the intro
	 * images, and then allocates the back buffer.
	 */
	public TankCanvas(TankMidlet midlet) {
		this.midlet = midlet;
		this.loadingFlag = 0;
		this.inputLocked = 0;
		screenWidth = 180;
		screenHeight = 220;
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		this.canvasWidth = screenWidth;
		this.canvasHeight = screenHeight;
		this.loadImages();
		this.buffer = Image.createImage(screenWidth, screenHeight);
		this.bufferGraphics = buffer.getGraphics();
	}

	/**
	 * Loads the six intro images in order. On the first failure it returns, so every image after
	 * the failing one keeps its previous value. Menu and game-over paths call it again, because
	 * starting a stage sets these fields to null.
	 */
	private void loadImages() {
		try {
			bgImage = Image.createImage("/start/start_bk.png");
			tankImage = Image.createImage("/start/tank.png");
			forceImage = Image.createImage("/start/force.png");
			deltaImage = Image.createImage("/start/delta.png");
			pushImage = Image.createImage("/start/push.png");
			loadingImage = Image.createImage("/start/loading.png");
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The order of the checks decides which screen wins: loading first, then the menu, then the
	 * not-playing screens (briefing or pause), then won before gameOver.
	 */
	public final void paint(Graphics g) {
		if (this.startPending == 1) {
			if (game.won || game.gameOver) {
				this.startPending = 0;
			}
		}
		if (loading) {
			drawStart(g);
		} else if (game.inMenu) {
			drawMenu(g);
		} else if (!game.playing) {
			drawSelect(g);
		} else if (game.won) {
			drawWin(g);
		} else if (game.gameOver) {
			drawGameOver(g);
		} else {
			drawGame(g);
		}
		// Anchor 3 is HCENTER|VCENTER, so the loading image is centred on (90, 160) over whatever
		// screen was just drawn.
		if (this.loadingFlag == 1) {
			g.drawImage(this.loadingImage, 90, 160, 3);
			this.loadingFlag = 0;
		}
		// Grey is the default text colour for the briefing overlays (cases 3 to 6); the about and
		// help cases switch to white.
		g.setColor(180, 180, 180);
		switch (screenId) {
		case 1:
			g.setColor(255, 255, 255);
			g.drawString("游戏名称：重装坦克", 10, 30, 20);
			g.drawString("版本号：1.0.0", 10, 50, 20);
			g.drawString("提供商：示例公司", 10, 70, 20);
			g.drawString("开发商：示例工作室", 10, 90, 20);
			g.drawString("客服电话：", 10, 110, 20);
			g.drawString("000-00000000", 10, 130, 20);
			g.drawString("EMAIL:", 10, 150, 20);
			g.drawString("support@mail.example", 10, 170, 20);
			g.drawString("", 10, 106, 20);
			break;
		// Help lines are drawn with anchor 68 (BASELINE|LEFT) every 20 px, shifted up by
		// helpScroll. For example, at helpScroll -10 the first baseline is 45, and at 410 the line
		// at 575 lands at 165.
		case 2:
			g.setColor(255, 255, 255);
			g.drawString("游戏规则:", 15, 35 - helpScroll, 68);
			g.drawString("是一款射击游戏，", 15, 55 - helpScroll, 68);
			g.drawString("坦克被敌方击中损失", 15, 75 - helpScroll, 68);
			g.drawString("生命值，生命值耗尽则", 15, 95 - helpScroll, 68);
			g.drawString("游戏失败。游戏共分", 15, 115 - helpScroll, 68);
			g.drawString("4关，完成每关的不", 15, 135 - helpScroll, 68);
			g.drawString("同任务取得胜利！", 15, 155 - helpScroll, 68);
			g.drawString("界面说明:", 15, 175 - helpScroll, 68);
			g.drawString("游戏主画面上方生命", 15, 195 - helpScroll, 68);
			g.drawString("槽表示坦克生命值，", 15, 215 - helpScroll, 68);
			g.drawString("下方数字是敌人还未", 15, 235 - helpScroll, 68);
			g.drawString("被消灭的坦克数，第3", 15, 255 - helpScroll, 68);
			g.drawString("和第4关右上是过关", 15, 275 - helpScroll, 68);
			g.drawString("的时间限制。右下", 15, 295 - helpScroll, 68);
			g.drawString("是雷达，显示自己和", 15, 315 - helpScroll, 68);
			g.drawString("目标在地图的位置。", 15, 335 - helpScroll, 68);
			g.drawString("操作方法:", 15, 355 - helpScroll, 68);
			g.drawString("用方向键控制坦克", 15, 375 - helpScroll, 68);
			g.drawString("移动,确认键开火,再", 15, 395 - helpScroll, 68);
			g.drawString("次按下停止开火。", 15, 415 - helpScroll, 68);
			g.drawString("左软键暂停游戏开", 15, 435 - helpScroll, 68);
			g.drawString("启系统菜单,确认", 15, 455 - helpScroll, 68);
			g.drawString("键返回游戏。系统", 15, 475 - helpScroll, 68);
			g.drawString("菜单界面下按上下", 15, 495 - helpScroll, 68);
			g.drawString("键选择菜单,确认", 15, 515 - helpScroll, 68);
			g.drawString("键确定。显示帮助", 15, 535 - helpScroll, 68);
			g.drawString("或关于讯息时按确认", 15, 555 - helpScroll, 68);
			g.drawString("返回菜单。", 15, 575 - helpScroll, 68);
			g.drawString("", 5, 595 - helpScroll, 68);
			g.drawString("", 5, 615 - helpScroll, 68);
			g.drawString("", 5, 635 - helpScroll, 68);

			// Black bars across y 0 to 30 and 190 to 220 mask the scrolled text, so help lines
			// only show in the band between them; the red title is then drawn inside the top bar.
			g.setColor(0, 0, 0);
			g.fillRect(0, 190, canvasWidth, 30);
			g.fillRect(0, 0, canvasWidth, 30);
			g.setColor(255, 0, 0);
			g.drawString("重装坦克", 15, 15, 68);
			break;
		// Briefing text for stages 1 to 4 is centred on x 90 with anchor 17 (TOP|HCENTER), under
		// the stage picture that drawSelect placed at y 40.
		case 3:
			g.drawString("歼灭敌军秘密研制", 90, 60, 17);
			g.drawString("的MKIV型战车", 90, 75, 17);
			break;
		case 4:
			g.drawString("消灭诺兰德地区的敌军", 90, 67, 17);
			break;
		case 5:
			g.drawString("迅速突破敌军封锁,", 90, 60, 17);
			g.drawString("抵达东北方的指定区域", 90, 75, 17);
			break;
		case 6:
			g.drawString("摧毁敌方军团司令部", 90, 67, 17);
			break;
		}
		// Both resets run after every paint, so an overlay lasts only one frame unless its draw
		// method sets screenId again.
		screenId = 0;
		this.inputLocked = 0;
	}

	/**
	 * Loads the win picture on first use and caches it in the Level's image table at [16][0]. It
	 * is drawn centred 20 px above the middle, at (90, 90).
	 */
	private void drawWin(Graphics g) {
		if (game.images[16][0] == null) {
			try {
				game.images[16][0] = Image.createImage("/win.png");
			} catch (Exception e) {
			}
		}
		g.drawImage(game.images[16][0], canvasWidth / 2, canvasHeight / 2 - 20, 3);
	}

	/**
	 * Same lazy load and centring as drawWin, using slot [16][1].
	 */
	private void drawGameOver(Graphics g) {
		if (game.images[16][1] == null) {
			try {
				game.images[16][1] = Image.createImage("/gameover.png");
			} catch (Exception e) {
			}
		}
		g.drawImage(game.images[16][1], canvasWidth / 2, canvasHeight / 2 - 20, 3);
	}

	/**
	 * Tiles the background every 8 px, from x 0 to 176 (23 copies), before drawing the logo images
	 * for the current loadState.
	 */
	private void drawStart(Graphics g) {
		if (this.loadState == 0) {
			return;
		}
		if (this.loadState == 1) {
			for (int i = 0; i < screenWidth; i += 8) {
				this.bufferGraphics.drawImage(bgImage, i, 0, 20);
			}
			// The force image enters from the right at x = 180 - slideOffset and the tank from the
			// left at x = slideOffset - 110; at the final offset of 105 they sit at x 75 and -5.
			if (slideOffset >= 110) {
				this.bufferGraphics.drawImage(deltaImage, 0, 20, 20);
			}
			this.bufferGraphics.drawImage(forceImage, screenWidth - slideOffset, 101, 20);
			this.bufferGraphics.drawImage(tankImage, -110 + slideOffset, 82, 20);
			// A white fill covers the frame for offsets 100 to 109; run() stops at 105, so the
			// frames at 102 and 105 are white.
			if (slideOffset >= 100 && slideOffset < 110) {
				this.bufferGraphics.setColor(255, 255, 255);
				this.bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			}
			g.drawImage(buffer, 0, 0, 20);
			return;
		}
		// From this phase on, the logo images are drawn at fixed positions.
		if (this.loadState == 2) {
			for (int i = 0; i < screenWidth; i += 8) {
				this.bufferGraphics.drawImage(bgImage, i, 0, 20);
			}
			this.bufferGraphics.drawImage(deltaImage, 0, 20, 20);
			this.bufferGraphics.drawImage(forceImage, 42, 101, 20);
			this.bufferGraphics.drawImage(tankImage, 12, 82, 20);
			this.bufferGraphics.drawImage(loadingImage, canvasWidth / 2, 165, 3);
			g.drawImage(buffer, 0, 0, 20);
			return;
		}
		for (int i = 0; i < screenWidth; i += 8) {
			this.bufferGraphics.drawImage(bgImage, i, 0, 20);
		}
		this.bufferGraphics.drawImage(deltaImage, 0, 20, 20);
		this.bufferGraphics.drawImage(forceImage, 42, 101, 20);
		this.bufferGraphics.drawImage(tankImage, 12, 82, 20);
		this.bufferGraphics.drawImage(pushImage, 64, 160, 17);
		g.drawImage(buffer, 0, 0, 20);
	}

	/**
	 * Menu screens other than 0, 2, 3 and 5 draw nothing new, so the previous buffer contents are
	 * shown again.
	 */
	private void drawMenu(Graphics g) {
		switch (game.menuScreen) {
		case 0:
			for (int i = 0; i < screenWidth; i += 8) {
				this.bufferGraphics.drawImage(bgImage, i, 0, 20);
			}
			this.bufferGraphics.drawImage(deltaImage, 0, 20, 20);
			this.bufferGraphics.drawImage(forceImage, 42, 101, 20);
			this.bufferGraphics.drawImage(tankImage, 12, 82, 20);

			this.bufferGraphics.setColor(50, 50, 100);
			this.bufferGraphics.fillRect(60, 141, 42, 50);
			this.bufferGraphics.setColor(80, 80, 80);
			this.bufferGraphics.drawRect(58, 139, 46, 54);
			this.bufferGraphics.drawRect(60, 141, 42, 50);
			this.bufferGraphics.setColor(150, 150, 150);
			this.bufferGraphics.drawRect(59, 140, 44, 52);

			// Four entries 10 px apart. The selected one gets the highlight image [11][2] and the
			// label [11][i+8]; the others use [11][i+3]. For example, menuIndex 2 puts the
			// highlight at y 167 and label [11][10] at y 170.
			for (int i = 0; i <= 3; i++) {
				if (game.menuIndex == i) {
					this.bufferGraphics.drawImage(game.images[11][2], 82, 147 + i * 10, 17);
					this.bufferGraphics.drawImage(game.images[11][i + 8], 82, 150 + i * 10, 17);
				} else {
					this.bufferGraphics.drawImage(game.images[11][i + 3], 82, 150 + i * 10, 17);
				}
			}
			break;
		case 2:
			this.bufferGraphics.setColor(0, 0, 0);
			this.bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.drawString("游戏设置", 60, 40, 20);
			this.bufferGraphics.drawString("音乐：", 40, 70, 20);
			// The active choice is drawn in white and the other in grey; the colour set first
			// applies to the first string.
			if (soundOn) {
				this.bufferGraphics.drawString("开", 50, 90, 20);
				this.bufferGraphics.setColor(90, 90, 90);
				this.bufferGraphics.drawString("关", 90, 90, 20);
			} else {
				this.bufferGraphics.drawString("关", 90, 90, 20);
				this.bufferGraphics.setColor(90, 90, 90);
				this.bufferGraphics.drawString("开", 50, 90, 20);
			}
			break;
		// About and help only clear the buffer here; their text is drawn later by paint through
		// screenId 1 and 2.
		case 3:
			this.bufferGraphics.setColor(0, 0, 0);
			this.bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			screenId = 1;
			break;
		case 5:
			this.bufferGraphics.setColor(0, 0, 0);
			this.bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			screenId = 2;
			break;
		}
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * When showBriefing is set, shows the stage picture [16][14+stage] and sets screenId 3 to 6 so
	 * paint adds that stage's text. Otherwise it shows a two-item pause menu, highlighting
	 * menuIndex 0 or 1, above the stage picture at y 110.
	 */
	private void drawSelect(Graphics g) {
		this.bufferGraphics.setColor(0, 0, 0);
		this.bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
		if (game.showBriefing) {
			this.bufferGraphics.setColor(200, 200, 200);
			switch (game.stage) {
			case 1:
				this.bufferGraphics.drawImage(game.images[16][15], 90, 40, 17);
				screenId = 3;
				break;
			case 2:
				screenId = 4;
				this.bufferGraphics.drawImage(game.images[16][16], 90, 40, 17);
				break;
			case 3:
				screenId = 5;
				this.bufferGraphics.drawImage(game.images[16][17], 90, 40, 17);
				break;
			case 4:
				screenId = 6;
				this.bufferGraphics.drawImage(game.images[16][18], 90, 40, 17);
				break;
			}
		} else {
			this.bufferGraphics.drawImage(game.images[11][15], 90, 60, 17);
			this.bufferGraphics.drawImage(game.images[11][18], 90, 66, 17);
			this.bufferGraphics.drawImage(game.images[11][20], 90, 85, 17);

			switch (game.menuIndex) {
			case 0:
				this.bufferGraphics.drawImage(game.images[11][2], 90, 67, 17);
				this.bufferGraphics.drawImage(game.images[11][19], 90, 66, 17);
				break;
			case 1:
				this.bufferGraphics.drawImage(game.images[11][2], 90, 82, 17);
				this.bufferGraphics.drawImage(game.images[11][21], 90, 85, 17);
				break;
			}

			switch (game.stage) {
			case 1:
				this.bufferGraphics.drawImage(game.images[16][15], 90, 110, 17);
				break;
			case 2:
				this.bufferGraphics.drawImage(game.images[16][16], 90, 110, 17);
				break;
			case 3:
				this.bufferGraphics.drawImage(game.images[16][17], 90, 110, 17);
				break;
			case 4:
				this.bufferGraphics.drawImage(game.images[16][18], 90, 110, 17);
				break;
			}
		}
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * Draws the ground tiles first, then walks the object map in isometric order, so objects and
	 * sprites in later cells overlap those in earlier cells.
	 */
	private void drawGame(Graphics g) {
		int rowStartX = 532;
		int rowStartY = 0;
		if (game.refreshFlag == 1) {
			game.refreshFlag = 0;
		}
		drawMap();
		// Map units to cell and isometric pixels: 4 units make one cell, and each unit moves 7 px
		// sideways and 4 px down. Example: px 8, py 4 gives cell (2, 1) at pixel (588, 48).
		int playerRow = game.player.px / 4;
		// A player whose px is 8 and py is 4 is in cell (2, 1); that cell's origin is (560, 48),
		// so the player is drawn 28 px to the right of it.
		int playerCol = game.player.py / 4;
		int playerX = (game.player.px - game.player.py) * 7 + 560;
		int playerY = (game.player.px + game.player.py) * 4;
		int count = 0;
		// cells are laid out isometrically: each step moves 28 px sideways and 16 px down
		for (int row = 0; row < game.objectMap[0].length; row++, rowStartX += 28, rowStartY += 16) {
			int cellX = rowStartX;
			int cellY = rowStartY;
			for (int col = 0; col < game.objectMap.length; col++, cellX -= 28, cellY += 16) {
				// Skips cells outside the view, allowing a 56 px margin on the left and a 32 px
				// margin at the top so partly visible cells are still drawn.
				if (cellX - game.cameraX >= -56 && cellX - game.cameraX <= screenWidth && cellY - game.cameraY >= -32
						&& cellY - game.cameraY <= screenHeight) {
					drawSprite(cellX - game.cameraX, cellY - game.cameraY, game.objectMap[row][col]);
					// Every layer is scanned in full for each visible cell, and only sprites
					// tagged with that cell are painted, so the cost grows with visible cells
					// times sprites.
					count = game.firstLayer.size();
					int index;
					Sprite sprite;
					for (index = count - 1; index >= 0; index--) {
						sprite = (Sprite) game.firstLayer.elementAt(index);
						if (sprite.cellRow == row && sprite.cellCol == col) {
							sprite.paint(this.bufferGraphics, sprite.pixelX - game.cameraX, sprite.pixelY - game.cameraY);
						}
					}
					count = game.secondLayer.size();
					for (index = count - 1; index >= 0; index--) {
						sprite = (Sprite) game.secondLayer.elementAt(index);
						if (sprite.cellRow == row && sprite.cellCol == col) {
							sprite.paint(this.bufferGraphics, sprite.pixelX - game.cameraX, sprite.pixelY - game.cameraY);
						}
					}

					// Covered-layer sprites and the player are painted only on cells whose object
					// type is 12 or less, or 22, 23, 24, 32 or 40; on any other cell they are not
					// drawn at all.
					if (game.objectMap[row][col] <= 12 || game.objectMap[row][col] == 22 || game.objectMap[row][col] == 23
							|| game.objectMap[row][col] == 24 || game.objectMap[row][col] == 32
							|| game.objectMap[row][col] == 40) {
						count = game.coveredLayer.size();
						for (index = count - 1; index >= 0; index--) {
							sprite = (Sprite) game.coveredLayer.elementAt(index);
							if (sprite.cellRow == row && sprite.cellCol == col) {
								sprite.paint(this.bufferGraphics, sprite.pixelX - game.cameraX, sprite.pixelY - game.cameraY);
							}
						}

						if (game.player.active) {
							if (row == playerRow && col == playerCol) {
								game.player.paint(this.bufferGraphics, playerX - game.cameraX, playerY - game.cameraY);
							}
						}
					}

					// The top layer is drawn last in each cell, above the cell's object, the
					// player and every other layer.
					count = game.topLayer.size();
					for (index = count - 1; index >= 0; index--) {
						sprite = (Sprite) game.topLayer.elementAt(index);
						if (sprite.cellRow == row && sprite.cellCol == col) {
							sprite.paint(this.bufferGraphics, sprite.pixelX - game.cameraX, sprite.pixelY - game.cameraY);
						}
					}
				}
			}
		}

		// All four layers are emptied after each frame, so they must be filled again before the
		// next drawGame.
		game.coveredLayer.removeAllElements();
		game.firstLayer.removeAllElements();
		game.secondLayer.removeAllElements();
		game.topLayer.removeAllElements();

		// The HUD and radar go over the play field before the single copy to the screen.
		drawHud();
		drawRadar();
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * Mirrors paint's dispatch order. On the win and game-over screens any key advances; keys are
	 * dropped while loading, before the Level exists, or while inputLocked is 1.
	 */
	public final void keyPressed(int keyCode) {
		if (this.inputLocked == 1) {
			return;
		}
		if (!loading && game != null) {
			if (game.inMenu) {
				handleMenuKey(keyCode);
			} else if (!game.playing) {
				handleStartKey(keyCode);
			} else if (game.won) {
				nextLevel();
			} else if (game.gameOver) {
				restartGame();
			} else {
				handleGameKey(keyCode);
			}
		}
	}

	/**
	 * Releasing a numeric direction key or a direction game action sets facing to 0; releasing
	 * FIRE or KEY_NUM5 does not change facing.
	 */
	public final void keyReleased(int keyCode) {
		if (game != null) {
			if (game.playing) {
				switch (keyCode) {
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					game.player.facing = 0;
					break;
				}

				// Game actions UP, LEFT, RIGHT and DOWN also stop movement when released.
				switch (getGameAction(keyCode)) {
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
					game.player.facing = 0;
					break;
				}
			}
		}
	}

	/**
	 * menuIndex on the main menu is clamped to 0 to 3 by UP and DOWN.
	 */
	private void handleMenuKey(int vkey) {
		switch (game.menuScreen) {
		case 0:
			switch (this.getGameAction(vkey)) {
			case UP:
				game.menuIndex--;
				if (game.menuIndex < 0) {
					game.menuIndex = 0;
				}
				this.repaint();
				break;
			case DOWN:
				game.menuIndex++;
				if (game.menuIndex > 3) {
					game.menuIndex = 3;
				}
				this.repaint();
				break;
			case FIRE:
				switch (game.menuIndex) {
				case 0:
					// repaint followed by serviceRepaints forces the loading overlay onto the
					// screen before the slow loading work below blocks this thread.
					loadingFlag = 1;
					this.repaint();
					this.serviceRepaints();
					game.prepareGame();
					game.menuIndex = 0;
					game.loadStage();
					// The intro images are released and the garbage collector is requested before
					// the map and unit images are loaded, so both sets are not held at once; the 1
					// ms sleeps briefly yield the thread between loads.
					bgImage = null;
					tankImage = null;
					forceImage = null;
					deltaImage = null;
					pushImage = null;
					System.gc();
					game.loadMapImages();
					System.gc();
					try {
						Thread.sleep(1L);
					} catch (Exception ex) {
					}
					game.loadUnitImages();
					System.gc();
					try {
						Thread.sleep(1L);
					} catch (Exception ex) {
					}
					game.startStage();
					break;
				case 1:
					game.menuScreen = 3;
					this.repaint();
					break;
				case 2:
					loadingFlag = 1;
					this.repaint();
					this.serviceRepaints();
					try {
						game.menuScreen = 5;
						game.menuIndex = 0;
					} catch (Exception e) {
						System.out.println("Exception in loading help image!");
					}
					this.repaint();
					break;
				case 3:
					// The midlet is told to destroy itself; no state is cleared here first.
					midlet.destroyApp(true);
					break;
				}
				break;
			}
			break;
		case 2:
			switch (this.getGameAction(vkey)) {
			case LEFT:
				soundOn = true;
				break;
			case RIGHT:
				soundOn = false;
				break;
			case FIRE:
				game.menuScreen = 0;
				break;
			}
			this.repaint();
			break;
		case 3:
			switch (this.getGameAction(vkey)) {
			case FIRE:
				game.menuScreen = 0;
				this.repaint();
				break;
			}
			break;
		// UP moves back 160 px and DOWN forward 140 px, both clamped to -10 to 410. For example,
		// from -10 three DOWN presses give 130, 270 and 410, and one UP then gives 250.
		case 5:
			switch (this.getGameAction(vkey)) {
			case UP:
				helpScroll -= 160;
				if (helpScroll < -10) {
					helpScroll = -10;
				}
				this.repaint();
				break;
			case DOWN:
				helpScroll += 140;
				if (helpScroll > 410) {
					helpScroll = 410;
				}
				this.repaint();
				break;
			case LEFT:
				break;
			case RIGHT:
				break;
			// helpScroll is not reset, so the help screen reopens at the position where it was
			// left.
			case FIRE:
				this.loadingFlag = 1;
				this.repaint();
				this.serviceRepaints();
				game.menuScreen = 0;
				game.menuIndex = 0;
				this.repaint();
				break;
			}
			break;
		}
	}

	/**
	 * If the briefing is showing, any key dismisses it and starts play; the same key is then also
	 * handled by the switch below. Otherwise this is the pause menu, where index 0 resumes and
	 * index 1 returns to the main menu.
	 */
	private void handleStartKey(int vkey) {
		if (game.showBriefing) {
			game.showBriefing = false;
			game.playing = true;
			startPending = 1;
		}
		switch (this.getGameAction(vkey)) {
		case UP:
			game.menuIndex--;
			if (game.menuIndex < 0) {
				game.menuIndex = 0;
				return;
			}
			break;
		case DOWN:
			game.menuIndex++;
			if (game.menuIndex > 1) {
				game.menuIndex = 1;
				return;
			}
			break;
		case FIRE:
			switch (game.menuIndex) {
			case 0:
				game.playing = true;
				startPending = 1;
				return;
			// Quitting releases the stage and reloads the intro images that drawMenu needs, then
			// resets the stage, loads the menu images and sets the stage back to 1.
			case 1:
				this.loadingFlag = 1;
				this.repaint();
				this.serviceRepaints();
				game.releaseStage();
				System.gc();
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
				}
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
				}
				this.loadImages();
				game.running = false;
				game.inMenu = true;
				game.resetStage();
				System.gc();
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
				}
				game.loadMenuImages();
				game.menuIndex = 0;
				game.stage = 1;
				this.repaint();
				return;
			}
		}
	}

	/**
	 * Advances the stage. Past stage 4 (stage becomes 5) it frees the stage and returns to the
	 * main menu at stage 1, reloading the intro images; otherwise it loads the next stage.
	 */
	private void nextLevel() {
		game.menuScreen = 0;
		game.menuIndex = 0;
		game.stage++;
		if (game.stage > 4) {
			loadingFlag = 1;
			this.repaint();
			this.serviceRepaints();
			game.releaseStage();
			loadImages();
			System.gc();
			game.loadMenuImages();
			game.stage = 1;
			game.inMenu = true;
		} else {
			game.loadStage();
		}
		this.repaint();
	}

	/**
	 * Returns to the main menu after a game over, with the same release, reload and reset steps as
	 * quitting from the pause menu.
	 */
	private void restartGame() {
		loadingFlag = 1;
		this.repaint();
		this.serviceRepaints();
		game.releaseStage();
		this.loadImages();
		game.resetStage();
		System.gc();
		game.loadMenuImages();
		game.inMenu = true;
		game.menuScreen = 0;
		game.menuIndex = 0;
		this.repaint();
	}

	private void handleGameKey(int vkey) {
		// The left soft key pauses: with playing false, paint shows drawSelect and keys go to
		// handleStartKey.
		if (vkey == KEY_SOFT_LEFT) {
			game.playing = false;
			return;
		}
		// Numeric keys 1 and 4 give direction 1, 2 and 3 give 2, 6 and 9 give 3, and 7 and 8 give
		// 4. Each branch ends with variant and facing equal; facing is cleared on release, while
		// variant keeps the last direction.
		switch (vkey) {
		case KEY_NUM1:
		case KEY_NUM4:
			if (game.player.variant != 1) {
				game.player.variant = 1;
				game.player.facing = 1;
			} else {
				game.player.facing = 1;
			}
			break;
		case KEY_NUM2:
		case KEY_NUM3:
			if (game.player.variant != 2) {
				game.player.variant = 2;
				game.player.facing = 2;
			} else {
				game.player.facing = 2;
			}
			break;
		case KEY_NUM6:
		case KEY_NUM9:
			if (game.player.variant != 3) {
				game.player.variant = 3;
				game.player.facing = 3;
			} else {
				game.player.facing = 3;
			}
			break;
		case KEY_NUM7:
		case KEY_NUM8:
			if (game.player.variant != 4) {
				game.player.variant = 4;
				game.player.facing = 4;
			} else {
				game.player.facing = 4;
			}
			break;
		}

		// Game actions set the same pairs: LEFT 1, UP 2, RIGHT 3, DOWN 4. This switch runs even
		// when the numeric switch above already matched.
		switch (this.getGameAction(vkey)) {
		case UP:
			if (game.player.variant != 2) {
				game.player.variant = 2;
				game.player.facing = 2;
			} else {
				game.player.facing = 2;
			}
			break;
		case LEFT:
			if (game.player.variant != 1) {
				game.player.variant = 1;
				game.player.facing = 1;
			} else {
				game.player.facing = 1;
			}
			break;
		case RIGHT:
			if (game.player.variant != 3) {
				game.player.variant = 3;
				game.player.facing = 3;
			} else {
				game.player.facing = 3;
			}
			break;
		case DOWN:
			if (game.player.variant != 4) {
				game.player.variant = 4;
				game.player.facing = 4;
			} else {
				game.player.facing = 4;
			}
			break;
		case FIRE:
			// Fire toggles, so one press starts shooting and the next stops it.
			game.player.shooting = !game.player.shooting;
			break;
		}
	}

	/**
	 * Must run before the intro thread ends, since endLoading and paint dereference game. Setting
	 * loading to true keeps paint on the intro screen.
	 */
	public final void startGame() {
		this.loading = true;
		this.game = new Level(this.midlet);
		System.gc();
		this.game.loadMenuImages();
	}

	/**
	 * Called at the end of run(); paint switches to the main menu on the next frame.
	 */
	private void endLoading() {
		this.loading = false;
		this.game.inMenu = true;
		this.repaint();
	}

	/**
	 * Maps cell object types 10 to 33 to images in row 9 of the image table. Anchor 36
	 * (BOTTOM|LEFT) at posY + 32 puts each image's bottom on the cell's bottom edge, so taller
	 * objects extend upward. Any other type draws nothing.
	 */
	private void drawSprite(int posX, int posY, int type) {
		switch (type) {
		case 10:
			this.bufferGraphics.drawImage(game.images[9][7], posX, posY + 32, 36);
			break;
		case 11:
			this.bufferGraphics.drawImage(game.images[9][8], posX, posY + 32, 36);
			break;
		case 12:
			this.bufferGraphics.drawImage(game.images[9][9], posX, posY + 32, 36);
			break;
		case 13:
			this.bufferGraphics.drawImage(game.images[9][0], posX, posY + 32, 36);
			break;
		case 14:
			this.bufferGraphics.drawImage(game.images[9][10], posX, posY + 32, 36);
			break;
		case 15:
			this.bufferGraphics.drawImage(game.images[9][11], posX, posY + 32, 36);
			break;
		case 16:
			this.bufferGraphics.drawImage(game.images[9][12], posX, posY + 32, 36);
			break;
		case 17:
			this.bufferGraphics.drawImage(game.images[9][1], posX, posY + 32, 36);
			break;
		case 18:
			this.bufferGraphics.drawImage(game.images[9][2], posX, posY + 32, 36);
			break;
		case 19:
			this.bufferGraphics.drawImage(game.images[9][3], posX, posY + 32, 36);
			break;
		case 20:
			this.bufferGraphics.drawImage(game.images[9][5], posX, posY + 32, 36);
			break;
		case 21:
			this.bufferGraphics.drawImage(game.images[9][6], posX, posY + 32, 36);
			break;
		case 22:
			this.bufferGraphics.drawImage(game.images[9][4], posX, posY + 32, 36);
			break;
		case 23:
			this.bufferGraphics.drawImage(game.images[9][13], posX, posY + 32, 36);
			break;
		case 24:
			this.bufferGraphics.drawImage(game.images[9][14], posX, posY + 32, 36);
			break;
		case 25:
			this.bufferGraphics.drawImage(game.images[9][15], posX, posY + 32, 36);
			break;
		case 26:
			this.bufferGraphics.drawImage(game.images[9][16], posX, posY + 32, 36);
			break;
		case 27:
			this.bufferGraphics.drawImage(game.images[9][17], posX, posY + 32, 36);
			break;
		case 28:
			this.bufferGraphics.drawImage(game.images[9][18], posX, posY + 32, 36);
			break;
		case 29:
			this.bufferGraphics.drawImage(game.images[9][19], posX, posY + 32, 36);
			break;
		case 30:
			this.bufferGraphics.drawImage(game.images[9][20], posX, posY + 32, 36);
			break;
		case 31:
			this.bufferGraphics.drawImage(game.images[9][21], posX, posY + 32, 36);
			break;
		case 32:
			this.bufferGraphics.drawImage(game.images[9][22], posX, posY + 32, 36);
			break;
		case 33:
			this.bufferGraphics.drawImage(game.images[9][23], posX, posY + 32, 36);
			break;
		}
	}

	/**
	 * tileMap is indexed [row][col], the opposite order to the parameters.
	 */
	private void drawTile(int posX, int posY, int col, int row) {
		int type = game.tileMap[row][col];
		this.bufferGraphics.drawImage(game.images[10][type], posX, posY, 20);
	}

	/**
	 * Snaps the camera down to the 32 px grid. For example, cameraX 70 gives startX 64 and column
	 * 2, so the first tile is drawn at x -6. 180 / 32 + 2 = 7 columns and 220 / 32 + 2 = 8 rows
	 * cover the partial tiles at both edges.
	 */
	private void drawMap() {
		int startX = game.cameraX - game.cameraX % 32;
		int startY = game.cameraY - game.cameraY % 32;
		int col = game.cameraX / 32;
		int row = game.cameraY / 32;
		int tileY = startY;
		int cols = screenWidth / 32 + 2;
		int rows = screenHeight / 32 + 2;
		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			int tileX = startX;
			for (int colIndex = 0; colIndex < cols; colIndex++) {
				// the tile map is 35 columns by 20 rows
				if (col < 35 && col >= 0 && row < 20 && row >= 0) {
					drawTile(tileX - game.cameraX, tileY - game.cameraY, col, row);
				}
				tileX += 32;
				col++;
			}

			tileY += 32;
			// Rewinds the column counter to the first visible column for the next row.
			col -= cols;
			row++;
		}
	}

	private void drawRadar() {
		int count = 0;
		this.bufferGraphics.setColor(0, 255, 0);
		int radarX;
		int radarY;
		// Stages 1 and 2 use a 36 px radar box and later stages a 46 px box, each with its own
		// origin for the dots.
		if (game.stage == 1 || game.stage == 2) {
			this.bufferGraphics.drawRect(125, 152, 36, 36);
			radarX = 126;
			radarY = 154;
		} else {
			this.bufferGraphics.drawRect(120, 147, 46, 46);
			radarX = 121;
			radarY = 149;
		}

		this.bufferGraphics.setColor(255, 0, 0);
		count = game.enemies.size();

		Sprite enemy;
		for (int index = count - 1; index >= 0; index--) {
			enemy = (EnemyTank) game.enemies.elementAt(index);
			if (enemy.active) {
				// Map units are halved into radar pixels; for example, an enemy at px 20, py 10 is
				// plotted at (radarX + 10, radarY + 5).
				int dotX = enemy.px / 2;
				int dotY = enemy.py / 2;
				this.bufferGraphics.fillRect(radarX + dotX, radarY + dotY, 2, 2);
				// frameCount/4%2 blinks with a period of 8 frames: 4 frames on, 4 frames off. In
				// stage 1, a type 8 enemy gets a larger dot during the on frames.
				if (game.stage == 1 && enemy.type == 8 && game.frameCount / 4 % 2 == 1) {
					this.bufferGraphics.fillRect(radarX + dotX, radarY + dotY, 4, 4);
				}
			}
		}

		// Stages 3 and 4 blink a white marker at a fixed radar position on the same 8-frame cycle.
		if (game.stage == 3 && game.frameCount / 4 % 2 == 1) {
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.fillRect(150, 156, 6, 6);
		}

		if (game.stage == 4 && game.frameCount / 4 % 2 == 1) {
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.fillRect(143, 164, 3, 3);
		}

		// The player's yellow dot is drawn last, so it stays visible over enemy dots.
		this.bufferGraphics.setColor(255, 255, 0);
		this.bufferGraphics.fillRect(radarX + game.player.px / 2, radarY + game.player.py / 2, 4, 4);
	}

	private void drawHud() {
		// The red bar is 75 px and the green overlay is 75 * life / 10 px; for example, life 6
		// gives 45 px. This assumes life runs from 0 to 10.
		int health = game.player.life;
		// The enemy count is shown as two digits using images [16][5 + digit], so it must stay
		// below 100.
		int tens = game.enemiesLeft / 10;
		int ones = game.enemiesLeft % 10;
		
		this.bufferGraphics.drawImage(game.images[16][4], 35, 1, 20);
		this.bufferGraphics.drawImage(game.images[16][2], 48, 3, 20);
		this.bufferGraphics.setColor(255, 0, 0);
		this.bufferGraphics.fillRect(55, 5, 75, 3);
		this.bufferGraphics.setColor(0, 255, 0);
		this.bufferGraphics.fillRect(55, 5, 75 * health / 10, 3);
		this.bufferGraphics.drawImage(game.images[16][3], 35, 180, 20);
		if (game.stage == 1 || game.stage == 2) {
			this.bufferGraphics.drawImage(game.images[16][5 + tens], 65, 178, 20);
			this.bufferGraphics.drawImage(game.images[16][5 + ones], 75, 178, 20);
		} else {
			this.bufferGraphics.drawImage(game.images[16][14], 65, 178, 20);
			this.bufferGraphics.drawImage(game.images[16][14], 75, 178, 20);
		}

		if (game.stage == 3 || game.stage == 4) {
			// The timer value is timeLeft / 8; for example, timeLeft 1000 gives 125, drawn as the
			// digits 1, 2 and 5. The hundreds digit fits the digit images only while timeLeft is
			// below 8000.
			int timeValue = game.timeLeft / 8;
			// at 30 or less the timer blinks
			if (timeValue > 30 || game.timeLeft % 8 > 4) {
				this.bufferGraphics.drawImage(game.images[16][5 + timeValue / 100], 145, 28, 20);
				int rest = timeValue % 100;
				this.bufferGraphics.drawImage(game.images[16][5 + rest / 10], 155, 28, 20);
				this.bufferGraphics.drawImage(game.images[16][5 + rest % 10], 165, 28, 20);
			}
		}
	}

	/**
	 * Moves loadState to 1, then slides the images 3 px every 20 ms until the offset reaches 105,
	 * about 35 steps. It then steps loadState through 2 and 3 and hands over to the menu. repaint
	 * only queues a paint, so phases 2 and 3 may not each be drawn before endLoading takes effect.
	 */
	public final void run() {
		this.loadState++;
		while (this.slideOffset < 105) {
			this.slideOffset += 3;
			this.repaint();
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
		this.loadState++;
		this.repaint();
		this.loadState++;
		this.repaint();
		this.endLoading();
	}
}
