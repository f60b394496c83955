import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Game is null until the splash thread's run assigns it, so anything reaching game before then
 * fails.
 */
public class MainMidlet extends MIDlet implements CommandListener {
	public Command loginCommand  = new Command("Login", Command.HELP, 1);
	public Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	public TextField phoneNumberField;
	public TextField passwordField;
	public GameEngine game;
	public Display display;
	
	public SplashCanvas splash;
	
	public MainMidlet() {
  	this.display = Display.getDisplay(this);
  	this.splash = new SplashCanvas(this);
	}

  public final void startApp() throws MIDletStateChangeException {
  	// After a pause, once the splash has handed over, the phone shows the game again by itself, so
  	// nothing is set; the first start runs the splash on its own Thread.
  	if( splash == null ) {
  		return;
  	}
  	splash.thread = new Thread(splash);
  	splash.thread.start();
  	display.setCurrent(splash);
  }
  
  public final void pauseApp() {
  }
  
  public final void destroyApp(boolean unconditional) {
  	// The catch also covers game or its timer still being null.
  	try { game.timer.cancel(); } catch(Exception e) { }
  	System.gc();
  }
  
  /**
   * The score upload form: the phone number (the stored one to start with), and the password only
   * at step 2.
   */
  public final void showLogin() {
  	Form form = new Form("Upload Score");
  	phoneNumberField = new TextField("Phone Number", game.highScore.phoneNumber, 20, TextField.PHONENUMBER);
  	form.append(phoneNumberField);
  	if( game.mode == 2 ) {
  		passwordField = new TextField("Password", "", 20, TextField.PASSWORD);
  		form.append(passwordField);
  	}
  	form.addCommand(loginCommand);
  	form.addCommand(cancelCommand);
  	form.setCommandListener(this);
  	display.setCurrent(form);
  }
  
  public final void commandAction(Command command, Displayable disp) {
    if( command == cancelCommand ) {
    	display.setCurrent(game);
    } else if( command == loginCommand ) {
    	game.highScore.phoneNumber = phoneNumberField.getString();
    	// The password is taken from the field only in state 2; otherwise the stored password
    	// stays.
    	if( game.mode == 2 ) {
    		game.highScore.password = passwordField.getString();
    	}
    	game.setScreen(51);
    	game.phase = 2;
    	// A finished Thread cannot be restarted, so each login gets a new one.
    	game.gameThread = new Thread(game);
    	game.gameThread.start();
    	display.setCurrent(game);
    }
  }
}
