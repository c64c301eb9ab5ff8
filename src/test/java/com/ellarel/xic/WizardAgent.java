package com.ellarel.xic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: a java agent for the installers XIC starts as processes of their own. It notes its
 * process id and environment beside the steps file it is given (file pid.ID) and clicks the buttons
 * the file names, one a line, in order, each once it shows and is enabled.
 */
public class WizardAgent {

    public static void premain(String stepsFile) throws Exception {
        Path steps = Path.of(stepsFile);
        Files.write(steps.resolveSibling("pid." + ProcessHandle.current().pid()),
                System.getenv().entrySet().stream().map(Object::toString).collect(Collectors.toList()));
        List<String> buttons = Files.readAllLines(steps);
        Thread t = new Thread(() -> {
            for (String text : buttons) {
                AbstractButton[] b = new AbstractButton[1];
                while (b[0] == null) {
                    try {
                        Thread.sleep(500);
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window w : Window.getWindows()) {
                                b[0] = b[0] != null ? b[0] : find(w, text);
                            }
                        });
                    } catch (Exception e) {
                        return;
                    }
                }
                SwingUtilities.invokeLater(b[0]::doClick);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && c.isShowing() && c.isEnabled() && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
