/*
 * Keeps a player's best and latest score, with login details, in a record store whose name comes
 * from a prefix, and keeps a packed game state in a separate store named "RPG Database". The
 * two-argument constructor reads the first record of the score store. If that read fails for any
 * reason, it writes a fresh record with the current scores and a timestamp, and saveScore later
 * overwrites record id 1 with the same field order. The no-argument constructor seeds the game
 * store with a default record when the store is empty, saveStats appends a record in the same
 * layout, and loadStats unpacks the first enumerated record into stats. Every store that is opened
 * is closed in a finally block, and exceptions are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScore {
	/**
	 * Index 0 is the best score, meaning the lowest nonzero one, and index 1 is the most recent;
	 * both are written as shorts.
	 */
	public short[] scores = {0,0};
	public short uploaded;
	public String storePrefix = ""; 
	public String playerName = "";
	public String phoneNumber = ""; 
	public String password = "";
	
	/**
	 * Creation time in milliseconds as decimal text; it is set only when a new score record is
	 * written, and saveScore writes it back unchanged.
	 */
	public String stamp = "";
  
  /* Load the highscore, creating it if missing */
	public HighScore(String storePrefix, String playerName) {
		this.storePrefix = storePrefix;
		// An empty name keeps the empty default, but a name read from an existing record below
		// replaces either value.
		if( !playerName.equals("") ) {
			this.playerName = playerName;
		}
		
		RecordStore recordStore = null;

    RecordEnumeration re   = null;
    ByteArrayOutputStream baios = null;
    ByteArrayInputStream bais   = null;
    
    DataOutputStream dos = null;
    DataInputStream dis = null;

    byte[] rec = null;
    try {
    	// Each prefix gets its own store name, so different prefixes keep separate scores; the
    	// true argument creates the store when it is absent.
    	recordStore = RecordStore.openRecordStore(this.storePrefix + "RPGHIGHSCORE", true);
    	re = recordStore.enumerateRecords(null, null, true);

      // Reads only the first record the enumeration yields; an empty store makes nextRecordId
      // throw, which sends control to the catch that writes the initial record.
      bais = new ByteArrayInputStream(recordStore.getRecord(re.nextRecordId()));
      dis  = new DataInputStream(bais);
      // The read order must match what the catch block and saveScore write: three shorts, then
      // four UTF strings.
      this.scores[0] = dis.readShort();
      this.scores[1] = dis.readShort();
      this.uploaded          = dis.readShort();
      this.stamp          = dis.readUTF();
      this.playerName     = dis.readUTF();
      this.phoneNumber    = dis.readUTF();
      this.password      = dis.readUTF();
      
      recordStore.closeRecordStore();
    } catch (Exception e) {       
      try {
        // Any failure above lands here, including a missing or short record. Scores stay zero
        // unless part of the read already succeeded, uploaded is written as 0, and a new timestamp
        // is taken.
        baios = new ByteArrayOutputStream();
        dos = new DataOutputStream(baios);
        dos.writeShort(this.scores[0]);
        dos.writeShort(this.scores[1]);
        dos.writeShort(0);
        this.stamp = (new Date().getTime()) + "";
        dos.writeUTF(this.stamp);
        dos.writeUTF(this.playerName);
        dos.writeUTF(this.phoneNumber);
        dos.writeUTF(this.password);
        dos.flush();
        dos.close();
        rec = baios.toByteArray();
        // The first record added to a new store gets id 1, which is the id saveScore overwrites.
        recordStore.addRecord(rec, 0, rec.length);
      } catch (Exception ex) { } 
    } finally {
    	if (recordStore != null) {
    		try { recordStore.closeRecordStore(); } catch(Exception ignore) { }
    		recordStore = null;
    	}
    }
	}
	
	/* Create a new statistic database */
	public HighScore() {
		RecordStore recordStore = null;
    ByteArrayOutputStream baios = null;
    
    DataOutputStream dos = null;

    byte[] rec = null;
    try {
    	recordStore = RecordStore.openRecordStore("RPG Database", true);
    	
    	// Seeds only an empty store, so an existing save is left alone. Following the saveStats
    	// layout, the first four slots get 31, 10, 0, 1, the next four get 15, 31, 0, 1, the int
    	// slot gets 50, and play time gets 0.
    	if ( recordStore.getNumRecords() < 1) {
        baios = new ByteArrayOutputStream();
        dos = new DataOutputStream(baios);
        dos.writeShort(31);
        dos.writeShort(10);
        dos.writeInt(0);
        dos.writeShort(1);
        dos.writeShort(15);
        dos.writeShort(31);
        dos.writeInt(0);
        dos.writeShort(1);
        dos.writeInt(50);
        // The 19 bytes are 9 item bytes, encounterId, stage and 8 story flags, as saveStats writes.
        for(int i = 0; i < 19; i++) {
          dos.writeByte(0);
        }
        dos.writeInt(0);
        dos.close();
        rec = baios.toByteArray();
        recordStore.addRecord(rec, 0, rec.length);
      }
    } catch (Exception ex) { } finally {
    	if (recordStore != null) {
    		try { recordStore.closeRecordStore(); } catch(Exception ignore) { }
    		recordStore = null;
    	}
    }
	}
	
	/**
	 * A missing store throws and is ignored; the no-argument constructor recreates and reseeds the
	 * store.
	 */
	public static void deleteDatabase() {
		try { RecordStore.deleteRecordStore("RPG Database"); } catch(Exception ignore) { }
	}
	       
	/**
	 * Filled by loadStats in saveStats order: 0 to 3 hero, 4 to 7 ally, 8 gold, 9 to 27 the
	 * nineteen single bytes, 29 play time.
	 */
	public int[] stats = new int[30];
  
  public final void loadStats() {
  	RecordStore recordStore = null;
    RecordEnumeration re   = null;
    ByteArrayInputStream bais   = null;
    
    DataInputStream dis = null;

    try {
    	recordStore = RecordStore.openRecordStore("RPG Database", true);
    	re = recordStore.enumerateRecords(null, null, true);

      bais = new ByteArrayInputStream(recordStore.getRecord(re.nextRecordId()));
      dis  = new DataInputStream(bais);
      
      // A new array is made on each read, so a read that fails partway leaves the fields not yet
      // read at zero instead of keeping old values.
      stats = new int[30];
      stats[0] = dis.readShort();
      stats[1] = dis.readShort();
      stats[2] = dis.readInt();
      stats[3] = dis.readShort();
      stats[4] = dis.readShort();
      stats[5] = dis.readShort();
      stats[6] = dis.readInt();
      stats[7] = dis.readShort();
      stats[8] = dis.readInt();
      // readByte sign-extends, so a value saved as 200 comes back as -56.
      for(int i = 9; i < 28; i++) {
      	stats[i] = dis.readByte();
      }
      stats[29] = dis.readInt();
      
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) { } finally {
    	if (recordStore != null) {
    		try { recordStore.closeRecordStore(); } catch(Exception ignore) { }
    	}
    }
  }
  
  /**
   * Adds a new record on every call. hero and ally need at least 4 entries, items 9 and storyFlags
   * 8, or the exception is swallowed and nothing is saved. Only the low 16 or 8 bits of each int
   * are written for shorts and bytes.
   */
  public static void saveStats(int[] hero, int[] ally, int[] items, 
  		int gold, int encounterId, int stage, int[] storyFlags, int playTime) {
  	RecordStore recordStore = null;
    ByteArrayOutputStream baios = null;
    
    DataOutputStream dos = null;
    
    int i;

    byte[] rec = null;
    try {
    	recordStore = RecordStore.openRecordStore("RPG Database", true);
    	
    	baios = new ByteArrayOutputStream();
      dos = new DataOutputStream(baios);
      
      dos.writeShort(hero[0]);
      dos.writeShort(hero[1]);
      dos.writeInt(hero[2]);
      dos.writeShort(hero[3]);
      dos.writeShort(ally[0]);
      dos.writeShort(ally[1]);
      dos.writeInt(ally[2]);
      dos.writeShort(ally[3]);
      dos.writeInt(gold);
      for(i = 0; i < 9; i++) {
      	dos.writeByte(items[i]);
      }
      dos.writeByte(encounterId);
      dos.writeByte(stage);
      for(i = 0; i < 8; i++) {
      	dos.writeByte(storyFlags[i]);
      }
      dos.writeInt(playTime);
      dos.close();
      
      rec = baios.toByteArray();
      recordStore.addRecord(rec, 0, rec.length);
    } catch (Exception ex) { } finally {
    	if (recordStore != null) {
    		try { recordStore.closeRecordStore(); } catch(Exception ignore) { }
    		recordStore = null;
    	}
    }
  }
  
  /**
   * With best 0 any score is taken; with best 120, a score of 95 replaces it and 140 does not.
   * parseShort throws for values outside -32768 to 32767, before the store is touched, and that
   * exception is not caught here.
   */
  public final void saveScore(int score, int uploaded, String name, String phoneNumber) {
  	if( score < this.scores[0] || this.scores[0] == 0) {
  		this.scores[0] = Short.parseShort(score+"");
  	}
  	this.scores[1] = Short.parseShort(score+"");
  	
  	this.uploaded 					 = Short.parseShort(uploaded+"");
  	this.playerName          = name;
  	this.phoneNumber           = phoneNumber;
  	
  	RecordStore recordStore = null;

    ByteArrayOutputStream baios = null;

    DataOutputStream dos = null;
    
    byte[] rec;
    
    try {
    	recordStore = RecordStore.openRecordStore(this.storePrefix + "RPGHIGHSCORE", true);

      baios = new ByteArrayOutputStream();
      dos = new DataOutputStream(baios);
      
      dos.writeShort(this.scores[0]);
      dos.writeShort(this.scores[1]);
      dos.writeShort(this.uploaded);
      dos.writeUTF(this.stamp);
      dos.writeUTF(this.playerName);
      dos.writeUTF(this.phoneNumber);
      dos.writeUTF(this.password);
      dos.flush();
      dos.close();
      rec = baios.toByteArray();
      // If record id 1 does not exist, the exception is swallowed and nothing is stored, although
      // the fields above are already updated.
      recordStore.setRecord(1, rec, 0, rec.length);
    } catch (Exception ignore) { } finally {
    	if (recordStore != null) {
    		try { recordStore.closeRecordStore(); } catch(Exception ignore) { }
    		recordStore = null;
    	}
    }
  }
}
