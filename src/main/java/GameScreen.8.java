import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas whose own thread runs the world map, menu, battle turns and scene fades every 50 ms; the
 * nested SaveManager stores progress in the "temp" record store.
 */
public class GameScreen extends FullCanvas implements Runnable {

	Image image;
	int difficulty;
	int x1;
	int subState;
	int[] turnOrder = new int[5];
	int battlePhase;
	String[] texts;
	Image[] frameImages = new Image[2];
	Image battleImage;
	public Thread gameThread;
	public static GameMidlet app;
	int screenWidth = 128;
	int screenHeight = 128;
	MenuPanel menu = new MenuPanel();
	WorldMap worldMap;
	Item[] itemList;
	Item[] inventory = new Item[25];
	boolean inMenu;
	boolean transitioning;
	int fadeCounter;
	int timer;
	int frame;
	int cursor;
	int money2;
	int[] slots = new int[4];
	boolean paused;
	int calc;
	int[] areaValues = {42, 38, 36, 78, 34, 12, 3};
	Region[] regions;
	Fighter[] party = new Fighter[4];
	Fighter[] enemies;
	int gameState;
	int turnCount;
	boolean battleOver;
	int[] dropCounts = new int[3];
	int[] dropTotals = new int[3];
	Item[] drops;
	InfoBox infoBox;
	int[] levels = new int[5];
	int[] p3 = new int[5];
	boolean items;
	boolean[] p2 = new boolean[5];
	int[] itemIds;
	int[] p1 = new int[3];
	int[] memberIds = new int[4];
	boolean waiting;
	boolean fadingOut;
	boolean isNormal;
	boolean isSwitching;
	boolean finished;
	int scrollX;
	int enemyIndex;
	int scrollY;
	int tick;

	public class Region {
		int spawn_start;
		int spawn_end;
		int time_1;
		int time_2;

		public Region(int spawn_start, int spawn_end, int time_1,
				int time_2) {
			this.spawn_start = spawn_start;
			this.spawn_end = spawn_end;
			this.time_1 = time_1;
			this.time_2 = time_2;
		}
	}

