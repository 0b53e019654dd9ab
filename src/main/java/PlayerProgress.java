/*
 * Holds the player's stats, stage upgrade progress, achievement flags and tool unlocks, and drives
 * three display slots each frame: slot 0 is the controlled body, slot 1 an overlay that follows
 * its attack and skill modes, and slot 2 a meter shown while slot 0 is in type 0 or 1. Key presses
 * and releases become signed action ids in performAction, which calls startAction to change slot
 * 0's mode and pay skill costs. recalcStats derives caps from level, then updateStageStats adds
 * the stage bonus. save and load move the same fields through archive record 1 in one fixed order;
 * preferences use record 2.
 */
import javax.microedition.rms.RecordStoreException;

import engine.core.data.SaveStore;
import engine.world.Camera;
import engine.view.PanelView;

public class PlayerProgress extends PanelView {

	private GameCanvas game;
	
	/**
	 * Frame counter for energy regeneration; it only advances while energy is below maxEnergy and
	 * wraps at 8.
	 */
	private int session;
	
	public boolean active;
	
	// Commands
	private byte moveX, moveY;
	/**
	 * Per-frame velocity given to a directional move, negated for up and left.
	 */
	private final byte maxStep = 8;
	
	/**
	 * Positive action id of the press that started slot 0's current mode, or 0 when none is held;
	 * releases compare against it so only the key that started a move can stop it.
	 */
	public byte actionState;
	
	/**
	 * Set by an attack press; update clears it once canCharge passes, and starting a skill clears
	 * it too. While set, handleEvent walks comboIndex through KEYS.
	 */
	public boolean 
		charging;
	
	private final int 
		baseLimit = 100;
		
	// Recent attack time 
	private long 
		lastActionTime;
	
	/**
	 * Position in KEYS, kept in 0..3 by wrapping in handleEvent and reset to 0 by startAction.
	 */
	private byte 
		comboIndex;
	
	/**
	 * Sequence of slot 0 types that advances the combo, one step per matching event.
	 */
	private final byte[] KEYS = {2, 3, 4, 5};
	
	/**
	 * Set to 15 when an event arrives while slot 0 is in type 10 or 13.
	 */
	public byte idleTicks;
	
	/**
	 * Time of the last special tool use, compared against a 10 second cooldown in performAction.
	 */
	public long lastSkillTime;
			
	// Attack
	public int attack = 60;
	/**
	 * Attack from level alone, set by recalcStats; attack adds the stage bonus to it.
	 */
	public int baseAttack;
	
	// Player attributes
	public int health = 500, maxHealth;
	public int energy = 100, maxEnergy;
	
	/**
	 * chargeProgress counts toward one new charge; when it reaches chargeNeeded the excess carries
	 * over, or it is pinned at chargeNeeded if charges is already maxCharges.
	 */
	public int 
		chargeProgress,
		chargeNeeded; 
	
	public byte 
		charges = 3,
		maxCharges; 	

	/**
	 * Index of the current stage, selecting the row of upgradeTable and the entry of stageLevels
	 * and stageProgress used by updateStageStats and checkAchievements.
	 */
	public byte
		stage;
	
	/**
	 * Set to 3 or 4 when the matching achievement is granted, and stored in the save.
	 */
	public byte
		pendingReward;
	
	// Upgrades 
	public byte[] 
		stageLevels = new byte[6];
	
	/**
	 * Progress toward the next level of each stage, reset to 0 on each level gained.
	 */
	public int[] 
		stageProgress = new int[6];
	
	/**
	 * Flags of 0 or 1; entries 3 through 6 form a chain in checkAchievements where each needs the
	 * one before it.
	 */
	public byte[] 
		achievements = new byte[9];
	
	// Per stage and stage level: attack bonus, critical chance (%) and kills needed for the next level
	public final int[][][] upgradeTable = {
		{{50, 5, 30}, {70, 5, 90}, {90, 10, 150}, {120, 10, 200}, {150, 15, 0}},
		{{100, 5, 30}, {140, 5, 90}, {170, 10, 150}, {190, 10, 200}, {230, 15, 0}},
		{{150, 10, 30}, {180, 10, 90}, {230, 15, 150}, {250, 15, 200}, {300, 20, 0}},		
		{{200, 10, 30}, {240, 15, 90}, {280, 20, 150}, {320, 20, 200}, {350, 25, 0}},
		{{250, 15, 30}, {290, 15, 90}, {350, 15, 150}, {390, 20, 200}, {440, 20, 0}},
		{{400, 30, 30}, {450, 30, 90}, {500, 30, 150}, {560, 40, 200}, {700, 50, 0}}
	};
	
