/*
 * Script value that is either an int (kind 0) or a string (kind 1). Both fields are kept, so
 * writeTo() writes kind, number and text in that order and readFrom() expects the same layout.
 */
package jp.evdavio.jokei3trial.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Value {
	private int kind;
	private int number;
	private String text;
	
	{
		// Starts as an empty string rather than null so writeTo() and equalsValue() work on a
		// number value.
		text = "";
	}
	
	public Value() {
	}
	
	public Value(int value) {
		setNumber(value);
	}
	
	public Value(String str) {
		setText(str);
	}
	
	public Value(Value other) {
		copyFrom(other);
	}
	
	public final int setNumber(int value) {
		number = value;
		kind = 0;
		return number;
	}
	
	public final String setText(String str) {
		text = str;
		kind = 1;
		return text;
	}
	
	public final void readFrom(DataInputStream stream) throws IOException {
		kind = stream.readInt();
		number = stream.readInt();
		text = stream.readUTF();
	}
	
	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeInt(kind);
		stream.writeInt(number);
		stream.writeUTF(text);
	}
	
	public final void copyFrom(Value other) {
		kind = other.kind;
		number = other.number;
		text = other.text;
	}
	
	public final boolean isNumber() {
		return kind == 0;
	}
	
	public final int getNumber() {
		return number;
	}
	
	/**
	 * Uses only this value's kind: a number compares numbers and a string compares text, without
	 * checking the other value's kind.
	 */
	public final boolean equalsValue(Value other) {
		if (isNumber())
			return number == other.number;
		return text.equals(other.text);
	}
	
	public final String getText() {
		return text;
	}
	
	/**
	 * Mutates and returns this: numbers add, so 3 + 4 gives 7, and strings concatenate, so "a" +
	 * "b" gives "ab". The other value's kind is not checked.
	 */
	public final Value add(Value other) {
		if (isNumber()) {
			setNumber(number + other.number);
		}
		else if (kind == 1) {
			text += other.text;
		}
		return this;
	}
	
	public final void reset() {
		kind = 0;
		number = 0;
		text = "";
	}
}
