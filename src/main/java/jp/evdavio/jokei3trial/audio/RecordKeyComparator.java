/*
 * Orders Records by ascending key so an IndexTable can be sorted.
 */
package jp.evdavio.jokei3trial.audio;

import java.util.Comparator;

final class RecordKeyComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Record lhs = (Record)o1;
		Record rhs = (Record)o2;
		return lhs.key - rhs.key;
	}
}