	public final byte[][] spawnTable = {
		{25, 120}, {15, 80}, {50, 100}, {100, 50}
	};
		
	/**
	 * Entry i is 1 when the tool behind action 7 + i is unlocked.
	 */
	public byte[] toolUnlocks = new byte[4];
	
	public byte tutorialStep;
	
	public int bonusPoints;
	
	public byte dungeonFlag;
	
	public byte extraUnlocked;
	
	/**
	 * expNeeded is level * 100 after recalcStats, which also keeps exp below it.
	 */
	public int exp;
	public int expNeeded;
	public int critChance;
	public byte level = 1;
		
	// Map position read back from the save
	public int savedColumn;
	public int savedRow;
	
	/**
	 * Preference bytes saved in record 2: expMultiplier scales each addExp gain and growthRate is
	 * added to stage progress per checkAchievements call.
	 */
	public byte expMultiplier = 1;
	public byte growthRate = 1;
	
	public final byte slotLimit = 15;
	
	/**
	 * Keeps the canvas used to reach the scene, controls, HUD, renderer and resource manager.
	 */
	public PlayerProgress(GameCanvas game) {
		super(true);
		this.game = game;
		
		setup(6, (byte) 3);
	}

	public void onStart() {
	}
	
	public void onPause() { 
	}
	
	public void onResume() {
		
	}
		
	/**
	 * Starts the story whose name SaveStore returns for index 0; nothing happens when it returns
	 * null.
	 */
	public void showTip() {
		// Show tip GUI
		String scriptName = SaveStore.getScriptName(0);
		
		if (scriptName != null) {
			game.resourceManager.startStory(scriptName);
		}
	}
	
	/**
	 * Called once per slot; every branch falls through to updateAnimation for that slot, and slots
	 * other than 0, 1 and 2 only get the animation step.
	 */
	public void update(int slot) {
	
		if (slot == 0) {
			// Regenerate energy 
			if (energy < maxEnergy) {
				// With energy 50 of 100, eight calls with slot 0 raise it to 51.
				if (++session >= 8) {
					session = 0;
					energy++;
				}
			}
					
			// Left and top edges of the collision box in world coordinates, taken before this
			// frame's velocity is applied.
			int posX = getX(0) + getBoxX(0);
			int posY = getY(0) + getBoxY(0);
			
			// Charging ends once no press is held and 100 ms have passed since the last attack
			// press.
			if (charging) {
				if (canCharge()) {
					charging = false;
				}
			}
			
			// Per-state effects
			switch (getType(0)) {
				case 6:
					game.startShake(3);
					
					// Spawns only on tick 0 of a frame other than the first, so each new frame
					// gives one effect.
					if (getTick(0) == 0 && getFrame(0) != 0) {
						spawnSkillEffect(6);
					}
					break;
					
				case 7:
					game.startShake(2);
					break;
					
				case 8:
					game.startShake(4);
					
					if (getTick(0) == 0 && getFrame(0) != 0) {
						spawnSkillEffect(8);
					}
					break;
					
				// Copies the velocity slot 0 already has so the setVelocity below keeps it instead
				// of the last input.
				case 10:
					moveX = getVelocityX(0);
					moveY = getVelocityY(0);
					break;
			}
			
			setVelocity(0, moveX, moveY);
			
			// Update position using physics
			GameUtils.applyTileWalkBlock(this, slot, posX, posY,
					posX + getBoxWidth(0),
					posY + getBoxHeight(0),
					moveX, moveY, 1, 3);
				
			// Stop horizontal movement at the area edges
			if (game.scene.enemyCount < 2) {
				// The right limit grows with enemyCount: with a map width of 640 it is 320 at
				// enemyCount 0 and 640 at enemyCount 1; the left limit is the camera x. Only
				// horizontal speed is cleared.
				if (posX + getBoxWidth(0) + getVelocityX(0) >= (game.scene.enemyCount + 1) * Camera.mapWidth() / 2 || posX + getVelocityX(0) <= Camera.getX()) {
					setVelocity(slot, (byte) 0, getVelocityY(0));
				}
			}

			// Tips are looked up at the tile under slot 0's position, not its box, and never while
			// a story runs.
			if (!StoryScene.running) {
				// Detect tile triggers
			
				if (SaveStore.findTipIndex(game.scene.level, 0, Camera.getTileColumn(getX(0)), Camera.getTileRow(getY(0))) != -1) {
					showTip();
				}
			}
			
			// findExit gives a pair; a first entry of -1 means no exit and a second entry of 1 is
			// skipped.
			if (game.scene.enemyCount >= 2 && getType(0) < 2) {
				// Mission gate selection
				short[] item = Camera.findExit(getX(0), getY(0));
				
				if (item[0] != -1 && item[1] != 1) {
					if (!StoryScene.running) {
						// Found new mission
						// Choose mission GUI
						if (game.scene.level == 0) {
							// Level 0 opens the mission selection story instead of starting the
							// level directly.
							game.resourceManager.startStory("SelectMission");
						}
						else {
							game.scene.startLevel(item[0], item[1]);
						}
					}
				}
			}
			
		}
		else if (slot == 1) {
		
			// Overlay handler 
			int meter = getType(0);
			
			// Types 2 to 9 get an overlay one mode lower, so type 6 shows overlay mode 5; facing
			// and position are copied each frame.
			if (meter > 1 && meter < 10) {
				if (getType(1) != meter - 1) {
					setMode(1, meter - 1, 0);
				}
			
				if (isFlipped(1) != isFlipped(0)) {
					setFlipped(1, isFlipped(0));
				}
				
				setPosition(1, getX(0), getY(0));
			}
			// Normal state
			else if (getType(1) != 0) {
				setMode(1, 0, 0);
			}
		}
		else if (slot == 2) {
		
			// For Tools / Skill meter
			
			int meter = getType(0);
			
			if (meter == 0 || meter == 1) { 
				// Type 0 shows mode stage + 1 and type 1 shows stage + 7, so stage 2 in type 1
				// shows mode 9.
				int offset = meter == 0 ? 1 : 7;
			
				if (getType(2) != stage + offset) {
					setMode(2, stage + offset, 0);
				}
			
				if (isFlipped(2) != isFlipped(0)) {
					setFlipped(2, isFlipped(0));
				}
				
				setPosition(2, getX(0), getY(0));
			}
			else if (getType(2) != 0) {
				setMode(2, 0, 0);
			}
		}
		
		updateAnimation(slot);
	}

