/*
 * Runs a one-screen, two-player head-ball game on a MIDP full-screen canvas: a human head on the
 * left half, a computer head on the right, and a ball bouncing over a net in between. The integer
 * state selects both the key handler (keyPressed) and the painter (renderState): 0 match, 1 blank,
 * 2 paused, 3 menu, 5 help, 6 win, 7 lose, 8 logo, 10 about, 11 quit confirmation. When run() is
 * driven by a thread, each in-match tick advances ball physics, AI, decorative sprites, scoring
 * and player movement, then repaints synchronously. Ball coordinates are fixed point at 64 units
 * per pixel; decorative sprites use 16. saveState and loadSettings persist level, sound and an
 * unfinished match as one record, field for field in the same order.
 */
package Solvatec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import com.sun.midp.io.ResourceInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Owning midlet; the quit confirmation calls its destroyApp.
	 */
	SolvatecMidlet game;

	Display display;
	/**
	 * Graphics captured by the first paint and used by every draw method instead of the argument
	 * passed to later paints.
	 */
	Graphics screen=null;
	int width, height, centerX, centerY;
	/**
	 * Play area in 1/64-pixel units. The height is MAX_SCREEN_Y, not the screen height, so the
	 * ball bounces off the floor above the score strip.
	 */
	int worldW, worldH;

	/**
	 * Playfield height in pixels; the rows below it form the HUD strip drawn by drawHud.
	 */
	static final int MAX_SCREEN_Y=160;
	static final int CELL_H=18;
	/**
	 * Horizontal pixel stride of one player column; the opponent uses a stride of 8.
	 */
	static final int CELL_W=3;
	static final int HEAD_ROW=11;
	static final int MOVE_STEP=8;
	static final int JUMP_POWER=12;
	static final int BOTTOM_MARGIN=48;
	static final int HOP_STEPS=2;
	static final int MAX_WAIT=4;
	static final int FLYER_COUNT=6;
	static final int MAX_COL=18;
	static final int MAX_RETURN_VY=55;
	static final int MAX_RISE_VY=73;
	static final int MIN_RETURN_VX=92;
	static final int FAST_VX=128;
	static final int MAX_JUMP_VX=183;
	static final int MAX_FALL_VY=220;
	static final int ROUND_SIDE=13;
	static final int SPEED_IN=10;
	static final int SPEED_OUT=11;
	static final int DEFAULT_GOAL=6;
	/**
	 * Sleep per match tick, indexed by level, so level must stay in 0..2 while run() is in state
	 * 0.
	 */
	static final long FRAME_MS[]={ 32, 26, 20 };
	static final int ONE=1;
	static final int MAX_FRAME=7;

	int headW, headR, ballW, ballR;
	/**
	 * playerCol runs 0..MAX_COL with the head at x = 1+3*col. oppCol runs 0..7 with the head at x
	 * = headBaseX+8*col. floorY is the top of a standing head.
	 */
	int playerCol, oppCol, headBaseX, floorY, midX;
	/**
	 * ballLive is 0 while waiting for a serve: gravity is off and the menu sprite is shown until a
	 * head touches the ball.
	 */
	int wallTop, wallBottom, startY, startX, ballLive;
	/**
	 * gravity is taken from jumpPower on every jump step; goalScore is the number of points that
	 * ends a match.
	 */
	int maxFps=60, gravity=ONE, goalScore=DEFAULT_GOAL;
	/**
	 * Upper bound of the random extra idle time after each flyer finishes, one entry per flyer.
	 */
	int wakeDelays[]={ 400, 600, 800 };
	/**
	 * moveDir is -1, 0 or 1. slack is the overlap depth left by checkHeadHit. pendingScore is set
	 * by a floor bounce or a fourth touch and handled by run().
	 */
	int moveDir=0, slack, pendingScore=0, state=1;
	long lastTick=0;
	/**
	 * kick ignores touches closer together than keyRepeatMs milliseconds, measured from the last
	 * counted touch.
	 */
	long timeBase, lastKeyTime, keyRepeatMs=125;
	/**
	 * Set when the HUD strip must be redrawn; drawGame clears it after drawing the strip once.
	 */
	int needsRedraw=0;
	/**
	 * Collision segments in 1/64 pixels with unscaled normals. There are only two slots, filled by
	 * the two addRect calls in the constructor.
	 */
	int rectX[]=new int[2];
	int rectY[]=new int[2];
	int rectW[]=new int[2];
	int rectH[]=new int[2];
	int rectNx[]=new int[2];
	int rectNy[]=new int[2];
	int rectCount=0;
	/**
	 * Suffix 0 is the player and 1 is the opponent. Height is in pixels above floorY, and the
	 * velocity is half of the power, which gravity lowers.
	 */
	int jumpVel0=0, jumpVel1=0, jumpHeight0=0, jumpHeight1=0, jumpPower0=0, jumpPower1=0;
	/**
	 * tapCount counts consecutive touches on the side where the ball is; side is 0 or 1 for the
	 * half holding the ball; turn is the last scorer and next server.
	 */
	int prevPlayerCol, prevOppCol, tapCount, side, turn;
	int scores[]=new int[2];
	int level, countdown;
	/**
	 * ballFrame is the spin frame 0..5. It advances by rallyDir (-1, 0 or 1) once every rally
	 * ticks.
	 */
	int ballFrame=0, rally=1, animTick=0, rallyDir=0;
	/**
	 * sideChanges counts net crossings since the last resetRound; the easy AI uses it.
	 */
	int frameCounter, unusedCounter, tickCount, sideChanges;
	int menuBusy=0;
	/**
	 * aiDir is the sign passed to the opponent's last triggerJump and steers its dodge.
	 */
	int aiDir, helpNext, prevHeight0, prevHeight1;
	/**
	 * While nonzero, run() skips its repaint.
	 */
	int suppressRepaint=0;
	int menuPulse;

	boolean unusedFlag=false;

	String recordName="p2p_solvatec";
	String entryName=null;

	int entryDifficulty=0, ticks=0;
	/**
	 * Starts at (10,10) pixels in 1/64 units.
	 */
	Vector2 ballPos=new Vector2(640,640);
	/**
	 * Candidate ball position for the current step; collision handlers correct it before
	 * updateBall commits it to ballPos.
	 */
	Vector2 tmpPos=new Vector2();
	Vector2 ballVel=new Vector2();
	Vector2 savedVel=new Vector2();
	/**
	 * Scratch vectors reused every step. normal is written by checkHeadHit or checkRectHit and
	 * read by the following stepBall, so those calls must stay paired.
	 */
	Vector2 velNorm=new Vector2();
	Vector2 impulse=new Vector2();
	Vector2 normal=new Vector2();
	Vector2 offset=new Vector2();
	Vector2 diff=new Vector2();
	Vector2 delta=new Vector2();
	Vector2 hitVec=new Vector2();

	int introX0, introY0, introX1, introY1, introT, introState;
	int dodgeTimer=0;
	int aiSign;
	/**
	 * Per-flyer motion in 1/16 pixels; flyerDelay is negative while waiting, 0 to launch and 1
	 * while flying.
	 */
	int flyerStartX[]=new int[FLYER_COUNT/2];
	int flyerY[]=new int[FLYER_COUNT/2];
	int flyerEndX[]=new int[FLYER_COUNT/2];
	int unusedFlyer[]=new int[FLYER_COUNT/2];
	int flyerT[]=new int[FLYER_COUNT/2];
	int flyerDelay[]=new int[FLYER_COUNT/2];
	int flyerDur[]=new int[FLYER_COUNT/2];
	int lastMoveDir=0, aiTarget;
	/**
	 * Rise speed and y (1/16 px) of the win-screen sprites; only the first FLYER_COUNT entries are
	 * used.
	 */
	int bounceVel[]=new int[10];
	int bounceY[]=new int[10];

	Random rng=new Random();

	MenuList menu;
	int helpScroll, unusedInt, unusedCount, unusedIndex, unusedValue, unusedState;
	/**
	 * recordSeparators writes count+2 entries, so at most 62 separators fit.
	 */
	int separators[] = new int[64];

	/**
	 * contact per physics pass: 0 none, 1 player head, 2 opponent head, 3 and 4 the same head
	 * touch followed by the net. splashH is the title strip height. hasSave is 1 while a match can
	 * be continued; it adds the Continue row and shifts every other menu row by one.
	 */
	int contact, splashH = 35, hasSave = 0;
	long unusedTimer, unusedStart, unusedPrev, unusedDelta;
	long logoStart;
	boolean running=true;
	Font labelFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Sprite cursorSpr;
	Sprite meterSpr, pauseSpr, blinkSpr, menuSpr;
	Sprite unusedSpr;
	Sprite winSpr, loseSpr, flyers[]=new Sprite[FLYER_COUNT/2];
	Sprite introSpr, bouncers[]=new Sprite[FLYER_COUNT];

	Image background;
	Image headImg, head2Img, ballImg, headShadowImg;
	Image lamp1Img, lamp2Img, resultImgs[], winImg;
	Image loseImg;
	Image flyerImgs[]=new Image[FLYER_COUNT/2];
	Image verebImg, lufiImg, lufi2Img, titleImg, p2pImg;
	Image logoImg;
	/**
	 * Each holds {frame width, frame height} from frameSize.
	 */
	int ballSize[], shadowSize[], winSize[], verebSize[], lufiSize[];

	byte unusedData[]=null, unusedBuffer[]=null;
	int initStep=0;
	Font menuFont;

	/**
	 * Loads the images, derives geometry, builds the two net faces, restores saved settings or a
	 * match, prepares sounds and then shows the logo.
	 */
	public GameCanvas ( Display display, SolvatecMidlet game ) {

		super();
		this.display=display;
		this.game=game;
		width=getWidth();
		height=getHeight();
		centerX=width/ 2;
		centerY=height/ 2;
		// Uses the small menu font only on screens at least 120 by 128 pixels.
		menuFont=(width>=120&&height>=128?MenuList.smallFont:MenuList.largeFont);
		System.out.println("indul...");

		try {

			headImg=Image.createImage("/head.png");
			head2Img=Image.createImage("/head2.png");
			ballImg=Image.createImage("/ball.png");
			// Sprite sheets stack frames vertically; frameSize divides the height by the frame
			// count, 6 here.
			ballSize=frameSize(ballImg,6);
			// Eight slices of the result strip: drawHud uses slices 0..6 as score digits and draws
			// slice 7 between the two scores.
			resultImgs=splitImage(Image.createImage("/result.png"),8);
			cursorSpr=new Sprite();
			meterSpr=new Sprite();
			blinkSpr=new Sprite();
			pauseSpr=new Sprite();
			menuSpr=new Sprite();
			menuSpr.setPosition(centerX-20,1);
			winSpr=new Sprite();
			loseSpr=new Sprite();
			lamp1Img=Image.createImage("/lamp1.png");
			lamp2Img=Image.createImage("/lamp2.png");
			winImg=Image.createImage("/win.png");
			winSize=frameSize(winImg,4);
			loseImg=Image.createImage("/lose.png");

			for ( int i=0; i<3; i++ )
				flyerImgs[i]=Image.createImage("/f"+(( i+1 ))+".png");

			verebImg=Image.createImage("/vereb.png");
			verebSize=frameSize(verebImg,3);
			lufiImg=Image.createImage("/lufi.png");
			lufi2Img=Image.createImage("/lufi2.png");
			lufiSize=frameSize(lufiImg,3);
			headShadowImg=Image.createImage("/headshd.png");
			shadowSize=frameSize(headShadowImg,5);
			flyers[0]=new Sprite();
			flyers[1]=new Sprite();
			flyers[2]=new Sprite();
			introSpr=new Sprite();
			titleImg=Image.createImage("/title.png");
			// The title strip is at least 35 pixels and grows to fit the title image.
			if( splashH<titleImg.getHeight() ) splashH=titleImg.getHeight();
			logoImg=Image.createImage("/logo.png");
		}catch( Exception e1) {
			System.out.println("img load: "+e1.toString());
		}

		for ( int i=0; i<FLYER_COUNT; i++)
			bouncers[i]=new Sprite();

		flyers[0].setVisible(false);
		flyers[1].setVisible(false);
		flyers[2].setVisible(false);
		introSpr.setVisible(false);
		cursorSpr.setPosition(0,0);
		// The win and lose pictures are centred in the playfield, not the full screen.
		loseSpr.setPosition(( width-loseImg.getWidth() )/ 2, ( MAX_SCREEN_Y-loseImg.getHeight() )/ 2);
		winSpr.setPosition(( width-winSize[0] )/ 2, ( MAX_SCREEN_Y-winSize[1] )/ 2);
		worldW=width<<6;
		worldH=MAX_SCREEN_Y<<6;
		initStep=1;
		ballW=ballImg.getWidth();
		ballR=ballW/ 2;
		headW=headImg.getWidth();
		headR=headW/ 2;
		// Standing heads are drawn with their top at floorY; jumping subtracts jumpHeight from it.
		floorY=149-headW;
		headBaseX=centerX+1;
		midX=centerX;
		// The net is a vertical segment at midX from y 112 to 159.
		wallTop=112;
		wallBottom=159;
		startY=floorY-ballW;
		startX=ballW*2;
		// Two zero-width segments at the net, one per face. checkRectHit stretches each segment by
		// the ball radius toward the sign of its normal, so the left face catches the ball from
		// the left and the right face from the right.
		addRect(midX,wallTop,0,wallBottom-wallTop,-ONE,0);
		addRect(midX,wallTop,0,wallBottom-wallTop,ONE,0);
		level=0;
		System.out.println("load settings...");
		loadSettings();

		// loadSettings may have restored a live ball, so the menu sprite visibility follows the
		// restored ballLive.
		menuSpr.setVisible(ballLive==0);
		introSpr.setVisible(false);

		for ( int i=0; i<3; i++)
			flyers[i].setVisible(false);

		// A negative introState counts up once per tick in run(); at 0 the intro sprite starts.
		// This value waits 200..699 ticks.
		introState=-200-random(500);

		for (int i=0;i<3; i++)
			flyerDelay[i]=-300-random(1000);

		System.out.println("init sounds...");
		loadSounds();
		showLogo();
	}

	/**
	 * Stores separator positions with separators[0] = -1 and separators[count+1] = text length, so
	 * segment i spans separators[i]+1 up to separators[i+1]. For example "a,b" with ',' gives
	 * count 1 and {-1, 1, 3}.
	 */
	public int recordSeparators ( String text, char separator ) {

		int count=0;
		separators[0]=-1;

		for ( int idx=0; idx<text.length(); idx++ )
			if ( text.charAt(idx)==separator )
				separators[++ count]=idx;

		separators[count+1]=text.length();
		return count;
	}

	/**
	 * Enters the About state (10). Images that fail to load stay null, and drawAbout skips them.
	 */
	public void loadSplash() {

		// Drops the previous images before loading, so a failed load leaves nulls rather than
		// stale pictures.
		p2pImg=null;
		logoImg=null;
		state=10;

		try {

			p2pImg=Image.createImage("/p2p.png");
			logoImg=Image.createImage("/logomini.png");

		}catch( Exception e1  ) {
			logoImg=null;
			System.out.println("img load2: "+e1.toString());
		}
	}

	/**
	 * Counts a head touch. A touch by the head on the other half resets the count to 0; a touch on
	 * the ball's half increments it and plays a click. The fourth consecutive touch flags a point,
	 * and touches within keyRepeatMs of the last counted one are ignored.
	 */
	public void kick ( int side ) {

		long now=System.currentTimeMillis();
		if (  ( now-lastKeyTime)<keyRepeatMs )
			return;
		if( this.side!=side )
			tapCount=0;
		else {
			lastKeyTime=now;
			tapCount++;

			if( tapCount>=4 )
				pendingScore=1;

			playSound(1, false);
		}

		needsRedraw=1;
	}

	/**
	 * Moves the ball one sub-step: the candidate position is pos+vel, corrected by a head
	 * collision (player checked first), the outer walls and then the two net faces, and finally
	 * committed.
	 */
	public void updateBall() {

		ballPos.sumInto(tmpPos, ballVel);

		if( checkHeadHit(tmpPos.x,tmpPos.y,ballR<<6,0,0) ) {

			// The first head touch is the serve; from then on updatePhysics applies gravity.
			if( ballLive==0 ) {
				ballLive=1;
				menuSpr.setVisible(false);
			}

			// Subtracts the head's own motion (column change times 64 horizontally, jump velocity
			// times 28 vertically) so the bounce is computed relative to the moving head. It is
			// added back after a successful reflection; if stepBall reports the ball moving away,
			// the saved velocity is restored instead.
			hitVec.set(prevPlayerCol-playerCol<<6,jumpVel0*28);
			savedVel.copy(ballVel);
			ballVel.add(hitVec);

			if( !stepBall(true) )
				ballVel.copy(savedVel);
			else {
				adjustRally(0);
				hitVec.scale(-1);
				ballVel.add(hitVec);
				kick(0);
			}

			// Only the first head touch in a tick is recorded; updatePhysics resets contact once
			// per tick, not per pass.
			if( contact==0 )
				contact=1;

		}else if( checkHeadHit(tmpPos.x,tmpPos.y,ballR<<6,1,0) ) {

			if( ballLive==0 ) {
				ballLive=1;
				menuSpr.setVisible(false);
			}

			hitVec.set(prevOppCol-oppCol<<6,jumpVel1*28);
			savedVel.copy(ballVel);
			ballVel.add(hitVec);

			if( !stepBall(true) )
				ballVel.copy(savedVel);
			else {
				adjustRally(0);
				hitVec.scale(-1);
				ballVel.add(hitVec);
				kick(1);
			}

			if( contact==0 )
				contact=2;

		}else
			contact=0;

		// Radius converted to 1/64 units like the positions.
		bounceOffWalls(tmpPos.x,tmpPos.y,ballR<<6);

		for( int idx=0; idx<rectCount; idx++ )
			if( checkRectHit(tmpPos.x,tmpPos.y,ballR<<6,idx) ) {
				stepBall(false);

				// Marks a head touch followed by the net in the same tick; updateMoveDir and
				// updateAI use 3 and 4 to stop a head pushing into the net.
				if( contact==1 )
					contact=3;

				if( contact==2 )
					contact=4;
			}

		ballPos.copy(tmpPos);
		// Side detection works in pixels, with hysteresis inside updateSideFromX.
		updateSideFromX(ballPos.x>>6);
	}

	public void updatePhysics() {

		// Counts 0..rally-1. rally stays at least 1 through adjustRally and resetRound, so the
		// modulo is defined.
		animTick=++animTick%rally;

		if( animTick==0 )
			ballFrame=( ballFrame+rallyDir+6 )%6;

		contact=0;

		// Two sub-steps per tick. Each one steps both jumps, adds 6 of gravity to a live ball and
		// moves the ball.
		for( int pass=0; pass<2; pass++ ) {

			if( jumpHeight0!=0 )
				stepJump0();
			else
				jumpVel0=0;

			if( jumpHeight1!=0 )
				stepJump1();
			else
				jumpVel1=0;

			if( ballLive==1 )
				ballVel.y+=6;

			updateBall();
		}
	}

	/**
	 * Interpolates linearly from (introX1,introY1) at t=0 to (introX0,introY0) at t=200 in 1/16
	 * pixels. Afterwards it hides the sprite and schedules the next pass 200..899 ticks away.
	 */
	public void updateIntro() {

		introT++;
		int rest=200-introT;

		if( introT>200 ) {
			introState=-200-random(700);
			introSpr.setVisible(false);
			return;
		}

		introSpr.setPosition(( introX0*introT+introX1*rest )/ 200>>4, ( introY0*introT+introY1*rest )/ 200>>4);
		// introT/5%5 yields 0..4, folded to 0,1,2,2,1, so setFrame shows 2,1,0,0,1 as a ping-pong
		// cycle.
		int frame=introT/ 5%5;

		if( frame==3 ) frame=2;
		if( frame==4 ) frame=1;

		introSpr.setFrame(2-frame);
	}

	public void startIntro() {

		int rnd=random(2);

		// rnd 0 flies from x -10 to width+20; rnd 1 flies from x 120 to -20. Coordinates are
		// shifted to 1/16 pixels.
		introX0=width+ 20-rnd*( width+ 40)<<4;
		introY0=15+random(35)<<4;
		introX1=rnd*130-10<<4;
		introY1=3+random(25)<<4;
		introState=1;
		introT=0;

		int rest=200-introT;
		introSpr.setPosition(( introX0*introT+introX1*rest )/ 200>>4, ( introY0*introT+introY1*rest )/ 200>>4);
		introSpr.setVisible(true);
	}

	/**
	 * Acts only on a real change. It restarts the touch count and debounce for the new half and
	 * counts the crossing; the ball reaching the player's half also ends any opponent dodge.
	 */
	public void setSide ( int newSide ) {

		if( newSide!=side ) {

			side=newSide;

			if( newSide==0 )
				dodgeTimer=0;

			tapCount=0;
			lastKeyTime=0;
			needsRedraw=1;
			sideChanges++;
		}
	}

	/**
	 * Reflects the candidate position about each wall line and reverses that velocity component,
	 * damping to 8/10 (9/10 on the ceiling). Example on the left wall: r=320, x=300 gives x=340.
	 * Each test uses the original x and y arguments.
	 */
	public void bounceOffWalls ( int x, int y, int r ) {

		if( x<=r ) {
			tmpPos.x=r+r-x;
			ballVel.x=-ballVel.x;
			ballVel.scale(8);
			ballVel.divide(10);
			adjustRally(ONE);
		}

		if( x>=worldW-r ) {
			tmpPos.x=worldW-x+worldW-r-r;
			ballVel.x=-ballVel.x;
			ballVel.scale(8);
			ballVel.divide(10);
			adjustRally(ONE);
		}

		if( y<=-2 ) {
			tmpPos.y=-4-y;
			ballVel.y=-ballVel.y;
			ballVel.scale(9);
			ballVel.divide(10);
			adjustRally(ONE);
		}

		if( y>=worldH-r ) {
			tmpPos.y=worldH-y+worldH-r-r;
			ballVel.y=-ballVel.y;
			ballVel.scale(8);
			ballVel.divide(10);
			// A floor bounce flags a point; run() awards it after the physics step.
			pendingScore=1;
		}
	}

	/**
	 * Clears the whole screen. With a title it leaves the light colour and the large font set for
	 * the caller's body text; without one it leaves the text colour and menuFont.
	 */
	private void drawBackdrop ( Graphics g, String title ) {

		g.setColor(0);
		g.fillRect(0, 0, width, height );
		g.setColor(COLOR_TEXT);
		g.setFont(menuFont);
		if( title!=null ) {
			g.drawString(title, centerX, 1, Graphics.HCENTER|Graphics.TOP);
			g.setColor(COLOR_LIGHT);
			g.setFont(MenuList.largeFont);
		}
	}

	/**
	 * Moves flyer which from flyerEndX at t=0 toward flyerStartX at t=flyerDur. When the time is
	 * up it hides the flyer and sets a negative delay of at least 400 ticks.
	 */
	public void stepFlyer ( int which ) {

		flyerT[which]++;
		int rest=flyerDur[which]-flyerT[which];

		if( flyerT[which]>flyerDur[which] ) {
			flyerDelay[which]=-400-random(wakeDelays[which]);
			flyers[which].setVisible(false);
			return;
		}

		flyers[which].setPosition(( flyerStartX[which]*flyerT[which]+flyerEndX[which]*rest )/ flyerDur[which]>>4, flyerY[which]>>4);
	}

	public void initFlyer ( int which ) {

		// rnd 0 travels from x -30 to width+gap; rnd 1 travels from width+gap-30 to -gap. The
		// duration is 500..1699 ticks.
		int rnd=random(2);
		int gap=width/ 3;
		flyerStartX[which]=width+gap-rnd*( width+gap*2 )<<4;
		flyerY[which]=random(40)-5<<4;
		flyerEndX[which]=rnd*( width+gap )-30<<4;
		flyerDelay[which]=ONE;
		flyerT[which]=0;
		flyerDur[which]=500+random(1200);
		int rest=flyerDur[which]-flyerT[which];
		flyers[which].setPosition(( flyerStartX[which]*flyerT[which]+flyerEndX[which]*rest )/ flyerDur[which]>>4, flyerY[which]>>4);
		flyers[which].setVisible(true);
	}

	/**
	 * Time left in a window of length span starting at timeBase: span before the window, 0 after
	 * it, otherwise span-(t-timeBase). For example timeBase 1000, span 500 and t 1200 give 300.
	 */
	public long clampTime ( long t, long span ) {

		if( t > timeBase+span )
			return 0;
		if( t < timeBase )
			return span;

		return span+timeBase-t;
	}

	/**
	 * Circle test between the ball (x, y, radius r, all in 1/64 units) and head who (0 player, 1
	 * opponent), whose centre is the sprite origin plus headR. With dir 1 the head centre is
	 * shifted by half of its current step. On a hit it stores the overlap in slack and the unit
	 * direction from head to ball in normal.
	 */
	public boolean checkHeadHit ( int x, int y, int r, int who, int dir ) {

		int base=headR<<6;
		int hx, hy;

		if( who==0 ) {
			int col=1+CELL_W*playerCol+headR;

			if( dir==ONE )
				col+=moveDir*3>>1;

			hx=col<<6;
			hy=floorY-jumpHeight0+headR<<6;
		}else {
			int col=headBaseX+8*oppCol+headR;

			if( dir==ONE )
				col+=( oppCol-prevOppCol )*8>>1;

			hx=col<<6;
			hy=floorY-jumpHeight1+headR<<6;
		}

		diff.set(x-hx,y-hy);
		int len=diff.length();

		// len > r+base means the circles are apart; equality still counts as a touch.
		if( len>r+base ) return false;

		slack=r+base-len;
		diff.normalizeInto(normal);
		return true;
	}

	/**
	 * Hit test against segment idx. The ball centre must lie within r of the segment's vertical
	 * span and between rx and rx+r*nx horizontally. Inside the span the normal is horizontal;
	 * above or below it, the distance to the end point decides.
	 */
	public boolean checkRectHit ( int x, int y, int r, int idx ) {

		int nx=rectNx[idx];
		int ny=rectNy[idx];
		int rx=rectX[idx];
		int ry=rectY[idx];
		int rw=rectW[idx];
		int rh=rectH[idx];

		if( y<ry-r||y>ry+rh+r ) return false;

		int lo=rx;
		// Example for the left face (nx -1) with r=320: the band is [rx-320, rx].
		int hi=rx+r*nx;

		if(hi<lo) { int swap=hi; hi=lo; lo=swap; }
		if( x<lo||x>hi ) return false;
		if( y>=ry&&y<=ry+rh ) {normal.set(nx<<6,0); return true;}

		int dy; if( y<ry ) dy=y-ry; else dy=y-( ry+rh );
		diff.set(x-rx, dy);
		if( diff.length()>r ) return false;
		diff.normalizeInto(normal);
		return true;
	}

	/**
	 * Draws frame of a vertically stacked sheet by clipping to one frame and shifting the image up
	 * by frame*height. For y<0 the clip starts at 0 and loses the hidden rows, and the full-screen
	 * clip is restored afterwards.
	 */
	public void drawFrame ( Graphics g, Image image, int frame, int size[], int x, int y ) {

		g.setClip(x, y>=0?y:0, size[0], y>=0?size[1]:size[1]+y );
		g.drawImage(image, x, y-frame*size[1], Graphics.TOP|Graphics.LEFT );
		g.setClip(0, 0, width, height );
	}

	/**
	 * Same as drawFrame but also clipped to the playfield, so sprites never paint over the HUD
	 * strip.
	 */
	public void drawFrameClipped ( Graphics g, Image image, int frame, int size[], int x, int y ) {

		g.setClip(0, 0, width, MAX_SCREEN_Y );
		g.clipRect(x, y, size[0], size[1] );
		g.drawImage(image, x, y-frame*size[1], Graphics.TOP|Graphics.LEFT );
		g.setClip(0, 0, width, height );
	}

	/**
	 * Question above the centre line and confirmation below it. Yes goes bottom-left and No
	 * bottom-right, matching the soft keys in handleQuitKey.
	 */
	public void drawConfirm ( Graphics g, String question ) {
		drawBackdrop(g,null );
		drawWrapped(g,question, 0, centerX, centerY-10, width, centerY, ONE, Graphics.BOTTOM|Graphics.HCENTER);
		g.setColor(COLOR_LIGHT);
		drawWrapped(g,CONFIRM_QUESTION, 0, centerX, centerY, width, centerY, ONE, Graphics.TOP|Graphics.HCENTER);
		drawBanner(g,YES,1);
		drawBanner(g,NO,0);
	}

	/**
	 * Paints the strip under the playfield. With frame<=0 (in match) it draws hints, one lamp per
	 * touch on the ball's half and the score. With frame>0 (win and lose screens) it draws the
	 * score at that y on a black ellipse.
	 */
	private void drawHud ( int frame ) {

		// Replaced by TOP|LEFT when the strip is tall enough.
		int bar=Graphics.LEFT|Graphics.VCENTER;
		screen.setColor(0);
		int barH;
		screen.fillRect(0, MAX_SCREEN_Y, width, barH=height-MAX_SCREEN_Y );
		if( frame<=0 ) {

			int lampW=lamp1Img.getWidth();

			// The hints show when the strip has room beside the lamps, or once per round before
			// the first touch; hintShown is set by startRound.
			if( barH-lampW>9||tapCount==0&&hintShown ) {
				hintShown=false;
				screen.setColor(COLOR_TEXT);
				screen.setFont(MenuList.largeFont);
				screen.drawString(JUMP, 0, height-1, Graphics.LEFT|Graphics.BOTTOM);
				screen.drawString(PAUSE, width, height-1, Graphics.RIGHT|Graphics.BOTTOM);
			}

			if( barH-lampW>9 ) {
				bar=Graphics.TOP|Graphics.LEFT;
				// Tall strips place the lamps and score near the top; short ones centre them
				// vertically.
				frame=MAX_SCREEN_Y+1+( barH/ 8 );
			}else
				frame=MAX_SCREEN_Y+( barH/ 2 );

			// Player lamps grow from the left edge and opponent lamps from the right edge.
			for( int idx=0; idx<tapCount; idx++ )
				if( side==0 )
					screen.drawImage(lamp1Img, idx*lampW, frame, bar);
				else
					screen.drawImage(lamp2Img, width-(idx+ONE)*lampW, frame, bar);
		}else {
			int ht=resultImgs[0].getHeight()+10;
			screen.fillArc(centerX-26, frame-ht/ 2, 52, ht, 0, 360 );
		}

		screen.drawImage(resultImgs[7], centerX-7, frame, bar);

		// Only scores 0..6 have digit slices.
		if( scores[0]>=0&&scores[0]<=6 )
			screen.drawImage(resultImgs[scores[0]], centerX-20, frame, bar);

		if( scores[1]>=0&&scores[1]<=6 )
			screen.drawImage(resultImgs[scores[1]], centerX+5, frame, bar);
	}

	/**
	 * align 0 puts the label bottom-right, 1 bottom-left, and anything else centred with its
	 * bottom edge at half the screen height. The box is 5 pixels wider and 3 pixels taller than
	 * the text.
	 */
	public void drawBanner ( Graphics g, String text, int align ) {

		Font font=labelFont;
		g.setFont(font);
		int bw=font.stringWidth(text)+5;
		int bh=font.getHeight()+3;
		int x, y=height;

		switch( align ) {
		case 0:
			x=width-bw-ONE;
			break;
		case ONE:
			x=0;
			break;
		default:
			x=( width-bw )/ 2;
			y/=2;
		}

		g.setColor(COLOR_BAR);
		g.fillRect(x, y-bh, bw, bh );
		g.setColor(COLOR_LIGHT);
		g.drawString(text, x+3, y-bh+2, Graphics.LEFT|Graphics.TOP );
	}

	/**
	 * Word-wraps text from startIdx into lines no wider than boxW, stopping when boxH can hold no
	 * more lines. It draws them aligned vertically by the space actually used and returns the
	 * index where it stopped, which the help screen uses to page. Example "ab\ncd" from 0: the
	 * line starts become {0,3,6}, it draws "ab" and "cd", and it returns 6.
	 */
	private int drawWrapped ( Graphics g, String text, int startIdx, int x, int y, int boxW, int boxH, int gap, int align ) {

		Font font=g.getFont();
		int lineH=font.getHeight()+lineGap*2;
		int len=text.length();
		int left=x;
		int remain=boxH;
		int nl=-1;
		wrapOffsets[0]=startIdx;
		wrapCount=0;
		int pos=startIdx, cur=startIdx;

		while( pos<len ) {

			int sp;

			// nl is looked up once per line; -1 forces a new search from the current line start.
			if( nl<0 && ( nl=text.indexOf("\n",cur) )<0 )
				nl=len;

			if( ( sp=text.indexOf(" ",pos) )<0 )
				sp=len;

			if( sp>nl )
				sp=nl;

			// If the words up to sp still fit (1 pixel of tolerance), pos moves past the space and
			// the loop tries one more word, unless it has reached a newline or the end.
			if( font.stringWidth(text.substring(cur, sp))-ONE<=boxW ) {

				if( (pos=sp+ONE)<len&&sp<nl ) continue;
				nl=-1;
			}

			// Breaks the line at the last position that fit. wrapOffsets has 16 slots, so a call
			// records at most 15 lines.
			wrapOffsets[++wrapCount]=cur=pos;
			remain-=lineH;

			if( remain<lineH+gap||pos>=len ) break;

			remain-=gap;
		}

		int used=boxH-remain;

		if( ( align&Graphics.VCENTER )!=0 )
			y-=used/ 2;
		else if( ( align&Graphics.BOTTOM )!=0 )
			y-=used;

		int step=gap+lineH;
		int flags=align&( Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT )|Graphics.TOP;

		for( int line=0; line<wrapCount; line++ ) {
			// The length stops one character short of the next line start, dropping the space or
			// newline that separated them.
			g.drawSubstring(text,wrapOffsets[line], wrapOffsets[line+ONE]-wrapOffsets[line]-ONE, x, y, flags);
			y+=step;
		}

		return pos;
	}

	/**
	 * Reflects ballVel about normal, which must come from the preceding hit test. It returns false
	 * and changes nothing if the ball already moves away (positive dot). On a head hit it moves
	 * the candidate position along the new velocity by slack; on the net it moves by half the
	 * velocity and damps the speed to 9/10.
	 */
	public boolean stepBall ( boolean useSlack ) {

		ballVel.normalizeInto(velNorm);
		normal.normalizeInto(offset);
		delta.copy(normal);

		int dot=velNorm.dot(offset);
		if( dot>0 ) return false;
		delta.scale(dot*ballVel.length());
		delta.divide(-( 2<<16 ));
		ballVel.add(delta);
		impulse.copy(ballVel);

		if( useSlack ) {
			impulse.scale(slack);
			impulse.divide(ballVel.length());
			tmpPos.add(impulse);
		}else {
			impulse.divide(2);
			tmpPos.add(impulse);
			ballVel.scale(9);
			ballVel.divide(10);
		}

		return true;
	}

	/**
	 * Key 3 and soft keys -5/-6 map to 5001 (right and jump), key 1 to 5000 (left and jump), and
	 * 2/4/6 to up/left/right; other keys keep their game action.
	 */
	public int mapKey ( int code, int action ) {

		switch( code ) {
		case Canvas.KEY_NUM3:
		case -5:
		case -6:
			return 5001;
		case Canvas.KEY_NUM1:
			return 5000;
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		default:
			return action;
		}
	}

	/**
	 * kind 0 (a head touch) picks a random spin direction (one retry if it is 0, so 0 can remain)
	 * and a spin period of 1..4 ticks. Other kinds nudge the period up on a coin flip while below
	 * 4, otherwise down.
	 */
	public void adjustRally ( int kind ) {

		if( kind==0 ) {
			rallyDir=random(3)-ONE;
			if( rallyDir==0 )
				rallyDir=random(3)-ONE;
			rally=random(4)+ONE;
		}else if( rally<4 ) {
			if( ( rng.nextInt()&1 )==0 )
				rally++;
		}else
		if( ( rng.nextInt()&1 )==0 )
			rally--;
	}

	private void setLevelItem ( int i ) {

		// A stored level outside 0..2 is reset to 0 before use as an index.
		if( level<0||level>2 )
			level=0;

		menu.setItem(i, LEVEL_LABEL + ": " + LEVEL_NAMES[level]);
	}

	private void setSoundItem ( int i ) {

		menu.setItem(i, SOUND_LABEL + ": "
				+ ( soundOn != 0 ? ON_LABEL : OFF_LABEL ) );
	}

	/**
	 * The point goes to whoever does not own the half where the ball is: if that half is turn's,
	 * turn flips. Example: side 0, turn 0 gives turn 1 and the opponent scores. Reaching goalScore
	 * ends the match and clears hasSave; otherwise the scorer serves the next round.
	 */
	public void scoreGoal() {
		pendingScore=0;
		if( side==turn ) turn=( turn+ONE )&ONE;
		scores[turn]++;

		if( scores[turn]>=goalScore ) {
			hasSave=0;
			if( turn==0 ) { needsRedraw=1; showWinScreen(); }else { needsRedraw=1; showLoseScreen(); }
			return;
		}

		if( turn==0 ) {
			playSound(3, true);
			playSound(4, false);
		} else {
			playSound(3, true);
			playSound(2, false);
		}

		resetRound(turn);
	}

	/**
	 * Switches only when the ball is more than 3 pixels past centre, so a ball resting on the net
	 * does not flicker between halves.
	 */
	public void updateSideFromX ( int x ) {

		if( side==0&&x>centerX+3 )
			setSide(1);
		else if( side==1&&x<centerX-3 )
			setSide(0);
	}

	/**
	 * One jump step for the opponent, run twice per tick. Starting from power 12, velocity 6 and
	 * height 1, the heights go 7, 12, 17, 21, 25 and so on, peaking at 37 before falling. Landing
	 * clamps height and velocity to 0.
	 */
	public void stepJump1() {

		jumpHeight1+=jumpVel1;
		jumpPower1-=gravity;
		jumpVel1=jumpPower1>>1;

		if( jumpHeight1<=0 ) {
			jumpHeight1=0;
			jumpVel1=0;
		}
	}

	/**
	 * Advances the player height by half its velocity and keeps the previous height in
	 * prevHeight0; it always returns true.
	 */
	public boolean advanceJump0() {

		prevHeight0=jumpHeight0;
		jumpHeight0+=jumpVel0>>1;
		return true;
	}

	public boolean advanceJump1() {

		prevHeight1=jumpHeight1;
		jumpHeight1+=jumpVel1>>1;
		return true;
	}

	/**
	 * Same as stepJump1 for the player head.
	 */
	public void stepJump0() {
		jumpHeight0+=jumpVel0;
		jumpPower0-=gravity;
		jumpVel0=jumpPower0>>1;

		if( jumpHeight0<=0 ) {
			jumpHeight0=0;
			jumpVel0=0;
		}
	}

	/**
	 * Opens the help pages at their start. The controls picture shares the logoImg slot; openMenu
	 * has cleared it, so a failed load leaves it null and the controls page draws no picture.
	 */
	public void openHelp() {
		state=5;
		helpNext=0;
		helpScroll=0;

		try {
			logoImg=Image.createImage("/hbctl.png");
		}catch( Exception e1  ) {
			System.out.println("img load2: "+e1.toString());
		}
	}

	/**
	 * Losing the display during a match drops into the paused state.
	 */
	protected void hideNotify() { if ( state==0 ) resumeGame(); }

	/**
	 * Returns {width, height/frames} for a vertically stacked sheet.
	 */
	public int[] frameSize ( Image image, int frames ) {

		int size[]=new int[2];
		size[0]=image.getWidth();
		size[1]=image.getHeight()/ frames;
		return size;
	}

	/**
	 * Fills sound slots 1, 2, 4, 5 and 6. The resource loads need exact byte lengths, and
	 * playSound ignores any slot left null.
	 */
	void loadSounds() {
		playingIndex=-ONE;
		sounds[ONE]=new Sound(523, 125);
		sounds[2]=loadSound("sip.wav",2956);
		sounds[4]=loadSound("win.wav", 2488);
		sounds[5]=new Sound(soundData,1);
		sounds[6]=loadSound("laugh.wav",5580);
		System.gc();
	}

	/**
	 * Routes each key press to the handler for the current state; state 4 goes to a handler that
	 * ignores keys.
	 */
	public void keyPressed ( int code ) {
		switch ( state ) {
		case 0:
			handleGameKey(code);
			return;
		case 1:
			handleStartKey(code);
			return;
		case 2:
			handleOverlayKey(code);
			return;
		case 3:
			handleMenuKey(code);
			return;
		case 4:
			handleNoopKey(code);
			return;
		case 5:
		case 10:
			handleHelpKey(code);
			return;
		case 6:
		case 7:
			handleEndKey(code);
			return;
		case 8:
			handleLogoKey(code);
			return;
		case 11:
			handleQuitKey(code);
			return;
		default:
			return;
	}
	}

	/**
	 * Only the match state reacts to releases, to stop walking.
	 */
	public void keyReleased( int key ) {
		switch ( state ) {
		case 0:
			releaseKey(key);
			return;
	}
	}

	/**
	 * -7 opens the menu, -2 is ignored, -1 jumps. A jump starts only when the head is on the floor
	 * and reuses lastMoveDir, so a direction released just before the jump still carries it. Every
	 * move key calls updateMoveDir, so a press takes effect at once and not only on the next tick.
	 */
	public void handleGameKey( int key ) {
		switch (key) {
		case -7:
			openMenu(0);
			return;
		case -2:
			return;
		case -ONE:
			if( jumpHeight0 == 0 ) {
				if( lastMoveDir != 0 ) moveDir = lastMoveDir;
				jumpPower0 = JUMP_POWER;
				jumpVel0 = jumpPower0>>1;
				jumpHeight0 = 1;
				updateMoveDir();
			}
			return;
		default:
			int action = mapKey( key, getGameAction(key) );
			switch( action ) {
			case Canvas.UP:
			case Canvas.FIRE:
			case Canvas.KEY_NUM0:
				System.out.println("keyp0: keyCode="+key+", ga="+action+", xm_last="+lastMoveDir);
				if( jumpHeight0 == 0 ) {
					if( lastMoveDir != 0 ) moveDir = lastMoveDir;
					jumpPower0 = JUMP_POWER;
					jumpVel0 = jumpPower0>>1;
					jumpHeight0 = 1;
					updateMoveDir();
				}
				break;
			case Canvas.LEFT:
			case 5000:
				moveDir = -ONE;
				if( action == 5000 && jumpHeight0 == 0 ) {
					jumpPower0 = JUMP_POWER;
					jumpVel0 = jumpPower0>>1;
					jumpHeight0 = 1;
				}
				updateMoveDir();
				break;
			case Canvas.RIGHT:
			case 5001:
				moveDir = ONE;
				if( action == 5001 && jumpHeight0 == 0 ) {
					jumpPower0 = JUMP_POWER;
					jumpVel0 = jumpPower0>>1;
					jumpHeight0 = 1;
				}
				updateMoveDir();
				break;
			}
		}
	}

	/**
	 * From the blank start state either soft key opens the menu.
	 */
	public void handleStartKey( int key ) {
		switch (key) {
		case -7:
		case -6:
			openMenu(0);
		}
	}

	/**
	 * Quit confirmation: the right soft key goes back to the menu, the left soft key or select
	 * exits the midlet.
	 */
	public void handleQuitKey( int key ) {
		switch ( key ) {
		case -7:
			openMenu(0);
			return;
		case -6:
		case -5:
			game.destroyApp(false);
			return;
		}
	}

	/**
	 * Pause overlay: menu or continue, matching the banners drawn by drawPause.
	 */
	public void handleOverlayKey( int key ) {
		switch ( key ) {
		case -48:
		case -7:
			openMenu(0);
			return;
		case -6:
		case -5:
			state = 0;
			needsRedraw = 1;
			return;
		}
	}

	/**
	 * The menu updates its selection first. Subtracting hasSave maps rows to actions whether or
	 * not Continue is present: -1 continue, 0 new game, 1 level, 2 help, 3 sound, 4 about.
	 */
	public void handleMenuKey( int key ) {
		menu.handleKey(key);
		switch ( key ) {
		case -7:
			state = 11;
			return;
		case -6:
		case -5:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
			switch ( menu.selected - hasSave ) {
			case -ONE:
				resumeGame();
				return;
			case 0:
				startRound(0);
				return;
			case ONE:
				// Changing level abandons a resumable match: hasSave is cleared, and the menu is
				// rebuilt without Continue with the cursor on the level row. menuBusy keeps
				// drawMenu from painting a menu that is being rebuilt.
				if ( hasSave == 1 ) {
					hasSave = 0;
					menuBusy = 1;
					cycleLevel();
					openMenu(ONE);
					waitMillis(50);
					menuBusy = 0;
				}else {
					menuBusy = 1;
					cycleLevel();
					waitMillis(10);
					menuBusy = 0;
				}
				return;
			case 2:
				openHelp();
				return;
			case 3:
				toggleSound();
				return;
			case 4:
				loadSplash();
				return;
			default:
				return;
			}
		}
	}

	public void handleNoopKey( int key ) {
	}

	/**
	 * Select pages through the help text using the end index from the last drawWrapped. A
	 * helpScroll of 1000 marks the controls page, after which select opens About. Back returns to
	 * the menu with the cursor on the Instructions row.
	 */
	public void handleHelpKey( int key ) {
		switch ( key ) {
		case -7:
			openMenu(2+hasSave);
			return;
		case -6:
		case -5:
			if ( helpScroll != 1000 )
				helpScroll = helpNext;
			else
				loadSplash();
		}
	}

	public void handleEndKey( int key ) {
		switch ( key ) {
		case -7:
			openMenu(0);
			return;
		case -6:
		case -5:
			// Stops the run loop from painting while startRound resets the match.
			suppressRepaint = 1;
			needsRedraw = 1;
			startRound(0);
			suppressRepaint = 0;
			return;
		}
	}

	public void handleLogoKey( int key ) {
		switch ( key ) {
		case -7:
		case -6:
		case -5:
		case -10:
			openMenu(0);
			return;
		}
	}

	/**
	 * Stops walking and remembers the direction. updateMoveDir clears that memory on the next
	 * tick, so it only affects a jump pressed before then.
	 */
	public void releaseKey( int key ) {
		switch ( mapKey( key, getGameAction(key) ) ) {
		case Canvas.LEFT:
		case 5000:
			moveDir = 0;
			lastMoveDir = -ONE;
			return;
		case Canvas.RIGHT:
		case 5001:
			moveDir = 0;
			lastMoveDir = ONE;
			return;
		}
	}

	public boolean logLine( String text ) {
		System.out.println(text);
		return true;
	}

	/**
	 * Stores a segment in 1/64-pixel units and its normal unscaled. The arrays hold two segments.
	 */
	public void addRect( int x, int y, int w, int h, int nx, int ny ) {
		rectX[rectCount]=x<<6;
		rectY[rectCount]=y<<6;
		rectW[rectCount]=w<<6;
		rectH[rectCount]=h<<6;
		rectNx[rectCount]=nx;
		rectNy[rectCount]=ny;
		rectCount++;
	}

	/**
	 * Reads record 1 in the order saveState writes it. A missing store keeps the defaults; a read
	 * error part-way leaves the fields read so far and keeps the rest.
	 */
	private void loadSettings() {

		try {

			RecordStore store=RecordStore.openRecordStore( recordName, false );
			byte recordData[]=store.getRecord(1);

			try {

				DataInputStream stream=new DataInputStream( new ByteArrayInputStream( recordData ) );
				level=stream.readInt();
				soundOn=stream.readInt();
				hasSave=stream.readInt();

				if( hasSave!=0 ) {
					scores[0]=stream.readInt();
					scores[ONE]=stream.readInt();
					turn=stream.readInt();
					ballLive=stream.readInt();
					ballVel.x=stream.readInt();
					ballVel.y=stream.readInt();
					playerCol=stream.readInt();
					rally=stream.readInt();
					sideChanges=stream.readInt();
					oppCol=stream.readInt();
					jumpHeight0=stream.readInt();
					jumpHeight1=stream.readInt();
					tapCount=stream.readInt();
					moveDir=stream.readInt();
					side=stream.readInt();
					ballPos.x=stream.readInt();
					ballPos.y=stream.readInt();
					aiTarget=stream.readInt();
					rallyDir=stream.readInt();
					countdown=stream.readInt();
				}

			}catch( IOException e1  ) {
				System.out.println(e1);
			}

			store.closeRecordStore();

		}catch( RecordStoreNotFoundException e1  ) { }catch( RecordStoreException e1  ) {}
	}

	/**
	 * Reads exactly size bytes from the resource. A shorter stream fills the rest with (byte)-1,
	 * since read() returns -1 at the end.
	 */
	private Sound loadSound( String name, int size ) {

		try {

			InputStream stream=new ResourceInputStream(name);
			byte data[]=new byte[size];

			for( int idx=0; idx<data.length; idx++ )
				data[idx]=(byte)stream.read();

			stream.close();
			return new Sound(data,5);

		}catch( IOException e1  ) {
			System.out.println(e1);
			return null;
		}
	}

	/**
	 * The logo screen; drawLogo switches to the menu 2 seconds after logoStart.
	 */
	public void showLogo() {
		state=8;
		frameCounter=0;
		logoStart=System.currentTimeMillis();
	}

	public void showLoseScreen() {
		state=7;
		menuSpr.setVisible(true);
		playSound(5, false);
	}

	/**
	 * Raises the sprite by its speed in 1/16 pixels and jitters x by -1, 0 or 1 (random(17)-8
	 * divided by 8 truncates: -8 gives -1, 8 gives 1). The frame cycles with height, and the
	 * sprite restarts below the screen once above y -20.
	 */
	public void updateBouncer( int which ) {

		if( bouncers[which].getY()<-20 ) resetBouncer(which);

		bounceY[which]-=bounceVel[which];
		bouncers[which].setPosition( bouncers[which].getX()+( random(17)-8 )/ 8, bounceY[which]>>4 );
		bouncers[which].setFrame( ( bouncers[which].getY()+50 )/ 5%3);
	}

	/**
	 * Starts 110..179 pixels down at x 5..145 with a rise speed of 6..9 (1/16 px per tick).
	 */
	public void resetBouncer ( int which ) {
		bounceY[which]=110+random(70)<<4;
		bouncers[which].setPosition(5+random(141), bounceY[which]>>4);
		bouncers[which].setFrame( random(3) );
		bounceVel[which]=random(4)+6;
	}

	/**
	 * Starts a new match: sets hasSave so the menu offers Continue, reloads the level background
	 * (which enters state 0), reschedules the decorations, zeroes both scores and lets starter
	 * serve.
	 */
	public void startRound( int starter ) {

		hintShown=true;
		hasSave=1;
		loadBackground();
		introSpr.setVisible(false);

		for ( int i=0; i<3; i++)
			flyers[i].setVisible(false);

		introState=-200-random(500);

		for (int i=0;i<3; i++)
			flyerDelay[i]=-300-random(1000);

		scores[ONE]=0;
		scores[0]=0;
		oppCol=3;
		turn=starter;
		resetRound(starter);
	}

	public void clearBackground() { background=null; }

	/**
	 * Picks the background by level, beach1 for level 0 or any other value. Setting state 0 makes
	 * every caller resume play unless it changes state afterwards, as resumeGame does.
	 */
	public void loadBackground() {

		background=null;

		try {
			switch( level ) {
				case ONE:
					background=Image.createImage("/beach2.png");
					break;
				case 2:
					background=Image.createImage("/beach3.png");
					break;
				default:
					background=Image.createImage("/beach1.png");

			}
		}catch( Exception e1  ) {
			System.out.println("img load2: "+e1.toString());
		}

		state=0;
	}

	/**
	 * Sleeps while holding the canvas lock; returns false if interrupted.
	 */
	private synchronized boolean waitMillis( long ms ) {

		if( ms<=0 ) return true;

		try { Thread.sleep(ms); return true;}catch( InterruptedException e1  ) {return false;}
	}

	/**
	 * Releases the splash and background images, enters the menu state and rebuilds the menu, so
	 * the Continue row follows the current hasSave. pos selects the starting row.
	 */
	public void openMenu( int pos ) {

		p2pImg=null;
		logoImg=null;
		clearBackground();
		menuPulse=0;
		state=3;
		frameCounter=0;
		ticks=0;
		buildMenu(hasSave);
		menu.lastSelected=pos;
		menu.selected=pos;
	}

	/**
	 * Cycles level 0, 1, 2, 0, relabels the level row (shifted by hasSave) and persists the
	 * change.
	 */
	public void cycleLevel() {

		level++;
		level%=3;
		setLevelItem(1+hasSave);
		saveState();
	}

	/**
	 * Parses "name.D" starting at from: the name runs to the next '.', and the digit after it sets
	 * the difficulty (1 gives 6, 2 gives 2, anything else 25). It returns the index after the
	 * digit, or 0 at the end of the text. Example "ab.2cd" from 0 gives "ab", 2 and 4. A text
	 * without '.', or with nothing after it, throws.
	 */
	public int parseEntry( String text, int from ) {

		int dot=text.indexOf('.',from);
		entryName=text.substring(from, dot );

		if( text.charAt(dot+ONE)=='1' )
			entryDifficulty=6;
		else if( text.charAt(dot+ONE)=='2' )
			entryDifficulty=2;
		else
			entryDifficulty=25;

		if( dot+2>=text.length() ) return 0;
		return dot+2;
	}

	/**
	 * Starts an opponent jump only from the floor. The 50-tick dodgeTimer keeps the AI steering
	 * toward the side given by its argument while the timer is above 20.
	 */
	public void triggerJump( int side ) {

		if( jumpHeight1==0 ) {
			dodgeTimer=50;
			jumpPower1=JUMP_POWER;
			jumpVel1=jumpPower1>>1;
			jumpHeight1=1;
			aiDir=side;
		}
	}

	public void updateAI() {

		tickCount++;

		// Ball pixel position; x is offset by one pixel to line up with the head columns.
		int lx=( ballPos.x>>6 )-ONE;
		int ly=ballPos.y>>6;
		prevOppCol=oppCol;

		// serving: the opponent waits, picks a spot and jumps on a countdown
		if( ballLive==0&&turn==ONE ) {
			// resetRound sets countdown to 35 for an opponent serve: the AI holds column 0 for the
			// first few ticks, picks a spot at 15 and jumps at 2. On hard, target 3 becomes column
			// 2 with a positive jump sign and target 7 a negative sign, which the jump then turns
			// into column 0.
			if( countdown>30 )
				aiTarget=0;
			else if( countdown==15 ) {
				aiSign=0;
				aiTarget=3+random(3);
				if( level==2 ) {
					aiTarget=2+random(6);
					if( aiTarget==3 ) { aiSign=1; aiTarget=2; }
					else if( aiTarget==7 )
						aiSign=-1;
				}
			}else if( countdown==2 ) {
				if( aiTarget==7&&aiSign==-1 ) aiTarget=0;
				triggerJump(aiSign);
			}

			if( countdown>0 ) countdown--;

			if( aiTarget<0 ) aiTarget=0;
			if( aiTarget>7 ) aiTarget=7;

			if( oppCol<aiTarget ) oppCol++;else if( oppCol>aiTarget ) oppCol--;
			return;
		}

		// The ball is on the player's half, so the AI parks. Hard parks at 4; easy parks at 6
		// until the ball has crossed twice, then at 1; standard alternates between 7 and 2 every
		// 300 of 512 ticks.
		if( lx<centerX-( ballR>>1 ) ) {
			if( level==2 )
				aiTarget=4;
			else
				if( level==0 ) {
					if( sideChanges>ONE )
						aiTarget=ONE;
					else
						aiTarget=6;
				}else if( ( tickCount&511 )<300 ) aiTarget=7;else aiTarget=2;
		}else if( jumpHeight1!=0&&aiDir!=0&&dodgeTimer>20 ) {
			if( aiDir==-ONE ) aiTarget=0;else aiTarget=6;
		}else {
			// Follows the ball with 8-pixel columns, aiming 4 pixels ahead near the right wall and
			// 6 behind elsewhere. Example: headBaseX 65 and lx 100 give tx 94 and column (94-65)/8
			// = 3.
			int baseX=headBaseX+8*oppCol;
			int tx;

			if( lx>width- 3*ballR )
				tx=lx+4;
			else
				tx=lx-6;

			aiTarget=( tx-headBaseX )/ 8;

			if( level==2&&Math.abs(ballVel.x)>FAST_VX&&ly<floorY-headW ) {
				if( aiTarget>5 ) aiTarget=5;
				if( aiTarget<ONE ) aiTarget=ONE;
			}

			// Easy only considers jumping on 3 of every 8 ticks. Each jump pattern requires
			// dodgeTimer 0 and a limited tapCount, so the AI avoids the fourth consecutive touch
			// that would give a point away.
			if ( level>0||( tickCount&7 )<3 ) {
				if ( Math.abs( lx-( baseX-2 ) )<ballR&&Math.abs( ly-( floorY-ballR ) )<ballR&&( ( ballVel.y>-MAX_RISE_VY&&ballVel.y<MAX_FALL_VY ) ||playerCol>13)&&Math.abs(ballVel.x)<MAX_JUMP_VX&&dodgeTimer==0&&tapCount<3 )
					triggerJump(0);
				else if ( Math.abs(ly-(floorY-ballR))<ballR&&((ballVel.y>-MAX_RISE_VY&&ballVel.y<MAX_FALL_VY)||playerCol>13)&&ballVel.x<18&&dodgeTimer==0&&tapCount<2&&(playerCol<10||playerCol>11))
					triggerJump(0);
				else if (Math.abs(lx-(baseX+6))<ballR&&Math.abs(ly-(floorY-ballR))<ballR&&ballVel.x<-MIN_RETURN_VX&&Math.abs(ballVel.y)<MAX_RETURN_VY&&dodgeTimer==0&&tapCount>0&& tapCount < 3)
					triggerJump(0);
			}

			// A ball below head level keeps the AI out of columns 0 and 1.
			if ( ly>floorY&&aiTarget<2 )
				aiTarget=2;

			if ( level==0&&sideChanges<2&&aiTarget>5&&ballVel.x>0 )
				aiTarget=5;
		}

		if( aiTarget<0 ) aiTarget=0;
		if( aiTarget>7 ) aiTarget=7;

		// Step rate toward the target: every tick on hard or while dodging, 54 of 64 ticks on
		// easy, 24 of 32 on standard.
		if ( level==2||dodgeTimer>0||level==0&&( tickCount&63 )<54||level==ONE&&( tickCount&31 )<24) {
			if ( oppCol<aiTarget ) oppCol++;
			else if ( oppCol>aiTarget ) oppCol--;
		}

		if ( dodgeTimer>0 ) dodgeTimer--;
		// contact 4 means the opponent's head touched the ball and then the net this tick, so a
		// step toward the net is undone.
		if ( contact==4&&oppCol<prevOppCol ) { oppCol = prevOppCol; return; }
	}

	/**
	 * Keeps the first Graphics for all drawing, then paints the current state.
	 */
	public void paint( Graphics g ) {
		if ( screen == null ) {
			screen = g;
		}

		renderState();
	}

	/**
	 * Reloads the background, then overrides the state to show the pause overlay over the match.
	 */
	public void resumeGame() {
		loadBackground();
		state=2;
		needsRedraw=1;
	}

	/**
	 * Stops whatever is playing, then plays slot index once if sound is on and the slot is loaded.
	 * With wait it busy-loops while getState() reports 0, blocking the calling thread.
	 */
	public static void playSound( int index, boolean wait ) {
		stopSound();
		if ( soundOn != 0 ) {
			if ( index >= 0 && index < sounds.length ) {
				if ( sounds[index] != null ) {
					(sounds[playingIndex = index]).play(ONE);
					if ( wait ) {
						while ( sounds[index].getState() == 0 );
					}
				}
			}
		}
	}

	/**
	 * Sets up a serve for starter. The ball rests still at the server's start spot with no
	 * gravity, the player returns to column 0, and spin, touch count and crossings restart. The
	 * countdown is only used when the opponent serves.
	 */
	public void resetRound( int starter ) {

		ballLive=0;
		menuSpr.setVisible(true);
		ballVel.set(0,0);
		playerCol=0;
		rally=2;
		sideChanges=0;

		if(starter==0) {
			rallyDir=ONE;
			aiTarget=3;
		} else {
			rallyDir=-ONE;
			aiTarget=3;
			countdown=35;
		}

		prevPlayerCol=playerCol;
		prevOppCol=oppCol;
		jumpHeight0=0;
		jumpHeight1=0;
		tapCount=0;
		moveDir=0;
		side=starter;

		if ( side == 0 )
			ballPos.set(startX<<6,startY<<6);
		else
			ballPos.set( ( width-startX)<<6,startY<<6);

		needsRedraw=1;
	}

	/**
	 * Reduces the absolute value of nextInt modulo bound; bound must be nonzero.
	 */
	public int random( int bound ) { return Math.abs( rng.nextInt() )%bound; }

	/**
	 * Loops until running is cleared. In a match each pass sleeps FRAME_MS[level] and then runs
	 * physics, AI, the intro sprite, the three flyers and a pending point before moving the
	 * player; other states just sleep 20 ms. Every pass ends with a blocking repaint unless
	 * suppressed.
	 */
	public void run() {
		while ( running ) {
			if (state == 0) {
				waitMillis( FRAME_MS[level] );
				updatePhysics();
				updateAI();

				// introState: negative values count up, 0 launches the sprite, 1 means it is
				// flying. flyerDelay below follows the same scheme per flyer.
				if ( introState == 1 ) {
					updateIntro();
				} else if ( introState == 0 ) {
					startIntro();
				} else {
					introState++;
				}

				for (int i=0;i<3;i++) {
					if ( flyerDelay[i] == 1 ) {
						stepFlyer(i);
					} else if ( flyerDelay[i] == 0 ) {
						initFlyer(i);
					} else {
						flyerDelay[i]++;
					}
				}

				// Points flagged during physics (a floor bounce or a fourth touch) are awarded in
				// the same tick.
				if ( pendingScore == 1 ) {
					scoreGoal();
				}

				updateMoveDir();
			} else {
				waitMillis(20);
			}

			if ( suppressRepaint == 0 ) {
				repaintNow();
			}
		}
	}

	/**
	 * Writes level, sound and hasSave, then the match fields only when hasSave is set, in the
	 * order loadSettings reads them. The first save adds the record and later saves overwrite
	 * record 1. A full store or a write failure drops the save silently.
	 */
	public void saveState() {

		try {

			RecordStore store=RecordStore.openRecordStore(recordName,true);

			try {
				ByteArrayOutputStream stream=new ByteArrayOutputStream();
				DataOutputStream stream1=new DataOutputStream(stream);
				stream1.writeInt(level);
				stream1.writeInt(soundOn);
				stream1.writeInt(hasSave);

				if( hasSave!=0 ) {
					stream1.writeInt(scores[0]);
					stream1.writeInt(scores[ONE]);
					stream1.writeInt(turn);
					stream1.writeInt(ballLive);
					stream1.writeInt(ballVel.x);
					stream1.writeInt(ballVel.y);
					stream1.writeInt(playerCol);
					stream1.writeInt(rally);
					stream1.writeInt(sideChanges);
					stream1.writeInt(oppCol);
					stream1.writeInt(jumpHeight0);
					stream1.writeInt(jumpHeight1);
					stream1.writeInt(tapCount);
					stream1.writeInt(moveDir);
					stream1.writeInt(side);
					stream1.writeInt(ballPos.x);
					stream1.writeInt(ballPos.y);
					stream1.writeInt(aiTarget);
					stream1.writeInt(rallyDir);
					stream1.writeInt(countdown);
				}

				byte data[]=stream.toByteArray();

				if( store.getNumRecords()==0 )
					store.addRecord(data,0, data.length);
				else
					store.setRecord(1, data, 0, data.length);

			}catch( IOException e1  ) {}
			finally {
				store.closeRecordStore();
			}

		}catch( RecordStoreFullException e1  ) {}catch( RecordStoreException e1  ) {}
	}

	/**
	 * Rows are [Continue], New Game, Level, Instructions, Sound, About; the optional first row is
	 * why the handlers offset indices by hasSave.
	 */
	private void buildMenu( int cont ) {

		int idx=0;
		menu=new MenuList(GAME_NAME, cont>0?6:5);
		if ( cont>0 ) menu.setItem( idx++, MENU_ITEMS[0] );
		menu.setItem( idx++, MENU_ITEMS[1] );
		setLevelItem( idx++ );
		menu.setItem( idx++, MENU_ITEMS[2] );
		setSoundItem( idx++ );
		menu.setItem( idx, MENU_ITEMS[3] );
	}

	/**
	 * Maps jump height to a shadow frame: under 4 gives 0, 4..14 gives 1, 15..17 gives 2, 18..20
	 * gives 3, above 20 gives 4.
	 */
	public int bucketHeight( int h ) {
		if( h<4 ) return 0;
		if( h>20 ) return 4;
		if( h>17 ) return 3;
		if( h>14 ) return 2;
		return 1;
	}

	public void showDisplay() { display.setCurrent(this); }

	/**
	 * Flips soundOn between 0 and 1. The confirmation sample plays only when sound has just been
	 * turned on, because playSound checks soundOn. The change is persisted.
	 */
	public void toggleSound() {

		soundOn++;
		soundOn%=2;
		playSound(4, false);
		setSoundItem(3+hasSave);
		saveState();
	}

	/**
	 * Cuts a vertical strip into parts equal rows by drawing it shifted up into new mutable
	 * images; rows left over by the integer division are dropped.
	 */
	public Image[] splitImage( Image image, int parts ) {

		Image images[]=new Image[parts];
		if ( image == null ) System.out.println("sv: src is null");
		int imgW=image.getWidth();
		int imgH=image.getHeight();
		if ( imgH < 0 ) imgH += 256;
		int partH=imgH/ parts;

		for( int idx=0; idx<parts; idx++ ) {
			images[idx]=Image.createImage(imgW,partH);
			images[idx].getGraphics().drawImage(image, 0,-idx*partH, Graphics.TOP|Graphics.LEFT );
		}
		return images;
	}

	/**
	 * Like splitImage, but the row height comes from the caller's totalH instead of the image.
	 */
	public Image[] splitRows( Image image, int parts, int totalH ) {

		Image images[]=new Image[parts];
		if ( image == null ) System.out.println("sv2: src is null");
		int imgW=image.getWidth();
		int partH=totalH/ parts;

		for( int idx=0; idx<parts; idx++ ) {
			images[idx]=Image.createImage(imgW,partH);
			images[idx].getGraphics().drawImage(image, 0, -idx*partH, Graphics.TOP|Graphics.LEFT );
		}

		return images;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each frame is finished before the run loop
	 * continues.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Stops the tracked sound and marks nothing as playing.
	 */
	public static void stopSound() {
		if ( playingIndex < 0 || playingIndex >= sounds.length ) return;
		if ( sounds[playingIndex] == null ) return;
		sounds[playingIndex].stop();
		playingIndex = -ONE;
		System.gc();
	}

	/**
	 * Moves the player one column per call within 0..MAX_COL. A rightward step is refused in a
	 * tick where the player's head touched the ball and then the net (contact 3).
	 */
	public void updateMoveDir() {

		prevPlayerCol=playerCol;
		lastMoveDir=0;

		if ( moveDir == -ONE && playerCol > 0 )
			playerCol--;

		if ( moveDir == ONE && playerCol < MAX_COL && contact != 3)
			playerCol++;
	}

	/**
	 * State 1 draws nothing, and the win, lose and pause states draw their overlay on top of the
	 * match picture.
	 */
	public void renderState() {
		switch ( state ) {
	case 0:
		drawGame(); return;
	case 2:
		drawGame(); drawPause(); return;
	case 3:
		drawMenu(); return;
	case 5:
		drawInstructions(); return;
	case 6:
		drawGame(); drawWin(); return;
	case 7:
		drawGame(); drawLose(); return;
	case 8:
		drawLogo(); return;
	case 10:
		drawAbout(); return;
	case 11:
		drawQuit(); return;
	case 1: return;
		} // end switch
	}

	/**
	 * Draw order: background, flyers, intro sprite, heads, shadows, ball. The ball is drawn with
	 * its top-left at centre minus radius.
	 */
	public void drawGame() {

		if( background!=null)
			screen.drawImage( background, 0, 0, Graphics.TOP|Graphics.LEFT );

		for( int i=0; i<FLYER_COUNT/ 2; i++ )
			if( flyers[i].visible )
				screen.drawImage( flyerImgs[i], flyers[i].x, flyers[i].y, Graphics.TOP|Graphics.LEFT );

		if( introSpr.visible )
			drawFrame( screen, verebImg, introSpr.frame, verebSize, introSpr.x, introSpr.y );

		screen.drawImage( headImg, ONE+CELL_W*playerCol, floorY-jumpHeight0, Graphics.TOP|Graphics.LEFT );
		screen.drawImage( head2Img, headBaseX+8*oppCol, floorY-jumpHeight1, Graphics.TOP|Graphics.LEFT );

		drawFrame( screen, headShadowImg, bucketHeight( jumpHeight0 ), shadowSize, ONE+CELL_W*playerCol+2,  floorY+headW-ONE );
		drawFrame( screen, headShadowImg, bucketHeight( jumpHeight1 ), shadowSize, headBaseX+8*oppCol+2, floorY+headW-ONE );
		drawFrame( screen, ballImg, ballFrame, ballSize, ( ballPos.x>>6 )-ballR-ONE,  ( ballPos.y>>6 )-ballR );

		// The HUD strip is repainted only when flagged, not every frame.
		if( needsRedraw==1 ) {
			needsRedraw=0;
			drawHud(0);
		}
	}

	/**
	 * gap spreads the content on screens taller than 128 pixels (a height of 208 gives 16). The
	 * publisher and developer lines only appear when their images are loaded.
	 */
	public void drawAbout() {

		screen.setColor(0,0,0);
		screen.fillRect(0,0,width,height);
		screen.setFont(Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		screen.setColor(93,255,146);

		int gap=( height-128 )/ 5;
		int y=50+gap*3;

		if( logoImg!=null ) {
			screen.drawImage(logoImg, centerX, 84+gap*3, Graphics.HCENTER|Graphics.TOP );
			screen.drawString(PUBLISHED_BY, centerX, 72+gap*3-gap/ 4, Graphics.HCENTER|Graphics.TOP );
			y=28+gap*2;
		}

		if( p2pImg!=null ) {
			screen.drawImage(p2pImg, centerX, y+11, Graphics.HCENTER|Graphics.TOP );
			screen.drawString(DEVELOPED_BY, centerX, y-gap/ 4, Graphics.HCENTER|Graphics.TOP );
		}

		screen.drawString(ABOUT_TITLE, centerX, 1,  Graphics.HCENTER|Graphics.TOP);
		screen.setColor(0xFFFFC0);
		screen.drawString(VERSION, centerX, 13+gap, Graphics.HCENTER|Graphics.TOP );
		drawBanner(screen,BACK, 0);
	}

	public void drawQuit() {
		drawConfirm(screen,QUIT_QUESTION);
	}

	/**
	 * Centre title plus Menu on the right and Continue on the left, matching handleOverlayKey.
	 */
	public void drawPause() {
		drawBanner(screen,GAME_PAUSED,2 );
		drawBanner(screen,MENU, 0 );
		drawBanner(screen,CONTINUE,ONE);
	}

	/**
	 * Skips painting while the menu is being rebuilt. It clears the title strip, paints the list
	 * below it, and flanks the cursor row with two balls spinning in opposite directions.
	 */
	public void drawMenu() {

		if( menuBusy==1 ) return;

		// menuPulse cycles 0..5, the ball sheet's frame count.
		menuPulse=++menuPulse%6;
		screen.setColor(0);
		screen.fillRect(0, 0, width, splashH );

		try {
			menu.paint( screen, width, height-splashH, splashH);

		}catch( Exception e1  ) { }

		screen.drawImage(titleImg,centerX,0,Graphics.HCENTER|Graphics.TOP );
		drawFrame( screen, ballImg, ( 5-menuPulse ),  ballSize, 4, menu.cursorPosition-ballR );
		drawFrame( screen, ballImg, menuPulse,  ballSize, width-4-ballW, menu.cursorPosition-ballR );
		drawBanner(screen,SELECT,ONE );
		drawBanner(screen,QUIT, 0 );
	}

	public void drawEmpty() { }

	/**
	 * Shows help pages until the scroll index passes the end of the text. It then sets the 1000
	 * sentinel used by handleHelpKey and shows the controls page, if its picture loaded.
	 */
	public void drawInstructions() {

		if( helpScroll<instructionsText.length() ) {
			drawBackdrop(screen,MENU_ITEMS[2] );
			screen.setFont(MenuList.largeFont);
			helpNext=drawWrapped( screen, instructionsText, helpScroll, 1, centerY,  width-2,  height-14-12, 1, Graphics.LEFT|Graphics.VCENTER );
		}else {

			helpScroll=1000;

			if( logoImg!=null ) {
				drawBackdrop(screen,CONTROLS );
				screen.drawImage(logoImg, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
				screen.setColor(0x00E020);
				screen.drawString(MOVE, 1, centerY, Graphics.TOP|Graphics.LEFT);
				screen.setColor(0x324AFE);
				screen.drawString(JUMP, width-1, centerY, Graphics.TOP|Graphics.RIGHT);
			}
		}

		drawBanner(screen,BACK,0);
		drawBanner(screen,MORE,ONE);
	}

	/**
	 * The win picture animates through frames 0..3 over the first 16 paints and then holds. Six
	 * rising sprites are drawn in two image sets, clipped to the playfield.
	 */
	public void drawWin() {

		if( frameCounter<16)
			winSpr.setFrame(frameCounter/4);
		frameCounter++;

		for( int i=0; i<FLYER_COUNT; i++)
			updateBouncer(i);

		for( int i=0; i<3; i++ )
			drawFrameClipped( screen, lufiImg, bouncers[i].frame, lufiSize, bouncers[i].x, bouncers[i].y );

		for( int i=3; i<6; i++)
			drawFrameClipped( screen, lufi2Img, bouncers[i].frame, lufiSize, bouncers[i].x, bouncers[i].y );

		drawFrame( screen, winImg, winSpr.frame, winSize, winSpr.x, winSpr.y );
		drawHud(15);
		drawBanner(screen,MENU, 0);
		drawBanner(screen,NEW_GAME,ONE);
	}

	public void drawLose() {
		screen.drawImage( loseImg, loseSpr.x, loseSpr.y, Graphics.TOP|Graphics.LEFT );
		drawHud(15);
		drawBanner(screen,MENU, 0);
		drawBanner(screen,NEW_GAME,ONE);
	}

	/**
	 * Shows the logo for 2 seconds after showLogo, then switches to the menu from inside the
	 * paint; a missing logo goes straight to the menu.
	 */
	public void drawLogo() {

		if( System.currentTimeMillis()<=logoStart + 2000&&logoImg!=null ) {
			screen.setColor(0);
			screen.fillRect(0, 0, width, height);
			screen.drawImage(logoImg, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER  );
		}else
			openMenu(0);
	}

	/**
	 * Enters the win state and restarts the rising sprites from below the screen.
	 */
	public void showWinScreen() {
		state=6;
		menuSpr.setVisible(true);
		frameCounter=0;

		for ( int i=0; i<FLYER_COUNT; i++ )
			resetBouncer(i);

		playSound(6, false);
	}

	/* const */

	public static final int MODE_NONE=0;
	public static final int COLOR_TEXT=0x0073BD;
	public static final int COLOR_LIGHT=0xBFCDF5;
	public static final int COLOR_BAR=0x001CBA;
	public static final int COLOR_HIGHLIGHT=0xBFCDF5;
	public static final String BUILD_DATE="03/28/2003";
	public static final String GAME_NAME="Solvatec";
	public static final String VERSION="Version: 1.1.1";
	/**
	 * Order used by buildMenu (rows 0, 1, 3, 5) and by the help title, index 2.
	 */
	private static final String[] MENU_ITEMS={"Continue","New Game","Instructions","About"};
	private static final String[] LEVEL_NAMES={"Easy","Standard","Hard"};
	private static final String SOUND_LABEL="Sound";
	private static final String ON_LABEL="On";
	private static final String OFF_LABEL="Off";
	private static final String SELECT="Select";
	private static final String BACK="Back";
	private static final String EXIT="Exit";
	private static final String QUIT="Quit";
	private static final String MORE="More";
	public static final String NEW_GAME="New Game";
	public static final String CONTINUE="Continue";
	public static final String PAUSE="Pause";
	public static final String GAME_PAUSED="Game Paused";
	public static final String MENU="Menu";
	public static final String LEVEL_LABEL="Level";
	public static final String CONTROLS="Controls:";
	public static final String JUMP="Jump";
	public static final String MOVE="Move";
	private static final String ABOUT_TITLE="About Solvatec";
	private static final String DEVELOPED_BY="Developed by";
	private static final String PUBLISHED_BY="Published by";
	private static final String PRESENTS="presents";
	private static final String QUIT_QUESTION="Quit Solvatec!";
	private static final String CONFIRM_QUESTION="Are You sure?";
	private static final String YES="Yes";
	private static final String NO="No";
	/**
	 * Help text paged by drawWrapped; the point target it states matches DEFAULT_GOAL.
	 */
	String instructionsText = "Win the game by scoring 6 points before your opponent.\n"
			+ "Remember the ball never goes out of bounds, so you need to be alert!";
	/**
	 * 0 or 1; persisted with the settings and read by the static sound methods.
	 */
	public static int soundOn = 1;
	static Sound[] sounds = new Sound[10];
	/**
	 * Slot currently playing, or -1 when none.
	 */
	private static int playingIndex;
	/**
	 * Raw sound data turned into slot 5 by loadSounds.
	 */
	private static final byte soundData[]={
		2,74,58,64,4,0,14,-122,-51,-104,33,98,18,33,18,4,
		0,82,0
	};
	private int wrapOffsets[] = new int[16];
	private int wrapCount;
	private int lineGap = 0;
	/**
	 * Set by startRound; drawHud clears it after the first hint drawn before any touch.
	 */
	private boolean hintShown;

	/**
	 * Names for the raw key codes that the handlers switch on as literals.
	 */
	static final int KEY_FIRE = -1;
	static final int KEY_NONE = -2;
	static final int KEY_6 = 54;
	static final int KEY_LEFT_SOFT = -6;
	static final int KEY_48 = -48;
	static final int KEY_MENU = -10;
	static final int KEY_SOFT1 = KEY_LEFT_SOFT;
	static final int KEY_RIGHT_SOFT = -7;
	static final int KEY_FIRE_ALT = -5;

}
