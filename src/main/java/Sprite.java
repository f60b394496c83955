/*
 * Holds one animated, moving figure cut from a shared sheet image. loadSheet must run before any
 * sprite is built, because the constructor divides the sheet's size into frames. update moves the
 * sprite by its velocity, clamps it to the GameEngine map, and asks the map whether the new spot
 * is walkable. It then either moves the sprite or passes the target tile to
 * GameEngine.handleAction. draw places the current frame at the map's scroll-adjusted position.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  /**
   * Fields.
   */

  public int frame;

  public int frameDelay;

  public int frameCounter;

  public int frameColumns;

  public int frameRows;

  public int dx;

  public int dy;

  public int minX;

  public int minY;

  public int x;

  public int y;

  public int frameWidth;

  public int frameHeight;

  /**
   * When true, draw paints nothing, while update still moves the sprite.
   */
  public boolean hidden=false;

  public int boxWidth;

  public int boxHeight;

  public boolean blocked;

  public static Image sheet;

  /**
   * Constructor
   */

  public Sprite(){
  }

  public Sprite(
      int x, 
      int y,
      int width,
      int height,
      int frameColumns,
      int frameRows,
      int boxWidth,
      int boxHeight ) {
    this.frame = 0;
    this.frameCounter = 2;
    this.frameDelay = 2;

    this.boxWidth = boxWidth;
    this.boxHeight = boxHeight;
    this.frameColumns = frameColumns;
    this.frameRows = frameRows;

    setPosition( x, y );
    setVelocity( 0, 0 );
    blocked = true;
    minX = minY = 0;
    frameWidth = sheet.getWidth() / this.frameColumns;
    frameHeight = sheet.getHeight() / this.frameRows;
  }

  /**
   * Loads the shared sprite sheet.
   */

  public static void loadSheet() throws IOException {
    sheet = GameEngine.loadImage( 660);
  }

  public final void setPosition( int x, int y ) {
    this.x = x;
    this.y = y;
  }

  public final void setVelocity( int dx, int dy ) {
    this.dx = dx;
    this.dy = dy;
  }

  public final int update() {
    // A moving sprite toggles between an even frame and the next odd one every frameDelay updates.
    // With delay 2 the frame goes 0, 1, 0, 1, switching on every second call.
    if( ( this.dx != 0 || this.dy != 0 )  && frameDelay > 0 && --frameCounter <= 0 ) {
      frameCounter = frameDelay;
      if (frame % 2 == 1) --frame;
      else ++frame;
    }
    
    if ( this.dx != 0 || this.dy != 0 ) {
	    int x = this.x;
	    int y = this.y;
	    
	    // Bounds
	    x += dx;
	    y += dy;
	    
	    // x is kept so the right edge stays inside the map, allowing half the box width, and y so
	    // the frame bottom stays on the map.
	    if (x > GameEngine.map.mapWidth - ( frameWidth - ( boxWidth / 2 ) ) ) {
	      x = GameEngine.map.mapWidth - ( frameWidth - ( boxWidth / 2 ) );
	    } else if (x < minX - ( boxWidth / 2 ) ) {
	      x = minX - ( boxWidth / 2 );
	    }
	    
	    if (y > GameEngine.map.mapHeight - frameHeight) {
	      y = GameEngine.map.mapHeight - frameHeight;
	    } else if (y < minY - boxHeight) {
	      y = minY - boxHeight;
	    }
	    
	    // Checking for collisions
	    byte b = GameEngine.map.getBlockingTile( x, y, frameWidth, frameHeight );
	    
	    GameEngine.advanceState(b);
	    // An unwalkable foot tile refuses the move: the old position stays, and the target tile at
	    // the refused spot goes to handleAction.
	    if (b != GameEngine.map.unresolved) {
	      setPosition( x, y );
	    } else {
	      b = GameEngine.map.getTargetTile( x, y, frameWidth, frameHeight );
	      GameEngine.handleAction(b);
	      blocked = true;
	    }
	    
	    // Snap to a grid alignment if blocked
	    if (blocked) {
	      // Horizontal
	      dx = GameEngine.map.snapX(this.x, frameWidth, dx);
	      
	      // Vertical
	      dy = GameEngine.map.snapY(this.y, frameHeight, dy);
	    }
    }
    return 0;
  }

  public final void draw( Graphics g ) {
  	if (hidden == false) {
	    // Calculate the position on the tilesheet
	    int tx = frame % frameColumns;
	    int ty = frame / frameColumns;
	    
	    // Draw the sprite at the clamped scroll position
	    int sprite_x = GameEngine.map.clampX(this.x, frameWidth);
	    int sprite_y = GameEngine.map.clampY(this.y, frameHeight) - 2;
	    
	    // The clip limits drawing to one frame, and the sheet is shifted left and up so the chosen
	    // frame lands inside it.
	    g.setClip(sprite_x, sprite_y, frameWidth, frameHeight);
	    
	    g.drawImage(
	      sheet,
	      sprite_x - ( tx * frameWidth ),
	      sprite_y - ( ty * frameHeight ),
	      Graphics.LEFT | Graphics.TOP
	    );
  	}
  }
}
