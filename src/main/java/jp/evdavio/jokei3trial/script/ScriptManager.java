/*
 * Interprets a stack-based bytecode script one instruction per execute call, reading opcodes and
 * inline operands from a ScriptReader. Operands travel on a Value stack whose slots are reused.
 * Opcodes read and write game state variables obtained from the engine, register and call
 * libraries, file data entries into the selected ScriptBuffer, and dispatch numbered commands to
 * the objects set up by registerCommands. Text, whether it starts with a Shift_JIS lead byte or
 * follows an opcode, is decoded and drawn through one shared TextRenderer configured from
 * secondary variables. applyKinsoku carries its line-breaking state between characters in
 * kinsokuFlags.
 */
package jp.evdavio.jokei3trial.script;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import jp.evdavio.jokei3trial.LayoutAdjuster;
import jp.evdavio.jokei3trial.ScriptDispatcher;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.audio.BitMask;
import jp.evdavio.jokei3trial.audio.BufferQueue;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.AiEffectFunc;
import jp.evdavio.jokei3trial.command.AnimeFunc;
import jp.evdavio.jokei3trial.command.BackLogFunc;
import jp.evdavio.jokei3trial.command.ExecFunc;
import jp.evdavio.jokei3trial.command.FileFunc;
import jp.evdavio.jokei3trial.command.FontFunc;
import jp.evdavio.jokei3trial.command.IniFunc;
import jp.evdavio.jokei3trial.command.LayerFunc;
import jp.evdavio.jokei3trial.command.MessageCommand;
import jp.evdavio.jokei3trial.command.MouseCommand;
import jp.evdavio.jokei3trial.command.MovieCommand;
import jp.evdavio.jokei3trial.command.MusicCommand;
import jp.evdavio.jokei3trial.command.SaveCommand;
import jp.evdavio.jokei3trial.command.ScreenCommand;
import jp.evdavio.jokei3trial.command.ScriptCommand;
import jp.evdavio.jokei3trial.command.SelectCommand;
import jp.evdavio.jokei3trial.command.SpriteCommand;
import jp.evdavio.jokei3trial.command.TextRenderer;
import jp.evdavio.jokei3trial.command.TransitionCommand;
import jp.evdavio.jokei3trial.command.UiCommand;
import jp.evdavio.jokei3trial.command.PrintNumber;
import jp.evdavio.jokei3trial.command.VoiceManager;
import jp.evdavio.jokei3trial.command.WaitCommand;
import jp.evdavio.jokei3trial.common.FileObjectPool;
import jp.evdavio.jokei3trial.common.ShiftJisCodec;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.ScriptException;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.ExitReason;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.layer.LayerManager;

public final class ScriptManager {
	/**
	 * Operand stack storage in which only the first stackTop entries are live. Slots above
	 * stackTop are kept so push, pushInt and pushString can overwrite them instead of allocating.
	 * A popped Value therefore stays in the list and is overwritten by the next push, so callers
	 * must read it before pushing again.
	 */
	private ArrayList stack = new ArrayList();
	/**
	 * Maps a library id to its LibraryEntry; opcode 22 fills it and opcode 23 reads it, and the
	 * first registration of an id is the one kept.
	 */
	private HashMap libraries = new HashMap();
	/**
	 * Maps a buffer id to its ScriptBuffer, created lazily by selectBuffer.
	 */
	private HashMap buffers = new HashMap();
	/**
	 * The id currentBuffer looks up; it is -1 until selectBuffer runs, and opcode 26 needs a
	 * buffer to exist under it.
	 */
	private int currentBufferId = -1;
	private BufferQueue backLog = new BufferQueue();
	private BitMask readFlags = new BitMask();
	private FileObjectPool filePool = new FileObjectPool();
	/**
	 * Count of live stack entries, which is also the index the next push writes.
	 */
	private int stackTop;
	/**
	 * Maps a command id to its command object; registerCommands fills it and opcode 24 looks ids
	 * up in it.
	 */
	private HashMap commands = new HashMap();
	private TextRenderer textRenderer = new TextRenderer();
	private ArrayList messages = new ArrayList();
	private BackLogFunc backLogFunc;
	private GameEngine2 engine;
	/**
	 * Bit 1 is set after a line-start hang, and bit 2 after a pull-back or a newline escape; while
	 * a bit is set, applyKinsoku does not repeat that adjustment.
	 */
	private int kinsokuFlags = 0;
	private Random random = new Random(System.currentTimeMillis());

