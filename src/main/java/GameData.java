/**
 * The dialog engine. It walks a chapter's dialogs, runs each dialog's script when its line comes,
 * lists a dialog's options once its line has been shown, and applies the chosen option. It also
 * holds the variables, flags and counters that the scripts and the canvas share.
 *
 * The dialog file holds a short count of dialogs, then the dialogs as Layers. A script is a list
 * of commands, a code followed by its arguments:
 * 0 speaker s, 1 portraits left right, 2 expression id, 3 background index, 4 score mode m,
 * 5 portrait mode m, 6 lose the chapter, 7 var i = v, 8 var i += v, 9 counter i = v,
 * 10 go on to dialog d instead of the next one when var i < v.
 */
final class GameData {
	/**
	 * Argument count per command code, indexed by code. run steps past a code and its arguments,
	 * so a code above 10 throws. Code 10 takes 3, so the next command starts 4 shorts on.
	 */
	private static final int[] ARGUMENTS = {1, 2, 1, 1, 1, 1, 0, 2, 2, 2, 3};
	/**
	 * Indexed by dialog id; null until a chapter is loaded.
	 */
	Layer[] dialogs;
	Layer current;
	private int[] vars = new int[64];
	private boolean[] bools = new boolean[8];
	private int[] counters = new int[32];
	/**
	 * Whether the current dialog's line has been shown; its options wait until then.
	 */
	private boolean shown;
	private int nextId;
	private int textId;

	void setVar(int index, int value) {
		vars[index] = value;
	}

	int getVar(int index) {
		return vars[index];
	}

	void setBool(int index, boolean value) {
		bools[index] = value;
	}

	int getCounter(int index) {
		return counters[index];
	}

	void load(byte[] data) {
		GameCanvas.setParseBuffer(data);
		// The dialog count comes first, as a little-endian short.
		Layer[] read = new Layer[GameCanvas.readShortLE()];
		int size = 0;
		for (int i = 0; i < read.length; i++) {
			read[i] = new Layer();
			read[i].load();
			// The array is sized by the highest id rather than the count. Ids 7 and 12 give 13
			// slots, and ids not in the file stay null.
			size = Math.max(size, read[i].id + 1);
		}
		GameCanvas.clearParseBuffer();
		dialogs = new Layer[size];
		for (int i = 0; i < read.length; i++) {
			dialogs[read[i].id] = read[i];
		}
	}

	void unload() {
		dialogs = null;
		current = null;
	}

	/**
	 * The first next() then shows this dialog's own line.
	 */
	void startChapter(int id) {
		current = dialogs[id];
		shown = false;
	}

	int getChoiceCount() {
		followJump();
		return shown ? current.options.length : 0;
	}

	/**
	 * Shows the current line if it has not been shown, stays while its options wait, and otherwise
	 * moves to the next dialog. False when no dialog follows.
	 */
	boolean next() {
		followJump();
		// While options wait, next neither moves nor reruns the script; only selectChoice leaves
		// this dialog.
		if (shown && current.options.length > 0) {
			return true;
		}
		if (shown) {
			// A next field of -1 ends the chapter.
			if (nextId < 0) {
				return false;
			}
			current = dialogs[nextId];
		}
		// nextId is read before the script runs, so a command 10 in the script can replace it.
		nextId = current.getField(Layer.FIELD_NEXT);
		run(current.script);
		shown = true;
		return true;
	}

	/**
	 * The debug rollback sets current itself and raises GameCanvas.dialogJumped; that dialog's line
	 * then comes next.
	 */
	private void followJump() {
		if (GameCanvas.dialogJumped) {
			GameCanvas.dialogJumped = false;
			shown = false;
		}
	}

	/**
	 * The given field of each option, in option order.
	 */
	int[] getChoiceTexts(int field) {
		int[] ids = new int[current.options.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = current.getOption(i).getField(field);
		}
		return ids;
	}

	/**
	 * Awards the option's item, runs its script, and makes its target the dialog whose line comes
	 * next.
	 */
	void selectChoice(int option) {
		Layer chosen = current.getOption(option);
		// An item of -1 means the option awards nothing.
		if (chosen.getField(Layer.FIELD_ITEM) >= 0) {
			GameCanvas.addAward(chosen.getField(Layer.FIELD_ITEM));
		}
		run(chosen.script);
		// The target is read after the option's script has run. The next next() then shows it,
		// because shown is false.
		current = dialogs[chosen.getField(Layer.FIELD_NEXT)];
		shown = false;
	}

	/**
	 * Shows the player's reaction to an option of the shown dialog.
	 */
	void previewChoice(int option) {
		if (shown && current.getOption(option).getField(Layer.FIELD_ITEM) >= 0) {
			GameCanvas.setItemFrame(current.getOption(option).getField(Layer.FIELD_ITEM));
		}
	}

	void startText() {
		textId = current.getField(Layer.FIELD_TEXT);
	}

	int getTextId() {
		return textId;
	}

	private void run(short[] script) {
		// Each command advances i by 1 plus its argument count from ARGUMENTS.
		for (int i = 0; i < script.length; i += 1 + ARGUMENTS[script[i]]) {
			switch (script[i]) {
				case 0:
					GameCanvas.setSpeaker(script[i + 1]);
					break;
				case 1:
					GameCanvas.setPortraits(script[i + 1], script[i + 2]);
					break;
				case 2:
					GameCanvas.setExpression(script[i + 1]);
					break;
				case 3:
					GameCanvas.backgroundIndex = script[i + 1];
					break;
				case 4:
					GameCanvas.scoreMode = script[i + 1];
					break;
				case 5:
					GameCanvas.portraitMode = script[i + 1];
					break;
				case 6:
					GameCanvas.chapterLost = true;
					break;
				case 7:
					vars[script[i + 1]] = script[i + 2];
					break;
				case 8:
					vars[script[i + 1]] += script[i + 2];
					break;
				case 9:
					counters[script[i + 1]] = script[i + 2];
					break;
				case 10:
					if (vars[script[i + 1]] < script[i + 2]) {
						// Every command 10 whose test holds overwrites nextId, so the last one
						// that holds wins.
						nextId = script[i + 3];
					}
					break;
				default:
					break;
			}
		}
	}
}
