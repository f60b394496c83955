import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends FullCanvas implements Runnable {
    public static boolean[] flags = new boolean[3];
    public Thread gameThread;
    public boolean active;

    public MainMidlet midlet;
    public HighScore engine;

	public String message = "";
	public String detailText = "";
	public String bodyText = "";

	// 1 = send phone number, 2 = verify password, 3 = upload score
	public int mode = 1;

    public int counter = 0;

	public static GameMap map;
	public static byte[] bossTiles = new byte[10];
	public static Player player;
	public static boolean loaded;
	public static boolean active2;
	public static int[] playerStats;
	public static int[] enemyStats;
	public static int auxValue;
	public static int cursorX;
	public static int cursorY;
	public static int backgroundType;

	// Values 1-9 derive from playerStats, 11-19 from enemyStats; index 3 holds the level
	private static int statValue(int type) {
		switch (type) {
		case 1:
			return playerStats[0];
		case 2:
			return playerStats[1];
		case 3:
			return playerStats[2];
		case 4:
			return playerStats[3];
		case 5:
			return playerStats[3] * playerStats[3] + 30;
		case 6:
			return playerStats[3] * playerStats[3] / 2 + 10;
		case 7:
			return playerStats[3] * playerStats[3] / 3 + 10;
		case 8:
			return playerStats[3] * playerStats[3] / 8 + 5;
		case 9:
			return playerStats[3] * (playerStats[3] - 1) * 5 + 10;
		case 11:
			return enemyStats[0];
		case 12:
			return enemyStats[1];
		case 13:
			return enemyStats[2];
		case 14:
			return enemyStats[3];
		case 15:
			return enemyStats[3] * enemyStats[3] / 2 + 15;
		case 16:
			return enemyStats[3] * enemyStats[3] + 30;
		case 17:
			return enemyStats[3] * enemyStats[3] / 5 + 5;
		case 18:
			return enemyStats[3] * enemyStats[3] / 10 + 2;
		case 19:
			return enemyStats[3] * (enemyStats[3] - 1) * 5 + 10;
		default:
			return 0;
		}
	}

	// Clips the screen to the frame size used for the given type
	private static void setFrameClip(int x, int y, int type) {
		switch (type) {
		case 1:
		case 3:
		case 5:
		case 10:
		case 20:
		case 45:
		case 51:
			screenGraphics.setClip(x, y, 48, 70);
			return;
		case 8:
		case 500:
			screenGraphics.setClip(x, y, 49, 72);
			break;
		case 25:
			screenGraphics.setClip(x, y, 46, 62);
			return;
		case 30:
		case 40:
		case 50:
		case 60:
		case 100:
			screenGraphics.setClip(x, y, 50, 70);
			return;
		case 75:
		case 150:
			screenGraphics.setClip(x, y, 37, 70);
			return;
		default:
			break;
		}
	}

	// Encodes a value for an application/x-www-form-urlencoded body
	private static String formEncode(String s) {
		if (s == null) s = "null";
		byte[] b = s.getBytes();
		StringBuffer out = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				out.append((char) c);
			} else {
				out.append('%');
				out.append("0123456789ABCDEF".charAt(c >> 4));
				out.append("0123456789ABCDEF".charAt(c & 0x0F));
			}
		}
		return out.toString();
	}

	private static int fixedBonus(int type) {
		if (type == 5) {
			return 5;
		}
		return 0;
	}

	// Moves between backgrounds 1-7 depending on the exit taken
	public static void advanceState(int agent) {
		int next = backgroundType;
		switch (backgroundType) {
		case 1:
			if (agent == 3 || agent == 4)
					next = 2;
			break;
		case 2:
			if (agent == 10 ) 
					next = 1;
			else if (agent == 9) 
				next = 3;
			break; 
		case 3:
			if (agent == 10) 
				next = 2;
			else if (agent == 9) 
				if (player.x < 160) next = 4;
			  else next = 5;
			break;
		case 4:
			if (agent == 2) 
				next = 3;
			else if (agent == 9) 
				next = 6;
			break;
		case 5:
			if (agent == 8) 
				next = 6;
			else if (agent == 9) 
				next = 3;
			break;
		case 6:
			if (agent == 13 && player.x < 256) 
				next = 4;
			else if (agent == 13) 
				next = 5;
			else if (agent == 10) 
				next = 7;
			break;
		case 7:
			if (agent == 10) 
				next = 6;
			break;
		}
		if (next != backgroundType) {
			backgroundType = next;
			loaded = true;
		}	
	}


	/**
	 * Runs one server request for the current mode. While it runs, active stays false; any failure
	 * sets it true, and it then acts as the "failed" flag for the steps after the request.
	 */
	public final void run() {
		message = "Connecting...";
		detailText = "";
		bodyText = "";
		repaint();
		active = false;
		Thread me = Thread.currentThread();
		String url = "";
		String body = "";

		try {
			url = midlet.getAppProperty("url");
			if (mode == 1) {
				body = "pn=" + formEncode(engine.detailOne);
			}
			else if (mode==2) {
				body = "pn=" + formEncode(engine.detailOne) + "&pw=" + formEncode(engine.detailTwo)+"&gid="+formEncode(midlet.getAppProperty("gid"));
			}
			else {
				body = "pm=" + formEncode(System.getProperty("microedition.platform"))+"&uid="+formEncode(engine.playerName)+"&gid="+formEncode(midlet.getAppProperty("gid"))+"&vc="+formEncode(String.valueOf(engine.stamp))+"&sc="+engine.scores[1]+"&f="+counter;
			}
		} catch (Exception e) {
			message = "Authentication Failed";
			try {
				bodyText = midlet.getAppProperty("email");
			} catch (Exception e2) {}
			repaint();
			active=true;
		}
		if (!active) {
			HttpConnection conn = null;
			OutputStream os = null;
			InputStream in = null;
			try {
				conn = (HttpConnection) Connector.open(url);
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("IF-Modified-Since","20 Nov 2001 16:33:19 GMT");
				conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Language", "en-US");conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				// Each check against gameThread ends this run once the thread field has been
				// replaced or cleared. A return here still runs the outer finally, so the
				// connection is closed.
				if (me!=gameThread) return;
				
				try {
					os = conn.openOutputStream();
					if (me!=gameThread) return;
					if (body!=null) os.write(body.getBytes());
				} catch (IOException ioe) {
					throw new IOException("Connection error.");
				} finally {
					try {
						if (os != null) os.close();
						os=null;
					} catch (IOException ex) {os=null;}
				}
				if (me!=gameThread) return;
				if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
					message = "Retrieving data...";
					repaint();
					in = conn.openInputStream();
					if (me!=gameThread) return;
					if (in!=null) {
						try {
							StringBuffer temp = new StringBuffer();
							int ch;
							while ( (ch = in.read()) != -1) {
								temp.append((char)ch);
							}
							// The value sent as f is reset only after a mode-3 reply has been
							// fully read.
							if (mode==3) counter=0;

							String status = temp.toString();
							try {
								int sta = status.indexOf('|');
								if (sta!=-1) {
									status = temp.toString().substring(0,sta);
									bodyText = temp.toString().substring(sta+1);
								}
							} catch (Exception e) {
								System.out.println("Data passing error!!!");
							}
							// The reply is "status|text", or just "status". A status that is not a
							// number throws, and the catch below reports it as a retrieval
							// failure.
							int rank =Integer.parseInt(status);
							// Status 0 means rejected. The stored number and password are cleared,
							// so the next attempt starts over.
							if (rank == 0) {
								engine.detailOne = "";
								engine.detailTwo = "";
								if (mode==1) message = "Invalid phone number";
								else message = "Authentication Failed";
								try {
									bodyText = midlet.getAppProperty("email");
								} catch (Exception e2) {}
								active = true;
							}
							else if (rank > 100) {
								message = "Your Ranking:";
								detailText = "over 100";
							}
							else if (mode==1) {
								message = "Successfully send";
								bodyText = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
							}
							else if (mode==2) {
								message = "Successfully verified";
								detailText = "Please wait...";
								// On verification, the text after '|' becomes the player name used
								// by the score upload.
								engine.playerName = bodyText;
							}
							else if (mode==3) {
								message = "Your Ranking:";
								detailText = status.toString();
							}
							
							// The flag is 1 only for a score upload that the server did not
							// reject.
							engine.saveScore(engine.scores[1],(mode==3 && rank!=0)?1:0, engine.playerName,engine.detailOne);
						} catch (Exception e) {
							message = "Failed to retrive data.";
							try {
								bodyText = midlet.getAppProperty("email");
							} catch (Exception e2) {}
							active = true;
						}
						repaint();
					}
					else {
						message = "Connection error.";
						try {
							bodyText = midlet.getAppProperty("email");
						} catch (Exception e2) {}
						active = true;
					}
				} else {
					message = "Connection error.";
					try {
						bodyText = midlet.getAppProperty("email");
					} catch (Exception e2) {}
					active = true;
				}
				
			} catch (Exception ex) {
				message = "Connection error.";
				try {
					bodyText = midlet.getAppProperty("email");
				} catch (Exception e2) {}
				active = true;
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (in != null) {
						in.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (Exception ex) {
				}
			}
			repaint();
		}
		if (me!=gameThread) return;
		// After a failed phone or password step, the cleared credentials are saved, so they are
		// not reused.
		if (active && mode<3) {
			engine.detailOne = "";
			engine.detailTwo = "";
			engine.saveScore(engine.scores[1],0, engine.playerName,engine.detailOne);
		}


		// Delays: a failed phone step waits 10 s, a failed password step 5 s, a verified password
		// 0 s, and everything else 3 s.
		int delay = 3000;
		if (mode == 1) {
			if (active) delay = 10000;
		}
		else if (mode == 2) {
			if (active) delay = 5000;
			else delay = 0;
		}
		try {
			Thread.currentThread().sleep(delay);
		} catch (Exception ex) {
		}
		if (me!=gameThread) return;
		// A verified password starts a fresh thread in mode 3. This thread then ends without
		// changing the screen.
		if (mode==2 && !active) {
			// verified: continue with the score upload
			mode = 3;
			gameThread = null;
			gameThread = new Thread(this);
			gameThread.start();
		}
		else {
			enterScreen(50);
			repaint();
		}
		

		System.gc();
	}



	public static Graphics screenGraphics;

	public Random ran = new Random(System.currentTimeMillis());

	private int rollChance() {
		// Gives 1 to 100, so values 96 to 100 trigger in about 5% of calls. This never happens on
		// background 1.
		int chance = Math.abs(ran.nextInt() % 100)+1;

		if (chance > 95 && backgroundType != 1) {
			cursorX = GameEngine.player.x;
			cursorY = GameEngine.player.y;
			active2 = true;	
			// On background 7, ten map tiles are copied before the screen changes.
			if (backgroundType == 7) {
				bossTiles[0] = map.tiles[23][24];
				bossTiles[1] = map.tiles[26][26];
				bossTiles[2] = map.tiles[20][18];
				bossTiles[3] = map.tiles[12][19];
				bossTiles[4] = map.tiles[23][28];
				bossTiles[5] = map.tiles[17][15];
				bossTiles[6] = map.tiles[12][11];
				bossTiles[7] = map.tiles[13][4];
				bossTiles[8] = map.tiles[12][15];
				bossTiles[9] = map.tiles[5][27];
			}
			enterScreen(91);
			// Returns 1 when triggered and 2 otherwise.
			return 1;
		}
		else {
			return 2;
		}
	}
}
