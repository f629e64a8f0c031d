/*
 * Turns key codes into direction (state[9]) and action (state[10]) changes for the player's unit,
 * and draws the gauge, the health bar and a unit-selection overlay. It reads and writes engine
 * state shared through game, such as radarView, dirtyFlags, selectedUnit and savedUnitStats.
 * runSelectMenu runs its own key-polling and repaint loop, so handleInput does not return until
 * the menu closes. Unit switches keep each unit's health and ammo in savedUnitStats.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * A Unit placed at 0,0 that turns key presses into state changes and draws the HUD and the unit
 * selection menu.
 */
public class CatScreen extends Widget {
	/**
	 * True only while runSelectMenu's loop runs; drawHud draws the selection overlay only then.
	 */
	boolean inMenu = false;
    private GameCanvas canvas;
	final static byte hudLeft = 6;
	/**
	 * Bar width in pixels; with barOffset the bar spans from screenWidth/2-47 to screenWidth/2+48.
	 */
	final static byte barScale = 95;
	final static byte barOffset = -47;
	final static byte hudTop = 6;
	final static byte barHeight = 5;

    public CatScreen(MapEngine game) {
        super(game, 0, 0);
        this.canvas = game.canvas;
    }

	void onPress(int softNo, int clickTwice) {}
	void onRelease(int keyNo) {}
	boolean canAct(int keyNo, int stateNo, boolean ignoreAct) {return true;}
	/**
	 * currentState is saved and restored around scrollText, so the text scroll does not leave its
	 * own state behind.
	 */
	void finish() {
		game.playSound(-2, -1, false);
		game.canvas.showUiFrame(0);
		game.gameEnded = true;
		byte previousState = game.canvas.currentState;
		game.canvas.scrollText(canvas.labels[13], 7);
		game.canvas.currentState = previousState;
	}

	void onTick(int ownX, int ownY) {}

	void handleInput(int key, boolean advanced) {
		if(game.radarView && key!='#') { return; } // Only the toggle key works in the radar view
		if(key==0) {
			if(advanced) {
				// A frame that advances with no key keeps the direction in state[9]. States 5, 6
				// and 7 fall back to 2, 3 and 4, states 0 and 2 to 4 are kept, and any other state
				// becomes 0.
				switch(state[10]) {
					case 0:
					case 2:
					case 3:
					case 4:
						break;

					case 5:
						setState(state[9], 2);
					break;

					case 6:
						setState(state[9], 3);
						break;

					case 7:
						setState(state[9], 4);
						break;

					default:
						setState(state[9], 0);
						break;
				}
			}
		} else if(key=='#') {
			// Toggling the radar view resets rotation, drops the back buffer and recentres the
			// camera on this unit; dirtyFlags=127 sets all seven low bits to force a full redraw.
			game.radarView=!game.radarView;
			game.rotationAngle=0;
			game.backBuffer=null;
			game.moveCamera(position[0], position[1], false, true, true);
			game.gameStats[0]=0;
			canvas.resetKeyState();
			game.dirtyFlags=127;
		} else {
			if(game.radarView) { return; }
			// In state 25 every movement and action key is ignored.
			if(state[10]!=25) {
				int movingTo = -1;
				switch(key) {
					// The menu opens only when stat 2 is at least 6 and state[5] is below 18.
					case GameCanvas.KEY_SOFTKEY2:
						// Below 6 the menu stays shut and label 11 is shown instead.
						if(game.getOrSetStat(2, 0, false) < 6) {
							game.canvas.showMessageBox(game.canvas.labels[11]);
							break;
						}
						if(state[5]<18) {
							runSelectMenu();
						}
						break;
					case GameCanvas.KEY_DOWN_ARROW:
					case '8':
					case '9':
						movingTo = 0;
						break;
					case GameCanvas.KEY_UP_ARROW:
					case '1':
					case '2':
						movingTo = 2;
						break;
					case GameCanvas.KEY_RIGHT_ARROW:
					case '3':
					case '6':
						movingTo = 1;
						break;
					case GameCanvas.KEY_LEFT_ARROW:
					case '4':
					case '7':
						movingTo = 3;
						break;
					case GameCanvas.KEY_SOFTKEY3:
					case '5':
						if(state[5]<18) {
							// The action state 9 starts only with position[3] at or below 0,
							// nonzero state[13], and no state from 2 to 7; the key is cleared even
							// when no action starts.
							if(position[3]<=0 && state[13]!=0 && state[10]!=5 && state[10]!=2 && state[10]!=6 && state[10]!=7 && state[10] != 3 && state[10]!=4) {
								setState(state[9], 9);
							}
							canvas.resetKeyState();
						}
						break;
				}

				// A new direction only turns the unit and keeps the action, snapping the camera
				// from state 1. The same direction steps: 2, 3 and 4 become 5, 6 and 7, states 1
				// and 5 to 7 stay, and any other becomes 1. For example, facing up (2) in state 0
				// and pressing up gives state 1 with a camera snap.
				if(movingTo>=0) {
					if(state[9]!=movingTo) {
						if(state[10]==1) {
							game.cameraSnapping=true;
						}
						setState(movingTo, state[10]);
					} else {
						switch(state[10]) {
							case 1:
							case 5:
							case 6:
							case 7:
								break;
							case 2:
								setState(movingTo, 5);
								state[6] = 1;
								game.dirtyFlags|=1;
								break;
							case 3:
								setState(movingTo, 6);
								state[6] = 1;
								game.dirtyFlags|=1;
								break;
							case 4:
								setState(movingTo, 7);
								state[6] = 1;
								game.dirtyFlags|=1;
								break;
							default:
								game.cameraSnapping=true;
								setState(movingTo, 1);
								state[6] = 1;
								game.dirtyFlags|=1;
								break;
						}
					}
				}
			}
		}
	}

