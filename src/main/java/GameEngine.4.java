import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {


    public final void enterScreen(final int nextScreen) {
        playSound(1);
        GameEngine.paused = false;
        GameEngine.screenId = 30;
        // Resources are released before the new screen's loader thread starts.
        releaseResources();
        // Screens 90 and 91 load behind screen 31; every other screen loads behind screen 30.
        if(nextScreen == 90 || nextScreen == 91) GameEngine.screenId = 31;
        // switch screens on a separate thread so the loading screen can be painted first
        new Thread(){
            public final void run(){
                try{
                    Thread.currentThread();
                    // The short delay lets the timer paint the loading screen before setScreen
                    // blocks on image loading.
                    Thread.sleep(50L);
                }catch(Exception ex){
                }
                GameEngine.this.setScreen(screen);
            }
            {
                this.screen = nextScreen;
            }
            public int screen;
        }.start();
    }

    private void drawScreen(int screenID) {
        drawBevelTile(graphics, 0, 0, 128, 128, 11);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(5, 5, 118, 118);
        if(screenID == 1){
            // Drawing the exit screen (screenId 20) stops all sounds before the timed shutdown.
            if(GameEngine.screenId == 20) stopAllSounds();
            drawText(graphics, "Thanks for playing", 63, 34, 2, 1);
            drawText(graphics, "Ghost", 63, 48, 3, 1);
            drawText(graphics, "Hunter", 63, 64, 3, 1);

            drawText(graphics, "Powered by Examplesoft", 64, 82, 2, 1);
            drawText(graphics, "www.examplesoft.example", 64, 92, 2, 1);
            if(GameEngine.screenId == 21) drawText(graphics, "Back", 124, 115, 2, 2);
        }else if(screenID == 2){
            if(GameEngine.background != null)
                graphics.drawImage(background, 64, 0, 17);
            // Screen 11 shares this layout but shows "Press Any Key" instead of the menu.
            if(GameEngine.screenId != 11){
                drawText(graphics, GameEngine.menuLabels[GameEngine.selectedIndex], 64, 90, 3, 1);
                // The prompt blinks on a 10-tick cycle, and the arrows shift one pixel outward in
                // the second half.
                if(GameEngine.animFrame % 10 < 5){
                    drawText(graphics, "(Press 5 to enter)", 64, 108, 2, 1);
                    graphics.setClip(4, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 4, 90, 20);

                    graphics.setClip(115, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 108, 90, 20);
                }else{
                    graphics.setClip(3, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 3, 90, 20);
                    graphics.setClip(116, 90, 7, 7);
                    graphics.drawImage(GameEngine.cursorImage, 109, 90, 20);
                }
            }else{
                // The clip is reset because drawing the arrows leaves it narrowed.
                graphics.setClip(0, 0, 128, 128);
                if(GameEngine.animFrame % 10 < 5){
                    drawText(graphics, "Press Any Key", 64, 108, 2, 1);
                }
            }
        }else if(screenID == 3){
            if(GameEngine.screenId == 60){
                drawText(graphics, "Instructions", 64, 10, 3, 1);
            }else
                drawText(graphics, "Story Lines", 64, 10, 3, 1);

            int ant;
            int dif;
            for(ant = (-GameEngine.saveSlot / GameEngine.columnCount) + GameEngine.linesPerPage; ant > GameEngine.dialogLines.length; ant = GameEngine.dialogLines.length);
            for(dif = -GameEngine.saveSlot / GameEngine.columnCount; dif < ant; dif++)
                if(dif != 0 && GameEngine.dialogLines[dif - 1].equals("")){
                    drawText(graphics, GameEngine.dialogLines[dif], 64, 25 + GameEngine.columnCount * dif + GameEngine.saveSlot - 1, 2, 1);
                }else
                    drawText(graphics, GameEngine.dialogLines[dif], 64, 25 + GameEngine.columnCount * dif + GameEngine.saveSlot, 2, 1);

            // Both arrows use the same 7x7 clip, and the image offset selects which frame of
            // cursorImage shows through it. This one appears once the text has scrolled down.
            if(GameEngine.saveSlot < 0){
                graphics.setClip(60, 108, 7, 7);
                graphics.drawImage(GameEngine.cursorImage, 46, 108, 20);
            }
            // The other arrow appears only while lines remain below the visible window of
            // linesPerPage lines.
            if((GameEngine.linesPerPage - 1) - (GameEngine.saveSlot / GameEngine.columnCount) < GameEngine.dialogLines.length - 1){
                graphics.setClip(60, 108, 7, 7);
                graphics.drawImage(GameEngine.cursorImage, 39, 108, 20);
            }
            if(GameEngine.screenId == 60){
                drawText(graphics, "Back", 124, 115, 2, 2);
            }else drawText(graphics, "Next", 4, 115, 2, 0);

        }else if(screenID == 4){
            String loadingText = "Loading ...";
            // animFrame%12/3 runs 0 to 3, so the text cycles from "Loading" to "Loading ..." once
            // every 12 ticks.
            drawText(graphics, loadingText.substring(0, loadingText.length() - 3 + GameEngine.animFrame % 12 / 3), 15, 64, 3, 0);
        }else if(screenID == 5){
            drawText(graphics, "High Score", 64, 10, 3, 1);


            // Scores are in seconds, shown as h:m:s without zero padding, so 3725 displays as
            // "1:2:5".
            drawText(graphics, "Best Time : " + engine.scores[0] / 3600 + ":" + engine.scores[0] / 60 % 60 + ":" + engine.scores[0] % 60, 64, 30, 2, 1);

            drawText(graphics, "Last Time : " + engine.scores[1] / 3600 + ":" + engine.scores[1] / 60 % 60 + ":" + engine.scores[1] % 60, 64, 37, 2, 1);


            drawText(graphics, "Back", 124, 115, 2, 2);

        }else if(screenID == 6){
            if(mode == 1)
                message = "Loading ...";

            // In mode 1 the text is centered in the larger font; other modes draw it 30 pixels
            // higher.
            drawText(graphics, message, 63, 64 - (mode != 1 ? 30 : 0), mode != 1 ? 2 : 3, 1);


            if(mode == 2){
                // With counter 1 the detail line is hidden and the body moves up 12 pixels; with
                // counter 2 the body is hidden.
                if(counter != 1)
                    drawText(graphics, detailText, 63, 44, 3, 1);

                if(counter != 2)
                    try{
                        // wrap the body text at the last space within 21 characters
                        int h = 0;
                        int r = 0;
                        int st = 0;
                        int en;
                        int hor;
                        // en moves down 10 pixels per wrapped line. If lastIndexOf finds no space
                        // after h, substring throws, and the catch below drops the rest of the
                        // text.
                        for(hor = bodyText.length(), en = 0; h < hor; en += 10){
                            if(h + 21 < hor){
                                r = bodyText.lastIndexOf(' ', h + 21);
                                drawText(graphics, bodyText.substring(h, r), 63, 59 + en - (counter != 1 ? 0 : 12), 2, 1);

                                h = r + 1;
                                continue;
                            }

                            drawText(graphics, bodyText.substring(h), 63, 59 + en - (counter != 1 ? 0 : 12), 2, 1);

                            h = hor;
                        }

                    }catch(Exception ex){
                    }
                drawText(graphics, "Cancel", 124, 115, 2, 2);
            }
        }
    }

    public final void keyReleased(int key) {
        // On screen 90 with cursorPos 0, releases go to onKeyPress with mode 2, presses with 3 and
        // repeats with 1.
        if(GameEngine.screenId == 90 && GameEngine.cursorPos == 0)
            onKeyPress(key, 2);
    }

    public final void setScreen(int nextScreen) {
        switch(nextScreen){
        case 11:
            GameEngine.paused = true;
            // The timer is created only once; later entries to screen 11 reuse it.
            if(timer == null){
                timer = new Timer();
                // game tick, roughly 12 times per second
                timer.schedule(new TimerTask(){
                    public final void run(){
                        // The tick counter wraps from 9999 to 0, so the modulo cycles below jump
                        // once per wrap.
                        if(++GameEngine.animFrame == 9999) GameEngine.animFrame = 0;
                        if(GameEngine.animFrame % 100 == 0)
                            System.gc();
                        // At 83 ms per tick, 12 ticks come to about one second, so difficulty
                        // rises roughly once per second.
                        if(GameEngine.animFrame % 12 == 0){
                            GameEngine.difficulty++;
                        }
                        if(!GameEngine.paused){
                            if(GameEngine.screenId == 90){
                                // When loaded is set, the player position is saved to
                                // cursorX/cursorY and screen 90 is re-entered through the loading
                                // screen, and the update is skipped for this tick.
                                if(GameEngine.loaded){
                                    GameEngine.cursorX = GameEngine.player.x;
                                    GameEngine.cursorY = GameEngine.player.y;
                                    GameEngine.loaded = false;
                                    GameEngine.this.enterScreen(90);
                                    GameEngine.this.repaint();
                                    return;
                                }
                                GameEngine.player.update();
                                GameEngine.this.repaint();
                                GameEngine.this.serviceRepaints();
                            }else if(GameEngine.screenId == 91){
                                if(GameEngine.frameLimit < 10)
                                    GameEngine.frameLimit += 5;
                                if(!GameEngine.battleOver){
                                    if(GameEngine.stats[0] == 0 && GameEngine.allyStats[0] == 0)
                                        GameEngine.battleOver = true;
                                    else{
                                        // animTimer counts down every 6 ticks for action types 1
                                        // and 2, and every 3 ticks (twice as fast) for types 3 and
                                        // up.
                                        if(GameEngine.actionType == 1 || GameEngine.actionType == 2){
                                            if(GameEngine.animFrame % 6 == 0)
                                                if(GameEngine.animTimer > 0) GameEngine.animTimer--;
                                        }else if(GameEngine.actionType >= 3){
                                            if(GameEngine.animFrame % 3 == 0)
                                                if(GameEngine.animTimer > 0) GameEngine.animTimer--;
                                        }
                                        // Only when the timer has run out does the turn move on.
                                        // States 5 and 6 fall back to 0 and 1, and every other
                                        // state above 1 advances.
                                        if(GameEngine.animFrame % 6 == 0)
                                            if(GameEngine.turnState > 1 && GameEngine.animTimer == 0){
                                                if(GameEngine.turnState == 5 || GameEngine.turnState == 6){
                                                    if(GameEngine.turnState == 5) GameEngine.turnState = 0;
                                                    else GameEngine.turnState = 1;
                                                }else GameEngine.this.advanceState();
                                            }
                                        // The battle also ends once enemyFlags[1], [3] and [5] are
                                        // all zero.
                                        if(GameEngine.enemyFlags[1] == 0 && GameEngine.enemyFlags[3] == 0 && GameEngine.enemyFlags[5] == 0)
                                            GameEngine.battleOver = true;
                                        if(GameEngine.allyStats[0] == 0 && GameEngine.stats[0] == 0)
                                            GameEngine.battleOver = true;
                                    }
                                }else if(GameEngine.animTimer > 0)
                                    GameEngine.animTimer--;
                                GameEngine.this.repaint();
                            }else if(GameEngine.screenId == 30 || GameEngine.screenId == 31){
                                GameEngine.this.repaint();
                                GameEngine.this.serviceRepaints();
                            }else if(GameEngine.screenId == 11 || GameEngine.screenId == 12){
                                GameEngine.this.repaint();
                            }else if(GameEngine.screenId == 20){
                                // This sleep runs on the timer thread, so no other ticks happen
                                // during the 2 seconds before the app is destroyed.
                                try{
                                    Thread.currentThread();
                                    Thread.sleep(2000L);
                                }catch(Exception ex){
                                }
                                GameEngine.this.midlet.destroyApp(false);
                                GameEngine.this.midlet.notifyDestroyed();
                            }
                        }
                    }
                }, 0L, 83L);
            }
            GameEngine.battleState = new SoundPlayer();
            engine = new HighScore();
            String gid = "";
            try{
                // If reading uid fails, the fallback keeps any gid already read; gid stays "" only
                // when reading gid itself fails.
                gid = midlet.getAppProperty("gid");
                String oz = midlet.getAppProperty("uid");
                engine = new HighScore(gid, oz);
            }catch(Exception ex){
                engine = new HighScore(gid, "");
            }
            frameCounter = 1;
            mode = 1;
            try{
                GameEngine.background = loadImage(13116L);
                Thread.currentThread();
                // The splash stays up for 2 seconds before the game canvas replaces it.
                Thread.sleep(2000L);
            }catch(Exception ex){
                System.out.println(new StringBuffer().append("Image not found\n").append(ex).toString());
            }
            GameEngine.playSound(0);
            GameEngine.animFrame = 0;
            // The splash references are cleared before System.gc() so its logo can be reclaimed.
            midlet.splash.logo = null;
            midlet.splash = null;
            System.gc();
            midlet.display.setCurrent(midlet.game);
            break;
        case 12:
            GameEngine.paused = true;
            if(GameEngine.screenId != 11){
                GameEngine.playSound(0);
            }
            engine.loadStats();
            // selectedIndex starts at 1 when stats[18] is zero, and at 0 otherwise.
            if(engine.stats[18] == 0){
                selectedIndex = 1;
            }else selectedIndex = 0;
            try{
                GameEngine.background = loadImage(13116L);
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
                System.out.println(new StringBuffer().append("Image not found\n").append(ex).toString());
            }
            GameEngine.animFrame = 0;
            break;
        case 20:
        case 21:
        case 50:
        case 51:
            GameEngine.paused = true;
            break;
        case 60:
        case 61:
            GameEngine.paused = true;
            loadDialog(nextScreen);
            GameEngine.saveSlot = 0;
            try{
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
            }
            GameEngine.animFrame = 0;
            break;
        case 91:
            initLevel();
            nextScreen = 91;
            GameEngine.playSound(8);
            break;
        case 90:
            initGame();
            try{
                GameEngine.cursorImage = loadImage(15235L);
            }catch(Exception ex){
            }
            nextScreen = 90;
            break;
        }

        // Every case ends here, unpausing and replacing the loading screenId (30 or 31) that
        // enterScreen set.
        GameEngine.paused = false;
        GameEngine.screenId = nextScreen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    public final void keyPressed(int key) {
        switch(GameEngine.screenId){
        case 11:
        case 12:
            onSubMenuKey(key);
            break;
        case 21:
        case 50:
            // Only key code -7 leaves these screens; every other key is ignored.
            if(key == -7)
                enterScreen(12);
            break;
        case 51:
            if(key == -7){
                enterScreen(50);
                // Leaving screen 51 drops the reference to gameThread.
                gameThread = null;
            }
            break;
        case 60:
        case 61:
            onScrollKey(key);
            break;
        case 90:
            if(GameEngine.cursorPos == 0){
                onKeyPress(key, 3);
                return;
            }
            if(GameEngine.cursorPos == 1 || GameEngine.cursorPos == 2){
                onMenuKey(key);
                return;
            }
            break;
        case 91:
            handleKey(key);
            break;
        }

    }

    public final void keyRepeated(int key) {
        if(GameEngine.screenId == 90 && GameEngine.cursorPos == 0){
            onKeyPress(key, 1);
            return;
        }
    }

    public static SoundPlayer battleState;
    public HighScore engine;
    public MainMidlet midlet;
    public Timer timer;
    public Thread gameThread;
    public String message = "";
    public String detailText = "";
    public String bodyText = "";
    public int counter = 1;
    public int mode = 0;
    public int frameCounter;
    public static Graphics graphics;
    public static Sprite player;
    public static Image background;
    public static Image cursorImage;
    public static Image bannerImage;
    public static String menuLabels[];
    public static String dialogLines[];
    public static int animFrame;
    public static int screenId;
    public static int selectedIndex;
    public static int saveSlot;
    public static int linesPerPage = 10;
    public static int columnCount = 8;
    public static int armorCharges;
    public static int cursorX;
    public static int cursorY;
    public static int cursorPos;
    public static int difficulty;
    public static int frameLimit;
    public static boolean flags[] = new boolean[3];
    public static boolean toggles[] = new boolean[2];
    public static int turnState;
    public static boolean paused;
    public static boolean battleOver;
    public static int cursor2;
    public static int animTimer;
    public static int enemyFlags[];
    public static boolean loaded;
    public static int dialogIndex;
    public boolean active;
    public static int stats[];
    public static int allyStats[];
    public static int actionType;

}
