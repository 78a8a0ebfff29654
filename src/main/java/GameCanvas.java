/*
 * Runs the game's single full-screen canvas: a thread started by startLoop steps the logic for the
 * current gameState, repaints and waits for that paint, then handles any held key, with each tick
 * lasting at least 60 ms. gameState decides both what paint draws and how handleKeys reacts. It
 * moves through splash pictures, a sound question, a sprite-built intro, the main menu with its
 * help, about and volume entries, and play handled by the shared GameState object. paint stores
 * its Graphics in currentGraphics, so the drawing helpers here work only during a paint. Counters
 * such as animFrame and drawPhase are reused across states.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the painted canvas and the body of the game-loop
 * thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
   /**
    * handleKeys sets this to 3 on entry; both error displays print it next to gameState.
    */
   public int stateCode;

   /**
    * Text of the exception that ended the loop, prefixed with "r"; drawn by the 9999 error screen.
    */
   public String errorText = "";

   /**
    * Static, so shared by every instance; rebuilt from currentGraphics by drawGrid as well as by
    * paint.
    */
   public static DirectGraphics directGraphics;

   /**
    * Small system font set on each paint; wrapText measures with this same font, so wrapped lines
    * fit the text as drawn.
    */
   public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

   public static Random random = new Random();

   /**
    * Holds whichever full picture is on show: the logo, then the second splash picture, and the
    * picture state 11 draws at the origin. It is set to null when a phase ends so the image can be
    * released.
    */
   public Image splashImage;

   /**
    * Eight images loaded on first entry to the main menu, one per menu entry, indexed by
    * uiRenderer.selected.
    */
   public Image[] textImages;

   public XConnection midlet;

   /**
    * Shared logic and drawing helper; paint hands it the current Graphics before anything is
    * drawn.
    */
   public GameState uiRenderer;

   /**
    * 192 by 224 offscreen image created by initGame, 16 pixels larger each way than the 176 by 208
    * area every paint clips to.
    */
   public Image backBuffer;

   public Graphics backGraphics;

   /**
    * Top-level state read by run, paint and handleKeys: 0 splash, 11 still picture, 12 sound
    * question, 13 intro, 10 handled by the loop through uiRenderer, 20 and 101 prompts, 21 help
    * page, 30 play, 40 main menu, 66 menu screen, 100 paused while hidden, 9999 fatal error.
    */
   public int gameState;

   /**
    * Screen within state 40: 0 main menu, 3 help topics, 4 about; taken from uiRenderer.selected
    * after a confirm key.
    */
   private int subState;

   /**
    * Ends the loop in run, which then calls midlet.destroyApp.
    */
   public boolean exitRequested = false;

   /**
    * Static; set by keyPressed, cleared by keyReleased and hideNotify. While it is true, run calls
    * handleKeys every tick, so a held key repeats once per frame.
    */
   public static boolean keyHeld;

   /**
    * Last pressed key code, after keyPressed has mapped 2, 4, 6 and 8 onto -1, -3, -4 and -2.
    */
   public static int lastKey;

   /**
    * Ticks left before isKeyBlocked lets another key through; run counts it down once per tick and
    * keyReleased clears it.
    */
   public byte keyDelay = 0;

   /**
    * Result of the last play or stop call on audio; run passes it to audio.update every tick.
    */
   public boolean musicPlaying = false;

   /**
    * Counter reused by several states: splash paint count, intro frame, title animation frame,
    * help topic cursor and help page index. Whatever one state leaves in it carries into the next,
    * which is why beginMusicSetup and openMenu zero it.
    */
   public int animFrame = 0;

   /**
    * Set by openMenu; 0 makes the right soft key on the help topic list go back through
    * uiRenderer.back, while any other value returns to play in state 30.
    */
   public int menuMode = 0;

   public SoundPlayer audio;

   /**
    * Track id handed to playSound; set to 5 for the title and the intro.
    */
   public byte musicTrack = 2;

   /**
    * Chosen at the sound question and kept in step with volume by changeVolume; playSound does
    * nothing while it is false.
    */
   public boolean soundOn = false;

   /**
    * Moves in steps of 30 between 0 and 90; changeVolume turns sound off at 0.
    */
   public byte volume = 30;

   /**
    * Zero asks the about page to draw itself once; the topic loader in handleKeys also uses it as
    * a loop index. showNotify zeroes it so the page is redrawn after the canvas was hidden.
    */
   private byte drawPhase;

   /**
    * Set when the menu screen of state 66 is opened.
    */
   public boolean helpActive = false;

   /**
    * Five-byte record kept in block 10; these defaults stay and are written back whenever the
    * stored block has a different length.
    */
   public byte[] saveData = { -1, 0, 0, 0, 0 };

   /**
    * One-off sleep set by paint in state 13 from frameDurations; run sleeps this long instead of
    * the 60 ms pacing, then clears it.
    */
   public int pauseMs;

   /**
    * Graphics of the paint in progress; fillBackground, drawGrid, drawCredits and drawSplash draw
    * through it, so they belong inside paint.
    */
   public Graphics currentGraphics;

   /**
    * Prompt text shown by the message box in states 12, 20 and 101.
    */
   public String message = "";

   private byte textTimer = 0;

   private byte hintTimer = 0;

   /**
    * Scene code and menu items that showNotify sets aside before installing the one-item pause
    * menu as scene 98.
    */
   public int savedState = 0;

   public String[] savedMenu;

   /**
    * -1 while the logo shows; afterwards counts the paints of the second splash picture in
    * drawSplash.
    */
   public int splashStep = -1;

   /**
    * In the help menu, 0 means the topic list is showing; otherwise it is the open topic's
    * position in menuItems, one more than the cursor value that chose it.
    */
   private byte selectedItem;

   /**
    * Wrapped lines of the current help page or topic, as returned by wrapText.
    */
   public StringBuffer[] textLines;

   /**
    * Section of the help resource that loadHelpText shows next; wraps to 0 after the last one.
    */
   private byte helpIndex = 0;
   /**
    * Cut rectangles in flashImage.png, one per sprite. Every value is stored 100 lower and
    * loadSprites adds 100 back, so the first row becomes 0, 0, 176, 208, the whole screen, and the
    * second becomes 176, 52, 28, 25.
    */
   public short[][] spriteRects =
      {
         { -100, -100, 76, 108 },
         { 76, -48, -72, -75 },
         { 76, -23, -88, -87 },
         { 88, -23, -88, -87 },
         { 100, -23, -97, -94 },
         { 128, -23, -87, -88 },
         { 141, -23, -76, -76 },
         { 76, -10, -72, -75 },
         { 104, 0, -85, -85 },
         { 120, 0, -80, -92 },
         { 141, 2, -78, -88 },
         { 76, -100, 71, -48 },
         { 248, -100, -82, -51 },
         { 175, -48, -17, -38 },
         { 76, 15, -38, -53 },
         { 76, 63, -32, -53 },
         { 144, 65, -48, -48 },
         { 138, 15, -34, -50 },
         { 196, 66, -39, -22 },
         { 171, 118, -82, -91 },
         { 204, 14, -88, -90 },
         { 204, 24, -86, -88 },
         { 207, 36, -89, -89 },
         { 205, 48, -95, -92 },
         { 204, 58, -86, -92 },
         { 217, 48, -95, -92 },
         { 224, 47, -79, -81 },
         { 218, 14, -88, -71 },
         { 246, 47, -84, -91 },
         { 232, 14, -67, -67 },
         { -100, 108, -67, -67 },
         { -67, 108, -67, -67 },
         { -34, 108, -67, -67 },
         { -1, 108, -67, -66 },
         { 32, 109, -67, -67 },
         { 65, 110, -67, -67 },
         { 98, 110, -67, -67 },
         { 132, 117, -77, -77 },
         { 157, 117, -89, -89 },
         { 158, 129, -96, -96 }
      };
   /**
    * Intro and title animation of 48 frames. Each frame lists draws of {sprite index, x - 100, y -
    * 100, fourth value not read here}, painted in order so later entries sit on top; {31, 1, -64,
    * 0} draws sprite 31 at 101, 36.
    */
   public short[][][] animFrames =
      {
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 32, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 35, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 33, 1, -65, 0 },
            { 38, 2, -42, 0 },
            { 39, 30, -52, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 34, 1, -64, 0 },
            { 38, 0, -54, 0 },
            { 39, 25, -60, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 30, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 29, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 36, 1, -64, 0 },
            { 38, 22, -63, 0 },
            { 39, 2, -44, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 38, 27, -56, 0 },
            { 39, 6, -38, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 38, 28, -48, 0 },
            { 39, 22, -35, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 39, 28, -39, 0 },
            { 38, 25, -42, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 39, 28, -39, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 16, -80, 26, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 14, -86, 26, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 15, -82, 22, 0 },
            { 19, -25, 72, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 17, -87, 24, 0 },
            { 19, -25, 72, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 16, 10, 17, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 14, 4, 17, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 15, 5, 12, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 17, 1, 15, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 31, 1, -64, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -117, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -95, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -99, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -97, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 5, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 6, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 7, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 5, 42, -64, 0 },
            { 8, 55, -54, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 5, 42, -64, 0 },
            { 6, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 6, 42, -64, 0 },
            { 7, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 7, 42, -64, 0 },
            { 8, 55, -54, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 8, 55, -54, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 20, -63, 22, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 22, -55, 31, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 21, -62, 48, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 27, -83, 46, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 26, -85, 30, 0 },
            { 28, -76, 57, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 23, -62, 28, 0 },
            { 24, -40, 59, 0 },
            { 25, -33, 42, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 9, 11, 28, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 10, 33, 14, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 },
            { 12, 45, 14, 0 }
         },
         {
            { 0, -100, -100, 0 },
            { 18, -86, 13, 0 },
            { 19, -25, 72, 0 },
            { 13, -7, 13, 0 },
            { 11, -98, -98, 0 },
            { 31, 1, -64, 0 },
            { 1, 42, -64, 0 }
         }
      };
   /**
    * frameDurations[0][k] is {k, hold}; paint multiplies the hold by 100 into pauseMs, so frame 0
    * stays 1000 ms, frame 21 500 ms, frame 47 2000 ms and the rest 100 ms. Its length of 48 is
    * what ends the intro.
    */
   public byte[][][] frameDurations =
      {
         {
            { 0, 10 },
            { 1, 1 },
            { 2, 1 },
            { 3, 1 },
            { 4, 1 },
            { 5, 1 },
            { 6, 1 },
            { 7, 1 },
            { 8, 1 },
            { 9, 1 },
            { 10, 1 },
            { 11, 1 },
            { 12, 1 },
            { 13, 1 },
            { 14, 1 },
            { 15, 1 },
            { 16, 1 },
            { 17, 1 },
            { 18, 1 },
            { 19, 1 },
            { 20, 1 },
            { 21, 5 },
            { 22, 1 },
            { 23, 1 },
            { 24, 1 },
            { 25, 1 },
            { 26, 1 },
            { 27, 1 },
            { 28, 1 },
            { 29, 1 },
            { 30, 1 },
            { 31, 1 },
            { 32, 1 },
            { 33, 1 },
            { 34, 1 },
            { 35, 1 },
            { 36, 1 },
            { 37, 1 },
            { 38, 1 },
            { 39, 1 },
            { 40, 1 },
            { 41, 1 },
            { 42, 1 },
            { 43, 1 },
            { 44, 1 },
            { 45, 1 },
            { 46, 1 },
            { 47, 20 }
         },
      };

   /**
    * Sprites cut from flashImage.png by the constructor; set to null when the main menu opens the
    * help page or the state-20 prompt.
    */
   public Image[] flashImages = null;

   /**
    * currentGraphics is still null here, so paint supplies uiRenderer.graphics later. The 24 UI
    * images and the intro sprites are loaded up front.
    */
   public GameCanvas( XConnection midlet )
   {
      this.midlet = midlet;
      uiRenderer = new GameState( this, currentGraphics, directGraphics );
      uiRenderer.uiImages = loadNumberedImages( 24, "uiImage" );
      loadFlashImages();
   }

   /**
    * Runs once from drawSplash when the splash ends, creating the sound player, loading or seeding
    * block 10, and creating the back buffer.
    */
   private final void initGame()
   {
      audio = new SoundPlayer( this );
      audio.volume = volume;
      byte[] loadedData;
      // A stored block is adopted only if its length matches the five default bytes; otherwise the
      // defaults are passed back through accessBlock with mode 2.
      if ( (loadedData = uiRenderer.accessBlock( 10, null, 1 )).length == saveData.length )
      {
         saveData = loadedData;
      }
      else
      {
         uiRenderer.accessBlock( 10, saveData, 2 );
      }
      backBuffer = Image.createImage( 192, 224 );
      backGraphics = backBuffer.getGraphics();
   }

   /**
    * Starts the loop in run on a new thread; each call would start another loop over the same
    * fields.
    */
   public final void startLoop()
   {
      new Thread( this ).start();
   }

   /**
    * Calls accessBlock with mode 4 only when uiRenderer has a store, and stops sound only when a
    * player exists, since both are absent before initGame.
    */
   public final void pauseGame()
   {
      if ( uiRenderer != null && uiRenderer.store != null )
      {
         uiRenderer.accessBlock( 0, null, 4 );
      }
      if ( audio != null )
      {
         stopSound();
      }
   }

   /**
    * Each tick updates music, steps the logic for the state, repaints and waits for that paint,
    * handles a held key, counts down keyDelay, then sleeps out the rest of 60 ms. Any exception
    * ends the loop and is shown as state 9999, and destroyApp runs on both exits.
    */
   public final void run()
   {
      long startTime = 0L;
      long endTime = 0L;
      try
      {
         while ( !exitRequested )
         {
            long frameStart = System.currentTimeMillis();
            // audio is null until initGame runs at the end of the splash, hence the null check.
            if ( audio != null && soundOn )
            {
               audio.update( musicPlaying );
            }
            // Only states 10, 30 and 66 have per-tick logic; the other states advance in paint or
            // handleKeys.
            switch ( gameState )
            {
               case 10:
                  uiRenderer.reset();
                  uiRenderer.back();
                  break;
               case 30:
                  uiRenderer.update();
                  break;
               case 66:
                  uiRenderer.menuScreen.update();
                  break;
               default:
                  break;
            }
            // serviceRepaints inside refresh makes paint finish before this point, so a pauseMs
            // set by paint is seen below in the same tick.
            refresh();
            if ( keyHeld )
            {
               // Keys are handled after the paint, so their effect appears on the next tick.
               handleKeys();
            }
            if ( keyDelay > 0 )
            {
               keyDelay--;
            }
            // Elapsed time covers logic, paint and keys; 25 ms of work gives a 35 ms sleep, and
            // work of 60 ms or more gives none.
            long elapsed = System.currentTimeMillis() - frameStart;
            // A pause set by paint replaces the pacing sleep rather than adding to it.
            if ( pauseMs > 0 )
            {
               Thread.sleep( pauseMs );
               pauseMs = 0;
            }
            else if ( elapsed < 60L )
            {
               Thread.sleep( 60L - elapsed );
            }
         }
      }
      catch ( Exception e )
      {
         // The error state is painted once through refresh before destroyApp runs.
         gameState = 9999;
         errorText = "r" + e.toString();
         e.printStackTrace();
         refresh();
      }
      midlet.destroyApp( true );
   }

   public final void loadFlashImages()
   {
      flashImages = loadSprites( "/flashImage.png", spriteRects, 0, spriteRects.length );
   }
   /**
    * Crops every rectangle from one source image after adding 100 back to all four values. The
    * loop runs from start up to count, so count is both the array size and the end index.
    */
   private Image[] loadSprites( String path, short[][] rects, int start, int count )
   {
      Image[] frames = new Image[count];
      Image src = loadImage( path );
      for ( int i = start; i < count; i++ )
      {
         frames[i] = GameState.cropImage( src, rects[i][0] + 100, rects[i][1] + 100,
            rects[i][2] + 100, rects[i][3] + 100, 0 );
      }
      return frames;
   }

   /**
    * Enters main menu substate 0 with the title track; the text images load once and are kept.
    * animFrame is not reset here, and in state 40 values above 47 still draw frame 47.
    */
   public final void openMainMenu()
   {
      if ( textImages == null )
      {
         textImages = loadNumberedImages( 8, "text" );
      }
      musicTrack = 5;
      playSound( musicTrack, true );
      gameState = 40;
      subState = 0;
      drawPhase = 0;
   }

   /**
    * Requests a repaint and blocks until it has been painted, so state set before the call is on
    * screen when it returns.
    */
   public final void refresh()
   {
      repaint();
      serviceRepaints();
   }

   /**
    * Finishes the fade to black in painted steps; the map fades back in by itself.
    */
   public final void fadeScreen()
   {
      // Every step is painted before the next increment because refresh waits for the paint; a
      // fade already at 4 or more paints nothing.
      while ( uiRenderer.fade < 4 )
      {
         uiRenderer.fade++;
         refresh();
      }
   }

   /**
    * Covers the whole 176 by 208 screen in an RGB colour through the current paint's Graphics.
    */
   public final void fillBackground( int color )
   {
      currentGraphics.setColor( color );
      currentGraphics.fillRect( 0, 0, 176, 208 );
   }

   /**
    * Draws the screen for gameState. States that return early skip the shared message box at the
    * end, while 12 and 20 break out of the switch to reach it.
    */
   public final void paint( Graphics gfx )
   {
      currentGraphics = gfx;
      currentGraphics.setFont( font );
      directGraphics = DirectUtils.getDirectGraphics( currentGraphics );
      // uiRenderer is normally built by the constructor; this covers a paint that arrives with it
      // unset.
      if ( uiRenderer == null )
      {
         uiRenderer = new GameState( this, currentGraphics, directGraphics );
      }
      uiRenderer.graphics = currentGraphics;
      // Clips to the 176 by 208 screen; the back buffer is larger.
      currentGraphics.setClip( 0, 0, 176, 208 );
      try
      {
         switch ( gameState )
         {
            case 0:
               drawSplash();
               return;
            case 11:
               // Anchor 20 is TOP|LEFT, so the picture's corner sits at the origin.
               currentGraphics.drawImage( splashImage, 0, 0, 20 );
               return;
            case 12:
               fillBackground( 0 );
               break;
            case 13:
               // Each entry's x and y carry the -100 offset; sprites are drawn with the TOP|LEFT
               // anchor.
               for ( int i = 0; i < animFrames[animFrame].length; i++ )
               {
                  currentGraphics.drawImage( flashImages[animFrames[animFrame][i][0]],
                     animFrames[animFrame][i][1] + 100, animFrames[animFrame][i][2] + 100, 20 );
               }
               // pauseMs makes run hold this frame; frame 21 has hold 5, so it stays for 500 ms.
               pauseMs = frameDurations[0][animFrame][1] * 100;
               animFrame++;
               // After the 48th frame the splash image is dropped and state 10 is handed to the
               // loop, with animFrame left at 48.
               if ( animFrame > frameDurations[0].length - 1 )
               {
                  splashImage = null;
                  gameState = 10;
               }
               // Drawn after the sprites so it sits over the animation; y 208 is the bottom edge
               // of the screen.
               uiRenderer.drawCenteredText( "跳过", 208 );
               return;
            case 20:
               break;
            /* draw help */
            case 21:
               // Help page layout: scene 7 as backdrop, wrapped lines centred from y 72 in
               // 20-pixel rows, then labels[16] anchored bottom-centre (33) at y 198.
               fillBackground( 11105297 );
               uiRenderer.drawScene( 7, currentGraphics );
               // handleKeys fills textLines on entry; loading here covers a paint that finds it
               // empty.
               if ( null == textLines )
               {
                  loadHelpText();
               }
               currentGraphics.setColor( 0xFFFFFF );

               for ( int i = 0; textLines != null && i < textLines.length; i++ )
               {
                  currentGraphics.drawString( textLines[i].toString(), 88, 72 + i * 20, 17 );
               }
               currentGraphics.drawString( uiRenderer.labels[16], 88, 198, 33 );
               return;
            case 30:
               uiRenderer.paintGame( currentGraphics );
               return;
            case 40:
               switch ( subState )
               {
                  case 0:
                     // Values above 47 reuse frame 47, and the counter runs to 80 before
                     // restarting at 29. Frames 29 to 46 therefore loop with frame 47 held for 34
                     // paints (values 47 to 80).
                     byte frameIndex = (byte)( animFrame > 47 ? 47 : animFrame );
                     for ( int i = 0; i < animFrames[frameIndex].length; i++ )
                     {
                        currentGraphics.drawImage( flashImages[animFrames[frameIndex][i][0]],
                           animFrames[frameIndex][i][1] + 100, animFrames[frameIndex][i][2] + 100, 20 );
                     }
                     if ( ++animFrame > 80 )
                     {
                        animFrame = 29;
                     }
                     if ( uiRenderer.selected == 2 ) //Draw the sound control bar
                     {
                        if ( textImages != null )
                        {
                           currentGraphics.drawImage( textImages[uiRenderer.selected], 88, 206, 33 );
                        }
                        uiRenderer.drawVolumeBar( 100, 193, volume, 16763648 );
                     }
                     else if ( textImages != null ) //Draw the menu items independently
                     {
                        currentGraphics.drawImage( textImages[uiRenderer.selected], 88, 206, 33 );
                     }
                     uiRenderer.drawButton( 40, 198, 96, true, true );
                     uiRenderer.setButtons( true, false );
                     return;
                  case 3:
                     uiRenderer.drawPanel( 0, 0, 176, 208, 11105297, 16774656 );
                     // 16 pixels per title character: the four-character title gives 64, a bar
                     // from x 50 that is 76 wide. The byte holds titles of up to seven characters.
                     byte titleWidth = (byte)( 16 * uiRenderer.menuItems[0].length() );
                     uiRenderer.drawTitleBar( 88 - ( titleWidth >> 1 ) - 6, 10, titleWidth + 12 );
                     uiRenderer.drawText( uiRenderer.menuItems[selectedItem], 88, 16, 0, 16777215, 17 );
                     if ( selectedItem == 0 )
                     {
                        for ( byte j = 1; j < uiRenderer.menuItems.length; j++ )
                        {
                           // Row j is topic j, and the cursor in animFrame counts from 0, so the
                           // highlighted row is animFrame + 1; rows sit 25 pixels apart from y 40.
                           if ( j == ( animFrame + 1 ) )
                           {
                              uiRenderer.drawText( uiRenderer.menuItems[j], 88, 40 + ( j - 1 ) * 25, 102397, 16777215, 17 );
                           }
                           else
                           {
                              currentGraphics.setColor( 16773571 );
                              currentGraphics.drawString( uiRenderer.menuItems[j], 88, 40 + ( j - 1 ) * 25, 17 );
                           }
                        }
                        uiRenderer.setButtons( true, true );
                        return;
                     }
                     currentGraphics.setColor( 268435455 );

                     byte first;
                     for ( byte line = first = (byte)( uiRenderer.pageSize * animFrame ); line < first + uiRenderer.pageSize && line < textLines.length; line++ )
                     {
                        currentGraphics.drawString( textLines[line].toString(), 8, 48 + ( line - first ) * 20, 0 );
                     }

                     if ( textLines.length >= uiRenderer.pageSize )
                     {
                        // The page count rounds up, so 15 lines at 7 per page give 3 pages; the
                        // counter appears only when there are at least pageSize lines.
                        int pages = textLines.length % uiRenderer.pageSize == 0 ? textLines.length / uiRenderer.pageSize : textLines.length / uiRenderer.pageSize + 1;
                        currentGraphics.drawString( ( animFrame + 1 ) + "/" + pages, 88, 206, 33 );
                        uiRenderer.drawButton( 68, 196, 40, true, true );
                     }
                     uiRenderer.setButtons( false, true );
                     return;
                  case 4: //about
                     // Later paints return without drawing, so the page stays as drawn until
                     // drawPhase is zeroed.
                     if ( drawPhase == 0 )
                     {
                        drawPhase = 1;
                        uiRenderer.drawPanel( 0, 0, 176, 208, 11105297, 16774656 );
                        currentGraphics.setColor( 16777215 );
                        drawCredits();
                        uiRenderer.setButtons( false, true );
                     }
                     return;
                  default:
                     return;
               }
            case 60:
               return;
            case 66:
               uiRenderer.menuScreen.paint( currentGraphics );
               return;
            case 101:
               // Moves the origin up 25 pixels so the box draws 25 pixels higher than its given
               // position, then restores the origin.
               currentGraphics.translate( 0, -25 );
               uiRenderer.drawMessage( message, 8, 170 );
               currentGraphics.translate( 0, 25 );
               uiRenderer.setButtons( true, true );
               return;
            case 9999:
               currentGraphics.setColor( 16711680 );
               // The same error text is also drawn at x -128 and -256, so each lower row shows a
               // part further along a long message.
               currentGraphics.drawString( gameState + " " + stateCode + ":" + errorText, 0, 20, 20 );
               currentGraphics.drawString( errorText, -128, 40, 20 );
               currentGraphics.drawString( errorText, -256, 60, 20 );
               currentGraphics.drawString( "   " + GameState.sceneCode, 0, 80, 20 );
               return;
            default:
               return;
         }
         // Shared prompt for states 12 and 20, shown while uiRenderer.choice is non-negative;
         // messages of eight characters or more are placed six pixels higher.
         if ( uiRenderer.choice >= 0 )
         {
            if ( message.length() < 8 )
            {
               uiRenderer.drawMessage( message, 14, 172 );
            }
            else
            {
               uiRenderer.drawMessage( message, 14, 166 );
            }
            uiRenderer.setButtons( true, true );
         }
      }
      catch ( Exception e )
      {
         // Resets the clip and colour before drawing the error text, since the failed drawing may
         // have changed them.
         currentGraphics.setClip( 0, 0, 176, 208 );
         currentGraphics.setColor( 0 );
         e.printStackTrace();
         currentGraphics.drawString( e.toString() + stateCode + "game" + gameState, 20, 20, 20 );
      }
   }

   private void drawCredits()
   {
      String[] lines = { "游戏名：", "宠物王国3(金)-示例版", "开发商：示例无线", " ", "发行商：示例发行", "客服：000-00000000" };
      for ( int i = 0; i < lines.length; i++ )
      {
         currentGraphics.drawString( lines[i], 88, 20 + i * 24, 17 );
      }
   }

   /**
    * Drops the held key so it does not repeat on return. It moves play (state 30) to the paused
    * state 100 unless the scene is 99 or 101, and stops sound.
    */
   public final void hideNotify()
   {
      keyHeld = false;
      if ( gameState == 30 && GameState.sceneCode != 101 && GameState.sceneCode != 99 )
      {
         gameState = 100;
      }
      if ( soundOn )
      {
         stopSound();
      }
   }

   /**
    * Coming back from 100 resumes state 30, but in pause scene 98 with a one-item menu.
    */
   public final void showNotify()
   {
      if ( gameState == 100 )
      {
         gameState = 30;
         String[] pausedMenu = { "\u6e38\u620f\u6682\u505c" };
         // Menu and scene are saved only when not already paused, so hiding twice does not
         // overwrite them with the pause menu itself.
         if ( GameState.sceneCode != 98 )
         {
            savedMenu = uiRenderer.menuItems;
            uiRenderer.menuItems = pausedMenu;
            savedState = GameState.sceneCode;
         }
         GameState.sceneCode = 98;
      }
      else
      {
         // Other states need only a redraw of a draw-once page and, outside scene 99, the music
         // that hideNotify stopped.
         drawPhase = 0;
         if ( soundOn && GameState.sceneCode != 99 )
         {
            playSound( audio.musicId, false );
         }
      }
   }

   /**
    * Records the key for the loop instead of acting on it, so keys are processed on the game
    * thread between paints.
    */
   public final void keyPressed( int keyCode )
   {
      // map the number keys 2/4/6/8 to the direction keys
      if ( keyCode == 50 )
      {
         keyCode = -1;
      }
      else if ( keyCode == 52 )
      {
         keyCode = -3;
      }
      else if ( keyCode == 54 )
      {
         keyCode = -4;
      }
      else if ( keyCode == 56 )
      {
         keyCode = -2;
      }
      keyHeld = true;
      lastKey = keyCode;
   }

   /**
    * Mode 0 cycles 0, 30, 60, 90, 0; mode 1 steps up on right (-4) and down on left (-3) with
    * wraparound, so 90 + 30 = 120 becomes 0 and 0 - 30 = -30 becomes 90. Any other mode only
    * reapplies the current volume. Sound ends up on exactly when volume is non-zero; audio must
    * exist.
    */
   public final void changeVolume( int mode )
   {
      if ( mode == 0 )
      {
         if ( ( volume = (byte)( volume + 30 ) ) > 90 )
         {
            volume = 0;
         }
      }
      else
      {
         if ( mode == 1 )
         {
            if ( lastKey == -4 )
            {
               if ( ( volume = (byte)( volume + 30 ) ) > 90 )
               {
                  volume = 0;
               }
            }
            else if ( lastKey == -3 )
            {
               if ( ( volume = (byte)( volume - 30 ) ) < 0 )
               {
                  volume = 90;
               }
            }
         }
      }
      if ( volume == 0 )
      {
         soundOn = false;
         stopSound();
         audio.volume = this.volume;
      }
      else
      {
         soundOn = true;
         audio.volume = this.volume;
      }
      // Clears the held key so one press moves the volume only one step.
      keyHeld = false;
   }

   /**
    * Zeroes animFrame, which the splash left counting, so the intro starts at frame 0. Choosing
    * sound at volume 0 gives 30, and declining forces 0. playSound then plays only if sound is on,
    * and state 13 starts the intro.
    */
   private void beginMusicSetup()
   {
      animFrame = 0;
      if ( soundOn )
      {
         if ( volume == 0 )
         {
            volume = 30;
         }
         audio.volume = volume;
      }
      else
      {
         audio.volume = volume = 0;
      }
      musicTrack = 5;
      playSound( musicTrack, true );
      gameState = 13;
   }

   /**
    * Dispatches lastKey by gameState. -6, -7 and -5 are the FullCanvas soft-key codes
    * (KEY_SOFTKEY1, 2, 3) and 53 is the 5 key; -6, -5 and 53 act together as confirm. In state 40,
    * breaking subDispatch or keyDispatch leaves subState alone, while a plain break from the inner
    * switch sets it.
    */
   private final void handleKeys()
   {
      stateCode = 3;
      keyDispatch:
      switch ( gameState )
      {
         case 11:
            // Only a confirm key leaves the still picture; any other key is ignored.
            if ( lastKey != -6 && lastKey != -5 && lastKey != 53 )
            {
               break;
            }
            uiRenderer.reset();
            uiRenderer.back();
            return;
         case 12:
            // Left soft key answers yes to the sound question and right soft key no, and both
            // start the intro; other keys only reset.
            if ( lastKey == -6 )
            {
               soundOn = true;
               beginMusicSetup();
            }
            else if ( lastKey == -7 )
            {
               soundOn = false;
               beginMusicSetup();
            }
            uiRenderer.reset();
            return;
         case 13:
            // Key 0 (48) skips the rest of the intro.
            if ( lastKey == 48 )
            {
               gameState = 10;
               return;
            }
            break;
         case 20:
            uiRenderer.reset();
            // Confirm opens the help page, loading the UI sprites only once; the right soft key
            // goes back and other keys are ignored.
            if ( lastKey != -6 && lastKey != -5 && lastKey != 53 )
            {
               if ( lastKey == -7 )
               {
                  uiRenderer.back();
                  return;
               }
               break;
            }
            uiRenderer.clearMenu();
            if ( uiRenderer.menuImages == null )
            {
               uiRenderer.menuImages = loadSprites(
                  "/uiimage.png",
                  uiRenderer.imageData,
                  0,
                  uiRenderer.imageData.length
               );
            }
            gameState = 21;
            loadHelpText();
            refresh();
            uiRenderer.togglePage( false );
            uiRenderer.choice = -1;
            return;
         case 30:
            uiRenderer.handleKey( lastKey );
            return;
         case 40:
            subDispatch:
            switch ( subState )
            {
               case 0:
                  uiRenderer.reset();
                  // Keys other than confirm move the menu cursor.
                  if ( lastKey != -6 && lastKey != 53 && lastKey != -5 )
                  {
                     uiRenderer.menuKey = lastKey;
                     uiRenderer.scrollMenu( uiRenderer.menuItems.length, 16, 1, 0 );
                     break keyDispatch;
                  }
                  switch ( uiRenderer.selected )
                  {
                     case 0:
                        // Same help page as the state-20 confirm path, but it also releases the
                        // intro sprites and the banner image.
                        uiRenderer.clearMenu();
                        if ( uiRenderer.menuImages == null )
                        {
                           uiRenderer.menuImages = loadSprites(
                              "/uiimage.png",
                              uiRenderer.imageData,
                              0,
                              uiRenderer.imageData.length
                           );
                        }
                        //load help text
                        loadHelpText();
                        //show help page
                        gameState = 21;
                        refresh();
                        flashImages = null;
                        uiRenderer.bannerImage = null;
                        uiRenderer.showPage( false );
                        uiRenderer.choice = -1;
                        break subDispatch;
                     case 1:
                        // Builds the state-20 prompt from five labels with two choices; paint
                        // shows it in the shared message box because choice is 0.
                        gameState = 20;
                        message = uiRenderer.labels[86] + uiRenderer.labels[108] + uiRenderer.labels[90] +
                           uiRenderer.labels[109] + uiRenderer.labels[88];
                        String[] choices = new String[]
                        {
                           uiRenderer.labels[113], uiRenderer.labels[112]
                        };
                        uiRenderer.menuItems = choices;
                        uiRenderer.choice = 0;
                        flashImages = null;
                        refresh();
                        break subDispatch;
                     case 2:
                        // Steps the volume and restarts the title track, which plays only if the
                        // new volume turned sound on.
                        changeVolume( 0 );
                        playSound( musicTrack, true );
                        break subDispatch;
                     case 3:
                        // openMenu sets subState 3 itself; the plain break then sets it again from
                        // selected, which is 3.
                        openMenu( 0 );
                        animFrame = 0;
                        drawPhase = 0;
                        break;
                     // A plain break, so subState becomes 4, the about page.
                     case 4:
                        break;
                     case 5:
                        showExitPrompt();
                        break subDispatch;
                     case 6:
                        // Reloads the UI sprites every time, unlike case 0 and state 20.
                        uiRenderer.clearMenu();
                        uiRenderer.menuImages = loadSprites(
                           "/uiimage.png",
                           uiRenderer.imageData,
                           0,
                           uiRenderer.imageData.length
                        );
                        uiRenderer.openItem( 0 );
                        uiRenderer.openItem( 1 );
                        gameState = 66;
                        helpActive = true;
                        // Both branches leave subState unchanged; the menu screen object is built
                        // only once.
                        if ( uiRenderer.menuScreen == null )
                        {
                           uiRenderer.menuScreen = new MenuScreen( uiRenderer );
                           break subDispatch;
                        }
                        break keyDispatch;
                     case 7:
                        // Calls the MIDlet's wap with 0, then ends the loop.
                        midlet.wap( (byte)0 );
                        exitRequested = true;
                        break keyDispatch;
                     default:
                        break keyDispatch;
                  }
                  // Reached only through the plain breaks of cases 3 and 4.
                  subState = uiRenderer.selected;
                  break;
               case 3:
                  // Confirm on the topic list opens topic animFrame + 1. Resource "h" plus the
                  // cursor (cursor 2 loads "h2") is split, the parts are joined and wrapped at 160
                  // pixels, and paging starts at 0.
                  if ( ( lastKey == -6 || lastKey == 53 ) && selectedItem == 0 )
                  {
                     selectedItem = (byte)( animFrame + 1 );
                     StringBuffer text = new StringBuffer();
                     uiRenderer.lineOffset = 0;

                     String[] parts = uiRenderer.splitLines(
                        uiRenderer.loadText( ( new StringBuffer() ).append( "h" ).append( animFrame ).toString() )
                     );
                     // drawPhase serves as the loop index here and is left equal to the part
                     // count.
                     drawPhase = 0;

                     while ( drawPhase < parts.length )
                     {
                        text.append( parts[drawPhase] );
                        ++drawPhase;
                     }

                     textLines = wrapText( text.toString(), 160 );
                     animFrame = 0;
                  }
                  else if ( lastKey == -7 )
                  {
                     // Right soft key: from the topic list it leaves the help menu, for the title
                     // when menuMode is 0 or back into play otherwise. From a topic it returns to
                     // the list with the cursor on that topic.
                     textLines = null;
                     if ( selectedItem == 0 )
                     {
                        uiRenderer.menuItems = null;
                        if ( menuMode == 0 )
                        {
                           uiRenderer.back();
                        }
                        else
                        {
                           gameState = 30;
                           uiRenderer.closeMenu();
                           uiRenderer.selected = 1;
                           uiRenderer.focus = 2;
                           uiRenderer.setFocus( 1 );
                        }
                     }
                     else
                     {
                        animFrame = selectedItem - 1;
                        selectedItem = 0;
                     }
                  }
                  else if ( selectedItem != 0 && ( lastKey == -3 || lastKey == -4 ) || lastKey == -1 || lastKey == -2 )
                  {
                     // Up and down always move, while left and right move only inside a topic,
                     // where they turn pages. The list cursor runs from 0 to menuItems.length - 2
                     // (0 to 5 for the seven entries), because entry 0 is the title.
                     int pageCount = 0;
                     if ( selectedItem != 0 )
                     {
                        pageCount = textLines.length % uiRenderer.pageSize == 0 ? textLines.length / uiRenderer.pageSize : textLines.length / uiRenderer.pageSize + 1;
                     }

                     int maxIndex = selectedItem == 0 ? uiRenderer.menuItems.length - 2 : pageCount - 1;
                     animFrame = GameState.moveCursor( animFrame, 0, maxIndex, lastKey );
                  }
                  uiRenderer.reset();
                  break keyDispatch;
               case 4: //about
                  if ( hintTimer > 1 )
                  {
                     uiRenderer.reset();
                     if ( lastKey != -1 && lastKey != -3 )
                     {
                        if ( lastKey == -2 || lastKey == -4 )
                        {
                           textTimer = textTimer >= hintTimer ? hintTimer : ++textTimer;
                           drawPhase = 0;
                        }
                     }
                     else
                     {
                        textTimer = (byte)( textTimer <= 0 ? 0 : textTimer - 1 );
                        drawPhase = 0;
                     }
                  }
                  // Right soft key leaves the about page.
                  if ( lastKey == -7 )
                  {
                     uiRenderer.reset();
                     uiRenderer.back();
                  }
                  break;
               default:
                  break;
            }
            return;
         case 66:
            uiRenderer.menuScreen.handleKey( lastKey );
            break;
         case 101:
            // Confirm on the exit prompt ends the loop, which destroys the MIDlet.
            if ( lastKey == -6 || lastKey == -5 || lastKey == 53 )
            {
               exitRequested = true;
            }
            else if ( lastKey == -7 )
            {
               // The loop's state 10 resets the UI and returns to the title menu.
               gameState = 10;
            }
            return;
         default:
            break;
      }
   }

   /**
    * Shows the prompt through state 101, whose keys are handled in handleKeys.
    */
   private void showExitPrompt()
   {
      message = "更多精彩尽在续作白金，是否退出本游戏？";
      gameState = 101;
   }

   /**
    * Stops key repeat and clears any pending key delay, so the next press is handled at once.
    */
   public final void keyReleased( int keyCode )
   {
      keyHeld = false;
      keyDelay = 0;
   }

   /**
    * Returns null instead of throwing when the resource is missing or unreadable, so callers
    * receive null entries.
    */
   public static Image loadImage( String path )
   {
      try
      {
         return Image.createImage( path );
      }
      catch ( Exception e )
      {
         return null;
      }
   }

   /**
    * Loads count images named /path/i.png; count 8 with "text" gives /text/0.png to /text/7.png,
    * and missing files leave null entries.
    */
   public final Image[] loadNumberedImages( int count, String path )
   {
      Image[] images = new Image[count];
      for ( int i = 0; i < images.length; i++ )
      {
         images[i] = loadImage(
            (new StringBuffer()).append( "/" ).append( path ).append( "/" ).append( i ).append( ".png" ).toString()
         );
      }

      return images;
   }

    /**
     * 绘制网格
     */
   public final void drawGrid()
   {
      // Refreshes the DirectGraphics wrapper so it draws on the current paint's Graphics.
      directGraphics = DirectUtils.getDirectGraphics( currentGraphics );
      fillBackground( 9989129 );
      // One diamond per 16-pixel cell, with corners at the middle of each cell edge.
      int[] xs =
         {
            0, 8, 16, 8
         };
      int[] ys =
         {
            8, 0, 8, 16
         };

      // 13 columns by 11 rows cover 208 by 176 pixels. The origin is moved to each cell and moved
      // back, so the polygon coordinates stay cell-relative; the colour is an ARGB value passed
      // straight to fillPolygon.
      for ( byte row = 0; row < 11; row++ )
      {
         for ( byte col = 0; col < 13; col++ )
         {
            currentGraphics.translate( col * 16, row * 16 );
            directGraphics.fillPolygon( xs, 0, ys, 0, 4, -15104 );
            currentGraphics.translate( col * -16, row * -16 );
         }
      }
   }

   /**
    * Masking the sign bit keeps the remainder non-negative, giving 0 to bound - 1; bound must be
    * positive or this throws on zero.
    */
   public static int nextRandom( int bound )
   {
      return ( random.nextInt() & 0x7FFFFFFF ) % bound;
   }

   /**
    * Integer.MIN_VALUE negates to itself, so that one input comes back negative.
    */
   public static int abs( int x )
   {
      return x > 0 ? x : -x;
   }

   /**
    * Integer square root, digit by digit, testing one bit pair per step from bit 30 down; returns
    * floor(sqrt(n)), and 0 for n of 0 or below. For n = 10: at bit 4, 10 >= 4 so n = 6 and root =
    * 4; at bit 1, 6 >= 5 so n = 1 and root = 3; the result is 3.
    */
   public static final int isqrt( int n )
   {
      int root = 0;
      for ( int bit = 1 << 30; bit > 0; bit >>= 2 )
      {
         if ( n >= root + bit )
         {
            n -= root + bit;
            root = ( root >> 1 ) + bit;
         }
         else
         {
            root >>= 1;
         }
      }
      return root;
   }

   /**
    * Called once per paint in state 0: the logo for 25 paints (the first loads it), then the
    * second picture on black for 22 paints, one step that draws nothing, and at step 23 the sound
    * question and initGame. With ticks of at least 60 ms these phases last at least about 1.5 and
    * 1.3 seconds.
    */
   private void drawSplash()
   {
      if ( splashStep < 0 )
      {
         currentGraphics.setColor( 0xFFFFFF );
         currentGraphics.fillRect( 0, 0, 176, 208 );
         if ( animFrame == 0 )
         {
            currentGraphics.setColor( 0xFFFFFF );
            currentGraphics.fillRect( 0, 0, 176, 208 );
            splashImage = loadImage( "/logo.png" );
            currentGraphics.drawImage( splashImage, 88, 104, 3 );
         }
         else if ( animFrame < 25 )
         {
            currentGraphics.drawImage( splashImage, 88, 104, 3 );
         }
         else if ( animFrame >= 25 )
         {
            splashStep = 0;
            splashImage = null;
         }
         animFrame++;
         return;
      }
      if ( splashStep >= 0 && splashStep < 22 )
      {
         if ( splashStep == 0 )
         {
            uiRenderer.graphics = currentGraphics;
            splashImage = loadImage( "/cwa.png" );
         }
         fillBackground( 0 );
         currentGraphics.drawImage( splashImage, 88, 104, 3 );
      }
      else if ( splashStep > 22 )
      {
         splashImage = null;
         uiRenderer.choice = 0;
         gameState = 12;
         message = "是否开始音乐?";
         // initGame runs here, inside paint, once the splash is over.
         initGame();
      }
      splashStep++;
   }

   /**
    * Plays only when sound is on, a player exists and the id is not -1; the id also indexes
    * audio.sounds.
    */
   public final void playSound( int id, boolean loop )
   {
      if ( soundOn && audio != null && id != -1 )
      {
         musicPlaying = audio.play( id, audio.sounds[id], loop );
      }
   }

   /**
    * The result of stop replaces musicPlaying, so the loop's update sees the new state.
    */
   public final void stopSound()
   {
      if ( audio != null )
      {
         musicPlaying = audio.stop();
      }
   }

   /**
    * Decodes a resource of 16-bit characters into lines ending at '\n' (10); returns null if
    * decoding throws.
    */
   public static String[] decodeLines( byte[] data )
   {
      try
      {
         StringBuffer buffer = new StringBuffer( "" );
         int pos = 2;

         // two bytes per character, low byte first, after a two-byte header
         while ( pos < data.length )
         {
            int low;
            // Java bytes are signed, so negative values are lifted into 0 to 255 before they are
            // combined; low 0x41 with high 0x00 gives 'A'.
            if ( ( low = data[pos++] ) < 0 )
            {
               low += 256;
            }

            // With an odd byte count this second read runs past the array; the exception is caught
            // below and null is returned.
            int high;
            if ( ( high = data[pos++] ) < 0 )
            {
               high += 256;
            }

            buffer.append( (char)( low + ( high << 8 ) ) );
         }

         String text = buffer.toString();
         Vector lines = new Vector();
         int end = 0;
         int start = 0;

         // end advances in step with idx, so each newline at idx emits the characters from start
         // up to it, and the next line starts just after it.
         for ( int idx = 0; idx < text.length(); idx++ )
         {
            if ( text.charAt( idx ) == 10 || idx == text.length() )
            {

               lines.addElement( text.substring( start, end ) );
               start = end + 1;
            }

            end++;
         }

         // The Vector is copied into an exact-size array.
         String[] texts = new String[lines.size()];

         for ( int k = 0; k < lines.size(); k++ )
         {
            texts[k] = (String)lines.elementAt( k );
         }

         return texts;
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Opens the help menu (state 40, substate 3) on its topic list, seven lines per page. Entry 0
    * of menuItems is the title and the others are topics; mode decides where the right soft key
    * returns.
    */
   public final void openMenu( int mode )
   {
      gameState = 40;
      subState = 3;
      animFrame = 0;
      selectedItem = 0;
      menuMode = mode;
      drawPhase = 0;
      uiRenderer.pageSize = 7;
      uiRenderer.menuItems = new String[]
      {
         "游戏帮助", "游戏简介", "操作说明", "属性相克", "异常状态", "捕获炼成", "其他"
      };
   }

   /**
    * Shows one section of the "help" resource per call, wrapped at 144 pixels, then moves
    * helpIndex on; with three sections, successive calls show 0, 1, 2, 0.
    */
   public final void loadHelpText()
   {
      uiRenderer.lineOffset = 0;
      String[] sections = uiRenderer.splitLines(
         uiRenderer.loadText( "help" )
      );
      textLines = wrapText( sections[helpIndex], 144 );
      //取下一段内容
      helpIndex++;
      if ( helpIndex >= sections.length )
      {
         helpIndex = 0;
      }
   }

   /**
    * Greedy wrap: characters move one at a time from input to line until the next would exceed
    * maxPixelWidth in the small font, then the line is stored and that character is retried on a
    * new line. '#' ends a line early unless the line is empty, and a width of 0 turns measuring
    * off. Empty text yields an empty array; the scratch array holds at most 100 lines.
    */
   public static StringBuffer[] wrapText( String text, int maxPixelWidth )
   {
      StringBuffer[] segments = new StringBuffer[100];
      StringBuffer line = new StringBuffer();
      StringBuffer input = new StringBuffer( text );
      short length = (short)text.length();
      byte segIdx = -1;
      boolean doNewline = false;

      // i counts characters consumed; the i-- on overflow keeps the loop from skipping the
      // character left waiting in input.
      for ( int i = 0; i < length; i++ )
      {
         // '#' forces a line break
         if ( input.charAt( 0 ) == 35 && line.length() != 0 )
         {
            input.deleteCharAt( 0 );
            doNewline = true;
            segIdx++;
         }
         else
         {
            line.append( input.charAt( 0 ) );
            if ( maxPixelWidth == 0 || font.stringWidth( line.toString() ) <= maxPixelWidth )
            {
               input.deleteCharAt( 0 );
            }
            else if ( maxPixelWidth != 0 )
            {
               i--;
               line.deleteCharAt( line.length() - 1 );
               doNewline = true;
               segIdx++;
            }
            else
            {
               input.deleteCharAt( 0 );
            }
            // The last character stores whatever line is open. For "ab#cd" with a wide limit, '#'
            // stores "ab", then 'd' at the last index stores "cd".
            if ( i == length - 1 && !doNewline )
            {
               doNewline = true;
               segIdx++;
            }
         }
         if ( doNewline )
         {
            doNewline = false;
            segments[segIdx] = line;
            line = new StringBuffer();
         }
      }

      // Trims to the segIdx + 1 lines actually filled.
      StringBuffer[] result = new StringBuffer[segIdx + 1];
      System.arraycopy( segments, 0, result, 0, segIdx + 1 );
      return result;
   }

   /**
    * Lets one key through and then blocks for three loop ticks. A pass sets keyDelay to 3 and run
    * lowers it each tick, so a caller checking every tick passes again on the fourth tick (at
    * least 180 ms later); keyReleased clears the delay early.
    */
   public final boolean isKeyBlocked()
   {
      if ( keyDelay == 0 )
      {
         keyDelay = 3;
         return false;
      }
      return true;
   }
}
