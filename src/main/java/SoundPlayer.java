/*
 * Plays short tone sounds through the Nokia Sound API. The constructor turns hex strings into byte
 * arrays and builds one Sound per array, in array order; play and stop then address a sound by
 * that index. Any failure while loading or playing is caught and ignored, so a broken or missing
 * sound simply stays silent.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener {
  public boolean enabled = false;
	
  private Sound[] sound;

  public SoundPlayer() {
  	enabled = true;
  	// If loading fails, soundData is null, initSounds throws here, and sound stays null. Later
  	// play and stop calls then fail inside their own catch and do nothing.
  	try { initSounds(); } catch(Exception ignore) { }
  }
  
  public final void play(int id, int gain, int format, int loops){
    if (enabled == true) {
      try {
      	// Only format 1 plays; any other format does nothing. An id out of range throws inside the
      	// try and is ignored.
      	if (format == 1) {
        	sound[id].setGain(gain);
        	sound[id].play(loops); 
        }
      } catch (Exception ignore) { }
    }
  }

  public final void soundStateChanged( Sound sound, int event ){
  	
  }

  public final void stop(int id, int format) {
    try {
      // Stops only when format is 0.
      if (format == 0) { sound[id].stop(); }
    } catch (Exception ignore) { }
  }

  private void initSounds(){
    loadSoundData();
    sound = new Sound[soundData.length];
    for( int i = 0; i < soundData.length; ++i ) {
      // Each Sound is built from the tone data and initialised again with the same data, with this
      // object as its listener.
      sound[i] = new Sound( soundData[i], Sound.FORMAT_TONE);
      sound[i].setSoundListener(this);
      sound[i].init( soundData[i], Sound.FORMAT_TONE);
    }
  }

  /**
   * Stays null if any string fails to convert, which makes initSounds throw in the constructor.
   */
  public static byte[][] soundData;


  /**
   * Turns each pair of hex digits into one byte: "7F" gives 127, and "FF" gives 255, which the
   * cast turns into -1. An odd length or a non-hex pair throws. The minus check is needed because
   * parseInt would accept a pair such as "-1".
   */
  private static byte[] hexToBytes(String str) throws Exception {
    if( ( str.length() % 2 ) != 0) {
      throw new Exception( "Must be an even number of hex digits" );
    }
    byte[] bytes = new byte[str.length() / 2];
    for( int i = 0; i < bytes.length; ++i ) {
      String s = str.substring( i * 2, i * 2 + 2 );
      if( s.charAt( 0 ) == '-' ) {
        throw new Exception( "Invalid hex digit: -" );
      }
      int x = 0;
      try{
        x = Integer.parseInt( s, 16 );
      } catch( NumberFormatException e ) {
        throw new Exception( "Invalid hex digits: " + s );
      }        
      bytes[i] = (byte)x;
    }
    return bytes;
  }

  /**
   * The array order sets the ids used by play. Any bad string leaves soundData null.
   */
  private static void loadSoundData(){
  	try {
	    byte[] soundData0
	      = hexToBytes(
	        "024A3A5525B9D1C9BC0400371CCAEA22C26C28C30826C28C228"
	        + "26C28C30826C28C22826C28C30826C28C22C3683282882C8000" );

	    byte[] soundData1
	      = hexToBytes(
	        "024A3A5D31BD8591A5B99C04001F1CCAEA22C26C28C364490628"
	        + "D20B20C209A000" );

	    byte[] soundData2
	      = hexToBytes(
	        "024A3A515185B1AC04000D1ECAE6A0A27000" );

	    byte[] soundData3
	      = hexToBytes(
	        "024A3A5905D1D1858DAC04000D22CAE6A06A06A000" );

	    byte[] soundData4
	      = hexToBytes(
	        "024A3A4D21A5D004000D22CAEA27035000" );
	    
	    byte[] soundData5
	      = hexToBytes(
	        "024A3A510D85CDD00400211ECAE5686A0A2742B449A828AD0E5125606A8000" );

	    byte[] soundData6
	      = hexToBytes(
	        "024A3A5131BDCD940400271CCAEA22C26C28C2282"
	        + "6C28C22826C28C22C3102D0290270228000" );

	    byte[] soundData7
	      = hexToBytes(
	        "024A3A4D5DA5B80400311CCAEA2B02902A828C2F02B02E82AC3"
	        + "302F0328490628CC0CC16490450488000" );

	    byte[] soundData8
	      = hexToBytes(
	        "024A3A590985D1D1B19404000B1ECAE612612000" );

	    soundData = new byte[][]{ 
	      soundData0, soundData1, soundData2, soundData3, soundData4, 
	      soundData5, soundData6, soundData7, soundData8 
	    };
  	} catch(Exception e) {
  		System.out.println("Sound not supported");
  	}
  }
}