	/**
	 * Runs when a slot finishes an event; attackID names the effect slot to close.
	 */
	public void handleEvent(int attackID) {
		int prevState = getType(0);
		
		if (prevState == 10 || prevState == 13) {
			idleTicks = 15;
		}
		
		if (charging) {
			// With comboIndex 0 and KEYS[0] of 2, an event in type 2 moves the index to 1 and sets
			// the combo keys to 3 and 2; matching the last entry wraps back to 0.
			if (KEYS[comboIndex] == prevState) {
				if (++comboIndex >= KEYS.length) {
					comboIndex = 0;
				}
				
				setComboKey(0, KEYS[comboIndex]);
				setComboKey(1, KEYS[comboIndex] - 1);
			}
		}
		
		// Slot 3 is marked finished only when occupied, slots 4 and 5 every time.
		if (attackID == 3 && isFree(3) == false) {
			setFinished(3, true);
		}
		
		if (attackID == 4 || attackID == 5) {
			setFinished(attackID, true);
		}
		
		// The panel fields are cleared so no dialogue stays on screen, and gameOver keeps setState
		// from being called again.
		if (prevState == 12 && !StoryScene.running && health <= 0) {
			// Player is dead: close any open panel and change the scene state
			if (game.resourceManager.panelOpen) {
				game.resourceManager.panelOpen = false;
				game.resourceManager.panelText = null;
				game.resourceManager.panelIndex  = 0;
				game.resourceManager.panelLine = 0;
				game.resourceManager.panelScroll = 0;
			}
			
			if (!game.scene.gameOver) {
				game.scene.setState(0, 3);
			}
		}
	}
	
