/*
 * Drives the game end to end through Phone: each test starts a fresh MIDlet in the shared
 * emulator, sends keys that settle on the host's event thread, then checks fields of the game
 * canvas. Tests that need exact timing first stop the game thread with hold and step it themselves
 * with frame, drop or direct calls, so no background loop races the assertions. Some tests set
 * fields such as matchScore, soundOn or the rng seed directly to reach a case without playing up
 * to it. Record checks read record 1 back as ints in the order the game saves them.
 */
package Solvatec;

import static Solvatec.Phone.drop;
import static Solvatec.Phone.frame;
import static Solvatec.Phone.game;
import static Solvatec.Phone.hold;
import static Solvatec.Phone.key;
import static Solvatec.Phone.press;
import static Solvatec.Phone.release;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, through the MIDlet as MicroEmulator runs it. */
public class JobsTest
{
    /**
     * Key codes as the emulated device delivers them: soft keys and arrows are negative, while
     * keypad digits are sent as their characters, such as '2'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Copies only the first itemCount entries, so a menu without its Continue row compares as four
     * rows whatever lies beyond.
     */
    static String[] rows()
    {
        String[] rows = new String[game.menu.itemCount];
        System.arraycopy(game.menu.items, 0, rows, 0, rows.length);
        return rows;
    }

    /** A new match from the menu, with the game thread stopped. */
    static void newMatch() throws Exception
    {
        Phone.menu();
        // The logo is skipped before the thread stops; the key that starts the match is handled on
        // the event thread, and the match then stays frozen until the test calls frame.
        hold();
        key(LEFT_SOFT);
        assertEquals(0, game.gameState);
    }

