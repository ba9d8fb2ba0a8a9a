import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
	/**
	 * Constructs the screen and its back buffer.
	 */
	public GameCanvas() {
		// create the Preloader
		new Preloader();

		this.backBuffer=Image.createImage(this.getWidth(),
			this.getHeight());
		this.backGraphics=backBuffer.getGraphics();
		this.backGraphics.setColor(255,255,255);
		// clear the entire screen to start with
		this.backGraphics.fillRect(0,0,this.getWidth(),
			this.getHeight());

		// initialise the particle system
		initParticles();

		// calculate middle of the screen
		this.centerX=(this.getWidth()>>1);
		// centerY sits 30 pixels above the true middle, so screen text is laid out above the
		// buttons.
		this.centerY=(this.getHeight()>>1) - 30;

		// construct objects
		this.scorePopup=new GameState();
		this.collisions=new Collision();
		this.slider=new Slider();
		// started is used to indicate when the first round over
		// the title screen has started
		this.started=false;
	}

	/**
	 * Calculate menu item widths depending on the screen
	 * size.
	 * @param charWidth the width in pixels of one character of text
	 */
	public final void layoutMenu(int charWidth) {
		for (int i=0; i<this.menuItems.length; ++i) {
			// Width is 6 pixels plus one charWidth per character. "Start Game" with charWidth 5
			// gives 56.
			this.menuWidths[i]=charWidth * this.menuItems[i].length()+6;
		}
	}

	/** 
	 * Called when the game is re-activated.
	 */
  public final void showNotify() {
	 // return to the menu with a Continue option if the game was paused
	 if (Bananas.gameState==16) {
		  Bananas.gameState=1;
			selectedItem=-1;
			this.hasContinue=true;
			this.updateMenuWidth();
		  overlayMode=1;
	  }
	}

	/**
	 * Called when the game becomes deactivated.
	 */
  public final void hideNotify() {
	 // pause the game if needed
	 if (Bananas.gameState==3) {
		  // Only state 3 is paused on hide; other screens are left as they are.
		  Bananas.gameState=16;
	  }
	}

	/**
	 * Called when the game starts (from the title menu). This
	 * resets any variables that need to be reset for the game,
	 * then starts it.
	 */
	private void startGame() {
		overlayMode=3;
		Bananas.pendingScore=0;
		slider.margin=0;
		this.slider.start(Bananas.bounceImages);
		this.slider.show();
		this.swingOffset=0;
		this.scorePopup.visible=false;
		this.monkeyX=0;
		this.monkeyY=0;
		this.monkeyVelY=1;
		for (int i=0; i<this.bananaCount; ++i) {
			respawnBanana(i); }
		this.multiplier=1;
		for (int i=0; i<this.coconutTotal; ++i) {
			respawnCoconut(i); }
		bouncedThisFall=false;
		bounceCount=0;
		gameOver=false;
		Bananas.gameState=3;
		started=false;
	}

	/**
	 * Gets a Rect representing the monkey's current bounding box.
	 * @return a new Rect representing the monkey's position and size.
	 */
	private Rect monkeyBounds() {
	  Rect m=new Rect();
		m.x=monkeyX;
		m.y=monkeyY;
		// Frame 0's size is used for both monkey frames.
		m.height=Bananas.monkeyImages[0].getHeight();
		m.width=Bananas.monkeyImages[0].getWidth();
		return m;
	}

	/**
	 * Draws the monkey either rising or falling.
	 * @param g the Graphics object to draw with
	 */
	private void drawMonkey(Graphics g) {
		// A negative velocity means rising, shown with frame 0.
		if (monkeyVelY < 0) {
		  g.drawImage(Bananas.monkeyImages[0],monkeyX,monkeyY,
				Graphics.TOP | Graphics.LEFT);
		} else {
		  g.drawImage(Bananas.monkeyImages[1],
				monkeyX,monkeyY,Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Resets a banana's position to a new random location underneath
	 * the tree line.
	 * @param i the index of the banana to respawn
	 */
	private void respawnBanana(int i) {
		// The mask keeps the value non-negative, so % gives 0 to screenWidth-21. For a 176-wide
		// screen that is 0 to 155. The screen must be wider than 20 pixels.
		bananaX[i]=(Bananas.random.nextInt() & 65535)
			% (Bananas.screenWidth - 20);
		// Bananas hang 0 to 39 pixels below the tree line.
		bananaY[i]=treeLine + (Bananas.random.nextInt() & 65535)
			% 40;
		bananaState[i]=0;
	}

	/**
	 * Returns a Rect representing the bounding box of one of the bananas.
	 * @param i the index of the banana
	 * @return a new Rect representing the banana's position and size.
	 */
	private Rect bananaBounds(int i) {
	  Rect b= new Rect();
		b.x=bananaX[i];
		b.y=bananaY[i];
		b.width=Bananas.bananaImage.getWidth();
		b.height=Bananas.bananaImage.getHeight();
		return b;
	}

	/**
	 * Draws all the bananas.
	 * @param g the Graphics object on which to draw
	 */
	private void drawBananas(Graphics g) {
		for (int i=0; i<this.bananaCount; ++i) {
		  g.drawImage(Bananas.bananaImage,bananaX[i],bananaY[i],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Resets a coconut to a new random location underneath the
	 * tree line.
	 * @param i the index of the coconut to reset.
	 */
	private void respawnCoconut(int i) {
		coconutX[i]=(Bananas.random.nextInt() & 65535)
			% (Bananas.screenWidth - 20);
		// Coconuts hang 2 to 21 pixels below the tree line.
		coconutY[i]=2 + treeLine
			+ (Bananas.random.nextInt() & 65535) % 20;
		coconutState[i]=0;
	}

	/**
	 * Returns a Rect representing the bounding box of one of the coconuts.
	 * @param i the index of the coconut
	 * @return a new Rect representing the coconuts' position and size
	 */
	private Rect coconutBounds(int i) {
	  Rect c=new Rect();
		c.x=coconutX[i];
		c.y=coconutY[i];
		c.width=Bananas.stalactiteImage.getWidth();
		c.height=Bananas.stalactiteImage.getHeight();
		return c;
	}

	/**
	 * Draws all the coconuts.
	 * @param g the Graphics object on which to draw
	 */
	private void drawCoconuts(Graphics g) {
		for (int i=0; i<this.coconutTotal; ++i) {
			g.drawImage(Bananas.stalactiteImage, coconutX[i],
				coconutY[i], Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Resets all the player scores
	 */
	private void clearScores() {
		playerScores[0]=0;
		playerScores[1]=0;
		playerScores[2]=0;
		playerScores[3]=0;
	}


	/**
	 * Lays out HUD screen positions
	 */
	public final void layoutHud() {
		// calculate tree line position
		if (Bananas.screenHeight>=160) {
		  if (Bananas.screenHeight>220) {
			  // The tree line is 40 for heights 160 to 220 and grows with extra height: 240 gives
			  // 60. Below 160 it keeps its old value.
			  this.treeLine=40+(Bananas.screenHeight-220);
			} else {
		  	this.treeLine=40;
			}
		}
		this.bonusCounter=0;
		Rect rFloor=new Rect();
		rFloor.x=10;
		rFloor.y=this.treeLine+20;
		rFloor.width=Bananas.screenWidth-20;
		rFloor.height=Bananas.screenHeight-30-rFloor.y;
		if (rFloor.height<50) {
			rFloor.height=50; }
	}

	/**
	 * Draws the scoreboard / HUD at the top of the screen
	 * @param g the Graphics object
	 */
	private void drawScoreboard(Graphics g) {
		// scores and Top Scores
		// clear line
		g.setColor(0x000000);
		// The scoreboard is a 40-pixel band with rows 9 pixels apart. It is drawn only on screens
		// at least 160 high.
		g.fillRoundRect(0,0,Bananas.screenWidth-1,40,2,2);
		g.setColor(0xffffff);
		g.drawRoundRect(0,0,Bananas.screenWidth-1,40,2,2);
		Bananas.font.drawText("P1: "+String.valueOf(playerScores[0]),2,2,g);
		Bananas.font.drawText("P2: "+String.valueOf(playerScores[1]),2,11,g);
		Bananas.font.drawText("P3: "+String.valueOf(playerScores[2]),2,20,g);
		Bananas.font.drawText("P4: "+String.valueOf(playerScores[3]),2,29,g);
		Bananas.font.drawText("TOP SCORES",Bananas.screenWidth>>1,2,g);
		Bananas.font.drawText("1: "+String.valueOf(Bananas.topScores[0]),
			Bananas.screenWidth>>1,11,g);
		Bananas.font.drawText("2: "+String.valueOf(Bananas.topScores[1]),
			Bananas.screenWidth>>1,20,g);
		Bananas.font.drawText("3: "+String.valueOf(Bananas.topScores[2]),
			Bananas.screenWidth>>1,29,g);
	}

	/**
	 * Draws the prebuilt background, or a black screen if it
	 * hasn't been built yet.
	 * @param g the Graphics object
	 */
	private void drawBackground(Graphics g) {
		if (background==null) {
			g.setColor(0x000000);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
			return;
		}
		// put main background into position
		g.drawImage(background,0,0,
			Graphics.TOP | Graphics.LEFT);
	}

	public final void buildBackground() {
		int i;
		background=Image.createImage(Bananas.screenWidth,Bananas.screenHeight);
		backgroundGraphics=background.getGraphics();
		backgroundGraphics.setColor(0x0099ff);
		backgroundGraphics.fillRect(0,0,Bananas.screenWidth,Bananas.screenHeight);
		for (i=0; i<Bananas.screenWidth; i+=Bananas.groundImages[0].getWidth()) {
			backgroundGraphics.drawImage(Bananas.groundImages[1],
				i,Bananas.screenHeight-5,
				Graphics.BOTTOM | Graphics.LEFT);
			}
		int j;
		j=0;
		// nextInt() may be negative, so the first trunk starts between -29 and 29. Trunks are then
		// spaced 15 to 46 pixels apart.
		for (i=0-Bananas.random.nextInt() % 30; i<Bananas.screenWidth-15;
				i+=15 + (Bananas.random.nextInt() & 31)) {
			for (j=30; j<Bananas.screenHeight; j+=5) {
				backgroundGraphics.drawImage(Bananas.trunksImage,i,j,
					Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw random leaves on the ceiling
		for (i=0; i<treeLine + 30; i+=Bananas.random.nextInt() & 31) {
			// Each row of leaves starts 0 to 19 pixels left of the screen edge, so the first leaf
			// can be partly off-screen.
			for (j=0-(Bananas.random.nextInt() & 255) % 20; j < Bananas.screenWidth;
					j+=(Bananas.random.nextInt() & 63)) {
				int k=Bananas.random.nextInt() & 7;
				backgroundGraphics.drawImage(Bananas.leavesImage,
					j,i+k,Graphics.TOP | Graphics.LEFT);
			}
		}
		for (i=0; i<Bananas.screenWidth; i+=Bananas.groundImages[0].getWidth()) {
			backgroundGraphics.drawImage(Bananas.groundImages[1],
				i,Bananas.screenHeight,
				Graphics.BOTTOM | Graphics.LEFT);
			}
	}


	/**
	 * Main paint handler. Draws all graphics to the screen.
	 * @param g1 the Graphics object
	 */
	public final void paint(Graphics g1) {
		this.setFullScreenMode(true);
		// store the real Graphics object reference
		// and use the backbuffer gfx for all rendering
		Graphics g2=g1;
		// g2 keeps the real screen Graphics. Everything below draws into the back buffer, which is
		// copied to the screen once at the end.
		g1=backGraphics;
		// reset the clip regions
		g1.setClip(0,0,Bananas.screenWidth,Bananas.screenHeight);
		if (Bananas.gameState==17) {
			this.drawBackground(g1);
			g1.drawImage(Bananas.titleImage,this.offsetX,this.offsetY,Graphics.TOP | Graphics.HCENTER);
			Bananas.font.centered=true;
				Bananas.font.drawText("Use Sound?",
					this.centerX,this.centerY+10,g1);
				Bananas.font.drawText("* - Yes",this.centerX,this.centerY+25,g1);
				Bananas.font.drawText("# - No",this.centerX,this.centerY+35,g1);
			Bananas.font.centered=false;
	
			g1.drawImage(Bananas.yesImage,
				1+Bananas.asterImage.getWidth(),
				Bananas.screenHeight-Bananas.yesImage.getHeight()-1,
				Graphics.TOP | Graphics.LEFT);
			g1.drawImage(Bananas.asterImage,
				0,
				Bananas.screenHeight-Bananas.yesImage.getHeight()-1,
				Graphics.TOP | Graphics.LEFT);
			g1.drawImage(Bananas.noImage,
				Bananas.screenWidth-Bananas.noImage.getWidth()-1
				-Bananas.hashImage.getWidth(),
				Bananas.screenHeight-Bananas.noImage.getHeight()-1,
				Graphics.TOP | Graphics.LEFT);
			g1.drawImage(Bananas.hashImage,
				Bananas.screenWidth-Bananas.hashImage.getWidth(),
				Bananas.screenHeight-Bananas.noImage.getHeight()-1,
				Graphics.TOP | Graphics.LEFT);

		}
		if (Bananas.gameState==3) {
			// draw background and static non-font images
			this.drawBackground(g1);
			// draw the scoreboard on tall screens
			if (Bananas.screenHeight>=160) {
				this.drawScoreboard(g1);
			}

			// draw any current popups
			this.scorePopup.drawLayer(g1);

			// draw the slider
			this.slider.draw(g1);

			// draw banana(s)
			this.drawBananas(g1);
			// draw monkey
			if (!gameOver) {
			  this.drawMonkey(g1); }
			// draw coconut(s)
			this.drawCoconuts(g1);

			// draw coconut smash animations
			if (this.particleCount>0) {
			  this.drawParticles(g1);
			}

				Bananas.font.drawText(String.valueOf(Bananas.pendingScore),
					1,Bananas.screenHeight-9,g1);

		}
		if (Bananas.gameState==1 || Bananas.gameState==2) {
			// draw background and static non-font images
			this.drawBackground(g1);

			// draw the paused game behind the menu
			if (Bananas.gameState==1 && this.hasContinue) {
			  this.slider.draw(g1);
	
				// draw banana(s)
				this.drawBananas(g1);
				// draw monkey
				this.drawMonkey(g1);
				// draw coconut(s)
			  this.drawCoconuts(g1);
	
				// draw coconut smash animations
				if (this.particleCount>0) {
				  this.drawParticles(g1);
				}
			}

			g1.drawImage(Bananas.titleImage,this.offsetX,this.offsetY,Graphics.TOP | Graphics.HCENTER);

			if (Bananas.gameState==1) {
				Bananas.font.centered=true;
				String[] items=this.menuItems;
				int[] yOffsets=this.menuYOffsets;
				int baseY=this.menuBaseY;
				if (Bananas.gameState==1) {
					items=this.menuItems;
					yOffsets=this.menuYOffsets;
					// The menu starts at centerY or menuBaseY, whichever is lower on the screen.
					if (this.centerY>this.menuBaseY) { baseY=this.centerY; }
						else {
							baseY=this.menuBaseY;
						}
				}
				// draw currently-selected menu item as a panned panel
				if (this.selectedItem!=-1) {
					this.drawPanel(baseY+yOffsets[this.selectedItem]-1,g1);
				} else {
					// The Continue row sits 10 pixels above item 0, the same place the Continue
					// label is drawn.
					this.drawPanel(baseY-1-10,g1);
				}
				for (int i=0; i<items.length; ++i) {
					Bananas.font.drawText(items[i],this.centerX,
						baseY+yOffsets[i],g1);
				}
				if (this.hasContinue && Bananas.gameState==1) {
						Bananas.font.drawText(this.continueLabel,this.centerX,
							baseY-10,g1);
				}
				Bananas.font.centered=false;
			}
			if (Bananas.gameState==2) {
				Bananas.font.centered=true;
				Bananas.font.drawText("Number of Players:",this.centerX,
					this.centerY+10,g1);
				Bananas.font.drawText("Press 1, 2, 3 or 4",this.centerX,
					this.centerY+20,g1);
				Bananas.font.centered=false;
			}
			if (Bananas.gameState==1) {
				if (Bananas.screenHeight>=128) {
					g1.drawImage(Bananas.buttonImage,(Bananas.screenWidth>>1),
						Bananas.screenHeight-12,
						Graphics.TOP | Graphics.HCENTER);
				}
			}

		}
		if (Bananas.gameState==12) {
			this.drawBackground(g1);
			Bananas.font.centered=true;
				Bananas.font.drawText("Design, Code, GFX:",this.centerX,
					this.centerY-10,g1);
				Bananas.font.drawText("Sam Porter",this.centerX,
					this.centerY-1,g1);
				Bananas.font.drawText("Sound: NightShift",this.centerX,
					this.centerY+20,g1);
				Bananas.font.drawText("Copyright 2007",this.centerX,
					this.centerY+45,g1);
				Bananas.font.drawText("www.pockettreats.example",
					this.centerX,this.centerY+55,g1);
			Bananas.font.centered=false;
		}
		if (Bananas.gameState==11) {
			this.drawBackground(g1);
			Bananas.font.centered=true;
			// centerY is a shared field. It is shifted here for the help text and must be restored
			// by the matching += below, or every later screen moves.
			this.centerY-=10;
			switch (this.helpPage) {
				case 0:
					Bananas.font.drawText("Bananas!",this.centerX,
						this.centerY,g1);
					Bananas.font.drawText("Bounce the monkey",
						this.centerX,this.centerY+20,g1);
					Bananas.font.drawText("to knock the bananas",
						this.centerX,this.centerY+30,g1);
					Bananas.font.drawText("from the trees, then",
						this.centerX,this.centerY+40,g1);
					Bananas.font.drawText("catch 'em!",
						this.centerX,this.centerY+50,g1);
					break;
				case 1:
					Bananas.font.drawText("Don't miss a catch",
						this.centerX,this.centerY,g1);
					Bananas.font.drawText("to score big!",
						this.centerX,this.centerY+10,g1);
					Bananas.font.drawText("Try not to drop the",
						this.centerX,this.centerY+30,g1);
					Bananas.font.drawText("monkey and avoid",
						this.centerX,this.centerY+40,g1);
					Bananas.font.drawText("the coconuts!",
						this.centerX,this.centerY+50,g1);
					break;
				case 2:
					Bananas.font.drawText("Use 4 and 6 to move",
						this.centerX,this.centerY,g1);
					Bananas.font.drawText("5 to switch bounce",
						this.centerX,this.centerY+20,g1);
					Bananas.font.drawText("direction.",
						this.centerX,this.centerY+30,g1);
					Bananas.font.drawText("Nice n' Easy!",
						this.centerX,this.centerY+50,g1);
					break;
				case 3:
					Bananas.font.drawText("Take it in turns",
						this.centerX,this.centerY,g1);
					Bananas.font.drawText("with up to 4 friends",
						this.centerX,this.centerY+10,g1);
					Bananas.font.drawText("in a mini-competition!",
						this.centerX,this.centerY+20,g1);
					Bananas.font.drawText("Winner can upload",
						this.centerX,this.centerY+40,g1);
					Bananas.font.drawText("score to hiscores.example",
						this.centerX,this.centerY+50,g1);
					break;
				case 4:
					Bananas.font.drawText("Look out for more",
						this.centerX,this.centerY+20,g1);
					Bananas.font.drawText("Pocket Treats!",
						this.centerX,this.centerY+30,g1);
					break;
				case 5:
					Bananas.font.drawText("Version 1.0",
						this.centerX,this.centerY,g1);
						Bananas.font.drawText("MIDP2 Generic build",
							this.centerX,this.centerY+10,g1);
					Bananas.font.drawText("For help, see",
						this.centerX,this.centerY+35,g1);
					Bananas.font.drawText("www.pockettreats.example",
						this.centerX,this.centerY+45,g1);
					Bananas.font.drawText("Copyright 2007",
						this.centerX,this.centerY+55,g1);
					break;
				default: break;
			}
			this.centerY+=10;
			Bananas.font.drawText("Press Fire",this.centerX,
				this.centerY+69,g1);
			Bananas.font.centered=false;
		}
		if (Bananas.gameState==10) {
			this.drawBackground(g1);
			Bananas.font.centered=true;
			// Same temporary shift as on the help screen, undone after the list.
			this.centerY-=5;
			Bananas.font.drawText("Top Scores",this.centerX,
				this.centerY-5,g1);
			for (int i=0; i<5; ++i) {
					Bananas.font.drawText(Bananas.topNames[i]+"   "
						+String.valueOf(Bananas.topScores[i]),this.centerX,
						this.centerY+10+(i*10),g1);
			}
			this.centerY+=5;
			Bananas.font.drawText("Press Fire",
				this.centerX,this.centerY+69,g1);
		}
		// The full result layout needs a height over 160. Shorter screens place compact text under
		// the game over image.
		if (Bananas.gameState==4) {
			// draw background and static non-font images
			this.drawBackground(g1);
			// draw the scoreboard on tall screens
			if (Bananas.screenHeight>=160) {
				this.drawScoreboard(g1);
			}
			// draw coconut smash animations
			if (this.particleCount>0) {
			  this.drawParticles(g1);
			}

			// draw "game over" title image
			g1.drawImage(Bananas.gameOverImage,this.offsetX,this.treeLine,Graphics.TOP | Graphics.HCENTER);
			// draw final score
			if (Bananas.screenHeight>160) {
				int y=this.treeLine+26;
				Bananas.font.centered=true;
				// draw current score
				Bananas.font.drawText("Final Score",this.centerX,
					y,g1);
				Bananas.font.drawText(String.valueOf(Bananas.pendingScore),
					this.centerX,y+10,g1);
				// currentPlayer has already been advanced when state 4 is reached, so <=
				// playerCount means another player is still to play.
				if (this.currentPlayer<=this.playerCount && this.playerCount>1) {
					Bananas.font.drawText("Player "+String.valueOf(this.currentPlayer)+" Next",
						this.centerX,y+25,g1);
				}
				if (this.currentPlayer>this.playerCount && this.playerCount>1) {
					Bananas.font.drawText("Player "+String.valueOf(this.winnerIndex)+" Wins!",
						this.centerX,y+25,g1);
					for (int i=0; i<this.playerCount; ++i) {
						Bananas.font.drawText("P"+String.valueOf(i+1)+" : "
							+String.valueOf(playerScores[i]),this.centerX,
							y+40+i*10,g1);
					}
				}
				if (this.currentPlayer>this.playerCount || this.playerCount==1) {
					Bananas.font.drawText("0: Quick Restart",this.centerX,
						y+85,g1);
					Bananas.font.drawText("5: Enter Hi-Score",this.centerX,
						y+94,g1);
				}
				Bananas.font.centered=false;
			} else {
				// screen is short, so place text below the title image
				int y=this.treeLine+Bananas.gameOverImage.getHeight();
				Bananas.font.centered=true;
				// draw current score
				Bananas.font.drawText("Score "+String.valueOf(Bananas.pendingScore),
					this.centerX,y,g1);
				// game over stuff
				if (this.currentPlayer<=this.playerCount && this.playerCount>1) {
					Bananas.font.drawText("Player "+String.valueOf(this.currentPlayer)+" Next",
						this.centerX,this.centerY+35,g1);
				}
				if (this.currentPlayer>this.playerCount && this.playerCount>1) {
					Bananas.font.drawText("Player "+String.valueOf(this.winnerIndex)+" Wins!",
						this.centerX,y+7,g1);
					for (int i=0; i<this.playerCount; ++i) {
						Bananas.font.drawText("P"+String.valueOf(i+1)+" : "
							+String.valueOf(playerScores[i]),this.centerX,
							y+16+(i<<3),g1);
					}
				}
				if (this.currentPlayer>this.playerCount || this.playerCount==1) {
					Bananas.font.drawText("0:Replay - 5:Hi Score",this.centerX,
						y+49,g1);
				}
				Bananas.font.centered=false;
			}
		}
		if (Bananas.gameState==14) {
			this.drawBackground(g1);
			Bananas.font.centered=true;
			Bananas.font.drawText("Uploading...",this.centerX,
				this.centerY,g1);
			Bananas.font.centered=false;
		}

		// The splash image itself is drawn into the back buffer by updateFrame. Here the only
		// drawing is a white strip on the real screen, below screenHeight, when the canvas is
		// taller.
		if (Bananas.gameState==9) {
			// clear the screen area below the game area
			if (this.getHeight()>Bananas.screenHeight) {
				g2.setClip(0,Bananas.screenHeight-1,this.getWidth(),this.getHeight()-Bananas.screenHeight+1);
				g2.setColor(0xffffff);
				g2.fillRect(0,Bananas.screenHeight-1,this.getWidth(),this.getHeight()-Bananas.screenHeight+1);
				g2.setClip(0,0,this.getWidth(),this.getHeight());
			}
		}

		// draw the label for the # key
		if (this.overlayMode>0) {
			// overlayMode 1 to 3 picks the soft-key label image, and 0 draws none. It is placed
			// against the full canvas size, not screenHeight.
			g1.drawImage(Bananas.softKeyImages[this.overlayMode-1],
				this.getWidth()
				-(Bananas.softKeyImages[this.overlayMode-1].getWidth()+1)
				-Bananas.hashImage.getWidth(),
				this.getHeight()-(Bananas.softKeyImages[this.overlayMode-1].getHeight()+1),
				Graphics.TOP | Graphics.LEFT);
			g1.drawImage(Bananas.hashImage,
				this.getWidth()-Bananas.hashImage.getWidth(),
				this.getHeight()-(Bananas.hashImage.getHeight()+1),
				Graphics.TOP | Graphics.LEFT);
		}

		// put the backbuffer onscreen
		g2.drawImage(backBuffer,0,0,
			Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Resets the panel width and sets the target size (based on
	 * the text length of the menu item at the currently-selected
	 * index).
	 */
	private void updateMenuWidth() {
		// The panel collapses to 2 pixels and updateFrame grows it towards the target. 68 is the
		// target width for the Continue row.
		this.panelWidth=2;
		if (this.selectedItem>=0) {
			this.panelTargetWidth=this.menuWidths[this.selectedItem]+4;
		}
		if (this.selectedItem==-1) {
			this.panelTargetWidth=68;
		}
	}

	/**
	 * Draws the optionbox image between an end piece on either side
	 * of the current menu item. Only the middle section is tiled.
	 * @param y       the Y level for the panel and end pieces
	 * @param g       the Graphics object on which to draw
	 */
	private void drawPanel(int y,Graphics g) {
		// The middle of the panel is tiled every 3 pixels from the left edge of the centred panel.
		// The end pieces sit outside it, after the clip is reset.
		int x=(Bananas.screenWidth>>1) - (this.panelWidth>>1);
		g.setClip(x,y-1,x+this.panelWidth+1,13);
		while (x<(Bananas.screenWidth>>1)+(this.panelWidth>>1)+1) {
			g.drawImage(Bananas.optionBarImage,x,y-1,
				Graphics.TOP | Graphics.LEFT);
			x+=3;
		}
		g.setClip(0,0,Bananas.screenWidth,Bananas.screenHeight);
		g.drawImage(Bananas.optLeftImage,(Bananas.screenWidth>>1) - (this.panelWidth>>1) - Bananas.optLeftImage.getWidth(),
			y-1,Graphics.TOP | Graphics.LEFT);
		g.drawImage(Bananas.optRightImage,(Bananas.screenWidth>>1) + (this.panelWidth>>1)+1,
			y-1,Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Main logic.
	 */
	public final void updateFrame() {
		int i;

		if (Bananas.gameState==9) {
			// Each splash stays up for 30 frames. After the second splash, the game moves to the
			// sound prompt (state 17).
			if (--Bananas.splashDelay==0) {
				++Bananas.splashIndex;
				if (Bananas.splashIndex==2) {
					Bananas.gameState=17;
				} else {
					Bananas.splashDelay=30;
					try {
						Bananas.splashImage=Image.createImage(
							Bananas.imagePaths[Bananas.splashIndex]);
					} catch (Exception e) { }
					backGraphics.setColor(0xffffff);
					backGraphics.fillRect(0,0,Bananas.screenWidth,Bananas.screenHeight);
					backGraphics.drawImage(Bananas.splashImage,Bananas.screenWidth>>1,Bananas.screenHeight>>1,
						Graphics.HCENTER | Graphics.VCENTER);
					Bananas.splashImage=null;
				}
			}
		} else {
			// update the particle system
			if (this.particleCount>0) {
				// Counts particles still alive. The count drops to 0 only when every particle has
				// expired, so dead particles keep their slots until then.
				int freeCount=0;
				// move the particles and count those still active
				for (i=0; i<this.particleCount; ++i) {
					RandomParams p=this.particles[i];
					boolean keep=false;
					if (p.life>0) {
						// Gravity: dy grows by 1 each frame and y moves by dy/2. Starting at dy 0,
						// y moves 0, 0, 1, 1, 2, 2, and so on.
						p.x-=p.dx;
						p.y+=(p.dy>>1);
						++p.dy;
						--p.life;
						keep=true;
					}
					if (keep) { ++freeCount; }
				}
				if (freeCount==0) { this.particleCount=0; }
			}
		}

		if (Bananas.gameState==1) {
			// update menu
			if (this.selectedItem>=0) {
				this.panelTargetWidth=this.menuWidths[this.selectedItem]+4; }
			if (this.selectedItem==-1) {
				this.panelTargetWidth=68; }
			// The panel moves 8 pixels a frame and is clamped to the target. From 2 to a target of
			// 36 it goes 10, 18, 26, 34, 36.
			if (this.panelWidth<this.panelTargetWidth) {
				this.panelWidth+=8;
				if (this.panelWidth>this.panelTargetWidth) {
					this.panelWidth=this.panelTargetWidth; }
			}
			if (this.panelWidth>this.panelTargetWidth) {
				this.panelWidth-=8;
				if (this.panelWidth<this.panelTargetWidth) {
					this.panelWidth=this.panelTargetWidth; }
			}

			// begin a new game, in the background
			if (!this.started && !this.hasContinue) {
				this.slider.start(Bananas.bounceImages);
				this.slider.show();
				this.slider.margin=
					(Bananas.random.nextInt() & 65535)
					% (Bananas.screenWidth - this.slider.frames[1].getWidth());
				this.swingOffset=0;
				this.scorePopup.visible=false;
				this.started=true;
			}
	
		}

		if (Bananas.gameState==3) {
			// advance any current score popup
			if (this.scorePopup.visible) {
				++this.scorePopup.frameIndex;
				if (this.scorePopup.frameIndex>=this.scorePopup.life) {
					// it expired
					this.scorePopup.visible=false;
				} else {
					// otherwise keep it moving
					this.scorePopup.posX+=this.scorePopup.dx;
					this.scorePopup.posY+=this.scorePopup.dy;
					// if it's a flasher, adjust offset too
					if (this.scorePopup.points==0) {
						++this.scorePopup.spriteIndex;
						if (this.scorePopup.spriteIndex==this.scorePopup.sprites.length) { this.scorePopup.spriteIndex=0; }
					}
				}
			}

			if (!gameOver) {

				// advance monkey's location
				// basic physics model
				monkeyX+=(this.monkeySpeed * this.monkeyDirection);
				monkeyY+=this.monkeyVelY;
				++this.monkeyVelY;
				// cap monkey's falling speed
				if (this.monkeyVelY>this.maxFallSpeed) {
					this.monkeyVelY=this.maxFallSpeed; }
				// rise a little faster below the tree line
				// while no miss has happened during this fall
				if (this.monkeyVelY==-4 && this.monkeyY>(this.treeLine+16) && !this.bouncedThisFall) {
					this.monkeyVelY=-5;
				}
				// bounce off edges of screen
				if (monkeyX<0) {
					monkeyX=0;
					this.monkeyDirection=1;
				}
				if (monkeyX>Bananas.screenWidth-Bananas.monkeyImages[0].getWidth()) {
					monkeyX=Bananas.screenWidth-Bananas.monkeyImages[0].getWidth();
					this.monkeyDirection=-1;
				}
				// check to see if monkey has gone past
				// the floor level
				if (monkeyY>(Bananas.screenHeight - Bananas.monkeyImages[0].getHeight() - 8)) {
					// is he bouncing off the slider?
					if (Collision.intersects(this.monkeyBounds(),this.slider.getBounds())) {
						monkeyY=(Bananas.screenHeight - Bananas.monkeyImages[0].getHeight()
							- 8);
						// A slider bounce launches at -14 and clears bouncedThisFall, which
						// re-enables the faster climb below the tree line.
						monkeyVelY=-this.maxFallSpeed;
						this.bouncedThisFall=false;
						// select a new bounce direction
						if (this.slider.frameIndex==0) {
							this.monkeyDirection=-1;
						} else {
							this.monkeyDirection=1;
						}
					} else {
						// missed the slider, so bounce at half speed
						monkeyY=(Bananas.screenHeight - Bananas.monkeyImages[0].getHeight() - 8);
						// A miss bounces at -7, half of -14. bounceCount rises only on the first
						// miss since the last slider bounce, and the fourth counted miss ends the
						// game.
						this.monkeyVelY=-(this.maxFallSpeed / 2);
						if (!this.bouncedThisFall) {
							// count each miss only once
							this.bouncedThisFall=true;
							++this.bounceCount;
						}
						// if bounce counter has exceeded max bounces,
						// end the game
						if (this.bounceCount>3) {
							this.gameOver=true;
						}
					}
				}
			}

			// check bananas for catches
			// check bananas for ground collision
			for (i=0; i<this.bananaCount; ++i) {
				if (bananaState[i]==1) {
					// move banana
					bananaY[i]+=2;
					// Bananas are tested against the slider only in the bottom 40 pixels. They
					// smash once they pass screenHeight-10, and a smash resets the multiplier.
					if (bananaY[i]>(Bananas.screenHeight - 40)) {
						// falling
						if (Collision.intersects(this.slider.getBounds(),this.bananaBounds(i))) {
							// it's a catch
							Bananas.pendingScore+=10*multiplier;
							this.scorePopup.start(bananaX[i]+5,bananaY[i]+5,
								0,-2,10,10*multiplier,Bananas.font);
							respawnBanana(i);
							++multiplier;
						} else {
							// falling but not caught yet
							if (bananaY[i]>(Bananas.screenHeight - 10)) {
								// smash!
								respawnBanana(i);
								multiplier=1;
							}
						}
					}
				}
			}
			for (i=0; i<bananaCount; ++i) {
				// if banana has not been hit AND
				// if monkey hits a banana
				if (bananaState[i]==0 && Collision.intersects(this.monkeyBounds(),this.bananaBounds(i))) {
					// banana starts falling
					Bananas.pendingScore+=multiplier;
					bananaState[i]=1;
				}
			}
			// check coconuts
			// check for ground strikes
			for (i=0; i<this.coconutTotal; ++i) {
				if (this.coconutState[i]==1) {
					// move coconut
					this.coconutY[i]+=5;
					if (this.coconutY[i]>(Bananas.screenHeight - 40)) {
						// falling
						if (Collision.intersects(this.slider.getBounds(),this.coconutBounds(i))) {
							// it's a bash!
							this.coconutState[i]=3;
							// Freezes slider movement for 30 frames after a coconut hit.
							this.dropDelay=30;
							this.coconutY[i]=Bananas.screenHeight - 25;
							int x=this.coconutX[i]+4;
							int y=this.coconutY[i]+5;
							for (int j=0; j<6; ++j) {
								int color=Bananas.random.nextInt() & 0xffffff;
								if (this.particleCount<this.particles.length) {
									this.particles[this.particleCount].reset(x,y,color);
									++this.particleCount;
								} else {
									// When the pool of 240 is full, a random live slot is
									// overwritten instead of dropping the new particle.
									int dex=(Bananas.random.nextInt() & 255) % this.particles.length;
									this.particles[dex].reset(x,y,color);
								}
							}
							// Blocks until the effect's player is prefetched before starting it.
							if (Bananas.soundOn) {
							  this.stopMusic();
							  this.loadMusic("/res/sounds/lock");
								while (!this.isMusicFinished()) {}
							  this.startMusic(1);
							}
							Bananas.vibrate(50);
						} else {
							// falling but not caught yet
							if (this.coconutY[i]>(Bananas.screenHeight - 10)) {
								// no hit, so respawn
								respawnCoconut(i);
							}
						}
					}
				}
			}
			// check for monkey hits
			for (i=0; i<this.coconutTotal; ++i) {
				if (this.coconutState[i]==0 && Collision.intersects(this.monkeyBounds(),this.coconutBounds(i))) {
					// coconut starts falling
					this.coconutState[i]=1;
				}
			}


			// read user input and control the slider
			// saved from previous frame
			if (dropDelay==0) {
				if (this.leftHeld) {
					// The step is 3 and the clamp comes after it, so from 0 the offset goes -3,
					// -6, -9, -12, then back to -10. Moving right mirrors this.
					if (swingOffset>-10) {
						swingOffset-=3;
					} else {
						swingOffset=-10;
					}
				}
				if (this.rightHeld) {
					if (swingOffset<10) {
						swingOffset+=3;
					} else {
						swingOffset=10;
					}
				}
				if (!this.leftHeld && !this.rightHeld) {
					// decelerate back to 0 offset
					if (swingOffset<0) {
						// Without input, the offset decays by 3 a frame and is clamped at 0, so it
						// never overshoots.
						if ((swingOffset+=3) > 0) {
							swingOffset=0;
						}
					} else {
						if ((swingOffset-=3) < 0) {
							swingOffset=0;
						}
					}
				}
				// The toggle fires once per press. The flag is cleared here and also on key
				// release.
				if (throwPending) {
					// toggle slider frame
					slider.toggleFrame();
					this.throwPending=false;
				}
				if (!slider.move(swingOffset)) {
					// slider couldn't move, so reset offset
					swingOffset=0;
				}
			} else {
				// While the delay runs, input is ignored and the swing is zeroed. When it reaches
				// 0, only coconuts in state 3 are respawned.
				swingOffset=0;
				--dropDelay;
				if (dropDelay==0) {
					// respawn coconuts
					for (i=0; i<this.coconutTotal; ++i) {
						if (this.coconutState[i]==3) { respawnCoconut(i); }
					}
				}
			}
	
			// update scores array for current player
			this.playerScores[this.currentPlayer-1]=Bananas.pendingScore;
	
			// The result screen waits until no banana is still falling, so late catches still
			// count.
			if (gameOver) {
				// check if any banana is still in air
				int airCount=0;
				for (i=0; i<bananaCount; ++i) {
					if (bananaState[i]==1) {
						++airCount;
					}
				}
				if (airCount==0) {
					overlayMode=0;
					Bananas.gameState=4;
					if (Bananas.soundOn) {
						this.stopMusic();
						this.loadMusic("/res/sounds/gameover");
						while (!this.isMusicFinished()) {}
						this.startMusic(1);
					}
					Bananas.vibrate(500);
					// end this player's game
					// store the current score, then advance the player
					if (this.currentPlayer<=this.playerCount) {
						this.playerScores[this.currentPlayer-1]=Bananas.pendingScore;
					}
					// After this increment, currentPlayer > playerCount means every player has had
					// a turn. The state 4 screen and key handling read it that way, so "Player N
					// Next" shows the player who plays next.
					++this.currentPlayer;
					// check if there is a next game,
					if (this.currentPlayer>this.playerCount) {
						// no next game, at the end of playing
						// everyone's game, so find the winner
						if (this.playerCount==1) {
							// With one player, the winning score is just this game's score.
							this.winnerScore=Bananas.pendingScore;
						} else {
							this.winnerScore=this.playerScores[0];
						}
						this.winnerIndex=1;
						if (this.playerCount>1) {
							for (i=1; i<this.playerCount; ++i) {
								// The >= comparison lets a later player win a tie. With scores 50
								// and 50, winnerIndex becomes 2.
								if (this.playerScores[i]>=this.winnerScore) {
									this.winnerScore=this.playerScores[i];
									this.winnerIndex=i+1;
								}
							}
						}
						// nothing left to continue
						this.hasContinue=false;
						this.selectedItem=0;
						this.updateMenuWidth();
					}
					this.endDelay=0;
					}
			}
		}


		// count off ticks to expire delay before allowing
		// the user to press FIRE and continue
		if (Bananas.gameState==4) {
			++this.endDelay;
		}

		this.repaint();

		this.frameStart=System.currentTimeMillis();
		// The sleep ends 10 ms before the time set at the end of the previous frame, with at least
		// 10 ms of sleep. While work per frame stays under about 55 ms, one frame takes roughly 65
		// ms, so 30 frames is about 2 seconds.
		long delay=nextFrameTime - this.frameStart - 10;
		if (delay<10) { delay=10; }
		try { Thread.sleep(delay); } catch (Exception e) {}

		// This is set after the sleep, so it is the deadline the next frame sleeps towards.
		nextFrameTime=System.currentTimeMillis() + 75;

		Thread.yield();
		this.serviceRepaints();

	}

	/**
	 * Handles key presses for the menus and the game.
	 * @param keyCode the key that was pressed
	 */
	public final void keyPressed(int keyCode) {

		// The right soft key or # acts as back on most screens and requests exit from the menu.
		// Overlay 2 returns to the menu from sub-screens; overlay 3 pauses a game and offers
		// Continue. State 17 is excluded because # answers No there.
		if ((keyCode==rightSoftKey || keyCode==Canvas.KEY_POUND) && this.overlayMode!=0 && Bananas.gameState!=17) {
			if (Bananas.gameState==1) { Bananas.exitRequested=true; }
			else {
				if (this.overlayMode==2) {
					Bananas.gameState=1;
					this.overlayMode=1;
				}
				if (this.overlayMode==3) {
					Bananas.gameState=1;
						this.hasContinue=true;
						this.selectedItem=-1;
						this.updateMenuWidth();
					this.overlayMode=1;
				}
			}
		}

		// On the sound prompt, # means no sound and * means sound on. The vibrate label is synced
		// because the menu labels default to Off.
		if ((keyCode==rightSoftKey || keyCode==Canvas.KEY_POUND) && Bananas.gameState==17) {
			Bananas.soundOn=false;
			if (Bananas.vibrationOn) { this.menuItems[5]="Vibrate: On"; }
			Bananas.gameState=1;
			this.overlayMode=1;
		} else {
			if ((keyCode==leftSoftKey || keyCode==Canvas.KEY_STAR) && Bananas.gameState==17) {
				Bananas.soundOn=true;
				this.playSoundEffects();
				this.menuItems[4]="Sound: On";
				if (Bananas.vibrationOn) { this.menuItems[5]="Vibrate: On"; }
				Bananas.gameState=1;
				this.overlayMode=1;
			}
		}

		// check for all player controls for game

		if (Bananas.gameState==3) {
			if (keyCode==Canvas.KEY_NUM5 || this.getGameAction(keyCode)==Canvas.FIRE) {
				// toggle the slider on the next frame
				this.throwPending=true;
			}
			if (keyCode==Canvas.KEY_NUM6 || this.getGameAction(keyCode)==Canvas.RIGHT) {
				// start moving right
				this.rightHeld=true;
			}
			if (keyCode==Canvas.KEY_NUM4 || this.getGameAction(keyCode)==Canvas.LEFT) {
				// start moving left
				this.leftHeld=true;
			}
		}

		if ((this.getGameAction(keyCode)==Canvas.UP || keyCode==Canvas.KEY_NUM2) && Bananas.gameState==1) {
			// Moving up wraps to the last item. With a Continue row, -1 is the top, so the wrap
			// happens only below -1.
			--this.selectedItem;
			if (!this.hasContinue) {
				if (this.selectedItem<0) {
					this.selectedItem=this.menuItems.length-1;
				}
			} else {
				// option to continue is above index 0
				if (this.selectedItem<-1) {
					this.selectedItem=this.menuItems.length-1;
				}
			}
		}
		if ((this.getGameAction(keyCode)==Canvas.DOWN || keyCode==Canvas.KEY_NUM8) && Bananas.gameState==1) {
			++this.selectedItem;
			// Moving down past the last item wraps to Continue (-1) when it exists, otherwise to
			// item 0.
			if (this.selectedItem==this.menuItems.length) {
				if (!this.hasContinue) {
					this.selectedItem=0;
				} else {
					this.selectedItem=-1;
				}
			}
		}

		// State 2 is excluded because key 5 there chooses one player.
		if (Bananas.gameState!=2 && (keyCode==Canvas.KEY_NUM5 || this.getGameAction(keyCode)==Canvas.FIRE)) {
			if (Bananas.gameState==12) {
				Bananas.gameState=1;
				this.overlayMode=1;
				return;
			}
			if (Bananas.gameState==1) {
				// user has selected menu item at <selectedItem>
				if (this.selectedItem==1) {
					// help
					Bananas.gameState=11;
					this.helpPage=0;
					this.overlayMode=2;
				}
				if (this.selectedItem==0) {
					// begin game
					Bananas.gameState=2;
					this.overlayMode=2;
					this.throwPending=false;
					return;
				}
				if (this.selectedItem==6) {
					// exit through the Tell a Friend form
					Bananas.gameState=19;
					return;
				}
				if (this.selectedItem==4) {
					// sound on/off
					if (Bananas.soundOn) {
						Bananas.soundOn=false;
						this.menuItems[4]="Sound: Off";
						return;
					}
					Bananas.soundOn=true;
					this.menuItems[4]="Sound: On";
					this.playSoundEffects();
					return;
				}
				if (this.selectedItem==5) {
					// vibrate on/off
					if (Bananas.vibrationOn) {
						Bananas.vibrationOn=false;
						this.menuItems[5]="Vibrate: Off";
					} else {
						Bananas.vibrationOn=true;
						this.menuItems[5]="Vibrate: On";
					}
					return;
				}
				if (this.selectedItem==3) {
					// credits
					Bananas.gameState=12;
					this.overlayMode=2;
					return;
				}
				if (this.selectedItem==-1) {
					// continue
					// un-pause
					Bananas.gameState=3;
					this.overlayMode=3;
					return;
				}
				if (this.selectedItem==2) {
					//Hi-Scores
					this.helpPage=0;
					Bananas.gameState=10;
					this.overlayMode=2;
					return;
				}
			} else {
				if (Bananas.gameState==4) {
					// start the next player's game, or go on
					// with the winning score
					if (this.endDelay>=30) {
						if (this.currentPlayer<=this.playerCount) {
							startGame();
							return;
						} else {
							// The winner's score, not the last player's, goes on to the hi-score
							// entry state.
							Bananas.pendingScore=winnerScore;
							Bananas.gameState=13; // hi-score entry screen
							return;
						}
					}
				} else {
					if (Bananas.gameState==3) { return; } else {
						if (Bananas.gameState==10) {
							Bananas.gameState=1;
							this.helpPage=0;
							this.overlayMode=1;
							return;
						} else {
							if (Bananas.gameState==11) {
								// Help pages run 0 to 5, matching the cases drawn in paint. Fire
								// on page 5 returns to the menu.
								if (this.helpPage<5) {
									++this.helpPage;
								} else {
									Bananas.gameState=1;
									this.helpPage=0;
									this.overlayMode=1;
								}
								return;
							}
						}
					}
				}
			}
		} else {
			if (Bananas.gameState==2) {
				// number of players
				switch (keyCode) {
					case Canvas.KEY_NUM1:
						this.playerCount=1;
						this.currentPlayer=1;
						this.clearScores();
						startGame();
						break;
					case Canvas.KEY_NUM2:
						this.playerCount=2;
						this.currentPlayer=1;
						this.clearScores();
						startGame();
						break;
					case Canvas.KEY_NUM3:
						this.playerCount=3;
						this.currentPlayer=1;
						this.clearScores();
						startGame();
						break;
					case Canvas.KEY_NUM4:
						this.playerCount=4;
						this.currentPlayer=1;
						this.clearScores();
						startGame();
						break;
					case Canvas.KEY_NUM5:
						this.playerCount=1;
						this.currentPlayer=1;
						this.clearScores();
						startGame();
						break;
					default:
						break;
				}
				if (this.getGameAction(keyCode)==Canvas.FIRE) {
					this.playerCount=1;
					this.currentPlayer=1;
					this.clearScores();
					startGame();
					return;
				}
			} else {

				// check for game over keys
				// to start a new game
				if (Bananas.gameState==4 && this.endDelay>=30) {
					// Key 0 restarts with the same player count, but only after every player has
					// played.
					if (keyCode==Canvas.KEY_NUM0 && this.currentPlayer>this.playerCount) {
						this.currentPlayer=1;
						this.clearScores();
						startGame();
					}
				}

			}
		}

	}

	/**
	 * Not used.
	 * @param keyCode the key that was in a repeat state
	 */
	public final void keyRepeated(int keyCode) {
	}

	/**
	 * Handles release from keys that were previously pressed.
	 * @param keyCode the key that was released
	 */
	public final void keyReleased(int keyCode) {
		if (this.getGameAction(keyCode)==Canvas.LEFT || keyCode==Canvas.KEY_NUM4) {
			// stop moving left
			this.leftHeld=false;
		}
		if (this.getGameAction(keyCode)==Canvas.RIGHT || keyCode==Canvas.KEY_NUM6) {
			// stop moving right
			this.rightHeld=false;
		}
		if (keyCode==Canvas.KEY_NUM5 || this.getGameAction(keyCode)==Canvas.FIRE) {
			// no toggle pending anymore
			this.throwPending=false;
		}
	}

	/**
	 * Not used.
	 * @param x the x coordinate of the screen press
	 * @param y the y coordinate of the screen press
	 */
	public final void pointerPressed(int x,int y) {}
	/**
	 * Not used.
	 * @param x the x coordinate of the screen press
	 * @param y the y coordinate of the screen press
	 */
	public final void pointerReleased(int x,int y) {}
	/**
	 * Not used.
	 * @param x the x coordinate of the screen drag
	 * @param y the y coordinate of the screen drag
	 */
	public final void pointerDragged(int x,int y) {}

	/**
	 * Sets up the particle system.
	 */
	private void initParticles() {
		for (int i=0; i<this.particles.length; ++i) {
			this.particles[i]=new RandomParams();
		}
		this.particleCount=0;
	}

	/**
	 * Draws the particles that are still active.
	 * @param g   the Graphics object to draw on
	 */
	private void drawParticles(Graphics g) {
		for (int i=0; i<this.particleCount; ++i) {
			RandomParams p=this.particles[i];
			if (p.life>0) {
				// Particles shrink as they age. At life 9 the dot is 6 pixels across; at life 1 it
				// is 2 pixels.
				int d=p.life+3;
				g.setColor(p.color);
				g.fillRoundRect(p.x,p.y,d>>1,d>>1,d>> 1,d>>1);
			}
		}
	}

	/**
	 * Attempts to detect the phone-specific key codes of the left
	 * and right soft keys.
	 */
	public final void detectSoftKeys() {
		// default
		this.leftSoftKey=-6;
		this.rightSoftKey=-7;
		// Siemens
		try {
			// Probes for a vendor-only class to pick its soft key codes. Each probe falls through
			// to the next when the class is missing.
			Class.forName("com.siemens.mp.game.Light");
			this.leftSoftKey=-1;
			this.rightSoftKey=-4;
		} catch (ClassNotFoundException e) {
			// Motorola
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				if (this.getKeyName(-21).toUpperCase().indexOf("SOFT")>=0) {
					this.leftSoftKey=-21;
					this.rightSoftKey=-22;
				} else {
					this.leftSoftKey=21;
					this.rightSoftKey=22;
				}
			} catch (ClassNotFoundException m) {
				try {
					if (this.getKeyName(21).toUpperCase().indexOf("SOFT")>=0) {
						this.leftSoftKey=21;
						this.rightSoftKey=22;
					}
					if (this.getKeyName(-6).toUpperCase().indexOf("SOFT")>=0) {
						this.leftSoftKey=-6;
						this.rightSoftKey=-7;
					}
				} catch (Exception z) {}
				// getKeyName may throw for codes the device does not know, so each code is tried
				// on its own. A name containing "SOFT" and "1" or "2" sets the left or right key.
				for (int i=-127; i<127; ++i) {
				try {
					if (this.getKeyName(i).toUpperCase().indexOf("SOFT")>=0) {
						if (this.getKeyName(i).indexOf("1")>=0) {
							this.leftSoftKey=i;
						}
						if (this.getKeyName(i).indexOf("2")>=0) {
							this.rightSoftKey=i;
						}
					}
				} catch (Exception n) { }
				}
			}
		} 
	}

	/**
	 * Loads both sound effects in turn when sound is on.
	 */
	private void playSoundEffects() {

		// Loads each effect in turn and waits until that player reports PREFETCHED.
		if (Bananas.soundOn) {
			this.loadMusic("/res/sounds/gameover");
			while (!this.isMusicFinished()) {}
				this.loadMusic("/res/sounds/lock");
			while (!this.isMusicFinished()) {}

		}

	}

	private Player musicPlayer;
	private boolean musicLoaded;

	/**
	 * Releases any previous player and prepares a new one
	 * for the given MIDI resource.
	 * @param resource the path to the resource, without the .mid extension
	 */
	private void loadMusic(String resource) {
		if (this.musicPlayer!=null) {
		  if (this.musicPlayer!=null) {
				this.stopMusic();
				// Waits until stop() has taken effect before closing the player.
				while(this.musicPlayer.getState()==Player.STARTED) {
					// keep checking for state
				}
				this.musicPlayer.close();
				this.musicPlayer=null;
			}
		}
		// Set before creating the player and cleared on any failure, so the other music calls do
		// nothing when loading failed.
		musicLoaded=true;
	  try {
			musicPlayer=Manager.createPlayer(
				this.getClass().getResourceAsStream(resource+".mid"),
				"Audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
		} catch (Exception e) {
			musicLoaded=false;
		}
	}


	private boolean isMusicFinished() {
		if (this.musicLoaded && this.musicPlayer!=null) {
			// PREFETCHED counts as finished. With nothing loaded this also returns true, so the
			// wait loops end at once.
			if (this.musicPlayer.getState()==Player.PREFETCHED) { return true; }
			return false;
		} else { return true; }
	}

	private void startMusic(int loopMode) {
		if (this.musicLoaded && this.musicPlayer!=null) {
				try {
					this.musicPlayer.setLoopCount(1);
					this.musicPlayer.start();
				} catch (Exception e) {
					System.out.println(e);
				}
		}
	}

	/**
	 * Stops the music if it is playing
	 */
	public final void stopMusic() {
		if (this.musicLoaded && this.musicPlayer!=null) {
			// Only a started player is stopped; other states are left alone.
			if (this.musicPlayer.getState()==Player.STARTED) {
				try {
					this.musicPlayer.stop();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	public Graphics backGraphics;
	public Image backBuffer;

	private long nextFrameTime=0L;
	private long frameStart=0L;

	public int offsetX=0;
	public int offsetY=0;
	private int centerX=0;
	public int centerY=0;

	private String[] menuItems={"Start Game","Help","Top Scores","Credits",
			"Sound: Off","Vibrate: Off",
		"Exit"};
	/**
	 * These defaults are replaced by layoutMenu. menuWidths and menuYOffsets are indexed in step
	 * with menuItems, and all three have 7 entries.
	 */
	public int[] menuWidths={80,32,80,56,32,32,32};
	public int[] menuSizes=new int[menuWidths.length];
	/**
	 * Menu rows are 10 pixels apart.
	 */
	private int[] menuYOffsets={0,10,20,30,40,50,60};
	private int menuBaseY=42;
	private String continueLabel="Continue";
	public int selectedItem=0;
	public boolean hasContinue=false;
	private boolean started=false;

	private GameState scorePopup;

	private int treeLine=0;
	private int bonusCounter=0;
	private int swingOffset=0;
	public Slider slider;

	private int currentPlayer=0;
	private int playerCount=0;
	private int[] playerScores=new int[4];
	private int winnerIndex=0;
	private int winnerScore=0;

	private int endDelay=0;
	private int dropDelay=0;
	private boolean gameOver=false;

	private Collision collisions;

	private int monkeyX=0;
	private int monkeyY=0;
	private int monkeyVelY=0;
	private int monkeyDirection=1;
	private int monkeySpeed=3;
	private int maxFallSpeed=14;
	private boolean bouncedThisFall=false;
	private int bounceCount=0;


	private int bananaCount=15;
	/**
	 * bananaCount must be declared before these arrays, because field initialisers run in order.
	 */
	private int[] bananaX=new int[bananaCount];
	private int[] bananaY=new int[bananaCount];
	private int[] bananaState=new int[bananaCount];

	private int multiplier=1;

	private int coconutTotal=3;
	/**
	 * The same ordering rule applies to coconutTotal.
	 */
	private int[] coconutX=new int[coconutTotal];
	private int[] coconutY=new int[coconutTotal];
	private int[] coconutState=new int[coconutTotal];


	public Image background;
	private Graphics backgroundGraphics;
	private int panelWidth=2;
	private int panelTargetWidth=2;
	private int helpPage=0;
	public int overlayMode=0;

	private boolean throwPending=false;
	private boolean leftHeld=false;
	private boolean rightHeld=false;

	/**
	 * A fixed pool of 240 particles, created once by initParticles before any reset() call.
	 */
	private RandomParams[] particles=new RandomParams[240];
	private int particleCount=0;

	/**
	 * Device-specific value for left softkey label
	 */
	private static int leftSoftKey;
	/**
	 * Device-specific value for right softkey label
	 */
	private static int rightSoftKey;

}