	public void useItem() {
		
		// Skill grid cell 0 picks the item; -1 means no item and no case matches.
		int meter = game.scene.skillGrid.getSkill(0);
		
		switch (meter) {
			// Restore health
			case 0:
			case 1:
				int amount = GameUtils.approachValue(0, 7);
				
				// Percentage heal: amount 5 with maxHealth 600 adds 30, then the result is clamped
				// to maxHealth.
				health += amount * maxHealth / 100;

				if (health > maxHealth) {
					health = maxHealth;
				}
				break;
				
			// Restore charge
			case 2:
			case 3:
				amount = GameUtils.approachValue(0, 7);

				// With chargeNeeded 150 and amount 7 this adds 10; the rollover matches addCharge.
				chargeProgress += amount * chargeNeeded / 100;
				
				if (chargeProgress >= chargeNeeded) {
					chargeProgress = chargeProgress - chargeNeeded;
					
					if (charges < maxCharges) {
						charges++;
					}
					else {
						chargeProgress = chargeNeeded;
					}
				}
				break;
				
			case 4:
			// Refill charges
				charges = maxCharges;
				break;
				
			case 5:
				if (isFree(3)) {
					game.controls.spawnEffect(0, 0, 203, 0, 0, false, "", 0, 0, 0, 0);
					addEffect(3, getX(0), getY(0) - 30, (short) 0, (byte) 0, (byte) 0, !isFlipped(0), "", (byte) 0, (byte) 0, (byte) 16, (short) 0);
				}
				break;	
		
			case 6:
				if (isFree(4)) {
					game.controls.spawnEffect(0, 0, 203, 0, 0, false, "", 0, 0, 0, 0);
					addEffect(4, getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
				}
				break;
				
			case 7:
				if (isFree(5)) {
					game.controls.spawnEffect(0, 0, 203, 0, 0, false, "", 0, 0, 0, 0);
					addEffect(5, Camera.getX() + GameCanvas.EDGE_OFFSET, getY(0), (short) 205, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
				}
				break;
		}
		
		// Consumption runs for any item other than -1, including cases 5 to 7 when their slot was
		// busy.
		if (meter != -1) {
			if (!StoryScene.running) {
				// Consume item
				game.scene.skillGrid.setSkill(meter, 1);
			}
		}
	}
	
	/**
	 * Keys 48 to 57 are the MIDP codes for digits 0 to 9, 42 is star and 35 is pound; game action
	 * codes 1, 6, 2, 5 and 8 are up, down, left, right and fire.
	 */
	public void onKeyPressed(int key) {
		// Digit key codes and game action codes
		if (key == 50 || key == 1) {
			// Step upwards
			performAction(1);
		}
		else if (key == 56 || key == 6) {
			// Step downward
			performAction(2);
		}						
		else if (key == 52 || key == 2) {
			// Step left
			performAction(3);
		}
		else if (key == 54 || key == 5) {
			// Step right
			performAction(4);
		}						
		else if (key == 53 || key == 8) {
			// Attack (charge)
			performAction(5);
		}
		else if (key == 48) {
			performAction(6);
		}
		else if (key == 49) {
			performAction(7);
		}
		else if (key == 51) {
			performAction(8);
		}
		else if (key == 55) {
			performAction(9);
		}
		else if (key == 57) {
			performAction(10);
		}
		else if (key == 42) {
			performAction(11);
		} 
		else if (key == 35) {
			performAction(12);
		} 
		else if (key == -6) {
			// Both soft keys reset slot 0 to mode 0 and clear held movement before changing screen
			// state, so the player does not keep walking.
			resetAction(0);
			
			GameView.screenState = 2;
			game.renderer.clear();
		}
		else if (key == -7) {
			resetAction(0);
			
			// Alternate GUI
			GameView.screenState = 1;
			game.renderer.clear();
		}
	}
	
	/**
	 * Sends the negated id of the matching press so performAction can tell releases apart.
	 */
	public void onKeyReleased(int key) {
		if (key == 50 || key == 1) {
			performAction(-1);
		}
		else if (key == 56 || key == 6) {
			performAction(-2);
		}						
		else if (key == 52 || key == 2) {
			performAction(-3);
		}
		else if (key == 54 || key == 5) {
			performAction(-4);
		}						
		else if (key == 53 || key == 8) {
			performAction(-5);
		}		
		else if (key == 48) {
			performAction(-6);
		}
		else if (key == 49) {
			performAction(-7);
		}
		else if (key == 51) {
			performAction(-8);
		}
		else if (key == 55) {
			performAction(-9);
		}
		else if (key == 57) {
			performAction(-10);
		}
		else if (key == 42) {
			performAction(-11);
		} 
		else if (key == 35) {
			performAction(-12);
		} 
	}
	
	/**
	 * Releases of 6, 10, 11 and 12 and a press of 6 have no branch and do nothing.
	 */
	public void performAction(int id) {
		// Positive ids are presses, negative ids are releases
		switch (id) {
			case -9:
			case -8:
			case -7:
			case -5:
				if (actionState != 0) {
					actionState = 0;
				}
				break;
				
			case -4:
			case -3:
			case -2:
			case -1:
				// A direction release stops only its own move: hold right (4), press up
				// (actionState 1), release right (-4) and the up move continues.
				if (actionState == -id) {
					startAction(0, 0, 0, 0);
				}
				break;
				
			case 1:
				// startAction's third argument is slot 0's new mode and the fourth the input id it
				// records.
				startAction(0, -maxStep, 1, id);
				break;
				
			case 2:
				startAction(0, maxStep, 1, id);
				break;
				
			case 3:
				startAction(-maxStep, 0, 1, id);
				break;
				
			case 4:
				startAction(maxStep, 0, 1, id);
				break;
			
			case 5:
				startAction(0, 0, 2, id);
				
				if (!charging) {
					charging = true;
				}
				
				// Timestamp read by canCharge.
				lastActionTime = System.currentTimeMillis();
				break;
				
			case 7:
				boolean watermelonUnlocked = toolUnlocks[0] == 1;
			
				if (watermelonUnlocked) {
					// Thresholds match the costs startAction takes: 10 energy for mode 7, 40 for
					// mode 6 and one charge for mode 8.
					if (energy >= 10) {
						startAction(0, 0, 7, id);
					}
				}
				break;
				
			case 8:
				boolean girlsUnlocked = toolUnlocks[1] == 1;
				
				if (girlsUnlocked) {
					if (energy >= 40) {
						startAction(0, 0, 6, id);
					}
				}
				break;
				
			case 9:
				boolean bombUnlocked = toolUnlocks[2] == 1;
				
				if (bombUnlocked) {
					if (charges > 0) {
						startAction(0, 0, 8, id);
					}
				}
				break;
				
			case 10:
				boolean specialUnlocked = toolUnlocks[3] == 1;
				
				if (specialUnlocked) {
					// Uses a 10 second cooldown and needs at least two charges; the two charges
					// are spent here without changing slot 0's mode.
					if (GameUtils.hasElapsed(lastSkillTime, 10000L)) { 
						if (charges > 1) {
							game.controls.spawnEffect(0, 0, 202, 0, 0, false, null, 0, 0, 13, 0);
							
							lastSkillTime = System.currentTimeMillis();
							charges -= 2;
						}
					}
				}
				break;
				
			case 11:
				resetAction(0);
			
				GameView.screenState = 4;
				game.renderer.clear();
				break;
							
			case 12:
				useItem();
				break;
		}
	}
	
	/**
	 * Guards run in order: a repeat of the recorded input, skill modes 6 to 9, locked modes 2 to
	 * 4, and modes above 8 each return early, leaving modes 0, 1 and 5 for the rest.
	 */
	public void startAction(int moveX, int moveY, int newState, int inputState) {
		if (actionState == inputState) {
			return;
		}
		
		if (getType(0) > 5 && getType(0) < 10) {
			return;
		}
		
		// Skill states (Cannot move)
		if (getType(0) > 1 && getType(0) < 5) {
			// Only skill inputs may replace the current state
			if (inputState > 6 && inputState < 11) {
				setMode(0, newState, 0);
				// Overlay mode is four below the skill mode, so mode 7 shows overlay 3;
				// actionState is left unchanged in this branch.
				setMode(1, newState - 4, 0);
				
				charging = false;
				
				this.moveX = (byte) moveX;
				this.moveY = (byte) moveY;
				
				comboIndex = 0;
				
				if (!StoryScene.running) {
					// Consume the item
					switch (newState) {
						case 6:
							energy -= 40;
							break;
							
						case 7:							
							energy -= 10;
							break;
							
						case 8:
							charges--;
							break;
							
						case 9:
							charges -= 2;
							break;
					}
				}
			}
			
			return;
		}
		
		// Modes 6 to 9 returned above, so this catches 10 and higher.
		if (getType(0) > 8) {
			return;
		}
		
		// Combo attacks
		if (getType(0) == 5) {
			// A repeated attack press is ignored while an attack is already running; any other
			// input resets the combo.
			if (inputState == 5) {
				return;
			}
			
			comboIndex = 0;
		}
		
		this.moveX = (byte) moveX;
		this.moveY = (byte) moveY;
		
		// Only horizontal moves change facing; vertical moves keep it.
		if (this.moveX < 0) {
			setFlipped(0, true);
		}
		else if (this.moveX > 0){
			setFlipped(0, false);
		}
		
		setMode(0, newState, 0);
		actionState = (byte) inputState;
		
		if (inputState == 5) {
			// Attack mode 2 shows overlay mode 1.
			setMode(1, newState - 1, 0);
			comboIndex = 0;
		}
		
		// Input 7 sets mode 7, input 8 mode 6 and input 9 mode 8; costs are keyed on the mode, so
		// mode 6 costs 40 energy. Costs are skipped during a story.
		if (inputState > 5 && inputState < 11) {
			// Skill overlay
			setMode(1, newState - 4, 0);
			
			if (!StoryScene.running) {
				// Consume the item
				switch (newState) {
					case 6:
						energy -= 40;
						break;
						
					case 7:							
						energy -= 10;
						break;
						
					case 8:
						charges--;
						break;
						
					case 9:
						charges -= 2;
						break;
				}
			}
			
			charging = false;
		}
	}
	
	/**
	 * Offsets flip with facing; mode 8 spawns a second, mirrored effect on the opposite side.
	 */
	private void spawnSkillEffect(int state) {
		switch (state) {
			case 6:
				game.controls.spawnEffect(getX(0) + (isFlipped(0) ? 40 : -40), getY(0), 54, 0, 0, !isFlipped(0), "", 6, 0, 0, 0);
				break;
				
			case 8:
				game.controls.spawnEffect(getX(0) + (isFlipped(0) ? 50 : -50), getY(0) + 8, 54, 0, 0, !isFlipped(0), "", 8, 0, 0, 0);
				game.controls.spawnEffect(getX(0) + (isFlipped(0) ? -50 : 50), getY(0) + 8, 54, 0, 0, isFlipped(0), "", 8, 0, 0, 0);
				break;
		}
	}
	
	/**
	 * Clears stored velocity and the held input along with the mode.
	 */
	public void resetAction(int newState) {
		
		setMode(0, newState, 0);
		
		moveX = 0;
		moveY = 0; 
		
		actionState = 0;
	}
	
	/**
	 * True when no press is held and GameUtils.hasElapsed reports 100 ms since the last attack
	 * press.
	 */
	private boolean canCharge() {
		if (actionState != 0) {
			return false;
		}

		if (GameUtils.hasElapsed(lastActionTime, 100L)) {
			return true;
		}
		
		return false;
	}
	
	public void checkAchievements() {
		// The final level of every stage has a threshold of 0, so once reached this check fails
		// and stageLevels stops at 4. Example: stage 0 level 0 needs 30; with growthRate 1 the
		// thirtieth call moves to level 1 and attack bonus 70.
		if (stageProgress[stage] < upgradeTable[stage][stageLevels[stage]][2]) {
			stageProgress[stage] += growthRate;
		
			if (stageProgress[stage] >= upgradeTable[stage][stageLevels[stage]][2]) {
				stageProgress[stage] = 0;
				stageLevels[stage]++;
				
				// Last stage reaches level 3
				if (stage == 5 && stageLevels[5] == 3) {
					// Stage 5 levels rise by one per call, so this bonus is granted once.
					addBonus(20);
				}
				
				updateStageStats();
				
				game.controls.spawnEffect(0, 0, 55, 0, 0, false, "", 0, 0, 10, 0);
			}
			
		}
		
		// Entry 4 needs entry 3 and stage 1 level 3; entry 5 needs stage 3 level 2 and player
		// level 20; entry 6 needs stage 4 level 2 and six chapters.
		if (achievements[3] == 1 && achievements[4] == 0) {
			if (stageLevels[1] >= 3) {
				achievements[4] = 1;
				
				pendingReward = 3;
				// Prompt reward to player
				game.scene.showMessage("获得奖励#r#t银冥#r获得成就#r#t炉火纯青");
			}
		}
		
		if (achievements[4] == 1 && achievements[5] == 0) {
			if (stageLevels[3] >= 2) {
				if (level >= 20) {
					achievements[5] = 1;
					
					pendingReward = 4;
					// Prompt reward to player
					game.scene.showMessage("获得奖励#r#t金煜#r获得成就#r#t兵刃大师");
				}
			}
		}
		
		if (achievements[5] == 1 && achievements[6] == 0) {
			if (stageLevels[4] >= 2) { 
				if (game.resourceManager.chapterCount >= 6) {
					achievements[6] =1;
					
					// Level rises by 10 capped at 99; recalcStats applies the new caps but health
					// is not refilled.
					level += 10;
					if (level > 99) {
						level = 99;
					}
					
					recalcStats();
					
					game.scene.showMessage("获得奖励#r#t角色等级提升10级#r获得成就#r#t常胜将军");
				}
			}
		}
	}
	
	public void addBonus(int pts) {
		bonusPoints += pts;
	}
	
	/**
	 * 41 fixed bytes come from eight four-byte ints and nine single bytes written before the
	 * arrays; with the arrays the total is 84.
	 */
	public int getStateSize() {
		return 41 + stageLevels.length + (stageProgress.length * 4) + achievements.length + toolUnlocks.length;
	}
	
	/**
	 * Write order must match load byte for byte; changing a field or its width also means changing
	 * getStateSize.
	 */
	public boolean save() {
		
		RecordArchive.releaseBuffer();
		RecordArchive.allocBuffer(getStateSize());
		
		RecordArchive.writeByte(level);
		RecordArchive.writeInt(health);
		RecordArchive.writeInt(energy);
		RecordArchive.writeInt(chargeProgress);
		RecordArchive.writeByte(charges);
		RecordArchive.writeInt(exp);
		
		// Save the current map
		if (game.scene.level == 30) {
			// Scene 30 is saved as scene 0 at tile 12, 15 rather than the current position.
			RecordArchive.writeByte((byte) 0);
			RecordArchive.writeInt(12);
			RecordArchive.writeInt(15);
		}
		else {
			RecordArchive.writeByte(game.scene.level);
			RecordArchive.writeInt(Camera.getTileColumn(getX(0)));
			RecordArchive.writeInt(Camera.getTileRow(getY(0)));
		}
		
		RecordArchive.writeByte(game.resourceManager.chapterCount);
		RecordArchive.writeByte(stage);
		RecordArchive.writeByte(pendingReward);
		RecordArchive.writeInt(game.hud.killCount);
		
		RecordArchive.writeByte(tutorialStep);
		RecordArchive.writeInt(bonusPoints);
		RecordArchive.writeByte(dungeonFlag);
		RecordArchive.writeByte(extraUnlocked);
		
		for (int i = 0; i < stageLevels.length; i++) {
			RecordArchive.writeByte(stageLevels[i]);
		}
		
		for (int i = 0; i < stageProgress.length; i++) {
			RecordArchive.writeInt(stageProgress[i]);
		}
		
		for (int i = 0; i < achievements.length; i++) {
			RecordArchive.writeByte(achievements[i]);
		}
		
		for (int i = 0; i < toolUnlocks.length; i++) {
			RecordArchive.writeByte(toolUnlocks[i]);
		}
		
		// The skill grid is saved after record 1 is written and the buffer released.
		RecordArchive.writeArchiveRecord(RecordArchive.getBuffer(), (byte) 1);
		RecordArchive.releaseBuffer();
		
		// Save skill attributes
		game.scene.skillGrid.beginSave(0);
		game.scene.skillGrid.endSave(0);
		
		return true;
	}
	
	public boolean load() {
		// Load all data
		int count = RecordArchive.readArchiveRecord((byte) 1, 1)[0];
		
		// A one-byte read first tells whether record 1 exists; -1 means no save.
		if (count == -1) {
			return false;
		}
		
		byte[] buffer = null;
		
		int ptr = 0;
		buffer = RecordArchive.readArchiveRecord((byte) 1, getStateSize());
				
		level = buffer[ptr++];
		// combineInt joins four bytes in the order writeInt wrote them.
		health = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		energy = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		
		chargeProgress = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		
		charges = buffer[ptr++];
		exp = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);

		// The saved tile position is only stored in savedColumn and savedRow; slot 0 is not moved
		// here.
		game.scene.level = buffer[ptr++];
		savedColumn = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		savedRow = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);		
		
		game.resourceManager.chapterCount = buffer[ptr++];
		stage = buffer[ptr++];
		pendingReward = buffer[ptr++];
		game.hud.killCount = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		
		tutorialStep = buffer[ptr++];
		bonusPoints = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		dungeonFlag = buffer[ptr++];
		extraUnlocked = buffer[ptr++];
		
		for (int i = 0; i < stageLevels.length; i++) {
			stageLevels[i] = buffer[ptr++];
		}
		
		for (int i = 0; i < stageProgress.length; i++) {
			stageProgress[i] = RecordArchive.combineInt(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++]);
		}
		
