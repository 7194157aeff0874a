/*
 * Persists the game to the device record store and reads it back. A full save gathers the game
 * state, both task lists, each item list in GameScreen.cellLists and two creature lists as
 * separate byte chunks in pendingRecords. It then packs them into one record as length-prefixed
 * chunks, and loadGame walks that record in the same order through the shared dataInput stream.
 * Each list is written as a header chunk holding its count followed by one chunk per element, so
 * writer and reader must keep identical field order. Smaller stores hold album counters, present
 * flags, send counts and scores, each in its own one-record store rebuilt on every save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveManager {

	/**
	 * Source of most saved state; the full save and load paths read and assign its fields
	 * directly.
	 */
	GameScreen game;
	/**
	 * Holds the scores and album counters; the small stores read and write them, and creature
	 * writes tally into the scores.
	 */
	GameCanvas progress;

	/**
	 * Number of item lists read from the state chunk by loadState; loadGame then reads that many
	 * lists before the creature lists.
	 */
	int listCount = 0;

	public SaveManager(GameScreen game, GameCanvas progress) {
		this.game = game;
		this.progress = progress;
	}

	/**
	 * Leaves game null. The album, present, nowSend, totalSms and score methods use only progress
	 * or static Dispatcher fields, so they can run with this constructor.
	 */
	public SaveManager(GameCanvas progress) {
		this.progress = progress;
	}

	void saveGame(boolean showProgress) {
		// A save is written only when the enemy roster is empty and there is no enemyUnit.
		if(this.game == null || (this.game.enemyRoster == null || this.game.enemyRoster.size() <= 0) && this.game.enemyUnit == null) {
			RecordStore store = null;
			try {
				// Scores are zeroed here because writeCreature tallies every creature it writes into
				// them. Moving this reset after the writes would double-count.
				this.progress.scoreA = 0;
				this.progress.scoreB = 0;
				this.progress.scoreC = 0;
				this.progress.scoreD = 0;
				// Kept in a field so the nested write methods can decide whether to advance the
				// progress display.
				this.showProgress = showProgress;
				try {
					// The old store is dropped first so the new one starts empty and the packed
					// save lands as record 1, which loadGame reads.
					RecordStore.deleteRecordStore(GameCanvas.gameName + "Game");
				} catch (RecordStoreNotFoundException e) {
				}
				Object released = null;
				store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
				// Every write method below appends its chunks here; the order of these calls is
				// the order loadGame reads them back.
				this.pendingRecords = new Vector();
				if(showProgress) {
					GameScreen.advanceProgress(3, false);
				}

				// State first, then active tasks, then branch tasks, matching loadState followed
				// by the two loadRecordList calls.
				this.writeGameState();
				this.writeRecordList(true);
				this.writeRecordList(false);

				int n;
				// Each list is written, a null one as a zero count; loadGame loops over the list
				// count stored in the state chunk.
				for(n = 0; n < GameScreen.cellLists.length; ++n) {
					if(showProgress) {
						GameScreen.advanceProgress(3, false);
					}

					this.writeItems(GameScreen.cellLists[n]);
				}

				if(showProgress) {
					GameScreen.advanceProgress(5, false);
				}

				// Characters come before roomList; loadGame assigns the first creature list read
				// to characters and the second to roomList.
				this.writeCreatures(this.game.characters);
				if(showProgress) {
					GameScreen.advanceProgress(5, false);
				}

				this.writeCreatures(this.game.roomList);
				if(showProgress) {
					GameScreen.advanceProgress(5, false);
				}

				n = this.pendingRecords.size();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(buffer);
				if(showProgress) {
					GameScreen.advanceProgress(5, false);
				}

				// all chunks go into a single record, each prefixed with its length
				for(int k = 0; k < n; ++k) {
					byte[] chunk = (byte[])this.pendingRecords.elementAt(k);
					// For example a 9-byte chunk becomes the int 9 followed by its 9 bytes, which
					// is how the loaders find where each chunk ends.
					out.writeInt(chunk.length);
					out.write(chunk);
					chunk = null;
				}

				if(showProgress) {
					GameScreen.advanceProgress(5, false);
				}

				// The chunk bytes are already copied into buffer, so the list is cleared to
				// release them before the final record is built.
				this.pendingRecords.removeAllElements();
				byte[] data = buffer.toByteArray();
				if(showProgress) {
					GameScreen.advanceProgress(5, true);
				}

				store.addRecord(data, 0, data.length);
				out.close();
				out = null;
				buffer.close();
				buffer = null;
				data = null;
				store.closeRecordStore();
				store = null;
				// This runs after the writes so the scores tallied by writeCreature are what gets
				// stored.
				this.saveScore();
			} catch (Exception e) {
				// A failed save closes its store, so the next save can delete it.
				try { store.closeRecordStore(); } catch (Exception notOpen) { }
			}

		}
	}

	/**
	 * Rebuilds the album store with six counters. DataOutputStream.write keeps only the low 8 bits
	 * of each int, so each counter is one byte; a counter of 300 reads back through loadAlbum as
	 * 44.
	 */
	void saveAlbum() {
		try {
			RecordStore.deleteRecordStore("album" + GameCanvas.gameName);
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("album" + GameCanvas.gameName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.write(this.progress.counters[0]);
			out.write(this.progress.counters[1]);
			out.write(this.progress.counters[2]);
			out.write(this.progress.counters[3]);
			out.write(this.progress.counters[4]);
			out.write(this.progress.counters[5]);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			out.close();
			out = null;
			buffer.close();
			buffer = null;
			data = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Stores the four Dispatcher present flags as one byte each, in the order loadPresentFlags
	 * reads them.
	 */
	void savePresentFlags() {
		try {
			RecordStore.deleteRecordStore("presentLing" + GameCanvas.gameName);
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("presentLing" + GameCanvas.gameName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(Dispatcher.presentA);
			out.writeBoolean(Dispatcher.presentB);
			out.writeBoolean(Dispatcher.presentC);
			out.writeBoolean(Dispatcher.presentD);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			out.close();
			out = null;
			buffer.close();
			buffer = null;
			data = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * One-byte store: only the low 8 bits of Dispatcher.nowSend survive, and loadNowSend reads
	 * back a value from 0 to 255.
	 */
	void saveNowSend() {
		try {
			RecordStore.deleteRecordStore("nowSend" + GameCanvas.gameName);
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("nowSend" + GameCanvas.gameName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.write(Dispatcher.nowSend);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			out.close();
			out = null;
			buffer.close();
			buffer = null;
			data = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Same one-byte layout as saveNowSend, for Dispatcher.totalSms; loadTotalSms reads it back.
	 */
	void saveTotalSms() {
		try {
			RecordStore.deleteRecordStore("totalSMS" + GameCanvas.gameName);
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("totalSMS" + GameCanvas.gameName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.write(Dispatcher.totalSms);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			out.close();
			out = null;
			buffer.close();
			buffer = null;
			data = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Writes the four scores as one byte each in A to D order; saveGame calls this after the
	 * creature writes have tallied them.
	 */
	void saveScore() {
		try {
			RecordStore.deleteRecordStore("score" + GameCanvas.gameName);
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.write(this.progress.scoreA);
			out.write(this.progress.scoreB);
			out.write(this.progress.scoreC);
			out.write(this.progress.scoreD);
			byte[] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			out.close();
			out = null;
			buffer.close();
			buffer = null;
			data = null;
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Serializes global and game fields into one chunk in a fixed order. loadState reads the same
	 * fields in the same order, so a new field must be added at the same position in both.
	 */
	void writeGameState() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			int n;
			// loadState allocates exactly four key states, so this array must hold four entries
			// for the chunk to line up.
			for(n = 0; n < GameScreen.keyStates.length; ++n) {
				out.writeInt(GameScreen.keyStates[n]);
			}

			// loadState allocates Stage.layers.length flags, so this array must have that length.
			for(n = 0; n < GameScreen.tileFlags.length; ++n) {
				out.writeBoolean(GameScreen.tileFlags[n]);
			}

			out.writeInt(GameScreen.levelOffset);
			out.writeBoolean(GameScreen.soundEnabled);
			out.writeInt(GameScreen.stageLevel);
			out.writeInt(GameScreen.globalTick);
			out.writeInt(GameScreen.moveSpeed);
			// gold is the one long field in the chunk; loadState reads it with readLong.
			out.writeLong(GameScreen.gold);
			out.writeInt(GameScreen.clickCount);
			out.writeBoolean(this.game.autoMode);
			out.writeBoolean(this.game.needsReload);
			out.writeBoolean(this.game.autoFlag);
			out.writeBoolean(this.game.wasPressed);

			for(n = 0; n < GameScreen.keyDown.length; ++n) {
				out.writeBoolean(GameScreen.keyDown[n]);
			}

			out.writeBoolean(GameScreen.loadingDone);
			out.writeInt(this.game.attributeIndex);
			// Stored so loadGame knows how many item lists follow; it becomes listCount on load.
			out.writeInt(GameScreen.cellLists.length);
			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			out.writeInt(this.game.tickCounter);
			// The panel position is stored after snapX and snapY; loadState assigns the stored
			// values to panelX and panelY directly.
			out.writeInt(GameScreen.snapX(this.game.panelX));
			out.writeInt(GameScreen.snapY(this.game.panelY));
			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			out.writeInt(this.game.player.level);
			// Only each effect's characterId is kept; loadState recreates the effects through
			// addEffect.
			n = this.game.effects.size();
			out.writeInt(n);

			for(int k = 0; k < n; ++k) {
				out.writeInt(((Effect)this.game.effects.elementAt(k)).characterId);
			}

			// No count is written for the cooldown timers; loadState reads as many as the existing
			// cooldownTimers array holds.
			for(n = 0; n < this.game.cooldownTimers.length; ++n) {
				out.writeInt(this.game.cooldownTimers[n]);
			}

			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			// writeUTF writes a two-byte length prefix, so each string is limited to 65535 encoded
			// bytes.
			out.writeUTF(this.game.debugText);
			n = this.game.eventLog.size();
			out.writeInt(n);

			int k;
			for(k = 0; k < n; ++k) {
				out.writeUTF((String)this.game.eventLog.elementAt(k));
			}

			n = this.game.dialogKeys.size();
			out.writeInt(n);

			for(k = 0; k < n; ++k) {
				out.writeUTF((String)this.game.dialogKeys.elementAt(k));
			}

			n = this.game.achievements.size();
			out.writeInt(n);

			// Each achievement is written as its index and enabled flag; its position in the list
			// becomes the Slot id on load.
			for(byte id = 0; id < n; ++id) {
				out.writeInt(((Slot)this.game.achievements.elementAt(id)).index);
				out.writeBoolean(((Slot)this.game.achievements.elementAt(id)).enabled);
			}

			n = this.game.inventory.size();
			out.writeInt(n);

			// Inventory strings keep the id*requirement form that loadState splits apart.
			for(k = 0; k < n; ++k) {
				out.writeUTF((String)this.game.inventory.elementAt(k));
			}

			n = this.game.questFlags.size();
			out.writeInt(n);

			for(k = 0; k < n; ++k) {
				out.writeUTF((String)this.game.questFlags.elementAt(k));
			}

			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			n = this.game.doneTasks.size();
			out.writeInt(n);

			for(k = 0; k < n; ++k) {
				out.writeUTF((String)this.game.doneTasks.elementAt(k));
			}

			if(this.showProgress) {
				GameScreen.advanceProgress(1, false);
			}

			byte[] data = buffer.toByteArray();
			buffer.close();
			out.close();
			buffer = null;
			out = null;
			// This is the first chunk in pendingRecords because saveGame calls this method before
			// any other writer.
			this.pendingRecords.addElement(data);
			data = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Reads the packed save back in the order saveGame wrote it. The record is wrapped in the
	 * byteInput and dataInput fields, which loadState, loadRecordList, loadItems and loadCreatures
	 * each advance by one or more length-prefixed chunks.
	 */
	void loadGame() {
		RecordStore store = null;
		try {
			Object released = null;
			// Opening with create true means a missing save yields an empty store; getRecord(1)
			// then throws and the catch closes the store.
			store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
			int recordCount = store.getNumRecords();
			GameScreen.advanceProgress(3, false);
			byte[] record = store.getRecord(1);
			this.byteInput = new ByteArrayInputStream(record);
			this.dataInput = new DataInputStream(this.byteInput);
			GameScreen.advanceProgress(3, false);
			// loadState must run first because it sets listCount, which bounds the item list loop
			// below.
			this.loadState();
			GameScreen.advanceProgress(3, false);
			this.loadRecordList(true);
			GameScreen.advanceProgress(3, false);
			this.loadRecordList(false);

			int index;
			for(index = 0; index < this.listCount; ++index) {
				GameScreen.advanceProgress(3, false);
				// Each item list replaces a slot in cellLists; the array is not resized, so
				// listCount must not exceed its length.
				GameScreen.cellLists[index] = this.loadItems();
			}

			GameScreen.advanceProgress(3, false);
			// The creature lists are replaced by new vectors, unlike the state lists that
			// loadState appends to.
			this.game.characters = this.loadCreatures();
			this.game.roomList = this.loadCreatures();
			GameScreen.advanceProgress(3, true);
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			try { store.closeRecordStore(); } catch (Exception notOpen) { }
		}

	}

	/**
	 * If the store has a record, reads six bytes back into the counters; read returns 0 to 255, or
	 * -1 once the record runs out.
	 */
	void loadAlbum() {
		try {
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("album" + GameCanvas.gameName, true);
			int recordCount = store.getNumRecords();
			// An empty store, such as one just created by this open, leaves the counters
			// untouched.
			if(recordCount > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				DataInputStream data = new DataInputStream(input);
				this.progress.counters[0] = data.read();
				this.progress.counters[1] = data.read();
				this.progress.counters[2] = data.read();
				this.progress.counters[3] = data.read();
				this.progress.counters[4] = data.read();
				this.progress.counters[5] = data.read();
				input.close();
				data.close();
				input = null;
				data = null;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Reads the four present flags in the order savePresentFlags wrote them; an empty store leaves
	 * the flags as they are.
	 */
	void loadPresentFlags() {
		try {
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("presentLing" + GameCanvas.gameName, true);
			int recordCount = store.getNumRecords();
			if(recordCount > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				DataInputStream data = new DataInputStream(input);
				Dispatcher.presentA = data.readBoolean();
				Dispatcher.presentB = data.readBoolean();
				Dispatcher.presentC = data.readBoolean();
				Dispatcher.presentD = data.readBoolean();
				input.close();
				data.close();
				input = null;
				data = null;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Restores nowSend as one unsigned byte if the store has a record.
	 */
	void loadNowSend() {
		try {
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("nowSend" + GameCanvas.gameName, true);
			int recordCount = store.getNumRecords();
			if(recordCount > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				DataInputStream data = new DataInputStream(input);
				Dispatcher.nowSend = data.read();
				input.close();
				data.close();
				input = null;
				data = null;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Restores totalSms as one unsigned byte if the store has a record.
	 */
	void loadTotalSms() {
		try {
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("totalSMS" + GameCanvas.gameName, true);
			int recordCount = store.getNumRecords();
			if(recordCount > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				DataInputStream data = new DataInputStream(input);
				Dispatcher.totalSms = data.read();
				input.close();
				data.close();
				input = null;
				data = null;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Restores the four scores as byte values 0 to 255, in the order saveScore wrote them.
	 */
	void loadScore() {
		try {
			Object released = null;
			RecordStore store = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
			int recordCount = store.getNumRecords();
			if(recordCount > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				DataInputStream data = new DataInputStream(input);
				this.progress.scoreA = data.read();
				this.progress.scoreB = data.read();
				this.progress.scoreC = data.read();
				this.progress.scoreD = data.read();
				input.close();
				data.close();
				input = null;
				data = null;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Writes a header chunk holding the task count, then one chunk per task through writeEntry. A
	 * null list writes a count of 0, so loadRecordList still finds a header.
	 */
	void writeRecordList(boolean active) {
		try {
			Object released = null;
			Vector entries;
			if(active) {
				entries = this.game.activeTasks;
			} else {
				entries = this.game.branchTasks;
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			if(entries == null) {
				out.writeInt(0);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				buffer.close();
				buffer = null;
				out.close();
				out = null;
				data = null;
			} else {
				int size = entries.size();
				out.writeInt(size);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				data = null;
				buffer.close();
				buffer = null;
				out.close();
				out = null;

				for(int index = 0; index < size; ++index) {
					if(this.showProgress) {
						GameScreen.advanceProgress(1, false);
					}

					this.writeEntry((Task)entries.elementAt(index));
				}

			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Same header-then-elements layout as writeRecordList, with one writeItem chunk per Equipment;
	 * a null list becomes an empty list on load.
	 */
	void writeItems(Vector items) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			if(items == null) {
				out.writeInt(0);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				buffer.close();
				buffer = null;
				out.close();
				out = null;
				data = null;
			} else {
				int size = items.size();
				out.writeInt(size);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				data = null;
				buffer.close();
				buffer = null;
				out.close();
				out = null;

				for(int index = 0; index < size; ++index) {
					if(this.showProgress) {
						GameScreen.advanceProgress(1, false);
					}

					this.writeItem((Equipment)items.elementAt(index));
				}

			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Header chunk with the count, then one writeCreature chunk per Monster; each creature written
	 * is also tallied into the scores.
	 */
	void writeCreatures(Vector creatures) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			if(creatures == null) {
				out.writeInt(0);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				buffer.close();
				buffer = null;
				out.close();
				out = null;
				data = null;
			} else {
				int size = creatures.size();
				out.writeInt(size);
				byte[] data = buffer.toByteArray();
				this.pendingRecords.addElement(data);
				data = null;
				buffer.close();
				buffer = null;
				out.close();
				out = null;

				for(int index = 0; index < size; ++index) {
					if(this.showProgress) {
						GameScreen.advanceProgress(1, false);
					}

					this.writeCreature((Monster)creatures.elementAt(index));
				}

			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Maps Monster.category for the creature's kind to a score: 0 to A, 1 to B, 2 to C, 3 to D.
	 * Any other category adds to none of them.
	 */
	void tallyCreature(Monster creature) {
		switch(Monster.category(creature.kind, this.game)) {
		case 0:
			this.progress.scoreA++;
			break;
		case 1:
			this.progress.scoreB++;
			break;
		case 2:
			this.progress.scoreC++;
			break;
		case 3:
			this.progress.scoreD++;
		}

	}

	/**
	 * One chunk per item: typeId, level, kind, part count and each part's typeId. Parts are saved
	 * by id only and resolved again through findEquipment in parseItem.
	 */
	void writeItem(Equipment equipment) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(equipment.typeId);
			out.writeInt(equipment.level);
			out.writeInt(equipment.kind);
			int size = equipment.parts.size();
			out.writeInt(size);

			for(int index = 0; index < size; ++index) {
				out.writeInt(((Equipment)equipment.parts.elementAt(index)).typeId);
			}

			out.flush();
			byte[] data = buffer.toByteArray();
			buffer.close();
			buffer = null;
			out.close();
			out = null;
			this.pendingRecords.addElement(data);
			data = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Writes a task as id, visible and active, the order parseRecord reads them.
	 */
	void writeEntry(Task task) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(task.id);
			out.writeBoolean(task.visible);
			out.writeBoolean(task.active);
			out.flush();
			byte[] data = buffer.toByteArray();
			buffer.close();
			buffer = null;
			out.close();
			out = null;
			this.pendingRecords.addElement(data);
			data = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * The field order here must mirror parseCreature exactly, because no field carries a tag.
	 */
	void writeCreature(Monster creature) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeUTF(creature.name);
			out.writeBoolean(creature.captured);
			out.writeInt(creature.level);
			// The tally sits between field writes but writes nothing itself, so it does not change
			// the chunk layout.
			this.tallyCreature(creature);
			out.writeBoolean(creature.shiny);
			out.writeInt(creature.kind);
			out.writeInt(creature.hp);
			out.writeInt(creature.maxHp);
			out.writeInt(creature.mp);
			out.writeInt(creature.attack);
			out.writeInt(creature.defense);
			out.writeInt(creature.speed);
			out.writeInt(creature.exp);
			out.writeInt(creature.reward);
			out.writeInt(creature.cost);
			out.writeInt(creature.magic);
			out.writeInt(creature.agility);
			out.writeInt(creature.luck);
			out.writeInt(creature.rank);
			out.writeInt(creature.stamina);
			out.writeInt(creature.tier);
			out.writeInt(creature.gradeA);
			out.writeInt(creature.gradeB);
			out.writeInt(creature.cooldown);
			out.writeBoolean(creature.poisoned);
			out.writeInt(creature.stunned);
			out.writeInt(creature.resist);
			out.writeInt(creature.charm);
			out.writeInt(creature.element);

			int i;
			int j;
			// growth is written as a fixed 6 by 3 grid with no size prefix; parseCreature
			// allocates the same shape.
			for(i = 0; i < 6; ++i) {
				for(j = 0; j < 3; ++j) {
					out.writeInt(creature.growth[i][j]);
				}
			}

			// parseCreature always reads back exactly 2 toggles, so this array must have length 2.
			for(i = 0; i < creature.toggles.length; ++i) {
				out.writeBoolean(creature.toggles[i]);
			}

			// Equipment slots use a marker: 1 followed by typeId, level, part count and part ids,
			// or -1 for an empty slot. Unlike writeItem, kind is not stored here.
			if(creature.weapon != null) {
				out.writeInt(1);
				out.writeInt(creature.weapon.typeId);
				out.writeInt(creature.weapon.level);
				j = creature.weapon.parts.size();
				out.writeInt(j);

				for(int k = 0; k < j; ++k) {
					out.writeInt(((Equipment)creature.weapon.parts.elementAt(k)).typeId);
				}
			} else {
				out.writeInt(-1);
			}

			// No armor count is written; parseCreature loops over the armors array of a newly
			// built Monster, so both arrays must have the same length.
			for(i = 0; i < creature.armors.length; ++i) {
				if(creature.armors[i] != null) {
					out.writeInt(1);
					out.writeInt(creature.armors[i].typeId);
					out.writeInt(creature.armors[i].level);
					j = creature.armors[i].parts.size();
					out.writeInt(j);

					for(int k = 0; k < j; ++k) {
						out.writeInt(((Equipment)creature.armors[i].parts.elementAt(k)).typeId);
					}
				} else {
					out.writeInt(-1);
				}
			}

			out.flush();
			byte[] data = buffer.toByteArray();
			buffer.close();
			buffer = null;
			out.close();
			out = null;
			this.pendingRecords.addElement(data);
			data = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Rebuilds a Monster from one writeCreature chunk, or returns null if any read fails, for
	 * example on a truncated chunk.
	 */
	Monster parseCreature(byte[] bytes) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(input);
			Object released = null;
			// Every field read below overwrites the value this new Monster was built with.
			Monster creature = new Monster(this.game, 5);
			creature.name = data.readUTF();
			creature.captured = data.readBoolean();
			creature.level = data.readInt();
			creature.shiny = data.readBoolean();
			creature.kind = data.readInt();
			creature.hp = data.readInt();
			creature.maxHp = data.readInt();
			creature.mp = data.readInt();
			creature.attack = data.readInt();
			creature.defense = data.readInt();
			creature.speed = data.readInt();
			creature.exp = data.readInt();
			creature.reward = data.readInt();
			creature.cost = data.readInt();
			creature.magic = data.readInt();
			creature.agility = data.readInt();
			creature.luck = data.readInt();
			creature.rank = data.readInt();
			creature.stamina = data.readInt();
			creature.tier = data.readInt();
			creature.gradeA = data.readInt();
			creature.gradeB = data.readInt();
			creature.cooldown = data.readInt();
			creature.poisoned = data.readBoolean();
			creature.stunned = data.readInt();
			creature.resist = data.readInt();
			creature.charm = data.readInt();
			creature.element = data.readInt();
			int[][] growth = new int[6][3];

			int i;
			int j;
			for(i = 0; i < 6; ++i) {
				for(j = 0; j < 3; ++j) {
					growth[i][j] = data.readInt();
				}
			}

			creature.growth = growth;
			boolean[] toggles = new boolean[2];

			for(j = 0; j < toggles.length; ++j) {
				toggles[j] = data.readBoolean();
			}

			creature.toggles = toggles;

			int id;
			int n;
			Equipment equipment;
			// runs at most once; -1 marks a missing weapon
			for(j = data.readInt(); j != -1; creature.weapon = equipment) {
				id = data.readInt();
				i = data.readInt();
				int partCount = data.readInt();
				// The weapon is rebuilt from its id and level; its parts are looked up by typeId
				// through findEquipment.
				equipment = new Equipment(this.game, id, i);

				for(int k = 0; k < partCount; ++k) {
					n = data.readInt();
					Equipment part = this.game.findEquipment(n);
					equipment.parts.addElement(part);
				}

				// Setting j to -1 ends the loop after one pass; the loop update then stores the
				// weapon on the creature.
				j = -1;
			}

			for(i = 0; i < creature.armors.length; ++i) {
				// Any value other than -1 counts as a present armor, matching the 1 marker
				// writeCreature writes.
				if(data.readInt() != -1) {
					id = data.readInt();
					j = data.readInt();
					n = data.readInt();
					equipment = new Equipment(this.game, id, j);

					for(int k = 0; k < n; ++k) {
						int partId = data.readInt();
						Equipment part = this.game.findEquipment(partId);
						equipment.parts.addElement(part);
					}

					creature.armors[i] = equipment;
				}
			}

			input.close();
			input = null;
			data.close();
			data = null;
			return creature;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a header chunk whose only content is the creature count, then that many
	 * length-prefixed creature chunks from dataInput. A chunk that fails to parse is added as
	 * null, and an exception partway returns the creatures read so far.
	 */
	Vector loadCreatures() {
		Vector list = new Vector();

		try {
			int length = 0;
			int n = this.dataInput.readInt();
			// The header is its own chunk, so its length comes first; a list of 3 creatures starts
			// with length 4 followed by the int 3.
			byte[] header = new byte[n];
			this.dataInput.read(header);
			ByteArrayInputStream input = new ByteArrayInputStream(header);
			DataInputStream data = new DataInputStream(input);
			n = data.readInt();
			input.close();
			input = null;
			data.close();
			data = null;

			for(int index = 0; index < n; ++index) {
				GameScreen.advanceProgress(1, false);
				length = this.dataInput.readInt();
				byte[] chunk = new byte[length];
				this.dataInput.read(chunk);
				Object released = null;
				Monster creature = this.parseCreature(chunk);
				released = null;
				Object releasedEntry = null;
				list.addElement(creature);
				creature = null;
			}
		} catch (Exception e) {
			;
		}

		return list;
	}

	/**
	 * Reads the first chunk of the save, the one writeGameState produced, assigning each field in
	 * the same order.
	 */
	void loadState() {
		try {
			int length = this.dataInput.readInt();
			byte[] chunk = new byte[length];
			GameScreen.advanceProgress(3, false);
			this.dataInput.read(chunk);
			GameScreen.advanceProgress(1, false);
			ByteArrayInputStream input = new ByteArrayInputStream(chunk);
			DataInputStream data = new DataInputStream(input);
			GameScreen.advanceProgress(3, false);
			GameScreen.keyStates = new int[4];

			int n;
			for(n = 0; n < 4; ++n) {
				GameScreen.keyStates[n] = data.readInt();
			}

			// The flag count comes from Stage.layers, not from the save.
			GameScreen.tileFlags = new boolean[Stage.layers.length];

			for(n = 0; n < GameScreen.tileFlags.length; ++n) {
				GameScreen.tileFlags[n] = data.readBoolean();
			}

			GameScreen.levelOffset = data.readInt();
			GameScreen.soundEnabled = data.readBoolean();
			GameScreen.stageLevel = data.readInt();
			GameScreen.globalTick = data.readInt();
			GameScreen.moveSpeed = data.readInt();
			GameScreen.gold = data.readLong();
			GameScreen.clickCount = data.readInt();
			this.game.autoMode = data.readBoolean();
			this.game.needsReload = data.readBoolean();
			this.game.autoFlag = data.readBoolean();
			this.game.wasPressed = data.readBoolean();

			for(n = 0; n < GameScreen.keyDown.length; ++n) {
				GameScreen.keyDown[n] = data.readBoolean();
			}

			GameScreen.loadingDone = data.readBoolean();
			this.game.attributeIndex = data.readInt();
			// This is the cellLists length stored at save time.
			this.listCount = data.readInt();
			GameScreen.advanceProgress(3, false);
			this.game.tickCounter = data.readInt();
			this.game.panelX = data.readInt();
			this.game.panelY = data.readInt();
			GameScreen.advanceProgress(3, false);
			this.game.player.level = data.readInt();
			n = data.readInt();

			int index;
			for(index = 0; index < n; ++index) {
				int effectId = data.readInt();
				// Position and level come from values already restored above, so panelX, panelY
				// and player.level must be read before this loop.
				this.game.addEffect(effectId, this.game.panelX, this.game.panelY, this.game.player.level, 0);
			}

			for(index = 0; index < this.game.cooldownTimers.length; ++index) {
				this.game.cooldownTimers[index] = data.readInt();
			}

			GameScreen.advanceProgress(3, false);
			this.game.debugText = data.readUTF();
			// Loaded strings are appended to the existing vectors rather than replacing them.
			n = data.readInt();

			for(index = 0; index < n; ++index) {
				this.game.eventLog.addElement(data.readUTF());
			}

			n = data.readInt();

			for(index = 0; index < n; ++index) {
				String key = data.readUTF();
				this.game.dialogKeys.addElement(key);
				key = null;
			}

			n = data.readInt();

			// The loop index becomes each Slot's id, so ids follow the saved order starting at 0.
			for(byte id = 0; id < n; ++id) {
				Slot achievement = new Slot(id);
				achievement.index = data.readInt();
				achievement.enabled = data.readBoolean();
				this.game.achievements.addElement(achievement);
				achievement = null;
			}

			n = data.readInt();

			for(index = 0; index < n; ++index) {
				String entry = data.readUTF();
				this.game.inventory.addElement(entry);
				// entries are stored as "<id>*<requirement>"
				int separator = entry.indexOf("*", 0);
				// For example 12*abc yields id 12 and requirement abc; a string without * makes
				// indexOf return -1, substring throws, and the rest of the state load ends in the
				// catch.
				String idText = entry.substring(0, separator);
				String requirement = entry.substring(separator + 1, entry.length());
				this.game.loadRequirements(Integer.parseInt(idText), requirement);
				entry = null;
				idText = null;
				requirement = null;
			}

			n = data.readInt();

			for(index = 0; index < n; ++index) {
				this.game.questFlags.addElement(data.readUTF());
			}

			GameScreen.advanceProgress(3, false);
			n = data.readInt();

			for(index = 0; index < n; ++index) {
				this.game.doneTasks.addElement(data.readUTF());
			}

			GameScreen.advanceProgress(3, false);
			input.close();
			input = null;
			data.close();
			data = null;
			chunk = null;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Reads a task header chunk and that many task chunks, appending each parsed task to
	 * activeTasks when active is true and to branchTasks otherwise. A failed parse is appended as
	 * null.
	 */
	void loadRecordList(boolean active) {
		try {
			int n = this.dataInput.readInt();
			byte[] chunk = new byte[n];
			this.dataInput.read(chunk);
			ByteArrayInputStream input = new ByteArrayInputStream(chunk);
			DataInputStream data = new DataInputStream(input);
			n = data.readInt();
			input.close();
			input = null;
			data.close();
			data = null;
			chunk = null;

			for(int index = 0; index < n; ++index) {
				GameScreen.advanceProgress(1, false);
				// Each task chunk carries its own length prefix from the packing loop in saveGame.
				byte[] entryBytes = new byte[this.dataInput.readInt()];
				this.dataInput.read(entryBytes);
				Task task = this.parseRecord(entryBytes);
				entryBytes = null;
				if(active) {
					this.game.activeTasks.addElement(task);
				} else {
					this.game.branchTasks.addElement(task);
				}

				task = null;
			}

		} catch (Exception e) {
			;
		}
	}

	/**
	 * Same layout as loadCreatures: a count header chunk, then one chunk per item. An item that
	 * fails to parse is added as null.
	 */
	Vector loadItems() {
		Vector list = new Vector();

		try {
			int length = 0;
			int n = this.dataInput.readInt();
			byte[] header = new byte[n];
			this.dataInput.read(header);
			ByteArrayInputStream input = new ByteArrayInputStream(header);
			DataInputStream data = new DataInputStream(input);
			n = data.readInt();
			input.close();
			input = null;
			data.close();
			data = null;

			for(int index = 0; index < n; ++index) {
				GameScreen.advanceProgress(1, false);
				length = this.dataInput.readInt();
				byte[] chunk = new byte[length];
				this.dataInput.read(chunk);
				Object released = null;
				Equipment item = this.parseItem(chunk);
				released = null;
				Object releasedEntry = null;
				list.addElement(item);
				item = null;
			}
		} catch (Exception e) {
			;
		}

		return list;
	}

	/**
	 * Mirrors writeItem. Each part id is turned back into an object through findEquipment.
	 */
	Equipment parseItem(byte[] bytes) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(input);
			int id = data.readInt();
			int level = data.readInt();
			int kind = data.readInt();
			int partCount = data.readInt();
			Equipment equipment = new Equipment(this.game, id, level);
			// parts is replaced with a new vector, so it holds only the parts resolved from the
			// saved ids.
			equipment.parts = new Vector();

			for(int index = 0; index < partCount; ++index) {
				int partId = data.readInt();
				Equipment part = this.game.findEquipment(partId);
				equipment.parts.addElement(part);
			}

			// kind is not a constructor argument, so it is assigned here; level is assigned again
			// after the parts are added.
			equipment.level = level;
			equipment.kind = kind;
			input.close();
			input = null;
			data.close();
			data = null;
			return equipment;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rebuilds a task from its id, then sets visible and active from the chunk; returns null if
	 * the chunk is too short.
	 */
	Task parseRecord(byte[] bytes) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(input);
			int id = data.readInt();
			boolean visible = data.readBoolean();
			boolean active = data.readBoolean();
			Task task = new Task(this.game, id);
			task.visible = visible;
			task.active = active;
			input.close();
			input = null;
			data.close();
			data = null;
			return task;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set by loadGame over the save record and shared by the chunk readers, each of which consumes
	 * only its own chunks in sequence.
	 */
	ByteArrayInputStream byteInput = null;
	DataInputStream dataInput = null;
	/**
	 * Chunks gathered during a save; saveGame clears it after packing them into the record.
	 */
	Vector pendingRecords = null;
	/**
	 * Set on each saveGame call; the load methods advance progress without checking it.
	 */
	boolean showProgress = false;

}
