/*
 * Shows a track list's visible tracks in an implicit List and routes every command through
 * onCommand by the string tag it was registered with. fill rebuilds the rows from a FilteredTracks
 * snapshot kept in shown, so a selected index maps into shown.tracks, not list.tracks. The hide
 * command opens a multiple-choice list of all tracks; its OK saves the flags and refills this list
 * before showing it again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the tracks of a track list, less the hidden ones. Selecting a row plays it.
 */
public final class Library extends List implements ItemListener {
	private TrackList list;
	private Displayable returnTo;
	private HiddenTracks hidden = new HiddenTracks();
	private FilteredTracks shown;
	private List hideList;

	public Library(TrackList list) {
		super(BaseController.getInstance().localize(list.name), List.IMPLICIT);
		this.list = list;
		DisplayManager dm = DisplayManager.getInstance();
		// Back returns to whatever screen was current when this list was built, not when Back is
		// pressed.
		returnTo = dm.navigation.current;
		fill();
		// The select command is delivered without a softkey of its own.
		dm.commands.registerCommand(List.SELECT_COMMAND, new Object[] {this, "select"});
		dm.addCommand(this, new Command("Back", Command.BACK, 1), new Object[] {this, "btn.back"});
		dm.addCommand(this, new Command(AppSettings.getString("btn.download"), Command.SCREEN, 2),
				new Object[] {this, "btn.download"});
		if (AppSettings.getInstance().config.getBoolean("showHideTrackCmd", false)) {
			dm.addCommand(this, new Command("Hide", Command.SCREEN, 3), new Object[] {this, "cmd.hideTracks"});
		}
	}

	private void fill() {
		deleteAll();
		// shown is replaced together with the rows, because select indexes into it; the two must
		// always have the same length and order.
		shown = new FilteredTracks(hidden.filterVisible(list.tracks));
		for (int i = 0; i < shown.tracks.length; i++) {
			append(shown.tracks[i].name, null);
		}
	}

	public void onCommand(Object data) {
		DisplayManager dm = DisplayManager.getInstance();
		if ("select".equals(data)) {
			int i = getSelectedIndex();
			// getSelectedIndex is -1 when the list has no rows, so select does nothing then.
			if (i >= 0) {
				Track t = shown.tracks[i];
				BaseController.getInstance().onTrackSelected(this, t.name, null, null, t.getLocator(), 0, i);
			}
		} else if ("btn.back".equals(data)) {
			dm.show(returnTo);
		} else if ("btn.download".equals(data)) {
			BaseController.startDownload();
		} else if ("cmd.hideTracks".equals(data)) {
			hideList = new List("Hide", List.MULTIPLE);
			// All tracks are listed here, unfiltered, so row i of hideList and flag i both refer
			// to list.tracks[i].
			for (int i = 0; i < list.tracks.length; i++) {
				hideList.append(list.tracks[i].name, null);
			}
			hideList.setSelectedFlags(hidden.hiddenFlags(list.tracks));
			dm.addCommand(hideList, new Command("OK", Command.OK, 1), new Object[] {this, "btn.ok"});
			dm.show(hideList);
		} else if ("btn.ok".equals(data)) {
			// Sized to the hideList row count, since getSelectedFlags needs an array at least that
			// long.
			boolean[] flags = new boolean[list.tracks.length];
			hideList.getSelectedFlags(flags);
			try {
				hidden.saveHidden(list.tracks, flags);
			} catch (Exception e) {
				// A failed save is only logged; the list is still refilled from what hidden
				// reports now.
				AppSettings.logError(4412, e);
			}
			fill();
			dm.show(this);
		}
	}
}
