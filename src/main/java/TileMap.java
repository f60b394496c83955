/*
 * Keeps a grid of tile ids over a tileset image and answers the scrolling and collision questions
 * of one sprite moving over it. setup derives the map size, the tileset spacing and the centring
 * offsets. clampX and clampY give the sprite's screen position, and drawMap picks the matching
 * camera and draws the visible tiles, drawing the sprite once its foot row is reached.
 * getBlockingTile and getTargetTile test the tiles under the sprite's foot box, and snapX and
 * snapY zero a velocity near tile edges. Tile indices are not range-checked, so coordinates must
 * stay inside the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * tiles[row][column] holds tileset indices; negative means no tile. A tile blocks unless its id is
 * listed in walkableIds.
 */
public final class TileMap {
  public int tileWidth;

  public int tileHeight;

  public int rowCount;

  public int columnCount;

  public int mapWidth;

  public int mapHeight;

  /**
   * Turns a tile id into a tileset cell; with 8 per row, id 19 is column 3, row 2.
   */
  public int tilesPerRow;

  public int viewWidth;

  public int viewHeight;

  /**
   * Gap between tiles in the tileset, taken from leftover image width; a 136-pixel image holding 8
   * tiles of 16 gives 1.
   */
  public int spacingX;

  public int spacingY;

  public int offsetX;

  public int offsetY;

  public byte [][] tiles;

  public Image tileset;

  public byte [] walkableIds;

  public byte [] targetIds;

  /**
   * Result meaning walkable, with no target under the sprite.
   */
  public byte noTile=-1;

  /**
   * Result meaning at least one corner of the foot box is not walkable.
   */
  public byte unresolved=-2;

  public final void setup(
          Image tileset, 
          int tilesPerRow, 
          int tilesetRows,
          Image skySet,
          int skyRows,
          int skyColumns,
          int tileWidth, 
          int tileHeight, 
          byte [][] tiles, 
          byte [] walkableIds,
          byte [] targetIds,
          byte [][] targetRanges,
          int rangeColumnID,
          int viewWidth, 
          int viewHeight){
    // Store passed in values 
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    this.tileset = tileset;
    this.tilesPerRow = tilesPerRow;
    this.tiles = tiles;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;

    // Calculate other stuff
    columnCount = tiles[0].length;
    rowCount = tiles.length;
    mapWidth = columnCount * this.tileWidth; 
    mapHeight = rowCount * this.tileHeight;
    spacingX = ( tileset.getWidth() - ( tilesPerRow * tileWidth ) ) / tilesPerRow;
    spacingY = ( tileset.getHeight() - ( tilesetRows * tileHeight ) ) / tilesetRows;
    // Only if skySet != null due to NullPointerException
    if (skySet != null) {
    	skySet.getWidth();
    	skySet.getHeight(); 
    }
    this.walkableIds = walkableIds;
    this.targetIds = targetIds;
    // The view shrinks to the map when the map is smaller, and the offset centres it: a 96-pixel
    // map in a 128-pixel view gives offsetX 16.
    this.viewWidth = this.mapWidth < this.viewWidth ? this.mapWidth : this.viewWidth;
    this.viewHeight = this.mapHeight < this.viewHeight ? this.mapHeight : this.viewHeight;
    this.offsetX = (viewWidth - this.viewWidth) >> 1; // Position of the map on the screen
    this.offsetY = (viewHeight - this.viewHeight) >> 1;
  }

  /**
   * Keeps the sprite centred while the map scrolls and lets it move off centre near either edge.
   * With view 128, frame 16 and map 320 the centre is 56: x 30 gives 30, x 200 gives 56, and x 300
   * passes 248 and gives 108.
   */
  public final int clampX(int x, int frameWidth) {
    int ret = (viewWidth - frameWidth) >> 1;
    
    if (x > mapWidth - ((viewWidth + frameWidth) >> 1))
	    ret += x - (mapWidth - ((viewWidth + frameWidth) >> 1));
    else if (x < ret) ret -= ret - x;
    
    return ret + offsetX;
  }

  public final int clampY(int y, int frameHeight) {
    int ret = (viewHeight - frameHeight) >> 1;
    
    if (y > mapHeight - ((viewHeight + frameHeight) >> 1))
      ret += y - (mapHeight - ((viewHeight + frameHeight) >> 1));
    else if ( y < ret) ret -= ret - y;
    
    return ret + offsetY;
  }