	void drawHud(Graphics g) {
		// With no frames nothing is drawn.
		if(frames==null) { return; }
        game.canvas.drawVectorSprite(g, game.canvas.uiSprites, GameCanvas.screenWidth/2, GameCanvas.screenHeight, 6, -1);

        // Draw the gauge, filled according to state[13]
		byte maxAmmo=1;
		// For state[5] of 18 or more, maxAmmo stays 1.
		if(state[5]<18) { maxAmmo = game.unitStats[state[5]][5]; }
		// Four coordinates passed as clip to drawSprites; a fuller gauge keeps a smaller second
		// value.
		short[] gaugeClip = new short[] {
		(short)(GameCanvas.screenWidth/2 - 79),
		(short)(GameCanvas.screenHeight - 25),
		(short)(GameCanvas.screenWidth/2 - 73),
		(short)(GameCanvas.screenHeight - 2)
		};
		int gaugeOffset = 23;
		// With maxAmmo=10 and state[13]=5, gaugeOffset = 23-115/10 = 12. A full gauge gives 0.
		if(maxAmmo<0) { gaugeOffset = 0; } else { gaugeOffset -= (state[13] * 23) / maxAmmo; }
		gaugeClip[1]+=gaugeOffset;
		int[] uiSpriteList = (int[])game.canvas.uiSprites.elementAt(1);
        game.canvas.drawSprites(g, uiSpriteList, GameCanvas.screenWidth/2, GameCanvas.screenHeight, 7, -1, gaugeClip);

        // Cover the unfilled part of the bar
        if(state[5]>=0 && state[5]<18) {
			int barY = GameCanvas.screenHeight-7;
			// Health is measured out of maxHealth*3. With state[12] at half that, barFill is 47
			// and the black cover starts at screenWidth/2 with width 48.
			int barFill = state[12]*barScale;
			byte maxHealth = game.unitStats[state[5]][0];
			// Example: state[12]=maxHealth*3 gives 95, a full bar with a cover of width 0.
			barFill/=(maxHealth*3);
			g.setColor(0);
			g.fillRect((short)(GameCanvas.screenWidth/2+barOffset+barFill), (short)barY, (short)(barScale - barFill), (short)6);
        }

        // Draw the unit selection
		if(inMenu) {
        game.canvas.drawVectorSprite(g, game.canvas.uiSprites, GameCanvas.screenWidth/2, 0, 5, -1);
			// Draw the cursor
			int cursorX = GameCanvas.screenWidth/2-34 + (game.selectedUnit*91/17);
            game.canvas.drawVectorSprite(g, game.canvas.uiSprites, cursorX, 0, 2, -1);
			// Draw the selected unit's picture, crossed out if it is not available
			int portraitX = 20;
			int portraitY = 18;
			game.canvas.drawVectorSprite(g, game.portraitSprites, portraitX, portraitY, game.selectedUnit, -1);
			// A unit whose saved health is 0 or less gets a red cross from (0,0) to (40,36).
			if(game.savedUnitStats[game.selectedUnit][0]<=0) {
				g.setColor(0xFF0000);
				g.drawLine(0, 0, portraitX*2, portraitY*2);
				g.drawLine(portraitX*2, 0, 0, portraitY*2);
			}
		}
	}

