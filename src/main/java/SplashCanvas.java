/*
 * Shows a logo on a white full screen while run, started on its own thread by the midlet, builds
 * the game engine and switches it to screen 11.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
	public MainMidlet midlet;
	public Thread thread;
	public Image logo;
	
	public SplashCanvas(MainMidlet midlet) {
		this.midlet = midlet;
		this.logo = GameEngine.loadImage(17167);
	}
	
  public final void paint(Graphics g){
  	g.setColor(255,255,255);
  	g.fillRect(0, 0, getWidth(), getHeight());
  	g.drawImage(logo, getWidth() / 2, getHeight() / 2 + logo.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
  }
    
	public final void run() {
		/* load resources */
		midlet.game = new GameEngine(midlet);
		
		midlet.game.setScreen(11);
		
		System.gc();
	}
}