  /**
   * Returns 0 when the foot box's left edge is less than 4 pixels past a tile edge. With 16-pixel
   * tiles and frame width 16, x 34 leaves 2, so the result is 0.
   */
  public final int snapX(int x, int frameWidth, int dx) {
    if (((x + (frameWidth - tileWidth >> 1)) % tileWidth) < 4) {
      return 0;
    } else {
      return dx;
    }
  }

  public final int snapY(int y, int frameHeight, int dy) {
    if (((y + frameHeight - tileHeight) % tileHeight) < 4) {
      return 0;
    } else {
      return dy;
    }
  }

  /**
   * Tests the four corners of a one-tile foot box at the bottom of the frame. Returns unresolved
   * if any corner is not in walkableIds. Otherwise returns the first target id under the inner
   * point, or noTile.
   */
  public final byte getBlockingTile(int x, int y, int frameWidth, int frameHeight) {
    byte blocked = noTile;
    
    // Tiles covered by the sprite
    int leftTile = (x + (frameWidth - tileWidth >> 1)) / tileWidth;
    int rightTile = (x -1 + (frameWidth - tileWidth >> 1) + tileWidth) / tileWidth;      
    int topTile = (y + frameHeight - tileHeight) / tileHeight;
    int bottomTile = (y - 1 + frameHeight) / tileHeight;
    
    // Each later corner is tested only if the earlier ones passed, so the first unwalkable corner
    // leaves the result unresolved.
    if (blocked == noTile) {
	    blocked = unresolved;
	    
	    for (int i = 0; i < walkableIds.length; ++i) {
		    if (tiles[topTile][leftTile] == walkableIds[i]) {
		      blocked = noTile;
		      break;
		    }
	    }
    }
    
    if (blocked == noTile) {
	    blocked = unresolved;
	    
	    for (int i = 0; i < walkableIds.length; ++i) {
	      if (tiles[topTile][rightTile] == walkableIds[i]) {
		      blocked = noTile;
		      break;
	      }
	    }
    }
    
    if (blocked == noTile) {
	    blocked = unresolved;
	    
	    for (int i = 0; i < walkableIds.length; ++i) {
	      if (tiles[bottomTile][leftTile] == walkableIds[i]) {
		      blocked = noTile;
		      break;
	      }
	    }
    }
    
    if (blocked == noTile) {
	    blocked = unresolved;
	    
	    for (int i = 0; i < walkableIds.length; ++i) {
	      if (tiles[bottomTile][rightTile] == walkableIds[i]) {
		      blocked = noTile;
		      break;
	      }
	    }
    }
    
    // Check targets
    if (blocked != unresolved) {
	    // Samples the foot box centre and the pixels one left and one up from it, so a target
	    // counts only once the sprite's centre reaches it; an earlier id in targetIds wins.
	    int leftTile0 = (x + (frameWidth - tileWidth >> 1) + (tileWidth >> 1)) / tileWidth;
	    int topTile0 = (y + frameHeight - (tileHeight >> 1)) / tileHeight;
	    int rightTile0 = (x -1 + (frameWidth - tileWidth >> 1) + (tileWidth >> 1)) / tileWidth;      
	    int bottomTile0 = (y - 1 + frameHeight - (tileHeight >> 1)) / tileHeight;
	    
	    for (int i = 0; i < targetIds.length; ++i) {
		    if (tiles[topTile0][leftTile0] == targetIds[i]) return targetIds[i];
	      if (tiles[topTile0][rightTile0] == targetIds[i]) return targetIds[i];
	      if (tiles[bottomTile0][leftTile0] == targetIds[i]) return targetIds[i];
	      if (tiles[bottomTile0][rightTile0] == targetIds[i]) return targetIds[i];
	    }
	    
	    return blocked;
    } else {
	    // Blocked
	    return blocked;
    }
  }

