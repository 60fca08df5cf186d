/*
 * Lazily built singleton that owns the match objects both screens share and the in-match texts.
 * The first getInstance call runs the constructor, which creates the six balls and reads 24 lines
 * from /text/game.dat. Those lines are assigned strictly in file order: 18 named texts, then the
 * six option names. Reordering either the file or the assignments shifts every text after the
 * change.
 */
package unnamed;

import java.util.Random;

/**
 * Singleton holding what both match screens share: the balls, the two cannons, the power item,
 * the puck, the block field, the three save slots and the in-match texts read from
 * /text/game.dat.
 */
public final class Game {
   private static Game instance;
   public final Random random = new Random();
   public final Sprite2[] balls = new Sprite2[6];
   public final Cannon leftCannon = new Cannon();
   public final Cannon rightCannon = new Cannon();
   public final ItemSprite powerItem = new ItemSprite();
   public final Sprite puck = new Sprite();
   public final BlockField bumpers = new BlockField();
   /**
    * The constructor leaves all three slots null; something must assign a ScoreEntry before a slot
    * is read, as the tests do with scores[0].
    */
   public final ScoreEntry[] scores = new ScoreEntry[3];
   public String titleText;
   public String accuracyLabel;
   public String strengthLabel;
   public String phaseOne;
   public String phaseTwo;
   public String phaseThree;
   public String phaseFour;
   public String phaseFive;
   public String phaseSix;
   public String pauseText;
   public String statusText;
   public String readyText;
   public String winText;
   public String loseText;
   public String exitLine;
   public String exitButton;
   public String optionLine;
   public String optionButton;
   public String[] optionNames = new String[6];

   private Game() {
      for (int i = 0; i < balls.length; i++) {
         balls[i] = new Sprite2();
      }

      // 24 is exactly the 18 named texts plus the 6 option names that the index i consumes below.
      String[] lines = GameCanvas.readLines("/text/game.dat", 24);
      int i = 0;
      titleText = lines[i++];
      accuracyLabel = lines[i++];
      strengthLabel = lines[i++];
      phaseOne = lines[i++];
      phaseTwo = lines[i++];
      phaseThree = lines[i++];
      phaseFour = lines[i++];
      phaseFive = lines[i++];
      phaseSix = lines[i++];
      pauseText = lines[i++];
      statusText = lines[i++];
      readyText = lines[i++];
      winText = lines[i++];
      loseText = lines[i++];
      exitLine = lines[i++];
      exitButton = lines[i++];
      optionLine = lines[i++];
      optionButton = lines[i++];
      for (int k = 0; k < optionNames.length; k++) {
         optionNames[k] = lines[i++];
      }
   }

   public static final Game getInstance() {
      // Constructing here also loads the text file, so the first caller pays for that read.
      if (instance == null) {
         instance = new Game();
      }

      return instance;
   }
}
