/*
 * LinkedList subclass queuing exit reasons that GameEngine2 polls one at a time.
 */
package jp.evdavio.jokei3trial;

import java.util.LinkedList;

/** 終了要求キュー */
final class EventQueue extends LinkedList {
	
	/** プライベートコンストラクタ */
	private EventQueue() {
	}

	EventQueue(byte b) {
		this();
	}
	
}
