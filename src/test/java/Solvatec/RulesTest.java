/*
 * Checks the rules under the jobs directly on the game's fields and methods: integer vector math,
 * sprite clipping, menu rows, ball collisions, touch counting and the save record. Each test
 * begins from newMatch, which starts a fresh MIDlet, stops its thread and opens a match, so each
 * call such as updatePhysics is one step and nothing else moves the ball. Positions and speeds are
 * fixed point with 6 fraction bits, written as pixels << 6.
 */
package Solvatec;

import static Solvatec.Phone.game;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, each group in a new match with the game thread stopped. */
public class RulesTest
{
    /**
     * Runs before every test; the last key, the left soft key, starts the match from the menu.
     */
    @Before
    public void newMatch() throws Exception
    {
        Phone.menu();
        Phone.hold();
        Phone.key(-6);
    }

    @Test
    public void vectorRootUnitVectorAndDegenerateCases()
    {
        // length rounds the root down: (1, 3) has root 3.16 and gives 3, (2, 2) has root 2.83 and
        // gives 2.
        assertEquals(5, new Vector2(3, 4).length());
        assertEquals(3, new Vector2(1, 3).length());
        assertEquals(2, new Vector2(2, 2).length());
        Vector2 norm = new Vector2(7, 7);
        // normalizeInto writes a unit vector scaled by 64: (3, 4) / 5 * 64 is (38.4, 51.2), kept
        // as 38 and 51; a zero vector leaves the target as it was.
        new Vector2(3, 4).normalizeInto(norm);
        assertEquals(38, norm.x);
        assertEquals(51, norm.y);
        new Vector2().normalizeInto(norm);
        assertEquals(38, norm.x);
        assertEquals(51, norm.y);
        Vector2 v = new Vector2(6, -9);
        // Dividing by zero leaves the vector unchanged instead of throwing.
        v.divide(0);
        assertEquals(6, v.x);
        assertEquals(-9, v.y);
        try
        {
            // 40000 squared twice sums to 3,200,000,000, beyond int range, and the test expects
            // ArithmeticException rather than a wrong length.
            new Vector2(40000, 40000).length();
            fail();
        }
        catch (ArithmeticException expected)
        {
        }
    }

    @Test
    public void spriteGroupClipsFullAfterAnotherGroupThenToTheUnionOfMoves()
    {
        // The first draw after another group has drawn to the target clips all of 96x80; after the
        // 16x16 sprite moves from x 10 to 14 the clip is the union of its old and new boxes,
        // 10..30 across and 20..36 down.
        Image target = Image.createImage(96, 80);
        Image tile = Image.createImage(16, 16);
        SpriteGroup other = new SpriteGroup(96, 80);
        SpriteGroup group = new SpriteGroup(96, 80);
        Sprite moving = new Sprite(tile, 1);
        other.addSprite(new Sprite(tile, 1));
        group.addSprite(new Sprite(tile, 1));
        group.addSprite(moving);
        moving.setPosition(10, 20);
        other.drawTo(target, 0, 0);
        group.drawTo(target, 0, 0);
        assertArrayEquals(new int[] {0, 0, 96, 80}, clip(group));
        moving.setPosition(14, 20);
        group.drawTo(target, 0, 0);
        assertArrayEquals(new int[] {10, 20, 30, 36}, clip(group));
    }

    static int[] clip(SpriteGroup group)
    {
        return new int[] {group.clipLeft, group.clipTop, group.clipRight, group.clipBottom};
    }

    @Test
    public void itemListIgnoresRowsOutOfRange()
    {
        // Rows -1 and 2 lie outside a two-row list and are dropped without error.
        ItemList list = new ItemList("List", 2);
        list.setItem(-1, "before");
        list.setItem(2, "after");
        list.setItem(1, "row");
        assertArrayEquals(new String[] {null, "row"}, list.items);
    }

