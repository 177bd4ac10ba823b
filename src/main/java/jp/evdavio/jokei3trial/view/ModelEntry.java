package jp.evdavio.jokei3trial.view;

import jp.evdavio.jokei3trial.common.PrefValue;

final class ModelEntry {
	public ModelEntry(PrefValue model) {
		this.model = model;
		// openingValue holds the value read at construction. Later changes to the model are not
		// reflected here.
		this.openingValue = model.getValue();
	}

	public final PrefValue model;
	public final int openingValue;
}
