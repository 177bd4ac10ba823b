/*
 * Growable list of Value slots, serialized as a count followed by each value. resize() keeps
 * existing entries and fills new slots with the number 0, so readFrom() reuses the current Value
 * objects.
 */
package jp.evdavio.jokei3trial.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ValueList {
	
	private final ArrayList items;
	
	{
		items = new ArrayList();
	}
	
	public ValueList() {
	}
	
	public ValueList(int count) {
		resize(count);
	}
	
	public final int size() {
		return items.size();
	}
	
	public final Value get(int index) {
		return (Value) items.get(index);
	}
	
	/**
	 * Copies contents, not references, into existing slots; both ranges must already exist or
	 * get() throws.
	 */
	public final void copyRange(int start, int length, ValueList other, int srcStart) {
		ArrayList src = other.items;
		for (int i = 0; i < length; ++i) {
			get(start + i).copyFrom((Value)src.get(srcStart + i));
		}
	}
	
	public final void readFrom(DataInputStream stream) throws IOException {
		int count = stream.readInt();
		resize(count);
		for (Object item : items) {
			((Value)item).readFrom(stream);
		}
	}
	
	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeInt(items.size());
		for (Object item : items) {
			((Value)item).writeTo(stream);
		}
	}
	
	public final void resetAll() {
		for (Object item : items) {
			((Value)item).reset();
		}
	}
	
	/**
	 * Shrinks from the end: going from 5 to 3 removes index 4, then index 3.
	 */
	public final void resize(int count) {
		int current = items.size();
		if (current < count) {
			items.ensureCapacity(count);
			// A do-while fits because current < count guarantees at least one add.
			do {
				items.add(new Value());
			} while (++current < count);
		}
		else if (current > count) {
			while (current-- > count) {
				items.remove(current);
			}
		}
	}
}