    @Test
    public void wallsCeilingAndFloorMirrorTheBall()
    {
        // A ball at 7 px moving left by 200 must come back at 520 with speed 160, four fifths of
        // 200; the right wall mirrors the same way from 89 px.
        game.ballPos.set(7 << 6, 30 << 6);
        game.ballVel.set(-200, 0);
        game.updatePhysics();
        assertEquals(520, game.ballPos.x);
        assertEquals(160, game.ballVel.x);

        game.ballPos.set(89 << 6, 30 << 6);
        game.ballVel.set(200, 0);
        game.updatePhysics();
        assertEquals(5624, game.ballPos.x);
        assertEquals(-160, game.ballVel.x);

        // The ceiling returns 100 as 90 and scores nothing; the floor returns 100 as 80 upward and
        // sets pendingScore.
        game.ballPos.set(30 << 6, 1 << 6);
        game.ballVel.set(0, -100);
        game.updatePhysics();
        assertEquals(32, game.ballPos.y);
        assertEquals(90, game.ballVel.y);
        assertEquals(0, game.pendingScore);

        game.ballPos.set(30 << 6, 73 << 6);
        game.ballVel.set(0, 100);
        game.updatePhysics();
        assertEquals(4700, game.ballPos.y);
        assertEquals(-80, game.ballVel.y);
        assertEquals(1, game.pendingScore);
    }

    @Test
    public void netFacesAndNetTopTurnTheBall()
    {
        // netX and netY are pixels, hence the shift; a ball 300 units from either face at 65 px
        // down must turn back at 90 and stay on its side.
        int net = game.netX << 6;
        game.ballPos.set(net - 300, 65 << 6);
        game.ballVel.set(100, 0);
        game.updatePhysics();
        assertEquals(-90, game.ballVel.x);
        assertTrue(game.ballPos.x < net);

        game.ballPos.set(net + 300, 65 << 6);
        game.ballVel.set(-100, 0);
        game.updatePhysics();
        assertEquals(90, game.ballVel.x);
        assertTrue(game.ballPos.x > net);

        // Landing on the net top just left of it, the ball must go up and to the left.
        game.ballPos.set(net - 64, (game.netY << 6) - 300);
        game.ballVel.set(0, 100);
        game.updatePhysics();
        assertTrue(game.ballVel.y < 0);
        assertTrue(game.ballVel.x < 0);
    }

    @Test
    public void headBouncesTheBallARisingHeadPushesItAndALeavingBallPasses()
    {
        // Falling onto the standing head at (9, 53) px, the ball goes back up at the same speed,
        // starts the rally, hides the score and counts one touch.
        game.ballPos.set(9 << 6, 53 << 6);
        game.ballVel.set(0, 100);
        game.updatePhysics();
        assertEquals(-100, game.ballVel.y);
        assertEquals(1, game.rallyState);
        assertFalse(game.scoreDisplay.visible);
        assertEquals(1, game.hitStreak);

        // A head one unit up and rising at 4 adds to the bounce, so the ball leaves at -324
        // instead of -100.
        game.headY = 1;
        game.playerJumpVel = 4;
        game.ballPos.set(9 << 6, 52 << 6);
        game.ballVel.set(0, 100);
        game.updatePhysics();
        assertEquals(-324, game.ballVel.y);

        // A ball already rising away from the head passes with both speeds unchanged.
        game.headY = 0;
        game.playerJumpVel = 0;
        game.ballPos.set(9 << 6, (53 << 6) + 100);
        game.ballVel.set(0, -100);
        game.updatePhysics();
        assertEquals(-100, game.ballVel.y);
        assertEquals(0, game.ballVel.x);
    }