    @Test
    public void startPlaysTheLogoThenShowsTheMenu() throws Exception
    {
        // The clock starts before launch, so the measured gap covers the whole logo; the wait ends
        // once gameState reaches 3, the state this wait calls the menu.
        long started = System.currentTimeMillis();
        Phone.launch();
        assertEquals(8, game.gameState);
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean met()
            {
                return game.gameState == 3;
            }
        });
        assertTrue(System.currentTimeMillis() - started >= 2800);
        assertArrayEquals(new String[] {"New Game", "Level: Easy", "Instructions", "SFx: On"}, rows());

        // A second launch checks that the right soft key cuts the logo short and goes straight to
        // state 3.
        Phone.launch();
        key(RIGHT_SOFT);
        assertEquals(3, game.gameState);
    }

    @Test
    public void menuSelectionMovesAndStopsAtBothEnds() throws Exception
    {
        Phone.menu();
        // Five presses on a four-row menu: the selection stops at row 3 instead of wrapping.
        for (int i = 0; i < 5; i++)
        {
            key(DOWN);
        }
        assertEquals(3, game.menu.selected);
        key('2');
        assertEquals(2, game.menu.selected);
        for (int i = 0; i < 5; i++)
        {
            key(UP);
        }
        assertEquals(0, game.menu.selected);
        // From row 0, two presses of '8' reach row 2, Instructions, and '4' then opens it as state
        // 5.
        key('8');
        key('8');
        key('4');
        assertEquals(5, game.gameState);
    }

    @Test
    public void newGameStartsAtNilWithTheBallAboveThePlayer() throws Exception
    {
        newMatch();
        assertArrayEquals(new int[] {0, 0}, game.matchScore);
        assertEquals(0, game.rallyState);
        assertTrue(game.scoreDisplay.visible);
        // Positions are fixed point with 6 fraction bits, so y >> 6 is the pixel row; twenty
        // frames with no key leave the served ball where it was.
        int x = game.ballPos.x, y = game.ballPos.y;
        for (int i = 0; i < 20; i++)
        {
            frame();
        }
        assertEquals(x, game.ballPos.x);
        assertEquals(y, game.ballPos.y);
        assertTrue((y >> 6) < game.groundY);
        assertEquals(0, game.ballSide);
    }

    @Test
    public void headStepsWhileHeldAndJumpsRiseAndLand() throws Exception
    {
        newMatch();
        // The press itself steps one column, to 1, and each frame while held steps again, so ten
        // frames reach columnCount and stop there.
        press(RIGHT);
        assertEquals(1, game.playerCol);
        for (int i = 0; i < 10; i++)
        {
            frame();
        }
        assertEquals(game.columnCount, game.playerCol);
        release(RIGHT);
        frame();
        assertEquals(game.columnCount, game.playerCol);
        // Press, frame, release, frame moves two columns left: one for the press, one for the held
        // frame.
        press('4');
        frame();
        release('4');
        frame();
        assertEquals(game.columnCount - 2, game.playerCol);

        // '2' and '5' jump straight up, '1' jumps one column left and '3' one column right; every
        // jump must peak at headY 21 and land at 0.
        int[] jumps = {'2', '5', '1', '3'};
        for (int j = 0; j < jumps.length; j++)
        {
            int col = game.playerCol;
            key(jumps[j]);
            int peak = 0;
            // until it lands, before the ball served by the steps above comes down
            for (int i = 0; i < 30 && (peak == 0 || game.headY > 0); i++)
            {
                frame();
                peak = Math.max(peak, game.headY);
            }
            assertEquals(21, peak);
            assertEquals(0, game.headY);
            if (jumps[j] == '1')
            {
                assertEquals(col - 1, game.playerCol);
            }
            if (jumps[j] == '3')
            {
                assertEquals(col + 1, game.playerCol);
            }
        }
        // Once airborne, '1' and '3' must not start another jump, so the height two frames in
        // stays the same.
        key('2');
        frame();
        frame();
        int height = game.headY;
        key('1');
        key('3');
        assertEquals(height, game.headY);
    }

    @Test
    public void floorScoresForTheOtherSideAndFourthTouchLoses() throws Exception
    {
        newMatch();
        game.soundOn = 0;
        // a serve touched by the head bounces up and hides the score
        game.playerCol = 4;
        // Column 4 is set directly so that a straight jump with '2' meets the falling serve within
        // ten frames.
        key('2');
        for (int i = 0; i < 10 && game.rallyState == 0; i++)
        {
            frame();
        }
        assertEquals(1, game.rallyState);
        assertTrue(game.ballVel.y < 0);
        assertFalse(game.scoreDisplay.visible);

        // drop(30) puts the ball on the floor at x = 30; the next frame scores it for side 1, and
        // the ball then waits serveInset pixels in from the right edge.
        drop(30);
        frame();
        assertArrayEquals(new int[] {0, 1}, game.matchScore);
        assertEquals(1, game.ballSide);
        assertEquals(game.screenWidth - game.serveInset, game.ballPos.x >> 6);

        // At x = 90 the floor counts for side 0, which then takes the ball.
        drop(90);
        frame();
        assertArrayEquals(new int[] {1, 1}, game.matchScore);
        assertEquals(0, game.ballSide);

        // three touches counted on the player's side, then the head meets the ball again
        game.rallyState = 1;
        // lastTapTime 0 puts the previous touch far outside the 80 ms window, so meeting the head
        // at (9, 53) px counts as a fourth touch and sets pendingScore.
        game.hitStreak = 3;
        game.lastTapTime = 0;
        game.ballPos.set(9 << 6, 53 << 6);
        game.ballVel.set(0, 100);
        game.updatePhysics();
        assertEquals(1, game.pendingScore);
        // frame is not used here, so scorePoint is called by hand; it gives the point to side 1.
        game.scorePoint();
        assertArrayEquals(new int[] {1, 2}, game.matchScore);
    }

    @Test
    public void computerServesAndReturnsAtEachLevel() throws Exception
    {
        Phone.menu();
        hold();
        for (int level = 0; level < 3; level++)
        {
            if (level > 0)
            {
                // pause, then Level (below Continue and New Game) abandons the match
                key(LEFT_SOFT);
                key(DOWN);
                key(DOWN);
                key(LEFT_SOFT);
                key(UP);
            }
            key(LEFT_SOFT);
            assertEquals(level, game.difficulty);
            assertSame(game.backgroundFrames[level], game.courtSprite.image);
            game.soundOn = 0;
            // A fixed seed keeps the computer's choices the same on every run.
            game.rng.setSeed(1);

            // A point for side 1 hands the serve to the computer, which gets up to 200 frames to
            // touch the ball, leaving cpuY above 0.
            drop(30);
            frame();
            assertEquals(1, game.lastScorer);
            for (int i = 0; i < 200 && game.rallyState == 0; i++)
            {
                frame();
            }
            assertEquals("serve touched at level " + level, 1, game.rallyState);
            assertEquals(1, game.hitStreak);
            assertTrue(game.cpuY > 0);

            // A hand-set ball flying right from (30, 20) px; movePlayer and scorePoint are left
            // out, and the loop ends once the ball has crossed to side 1 and come back, within 600
            // steps.
            game.ballPos.set(30 << 6, 20 << 6);
            game.ballVel.set(41, -30);
            game.ballSide = 0;
            boolean crossed = false;
            for (int i = 0; i < 600 && game.pendingScore == 0; i++)
            {
                game.updateFrame();
                game.updateAI();
                crossed |= game.ballSide == 1;
                if (crossed && game.ballSide == 0)
                {
                    break;
                }
            }
            assertTrue("returned at level " + level, crossed && game.ballSide == 0);
        }
    }

    @Test
    public void sixPointsWinOrLoseTheMatch() throws Exception
    {
        newMatch();
        game.soundOn = 0;
        // With side 0 at 5, the floor hit at x = 90 is the sixth point and wins the match, state
        // 6.
        game.matchScore[0] = 5;
        drop(90);
        frame();
        assertEquals(6, game.gameState);
        assertEquals(0, game.matchPhase);
        int y = game.confettiSprites[0].y;
        // repaintNow runs the win animation without the thread: after eight calls the first
        // confetti sprite has risen and the banner shows frame 3.
        for (int i = 0; i < 8; i++)
        {
            game.repaintNow();
        }
        assertTrue(game.confettiSprites[0].y < y);
        assertEquals(3, game.winBanner.frame);

        key(RIGHT_SOFT);
        assertEquals(0, game.gameState);
        assertArrayEquals(new int[] {0, 0}, game.matchScore);

        // A sixth point for side 1 loses the match, state 7; the left soft key then leads to a
        // menu without Continue, four rows.
        game.matchScore[1] = 5;
        drop(30);
        frame();
        assertEquals(7, game.gameState);
        key(LEFT_SOFT);
        assertEquals(3, game.gameState);
        assertEquals(4, game.menu.itemCount);
    }

    @Test
    public void pauseShowsContinueAndResumesTheSameRally() throws Exception
    {
        newMatch();
        game.rallyState = 1;
        game.ballPos.set(30 << 6, 20 << 6);
        game.ballVel.set(40, -30);
        frame();
        int x = game.ballPos.x, vx = game.ballVel.x, vy = game.ballVel.y;

        // Pause gives the menu with Continue on top; choosing it gives state 2, where the test
        // expects black at (4, screenHeight / 2 - 2).
        key(LEFT_SOFT);
        assertEquals(3, game.gameState);
        assertEquals("Continue", game.menu.items[0]);
        key(LEFT_SOFT);
        assertEquals(2, game.gameState);
        int[] pixel = new int[1];
        game.backBuffer.getRGB(pixel, 0, 1, 4, game.screenHeight / 2 - 2, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);

        // The right soft key resumes with position and velocity untouched, and the next frame
        // carries the ball on to larger x.
        key(RIGHT_SOFT);
        assertEquals(0, game.gameState);
        assertEquals(x, game.ballPos.x);
        assertEquals(vx, game.ballVel.x);
        assertEquals(vy, game.ballVel.y);
        frame();
        assertTrue(game.ballPos.x > x);

        // Pause, Continue, then a third left soft key in state 2 returns to the menu.
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        assertEquals(3, game.gameState);
    }

    @Test
    public void levelCyclesIsSavedAndAbandonsAPausedMatch() throws Exception
    {
        Phone.menu();
        key(DOWN);
        // Each press on the Level row cycles Easy, Standard, Hard and back, saving the level as
        // the record's first int: 1, 2, then (2 + 1) % 3 = 0.
        String[] names = {"Level: Standard", "Level: Hard", "Level: Easy"};
        for (int i = 0; i < 3; i++)
        {
            key(LEFT_SOFT);
            assertEquals(names[i], game.menu.items[1]);
            assertEquals((i + 1) % 3, Phone.record().readInt());
        }

        // A match is started and paused, giving five rows; choosing Level two rows below Continue
        // abandons it, leaving four rows with the selection on Level.
        key(UP);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        assertEquals(5, game.menu.itemCount);
        key(DOWN);
        key(DOWN);
        key(LEFT_SOFT);
        assertEquals(0, game.matchPhase);
        assertArrayEquals(new String[] {"New Game", "Level: Standard", "Instructions", "SFx: On"}, rows());
        assertEquals(1, game.menu.selected);
    }

    /** A point, then a won and a lost match, from a match in play: the sounds each played. */
    static int[] pointWinAndLoss() throws Exception
    {
        // Each count is taken as a difference from the previous ones, so it holds only the sounds
        // of the point, of the win, or of the loss.
        int[] plays = new int[3];
        Phone.Counted.plays = 0;
        drop(30);
        frame();
        plays[0] = Phone.Counted.plays;
        game.matchScore[0] = 5;
        drop(90);
        frame();
        plays[1] = Phone.Counted.plays - plays[0];
        key(RIGHT_SOFT);
        game.matchScore[1] = 5;
        drop(30);
        frame();
        assertEquals(7, game.gameState);
        plays[2] = Phone.Counted.plays - plays[0] - plays[1];
        return plays;
    }

    @Test
    public void soundEffectsPlayOnlyWhenOn() throws Exception
    {
        newMatch();
        Phone.countSounds();
        int[] plays = pointWinAndLoss();
        for (int i = 0; i < plays.length; i++)
        {
            assertTrue(plays[i] > 0);
        }

        // From the loss screen the left soft key returns to the four-row menu, where three presses
        // down reach the SFx row.
        key(LEFT_SOFT);
        for (int i = 0; i < 3; i++)
        {
            key(DOWN);
        }
        key(LEFT_SOFT);
        assertEquals("SFx: Off", game.menu.items[3]);
        // Sound is the record's second int, after the level.
        DataInputStream record = Phone.record();
        record.readInt();
        assertEquals(0, record.readInt());

        // Back up to New Game: the same point, win and loss must now play nothing.
        for (int i = 0; i < 3; i++)
        {
            key(UP);
        }
        key(LEFT_SOFT);
        assertArrayEquals(new int[] {0, 0, 0}, pointWinAndLoss());
    }

    @Test
    public void instructionsScrollShowTheControlsAndGoBack() throws Exception
    {
        newMatch();
        // Opened from the pause menu, where Instructions is row 3, below Continue.
        key(LEFT_SOFT);
        for (int i = 0; i < 3; i++)
        {
            key(DOWN);
        }
        key(LEFT_SOFT);
        assertEquals(5, game.gameState);
        assertTrue(game.helpMaxScroll > 0);
        // lineTotal presses reach helpMaxScroll, where scrolling must stop; the top-middle pixel
        // is black there and white again at scroll 0.
        for (int i = 0; i < game.lineTotal; i++)
        {
            key(DOWN);
        }
        assertEquals(game.helpMaxScroll, game.helpScroll);
        assertEquals(0, pixel(game.screenWidth / 2, 4));
        for (int i = 0; i < game.lineTotal; i++)
        {
            key(UP);
        }
        assertEquals(0, game.helpScroll);
        assertEquals(0xFFFFFF, pixel(game.screenWidth / 2, 4));

        // The right soft key turns to page 1, which shows controlsImage at the origin, so its
        // pixel at (40, 30) matches the back buffer's.
        key(RIGHT_SOFT);
        assertEquals(1, game.helpPage);
        int[] art = new int[1];
        game.controlsImage.getRGB(art, 0, 1, 40, 30, 1, 1);
        assertEquals(art[0] & 0xFFFFFF, pixel(40, 30));

        key(LEFT_SOFT);
        assertEquals(3, game.gameState);
        assertEquals("Instructions", game.menu.items[game.menu.selected]);
    }

    /**
     * Reads one back-buffer pixel with alpha masked off, as 0xRRGGBB.
     */
    static int pixel(int x, int y)
    {
        int[] pixel = new int[1];
        game.backBuffer.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception
    {
        newMatch();
        game.matchScore[0] = 2;
        // Quitting needs only the press, since the MIDlet ends on it; the record then holds
        // matchPhase 1 as its third int and the score 2 as its fourth.
        key(LEFT_SOFT);
        press(RIGHT_SOFT);
        assertFalse(game.running);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        DataInputStream record = Phone.record();
        record.readInt();
        record.readInt();
        assertEquals(1, record.readInt());
        assertEquals(2, record.readInt());
    }

    @Test
    public void savedMatchAndSettingsComeBackWithContinue() throws Exception
    {
        Phone.menu();
        // Level is cycled twice to Hard, SFx is turned off on row 3, and three presses up return
        // to New Game before the match starts.
        key(DOWN);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        key(DOWN);
        key(DOWN);
        key(LEFT_SOFT);
        key(UP);
        key(UP);
        key(UP);
        key(LEFT_SOFT);
        hold();
        // A score and a one-column step give the match a state to save before pause and quit.
        game.matchScore[1] = 3;
        press(RIGHT);
        release(RIGHT);
        key(LEFT_SOFT);
        press(RIGHT_SOFT);

        // start keeps the same record store, so past the logo the menu offers Continue with the
        // saved settings, and Continue lands in state 2 with score and column restored.
        Phone.start();
        key(LEFT_SOFT);
        assertArrayEquals(new String[] {"Continue", "New Game", "Level: Hard", "Instructions", "SFx: Off"}, rows());
        assertSame(game.backgroundFrames[2], game.courtSprite.image);
        key(LEFT_SOFT);
        assertEquals(2, game.gameState);
        assertArrayEquals(new int[] {0, 3}, game.matchScore);
        assertEquals(1, game.playerCol);
        key(RIGHT_SOFT);
        assertEquals(0, game.gameState);
    }

    @Test
    public void losingTheDisplayPausesIntoTheMenu() throws Exception
    {
        newMatch();
        // Another screen takes the display; two settles give the event thread two rounds to react
        // before the test expects a paused match behind a menu with Continue.
        Phone.midlet.display.setCurrent(new Form("Call"));
        Phone.settle();
        Phone.settle();
        assertEquals(3, game.gameState);
        assertTrue(game.paused);
        assertEquals("Continue", game.menu.items[0]);
    }
}
