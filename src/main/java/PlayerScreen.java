/*
 * Plays one track on a worker thread and shows a status text that both prepare and the player
 * listener write before repainting. playing follows whether the player last reported STARTED; the
 * play/pause media key either stops playback or prepares again, and the stop key acts as Back.
 * Subclasses supply source and the painting, and returnScreen must be set before Back is used.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one track and shows its status. Back stops it and returns to the screen it came from.
 */
public abstract class PlayerScreen extends PlayerCanvas implements PlayerView, PlayerListener, ItemListener {
	public Displayable returnScreen;
	protected MediaSource source;
	protected Track track;
	protected String format;
	protected String artist;
	protected String title;
	protected boolean loop;
	public String status = "";
	private boolean playing;

	public PlayerScreen(MediaItem item, String format, String artist, String title, boolean loop) {
		this.track = (Track) item;
		this.format = format;
		this.artist = artist;
		this.title = title;
		this.loop = loop;
		DisplayManager dm = DisplayManager.getInstance();
		dm.addCommand(this, new Command("Back", Command.BACK, 1), new Object[] {this, "btn.back"});
		dm.addCommand(this, new Command("Library", Command.SCREEN, 2),
				"pl.pendingDownload");
	}

	/** Opens the track on a worker thread; an error shows as the status. */
	public void prepare() {
		// "..." marks a pending open; the worker checks it below.
		status = "...";
		new Thread(new Runnable() {
			public void run() {
				try {
					source.close(); // the stream of an earlier play, if any
					// A looped track gets loop count -1, which MMAPI treats as repeating without
					// end; otherwise it plays once.
					source.createPlayer(new MediaResponse(track.getLocator()), format, PlayerScreen.this,
							loop ? -1 : 1, format);
					// STARTED is set only if no listener event arrived meanwhile; such an event
					// changes status or playing, and its state then stands.
					if (!playing && "...".equals(status)) {
						playing = true;
						status = PlayerListener.STARTED;
					}
				} catch (PlaybackException e) {
					status = e.getMessage();
				}
				repaint();
			}
		}).start();
	}

	public void playerUpdate(Player player, String event, Object data) {
		// Any event but STARTED, e.g. end of media, clears playing, so the next play/pause press
		// prepares again.
		playing = PlayerListener.STARTED.equals(event);
		status = event;
		repaint();
	}

	public void onCommand(Object data) {
		if ("btn.back".equals(data)) {
			MediaManager.getInstance().stopPlayback();
			source.close();
			DisplayManager.getInstance().show(returnScreen);
		}
	}

	protected void keyPressed(int key) {
		// Unbound media keys are 0, so key 0 is ignored before the comparisons; otherwise it would
		// match those slots.
		if (key == 0) {
			return;
		}
		if (key == KeyMap.mediaKeys[3]) {
			onCommand("btn.back");
		} else if (key == KeyMap.mediaKeys[1]) {
			if (playing) {
				// Stopping closes the player rather than pausing it, so resuming opens the track
				// again through prepare.
				MediaManager.getInstance().stopPlayback();
			} else {
				prepare();
			}
		}
	}
}
