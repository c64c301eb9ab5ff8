package com.ellarel.xic;

import static org.junit.Assert.assertEquals;

import com.ellarel.installer.GuiDriver;
import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.WizardAgent;

import java.awt.Component;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import stubs.server.VendorServer;

/**
 * Test helper for XIC: the vendor service stand-in, a temporary home holding an install of the
 * Standard edition made by the command line, and XIC started in this JVM from that install.
 */
final class XicEnv {

    final TestEnv env;
    final VendorServer server;
    final Path dest;

    XicEnv() throws Exception {
        env = new TestEnv();
        server = env.startServer();
        dest = env.dir.resolve("dest");
        Result r = env.install(dest, "Edition=Ellarel Tools Standard", "ProgramGroupFolder=Ellarel Tools XIC");
        assertEquals(r.toString(), 0, r.exit);
    }

    /** Adds notification elements to those the stand-in serves. */
    void serve(String... notifications) throws Exception {
        Path file = env.images.resolve("notifications.xml");
        Files.writeString(file, Files.readString(file).replace("</notificationRegistries>",
                String.join("\n", notifications) + "</notificationRegistries>"));
    }

    /** A file of the registry folder: installedSW.xml, XIC's notifications.xml, preferences.xml. */
    String registry(String file) {
        return read(env.home.resolve(".Ellarel/registry").resolve(file));
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Clicks the item of XIC's menu bar with this text. */
    static void menu(String text) {
        JMenuBar bar = GuiDriver.find(XIC.class, f -> true).getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                    GuiDriver.click((JMenuItem) c);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The showing notification row of this name. */
    static NotificationPanel row(String name) {
        return GuiDriver.find(NotificationPanel.class, p -> name.equals(p.getNotification().getName()));
    }

    /**
     * Makes the installers XIC starts from now on click these buttons in order (WizardAgent) and
     * note their process ids and environments (installers()).
     */
    void clickInStartedInstallers(String... buttons) throws Exception {
        GuiDriver.setEnv("JAVA_TOOL_OPTIONS", env.javaToolOptions() + " " + WizardAgent.option(env.dir.resolve("agent"), buttons));
    }

    /** The files pid.ID of the installers started since clickInStartedInstallers: their environments. */
    List<Path> installers() throws IOException {
        try (Stream<Path> files = Files.list(env.dir.resolve("agent"))) {
            return files.filter(p -> p.getFileName().toString().startsWith("pid.")).collect(Collectors.toList());
        }
    }

    /** Ends the installers XIC started that still run. */
    void stopInstallers() throws IOException {
        for (Path p : installers()) {
            ProcessHandle.of(Long.parseLong(p.getFileName().toString().substring(4))).ifPresent(h -> {
                h.destroyForcibly();
                h.onExit().join();
            });
        }
    }

    /** The showing button with this text in the component (a row). */
    static JButton button(Component in, String text) {
        return GuiDriver.find(JButton.class, b -> text.equals(b.getText()) && SwingUtilities.isDescendingFrom(b, in));
    }

    /** Starts XIC in this JVM as the install's xic script would. */
    void startXic(String... args) throws Exception {
        GuiDriver.start(env, dest.resolve("xic"));
        XIC.main(args);
    }
}
