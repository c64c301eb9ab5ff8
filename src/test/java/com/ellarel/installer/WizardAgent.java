package com.ellarel.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Test helper: a java agent for the installers started as processes of their own. It notes its
 * process id and environment beside the steps file it is given (file pid.ID) and takes the steps
 * the file names, one a line, in order, each once its component shows: a button text clicks the
 * enabled button of that text, "link TEXT" clicks the hyperlink TEXT of an editor pane, and
 * "save FILE" writes the text of a dialog's text area to FILE beside the steps file.
 */
public class WizardAgent {

    /** The JAVA_TOOL_OPTIONS entry that gives a java process this agent with these steps; files in dir. */
    public static String option(Path dir, String... steps) throws Exception {
        Files.createDirectories(dir);
        Path file = Files.write(dir.resolve("steps"), List.of(steps));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", WizardAgent.class.getName());
        String agent = WizardAgent.class.getName().replace('.', '/') + ".class";
        Path jar = dir.resolve("agent.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(agent));
            out.write(WizardAgent.class.getResourceAsStream("/" + agent).readAllBytes());
        }
        return "-javaagent:" + jar + "=" + file;
    }

    public static void premain(String stepsFile) throws Exception {
        Path steps = Path.of(stepsFile);
        Files.write(steps.resolveSibling("pid." + ProcessHandle.current().pid()),
                System.getenv().entrySet().stream().map(Object::toString).collect(Collectors.toList()));
        List<String> lines = Files.readAllLines(steps);
        Thread t = new Thread(() -> {
            for (String step : lines) {
                String arg = step.substring(step.indexOf(' ') + 1);
                Predicate<Component> match = step.startsWith("link ") ? c -> c instanceof JEditorPane && text(c).contains(arg)
                        : step.startsWith("save ") ? c -> c instanceof JTextArea && SwingUtilities.getWindowAncestor(c) instanceof JDialog
                        : c -> c instanceof AbstractButton && c.isEnabled() && step.equals(((AbstractButton) c).getText());
                Component[] c = new Component[1];
                while (c[0] == null) {
                    try {
                        Thread.sleep(500);
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window w : Window.getWindows()) {
                                c[0] = c[0] != null ? c[0] : find(w, match);
                            }
                        });
                    } catch (Exception e) {
                        return;
                    }
                }
                SwingUtilities.invokeLater(() -> take(step, arg, c[0], steps));
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void take(String step, String arg, Component c, Path steps) {
        try {
            if (step.startsWith("link ")) {
                Rectangle r = ((JEditorPane) c).modelToView2D(text(c).indexOf(arg) + 2).getBounds();
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            } else if (step.startsWith("save ")) {
                Files.writeString(steps.resolveSibling(arg), ((JTextArea) c).getText());
            } else {
                ((AbstractButton) c).doClick();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Component c) {
        Document d = ((JEditorPane) c).getDocument();
        try {
            return d.getText(0, d.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Component find(Component c, Predicate<Component> match) {
        if (c.isShowing() && match.test(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
