import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Runs the data registered for a command on a worker thread, one command at a time.
 */
public final class CommandDispatcher implements Runnable, CommandListener {
	
	private Thread worker = null; // for async!
	private Object commandData = null;
	
	public ItemListener listener = null;
	
	private Hashtable commandMap = null;

	// ----------------------------------------------------------------------------

	public CommandDispatcher(ItemListener listener) {
		this.listener = listener;
		this.commandMap = new Hashtable();
	}

	// ----------------------------------------------------------------------------

	public final void registerCommand(Command c, Object data) {
		this.commandMap.put(c, data);
	}

	// ----------------------------------------------------------------------------

	public final void commandAction(Command c, Displayable d) {
		// Commands arriving while a worker runs are dropped, not queued.
		synchronized (this) {
			// already processing a previously issued command?
			if (this.worker != null)
				return;

			// find command data
			this.commandData = this.commandMap.get(c);
			// An unregistered command is reported and starts no worker.
			if (this.commandData == null) {
				AppSettings.logError(7600, c.getLabel());
			} else {
				// launch worker thread to process the command
				this.worker = new Thread(this);
				this.worker.start();
			} 
		} 
	}

	// ----------------------------------------------------------------------------
	
	public final void run() {
		try {
			if (this.listener != null) {
				this.listener.onCommand(this.commandData);
			}
		} catch (Exception e) {
			AppSettings.logError(7601);
		} 
		// Cleared after the listener returns or throws an Exception, so the next command can
		// start.
		synchronized (this) {
			// allow futher commands
			this.worker = null;
		}
	}

	// ----------------------------------------------------------------------------
	
	/**
	 * Removes any commands assigned to the specified Displayable and
	 * reinitialize the dispatcher. The command dispatcher can be used for
	 * another set of commands after that.
	 * 
	 * @param d -
	 *            command target
	 */
	public final void removeCommands(Displayable d) {
		// With a null target only the map is cleared.
		if (d != null) {
			for (Enumeration e = this.commandMap.keys(); e.hasMoreElements();) {
				d.removeCommand((Command) e.nextElement());
			}
		}
		this.commandMap.clear();
	}
}