    @Test
    public void touchesCountOnceIn80msAndRestartOnTheOtherSideOrACrossing()
    {
        game.handleTap(0);
        // lastTapTime is moved back instead of sleeping: a touch 40 ms after the last is not
        // counted, one 100 ms later is.
        game.lastTapTime = System.currentTimeMillis() - 40;
        game.handleTap(0);
        assertEquals(1, game.hitStreak);
        game.lastTapTime -= 100;
        game.handleTap(0);
        assertEquals(2, game.hitStreak);
        game.lastTapTime -= 100;
        // A touch on side 1 resets the count to 0.
        game.handleTap(1);
        assertEquals(0, game.hitStreak);

        // Three touches in a row are allowed; the fourth sets pendingScore.
        for (int i = 0; i < 3; i++)
        {
            game.lastTapTime -= 100;
            game.handleTap(0);
        }
        assertEquals(0, game.pendingScore);
        game.lastTapTime -= 100;
        game.handleTap(0);
        assertEquals(1, game.pendingScore);

        // The ball must be 4 px past centerX to change sides, which clears hitStreak and
        // lastTapTime; 3 px back the other way does not change it again.
        game.checkSideSwitch(game.centerX + 3);
        assertEquals(0, game.ballSide);
        game.checkSideSwitch(game.centerX + 4);
        assertEquals(1, game.ballSide);
        assertEquals(0, game.hitStreak);
        assertEquals(0, game.lastTapTime);
        game.checkSideSwitch(game.centerX - 3);
        assertEquals(1, game.ballSide);
    }

    /**
     * Lists the saved fields in record order, so a saved and a loaded game compare as arrays.
     */
    static int[] saved(SolvatecGame g)
    {
        return new int[] {g.difficulty, g.soundOn, g.matchPhase, g.matchScore[0], g.matchScore[1], g.lastScorer, g.rallyState, g.ballVel.x, g.ballVel.y, g.playerCol, g.spinPeriod, g.sideChanges, g.opponentCol, g.headY, g.cpuY, g.hitStreak, g.moveDir, g.ballSide, g.ballPos.x, g.ballPos.y, g.aiTarget, g.spinDir, g.serveTimer};
    }

    @Test
    public void saveRecordReadsBackInOrderAndAShortRecordKeepsTheRest() throws Exception
    {
        // Negative and large values among them; the record must hold these 23 ints in this order,
        // and restart must load the same values back.
        int[] values = {2, 0, 1, 3, 4, 1, 1, 5, -6, 7, 3, 9, 2, 11, 12, 2, -1, 1, 1000, 2000, 6, -1, 17};
        SolvatecGame g = game;
        g.difficulty = values[0];
        g.soundOn = values[1];
        g.matchPhase = values[2];
        g.matchScore[0] = values[3];
        g.matchScore[1] = values[4];
        g.lastScorer = values[5];
        g.rallyState = values[6];
        g.ballVel.set(values[7], values[8]);
        g.playerCol = values[9];
        g.spinPeriod = values[10];
        g.sideChanges = values[11];
        g.opponentCol = values[12];
        g.headY = values[13];
        g.cpuY = values[14];
        g.hitStreak = values[15];
        g.moveDir = values[16];
        g.ballSide = values[17];
        g.ballPos.set(values[18], values[19]);
        g.aiTarget = values[20];
        g.spinDir = values[21];
        g.serveTimer = values[22];
        g.saveRecord();
        DataInputStream record = Phone.record();
        for (int i = 0; i < values.length; i++)
        {
            assertEquals(values[i], record.readInt());
        }
        assertArrayEquals(values, saved(Phone.restart()));

        // With no MIDlet running, record 1 is overwritten with three ints and a 2-byte short:
        // loading must take level, sound and match phase from it and leave both scores 0 where the
        // next int is cut short.
        Phone.stop();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(1);
        out.writeShort(5);
        RecordStore store = RecordStore.openRecordStore("p2p_solvatec", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        int[] expected = saved(Phone.start());
        assertArrayEquals(new int[] {1, 0, 1, 0, 0}, new int[] {expected[0], expected[1], expected[2], expected[3], expected[4]});
    }
}