	void resetSelection() {
		game.selectedUnit=0;
		setMode(0, 0, 0);
	}

    /**
     * Blocks until SOFTKEY2 cancels or SOFTKEY1 confirms an available unit, polling keys and
     * repainting every 50 ms.
     */
    private void runSelectMenu() {
		inMenu=true;
		// Save our position
		byte initialUnit = game.selectedUnit;
		int stage = game.getOrSetStat(2, 0, false);
		// The highest selectable index, which is unitCount(stat 2) minus one.
		int lastUnit = game.unitCount(stage)-1;
		// Enter the menu's loop
		game.canvas.resetKeyState();
		while(inMenu) {
			int key = game.canvas.getPendingKey();

			if(key!=0) {
				switch(key) {
					case GameCanvas.KEY_SOFTKEY2:
						inMenu=false;
						// Cancelling restores the unit selected on entry.
						game.selectedUnit=initialUnit;
						break;
					case GameCanvas.KEY_RIGHT_ARROW:
						game.selectedUnit++;
						if(game.selectedUnit>lastUnit) { game.selectedUnit=(byte)lastUnit; }
						break;
					case GameCanvas.KEY_LEFT_ARROW:
						game.selectedUnit--;
						if(game.selectedUnit<0) { game.selectedUnit=0; }
						break;
					case GameCanvas.KEY_SOFTKEY1:
						if(game.savedUnitStats[game.selectedUnit][0]<=0) { break; }
						inMenu=false;
						if(game.selectedUnit!=state[5]) {
							// The outgoing unit's health and ammo go into its saved slot before
							// the new unit's sprite set, mode and saved stats are loaded.
							game.savedUnitStats[initialUnit][0] = state[12];
							game.savedUnitStats[initialUnit][1] = state[13];
							int spriteSet = game.spriteTables[1][game.selectedUnit];
							frames = canvas.frames[spriteSet];
							flags = canvas.animIds[spriteSet];
							setState(state[9], 0);
							setMode(0, game.selectedUnit, 0);
							state[12] = game.savedUnitStats[game.selectedUnit][0];
							state[13] = game.savedUnitStats[game.selectedUnit][1];
						}
						break;
				}

				// Clearing after each handled key makes one press move the cursor one step.
				game.canvas.resetKeyState();
			}

			if(inMenu) {
				game.dirtyFlags=127;
				game.canvas.repaintNow();
				game.canvas.sleepMs(50);
			}
		}

		// One last full repaint after the loop, with inMenu false, removes the overlay.
		game.dirtyFlags=127;
		game.canvas.repaintNow();
	}
}
