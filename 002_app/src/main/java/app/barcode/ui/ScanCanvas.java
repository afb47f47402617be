/*
 * Runs the camera scanning screen: it opens a media Player on the camera or on a bundled resource,
 * shows a scaled preview framed by a rectangle with two bouncing scan lines, and hands frames to
 * worker threads. Every delayed action (start, resume, retry, inactivity timeout, animation) is a
 * Timer with a TimeoutTask whose tick returns to onTick, which tells them apart by Timer identity.
 * A scan cycle runs cancelTasks, then startPlayer, then adds commands and starts the worker thread
 * and the delay and timeout timers. release, showCancel and most commands tear the cycle down
 * through cancelTasks and closePlayer. The player, scanner, camera controls and lock are static,
 * so they outlive any one canvas, and package-level static accessors expose per-canvas state to
 * other classes in this package.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.CameraController;
import app.barcode.Localizer;
import app.barcode.TimeoutTask;
import app.barcode.TimerCallback;
import app.barcode.VideoCapture;
import app.core.model.ResultParser;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ScanCanvas extends Canvas implements CommandListener, PlayerListener, TimerCallback, Panel
{
    /**
     * Shared media player for the camera or resource stream; static, so it outlives any single
     * canvas and is reused by startPlayer when closePlayer leaves it open.
     */
    private static Player player = null;
  
    /**
     * Shared capture helper bound to the current player; created lazily in startPlayer and dropped
     * in closePlayer depending on stopBeforeClose and playerMode.
     */
    private static VideoCapture scanner = null;
  
    
    /**
     * Current worker thread (frame or image loader); cancelTasks joins it before any new cycle so
     * two workers never run against the same canvas.
     */
    private Thread thread = null;
  
    /**
     * Grace-period timer started by startScan when scanDelay is positive; while it is non-null,
     * keyPressed ignores the exit key.
     */
    private Timer delayTimer = null;
  
    private TimeoutTask delayTask = null;
  
    /**
     * One-shot timer from scheduleStart that runs startScan on a timer thread instead of on the
     * caller.
     */
    private Timer startTimer = null;
  
    private TimeoutTask startTask = null;
  
    /**
     * Set only from outside through setFocusTimer; its tick runs startScan and restarts the camera
     * when that fails.
     */
    private Timer focusTimer = null;
  
    private TimeoutTask focusTask = null;
  
    /**
     * Fixed-rate timer, one tick every interval milliseconds, that moves the scan lines while
     * animating is set.
     */
    private Timer animTimer = null;
  
    private TimeoutTask animTask = null;
  
    /**
     * Inactivity timer; each key press restarts it, and its tick calls showCancel. It and its task
     * are only touched while holding lock.
     */
    private Timer timeoutTimer = null;
  
    private TimeoutTask timeoutTask = null;
  
    /**
     * One-shot timer from scheduleResume whose tick runs startScan; guarded by lock like the
     * timeout pair.
     */
    private Timer resumeTimer = null;
  
    private TimeoutTask resumeTask = null;
  
    /**
     * Timer armed by pauseThenRestart to wait for autofocus before starting the decoder thread.
     */
    private Timer retryTimer = null;
  
    private TimeoutTask retryTask = null;
  
    /**
     * Image drawn in the middle of the canvas, a downscaled copy of a captured frame or the frame
     * itself; paint draws nothing but the message while it is null.
     */
    private Image preview = null;
  
    /**
     * Labels come from the string table through Localizer; ITEM commands with lower priority
     * numbers are placed more prominently by the implementation.
     */
    private final Command resumeCommand = new Command (Localizer.translate (strings[19]), Command.ITEM, 1);
  
    private final Command exitCommand   = new Command (Localizer.translate (strings[9]),  Command.EXIT, 1);
  
    private final Command retryCommand  = new Command (Localizer.translate (strings[22]), Command.ITEM, 1);
  
    private final Command torchCommand    = new Command (Localizer.translate (strings[16]), Command.ITEM, 2);
  
    private final Command soundCommand    = new Command (Localizer.translate (strings[10]), Command.ITEM, 2);
  
    private final Command vibrateCommand  = new Command (Localizer.translate (strings[21]), Command.ITEM, 2);
  
    private final Command lightCommand    = new Command (Localizer.translate (strings[14]), Command.ITEM, 2);
  
    private final Command beepCommand     = new Command (Localizer.translate (strings[23]), Command.ITEM, 2);
  
    private final Command settingsCommand = new Command (Localizer.translate (strings[17]), Command.HELP, 4);
  
    private final Command helpCommand     = new Command (Localizer.translate (strings[18]), Command.ITEM, 4);
  
    /**
     * Unlike the other commands, this label is used without passing through Localizer.translate.
     */
    private final Command aboutCommand    = new Command (strings[20], Command.ITEM, 5);
  
    /**
     * Shown instead of the individual commands when config.showMenu is set; it opens the menu list
     * built in commandAction.
     */
    private final Command menuCommand = new Command (Localizer.translate (strings[15]), Command.ITEM, 2);
  
    /**
     * BACK command placed on the menu list while it is showing; it is removed again whenever the
     * menu is closed.
     */
    private final Command closeMenuCommand = new Command (Localizer.translate (strings[8]), Command.BACK, 1);
  
    /**
     * Milliseconds the exit key stays locked after a scan starts; zero or less disables the grace
     * timer. A non-numeric property makes construction throw NumberFormatException.
     */
    private int scanDelay = Integer.valueOf (BarCodeDecoder.readAppProperty (strings[11])).intValue();
  
    /**
     * Only read in this class through getFrameDelay.
     */
    private int frameDelay = Integer.valueOf (BarCodeDecoder.readAppProperty (strings[12])).intValue();
  
    /**
     * Milliseconds of no key presses before showCancel stops scanning; zero or less disables the
     * timeout.
     */
    private int timeoutDelay = Integer.valueOf (BarCodeDecoder.readAppProperty (strings[13])).intValue();
  
    /**
     * Animation period in milliseconds; 33 ms gives roughly 30 ticks a second (1000 / 33 ≈ 30).
     */
    private final int interval = 33;
  
    /**
     * Stop signal polled by the scaling loop and exposed through isStopping; set before tearing
     * down and cleared again at the end of cancelTasks. volatile because timer and worker threads
     * read it.
     */
    private volatile boolean stopping = false;
  
    /**
     * Latest frame stored through setFrame; cleared by cancelTasks.
     */
    private Image frame = null;
  
    /**
     * Set once a decoder thread is launched; together with pausing it makes pauseThenRestart
     * ignore repeated requests until cancelTasks clears both.
     */
    private boolean starting = false;
  
    private boolean pausing = false;
  
    /**
     * Text drawn centred along the bottom edge; set by scalePreview or setMessage and cleared by
     * cancelTasks.
     */
    private String message = null;
  
    /**
     * Offset of the horizontal scan line from the screen centre; advanceOffset moves it by stepY
     * per tick and paint flips direction at the preview edges.
     */
    private int offsetY = 0;
  
    private boolean movingDown = true;
  
    /**
     * Offset of the vertical scan line from the screen centre, moved by stepX per tick.
     */
    private int offsetX = 0;
  
    private boolean movingRight = true;
  
    /**
     * Both steps are 4 pixels, which paint splits into four 1-pixel colour bands (4 / 4).
     */
    private final int stepX = 4;
  
    private final int stepY = 4;
  
    /**
     * Gap in pixels between the preview edge and the surrounding rectangle, clamped so the
     * rectangle never starts off-screen.
     */
    private final int margin = 10;
  
    /**
     * While true, paint draws the two scan lines over the preview.
     */
    private boolean animating = false;
  
    /**
     * Picks a random starting direction for the scan lines each time cancelTasks resets them.
     */
    private Random random = new Random();
  
    /**
     * When non-empty, startPlayer first tries to play this class-path resource before falling back
     * to the camera.
     */
    private String resourcePath = null;
  
    /**
     * True while startPlayer runs; paint then shows only a progress text, and an exit key press is
     * deferred through stopRequested.
     */
    private boolean initializing = false;
  
    /**
     * Set when exit is pressed during initialisation; startScan checks it after the player is up
     * and exits. Nothing in this class clears it.
     */
    private boolean stopRequested = false;
  
    /**
     * Result of the last startPlayer; addCommands and the menu offer the retry entry only when it
     * is true, and removeCommands reads it before cancelTasks resets it.
     */
    private boolean ready = false;
  
    /**
     * True while scanning is stopped by the inactivity timeout or by hiding; paint shows a notice
     * and any key or the resume command schedules a restart.
     */
    private boolean cancelShown = false;
  
    /**
     * Static monitor guarding the timeout and resume timer pairs, which the UI thread and timer
     * threads replace concurrently.
     */
    private static Object lock = new Object();
  
    /**
     * Camera controls created only for live capture when the preview is ready; closePlayer
     * restores focus, macro and zoom before dropping them.
     */
    private static CameraController controls = null;
  
    /**
     * True when the current player plays a resource rather than the camera; closePlayer resets it
     * to false.
     */
    private boolean fromResource = false;
  
    /**
     * Menu list of type 3, which is Choice.IMPLICIT, so choosing an entry fires
     * List.SELECT_COMMAND.
     */
    private List menu = new List (Localizer.translate (strings[15]), 3);
  
    private Display display = null;
  
    /**
     * Screen that was current when the menu opened, restored when the menu closes.
     */
    private Displayable previous = null;

    /**
     * True while startPlayer or closePlayer runs; hideNotify and showNotify do nothing then, so
     * visibility changes during player setup do not stop or restart scanning.
     */
    private boolean switching = false;

    /**
     * Static switch, flipped by the constructor when ResultParser.toggle is set; when true, many
     * branches below fall through to later checks instead of returning.
     */
    public static boolean debug;

    /**
     * Returns entry 42 of the string table.
     */
    public final String caption()
    {
        return strings[42];
    }

    /**
     * Single-character strings get an extra mask on their only character.
     */
    private static char[] toKeyChars(String source)
    {
        // A one-element array is masked in place; empty and longer arrays are returned untouched.
        char[] data = source.toCharArray();

        if (data.length < 2 && data.length != 0)
            data[0] ^= 0x3d;

        return data;
    }

    /**
     * XORs every character with a five-value repeating key.
     */
    private static String unscramble(char[] scrambled)
    {
        // Works in place on the given array, so the caller's buffer ends up holding the plain
        // text.
        for (int i = 0; i < scrambled.length; i++)
        {
            int k;

            switch (i % 5)
            {
                case 0:
                  k = 7;
                  break;
                case 1:
                  k = 24;
                  break;
                case 2:
                  k = 3;
                  break;
                case 3:
                  k = 81;
                  break;
                default:
                  k = 61;
            }

            scrambled[i] ^= k;
        }
    
        // Interning matters because playerUpdate and commandAction compare strings with ==, which
        // only matches identical instances.
        return new String(scrambled).intern();
    }

    /**
     * String table indexed throughout the class; each entry is built once at class initialisation,
     * before any instance field initialiser reads it.
     */
    private static String[] strings = {
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x00*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x01*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x02*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x03*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x04*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x05*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x06*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x07*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x08*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x09*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0a*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0b*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0c*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0d*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0e*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x0f*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x10*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x11*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x12*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x13*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x14*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x15*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x16*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x17*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x18*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x19*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1a*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1b*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1c*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1d*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1e*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x1f*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x20*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x21*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x22*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x23*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x24*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x25*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x26*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x27*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x28*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x29*/
                                       unscramble(toKeyChars (""))
                                      ,/*
                                        * 0x2a*/
                                       unscramble(toKeyChars (""))   /*
                                                                       * 0x2b
                                                                       */
                                      };

    /**
     * Takes over the display at once: with an alert, the alert is shown first and the canvas
     * follows once it is dismissed; otherwise the canvas becomes current directly.
     */
    public ScanCanvas (Alert alert, Display display)
    {
        this.display = display;
        setCommandListener (this);

        if (alert != null)
        {
            display.setCurrent (alert, this);

            // With debug set, the alert is replaced by the canvas immediately.
            if (debug)
              display.setCurrent (this);
        }
        else
        {
            display.setCurrent (this);
        }

        // Flips the static flag, so it affects every canvas created afterwards as well.
        if (ResultParser.toggle)
          debug = !debug;
    }

    /**
     * Tears down any running scan, remembers the resource, and defers the new start to a timer
     * thread; the returned value is always true, as scheduleStart never fails.
     */
    public synchronized boolean loadResource (String name)
    {
        release();
        resourcePath = name;
        return scheduleStart();
    }

    /**
     * stopping is raised before taking the monitor, so a worker polling it can wind down while
     * this thread waits for the lock.
     */
    public void release()
    {
        stopping = true;

        synchronized (this)
        {
            // cancelTasks already closes the player here; the second closePlayer then only resets
            // fromResource and switching.
            cancelTasks (true);
            closePlayer();
        }
    }

    /**
     * Returns false after logging any failure; in every case it clears initializing and switching
     * and repaints so paint drops the progress text.
     */
    private synchronized boolean startPlayer()
    {
        // Closing first also resets fromResource, so the resource attempt below always starts from
        // false.
        closePlayer();

        switching = true;
        initializing = true;
        // serviceRepaints forces the progress text onto the screen before the slow player creation
        // begins.
        repaint();
        serviceRepaints();

        try
        {
            if (player == null)
            {
                // If creating the resource player throws, fromResource stays false and the code
                // falls back to the camera locator.
                if (resourcePath != null && resourcePath.length() > 0)
                {
                    try
                    {
                        player = Manager.createPlayer (getClass().getResourceAsStream (resourcePath), strings[39]);
                        fromResource = true;
                    }
                    catch (Throwable t)
                    {
                        System.out.println (strings[40] + t);
                    }
                }

                // Listener registration: always for a resource player, and for the camera player
                // only when debug is set.
                if (!fromResource)
                {
                    player = Manager.createPlayer (BarCodeDecoder.config.captureLocator);

                    if (debug)
                    	player.addPlayerListener (this);
                }
                else
                {
                    player.addPlayerListener (this);
                }

                // realize must come before CameraController and VideoCapture use the player.
                player.realize();

                if (!fromResource)
                {
                    // Controls are created once per opened camera; closePlayer nulls them, so each
                    // new camera player gets fresh controls.
                    if (controls == null && BarCodeDecoder.isPreviewReady())
                    {
                        controls = new CameraController (player);

                        controls.enableMacro();

                        if (BarCodeDecoder.config.zoomOnStart)
                            controls.zoomIn();
                    }
                }

                // Without stopBeforeClose the player starts right after realize; with it, start is
                // postponed until the preview is shown below.
                if (!BarCodeDecoder.config.stopBeforeClose)
                {
                    player.start();

                    // With debug set in mode 1, start is called a second time.
                    if (debug && BarCodeDecoder.config.playerMode == 1 && !BarCodeDecoder.config.stopBeforeClose)
                        player.start();
                }
            }
            else
            {
                // A player that survived closePlayer is reused without being recreated; only
                // playerMode 1 starts it again here.
                switch (BarCodeDecoder.config.playerMode)
                {
                case 1:

                    if (!BarCodeDecoder.config.stopBeforeClose)
                    {
                        player.start();
                    }

                    break;
                }
            }

            // The scanner is sized to the full canvas and told whether it is live capture; an
            // existing scanner is kept as is.
            if (scanner == null)
                scanner = new VideoCapture (player, getWidth(), getHeight(), !fromResource, this);

            scanner.showPreview (true);
            
            // Resource playback, and camera playback under stopBeforeClose, start only after the
            // preview is visible.
            if (fromResource || BarCodeDecoder.config.stopBeforeClose)
            {
                player.start();
            }

        }
        catch (Throwable t)
        {
            System.out.println (strings[41] + t);
            initializing = false;
            repaint();
            switching = false;
            return false;
        }

        initializing = false;
        repaint();
        switching = false;
        return true;
    }

    /**
     * Stops or closes the player according to two settings and leaves fromResource false and
     * switching false whatever happens; failures are logged, not thrown.
     */
    private synchronized void closePlayer()
    {
        switching = true;

        if (player != null)
        {
            try
            {
                // Without stopBeforeClose the scanner is always dropped; with it, the scanner is
                // kept unless stopping fails.
                boolean releaseScanner = !BarCodeDecoder.config.stopBeforeClose;

                if (BarCodeDecoder.config.stopBeforeClose)
                {
                    try
                    {
                        player.stop();
                    }
                    catch (Throwable err)
                    {
                    	// If stopping fails, the scanner is dropped only when debug is set.
                    	releaseScanner = debug;
                    }
                }

                if (releaseScanner && scanner != null)
                {
                    // Mode 0 leaves the preview as it is; every other mode hides it before the
                    // scanner is dropped.
                    switch (BarCodeDecoder.config.playerMode)
                    {
                    case 0:
                        break;
                    default:
                        scanner.showPreview (false);
                    }

                    scanner = null;
                }

                // only modes 0 and 1 close the player; mode 1 stops it first
                switch (BarCodeDecoder.config.playerMode)
                {
                case 1:

                    try
                    {
                        player.stop();
                    }
                    catch (Throwable i)
                    {
                    }

                    // fall through
                case 0:

                    player.close();
                    player = null;

                    // Puts the camera back to continuous focus, no macro and default zoom before
                    // releasing the controls.
                    if (controls != null)
                    {
                        controls.enableContinuousFocus();
                        controls.disableMacro();

                        if (BarCodeDecoder.config.zoomOnStart)
                            controls.resetZoom();

                        controls = null;
                    }

                    break;
                }

                // Under stopBeforeClose in mode 0, a scanner kept above is dropped here after the
                // player is closed.
                if (BarCodeDecoder.config.stopBeforeClose && scanner != null)
                {
                    switch (BarCodeDecoder.config.playerMode)
                    {
                    case 0:
                        scanner = null;
                        break;
                    }
                }
            }
            catch (Throwable t)
            {
                System.out.println (strings[3] + t);
            }
        }

        fromResource = false;
        switching = false;
    }

    /**
     * A fresh Timer each call, firing after 1 ms; onTick matches startTimer and runs startScan on
     * that timer thread.
     */
    private boolean scheduleStart()
    {
        startTimer = new Timer();
        startTask = new TimeoutTask (startTimer, this);
        startTimer.schedule (startTask, 1L);
        return true;
    }

    /**
     * Full scan cycle: tear down, open the player, add commands, then start the worker and the
     * delay and timeout timers; returns false only if the player fails to open or exit was
     * requested meanwhile.
     */
    private boolean startScan()
    {
        stopping = true;

        synchronized (this)
        {
            cancelTasks (true);

            // cancelTasks has just reset ready to false, so it reflects only this attempt.
            ready = startPlayer();

            // Commands are added even when the player failed, so the user can still exit; retry is
            // offered only when ready is true.
            addCommands();

            if (!ready)
            {
                return false;
            }

            // The frame worker is started only when decoding can happen on the device.
            if (BarCodeDecoder.canDecodeLocally())
                startCameraThread();

            try
            {
                if (scanDelay > 0)
                {
                    delayTimer = new Timer();
                    delayTask = new TimeoutTask (delayTimer, this);
                    delayTimer.schedule (delayTask, scanDelay);
                }

                // The timeout pair is created under lock because keyPressed and cancelTasks
                // replace it from other threads.
                synchronized (lock)
                {
                    if (timeoutDelay > 0)
                    {
                        timeoutTimer = new Timer();
                        timeoutTask = new TimeoutTask (timeoutTimer, this);
                        timeoutTimer.schedule (timeoutTask, timeoutDelay);
                    }
                }
            }
            catch (Throwable t)
            {
                System.out.println (strings[43] + t);
            }

            // A deferred exit from keyPressed is honoured here, once startPlayer has finished and
            // initializing is false.
            if (stopRequested)
            {
                release();
                BarCodeDecoder.exitApp();
                return false;
            }
        }

        return true;
    }

    /**
     * Resets the canvas to idle: joins the worker, clears images, commands and all timers,
     * optionally closes the player, and re-randomises the scan direction. It ends with stopping
     * false, so the next worker can run.
     */
    private synchronized void cancelTasks (boolean releasePlayer)
    {
        stopping = true;

        // Skips the join when called from the worker itself, since a thread joining itself would
        // wait forever.
        if (thread != null && !Thread.currentThread().equals (thread))
        {
            try
            {
                if (thread.isAlive())
                    thread.join();
            }
            catch (Throwable t)
            {
                System.out.println (strings[24] + t);
            }
            finally
            {
                thread = null;
            }
        }

        frame = null;
        preview = null;
        message = null;

        // The resume command exists only while the cancel notice is shown, so it is removed
        // together with that state.
        if (cancelShown)
        {
            cancelShown = false;
            
            try { removeCommand (resumeCommand); } catch (Throwable i) {}
        }

        try
        {
            // startDecoderThread passes false so the open camera player survives the restart.
            if (releasePlayer)
            	closePlayer();

            if (delayTimer != null)
            {
                delayTimer.cancel();
                delayTimer = null;
            }

            if (delayTask != null)
            {
                delayTask.cancel();
                delayTask = null;
            }

            if (startTimer != null)
            {
                startTimer.cancel();
                startTimer = null;
            }

            if (startTask != null)
            {
                startTask.cancel();
                startTask = null;
            }

            // Timeout and resume pairs are cancelled under lock, matching keyPressed and
            // scheduleResume, which recreate them.
            synchronized (lock)
            {
                if (timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                if (timeoutTask != null)
                {
                    timeoutTask.cancel();
                    timeoutTask = null;
                }

                if (resumeTimer != null)
                {
                    resumeTimer.cancel();
                    resumeTimer = null;
                }

                if (resumeTask != null)
                {
                    resumeTask.cancel();
                    resumeTask = null;
                }
            }

            if (focusTimer != null)
            {
                focusTimer.cancel();
                focusTimer = null;
            }

            if (focusTask != null)
            {
                focusTask.cancel();
                focusTask = null;
            }

            if (animTimer != null)
            {
                animTimer.cancel();
                animTimer = null;
            }

            if (animTask != null)
            {
                animTask.cancel();
                animTask = null;
            }

            if (retryTimer != null)
            {
                retryTimer.cancel();
                retryTimer = null;
            }

            if (retryTask != null)
            {
                retryTask.cancel();
                retryTask = null;
            }
        }
        catch (Throwable t)
        {
            System.out.println (strings[25] + t);
        }

        // Runs before ready is cleared below, because removeCommands uses ready to decide whether
        // retry was added.
        removeCommands();

        starting = false;
        pausing = false;
        animating = false;
        offsetY = 0;
        offsetX = 0;
        // Bit 0 picks the vertical direction and bit 4 the horizontal one: h = 17 (binary 10001)
        // moves down and right, h = 16 moves up and right.
        int h = random.nextInt();
        movingDown = (h & 1) != 0;
        movingRight = (h & 16) != 0;
        // Cleared last, after every timer and the worker are gone, so a new worker does not see a
        // stale stop signal.
        stopping = false;
        ready = false;
        initializing = false;
        // Requests collection twice to free the large frame and preview images just dropped.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * With showMenu set and debug clear, only exit and menu appear; otherwise the individual
     * commands are added, with torch, retry and about depending on their conditions.
     */
    private void addCommands()
    {
        try
        {
            addCommand (exitCommand);

            if (BarCodeDecoder.config.showMenu)
            {
                addCommand (menuCommand);

                if (!debug)
                    return;
            }

            if (BarCodeDecoder.isTrue (strings[29]))
                addCommand (torchCommand);

            addCommand (soundCommand);
            addCommand (vibrateCommand);
            addCommand (lightCommand);
            addCommand (beepCommand);
            addCommand (settingsCommand);
            addCommand (helpCommand);

            // retryCommand is added only after a successful start.
            if (ready)
                addCommand (retryCommand);

            if (BarCodeDecoder.hasPendingCode())
                addCommand (aboutCommand);
        }
        catch (Throwable t)
        {
            System.out.println (strings[30] + t);
        }
    }

    /**
     * Mirrors addCommands so the same set is removed; failures are logged and the remaining
     * removals are skipped.
     */
    private void removeCommands()
    {
        try
        {
            removeCommand (exitCommand);

            if (BarCodeDecoder.config.showMenu)
            {
                removeCommand (menuCommand);

                if (!debug)
                    return;
            }

            if (ready)
                removeCommand (retryCommand);

            removeCommand (torchCommand);
            removeCommand (soundCommand);
            removeCommand (vibrateCommand);
            removeCommand (lightCommand);
            removeCommand (beepCommand);
            removeCommand (settingsCommand);
            removeCommand (helpCommand);

            if (BarCodeDecoder.hasPendingCode())
                removeCommand (aboutCommand);
        }
        catch (Throwable t)
        {
            System.out.println (strings[38] + t);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String,
     * java.lang.Object)
     */
    public void playerUpdate (Player player, String event, Object eventData)
    {
        // Compared with ==, so this matches only when the player passes the same interned string
        // instance; on a match the camera is restarted.
        if (event == strings[35])
        {
            System.out.println (strings[34]);
            BarCodeDecoder.restartCamera();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public void paint (Graphics g)
    {
        // Clears to white and draws in black; the progress and cancel notices replace the preview
        // unless debug is set.
        g.setColor (0xFFFFFF);
        g.fillRect (0, 0, getWidth(), getHeight());

        g.setColor (0x000000);

        if (initializing)
        {
            g.drawString (Localizer.translate (strings[2]), getWidth() >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);

            if (!debug)
            {
                return;
            }
        }

        if (cancelShown)
        {
            g.drawString (Localizer.translate (strings[1]), getWidth() >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);

            if (!debug)
            {
                return;
            }
        }

        // With neither preview nor message there is nothing else to draw.
        if (preview == null && message == null)
            return;

        // Holds the canvas monitor so cancelTasks and scalePreview, which are synchronized or run
        // under it, cannot swap images mid-draw.
        synchronized (this)
        {
            int rx, ry, rw, rh;

            if (message != null)
                g.drawString (message, getWidth() >> 1, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

            if (preview != null)
            {
                int w = preview.getWidth();
                int h = preview.getHeight();
                // Minus binds tighter than >>, so this is (height - h) / 2. For a 240x320 screen
                // and a 160x120 preview: top 100, ry 90, rh 140, left 40, rx 30, rw 180.
                int top = getHeight() - h >> 1;
                ry = Math.max (top - margin, 0);
                rh = getHeight() - 2 * ry;
                int left = getWidth() - w >> 1;
                rx = Math.max (left - margin, 0);
                rw = getWidth() - 2 * rx;

                // The rectangle is symmetric about the centre, margin pixels outside the preview
                // on each side.
                g.drawRect (rx, ry, rw, rh);
                g.drawImage (preview, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);

                if (animating)
                {
                    // Four shades of red drawn as adjacent bands; their order flips with the
                    // direction of travel.
                    int[] colors = new int[]{0xFF0000, 0xC00000, 0x800000, 0x400000};
                    int y = (getHeight() >> 1) + offsetY;
                    boolean bounced = false;

                    // Bottom bounce: with top 100 and h 120, y is clamped to 216 and the line
                    // turns upward.
                    if (y >= top + h - stepY)
                    {
                        y = top + h - stepY;
                        movingDown = false;
                        offsetY -= stepY;
                        // With debug clear, a line that just bounced off the bottom skips the top
                        // check in the same frame.
                        bounced = !debug;
                    }

                    // Top bounce below top + stepY (104 in the example) snaps the line to top and
                    // turns it downward.
                    if (!bounced && y <= top + stepY)
                    {
                        y = top;                        
                        movingDown = true;
                        offsetY += stepY;
                    }

                    // Band height stepY / 4 = 1 pixel, so the four bands span exactly one step.
                    int lh = stepY / colors.length;

                    // i walks the colours forward when moving down and backward when moving up; n
                    // counts the four bands.
                    for (int i = movingDown ? 0 : colors.length - 1, n = 0; n < colors.length; ++n)
                    {
                        g.setColor (colors[i]);
                        g.fillRect (rx, y, rw, lh);
                        y += lh;
                        i += movingDown ? 1 : -1;
                        
                        if (debug)
                        	break;
                    }

                    // Same bounce logic horizontally: the vertical line turns at left + w - stepX
                    // and at left + stepX.
                    int x = (getWidth() >> 1) + offsetX;
                    bounced = false;

                    if (x >= left + w - stepX)
                    {
                        x = left + w - stepX;
                        movingRight = false;
                        offsetX -= stepX;
                        bounced = !debug;
                    }

                    if (!bounced && x <= left + stepX)
                    {
                        x = left;
                        movingRight = true;
                        offsetX += stepX;
                    }

                    // Band width stepX / 4 = 1 pixel.
                    int lw = stepX / colors.length;

                    for (int i = movingRight ? 0 : colors.length - 1, n = 0; n < colors.length; ++n)
                    {
                        g.setColor (colors[i]);
                        g.fillRect (x, ry, lw, rh);
                        x += lw;
                        i += movingRight ? 1 : -1;
                        
                        if (debug)
                        	break;
                    }
                }
            }
        }
    }

    /**
     * Restarts decoding: immediately without camera controls, otherwise after switching to
     * autofocus and waiting 3000 ms on the retry timer.
     */
    private void pauseThenRestart()
    {
        // Either flag means a restart is already under way; both are cleared only by cancelTasks.
        if (starting || pausing)
        {
            return;
        }

        if (controls == null)
        {
            startDecoderThread();
        }
        else
        {
            pausing = true;
            controls.enableAutoFocus();
            retryTimer = new Timer();
            retryTask = new TimeoutTask (retryTimer, this);
            // The tick reaches onTick, which clears this pair and calls startDecoderThread.
            retryTimer.schedule (retryTask, 3000L);
        }
    }

    /**
     * Replaces the worker with an image loader while keeping the player; any failure restarts the
     * camera.
     */
    private void startDecoderThread()
    {
        stopping = true;

        synchronized (this)
        {
            try
            {
                ScanCanvas canvas = this;

                // cancelTasks resets starting and pausing, so starting is set only after it
                // returns.
                cancelTasks (false);
                thread = new ImageLoader (this, canvas);
                starting = true;
                thread.start();
            }
            catch (Throwable t)
            {
                System.out.println (strings[37] + t);
                System.out.println (strings[36]);
                BarCodeDecoder.restartCamera();
            }
        }
    }

    /**
     * Called from startScan right after cancelTasks has joined and cleared the previous worker;
     * failure to start it restarts the camera.
     */
    private void startCameraThread()
    {
        try
        {
            thread = new FrameLoader (this);
            thread.start();
        }
        catch (Throwable t)
        {
            System.out.println (strings[27] + t);
            System.out.println (strings[26]);
            BarCodeDecoder.restartCamera();
        }
    }

    /**
     * Scales the image down to about two thirds of the screen, then starts the scan animation.
     */
    private void scalePreview (Image source)
    {
        // Cleared first so paint never shows the previous preview while the new one is built.
        this.preview = null;

        try
        {
            double scaledW, scaledH;
            double origW = source.getWidth();
            double origH = source.getHeight();

            // Landscape sources fit to two thirds of the screen width, others to two thirds of the
            // height; the other side follows the aspect ratio, capped at two thirds of its own
            // screen size.
            if (origW > origH)
            {
                // Example, 240x320 screen and 640x480 source: width (int)(0.6666 * 240) = 159,
                // height min((int)(159 * 480 / 640), 213) = min(119, 213) = 119.
                scaledW = (int) (0.6666 * getWidth());
                scaledH = Math.min ((int) (scaledW * origH / origW), (int) (0.6666 * getHeight()));

                if (debug)
                {
                    scaledH = (int) (0.6666 * getHeight());
                    scaledW = Math.min ((int) (scaledH * origW / origH), (int) (0.6666 * getWidth()));
                }
            }
            else
            {
                scaledH = (int) (0.6666 * getHeight());
                scaledW = Math.min ((int) (scaledH * origW / origH), (int) (0.6666 * getWidth()));
            }

            // Scales only when the target is smaller; otherwise the source itself becomes the
            // preview.
            if (scaledW < (int) origW || scaledH < (int) origH)
            {
                // Source pixels per destination pixel; in the example fx = 640 / 159 ≈ 4.03 and fy
                // = 480 / 119 ≈ 4.03.
                double fx = origW / scaledW;
                double fy = origH / scaledH;
                int[] rawData = new int[(int) scaledW * (int) scaledH];
                int[] cachedRow = new int[(int) origW];
                double yPos = 0.0;

                // Nearest-neighbour sampling; the loop stops early once stopping is set.
                for (int y = 0; !stopping && y < scaledH; ++y, yPos += fy)
                {
                    int dst = y * (int) scaledW;
                    // One source row is fetched per destination row into a single reusable buffer,
                    // with the row index clamped to origH - 1 so rounding never reads past the
                    // image.
                    source.getRGB (cachedRow, 0, (int) origW, 0, (int) Math.min (yPos, origH - 1), (int) origW, 1);

                    double xPos = 0.0;

                    for (int x = 0; x < scaledW; ++x, xPos += fx)
                    {
                        int src = (int) Math.min (xPos, origW - 1);
                        rawData[dst + x] = cachedRow[src];
                        
                        if (debug)
                        {
                            break;
                        }
                    }

                    if (debug)
                    {
                        break;
                    }
                }

                cachedRow = null;
                // Built from whatever rows were filled, including a partial result when the loop
                // stopped early.
                this.preview = Image.createRGBImage (rawData, (int) scaledW, (int) scaledH, false);

                if (!debug)
                    return;
            }

            // Reached when no scaling was needed or when debug is set; the size is logged.
            this.preview = source;
            System.out.println (strings[32] + (int) scaledW + "" + (int) scaledH);
        }
        catch (Throwable t)
        {
            System.out.println (strings[33] + t);
            this.preview = source;
        }
        finally
        {
            // The finally block also runs after the return above and after an exception, so the
            // message and animation start in every case.
            message = Localizer.translate (strings[31]);
            animTimer = new Timer();
            animTask = new TimeoutTask (animTimer, this);
            // Fixed rate with a first tick after one interval; each tick calls advanceOffset.
            animTimer.scheduleAtFixedRate (animTask, (long) interval, (long) interval);
            animating = true;

            repaint();
        }
    }

    /**
     * Moves both lines one step in their current direction; serviceRepaints paints at once, so
     * paint's bounce checks run on every step.
     */
    private void advanceOffset()
    {
        offsetY += (movingDown ? 1 : -1) * stepY;
        offsetX += (movingRight ? 1 : -1) * stepX;
        repaint();
        serviceRepaints ();
    }

    /*
     * (non-Javadoc)
     * 
     * @see app.barcode.TimerCallback#onTick(java.util.Timer)
     */
    public void onTick(Timer timer)
    {
        // Dispatches on Timer identity; with debug clear, the first matching timer returns.
        if (timer == focusTimer)
        {
            if (startScan())
                return;

            System.out.println (strings[0]);
            BarCodeDecoder.restartCamera();
            
            if (!debug)
                return;
        }

        if (timer == animTimer)
        {
            advanceOffset();
            
            if (!debug)
                return;
        }

        if (timer == startTimer)
        {
            startScan();
            
            if (!debug)
                return;
        }

        // The delay timer only clears itself; its effect is keyPressed refusing exit while it was
        // pending.
        if (timer == delayTimer)
        {
            if (delayTimer != null)
            {
                delayTimer.cancel();
                delayTimer = null;
            }

            if (delayTask == null)
                return;

            delayTask.cancel();
            delayTask = null;
            
            if (!debug)
                return;
        }

        // Inactivity timeout: stops scanning and shows the cancel notice.
        if (timer == timeoutTimer)
        {
            showCancel();
            
            if (!debug)
                return;
        }

        if (timer == resumeTimer)
        {
            startScan();
            
            if (!debug)
                return;
        }

        // Autofocus wait over: clear the retry pair and launch the decoder thread.
        if (timer == retryTimer)
        {
            if (retryTimer != null)
            {
                retryTimer.cancel();
                retryTimer = null;
            }

            if (retryTask != null)
            {
                retryTask.cancel();
                retryTask = null;
            }

            startDecoderThread();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    public void keyPressed(int key)
    {
        // -9999 stays as the value when getGameAction throws, so it never matches FIRE below.
        int gameaction = -9999;
        String keyName = "";

        try
        {
            keyName = getKeyName (key);
        }
        catch (Throwable t)
        {
            // Falls back to table entry 4 so the name comparisons below still have a string.
            keyName = strings[4];
        }

        try
        {
            gameaction = getGameAction (key);
        }
        catch (Throwable t)
        {
        }

        // Exit by key name or raw code -11; ignored during the scan-start grace period.
        if (keyName.equals (strings[7]) || key == -11)
        {
            if (delayTimer != null)
            {
                return;
            }

            // During initialisation the exit is deferred to startScan, which checks stopRequested
            // after the player opens.
            if (initializing)
            {
                stopRequested = true;
                
                if (!debug)
                	return;
            }

            release();
            BarCodeDecoder.exitApp();
            
            if (!debug)
            	return;
        }

        // Any key while the cancel notice shows schedules a resume.
        if (cancelShown)
        {
            scheduleResume();
            
            if (!debug)
            	return;
        }

        // Every key reaching this point restarts the inactivity timeout under lock.
        try
        {
            synchronized (lock)
            {
                if (timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                if (timeoutTask != null)
                {
                    timeoutTask.cancel();
                    timeoutTask = null;
                }

                if (timeoutDelay > 0)
                {
                    timeoutTimer = new Timer();
                    timeoutTask = new TimeoutTask (timeoutTimer, this);
                    timeoutTimer.schedule (timeoutTask, timeoutDelay);
                }
            }
        }
        catch (Throwable t)
        {
            System.out.println (strings[5] + t);
        }

        // FIRE, the matching key name or raw code -5 restarts decoding.
        if (keyName.equals (strings[6]) || gameaction == FIRE || key == -5)
        {
            pauseThenRestart();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     * javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // Menu selections stop scanning, empty and close the menu, restore the previous screen,
        // then run the action whose label matches.
        if (displayable == menu)
        {
            if (command == List.SELECT_COMMAND)
            {
                // getSelectedIndex returns -1 when nothing is selected, which getString would
                // reject.
                int which = menu.getSelectedIndex();
                String item = menu.getString (which);
                release();
                menu.deleteAll();
                menu.removeCommand (closeMenuCommand);
                display.setCurrent (previous);

                // Labels are compared with ==, so a match relies on getString returning the very
                // instance passed to append.
                if (item == helpCommand.getLabel())
                {
                    BarCodeDecoder.showNoMatchAlert();
                    if (!debug) { return; }
                }
                
                if (item == settingsCommand.getLabel())
                {
                    BarCodeDecoder.startFileMode();
                    if (!debug) { return; }
                }

                if (item == beepCommand.getLabel())
                {
                    BarCodeDecoder.shareStatus();
                    if (!debug) { return; }
                }
                
                if (item == lightCommand.getLabel())
                {
                    BarCodeDecoder.startRemoteMode();
                    if (!debug) { return; }
                }
                
                if (item == vibrateCommand.getLabel())
                {
                    BarCodeDecoder.startScanMode();
                    if (!debug) { return; }
                }
                
                if (item == soundCommand.getLabel())
                {
                    BarCodeDecoder.prepareResults();
                    if (!debug) { return; }
                }
                
                if (item == torchCommand.getLabel())
                {
                    BarCodeDecoder.scanForProduct();
                    if (!debug) { return; }
                }
                
                if (item == aboutCommand.getLabel())
                {
                    BarCodeDecoder.startSearchPage();
                    if (!debug) { return; }
                }
            }

            // Closing the menu also stops scanning before restoring the previous screen and
            // advancing the application state.
            if (command == closeMenuCommand)
            {
                release();
                menu.deleteAll();
                menu.removeCommand (closeMenuCommand);
                display.setCurrent (previous);
                BarCodeDecoder.advanceState();
                if (!debug) { return; }
            }
        }

        if (displayable == this)
        {
            // Retry is the one canvas command handled without release, so the camera player stays
            // open.
            if (command == retryCommand)
            {
                pauseThenRestart();
                return;
            }

            // Every other command stops scanning first, including opening the menu.
            release();

            if (command == resumeCommand)
            {
                scheduleResume();
                if (!debug) { return; }
            }

            // Builds the entries in the same order and with the same conditions as addCommands.
            if (command == menuCommand)
            {
                if (BarCodeDecoder.isTrue (strings[29]))
                    menu.append (torchCommand.getLabel(), null);

                menu.append (soundCommand.getLabel(), null);
                menu.append (vibrateCommand.getLabel(), null);
                menu.append (lightCommand.getLabel(), null);
                menu.append (beepCommand.getLabel(), null);
                menu.append (settingsCommand.getLabel(), null);
                menu.append (helpCommand.getLabel(), null);

                if (ready)
                    menu.append (retryCommand.getLabel(), null);

                if (BarCodeDecoder.hasPendingCode())
                    menu.append (aboutCommand.getLabel(), null);

                menu.addCommand (closeMenuCommand);
                menu.setCommandListener (this);
                // Remembers the screen showing now so either menu exit can restore it.
                previous = display.getCurrent();
                display.setCurrent (menu);
                if (!debug) { return; }
            }

            if (command == exitCommand)
            {
                BarCodeDecoder.exitApp();
                if (!debug) { return; }
            }

            if (command == helpCommand)
            {
                BarCodeDecoder.showNoMatchAlert();
                if (!debug) { return; }
            }

            if (command == settingsCommand)
            {
                BarCodeDecoder.startFileMode();
                if (!debug) { return; }
            }

            if (command == beepCommand)
            {
                BarCodeDecoder.shareStatus();
                if (!debug) { return; }
            }

            if (command == lightCommand)
            {
                BarCodeDecoder.startRemoteMode();
                if (!debug) { return; }
            }

            if (command == vibrateCommand)
            {
                BarCodeDecoder.startScanMode();
                if (!debug) { return; }
            }

            if (command == soundCommand)
            {
                BarCodeDecoder.prepareResults();
                if (!debug) { return; }
            }

            if (command == torchCommand)
            {
                BarCodeDecoder.scanForProduct();
                if (!debug) { return; }
            }

            if (command == aboutCommand)
            {
                BarCodeDecoder.startSearchPage();
            }
        }
    }

    /**
     * Tears the scan down completely, then shows the notice and offers the resume command.
     */
    private void showCancel()
    {
        synchronized (this)
        {
            try
            {
                // Runs first, since cancelTasks removes the resume command whenever cancelShown is
                // set.
                cancelTasks (true);
                cancelShown = true;
                addCommand (resumeCommand);
            }
            catch (Throwable t)
            {
                System.out.println (strings[28] + t);
            }
        }

        repaint();
    }

    /**
     * Replaces any pending resume with a new one firing after 1 ms; its tick runs startScan, whose
     * cancelTasks clears the cancel notice.
     */
    private void scheduleResume()
    {
        synchronized (lock)
        {
            if (resumeTimer != null)
            {
                resumeTimer.cancel();
                resumeTimer = null;
            }

            if (resumeTask != null)
            {
                resumeTask.cancel();
                resumeTask = null;
            }

            resumeTimer = new Timer();
            resumeTask = new TimeoutTask (resumeTimer, this);
            resumeTimer.schedule (resumeTask, 1L);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.lcdui.Displayable#hideNotify()
     */
    protected void hideNotify()
    {
        // Unless pauseOnHide is set, hiding the canvas stops scanning; ignored while the player is
        // being opened or closed.
        if (!BarCodeDecoder.config.pauseOnHide && !switching)
            showCancel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.microedition.lcdui.Displayable#showNotify()
     */
    protected void showNotify()
    {
        // Unless pauseOnHide is set, showing the canvas again schedules a resume; ignored while
        // switching.
        if (!BarCodeDecoder.config.pauseOnHide && !switching)
            scheduleResume();
    }

    /**
     * Package-level accessors like this let other classes in this package read and change this
     * canvas's private state; each setter returns the value it stored.
     */
    static boolean isFromResource(ScanCanvas scanCanvas)
    {
    	return scanCanvas.fromResource;
    }

    static String getResourcePath(ScanCanvas scanCanvas)
    {
    	return scanCanvas.resourcePath;
    }

    /**
     * Returns the shared scanner, which is null between closePlayer and the next startPlayer.
     */
    static VideoCapture getScanner()
    {
      return scanner;
    }

    static boolean isStopping(ScanCanvas scanCanvas)
    {
    	return scanCanvas.stopping;
    }

    static void closePlayer(ScanCanvas scanCanvas)
    {
    	scanCanvas.closePlayer();
    }

    /**
     * Stores the newest frame; cancelTasks clears it at every teardown.
     */
    static Image setFrame(ScanCanvas scanCanvas, Image newFrame)
    {
    	return scanCanvas.frame = newFrame;
    }

    static Image getFrame(ScanCanvas scanCanvas)
    {
    	return scanCanvas.frame;
    }

    static void scalePreview(ScanCanvas scanCanvas, Image frame2)
    {
    	scanCanvas.scalePreview (frame2);
    }

    static boolean setAnimating(ScanCanvas scanCanvas, boolean animating)
    {
    	return scanCanvas.animating = animating;
    }

    static Timer getAnimTimer(ScanCanvas scanCanvas)
    {
    	return scanCanvas.animTimer;
    }

    static Timer setAnimTimer(ScanCanvas scanCanvas, Timer animationTimer)
    {
    	return scanCanvas.animTimer = animationTimer;
    }

    static TimeoutTask getAnimTask(ScanCanvas scanCanvas)
    {
    	return scanCanvas.animTask;
    }

    static TimeoutTask setAnimTask(ScanCanvas scanCanvas, TimeoutTask animationTask)
    {
    	return scanCanvas.animTask = animationTask;
    }

    static String setMessage(ScanCanvas scanCanvas, String diagnostics)
    {
    	return scanCanvas.message = diagnostics;
    }

    /**
     * The focus timer and task are only created through these setters; cancelTasks still cancels
     * them.
     */
    static Timer setFocusTimer(ScanCanvas scanCanvas, Timer focusenabler)
    {
    	return scanCanvas.focusTimer = focusenabler;
    }

    static TimeoutTask setFocusTask(ScanCanvas scanCanvas, TimeoutTask focusenablertask)
    {
    	return scanCanvas.focusTask = focusenablertask;
    }

    static Timer getFocusTimer(ScanCanvas scanCanvas)
    {
    	return scanCanvas.focusTimer;
    }

    static TimeoutTask getFocusTask(ScanCanvas scanCanvas)
    {
    	return scanCanvas.focusTask;
    }

    /**
     * Exposes the frameDelay app property, which this class itself does not use.
     */
    static int getFrameDelay(ScanCanvas scanCanvas)
    {
    	return scanCanvas.frameDelay;
    }

}
