import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resources into src/main/resources from the texts in tools/text and the plain
 * placeholder art described here. Run from the project root: java tools/Resources.java
 *
 * Text files hold one string a line as "id text"; a chapter file also holds its dialogs:
 * "D id next text [flags] | command | command ..." and, below a dialog, its options:
 * "O target item text [nopreview] | command ...". Numbers are -1 for none. Commands are those of
 * GameData's script: speaker s, portraits l r, expression id, background b, score m, mode m, lose,
 * set i v, add i v, counter i v, if i v d.
 */
public class Resources {
	static final String OUT = "src/main/resources/";
	/**
	 * A chapter's strings run from its offset up to the next one. Chapter 1 is ids 87 to 186, 100
	 * strings. 758 starts the common texts.
	 */
	static final int[] LEVEL_OFFSETS = {87, 187, 300, 431, 611, 758};
	static final String[] COMMANDS = {"speaker", "portraits", "expression", "background", "score", "mode", "lose", "set", "add",
			"counter", "if"};
	// loading masks: bit 1 start-up, bit 2 main menu, bits 5..9 the chapters
	static final int START = 1 << 1;
	static final int MENU = 1 << 2;
	static final int CHAPTERS = 0x3e0;

	public static void main(String[] args) throws IOException {
		texts("GAME_TEXT_MENU", "menu", 0, 87);
		texts("GAME_TEXT_COMMON", "common", 758, 24);
		// level + 1 needs LEVEL_OFFSETS to hold one more value than there are chapters.
		for (int level = 0; level < 5; level++) {
			int first = LEVEL_OFFSETS[level];
			texts("GAME_TEXT" + (level + 1), "chapter" + (level + 1), first, LEVEL_OFFSETS[level + 1] - first);
			dialogs(level + 1);
		}
		fontTable();
		pack();
	}

	static List<String> lines(String name) throws IOException {
		return Files.readAllLines(Paths.get("tools/text/" + name + ".txt"), StandardCharsets.UTF_8);
	}

	static void texts(String file, String source, int first, int count) throws IOException {
		String[] strings = new String[count];
		java.util.Arrays.fill(strings, "");
		for (String line : lines(source)) {
			if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
				int space = line.indexOf(' ');
				// A string is stored at its id minus first, so an id outside the file's range
				// throws. An id with no text, or with no line at all, gives "".
				strings[Integer.parseInt(space < 0 ? line : line.substring(0, space)) - first] = space < 0 ? "" : line.substring(space + 1);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String s : strings) {
			out.writeUTF(s);
		}
		write(file, bytes.toByteArray());
	}

	static void dialogs(int chapter) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		List<String> dialogs = new ArrayList<>();
		List<List<String>> options = new ArrayList<>();
		for (String line : lines("chapter" + chapter)) {
			if (line.startsWith("D ")) {
				dialogs.add(line);
				options.add(new ArrayList<>());
			} else if (line.startsWith("O ")) {
				// An O line before any D line throws, as there is no dialog to attach it to.
				options.get(options.size() - 1).add(line);
			}
		}
		// Counts and Layer fields are little-endian shorts, unlike the big-endian length in front
		// of the whole file.
		shortLE(body, dialogs.size());
		for (int i = 0; i < dialogs.size(); i++) {
			// The head is the text before the first '|': D id next text [flags].
			String[] head = dialogs.get(i).split("\\|")[0].trim().split(" +");
			int flags = head.length > 4 ? Integer.parseInt(head[4]) : 0;
			layer(body, Integer.parseInt(head[1]), flags, head[2], "-1", head[3], dialogs.get(i));
			// write keeps only the low byte, so this count holds at most 255 options.
			body.write(options.get(i).size());
			for (String option : options.get(i)) {
				head = option.split("\\|")[0].trim().split(" +");
				layer(body, 0, 0, head[1], head[2], head[3], option);
				// The option's own option count, always 0, comes first, then its condition count.
				body.write(0);
				// a condition with flag 22 keeps the option's reaction from being previewed
				body.write(head.length > 4 ? 1 : 0);
				if (head.length > 4) {
					// The condition is a bare Layer whose only flag is bit 22, with no options or
					// conditions of its own.
					layer(body, 0, 1 << 22, "-1", "-1", "-1", "");
					body.write(0);
					body.write(0);
				}
			}
			// The dialog's condition count, always 0.
			body.write(0);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		new DataOutputStream(file).writeInt(body.size());
		file.write(body.toByteArray());
		write("dia" + chapter, file.toByteArray());
	}

