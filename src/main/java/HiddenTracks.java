/*
 * Keeps the set of track names the user has hidden, stored one per line as ISO8859_1 text under
 * "@rms/hiddenTracks". The set is loaded only when the config flag showHideTrackCmd is true;
 * otherwise it starts empty and filterVisible returns its input unchanged. saveHidden replaces the
 * whole set from parallel arrays of tracks and flags and rewrites storage, and hiddenFlags builds
 * such a flag array for a track list.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

// Manages a persistent set of hidden track names
public final class HiddenTracks {
    /**
     * Keys are track names; only their presence matters, since every value is the same storage
     * name.
     */
    private Hashtable hiddenNames = new Hashtable();
    private boolean enabled;

    public HiddenTracks() {
        this.enabled = AppSettings.getInstance().config.getBoolean("showHideTrackCmd", false);
        if (this.enabled) {
            InputStream in = null;
            try {
                in = AppSettings.getInstance().openStorage("@rms/hiddenTracks").openInput();
                byte[] data = ErrorFormatter.readBytes(in);
                in.close();
                LineReader reader = new LineReader(new String(data, "ISO8859_1"), '\n');
                while (reader.hasNext()) {
                    String line = reader.nextLine();
                    this.hiddenNames.put(line, "@rms/hiddenTracks");
                }
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
    }

    private boolean isHidden(Track track) {
        return this.hiddenNames.get(track.name) != null;
    }

    public final void saveHidden(Track[] tracks, boolean[] hiddenFlags) throws Exception {
        // The set is cleared and refilled before the write. If writing fails, memory already holds
        // the new names while storage may not, and the exception is rethrown after closing. tracks
        // must be at least as long as hiddenFlags.
        this.hiddenNames.clear();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hiddenFlags.length; i++) {
            if (hiddenFlags[i]) {
                this.hiddenNames.put(tracks[i].name, "@rms/hiddenTracks");
                sb.append(tracks[i].name).append('\n');
            }
        }
        OutputStream out = null;
        try {
            out = AppSettings.getInstance().openStorage("@rms/hiddenTracks").openOutput();
            out.write(sb.toString().getBytes("ISO8859_1"));
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
            throw e;
        }
    }

    public final Track[] filterVisible(Track[] tracks) {
        // With an empty set the same array is returned, not a copy.
        if (this.hiddenNames.size() > 0) {
            Vector visible = new Vector();
            for (int i = 0; i < tracks.length; i++) {
                if (!isHidden(tracks[i])) {
                    visible.addElement(tracks[i]);
                }
            }
            tracks = new Track[visible.size()];
            visible.copyInto(tracks);
        }
        return tracks;
    }

    public final boolean[] hiddenFlags(Track[] tracks) {
        boolean[] flags = new boolean[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            flags[i] = isHidden(tracks[i]);
        }
        return flags;
    }
}
