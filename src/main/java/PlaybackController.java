/**
 * Contract for a playback component: status, queue, index, current track and flag queries, pause,
 * mute and queue edits, a load call taking format, client, playlist, track, two style objects and
 * a context string, and reset.
 */
public interface PlaybackController {

	public PlayerStatus getStatus();

	public boolean isRunning();

	public TrackList getQueue();

	public int getIndex();

	public Track getCurrentItem();

	public String getName();

	public void setPaused(boolean pause);

	public void setQueue(TrackList list);

	public void setCurrentItem(Track track);

	public void replaceItem(Track track);

	public void removeItem(Track track);

	public void setFlags(boolean flags[]);

	public boolean[] getFlags();

	public void setMuted(boolean muted);

	public void load(String audioFormat, Client client, TrackList playlist,
					 Track track, Object style1, Object style2, String context);

	public void reset();

	public TrackList getPlaylist();

	public String getTitle();
}
