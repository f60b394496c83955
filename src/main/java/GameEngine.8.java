import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {
   public static TileMap map;
   public static boolean isReady = false;
   public static byte[] bossTiles;
   public static Image background;
   public static int backgroundType;
   public static String[] dialogLines;
   public static boolean dialogOpen;
   public static int dialogIndex;
   public static int selectIndex;
   public static boolean confirmOpen;
   public static boolean battleOver;
   public static int battleResult;
   public static boolean[] flags;
   public static int encounterId;
   public static int animFrame;
   public static int[] hitPoints;
   public static int plotStep;
   public boolean active;
   public static Sprite player;
   public static boolean loaded;
   public static int cursorX;
   public static int cursorY;
   public static int cursorPos;
   public static int itemKind;
   public static int amount;
   public static int gold;
   public static int[] stats;
   public static int[] allyStats;
   public static int[] charges;
   public static boolean active2;
   public static int actionTimer;
   public static int eventId;
   public static int difficulty;
   public static boolean paused;
   public static Image cursorImage;
   public static Image iconImage;
   public static Image bannerImage;
   public HighScore engine;
   public String message = "";

   public static void handleAction(int action) {
      boolean statusPrompt = false;
      boolean confirmPrompt = false;
      boolean exitPrompt = false;
      // This snapshots the player position, and the area tests below use it. The stage 7 posts
      // also read player.x directly.
      cursorX = player.x;
      cursorY = player.y;
      if (backgroundType == 1) {
         // Only stages 1 to 3 set blocked on every action, including actions with no matching
         // branch.
         player.blocked = true;
         if (action == 5) {
            if (cursorX < 64) {
               statusPrompt = true;
            } else if (cursorY < 128) {
               if (plotStep == 10) {
                  plotStep = 11;
               }

               loadDialog(101);
            } else {
               loadDialog(108);
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 6) {
            if (cursorX < 48) {
               // plotStep moves one step per visit and only from the value this spot expects. So
               // 6, 7 and 8 must each be reached in turn.
               if (plotStep == 6) {
                  plotStep = 7;
               } else if (plotStep == 7) {
                  plotStep = 8;
               } else if (plotStep == 8) {
                  plotStep = 9;
               }

               confirmPrompt = true;
            } else if (cursorX > 192) {
               // This spot starts the chain (0 to 1) and also takes 9 to 10 and 11 to 12. The step
               // from 10 to 11 happens at action 5.
               if (plotStep == 0) {
                  plotStep = 1;
               } else if (plotStep == 9) {
                  plotStep = 10;
               } else if (plotStep == 11) {
                  plotStep = 12;
               }

               // This is a one-time gift. hitPoints[0] goes from 0 to 1, so this branch cannot
               // fire again, and charges[0] is never raised past 99.
               if (hitPoints[0] == 0 && charges[0] != 99) {
                  actionTimer = 15;
                  eventId = 1;
                  loadDialog(106);
                  ++hitPoints[0];
                  ++charges[0];
               } else if (plotStep == 12) {
                  loadDialog(150);
               } else {
                  loadDialog(110);
               }
            } else if (cursorX > 158 && cursorY < 64) {
               loadDialog(103);
               // Set after loadDialog(103), so only this spot's first line differs from the text
               // shared with the next area.
               dialogLines[0] = "Yap";
            } else if (cursorX > 80 && cursorY < 64) {
               loadDialog(103);
            } else {
               loadDialog(107);
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 7) {
            if (cursorX < 160) {
               encounterId = 2;
               updateStageTiles();
               loadDialog(109);
            } else {
               loadDialog(102);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 2) {
         player.blocked = true;
         if (action == 3) {
            loadDialog(111);
            dialogOpen = true;
            playSound(2);
         } else if (action == 6) {
            if (encounterId < 3) {
               loadDialog(112);
            } else {
               encounterId = 4;
               updateStageTiles();
               loadDialog(113);
            }

            dialogOpen = true;
         } else if (action == 7) {
            exitPrompt = true;
         } else if (action == 2) {
            // encounterId below 3 makes this a one-time trigger. Setting 3 is what lets action 6
            // on this stage move on to 4.
            if (cursorX >= 416 && cursorY >= 388 && encounterId < 3) {
               encounterId = 3;
               loadDialog(116);
            } else {
               loadDialog(115);
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 8) {
            if (cursorX < 96 && cursorY > 384) {
               loadDialog(117);
            } else if (cursorY < 208) {
               loadDialog(118);
               // Same one-time pattern as stage 1, using hitPoints[1] as the marker and charges[7]
               // capped at 99.
               if (charges[7] != 99 && hitPoints[1] == 0) {
                  actionTimer = 15;
                  eventId = 2;
                  ++charges[7];
                  ++hitPoints[1];
               }
            } else if (cursorX > 272) {
               loadDialog(119);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 3) {
         player.blocked = true;
         if (action == 8) {
            if (cursorX > 352) {
               statusPrompt = true;
            } else if (cursorX < 200) {
               // 5 and 21 each advance only once. Afterwards the text depends on which side of 21
               // encounterId lies.
               if (encounterId == 5) {
                  loadDialog(124);
                  ++encounterId;
               } else if (encounterId == 21) {
                  loadDialog(125);
                  ++encounterId;
                  updateStageTiles();
               } else if (encounterId < 21) {
                  loadDialog(124);
               } else {
                  loadDialog(125);
               }
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 7) {
            if (cursorX > 640) {
               loadDialog(127);
            } else if (cursorY < 208) {
               loadDialog(126);
            } else {
               // This only counts after the first step at action 6. At any other value it just
               // shows dialog 128.
               if (hitPoints[2] == 1) {
                  ++hitPoints[2];
               }

               loadDialog(128);
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 6) {
            if (cursorX < 256) {
               // hitPoints[2] is a stage 3 counter that must be raised in order. It goes 0 to 1
               // here, 1 to 2 at action 7 in the lower area, 2 to 3 at action 4 inside the box,
               // and 3 to 4 here again together with charges[8].
               if (hitPoints[2] == 0) {
                  loadDialog(122);
                  ++hitPoints[2];
               } else if (charges[8] != 99 && hitPoints[2] == 3) {
                  actionTimer = 15;
                  eventId = 3;
                  loadDialog(123);
                  ++hitPoints[2];
                  ++charges[8];
               } else if (hitPoints[2] >= 3) {
                  loadDialog(123);
               } else {
                  loadDialog(122);
               }
            } else {
               loadDialog(121);
               // Each visit here moves plotStep one step through 1 to 6. The left spot of stage 1
               // then carries it on from 6 to 9.
               if (plotStep == 1) {
                  plotStep = 2;
               } else if (plotStep == 2) {
                  plotStep = 3;
               } else if (plotStep == 3) {
                  plotStep = 4;
               } else if (plotStep == 4) {
                  plotStep = 5;
               } else if (plotStep == 5) {
                  plotStep = 6;
               }
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 2) {
            // This is a route table. cursorX picks a column: below 144, below 512, below 640, or
            // beyond. Each step only raises encounterId, and every path ends at 21. For example,
            // from 6 the four columns lead to 7, 8, 9 and 10. A column with no entry for the
            // current value leaves it unchanged.
            int nextEncounter = encounterId;
            if (cursorX < 144) {
               if (encounterId == 6) {
                  nextEncounter = 7;
               } else if (encounterId == 8) {
                  nextEncounter = 11;
               } else if (encounterId == 9) {
                  nextEncounter = 12;
               } else if (encounterId == 10) {
                  nextEncounter = 13;
               } else if (encounterId == 15) {
                  nextEncounter = 17;
               } else if (encounterId == 14) {
                  nextEncounter = 18;
               } else if (encounterId == 16) {
                  nextEncounter = 19;
               } else if (encounterId == 20) {
                  nextEncounter = 21;
               }
            } else if (cursorX < 512) {
               if (encounterId == 6) {
                  nextEncounter = 8;
               } else if (encounterId == 7) {
                  nextEncounter = 11;
               } else if (encounterId == 9) {
                  nextEncounter = 15;
               } else if (encounterId == 10) {
                  nextEncounter = 14;
               } else if (encounterId == 12) {
                  nextEncounter = 17;
               } else if (encounterId == 13) {
                  nextEncounter = 18;
               } else if (encounterId == 16) {
                  nextEncounter = 20;
               } else if (encounterId == 19) {
                  nextEncounter = 21;
               }
            } else if (cursorX < 640) {
               if (encounterId == 6) {
                  nextEncounter = 9;
               } else if (encounterId == 7) {
                  nextEncounter = 12;
               } else if (encounterId == 8) {
                  nextEncounter = 15;
               } else if (encounterId == 10) {
                  nextEncounter = 16;
               } else if (encounterId == 11) {
                  nextEncounter = 17;
               } else if (encounterId == 13) {
                  nextEncounter = 19;
               } else if (encounterId == 14) {
                  nextEncounter = 20;
               } else if (encounterId == 18) {
                  nextEncounter = 21;
               }
            } else if (encounterId == 6) {
               nextEncounter = 10;
            } else if (encounterId == 7) {
               nextEncounter = 13;
            } else if (encounterId == 8) {
               nextEncounter = 14;
            } else if (encounterId == 9) {
               nextEncounter = 16;
            } else if (encounterId == 11) {
               nextEncounter = 18;
            } else if (encounterId == 12) {
               nextEncounter = 19;
            } else if (encounterId == 15) {
               nextEncounter = 20;
            } else if (encounterId == 17) {
               nextEncounter = 21;
            }

            // The 15-tick event with eventId 4 only starts when the route actually moved.
            // Repeating a used column gives dialog 129 alone.
            if (nextEncounter != encounterId) {
               actionTimer = 15;
               eventId = 4;
               encounterId = nextEncounter;
            }

            loadDialog(129);
            dialogOpen = true;
            playSound(2);
         } else if (action == 4 && cursorY > 256 && cursorY < 400 && cursorX > 256 && cursorX < 384) {
            // This only counts once the counter has reached 2. The first line is blanked after
            // loadDialog(130) so the loaded text stays except that line.
            if (hitPoints[2] == 2) {
               loadDialog(130);
               dialogLines[0] = "  ";
               actionTimer = 15;
               eventId = 5;
               ++hitPoints[2];
            } else {
               loadDialog(130);
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 4) {
         if (action == 5) {
            loadDialog(134);
            dialogOpen = true;
            playSound(2);
         } else if (action == 6) {
            // This advances only from 22, so repeat visits only show dialog 131.
            if (encounterId == 22) {
               ++encounterId;
               updateStageTiles();
            }

            loadDialog(131);
            dialogOpen = true;
            playSound(2);
         } else if (action == 7) {
            if (cursorX < 200) {
               if (encounterId == 28) {
                  loadDialog(133);
               } else {
                  loadDialog(136);
               }
            } else {
               confirmPrompt = true;
            }

            dialogOpen = true;
         } else if (action == 8) {
            exitPrompt = true;
         }
      } else if (backgroundType == 5) {
         if (action == 6) {
            exitPrompt = true;
         } else if (action == 7) {
            if (cursorY > 200) {
               loadDialog(137);
            } else if (cursorX < 304) {
               loadDialog(138);
            } else {
               statusPrompt = true;
            }

            dialogOpen = true;
            playSound(2);
         }
      } else if (backgroundType == 6) {
         if (action == 15) {
            if (encounterId <= 30) {
               loadDialog(141);
            } else {
               loadDialog(142);
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 14) {
            statusPrompt = true;
         } else if (action == 6) {
            // Each band advances encounterId from one exact value only: 31, 33, 35, 39 or 41.
            // Those numbers fix the order in which the bands must be used.
            loadDialog(144);
            if (cursorY > 374) {
               if (encounterId == 31) {
                  encounterId = 32;
                  updateStageTiles();
               }
            } else if (cursorY >= 310) {
               if (encounterId <= 44) {
                  // This replaces the lines from loadDialog(144) across the whole 310 to 374 band
                  // while encounterId is 44 or below.
                  dialogLines = new String[]{"     ", "Foolish Mortal!", "Time be back!", "Mosters revive!"};
               }
            } else if (cursorY >= 230) {
               if (cursorX > 352) {
                  if (encounterId == 35) {
                     encounterId = 36;
                     updateStageTiles();
                  }
               } else if (encounterId == 33) {
                  encounterId = 34;
                  updateStageTiles();
               }
            } else if (cursorY > 54) {
               if (encounterId == 41) {
                  encounterId = 42;
                  updateStageTiles();
               }
            } else if (encounterId == 39) {
               encounterId = 40;
               updateStageTiles();
            }

            dialogOpen = true;
            playSound(2);
         } else if (action == 5) {
            loadDialog(145);
            dialogOpen = true;
            playSound(2);
         } else if (action == 8) {
            exitPrompt = true;
         }
      } else if (backgroundType == 7) {
         if (action != 4 && action != 5) {
            // Each post moves encounterId up by one, but only when it holds that post's own
            // number. The posts must therefore be used in a fixed order. For 45, stand at x<=80
            // and y<=134. For 46, x<=80 and y from 135 to 262. For 47, x from 193 to 224. For 48,
            // x<=80 and y>262. For 49, x from 81 to 160. For 50, x from 225 to 272. For 51, x from
            // 273 to 320. For 52, beyond 320. For 53, x from 161 to 192. Any other visit only
            // shows dialog 147.
            if (action == 8) {
               loadDialog(147);
               if (cursorX <= 80 && cursorY > 262) {
                  if (encounterId == 48) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 80 && cursorY > 134) {
                  if (encounterId == 46) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 80) {
                  if (encounterId == 45) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 160) {
                  if (encounterId == 49) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 192) {
                  if (encounterId == 53) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 224) {
                  if (encounterId == 47) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (cursorX <= 272) {
                  if (encounterId == 50) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (player.x <= 320) {
                  if (encounterId == 51) {
                     loadDialog(148);
                     ++encounterId;
                     updateStageTiles();
                  }
               } else if (encounterId == 52) {
                  loadDialog(148);
                  ++encounterId;
                  updateStageTiles();
               }

               dialogOpen = true;
               playSound(2);
            } else if (action == 9) {
               exitPrompt = true;
            }
         } else {
            // Switches at fixed positions toggle tiles of the map
            byte toggled = 0;
            // Coordinates must match exactly, so each switch works from one pixel position only.
            // Pairs of switches set the same tile to 7 and back to 0. For example, (240, 422) sets
            // tiles[23][24] to 7 and (272, 422) sets it to 0.
            if (cursorX == 240 && cursorY == 422) {
               toggled = 1;
               map.tiles[23][24] = 7;
            } else if (cursorX == 272 && cursorY == 422) {
               map.tiles[23][24] = 0;
               toggled = 1;
            } else if (cursorX == 368 && cursorY == 374) {
               toggled = 1;
               map.tiles[26][26] = 0;
            } else if (cursorX == 432 && cursorY == 374) {
               toggled = 1;
               map.tiles[20][18] = 0;
            } else if (cursorX == 432 && cursorY == 294) {
               toggled = 1;
               map.tiles[12][19] = 0;
            } else if (cursorX == 416 && cursorY == 86) {
               map.tiles[23][28] = 0;
               toggled = 1;
            } else if (cursorX == 48 && cursorY == 86) {
               map.tiles[17][15] = 7;
               toggled = 1;
            } else if (cursorX == 80 && cursorY == 86) {
               map.tiles[17][15] = 0;
               toggled = 1;
            } else if (cursorX == 48 && cursorY == 150) {
               map.tiles[12][11] = 0;
               toggled = 1;
            } else if (cursorX == 80 && cursorY == 150) {
               map.tiles[12][11] = 7;
               toggled = 1;
            } else if (cursorX == 192 && cursorY == 198) {
               map.tiles[13][4] = 0;
               toggled = 1;
            } else if (cursorX == 192 && cursorY == 86) {
               map.tiles[13][4] = 7;
               toggled = 1;
            } else if (cursorX == 32 && cursorY == 214) {
               map.tiles[12][15] = 7;
               toggled = 1;
            } else if (cursorX == 384 && cursorY == 246) {
               map.tiles[12][15] = 0;
               toggled = 1;
            } else if (cursorX == 288 && cursorY == 86) {
               map.tiles[5][27] = 0;
               toggled = 1;
            }

            // Dialog and sound appear only when a switch was hit. Pressing anywhere else does
            // nothing.
            if (toggled != 0) {
               loadDialog(144);
               dialogOpen = true;
               playSound(2);
            }
         }
      }

      // Prompts are collected in flags and handled once after all branches. Any branch can ask for
      // one without repeating the setup.
      if (statusPrompt) {
         loadDialog(100);
         // These are refreshed just before dialog 100 opens, so it shows current values.
         stats[0] = getStat(5);
         stats[1] = getStat(6);
         allyStats[0] = getStat(15);
         allyStats[1] = getStat(16);
         dialogOpen = true;
         confirmOpen = true;
      }

      // The confirm prompt plays no sound, unlike the other two.
      if (confirmPrompt) {
         dialogOpen = true;
         confirmOpen = true;
         loadDialog(105);
      }

      if (exitPrompt) {
         loadDialog(114);
         dialogOpen = true;
         playSound(2);
      }

   }

   /**
    * This rebuilds the stage for backgroundType. encounterId -1 restores a save and -2 starts a
    * new game. Otherwise active2 decides between resuming at cursorX/cursorY and picking an
    * entrance from where the player stood.
    */
   private void initLevel() {
      cursorPos = 0;
      itemKind = 0;
      eventId = 0;
      actionTimer = 0;
      amount = 0;
      battleResult = 2;
      confirmOpen = false;
      loaded = false;
      dialogOpen = false;

      try {
         Sprite.loadSheet();
      } catch (Exception ignored) {
      }

      // The new sprite starts at cursorX/cursorY, which still hold the previous stage's position.
      // The entrance choice below reads that position as player.x/player.y.
      player = new Sprite(cursorX, cursorY, 128, 128, 4, 2, 0, 10);
      player.frame = 6;
      if (encounterId == -1) {
         // Restore a saved game
         this.engine.stats = null;
         if (this.engine.stats == null) {
            this.engine.loadStats();
         }

         // Save layout: 0-3 stats, 4-7 allyStats, 8 gold, 9-17 charges (nine values), 18
         // encounterId, 19 backgroundType, 20-27 hitPoints (eight values), 29 difficulty.
         stats = new int[]{this.engine.stats[0], this.engine.stats[1], this.engine.stats[2], this.engine.stats[3]};
         allyStats = new int[]{this.engine.stats[4], this.engine.stats[5], this.engine.stats[6], this.engine.stats[7]};
         gold = this.engine.stats[8];
         charges = new int[]{this.engine.stats[9], this.engine.stats[10], this.engine.stats[11], this.engine.stats[12], this.engine.stats[13], this.engine.stats[14], this.engine.stats[15], this.engine.stats[16], this.engine.stats[17]};
         encounterId = this.engine.stats[18];
         backgroundType = this.engine.stats[19];
         hitPoints = new int[]{this.engine.stats[20], this.engine.stats[21], this.engine.stats[22], this.engine.stats[23], this.engine.stats[24], this.engine.stats[25], this.engine.stats[26], this.engine.stats[27]};
         difficulty = this.engine.stats[29];
         // The loaded values are dropped once copied into the fields above.
         this.engine.stats = null;
         // Stages 2, 4 and 7 have no restore position here, so the player keeps cursorX/cursorY.
         if (backgroundType == 1) {
            player.setPosition(64, 154);
         } else if (backgroundType == 3) {
            player.setPosition(528, 534);
         } else if (backgroundType == 5) {
            player.setPosition(432, 38);
         } else if (backgroundType == 6) {
            player.setPosition(256, 502);
         }
      } else if (encounterId == -2) {
         // Start a new game
         backgroundType = 1;
         encounterId = 1;
         gold = 50;
         // Array lengths must match a restored game: 4 stats, 4 allyStats, 9 charges and 8
         // hitPoints. Action handling indexes charges up to 8 and hitPoints up to 2.
         stats = new int[]{31, 10, 0, 1};
         allyStats = new int[]{15, 31, 0, 1};
         charges = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0};
         hitPoints = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
         difficulty = 0;
         player.setPosition(32, 26);
      } else if (!active2) {
         switch(backgroundType) {
         case 1:
            player.setPosition(144, 10);
            break;
         case 2:
            cursorX = 48;
            // Coming from the upper part puts the player at the lower entrance with frame 2.
            // Otherwise the player is placed near the top.
            if (player.y < 200) {
               player.frame = 2;
               player.setPosition(48, 438);
            } else {
               player.setPosition(48, 10);
            }
            break;
         case 3:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(48, 762);
            } else if (player.y > 200 && player.x < 50) {
               player.setPosition(16, 10);
            } else {
               player.setPosition(752, 10);
            }
            break;
         case 4:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(32, 438);
            } else {
               player.setPosition(432, 10);
            }
            break;
         case 5:
            if (player.y < 100) {
               player.frame = 2;
               player.setPosition(160, 438);
            } else {
               player.setPosition(32, 10);
            }
            break;
         case 6:
            if (player.y > 100) {
               player.setPosition(240, 6);
            } else if (player.y < 100 && player.x > 256) {
               player.frame = 2;
               player.setPosition(208, 518);
            } else {
               player.frame = 2;
               player.setPosition(272, 518);
            }
            break;
         case 7:
            player.frame = 2;
            // Clearing isReady makes the tile snapshot below run again on this entry.
            isReady = false;
            player.setPosition(192, 438);
         }
      } else if (active2) {
         // This resumes in place with velocity cleared. active2 is reset further down, so resuming
         // applies to one load only.
         player.setPosition(cursorX, cursorY);
         player.setVelocity(0, 0);
      }

      try {
         int imageId = 0;
         int spareId = 0;
         if (backgroundType == 1) {
            imageId = 12074;
         } else if (backgroundType == 2) {
            imageId = 11061;
         } else if (backgroundType == 3) {
            imageId = 9983;
         } else if (backgroundType == 4) {
            imageId = 8839;
         } else if (backgroundType == 5) {
            imageId = 7919;
         } else if (backgroundType == 6) {
            imageId = 6050;
         } else if (backgroundType == 7) {
            imageId = 4918;
         }

         background = loadImage((long)imageId);
      } catch (Exception ignored) {
      }

      active2 = false;
      battleOver = false;
      map = new TileMap();
      animFrame = 0;
      byte[] firstTileIds;
      byte[] secondTileIds;
      if (backgroundType == 1) {
         firstTileIds = new byte[]{0, 3, 4};
         secondTileIds = new byte[]{5, 6, 7, 3, 4};
      } else if (backgroundType == 2) {
         firstTileIds = new byte[]{0, 1, 4, 9, 10};
         secondTileIds = new byte[]{2, 3, 6, 7, 8, 9, 10};
      } else if (backgroundType == 3) {
         firstTileIds = new byte[]{0, 9, 10};
         secondTileIds = new byte[]{2, 4, 6, 7, 8, 9, 10};
      } else if (backgroundType == 4) {
         firstTileIds = new byte[]{0, 2, 9};
         secondTileIds = new byte[]{2, 5, 6, 7, 8, 9};
      } else if (backgroundType == 5) {
         firstTileIds = new byte[]{0, 3, 8, 9};
         secondTileIds = new byte[]{6, 7, 8, 9};
      } else if (backgroundType == 6) {
         firstTileIds = new byte[]{0, 9, 10, 11, 13};
         secondTileIds = new byte[]{5, 6, 8, 10, 13, 14, 15};
      } else {
         firstTileIds = new byte[]{0, 10};
         secondTileIds = new byte[]{4, 5, 8, 9, 10};
      }

      byte[][] layout = this.loadMap(backgroundType);
      switch(backgroundType) {
      case 1:
         map.setup(background, 11, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 2:
         map.setup(background, 11, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 3:
         map.setup(background, 11, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 4:
         map.setup(background, 10, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 5:
         map.setup(background, 10, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 6:
         map.setup(background, 18, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
         break;
      case 7:
         map.setup(background, 12, 1, (Image)null, 0, 0, 16, 16, layout, firstTileIds, secondTileIds, (byte[][])null, 50, 128, 128);
      }

      // Remember the original state of the switchable tiles on the last stage
      if (!isReady && backgroundType == 7) {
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
         isReady = true;
      }

      // Called after map.setup so it acts on the map just built.
      updateStageTiles();
      // Requests a collection once the previous map and background are no longer referenced.
      System.gc();
      paused = false;
   }

   static {
      bossTiles = new byte[10];
      flags = new boolean[3];
   }
}