	// Advances enemy animations; the battle is over once every enemy is defeated
	public void updateBattleAnimation() {
		if (gameState == 3 && battleImage == null) {
			createBattleImage(screenWidth, screenHeight);
		}
		// Null enemy slots are never counted, so the battle only ends here when every slot holds a
		// defeated enemy.
		int defeatedCount = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				// updateEffects runs once per entry of stats on every tick, not once per enemy.
				for (int k = 0; k < enemies[i].stats.length; k++) {
					enemies[i].updateEffects();
				}
				if (enemies[i].defeated) {
					defeatedCount++;
				}
			}
		}
		if (defeatedCount == enemies.length) {
			if (gameState == 3) {
				gameState = 2;
			}
			battleOver = true;
		}
	}

	/**
	 * Each pass handles exactly one mode: menu, world map, battle turn, battle animation, or fade
	 * transition. Each pass sleeps 50 ms and then repaints.
	 */
	public void run() {
		while (true) {
			try {
				while (true) {
					if (inMenu) {
						menu.update();
						Thread.sleep(50L);
					} else if (!transitioning) {
						if (gameState == 0 && subState == 0) {
							worldMap.update();
							Thread.sleep(50L);
						} else if (gameState != 1 && gameState != 3) {
							if (gameState == 2) {
								// Turns are only taken while battlePhase is below 8.
								if (battlePhase < 8) {
									updateBattle();
									// party and enemies act in turns
									if (turnCount % 2 == 0) {
										// An actionTimer of 0 means nothing has started; once
										// above 0 it counts up each tick and the action resolves
										// on reaching 8.
										if (party[turnOrder[0]].actionTimer > 0) {
											if (party[turnOrder[0]].actionTimer == 8) {
												party[turnOrder[0]].actionTimer = 0;
												battlePhase = 7;
												endPartyTurn();
												turnCount++;
											} else {
												party[turnOrder[0]].actionTimer++;
											}
										}
									} else if (enemies[enemyIndex] != null && !enemies[enemyIndex].statusFlags[9]
											&& !enemies[enemyIndex].statusFlags[10]) {
										if (enemies[enemyIndex].actionTimer > 0) {
											if (enemies[enemyIndex].actionTimer == 8) {
												enemies[enemyIndex].actionTimer = 0;
												enemyTurn();
												turnCount++;
											} else {
												enemies[enemyIndex].actionTimer++;
											}
										}
									} else if (enemies[enemyIndex] != null) {
										// Under flag 9 the enemy acts once statusTimers[9] passes
										// 10; under flag 10 it only acts after posX drops below
										// -45.
										if (enemies[enemyIndex].statusFlags[9]) {
											if (enemies[enemyIndex].statusTimers[9] > 10) {
												enemyTurn();
												turnCount++;
											}
										} else if (enemies[enemyIndex].statusFlags[10] && enemies[enemyIndex].posX + 45 < 0) {
											enemyTurn();
											turnCount++;
										}
									} else {
										// An empty enemy slot passes its turn at once.
										enemyTurn();
										turnCount++;
									}
								}
								Thread.sleep(50L);
							}
						} else {
							updateBattleAnimation();
							Thread.sleep(50L);
						}
					} else {
						if (fadingOut) {
							// Fading out steps by 2 and is capped at 50, so the menu opens after
							// 25 ticks (about 1.25 s).
							fadeCounter = fadeCounter + 2 < 50 ? fadeCounter + 2 : 50;
							if (fadeCounter == 50) {
								prepareMenu();
								menu.open(1);
								inMenu = true;
								subState = 0;
								fadingOut = false;
								fadeCounter = 0;
							}
						} else {
							// loadScene runs when the counter reaches 10 and the transition ends
							// at 12. A counter at 15 or above falls back to 9, so it still passes
							// 10 and 12.
							fadeCounter = fadeCounter < 15 ? fadeCounter + 1 : 9;
							if (fadeCounter == 10) {
								loadScene();
							} else if (fadeCounter == 12) {
								transitioning = false;
								fadeCounter = 0;
							}
						}
						Thread.sleep(50L);
					}
					repaint();
				}
			} catch (Exception e) {
				// Any exception ends only the inner loop; the outer loop restarts it, so the
				// thread never stops.
				System.out.println("zah");
			}
		}
	}

	// Decides the reward of each enemy: an item, gold or a rare item
	public void rollDrops() {
		// Earlier drops are disposed before the array is rebuilt for the current enemies.
		if (drops != null) {
			for (int i = 0; i < drops.length; i++) {
				if (drops[i] != null) {
					drops[i].dispose();
					drops[i] = null;
				}
			}
			drops = null;
		}
		for (int i = 0; i < 3; i++) {
			dropTotals[i] = 0;
			dropCounts[i] = 0;
		}
		drops = new Item[enemies.length];
		for (int i = 0; i < enemies.length; i++) {
			int roll = random(100);
			// A roll of 0..25 gives an item, 26..50 gold, and 51..90 a 15% chance of a rare item;
			// above 90 gives nothing. Only gold rolls write gold, so other enemies keep their
			// earlier value.
			if (roll <= 25) {
				drops[i] = new Item(randomItemId(), 1);
			} else if (roll > 25 && roll <= 50) {
				// A level 5 enemy gives 10*5*5 = 250 with a divisor of 1, or 25 with a divisor of
				// 10.
				enemies[i].gold = 10 * enemies[i].level * enemies[i].level / (random(19) + 1);
			} else if (roll > 50 && roll <= 90) {
				if (levels[1] == 1) {
					if (calc == 3 && random(100) < 15) {
						drops[i] = new Item(24, 1);
					}
				} else if (levels[2] == 1 && random(100) < 15) {
					drops[i] = new Item(23, 1);
				}
			}
			// Experience is the level squared, so level 6 gives 36.
			enemies[i].exp = enemies[i].level * enemies[i].level;
		}
	}

	public String getAreaName() {
		String name = "";
		// Any calc outside 0..6 yields an empty name.
		if (calc == 0) {
			name = "\u77ee\u4eba\u6751";
		} else if (calc == 1) {
			name = "\u68ee\u6797";
		} else if (calc == 2) {
			name = "\u6d77\u6ee9";
		} else if (calc == 3) {
			name = "\u57cb\u9aa8\u573a";
		} else if (calc == 4) {
			name = "\u7cbe\u7075\u8c37";
		} else if (calc == 5) {
			name = "\u5c71\u6d1e";
		} else if (calc == 6) {
			name = "\u796d\u575b";
		}
		return name;
	}

	public int randomItemId() {
		int itemId = random(7);
		// At difficulty 0 the bands are tier 0, 1..2 and 3..5; at difficulty 1 they are 0..1, 2..6
		// and 7..8. From difficulty 3 on, the third band is empty. Tiers outside every band keep
		// the first random(7) id.
		int tier = random(9 + difficulty);
		if (tier >= 0 && tier <= 0 + difficulty) {
			itemId = random(1) + 21;
		} else if (tier >= 1 + difficulty && tier <= 2 + (difficulty << 2)) {
			itemId = random(4) + 16;
		} else if (tier >= 3 + (difficulty << 2) && tier <= 5 + difficulty * 3) {
			itemId = random(7) + 8;
		}
		return itemId;
	}

	public int randomRarity() {
		int rarity = 0;
		// This uses the same bands as randomItemId but rolls its own tier, so rarity and item id
		// are not linked.
		int tier = random(9 + difficulty);
		if (tier >= 0 && tier <= 0 + difficulty) {
			rarity = 3;
		} else if (tier >= 1 + difficulty && tier <= 2 + (difficulty << 2)) {
			rarity = 2;
		} else if (tier >= 3 + (difficulty << 2) && tier <= 5 + difficulty * 3) {
			rarity = 1;
		}
		return rarity;
	}

	public int randomEnemyLevel() {
		int level = 1;
		if (calc == 1) {
			// Each difficulty step adds 5 levels; for example calc 3 at difficulty 1 gives 28 plus
			// random(8). A calc of 0 or below stays at level 1.
			level = random(5) + 8 + difficulty * 5;
		} else if (calc == 2) {
			level = random(6) + 1 + difficulty * 5;
		} else if (calc == 3) {
			level = random(8) + 20 + difficulty * 5;
		} else if (calc == 4) {
			level = random(5) + 14 + difficulty * 5;
		} else if (calc >= 5) {
			level = random(7) + 30 + difficulty * 5;
		}
		return level;
	}

	public int itemCategory(int itemId) {
		int category = 0;
		if (itemId >= 0 && itemId <= 2) {
			category = 0;
		} else if (itemId >= 3 && itemId <= 5) {
			// Ids 3, 4 and 5 map to categories 1, 2 and 3.
			category = itemId - 2;
		} else if (itemId >= 6 && itemId <= 7) {
			category = 4;
		} else if (itemId >= 8 && itemId <= 11) {
			category = 5;
		} else if (itemId == 12) {
			category = 6;
		} else if (itemId >= 13 && itemId <= 22) {
			category = 7;
		} else if (itemId >= 23 && itemId <= 25) {
			category = 8;
		}
		// Ids below 0 or above 25 fall back to category 0.
		return category;
	}

	public class SaveManager {
		RecordStore rs = null;
		byte[] data;

		SaveManager() {
		}

		public boolean saveFileExists() {
			boolean result = false;
			try {
				// The true flag creates the store if it is missing, so this check itself can
				// create it.
				rs = RecordStore.openRecordStore("temp", true);
				if (rs.enumerateRecords(null, null, false).hasNextElement())
					result = true;
				else
					result = false;
				closeStore();
			} catch (RecordStoreException e) {
			}
			return result;
		}

		public void deleteSaveFile() {
			try {
				RecordStore.deleteRecordStore("temp");
			} catch (RecordStoreException e) {
				System.err.println(e.getMessage());
			}
		}

		public void closeStore() {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}

		// Layout: item ids, id/count pairs, party ids, 38 bytes per party member, then the game flags
		public void writeSaveFile() {
			// With 25 item ids and 4 members this is 50 + 152 + 56 = 258 bytes. Members start at
			// byte 79 and the flags at byte 231.
			data = new byte[itemIds.length * 2 + memberIds.length * 38 + 56];
			try {
				for (int m = 0; m < inventory.length; m++) {
					data[m] = (byte) (itemIds[m] & 0xff);
					// An id of 26 marks an empty slot, and its id/count pair is left as zero.
					if (itemIds[m] != 26) {
						data[m * 2 + itemIds.length + 0] = (byte) (inventory[m].id & 0xff);
						data[m * 2 + itemIds.length + 1] = (byte) (inventory[m].count & 0xff);
					}
				}
				for (int m = 0; m < memberIds.length; m++) {
					// Byte 75 assumes 25 item ids plus 25 two-byte pairs come first.
					data[75 + m] = (byte) (memberIds[m] & 0xff);
					// A member id of 20 marks an empty party slot, and its 38 bytes stay zero.
					if (memberIds[m] != 20) {
						data[m * 38 + 79 + 0] = (byte) (party[m].hp >> 8 & 0xff);
						data[m * 38 + 79 + 1] = (byte) (party[m].hp & 0xff);
						data[m * 38 + 79 + 2] = (byte) (party[m].maxHp >> 8 & 0xff);
						data[m * 38 + 79 + 3] = (byte) (party[m].maxHp & 0xff);
						data[m * 38 + 79 + 4] = (byte) (party[m].mp >> 8 & 0xff);
						data[m * 38 + 79 + 5] = (byte) (party[m].mp & 0xff);
						data[m * 38 + 79 + 6] = (byte) (party[m].maxMp >> 8 & 0xff);
						data[m * 38 + 79 + 7] = (byte) (party[m].maxMp & 0xff);
						data[m * 38 + 79 + 8] = (byte) (party[m].stats[0] >> 8 & 0xff);
						data[m * 38 + 79 + 9] = (byte) (party[m].stats[0] & 0xff);
						data[m * 38 + 79 + 10] = (byte) (party[m].stats[1] >> 8 & 0xff);
						data[m * 38 + 79 + 11] = (byte) (party[m].stats[1] & 0xff);
						data[m * 38 + 79 + 12] = (byte) (party[m].stats[2] >> 8 & 0xff);
						data[m * 38 + 79 + 13] = (byte) (party[m].stats[2] & 0xff);
						data[m * 38 + 79 + 14] = (byte) (party[m].stats[3] >> 8 & 0xff);
						data[m * 38 + 79 + 15] = (byte) (party[m].stats[3] & 0xff);
						data[m * 38 + 79 + 16] = (byte) (party[m].attack & 0xff);
						data[m * 38 + 79 + 17] = (byte) (party[m].defense & 0xff);
						data[m * 38 + 79 + 18] = (byte) (party[m].level & 0xff);
						data[m * 38 + 79 + 19] = (byte) (party[m].speed & 0xff);
						data[m * 38 + 79 + 20] = (byte) (party[m].luck & 0xff);
						data[m * 38 + 79 + 21] = (byte) (party[m].equipment[0] & 0xff);
						data[m * 38 + 79 + 22] = (byte) (party[m].equipment[1] & 0xff);
						data[m * 38 + 79 + 23] = (byte) (party[m].equipment[2] & 0xff);
						data[m * 38 + 79 + 24] = (byte) (party[m].statusTimers[11] & 0xff);
						data[m * 38 + 79 + 25] = (byte) (party[m].statusFlags[11] ? 1 : 0);
						data[m * 38 + 79 + 26] = (byte) (party[m].joined ? 1 : 0);
						data[m * 38 + 79 + 27] = (byte) (party[m].job & 0xff);
						try {
							byte[] temp = party[m].name.getBytes("UTF-8");
							// Bytes 29..37 are left for the name, so its UTF-8 form must fit in 9
							// bytes to stay inside this member's 38 bytes.
							data[m * 38 + 79 + 28] = (byte) (temp.length & 0xff);
							if (temp != null) {
								for (int b = 0; b < temp.length; b++) {
									data[m * 38 + 79 + 29 + b] = temp[b];
								}
							}
						} catch (Exception e) {
						}
					}
				}
				for (int m = 0; m < levels.length; m++) {
					// Flags start 29 bytes before the end of the array and use offsets 0..26, so
					// the last 27 bytes are filled.
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + m] = (byte) (levels[m] & 0xff);
				}
				for (int m = 0; m < p1.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 5 + m] = (byte) (p1[m] & 0xff);
				}
				for (int m = 0; m < p2.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 8 + m] = (byte) (p2[m] ? 1 : 0);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 13] = (byte) (items ? 1 : 0);
				// Single-byte fields keep only their low 8 bits, so values must stay within 0..255
				// to read back unchanged.
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 14] = (byte) (money2 & 0xff);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 15] = (byte) (calc & 0xff);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 16] = (byte) (worldMap.mapId & 0xff);
				// Steps above 65535 are stored as 0xFFFF instead of wrapping.
				if (worldMap.steps > 65535) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] = -1;
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] = -1;
				} else {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] = (byte) (worldMap.steps >> 8 & 0xff);
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] = (byte) (worldMap.steps & 0xff);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 19] = (byte) (x1 & 0xff);
				for (int m = 0; m < p3.length; m++) {
					data[itemIds.length * 2 + memberIds.length * 38 + 29 + 20 + m] = (byte) (p3[m] & 0xff);
				}
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 25] = (byte) (isNormal ? 1 : 0);
				data[itemIds.length * 2 + memberIds.length * 38 + 29 + 26] = (byte) (isSwitching ? 1 : 0);
				// Deleting and recreating the store keeps it at a single record, which
				// readSaveFile relies on by taking the first one.
				if (saveFileExists()) {
					deleteSaveFile();
					rs = RecordStore.openRecordStore("temp", true);
					rs.addRecord(data, 0, data.length);
					closeStore();
				} else {
					rs = RecordStore.openRecordStore("temp", true);
					rs.addRecord(data, 0, data.length);
					closeStore();
				}
				data = null;
			} catch (NullPointerException e) {
			} catch (RecordStoreException e) {
			}
		}

		public void readSaveFile() {
			try {
				rs = RecordStore.openRecordStore("temp", true);
				data = new byte[itemIds.length * 2 + memberIds.length * 38 + 56];
				// This takes the first enumerated record. An empty store throws before any field
				// changes.
				int recordId = rs.enumerateRecords(null, null, false).nextRecordId();
				data = rs.getRecord(recordId);
				for (int m = 0; m < inventory.length; m++) {
					// The fixed offsets 25 and 75 match the writer only while there are 25 item
					// ids.
					itemIds[m] = data[m] & 0xff;
					if (itemIds[m] != 26) {
						inventory[m] = new Item(data[m * 2 + 25 + 0] & 0xff, data[m * 2 + 25 + 1] & 0xff);
					}
				}
				for (int m = 0; m < memberIds.length; m++) {
					memberIds[m] = data[75 + m] & 0xff;
					if (memberIds[m] != 20) {
						// eight 16-bit values followed by eleven single bytes
						int[] values = new int[19];
						for (int k = 0; k < values.length; k++) {
							if (k < 8) {
								// Masking with 0xff00 drops the sign extension of the high byte,
								// so 16-bit values come back as 0..65535.
								values[k] = (data[m * 38 + 79 + k * 2] << 8 & 0xff00) + (data[m * 38 + 79 + k * 2 + 1] & 0xff);
							} else {
								// Bytes 16..26 give values 8..18; the last two become the two
								// boolean arguments.
								values[k] = data[m * 38 + 79 + 16 + k - 8] & 0xff;
							}
						}
						int job = data[m * 38 + 79 + 27] & 0xff;
						byte[] temp = new byte[data[m * 38 + 79 + 28] & 0xff];
						for (int b = 0; b < temp.length; b++) {
							temp[b] = data[m * 38 + 79 + 29 + b];
						}
						try {
							String name = new String(temp, "UTF-8");
							party[m] = new Fighter(values[0], values[1], values[2], values[3], values[4], values[5],
									values[6], values[7], values[8], values[9], values[10], values[11], values[12],
									values[13], values[14], values[15], values[16], values[17] != 0, values[18] != 0,
									name, job);
						} catch (Exception e) {
						}
					}
				}
				for (int m = 0; m < levels.length; m++) {
					levels[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + m] & 0xff;
				}
				for (int m = 0; m < p1.length; m++) {
					p1[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 5 + m] & 0xff;
				}
				for (int m = 0; m < p2.length; m++) {
					p2[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 8 + m] != 0;
				}
				items = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 13] != 0;
				money2 = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 14] & 0xff;
				calc = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 15] & 0xff;
				worldMap = new WorldMap(data[itemIds.length * 2 + memberIds.length * 38 + 29 + 16] & 0xff,
						(data[itemIds.length * 2 + memberIds.length * 38 + 29 + 17] << 8 & 0xff00)
						+ (data[itemIds.length * 2 + memberIds.length * 38 + 29 + 18] & 0xff));
				x1 = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 19] & 0xff;
				for (int m = 0; m < p3.length; m++) {
					p3[m] = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 20 + m] & 0xff;
				}
				isNormal = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 25] == 1;
				isSwitching = data[itemIds.length * 2 + memberIds.length * 38 + 29 + 26] == 1;
				closeStore();
				data = null;
			} catch (RecordStoreException e) {
			}
		}
	}
}
