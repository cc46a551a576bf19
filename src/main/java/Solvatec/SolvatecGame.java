/*
 * Runs a ball game over a net between the player and a computer opponent on a Nokia full-screen
 * canvas. A separate thread loops in run(): while gameState is 0 and play is not paused, it sleeps
 * to the difficulty's frame delay, steps jumps and ball physics twice through updateFrame, and
 * moves the CPU head in updateAI. It then animates the intro sprite and background flyers, scores
 * any pending point, repeats a held move and repaints. Key callbacks switch on gameState to
 * per-screen handlers, and paint calls paintState to draw the matching screen into backBuffer
 * before copying it out. The ball uses fixed-point world units of 64 per pixel, heads stand on
 * integer columns, and one record store record keeps settings and match state, written and read in
 * the same field order.
 */
package Solvatec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The run thread, the key callbacks and paint all read and write the fields below. gameState
 * selects which handler gets keys and which draw method runs.
 */
class SolvatecGame extends FullCanvas implements Runnable{
    SolvatecMidlet midlet;
    Display display;
    Image backBuffer = null;
    Image frameBuffer = null;
    Graphics backGraphics = null;
    Graphics frameGraphics = null;
    DirectGraphics directGraphics = null;

    /**
     * Screen size is read once in the constructor. The world size is the same area in units of
     * 1/64 pixel.
     */
    int screenWidth, screenHeight;
    int worldWidth, worldHeight;
    int centerX;
    int playerCol;
    int opponentCol;
    /**
     * Start value of jumpTicks. Each jump step adds the velocity to the height, lowers jumpTicks
     * by speedStep and sets the velocity to jumpTicks >> 1. From 9 the height runs 1, 5, 9, 12,
     * 15, 17, 19, 20, 21, 21, 21 and then falls back to 0, a peak of 21 px.
     */
    int jumpPower = 9;
    int headHeight; //16
    int halfHead; //8
    /**
     * Milliseconds a left or right press must be held, counted from lastKeyTime, before run
     * repeats movePlayer each frame.
     */
    int holdDelay = 60;
    /**
     * Ball diameter in pixels. halfBall is its radius, and halfBall << 6 is the radius that every
     * collision test gets in world units.
     */
    int ballSize  = 12;
    int halfBall  = ballSize / 2;
    /**
     * serveY is the ball centre height at a serve, one ball diameter above groundY. serveInset is
     * its distance from the serving side's wall.
     */
    int serveY;
    int serveInset;
    /**
     * rallyState 0 means the ball waits at the serve point with gravity off and the score on
     * screen. The first head contact sets 1, which turns gravity on.
     */
    int rallyState;
    /**
     * groundY is the top of a grounded head. playerLeftX and opponentLeftX are the left edges of
     * column 0 on each half, so a head's left x is leftX + columnWidth * column.
     */
    int groundY, playerLeftX, opponentLeftX;
    int columnWidth; //4
    /**
     * The net rises netHeight px from the bottom: netY is its top and courtBottom the last pixel
     * row. columnCount is the highest column index a head may reach, so columns run 0..7.
     */
    int netHeight;
    int netX, netY, courtBottom, columnCount;
    /**
     * Added to ballVel.y once per physics substep during a rally, so the two substeps add 10 world
     * units per frame. speedStep is how much jumpTicks drops per jump step.
     */
    int gravity = 5;
    int speedStep = 1;
    int goalScore = 6;
    /**
     * Indexed by difficulty: the ms between the end of one loop and the next update, 60 on Easy,
     * 30 on Standard and 10 on Hard. flyerWaits bounds each flyer's extra random wait after a
     * crossing.
     */
    long[] frameDelays = {60, 30, 10};
    int[] flyerWaits = {400, 600, 800};
    /**
     * The held direction (-1, 0 or 1) that movePlayer applies.
     */
    int moveDir = 0;
    /**
     * contactDist is the overlap from the last collideHead hit. pendingScore set to 1 ends the
     * rally at the end of the current frame.
     */
    int contactDist,pendingScore = 0;
    /**
     * Starts at 1, whose key handler only opens the menu; the constructor moves it to 8 through
     * showLogo.
     */
    int gameState = 1;
    long lastKeyTime = 0;
    /**
     * lastLoopTime is when the previous loop pass ended and is used by clampDelay. lastTapTime and
     * tapWindow debounce head touches in handleTap.
     */
    long lastLoopTime, lastTapTime, tapWindow = 80;
    /**
     * The net faces as vertical segments in world units, filled by setCourtBar. barCount is how
     * many are in use, and these array sizes allow at most 2.
     */
    int[] barX = new int[2];
    int[] barY = new int[2];
    int[] barW = new int[2];
    int[] barH = new int[2];
    int[] barDir = new int[2];
    int[] barBounce = new int[2];
    int barCount = 0;
    /**
     * Jump state for each head: velocity in px per step, height above groundY in px (0 means
     * grounded), and the tick counter the velocity is derived from.
     */
    int playerJumpVel = 0, cpuJumpVel = 0;
    int headY = 0, cpuY = 0;
    int jumpTicks = 0, cpuJumpTicks = 0;
    /**
     * Columns before the latest move. The difference feeds headMotion, so a stepping head pushes
     * the ball.
     */
    int prevPlayerCol, prevOpponentCol;
    /**
     * hitStreak counts consecutive counted touches on the ball's current half. ballSide is 0 for
     * the player's half and 1 for the CPU's, switched with a three-pixel margin at the net.
     */
    int hitStreak, ballSide;
    /**
     * The side that won the last point and serves next. In matchScore, index 0 is the player's
     * score and 1 the CPU's.
     */
    int lastScorer;
    int[] matchScore = new int[2];
    int difficulty;
    /**
     * Counts frames down from 35 when the CPU serves and times its approach and jump in updateAI.
     */
    int serveTimer;
    /**
     * Ball sprite frame 0..5, advanced by spinDir each time animTick wraps at spinPeriod.
     */
    int ballFrame = 0;
    int spinPeriod = 1;
    int animTick = 0;
    int spinDir = 0;
    /**
     * Drives the menu ball bounce and the win banner animation, one step per paint.
     */
    int screenFrame;
    int unusedCounterB;
    /**
     * 1 plays sounds and 0 mutes them; it is toggled in the menu and saved.
     */
    int soundOn = 1;
    int frameCount;
    /**
     * Number of net crossings since the serve. Easy's AI positioning changes after more than one.
     */
    int sideChanges;
    /**
     * Sideways bias of the current CPU jump (-1, 0 or 1), read by updateAI while hitCooldown is
     * above 20.
     */
    int cpuJumpDir;
    int helpPage = 0;
    int prevHeadY, prevCpuY;
    String recordName = "p2p_solvatec";
    /**
     * Initial centre at (10, 10) px in world units; loadRecord or resetServe replace it.
     */
    Vector2 ballPos = new Vector2(10 * 64,10 * 64);
    /**
     * Tentative position for the current physics step. Bounces move it before it is copied into
     * ballPos.
     */
    Vector2 ballNextPos = new Vector2();
    Vector2 ballVel = new Vector2();
    /**
     * Lets a head contact that gives no bounce undo the head motion added to ballVel.
     */
    Vector2 ballSavedVel = new Vector2();
    Vector2 tmpVecA = new Vector2();
    Vector2 tmpVecB = new Vector2();
    /**
     * Set by collideHead or hitTestBar and consumed by bounceBall, so a test has to run right
     * before its bounce.
     */
    Vector2 contactNormal = new Vector2();
    Vector2 tmpVecC = new Vector2();
    Vector2 relPos = new Vector2();
    Vector2 bounceVec = new Vector2();
    Vector2 headMotion = new Vector2();
    /**
     * Intro sprite path endpoints in 1/16 px. introTick counts 0..200 along the path. introPhase
     * is 1 while flying, 0 to start a flight, and negative while counting frames up to the next
     * one.
     */
    int introStartX, introStartY, introEndX, introEndY;
    int introTick, introPhase;
    /**
     * Frames left after a CPU jump starts. While positive, the CPU moves every frame and cannot
     * start another jump.
     */
    int hitCooldown = 0;
    int serveDir;
    /**
     * Same scheme as the intro sprite, one slot per flyer. flyerDuration is the tick length of
     * each crossing.
     */
    int[] flyerStartX = new int[3];
    int[] flyerStartY = new int[3];
    int[] flyerEndX  = new int[3];
    int[] flyerEndY  = new int[3];
    int[] flyerTick = new int[3];
    int[] flyerPhase = new int[3];
    int[] flyerDuration = new int[3];
    /**
     * Direction of the last released left or right key. The next grounded jump adopts it, and
     * movePlayer clears it.
     */
    int pendingDir = 0;
    /**
     * Column the CPU head steps toward, one column per frame when movement is allowed.
     */
    int aiTarget ;
    /**
     * Confetti speed and height in 1/16 px for the win screen. Only slots 0..4 get sprites.
     */
    int[] confettiSpeed = new int[10];
    int[] confettiY = new int[10];
    Random rng = new Random();
    ItemList menu;
    int helpScroll;
    int helpMaxScroll;
    int lineHeight, linesPerPage, lineTotal;
    /**
     * lineBreaks[k] is the index of the k-th newline, with lineBreaks[0] = -1 and the string
     * length after the last newline, so the help text can hold at most 62 newlines.
     */
    int[] lineBreaks = new int[64];
    /**
     * 0 means no head was touched this step, 1 the player head and 2 the CPU head. 3 and 4 mean
     * the same followed by a net bounce in the same step; movePlayer and updateAI read 3 and 4.
     */
    int collisionState;
    /**
     * 1 while a match is in progress. The menu then gains a Continue item at index 0 and every
     * other item index shifts by one.
     */
    int matchPhase = 0;
    long lastFrameTime;
    long frameDelta;
    long elapsedTime;
    long pauseStart;
    /**
     * Time the logo sequence began.
     */
    long logoStart;
    boolean running = true;
    boolean paused = false;
    String helpText = "Win the game by\nscoring 6 points\nbefore your opponent.\nRemember the ball\nnever goes out of\nbounds, so you\nneed to be alert!";
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    SpriteGroup worldLayer, menuLayer, loseLayer, winLayer;
    Sprite courtSprite;
    Sprite playerHead;
    Sprite ballSprite;
    Sprite cpuHead;
    Sprite scoreDisplay;
    Sprite smallBallIcon;
    Sprite winBanner;
    Sprite loseBanner;
    /**
     * lufiSprites feeds the confetti. In headShadows, index 0 sits under the player head and 1
     * under the CPU head.
     */
    Sprite[] lufiSprites;
    Sprite[] flyerSprites = new Sprite[3];
    Sprite[] headShadows = new Sprite[2];
    Sprite introBall;
    Sprite frameSprite;
    Sprite[] confettiSprites = new Sprite[10];
    private int logoIndex;
    /**
     * For each logo step: the y to draw logoImages[i] at, and the time since logoStart at which
     * the step ends.
     */
    private int[] logoYs = {0, 28, 0};
    private int[] logoDelays = {1000, 1300, 2800};
    private Image[] logoImages = new Image[3];
    Image controlsImage;
    Image[] backgroundFrames = new Image[3];
    byte[] unusedBytesA = null;
    byte[] unusedBytesB = null;
    int startupFlag = 0;
    /**
     * Shared tone table filled by initSounds; slots 0..11 are set and the rest stay null.
     */
    static Sound[] sounds = new Sound[20];

