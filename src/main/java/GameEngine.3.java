import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen Nokia canvas. The battle state it draws is held in static fields shared by
 * every instance.
 */
public final class GameEngine extends FullCanvas implements Runnable {

    public boolean active;
    public HighScore engine;

    /**
     * The generator is seeded from the clock, so particle positions differ from run to run.
     */
    public Random random = new Random(System.currentTimeMillis());
    public String detailText = "";

    public static int[][] monsterData;

    private void drawBattleScene() {
        graphics.setClip(0, 0, 128, 128);

        // horizontal offset of the background tile inside the tile strip
        int offset = 0;
        // Types 3, 4 and any unlisted type use the first column. Types 2, 6, 5 and 7 pick the
        // columns at 16, 32, 48 and 64.
        if (backgroundType != 3 && backgroundType != 4) {
            if (backgroundType == 2) {
                offset = 16;
            } else if (backgroundType == 6) {
                offset = 32;
            } else if (backgroundType == 5) {
                offset = 48;
            } else if (backgroundType == 7) {
                offset = 64;
            }
        } else {
            offset = 0;
        }

        for (int tileX = 0; tileX < 128; tileX += 16) {
            for (int tileY = 0; tileY < 128; tileY += 16) {
                graphics.setClip(tileX, tileY, 16, 16);
                // Anchor 20 is TOP|LEFT. Drawing the strip offset pixels to the left inside a
                // 16x16 clip leaves only the chosen 16-px column visible in each cell.
                graphics.drawImage(background, tileX - offset, tileY, 20);
            }
        }

        if (battleOver && animTimer == 0) {
            // frameDelay drops by one on every result frame below, so the sound starts on just the
            // one frame where it equals 30.
            if (frameDelay == 30) {
                // Both halves together reduce to "enemyFlags[1], [3] and [5] are all 0". In that
                // case sound 7 plays only if stats[0] or allyStats[0] is nonzero. Any enemy left
                // standing plays sound 6 instead.
                if ((enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 || allyStats[0] != 0 || stats[0] != 0)
                        && (enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 || allyStats[0] == 0 && stats[0] == 0)) {
                    if (enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                        playSound(7);
                    }
                } else {
                    playSound(6);
                }
            }

            --frameDelay;
            drawBevelTile(graphics, 10, 10, 108, 108, 10);
            drawText(graphics, "RESULT", 64, 20, 3, 1);
            // Text is drawn for "all enemies down or nobody standing". When both hold, only the
            // title shows. Otherwise some enemy and some member remain, which is the retreat case.
            if ((enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0) || (allyStats[0] == 0 && stats[0] == 0)) {
                if ((enemyFlags[1] != 0 || enemyFlags[3] != 0 || enemyFlags[5] != 0) && (allyStats[0] == 0 && stats[0] == 0)) {
                    String[] defeatLines = new String[]{"After fighting", "with all your", "might, You ", "realise you are", "too powerless", "against the ", "power of the", "dark side as", "you exhale your", "last breath."};
                    drawTextLines(defeatLines, 64, 34, 1, 2, 7, 10);
                } else if (enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                    if (battleResult != 10) {
                        drawBevelTile(graphics, 20, 81, 88, 24, 7);
                        String[] victoryLines = new String[]{"After a fiery", "fight, Victory", "is once again", "yours while you", "showed your", "enemy no mercy"};
                        drawTextLines(victoryLines, 64, 34, 1, 2, 7, 6);
                        drawText(graphics, "Exp gain : " + enemyAttack, 64, 84, 2, 1);
                        drawText(graphics, "Gold gain : " + goldGain, 64, 94, 2, 1);
                    } else {
                        String[] finalLines = new String[]{"After a long", "fight with", "master of the", "dark force you", "manage to defeat", "him. But then", "you realise that", "what you seek is", "not here so you", "continue on to", "your journey..."};
                        drawTextLines(finalLines, 64, 34, 1, 2, 7, 11);
                    }
                }
            } else {
                String[] retreatLines = new String[]{"KNOWING YOU", "CANNOT WIN", "THIS ONE SIDED", "BATTLE, YOU", "DECIDED TO", "RETREAT FROM", "THIS BATTLE"};
                drawTextLines(retreatLines, 64, 41, 1, 2, 7, 7);
            }

            // Rewards and screen changes happen once, when the countdown reaches 0.
            if (frameDelay == 0) {
                if (battleResult != 10) {
                    if (enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 && (allyStats[0] != 0 || stats[0] != 0)) {
                        // Results 2 to 4 pay the exp and gold shown on screen. Any other result
                        // except 10 gives a flat 1000 gold, sets experience to the getStat(9) and
                        // getStat(19) values and always advances encounterId.
                        if (battleResult >= 2 && battleResult <= 4) {
                            stats[2] += enemyAttack;
                            allyStats[2] += enemyAttack;
                            if (stats[0] == 0) {
                                stats[0] = 1;
                            }

                            if (allyStats[0] == 0) {
                                allyStats[0] = 1;
                            }

                            gold += goldGain;
                            // Gold is held to seven digits.
                            if (gold > 9999999) {
                                gold = 9999999;
                            }

                            if (battleResult == 3) {
                                ++encounterId;
                            }
                        } else {
                            gold += 1000;
                            if (gold > 9999999) {
                                gold = 9999999;
                            }

                            stats[2] = getStat(9);
                            allyStats[2] = getStat(19);
                            ++encounterId;
                        }

                        // level up while the experience reaches the next threshold
                        while (stats[2] >= getStat(9)) {
                            ++stats[3];
                            // Each level-up overwrites these with the new level's values. For
                            // example, level 5 gives 5*5+30 = 55 and 25/2+10 = 22.
                            stats[0] = stats[3] * stats[3] + 30;
                            stats[1] = stats[3] * stats[3] / 2 + 10;
                        }

                        while (allyStats[2] >= getStat(19)) {
                            ++allyStats[3];
                            // The ally uses the formulas the other way round: level 5 gives
                            // 25/2+15 = 27 and 5*5+30 = 55.
                            allyStats[0] = allyStats[3] * allyStats[3] / 2 + 15;
                            allyStats[1] = allyStats[3] * allyStats[3] + 30;
                        }

                        // The cap runs after the loops, so the level can pass 100 there first. It
                        // is then forced back to 100 with experience 49510.
                        if (stats[3] > 100) {
                            stats[3] = 100;
                            stats[2] = 49510;
                        }

                        if (allyStats[3] > 100) {
                            allyStats[3] = 100;
                            allyStats[2] = 49510;
                        }

                        enterScreen(90);
                    } else if (enemyFlags[1] == 0 && enemyFlags[3] == 0 && enemyFlags[5] == 0 || allyStats[0] == 0 && stats[0] == 0) {
                        enterScreen(50);
                    } else {
                        // A retreat raises any member at 0 to 1, the same as a victory does.
                        if (stats[0] == 0) {
                            stats[0] = 1;
                        }

                        if (allyStats[0] == 0) {
                            allyStats[0] = 1;
                        }

                        enterScreen(90);
                    }
                } else {
                    // After the final fight the score is saved only if a member is still standing.
                    if (allyStats[0] != 0 || stats[0] != 0) {
                        engine.saveScore(difficulty, 0, engine.playerName, engine.detailOne);
                    }

                    setScreen(50);
                }
            }
        } else if (pageMode == 0) {
            // party members
            short[] heroX = {5, 30};
            short[] heroY = {70, 85};
            for (int hero = 0; hero < 2; hero++) {
                // This test fails only for the member matching lastState during actionType 1 or 2
                // at animTimer 2-3, or 13-16 at animTimer 5-6. That member is then drawn from the
                // neighbouring sprite column in the final else.
                if ((actionType != 1 && actionType != 2 || animTimer != 2 && animTimer != 3)
                        && (actionType < 13 || actionType > 16 || animTimer > 6 || animTimer < 5) || lastState != hero) {
                    if ((actionType != 1 && actionType != 2 || animTimer != 2 || animKind != hero + 1)
                            && (actionType != 3 && actionType != 6 && actionType != 7 || animTimer > 4 || animTimer < 3 || animKind != hero + 1)
                            && (actionType != 4 || animTimer > 4 || animTimer < 3 || getStat(1 + hero * 10) == 0) && !toggles[hero]) {
                        // A member whose getStat(1 + hero*10) is 0, with no animation running on
                        // it, is not drawn at all.
                        if (getStat(1 + hero * 10) == 0 && !toggles[hero] && (animTimer == 0 || animKind != hero + 1 || actionType == 21)
                                && (actionType != 3 && actionType != 6 && actionType != 7 || animTimer > 6 || animTimer < 5 || animKind != hero + 1)
                                && (actionType != 4 || animTimer > 6 || animTimer < 5 || getStat(1 + hero * 10) == 0)
                                && (actionType != 15 && actionType != 16 || animTimer > 4 || animTimer < 1 || getStat(1 + hero * 10) == 0)) {
                            // give HP back to a member whose HP is zero
                            if ((actionType == 21 && animKind == hero + 1 || actionType == 18 && lastState == hero + 1) && animTimer == 1) {
                                if (stats[0] == 0) {
                                    // stats is the one restored whenever stats[0] is 0. Only
                                    // otherwise is allyStats set, whichever hero this pass is for.
                                    if (actionType == 21 && itemKind != 1) {
                                        stats[0] = getStat(5);
                                    } else {
                                        // This is 20% rounded down, e.g. getStat(5) = 150 gives
                                        // 30. The full value is given only for actionType 21 with
                                        // itemKind other than 1.
                                        stats[0] = getStat(5) * 20 / 100;
                                    }
                                } else if (actionType == 21 && itemKind != 1) {
                                    allyStats[0] = getStat(15);
                                } else {
                                    allyStats[0] = getStat(15) * 20 / 100;
                                }
                            }
                        } else {
                            graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                            // cursor holds one 33x47 frame per member: the row is chosen by hero
                            // at 47 px per row, and the acting pose is the next column.
                            graphics.drawImage(cursor, heroX[hero], heroY[hero] - 47 * hero, 20);
                            if ((actionType == 3 || actionType == 6 || actionType == 7) && (animTimer == 6 || animTimer == 5) && animKind == hero + 1
                                    || actionType == 4 && (animTimer == 6 || animTimer == 5)) {
                                graphics.setClip(heroX[hero] + 5, heroY[hero] + 12, 40, 50);
                                graphics.drawImage(effectImages[1], heroX[hero] + 5, heroY[hero] + 12, 20);
                            }

                            int effect = -1;
                            if (actionType == 20 && animTimer > 0 && animKind == hero + 1 || actionType == 17 && animTimer >= 0 && animTimer <= 5 && animKind == hero + 1) {
                                effect = 0;
                            }

                            if (actionType == 15 && animTimer <= 4 && animTimer >= 1 && animKind == hero + 1 || actionType == 16 && animTimer <= 4 && animTimer >= 1 && lastState == hero) {
                                effect = 2;
                            }

                            if (effect != -1) {
                                for (int n = 0; n < 3; n++) {
                                    // % on a negative int keeps its sign, so abs plus one gives 1
                                    // to 18 (1 to 32 for dy). Particles land at fresh random spots
                                    // each frame.
                                    int dx = Math.abs(random.nextInt() % 18) + 1;
                                    int dy = Math.abs(random.nextInt() % 32) + 1;
                                    graphics.setClip(heroX[hero] + dx, heroY[hero] + dy, 13, 16);
                                    graphics.drawImage(effectImages[effect], heroX[hero] + dx, heroY[hero] + dy, 20);
                                }
                            }
                        }
                    } else {
                        graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                        graphics.drawImage(cursor, heroX[hero], heroY[hero] - 47 * hero, 20);
                        if ((actionType == 3 || actionType == 6 || actionType == 7 || actionType == 4) && animTimer == 4) {
                            graphics.setClip(heroX[hero] + 5, heroY[hero] + 12, 40, 50);
                            graphics.drawImage(effectImages[1], heroX[hero] + 5, heroY[hero] + 12, 20);
                        }

                        if (actionType == 1 || actionType == 2 || (actionType == 3 || actionType == 6 || actionType == 7 || actionType == 4) && animTimer == 3) {
                            graphics.setClip(heroX[hero] + animFrame % 2, heroY[hero] + 13 + animFrame % 2, 34, 15);
                            // An odd actionType moves the image up 15 px so the banner's second
                            // row falls in the 15-px clip. animFrame % 2 shakes banner and number
                            // by one pixel.
                            graphics.drawImage(imageBanner, heroX[hero] + animFrame % 2, heroY[hero] + 13 + animFrame % 2 + actionType % 2 * -15, 20);
                            drawText(graphics, "" + lastDamage, heroX[hero] + 13 + animFrame % 2, heroY[hero] + 17 + animFrame % 2, 2, 1);
                        }
                    }
                } else {
                    graphics.setClip(heroX[hero], heroY[hero], 33, 47);
                    graphics.drawImage(cursor, heroX[hero] - 33, heroY[hero] - 47 * hero, 20);
                }
            }

            // enemies
            short[] enemyX = {30, 90, 60};
            short[] enemyY = {5, 30, 15};
            for (int enemy = 0; enemy < 3; enemy++) {
                // Enemies are matched as lastState == enemy + 2 and animKind == enemy + 3, where
                // members used hero and hero + 1.
                if ((actionType != 1 && actionType != 2 || animTimer != 2 && animTimer != 3 || lastState != enemy + 2)
                        && (actionType < 3 || actionType > 7 || animTimer > 6 || animTimer < 4 || lastState != enemy + 2)) {
                    if ((actionType != 1 && actionType != 2 || animTimer != 2 || animKind != enemy + 3)
                            && (actionType != 14 || animTimer > 4 || animTimer < 3 || enemyFlags[enemy * 2 + 1] == 0 && !flags[enemy])
                            && (actionType != 13 && actionType != 16 || animTimer > 4 || animTimer < 3 || animKind != enemy + 3)) {
                        // An enemy whose enemyFlags[enemy*2+1] is 0 stays drawn only while
                        // flags[enemy] is set or an animation is still running on it.
                        if (enemyFlags[enemy * 2 + 1] != 0 || flags[enemy] || animTimer != 0 && animKind == enemy + 3
                                || (actionType == 5 || actionType == 6) && animTimer > 0 && enemyFlags[enemy * 2 + 1] != 0
                                || actionType == 14 && animTimer <= 6 && animTimer >= 5 && (enemyFlags[enemy * 2 + 1] != 0 || flags[enemy])
                                || (actionType == 13 || actionType == 16) && animTimer <= 6 && animTimer >= 5 && animKind == enemy + 3) {
                            // enemyFlags[enemy*2] selects the monsterData row. Column 0 of that
                            // row chooses the sprite and its vertical shift.
                            clipSprite(enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), monsterData[enemyFlags[enemy * 2]][0]);
                            graphics.drawImage(hpBarImages[enemy], enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), 20);
                            int effect = -1;
                            if (actionType == 6 && animTimer > 0 && animTimer <= 3) {
                                effect = 0;
                            }

                            if (actionType == 5 && animTimer > 0 && animTimer <= 6) {
                                effect = 2;
                            }

                            if (effect != -1) {
                                for (int n = 0; n < 3; n++) {
                                    int dx = Math.abs(random.nextInt() % 22) + 1;
                                    int dy = Math.abs(random.nextInt() % 21) + 1;
                                    graphics.setClip(enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 13, 16);
                                    graphics.drawImage(effectImages[effect], enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 20);
                                }
                            }

                            if (actionType == 14 && animTimer == 5 || (actionType == 13 || actionType == 16) && animKind == enemy + 3 && animTimer == 5 || actionType == 14 && animTimer == 6
                                    || (actionType == 13 || actionType == 16) && animTimer <= 6 && animTimer >= 5 && animKind == enemy + 3) {
                                graphics.setClip(enemyX[enemy] + 10, enemyY[enemy] + 17, 40, 50);
                                graphics.drawImage(effectImages[1], enemyX[enemy] + 10, enemyY[enemy] + 17, 20);
                            }
                        }
                    } else {
                        clipSprite(enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), monsterData[enemyFlags[enemy * 2]][0]);
                        graphics.drawImage(hpBarImages[enemy], enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), 20);
                        if (actionType != 14 && actionType != 13 && actionType != 16 || animTimer != 4) {
                            graphics.setClip(enemyX[enemy] + 3 + animFrame % 2, enemyY[enemy] + 20 + animFrame % 2, 34, 15);
                            graphics.drawImage(imageBanner, enemyX[enemy] + 3 + animFrame % 2, enemyY[enemy] + 20 + animFrame % 2 + actionType % 2 * -15, 20);
                            drawText(graphics, "" + lastDamage, enemyX[enemy] + 17 + animFrame % 2, enemyY[enemy] + 24 + animFrame % 2, 2, 1);
                        } else {
                            graphics.setClip(enemyX[enemy] + 10, enemyY[enemy] + 17, 40, 50);
                            graphics.drawImage(effectImages[1], enemyX[enemy] + 10, enemyY[enemy] + 17, 20);
                        }
                    }
                } else {
                    clipSprite(enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), monsterData[enemyFlags[enemy * 2]][0]);
                    graphics.drawImage(hpBarImages[enemy], enemyX[enemy], enemyY[enemy] + bonusForCode(monsterData[enemyFlags[enemy * 2]][0]), 20);
                    if (actionType == 5) {
                        for (int n = 0; n < 3; n++) {
                            int dx = Math.abs(random.nextInt() % 22) + 1;
                            int dy = Math.abs(random.nextInt() % 21) + 1;
                            graphics.setClip(enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 13, 16);
                            graphics.drawImage(effectImages[2], enemyX[enemy] + dx, enemyY[enemy] + 10 + dy, 20);
                        }
                    }
                }
            }

            // status panel and command menu
            if (animTimer == 0 && (turnState == 0 || turnState == 1)) {
                int showArrow = 0;
                int arrowX = 0;
                int arrowY = 0;
                if (dialogIndex == 1) {
                    arrowX = 43;
                    arrowY = 1;
                    showArrow = 1;
                } else if (dialogIndex == 3) {
                    arrowX = 75;
                    arrowY = 7;
                    showArrow = 1;
                } else if (dialogIndex == 2) {
                    arrowX = 104;
                    arrowY = 22;
                    showArrow = 1;
                } else if (dialogIndex == 4) {
                    arrowX = 15;
                    arrowY = 60;
                    showArrow = 1;
                } else if (dialogIndex == 5) {
                    arrowX = 40;
                    arrowY = 76;
                    showArrow = 1;
                }

                if (showArrow == 1) {
                    graphics.setClip(arrowX, arrowY + animFrame % 2, 7, 7);
                    // The arrow is the 7x7 cell 21 px into cursorImage, bobbing one pixel with
                    // animFrame.
                    graphics.drawImage(cursorImage, arrowX - 21, arrowY + animFrame % 2, 20);
                }

                Object unusedRef = null;
                int member;
                String name;
                // animTimer is 0 inside this block, so the test reduces to lastState != 0 and
                // turnState == 1. In that case the second member is shown, with getStat ids offset
                // by 10.
                if (lastState != 0 && (animTimer != 0 || turnState != 0)) {
                    name = "Ling";
                    member = 1;
                } else {
                    name = "Oitar";
                    member = 0;
                }

                drawText(graphics, name, 64, 90, 2, 0);
                drawText(graphics, getStat(1 + member * 10) + "/" + getStat(5 + member * 10), 64, 98, 2, 0);
                graphics.setClip(64, 105, 49, 6);
                // bannerImage stacks both bars. Rows 0-5 hold the first; with the image drawn at
                // 113, the clip at 119 shows rows 6-10 for the second.
                graphics.drawImage(bannerImage, 64, 105, 20);
                drawText(graphics, getStat(2 + member * 10) + "/" + getStat(6 + member * 10), 64, 112, 2, 0);
                graphics.setClip(64, 119, 49, 5);
                graphics.drawImage(bannerImage, 64, 113, 20);
                if (lastState != 0 && (animTimer != 0 || turnState != 0)) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(240, 240, 240);
                    // The light fill hides the empty part of a 47-px bar. For example, 30 of 120
                    // gives 30*100/120 = 25, then 25*47/100 = 11, so x 76 with width 36 is
                    // covered. The percentage is truncated first, so the bar moves in steps.
                    graphics.fillRect(65 + getStat(11) * 100 / getStat(15) * 47 / 100, 106, 47 - getStat(11) * 100 / getStat(15) * 47 / 100, 4);
                    graphics.fillRect(65 + getStat(12) * 100 / getStat(16) * 47 / 100, 120, 47 - getStat(12) * 100 / getStat(16) * 47 / 100, 3);
                } else {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(240, 240, 240);
                    graphics.fillRect(65 + getStat(1) * 100 / getStat(5) * 47 / 100, 106, 47 - getStat(1) * 100 / getStat(5) * 47 / 100, 4);
                    graphics.fillRect(65 + getStat(2) * 100 / getStat(6) * 47 / 100, 120, 47 - getStat(2) * 100 / getStat(6) * 47 / 100, 3);
                }

                if (animTimer == 0 && (turnState == 0 || turnState == 1)) {
                    // the four command icons rotate while frameLimit is below 10
                    if (frameLimit < 10) {
                        if (facing == 0) {
                            graphics.setClip(47 + frameLimit, 53 + frameLimit, 16, 16);
                            // At frameLimit 0 each icon sits where the static layout below puts it
                            // for the previous cursor: menuCursor + 1 when facing is 0, menuCursor
                            // - 1 otherwise. Each step moves it 1 px diagonally toward its slot
                            // for the current cursor.
                            graphics.drawImage(iconImage, 47 + frameLimit - ((menuCursor + 3) % 4 + 1) % 4 * 16, 53 + frameLimit, 20);
                            graphics.setClip(55 - frameLimit, 45 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 - frameLimit - ((menuCursor + 2) % 4 + 1) % 4 * 16, 45 + frameLimit, 20);
                            graphics.setClip(63 - frameLimit, 53 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 63 - frameLimit - ((menuCursor + 1) % 4 + 1) % 4 * 16, 53 - frameLimit, 20);
                            graphics.setClip(55 + frameLimit, 61 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 + frameLimit - ((menuCursor + 0) % 4 + 1) % 4 * 16, 61 - frameLimit, 20);
                        } else {
                            graphics.setClip(47 + frameLimit, 53 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 47 + frameLimit - ((menuCursor + 3) % 4 + 3) % 4 * 16, 53 - frameLimit, 20);
                            graphics.setClip(55 + frameLimit, 45 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 + frameLimit - ((menuCursor + 2) % 4 + 3) % 4 * 16, 45 + frameLimit, 20);
                            graphics.setClip(63 - frameLimit, 53 + frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 63 - frameLimit - ((menuCursor + 1) % 4 + 3) % 4 * 16, 53 + frameLimit, 20);
                            graphics.setClip(55 - frameLimit, 61 - frameLimit, 16, 16);
                            graphics.drawImage(iconImage, 55 - frameLimit - ((menuCursor + 0) % 4 + 3) % 4 * 16, 61 - frameLimit, 20);
                        }
                    } else {
                        // In the static layout menuCursor's icon sits in the bottom slot and is
                        // named under it. The right slot holds +1, the top +2 and the left +3,
                        // each cut from a 16-px column of iconImage.
                        graphics.setClip(55, 45, 16, 16);
                        graphics.drawImage(iconImage, 55 - ((menuCursor + 2) % 4) * 16, 45, 20);
                        graphics.setClip(47, 53, 16, 16);
                        graphics.drawImage(iconImage, 47 - ((menuCursor + 3) % 4) * 16, 53, 20);
                        graphics.setClip(63, 53, 16, 16);
                        graphics.drawImage(iconImage, 63 - ((menuCursor + 1) % 4) * 16, 53, 20);
                        graphics.setClip(55, 61, 16, 16);
                        graphics.drawImage(iconImage, 55 - ((menuCursor + 0) % 4) * 16, 61, 20);
                    }

                    if (menuCursor == 0) {
                        drawText(graphics, "Attack", 62, 80, 2, 1);
                    } else if (menuCursor == 1) {
                        drawText(graphics, "Special", 62, 80, 2, 1);
                    } else if (menuCursor == 2) {
                        drawText(graphics, "Item", 62, 80, 2, 1);
                    } else {
                        drawText(graphics, "Run", 62, 80, 2, 1);
                    }
                }
            }

            // Once no animation runs, the per-action state is cleared at the end of the frame, so
            // marks from the last action don't carry into the next.
            if (animTimer == 0) {
                actionType = -1;
                animKind = -1;
                lastState = -1;
                flags[0] = flags[1] = flags[2] = false;
                toggles[0] = toggles[1] = false;
            }
        } else {
            graphics.setClip(0, 0, 128, 128);
            drawBattleFrame();
            // cursorPos 1 and 3 show the nothing-to-revive message, and 2 shows the mana message.
            if (cursorPos >= 1 && cursorPos <= 3) {
                graphics.setClip(0, 0, 128, 128);
                drawBevelTile(graphics, 5, 30, 118, 60, 9);
                if (cursorPos == 1 || cursorPos == 3) {
                    drawText(graphics, "No One Need", 64, 49, 2, 1);
                    drawText(graphics, "To be revive", 64, 62, 2, 1);
                } else {
                    drawText(graphics, "Not Enough Mana", 64, 54, 2, 1);
                }

            }
        }
    }

    public static Graphics graphics;
    public static int turnState;
    public static int cursorPos;
    public static int facing;
    public static int frameDelay;
    public static int frameLimit;
    public static int animFrame;
    public static int dialogIndex;
    public static int lastState;
    public static int animTimer;
    public static int enemyAttack;
    public static int battleResult;
    public static int actionType;
    public static int animKind;
    public static int itemKind;
    public static boolean battleOver;
    public static int goldGain;
    public static int backgroundType;
    public static int difficulty;
    public static int pageMode;
    /**
     * There is one pair per enemy slot: [2i] is a monsterData row, and [2i+1] is nonzero while
     * that enemy still counts as standing.
     */
    public static int[] enemyFlags;
    public static boolean[] toggles = new boolean[2];
    public static boolean[] flags = new boolean[3];
    public static int encounterId;
    /**
     * Index 2 accumulates experience and index 3 is the level, capped at 100. Indexes 0 and 1 are
     * reset on each level-up. allyStats uses the same layout.
     */
    public static int[] stats;
    public static int[] allyStats;
    public static int lastDamage;
    public static int columnCount = 8;
    public static Image background;
    public static Image cursorImage;
    public static Image cursor;
    public static Image bannerImage;
    public static Image imageBanner;
    public static Image[] hpBarImages;
    public static Image[] effectImages;
    public static Image iconImage;
    public static int gold;
    public static int menuCursor = 0;
    public static int armorCharges;

}
