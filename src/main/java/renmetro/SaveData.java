package renmetro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the options with the best scores, and the progress (level to resume and inventory), each
 * as the single record of its own record store. Nothing stored yet keeps the game's defaults.
 */
final class SaveData {
	MarineGame game;

	SaveData(MarineGame game) {
		this.game = game;
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(MarineGame.difficulty);
			out.writeInt(MarineGame.hudOn);
			out.writeInt(MarineGame.effectsOn);
			out.writeByte(MarineGame.soundOn);
			out.writeInt(this.game.bestScoreMode1);
			out.writeInt(this.game.bestScoreMode2);
			out.writeInt(this.game.bestScoreMode3);
			this.write("options", bytes.toByteArray());
		} catch (Exception ex) {
			System.out.println("failed to save options");
		}
	}

	public final void load() {
		try {
			DataInputStream in = this.read("options");
			if (in != null) {
				MarineGame.difficulty = in.readInt();
				MarineGame.hudOn = in.readInt();
				MarineGame.effectsOn = in.readInt();
				MarineGame.soundOn = in.readByte();
				this.game.bestScoreMode1 = in.readInt();
				this.game.bestScoreMode2 = in.readInt();
				this.game.bestScoreMode3 = in.readInt();
			}
		} catch (Exception ex) {
			System.out.println("failed to load options");
		}
	}

	/**
	 * flag 1 means the game was finished, so the next continue starts from the first level.
	 */
	public final void saveProgress(int flag) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (flag == 1) {
				out.writeInt(0);
			} else {
				out.writeInt(MarineGame.level);
			}
			for (int i = 0; i < 6; i++) {
				out.writeByte(this.game.slots[i][0]);
				out.writeByte(this.game.slots[i][1]);
			}
			this.write("progress", bytes.toByteArray());
		} catch (Exception ex) {
			System.out.println("failed to save progress");
		}
	}

	public final void loadProgress() {
		try {
			DataInputStream in = this.read("progress");
			if (in != null) {
				MarineGame.savedLevel = in.readInt();
				for (int i = 0; i < 6; i++) {
					this.game.slots[i][0] = in.readByte();
					this.game.slots[i][1] = in.readByte();
				}
			}
		} catch (Exception ex) {
			System.out.println("failed to load progress");
		}
	}

	/**
	 * Returns the record to read, or null when the store holds none.
	 */
	final DataInputStream read(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}

	final void write(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
