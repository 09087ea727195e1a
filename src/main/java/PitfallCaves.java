/*
 * Runs a cave platformer on top of GameMIDlet. tick drives a screen-state machine (0 staged level
 * loading, 1 play, 2 to 4 result dialogs), and paint draws whatever the current state shows.
 * During play, updateWorld advances in 60 ms steps in a fixed order: level objects, player
 * physics, camera, animated tiles, then projectiles. All of these read and write the tile grid and
 * object arrays held in level. Player and projectile positions are fixed point at 128 per pixel
 * and bats at 512, and collisions go through tileAt and the classes in solidTable. Tiles are
 * cached in a wrapped 10 by 12 tile buffer, and progress is kept in a RecordStore through
 * loadRecord and saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PitfallCaves extends GameMIDlet implements GameCallback {
  /**
   * Splash sequence phase for updateFade and paintFade: -1 idle, then 1, then 0, then 2, then back
   * to -1. onKey handles game keys only while this is -1 and otherwise just requests a skip.
   */
  private int fadeState = -1;
  /**
   * Absolute time, on the same clock as updateFade's now argument, at which the current splash
   * phase ends.
   */
  private int fadeTimer = -1;
  /**
   * Set by any key press during the splash. The next updateFade ends the current phase early and
   * clears it, so one press skips exactly one phase.
   */
  private boolean fadeSkip = false;
  private Image splashLoading = null;
  private Image splashStart = null;
  private Image splashOver = null;
  /**
   * Lets paintFade draw a phase only after updateFade has asked for it; paintFade clears it after
   * drawing.
   */
  private boolean repaintPending = false;
  /**
   * Consumed by flushPending: 1 removes okCommand and calls vibrate(1); 2 also stops all sounds
   * and calls vibrate(2). It is reset to 0 after each flush.
   */
  private int pendingAction = 0;
  private Command okCommand = null;
  private Image titleImage = null;
  private boolean soundOn = true;
  private boolean introFlag = true;
  /**
   * True when a saved game can be continued; startLevel then copies bestLevel into selectedLevel
   * and clears this flag.
   */
  public boolean resumeLevel = false;
  public boolean recordLoaded = false;
  /**
   * Level index stored in the record. onExit sets it to the level being played, and checkWin sets
   * it to the level chosen to follow.
   */
  public int bestLevel = 0;
  /**
   * Number of three-level groups open for selection, from 1 to 6. It only ever rises in checkWin,
   * and it drives settings 8 to 12 in onInit and checkWin.
   */
  public int unlockedLevels = 1;
  private boolean winFlag;
  /**
   * Set when the boss's health reaches 0 and saved with the record. While true, onInit offers no
   * resume.
   */
  public boolean gameOver = false;
  private LevelLoader level = new LevelLoader();
  /**
   * Milliseconds gathered since the last processed frame. It is capped at 125 so that a long stall
   * produces one bounded step rather than a huge one.
   */
  private int frameAccum;
  private final int frameStep = 20;
  /**
   * 0 staged loading with intro screen, 1 play, 2 level complete dialog, 3 final win dialog, 4 out
   * of lives dialog.
   */
  private int screenState = 0;
  private int nextState;
  private int loadStage;
  /**
   * Play time of the current level in ms, raised by 60 for each player step. checkWin turns it
   * into the time bonus.
   */
  public int elapsedTicks;
  public int score;
  /**
   * Arguments for ResourceLoader.format when building the result and game-over texts.
   */
  private String[] textArgs = new String[4];
  private boolean introDrawn;
  /**
   * 0 when the player faces left, 1 when facing right. It selects the sprite half, the aim
   * direction and which side climb and grab checks look at.
   */
  private int facing;
  /**
   * True while the action key is held to charge a ranged shot. Releasing the key fires with a
   * speed taken from jumpTimer.
   */
  private boolean jumping;
  /**
   * Runs for 500 ms once a charge starts. drawPlayerEffects shows the charge effect while it or
   * jumping is set.
   */
  private int hitTimer;
  /**
   * Charge time in ms: it starts at 1100 and grows by 60 per step up to 1400. A shot's speed is
   * jumpTimer * 600 / 1000, so from 660 up to 840.
   */
  public int jumpTimer;
  /**
   * Runs for 500 ms after a close-range action. Meanwhile playerFrame shows frame 5, kinds 10 and
   * 11 of drawSprite grow with it, and no new action can start.
   */
  private int stunTimer;
  /**
   * Player position at 128 units per pixel. setPosX and setPosY keep it and playerX and playerY in
   * step, so they must be used for every move.
   */
  public int posXFixed;
  public int posYFixed;
  public int playerX;
  public int playerY;
  /**
   * Horizontal velocity of the previous step. updatePlayer moves by this value, not by velocityX,
   * so a key press takes effect one step later.
   */
  public int lastVelocityX;
  /**
   * Vertical velocity. Each 60 ms step moves by velocityY * 20 / 12 fixed units, so -1080 (a jump)
   * moves 1800 units, about 14 px, up in the first step.
   */
  public int velocityY;
  /**
   * Scales horizontal movement, where 1024 means full movement. sweepMove lowers it in the same
   * ratio as a landing cut the vertical move short.
   */
  public int slopeFactor;
  public int velocityX;
  /**
   * Player state: 0 on ground, 1 airborne, 2 dropping through platforms, 3 climbing tiles 7 or 66,
   * 4 on a rope, 5 just left a rope, 6 holding a grab tile, 7 just left a grab, 8 riding a
   * platform or block, 9 launched by a vent.
   */
  public int playerState;
  /**
   * Drives a two-frame toggle every 128 ms. It advances only while flagAnim is set, so animation
   * never runs ahead of painting.
   */
  public int animTick;
  public int animFrame;
  public boolean flagAnim;
  /**
   * Rope the player is on, with ropePos measured at 128 units per rope segment, from 128 (node 1)
   * up to (ropeLen - 1) * 128 - 10.
   */
  public int ropeIndex;
  public int ropePos;
  public int livesLeft;
  /**
   * Runs for 1300 ms after a life is lost. While it runs no further damage is taken and the player
   * sprite blinks with animFrame.
   */
  public int invulnTimer;
  /**
   * Runs for 3000 ms after a life is lost. While it runs, drawHud blinks the lives icon.
   */
  public int slowTimer;
  /**
   * Pickups collected in this level. checkWin multiplies the time bonus by coinCount + 1.
   */
  public int coinCount;
  /**
   * Shots available, kept between 0 and 10. Each pickup adds 5 and each shot costs 1.
   */
  public int ammo;
  /**
   * Best target distance for this step: reset to 90 before the target search and lowered by each
   * checkHits call.
   */
  public int aimRange;
  /**
   * Target chosen this step by checkHits, where hitKind is 3 sign, 11 switch, 13 or 14 enemy, 15
   * bat, 18 boss, or -1 for none. hitIndex indexes that kind's arrays.
   */
  public int hitIndex;
  public int hitKind;
  /**
   * True when the chosen target lies beyond close range (see farEnough). Such a target is chosen
   * only while ammo is left and can only be reached by a charged shot.
   */
  public boolean hitFar;
  /**
   * Runs for 800 ms after a pickup while popupKind's icon floats above the player.
   */
  public int popupTimer;
  public int popupKind;
  /**
   * True only when the level being loaded is level 0. The first sign in aim range then opens its
   * message once by itself.
   */
  public boolean firstHit;
  /**
   * Next slot in the ring of 8 projectiles. spawnProjectile always writes here, so a ninth live
   * shot replaces the oldest one.
   */
  public int projHead = 0;
  public int[] projX;
  public int[] projY;
  /**
   * 0 empty, 1 player shot, 6 enemy shot, 7 boss shot. Coordinates are at 128 per pixel.
   */
  public int[] projType;
  public int[] projVx;
  public int[] projVy;
  /**
   * Ring of 5 world-space effects. addPopup overwrites the oldest, and popupLife counts each one
   * down.
   */
  public int[] popupX = new int[5];
  public int[] popupY = new int[5];
  public int[] popupKinds = new int[5];
  public int[] popupLife = new int[5];
  public int popupHead = 0;
  private int hitX;
  private int hitY;
  public int currentLevel = 0;
  public int fromLevel;
  /**
   * Level that runStage loads at stage 2. Level completion, the level-skip keys and startLevel
   * choose it.
   */
  public int selectedLevel;
  /**
   * Rope swing clock from 0 to 2999. ropeX and ropeY fold it into a 0 to 1500 to 0 triangle.
   */
  public int swingPhase = 0;
  public static Image[] tileImages;
  /**
   * Top-left tile of the block currently held in the tile buffer, or -1 before the first fill.
   * drawTiles compares it with the camera to choose a full or partial redraw.
   */
  public static int cacheTileX;
  public static int cacheTileY;
  // collision class per tile code: 3 solid, 2 platform, 1 passable
  private int[] solidTable;
  /**
   * Top-left pixel of the view in world coordinates, always kept inside the level by setupCamera.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Camera target from the last step at 512 units per pixel. The difference between successive
   * targets feeds scrollDx and scrollDy.
   */
  public int prevFixedX;
  public int prevFixedY;
  /**
   * Lag offset added to the target, at 512 units per pixel. A target jump is absorbed into it and
   * then eased back to 0. It is limited to ±10240, which is 20 px.
   */
  public int scrollDx;
  public int scrollDy;
  /**
   * Rate at which scrollDx and scrollDy ease back. It changes by 64 per step toward ±1028, about 2
   * px per step.
   */
  public int scrollVy;
  public int scrollVx;
  /**
   * Graphics that drawTiles, drawTileBlock and drawTileUpdate paint tiles through. releaseImages
   * clears it together with the other gameplay images.
   */
  public static Graphics screenGraphics;
  /**
   * When true the camera is held inside the level. When false, a negative camera coordinate wraps
   * around the level size.
   */
  private boolean clampX = true;
  private boolean clampY = true;
  /**
   * Per-vent particle lists with 81 slots each. They are kept compact and end at the first slot
   * holding 666.
   */
  private int[][] particleX;
  private int[][] particleY;
  private int[][] particleDir;
  private boolean[] particlesCentred;
  /**
   * Live particles per vent, at most 80, so slot 80 always stays 666 and ends the list.
   */
  private int[] particleCount;
  private int[] ventScreenX;
  private int[] ventScreenY;
  private int[] ventHeight;
  private int[] ventWidth;
  private int[] particleMaxX;
  /**
   * Screen position that particle offsets are added to, refreshed each step by placeVent because
   * it follows the camera.
   */
  private int[] particleOriginX;
  private int[] particleOriginY;
  private int[] ventRight;
  private int[] ghostCount;
  /**
   * Spawn x used instead of a random x when particlesCentred is set: half the vent width.
   */
  private int[] particleStartX;
  private Random random;
  /**
   * Index of the path node each moving platform last reached. platformSub keeps the leftover
   * milliseconds below one 33 ms step.
   */
  private int[] platformNode;
  private int[] platformSub;
  private int[] batDir;
  private int[] batHp;
  /**
   * Bat position at 512 units per pixel. batAngle indexes sineTable for the up and down bob, and
   * batDir is 1 when moving right and 0 when moving left.
   */
  private int[] batFixedX;
  private int[] batFixedY;
  private int[] batAngle;
  private int[] batSub;
  /**
   * Walk frame counter shared by all snake and shooter enemies. drawEnemy wraps it.
   */
  int snakeFrame;
  private int[] snakeSub;
  private int[] snakeNode;
  private int[] trapNode;
  private int[] trapSub;
  /**
   * Pause in ms after a trap's hop lands, before its next hop. trapReady is true while the trap is
   * on the ground.
   */
  private int[] trapWait;
  private boolean[] trapReady;
  private int[] trapVel;
  /**
   * Single value shared by all traps. It is set from the first trap that needs it and then reused
   * for the others.
   */
  private int trapRange;
  /**
   * Boss fire timing: trapTimer pauses the boss for 600 ms after a shot, and trapDelay counts down
   * from 1000 to the next shot at 60 per step.
   */
  private int trapTimer;
  private int trapDelay;
  /**
   * One-element array so that checkHits can read the boss's health like the other target arrays.
   */
  private int[] bossHp;
  private int bossPathIdx;
  private int bossSub;
  private int bossFrame;
  private Image tileSheet;
  private Image spriteSheet;
  private Image numberImage;
  private Image snakeImage;
  private Image shooterImage;
  private Image shotImage;
  private Image batImage;
  private Image bossImage;
  private Image hookImage;
  private Image glowImage;
  /**
   * Net page request from keys: positive pages forward or closes, negative pages back.
   * handleDialog consumes it.
   */
  public int dialogInput;
  public boolean dialogOpen;
  private String dialogText;
  /**
   * False until drawDialog has configured the dialog box and set its text. Later paints only
   * repaint the box.
   */
  private boolean dialogDrawn;
  /**
   * Ping-pong counter over 1..7 that selects animated tile frames. cycleFlag is true while it
   * counts down. cycleNo counts steps for the sink tile animation.
   */
  public int cycleCount;
  public boolean cycleFlag;
  public int cycleNo;
  /**
   * Shared animation step for tiles 18 and 134 to 136: -1 idle, 0 to 4 while a sequence runs.
   */
  public int vineState = -1;
  public Font font;
  /**
   * 360 one-degree entries with amplitude 256, built in onInit.
   */
  public int[] sineTable;
  /**
   * pressedKeys stays latched from key press to key release. heldKeys holds this step's commands
   * and is cleared at the end of updateMovement. Indices: 0 up, 1 right, 2 down, 3 left, 4 action,
   * 5 up-right, 6 up-left, 7 down-right, 8 down-left.
   */
  private boolean[] pressedKeys;
  private boolean[] heldKeys;
  /**
   * True when a horizontal and a vertical direction remain after updateInputFlags has merged the
   * keys. It suppresses the sideways push when jumping off a wall.
   */
  public boolean diagonalHeld;
  /**
   * Milliseconds toward the next 60 ms world step.
   */
  public int tickAccum;
  /**
   * Tile found by the last successful ladderTopAbove or ladderBelow check. updatePlayer snaps the
   * player to it.
   */
  public int ladderTileX;
  public int ladderTileY;
  /**
   * Platform index, or platformCount plus a block index, under the player's feet, or -1 for none.
   * targetDx and targetDy hold that object's last move at 128 per pixel so a rider can follow it.
   */
  public int targetIndex;
  public int targetDx;
  public int targetDy;
  /**
   * Tile last grabbed in state 6. It stops the player from re-grabbing the same tile while in
   * state 7 after letting go.
   */
  public int grabTileX;
  public int grabTileY;
  /**
   * Clock from 0 to 999 that advances only during play, used for bat frames.
   */
  public int timerPhase = 0;
  /**
   * Clock from 0 to 1599. waterSlotOf divides it into two 800 ms halves.
   */
  public int animPhase = 0;
  public int waterSlot = 0;
  private Image splashBackground;

  public PitfallCaves() {
    // Fills the collision class for each tile code from 0 to 154, then loads the two images used
    // outside play: titleImage for the command and splashBackground for paintLogo.
    solidTable = new int[155];
    solidTable[0] = 3; solidTable[1] = 3; solidTable[2] = 3; solidTable[3] = 2; solidTable[4] = 2; solidTable[5] = 2; solidTable[6] = 3;
    solidTable[7] = 3; solidTable[8] = 3; solidTable[9] = 3; solidTable[10] = 3; solidTable[11] = 3; solidTable[12] = 2; solidTable[13] = 2;
    solidTable[14] = 3; solidTable[15] = 1; solidTable[16] = 3; solidTable[17] = 1; solidTable[18] = 3; solidTable[19] = 3; solidTable[20] = 1;
    solidTable[21] = 3; solidTable[22] = 1; solidTable[23] = 1; solidTable[24] = 3; solidTable[25] = 1; solidTable[26] = 1; solidTable[27] = 1;
    solidTable[28] = 3; solidTable[29] = 3; solidTable[30] = 1; solidTable[31] = 1; solidTable[32] = 1; solidTable[33] = 3; solidTable[34] = 1;
    solidTable[35] = 3; solidTable[36] = 1; solidTable[37] = 3; solidTable[38] = 1; solidTable[39] = 3; solidTable[40] = 1; solidTable[41] = 1;
    solidTable[42] = 1; solidTable[43] = 1; solidTable[44] = 1; solidTable[45] = 1; solidTable[46] = 1; solidTable[47] = 1; solidTable[48] = 3;
    solidTable[49] = 3; solidTable[50] = 1; solidTable[51] = 3; solidTable[52] = 3; solidTable[53] = 3; solidTable[54] = 1; solidTable[55] = 1;
    solidTable[56] = 1; solidTable[57] = 1; solidTable[58] = 1; solidTable[59] = 1; solidTable[60] = 1; solidTable[61] = 1; solidTable[62] = 1;
    solidTable[63] = 1; solidTable[64] = 3; solidTable[65] = 3; solidTable[66] = 3; solidTable[67] = 1; solidTable[68] = 3; solidTable[69] = 3;
    solidTable[70] = 3; solidTable[71] = 3; solidTable[72] = 3; solidTable[73] = 3; solidTable[74] = 3; solidTable[75] = 3; solidTable[76] = 3;
    solidTable[77] = 3; solidTable[78] = 3; solidTable[79] = 3; solidTable[80] = 1; solidTable[81] = 1; solidTable[82] = 1; solidTable[83] = 1;
    solidTable[84] = 1; solidTable[85] = 1; solidTable[86] = 1; solidTable[87] = 1; solidTable[88] = 1; solidTable[89] = 1; solidTable[90] = 3;
    solidTable[91] = 1; solidTable[92] = 1; solidTable[93] = 1; solidTable[94] = 1; solidTable[95] = 1; solidTable[96] = 1; solidTable[97] = 1;
    solidTable[98] = 1; solidTable[99] = 1; solidTable[100] = 1; solidTable[101] = 1; solidTable[102] = 1; solidTable[103] = 3; solidTable[104] = 1;
    solidTable[105] = 1; solidTable[106] = 1; solidTable[107] = 1; solidTable[108] = 1; solidTable[109] = 1; solidTable[110] = 1; solidTable[111] = 1;
    solidTable[112] = 1; solidTable[113] = 1; solidTable[114] = 1; solidTable[115] = 1; solidTable[116] = 1; solidTable[117] = 1; solidTable[118] = 1;
    solidTable[119] = 1; solidTable[120] = 3; solidTable[121] = 3; solidTable[122] = 3; solidTable[123] = 3; solidTable[124] = 3; solidTable[125] = 3;
    solidTable[126] = 1; solidTable[127] = 1; solidTable[128] = 1; solidTable[129] = 1; solidTable[130] = 1; solidTable[131] = 1; solidTable[132] = 1;
    solidTable[133] = 3; solidTable[134] = 3; solidTable[135] = 3; solidTable[136] = 3; solidTable[137] = 3; solidTable[138] = 3; solidTable[139] = 3;
    solidTable[140] = 3; solidTable[141] = 3; solidTable[142] = 3; solidTable[143] = 1; solidTable[144] = 1; solidTable[145] = 1; solidTable[146] = 1;
    solidTable[147] = 1; solidTable[148] = 3; solidTable[149] = 3; solidTable[150] = 3; solidTable[151] = 1; solidTable[152] = 1; solidTable[153] = 1;
    solidTable[154] = 1;
    this.titleImage = ResourceLoader.loadImage(327684);
    this.splashBackground = ResourceLoader.loadImage(1245202);
  }

  protected void onCreate() {
  }

  protected void onInit() {
    // fixed-point sine table built by incremental rotation
    int fixedOne = 32768;
    int sineBits = 15;
    int sineSteps = 360;
    this.sineTable = new int[sineSteps];
    int sinValue = 0;
    int cosValue = fixedOne;
    // Rotation step of one degree at 32768 per unit: 2 * 32768 * 31415 / 360 / 10000 = 571, close
    // to 2π/360 * 32768. The intermediate product still fits in an int.
    int rot = 2 * fixedOne * 31415 / sineSteps / 10000;
    for (int idx = 0; idx < sineSteps; idx++) {
      // Shifting right by 7 stores the sine at amplitude 256. The cosine update uses the sine
      // before it changes, and the sine update uses the new cosine, which keeps the rotated point
      // on a circle over all 360 steps.
      this.sineTable[idx] = sinValue >> 7;
      cosValue -= sinValue * rot >> sineBits;
      sinValue += cosValue * rot >> sineBits;
    }
    // Eight projectile slots, shared by player, enemy and boss shots.
    this.projX = new int[8];
    this.projY = new int[8];
    this.projType = new int[8];
    this.projVx = new int[8];
    this.projVy = new int[8];
    // Sets settings 8 to 12 to 2 for every three-level group beyond unlockedLevels. A failed load
    // falls back to a fresh profile with one group open.
    try {
      loadRecord();
      if (this.unlockedLevels < 6) {
        this.settings.setValue(12, 2);
      }
      if (this.unlockedLevels < 5) {
        this.settings.setValue(11, 2);
      }
      if (this.unlockedLevels < 4) {
        this.settings.setValue(10, 2);
      }
      if (this.unlockedLevels < 3) {
        this.settings.setValue(9, 2);
      }
      if (this.unlockedLevels < 2) {
        this.settings.setValue(8, 2);
      }
    } catch (Exception e1) {
      this.recordLoaded = false;
      this.unlockedLevels = 1;
      this.bestLevel = 0;
      this.score = 0;
    }
    // A resume is offered only if a record was read, it points below level 16, and the game was
    // not finished. Setting 6 reflects this choice.
    if (this.recordLoaded && this.bestLevel < 16 && !this.gameOver) {
      this.settings.setValue(6, 0);
      this.resumeLevel = true;
    } else {
      this.settings.setValue(6, 1);
      this.gameOver = false;
      this.resumeLevel = false;
    }
    this.pressedKeys = new boolean[9];
    this.heldKeys = new boolean[9];
  }

  protected void onStart() {
  }

  protected void onShow() {
    // The next flushPending then removes okCommand and stops sounds.
    this.pendingAction = 2;
    this.sound.stopAll();
  }

  protected void onHide() {
    this.sound.stopAll();
  }

  protected void onStop() {
  }

  protected void onExit() {
    try {
      // Leaving during play records the current level so that a later start can resume it. Save
      // errors are ignored.
      if (this.screenState == 1) {
        this.bestLevel = this.currentLevel;
      }
      saveRecord();
    } catch (Exception e1) {
    }
  }

  protected void onLoadImages() {
    this.splashLoading = ResourceLoader.loadImage(393221);
    this.splashStart = ResourceLoader.loadImage(458758);
    this.splashOver = ResourceLoader.loadImage(524295);
    if (this.soundOn) {
      this.sound.play(1310739);
    }
  }

  protected void onUnloadImages() {
    this.splashLoading = null;
    this.splashStart = null;
    this.splashOver = null;
  }

  /**
   * Advances the splash phases -1 → 1 (2 s) → 0 (2 s) → 2 (5 s, starting the looping sound) → -1
   * and returns false once the last phase ends. The checks run in sequence, so one call can both
   * start phase 1 and test it; each phase ends when its time passes or fadeSkip is set.
   */
  protected boolean updateFade(int stepTime, int now) {
    boolean running = true;
    if (this.fadeState == -1) {
      this.fadeTimer = now + 2000;
      this.fadeState = 1;
      this.repaintPending = true;
    }
    if (this.fadeState == 1) {
      if (this.fadeTimer < now || this.fadeSkip) {
        this.fadeTimer = now + 2000;
        this.fadeState = 0;
        this.fadeSkip = false;
      }
      this.repaintPending = true;
    }
    if (this.fadeState == 0) {
      if (this.fadeTimer < now || this.fadeSkip) {
        this.fadeTimer = now + 5000;
        this.fadeState = 2;
        this.fadeSkip = false;
        if(this.soundOn) {
          this.sound.loop(1310739, -1);
        }
      }
      this.repaintPending = true;
    }
    if (this.fadeState == 2 && (this.fadeTimer < now || this.fadeSkip)) {
      this.fadeState = -1;
      running = false;
      this.fadeSkip = false;
    }
    return running;
  }

  /**
   * Draws the current splash phase once per request: a white background for phases 1 and 0, black
   * for phase 2, with an image centred by anchor 3 (HCENTER | VCENTER).
   */
  protected void paintFade(Graphics graphics) {
    if (this.repaintPending) {
      if (this.fadeState == 1) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.splashLoading != null) {
          graphics.drawImage(this.splashStart, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
      } else if (this.fadeState == 0) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.splashLoading != null) {
          graphics.drawImage(this.splashLoading, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
      } else if (this.fadeState == 2) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.splashOver != null) {
          graphics.drawImage(this.splashOver, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
      }
      this.repaintPending = false;
    }
  }

  /**
   * Runs at most one logic frame per call, once at least 20 ms have gathered, and passes the
   * gathered time (capped at 125) to the current state's update. animPhase advances on every call,
   * whatever the state.
   */
  public void tick(int elapsed, int keys) {
    this.animPhase = (this.animPhase + elapsed) % 1600;
    this.frameAccum += elapsed;
    if (this.frameAccum >= this.frameStep) {
      if (this.frameAccum > 125) {
        this.frameAccum = 125;
      }
      if (this.screenState == 0) {
        // While screenState is 0, loadStage counts loading stages 0 to 4, one per tick, so the intro
        // progress bar advances between frames; after the fifth the game screen starts.
        if (this.loadStage < 5) {
          runStage(this.loadStage);
          this.loadStage++;
        } else {
          this.screenState = 1;
        }
      } else if (this.screenState == 1) {
        if (this.dialogOpen) {
          handleDialog();
        } else {
          // timerPhase advances only while play is running and no dialog is open, so bat frames
          // freeze under a dialog.
          this.timerPhase = (this.timerPhase + this.frameAccum) % 1000;
          updateWorld(this.frameAccum);
        }
      } else if ((this.screenState == 2 || this.screenState == 3 || this.screenState == 4) && this.dialogOpen) {
        handleDialog();
      }
      this.frameAccum = 0;
    }
  }

  /**
   * One loading stage per tick, called with stages 0 to 4; stage 0 does nothing. The order
   * matters: stage 3 uses the level data loaded in stage 2, and initSnakes, initTraps and initBoss
   * read the heights of images that must already be loaded.
   */
  public void runStage(int stage) {
    switch (stage) {
      case 1: {
        loadImageFor(720906);
        this.firstHit = (this.selectedLevel == 0);
        loadImageFor(589832);
        loadImageFor(655369);
        this.random = new Random();
        break;
      }

      case 2: {
        // currentLevel has to be set before the level data is loaded, because the music choice in
        // stage 4 reads it.
        this.currentLevel = this.selectedLevel;
        unloadLevel(this.currentLevel);
        break;
      }

      case 3: {
        // Placing the player also centres the camera. The object setup below relies on the level
        // having been loaded in stage 2.
        resetPlayer();
        // shotImage is shared by shooter shots, traps, fireballs and the boss, so it is loaded if
        // any of them exist.
        if (this.level.shooterCount > 0 || this.level.trapCount > 0 || this.level.fireballCount > 0 || this.level.bossCount > 0) {
          loadImageFor(917517);
        }
        if (this.level.hookCount > 0) {
          loadImageFor(1114128);
        }
        if (this.level.snakeCount > 0 || this.level.shooterCount > 0) {
          loadImageFor(851980);
          if (this.level.shooterCount > 0) {
            loadImageFor(786443);
          }
          initSnakes();
        }
        if (this.level.ventCount > 0) {
          initVents();
        }
        initTraps();
        if (this.level.batCount > 0) {
          loadImageFor(983054);
          initBats();
        }
        if (this.level.bossCount > 0) {
          loadImageFor(1048591);
          initBoss();
        }
        break;
      }

      case 4: {
        loadImageFor(1179665);
        this.targetIndex = -1;
        this.elapsedTicks = 0;
        // Writes every wall's current on or off state into the tile grid, so the loaded level
        // starts consistent with wallOn.
        for (int i = 0; i < this.level.wallCount; i++) {
          updateWallTiles(i);
        }
        this.platformNode = new int[this.level.platformCount];
        for (int i = 0; i < this.level.platformCount; i++) {
          this.platformNode[i] = 0;
        }
        this.platformSub = new int[this.level.platformCount];
        clearProjectiles();
        initCrumbleRows();
        // Music choice: one track when a boss is present, one for levels from index 6 on, and one
        // for all other levels.
        if(this.soundOn) {
          this.sound.stopAll();
          if(this.level.bossCount > 0) {
            this.sound.loop(1703961, -1);
          } else if(this.currentLevel >= 6) {
            this.sound.loop(1835035, -1);
          } else {
            this.sound.loop(1769498, -1);
          }
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Advances the world by at most one fixed 60 ms step per call. Leftover time is capped at 60, so
   * at most one step waits: 125 ms gathered runs a step, keeps 65, caps it to 60, and the next 20
   * ms triggers the next step. Objects and popups receive the real elapsed time, while
   * updatePlayer counts a flat 60.
   */
  private void updateWorld(int elapsed) {
    if (this.slowTimer > 0) {
      this.slowTimer -= elapsed;
      if (this.slowTimer < 0) {
        this.slowTimer = 0;
      }
    }
    this.animTick += elapsed;
    // flagAnim is set by paint, so the two-frame toggle changes at most once per drawn frame and
    // at most every 128 ms.
    if (this.flagAnim && this.animTick > 128) {
      this.animFrame = (this.animFrame + 1) % 2;
      this.animTick -= 128;
      if (this.animTick > 128) {
        this.animTick = 128;
      }
      this.flagAnim = false;
    }
    this.tickAccum += elapsed;
    if (this.tickAccum < 60) {
      return;
    }
    updatePopups(elapsed);
    // The swing speeds up in the middle of each half swing: pulseValue(750) is 91, which adds 118,
    // while pulseValue(0) is 46, which adds 59.
    this.swingPhase = (this.swingPhase + 130 * pulseValue(this.swingPhase) / 100) % 3000;
    updateLevelObjects(elapsed);
    updatePlayer(elapsed);
    setupCamera();
    // Water and coin tiles are retiled only when animPhase crosses into the other 800 ms half.
    if (this.waterSlot != waterSlotOf()) {
      updateHazardRows();
    }
    updateTileAnimations();
    updateProjectiles();
    this.tickAccum -= 60;
    if (this.tickAccum > 60) {
      this.tickAccum = 60;
    }
  }

  protected void onSoundToggle() {
    boolean prev = this.soundOn;
    // Setting 3 equal to 0 means sound is on. Turning sound back on restarts the looping sound.
    if (this.settings.getValue(3) == 0) {
      this.soundOn = true;
    } else {
      this.soundOn = false;
    }
    this.sound.setEnabled(this.soundOn);
    if (!prev && this.soundOn) {
      this.sound.loop(1310739, -1);
    }
  }

  /**
   * Starts play. When setting 7 is 1 the current session continues, reopening a prepared dialog
   * and restarting the level music; otherwise a new game starts at the group chosen in setting 8,
   * with three lives and no ammo or score. Both paths clear input and dialog state and add
   * okCommand.
   */
  public void startLevel() {
    this.sound.stopAll();
    if (this.settings.getValue(7) == 1) {
      if (this.dialog.ready) {
        this.dialog.show(this.dialog.x, this.dialog.y, this.dialog.w, this.dialog.h, this.dialog.color, this.dialog.style, this.dialog.icon);
        this.dialog.setText(this.dialog.text);
      }
      if (this.resumeLevel) {
        this.selectedLevel = this.bestLevel;
        this.resumeLevel = false;
      }
      if(this.soundOn) {
        if(this.level.bossCount > 0) {
          this.sound.loop(1703961, -1);
        } else if(this.currentLevel >= 6) {
          this.sound.loop(1835035, -1);
        } else {
          this.sound.loop(1769498, -1);
        }
      }
      if (this.screenState != 1) {
        changeState(1);
      }
    } else {
      if (this.unlockedLevels <= 1) {
        this.selectedLevel = 0;
      } else {
        // Setting 8 values 3 to 8 pick the first level of a three-level group: 0, 3, 6, 9, 12 or
        // 15. Other values keep the current selectedLevel.
        switch (this.settings.getValue(8)) {
          case 3:
            this.selectedLevel = 0;
            break;
          case 4:
            this.selectedLevel = 3;
            break;
          case 5:
            this.selectedLevel = 6;
            break;
          case 6:
            this.selectedLevel = 9;
            break;
          case 7:
            this.selectedLevel = 12;
            break;
          case 8:
            this.selectedLevel = 15;
            break;
          default:
            break;
        }
      }
      this.score = 0;
      this.resumeLevel = false;
      this.livesLeft = 3;
      this.ammo = 0;
      this.score = 0;
      this.tickAccum = 0;
      this.resumeLevel = false;
      changeState(1);
    }
    this.pressedKeys = new boolean[9];
    this.heldKeys = new boolean[9];
    this.dialogDrawn = false;
    this.dialogOpen = false;
    this.pendingAction = 0;
    this.okCommand = new Command("", 2, 1);
    this.display.addCommand(this.okCommand, this.titleImage);
    this.settings.setValue(6, 0);
  }

  /**
   * Runs the action requested by onShow or onCommand, then clears the request so that it runs only
   * once.
   */
  public void flushPending() {
    switch (this.pendingAction) {
      case 1:
        this.display.removeCommand(this.okCommand);
        this.vibrator.vibrate(1);
        break;

      case 2:
        this.display.removeCommand(this.okCommand);
        this.sound.stopAll();
        this.vibrator.vibrate(2);
        break;

      default:
        break;
    }
    this.pendingAction = 0;
  }

  /**
   * Each state paints its own view; states 2 to 4 show the HUD under the result dialog. Setting
   * flagAnim lets updateWorld advance the two-frame animation once per painted frame.
   */
  public void paint(Graphics graphics, boolean redraw) {
    switch (this.screenState) {
      case 0:
        paintIntro(graphics);
        break;

      case 1:
        paintGame(graphics);
        break;

      case 2:
      case 3:
      case 4:
        drawHud(graphics);
        drawDialog(graphics);
        break;

      default:
        break;
    }
    this.flagAnim = true;
  }

  /**
   * The level title is drawn only once per loading pass (introDrawn), while the bar below is
   * redrawn on every paint.
   */
  public void paintIntro(Graphics graphics) {
    if (!this.introDrawn) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(9, 126, 160);
      this.font = Font.getFont(32, 1, 8);
      graphics.setFont(this.font);
      int levelGroup = -1;
      String text;
      if (this.selectedLevel != 15) {
        // Counts which three-level group selectedLevel belongs to. For level 4, groupStart goes -1
        // then 2 (both below 4), giving group 1 and levelInGroup 4 + 1 - 3 = 2, shown as "2 / 3".
        // Level 15 has a title of its own and no counter.
        for (int groupStart = -1; groupStart < 15 && groupStart < this.selectedLevel; groupStart += 3) {
          levelGroup++;
        }
        int levelInGroup = this.selectedLevel + 1 - levelGroup * 3;
        text = ResourceLoader.loadString(40 + levelGroup);
        String counter = new StringBuffer().append(levelInGroup).append(" / ").append(3).toString();
        graphics.drawString(counter, (this.screenWidth - this.font.stringWidth(counter)) / 2, this.screenHeight / 2 + 2 + this.font.getHeight(), 20);
      } else {
        text = ResourceLoader.loadString(45);
      }
      graphics.drawString(text, (this.screenWidth - this.font.stringWidth(text)) / 2, this.screenHeight / 2, 20);
      this.introDrawn = true;
    }
    // The bar is half the screen wide and 1/12 of that tall; a 176 px wide screen gives 88 by 7.
    int barW = this.screenWidth / 2;
    int barH = barW / 12;
    // loadStage/5 is integer division, so the bar stays empty until loadStage reaches 5 and then shows
    // full.
    int fillW = barW * (this.loadStage / 5);
    int barX = (this.screenWidth - barW) / 2;
    int barY = this.screenHeight / 2 - 2 - barH - this.screenWidth / 12;
    graphics.setColor(235, 131, 16);
    graphics.fillRect(barX, barY, fillW, barH);
    graphics.setColor(90, 90, 90);
    graphics.fillRect(barX + fillW, barY, barW - fillW, barH);
    graphics.setColor(16777215);
    graphics.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);
    graphics.setColor(9, 126, 160);
    graphics.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
  }

  /**
   * Draws the play view back to front: tiles, level objects, popups, player, pickup icon, aim
   * marker, HUD. Nothing is drawn while tileSheet is missing, which is before stage 1 of loading
   * or after releaseImages.
   */
  public void paintGame(Graphics graphics) {
    if (this.dialogOpen) {
      drawDialog(graphics);
    } else {
      if (this.tileSheet == null) {
        return;
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawTiles(graphics, 0, 0, this.screenWidth, this.screenHeight, this.cameraX, this.cameraY);
      drawLevelObjects(graphics, this.cameraX, this.cameraY);
      drawPopups(graphics, this.cameraX, this.cameraY);
      // While invulnerable, the player is drawn only on animFrame 0, which makes the sprite blink.
      if (this.invulnTimer <= 0 || this.animFrame == 0) {
        drawPlayer(graphics, this.cameraX, this.cameraY);
      }
      drawPopupIcon(graphics, this.cameraX, this.cameraY);
      if (this.hitKind != -1) {
        drawHitMarker(graphics, this.cameraX, this.cameraY);
      }
      drawHud(graphics);
    }
  }

  /**
   * Keeps a 10 by 12 tile buffer in step with the camera and blits it to fill the view. A first
   * fill or a jump of more than one tile redraws the whole block, a one-tile scroll redraws only
   * the new column and row, and no scroll redraws nothing.
   */
  public void drawTiles(Graphics graphics, int x0, int y0, int w, int h, int camX, int camY) {
    if (this.clampX) {
      if (camX < 0) {
        camX = 0;
      } else if (camX >= this.level.levelWidth * 20 - w) {
        camX = this.level.levelWidth * 20 - w;
      }
    } else if (camX < 0) {
      camX = camX % (this.level.levelWidth * 20) + this.level.levelWidth * 20;
    }
    if (this.clampY) {
      if (camY < 0) {
        camY = 0;
      } else if (camY >= this.level.levelHeight * 20 - h) {
        camY = this.level.levelHeight * 20 - h;
      }
    } else if (camY < 0) {
      camY = camY % (this.level.levelHeight * 20) + this.level.levelHeight * 20;
    }
    // Splits the camera into whole tiles and a pixel remainder; camX 47 gives tileX 2 and subX 7.
    int tileX = camX / 20;
    int tileY = camY / 20;
    int subX = camX % 20;
    int subY = camY % 20;
    int dx = tileX - cacheTileX;
    int dy = tileY - cacheTileY;
    // The buffer is a ring: drawTileUpdate places tile (tx, ty) at buffer column tx % 10 and row
    // ty % 12. A full redraw therefore splits the view at the wrap point into four blocks, with cx
    // and cy being where the first visible tile falls.
    if ((cacheTileX == -1 && this.clampX) || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
      Graphics g0 = PitfallCaves.screenGraphics;
      int baseX = camX - subX;
      int baseY = camY - subY;
      int mx = baseX % tileImages[0].getWidth();
      int my = baseY % tileImages[0].getHeight();
      int cx = tileX % 10;
      int cy = tileY % 12;
      int rw = 10 - cx;
      int rh = 12 - cy;
      drawTileBlock(g0, mx, my, tileX, tileY, rw, rh);
      drawTileBlock(g0, mx, my - cy * 20, tileX, tileY + rh, rw, cy);
      drawTileBlock(g0, mx - cx * 20, my, tileX + rw, tileY, cx, rh);
      drawTileBlock(g0, mx - cx * 20, my - cy * 20, tileX + rw, tileY + rh, cx, cy);
    } else if (dx != 0 || dy != 0) {
      Graphics g0 = PitfallCaves.screenGraphics;
      int colStart = 0;
      int rowStart = 0;
      int colOff = -1;
      int rowOff = -1;
      if (tileX < cacheTileX) {
        colStart = 20;
        rowOff = 0;
      } else if (tileX > cacheTileX) {
        colStart = -20;
        rowOff = 9;
      }
      if (tileY < cacheTileY) {
        rowStart = 20;
        colOff = 0;
      } else if (tileY > cacheTileY) {
        rowStart = -20;
        colOff = 11;
      }
      if (rowOff != -1) {
        int col = (tileX + rowOff) % this.level.levelWidth;
        int px = camX - subX + rowOff * 20;
        int py = camY - subY;
        int mx = px % tileImages[0].getWidth();
        int my = py % tileImages[0].getHeight();
        int idx = col + tileY * this.level.levelWidth;
        int n = 12;
        int k = 0;
        // Where the column runs past the level bottom, idx is wrapped back to the same column of
        // row 0 after the last real row, so the remaining slots take tiles from the top rows.
        if (tileY + n > this.level.levelHeight) {
          n = this.level.levelHeight - tileY;
          k = 12 - n;
        }
        for (int r = 0; r < 12; r++) {
          if (!this.clampY) {
            idx %= this.level.levelTiles.length;
          }
          int code = tileCode(this.level.levelTiles[idx]);
          g0.setClip(mx, my, 20, 20);
          // Codes 100 to 102 are drawn from spriteSheet at x offset 324 + (code - 99) * 20, so 102
          // is at 384. Other codes come from tileSheet laid out in rows of 20 px cells: code 23 on
          // a 200 px wide sheet is at x 60, y 40.
          if (code == 102 || code == 100 || code == 101) {
            g0.drawImage(this.spriteSheet, mx - 324 - ((code - 100) + 1) * 20, my, 20);
          } else {
            int sx = code * 20;
            int dxp = mx - sx % this.tileSheet.getWidth();
            int dyp = my - sx / this.tileSheet.getWidth() * 20;
            g0.drawImage(this.tileSheet, dxp, dyp, 20);
          }
          idx += this.level.levelWidth;
          my += 20;
          // Buffer coordinates wrap at the buffer image size, matching the ring layout.
          if (my >= tileImages[0].getHeight()) {
            my = 0;
          }
          if (r == n - 1) {
            idx %= this.level.levelWidth;
          }
        }
      }
      if (colOff != -1) {
        int row = (tileY + colOff) % this.level.levelHeight;
        int px = camX - subX;
        int py = camY - subY + colOff * 20;
        int mx = px % tileImages[0].getWidth();
        int my = py % tileImages[0].getHeight();
        int idx = tileX + row * this.level.levelWidth;
        int n = 10;
        int k = 0;
        if (tileX + n > this.level.levelWidth) {
          n = this.level.levelWidth - tileX;
          k = 10 - n;
        }
        for (int c = 0; c < 10; c++) {
          if (!this.clampX) {
            idx %= this.level.levelTiles.length;
          }
          int code = tileCode(this.level.levelTiles[idx]);
          if (code == 102 || code == 100 || code == 101) {
            g0.setClip(mx, my, 20, 20);
            g0.drawImage(this.spriteSheet, mx - 324 - ((code - 100) + 1) * 20, my, 20);
          } else {
            int sx = code * 20;
            g0.setClip(mx, my, 20, 20);
            int dxp = mx - sx % this.tileSheet.getWidth();
            int dyp = my - sx / this.tileSheet.getWidth() * 20;
            g0.drawImage(this.tileSheet, dxp, dyp, 20);
          }
          idx++;
          mx += 20;
          if (mx >= tileImages[0].getWidth()) {
            mx = 0;
          }
          if (c == n - 1) {
            idx -= this.level.levelWidth;
          }
        }
      }
    }
    // Records the block now in the buffer for the next comparison and for drawTileUpdate.
    cacheTileX = tileX;
    cacheTileY = tileY;
    // mx and my locate the first visible tile inside the wrapped buffer. Drawing the buffer at
    // four offsets, one image width and height apart, lines the wrapped parts up into a continuous
    // view shifted by the pixel remainder.
    int px = camX - subX;
    int py = camY - subY;
    int mx = px % tileImages[0].getWidth();
    int my = py % tileImages[0].getHeight();
    graphics.drawImage(tileImages[0], x0 - subX - mx, y0 - subY - my, 20);
    graphics.drawImage(tileImages[0], x0 - subX - mx, y0 - subY - my + tileImages[0].getHeight(), 20);
    graphics.drawImage(tileImages[0], x0 - subX - mx + tileImages[0].getWidth(), y0 - subY - my, 20);
    graphics.drawImage(tileImages[0], x0 - subX - mx + tileImages[0].getWidth(), y0 - subY - my + tileImages[0].getHeight(), 20);
  }

  /**
   * Paints a block of cols by rows tiles from tile (tx, ty) into the buffer at (x0, y0), each
   * through its own 20 px clip. The block is trimmed by one column or row where it would pass the
   * level edge.
   */
  private void drawTileBlock(Graphics graphics, int x0, int y0, int tx, int ty, int cols, int rows) {
    if (tx + cols > this.level.levelWidth) {
      cols--;
    }
    if (ty + rows > this.level.levelHeight) {
      rows--;
    }
    int y = y0;
    int idx = tx + ty * this.level.levelWidth;
    for (int r = 0; r < rows; r++) {
      int x = x0;
      int tIdx = idx;
      int c = 0;
      while (c < cols) {
        int code = tileCode(this.level.levelTiles[tIdx]);
        if (code == 102 || code == 100 || code == 101) {
          graphics.setClip(x, y, 20, 20);
          graphics.drawImage(this.spriteSheet, x - 324 - ((code - 100) + 1) * 20, y, 20);
        } else {
          int sx = code * 20;
          graphics.setClip(x, y, 20, 20);
          int dxp = x - sx % this.tileSheet.getWidth();
          int dyp = y - sx / this.tileSheet.getWidth() * 20;
          graphics.drawImage(this.tileSheet, dxp, dyp, 20);
        }
        x += 20;
        c++;
        tIdx++;
      }
      y += 20;
      idx += this.level.levelWidth;
    }
  }

  public void drawPopupIcon(Graphics graphics, int camX, int camY) {
    if (this.popupTimer > 0) {
      // The icon rises as it expires: popupTimer 800 gives 0 px, 400 gives 3 px, and 0 gives 5 px
      // above the player's head.
      int bob = 5 - 5 * this.popupTimer / 800;
      int px = this.playerX + 9 - camX;
      int py = this.playerY - 1 - camY - bob;
      drawSprite(graphics, this.popupKind, px, py, true);
    }
  }

  public void drawPopups(Graphics graphics, int camX, int camY) {
    for (int i = 0; i < 5; i++) {
      if (this.popupKinds[i] != -1 && this.popupLife[i] > 0) {
        drawSprite(graphics, this.popupKinds[i], this.popupX[i] - camX, this.popupY[i] - camY, true);
      }
    }
  }

  public void drawHitMarker(Graphics graphics, int camX, int camY) {
    if (this.hitFar) {
      drawSprite(graphics, 8, this.hitX - camX, this.hitY - camY, true);
    } else {
      drawSprite(graphics, 9, this.hitX - camX, this.hitY - camY, true);
    }
  }

  /**
   * Lives at the left (blinking while slowTimer runs), coins centred and ammo right-aligned.
   * drawSprite applies the centring and right-alignment offsets for kinds 3 and 4.
   */
  public void drawHud(Graphics graphics) {
    int hy1 = 3;
    int hx = 4;
    if (this.slowTimer == 0 || this.animFrame == 1) {
      drawSprite(graphics, 2, hx, hy1, false);
    }
    drawSprite(graphics, 3, this.screenWidth / 2, hy1, false);
    drawSprite(graphics, 4, this.screenWidth - 4, hy1, false);
  }

  /**
   * Objects are drawn in a fixed order, so later groups overlap earlier ones, and the light glows
   * go over everything else.
   */
  public void drawLevelObjects(Graphics graphics, int camX, int camY) {
    for (int i = 0; i < this.level.platformCount; i++) {
      drawPlatform(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.blockCount; i++) {
      drawBlock(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.snakeCount; i++) {
      drawEnemy(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.batCount; i++) {
      drawBat(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.trapCount; i++) {
      drawTrap(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.wallCount; i++) {
      drawWallFlash(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.ropeCount; i++) {
      drawRope(graphics, i, camX, camY);
    }
    for (int i = 0; i < this.level.ventCount; i++) {
      if (this.level.ventOn[i]) {
        drawVent(graphics, i, camX, camY);
      }
    }
    if (this.level.bossCount > 0) {
      drawBoss(graphics, camX, camY);
    }
    drawProjectiles(graphics, camX, camY);
    for (int i = 0; i < this.level.lightCount; i++) {
      drawLight(graphics, i, this.cameraX, this.cameraY);
    }
  }

  public void drawLight(Graphics graphics, int i, int camX, int camY) {
    int px = this.level.lightX[i] - camX;
    int py = this.level.lightY[i] - camY;
    if (overlapsScreen(px, py, 60, 60)) {
      graphics.setClip(px, py, 60, 60);
      graphics.drawImage(this.glowImage, px, py, 20);
    }
  }

  /**
   * Shot types 6 and 7 draw the 12 px shot with a 60 px glow centred on it, since 24 + 6 equals
   * half of 60. Any other non-empty type draws drawSprite of the same kind number.
   */
  public void drawProjectiles(Graphics graphics, int camX, int camY) {
    for (int i = 0; i < 8; i++) {
      int sx = (this.projX[i] >> 7) - camX;
      int sy = (this.projY[i] >> 7) - camY;
      if (this.projType[i] == 6) {
        graphics.setClip(sx, sy, 12, 12);
        graphics.drawImage(this.shotImage, sx, sy, 20);
        if (overlapsScreen(sx - 24, sy - 24, 60, 60)) {
          graphics.setClip(sx - 24, sy - 24, 60, 60);
          graphics.drawImage(this.glowImage, sx - 24, sy - 24, 20);
        }
      } else if (this.projType[i] == 7) {
        graphics.setClip(sx, sy, 12, 12);
        graphics.drawImage(this.shotImage, sx, sy, 20);
        if (overlapsScreen(sx - 24, sy - 24, 60, 60)) {
          graphics.setClip(sx - 24, sy - 24, 60, 60);
          graphics.drawImage(this.glowImage, sx - 24, sy - 24, 20);
        }
      } else if (this.projType[i] != 0) {
        drawSprite(graphics, this.projType[i], sx, sy, true);
      }
    }
  }

  /**
   * Draws one icon by kind from numberImage, or from spriteSheet for kinds 8 and 9. The switch
   * gives the cell's x offset and size in the strip, plus alignment shifts. Kinds 2, 3 and 4 also
   * draw their counter after the icon. Unlisted kinds get a zero-size clip.
   */
  public void drawSprite(Graphics graphics, int kind, int x, int y, boolean centered) {
    int srcY = 0;
    int srcX;
    int w;
    int h;
    switch (kind) {
      case 1:
        srcX = 152;
        w = 9;
        h = 9;
        break;

      case 2:
        srcX = 100;
        w = 13;
        h = 11;
        break;

      case 3:
        srcX = 139;
        w = 13;
        h = 13;
        // Centres icon and counter together: coinCount 12 has a digitWidth of 21, so x moves left
        // by (13 + 21) / 2 = 17.
        x -= (w + digitWidth(this.coinCount)) / 2;
        break;

      case 4:
        srcX = 113;
        w = 13;
        h = 13;
        // Right-aligns icon and counter at the given x: ammo 10 moves x left by 13 + 21 = 34.
        x -= w + digitWidth(this.ammo);
        break;

      case 8:
        w = 26;
        h = 26;
        srcX = 228;
        break;

      case 9:
        w = 26;
        h = 26;
        srcX = 254;
        break;

      case 10:
        h = 13;
        w = 30;
        srcX = 161;
        y += 5;
        x -= 2 * w / 9;
        break;

      case 11:
        h = 13;
        w = 30;
        y += 5;
        x += 2 * w / 9;
        srcX = 191;
        break;

      case 12:
        srcX = 247;
        w = 13;
        h = 13;
        break;

      case 13:
        srcX = 221;
        w = 13;
        h = 13;
        break;

      case 14:
        srcX = 234;
        w = 13;
        h = 13;
        break;

      case 17:
        // Kinds 17 to 19 use the same cells as 2, 4 and 3, raised by half their height. They serve
        // as the pickup icons shown for lives, ammo and coins.
        srcX = 100;
        w = 13;
        h = 11;
        y -= h / 2;
        break;

      case 18:
        w = 13;
        h = 13;
        srcX = 113;
        y -= h / 2;
        break;

      case 19:
        srcX = 139;
        w = 13;
        h = 13;
        y -= h / 2;
        break;

      default:
        srcX = 0;
        w = 0;
        h = 0;
        break;
    }
    if (centered) {
      x -= w / 2;
      y -= h / 2;
    }
    // The action sprite's width grows as stunTimer runs down: 500 gives 0, clamped to 1, and 140
    // gives 360 / 12 = 30. Kind 10 shifts x and srcX by 30 - w so it reveals from its right edge;
    // kind 11 reveals from its left edge.
    if (kind == 10) {
      w = (500 - this.stunTimer) / 12;
      if (w > 30) {
        w = 30;
      }
      if (w < 1) {
        w = 1;
      }
      x += 30 - w;
      srcX += 30 - w;
    } else if (kind == 11) {
      w = (500 - this.stunTimer) / 12;
      if (w < 1) {
        w = 1;
      }
      if (w > 30) {
        w = 30;
      }
    }
    if (kind != 8 && kind != 9) {
      if (overlapsScreen(x, y, w, h)) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(this.numberImage, x - srcX, y - srcY, 20);
      }
    } else {
      graphics.setClip(x, y, w, h);
      graphics.drawImage(this.spriteSheet, x - srcX, y, 20);
    }
    int tx = x + (w + 1);
    if (kind == 2) {
      drawNumber(graphics, this.livesLeft, tx, y, 1);
    } else if (kind == 3) {
      drawNumber(graphics, this.coinCount, tx, y, 1);
    } else if (kind == 4) {
      drawNumber(graphics, this.ammo, tx, y, 1);
    }
  }

  /**
   * Draws digits right to left, each 10 px wide cell at digit * 10 in numberImage, with a 1 px
   * gap. For 305 with minDigits 1, there are 3 digits, and 5, 0 and 3 are drawn at x + 22, x + 11
   * and x. minDigits 1 makes the value 0 draw as "0".
   */
  public void drawNumber(Graphics graphics, int value, int x, int y, int minDigits) {
    int digitW = 10;
    int digitH = 13;
    int digits = 0;
    int tmp = value;
    while (tmp > 0 || minDigits > digits) {
      digits++;
      tmp /= 10;
    }
    int dx = x + (digitW + 1) * (digits - 1);
    while (value > 0 || minDigits > 0) {
      int digit = value % 10;
      value /= 10;
      graphics.setClip(dx, y, digitW, digitH);
      graphics.drawImage(this.numberImage, dx - digit * digitW, y, 20);
      dx -= digitW + 1;
      minDigits--;
    }
  }

  /**
   * Width reserved for a counter, used by drawSprite's alignment: 7 gives 11 and 45 gives 21.
   */
  public int digitWidth(int value) {
    int digits = 1;
    for (int t = value / 10; t != 0; t /= 10) {
      digits++;
    }
    return digits * 10 + 1;
  }

  /**
   * Draws a platform as 20 px tiles from spriteSheet, skipping tiles off screen.
   */
  public void drawPlatform(Graphics graphics, int i, int camX, int camY) {
    int px = this.level.platformX[i] - camX;
    int py = this.level.platformY[i] - camY;
    int pw = this.level.platformW[i];
    int ph = this.level.platformH[i];
    if (overlapsScreen(px, py, pw, ph)) {
      for (int row = 0; row < ph; row += 20) {
        for (int col = 0; col < pw; col += 20) {
          if (overlapsScreen(px + col, py + row, 20, 20)) {
            graphics.setClip(px + col, py + row, 20, 20);
            graphics.drawImage(this.spriteSheet, px + col - 324, py + row, 20);
          }
        }
      }
    }
  }

  public void drawBlock(Graphics graphics, int i, int camX, int camY) {
    int px = this.level.blockX[i] - camX;
    int py = this.level.blockY[i] - camY;
    int bw = this.level.blockW[i];
    int bh = this.level.blockH[i];
    // updateMovingBlock lowers a block by up to 26 px, and only the part above 19 px of travel
    // stays visible: 10 px down leaves 9 px drawn, and 19 px or more hides it entirely.
    int visibleH = 19 - (this.level.blockY[i] - this.level.blockBaseY[i]);
    if (overlapsScreen(px, py, bw, bh) && visibleH > 0) {
      for (int row = 0; row < bh; row += 20) {
        for (int col = 0; col < bw; col += 20) {
          if (overlapsScreen(px + col, py + row, 20, visibleH)) {
            graphics.setClip(px + col, py + row, 20, visibleH);
            graphics.drawImage(this.spriteSheet, px + col - 324, py + row, 20);
          }
        }
      }
    }
  }

  public void drawWallFlash(Graphics graphics, int i, int camX, int camY) {
    // A wall that has just switched is filled white for one frame. The flag is cleared only after
    // an on-screen draw, so a switch made off screen flashes when it comes into view.
    if (this.level.wallFlash[i]) {
      int px = this.level.wallX[i] * 20 - camX;
      int py = this.level.wallY[i] * 20 - camY;
      int pw = this.level.wallW[i] * 20;
      int ph = this.level.wallH[i] * 20;
      if (overlapsScreen(px, py, pw, ph)) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(px, py, pw, ph);
        this.level.wallFlash[i] = false;
      }
    }
  }

  /**
   * A hooked rope is drawn as a straight grey double line with the hook at its end. Other ropes
   * are drawn segment by segment, getting lighter toward the end: with 5 nodes, shade is 0, 12, 24
   * and 36.
   */
  public void drawRope(Graphics graphics, int i, int camX, int camY) {
    int x0 = ropeX(i, 0) - camX;
    int y0 = ropeY(i, 0) - camY;
    int x1 = ropeX(i, this.level.ropeLen[i] - 1) - camX;
    int y1 = ropeY(i, this.level.ropeLen[i] - 1) - camY;
    if (ropeOnScreen(i)) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.level.ropeHooked[i]) {
        graphics.setColor(170, 170, 170);
        graphics.drawLine(x0, y0, x1, y1);
        graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
        graphics.setClip(x1 - 10, y1, 21, 20);
        graphics.drawImage(this.hookImage, x1 - 10, y1, 20);
      } else {
        for (int seg = 0; seg < this.level.ropeLen[i] - 1; seg++) {
          int shade = 48 * seg / (this.level.ropeLen[i] - 1);
          int nx = ropeX(i, seg + 1) - camX;
          int ny = ropeY(i, seg + 1) - camY;
          graphics.setColor(210 + shade, 190 + shade, 82 + shade);
          graphics.drawLine(x0, y0, nx, ny);
          graphics.drawLine(x0 + 1, y0, nx + 1, ny);
          x0 = nx;
          y0 = ny;
        }
      }
    }
  }

  public void drawEnemy(Graphics graphics, int i, int camX, int camY) {
    if (this.level.enemyHealth[i] > 0) {
      int px = this.level.enemyX[i] - camX;
      int py = this.level.enemyY[i] - camY;
      int frameOffset;
      // The strip holds width / 35 frames. The second half is used for enemyFacing 1.
      if (this.level.enemyFacing[i] == 1) {
        frameOffset = this.snakeImage.getWidth() / 35 / 2;
      } else {
        frameOffset = 0;
      }
      // snakeFrame is shared by all enemies and wraps at half the strip; the other half holds the
      // mirrored frames used for enemyFacing 1.
      if (this.snakeFrame >= this.snakeImage.getWidth() / 35 / 2) {
        this.snakeFrame = 0;
      }
      int frame = frameOffset + this.snakeFrame;
      if (overlapsScreen(px, py, 35, 29)) {
        graphics.setClip(px, py, 35, 29);
        // -666 marks an enemy that never shoots; others use the alternate strip and show a glowing
        // shot when their reload (enemyCooldown) has reached 0.
        if (this.level.enemyCooldown[i] != -666) {
          graphics.drawImage(this.shooterImage, px - frame * 35, py, 20);
        } else {
          graphics.drawImage(this.snakeImage, px - frame * 35, py, 20);
        }
        if (this.level.enemyCooldown[i] <= 0 && this.level.enemyCooldown[i] != -666) {
          int hx = px + 9;
          if (overlapsScreen(hx - 24, py - 24, 60, 60)) {
            graphics.setClip(hx - 24, py - 24, 60, 60);
            graphics.drawImage(this.glowImage, hx - 24, py - 24, 20);
          }
          graphics.setClip(hx, py, 12, 12);
          graphics.drawImage(this.shotImage, hx, py, 20);
        }
      }
    } else if (this.level.enemyRespawn[i] != -666 && this.level.enemyRespawn[i] < 400 && this.level.enemyHealth[i] != -1) {
      addPopup(13, this.level.enemyPathX[i][0] + 17, this.level.enemyPathY[i][0] + 14);
      this.level.enemyHealth[i] = -1;
    }
  }

  public void drawBat(Graphics graphics, int i, int camX, int camY) {
    int px = (this.batFixedX[i] >> 9) - camX;
    int py = (this.batFixedY[i] >> 9) - camY;
    if (this.batHp[i] > 0 && overlapsScreen(px, py, 30, 13)) {
      int startFrame = 0;
      // With three 30 px frames, frames becomes 4 and frame 3 draws as frame 1, so the wings cycle
      // 0, 1, 2, 1 at 250 ms each.
      int frames = this.batImage.getWidth() / 30;
      if (frames > 2) {
        frames++;
      }
      int frame = startFrame + this.timerPhase / 250 % frames;
      int adj = 0;
      if (frame == 3) {
        adj = 2;
      }
      graphics.setClip(px, py, 30, 13);
      graphics.drawImage(this.batImage, px - (frame - adj) * 30, py, 20);
    }
  }

  public void drawTrap(Graphics graphics, int i, int camX, int camY) {
    if (this.level.trapBox[i * 5 + 4] == 1) {
      int px = this.level.trapX[i] - camX;
      int py = this.level.trapY[i] - camY;
      // Bouncing traps (trapFireball set) are only drawn while airborne; the others always show with
      // a two-dot trail.
      if ((overlapsScreen(px, py, 12, 12) || overlapsScreen(px - 24, py - 24, 60, 60)) && ((!this.trapReady[i] && this.level.trapFireball[i]) || !this.level.trapFireball[i])) {
        // The glow goes first so that the shot and its trail dots are drawn over it. The dots come
        // from the shot image at x offsets 12 and 20 and lag behind by three and six steps.
        graphics.setClip(px - 24, py - 24, 60, 60);
        graphics.drawImage(this.glowImage, px - 24, py - 24, 20);
        if (!this.level.trapFireball[i]) {
          int ax = this.level.trailX3[i] - camX;
          int ay2 = this.level.trailY3[i] - camY;
          int bx = this.level.trailX6[i] - camX;
          int by = this.level.trailY6[i] - camY;
          graphics.setClip(bx, by, 5, 5);
          graphics.drawImage(this.shotImage, bx - 12 - 8, by, 20);
          graphics.setClip(ax, ay2, 8, 8);
          graphics.drawImage(this.shotImage, ax - 12, ay2, 20);
        }
        graphics.setClip(px, py, 12, 12);
        graphics.drawImage(this.shotImage, px, py, 20);
      }
    }
  }

  public void drawBoss(Graphics graphics, int camX, int camY) {
    if (this.level.bossBox[4] == 1) {
      boolean bossVisible = this.bossHp[0] > 0;
      int px = this.level.bossX[0] - camX;
      int py = this.level.bossY[0] - camY;
      if (bossVisible && overlapsScreen(px, py, 60, 80)) {
        graphics.setClip(px, py, 60, 80);
        graphics.drawImage(this.bossImage, px - this.bossFrame * 60, py, 20);
        // The bar is half the screen wide at full health: health 4 of 8 on a 176 px screen fills
        // 176 * 4 / 8 / 2 = 44 px. It never shows less than 1 px.
        int barW = this.screenWidth * this.bossHp[0] / 8 / 2;
        int halfW = this.screenWidth / 2;
        int barH = this.screenHeight / 40;
        int barX = (this.screenWidth - halfW) / 2;
        int barY = this.screenHeight - 6 - barH;
        if (barW <= 0) {
          barW = 1;
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(80, 70, 65);
        graphics.drawRect(barX - 2, barY - 2, halfW + 3, barH + 3);
        graphics.setColor(255, 235, 220);
        graphics.drawRect(barX - 1, barY - 1, halfW + 1, barH + 1);
        graphics.setColor(192, 0, 0);
        graphics.fillRect(barX, barY, barW, barH);
        graphics.setColor(165, 155, 150);
        graphics.fillRect(barX + barW, barY, halfW - barW, barH);
      }
    }
  }

  private void drawVent(Graphics graphics, int i, int camX, int camY) {
    if (overlapsScreen(this.level.ventX[i] * 20 - this.cameraX, this.level.ventY[i] * 20 - this.cameraY, this.level.ventW[i] * 20, this.level.ventH[i] * 20)) {
      // Walks the compact particle list up to its 666 end marker. Particles within the outer fifth
      // of the vent width use one frame; the others use a frame chosen by drift direction.
      for (int j = 0; this.particleX[i][j] != 666; j++) {
        int vx = this.particleX[i][j] + this.particleOriginX[i] - 3;
        int vy = this.particleY[i][j] + this.particleOriginY[i];
        if (this.particleX[i][j] < this.particleMaxX[i] / 5 || this.particleX[i][j] > this.particleMaxX[i] - this.particleMaxX[i] / 5) {
          graphics.setClip(vx, vy, 11, 11);
          graphics.drawImage(this.spriteSheet, vx - 180, vy - 7, 3);
        } else if (this.particleDir[i][j] == 0) {
          graphics.setClip(vx, vy, 11, 11);
          graphics.drawImage(this.spriteSheet, vx - 191, vy - 7, 3);
        } else {
          graphics.setClip(vx, vy, 11, 11);
          graphics.drawImage(this.spriteSheet, vx - 169, vy - 7, 3);
        }
      }
    }
  }

  public void drawPlayer(Graphics graphics, int camX, int camY) {
    int px = this.playerX - camX;
    int py = this.playerY - camY;
    // On a rope the sprite shifts 4 px toward the rope, following facing.
    if (this.playerState == 4) {
      if (this.facing == 1) {
        px -= 4;
      } else if (this.facing == 0) {
        px += 4;
      }
    }
    // On sink tiles the sprite is cut to 23 px to look half sunk.
    if (onSinkTile()) {
      // Each facing has six 19 px frames, so right-facing frames are 6 to 11.
      int frame = this.facing * 6 + playerFrame();
      graphics.setClip(px, py, 19, 23);
      graphics.drawImage(this.spriteSheet, px - frame * 19, py, 20);
      drawPlayerEffects(graphics, px, py);
    } else {
      int frame = this.facing * 6 + playerFrame();
      graphics.setClip(px, py, 19, 31);
      graphics.drawImage(this.spriteSheet, px - frame * 19, py, 20);
      drawPlayerEffects(graphics, px, py);
    }
  }

  /**
   * Picks the frame within one facing: 5 during an action, 0 or 1 walking and 2 idle on floor or
   * platform, 3 or 4 on a rope or climbing (4 when still), 3 while holding a grab tile, and 0 in
   * the air.
   */
  public int playerFrame() {
    if (this.stunTimer > 0) {
      return 5;
    }
    if ((hitFloor(this.playerX, this.playerY, this.lastVelocityX, this.velocityY) && (this.playerState == 0 || this.playerState == 2 || this.playerState == 5 || this.playerState == 7)) || this.playerState == 8) {
      if (!this.pressedKeys[3] && !this.pressedKeys[5] && !this.pressedKeys[6] && !this.pressedKeys[1] && !this.pressedKeys[8] && !this.pressedKeys[7]) {
        return 2;
      }
      return this.animFrame;
    }
    if (this.playerState == 4) {
      if (!this.pressedKeys[0] && !this.pressedKeys[2]) {
        return 4;
      }
      return 3 + this.animFrame;
    }
    if (this.playerState == 3) {
      if (!this.pressedKeys[0] && !this.pressedKeys[5] && !this.pressedKeys[6] && !this.pressedKeys[2] && !this.pressedKeys[7] && !this.pressedKeys[8]) {
        return 4;
      }
      return 3 + this.animFrame;
    }
    if (this.playerState == 6) {
      return 3;
    }
    return 0;
  }

  /**
   * True only when moving left with the box's left probe exactly at the first pixel of a tile, and
   * a class 3 tile lies just left of it at the top or bottom probe. sweepDown moves in 1 px steps,
   * so it always stops on such a boundary.
   */
  public boolean blockedLeft(int x, int y, int vx, int vy) {
    if (vx >= 0) {
      return false;
    }
    int top = topY(y, 31);
    int bottom = bottomY(y, 31);
    int edgeX = leftX(x, 19) - 1;
    if (edgeX % 20 != 19) {
      return false;
    }
    if (this.solidTable[tileAt(edgeX, bottom)] == 3) {
      return true;
    }
    return this.solidTable[tileAt(edgeX, top)] == 3;
  }

  public boolean blockedRight(int x, int y, int vx, int vy) {
    if (vx <= 0) {
      return false;
    }
    int top = topY(y, 31);
    int bottom = bottomY(y, 31);
    int edgeX = rightX(x, 19) + 1;
    // The probe just right of the box must be the first pixel of a tile; otherwise nothing can
    // block yet.
    if (edgeX % 20 != 0) {
      return false;
    }
    if (this.solidTable[tileAt(edgeX, bottom)] == 3) {
      return true;
    }
    return this.solidTable[tileAt(edgeX, top)] == 3;
  }

  public boolean blockedSide(int x, int y, int vx, int vy) {
    return blockedRight(x, y, vx, vy) || blockedLeft(x, y, vx, vy);
  }

  /**
   * True only when moving up with the top probe at a tile's top row, and a class 3 tile lies
   * directly above at the left or right probe.
   */
  public boolean hitCeiling(int x, int y, int vx, int vy) {
    if (vy >= 0) {
      return false;
    }
    int top = topY(y, 31) - 1;
    int right = rightX(x, 19);
    int left = leftX(x, 19);
    if (top % 20 != 19) {
      return false;
    }
    if (this.solidTable[tileAt(right, top)] == 3) {
      return true;
    }
    return this.solidTable[tileAt(left, top)] == 3;
  }

  /**
   * Requires the pixel below the foot probe to be a tile's top row. Class 3 always holds the
   * player, class 2 holds unless dropping (state 2), and a sink tile under the left probe also
   * counts as floor.
   */
  public boolean hitFloor(int x, int y, int vx, int vy) {
    if (vy < 0) {
      return false;
    }
    int bottom = bottomY(y, 31) + 1;
    int right = rightX(x, 19);
    int left = leftX(x, 19);
    if (bottom % 20 != 0) {
      return false;
    }
    int t1 = this.solidTable[tileAt(right, bottom)];
    boolean dropping = this.playerState == 2;
    if (t1 != 3 && (dropping || t1 != 2)) {
      int t2 = this.solidTable[tileAt(left, bottom)];
      return t2 == 3 || (!dropping && t2 == 2) || onSinkTile();
    }
    return true;
  }

  /**
   * Sweeps the feet from the previous y to the new y and tests the range against each platform's
   * and block's previous and current top. targetIndex keeps the last object whose height matched
   * even without horizontal overlap, but true is returned only with overlap. Blocks are numbered
   * after platforms.
   */
  public boolean checkTargets(int x, int y, int vy, int prevY) {
    int top = bottomY(y, 31) + 1;
    int right = rightX(x, 19);
    int left = leftX(x, 19);
    int ty2 = bottomY(prevY, 31) + 1;
    int lo;
    int hi;
    if (ty2 > top) {
      lo = top;
      hi = ty2;
    } else {
      lo = ty2;
      hi = top;
    }
    this.targetIndex = -1;
    this.targetDx = 0;
    this.targetDy = 0;
    for (int i = 0; i < this.level.platformCount; i++) {
      if (vy >= 0 && ((lo <= this.level.platformY[i] && hi >= this.level.platformPrevY[i]) || (lo <= this.level.platformPrevY[i] && hi >= this.level.platformY[i]))) {
        this.targetIndex = i;
        if (right > this.level.platformX[i] && left < this.level.platformX[i] + this.level.platformW[i]) {
          return true;
        }
      }
    }
    for (int i = 0; i < this.level.blockCount; i++) {
      if (vy >= 0 && ((lo <= this.level.blockY[i] && hi >= this.level.blockPrevY[i]) || (lo <= this.level.blockPrevY[i] && hi >= this.level.blockY[i]))) {
        this.targetIndex = i + this.level.platformCount;
        if (right > this.level.blockX[i] && left < this.level.blockX[i] + this.level.blockW[i]) {
          return true;
        }
      }
    }
    return false;
  }

  public void breakTiles(int x, int y, int vx, int vy) {
    int leftTileX = -1;
    int leftTileY = -1;
    int rightTileX = -1;
    int rightTileY = -1;
    int bottom = bottomY(y, 31) + 1;
    // Only tiles stood on start crumbling: a tile at full 1500 drops to 1499, which starts its
    // countdown in updateCrumbleRow.
    if (vy >= 0 && bottom % 20 == 0) {
      // The probes sit 7 px inside the 19 px box, so standing on a crumble tile with either foot
      // probe starts it.
      int right = rightX(x, 19);
      int left = leftX(x, 19);
      int b1 = tileAtRaw(left, bottom);
      if (b1 == 100 || b1 == 101) {
        leftTileX = left / 20;
        leftTileY = bottom / 20;
      }
      int b2 = tileAtRaw(right, bottom);
      if (b2 == 100 || b2 == 101) {
        rightTileX = right / 20;
        rightTileY = bottom / 20;
      }
    }
    if (leftTileX != -1) {
      for (int i = 0; i < this.level.crumbleCount; i++) {
        int off = leftTileX - this.level.crumbleX[i];
        if (this.level.crumbleY[i] == leftTileY && off >= 0 && off < this.level.crumbleLen[i] && this.level.crumbleState[i][off] == 1500) {
          this.level.crumbleState[i][off] = 1499;
        }
      }
    }
    if (rightTileX != -1) {
      for (int i = 0; i < this.level.crumbleCount; i++) {
        int off = rightTileX - this.level.crumbleX[i];
        if (this.level.crumbleY[i] == rightTileY && off >= 0 && off < this.level.crumbleLen[i] && this.level.crumbleState[i][off] == 1500) {
          this.level.crumbleState[i][off] = 1499;
        }
      }
    }
  }

  /**
   * Touching an active vent area launches the player up at -300 in state 9.
   */
  public void checkVents(int x, int y, int vx, int vy) {
    int top = bottomY(y, 31) + 1;
    int right = rightX(x, 19);
    int left = leftX(x, 19);
    for (int i = 0; i < this.level.ventCount; i++) {
      if (this.level.ventOn[i] && top <= (this.level.ventY[i] + this.level.ventH[i]) * 20 && top >= this.level.ventY[i] * 20 && right >= this.level.ventX[i] * 20 && left <= (this.level.ventX[i] + this.level.ventW[i]) * 20) {
        this.velocityY = -300;
        setState(9);
      }
    }
  }

  /**
   * Charge effect: 22 px frames from spriteSheet x 280, 2 px left and 4 px down of the player.
   * During an action, the directional sprite 10 or 11 is drawn near the player's middle.
   */
  public void drawPlayerEffects(Graphics graphics, int x, int y) {
    if (this.hitTimer > 0 || this.jumping) {
      x -= 2;
      y += 4;
      int frame = this.animFrame;
      graphics.setClip(x, y, 22, 22);
      graphics.drawImage(this.spriteSheet, x - frame * 22 - 280, y, 20);
    }
    if (this.stunTimer > 0) {
      x += 9;
      y += 15;
      if (this.facing == 0) {
        drawSprite(graphics, 10, x, y, true);
      } else {
        drawSprite(graphics, 11, x, y, true);
      }
    }
  }

  public void drawDialog(Graphics graphics) {
    if (this.dialogDrawn) {
      this.dialog.paint(graphics);
    } else {
      // The first call configures a box 2 px from the left edge, starting at 1/6 of the screen
      // height and 2/3 of it tall, and sets its text. Later calls only repaint it.
      this.dialog.show(2, this.screenHeight / 6, this.screenWidth - 4, 2 * this.screenHeight / 3, 255, 1, null);
      this.dialog.setText(this.dialogText);
      this.dialogDrawn = true;
    }
  }

  /**
   * One fixed 60 ms player step. Input changes velocities first, then the player moves with
   * collision, is caught by climbs, grabs or ropes, resolves friction and riding, collects pickups
   * and triggers, searches for a target, and finally checks crumbles, vents and sink tiles.
   */
  private void updatePlayer(int elapsed) {
    int oldY = this.playerY;
    this.elapsedTicks += 60;
    if (this.popupTimer > 0) {
      this.popupTimer -= 60;
      if (this.popupTimer < 0) {
        this.popupTimer = 0;
      }
    }
    if (this.stunTimer > 0) {
      this.stunTimer -= 60;
      if (this.stunTimer < 0) {
        this.stunTimer = 0;
      }
    }
    if (this.jumping) {
      this.jumpTimer += 60;
      if (this.jumpTimer > 1400) {
        this.jumpTimer = 1400;
      }
    }
    if (this.hitTimer > 0) {
      this.hitTimer -= 60;
      if (this.hitTimer < 0) {
        this.hitTimer = 0;
      }
    }
    updateMovement();
    // Fixed units per step are velocity * 20 / 12, so 370 gives 616, about 4.8 px. The horizontal
    // part uses the previous step's velocity.
    int vxTarget = 20 * this.lastVelocityX / 12;
    int vyTarget = 20 * this.velocityY / 12;
    this.lastVelocityX = this.velocityX;
    // Gravity adds 200 per step in the airborne states, up to 600. That is at most 1000 units,
    // about 7.8 px, of fall per step.
    if (this.playerState == 1 || this.playerState == 2 || this.playerState == 5 || this.playerState == 7) {
      this.velocityY += 200;
      if (this.velocityY > 600) {
        this.velocityY = 600;
      }
    }
    if (this.invulnTimer > 0) {
      this.invulnTimer -= 60;
      if (this.invulnTimer < 0) {
        this.invulnTimer = 0;
      }
    }
    if (this.invulnTimer == 0 && touchingHarm()) {
      loseLife();
    }
    if (this.playerState == 3) {
      this.lastVelocityX = 0;
      this.velocityX = 0;
      vxTarget = 0;
    } else if (this.playerState == 6) {
      this.lastVelocityX = 0;
      this.velocityX = 0;
      this.velocityY = 0;
      vxTarget = 0;
      vyTarget = 0;
    } else if (this.playerState == 4) {
      // On a rope, the position is the interpolated rope point moved by 9 and 15 px, so the 19 by
      // 31 box hangs centred on it.
      setPosX(interpX(this.ropeIndex, this.ropePos) - 9 << 7);
      setPosY(interpY(this.ropeIndex, this.ropePos) - 15 << 7);
    } else if (this.playerState == 8) {
      // A rider follows the platform's last move, and the vertical move snaps the feet onto its
      // top edge.
      vxTarget += this.targetDx;
      if (this.targetIndex < this.level.platformCount) {
        vyTarget = this.level.platformY[this.targetIndex] - (bottomY(this.playerY, 31) + 1) << 7;
      } else {
        vyTarget = this.level.blockY[this.targetIndex - this.level.platformCount] - (bottomY(this.playerY, 31) + 1) << 7;
      }
    }
    if (this.playerState == 4) {
      setPosX(this.posXFixed + 20 * vxTarget / 12);
      setPosY(this.posYFixed + 20 * vyTarget / 12);
    } else {
      // Vertical movement goes first so that sweepMove can set slopeFactor, which then scales the
      // horizontal move. clampPlayer finally keeps the box inside the level.
      setPosY(sweepMove(this.posXFixed, this.posYFixed, vyTarget));
      vxTarget = this.slopeFactor * vxTarget / 1024;
      setPosX(sweepDown(this.posXFixed, this.posYFixed, vxTarget));
      clampPlayer();
    }
    if (canClimbUp(this.playerX, this.playerY, 19, 31, vxTarget, 0)) {
      if (this.playerState == 1 || this.playerState == 5 || this.playerState == 7) {
        setState(3);
      }
    } else if (canClimbDown(this.playerX, this.playerY, 19, 31, vxTarget, 0)) {
      if (this.playerState == 1 || this.playerState == 5 || this.playerState == 7) {
        setState(3);
      }
    } else if (ladderTopAbove(this.playerX, this.playerY, 19, 31, vxTarget, 0)) {
      // A grab snaps the player to the tile: on the left, x = tile * 20 - 6 + 10 and y = tile * 20
      // + 5 - 4; on the right, x = tile * 20 + 6 - 10. It is skipped for the tile just released in
      // state 7.
      if ((this.playerState != 7 || this.grabTileX != this.ladderTileX || this.grabTileY != this.ladderTileY) && (this.playerState == 1 || this.playerState == 5 || this.playerState == 7)) {
        setState(6);
        clearInputs();
        setPosX(this.ladderTileX * 20 - 6 << 7);
        setPosY(this.ladderTileY * 20 + 5 << 7);
        this.grabTileX = this.ladderTileX;
        this.grabTileY = this.ladderTileY;
        setPosX(this.posXFixed + 1280);
        setPosY(this.posYFixed - 512);
      }
    } else if (ladderBelow(this.playerX, this.playerY, 19, 31, vxTarget, 0) && (this.playerState != 7 || this.grabTileX != this.ladderTileX || this.grabTileY != this.ladderTileY) && (this.playerState == 1 || this.playerState == 5 || this.playerState == 7)) {
      setState(6);
      clearInputs();
      setPosX(this.ladderTileX * 20 + 6 << 7);
      setPosY(this.ladderTileY * 20 + 5 << 7);
      this.grabTileX = this.ladderTileX;
      this.grabTileY = this.ladderTileY;
      setPosX(this.posXFixed - 1280);
      setPosY(this.posYFixed - 512);
    }
    if (this.playerState == 5 || this.playerState == 1 || this.playerState == 2 || this.playerState == 7) {
      int[] rope = findRope(this.playerX, this.playerY);
      // An airborne player catches a rope found near the body centre, but in state 5 not the rope
      // just left. Velocities are cleared so that the rope fully controls the position.
      if (rope[0] != -1 && (this.playerState != 5 || rope[0] != this.ropeIndex)) {
        if (this.playerState == 5) {
          clearInputs();
        }
        this.velocityX = 0;
        this.lastVelocityX = 0;
        this.velocityY = 0;
        setState(4);
        this.ropeIndex = rope[0];
        this.ropePos = rope[1];
        setPosX(interpX(this.ropeIndex, this.ropePos) - 9 << 7);
        setPosY(interpY(this.ropeIndex, this.ropePos) - 15 << 7);
      }
    }
    // Climbing speed comes only from this step's key, so the player stops as soon as the key is no
    // longer held.
    if (this.playerState == 3) {
      if (this.velocityY > 0) {
        this.velocityY = 0;
      } else if (this.velocityY < 0) {
        this.velocityY = 0;
      }
    } else if (hitFloor(this.playerX, this.playerY, this.lastVelocityX, this.velocityY) || this.playerState == 8) {
      this.velocityX = 0;
    }
    // Riding ends when no platform or block is under the feet anymore.
    if (this.playerState == 8 && !checkTargets(this.playerX, this.playerY, this.velocityY, oldY)) {
      setState(1);
    }
    collectPickups(this.playerX, this.playerY);
    checkWin(this.playerX, this.playerY, 19, 31);
    checkTriggers(this.playerX, this.playerY);
    // Targets are searched in priority order: enemies, then bats, then boss, then switches, then
    // signs, with each later group searched only if nothing was found. The reference point lies
    // inside the sprite at (15, 9).
    this.aimRange = 90;
    this.hitKind = -1;
    if (this.playerState != 6 && this.playerState != 3) {
      int hitX0 = this.playerX + 15;
      int hitY0 = this.playerY + 9;
      int hitFacing = this.facing;
      if (this.level.snakeCount > 0 || this.level.shooterCount > 0) {
        checkHits(hitX0, hitY0, this.level.enemyHealth, this.level.enemyX, this.level.enemyY, 35, 29, hitFacing, this.aimRange, 13);
        checkHits(hitX0, hitY0, this.level.enemyHealth, this.level.enemyX, this.level.enemyY, 35, 29, hitFacing, this.aimRange, 14);
      }
      if (this.hitKind == -1 && this.level.batCount > 0) {
        checkHits(hitX0, hitY0, this.batHp, this.batFixedX, this.batFixedY, 30, 13, hitFacing, this.aimRange, 15);
      }
      if (this.hitKind == -1 && this.level.bossCount > 0) {
        checkHits(hitX0, hitY0, this.bossHp, this.level.bossX, this.level.bossY, 60, 80, hitFacing, this.aimRange, 18);
      }
      if (this.hitKind == -1) {
        checkHits(hitX0, hitY0, null, this.level.switchX, this.level.switchY, 20, 20, hitFacing, this.aimRange, 11);
        if (this.hitKind == -1) {
          checkHits(hitX0, hitY0, null, this.level.signX, this.level.signY, 20, 20, hitFacing, this.aimRange, 3);
        }
      }
    }
    breakTiles(this.playerX, this.playerY, this.lastVelocityX, this.velocityY);
    checkVents(this.playerX, this.playerY, this.lastVelocityX, this.velocityY);
    if (onSinkTile()) {
      loseLife();
    }
  }

  /**
   * Lives drop only when not invulnerable, followed by 1300 ms of invulnerability. At zero lives,
   * the game-over dialog with the score opens as screen state 4.
   */
  public void loseLife() {
    if (this.livesLeft > 0 && this.invulnTimer == 0) {
      this.livesLeft--;
      this.invulnTimer = 1300;
      this.slowTimer = 3000;
    }
    if (this.livesLeft <= 0) {
      this.ammo = 0;
      this.textArgs[0] = String.valueOf(this.score);
      this.dialogText = ResourceLoader.format(38, this.textArgs);
      this.dialogInput = 0;
      this.dialogOpen = true;
      this.screenState = 4;
    }
  }

  /**
   * Game keys count only while no splash runs; during a splash, any key skips a phase. Key codes
   * 42 and 35 ('*' and '#') reload the previous or next level. Up pages dialogs back; down or
   * action pages forward.
   */
  public void onKey(int keyCode, int action) {
    if (this.fadeState == -1) {
      int key = keyToAction(keyCode, action);
      if (keyCode == 42 && this.currentLevel > 0) {
        this.fromLevel = this.currentLevel;
        this.selectedLevel = this.currentLevel - 1;
        changeState(1);
      }
      if (keyCode == 35 && this.currentLevel < this.level.levelCount - 1) {
        this.fromLevel = this.currentLevel;
        this.selectedLevel = this.currentLevel + 1;
        changeState(1);
      }
      if (key == 0) {
        this.dialogInput--;
      }
      if (key == 2 || key == 4) {
        this.dialogInput++;
      }
      if (key >= 0 && key < 11) {
        pressKey(key);
      }
    } else {
      this.fadeSkip = true;
    }
  }

  public void pressKey(int i) {
    this.pressedKeys[i] = true;
    this.heldKeys[i] = true;
  }

  public void onKeyRepeat(int keyCode, int action) {
  }

  /**
   * Releasing a key ends its latched press. The held command still counts for the step in which it
   * was made.
   */
  public void releaseKey(int keyCode, int action) {
    int key = keyToAction(keyCode, action);
    if (key != 42 && key != 35 && key > -1) {
      this.pressedKeys[key] = false;
    }
  }

  /**
   * Turns this step's commands into player actions. The action key starts a charge or an immediate
   * action, releasing it fires, and directions walk, climb, jump, drop or leave a grab. On a rope,
   * stepRope handles the directions. heldKeys is cleared at the end so that each command counts
   * once.
   */
  public void updateMovement() {
    updateInputFlags();
    if (this.heldKeys[4]) {
      if (this.playerState != 3 && this.playerState != 6 && !this.jumping && this.hitTimer == 0 && this.stunTimer == 0) {
        // A far target with ammo left starts a charge. Otherwise the key acts at once on the
        // chosen target and the latch is dropped, so holding the key repeats nothing.
        if (this.hitKind != -1 && this.hitFar && this.ammo > 0) {
          this.jumpTimer = 1100;
          this.jumping = true;
          this.hitTimer = 500;
        } else {
          if (this.hitKind != 3) {
            this.stunTimer = 500;
          }
          this.pressedKeys[4] = false;
          if (this.hitKind == 3) {
            showMessage(this.hitIndex);
          } else if (this.hitKind == 11) {
            activateSwitch(this.hitIndex);
          } else if (this.hitKind != 13) {
            if (this.hitKind != 15) {
              if (this.hitKind == 18) {
                hitEnemy(this.hitIndex, this.hitKind);
              }
            } else {
              hitEnemy(this.hitIndex, this.hitKind);
            }
          } else {
            hitEnemy(this.hitIndex, this.hitKind);
          }
        }
      }
    } else if (this.jumping) {
      // Releasing after a charge fires at the chosen target: 1100 ms of charge gives speed 660,
      // and the 1400 cap gives 840.
      fireShot(1, this.jumpTimer * 600 / 1000, this.playerX, this.playerY, 19, 31, this.facing);
      this.jumping = false;
    }
    if (this.playerState == 4) {
      stepRope();
    } else {
      if (this.playerState == 2 && !this.heldKeys[2]) {
        setState(1);
      }
      if (this.heldKeys[0]) {
        // Climbing is possible only in states 1, 3, 5 and 7 with climbable tiles both here and 370
        // units higher. Otherwise up means jump: from a grab at -864 into state 7, off a wall at
        // -1080 with a push of 92 in the facing direction unless a diagonal is held, and from
        // ground or platform at -1080.
        if (this.playerState != 7 && this.playerState != 1 && this.playerState != 5 && this.playerState != 3 || !canClimb(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY) || !canClimb(this.playerX, this.posYFixed - 370 >> 7, 19, 31, this.lastVelocityX, this.velocityY)) {
          if (this.playerState == 6) {
            this.velocityY = -864;
            setState(7);
          } else if (this.playerState == 3) {
            if (!this.diagonalHeld) {
              if (this.facing == 0) {
                this.velocityX = -92;
              } else {
                this.velocityX = 92;
              }
            }
            this.velocityY = -1080;
            setState(1);
          } else if (this.playerState == 0 || this.playerState == 8) {
            this.velocityY = -1080;
            setState(1);
          }
        } else if (this.playerState == 3) {
          this.velocityY = -370;
          // The up keys are unlatched once a point 740 units (about 5.8 px) higher is no longer
          // climbable, so climbing stops at the top.
          if (!canClimb(this.playerX, this.posYFixed - 740 >> 7, 19, 31, this.lastVelocityX, this.velocityY)) {
            this.pressedKeys[0] = false;
            this.pressedKeys[6] = false;
            this.pressedKeys[5] = false;
          }
        } else {
          setState(3);
        }
      }
      if (this.heldKeys[2]) {
        // Same test as for up, but checked downward. When it fails, down from a grab lets go
        // (state 7), and elsewhere, except in states 5 and 7, starts dropping through platforms
        // (state 2).
        if (this.playerState != 3 && this.playerState != 7 && this.playerState != 1 && this.playerState != 5 && this.playerState != 2 || !canClimb(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY) || !canClimb(this.playerX, this.posYFixed + 370 >> 7, 19, 31, this.lastVelocityX, this.velocityY)) {
          if (this.playerState == 6) {
            setState(7);
          } else if (this.playerState != 5 && this.playerState != 7) {
            setState(2);
          }
        } else if (this.playerState == 3) {
          this.velocityY = 370;
          if (!canClimb(this.playerX, this.posYFixed + 740 >> 7, 19, 31, this.lastVelocityX, this.velocityY)) {
            this.pressedKeys[2] = false;
            this.pressedKeys[8] = false;
            this.pressedKeys[7] = false;
          }
        } else {
          setState(3);
        }
      }
      if (this.heldKeys[1]) {
        this.velocityX = 370;
        this.facing = 1;
        // Stepping off a wall while climbing falls, or jumps if up is also held. Stepping sideways
        // off a grab tile lets go.
        if (this.playerState == 3 && !canClimb(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY)) {
          if (this.heldKeys[0]) {
            this.velocityY = -1080;
          }
          setState(1);
        }
        if (this.playerState == 6 && !onLadderAny(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY)) {
          setState(7);
        }
      }
      if (this.heldKeys[3]) {
        this.velocityX = -370;
        this.facing = 0;
        if (this.playerState == 3 && !canClimb(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY)) {
          if (this.heldKeys[0]) {
            this.velocityY = -1080;
          }
          setState(1);
        }
        if (this.playerState == 6 && !onLadderAny(this.playerX, this.playerY, 19, 31, this.lastVelocityX, this.velocityY)) {
          setState(7);
        }
      }
    }
    // Commands are rebuilt every step from the latched presses plus anything pressed since the
    // last step, so a quick tap still registers once.
    for (int i = 0; i < 9; i++) {
      this.heldKeys[i] = false;
    }
  }

  /**
   * Merges diagonal keys into up/down/left/right; opposing directions pressed together cancel.
   * diagonalHeld is set when a diagonal remains.
   */
  private void updateInputFlags() {
    this.diagonalHeld = false;
    this.heldKeys[0] = this.pressedKeys[0] || this.pressedKeys[6] || this.pressedKeys[5] || this.heldKeys[0] || this.heldKeys[6] || this.heldKeys[5];
    this.heldKeys[2] = this.pressedKeys[2] || this.pressedKeys[8] || this.pressedKeys[7] || this.heldKeys[2] || this.heldKeys[8] || this.heldKeys[7];
    this.heldKeys[1] = this.pressedKeys[1] || this.pressedKeys[5] || this.pressedKeys[7] || this.heldKeys[1] || this.heldKeys[5] || this.heldKeys[7];
    this.heldKeys[3] = this.pressedKeys[3] || this.pressedKeys[6] || this.pressedKeys[8] || this.heldKeys[3] || this.heldKeys[6] || this.heldKeys[8];
    this.heldKeys[5] = false;
    this.heldKeys[7] = false;
    this.heldKeys[6] = false;
    this.heldKeys[8] = false;
    if (this.heldKeys[0] == this.heldKeys[2]) {
      this.heldKeys[0] = false;
      this.heldKeys[2] = false;
    }
    if (this.heldKeys[1] == this.heldKeys[3]) {
      this.heldKeys[1] = false;
      this.heldKeys[3] = false;
    }
    this.diagonalHeld = (this.heldKeys[1] || this.heldKeys[3]) && (this.heldKeys[0] || this.heldKeys[2]);
    // Unlike the directions, the action key takes only the latched press, and updateMovement drops
    // that latch after one use.
    this.heldKeys[4] = this.pressedKeys[4];
  }

  /**
   * Moves along the rope 15 units per step (128 per segment) and stops at node 1 or 10 units
   * before the last node. Pressing further at the top jumps off at -1080; pressing further at the
   * bottom drops off. A side key first only turns the player; pressed again in the facing
   * direction, it leaps off at 555 sideways, upward unless down is held.
   */
  public void stepRope() {
    int sideStep = 185;
    if (this.heldKeys[0]) {
      if (this.ropePos > 128) {
        this.ropePos -= 15;
        if (this.ropePos <= 128) {
          clearInputs();
          this.ropePos = 128;
        }
      } else {
        setState(5);
        this.velocityY = -1080;
        this.velocityX = 0;
      }
    } else if (this.heldKeys[2]) {
      if (this.ropePos < (this.level.ropeLen[this.ropeIndex] - 1 << 7) - 10) {
        this.ropePos += 15;
        if (this.ropePos >= (this.level.ropeLen[this.ropeIndex] - 1 << 7) - 10) {
          clearInputs();
          this.ropePos = (this.level.ropeLen[this.ropeIndex] - 1 << 7) - 10;
        }
      } else {
        setState(5);
        this.velocityY = 0;
        this.velocityX = 0;
      }
    }
    if (this.heldKeys[1]) {
      if (this.facing != 1 && this.playerState != 5) {
        clearInputs();
      } else {
        if (!this.heldKeys[2]) {
          this.velocityY = -1080;
        }
        this.velocityX = 370 + sideStep;
        setState(5);
      }
      this.facing = 1;
    } else if (this.heldKeys[3]) {
      if (this.facing != 0 && this.playerState != 5) {
        clearInputs();
      } else {
        if (!this.heldKeys[2]) {
          this.velocityY = -1080;
        }
        this.velocityX = -(370 + sideStep);
        setState(5);
      }
      this.facing = 0;
    }
  }

  public void clearInputs() {
    this.pressedKeys[6] = false;
    this.pressedKeys[0] = false;
    this.pressedKeys[5] = false;
    this.pressedKeys[3] = false;
    this.pressedKeys[1] = false;
    this.pressedKeys[8] = false;
    this.pressedKeys[2] = false;
    this.pressedKeys[7] = false;
    this.heldKeys[6] = false;
    this.heldKeys[0] = false;
    this.heldKeys[5] = false;
    this.heldKeys[3] = false;
    this.heldKeys[1] = false;
    this.heldKeys[8] = false;
    this.heldKeys[2] = false;
    this.heldKeys[7] = false;
    this.pressedKeys[4] = false;
    this.heldKeys[4] = false;
  }

  public void onCommand(Command command) {
    if (command == this.okCommand) {
      this.pendingAction = 2;
    }
  }

  /**
   * Places the player at the level start with feet on the tile's bottom edge: startY 100 gives
   * playerY 89, whose bottom probe plus one is 100 + 20 - 31 + 24 + 1 = 114. It clears timers,
   * popups and grabs, tops lives up to 3, and centres the camera.
   */
  public void resetPlayer() {
    this.facing = 1;
    this.animTick = 0;
    this.animFrame = 0;
    this.popupTimer = 0;
    this.dialogOpen = false;
    for (int i = 0; i < 5; i++) {
      this.popupKinds[i] = -1;
    }
    this.jumping = false;
    this.hitTimer = 0;
    this.stunTimer = 0;
    setPosX(this.level.startX << 7);
    setPosY(this.level.startY + 20 - 31 << 7);
    setupCamera();
    this.lastVelocityX = 0;
    this.velocityX = 0;
    this.velocityY = 0;
    this.ladderTileX = -1;
    this.ladderTileY = -1;
    this.coinCount = 0;
    this.grabTileX = -1;
    this.grabTileY = -1;
    this.invulnTimer = 0;
    this.slowTimer = 0;
    if (this.livesLeft < 3) {
      this.livesLeft = 3;
    }
    setState(1);
  }

  /**
   * Every position change should go through setPosX and setPosY so that the pixel and fixed
   * coordinates never disagree.
   */
  public void setPosX(int x) {
    this.posXFixed = x;
    this.playerX = this.posXFixed >> 7;
  }

  public void setPosY(int y) {
    this.posYFixed = y;
    this.playerY = this.posYFixed >> 7;
  }

  public void initSnakes() {
    this.snakeNode = new int[this.level.snakeCount];
    this.snakeSub = new int[this.level.snakeCount];
    for (int i = 0; i < this.level.snakeCount; i++) {
      for (int j = 0; j < this.level.enemyNodeCount[i]; j++) {
        // Moves path nodes from the sprite's bottom reference to its top by subtracting the image
        // height and adding 26. snakeImage must be loaded before this runs.
        this.level.enemyPathY[i][j] -= this.snakeImage.getHeight();
        this.level.enemyPathY[i][j] += 26;
      }
      this.level.enemyX[i] = this.level.enemyPathX[i][0];
      this.level.enemyY[i] = this.level.enemyPathY[i][0];
    }
    int size1 = 35;
    int size2 = 29;
    for (int i = 0; i < this.level.snakeCount; i++) {
      int minX = 10000;
      int minY = 10000;
      int maxX = -10000;
      int maxY = -10000;
      for (int j = 0; j < this.level.enemyNodeCount[i]; j++) {
        int vx = this.level.enemyPathX[i][j];
        int vy = this.level.enemyPathY[i][j];
        if (vx < minX) {
          minX = vx;
        }
        if (vx > maxX) {
          maxX = vx;
        }
        if (vy < minY) {
          minY = vy;
        }
        if (vy > maxY) {
          maxY = vy;
        }
      }
      // Each enemy's box covers its whole path plus the 35 by 29 sprite and is stored in enemyBox
      // as x, y, w, h, active. updateEnemy uses it to freeze off-screen enemies.
      int bx = maxX + size1;
      int by = maxY + size2;
      this.level.enemyBox[i * 5] = minX;
      this.level.enemyBox[i * 5 + 1] = minY;
      this.level.enemyBox[i * 5 + 2] = bx - minX;
      this.level.enemyBox[i * 5 + 3] = by - minY;
      this.level.enemyBox[i * 5 + 4] = 1;
    }
  }

  public void initBats() {
    this.batSub = new int[this.level.batCount];
    this.batDir = new int[this.level.batCount];
    this.batHp = new int[this.level.batCount];
    this.batFixedX = new int[this.level.batCount];
    this.batFixedY = new int[this.level.batCount];
    this.batAngle = new int[this.level.batCount];
    for (int i = 0; i < this.level.batCount; i++) {
      this.batDir[i] = 1;
      this.batHp[i] = 1;
      // Bats are kept at 512 units per pixel so that their slow sine motion keeps sub-pixel
      // precision.
      this.batFixedX[i] = this.level.batX[i] << 9;
      this.batFixedY[i] = this.level.batY[i] << 9;
      this.batAngle[i] = 0;
    }
  }

  public void initTraps() {
    this.trapNode = new int[this.level.trapCount];
    this.trapWait = new int[this.level.trapCount];
    this.trapReady = new boolean[this.level.trapCount];
    this.trapVel = new int[this.level.trapCount];
    this.trapSub = new int[this.level.trapCount];
    int minX = 10000;
    int minY = 10000;
    int maxX = -10000;
    int maxY = -10000;
    for (int i = 0; i < this.level.trapCount; i++) {
      this.trapNode[i] = 0;
      this.trapWait[i] = -1;
      this.trapReady[i] = true;
      this.trapVel[i] = 0;
      for (int j = 0; j < this.level.trapNodeCount[i]; j++) {
        // Node heights are adjusted by the shot image height, which is why runStage loads
        // shotImage whenever traps exist.
        this.level.trapPathY[i][j] -= this.shotImage.getHeight();
        this.level.trapPathY[i][j] += 26;
        int vx = this.level.trapPathX[i][j];
        int vy = this.level.trapPathY[i][j];
        if (vx < minX) {
          minX = vx;
        }
        if (vx > maxX) {
          maxX = vx;
        }
        if (vy < minY) {
          minY = vy;
        }
        if (vy > maxY) {
          maxY = vy;
        }
      }
      // Bouncing traps keep their own x, moved 4 px; the others start at their first path node.
      if (this.level.trapFireball[i]) {
        this.level.trapX[i] += 4;
      } else {
        this.level.trapX[i] = this.level.trapPathX[i][0];
      }
      this.level.trapY[i] = this.level.trapPathY[i][0];
      maxX += 12;
      maxY += 12;
      this.level.trapBox[i * 5] = minX;
      this.level.trapBox[i * 5 + 1] = minY;
      this.level.trapBox[i * 5 + 2] = maxX - minX;
      this.level.trapBox[i * 5 + 3] = maxY - minY;
      this.level.trapBox[i * 5 + 4] = 1;
    }
  }

  /**
   * Gives the boss 8 health and starts boss firing with a 1000 ms delay. Path heights are adjusted
   * as for enemies, and the box covers the path plus the 60 by 80 sprite.
   */
  public void initBoss() {
    this.trapTimer = 0;
    this.trapDelay = 1000;
    this.bossHp = new int[1];
    this.bossHp[0] = 8;
    for (int i = 0; i < this.level.bossNodeCount; i++) {
      this.level.bossPathY[i] -= this.bossImage.getHeight();
      this.level.bossPathY[i] += 26;
    }
    this.level.bossX[0] = this.level.bossPathX[0];
    this.level.bossY[0] = this.level.bossPathY[0];
    int w = 60;
    int h = 80;
    int minX = 10000;
    int minY = 10000;
    int maxX = -10000;
    int maxY = -10000;
    for (int i = 0; i < this.level.bossNodeCount; i++) {
      int vx = this.level.bossPathX[i];
      int vy = this.level.bossPathY[i];
      if (vx < minX) {
        minX = vx;
      }
      if (vx > maxX) {
        maxX = vx;
      }
      if (vy < minY) {
        minY = vy;
      }
      if (vy > maxY) {
        maxY = vy;
      }
    }
    int bw = maxX + w;
    int bh = maxY + h;
    this.level.bossBox[0] = minX;
    this.level.bossBox[1] = minY;
    this.level.bossBox[2] = bw - minX;
    this.level.bossBox[3] = bh - minY;
    this.level.bossBox[4] = 1;
  }

  public void clearProjectiles() {
    for (int i = 0; i < 8; i++) {
      this.projType[i] = 0;
    }
  }

  /**
   * Every crumble cell starts at full strength (1500) and shows tile 100.
   */
  public void initCrumbleRows() {
    for (int i = 0; i < this.level.crumbleCount; i++) {
      for (int j = 0; j < this.level.crumbleLen[i]; j++) {
        this.level.crumbleState[i][j] = 1500;
        setTile(this.level.crumbleX[i] + j, this.level.crumbleY[i], 100);
      }
    }
  }

  /**
   * Drops the per-level object arrays so that the init methods can allocate them for the new
   * level's counts, then loads level idx into level.
   */
  public void unloadLevel(int idx) {
    this.scrollDx = 0;
    this.scrollDy = 0;
    this.particleX = null;
    this.particleY = null;
    this.particleDir = null;
    this.particlesCentred = null;
    this.particleCount = null;
    this.ventScreenX = null;
    this.ventScreenY = null;
    this.ventHeight = null;
    this.ventWidth = null;
    this.particleMaxX = null;
    this.particleOriginX = null;
    this.particleOriginY = null;
    this.ventRight = null;
    this.ghostCount = null;
    this.particleStartX = null;
    this.batDir = null;
    this.batHp = null;
    this.batFixedX = null;
    this.batFixedY = null;
    this.batAngle = null;
    this.batSub = null;
    this.trapNode = null;
    this.trapWait = null;
    this.trapReady = null;
    this.trapVel = null;
    this.trapSub = null;
    this.snakeNode = null;
    this.snakeSub = null;
    this.platformSub = null;
    this.bossHp = null;
    this.level.loadLevel(idx);
  }

  private void initVents() {
    // 81 slots hold at most 80 particles, so each list always ends with a 666 marker in its last
    // slot.
    this.particleX = new int[this.level.ventCount][81];
    this.particleY = new int[this.level.ventCount][81];
    this.particleDir = new int[this.level.ventCount][81];
    this.ventScreenX = new int[this.level.ventCount];
    this.ventScreenY = new int[this.level.ventCount];
    this.ventHeight = new int[this.level.ventCount];
    this.ventWidth = new int[this.level.ventCount];
    this.particleOriginX = new int[this.level.ventCount];
    this.particleOriginY = new int[this.level.ventCount];
    this.particleMaxX = new int[this.level.ventCount];
    this.particleCount = new int[this.level.ventCount];
    this.ventRight = new int[this.level.ventCount];
    this.ghostCount = new int[this.level.ventCount];
    this.particleStartX = new int[this.level.ventCount];
    this.particlesCentred = new boolean[this.level.ventCount];
    for (int i = 0; i < this.level.ventCount; i++) {
      for (int j = 0; j < this.particleX[i].length; j++) {
        this.particleX[i][j] = 666;
        this.particleY[i][j] = 666;
        this.particleDir[i][j] = 666;
      }
      this.ventHeight[i] = this.level.ventH[i] * 20;
      this.ventWidth[i] = this.level.ventW[i] * 20;
      this.particleMaxX[i] = this.ventWidth[i] - 10;
      this.particlesCentred[i] = false;
    }
  }

  /**
   * Any change of state goes through loading state 0 and restarts the loading stages. The previous
   * state's images are released first, which is why a level switch reloads its images.
   */
  public void changeState(int next) {
    int old = this.screenState;
    this.screenState = 0;
    this.introDrawn = false;
    this.dialogOpen = false;
    this.loadStage = 0;
    this.nextState = next;
    releaseImages(old);
  }

  public void releaseImages(int state) {
    // Only state 1 holds gameplay images; shooterImage is kept.
    switch (state) {
      case 1:
        this.tileSheet = null;
        this.numberImage = null;
        this.snakeImage = null;
        this.shotImage = null;
        this.spriteSheet = null;
        this.batImage = null;
        screenGraphics = null;
        this.bossImage = null;
        tileImages = null;
        this.hookImage = null;
        this.glowImage = null;
        break;

      default:
        break;
    }
  }

  /**
   * Loads the image for an id only if it is not already held, so repeated loading passes reuse
   * images. The glow image is handled after the switch. A failed load is ignored and leaves its
   * field null.
   */
  public void loadImageFor(int id) {
    try {
      switch (id) {
        case 589832: {
          if (this.tileSheet == null) {
            this.tileSheet = ResourceLoader.loadImage(589832);
          }
          break;
        }

        case 655369: {
          if (this.spriteSheet == null) {
            this.spriteSheet = ResourceLoader.loadImage(655369);
          }
          break;
        }

        case 720906: {
          if (this.numberImage == null) {
            this.numberImage = ResourceLoader.loadImage(720906);
          }
          break;
        }

        case 786443: {
          if (this.shooterImage == null) {
            this.shooterImage = ResourceLoader.loadImage(786443);
          }
          break;
        }

        case 851980: {
          if (this.snakeImage == null) {
            this.snakeImage = ResourceLoader.loadImage(851980);
          }
          break;
        }

        case 917517: {
          if (this.shotImage == null) {
            this.shotImage = ResourceLoader.loadImage(917517);
          }
          break;
        }

        case 983054: {
          if (this.batImage == null) {
            this.batImage = ResourceLoader.loadImage(983054);
          }
          break;
        }

        case 1048591: {
          if (this.bossImage == null) {
            this.bossImage = ResourceLoader.loadImage(1048591);
          }
          break;
        }

        case 1114128: {
          if (this.hookImage == null) {
            this.hookImage = ResourceLoader.loadImage(1114128);
          }
          break;
        }

        default:
          break;
      }
      if (id == 1179665 && this.glowImage == null) {
        this.glowImage = ResourceLoader.loadImage(1179665);
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Entering climb or grab cancels any action or charge. Entering a rope clears every direction
   * latch, so the key that caught the rope does not throw the player off at once; the action key
   * is kept.
   */
  public void setState(int next) {
    if (next != this.playerState) {
      this.playerState = next;
      if (this.playerState == 3 || this.playerState == 6) {
        this.stunTimer = 0;
        this.jumping = false;
        this.hitTimer = 0;
      }
      if (this.playerState == 4) {
        for (int i = 0; i < 8; i++) {
          if (i != 4) {
            this.heldKeys[i] = false;
            this.pressedKeys[i] = false;
          }
        }
      }
    }
  }

  /**
   * Eases the camera toward the player. The target centres the 19 by 31 box (4864 / 512 = 9.5 px,
   * 7936 / 512 = 15.5 px, and screenWidth << 8 is half the screen at 512 per pixel). A jump in the
   * target goes into scrollDx and scrollDy and then shrinks back to 0, accelerating by 64 per step
   * up to 1028 without overshooting, and never lags by more than 20 px.
   */
  private void setupCamera() {
    int targetX = (this.posXFixed << 2) + 4864 - (this.screenWidth << 8);
    int targetY = (this.posYFixed << 2) + 7936 - (this.screenHeight << 8);
    int oldPrevX = this.prevFixedX;
    int oldPrevY = this.prevFixedY;
    this.prevFixedX = targetX;
    this.prevFixedY = targetY;
    this.scrollDy -= this.prevFixedY - oldPrevY;
    this.scrollDx -= this.prevFixedX - oldPrevX;
    int dxGoal;
    if (this.scrollDx < 0) {
      dxGoal = 1028;
    } else if (this.scrollDx > 0) {
      dxGoal = -1028;
    } else {
      dxGoal = 0;
    }
    int dyGoal;
    if (this.scrollDy < 0) {
      dyGoal = 1028;
    } else if (this.scrollDy > 0) {
      dyGoal = -1028;
    } else {
      dyGoal = 0;
    }
    if (this.scrollVx < dxGoal) {
      this.scrollVx += 64;
      if (this.scrollVx > dxGoal) {
        this.scrollVx = dxGoal;
      }
    } else {
      this.scrollVx -= 64;
      if (this.scrollVx < dxGoal) {
        this.scrollVx = dxGoal;
      }
    }
    if (this.scrollVy < dyGoal) {
      this.scrollVy += 64;
      if (this.scrollVy > dyGoal) {
        this.scrollVy = dyGoal;
      }
    } else {
      this.scrollVy -= 64;
      if (this.scrollVy < dyGoal) {
        this.scrollVy = dyGoal;
      }
    }
    if (this.scrollVx < 0) {
      this.scrollDx += this.scrollVx;
      if (this.scrollDx < 0) {
        this.scrollDx = 0;
      }
    } else {
      this.scrollDx += this.scrollVx;
      if (this.scrollDx > 0) {
        this.scrollDx = 0;
      }
    }
    if (this.scrollVy < 0) {
      this.scrollDy += this.scrollVy;
      if (this.scrollDy < 0) {
        this.scrollDy = 0;
      }
    } else {
      this.scrollDy += this.scrollVy;
      if (this.scrollDy > 0) {
        this.scrollDy = 0;
      }
    }
    if (this.scrollDx > 10240) {
      this.scrollDx = 10240;
    } else if (this.scrollDx < -10240) {
      this.scrollDx = -10240;
    }
    if (this.scrollDy > 10240) {
      this.scrollDy = 10240;
    } else if (this.scrollDy < -10240) {
      this.scrollDy = -10240;
    }
    this.cameraX = this.prevFixedX + this.scrollDx >> 9;
    this.cameraY = this.prevFixedY + this.scrollDy >> 9;
    if (this.cameraX < 0) {
      this.cameraX = 0;
    }
    if (this.cameraY < 0) {
      this.cameraY = 0;
    }
    // Keeps the view's right and bottom edges 1 px inside the level.
    if (this.cameraX + this.screenWidth >= this.level.levelWidth * 20) {
      this.cameraX = this.level.levelWidth * 20 - this.screenWidth - 1;
    }
    if (this.cameraY + this.screenHeight >= this.level.levelHeight * 20) {
      this.cameraY = this.level.levelHeight * 20 - this.screenHeight - 1;
    }
  }

  /**
   * 0 or 1, switching every 800 ms of animPhase.
   */
  public int waterSlotOf() {
    return this.animPhase / 800;
  }

  public boolean onSinkTile() {
    int bottom = bottomY(this.playerY, 31) + 1;
    int tile = tileAtRaw(leftX(this.playerX, 19), bottom);
    if (tile == 35) {
      return true;
    }
    // Code 35 and its animated forms 137..142 count as sink tiles; standing on one kills
    // through updatePlayer.
    if (tile != 137 && tile != 138 && tile != 139 && tile != 140 && tile != 141 && tile != 142) {
      return false;
    }
    return true;
  }

  /**
   * Damages every enemy, bat and the boss overlapping the rectangle, not just the first one, and
   * reports whether any was hit.
   */
  public boolean hitEnemies(int x, int y, int w, int h) {
    boolean hit = false;
    for (int i = 0; i < this.level.snakeCount; i++) {
      if (this.level.enemyHealth[i] > 0 && rectOverlaps(x, y, w, h, this.level.enemyX[i], this.level.enemyY[i], 35, 29)) {
        hitEnemy(i, 13);
        hit = true;
      }
    }
    for (int i = 0; i < this.level.batCount; i++) {
      if (this.batHp[i] > 0 && rectOverlaps(x, y, w, h, this.batFixedX[i] >> 9, this.batFixedY[i] >> 9, 30, 13)) {
        hitEnemy(i, 15);
        hit = true;
      }
    }
    if (this.level.bossCount > 0 && this.bossHp[0] > 0 && rectOverlaps(x, y, w, h, this.level.bossX[0], this.level.bossY[0], 60, 80)) {
      hitEnemy(0, 18);
      hit = true;
    }
    return hit;
  }

  public boolean hitPlayer(int x, int y, int w, int h) {
    boolean hit = false;
    if (rectOverlaps(x, y, w, h, this.playerX, this.playerY, 19, 31)) {
      loseLife();
      hit = true;
    }
    return hit;
  }

  /**
   * Activates only the first switch overlapping the rectangle.
   */
  public boolean hitSwitch(int x, int y, int w, int h) {
    for (int i = 0; i < this.level.switchCount; i++) {
      if (rectOverlaps(x, y, w, h, this.level.switchX[i], this.level.switchY[i], 20, 20)) {
        activateSwitch(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Ends the level on reaching the exit rectangle or after the boss falls (winFlag). The time
   * bonus is 300 minus whole seconds, not below 0; 95000 ms with 3 coins adds 4 * 205 = 820.
   * Unlocks are derived from the next level, never lowered, saved, and mirrored into settings 8 to
   * 12.
   */
  public void checkWin(int x, int y, int w, int h) {
    if (rectOverlaps(x, y, w, h, this.level.exitX, this.level.exitY, this.level.exitW, this.level.exitH) || this.winFlag) {
      if (this.soundOn) {
        this.sound.stopAll();
        if (this.winFlag) {
          this.sound.play(1900572, 1);
        } else {
          this.sound.play(1507350, 1);
        }
      }
      int bonus = 300 - this.elapsedTicks / 1000;
      if (bonus < 0) {
        bonus = 0;
      }
      int mult = this.coinCount + 1;
      this.score += mult * bonus;
      this.textArgs[0] = String.valueOf(bonus);
      this.textArgs[1] = String.valueOf(this.coinCount);
      this.textArgs[2] = String.valueOf((this.coinCount + 1) * bonus);
      this.textArgs[3] = String.valueOf(this.score);
      if (this.winFlag) {
        this.winFlag = false;
        // After the boss, the final text comes first, then the usual result text, and play moves
        // on to the final screen state 3 with level 15 selected.
        this.dialogText = new StringBuffer().append(ResourceLoader.loadString(37)).append("\\n\\n").toString();
        this.dialogText = new StringBuffer().append(this.dialogText).append(ResourceLoader.format(46, this.textArgs)).toString();
        this.selectedLevel = 15;
        this.screenState = 3;
      } else {
        this.dialogText = ResourceLoader.format(46, this.textArgs);
        this.selectedLevel = this.level.nextLevel;
        this.screenState = 2;
      }
      this.dialogInput = 0;
      this.dialogOpen = true;
      try {
        int prevUnlocked = this.unlockedLevels;
        if (this.selectedLevel >= 15) {
          this.unlockedLevels = 6;
        } else if (this.selectedLevel >= 12) {
          this.unlockedLevels = 5;
        } else if (this.selectedLevel >= 9) {
          this.unlockedLevels = 4;
        } else if (this.selectedLevel >= 6) {
          this.unlockedLevels = 3;
        } else if (this.selectedLevel >= 3) {
          this.unlockedLevels = 2;
        } else {
          this.unlockedLevels = 1;
        }
        if (prevUnlocked > this.unlockedLevels) {
          this.unlockedLevels = prevUnlocked;
        }
        this.bestLevel = this.selectedLevel;
        saveRecord();
        if (this.unlockedLevels > 5) {
          this.settings.setValue(12, 0);
        }
        if (this.unlockedLevels > 4) {
          this.settings.setValue(11, 0);
        }
        if (this.unlockedLevels > 3) {
          this.settings.setValue(10, 0);
        }
        if (this.unlockedLevels > 2) {
          this.settings.setValue(9, 0);
        }
        if (this.unlockedLevels > 1) {
          this.settings.setValue(8, 0);
        }
      } catch (Exception e1) {
      }
    }
  }

  /**
   * Tests the player's centre point (9, 15 into the box) against each trigger area. Mode 0 turns
   * the trigger's group on, and any other mode turns it off. This runs every step while the player
   * stands inside. Walls are retiled only when their state actually changed.
   */
  public void checkTriggers(int x, int y) {
    x += 9;
    y += 15;
    int w = 1;
    int h = 1;
    for (int i = 0; i < this.level.triggerCount; i++) {
      if (rectOverlaps(x, y, w, h, this.level.triggerX[i], this.level.triggerY[i], this.level.triggerW[i], this.level.triggerH[i])) {
        for (int j = 0; j < this.level.platformCount; j++) {
          if (this.level.platformId[j] == this.level.triggerGroup[i]) {
            setPlatformFlag(j, this.level.triggerMode[i] == 0);
          }
        }
        for (int j = 0; j < this.level.wallCount; j++) {
          boolean old = this.level.wallOn[j];
          if (this.level.wallGroup[j] == this.level.triggerGroup[i]) {
            setWallOn(j, this.level.triggerMode[i] == 0);
          }
          if (this.level.wallOn[j] != old) {
            updateWallTiles(j);
          }
        }
        for (int j = 0; j < this.level.ventCount; j++) {
          boolean old = this.level.ventOn[j];
          if (this.level.ventGroup[j] == this.level.triggerGroup[i]) {
            setVentOn(j, this.level.triggerMode[i] == 0);
          }
        }
      }
    }
  }

  /**
   * Probes the tiles at the body's centre column 15 px and 30 px below the top. Coin codes 20 and
   * 30 alternate through updateHazardRows and 89 and 91 through updateTileAnimations, so both
   * frames of each count. Ammo is taken only below the cap of 10, and each collected tile is
   * replaced by its empty code.
   */
  public void collectPickups(int x, int y) {
    x += 9;
    for (int i = 0; i < 2; i++) {
      y += 15;
      int tile = tileAt(x, y);
      boolean isCoin = tile == 20 || tile == 30;
      if (!isCoin) {
        isCoin = tile == 89 || tile == 91;
      }
      boolean isBox = tile == 19 || tile == 28;
      boolean isAmmo = tile == 1 || tile == 14;
      if (isCoin) {
        this.coinCount++;
        this.popupTimer = 800;
        this.popupKind = 19;
        if (tile != 89 && tile != 91) {
          setTilePixel(x, y, 23);
        } else {
          setTilePixel(x, y, 42);
        }
      } else if (isBox) {
        this.livesLeft++;
        this.popupTimer = 800;
        this.popupKind = 17;
        if (tile == 19) {
          setTilePixel(x, y, 0);
        } else {
          setTilePixel(x, y, 11);
        }
      } else if (isAmmo && this.ammo < 10) {
        this.ammo += 5;
        if (this.ammo > 10) {
          this.ammo = 10;
        }
        this.popupTimer = 800;
        this.popupKind = 18;
        if (tile == 1) {
          setTilePixel(x, y, 0);
        } else {
          setTilePixel(x, y, 11);
        }
      }
    }
  }

  /**
   * Harms when the tile under the centre of the feet is 2 or 21, or on enemy contact.
   */
  public boolean touchingHarm() {
    int bottom = bottomY(this.playerY, 31) + 1;
    int tile = tileAt(this.playerX + 9, bottom);
    if (tile != 2 && tile != 21) {
      if (checkEnemyContact()) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Uses hitboxes slightly narrower than the sprites. A player holding a grab tile is hit by
   * enemies only when above them. Traps, hooked rope ends and the living boss always hurt on
   * overlap.
   */
  public boolean checkEnemyContact() {
    int enemyH = 14;
    for (int i = 0; i < this.level.snakeCount; i++) {
      if (this.level.enemyHealth[i] > 0 && rectOverlaps(this.level.enemyX[i] + 2, this.level.enemyY[i], 31, enemyH, this.playerX, this.playerY, 19, 31)
          && (this.playerState != 6 || this.playerY < this.level.enemyY[i])) {
        return true;
      }
    }
    if (this.level.batCount > 0) {
      for (int i = 0; i < this.level.batCount; i++) {
        if (this.batHp[i] > 0 && rectOverlaps((this.batFixedX[i] >> 9) + 2, this.batFixedY[i] >> 9, 26, 13, this.playerX, this.playerY, 19, 31)) {
          return true;
        }
      }
    }
    for (int i = 0; i < this.level.trapCount; i++) {
      if (rectOverlaps(this.level.trapX[i] + 2, this.level.trapY[i], 8, 12, this.playerX, this.playerY, 19, 31)) {
        return true;
      }
    }
    for (int i = 0; i < this.level.ropeCount; i++) {
      if (this.level.ropeHooked[i] && rectOverlaps(ropeX(i, this.level.ropeLen[i] - 1) - 10 + 2, ropeY(i, this.level.ropeLen[i] - 1), 17, 21, this.playerX, this.playerY, 19, 31)) {
        return true;
      }
    }
    if (this.level.bossCount > 0 && this.bossHp[0] > 0 && rectOverlaps(this.level.bossX[0] + 2, this.level.bossY[0], 56, 80, this.playerX, this.playerY, 19, 31)) {
      return true;
    }
    return false;
  }

  /**
   * Aims at the target's point 10 px into its sprite from the player's (w / 2, h / 5) point,
   * nudging dy by +4 or -8, and scales so that the larger axis equals speed. For dx 60, dy -20
   * (nudged to -16) and speed 660, this gives vx 660 and vy -176. Without a target, the shot flies
   * in the facing direction, slightly upward at speed / 4. Each shot costs one ammo.
   */
  private void fireShot(int kind, int speed, int x, int y, int w, int h, int dir) {
    int dx = 0;
    int dy = 0;
    int noTarget = 0;
    if (this.hitKind == 11) {
      dx = this.level.switchX[this.hitIndex] + 10 - (x + w / 2);
      dy = this.level.switchY[this.hitIndex] + 10 - (y + h / 5);
    } else if (this.hitKind != 14) {
      if (this.hitKind != 13) {
        if (this.hitKind == 15) {
          dx = (this.batFixedX[this.hitIndex] >> 9) + 10 - (x + w / 2);
          dy = (this.batFixedY[this.hitIndex] >> 9) + 10 - (y + h / 5);
        } else if (this.hitKind == 18) {
          dx = this.level.bossX[0] + 10 - (x + w / 2);
          dy = this.level.bossY[0] + 10 - (y + h / 5);
        } else {
          noTarget = 1;
        }
      } else {
        dx = this.level.enemyX[this.hitIndex] + 10 - (x + w / 2);
        dy = this.level.enemyY[this.hitIndex] + 10 - (y + h / 5);
      }
    } else {
      dx = this.level.enemyX[this.hitIndex] + 10 - (x + w / 2);
      dy = this.level.enemyY[this.hitIndex] + 10 - (y + h / 5);
    }
    if (noTarget == 0) {
      if (dy < 0) {
        dy += 4;
      } else if (dy > 0) {
        dy -= 8;
      }
      int vx;
      int vy;
      if (Math.abs(dx) > Math.abs(dy)) {
        vx = dx * speed / Math.abs(dx);
        vy = dy * speed / Math.abs(dx);
      } else {
        vx = dx * speed / Math.abs(dy);
        vy = dy * speed / Math.abs(dy);
      }
      this.ammo--;
      spawnProjectile(kind, vx, vy, x + w / 2, y + h / 4);
    } else {
      int vx;
      if (dir == 0) {
        vx = -speed;
      } else {
        vx = speed;
      }
      int vy = -speed / 4;
      this.ammo--;
      spawnProjectile(kind, vx, vy, x + w / 2, y + h / 4);
    }
  }

  public void spawnProjectile(int kind, int vx, int vy, int x, int y) {
    this.projX[this.projHead] = x << 7;
    this.projY[this.projHead] = y << 7;
    this.projVx[this.projHead] = vx;
    this.projVy[this.projHead] = vy;
    this.projType[this.projHead] = kind;
    this.projHead = (this.projHead + 1) % 8;
  }

  public void showMessage(int id) {
    this.dialogText = ResourceLoader.loadString(this.level.signText[id]);
    this.dialogInput = 0;
    this.dialogOpen = true;
    clearInputs();
  }

  /**
   * The horizontal offset grows with (node + 2)², so lower nodes swing further. For amp 40 at the
   * swing's end (half 750) with 5 nodes: amp * half / 1500 = 20, giving node 0 an offset of 4 * 20
   * / 36 = 2 and node 4 an offset of 36 * 20 / 36 = 20. ropeDir 0 runs the swing mirrored.
   */
  public int ropeX(int rope, int node) {
    int base = this.level.ropeX0[rope];
    int tIdx = this.swingPhase;
    int maxPhase = 1500;
    if (tIdx > maxPhase) {
      tIdx = 3000 - tIdx;
    }
    if (this.level.ropeDir[rope] == 0) {
      tIdx = maxPhase - tIdx;
    }
    int half = tIdx - maxPhase / 2;
    return base + (node + 2) * (node + 2) * (this.level.ropeAmp[rope] * half / maxPhase) / ((this.level.ropeLen[rope] + 1) * (this.level.ropeLen[rope] + 1));
  }

  /**
   * Nodes are spaced evenly over ropeSpan and lifted by a sag that grows with node² and the
   * swing's size. With 5 nodes, span 80 and amp 20, node 4 is at base + 80 - 16 * 10 / 16 = base +
   * 70. ropeLen must be at least 2.
   */
  public int ropeY(int rope, int node) {
    int base = this.level.ropeY0[rope];
    int tIdx = this.swingPhase;
    int maxPhase = 1500;
    if (tIdx > maxPhase) {
      tIdx = 3000 - tIdx;
    }
    if (this.level.ropeDir[rope] == 0) {
      tIdx = maxPhase - tIdx;
    }
    int half = tIdx - maxPhase / 2;
    int amp = this.level.ropeAmp[rope] * half / maxPhase;
    if (amp < 0) {
      amp = -amp;
    }
    int sag = node * node * (amp / 2) / ((this.level.ropeLen[rope] - 1) * (this.level.ropeLen[rope] - 1));
    return base + node * this.level.ropeSpan[rope] / (this.level.ropeLen[rope] - 1) - sag;
  }

  public int interpX(int rope, int pos) {
    // ropePos is fixed-point with 128 per segment; e.g. 320 blends nodes 2 and 3 at weights 64 and
    // 64.
    int seg = pos >> 7;
    int next = seg + 1;
    int frac = pos - (seg << 7);
    int w1 = (next << 7) - pos;
    int total = w1 + frac;
    if (total < 1) {
      total = 1;
    }
    return (w1 * ropeX(rope, seg) + frac * ropeX(rope, next)) / total;
  }

  public int interpY(int rope, int pos) {
    int seg = pos >> 7;
    int next = seg + 1;
    int frac = pos - (seg << 7);
    int w1 = (next << 7) - pos;
    int total = w1 + frac;
    if (total < 1) {
      total = 1;
    }
    return (w1 * ropeY(rope, seg) + frac * ropeY(rope, next)) / total;
  }

  /**
   * Turning a wall on or off also queues its one-frame white flash for drawWallFlash.
   */
  public void setWallOn(int i1, boolean on) {
    if (on != this.level.wallOn[i1]) {
      this.level.wallOn[i1] = on;
      this.level.wallFlash[i1] = true;
    }
  }

  public void setPlatformFlag(int i1, boolean flag) {
    if (flag != this.level.platformFlag[i1]) {
      this.level.platformFlag[i1] = flag;
    }
  }

  public void setVentOn(int i1, boolean on) {
    if (on != this.level.ventOn[i1]) {
      this.level.ventOn[i1] = on;
    }
  }

  /**
   * Affects every platform, wall and vent in the switch's group: mode 2 toggles each one, mode 0
   * turns them on, and any other mode turns them off. Walls that changed are retiled immediately.
   */
  public void activateSwitch(int i1) {
    int x0 = this.level.switchX[i1];
    int y0 = this.level.switchY[i1];
    addPopup(13, x0 + 10, y0 + 10);
    if (this.level.switchX[i1] == x0 && this.level.switchY[i1] == y0) {
      for (int i = 0; i < this.level.platformCount; i++) {
        if (this.level.platformId[i] == this.level.switchGroup[i1]) {
          if (this.level.switchMode[i1] == 2) {
            setPlatformFlag(i, !this.level.platformFlag[i]);
          } else {
            setPlatformFlag(i, this.level.switchMode[i1] == 0);
          }
        }
      }
      for (int i = 0; i < this.level.wallCount; i++) {
        if (this.level.wallGroup[i] == this.level.switchGroup[i1]) {
          boolean old = this.level.wallOn[i];
          if (this.level.switchMode[i1] == 2) {
            setWallOn(i, !this.level.wallOn[i]);
          } else {
            setWallOn(i, this.level.switchMode[i1] == 0);
          }
          if (this.level.wallOn[i] != old) {
            updateWallTiles(i);
          }
        }
      }
      for (int i = 0; i < this.level.ventCount; i++) {
        if (this.level.ventGroup[i] == this.level.switchGroup[i1]) {
          boolean old = this.level.ventOn[i];
          if (this.level.switchMode[i1] == 2) {
            setVentOn(i, !this.level.ventOn[i]);
          } else {
            setVentOn(i, this.level.switchMode[i1] == 0);
          }
        }
      }
    }
  }

  /**
   * Writes into the ring of 5, overwriting the oldest entry. Lifetimes are 267 ms for kind 12, 200
   * ms for kind 14 and 400 ms otherwise.
   */
  public void addPopup(int kind, int x, int y) {
    this.popupKinds[this.popupHead] = kind;
    this.popupX[this.popupHead] = x;
    this.popupY[this.popupHead] = y;
    if (kind == 12) {
      this.popupLife[this.popupHead] = 267;
    } else if (kind == 14) {
      this.popupLife[this.popupHead] = 200;
    } else {
      this.popupLife[this.popupHead] = 400;
    }
    this.popupHead = (this.popupHead + 1) % 5;
  }

  /**
   * Takes one health point from the target and shows a kill popup (13) or a hurt popup (14). A
   * surviving enemy with a two-node path is turned around when hit from behind. The boss's last
   * point sets winFlag and gameOver, which checkWin acts on in the same player step.
   */
  public void hitEnemy(int i1, int kind) {
    if (kind == 13) {
      this.level.enemyHealth[i1]--;
      if (this.level.enemyHealth[i1] <= 0) {
        addPopup(13, this.level.enemyX[i1] + 17, this.level.enemyY[i1] + 14);
      } else {
        addPopup(14, this.level.enemyX[i1] + 17, this.level.enemyY[i1] + 14);
      }
      if (this.level.enemyNodeCount[i1] == 2 && this.level.enemyHealth[i1] > 0) {
        int dist = this.playerX - this.level.enemyX[i1];
        if (this.level.enemyCooldown[i1] != -666 && dist < 0 && this.level.enemyFacing[i1] == 1 || dist > 0 && this.level.enemyFacing[i1] == 0) {
          int delta = 1024 - this.level.enemyPhase[i1] % 1024;
          this.level.enemyPhase[i1] = (this.level.enemyPhase[i1] + 2 * delta) % 2048;
          int nextIdx = (this.snakeNode[i1] + 1) % this.level.enemyNodeCount[i1];
          this.snakeNode[i1] = nextIdx;
          if (this.level.enemyFacing[i1] == 1) {
            this.level.enemyFacing[i1] = 0;
          } else {
            this.level.enemyFacing[i1] = 1;
          }
        }
      }
    } else if (kind == 15) {
      this.batHp[i1]--;
      if (this.batHp[i1] <= 0) {
        addPopup(13, (this.batFixedX[i1] >> 9) + 15, (this.batFixedY[i1] >> 9) + 6);
      } else {
        addPopup(14, (this.batFixedX[i1] >> 9) + 15, (this.batFixedY[i1] >> 9) + 6);
      }
    } else if (kind == 18) {
      this.bossHp[0]--;
      if (this.bossHp[0] <= 0) {
        this.winFlag = true;
        this.gameOver = true;
      } else {
        addPopup(14, this.level.bossX[0] + 30, this.level.bossY[0] + 40);
      }
    }
  }

  /**
   * Objects update in a fixed order before the player moves, so platform and block deltas are
   * ready for a rider in this step. Vents run only while on and visible.
   */
  public void updateLevelObjects(int elapsed) {
    for (int i = 0; i < this.level.platformCount; i++) {
      updatePlatformMove(i, elapsed);
    }
    for (int i = 0; i < this.level.blockCount; i++) {
      updateMovingBlock(i);
    }
    for (int i = 0; i < this.level.crumbleCount; i++) {
      updateCrumbleRow(i, elapsed);
    }
    for (int i = 0; i < this.level.ventCount; i++) {
      if (this.level.ventOn[i] && overlapsScreen(this.level.ventX[i] * 20 - this.cameraX, this.level.ventY[i] * 20 - this.cameraY, this.level.ventW[i] * 20, this.level.ventH[i] * 20)) {
        updateVentParticles(i);
        placeVent(i, this.level.ventX[i] * 20 - this.cameraX, (this.level.ventY[i] + this.level.ventH[i]) * 20 - this.cameraY);
      }
    }
    for (int i = 0; i < this.level.snakeCount; i++) {
      updateEnemy(i, elapsed);
    }
    for (int i = 0; i < this.level.batCount; i++) {
      updateBat(i, elapsed);
    }
    for (int i = 0; i < this.level.trapCount; i++) {
      updateTrap(i, elapsed);
    }
    if (this.level.bossCount > 0) {
      updateBoss(elapsed);
    }
  }

  /**
   * Moves one pixel per 33 ms of gathered time toward the next path node on each axis, arriving
   * exactly on the node. elapsed 60 with 10 ms carried gives 2 pixels and keeps 4 ms. The previous
   * y is stored for checkTargets' swept landing test, and a rider's delta is published.
   */
  public void updatePlatformMove(int i1, int elapsed) {
    if (this.level.platformFlag[i1]) {
      int steps = (elapsed + this.platformSub[i1]) / 33;
      this.platformSub[i1] += elapsed - steps * 33;
      if (steps > 0) {
        int step = steps;
        int oldX = this.level.platformX[i1];
        int oldY = this.level.platformY[i1];
        this.level.platformPrevY[i1] = oldY;
        int nextIdx = (this.platformNode[i1] + 1) % this.level.platformNodeCount[i1];
        int curX = this.level.platformPathX[i1][this.platformNode[i1]];
        int curY = this.level.platformPathY[i1][this.platformNode[i1]];
        int nextX = this.level.platformPathX[i1][nextIdx];
        int nextY = this.level.platformPathY[i1][nextIdx];
        int newX = oldX;
        int newY = oldY;
        if (curX < nextX) {
          newX = oldX + step;
          if (newX > nextX) {
            newX = nextX;
            this.platformNode[i1] = nextIdx;
          }
        } else if (curX > nextX) {
          newX = oldX - step;
          if (newX < nextX) {
            newX = nextX;
            this.platformNode[i1] = nextIdx;
          }
        }
        if (curY > nextY) {
          newY = oldY - step;
          if (newY < nextY) {
            newY = nextY;
            this.platformNode[i1] = nextIdx;
          }
        } else if (curY < nextY) {
          newY = oldY + step;
          if (newY > nextY) {
            newY = nextY;
            this.platformNode[i1] = nextIdx;
          }
        }
        this.level.platformX[i1] = newX;
        this.level.platformY[i1] = newY;
        if (this.targetIndex == i1) {
          this.targetDx = this.level.platformX[i1] - oldX << 7;
          this.targetDy = this.level.platformY[i1] - oldY << 7;
        }
      }
    } else if (this.targetIndex == i1) {
      this.targetDx = 0;
      this.targetDy = 0;
    }
  }

  public void updatePopups(int elapsed) {
    for (int i = 0; i < 5; i++) {
      // Expired entries get kind 0 and stop drawing. A kill burst (13) shows as kind 14 for its
      // last 200 ms.
      if (this.popupLife[i] > 0) {
        this.popupLife[i] -= elapsed;
        if (this.popupLife[i] < 0) {
          this.popupKinds[i] = 0;
        }
        if (this.popupKinds[i] == 13 && this.popupLife[i] <= 200) {
          this.popupKinds[i] = 14;
        }
      }
    }
  }

  /**
   * A started cell counts down by elapsed / 2 per step: above 1000 it shows the cracked tile 101,
   * at or below 1000 it is gone (25), and below 0 it returns whole as 100 at full strength. At 60
   * ms steps this is about 17 steps cracked and 34 gone.
   */
  public void updateCrumbleRow(int i1, int elapsed) {
    for (int i = 0; i < this.level.crumbleLen[i1]; i++) {
      if (this.level.crumbleState[i1][i] < 1500) {
        int tile = 100;
        this.level.crumbleState[i1][i] -= elapsed / 2;
        if (this.level.crumbleState[i1][i] < 0) {
          this.level.crumbleState[i1][i] = 1500;
        } else if (this.level.crumbleState[i1][i] <= 1000) {
          tile = 25;
        } else if (this.level.crumbleState[i1][i] < 1500) {
          tile = 101;
        } else {
          tile = 100;
        }
        setTile(this.level.crumbleX[i1] + i, this.level.crumbleY[i1], tile);
      }
    }
  }

  /**
   * Writes the wall as tile 102 when on and 25 when off. tileAt reports 102 as code 0, which is
   * what makes the wall block movement.
   */
  public synchronized void updateWallTiles(int i1) {
    boolean on = this.level.wallOn[i1];
    for (int r = 0; r < this.level.wallH[i1]; r++) {
      for (int c = 0; c < this.level.wallW[i1]; c++) {
        if (on) {
          setTile(this.level.wallX[i1] + c, this.level.wallY[i1] + r, 102);
        } else {
          setTile(this.level.wallX[i1] + c, this.level.wallY[i1] + r, 25);
        }
      }
    }
  }

  /**
   * Bobs the block down and back up by 26 px. The phase rises by 225 per step through a 15000
   * cycle folded at 7500, so one cycle takes about 67 steps. A rider follows the vertical delta
   * only.
   */
  public void updateMovingBlock(int i1) {
    this.level.blockPrevY[i1] = this.level.blockY[i1];
    this.level.blockPhase[i1] = (this.level.blockPhase[i1] + 225) % 15000;
    int p = this.level.blockPhase[i1];
    if (p > 7500) {
      p = 15000 - p;
    }
    this.level.blockY[i1] = this.level.blockBaseY[i1] + 26 * p / 7500;
    if (this.targetIndex - this.level.platformCount == i1) {
      this.targetDx = 0;
      this.targetDy = this.level.blockY[i1] - this.level.blockPrevY[i1] << 7;
    }
  }

  /**
   * Each step, with 25 % chance, adds a particle at the bottom while fewer than 80 exist. When the
   * oldest rises above the vent height it is removed and the list shifts left. Each particle rises
   * 3 px per step and drifts sideways, slower near the vent edges (step = distance / 2 + 1, at
   * most 5), bouncing between 0 and particleMaxX.
   */
  private void updateVentParticles(int i1) {
    if (random2(1000) < 250 && this.particleCount[i1] < 80) {
      this.particleCount[i1]++;
      int i2 = 0;
      while (true) {
        if (this.particleX[i1][i2] == 666) {
          if (this.particlesCentred[i1]) {
            this.particleX[i1][i2] = this.particleStartX[i1];
          } else {
            this.particleX[i1][i2] = random2(this.particleMaxX[i1]);
          }
          this.particleY[i1][i2] = 0;
          this.particleDir[i1][i2] = random2(1);
          break;
        }
        i2++;
      }
    }
    if (this.particleY[i1][0] < -this.ventHeight[i1] && this.particleCount[i1] > 0) {
      this.particleCount[i1]--;
      int i2 = 0;
      while (true) {
        if (this.particleX[i1][i2 + 1] == 666) {
          this.particleX[i1][i2] = 666;
          this.particleY[i1][i2] = 666;
          this.particleDir[i1][i2] = 666;
          break;
        }
        this.particleX[i1][i2] = this.particleX[i1][i2 + 1];
        this.particleY[i1][i2] = this.particleY[i1][i2 + 1];
        this.particleDir[i1][i2] = this.particleDir[i1][i2 + 1];
        i2++;
      }
    }
    for (int i2 = 0; this.particleX[i1][i2] != 666; i2++) {
      if (random2(1000) < 30) {
        if (random2(1000) < 500) {
          this.particleX[i1][i2]++;
        } else {
          this.particleX[i1][i2]--;
        }
      }
      int dist = Math.abs(this.particleX[i1][i2]);
      int distRight = Math.abs(this.particleX[i1][i2] + this.particleOriginX[i1] - this.ventRight[i1]);
      if (distRight < dist) {
        dist = distRight;
      }
      int step = dist / 2 + 1;
      if (this.particleDir[i1][i2] == 0) {
        if (step < 5) {
          this.particleX[i1][i2] += step;
        } else {
          this.particleX[i1][i2] += 5;
        }
        if (this.particleX[i1][i2] > this.particleMaxX[i1]) {
          this.particleDir[i1][i2] = 1;
        }
      } else {
        if (step < 5) {
          this.particleX[i1][i2] -= step;
        } else {
          this.particleX[i1][i2] -= 5;
        }
        if (this.particleX[i1][i2] < 0) {
          this.particleDir[i1][i2] = 0;
        }
      }
      this.particleY[i1][i2] -= 3;
    }
  }

  /**
   * Stores the vent's screen position for this frame. Particle coordinates are offsets from it.
   */
  private void placeVent(int i1, int x, int y) {
    this.ventScreenX[i1] = x;
    this.ventScreenY[i1] = y;
    this.ventRight[i1] = this.ventScreenX[i1] + this.ventWidth[i1];
    this.ghostCount[i1] = this.ventScreenY[i1] - this.ventWidth[i1];
    if (this.particlesCentred[i1]) {
      this.particleStartX[i1] = this.ventWidth[i1] / 2;
    }
    this.particleOriginX[i1] = x + 5;
    this.particleOriginY[i1] = y;
  }

  /**
   * Freezes enemies whose path box is off screen. A live enemy walks one pixel per 33 ms toward
   * the next node and turns there, stopping 17 px short when moving right. A shooter reloads 60
   * per step and fires once the player is within 60 px across and 10 px up or down in front of it,
   * then pauses 600 ms and reloads for 1000 ms. A dead enemy with a respawn timer returns with 1
   * health after it runs out, waiting 1000 ms before moving.
   */
  public void updateEnemy(int i1, int elapsed) {
    try {
      int i3 = i1 * 5;
      if (overlapsScreen(this.level.enemyBox[i3] - this.cameraX, this.level.enemyBox[i3 + 1] - this.cameraY, this.level.enemyBox[i3 + 2], this.level.enemyBox[i3 + 3])) {
        this.level.enemyBox[i3 + 4] = 1;
        if (this.level.enemyWait[i1] > 0) {
          this.level.enemyWait[i1] -= elapsed;
          if (this.level.enemyWait[i1] < 0) {
            this.level.enemyWait[i1] = 0;
          }
        } else if (this.level.enemyBox[i3 + 4] == 1) {
          if (this.level.enemyHealth[i1] > 0) {
            int steps = (elapsed + this.snakeSub[i1]) / 33;
            this.snakeSub[i1] += elapsed - steps * 33;
            if (steps > 0) {
              this.snakeFrame++;
              int step = steps;
              int cur = this.level.enemyX[i1];
              int nidx = (this.snakeNode[i1] + 1) % this.level.enemyNodeCount[i1];
              int nodeB = this.level.enemyPathX[i1][nidx];
              int newX;
              if (this.level.enemyFacing[i1] == 1) {
                newX = cur + step;
                if (newX + 17 > nodeB) {
                  newX = nodeB - 17;
                  this.snakeNode[i1] = nidx;
                  this.level.enemyFacing[i1] = 0;
                }
              } else {
                newX = cur - step;
                if (newX < nodeB) {
                  newX = nodeB;
                  this.snakeNode[i1] = nidx;
                  this.level.enemyFacing[i1] = 1;
                }
              }
              this.level.enemyX[i1] = newX;
              if (this.level.enemyCooldown[i1] != -666) {
                this.level.enemyCooldown[i1] -= 60;
                int dxp = this.playerX - this.level.enemyX[i1];
                int dyp = this.playerY - this.level.enemyY[i1];
                if (this.level.enemyCooldown[i1] <= 0 && Math.abs(dxp) < 60 && Math.abs(dyp) < 10
                    && (dxp > 0 && this.level.enemyFacing[i1] == 1 || dxp < 0 && this.level.enemyFacing[i1] == 0)) {
                  int vy0 = -166;
                  int vx0;
                  if (this.level.enemyFacing[i1] == 1) {
                    vx0 = 500;
                  } else {
                    vx0 = -500;
                  }
                  if (this.level.enemyFacing[i1] == 1) {
                    spawnProjectile(6, vx0, vy0, -6 + this.level.enemyX[i1] + 9,
                        -7 + this.level.enemyY[i1] + 2 * this.snakeImage.getHeight() / 8);
                  } else {
                    spawnProjectile(6, vx0, vy0, 7 + this.level.enemyX[i1] + 9, -7 + this.level.enemyY[i1] + 2 * this.snakeImage.getHeight() / 8);
                  }
                  this.level.enemyWait[i1] = 600;
                  this.level.enemyCooldown[i1] = 1000;
                }
              }
            }
          } else if (this.level.enemyRespawn[i1] != -666) {
            if (this.level.enemyRespawn[i1] < 0) {
              this.level.enemyHealth[i1] = 1;
              this.level.enemyPhase[i1] = 0;
              if (this.level.enemyPathX[i1][0] > this.level.enemyPathX[i1][1]) {
                this.level.enemyX[i1] = this.level.enemyPathX[i1][0] - 17;
              } else {
                this.level.enemyX[i1] = this.level.enemyPathX[i1][0];
              }
              this.level.enemyY[i1] = this.level.enemyPathY[i1][0];
              this.level.enemyWait[i1] = 1000;
              this.level.enemyRespawn[i1] = 6500;
            } else {
              this.level.enemyRespawn[i1] -= elapsed;
            }
          }
        }
      } else {
        this.level.enemyBox[i3 + 4] = 0;
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Runs only while on screen and alive. The angle rises by 2 per 33 ms, and the height is rangeY
   * * (256 + sine) at 512 per pixel, sweeping from 0 to rangeY px below batY. Horizontal speed
   * follows |sine|, so the bat slows at the top and bottom of each bob and reverses at the ends of
   * its range.
   */
  public void updateBat(int i1, int elapsed) {
    try {
      if (overlapsScreen(this.level.batX[i1] - this.cameraX, this.level.batY[i1] - this.cameraY, this.level.batW[i1], this.level.batH[i1]) && this.batHp[i1] > 0) {
        int steps = (elapsed + this.batSub[i1]) / 33;
        this.batSub[i1] += elapsed - steps * 33;
        if (steps > 0) {
          int rangeX = this.level.batW[i1] - 30;
          int rangeY = this.level.batH[i1] - 13;
          this.batAngle[i1] = this.batAngle[i1] + steps * 2;
          if (this.batAngle[i1] > 40000) {
            this.batAngle[i1] = 0;
          }
          this.batFixedY[i1] = (this.level.batY[i1] << 9) + rangeY * (256 + sineAt(this.batAngle[i1]));
          int speed = 130 * Math.abs(sineAt(this.batAngle[i1])) / 100;
          if (this.batDir[i1] == 0) {
            speed = -speed;
          }
          this.batFixedX[i1] += 80 * speed / 12;
          if (this.batFixedX[i1] >> 9 > this.level.batX[i1] + rangeX) {
            this.batDir[i1] = 0;
          } else if (this.batFixedX[i1] >> 9 < this.level.batX[i1]) {
            this.batDir[i1] = 1;
          }
        }
      }
    } catch (Exception e1) {
    }
  }

  public void updateTrap(int i1, int elapsed) {
    try {
      int i3 = i1 * 5;
      if (overlapsScreen(this.level.trapBox[i3] - this.cameraX, this.level.trapBox[i3 + 1] - this.cameraY, this.level.trapBox[i3 + 2], this.level.trapBox[i3 + 3])) {
        this.level.trapBox[i3 + 4] = 1;
        int ya;
        int yb;
        if (this.level.trapFireball[i1]) {
          ya = 8;
          yb = 2;
        } else {
          ya = 4;
          yb = 2;
          // shift the trail positions back by one step
          this.level.trailX6[i1] = this.level.trailX5[i1];
          this.level.trailY6[i1] = this.level.trailY5[i1];
          this.level.trailX5[i1] = this.level.trailX4[i1];
          this.level.trailY5[i1] = this.level.trailY4[i1];
          this.level.trailX4[i1] = this.level.trailX3[i1];
          this.level.trailY4[i1] = this.level.trailY3[i1];
          this.level.trailX3[i1] = this.level.trailX2[i1];
          this.level.trailY3[i1] = this.level.trailY2[i1];
          this.level.trailX2[i1] = this.level.trailX1[i1];
          this.level.trailY2[i1] = this.level.trailY1[i1];
          this.level.trailX1[i1] = this.level.trapX[i1];
          this.level.trailY1[i1] = this.level.trapY[i1];
        }
        if (this.trapWait[i1] > 0) {
          this.trapWait[i1] -= elapsed;
          if (this.trapWait[i1] < 0) {
            this.trapWait[i1] = 0;
          }
        } else if (this.level.trapBox[i3 + 4] == 1) {
          // Hops move one or two pixels per 33 ms horizontally. Vertically, the hop starts at -(ya
          // * 20) / 12 and ends when the velocity reaches ya * 20 / 12 - 1: for ya 4, the
          // velocities run -5..5 and sum to 0, so the trap lands exactly where it started and then
          // rests 2400 ms.
          int steps = (elapsed + this.trapSub[i1]) / 33;
          this.trapSub[i1] += elapsed - steps * 33;
          if (steps > 0) {
            int step = steps * yb;
            int nidx = (this.trapNode[i1] + 1) % this.level.trapNodeCount[i1];
            if (!this.level.trapFireball[i1]) {
              int cur = this.level.trapX[i1];
              int nextX = this.level.trapPathX[i1][nidx];
              int nodeX = this.level.trapPathX[i1][this.trapNode[i1]];
              int newX = cur;
              if (nodeX < nextX) {
                newX = cur + step;
                if (this.trapReady[i1]) {
                  if (this.trapRange <= 0) {
                    // trapRange is a single field shared by all traps, set from the first trap
                    // that needs it.
                    this.trapRange = Math.abs(this.level.trapX[i1] - this.level.trapPathX[i1][0]);
                  }
                  this.trapVel[i1] = -(ya * 20) / 12;
                  this.trapReady[i1] = false;
                  if (newX + this.trapRange > nextX) {
                    newX = cur - step;
                    this.trapNode[i1] = nidx;
                  }
                }
              } else if (nodeX > nextX) {
                newX = cur - step;
                if (this.trapReady[i1]) {
                  if (this.trapRange <= 0) {
                    this.trapRange = Math.abs(this.level.trapX[i1] - this.level.trapPathX[i1][0]);
                  }
                  this.trapVel[i1] = -(ya * 20) / 12;
                  this.trapReady[i1] = false;
                  if (newX - this.trapRange < nextX) {
                    newX = cur + step;
                    this.trapNode[i1] = nidx;
                  }
                }
              }
              this.level.trapX[i1] = newX;
            } else if (this.trapReady[i1]) {
              this.trapVel[i1] = -(ya * 20) / 12;
              this.trapReady[i1] = false;
            }
            if (!this.trapReady[i1]) {
              this.trapVel[i1]++;
              this.level.trapY[i1] += this.trapVel[i1];
              if (this.trapVel[i1] == ya * 20 / 12 - 1) {
                this.trapWait[i1] = 2400;
                this.trapReady[i1] = true;
              }
            }
          }
        }
      } else {
        this.level.trapBox[i3 + 4] = 0;
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Runs while the boss's path box is on screen and the boss is alive. It moves one pixel per 33
   * ms along its path and cycles its 60 px frames. Every 1000 ms of steps it fires a type 7 shot
   * whose velocity is the offset to the player times 20 horizontally, and times 25 upward or 12
   * downward, clamped to ±900. It then pauses 600 ms.
   */
  public void updateBoss(int elapsed) {
    try {
      if (this.level.bossCount > 0 && overlapsScreen(this.level.bossBox[0] - this.cameraX, this.level.bossBox[1] - this.cameraY, this.level.bossBox[2], this.level.bossBox[3])) {
        this.level.bossBox[4] = 1;
        if (this.trapTimer > 0) {
          this.trapTimer -= elapsed;
          if (this.trapTimer < 0) {
            this.trapTimer = 0;
          }
        } else if (this.level.bossBox[4] == 1 && this.bossHp[0] > 0) {
          int steps = (elapsed + this.bossSub) / 33;
          this.bossSub += elapsed - steps * 33;
          if (steps > 0) {
            this.bossFrame++;
            if (this.bossFrame >= this.bossImage.getWidth() / 60) {
              this.bossFrame = 0;
            }
            int step = steps;
            int bx = this.level.bossX[0];
            int by = this.level.bossY[0];
            int nidx = (this.bossPathIdx + 1) % this.level.bossNodeCount;
            int curX = this.level.bossPathX[this.bossPathIdx];
            int curY = this.level.bossPathY[this.bossPathIdx];
            int nextX = this.level.bossPathX[nidx];
            int nextY = this.level.bossPathY[nidx];
            int newX = bx;
            int newY = by;
            if (curX < nextX) {
              newX = bx + step;
              if (newX > nextX) {
                newX = nextX;
                this.bossPathIdx = nidx;
              }
            } else if (curX > nextX) {
              newX = bx - step;
              if (newX < nextX) {
                newX = nextX;
                this.bossPathIdx = nidx;
              }
            }
            if (curY > nextY) {
              newY = by - step;
              if (newY < nextY) {
                newY = nextY;
                this.bossPathIdx = nidx;
              }
            } else if (curY < nextY) {
              newY = by + step;
              if (newY > nextY) {
                newY = nextY;
                this.bossPathIdx = nidx;
              }
            }
            this.level.bossX[0] = newX;
            this.level.bossY[0] = newY;
            this.trapDelay -= 60;
            int dxp = this.playerX - this.level.bossX[0];
            int dyp = this.playerY - this.level.bossY[0];
            if (this.trapDelay <= 0) {
              int vy0;
              if (dyp < 0) {
                vy0 = dyp * 25;
              } else {
                vy0 = dyp * 12;
              }
              int vx0 = dxp * 20;
              if (vx0 > 900) {
                vx0 = 900;
              } else if (vx0 < -900) {
                vx0 = -900;
              }
              if (vy0 > 900) {
                vy0 = 900;
              } else if (vy0 < -900) {
                vy0 = -900;
              }
              spawnProjectile(7, vx0, vy0, this.level.bossX[0] + 15, this.level.bossY[0] + 2 * this.bossImage.getHeight() / 8);
              this.trapTimer = 600;
              this.trapDelay = 1000;
            }
          }
        }
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Retiles only the visible window, alternating the 20/30 and 22/32 pairs in a checkerboard that
   * flips with waterSlot. With slot 0, cells where column + row is even show 20 and the odd ones
   * show 30.
   */
  public void updateHazardRows() {
    int tileX = this.cameraX / 20;
    int tileY = this.cameraY / 20;
    int cols = 10;
    int rows = 12;
    int idx = tileY * this.level.levelWidth + tileX;
    int wph = waterSlotOf();
    int other = (wph + 1) % 2;
    if (tileX + cols > this.level.levelWidth - 1) {
      cols = this.level.levelWidth - tileX;
    }
    if (tileY + rows > this.level.levelHeight - 1) {
      rows = this.level.levelHeight - tileY;
    }
    this.waterSlot = wph;
    for (int r = tileY; r < tileY + rows; r++) {
      for (int c = tileX; c < tileX + cols; c++) {
        int code = tileCode(this.level.levelTiles[idx]);
        if (code == 20 || code == 30) {
          if ((c + r) % 2 == 0) {
            setTile(c, r, 20 + wph * 10);
          } else {
            setTile(c, r, 20 + other * 10);
          }
        } else if (code == 22 || code == 32) {
          if ((c + r) % 2 == 0) {
            setTile(c, r, 22 + wph * 10);
          } else {
            setTile(c, r, 22 + other * 10);
          }
        }
        idx++;
      }
      idx += this.level.levelWidth - cols;
    }
  }

  /**
   * cycleCount walks 1 up to 7 and back down, one step per update. It picks frames for several
   * tile groups in the visible window, with the 38 and 43 groups running 1-2-3-4-3-2-1. Tiles 18,
   * 43 and 35 start their animation at random. The vine and sink sequences share vineState and
   * cycleNo across all tiles.
   */
  public void updateTileAnimations() {
    int maxCnt = 7;
    if (this.cycleFlag) {
      this.cycleCount--;
    } else {
      this.cycleCount++;
    }
    this.cycleNo++;
    if (this.cycleCount >= maxCnt) {
      this.cycleFlag = true;
    } else if (this.cycleCount <= 1) {
      this.cycleFlag = false;
    }
    int tileX = this.cameraX / 20;
    int tileY = this.cameraY / 20;
    int cols = 10;
    int rows = 12;
    int idx = tileY * this.level.levelWidth + tileX;
    if (tileX + cols > this.level.levelWidth - 1) {
      cols = this.level.levelWidth - tileX;
    }
    if (tileY + rows > this.level.levelHeight - 1) {
      rows = this.level.levelHeight - tileY;
    }
    for (int r = tileY; r < tileY + rows; r++) {
      for (int c = tileX; c < tileX + cols; c++) {
        int code = tileCode(this.level.levelTiles[idx]);
        if (code == 89 || code == 91) {
          if (this.cycleCount < 5) {
            setTile(c, r, 91);
          } else {
            setTile(c, r, 89);
          }
        } else if (code == 120 || code == 121 || code == 122) {
          if (this.cycleCount < 3) {
            setTile(c, r, 120);
          } else if (this.cycleCount < 6) {
            setTile(c, r, 121);
          } else {
            setTile(c, r, 122);
          }
        } else if (code == 123 || code == 124 || code == 125) {
          if (this.cycleCount < 3) {
            setTile(c, r, 123);
          } else if (this.cycleCount < 6) {
            setTile(c, r, 124);
          } else {
            setTile(c, r, 125);
          }
        } else if (code == 38 || code == 126 || code == 127 || code == 128) {
          if (this.cycleCount == 1 || this.cycleCount == 7) {
            setTile(c, r, 38);
          } else if (this.cycleCount == 2 || this.cycleCount == 6) {
            setTile(c, r, 126);
          } else if (this.cycleCount == 3 || this.cycleCount == 5) {
            setTile(c, r, 127);
          } else if (this.cycleCount == 4) {
            setTile(c, r, 128);
          }
        } else if (code == 18) {
          if (this.vineState == -1) {
            if (random2(100) < 4) {
              setTile(c, r, 134);
              this.vineState = 0;
            }
          }
        } else if (code == 134 || code == 135 || code == 136) {
          if (this.vineState == 0) {
            setTile(c, r, 135);
            this.vineState++;
          } else if (this.vineState == 1) {
            setTile(c, r, 136);
            this.vineState++;
          } else if (this.vineState == 2) {
            setTile(c, r, 135);
            this.vineState++;
          } else if (this.vineState == 3) {
            setTile(c, r, 134);
            this.vineState++;
          } else {
            setTile(c, r, 18);
            this.vineState = -1;
          }
        } else if (code == 43) {
          if (random2(100) < 2) {
            setTile(c, r, 129);
          }
        } else if (code == 129 || code == 130 || code == 131 || code == 132) {
          if (this.cycleCount == 1 || this.cycleCount == 7) {
            setTile(c, r, 43);
          } else if (this.cycleCount == 2 || this.cycleCount == 6) {
            setTile(c, r, 130);
          } else if (this.cycleCount == 3 || this.cycleCount == 5) {
            setTile(c, r, 131);
          } else if (this.cycleCount == 4) {
            setTile(c, r, 132);
          }
        } else if (code == 35) {
          if (random2(100) < 2) {
            setTile(c, r, 137);
            this.cycleNo = 0;
          }
        } else if (code == 137 || code == 138 || code == 139 || code == 140 || code == 141 || code == 142) {
          if (this.cycleNo >= 6) {
            setTile(c, r, 35);
            this.cycleNo = 0;
          } else {
            setTile(c, r, 137 + this.cycleNo);
          }
        }
        idx++;
      }
      idx += this.level.levelWidth - cols;
    }
  }

  /**
   * Player shots move 2600 * v / 100 / 12 units per step (speed 660 is about 11 px), fall by 66 up
   * to 600, and stop on a switch, an enemy or a solid tile; only a solid hit leaves the impact
   * popup. Enemy and boss shots move at half that rate, fall by 25 up to 800, and stop on the
   * player or a solid tile. Any shot below the level is dropped.
   */
  public void updateProjectiles() {
    for (int i = 0; i < 8; i++) {
      if (this.projType[i] == 1) {
        this.projX[i] += 2600 * this.projVx[i] / 100 / 12;
        this.projY[i] += 2600 * this.projVy[i] / 100 / 12;
        int tx = this.projX[i] >> 7;
        int ty = this.projY[i] >> 7;
        if (ty > 20 * this.level.levelHeight) {
          this.projType[i] = 0;
        } else {
          boolean solid = this.solidTable[tileAt(tx, ty)] == 3;
          boolean itemHit = hitSwitch(tx - 1, ty - 1, 3, 3);
          boolean enemyHit = hitEnemies(tx - 1, ty - 1, 3, 3);
          if (!enemyHit && !itemHit && solid) {
            addPopup(12, this.projX[i] >> 7, this.projY[i] >> 7);
          }
          if (enemyHit || itemHit || solid) {
            this.projType[i] = 0;
          }
          this.projVy[i] += 66;
          if (this.projVy[i] > 600) {
            this.projVy[i] = 600;
          }
        }
      } else if (this.projType[i] != 0) {
        this.projX[i] += 2600 * this.projVx[i] / 2 / 100 / 12;
        this.projY[i] += 2600 * this.projVy[i] / 2 / 100 / 12;
        int tx = this.projX[i] >> 7;
        int ty = this.projY[i] >> 7;
        if (ty > 20 * this.level.levelHeight) {
          this.projType[i] = 0;
        } else {
          boolean solid = this.solidTable[tileAt(tx, ty)] == 3;
          if (hitPlayer(tx - 1, ty - 1, 3, 3) || solid) {
            this.projType[i] = 0;
          }
          this.projVy[i] += 25;
          if (this.projVy[i] > 800) {
            this.projVy[i] = 800;
          }
        }
      }
    }
  }

  /**
   * Forward input pages the dialog until it reports its end, then closes it. The end of level and
   * game over screens (2 and 4) reload selectedLevel through changeState. The final screen (3)
   * releases play images and requests pendingAction 2. A sign message clears input, so the closing
   * key does not act in play.
   */
  public void handleDialog() {
    if (this.dialogInput > 0) {
      this.dialogInput = 0;
      if (!this.dialog.ready2()) {
        this.dialog.advance(1);
      } else {
        this.dialogOpen = false;
        this.dialog.close();
        this.dialogText = "";
        this.dialogDrawn = false;
        if (this.screenState != 2 && this.screenState != 4) {
          if (this.screenState == 3) {
            this.introDrawn = false;
            this.loadStage = 0;
            releaseImages(1);
            this.settings.setValue(6, 1);
            this.pendingAction = 2;
          } else {
            clearInputs();
          }
        } else {
          changeState(1);
        }
      }
    }
    if (this.dialogInput < 0) {
      this.dialogInput = 0;
      this.dialog.advance(-1);
    }
  }

  /**
   * Speed factor for the rope swing: it peaks at 91 for phase 750 and falls to 46 at phases 0 and
   * 1500.
   */
  public int pulseValue(int i1) {
    int maxP = 1500;
    if (i1 > maxP) {
      i1 = 3000 - i1;
    }
    return 1 + 60 * (maxP - Math.abs(i1 - maxP / 2) + 1) / 1000;
  }

  /**
   * Keeps the 19 by 31 box at least 1 px inside the level; 128 units are 1 px.
   */
  public void clampPlayer() {
    if (this.playerX + 19 >= 20 * this.level.levelWidth - 1) {
      setPosX(20 * this.level.levelWidth - 2 - 19 << 7);
    }
    if (this.playerX < 1) {
      setPosX(128);
    }
    if (this.playerY + 31 >= 20 * this.level.levelHeight - 1) {
      setPosY(20 * this.level.levelHeight - 2 - 31 << 7);
    }
    if (this.playerY < 1) {
      setPosY(128);
    }
  }

  /**
   * Moves horizontally in steps of at most one pixel (128 units) until the full dx is done or
   * blockedSide stops it, and returns the new fixed x.
   */
  public int sweepDown(int x0, int y0, int dx) {
    int moved = 0;
    int row = y0 >> 7;
    while (moved != dx && !blockedSide(x0 + moved >> 7, row, dx, 0)) {
      if (moved < dx) {
        if (dx - moved < 128) {
          moved += dx - moved;
        } else {
          moved += 128;
        }
      } else if (moved - dx < 128) {
        moved -= moved - dx;
      } else {
        moved -= 128;
      }
    }
    return x0 + moved;
  }

  /**
   * Moves vertically in steps of at most one pixel until the full dy is done or a floor or ceiling
   * stops it. A swept platform landing first replaces dy with the exact distance to the platform
   * top, and arriving there starts riding (state 8).
   */
  public int sweepMove(int x0, int y0, int dy) {
    int moved = 0;
    int targetDyIn = dy;
    int curY = this.playerY;
    int col = x0 >> 7;
    boolean hitA = hitCeiling(col, y0 >> 7, 0, dy);
    boolean hitB = hitFloor(col, y0 >> 7, 0, dy);
    this.slopeFactor = 1024;
    boolean snapIdx;
    if (this.playerState != 8 && this.playerState != 2 && this.playerState != 4 && this.playerState != 6 && checkTargets(this.playerX, y0 + dy >> 7, this.velocityY, curY)) {
      snapIdx = true;
      if (this.targetIndex < this.level.platformCount) {
        dy = this.level.platformY[this.targetIndex] - (bottomY(this.playerY, 31) + 1) << 7;
      } else {
        dy = this.level.blockY[this.targetIndex - this.level.platformCount] - (bottomY(this.playerY, 31) + 1) << 7;
      }
    } else {
      snapIdx = false;
    }
    while (moved != dy && !hitB && !hitA) {
      if (moved < dy) {
        if (dy - moved < 128) {
          moved += dy - moved;
        } else {
          moved += 128;
        }
      } else if (moved - dy < 128) {
        moved -= moved - dy;
      } else {
        moved -= 128;
      }
      if (hitFloor(col, y0 + moved >> 7, 0, dy)) {
        hitB = true;
        this.velocityY = 0;
      } else if (hitCeiling(col, y0 + moved >> 7, 0, dy)) {
        hitA = true;
        this.velocityY = 0;
      }
    }
    if (snapIdx && dy == moved) {
      setState(8);
      this.velocityY = 0;
      // If a landing cut the fall short, horizontal travel is cut in the same ratio: 600 moved of
      // 1800 gives slopeFactor 1024 * 600 / 1800 = 341.
      if (targetDyIn > 0 && moved != targetDyIn) {
        this.lastVelocityX = 0;
        this.velocityX = 0;
        this.slopeFactor = Math.abs(1024 * moved / targetDyIn);
      }
    }
    // Leaving the floor turns standing or vent launch into airborne. Touching a floor makes the
    // player stand, except while dropping, on a rope, climbing or holding a grab tile.
    if (!hitB) {
      if (this.playerState == 0 || this.playerState == 9) {
        setState(1);
      }
    } else {
      if (dy > 0 && (this.playerState == 1 || this.playerState == 7 || this.playerState == 5)) {
        this.lastVelocityX = 0;
        this.velocityX = 0;
        this.slopeFactor = Math.abs(1024 * moved / dy);
      }
      if (this.playerState != 2 && this.playerState != 4 && this.playerState != 6 && this.playerState != 3) {
        setState(0);
        this.velocityY = 0;
      }
    }
    return y0 + moved;
  }

  public boolean overlapsScreen(int x, int y, int w, int h) {
    return x + w > 0 && x < this.screenWidth && y + h > 0 && y < this.screenHeight;
  }

  /**
   * Collision probes sit 7 px inside the 19 by 31 box: for x 0 and y 0 they are at left 7, right
   * 11, top 7 and bottom 24.
   */
  public int bottomY(int y, int h) {
    return y + h - 7;
  }

  public int topY(int y, int h) {
    return y + 7;
  }

  public int leftX(int x, int w) {
    return x + 7;
  }

  public int rightX(int x, int w) {
    return x + w - 1 - 7;
  }

  /**
   * Returns the tile code at a pixel, clamped into the level. Walls (102) are reported as 0 and
   * crumble tiles (100, 101) as 5, so collision uses those codes' classes.
   */
  public int tileAt(int x, int y) {
    int tx = x / 20;
    int ty = y / 20;
    if (tx < 0) {
      tx = 0;
    }
    if (ty < 0) {
      ty = 0;
    }
    if (tx >= this.level.levelWidth) {
      tx = this.level.levelWidth - 1;
    }
    if (ty >= this.level.levelHeight) {
      ty = this.level.levelHeight - 1;
    }
    int code = tileCode(this.level.levelTiles[ty * this.level.levelWidth + tx]);
    if (code == 102) {
      return 0;
    }
    if (code != 100 && code != 101) {
      return code;
    }
    return 5;
  }

  public int tileAtRaw(int x, int y) {
    int tx = x / 20;
    int ty = y / 20;
    if (tx < 0) {
      tx = 0;
    }
    if (ty < 0) {
      ty = 0;
    }
    if (tx >= this.level.levelWidth) {
      tx = this.level.levelWidth - 1;
    }
    if (ty >= this.level.levelHeight) {
      ty = this.level.levelHeight - 1;
    }
    return tileCode(this.level.levelTiles[ty * this.level.levelWidth + tx]);
  }

  /**
   * Clamps into the level, repaints the cached buffer cell, then stores the code. Codes above 127
   * are stored as negative bytes, which tileCode reverses.
   */
  public void setTile(int tx, int ty, int code) {
    byte b = (byte) code;
    if (tx < 0) {
      tx = 0;
    }
    if (ty < 0) {
      ty = 0;
    }
    if (tx >= this.level.levelWidth) {
      tx = this.level.levelWidth - 1;
    }
    if (ty >= this.level.levelHeight) {
      ty = this.level.levelHeight - 1;
    }
    drawTileUpdate(tx, ty, b);
    this.level.levelTiles[ty * this.level.levelWidth + tx] = b;
  }

  public void setTilePixel(int x, int y, int code) {
    setTile(x / 20, y / 20, code);
  }

  /**
   * Repaints only tiles inside the cached block, at their ring positions tx % 10 and ty % 12. A
   * negative byte is turned back into its code, so -119 becomes 137.
   */
  public void drawTileUpdate(int tx, int ty, byte b) {
    if (tx >= cacheTileX && tx < cacheTileX + 10 && ty >= cacheTileY && ty < cacheTileY + 12) {
      Graphics g0 = PitfallCaves.screenGraphics;
      if (b != 102 && b != 100 && b != 101) {
        int dx = tx % 10 * 20;
        int dy = ty % 12 * 20;
        g0.setClip(dx, dy, 20, 20);
        int sx;
        if (b < 0) {
          sx = (127 + (129 + b)) * 20;
        } else {
          sx = b * 20;
        }
        int dxp = dx - sx % this.tileSheet.getWidth();
        int dyp = dy - sx / this.tileSheet.getWidth() * 20;
        g0.drawImage(this.tileSheet, dxp, dyp, 20);
      } else {
        int dx = tx % 10 * 20;
        int dy = ty % 12 * 20;
        g0.setClip(dx, dy, 20, 20);
        g0.drawImage(this.spriteSheet, dx - 324 - (b - 100 + 1) * 20, dy, 20);
      }
    }
  }

  /**
   * Maps a stored byte back to 0..255: -1 gives 255 and -128 gives 128.
   */
  public int tileCode(int code) {
    if (code < 0) {
      code = 127 + (129 + code);
    }
    return code;
  }

  /**
   * Coarse test of the player box against the rectangle spanned by the rope's first and last
   * nodes.
   */
  public boolean ropeHit(int i1) {
    int x0 = ropeX(i1, 0);
    int y0 = ropeY(i1, 0);
    int x1 = ropeX(i1, this.level.ropeLen[i1] - 1);
    int y1 = ropeY(i1, this.level.ropeLen[i1] - 1);
    int lx;
    int lw;
    if (x0 < x1) {
      lx = x0;
      lw = x1 - x0;
    } else {
      lx = x1;
      lw = x0 - x1;
    }
    return rectOverlaps(lx, y0, lw, y1 - y0, this.playerX, this.playerY, 19, 31);
  }

  public boolean ropeOnScreen(int i1) {
    int x0 = ropeX(i1, 0) - this.cameraX;
    int y0 = ropeY(i1, 0) - this.cameraY;
    int x1 = ropeX(i1, this.level.ropeLen[i1] - 1) - this.cameraX;
    int y1 = ropeY(i1, this.level.ropeLen[i1] - 1) - this.cameraY;
    int lx;
    int lw;
    if (x0 < x1) {
      lx = x0;
      lw = x1 - x0;
    } else {
      lx = x1;
      lw = x0 - x1;
    }
    return overlapsScreen(lx, y0, lw, y1 - y0);
  }

  /**
   * Looks for an unhooked rope node within 9 px across and 15 px up or down of the body centre,
   * skipping the rope just left in state 5. The start position is node * 128 - 128 * dy / 20, so
   * node 3 with dy 5 gives 352, clamped to [128, (len - 1) * 128]. The first match wins, and -1
   * means no rope.
   */
  public int[] findRope(int x, int y) {
    int[] rope = {-1, -1};
    x += 9;
    y += 15;
    for (int i = 0; i < this.level.ropeCount && rope[0] == -1; i++) {
      if ((this.ropeIndex != i || this.playerState != 5) && !this.level.ropeHooked[i] && ropeHit(i)) {
        for (int r = 1; r < this.level.ropeLen[i] && rope[0] == -1; r++) {
          int rx = ropeX(i, r);
          int ry = ropeY(i, r);
          int dx = rx - x;
          int dy = ry - y;
          if (Math.abs(dx) < 9 && Math.abs(dy) < 15) {
            rope[1] = (r << 7) - 128 * dy / 20;
            if (rope[1] < 128) {
              rope[1] = 128;
            } else if (rope[1] > (this.level.ropeLen[i] - 1) * 128) {
              rope[1] = (this.level.ropeLen[i] - 1) * 128;
            }
            rope[0] = i;
          }
        }
      }
    }
    return rope;
  }

  /**
   * Climb test on the left side: the tile just left of the left probe at top probe height must be
   * 7 or 66, while facing left and not moving right. canClimbDown does the same on the right side.
   */
  public boolean canClimbUp(int x, int y, int w, int h, int vx, int vy) {
    int tx = leftX(x, w) - 1;
    int ty = topY(y, h);
    if (this.facing != 1 && vx <= 0) {
      return tileAt(tx, ty) == 7 || tileAt(tx, ty) == 66;
    }
    return false;
  }

  public boolean canClimbDown(int x, int y, int w, int h, int vx, int vy) {
    int tx = rightX(x, w) + 1;
    int ty = topY(y, h);
    if (this.facing != 0 && vx >= 0) {
      return tileAt(tx, ty) == 7 || tileAt(tx, ty) == 66;
    }
    return false;
  }

  public boolean canClimb(int x, int y, int w, int h, int vx, int vy) {
    return canClimbUp(x, y, w, h, vx, vy) || canClimbDown(x, y, w, h, vx, vy);
  }

  /**
   * Grab tiles: 3 and 12 when facing right, 4 and 13 when facing left, and only while not moving
   * up.
   */
  public boolean isLadderKey(int tile) {
    return this.facing == 1 && tile == 3 && this.velocityY >= 0
        || this.facing == 0 && tile == 4 && this.velocityY >= 0
        || this.facing == 1 && tile == 12 && this.velocityY >= 0
        || this.facing == 0 && tile == 13 && this.velocityY >= 0;
  }

  /**
   * Looks 5 px below the box top on the left probe, and only in the upper half of a tile. On
   * success it records that tile for updatePlayer to snap to.
   */
  public boolean ladderTopAbove(int x, int y, int w, int h, int vx, int vy) {
    int tx = leftX(x, w);
    int ty = y + 5;
    if (this.facing != 1 && vx <= 0) {
      if (ty % 20 < 10 && isLadderKey(tileAt(tx, ty))) {
        this.ladderTileX = tx / 20;
        this.ladderTileY = ty / 20;
        return true;
      }
      return false;
    }
    return false;
  }

  public boolean ladderBelow(int x, int y, int w, int h, int vx, int vy) {
    int tx = rightX(x, w);
    int ty = y + 5;
    if (this.facing != 0 && vx >= 0) {
      if (ty % 20 < 10 && isLadderKey(tileAt(tx, ty))) {
        this.ladderTileX = tx / 20;
        this.ladderTileY = ty / 20;
        return true;
      }
      return false;
    }
    return false;
  }

  public boolean onLadderAny(int x, int y, int w, int h, int vx, int vy) {
    return ladderTopAbove(x, y, w, h, vx, vy) || ladderBelow(x, y, w, h, vx, vy);
  }

  /**
   * The far edges are inclusive, so rectangles that just touch still count as overlapping.
   */
  public boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return x1 < x2 + w2 && x1 + w1 >= x2 && y1 < y2 + h2 && y1 + h1 >= y2;
  }

  /**
   * Scans every listed target that is active (or all targets when active is null) for the nearest
   * one within best. A target must lie in the facing direction (signs in any direction), have a
   * clear line of sight, and if far, need ammo (signs must be near). Switches count only when they
   * would change something. Bat positions are at 512 per pixel. A strict "<" means later calls
   * replace a target only with a closer one, and aimRange carries the limit between calls.
   */
  private void checkHits(int x, int y, int[] active, int[] xs, int[] ys, int w, int h, int dir, int best, int kind) {
    int n = xs.length;
    int hw = w >> 1;
    int hh = h >> 1;
    for (int i = 0; i < n; i++) {
      if (active == null || active[i] > 0) {
        int ex;
        int ey;
        if (kind == 15) {
          ex = (xs[i] >> 9) + hw / 2 - x;
          ey = (ys[i] >> 9) + hh / 2 - y;
        } else if (kind == 18) {
          ex = xs[i] + (hw >> 1) - x;
          ey = ys[i] + (hh >> 1) - y;
        } else {
          ex = xs[i] + hw - x;
          ey = ys[i] + hh - y;
        }
        boolean isSwitch = kind == 11;
        // Facing left moves the reference point left by 19 px (9 for switches), toward the side
        // being aimed at.
        if (dir == 0) {
          if (isSwitch) {
            ex += 9;
          } else {
            ex += 19;
          }
        }
        int dist = dist(ex, ey);
        if (dist < best) {
          boolean isSign = kind == 3;
          if ((ex <= 0 && dir == 0 || ex >= 0 && dir == 1 || isSign) && pathClear(ex, ey, x, y, isSwitch)) {
            this.hitFar = farEnough(ex, ey);
            if ((!this.hitFar || this.ammo > 0 && !isSign) && (!isSwitch || switchHasEffect(i))) {
              best = dist;
              this.hitIndex = i;
              this.hitKind = kind;
              if (kind == 15) {
                this.hitX = (xs[i] >> 9) + hw;
                this.hitY = (ys[i] >> 9) + hh;
              } else if (kind == 18) {
                this.hitX = xs[i] + 30;
                this.hitY = ys[i] + 40;
              } else {
                this.hitX = xs[i] + hw;
                this.hitY = ys[i] + hh;
              }
              if (kind == 3 && this.firstHit && i == 0) {
                showMessage(i);
                this.firstHit = false;
              }
            }
          }
        }
      }
    }
    this.aimRange = best;
  }

  /**
   * Walks from the target offset back toward the reference point in 20 px steps along the larger
   * axis, scaling the other axis in proportion; dx 50 and dy 10 give x 30, 10, 0 and y 6, 2, 0.
   * Any class 3 tile blocks, except tile 18 when the flag is set, and vine frames 134 to 136 never
   * block.
   */
  public boolean pathClear(int dx0, int dy0, int x0, int y0, boolean bat) {
    boolean clear = true;
    if (dx0 == 0 && dy0 == 0) {
      dx0 = 1;
    }
    int sx = dx0;
    int sy = dy0;
    if (Math.abs(dx0) > Math.abs(dy0)) {
      if (this.solidTable[tileAt(x0 + sx, y0 + sy)] == 3) {
        if (!bat || tileAt(x0 + sx, y0 + sy) != 18) {
          clear = false;
        }
        if (tileAt(x0 + sx, y0 + sy) == 134 || tileAt(x0 + sx, y0 + sy) == 135 || tileAt(x0 + sx, y0 + sy) == 136) {
          clear = true;
        }
      }
      while (sx != 0 && clear) {
        if (sx > 0) {
          sx -= 20;
          if (sx < 0) {
            sx = 0;
          }
        } else {
          sx += 20;
          if (sx > 0) {
            sx = 0;
          }
        }
        if (sy > 0) {
          sy -= Math.abs(dy0) * 20 / Math.abs(dx0);
          if (sy < 0) {
            sy = 0;
          }
        } else if (sy < 0) {
          sy += Math.abs(dy0) * 20 / Math.abs(dx0);
          if (sy > 0) {
            sy = 0;
          }
        }
        if (this.solidTable[tileAt(x0 + sx, y0 + sy)] == 3) {
          if (!bat || tileAt(x0 + sx, y0 + sy) != 18) {
            clear = false;
          }
          if (tileAt(x0 + sx, y0 + sy) == 134 || tileAt(x0 + sx, y0 + sy) == 135 || tileAt(x0 + sx, y0 + sy) == 136) {
            clear = true;
          }
        }
      }
    } else {
      if (this.solidTable[tileAt(x0 + sx, y0 + sy)] == 3) {
        if (!bat || tileAt(x0 + sx, y0 + sy) != 18) {
          clear = false;
        }
        if (tileAt(x0 + sx, y0 + sy) == 134 || tileAt(x0 + sx, y0 + sy) == 135 || tileAt(x0 + sx, y0 + sy) == 136) {
          clear = true;
        }
      }
      while (sy != 0 && clear) {
        if (sy > 0) {
          sy -= 20;
          if (sy < 0) {
            sy = 0;
          }
        } else {
          sy += 20;
          if (sy > 0) {
            sy = 0;
          }
        }
        if (sx > 0) {
          sx -= Math.abs(dx0) * 20 / Math.abs(dy0);
          if (sx < 0) {
            sx = 0;
          }
        } else if (sx < 0) {
          sx += Math.abs(dx0) * 20 / Math.abs(dy0);
          if (sx > 0) {
            sx = 0;
          }
        }
        if (this.solidTable[tileAt(x0 + sx, y0 + sy)] == 3) {
          if (!bat || tileAt(x0 + sx, y0 + sy) != 18) {
            clear = false;
          }
          if (tileAt(x0 + sx, y0 + sy) == 134 || tileAt(x0 + sx, y0 + sy) == 135 || tileAt(x0 + sx, y0 + sy) == 136) {
            clear = true;
          }
        }
      }
    }
    return clear;
  }

  /**
   * Close range is within 15 px vertically and 30 px horizontally.
   */
  public boolean farEnough(int dx, int dy) {
    return Math.abs(dy) > 15 || Math.abs(dx) > 30;
  }

  /**
   * Mode 2 always has an effect. Otherwise the switch counts only if some platform, wall or vent
   * in its group is not already in the state the switch would set.
   */
  private boolean switchHasEffect(int i1) {
    if (this.level.switchMode[i1] == 2) {
      return true;
    }
    boolean want = this.level.switchMode[i1] == 0;
    int grp = this.level.switchGroup[i1];
    for (int i = 0; i < this.level.platformCount; i++) {
      if (grp == this.level.platformId[i] && want != this.level.platformFlag[i]) {
        return true;
      }
    }
    for (int i = 0; i < this.level.wallCount; i++) {
      if (grp == this.level.wallGroup[i] && want != this.level.wallOn[i]) {
        return true;
      }
    }
    for (int i = 0; i < this.level.ventCount; i++) {
      if (grp == this.level.ventGroup[i] && want != this.level.ventOn[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Cheap distance estimate: the larger axis plus 0.4 of the smaller one. For (30, 40) this gives
   * 40 + 12 = 52 against a true 50.
   */
  public int dist(int dx, int dy) {
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);
    if (adx > ady) {
      return adx + (ady << 2) / 10;
    }
    return ady + (adx << 2) / 10;
  }

  /**
   * Adding 720 keeps angles down to -720 non-negative before the modulo.
   */
  public int sineAt(int angle) {
    int idx = (angle + 720) % 360;
    return this.sineTable[idx];
  }

  /**
   * Maps keypad digits (codes 48 to 57) to commands, with 2/8/4/6 as up/down/left/right, 1/3/7/9
   * as diagonals and 5 as action. The remaining keys go through the standard game actions UP,
   * DOWN, LEFT, RIGHT and FIRE, and everything else gives -1.
   */
  private int keyToAction(int keyCode, int gameAction) {
    int action = -1;
    if (keyCode == 50) {
      action = 0;
    } else if (keyCode == 56) {
      action = 2;
    } else if (keyCode == 52) {
      action = 3;
    } else if (keyCode == 54) {
      action = 1;
    } else if (keyCode == 49) {
      action = 6;
    } else if (keyCode == 51) {
      action = 5;
    } else if (keyCode == 55) {
      action = 8;
    } else if (keyCode == 57) {
      action = 7;
    } else if (keyCode == 53) {
      action = 4;
    } else if (gameAction == 1) {
      action = 0;
    } else if (gameAction == 6) {
      action = 2;
    } else if (gameAction == 2) {
      action = 3;
    } else if (gameAction == 5) {
      action = 1;
    } else if (gameAction == 8) {
      action = 4;
    }
    return action;
  }

  /**
   * Returns a value from 0 to max inclusive, so random2(1) gives 0 or 1.
   */
  private int random2(int max) {
    return Math.abs(this.random.nextInt() % (max + 1));
  }

  protected void onIdle(int keyCode, int action) {
  }

  protected void paintLogo(Graphics graphics) {
    graphics.drawImage(this.splashBackground, 0, 0, 20);
  }

  /**
   * Overwrites record 1, which loadRecord guarantees exists.
   */
  public void saveRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("Pitfall3", true);
    byte[] bs = buildRecord();
    store.setRecord(1, bs, 0, bs.length);
    store.closeRecordStore();
  }

  /**
   * Record layout: bestLevel, score and unlockedLevels as ints, then gameOver as a boolean, 13
   * bytes in all.
   */
  private byte[] buildRecord() throws Exception {
    ByteArrayOutputStream stream = null;
    try {
      stream = new ByteArrayOutputStream();
      DataOutputStream stream1 = new DataOutputStream(stream);
      stream1.writeInt(this.bestLevel);
      stream1.writeInt(this.score);
      stream1.writeInt(this.unlockedLevels);
      stream1.writeBoolean(this.gameOver);
      return stream.toByteArray();
    } catch (Exception e1) {
      throw e1;
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  /**
   * Opens the store and reads record 1. A store that cannot be opened, an unreadable record, or a
   * negative level or unlock count causes the store to be deleted and recreated. recordLoaded is
   * true only when a valid record was read; otherwise default values are written as the first
   * record so that saveRecord can update record 1 later.
   */
  public void loadRecord() throws Exception {
    int reset = 0;
    RecordStore store;
    try {
      store = RecordStore.openRecordStore("Pitfall3", true);
    } catch (Exception e1) {
      RecordStore.deleteRecordStore("Pitfall3");
      store = RecordStore.openRecordStore("Pitfall3", true);
      reset = 1;
    }
    if (store.getNumRecords() != 0) {
      byte[] record = store.getRecord(1);
      DataInputStream stream = null;
      try {
        stream = new DataInputStream(new ByteArrayInputStream(record));
        this.bestLevel = stream.readInt();
        this.score = stream.readInt();
        this.unlockedLevels = stream.readInt();
        this.gameOver = stream.readBoolean();
        if (this.bestLevel >= 0 && this.unlockedLevels >= 0) {
          stream.close();
          stream = null;
        } else {
          stream.close();
          stream = null;
          store.closeRecordStore();
          RecordStore.deleteRecordStore("Pitfall3");
          store = RecordStore.openRecordStore("Pitfall3", true);
          reset = 1;
        }
      } catch (Exception e1) {
        store.closeRecordStore();
        RecordStore.deleteRecordStore("Pitfall3");
        store = RecordStore.openRecordStore("Pitfall3", true);
        reset = 1;
      } finally {
        if (stream != null) {
          stream.close();
        }
      }
    }
    if (store.getNumRecords() != 0 && reset == 0) {
      this.recordLoaded = true;
    } else {
      this.recordLoaded = false;
      this.unlockedLevels = 1;
      this.bestLevel = 0;
      this.score = 0;
      byte[] bs = buildRecord();
      store.addRecord(bs, 0, bs.length);
    }
    store.closeRecordStore();
  }
}
