/**
 * A recordset referencing a subset of elements of a {@link TrackList}.
 */
public final class FilteredTracks extends TrackList {

	// ------------------------------------------------------------------------

	/**
	 * Creates a recordset referencing a subset of elements of a {@link TrackList}.
	 */
	public FilteredTracks(Track[] tracks) {
		super("pl.filteredTracks", true, 13);

		// The array is referenced, not copied, so later changes to it show here.
		this.tracks = tracks;
	}

	//-------------------------------------------------------------------------

	/**
	 * This recordset is always ready.
	 */
	public final boolean isReady() {
		return true;
	}
}