	private void setFlag(int flag) {
		kinsokuFlags |= flag;
	}

	/**
	 * Scratch space for the zero-terminated strings read by drawText and opcode 51; its 0x104
	 * bytes hold at most 259 text bytes plus the terminator.
	 */
	private byte[] textBuf = new byte[0x104];

	public final void resetKinsoku() {
		kinsokuFlags = 0;
	}

	private final boolean hasFlag(int flag) {
		return (kinsokuFlags & flag) != 0;
	}

	/**
	 * Adjusts the pen position before ch is drawn. It wraps at bounds.right and applies line-start
	 * and line-end character rules. Flag 1 allows one hang per line start and flag 2 one
	 * pull-back; resetKinsoku re-arms both.
	 */
	public final void applyKinsoku(char ch, Point point, int width, int height, Rect bounds) {
		// Wrapping happens first, so the start-of-line checks below also see a position that was
		// just moved to the next line.
		if (bounds.right <= point.x) {
			point.x = bounds.left;
			point.y += height;
		}

		// Both checks use exact equality, so they fire only when the pen sits precisely at the
		// left margin or exactly one character width before the right edge.
		if (bounds.left == point.x) {
			if (!hasFlag(1) && bounds.top != point.y && ch == '\u3000') {
				point.x = bounds.left - width;
				setFlag(1);
			} else {
				char[] closers = "\uFF09\u3015\uFF3D\uFF5D\u3009\u300B\u300D\u300F\u3011\u3002\u3001\u30FB\uFF1F\uFF01\u3000".toCharArray();
				// A closing character at the start of a non-first line goes back to the end of the
				// previous line instead; e.g. with top 0, height 24 and y 48, it is drawn at x =
				// right, y = 24.
				if (bounds.top != point.y && !hasFlag(2)) {
					for (int i = 0; i < closers.length; i++) {
						if (ch == closers[i]) {
							point.x = bounds.right;
							point.y -= height;
							setFlag(2);
							return;
						}
					}
				}

				// Any other character at a line start re-arms both adjustments for the new line.
				resetKinsoku();
			}
		} else if (bounds.right - width == point.x) {
			char[] openers = "\uFF08\u3014\uFF3B\uFF5B\u3008\u300A\u300C\u300E\u3010".toCharArray();
			for (int i = 0; i < openers.length; i++) {
				if (ch == openers[i]) {
					resetKinsoku();
					point.x = bounds.left;
					point.y += height;
					return;
				}
			}
		}
	}

	/**
	 * Returns the top entry without removing it, so binary opcodes can update the left operand in
	 * place. On an empty stack it shows an error and pushes 0, so the caller still gets a slot.
	 */
	private Value topValue() {
		if (stackTop > 0) {
			return (Value)stack.get(stackTop - 1);
		} else {
			DialogUtil.showError("\u30b9\u30bf\u30c3\u30af\u304c\u5b58\u5728\u3057\u307e\u305b\u3093");
			pushInt(0);
			return (Value)stack.get(0);
		}
	}

	/**
	 * Drops the engine and the command registrations along with all script state; currentBufferId
	 * keeps its value, but no buffer exists under it until selectBuffer runs again.
	 */
	public final void reset() {
		engine = null;
		libraries.clear();
		buffers.clear();
		stack.clear();
		stackTop = 0;
		readFlags.release();
		filePool.clear();
		commands.clear();
		messages.clear();
		backLogFunc = null;
		backLog.clear();
	}

	/**
	 * Creates the buffer on first use and empties it on later selections, then makes it the target
	 * of opcode 26.
	 */
	public final void selectBuffer(int id) {
		ScriptBuffer buffer = (ScriptBuffer) buffers.get(id);
		if (buffer == null) {
			buffers.put(id, new ScriptBuffer());
		} else {
			buffer.clear();
		}
		currentBufferId = id;
	}

	public final void addMessage(String message) {
		messages.add(message);
	}

