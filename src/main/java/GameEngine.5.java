import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {

    // --- Constants ---
    private static final int TYPE_CREATURE = 1;
    private static final int TYPE_ITEM = 2;

    private static final int FRAMES_PER_UNIT = 8;
    private static final int ANIM_HERO_EFFECT = 1;
    private static final int ANIM_MONSTER_EFFECT = 2;
    private static final int SND_SWISH = 3;
    private static final int SND_IMPACT = 5;

    // --- Engine state ---
    public static boolean[] enemyHitFlags = new boolean[3];
    public boolean stateFlag;
    public Random random = new Random(System.currentTimeMillis());
    public static Image sharedImage;
    public static boolean battleOver;
    public static boolean statusFlag;
    public static int[] stats;
    public static int[] allyStats;
    public static int[] charges; //物品数量
    public static int[] enemyData;
    public static int[][] monsters;
    public static int pageMode;
    public static int activeCharacter;
    public static int itemCount;
    public static int turnState;
    public static int menuCursor = 0;
    public static int enemyCount;
    public static int cursor2;
    public static int animTimer;
    public static int dialogIndex;
    public static int altShieldCount;
    public static int battleRound;
    public static int battleResult;
    public static int cursorPos;
    public static int itemKind;
    public static int frameLimit;
    public static int lastState;
    public static int animKind;
    public static int actionType;
    public static int lastDamage;
    public static int facing;
    public static int enemyHp;
    public static int enemyMp;
    public static int defenseBoost;
    public static int currentAreaID;

	// Battle input: command menu, spell menu and item menu

	private void handleBattleKey(int key){

		if (battleOver) {
            return;
		}
		
		// Keys are ignored until frameLimit reaches 10. Moving the command cursor sets it back to
		// 0.
		if (frameLimit < 10) {
			return;
		}

		// Hero is animating, ignore combat keys

		if (animTimer != 0){
			return;
		}

		int gameKey = getGameAction(key);

		if (pageMode == 0){

			// Command menu: Attack, Magic, Item, Escape

			if (turnState == 0 || turnState == 1){

				// Cancel only works while picking an enemy for a plain attack. Once a spell is
				// pending (battleRound 13 or more) its MP is already paid, so the target cannot be
				// dropped.
				if (key == -7){

					// Cancel target selection

					if (dialogIndex >= 1
							&& dialogIndex <= 3
							&& battleRound <= 2){

						dialogIndex = 0;
						return;

					}

				} else if ((gameKey == 8) || (key == 53) || (key == -6)){

					if (dialogIndex == 0){

						if (menuCursor == 0
								&& dialogIndex == 0){

							/*
							 * Attack: select the first living enemy
							 */

							if (enemyData[1] != 0){

								dialogIndex = 1;
								return;

							}

							if (enemyData[3] != 0){

								dialogIndex = 2;
								return;

							}

							if (enemyData[5] != 0){

								dialogIndex = 3;
								return;

							}

						} else if (menuCursor == 1){

							/*
							 * Magic
							 */

							cursor2 = 0;

							pageMode = 1;

							// activeCharacter is 1 on the hero's turn and 2 on the ally's.
							activeCharacter = turnState + 1;

							if (turnState == 0){

								loadDialog(1);
								return;

							}

							loadDialog(2);
							return;

						} else if (menuCursor == 2){

							/*
							 * Item
							 */

							itemCount = countOccupiedSlots();

							cursor2 = 0;

							loadDialog(3);

							pageMode = 2;

							activeCharacter = turnState + 1;

							cursorPos = 0;

							return;

						} else if (menuCursor == 3){

							/*
							 * Escape
							 */

							cursor2 = (Math.abs(random.nextInt() % 10) + 1);

							// cursor2 doubles here as a 1..10 roll. Escape ends the battle only
							// when battleResult is 2 and the roll is 5 or less; otherwise the turn
							// passes on.
							if (cursor2 <= 5
									&& battleResult == 2){

								battleOver = true;
								return;

							}

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								dialogIndex = 0;
								return;

							}

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								dialogIndex = 0;
								return;

							}

							// Turn order is 0 for the hero, 1 for the ally, then 2, 3 and 4 for
							// enemy slots 1..3. The ally acts only while its HP is nonzero. The
							// enemy phase starts at 3 when slot 1 is dead, and at 4 when slots 1
							// and 2 are both dead.
							turnState = 2;
							dialogIndex = 0;

							if (enemyData[1] == 0){

								if (enemyData[3] != 0){

									turnState = 3;
									return;

								}

								turnState = 4;
								return;

							}

						}

					} else if (dialogIndex < 1
							|| dialogIndex > 3) {

						// Target is the hero (4) or the ally (5)

						if (battleRound >= 13){

							/*
							 * Support spell
							 */

							lastState = enemyHp;

							// lastState takes the turnState saved in enemyHp when the spell was
							// chosen. battleRound holds the pending spell id (13, 15, 16 or 17).
							// Both are cleared here, so the next target choice is a plain attack
							// or an item again.
							actionType = battleRound;
							enemyHp = 0;
							battleRound = 0;

							// Spell 15 sets enemyMp to 3 on the hero or defenseBoost to 3 on the
							// ally. The other support spells heal instead.
							if (actionType == 15){

								if (dialogIndex == 4){

									enemyMp = 3;//攻击上升

								} else {

									defenseBoost = 3;//防御上升

								}

							} else if (dialogIndex == 4){

								//hp回复
								stats[0] = stats[0] + getStat(5) * 20 / 100;

								// Heals 20% of the maximum and caps at it, so a maximum of 300
								// heals 60.
								if (stats[0] > getStat(5)){
									stats[0] = getStat(5);
								}

							} else {

								//hp回复
								allyStats[0] = allyStats[0] + getStat(15) * 20 / 100;

								if (allyStats[0] > getStat(15)){
									allyStats[0] = getStat(15);
								}

							}

							// animKind is 1 for the hero and 2 for the ally. Enemy targets use
							// dialogIndex + 2, which gives 3..5.
							animKind = dialogIndex - 3;
							animTimer = FRAMES_PER_UNIT;

							// Hand the turn on to the ally or to the enemies

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								dialogIndex = 0;

							} else {

								turnState = 2;
								dialogIndex = 0;

								if (enemyData[1] == 0){

									if (enemyData[3] != 0){

										turnState = 3;

									} else {

										turnState = 4;

									}

								}

							}

							playSound(SND_IMPACT);

							return;

						}

						int itemTemp = findOccupiedSlot(cursor2);

						// 1 restores HP, 0 restores MP
						int restoresHp = 1;
						int power0 = 0;

						// findOccupiedSlot maps the cursor index to a slot number. Slots 0..2
						// restore HP and 3..5 restore MP, by 100, 500 and 1000 in that order. Slot
						// 6 refills both.
						if (itemTemp < 6){

							if (itemTemp == 0
									|| itemTemp == 3){

								power0 = 100;

							}

							if (itemTemp == 1
									|| itemTemp == 4){

								power0 = 500;

							}

							if (itemTemp == 2
									|| itemTemp == 5){

								power0 = 1000;

							}

							if (itemTemp > 2){

								restoresHp = 0;

							}

							if (dialogIndex == 4){

								if (restoresHp != 0){

									stats[0] = stats[0] + power0;

									if (stats[0] > getStat(5)){
										stats[0] = getStat(5);
									}

								} else {

									stats[1] = stats[1] + power0;

									if (stats[1] > getStat(6)){
										stats[1] = getStat(6);
									}

								}

							} else if (restoresHp != 0){

								allyStats[0] = allyStats[0] + power0;

								if (allyStats[0] > getStat(15)){
									allyStats[0] = getStat(15);
								}

							} else {

								allyStats[1] = allyStats[1] + power0;

								if (allyStats[1] > getStat(16)){
									allyStats[1] = getStat(16);
								}

							}

							// Remove from inventory
							charges[itemTemp]--;

						} else if (itemTemp == 6){

							// Full recovery

							if (dialogIndex == 4){

								stats[0] = getStat(5);
								stats[1] = getStat(6);

							} else {

								allyStats[0] = getStat(15);
								allyStats[1] = getStat(16);

							}

							charges[itemTemp]--;

						}

						itemCount = countOccupiedSlots();

						animTimer = FRAMES_PER_UNIT;

						actionType = 20;

						animKind = dialogIndex - 3;

						dialogIndex = 0;

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							dialogIndex = 0;

						} else {

							turnState = 2;
							dialogIndex = 0;

							if (enemyData[1] == 0){

								if (enemyData[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						playSound(SND_IMPACT);

						return;

					} else if (battleRound >= 13){

						/*
						 * Attack spell on the chosen enemy
						 */

						lastState = enemyHp;

						actionType = battleRound;
						enemyHp = 0;
						battleRound = 0;

						int damage = 0;

						if (actionType == 13){

							// enemyData keeps two ints per enemy slot: index slot*2-2 is the row
							// in monsters and slot*2-1 is that enemy's HP. Column 3 of the row is
							// subtracted from the hit. This spell doubles the stat first, so a
							// stat of 40 against 15 gives 80-15 = 65.
							damage = getStat(7) * 2
									- monsters[enemyData[dialogIndex * 2 - 2]][3];

							if (altShieldCount != 0){

								damage /= 2;
								altShieldCount--;

							}

							if (damage < 1){

								damage = 1;

							}

							enemyData[dialogIndex * 2 - 1] = enemyData[dialogIndex * 2 - 1] - damage;

							if (enemyData[dialogIndex * 2 - 1] < 0){

								enemyData[dialogIndex * 2 - 1] = 0;

							}

						} else if (actionType == 16){

							// Drains the damage into the hero's HP

							damage = getStat(7)
									- monsters[enemyData[dialogIndex * 2 - 2]][3];

							if (altShieldCount != 0){

								damage /= 2;
								altShieldCount--;

							}

							if (damage < 1){

								damage = 1;

							}

							enemyData[dialogIndex * 2 - 1] = enemyData[dialogIndex * 2 - 1] - damage;

							if (enemyData[dialogIndex * 2 - 1] < 0){

								enemyData[dialogIndex * 2 - 1] = 0;

							}

							stats[0] = stats[0] + damage;

							if (stats[0] > getStat(5)){
								stats[0] = getStat(5);
							}

						}

						lastDamage = damage;

						animKind = dialogIndex + 2;

						animTimer = FRAMES_PER_UNIT;

						playSound(SND_IMPACT);

						if (enemyData[1] == 0
								&& enemyData[3] == 0
								&& enemyData[5] == 0){

							battleOver = true;

						}

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							dialogIndex = 0;

						} else {

							turnState = 2;
							dialogIndex = 0;

							if (enemyData[1] == 0){

								if (enemyData[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						return;

					} else {

						/*
						 * Physical attack, 20% chance of a critical hit
						 */

						int damage;

						// A roll of 1..10 up to 8 is a normal hit (80%). A 9 or 10 is a critical
						// at 1.5 times the stat, so a stat of 40 gives 60 minus the monster value.
						if ((Math.abs(random.nextInt() % 10) + 1) <= 8){

							if (turnState == 0){

								damage = getStat(7)
										- monsters[enemyData[dialogIndex * 2 - 2]][3];

							} else {

								damage = getStat(17)
										- monsters[enemyData[dialogIndex * 2 - 2]][3];

							}

							actionType = 1;

						} else {

							if (turnState == 0){

								damage = getStat(7) + getStat(7) / 2
										- monsters[enemyData[dialogIndex * 2 - 2]][3];

							} else {

								damage = getStat(17) + getStat(17) / 2
										- monsters[enemyData[dialogIndex * 2 - 2]][3];

							}

							actionType = 2;

						}

						// Each hit while altShieldCount is nonzero is halved and uses up one
						// count. The result is then raised to at least 1, so 25 becomes 12, and 1
						// becomes 0 and then 1.
						if (altShieldCount != 0){

							damage /= 2;
							altShieldCount--;

						}

						if (damage < 1){

							damage = 1;

						}

						enemyData[dialogIndex * 2 - 1] = enemyData[dialogIndex * 2 - 1] - damage;

						if (enemyData[dialogIndex * 2 - 1] < 0){

							enemyData[dialogIndex * 2 - 1] = 0;

						}

						if (enemyData[1] == 0
								&& enemyData[3] == 0
								&& enemyData[5] == 0){

							battleOver = true;

						}

						lastState = turnState;

						animKind = dialogIndex + 2;

						// A plain attack sets animTimer to 4, against FRAMES_PER_UNIT for spells
						// and items.
						animTimer = 4;

						lastDamage = damage;

						playSound(SND_SWISH);

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							dialogIndex = 0;

						} else {

							turnState = 2;
							dialogIndex = 0;

							if (enemyData[1] == 0){

								if (enemyData[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

						return;

					}

				} else if (gameKey == 2 || key == 52){

					facing = 0;

					if (dialogIndex == 0){

						frameLimit = 0;

					}

					if (dialogIndex == 0
							&& --menuCursor < 0){

						menuCursor = 3;

						return;

					}

					if (dialogIndex != 0
							&& dialogIndex != 4
							&& dialogIndex != 5){

						// Previous living enemy

						do {

							// Keeps stepping round the slots until one has HP above zero, so a
							// dead enemy is never left selected.
							switch (dialogIndex){

								case 1:
									dialogIndex = 2;
									break;

								case 2:
									dialogIndex = 3;
									break;

								case 3:
									dialogIndex = 1;
									break;

								default:
									break;

							}

						} while (enemyData[dialogIndex * 2 - 1] <= 0);

						return;

					}

					if ((dialogIndex == 4 || dialogIndex == 5)
							&& allyStats[0] != 0
							&& stats[0] != 0){

						// Switch between hero and ally

						if (dialogIndex == 4){

							dialogIndex = 5;
							return;

						}

						dialogIndex = 4;
						return;

					}

				} else if (gameKey == 5 || key == 54){

					facing = 1;

					if (dialogIndex == 0){

						frameLimit = 0;

					}

					if (dialogIndex == 0
							&& ++menuCursor > 3){

						menuCursor = 0;

						return;

					}

					if (dialogIndex != 0
							&& dialogIndex != 4
							&& dialogIndex != 5){

						// Next living enemy

						do {

							switch (dialogIndex){

								case 1:
									dialogIndex = 3;
									break;

								case 2:
									dialogIndex = 1;
									break;

								case 3:
									dialogIndex = 2;
									break;

								default:
									break;

							}

						} while (enemyData[dialogIndex * 2 - 1] <= 0);

						return;

					}

					if ((dialogIndex == 4 || dialogIndex == 5)
							&& allyStats[0] != 0
							&& stats[0] != 0){

						// Switch between hero and ally

						if (dialogIndex == 4){

							dialogIndex = 5;
							return;

						}

						dialogIndex = 4;
						return;

					}

				}

			}

		} else if (pageMode == 1){

			// Magic menu

			if (cursorPos == 2 || cursorPos == 3){
				// cursorPos 2 is set when MP is too low, and 3 when the ally's second spell is
				// chosen while the hero has HP. The next key only clears it.
				cursorPos = 0;
				return;
			}

			if ((gameKey == 8)
					|| (key == 53)
					|| (key == -6)){

				if ((allyStats[3] > 10
						&& activeCharacter == 2)
						|| (currentAreaID > 4
								&& activeCharacter == 1)){

					// Hero spells need currentAreaID above 4 and ally spells need allyStats[3]
					// above 10. Otherwise confirm does nothing.
					if (activeCharacter == 1){

						if (cursor2 == 0){

							// Single enemy spell

							if (stats[1] >= 70){

								// MP is taken here at selection, before the target is confirmed.
								battleRound = 13;
								enemyHp = turnState;

								if (enemyData[1] != 0){

									dialogIndex = 1;

								} else if (enemyData[3] != 0){

									dialogIndex = 2;

								} else if (enemyData[5] != 0){

									dialogIndex = 3;

								}

								stats[1] = stats[1] - 70;

							} else {
								cursorPos = 2;
							}

						} else if (cursor2 == 1){

							// Spell on every enemy

							if (stats[1] >= 100){

								int leveldiff;

								// Hits every slot below enemyCount at once and skips dead ones.
								// enemyHitFlags marks which were hit, and lastDamage keeps only
								// the first slot's value.
								for (int imsArray = 0; imsArray < enemyCount; imsArray++){

									if (turnState == 0){

										leveldiff = getStat(7)
												- monsters[enemyData[((imsArray
														+ 1) * 2) - 2]][3];

									} else {

										leveldiff = getStat(17)
												- monsters[enemyData[((imsArray
														+ 1) * 2) - 2]][3];

									}

									if (altShieldCount != 0){

										leveldiff /= 2;
										altShieldCount--;

									}

									if (leveldiff < 1){

										leveldiff = 1;

									}

									if (enemyData[((imsArray + 1) * 2) - 1] != 0){

										enemyData[((imsArray + 1) * 2) - 1] = enemyData[((imsArray + 1) * 2) - 1] - leveldiff;
										enemyHitFlags[imsArray] = true;

									}

									if (enemyData[((imsArray + 1) * 2) - 1] < 0){

										enemyData[((imsArray + 1) * 2) - 1] = 0;

									}

									if (imsArray == 0){

										lastDamage = leveldiff;

									}

								}

								actionType = 14;

								lastState = turnState;

								animTimer = FRAMES_PER_UNIT;

								playSound(SND_SWISH);

								if (allyStats[0] != 0
										&& turnState == 0){

									turnState = 1;
									dialogIndex = 0;

								} else {

									turnState = 2;
									dialogIndex = 0;

									if (enemyData[1] == 0){

										if (enemyData[3] != 0){

											turnState = 3;

										} else {

											turnState = 4;

										}

									}

								}

								stats[1] = stats[1] - 100;

							} else {
								cursorPos = 2;
							}

						} else if (cursor2 == 2){

							// Support spell on hero or ally

							if (stats[1] >= 130){

								battleRound = 15;
								enemyHp = turnState;

								if (stats[0] != 0){

									dialogIndex = 4;

								} else {

									dialogIndex = 5;

								}

								stats[1] = stats[1] - 130;

							} else {
								cursorPos = 2;
							}

						} else if (stats[1] >= 160){

							// Draining spell on a single enemy

							battleRound = 16;
							enemyHp = turnState;

							if (enemyData[1] != 0){

								dialogIndex = 1;

							} else if (enemyData[3] != 0){

								dialogIndex = 2;

							} else if (enemyData[5] != 0){

								dialogIndex = 3;

							}

							stats[1] = stats[1] - 160;

						} else {
							cursorPos = 2;
						}

						if (cursorPos != 2){

							pageMode = 0;

							return;

						}

					} else {

						// Ally spells

						if (cursor2 == 0){

							if (allyStats[1] >= 150){

								battleRound = 17;
								enemyHp = turnState;

								if (stats[0] != 0){

									dialogIndex = 4;

								} else {

									dialogIndex = 5;

								}

								allyStats[1] = allyStats[1] - 150;

							} else {
								cursorPos = 2;
							}

						} else if (allyStats[1] >= 1000 && stats[0] == 0){

							// Only usable while the hero is down

							actionType = 18;

							// Cast with no target choice, only while the hero's HP is zero. It
							// costs 1000 MP.
							lastState = turnState;
							animTimer = FRAMES_PER_UNIT;

							if (allyStats[0] != 0
									&& turnState == 0){

								turnState = 1;
								dialogIndex = 0;

							} else {

								turnState = 2;
								dialogIndex = 0;

								if (enemyData[1] == 0){

									if (enemyData[3] != 0){

										turnState = 3;

									} else {

										turnState = 4;

									}

								}

							}

							allyStats[1] = allyStats[1] - 1000;

							playSound(SND_IMPACT);

						} else if (stats[0] != 0){

							cursorPos = 3;

						} else {

							cursorPos = 2;

						}

						if (cursorPos != 2 && cursorPos != 3){

							pageMode = 0;

							return;

						}

					}

				}

			} else if (key == -7){

				pageMode = 0;

				return;

			} else if (gameKey == 1
					|| (key == 50)){

				if (((allyStats[3] > 10
						&& activeCharacter == 2)
						|| (currentAreaID > 4
								&& activeCharacter == 1))
						&& --cursor2 < 0){

					// Wrap to the last spell learned so far

					if (activeCharacter == 1){

						// The number of hero spells grows with currentAreaID: one up to 29, two at
						// 30, three from 31 to 44, and four from 45. The right key below keeps the
						// same limits.
						if (currentAreaID > 30
								&& currentAreaID < 45){

							cursor2 = 2;

							return;

						}

						if (currentAreaID == 30){

							cursor2 = 1;

							return;

						}

						if (currentAreaID < 30){

							cursor2 = 0;

							return;

						}

						cursor2 = 3;

						return;

					}

					// allyStats[3] above 35 unlocks the ally's second spell.
					if (allyStats[3] > 35){

						cursor2 = 1;

						return;

					}

					cursor2 = 0;

					return;

				}

			} else if ((gameKey == 6
					|| (key == 56))
					&& ((allyStats[3] > 10
							&& activeCharacter == 2)
							|| (currentAreaID > 4
									&& activeCharacter == 1))){

				if (activeCharacter == 1){

					cursor2++;

					if (cursor2 > 3){

						cursor2 = 0;

						return;

					}

					if (cursor2 > 2
							&& currentAreaID < 45){

						cursor2 = 0;

						return;

					}

					if (cursor2 > 1
							&& currentAreaID <= 30){

						cursor2 = 0;

						return;

					}

					if (cursor2 > 0
							&& currentAreaID <= 29){

						cursor2 = 0;

						return;

					}

				} else if (allyStats[3] > 35
						&& ++cursor2 > 1){

					cursor2 = 0;

					return;

				}

			}

		} else if (pageMode == 2){

			// Item menu

			if (cursorPos == 1){
				cursorPos = 0;
				return;
			}

			if ((gameKey == 8)
					|| (key == 53)
					|| (key == -6)){

				// Nothing happens when no slot is occupied.
				if (itemCount > 0){

					int itemSlot = findOccupiedSlot(cursor2);

					// Slots 7 and 8 are used at once, without a target, and only when getStat(1)
					// or getStat(11) is zero. If both are nonzero, cursorPos 1 shows a message
					// that the next key clears.
					if (itemSlot != 7 && itemSlot != 8){

						// Choose hero or ally as the target

						if (stats[0] != 0){

							dialogIndex = 4;

						} else {

							dialogIndex = 5;

						}

						pageMode = 0;

					} else if (getStat(1) != 0
							&& getStat(11) != 0){

						cursorPos = 1;

					} else {

						charges[itemSlot]--;

						pageMode = 0;

						animTimer = FRAMES_PER_UNIT;

						actionType = 21;

						if (getStat(1) == 0){

							animKind = ANIM_HERO_EFFECT;

						} else {

							animKind = ANIM_MONSTER_EFFECT;

						}

						if (itemSlot == 7){

							itemKind = TYPE_CREATURE;

						} else {

							itemKind = TYPE_ITEM;

						}

						if (allyStats[0] != 0
								&& turnState == 0){

							turnState = 1;
							dialogIndex = 0;

						} else {

							turnState = 2;
							dialogIndex = 0;

							if (enemyData[1] == 0){

								if (enemyData[3] != 0){

									turnState = 3;

								} else {

									turnState = 4;

								}

							}

						}

					}

				}

			} else if (key == -7){

				pageMode = 0;

			} else if (gameKey == 1
					|| (key == 50)){

				if (--cursor2 < 0){

					cursor2 = itemCount - 1;

				}

			} else if ((gameKey == 6
					|| (key == 56))
					&& ++cursor2 > itemCount - 1){

				cursor2 = 0;

			}

			// Left and right jump between the list and indexes 7 and 8. This runs after the
			// up/down handling above, not instead of it.
			if (gameKey == 2
					|| (key == 52)){

				if (cursor2 == 7){

					cursor2 = 0;

					return;

				}

				if (cursor2 == 8){

					cursor2 = 1;

					return;

				}

			} else if (gameKey == 5
					|| (key == 54)){

				// With 9 items, right from indexes 1..6 goes to 8. With 8 items, it goes to 7.
				if (cursor2 > 0
						&& cursor2 < 7
						&& itemCount == 9){

					cursor2 = 8;

					return;

				}

				if (itemCount == 8){

					cursor2 = 7;

				}

			}

		}

	}

}