	/**
	 * A Layer up to its script; the caller writes its options and conditions.
	 */
	static void layer(ByteArrayOutputStream out, int id, int flags, String next, String item, String text, String line) {
		shortLE(out, id);
		// Flags go out as two shorts, low half first. Bit 22 lands in the high one as 64.
		shortLE(out, flags);
		shortLE(out, flags >> 16);
		shortLE(out, Integer.parseInt(next));
		shortLE(out, Integer.parseInt(item));
		shortLE(out, Integer.parseInt(text));
		List<Integer> script = new ArrayList<>();
		String[] commands = line.split("\\|");
		for (int c = 1; c < commands.length; c++) {
			String[] words = commands[c].trim().split(" +");
			// A name not in COMMANDS becomes -1 in the script, with no error.
			script.add(java.util.Arrays.asList(COMMANDS).indexOf(words[0]));
			for (int w = 1; w < words.length; w++) {
				script.add(Integer.parseInt(words[w]));
			}
		}
		// The length counts shorts, command numbers and arguments alike: "| speaker 2 | lose"
		// gives 3, namely 0, 2 and 6.
		out.write(script.size());
		for (int value : script) {
			shortLE(out, value);
		}
	}

	static void shortLE(ByteArrayOutputStream out, int value) {
		// -1 comes out as 0xff 0xff.
		out.write(value);
		out.write(value >> 8);
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			out.write(data);
		}
	}

	// ---- placeholder art: every module is a plain rectangle of one colour ----

	/**
	 * Builds a sprite in Sprite's layout.
	 */
	static class Art {
		List<int[]> modules = new ArrayList<>();
		List<int[]> frames = new ArrayList<>();
		List<int[]> anims = new ArrayList<>();
		int[][] palettes;

		/**
		 * A frame of one module w x h at dx, dy, in colour c; the frame's size is fw x fh.
		 */
		int frame(int fw, int fh, int... parts) {
			// Parts come in fives: dx, dy, w, h, colour. Each part adds a module of its own, so
			// frames never share modules.
			int[] frame = new int[3 + parts.length / 5 * 3];
			frame[0] = fw;
			frame[1] = fh;
			frame[2] = parts.length / 5;
			for (int p = 0; p < parts.length; p += 5) {
				modules.add(new int[] {parts[p + 2], parts[p + 3], parts[p + 4]});
				frame[3 + p / 5 * 3] = modules.size() - 1;
				frame[4 + p / 5 * 3] = parts[p];
				frame[5 + p / 5 * 3] = parts[p + 1];
			}
			frames.add(frame);
			return frames.size() - 1;
		}

		void anim(int... frameAndTicks) {
			anims.add(frameAndTicks);
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(modules.size());
			for (int[] m : modules) {
				out.write(m[0]);
				out.write(m[1]);
				out.write(m[2]);
			}
			out.writeShort(frames.size());
			for (int[] f : frames) {
				for (int v : f) {
					// Each frame value is written as one byte, so a negative offset such as -48
					// keeps only its low byte.
					out.write(v);
				}
			}
			out.writeShort(anims.size());
			for (int[] a : anims) {
				// The frame count is half the values, which alternate frame and ticks: (cursor, 3,
				// cursor + 1, 3) gives 2.
				out.write(a.length / 2);
				for (int v : a) {
					out.write(v);
				}
			}
			// Only the first palette's length is written, so every palette must match it.
			out.write(palettes.length);
			out.write(palettes[0].length);
			for (int[] p : palettes) {
				for (int c : p) {
					out.writeInt(c);
				}
			}
			return bytes.toByteArray();
		}
	}

	static byte[] single(int color, int... parts) throws IOException {
		Art art = new Art();
		art.palettes = new int[][] {{color}};
		art.frame(128, 160, parts);
		art.anim(0, 1);
		return art.bytes();
	}

	static final String NARROW = "!'.,:;|il";
	static final String WIDE = "mwMW@%&";
	static final String LOW = "acegmnopqrsuvwxyz";

	static byte[] font() throws IOException {
		Art art = new Art();
		// 0 normal, 1 dialog, 2 selected choice, 3 highlight, 4 titles
		art.palettes = new int[][] {{0xffffff}, {0x000000}, {0xffffff}, {0xffff40}, {0xff8000}};
		// The frame index is the character code minus 32, as fontTable maps 32 to 126.
		for (char c = 32; c < 127; c++) {
			int width = NARROW.indexOf(c) >= 0 ? 2 : WIDE.indexOf(c) >= 0 ? 6 : 4;
			if (c == ' ') {
				art.frame(3, 10);
			} else if (LOW.indexOf(c) >= 0) {
				// Lower-case glyphs start at dy 4 and are 5 high, or 6 for g, p, q and y. Others
				// are 8 high from dy 1. m and w are both wide and low.
				art.frame(width + 1, 10, 0, 4, width, "gpqy".indexOf(c) >= 0 ? 6 : 5, 0);
			} else {
				art.frame(width + 1, 10, 0, 1, width, 8, 0);
			}
		}
		art.anim(0, 1);
		return art.bytes();
	}

	static void fontTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write('S');
		out.writeShort(128);
		out.writeShort(0);
		for (int c = 0; c < 128; c++) {
			// Characters outside 32 to 126 map to -1.
			out.writeShort(c >= 32 && c < 127 ? c - 32 : -1);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The length goes in front as a big-endian int, as for the dialog files.
		new DataOutputStream(file).writeInt(bytes.size());
		file.write(bytes.toByteArray());
		write("font_table", file.toByteArray());
	}

	/**
	 * Soft-key indicators 0..6, the menu cursor (anim 0) and the link icon (anim 1).
	 */
	static byte[] indicators() throws IOException {
		Art art = new Art();
		art.palettes = new int[][] {{0x00a000, 0xc00000, 0xffffff, 0x404040, 0xff40a0, 0x0000c0, 0xffa000, 0xff0060, 0xffe000}};
		for (int i = 0; i < 7; i++) {
			art.frame(8, 8, 0, 0, 8, 8, i);
		}
		int cursor = art.frame(6, 6, 0, -3, 6, 6, 7);
		art.frame(6, 6, 1, -2, 4, 4, 7);
		int icon = art.frame(8, 8, -4, -4, 8, 8, 8);
		art.frame(8, 8, -3, -3, 6, 6, 8);
		art.anim(cursor, 3, cursor + 1, 3);
		art.anim(icon, 4, icon + 1, 4);
		return art.bytes();
	}

	/**
	 * A portrait: a body 48 x 59 standing left of its anchor, with a face whose colour shows the
	 * mood. Anims 0..20: 1 sad, 4 happy, 20 talking, the others idle.
	 */
	static byte[] portrait(int body) throws IOException {
		Art art = new Art();
		art.palettes = new int[][] {{body, 0xffd8b0, 0x6080ff, 0xffe040, 0xffffff}};
		int[] faces = {1, 2, 1, 1, 3, 4};
		for (int face : faces) {
			// The body ends at the anchor. The face colour per frame comes from faces: frame 4 is
			// colour 3, frame 5 colour 4.
			art.frame(48, 59, -48, -59, 48, 59, 0, -36, -54, 20, 16, face);
		}
		for (int a = 0; a <= 20; a++) {
			// Anim 1 shows frame 1, anim 4 frame 4 and anim 20 frame 5; all others show frame 0.
			art.anim(a == 1 || a == 4 ? a : a == 20 ? 5 : 0, 1);
		}
		return art.bytes();
	}

	/**
	 * Frames 0..3 arrows, 4 the choice bullet, 6 the select emblem, 7..10 the speech marks, 11 the
	 * minigame mark, 12 empty, 13 and 14 the bar ends, 15 the heart, 16 the dialog cursor (anim 5).
	 */
	static byte[] dialogParts() throws IOException {
		Art art = new Art();
		art.palettes = new int[][] {{0xff00ff, 0xff2060, 0x000000, 0x808080, 0xffffff}};
		art.frame(5, 4, 8, -5, 5, 4, 0);
		art.frame(5, 4, -2, -5, 5, 4, 0);
		art.frame(3, 5, 0, -2, 3, 5, 0);
		art.frame(3, 5, -3, -2, 3, 5, 0);
		art.frame(4, 4, 2, 2, 4, 4, 1);
		// Frame 5 has no parts, so 6 stays the select emblem.
		art.frame(0, 0);
		art.frame(24, 20, -12, -10, 24, 20, 1);
		art.frame(6, 6, 4, -6, 6, 6, 2);
		art.frame(6, 6, -10, -6, 6, 6, 2);
		art.frame(6, 6, 4, -6, 4, 4, 3);
		art.frame(6, 6, -10, -6, 4, 4, 3);
		art.frame(10, 8, -5, 0, 10, 8, 1);
		int empty = art.frame(0, 0);
		art.frame(4, 6, -4, -2, 4, 6, 3);
		art.frame(7, 6, 0, -2, 7, 6, 3);
		art.frame(7, 6, -3, -3, 7, 6, 1);
		int cursor = art.frame(5, 3, -2, -1, 5, 3, 4);
		// Anims 0 to 4 are empty, which makes the cursor anim 5.
		for (int a = 0; a < 5; a++) {
			art.anim(empty, 1);
		}
		art.anim(cursor, 4, empty, 4);
		return art.bytes();
	}

	/**
	 * A silent MIDI file: the header and one track that only ends.
	 */
	static byte[] silence() {
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f,
				0};
	}

	/**
	 * The pack files and /CONFIG. Table entries, five ints each: type, loading masks, file, offset,
	 * 0. Sprite 2's type-1 parts are its palettes 1..4; the backgrounds (sprites 4..7) are entries
	 * 9..12, alone in file 2 and loaded on demand.
	 */
	static void pack() throws IOException {
		String[] names = {"data0", "data1", "data2"};
		ByteArrayOutputStream[] files = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		List<int[]> table = new ArrayList<>();
		int all = START | MENU | CHAPTERS;
		add(table, files, 0, 0, START, single(0xffffff, -48, -32, 96, 64, 0));
		add(table, files, 0, 0, START | MENU, single(0xff3080, -40, -66, 80, 32, 0));
		add(table, files, 0, 0, all, font());
		// Entries 3 to 6 are type 1, the font's palettes 1 to 4. They point at the font's offset
		// and add no bytes.
		table.add(new int[] {1, CHAPTERS, 0, table.get(2)[3], 0});
		table.add(new int[] {1, CHAPTERS, 0, table.get(2)[3], 0});
		table.add(new int[] {1, all, 0, table.get(2)[3], 0});
		table.add(new int[] {1, all, 0, table.get(2)[3], 0});
		add(table, files, 0, 0, all, indicators());
		// Type 2, the menu's silent sound in file 0, is entry 8.
		add(table, files, 2, 0, START | MENU, silence());
		int[] backgrounds = {0x80c0ff, 0xa0e080, 0xffc080, 0x705090};
		for (int color : backgrounds) {
			// Masks 0: no phase loads the backgrounds; they stay in file 2 for loading on demand.
			add(table, files, 0, 2, 0, single(color, 0, 0, 128, 59, 0));
		}
		int[] bodies = {0x3050c0, 0x40a060, 0xe04080, 0xa06020};
		for (int i = 0; i < bodies.length; i++) {
			// Portraits 8 and 10 load from start-up on; 9 and 11 only in chapters.
			add(table, files, 0, 1, i % 2 == 0 ? all : CHAPTERS, portrait(bodies[i]));
		}
		add(table, files, 0, 1, all, dialogParts());
		for (int sound = 1; sound < 9; sound++) {
			// Sounds 1 to 4 load in every phase, and 5 to 8 only in chapters.
			add(table, files, 2, 1, sound < 5 ? all : CHAPTERS, silence());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			write(names[i], files[i].toByteArray());
		}
		for (ByteArrayOutputStream file : files) {
			out.writeInt(file.size());
		}
		out.writeShort(table.size());
		for (int[] entry : table) {
			for (int v : entry) {
				out.writeInt(v);
			}
		}
		write("CONFIG", bytes.toByteArray());
	}

	static void add(List<int[]> table, ByteArrayOutputStream[] files, int type, int file, int masks, byte[] data) throws IOException {
		// The offset is the file's size before the data goes in, so entries in one file sit back
		// to back in add order.
		table.add(new int[] {type, masks, file, files[file].size(), 0});
		files[file].write(data);
	}
}