	/**
	 * Reuses a spare slot above stackTop by copying into it when one exists; otherwise it appends
	 * a new Value.
	 */
	public final void push(Value value) {
		if (stackTop < stack.size()) {
			((Value) stack.get(stackTop)).copyFrom(value);
		} else {
			stack.add(new Value(value));
		}
		stackTop++;
	}

	/**
	 * Reads a zero-terminated Shift_JIS string. After drawing, the end position is written to
	 * secondary 0x2E/0x2F (46/47), the same slots prepareTextRenderer reads, so the next text
	 * continues from there.
	 */
	private final void drawText(ScriptReader reader) {
		// len counts bytes including the terminator, so decodeBytes is given len - 1 to leave the
		// terminator out.
		int len = 0;
		do {
			byte ch = reader.readByte();
			textBuf[len] = ch;
			len++;
			if (ch != 0) {
				continue;
			}
			String text = ShiftJisCodec.decodeBytes(textBuf, len - 1);
			/* フラグが立っているときは描画せず文字数だけ加算する */
			if (engine.testFlag(0x80000000)) {
				engine.addWritten(text.length());
			} else {
				TextRenderer renderer = prepareTextRenderer();
				renderer.text = text;
				renderer.drawText();

				ValueList secondary = engine.getGameState().secondary;
				secondary.get(0x2E).setNumber(renderer.position.x);
				secondary.get(0x2F).setNumber(renderer.position.y);
			}
			/* テキストログ追加 */
			if (engine.testFlag(0x100)) {
				backLog.current().appendText(text);
			}

			return;
		} while (true);
	}

	/**
	 * Executes one instruction. registerCommands must have run first, because backLogFunc is used
	 * without a null check.
	 */
	public final void execute(ScriptReader reader) throws ScriptException, AI6ScriptException {
		// The lead byte is only peeked, so a text run with no opcode in front goes to drawText
		// whole; opcodes 10 and 11 are consumed below, before their text is read.
		byte ch = reader.peekByte();
		if (ShiftJisCodec.isLeadByte(ch)) {
			backLogFunc.prepareBackLog();
			drawText(reader);
			return;
		}

		// Opcodes 10 and 11 prepare the backlog here, before the opcode byte itself is read.
		if (ch == 10 || ch == 11) {
			backLogFunc.prepareBackLog();
		}

		int i1, i2, i3;
		ch = reader.readByte();
		// Bytes are signed in Java, so cases -6 to -1 are the opcode bytes 0xFA to 0xFF.
		switch (ch) {
		default:
			throw new UnsupportedValueException("ScriptManager","run",ch);

		  // These four opcodes take no operands and do nothing.
		  case -6:
		  case -5:
		  case -4:
		  case -3:
			break;

		  // Pops and discards three operands: a number on top and two texts below it.
		  case -2:
			pop().getNumber();
			pop().getText();
			pop().getText();
			break;

		  // Pops an entry number; the jump happens only while the reader has not ended, and
		  // otherwise the value is just dropped.
		  case -1:
			i1 = pop().getNumber();
			if (!reader.isEnded()) {
				engine.getCurrentScript().jumpToEntry(i1);
			}
			break;

		  case 0: // 0x00 スクリプト終了
			AI6ScriptException.raise(ExitReason.ScriptExit);
			break;

		  case 1: // 0x01 ライブラリ終了
			AI6ScriptException.raise(ExitReason.ScriptLibraryExit);
			break;

		  case 26: // 0x1a データ登録
			i1 = pop().getNumber(); // データID
			i2 = reader.readInt(); // データサイズ
			i3 = reader.getStart(); //データの始まり
			// The entry keeps the reader and the data start, and the data bytes are then skipped
			// so they are never executed. selectBuffer must have run first, because currentBuffer
			// returns null for an id with no buffer.
			currentBuffer().add(new DataEntry(reader,i1,i3));
			reader.skip(i2);
			break;

		  case 52: // 0x34 ADD
			{
				// For binary operators the right operand is on top and is popped, and the result
				// replaces the left operand in place.
				Value value = pop();
				topValue().add(value);
			}
			break;

		  case 53: // 0x35 SUB
			{
				Value value = pop();
				Value entry = topValue();
				// A left operand that is not a number is left unchanged and the popped right
				// operand is discarded; MUL, DIV and MOD do the same.
				if (entry.isNumber()) {
					entry.setNumber(entry.getNumber() - value.getNumber());
				}
			}
			break;

		  case 54: // 0x36 MUL
			{
				Value value = pop();
				Value entry = topValue();
				if (entry.isNumber()) {
					int number = entry.getNumber();
					entry.setNumber(value.getNumber() * number);
				}
			}
			break;

		  case 55: // 0x37 DIV
			{
				Value value = pop();
				Value entry = topValue();
				if (entry.isNumber()) {
					entry.setNumber(entry.getNumber() / value.getNumber());
				}
			}

			break;

		  case 56: // 0x38 MOD
			{
				Value value = pop();
				Value entry = topValue();
				if (entry.isNumber()) {
					entry.setNumber(entry.getNumber() % value.getNumber());
				}
			}
			break;

		  case 57: // 0x39 乱数
			// nextInt needs a positive bound and yields 0 up to i1 - 1; e.g. a bound of 6 gives 0
			// to 5.
			i1 = pop().getNumber();
			pushInt(random.nextInt(i1));
			break;

		  case 58: // 0x3A AND
			// Only the value 1 counts as true, so 2 AND 1 pushes 0; OR tests its operands the same
			// way.
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i1 == 1 && i2 == 1 ? 1 : 0);
			break;

		  case 59: // 0x3B OR
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i1 == 1 || i2 == 1 ? 1 : 0);
			break;