    /**
     * Builds every image, sprite and layer, fixes the court geometry from the screen size, adds
     * the two net faces, restores the saved record and ends on the logo screen. The image loads
     * share one try block, so an exception skips the remaining loads, prints a message and lets
     * construction continue.
     */
    public SolvatecGame(Display display, SolvatecMidlet midlet)
    {
        this.midlet = midlet;
        this.display = display;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = screenWidth / 2;
        // Nokia UI call that sets light 0, the display backlight, to level 100.
        DeviceControl.setLights(0, 100);
        try {
            // p2p.png is cut at row 65. The top 65 rows become logoImages[0], which is reused as
            // logoImages[2], and the remaining rows become logoImages[1].
            Image p2p = Image.createImage("/p2p.png");
            int w = p2p.getWidth();
            logoImages[0] = Image.createImage(w, 65);
            logoImages[0].getGraphics().drawImage(p2p, 0, 0, Graphics.TOP | Graphics.LEFT);
            logoImages[2] = logoImages[0];
            logoImages[1] = Image.createImage(w, p2p.getHeight() - 65);
            logoImages[1].getGraphics().drawImage(p2p, 0, -65, Graphics.TOP | Graphics.LEFT);
            this.controlsImage = Image.createImage("/hbctl.png");
            Image bgSrc = Image.createImage("/bgnd.png");
            for (int i = 0; i < 3; i++) {
                // bgnd.png holds three screen-high sections stacked vertically. Frame i is drawn
                // at offset -screenHeight * i so it keeps section i, and difficulty picks the
                // court's frame.
                this.backgroundFrames[i] = DirectUtils.createImage(this.screenWidth, this.screenHeight, 1);
                this.backgroundFrames[i].getGraphics().drawImage(bgSrc, 0, -this.screenHeight * i, Graphics.TOP | Graphics.LEFT);
            }
            this.courtSprite = new Sprite(this.backgroundFrames[0], 1);
            this.playerHead = new Sprite(Image.createImage("/head.png"), 1);
            this.cpuHead = new Sprite(Image.createImage("/head2.png"), 1);
            this.ballSprite = new Sprite(Image.createImage("/ball.png"), 6);
            this.scoreDisplay = new Sprite(Image.createImage("/disp.png"), 1);
            this.scoreDisplay.setPosition(this.screenWidth / 2 - 20, 1);
            this.smallBallIcon = new Sprite(Image.createImage("/smallball.png"), 1);
            this.winBanner = new Sprite(Image.createImage("/win.png"), 4);
            this.loseBanner = new Sprite(Image.createImage("/lose.png"), 1);
            this.lufiSprites = this.createSprites(Image.createImage("/lufi.png"),3,5);
            this.headShadows = this.createSprites(Image.createImage("/headshd.png"),5,2);
            this.flyerSprites[0] = new Sprite(Image.createImage("/f1.png"), 1);
            this.flyerSprites[1] = new Sprite(Image.createImage("/f2.png"), 1);
            this.flyerSprites[2] = new Sprite(Image.createImage("/f3.png"), 1);
            this.introBall = new Sprite(Image.createImage("/vereb.png"), 3);
        }   catch (IOException ioe) {
            new Sound(440, 500L).play(1);
            System.out.println("crash");
        }
        catch (NullPointerException n) {
            System.out.println("nyul pointer");
        }   catch (IllegalArgumentException ie) {
            System.out.println("illegal argument");
        }   catch (ArrayIndexOutOfBoundsException ae) {
            System.out.println("out of bound");
        }   catch (Exception j) {
            System.out.println("mas ex");
        }
        // The four layers share sprite objects, so positions, frames and visibility set for one
        // screen also show on the others.
        this.worldLayer = new SpriteGroup(this.screenWidth,this.screenHeight);
        this.menuLayer = new SpriteGroup(this.screenWidth,this.screenHeight);
        this.loseLayer = new SpriteGroup(this.screenWidth,this.screenHeight);
        this.winLayer = new SpriteGroup(this.screenWidth,this.screenHeight);
        this.worldLayer.addSprite(this.courtSprite);
        this.worldLayer.addSprite(this.flyerSprites[0]);
        this.worldLayer.addSprite(this.flyerSprites[1]);
        this.worldLayer.addSprite(this.flyerSprites[2]);
        this.worldLayer.addSprite(this.introBall);
        this.worldLayer.addSprite(this.headShadows[0]);
        this.worldLayer.addSprite(this.headShadows[1]);
        this.worldLayer.addSprite(this.playerHead);
        this.worldLayer.addSprite(this.cpuHead);
        this.worldLayer.addSprite(this.ballSprite);
        this.worldLayer.addSprite(this.scoreDisplay);
        this.flyerSprites[0].setVisible(false);
        this.flyerSprites[1].setVisible(false);
        this.flyerSprites[2].setVisible(false);
        this.introBall.setVisible(false);
        this.loseLayer.addSprite(this.courtSprite);
        this.loseLayer.addSprite(this.headShadows[0]);
        this.loseLayer.addSprite(this.headShadows[1]);
        this.loseLayer.addSprite(this.playerHead);
        this.loseLayer.addSprite(this.cpuHead);
        this.loseLayer.addSprite(this.scoreDisplay);
        this.loseLayer.addSprite(this.loseBanner);
        this.winLayer.addSprite(this.courtSprite);
        this.winLayer.addSprite(this.headShadows[0]);
        this.winLayer.addSprite(this.headShadows[1]);
        this.winLayer.addSprite(this.playerHead);
        this.winLayer.addSprite(this.cpuHead);
        this.winLayer.addSprite(this.winBanner);
        // Only the first five lufi sprites become confetti; confettiSprites slots 5..9 stay null.
        for (int i = 0; i < 5; i++) {
            this.confettiSprites[i] = this.lufiSprites[i];
        }
        for (int i = 0; i < 5; i++) {
            this.winLayer.addSprite(this.confettiSprites[i]);
        }
        this.winLayer.addSprite(this.scoreDisplay);
        this.courtSprite.setPosition(0, 0);
        this.loseBanner.setPosition(this.screenWidth / 2 - 44, this.screenHeight / 2 - 5);
        this.winBanner.setPosition(this.screenWidth / 2 - 48, this.screenHeight / 2 - 13);
        // world coordinates are fixed point with 6 fraction bits
        this.worldWidth = this.screenWidth << 6;
        this.worldHeight = this.screenHeight << 6;
        this.backBuffer = DirectUtils.createImage(this.screenWidth, this.screenHeight, 1);
        this.frameBuffer = DirectUtils.createImage(this.screenWidth, this.screenHeight, 1);
        this.frameSprite = new Sprite(this.frameBuffer, 1);
        this.backGraphics = this.backBuffer.getGraphics();
        this.frameGraphics = this.frameBuffer.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.backGraphics);
        this.menuLayer.addSprite(this.frameSprite);
        this.menuLayer.addSprite(this.smallBallIcon);
        this.frameSprite.setPosition(0, 0);
        startupFlag = 1;
        // Layout in pixels. On a 128 px high screen, groundY is 106, netY 102, courtBottom 127 and
        // serveY 94, so the net top is 4 px above a grounded head's top.
        headHeight = 16;
        halfHead = headHeight / 2;
        columnCount = 7;
        groundY = screenHeight - 6 - headHeight;
        playerLeftX = 1;
        opponentLeftX = centerX + 1;
        columnWidth = 4;
        netHeight = 26;
        netX = centerX;
        netY = screenHeight - netHeight;
        courtBottom = screenHeight - 1;
        serveY = groundY - ballSize;
        serveInset = ballSize * 2;
        // The net is a zero-width segment from netY to the floor. It is added twice, with dir
        // -1 and 1, so each face catches the ball from its own side.
        setCourtBar(netX, netY, 0, courtBottom - netY, -1, 0);
        setCourtBar(netX, netY, 0, courtBottom - netY, 1, 0);
        difficulty = 0;
        // Runs after the layers exist and before the visibility below, since it restores
        // rallyState, the scores and the ball state. With no store, the field defaults stay.
        loadRecord();
        this.scoreDisplay.setVisible(rallyState == 0);
        this.introBall.setVisible(false);
        for (int i = 0; i < 3; i++) {
            this.flyerSprites[i].setVisible(false);
        }
        // Negative phases count up by one per played frame. The intro sprite first appears after
        // 200..699 frames and each flyer after 300..1299.
        introPhase = -200 - randomInt(500);
        for (int i = 0; i < 3; i++) {
            flyerPhase[i] = -300 - randomInt(1000);
        }
        this.courtSprite.image = this.backgroundFrames[difficulty];
        initSounds();
        // Leaves gameState at 8, so the first paints show the logo.
        showLogo();
    }

    /**
     * Returns the number of delimiters. For "ab\ncd" it stores lineBreaks = {-1, 2, 5} and returns
     * 1. Line k then starts at lineBreaks[k] + 1 and has lineBreaks[k + 1] - lineBreaks[k] - 1
     * characters, which is how drawHelp slices lines.
     */
    public int indexSeparators(String string,char delimiter) {
        int total = 0;
        lineBreaks[0] = -1;
        for (int i = 0; i < string.length();i++) {
            if (string.charAt(i) == delimiter) {
                total++;
                lineBreaks[total] = i;
            }
        }
        lineBreaks[total + 1] = string.length();
        return total;
    }

    /**
     * side is the head that touched: 0 for the player, 1 for the CPU. A touch on the ball's own
     * half adds to hitStreak, and the fourth in a row sets pendingScore, which scorePoint turns
     * into a point for the other side. Touches within tapWindow (80 ms) of the last counted one
     * are dropped, so a ball resting on a head over several substeps counts once. A touch on the
     * other half resets the streak without restarting the window.
     */
    public void handleTap(int side) {
        long now = System.currentTimeMillis();
        if (now - this.lastTapTime < this.tapWindow) {
            return;
        }
        if (this.ballSide != side) {
            this.hitStreak = 0;
        } else {
            this.lastTapTime = now;
            this.hitStreak++;
            if (this.hitStreak >= 4) {
                this.pendingScore = 1;
            }
        }
    }

    /**
     * One physics substep. It predicts ballNextPos from ballPos and ballVel and bounces off at
     * most one head, checking the player's first. It then handles the walls and each net face,
     * commits the result to ballPos and updates ballSide.
     */
    public void updatePhysics() {
        this.ballPos.sumInto(this.ballNextPos, this.ballVel);
        // Mode 0 tests the head at its current column.
        if (collideHead(this.ballNextPos.x,this.ballNextPos.y, halfBall << 6,0,0)) {
            // The first head contact after a serve starts the rally and hides the score display.
            if(this.rallyState == 0)
            {
                this.rallyState = 1;
                this.scoreDisplay.setVisible(false);
            }

            // headMotion is minus the head's own motion this tick: 64 world units per column
            // stepped and 28 per unit of jump speed (headY grows upward, screen y downward). Adding
            // it, reflecting and then subtracting it bounces the ball in the head's frame, so a
            // moving head pushes the ball.
            this.headMotion.set(64 * (this.prevPlayerCol - this.playerCol), 28 * this.playerJumpVel);
            this.ballSavedVel.copy(this.ballVel);
            this.ballVel.add(this.headMotion);
            // A head the ball is already leaving gives no bounce, so restoring the saved velocity
            // drops the added head motion.
            if(!bounceBall(true))
                this.ballVel.copy(this.ballSavedVel);
            else
            {
                adjustSpin(0);
                this.headMotion.scale(-1);
                this.ballVel.add(this.headMotion);
                // Only touches that bounce count toward hitStreak.
                handleTap(0);
            }
            // Records only the first head of the step, so a later net bounce can turn it into 3 or
            // 4.
            if(this.collisionState == 0)
                this.collisionState = 1;
        } else if(collideHead(this.ballNextPos.x,this.ballNextPos.y,halfBall << 6,1,0)) {
            if(this.rallyState == 0)
            {
                this.rallyState = 1;
                this.scoreDisplay.setVisible(false);
            }
            this.headMotion.set(64 * (this.prevOpponentCol - this.opponentCol), 28 * this.cpuJumpVel);
            this.ballSavedVel.copy(this.ballVel);
            this.ballVel.add(this.headMotion);
            if(!bounceBall(true))
                this.ballVel.copy(this.ballSavedVel);
            else
            {
                adjustSpin(0);
                this.headMotion.scale(-1);
                this.ballVel.add(this.headMotion);
                handleTap(1);
            }
            if(this.collisionState == 0)
                this.collisionState = 2;

        } else {
            this.collisionState = 0;
        }
        // The walls use the position after any head push. A floor hit sets pendingScore, but the
        // step still completes.
        bounceWalls(this.ballNextPos.x, this.ballNextPos.y,halfBall << 6);
        // Each net face tests the ball only within one radius on its own side. A hit reflects and
        // damps the velocity through bounceBall(false).
        for(int i = 0; i < this.barCount; i++)
            if(hitTestBar(this.ballNextPos.x,this.ballNextPos.y,halfBall << 6,i)) {
                bounceBall(false);
                if(this.collisionState == 1)
                    this.collisionState = 3;
                if(this.collisionState == 2)
                    this.collisionState = 4;
            }
        // ballPos changes only here, after every bounce has adjusted ballNextPos.
        this.ballPos.copy(this.ballNextPos);
        checkSideSwitch(ballPos.x >> 6);
    }

    /**
     * Advances one frame: first the ball sprite frame, then two substeps that each step both
     * airborne heads, apply gravity during a rally and run updatePhysics. collisionState is
     * cleared first and is left as the second substep set it.
     */
    public void updateFrame() {
        // spinPeriod is how many frames each ball spin frame lasts, and it must stay at least 1.
        this.animTick = (this.animTick + 1) % this.spinPeriod;
        if(this.animTick == 0)
            this.ballFrame = (this.ballFrame + this.spinDir + 6) % 6;
        this.collisionState = 0;
        for (int i = 0; i < 2; i++) {
            // headY 0 means grounded. Zeroing the velocity there keeps headMotion in updatePhysics
            // from pushing the ball with a stale jump speed.
            if (headY != 0) {
                stepPlayerJump();
            } else {
                playerJumpVel = 0;
            }
            if (cpuY != 0) {
                stepCpuJump();
            } else {
                cpuJumpVel = 0;
            }
            if(this.rallyState == 1)
                this.ballVel.y += gravity;
            updatePhysics();
        }
    }

    /**
     * Moves the intro sprite by linear interpolation over 200 ticks, from introEnd at tick 0 to
     * introStart at tick 200, in 1/16 px shifted down to pixels. Its frames cycle 2, 1, 0, 0, 1
     * every 25 ticks. After tick 200 it hides, and introPhase waits 200..899 frames before the
     * next flight.
     */
    public void animateIntro() {
        this.introTick++;
        int remaining = 200 - this.introTick;
        if(this.introTick > 200) {
            this.introPhase = -200 - randomInt(700);
            this.introBall.setVisible(false);
            return;
        }
        this.introBall.setPosition((this.introStartX * this.introTick + this.introEndX * remaining) / 200 >> 4, (this.introStartY * this.introTick + this.introEndY * remaining) / 200 >> 4);
        int frame = this.introTick / 5 % 5;
        if(frame == 3)
            frame = 2;
        if(frame == 4)
            frame = 1;
        this.introBall.setFrame(2 - frame);
    }

    /**
     * Side 0 sets start x to 120 px and end x to -10 px, and side 1 the reverse, with heights
     * 5..29 and 3..27 px. animateIntro moves from the end point to the start point, so side 0
     * flies left to right. The shift applies after the subtraction, so 120 - side * 130 << 4 is
     * (120 - side * 130) * 16.
     */
    public void initIntro() {
        int side = randomInt(2);
        this.introStartX = 120 - side * 130 << 4;
        this.introStartY = 5 + randomInt(25) << 4;
        this.introEndX = side * 130 - 10 << 4;
        this.introEndY = 3 + randomInt(25) << 4;
        this.introPhase = 1;
        this.introTick = 0;
        int remaining = 200 - this.introTick;
        this.introBall.setPosition((this.introStartX * this.introTick + this.introEndX * remaining) / 200 >> 4, (this.introStartY * this.introTick + this.introEndY * remaining) / 200 >> 4);
        this.introBall.setVisible(true);
    }

    /**
     * Each edge mirrors the position back inside, flips the matching velocity component and scales
     * the whole velocity by 8/10 (9/10 at the ceiling). On the left, x becomes 2r - x: with r =
     * 384 (6 px) and x = 300, x becomes 468. The ceiling line is y = -2 world units rather than
     * the radius, so the ball may rise partly above the screen.
     */
    public void bounceWalls(int ballX, int ballY, int ballRadius) {
        if(ballX <= ballRadius) {
            this.ballNextPos.x = ballRadius + ballRadius - ballX;
            this.ballVel.x = -this.ballVel.x;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            adjustSpin(1);
        }
        // Right wall: x becomes 2 * (worldWidth - r) - x, its mirror about the line worldWidth -
        // r.
        if(ballX >= this.worldWidth - ballRadius) {
            this.ballNextPos.x = this.worldWidth - ballX + this.worldWidth - ballRadius - ballRadius;
            this.ballVel.x = -this.ballVel.x;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            adjustSpin(1);
        }
        // Wall and ceiling hits nudge spinPeriod through adjustSpin(1); the floor does not.
        if(ballY <= -2) {
            this.ballNextPos.y = -4 - ballY;
            this.ballVel.y = -this.ballVel.y;
            this.ballVel.scale(9);
            this.ballVel.divide(10);
            adjustSpin(1);
        }
        // A floor hit ends the rally; the run loop scores it through scorePoint.
        if(ballY >= this.worldHeight - ballRadius) {
            this.ballNextPos.y = this.worldHeight - ballY + this.worldHeight - ballRadius - ballRadius;
            this.ballVel.y = -this.ballVel.y;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            this.pendingScore = 1;
        }
    }

    /**
     * Same interpolation over flyerDuration ticks at a fixed y. Afterwards it waits 400 ticks plus
     * up to flyerWaits[index].
     */
    public void updateFlyer(int index) {
        this.flyerTick[index]++;
        int remaining = this.flyerDuration[index] - this.flyerTick[index];
        if(this.flyerTick[index] > this.flyerDuration[index])
        {
            this.flyerPhase[index] = -400 - randomInt(flyerWaits[index]);
            this.flyerSprites[index].setVisible(false);
            return;
        }
        // As with the intro sprite, x runs from flyerEndX at tick 0 to flyerStartX at the last
        // tick.
        this.flyerSprites[index].setPosition((this.flyerStartX[index] * this.flyerTick[index] + this.flyerEndX[index] * remaining) / this.flyerDuration[index] >> 4, this.flyerStartY[index] >> 4);
    }

    /**
     * Side 0 starts at 130 px and ends at -30 px, and side 1 the reverse, so with the reversed
     * interpolation side 0 crosses left to right. The height is -5..19 px, and a crossing takes
     * 500..1699 ticks.
     */
    public void spawnFlyer(int index) {
        int side = randomInt(2);
        this.flyerStartX[index] = 130 - side * 160 << 4;
        this.flyerStartY[index] = randomInt(25) - 5 << 4;
        this.flyerEndX[index] = side * 160 - 30 << 4;
        this.flyerPhase[index] = 1;
        this.flyerTick[index] = 0;
        this.flyerDuration[index] = 500 + randomInt(1200);
        int remaining = this.flyerDuration[index] - this.flyerTick[index];
        this.flyerSprites[index].setPosition((this.flyerStartX[index] * this.flyerTick[index] + this.flyerEndX[index] * remaining) / this.flyerDuration[index] >> 4, flyerStartY[index] >> 4);
        this.flyerSprites[index].setVisible(true);
    }

    /**
     * Returns how long to sleep so the update starts delay ms after lastLoopTime. With delay 60,
     * lastLoopTime 1000 and now 1020 it returns 40. Past 1060 it returns 0, and a clock reading
     * earlier than lastLoopTime gives the full delay.
     */
    public long clampDelay(long now, long delay) {
        if (now > this.lastLoopTime + delay)
            return 0;
        if (now < this.lastLoopTime)
            return delay;
        return delay + this.lastLoopTime - now;
    }

    /**
     * The head centre is in world units. On contact, contactDist is the overlap and contactNormal
     * the normal pointing from head to ball.
     */
    public boolean collideHead(int px, int py, int ballRadius, int target, int mode) {
        int x;
        int y;
        int headRadius = halfHead << 6;
        if(target == 0) {
            // The head centre is its column's left edge plus halfHead, in pixels until the shift
            // below.
            x = this.playerLeftX + this.columnWidth * this.playerCol + this.halfHead;
            if(mode == 1)
                x += this.moveDir * this.columnWidth >> 1;
            x <<= 6;
            // headY grows upward, so it is subtracted from groundY, and halfHead then moves from
            // the head top to its centre.
            y = this.groundY - this.headY + this.halfHead << 6;
        }
        else {
            x = this.opponentLeftX + this.columnWidth * this.opponentCol + this.halfHead;
            if(mode == 1)
                x += (this.opponentCol - this.prevOpponentCol) * this.columnWidth >> 1;
            x <<= 6;
            y = this.groundY - this.cpuY + this.halfHead << 6;
        }
        this.relPos.set(px - x, py - y);
        int lengthRel = this.relPos.length();
        // With halfBall 6 and halfHead 8, contact means a centre distance of at most 896 world
        // units, which is 14 px.
        if(lengthRel > ballRadius + headRadius)
            return false;
        this.contactDist = ballRadius + headRadius - lengthRel;
        this.relPos.normalizeInto(this.contactNormal);
        return true;
    }

    /**
     * Tests the ball against net face index, a vertical segment at barX running barH down from
     * barY. It counts only within radius on the face's dir side: dir -1 spans barX - radius..barX
     * and dir 1 spans barX..barX + radius. Beside the segment the normal is horizontal toward that
     * side. Past either end, the distance to that end point must be within radius and gives a
     * slanted normal, so the top rounds the ball off.
     */
    public boolean hitTestBar(int px, int py, int radius, int index) {
        int dir = this.barDir[index];
        int bounce = this.barBounce[index];
        int barX = this.barX[index];
        int barY = this.barY[index];
        int barW = this.barW[index];
        int h = this.barH[index];
        // Outside the segment's height, extended by one radius above and below, no contact is
        // possible.
        if((py < barY - radius) || (py > barY + h + radius))
            return false;
        int minX = barX;
        int maxX = barX + (radius * dir);
        // Orders the range so the same test works for both directions.
        if(maxX < minX) {
            int tmp = maxX;
            maxX = minX;
            minX = tmp;
        }
        if((px < minX) || (px > maxX))
            return false;
        // Beside the segment the normal is one unit of 64 along dir.
        if((py >= barY) && (py <= barY + h)) {
            this.contactNormal.set(dir << 6, 0);
            return true;
        }
        int pyRel;
        int l;
        if(py < barY)
            pyRel = py - barY;
        else
            pyRel = py - (barY + h);
        this.relPos.set(px - barX, pyRel);
        l = this.relPos.length();
        if(l > radius)
            return false;
        this.relPos.normalizeInto(this.contactNormal);
        return true;
    }

    /**
     * align takes Graphics anchors: HCENTER, RIGHT, or else left. The black box
     * covers y-h+1..y behind the text, which is padded with one space on each side.
     */
    public void drawLabel(int x, int y, int align, String text,Graphics g) {
        String spaced = new StringBuffer(" ").append(text).append(" ").toString();
        g.setFont(this.smallFont);
        int w = this.smallFont.stringWidth(spaced);
        int h = this.smallFont.getHeight();
        int xx = x;
        if((align & Graphics.HCENTER) != 0)
            xx = x - w / 2;
        else if((align & Graphics.RIGHT) != 0)
            xx = x - w;
        g.setColor(0,0,0);
        g.fillRect(xx, y - h + 1,w + 1,h);
        g.setColor(255,255,255);
        g.drawString(spaced, x, y + 1, align);
    }

    /**
     * Reflects ballVel off contactNormal and moves ballNextPos out of the surface. When the ball
     * already moves away (a positive dot with the normal), it returns false and changes nothing.
     * For a head, the push is contactDist along the new velocity, which clears the overlap found
     * by collideHead. For the net, the push is half the new velocity, and the velocity loses a
     * tenth.
     */
    public boolean bounceBall(boolean headHit) {
        this.ballVel.normalizeInto(this.tmpVecA);
        this.contactNormal.normalizeInto(this.tmpVecC);
        this.bounceVec.copy(this.contactNormal);
        int dot = this.tmpVecA.dot(this.tmpVecC);
        if(dot > 0)
            return false;
        // reflect the velocity off the contact normal
        this.bounceVec.scale(dot * this.ballVel.length());
        // dot is at most zero here, so the negative divisor makes the added term point along
        // contactNormal, away from the surface.
        this.bounceVec.divide(-131072);
        this.ballVel.add(this.bounceVec);
        this.tmpVecB.copy(this.ballVel);
        if (headHit) {
            this.tmpVecB.scale(this.contactDist);
            this.tmpVecB.divide(this.ballVel.length());
            this.ballNextPos.add(this.tmpVecB);
        } else {
            this.tmpVecB.divide(2);
            this.ballNextPos.add(this.tmpVecB);
            this.ballVel.scale(9);
            this.ballVel.divide(10);
        }
        return true;
    }

    /**
     * Keypad digits map to Canvas game actions (4 LEFT, 6 RIGHT, 2 UP, 5 FIRE).
     * Keys 1 and 3 give 5000 and 5001, jump left and jump right. Any other key uses the default.
     */
    public int keyToAction(int keyCode, int defaultAction) {
        int action;
        // In MIDP the key codes for keypad digits equal their character codes, so the cases
        // compare with '1'..'6'.
        switch (keyCode) {
            case '1':
                action = 5000;
                break;

            case '3':
                action = 5001;
                break;

            case '4':
                action = Canvas.LEFT;
                break;

            case '6':
                action = Canvas.RIGHT;
                break;

            case '2':
                action = Canvas.UP;
                break;

            case '5':
                action = Canvas.FIRE;
                break;

            default:
                action = defaultAction;
                break;
        }
        return action;
    }

    /**
     * Mode 0, used on head bounces, rerolls the spin direction and period. Mode 1, used on wall
     * and ceiling bounces, flips a coin: below 4 the period may grow by one, and at 4 or more it
     * may shrink by one, so a period in 1..4 stays in that range.
     */
    public void adjustSpin(int mode) {
        if(mode == 0)
        {
            // spinDir is the spin direction in -1..1. Zero is rerolled once, so no spin comes up 1
            // time in 9. spinPeriod is then 1..4.
            this.spinDir = this.randomInt(3) - 1;
            if(this.spinDir == 0)
                this.spinDir = this.randomInt(3) - 1;
            this.spinPeriod = this.randomInt(4) + 1;
            return;
        }
        if(this.spinPeriod < 4) {
            if((this.rng.nextInt() & 1) == 0)
                this.spinPeriod++;
        } else if((this.rng.nextInt() & 1) == 0)
            this.spinPeriod--;
    }

    /**
     * Writes the Level label into the menu at index: difficulty 1 shows Standard, 2 shows Hard and
     * any other value Easy.
     */
    private void setLevelItem(int index) {
        String level;
        switch (difficulty) {
            case 1:
                level = "Standard";
                break;
            case 2:
                level = "Hard";
                break;
            default:
                level = "Easy";
                break;
        }
        this.menu.setItem(index, new StringBuffer("Level: ").append(level).toString());
    }

    /**
     * Writes the SFx label: soundOn 0 shows Off and any other value On.
     */
    private void setSoundItem(int index) {
        String state;
        switch (soundOn) {
            case 0:
                state = "Off";
                break;
            default:
                state = "On";
                break;
        }
        this.menu.setItem(index, new StringBuffer("SFx: ").append(state).toString());
    }

    /**
     * Gives the point to the side opposite ballSide. If ballSide equals lastScorer, lastScorer
     * flips; otherwise it already differs. A floor hit on the CPU's half therefore scores for the
     * player, and a fourth touch in a row scores for the other side. The scorer then serves
     * through resetServe. Tones 0..4 play for a player point and 4..0 for a CPU point, with 125 ms
     * sleeps on the calling thread, holding the loop about 625 ms.
     */
    public void scorePoint() {
        this.pendingScore = 0;
        if(this.ballSide == this.lastScorer)
            this.lastScorer = this.lastScorer + 1 & 1;
        this.matchScore[this.lastScorer]++;
        // goalScore (6) is the winning score. If lastScorer is 0 the player won and gets
        // showWinScreen (state 6); a CPU win goes to showLoseScreen (state 7). matchPhase 0 removes
        // Continue from the menu.
        if(this.matchScore[this.lastScorer] >= this.goalScore) {
            this.matchPhase = 0;
            if(this.lastScorer == 0) {
                if(this.soundOn == 1)
                    sounds[5].play(1);
                showWinScreen();
                return;
            }
            showLoseScreen();
            return;
        }
        if(this.soundOn == 1)
        {
            if(this.lastScorer == 0) {
                for(int i = 0; i < 5; i++) {
                    sounds[i].play(1);
                    sleepMs(125L);
                }
            } else {
                for(int i = 4; i >= 0; i--) {
                    sounds[i].play(1);
                    sleepMs(125L);
                }
            }
        }
        resetServe(this.lastScorer);
    }

    public void checkSideSwitch(int posX) {
        // A three-pixel margin either side of centre stops a ball on the net line from flipping
        // sides every step. Crossing clears the touch count and debounce, and it counts in
        // sideChanges, which the AI reads.
        if((this.ballSide == 0) && (posX > this.centerX + 3))
        {
            this.ballSide = 1;
            this.hitStreak = 0;
            this.lastTapTime = 0;
            this.sideChanges++;
        }
        else if((this.ballSide == 1) && (posX < this.centerX - 3))
        {
            // Only a return to the player's half clears hitCooldown, so the CPU can start a new
            // jump once the ball comes back over.
            this.hitCooldown = 0;
            this.ballSide = 0;
            this.hitStreak = 0;
            this.lastTapTime = 0;
            this.sideChanges++;
        }
    }

    public void stepCpuJump()
    {
        // CPU head, same jump curve as stepPlayerJump.
        this.cpuY += this.cpuJumpVel;
        this.cpuJumpTicks -= this.speedStep;
        this.cpuJumpVel = this.cpuJumpTicks >> 1;
        if(this.cpuY <= 0)
        {
            this.cpuY = 0;
            this.cpuJumpVel = 0;
        }
    }

    /**
     * Raises the player head by half its jump speed after saving the old height in prevHeadY; it
     * always returns true.
     */
    public boolean advancePlayerJump() {
        this.prevHeadY = this.headY;
        this.headY += this.playerJumpVel >> 1;
        return true;
    }

    /**
     * Same as advancePlayerJump for the CPU head, saving into prevCpuY.
     */
    public boolean advanceCpuJump() {
        this.prevCpuY = this.cpuY;
        this.cpuY += this.cpuJumpVel >> 1;
        return true;
    }

    /**
     * One jump step for the player head. With jumpPower 9 the height peaks at 21 px after eight
     * steps, which is four frames at two substeps per frame. Landing at or below 0 clamps height
     * and speed to 0, which also ends the airborne state tested in updateFrame.
     */
    public void stepPlayerJump() {
        this.headY += this.playerJumpVel;
        this.jumpTicks -= this.speedStep;
        this.playerJumpVel = this.jumpTicks >> 1;
        if(this.headY <= 0) {
            this.headY = 0;
            this.playerJumpVel = 0;
        }
    }

    /**
     * Switches to the help screen (state 5) and splits helpText into lines. linesPerPage leaves 10
     * px for the labels plus one more line. helpMaxScroll is negative when all lines fit, which
     * keeps both scroll arrows off. For example, a 13 px font on a 128 px screen gives 118 / 13 -
     * 1 = 8 lines for the 7 text lines.
     */
    public void initHelp()
    {
        this.gameState = 5;
        this.helpScroll = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.helpPage = 0;
        this.lineHeight = font.getHeight();
        this.linesPerPage = (this.screenHeight - 10) / this.lineHeight - 1;
        this.lineTotal = indexSeparators(this.helpText, '\n') + 1;
        this.helpMaxScroll = this.lineTotal - this.linesPerPage;
        drawHelp();
        repaintNow();
    }

    /**
     * MIDP calls this when the canvas leaves the screen. The game is paused and the menu shown
     * with its first item selected, which is Continue during a match.
     */
    public void hideNotify() {
        this.paused = true;
        showMenu(0);
    }

    /**
     * Makes count sprites over the same sheet image with the same frame argument, so each can be
     * positioned on its own.
     */
    public Sprite[] createSprites(Image sheet, int frame, int count) {
        Sprite[] spriteArray = new Sprite[count];

        for (int i = 0; i < count; i++) {
            spriteArray[i] = new Sprite(sheet, frame);
        }
        return spriteArray;
    }

    /**
     * Fills the tone table with Nokia Sound objects given a frequency in Hz and a duration in ms.
     * Slot 5 is built from a byte array in format 1 and plays on a win. scorePoint uses slots
     * 0..5, showLoseScreen uses 0 and 11, and showWinScreen uses 0, 1, 4, 6, 7 and 10.
     */
    void initSounds() {
        byte[] melody = {0x02,0x4A,0x3A,0x51,-0x33,-0x43,-0x47,-0x64,0x04,0,0x0F,0x1D,0x45,0x25,0x58,0x56,-0x76,0x30,-0x80,0};
        sounds[0] = new Sound(440, 40);
        sounds[1] = new Sound(880, 40);
        sounds[2] = new Sound(1760, 40);
        sounds[3] = new Sound(880, 40);
        sounds[4] = new Sound(1760, 40);
        sounds[5] = new Sound(melody, 1);
        sounds[6] = new Sound(523, 40);
        sounds[7] = new Sound(1047, 40);
        sounds[8] = new Sound(523, 40);
        sounds[9] = new Sound(1047, 40);
        sounds[10] = new Sound(2093, 40);
        sounds[11] = new Sound(2093, 80);
    }

    /**
     * The centre soft key (-5) is treated as the right soft key (-7), and the key then goes to the
     * current screen's handler. In Nokia FullCanvas codes, -6 and -7 are the left and right soft
     * keys and -1 and -2 the up and down arrows.
     */
    public void keyPressed(int key) {
        if(key == -5)
            key = -7;
        switch (this.gameState) {
            case 0:
                handleMainKey(key);
                break;
            case 2:
                handlePausedKey(key);
                break;
            case 3:
                handleMenuKey(key);
                break;
            case 1:
                handleContinueKey(key);
                break;
            case 5:
                handleInstructionsKey(key);
                break;
            case 8:
                handleLogoKey(key);
                break;
            case 6:
            case 7:
                handleGameOverKey(key);
                break;
            case 4:
                handleNoopKey(key);
                break;
        }
    }

    /**
     * Releases matter only during play, where they stop held movement.
     */
    public void keyReleased(int key) {
        switch (this.gameState) {
            case 0:
                handleKeyRelease(key);
                break;
        }
    }

    /**
     * Auto-repeat is used only to scroll the help text.
     */
    public void keyRepeated(int key) {
        switch (this.gameState) {
            case 5:
                handleInstructionsKey(key);
                break;
        }
    }

    /**
     * Any key ends a pause set by hideNotify. The right soft key and the up and down arrows do
     * nothing here, the left soft key opens the menu, and other keys go through keyToAction. A
     * jump starts only from the ground: it loads jumpTicks, derives the first velocity and sets
     * headY to 1 so updateFrame treats the head as airborne.
     */
    public void handleMainKey(int key) {
        if(this.paused)
        {
            this.paused = false;
        }
        switch(key)
        {
            case -7:
            case -2:
            case -1:
                return;
            case -6:
                showMenu(0);
                return;
        }
        int action = keyToAction(key,this.getGameAction(key));
        switch(action)
        {
            case Canvas.UP:
            case Canvas.FIRE:
            case '0':
                if(this.headY == 0)
                {
                    // A direction released before the jump is taken over. moveDir then stays set
                    // until the next left or right release, so the held-move step in run keeps
                    // moving the head.
                    if(this.pendingDir != 0)
                        this.moveDir = this.pendingDir;
                    this.jumpTicks = this.jumpPower;
                    this.playerJumpVel = this.jumpTicks >> 1;
                    this.headY = 1;
                    movePlayer();
                }
                break;
            case Canvas.RIGHT:
            case 5001:
                // A press steps one column at once and restarts lastKeyTime, so the repeat in run
                // starts holdDelay later. Keys 1 and 3 also start a jump first.
                this.moveDir = 1;
                if(action == 5001 && this.headY == 0) {
                    this.jumpTicks = this.jumpPower;
                    this.playerJumpVel = this.jumpTicks >> 1;
                    this.headY = 1;
                }
                movePlayer();
                this.lastKeyTime = System.currentTimeMillis();
                break;
            case Canvas.LEFT:
            case 5000:
                this.moveDir = -1;
                if(action == 5000 && this.headY == 0) {
                    this.jumpTicks = this.jumpPower;
                    this.playerJumpVel = this.jumpTicks >> 1;
                    this.headY = 1;
                }
                movePlayer();
                this.lastKeyTime = System.currentTimeMillis();
                break;
        }
    }

    public void handleContinueKey(int key) {
        switch (key) {
            case -7:
            case -6:
                showMenu(0);
                break;
        }
    }

    /**
     * The right soft key or 6 resumes play; the left soft key or 0 returns to the menu.
     */
    public void handlePausedKey(int key) {
        switch(key) {
            case -7:
            case '6':
                SpriteGroup.clearActive();
                this.paused = false;
                this.gameState = 0;
                break;
            case -6:
            case '0':
                showMenu(0);
                break;
        }
    }

    /**
     * Every key goes to the list first. Then 4, 5, 6 or the left soft key activate the selection,
     * and the right soft key quits. Subtracting matchPhase turns the index into an item: -1
     * Continue, 0 New Game, 1 Level, 2 Instructions, 3 SFx.
     */
    public void handleMenuKey(int key) {
        this.menu.moveSelection(key);
        switch(key) {
            case '4':
            case '5':
            case '6':
            case -6:
                switch(menu.selected - matchPhase) {
                    case 0:
                        startMatch(0);
                        return;
                    case 1:
                        // Changing the level during a match drops the match. matchPhase 0 removes
                        // Continue, and the rebuilt menu reselects Level at index 1.
                        if(matchPhase == 1) {
                            matchPhase = 0;
                            cycleDifficulty();
                            showMenu(1);
                            drawMenu();
                            return;
                        }
                        cycleDifficulty();
                        drawMenu();
                        return;
                    case 3:
                        toggleSound();
                        drawMenu();
                        return;
                    case 2:
                        initHelp();
                        return;
                    case -1:
                        // Continue redraws the game and shows the paused screen, so play resumes
                        // only from there.
                        SpriteGroup.clearActive();
                        drawGame();
                        showPaused();
                        return;
                }
                drawMenu();
                return;
            case -7:
                this.midlet.destroyApp(false);
                return;
        }
        drawMenu();
    }

    public void handleNoopKey(int key) {
    }

    /**
     * On the text page, the right soft key moves to the controls image page. The left soft key
     * returns to the menu with Instructions selected, at 2 + matchPhase. The down and up arrows
     * scroll within 0..helpMaxScroll, and every key except the left soft key redraws.
     */
    public void handleInstructionsKey(int key) {
        switch(key) {
            case -7:
                if(this.helpPage == 0)
                    this.helpPage = 1;
                break;
            case -6:
                showMenu(2 + this.matchPhase);
                return;
            case -2:
                if(this.helpScroll < this.helpMaxScroll)
                    this.helpScroll++;
                break;
            case -1:
                if(this.helpScroll > 0)
                    this.helpScroll--;
                break;
        }
        drawHelp();
    }

    /**
     * The right soft key starts a new match with the player serving; the left soft key opens the
     * menu.
     */
    public void handleGameOverKey(int key) {
        switch (key) {
            case -7:
                startMatch(0);
                break;
            case -6:
                showMenu(0);
                break;
        }
    }

    /**
     * The send key (-10) or either soft key skips the logo.
     */
    public void handleLogoKey(int key) {
        switch (key) {
            case -10:
            case -7:
            case -6:
                showMenu(0);
                break;
        }
    }

    /**
     * Releasing left or right, or 1 or 3, stops held movement and keeps the direction in
     * pendingDir for the next jump.
     */
    public void handleKeyRelease(int key) {
        int action = keyToAction(key,this.getGameAction(key));
        switch(action) {
            case Canvas.LEFT:
            case 5000:
                this.moveDir = 0;
                this.pendingDir = -1;
                return;
            case Canvas.RIGHT:
            case 5001:
                this.moveDir = 0;
                this.pendingDir = 1;
                return;
        }
    }

    /**
     * Prints one line to standard output; it always returns true.
     */
    public boolean logLine(String text) {
        System.out.println(text);
        return true;
    }

    /**
     * Appends a net face in world units; each call takes the next bar slot.
     */
    public void setCourtBar(int x, int y, int w, int h, int dir, int bounce){
        this.barX[this.barCount] = x << 6;
        this.barY[this.barCount] = y << 6;
        this.barW[this.barCount] = w << 6;
        this.barH[this.barCount] = h << 6;
        this.barDir[this.barCount] = dir;
        this.barBounce[this.barCount] = bounce;
        this.barCount++;
    }

    /**
     * Reads record 1 back in the order saveRecord writes it, 23 ints. A missing store leaves every
     * field at its default. A read error stops part way and keeps the fields read so far. The
     * columns and heights from before the last move are not stored.
     */
    private void loadRecord() {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
            byte[] buffer = recordStore.getRecord(1);
            try {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
                this.difficulty  = dataInputStream.readInt();
                this.soundOn = dataInputStream.readInt();
                this.matchPhase = dataInputStream.readInt();
                this.matchScore[0] = dataInputStream.readInt();
                this.matchScore[1] = dataInputStream.readInt();
                this.lastScorer = dataInputStream.readInt();
                this.rallyState = dataInputStream.readInt();
                this.ballVel.x = dataInputStream.readInt();
                this.ballVel.y = dataInputStream.readInt();
                this.playerCol = dataInputStream.readInt();
                this.spinPeriod = dataInputStream.readInt();
                this.sideChanges = dataInputStream.readInt();
                this.opponentCol = dataInputStream.readInt();
                this.headY = dataInputStream.readInt();
                this.cpuY = dataInputStream.readInt();
                this.hitStreak = dataInputStream.readInt();
                this.moveDir = dataInputStream.readInt();
                this.ballSide = dataInputStream.readInt();
                this.ballPos.x = dataInputStream.readInt();
                this.ballPos.y = dataInputStream.readInt();
                this.aiTarget = dataInputStream.readInt();
                this.spinDir = dataInputStream.readInt();
                this.serveTimer = dataInputStream.readInt();

            }
            catch(IOException ioexception) {
                System.out.println(ioexception);
            }
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException f) {
        }
        catch(RecordStoreException recordstoreexception) {
        }
    }

    /**
     * Lose screen, state 7. paintState has no case for 7, so the screen is drawn once here and the
     * loop just recopies backBuffer. With sound on, three pairs of tones at 160 ms each hold the
     * calling thread about 960 ms.
     */
    public void showLoseScreen() {
        SpriteGroup.clearActive();
        this.gameState = 7;
        this.scoreDisplay.setVisible(true);
        drawLose();
        repaintNow();
        if(soundOn == 1) {
            for(int i = 0; i < 3; i++) {
                sounds[0].play(1);
                sleepMs(160);
                sounds[11].play(1);
                sleepMs(160);
            }

            return;
        }
    }

    /**
     * confettiY is the height in 1/16 px and confettiSpeed the rise per frame (12..19, about 1 px).
     * (r - 8)/8 truncates to -1 only for r = 0 and to +1 only for r = 16, so x mostly stays put.
     */
    public void updateConfetti(int index) {
        // A piece above y -20 restarts below the screen before it moves.
        if(this.confettiSprites[index].getY() < -20)
            resetConfetti(index);
        this.confettiY[index] -= this.confettiSpeed[index];
        this.confettiSprites[index].setPosition(this.confettiSprites[index].getX() + (this.randomInt(17) - 8) / 8, confettiY[index] >> 4);
        if(index > 5)
            this.confettiSprites[index].setFrame((this.confettiSprites[index].getY() + 50) / 5 % 4);
        else
            this.confettiSprites[index].setFrame((this.confettiSprites[index].getY() + 50) / 5 % 3);
    }

    /**
     * New start 70..219 px down (kept in 1/16 px), x 5..95 px, frame 0..2 and speed 12..19.
     */
    public void resetConfetti(int index) {
        this.confettiY[index] = 70 + this.randomInt(150) << 4;
        this.confettiSprites[index].setPosition(5 + this.randomInt(91), this.confettiY[index] >> 4);
        this.confettiSprites[index].setFrame(this.randomInt(3));
        this.confettiSpeed[index] = this.randomInt(8) + 12;
    }

    /**
     * Starts a new match with scorer serving. It resets the scores, puts the CPU at column 3,
     * rerandomizes the intro and flyer waits and applies the chosen difficulty's background.
     * matchPhase 1 puts Continue into the menu.
     */
    public void startMatch(int scorer) {
        this.matchPhase = 1;
        this.courtSprite.image = this.backgroundFrames[difficulty];
        SpriteGroup.clearActive();
        this.gameState = 0;
        this.introBall.setVisible(false);
        for (int i = 0; i < 3; i++) {
            this.flyerSprites[i].setVisible(false);
        }
        this.introPhase = -200 - this.randomInt(500);
        for (int i = 0; i < 3; i++) {
            this.flyerPhase[i] = -300 - this.randomInt(1000);
        }
        this.matchScore[1] = this.matchScore[0] = 0;
        this.opponentCol = this.columnCount / 2;
        this.lastScorer = scorer;
        resetServe(scorer);
    }

    /**
     * Sleeps n ms on the calling thread while holding this object's monitor. It returns false if
     * interrupted, and true at once for n at or below zero.
     */
    private synchronized boolean sleepMs(long n ) {
        if( n <= 0 ) return true;
        try
        {
            Thread.sleep(n);
            return true;
        }
        catch(InterruptedException interruptedexception)
        {
            return false;
        }
    }

    /**
     * Rebuilds the menu so its items match matchPhase, selects index selection and draws it into
     * frameBuffer; drawMenuScreen then shows it on each paint.
     */
    public void showMenu(int selection) {
        this.gameState = 3;
        this.screenFrame = 0;
        buildMainMenu(this.matchPhase);
        menu.lastSelected = selection;
        menu.selected = selection;
        drawMenu();
    }

    /**
     * Cycles 0, 1, 2, 0, relabels the Level item and saves at once. The court background changes
     * at the next startMatch.
     */
    public void cycleDifficulty() {
        this.difficulty++;
        this.difficulty %= 3;
        setLevelItem(1 + this.matchPhase);
        saveRecord();
    }

    /**
     * Jumps the CPU head only when it is on the ground. The 50-frame hitCooldown keeps it moving
     * every frame and blocks new jump triggers until it runs out.
     */
    public void startCpuJump(int dir) {
        if(this.cpuY == 0) {
            this.hitCooldown = 50;
            this.cpuJumpTicks = this.jumpPower;
            this.cpuJumpVel = this.cpuJumpTicks >> 1;
            this.cpuY = 1;
            this.cpuJumpDir = dir;
        }
    }

    /**
     * Moves the CPU head one column per allowed frame toward aiTarget. While the CPU serves, it
     * follows the serveTimer script. Otherwise the target depends on the ball's half and the
     * difficulty, and on its own half the CPU may start a jump. ballX is the ball centre in pixels
     * less 1, matching the sprite offset in drawGame.
     */
    public void updateAI() {
        this.frameCount++;
        int ballX = (this.ballPos.x >> 6) - 1;
        int ballY = this.ballPos.y >> 6;
        this.prevOpponentCol = this.opponentCol;
        // CPU serve script, with serveTimer counting down from 35: above 30 head for column 0, at
        // 15 pick a column, at 2 jump. Easy and Standard pick 3..5.
        if(this.rallyState == 0 && this.lastScorer == 1) {
            if(this.serveTimer > 30)
                this.aiTarget = 0;
            else if(serveTimer == 15) {
                this.serveDir = 0;
                this.aiTarget = 3 + this.randomInt(3);
                if(difficulty == 2) {
                    // On Hard the target is 2..7. A 3 becomes column 2 with serveDir 1, and a 7
                    // stays with serveDir -1. serveDir reaches the jump as cpuJumpDir.
                    this.aiTarget = 2 + this.randomInt(6);
                    if(this.aiTarget == 3) {
                        this.serveDir = 1;
                        this.aiTarget = 2;
                    } else if(this.aiTarget == 7)
                        this.serveDir = -1;
                }
            } else if(this.serveTimer == 2)
                startCpuJump(this.serveDir);
            if(this.serveTimer > 0)
                this.serveTimer--;
            if(this.aiTarget < 0)
                this.aiTarget = 0;
            if(this.aiTarget > this.columnCount)
                this.aiTarget = this.columnCount;
            if(this.opponentCol < this.aiTarget)
                this.opponentCol++;
            else if(this.opponentCol > this.aiTarget)
                this.opponentCol--;
            return;
        }
        // Ball on the player's half: take a waiting column. Hard holds 4. Easy holds 6 and then 1
        // after more than one crossing. Standard spends 300 of every 512 frames at 7 and the rest
        // at 2.
        if(ballX < this.centerX - (this.halfBall >> 1)) {
            if(this.difficulty == 2)
                this.aiTarget = 4;
            else if(this.difficulty == 0) {
                if(this.sideChanges > 1)
                    this.aiTarget = 1;
                else
                    this.aiTarget = 6;
            } else if((this.frameCount & 0x1ff) < 300)
                this.aiTarget = 7;
            else
                this.aiTarget = 2;
        }
        else
        {
            // During the first 30 frames of a CPU jump (hitCooldown 50 down to 21), a nonzero
            // cpuJumpDir pulls the head to an edge column.
            if((this.cpuY != 0) && (cpuJumpDir != 0) && (this.hitCooldown > 20))
            {
                if(this.cpuJumpDir == -1)
                    this.aiTarget = 0;
                else
                    this.aiTarget = this.columnCount - 1;
            }
            else
            {
                // cpuX is the CPU head's left edge. newX is 3 px left of ballX, or 2 px right of
                // it near the right wall.
                int cpuX = this.opponentLeftX + this.columnWidth * this.opponentCol;
                int newX;
                if(ballX > this.screenWidth - 3 * this.halfBall)
                    newX = ballX + 2;
                else
                    newX = ballX - 3;
                // The target column puts the head's left edge near newX. On a 128 px screen
                // opponentLeftX is 65: a ball centre at 90 px gives ballX 89, newX 86 and column
                // 5. That head's centre at 93 px sits right of the ball, so a touch sends it
                // toward the net.
                this.aiTarget = (newX - this.opponentLeftX) / this.columnWidth;
                // On Hard, a fast ball above head height keeps the target within 1..5.
                if((this.difficulty == 2) && (Math.abs(this.ballVel.x) > 70) && (ballY < this.groundY - this.headHeight))
                {
                    if(this.aiTarget > 5)
                        this.aiTarget = 5;
                    if(this.aiTarget < 1)
                        this.aiTarget = 1;
                }
                // On Easy, the jump checks run only on 3 of every 8 frames. Each trigger needs the
                // ball centre within halfBall of where it would rest on a grounded head's top, no
                // cooldown and a short hitStreak. The three triggers differ in their limits on
                // horizontal position and velocity.
                if((this.difficulty > 0) || ((this.frameCount & 7) < 3))
                    if(Math.abs(ballX - (cpuX - 1)) < this.halfBall && Math.abs(ballY - (this.groundY - this.halfBall)) < this.halfBall && ((this.ballVel.y > -40 && ballVel.y < 120) || this.playerCol > 5) && Math.abs(this.ballVel.x) < 100 && this.hitCooldown == 0 && this.hitStreak < 3)
                    {
                        startCpuJump(0);
                    } else if(Math.abs(ballY - (this.groundY - this.halfBall)) < this.halfBall && ((this.ballVel.y > -40 && this.ballVel.y < 120) || this.playerCol > 5) && this.ballVel.x < 10 && this.hitCooldown == 0 && this.hitStreak < 2 && this.playerCol != 4)
                    {
                        startCpuJump(0);
                    } else if(Math.abs(ballX - (cpuX + 3)) < this.halfBall && Math.abs(ballY - (this.groundY - this.halfBall)) < this.halfBall && this.ballVel.x < -50 && Math.abs(this.ballVel.y) < 30 && this.hitCooldown == 0 && this.hitStreak > 0 && this.hitStreak < 3)
                        startCpuJump(0);
                // A ball below head-top level keeps the target at column 2 or beyond.
                if((ballY > this.groundY) && (this.aiTarget < 2))
                    this.aiTarget = 2;
                // On Easy, before the second crossing, a ball moving right caps the target at 5.
                if((this.difficulty == 0) && (this.sideChanges < 2) && (this.aiTarget > 5) && (this.ballVel.x > 0))
                    this.aiTarget = 5;
            }
        }
        if(this.aiTarget < 0)
            this.aiTarget = 0;
        if(this.aiTarget > this.columnCount)
            this.aiTarget = this.columnCount;
        // Movement gate: on Hard and during a cooldown it passes every frame. Easy passes on 41 of
        // every 64 frames and Standard on 26 of every 32.
        if((this.difficulty == 2) || (this.hitCooldown > 0) || ((this.difficulty == 0) && (((this.frameCount) & 63) < 41)) || ((this.difficulty == 1) && (((this.frameCount) & 31) < 41 - 15)))
        {
            if(this.opponentCol < this.aiTarget)
                this.opponentCol++;
            else if(this.opponentCol > this.aiTarget)
                this.opponentCol--;
        }
        if(this.hitCooldown > 0)
            this.hitCooldown--;
        // After a CPU head and net bounce in the same step, the head may not step left toward the
        // net.
        if((this.collisionState == 4) && (this.opponentCol < this.prevOpponentCol))
            this.opponentCol = this.prevOpponentCol;
    }

    /**
     * Starts the logo sequence (state 8), which drawLogo times from now.
     */
    public void showLogo() {
        SpriteGroup.clearActive();
        this.gameState = 8;
        this.screenFrame = 0;
        this.logoStart = System.currentTimeMillis();
        this.logoIndex = 0;
    }

    /**
     * paintState first renders the current screen into backBuffer, then the whole buffer is drawn
     * at the origin. States without a case there, such as paused, help and lose, are drawn once by
     * their own methods and only recopied here.
     */
    public void paint(Graphics g) {
        paintState();
        g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paused screen, state 2: the game frame with labels over it, drawn once.
     */
    public void showPaused() {
        SpriteGroup.clearActive();
        this.gameState = 2;
        drawGame();
        drawPaused();
        repaintNow();
    }

    /**
     * The scorer serves. The ball waits serveInset (24 px) from their wall at serveY, 12 px
     * above the head tops, with no velocity. spinDir spins it toward the other side, and
     * opponentCol is kept.
     */
    public void resetServe(int scorer) {
        this.rallyState = 0;
        this.scoreDisplay.setVisible(true);
        this.ballVel.set(0, 0);
        // The player head goes back to column 0 after every point, while the CPU head stays where
        // it was.
        this.playerCol = 0;
        this.spinPeriod = 2;
        this.sideChanges = 0;
        if(scorer == 0) {
            this.spinDir = 1;
            this.aiTarget = this.columnCount / 2;
        } else {
            this.spinDir = -1;
            this.aiTarget = this.columnCount / 2;
            // Only a CPU serve sets serveTimer, which starts the serve script in updateAI.
            this.serveTimer = 35;
        }
        this.prevPlayerCol = this.playerCol;
        this.prevOpponentCol = this.opponentCol;
        this.cpuY = 0;
        this.headY = 0;
        this.hitStreak = 0;
        this.moveDir = 0;
        this.ballSide = scorer;
        if(this.ballSide == 0) {
            this.ballPos.set(this.serveInset << 6, this.serveY << 6 );
            return;
        } else {
            this.ballPos.set(this.screenWidth - this.serveInset << 6, this.serveY << 6);
            return;
        }
    }

    /**
     * Takes the absolute value of a random int and reduces it modulo bound; callers treat the
     * result as 0..bound-1.
     */
    public int randomInt(int bound) {
        return Math.abs(this.rng.nextInt()) % bound;
    }

    /**
     * Game loop until running is false. Outside play or while paused it skips the sleep and the
     * updates and only repaints, which drives the menu and win animations. During play the order
     * is physics, AI, decorations, scoring and then held movement, so the AI sees this frame's
     * ball and collisionState.
     */
    public void run() {
        while(this.running) {
            if((this.gameState == 0) && !this.paused)
            {
                long wait = clampDelay(System.currentTimeMillis(), frameDelays[this.difficulty]);
                sleepMs(wait);
            }
            if((this.gameState == 0) && !this.paused) {
                updateFrame();
                updateAI();
                if(this.introPhase == 1)
                    this.animateIntro();
                else if(this.introPhase == 0)
                    this.initIntro();
                else
                    this.introPhase++;
                for(int i = 0; i < 3; i++) {
                    if(this.flyerPhase[i] == 1)
                        this.updateFlyer(i);
                    else if(this.flyerPhase[i] == 0)
                        this.spawnFlyer(i);
                    else
                        this.flyerPhase[i]++;
                }
                if(this.pendingScore == 1)
                    this.scorePoint();
                // Holding left or right gives one step on the press, then one step per frame once
                // holdDelay (60 ms) has passed, until the release sets moveDir to 0.
                if(System.currentTimeMillis() - this.lastKeyTime > this.holdDelay)
                    this.movePlayer();
            }
            // serviceRepaints waits for paint to finish, so lastLoopTime marks the end of drawing
            // and the next frame's sleep counts from there.
            repaint();
            this.serviceRepaints();
            this.lastLoopTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates the store if needed and writes 23 ints into record 1, adding the record on the first
     * save and overwriting it later. loadRecord reads the same order, so both have to change
     * together. Errors are ignored, and the store is closed in finally.
     */
    public void saveRecord() {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(this.difficulty);
                dos.writeInt(this.soundOn);
                dos.writeInt(this.matchPhase);
                dos.writeInt(this.matchScore[0]);
                dos.writeInt(this.matchScore[1]);
                dos.writeInt(this.lastScorer);
                dos.writeInt(this.rallyState);
                dos.writeInt(this.ballVel.x);
                dos.writeInt(this.ballVel.y);
                dos.writeInt(this.playerCol);
                dos.writeInt(this.spinPeriod);
                dos.writeInt(this.sideChanges);
                dos.writeInt(this.opponentCol);
                dos.writeInt(this.headY);
                dos.writeInt(this.cpuY);
                dos.writeInt(this.hitStreak);
                dos.writeInt(this.moveDir);
                dos.writeInt(this.ballSide);
                dos.writeInt(this.ballPos.x);
                dos.writeInt(this.ballPos.y);
                dos.writeInt(this.aiTarget);
                dos.writeInt(this.spinDir);
                dos.writeInt(this.serveTimer);
                byte[] data = baos.toByteArray();
                if(recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            catch(IOException ioexception) { }
            finally {
                recordStore.closeRecordStore();
            }
        }
        catch(RecordStoreFullException recordstorefullexception) { }
        catch(RecordStoreException recordstoreexception) {}
    }

    /**
     * Builds 4 + phase items. Phase 1 adds Continue first and shifts the rest, which is why the
     * label setters take an index.
     */
    private void buildMainMenu(int phase) {
        int index = 0;
        this.menu = new ItemList("Solvatec", 4 + phase);
        if(phase == 1) {
            this.menu.setItem(index,"Continue");
            index++;
        }
        this.menu.setItem(index,"New Game");
        index++;
        setLevelItem(index);
        index++;
        this.menu.setItem(index,"Instructions");
        index++;
        setSoundItem(index);
        index++;
    }

    /**
     * Maps head height in px to a shadow frame: below 4 gives 0, 4..14 gives 1, 15..17 gives 2,
     * 18..20 gives 3, and above 20 gives 4, the frame at the 21 px jump peak.
     */
    public int shadowFrame(int height) {
        if(height < 4)
            return 0;
        if(height > 20)
            return 4;
        if(height > 17)
            return 3;
        if(height > 14)
            return 2;
        return 1;
    }

    /**
     * Makes this canvas the displayed screen.
     */
    public void showCanvas() {
        this.display.setCurrent(this);
    }

    /**
     * Flips soundOn between 0 and 1, relabels the SFx item at 3 + matchPhase and saves.
     */
    public void toggleSound() {
        this.soundOn++;
        this.soundOn %= 2;
        setSoundItem(3 + this.matchPhase);
        saveRecord();
    }

    /**
     * Requests a repaint and waits until it has been painted.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws a 5-row triangle centred on the screen, with rows 9, 7, 5, 3 and 1 px wide. With dir
     * -1 the rows go up from y 4 to y 0, pointing up. With dir 1 they go down from screenHeight -
     * 5 to the bottom row, pointing down.
     */
    public void drawArrow(int dir, Graphics g) {
        int cx = this.screenWidth / 2;
        int startY;
        if (dir == -1) {
            startY = 4;
        } else {
            startY = this.screenHeight - 5;
        }
        g.setColor(0, 0, 0);
        for (int i = 0; i < 5; i++) {
            g.drawLine(cx - 4 + i, startY + dir * i, cx + 4 - i, startY + dir * i);
        }
    }

    /**
     * Steps the player one column in moveDir within 0..columnCount. Stepping right is refused
     * after a player head and net bounce in the same step. prevPlayerCol is saved first so
     * updatePhysics can turn the step into head motion.
     */
    public void movePlayer() {
        this.prevPlayerCol = this.playerCol;
        this.pendingDir = 0;
        //moveDir => hanyadikra mozog
        if(this.moveDir == -1 && this.playerCol > 0)
            this.playerCol--;
        if((this.moveDir == 1) && (this.playerCol < this.columnCount) && (this.collisionState != 3))
            this.playerCol++;
    }

    /**
     * Draws the current screen into backBuffer: logo, menu, game or win. Other states keep what
     * their own methods drew.
     */
    public void paintState() {
        switch(this.gameState) {
            case 8:
                drawLogo();
                break;
            case 3:
                drawMenuScreen();
                break;
            case 0:
                drawGame();
                break;
            case 6:
                drawWin();
                break;
        }
    }

    /**
     * Places both heads, their ground shadows and the ball sprite from the game state and draws
     * worldLayer into backBuffer. The ball sprite's top left is its centre less halfBall, 1 px
     * further left. The score text appears only while a serve waits.
     */
    public void drawGame() {
        this.playerHead.setPosition(this.playerLeftX + this.columnWidth * this.playerCol, this.groundY - headY);
        this.cpuHead.setPosition(this.opponentLeftX + this.columnWidth * this.opponentCol, this.groundY - this.cpuY);
        this.headShadows[0].setPosition(this.playerLeftX + this.columnWidth * this.playerCol + 2, this.groundY + this.headHeight - 1);
        this.headShadows[1].setPosition(this.opponentLeftX + this.columnWidth * this.opponentCol + 2, this.groundY + this.headHeight - 1);
        this.headShadows[0].setFrame(shadowFrame(headY));
        this.headShadows[1].setFrame(shadowFrame(cpuY));
        this.ballSprite.setPosition((this.ballPos.x >> 6) - this.halfBall - 1, (this.ballPos.y >> 6) - this.halfBall);
        this.ballSprite.setFrame(this.ballFrame);
        this.worldLayer.drawTo(this.backBuffer, 0, 0);
        if(rallyState == 0)
        {
            this.backGraphics.setColor(0, 0, 0);
            this.backGraphics.drawString(new StringBuffer(String.valueOf(this.matchScore[0])).append("-").append(this.matchScore[1]).toString(), this.screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Puts labels over whatever is in backBuffer, so drawGame has to run first, as it does in
     * showPaused.
     */
    public void drawPaused() {
        Graphics g = this.backBuffer.getGraphics();
        drawLabel(this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, "Game Paused ...", g);
        drawLabel(0, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, "Quit", g);
        drawLabel(this.screenWidth - 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, "Continue", g);
    }

    /**
     * Drawn on each paint in the menu state: frameSprite shows frameBuffer, where drawMenu
     * renders, with the small ball on top. screenFrame runs -6..6, and y = 10 + f²/2 bounces the
     * ball between 10 and 28.
     */
    public void drawMenuScreen() {
        try {
            Thread.sleep(3L);
        }   catch (Exception exception) {
        }
        this.screenFrame++;
        if(this.screenFrame > 6)
            this.screenFrame = -6;
        this.smallBallIcon.setPosition(65, 10 + (this.screenFrame * this.screenFrame >> 1));
        this.menuLayer.drawTo(this.backBuffer, 0, 0);
        SpriteGroup.clearActive();
    }

    /**
     * Renders the menu into frameBuffer, the image frameSprite shows, so it is redone only when
     * the menu changes.
     */
    public void drawMenu() {
        this.menu.paint(this.frameGraphics, this.screenWidth, this.screenHeight, true);
        drawLabel(0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT, "Select", this.frameGraphics);
        drawLabel(this.screenWidth - 1, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, "Quit", this.frameGraphics);
    }

    public void onShown() {
    }

    /**
     * Page 0 clears to white and draws up to linesPerPage lines from helpScroll, each sliced from
     * helpText with lineBreaks, plus arrows when scrolling is possible. Page 1 draws the controls
     * image over the buffer. Both pages get the Back label.
     */
    public void drawHelp() {
        Graphics g = this.backBuffer.getGraphics();
        if(this.helpPage == 0) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0,0,0);
            if(this.helpScroll > 0) {
                drawArrow(-1, g);
            }
            if(this.helpScroll < this.helpMaxScroll) {
                drawArrow(1, g);
            }
            for(int i = 0; i < this.linesPerPage && this.helpScroll + i < this.lineTotal; i++) {
                g.drawSubstring(this.helpText, this.lineBreaks[helpScroll + i] + 1, this.lineBreaks[this.helpScroll + i + 1] - this.lineBreaks[this.helpScroll + i] - 1, 0, i * this.lineHeight + 6, Graphics.TOP | Graphics.LEFT);
            }
            drawLabel(this.screenWidth - 1,this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, "Next",g);
        } else {
            g.drawImage(this.controlsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawLabel(0, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, "Back",g);
    }

    /**
     * Win screen, state 6, redrawn on each paint. The banner steps through frames 0..3, one every
     * two paints, then holds, and the five confetti pieces rise.
     */
    public void drawWin() {
        if(this.screenFrame < 8)
            this.winBanner.setFrame(this.screenFrame / 2);
        this.screenFrame++;
        for (int i = 0; i < 5; i++) {
            updateConfetti(i);
        }
        this.winLayer.drawTo(this.backBuffer, 0, 0);
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.drawString(new StringBuffer(String.valueOf(this.matchScore[0])).append("-").append(this.matchScore[1]).toString(), this.screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
        drawLabel(0, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, "Quit", this.backGraphics);
        drawLabel(this.screenWidth - 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, "Play again", this.backGraphics);
    }

    /**
     * Lose screen, drawn once by showLoseScreen.
     */
    public void drawLose() {
        this.loseLayer.drawTo(this.backBuffer, 0, 0);
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.drawString(new StringBuffer(String.valueOf(this.matchScore[0])).append("-").append(this.matchScore[1]).toString(), this.screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
        drawLabel(0, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, "Quit", this.backGraphics);
        drawLabel(this.screenWidth - 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, "Try again", this.backGraphics);
    }

    /**
     * logoDelays are totals from logoStart. The top part of the logo shows until 1000 ms, the
     * lower part at y 28 until 1300, the top part again until 2800, then the menu.
     */
    public void drawLogo() {
        // Each paint may advance one step once the elapsed time passes that step's total; after
        // the third step the menu opens.
        if(System.currentTimeMillis() > this.logoStart + this.logoDelays[this.logoIndex]) {
            logoIndex++;
            if(this.logoIndex == 3) {
                showMenu(0);
                return;
            }
        }
        this.backBuffer.getGraphics().drawImage(this.logoImages[this.logoIndex], 0, this.logoYs[this.logoIndex], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Win screen, state 6. It resets the animation counter and the confetti. With sound on, it
     * plays tones 0, 0, 4, 1 and then 6, 6, 10, 7 with 125 ms sleeps, holding the calling thread
     * about one second.
     */
    public void showWinScreen() {
        SpriteGroup.clearActive();
        this.gameState = 6;
        this.scoreDisplay.setVisible(true);
        this.screenFrame = 0;
        for(int i = 0; i < 5; i++)
            this.resetConfetti(i);
        if(this.soundOn == 1) {
            int order[] = {0,0,4,1};
            for(int i = 0; i < 4; i++) {
                sounds[order[i]].play(1);
                sleepMs(125L);
            }
            for(int i = 0; i < 4; i++) {
                sounds[6 + order[i]].play(1);
                sleepMs(125L);
            }
            return;
        }
    }

}
