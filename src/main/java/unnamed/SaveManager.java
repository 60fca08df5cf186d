/*
 * Keeps the game's profile, settings and score table in the record store named CANNONBALL, one
 * record each. Record 1 holds the last-host flag and URL, record 2 the sound, music, vibration and
 * time-limit settings, and record 3 every score entry. initRecords must run before any load or
 * save, since those open the store without creating it and address records 1 to 3 by id. Each load
 * reads fields in the order its save writes them. The single instance also loads four display
 * strings from /text/rms.dat when first requested.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

    /**
     * Created on the first getInstance call.
     */
    private static SaveManager instance;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrationOn;
    public int timeLimitIndex;
    /**
     * Filled by loadText from the first four lines of /text/rms.dat, in field order; null until
     * getInstance has run once.
     */
    public static String onText;
    public static String offText;
    public static String secondsText;
    public static String noLimitText;

    /**
     * Seconds indexed by timeLimitIndex; initRecords defaults to index 2, 120 seconds.
     */
    public static final int[] timeLimits = {60, 90, 120, 150, 180, -1};

    /**
     * Persisted in record 1 together with hasLastHost.
     */
    public String lastHostUrl;
    public boolean hasLastHost;

    private SaveManager() {
    }

    public static final SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
            // loadText runs only here, once for the instance.
            instance.loadText();
        }
        return instance;
    }

    private void loadText() {

        String[] lines = GameCanvas.readLines("/text/rms.dat", 4);
        onText = lines[0];
        offText = lines[1];
        secondsText = lines[2];
        noLimitText = lines[3];

    }

    public final void initRecords() {
        try {
            RecordStore rs;
            // A record store gives the first added record id 1 and counts up, so in a fresh store
            // the three adds below get ids 1, 2 and 3, the ids the loads and saves use.
            if ((rs = RecordStore.openRecordStore("CANNONBALL", true)).getNumRecords() == 0) {
                lastHostUrl = "";
                hasLastHost = false;
                ByteArrayOutputStream bos;
                DataOutputStream dos;
                (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeBoolean(hasLastHost);
                dos.writeUTF(lastHostUrl);
                byte[] data;
                rs.addRecord(data = bos.toByteArray(), 0, data.length);
                dos.close();
                bos.close();
            }
            // Each check sees the count left by the previous step. An empty store is filled to
            // three records in one call, a store with one or two records gets only the missing
            // ones, and a store with three is untouched.
            if (rs.getNumRecords() == 1) {
                soundOn = true;
                musicOn = false;
                // Default settings for a new store: sound on, music off, vibration on, time limit
                // 2 (120 seconds).
                vibrationOn = true;
                timeLimitIndex = 2;
                ByteArrayOutputStream bos;
                DataOutputStream dos;
                (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeBoolean(soundOn);
                dos.writeBoolean(musicOn);
                dos.writeBoolean(vibrationOn);
                dos.writeInt(timeLimitIndex);
                byte[] data;
                rs.addRecord(data = bos.toByteArray(), 0, data.length);
                dos.close();
                bos.close();
            }
            if (rs.getNumRecords() == 2) {
                // Game's scores array must already exist; each slot is replaced by a fresh reset
                // entry so record 3 starts from defaults.
                for (int i = 0; i < Game.getInstance().scores.length; i++) {
                    Game.getInstance().scores[i] = new ScoreEntry();
                    Game.getInstance().scores[i].reset();
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Per entry: active, rank, name as UTF, level, the initials bytes with no length
                // prefix, flags, score, bestScore. loadScores relies on a new entry's initials
                // array having the same length.
                for (int j = 0; j < Game.getInstance().scores.length; j++) {
                    dos.writeBoolean(Game.getInstance().scores[j].active);
                    dos.writeByte(Game.getInstance().scores[j].rank);
                    dos.writeUTF(Game.getInstance().scores[j].name);
                    dos.writeByte(Game.getInstance().scores[j].level);
                    dos.write(Game.getInstance().scores[j].initials);
                    dos.writeByte(Game.getInstance().scores[j].flags);
                    dos.writeInt(Game.getInstance().scores[j].score);
                    dos.writeInt(Game.getInstance().scores[j].bestScore);
                }
                byte[] data;
                rs.addRecord(data = bos.toByteArray(), 0, data.length);
                dos.close();
                bos.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Memory only; saveProfile writes it to record 1.
     */
    public final void setLastHostUrl(String n) {
        lastHostUrl = n;
        hasLastHost = true;
    }

    public final void loadProfile() {
        try {
            RecordStore rs;
            byte[] data;
            DataInputStream dis;
            // On failure the fields keep their old values, or those read before the error.
            data = (rs = RecordStore.openRecordStore("CANNONBALL", false)).getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            hasLastHost = dis.readBoolean();
            lastHostUrl = dis.readUTF();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveProfile() {
        try {
            RecordStore rs;
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            rs = RecordStore.openRecordStore("CANNONBALL", false);
            (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeBoolean(hasLastHost);
            dos.writeUTF(lastHostUrl);
            byte[] data;
            // setRecord replaces record 1 whole, so its size follows the URL length.
            rs.setRecord(1, data = bos.toByteArray(), 0, data.length);
            dos.close();
            bos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void loadSettings() {
        try {
            RecordStore rs;
            byte[] data;
            DataInputStream dis;
            data = (rs = RecordStore.openRecordStore("CANNONBALL", false)).getRecord(2);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            soundOn = dis.readBoolean();
            // The stored music flag is read only to keep the stream aligned; musicOn is always
            // false after loading, whatever was saved.
            dis.readBoolean();
            musicOn = false;
            vibrationOn = dis.readBoolean();
            timeLimitIndex = dis.readInt();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveSettings() {
        try {
            RecordStore rs;
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            rs = RecordStore.openRecordStore("CANNONBALL", false);
            (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeBoolean(soundOn);
            // musicOn is still written, keeping the layout that loadSettings and initRecords use.
            dos.writeBoolean(musicOn);
            dos.writeBoolean(vibrationOn);
            dos.writeInt(timeLimitIndex);
            byte[] data;
            rs.setRecord(2, data = bos.toByteArray(), 0, data.length);
            dos.close();
            bos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadScores() {
        try {
            RecordStore rs;
            byte[] data;
            DataInputStream dis;
            data = (rs = RecordStore.openRecordStore("CANNONBALL", false)).getRecord(3);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // Reads one entry per slot of Game's current scores array, so its length must match
            // the count written; dis.read fills the fresh entry's initials array.
            for (int i = 0; i < Game.getInstance().scores.length; i++) {
                Game.getInstance().scores[i] = new ScoreEntry();
                Game.getInstance().scores[i].active = dis.readBoolean();
                Game.getInstance().scores[i].rank = dis.readByte();
                Game.getInstance().scores[i].name = dis.readUTF();
                Game.getInstance().scores[i].level = dis.readByte();
                dis.read(Game.getInstance().scores[i].initials);
                Game.getInstance().scores[i].flags = dis.readByte();
                Game.getInstance().scores[i].score = dis.readInt();
                Game.getInstance().scores[i].bestScore = dis.readInt();
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveScores() {
        try {
            RecordStore rs;
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            rs = RecordStore.openRecordStore("CANNONBALL", false);
            dos = new DataOutputStream(bos = new ByteArrayOutputStream());
            for (int j = 0; j < Game.getInstance().scores.length; j++) {
                dos.writeBoolean(Game.getInstance().scores[j].active);
                dos.writeByte(Game.getInstance().scores[j].rank);
                dos.writeUTF(Game.getInstance().scores[j].name);
                dos.writeByte(Game.getInstance().scores[j].level);
                dos.write(Game.getInstance().scores[j].initials);
                dos.writeByte(Game.getInstance().scores[j].flags);
                dos.writeInt(Game.getInstance().scores[j].score);
                // bestScore is raised to score in memory as well as in the record, so a save also
                // updates the live table.
                if (Game.getInstance().scores[j].score > Game.getInstance().scores[j].bestScore) {
                    Game.getInstance().scores[j].bestScore = Game.getInstance().scores[j].score;
                }
                dos.writeInt(Game.getInstance().scores[j].bestScore);
            }
            byte[] data;
            rs.setRecord(3, data = bos.toByteArray(), 0, data.length);
            dos.close();
            bos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