		for (int i = 0; i < achievements.length; i++) {
			achievements[i] = buffer[ptr++];
		}
		
		for (int i = 0; i < toolUnlocks.length; i++) {
			toolUnlocks[i] = buffer[ptr++];
		}
		
		// Load attributes
		try {
			// A RecordStoreException from the skill grid is caught, and load still returns true.
			game.scene.skillGrid.beginLoad(0);
			game.scene.skillGrid.endLoad(0);
		}
		catch (RecordStoreException e) {
		}
		
		return true;
	}
	
	/**
	 * Runs the tools story once: tutorialStep moves to 1 and the check fails afterwards.
	 */
	public void checkTutorial() {
		if (tutorialStep == 0) {
			if (!StoryScene.running && !game.scene.showLoadingBar) {
				// Begin tutorial (Show info to be selected)
				game.resourceManager.startStory("tools");
				tutorialStep = 1;
			}
		}
	}
	
	/**
	 * At level 20: maxHealth 1450, maxEnergy 140, chargeNeeded 140, maxCharges 5, expNeeded 2000,
	 * baseAttack 155. At level 99 maxEnergy is capped to 200 and maxCharges to 9.
	 */
	public void recalcStats() {
		// Recalculate stats and item effects	
		maxHealth = 500 + (level - 1) * 50; 
		maxEnergy = 100 + ((level / 5) * 10); 
		
		if (maxEnergy > 200) {
			maxEnergy = 200;
		} 
		
		// Level reduces the charge needed
		chargeNeeded = 150 - ((level / 15) * 10);
		
		if (chargeNeeded < 80) {
			chargeNeeded = 80;
		}
		
		// Once maxCharges reaches 9 it is no longer recomputed.
		if (maxCharges < 9) {
			maxCharges =  (byte) (3 + (level / 10));
		}
		
		if (maxCharges > 9) {
			maxCharges = 9;
		}
		
		expNeeded = level * 100;
		
		// Prevent EXP Overflow
		if (exp >= expNeeded) {
			// Keeps exp below the threshold, since addExp raises level at most once per call.
			exp = expNeeded - 1;
		}
			
		baseAttack = 60 + (level - 1) * 5;
		
		// Must come after baseAttack is set, since the stage bonus is added to it.
		updateStageStats();
	}
	
	/**
	 * With baseAttack 155, stage 1 and stage level 2, attack becomes 325 and critChance 10.
	 */
	public void updateStageStats() {
		attack = baseAttack + upgradeTable[stage][stageLevels[stage]][0];
		critChance = upgradeTable[stage][stageLevels[stage]][1];
	}
	
	/**
	 * At most one level per call; leftover exp carries over. Example: level 3 needs 300; with exp
	 * 280 and a gain of 50 at multiplier 1, exp becomes 330, then level 4 with exp 30. No exp is
	 * gained at level 99.
	 */
	public void addExp(int exp) {
		if (level < 99) {
			this.exp += exp * expMultiplier;
		
			if (this.exp >= expNeeded) {
				// Level up
				this.exp = this.exp - expNeeded;
				
				level++;
				
				// The bonus is given once, when level first reaches 40.
				if (extraUnlocked == 0 && level >= 40) {
					extraUnlocked = 1;
					addBonus(20);
				}
				
				recalcStats();
				
				// Level up refills health and energy after recalcStats sets the new maxima.
				health = maxHealth;
				energy = maxEnergy;
				
				game.controls.spawnEffect(0, 0, 55, 0, 0, false, "", 0, 0, 8, 0);
			}
		}
	}
	
	/**
	 * Adds one charge point, with the same rollover and cap as the charge item.
	 */
	public void addCharge() {
		chargeProgress++;
		
		if (chargeProgress >= chargeNeeded) {
			chargeProgress = chargeProgress - chargeNeeded;
			
			if (charges < maxCharges) {
				charges++;
			}
			else {
				chargeProgress = chargeNeeded;
			}
		}
	}
	
	public int getPrefsSize() {
		return 3;
	}
	
	/**
	 * Record 2 holds three single bytes in this order, which loadPrefs reads back.
	 */
	public boolean savePrefs() {
		
		RecordArchive.releaseBuffer();
		RecordArchive.allocBuffer(getPrefsSize());
		
		RecordArchive.writeByte(game.scene.gold);
		RecordArchive.writeByte(expMultiplier);
		RecordArchive.writeByte(growthRate);
		
		RecordArchive.writeArchiveRecord(RecordArchive.getBuffer(), (byte) 2);
		RecordArchive.releaseBuffer();
		
		return true;
	}
	
	public boolean loadPrefs() {
		// Load all data
		byte count = RecordArchive.readArchiveRecord((byte) 2, 1)[0];
		
		// Same presence check as load, on record 2.
		if (count == -1) {
			return false;
		}
		
		byte[] buffer = null;
		
		int ptr = 0;
		buffer = RecordArchive.readArchiveRecord((byte) 2, getPrefsSize());
				
		game.scene.gold = buffer[ptr++];
		expMultiplier = buffer[ptr++];
		growthRate = buffer[ptr++];

		return true;
	}
	
}
