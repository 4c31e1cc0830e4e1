import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's default device once, without a window, so tests can use lcdui. */
public final class TestDevice implements EmulatorContext {
	private final DisplayComponent component = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	static final PrintStream STDOUT = System.out;

	/** Sends System.out, where AppSettings logs, to the returned buffer until System.setOut(STDOUT). */
	static ByteArrayOutputStream log() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		return b;
	}

	static synchronized void init() {
		if (DeviceFactory.getDevice() == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				DeviceFactory.setDevice(DeviceImpl.create(new TestDevice(), TestDevice.class.getClassLoader(),
						DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public DisplayComponent getDisplayComponent() {
		return component;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return display;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return TestDevice.class.getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		return false;
	}
}