  /**
   * Checks the four corners of the same foot box against targetIds in list order and returns the
   * first match, or noTile. It ignores walkability, which is why Sprite uses it on a refused move.
   */
  public final byte getTargetTile(int x, int y, int frameWidth, int frameHeight) {
    byte target = noTile;
    
    // Outer sprite
    int leftTile = (x + (frameWidth - tileWidth >> 1)) / tileWidth;
    int rightTile = (x -1 + (frameWidth - tileWidth >> 1) + tileWidth) / tileWidth;      
    int topTile = (y + frameHeight - tileHeight) / tileHeight;
    int bottomTile = (y - 1 + frameHeight) / tileHeight;
    
    for (int i = 0; i < targetIds.length; ++i) {
      if (tiles[topTile][leftTile] == targetIds[i]) {
        target =  targetIds[i];
        break;
      }
      
      if (tiles[topTile][rightTile] == targetIds[i]) {
	      target = targetIds[i];
	      break;
      }
      
      if (tiles[bottomTile][leftTile] == targetIds[i]) {
	      target = targetIds[i];
	      break;
      }
      
      if (tiles[bottomTile][rightTile] == targetIds[i]) {
	      target = targetIds[i];
	      break;
      }
    }
    
    return target;
  }

  public final void drawMap(Graphics g, Sprite sprite) {
    int frameWidth = sprite.frameWidth;
    int frameHeight = sprite.frameHeight;
    int x = sprite.x;
    int y = sprite.y;
    
    // Depth order
    int footRow = (y - 1 + frameHeight) / tileHeight;
    
    int cameraX = 0;
    int cameraY = 0;
    int displayWidth = viewWidth - frameWidth >> 1;
    int displayHeight = viewHeight - frameHeight >> 1;
   
    // The camera mirrors clampX and clampY, so the sprite's screen position equals its map
    // position minus the camera.
    if (x < displayWidth)
      cameraX = 0;
    else if (x >= mapWidth - ((viewWidth + frameWidth) >> 1))
      cameraX = mapWidth - viewWidth;
    else if (x >= displayWidth)
      cameraX = x - displayWidth;
    
    if (y < displayHeight)
      cameraY = 0;
    else if (y >= mapHeight - ((viewHeight + frameHeight) >> 1))
      cameraY = mapHeight - viewHeight;
    else if (y >= displayHeight)
      cameraY = y - displayHeight;

    // Draw tiles
    int left = (cameraX - tileWidth) / tileWidth - 1;
    
    if (left < 0) left = 0;
    
    int right = (cameraX + viewWidth) / tileWidth + 1;
    
    if (right > columnCount) right = columnCount;
    
    int top = (cameraY - tileHeight) / tileHeight - 1;
    
    if (top < 0) top = 0;
    
    int bottom = (cameraY + viewHeight) / tileHeight + 2;
    
    if (bottom > rowCount) bottom = rowCount;
    
    for (int row = top; row < bottom; ++row) {
	    for (int column = left; column < right; ++column) {
        // Checks if tiles are required
        int _x = column * tileWidth - cameraX;
        int _y = row * tileHeight - cameraY;
        
        if ((_x > -tileWidth) && (_x < viewWidth)
          && (_y > -tileHeight) && (_y < viewHeight + tileHeight)) {
            
            // Draw tiles
            byte tile_id = tiles[row][column];
            
            // Making sure there is a tile
            if (tile_id >= 0) {
              int tx = tile_id % tilesPerRow;
              int ty = tile_id / tilesPerRow;
              
              // The clip opens half the horizontal gap to the left and the whole vertical gap
              // above, and the image is shifted by the cell's column and row so that cell fills
              // the clip.
              g.setClip(
                (column * tileWidth) - cameraX - (spacingX >> 1) + offsetX, // X
                (row * tileHeight) - cameraY - spacingY + offsetY, // Y
                tileWidth + spacingX, // Width
                tileHeight + spacingY // Height
                );
                
              g.drawImage(tileset,
                (column * tileWidth) - (spacingX >> 1) - cameraX - ((tileWidth + spacingX) * tx) + offsetX,
                (row * tileHeight) - spacingY - cameraY - ((tileHeight + spacingY) * ty) + offsetY,
                Graphics.LEFT | Graphics.TOP
              );
            }
          }
          
          // The sprite is drawn after the last tile of its foot row, so every tile of later rows
          // covers it.
          if (footRow == row) {
            if (column == right - 1) {
              sprite.draw(g);
            }
          }
        }
      }
    }
}
