/*
 * Lazily created singleton holding the game's images. They are loaded from PNG resources in groups
 * and released by nulling fields, so the garbage collector can reclaim them. Each loader catches
 * any exception and prints its trace. A missing or undecodable file therefore leaves that field,
 * and any later one in the same method, at its previous value (null on first load) instead of
 * failing. Several loaders skip fields that are already set, so repeated calls keep those images.
 * Release methods undo loaders in groups: releaseLogo after the logo and title loaders,
 * releaseStageAssets after loadGameAssets, and releaseGameAssets after the ball, item, stadium and
 * background loaders.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameImages {
   public Image logo1;
   public Image logo2;
   public Image splashImage;
   public Image splashBg;
   public Image selectBar;
   public Image titleImage;
   public Image copyrightImage;
   /**
    * Indexed by the IDX_ constants below; null until loadButtons runs.
    */
   public Image[] buttonImages;

   /**
    * Slot numbers into buttonImages; IDX_NONE is -1 and is not a valid slot. These fields are not
    * final, so changing one changes which slot loadButtons fills.
    */
   public static int IDX_NONE = -1;
   public static int IDX_OK = 0;
   public static int IDX_BACK = 1;
   public static int IDX_BACK_ALT = 2;
   public static int IDX_YES = 3;
   public static int IDX_NO = 4;
   public static int IDX_PAUSE = 5;
   public static int IDX_OPTIONS = 6;
   public static int IDX_RESUME = 7;
   public static int IDX_RESTART = 8;
   public static int IDX_MENU = 9;
   public static int IDX_SAVE = 10;
   public static int IDX_CHANGE = 11;

   public Image arrowImage;
   public Image cannonBot;
   public Image arrowRotA;
   public Image arrowRotB;
   public Image cannonBarrelA;
   public Image cannonBarrelB;
   /**
    * Set on the first getInstance call and never cleared, so the same object survives every
    * release call.
    */
   private static GameImages instance;
   public Image slotImage;
   public Image[] stagePlain;
   public Image[] stageOutline;
   public Image planetLine;
   public Image ball;
   public Image blocks;
   public Image specialType1;
   public Image specialType2;
   public Image coinGold;
   public Image coinSilver;
   public Image multiball2;
   public Image multiball3;
   public Image sizeItem;
   public Image item;
   public Image blockEffect;
   public Image firecracker;
   public Image timeImage;
   public Image unlimitImage;
   public Image roundWin;
   public Image scoreImage;
   public Image stadiumTop;
   public Image stadiumBottom;
   public Image stadiumLeft;
   public Image stadiumRight;
   public Image background;

   private GameImages() {
   }

   /**
    * The constructor is private, so this is the only way to reach the object; the first call
    * creates it.
    */
   public static final GameImages getInstance() {
      if (instance == null) {
         instance = new GameImages();
      }

      return instance;
   }

   /**
    * If logo1 fails to load, logo2 is not attempted and keeps its prior value.
    */
   public final void loadLogo() {
      try {
         this.logo1 = Image.createImage("/images/01_logo1.png");
         this.logo2 = Image.createImage("/images/01_logo2.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Skips the decode when splashBg is already set, so calling this before loadGameAssets spares
    * that method the same load.
    */
   public final void loadSplashBg() {
      try {
         if (this.splashBg == null) {
            this.splashBg = Image.createImage("/images/02_splash_bg.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadTitleScreen() {
      try {
         this.copyrightImage = Image.createImage("/images/01_copyright.png");
         this.titleImage = Image.createImage("/images/02_title.png");
         this.splashImage = Image.createImage("/images/01_splash.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadButtons() {
      try {
         // Twelve slots cover IDX_OK (0) through IDX_CHANGE (11); a fresh array replaces any
         // earlier one on each call.
         this.buttonImages = new Image[12];
         this.buttonImages[IDX_OK] = Image.createImage("/images/01_sub_ok.png");
         this.buttonImages[IDX_BACK] = Image.createImage("/images/01_sub_back.png");
         // Same file as IDX_BACK, decoded again into a separate Image object.
         this.buttonImages[IDX_BACK_ALT] = Image.createImage("/images/01_sub_back.png");
         this.buttonImages[IDX_YES] = Image.createImage("/images/01_sub_yes.png");
         this.buttonImages[IDX_NO] = Image.createImage("/images/01_sub_no.png");
         this.buttonImages[IDX_PAUSE] = Image.createImage("/images/01_sub_pause.png");
         this.buttonImages[IDX_OPTIONS] = Image.createImage("/images/01_sub_options.png");
         this.buttonImages[IDX_RESUME] = Image.createImage("/images/01_sub_resume.png");
         this.buttonImages[IDX_RESTART] = Image.createImage("/images/01_sub_restart.png");
         this.buttonImages[IDX_MENU] = Image.createImage("/images/01_sub_menu.png");
         this.buttonImages[IDX_SAVE] = Image.createImage("/images/01_sub_save.png");
         this.buttonImages[IDX_CHANGE] = Image.createImage("/images/01_sub_change.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops the images set by loadLogo and loadTitleScreen except titleImage, which stays loaded.
    */
   public final void releaseLogo() {
      this.logo1 = null;
      this.logo2 = null;
      this.splashImage = null;
      this.copyrightImage = null;
   }

   public final void loadGameAssets() {
      int i;
      try {
         this.slotImage = Image.createImage("/images/02_slot.png");
         if (this.splashBg == null) {
            this.splashBg = Image.createImage("/images/02_splash_bg.png");
         }

         this.arrowImage = Image.createImage("/images/02_arrow.png");
         Image.createImage(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 1);
         // In MIDP, transform 6 is Sprite.TRANS_ROT270 and 5 is TRANS_ROT90. These copies are made
         // once and releaseStageAssets does not clear them, nor selectBar, so later calls reuse
         // them even though arrowImage is decoded again.
         if (this.arrowRotA == null) {
            this.arrowRotA = Image.createImage(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6);
         }

         if (this.arrowRotB == null) {
            this.arrowRotB = Image.createImage(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5);
         }

         if (this.selectBar == null) {
            this.selectBar = Image.createImage("/images/02_selectbar.png");
         }

         // Ten stage slots; indices 1, 5 and 6 are skipped below and stay null, so drawing code
         // must not read them.
         this.stagePlain = new Image[10];
         this.stageOutline = new Image[10];

         for(i = 0; i < this.stagePlain.length; ++i) {
            if (i != 1 && i != 5 && i != 6) {
               // File names are one-based: i = 3 loads 03_stage_4_2.png here and 03_stage_4_1.png
               // for the outline.
               this.stagePlain[i] = Image.createImage("/images/03_stage_" + (i + 1) + "_2" + ".png");
               this.stageOutline[i] = Image.createImage("/images/03_stage_" + (i + 1) + "_1" + ".png");
            }
         }

         // Reloaded after releaseStageAssets, which clears it.
         if (this.cannonBot == null) {
            this.cannonBot = Image.createImage("/images/03_cannonbot.png");
         }

         this.planetLine = Image.createImage("/images/03_planet_line.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Arguments are zero-based and cross over: barrel A uses second and barrel B uses first. With
    * first = 0 and second = 2 it loads 03_cannonbot_3_a.png and 03_cannonbot_1_b.png. Both fields
    * are replaced on every call.
    */
   public final void loadCannonBot(int first, int second) {
      try {
         this.cannonBarrelA = Image.createImage("/images/03_cannonbot_" + (second + 1) + "_a" + ".png");
         this.cannonBarrelB = Image.createImage("/images/03_cannonbot_" + (first + 1) + "_b" + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadBallAssets() {
      try {
         this.ball = Image.createImage("/images/03_ball.png");
         this.blocks = Image.createImage("/images/03_blocks.png");
         this.specialType1 = Image.createImage("/images/03_special_type1.png");
         this.specialType2 = Image.createImage("/images/03_special_type2.png");
         this.blockEffect = Image.createImage("/images/03_blockeffect.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadItemAssets() {
      try {
         this.coinGold = Image.createImage("/images/03_coin_gold.png");
         this.coinSilver = Image.createImage("/images/03_coin_silver.png");
         this.multiball2 = Image.createImage("/images/03_multiball2.png");
         this.multiball3 = Image.createImage("/images/03_multiball3.png");
         this.sizeItem = Image.createImage("/images/03_size.png");
         this.item = Image.createImage("/images/03_item.png");
         this.scoreImage = Image.createImage("/images/03_score.png");
         this.roundWin = Image.createImage("/images/03_roundwin.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadStadiumAssets() {
      try {
         this.firecracker = Image.createImage("/images/03_firecracker.png");
         this.stadiumTop = Image.createImage("/images/03_stadium_top.png");
         this.stadiumBottom = Image.createImage("/images/03_stadium_bottom.png");
         this.stadiumLeft = Image.createImage("/images/03_stadium_left.png");
         this.stadiumRight = Image.createImage("/images/03_stadium_right.png");
         this.timeImage = Image.createImage("/images/03_time.png");
         this.unlimitImage = Image.createImage("/images/03_unlimit.png");
         Image.createImage("/images/03_trophy.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears what loadGameAssets set, except arrowRotA, arrowRotB and selectBar, which stay cached.
    */
   public final void releaseStageAssets() {
      this.slotImage = null;
      this.arrowImage = null;
      this.cannonBot = null;
      this.stagePlain = null;
      this.stageOutline = null;
      this.planetLine = null;
      this.splashBg = null;
   }

   /**
    * Also drops the image set by loadBackground.
    */
   public final void releaseGameAssets() {
      this.background = null;
      this.ball = null;
      this.blocks = null;
      this.specialType1 = null;
      this.specialType2 = null;
      this.blockEffect = null;
      this.coinGold = null;
      this.coinSilver = null;
      this.multiball2 = null;
      this.multiball3 = null;
      this.sizeItem = null;
      this.item = null;
      this.scoreImage = null;
      this.roundWin = null;
      this.firecracker = null;
      this.timeImage = null;
      this.stadiumTop = null;
      this.stadiumBottom = null;
      this.stadiumLeft = null;
      this.stadiumRight = null;
      this.unlimitImage = null;
   }

   /**
    * Clearing the old background before decoding means the old and new images are not both
    * referenced while the new one loads. Stages 0 to 8 map to files 01 to 09; for example, stage 4
    * gives 03_background_05.png. Stage 9 and above all use 03_background_10.png. An interrupt
    * during the 100 ms sleep lands in the catch and leaves background null.
    */
   public final void loadBackground(int stage) {
      try {
         this.background = null;
         Thread.sleep(100L);
         if (stage < 9) {
            this.background = Image.createImage("/images/03_background_0" + (stage + 1) + ".png");
         } else {
            this.background = Image.createImage("/images/03_background_10.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same as loadSplashBg, but ignores a failure without printing anything.
    */
   public final void loadSplashBgQuietly() {
      try {
         if (this.splashBg == null) {
            this.splashBg = Image.createImage("/images/02_splash_bg.png");
         }
      } catch (Exception e) {
      }

   }
}
