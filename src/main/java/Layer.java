/**
 * One node of a chapter's dialog: a dialog, an option of a dialog, or a condition of an option.
 *
 * Layout, read through GameCanvas's little-endian parse helpers: a short id, int flags, three
 * shorts of fields (the next or target dialog, the award item, the text id; -1 for none), a byte
 * count of script shorts and the shorts, then a byte count of options and the options, and a byte
 * count of conditions and the conditions, each a Layer in this same layout.
 */
final class Layer {
	/**
	 * Flag 0 keeps a dialog out of the debug history.
	 */
	static final int FLAG_NO_HISTORY = 0;
	static final int FIELD_NEXT = 0;
	static final int FIELD_ITEM = 1;
	static final int FIELD_TEXT = 2;
	int id;
	boolean noHistory;
	Layer[] options;
	Layer[] conditions;
	/**
	 * Commands of GameData's script, each a code followed by its arguments.
	 */
	short[] script;
	private int flags;
	/**
	 * Holds the next dialog, the item and the text id, each -1 for none.
	 */
	private short[] fields = new short[3];

	void load() {
		id = GameCanvas.readShortLE();
		flags = GameCanvas.readIntLE();
		for (int i = 0; i < fields.length; i++) {
			fields[i] = GameCanvas.readShortLE();
		}
		// The count is of shorts, not bytes, so the script takes twice that many bytes.
		script = new short[GameCanvas.readByte()];
		for (int i = 0; i < script.length; i++) {
			script[i] = GameCanvas.readShortLE();
		}
		// Options come before conditions in the file. Both are read by the same recursive load.
		options = loadAll();
		conditions = loadAll();
		noHistory = hasFlag(FLAG_NO_HISTORY);
	}

	private static Layer[] loadAll() {
		Layer[] layers = new Layer[GameCanvas.readByte()];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Layer();
			layers[i].load();
		}
		return layers;
	}

	boolean hasFlag(int flag) {
		// The flag is a bit position: flag 0 tests the value 1, and flag 3 tests 8.
		return (flags & 1 << flag) != 0;
	}

	Layer getOption(int index) {
		return options[index];
	}

	int getField(int field) {
		return fields[field];
	}
}