		  case 60: // 0x3C BITAND
			{
				Value value = pop();
				Value entry = topValue();
				// If either operand is not a number, the left operand becomes the number 0; BITOR
				// does the same.
				if(entry.isNumber() && value.isNumber()) {
					i1 = entry.getNumber() & value.getNumber();
				} else {
					i1 = 0;
				}
				entry.setNumber(i1);
			}
			break;

		  case 61: // 0x3D BITOR
			{
				Value value = pop();
				Value entry = topValue();
				if (entry.isNumber() && value.isNumber()) {
					i1 = entry.getNumber() | value.getNumber();
				} else {
					i1 = 0;
				}
				entry.setNumber(i1);
			}
			break;

		  case 62: // 0x3E <
			// i1 is the right operand from the top and i2 is the left one; pushing 3 then 5 gives
			// i2 3 and i1 5, so < pushes 1. The other ordered comparisons use the same operand
			// order with inverted tests.
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i2 >= i1 ? 0 : 1);
			break;

		  case 63: // 0x3F >
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i2 <= i1 ? 0 : 1);
			break;

		  case 64: // 0x40 <=
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i2 > i1 ? 0 : 1);
			break;

		  case 65: // 0x41 >=
			i1 = pop().getNumber();
			i2 = pop().getNumber();
			pushInt(i2 < i1 ? 0 : 1);
			break;

		  case 66: // 0x42 ==
			{
				// Unlike the ordered comparisons, the operands are compared as Values through
				// equalsValue rather than as numbers.
				Value value = pop();
				Value v2 = pop();
				pushInt(v2.equalsValue(value) ? 1 : 0);
			}

			break;

		  case 67: // 0x43 !=
			{
				Value value = pop();
				Value v2 = pop();
				pushInt(v2.equalsValue(value) ? 0 : 1);
			}

			break;

		  case 2: // 0x02 バイト配列読み出し
			{
				DataBlock state = engine.getGameState();
				// The byte is masked, so the pushed number is 0 to 255; e.g. a stored byte of -1
				// reads back as 255.
				i1 = pop().getNumber();
				pushInt(state.bytes[i1] & 0xFF);
			}

			break;

		  case 12: // 0x0c バイト配列書き込み
			{
				DataBlock state = engine.getGameState();
				// Write opcodes pop the index first and the value second; this cast keeps only the
				// low 8 bits, e.g. 300 is stored as 44.
				i1 = pop().getNumber();
				i2 = pop().getNumber();
				state.bytes[i1] = (byte)i2;
			}

			break;

		  case 16: // 0x10 グラフィックス変数へ書き込み
			{
				ValueList graphics = engine.peekGraphics();
				i1 = pop().getNumber();
				Value entry = pop();
				graphics.get(i1).copyFrom(entry);
			}

			break;

		  case 4: // 0x04 整数型読み出し(セカンダリ変数)
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				push(state.secondary.get(i1));
			}

			break;

		  case 14: // 0x0e 整数型書き込み(セカンダリ変数)
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				Value value = pop();
				state.secondary.get(i1).copyFrom(value);
			}

			break;

		  case 5: // 0x05 整数型読み出し(プライマリ変数)
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				push(state.primary.get(i1));
			}

			break;

		  case 15: // 0x0f 整数型書き込み(プライマリ変数)
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				Value v2 = pop();
				state.primary.get(i1).copyFrom(v2);
			}

			break;

		  case 6: // 0x06 グラフィックス変数読み出し
			i1 = pop().getNumber();
			push(engine.peekGraphics().get(i1));
			break;

		  case 7: // 0x07 ユーザー変数読み出し
			i1 = pop().getNumber();
			pushInt(engine.getGameState().flags[i1] & 0xFF);
			break;

		  case 17: // 0x11 ユーザー変数書き込み
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				i2 = pop().getNumber();
				state.buffer.put(i1, (byte)i2);
			}

			break;

		  case 8: // 0x08 16ビット型読み込み
			// The popped index is scaled to a byte offset, so 16-bit element 3 sits at offset 6;
			// opcode 18 scales the same way, and opcodes 9 and 19 scale by 4.
			i1 = pop().getNumber() * 2;
			// Masking makes the result unsigned, 0 to 65535.
			pushInt(engine.getGameState().buffer.getShort(i1) & 0xFFFF);
			break;

		  case 18: // 0x12 16ビット型書き込み
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber() * 2;
				i2 = pop().getNumber();
				state.buffer.putShort(i1, (short)i2);
			}

			break;

		  case 3: // 0x03 16ビット型配列読み出し
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				pushInt(state.shorts[i1] & 0xFFFF);
			}

			break;

		  case 13: // 0x0d 16ビット型配列書き込み
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber();
				i2 = pop().getNumber();
				// Negative values are clamped to 0. Values above 32767 wrap in the cast but read
				// back unchanged through the mask in opcode 3; e.g. 40000 is stored as -25536 and
				// read as 40000.
				if (i2 < 0) {
					i2 = 0;
				}
				state.shorts[i1] = (short)i2;
			}

			break;

		  case 9: // 0x09 32ビット型読み出し
			i1 = pop().getNumber() * 4;
			pushInt(engine.getGameState().buffer.getInt(i1));
			break;

		  case 19: // 0x13 32ビット型書き込み
			{
				DataBlock state = engine.getGameState();
				i1 = pop().getNumber() * 4;
				i2 = pop().getNumber();
				state.buffer.putInt(i1, i2);
			}

			break;

		  case 11: // 0x0b 表示テキスト2
			drawText(reader);
			break;

		  case 10: // 0x0a 表示テキスト1
			drawText(reader);
			break;

		  case 20: // 0x14 条件分岐 (0 ならスキップ)
			// The condition is popped before the skip length is read, and the length is read in
			// both cases, so a true condition continues right after it.
			i1 = pop().getNumber();
			i2 = reader.readInt();
			if (i1 == 0) {
				reader.skip(i2);
			}

			break;

		  case 21: // 0x15 スキップ
			i1 = reader.readInt();
			reader.skip(i1);
			break;

		  case 22: // 0x16 ライブラリ登録
			{
				// 変数
				// i1: lib. id
				// i2: param. number
				// i3: size

				i1 = pop().getNumber();
				i2 = pop().getNumber();
				// The reader position after the size operand is where the body starts. The body is
				// then skipped, so defining a library does not run it. A duplicate id keeps the
				// first entry but still skips the new body.
				i3 = reader.readInt();
				LibraryEntry entry = (LibraryEntry) libraries.get(i1);
				if (entry != null) {
					DialogUtil.showError("Library ID:%d \u306f\u65e2\u306b\u767b\u9332\u3055\u308c\u3066\u3044\u308b\u95a2\u6570\u3067\u3059",Integer.valueOf(i1));
				} else {
					entry = new LibraryEntry(i2, reader.getPosition(), reader);
					libraries.put(i1, entry);
				}

				reader.skip(i3);
			}

			break;

		  case 23: // 0x17 ライブラリ呼び出し
			{
				// 変数
				// i1: lib. id
				// i2: loop

				i1 = pop().getNumber();
				if (reader.isEnded()) {
					reader.getMark();
				}
				LibraryEntry entry = (LibraryEntry) libraries.get(i1);
				if (entry == null) {
					DialogUtil.showError("Library ID:%d \u306f\u767b\u9332\u3055\u308c\u3066\u3044\u306a\u3044\u95a2\u6570\u3067\u3059",Integer.valueOf(i1));
				}

				if (entry != null) {
					// Arguments are popped top first into indexes 0 upward; with two arguments
					// pushed as a then b, index 0 gets b and index 1 gets a.
					int count = entry.getCount();
					ValueList graphics = new ValueList(count);
					for (i2 = 0; i2 < count; i2++) {
						Value value = pop();
						graphics.get(i2).copyFrom(value);
					}
					// The argument list is added to the engine before the library's reader is
					// called; the new current script is then advanced to the body position.
					engine.addGraphics(graphics);
					engine.callScript(entry.getReader());
					engine.getCurrentScript().skip(entry.getPosition());
				}
			}

			break;

		  case 24: // 0x18 コマンド実行
			{
				i1 = pop().getNumber();
				BaseCommand command = (BaseCommand) commands.get(i1);
				try {
					// A missing command id, and any UnsupportedValueException thrown by the
					// command, are logged and shown, and execution continues with the next
					// instruction.
					if (command == null) {
						throw new UnsupportedValueException("ScriptManager","comFunc",i1);
					}

					command.execute();
				}
				catch (UnsupportedValueException e) {
					AppLogger.logThrowable(e);
					DialogUtil.showError("%s", e.toString());
				}
			}

			break;

		  case 25: // 0x19 セーブ基準点更新を中止
			{
				DataBlock state = engine.getGameState();
				// The inline operand is stored in secondary 48 before abortSave runs on a newly
				// created SaveCommand.
				i1 = reader.readInt();
				Value entry = state.secondary.get(48);
				entry.setNumber(i1);

				SaveCommand save = new SaveCommand();
				save.abortSave();
			}

			break;

		  case 27: // 0x1b エスケープシーケンス
			{
				ValueList secondary = engine.getGameState().secondary;
				i1 = reader.readByte();
				switch (i1) {
				case 0: // 改行
					// Moves the pen to the left margin in 46 and down one line height in 47; e.g.
					// margin 40, height 24 and y 100 give x 40 and y 124.
					Value entry = secondary.get(42);
					Value v2 = secondary.get(46);
					v2.setNumber(entry.getNumber());

					entry = secondary.get(47);
					v2 = secondary.get(31);
					entry.setNumber(v2.getNumber() + entry.getNumber());

					// Setting bit 2 stops applyKinsoku from pulling a closing character at the
					// start of the new line back onto the line just ended.
					setFlag(2);
					/* テキストログ追加 */
					if (engine.testFlag(0x100)) {
						backLog.current().appendText("\n");
					}

					break;

				default:
					DialogUtil.showError("\u4e0d\u660e\u306a\u30a8\u30b9\u30b1\u30fc\u30d7\u30b7\u30fc\u30b1\u30f3\u30b9\u304c\u4f7f\u308f\u308c\u3066\u3044\u307e\u3059\u3002");
					break;
				}
			}

			break;

		  case 50: // 0x32 整数読み込み(32bit)
			i1 = reader.readInt();
			pushInt(i1);
			break;

		  case 51: // 0x33 テキスト読み込み
			// Performs the same zero-terminated read as drawText, but the decoded text is pushed
			// as a string operand instead of being drawn.
			i1 = 0;
			do {
				ch = reader.readByte();
				textBuf[i1] = ch;
				i1++;
			} while (ch != 0);

			String text = ShiftJisCodec.decodeBytes(textBuf,i1 - 1);
			pushString(text);
			break;
		}
	}

	/**
	 * Must run before execute and again after reset, which clears both engine and backLogFunc.
	 * backLogFunc must be the instance registered under 23.
	 */
	public final void registerCommands(GameEngine2 engine) {
		// Stores the engine, which every opcode that touches game state needs; a second call
		// replaces each id's object with a new one.
		this.engine = engine;
		commands.put(1, new SelectCommand());
		commands.put(10, new FontFunc());
		commands.put(11, new PrintNumber());
		commands.put(12, new MouseCommand());
		commands.put(13, new AnimeFunc());
		commands.put(14, new LayoutAdjuster());
		commands.put(15, new MusicCommand());
		commands.put(16, new AiEffectFunc());
		commands.put(17, new VoiceManager());
		commands.put(18, new FileFunc());
		commands.put(19, new LayerFunc());
		commands.put(20, new SpriteCommand());
		commands.put(21, new ScreenCommand());
		commands.put(22, new ScriptCommand());
		commands.put(23, new BackLogFunc());
		commands.put(24, MovieCommand.create());
		commands.put(25, new MessageCommand());
		commands.put(26, new IniFunc());
		commands.put(27, new UiCommand());
		commands.put(28, new SaveCommand());
		commands.put(29, new WaitCommand());
		commands.put(30, new TransitionCommand());
		commands.put(32,new ExecFunc());
		commands.put(31,new ScriptDispatcher());
		// backLogFunc is taken from the map after the puts, so it is the same object that opcode
		// 24 runs for id 23.
		backLogFunc = (BackLogFunc) commands.get(23);
	}

	/**
	 * Returns null if no buffer is stored under currentBufferId.
	 */
	public final ScriptBuffer currentBuffer() {
		return (ScriptBuffer) buffers.get(currentBufferId);
	}

	public final BackLogFunc getBackLogFunc() {
		return backLogFunc;
	}

	public final BufferQueue getBackLog() {
		return backLog;
	}

	public final BitMask getReadFlags() {
		return readFlags;
	}

	public final FileObjectPool getFilePool() {
		return filePool;
	}

	/**
	 * Works like push, but sets a number into the reused slot.
	 */
	public final void pushInt(int value) {
		if (stackTop < stack.size()) {
			((Value) stack.get(stackTop)).setNumber(value);
		} else {
			stack.add(new Value(value));
		}
		stackTop++;
	}

	public final void pushString(String value) {
		if (stackTop < stack.size()) {
			((Value) stack.get(stackTop)).setText(value);
		} else {
			stack.add(new Value(value));
		}
		stackTop++;
	}

	/**
	 * Returns the slot itself, which stays in the list until a later push overwrites it. On an
	 * empty stack it shows an error and returns a new Value that is not on the stack.
	 */
	public final Value pop() {
		if (stackTop > 0) {
			return (Value) stack.get(--stackTop);
		} else {
			DialogUtil.showError("\u30b9\u30bf\u30c3\u30af\u304c\u5b58\u5728\u3057\u307e\u305b\u3093");
			return new Value();
		}
	}

	/**
	 * Resets only the count; the Value objects stay in the list for reuse.
	 */
	public final void clearStack() {
		stackTop = 0;
	}

	/**
	 * Returns the single shared textRenderer instance, overwritten on every call. charWidth is half
	 * of secondary 30: 24 gives 12.
	 */
	public final TextRenderer prepareTextRenderer() {
		// Reads the margins from 42 to 45 into bounds, the pen from 46 and 47, the font from 29,
		// the line height from 31 and the offsets from 33 (x) and 32 (y), and resolves layer 49
		// through LayerManager.
		ValueList secondary = engine.getGameState().secondary;

		LayerManager manager = LayerManager.getInstance();

		int left = secondary.get(42).getNumber();
		int top = secondary.get(43).getNumber();
		int right = secondary.get(44).getNumber();
		int bottom = secondary.get(45).getNumber();
		int layer = secondary.get(49).getNumber();

		textRenderer.text = "";
		textRenderer.fontIndex = secondary.get(29).getNumber();
		textRenderer.position.x = secondary.get(46).getNumber();
		textRenderer.position.y = secondary.get(47).getNumber();
		textRenderer.charWidth = secondary.get(30).getNumber() / 2;
		textRenderer.lineHeight = secondary.get(31).getNumber();
		textRenderer.offsetX = secondary.get(33).getNumber();
		textRenderer.offsetY = secondary.get(32).getNumber();
		textRenderer.kinsoku = true;
		textRenderer.bounds.set(left, top, right, bottom);
		textRenderer.layer = manager.getLayer(layer);
		return textRenderer;
	}
}
