package Solvatec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Runs Solvatec the way MicroEmulator's Headless host starts it (96x80 resizable device, system
 * class loader, memory record store) and presses the phone's keys. One emulator serves the whole
 * run; every start is a new MIDlet.
 */
final class Phone
{
    static SolvatecMidlet midlet;
    static SolvatecGame game;
    private static Thread gameThread;
    private static final Set<Thread> gameThreads = new HashSet<Thread>();

    /** A new MIDlet on an empty record store, showing its logo. */
    static SolvatecGame launch() throws Exception
    {
        if (MIDletBridge.getMicroEmulator() == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "96", "80", SolvatecMidlet.class.getName()});
            attach();
            return game;
        }
        stop();
        MIDletBridge.getRecordStoreManager().deleteStores();
        return start();
    }

    /** A new MIDlet at its main menu, the logo skipped with a key. */
    static SolvatecGame menu() throws Exception
    {
        launch();
        key(-6);
        return game;
    }

    /** Ends the running MIDlet as the host does, then starts it again on the same record store. */
    static SolvatecGame restart() throws Exception
    {
        stop();
        return start();
    }

    static void stop() throws Exception
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null)
        {
            access.destroyApp(true);
        }
    }

    static SolvatecGame start() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
        return game;
    }

    private static void attach() throws Exception
    {
        midlet = (SolvatecMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
        waitFor("the game thread", new Condition() {
            public boolean met()
            {
                return (gameThread = findGameThread()) != null;
            }
        });
        settle();
        assertTrue(midlet.display.getCurrent() == game);
    }

    static void press(int key) throws Exception
    {
        display().keyPressed(key);
        settle();
    }

    static void release(int key) throws Exception
    {
        display().keyReleased(key);
        settle();
    }

    static void key(int key) throws Exception
    {
        press(key);
        release(key);
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the host's event thread has handled everything sent to it before. */
    static void settle() throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(new Runnable() {
            public void run()
            {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        // a MIDlet that has ended takes its event thread with it
        while (!done.await(10, TimeUnit.MILLISECONDS) && MIDletBridge.getMIDletContext(midlet) != null)
        {
            assertTrue("event thread stuck", System.currentTimeMillis() < end);
        }
    }

    /** Stops the game thread, so that a test steps the frames itself. */
    static void hold() throws Exception
    {
        game.running = false;
        gameThread.join(20000);
        assertFalse(gameThread.isAlive());
    }

    /** The one thread in SolvatecGame.run that no earlier start left behind. */
    private static Thread findGameThread()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement element : thread.getStackTrace())
            {
                if (element.getClassName().equals(SolvatecGame.class.getName()) && element.getMethodName().equals("run") && gameThreads.add(thread))
                {
                    return thread;
                }
            }
        }
        return null;
    }

    /** One pass of the run loop's match step, with a held key's repeat already due. */
    static void frame()
    {
        game.updateFrame();
        game.updateAI();
        if (game.pendingScore == 1)
        {
            game.scorePoint();
        }
        game.movePlayer();
    }

    /** Puts the ball in play on the floor at x pixels. */
    static void drop(int x)
    {
        game.rallyState = 1;
        game.ballVel.set(0, 64);
        game.ballPos.set(x << 6, (game.screenHeight - game.halfBall) << 6);
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    interface Condition
    {
        boolean met();
    }

    /** Record 1 of the game's record store. */
    static DataInputStream record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("p2p_solvatec", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Swaps the game's sounds for ones that count their plays. */
    static void countSounds()
    {
        Counted.plays = 0;
        for (int i = 0; i < SolvatecGame.sounds.length; i++)
        {
            if (SolvatecGame.sounds[i] != null)
            {
                SolvatecGame.sounds[i] = new Counted();
            }
        }
    }

    static final class Counted extends Sound
    {
        static int plays;

        Counted()
        {
            super(0, 0L);
        }

        public void play(int loop)
        {
            plays++;
        }
    }
}
