/*
 * Feeds a DownloadThread the single entry of its array once: nextTarget hands it out and nulls the
 * slot so later calls return null, and onComplete does nothing.
 */
package jp.evdavio.jokei3trial.cache;

final class XmlDownloadThread extends DownloadThread {
	final InstallManager owner;

	XmlDownloadThread( InstallManager owner, String name, FileEntry[] entries ) {
		super( name );
		this.owner = owner;
		this.entries = entries;
	}
	
	private final FileEntry[] entries;

	@Override
	protected final FileEntry nextTarget() {
		FileEntry entry = null;
		if ( entries[0] != null ) {
			entry = entries[0];
			entries[0] = null;
		}
		return entry;
	}

	@Override
	protected final void onComplete(FileEntry entry, long size) {
	}
}
