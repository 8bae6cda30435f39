/*
 * Installs MicroEmulator once per JVM so that game code creating lcdui Images, Graphics and record
 * stores can run in tests without a window. init builds an emulator context, creates a device from
 * it, then registers an empty MIDlet and an emulator whose record stores live in memory. The done
 * flag is read and set under the class lock, so later or concurrent calls return at once.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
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
import org.microemu.util.MemoryRecordStoreManager;

/** Installs a MicroEmulator device without a window, so that tests can use real lcdui images and record stores. */
public final class HeadlessLcdui {
    /**
     * Set only after every step has succeeded, so an init that throws is tried again from the
     * start on the next call.
     */
    private static boolean done;

    public static synchronized void init() throws Exception {
        if (done) return;
        // Both resource lookups go through HeadlessLcdui.class, so game resources resolve on the
        // test class path.
        EmulatorContext ctx = new EmulatorContext() {
            // The display component draws nowhere; images and their Graphics still work through
            // the device display.
            final org.microemu.DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return HeadlessLcdui.class.getResourceAsStream(n); }
            // platformRequest always answers false, so no request leaves the process.
            public boolean platformRequest(String u) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, HeadlessLcdui.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        // This MIDlet only gives MIDletBridge a current MIDlet; its lifecycle methods do nothing.
        MIDletBridge.setCurrentMIDlet(new javax.microedition.midlet.MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean u) { }
        });
        // Created once, because init runs once per JVM, so records saved by one test are still
        // there in later tests.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public org.microemu.app.launcher.Launcher getLauncher() { return null; }
            // Every application property reads as absent, and there is no launcher.
            public String getAppProperty(String k) { return null; }
            public InputStream getResourceAsStream(String n) { return HeadlessLcdui.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Every permission check returns 1, which MIDP reads as allowed.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; }
        });
        done = true;
    }
}
