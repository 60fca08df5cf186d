package unnamed;

/**
 * One save slot. initials holds a flag per stage: 0 playable, 1 locked (skipped on stage
 * select), 2 shown but not playable; flags is the stage last chosen.
 */
public final class ScoreEntry {
   public boolean active;
   public byte rank;
   public String name;
   public byte level;
   public byte[] initials = new byte[10];
   public byte flags;
   public int score;
   public int bestScore;

   /**
    * Empties the slot.
    */
   public final void reset() {
      active = false;
      rank = 0;
      // An empty slot has an empty name, not null.
      name = "";
      level = 0;
      for (int i = 0; i < initials.length; i++) {
         initials[i] = 0;
      }
      flags = 0;
      score = 0;
      bestScore = 0;
   }

   /**
    * A new player in this slot: difficulty, name and figure; only the first stage is open.
    */
   public final void fill(byte rank, String name, byte level) {
      reset();
      this.rank = rank;
      this.name = name;
      this.level = level;
      // Starts at 1: stage 0 stays 0, which is playable, and stages 1 to 9 are locked.
      for (int i = 1; i < initials.length; i++) {
         initials[i] = 1;
      }
      active = true;
   }
}
