package workflow;

import com.ellarel.installer.data.Archive;

public class ArchiveEntry implements Comparable {

	private final String key;
	private final Archive archive;

	/**
	 * Get the key.
	 * 
	 * @return String - the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the Archive object.
	 * 
	 * @return Archive - the archive
	 */
	public Archive getArchive() {
		return archive;
	}

	public ArchiveEntry(String key, Archive archive) {
		this.key = key;
		this.archive = archive;
	}

	public long uncompressedSize() {
		return archive.getUnCompressedSize();
	}

	// -------------------------------------------------------------------------
	// :: 2.1 hashCode
	// -------------------------------------------------------------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((archive == null) ? 0 : archive.hashCode());
		return result;
	}

	// -------------------------------------------------------------------------
	// :: 2.2 equals
	// -------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj) {
		// Two entries are equal only when both key and archive match. Either field may be null,
		// and hashCode combines the same two fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ArchiveEntry other = (ArchiveEntry) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (archive == null) {
			if (other.archive != null)
				return false;
		} else if (!archive.equals(other.archive))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The archive must be non-null here, unlike in equals and hashCode.
		return archive.getName() + " => " + key;
	}

	/**
	 * Compare with another ArchiveEntry: by key for the same archive, otherwise
	 * archives with more files first, then by archive ref key.
	 * 
	 * @param archiveToCompare
	 *            ArchiveEntry to compare with
	 * @return int As defined by compareTo conventions
	 */
	public int compareByArchive(ArchiveEntry archiveToCompare) {
		// Entries of the same archive are ordered by key. Entries of different archives put the
		// archive with more files first, and ties are broken by ref key. For example, 10 files
		// against 4 gives 4 - 10 = -6, so the 10-file archive sorts first.
		if (this.archive.getRefKey().equals(archiveToCompare.archive.getRefKey())) {
			return this.key.compareTo(archiveToCompare.key);
		} else {
			int sizeDifference = archiveToCompare.archive.getNumberOfFiles() - this.archive.getNumberOfFiles();
			if (sizeDifference == 0) {
				return this.archive.getRefKey().compareTo(archiveToCompare.archive.getRefKey());
			} else {
				return sizeDifference;
			}
		}
	}

	/**
	 * Compare with another ArchiveEntry
	 * 
	 * @param o
	 *            ArchiveEntry object to compare with
	 * @return int As defined by compareTo conventions
	 */
	@Override
	public int compareTo(Object o) {
		// Any argument that is not an ArchiveEntry makes the cast throw ClassCastException.
		return compareByArchive((ArchiveEntry)o);
	}
}
