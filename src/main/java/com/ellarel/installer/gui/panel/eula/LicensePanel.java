package com.ellarel.installer.gui.panel.eula;

import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

/**
*
* The License panel
*
*/
public class LicensePanel extends BasePanel {
	private static final long serialVersionUID = 1L;
/**
 * Becomes true once the view has been scrolled to the very end; nothing shown sets it back to
 * false, so Next stays allowed after that.
 */
boolean readLicenseAgreement = false;

/**
* Scroll bar for the text area
*/
JScrollPane scrollPane;

/**
* The raw text read-in from the files.
*/
private String rawContent = null;

/**
* The Logger for this class
*/
private static final Logger LOGGER = LogUtils
	      .getLogger("com.ellarel.installer.gui.panel.eula.LicensePanel");

/**
* Create a new panel instance
*
* @param panelTitle
*          the title of the panel
* @param parent
*          the {@link LicenseLoadListener} that will be called when the requested content is loaded
*/
public LicensePanel(String panelTitle,final LicenseLoadListener parent) {
    // The view is built on a separate thread so reading the license file does not block the
    // caller; parent.onLoaded runs last, after the scroll pane is in place.
    super(new BorderLayout(),panelTitle);
    (new Thread() {
      @Override
      public void run() {
        licenseCmp = createMessagePane() ;
        // Both the text and its scroll pane get the key listener, so Home and End work whichever
        // of them holds focus.
        licenseCmp.addKeyListener(pageListener) ; 
        scrollPane = new JScrollPane(licenseCmp);
        scrollPane.addKeyListener(pageListener);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
          @Override
          public void adjustmentValueChanged(AdjustmentEvent paramAdjustmentEvent) {
            // Scroll events while this panel is not the active one are ignored, so they cannot
            // change the shared Next button.
            if (isActive()) {
              if (!readLicenseAgreement) {
                // At the bottom, value plus visible extent equals the maximum: with maximum 1000
                // and extent 200, only value 800 counts as read. Once true it is no longer
                // recomputed.
                int i = scrollPane.getVerticalScrollBar().getModel().getExtent();
                readLicenseAgreement =
                    scrollPane.getVerticalScrollBar().getValue() + i == scrollPane.getVerticalScrollBar()
                        .getMaximum();
              }
              // Reapplied on every scroll event while active, and focus moves to Next as soon as
              // the text counts as read.
              InstallerGUI.getInstance().getNextButton().setEnabled(readLicenseAgreement);
              if (readLicenseAgreement)
                InstallerGUI.getInstance().getNextButton().grabFocus();
            }
          }
        });
              
        add(scrollPane, BorderLayout.CENTER);
        licenseCmp.requestFocus();
        scrollPane.updateUI();
        updateUI();
        parent.onLoaded();
      }
    }).start();
  }

@Override
public boolean isCancelAllowed() {
  return super.isCancelAllowed();
}

final KeyAdapter pageListener = new KeyAdapter() {
  @Override
  public void keyPressed(final KeyEvent paramKeyEvent) {
    // Alt+Page Down jumps straight to the end at once; End and Home are queued with invokeLater so
    // they run after the current key event has been processed.
    if (paramKeyEvent.isAltDown()) {
      if (paramKeyEvent.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
        JScrollBar localJScrollBar = scrollPane.getVerticalScrollBar();
        localJScrollBar.setValue(localJScrollBar.getMaximum());
      }
    } else if (paramKeyEvent.getKeyCode() == KeyEvent.VK_END) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JScrollBar localJScrollBar = scrollPane.getVerticalScrollBar();
          localJScrollBar.setValue(localJScrollBar.getMaximum());
        }
      });
    } else if (paramKeyEvent.getKeyCode() == KeyEvent.VK_HOME) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JScrollBar localJScrollBar = scrollPane.getVerticalScrollBar();
          localJScrollBar.setValue(localJScrollBar.getMinimum());
        }
      });
    }
  }
};

@Override
public LanguageBundleKey getNextButtonKey() {
  return StaticLanguageBundleKey.I_AGREE_BUTTON;
}

@Override
public LanguageBundleKey getNextButtonMnemonicKey() {
  return StaticLanguageBundleKey.I_AGREE_BUTTON_MNEMONIC;
}

@Override
public LanguageBundleKey getNextButtonTooltipKey() {
  return StaticLanguageBundleKey.I_AGREE_BUTTON_TOOL_TIP;
}

@Override
public int getDefaultWidth() {
  return 10000;
}

@Override
public String getInfoMessage() {
  // Placeholder text returned when no localized *_FILE name exists for getRefKey2(); with a name,
  // the license is looked up first on disk, then on the classpath.
  String defaultValue = getRefKey2() + "_FILE NOT FOUND IN THE PROPERTIES FILE";
  String localizedFileName = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(getRefKey2() + "_FILE"), false) ;
  
  if(localizedFileName != null){
    String licenceLocation = RuntimeUtilities.getSetting("LICENSE_LOCATION", "data");
    
    File licenseLocationDir = new File(licenceLocation);
    InputStream inputStream = null;
    LOGGER.debug("Loading file: " + licenseLocationDir + "/" + localizedFileName);
    
    // If the configured folder does not exist, the same relative folder is retried under the
    // directory given by the user.dir system setting.
    if(!licenseLocationDir.exists()){
      licenceLocation =  RuntimeUtilities.getSystemSetting("user.dir");
      licenseLocationDir = new File(licenceLocation, RuntimeUtilities.getSetting("LICENSE_LOCATION", "data"));
    }
    if(licenseLocationDir.exists()){
      File inputFile = new File(licenseLocationDir,localizedFileName);
      LOGGER.debug("Loading file: " +  inputFile.getAbsolutePath()); 
      // From here a failed read leaves null instead of the placeholder, unless the classpath
      // lookup below succeeds.
      defaultValue = null;
      
      try {
        // A successful disk read returns at once; a missing or unreadable file is logged and falls
        // through to the classpath lookup.
        defaultValue = readLicenseStream(new FileInputStream(inputFile));
        return defaultValue;
      } catch (FileNotFoundException e) {
        LOGGER.error("Could not get the license for file: " +  inputFile, e); 
      } catch (IOException e) {
        LOGGER.error("Could not get the license for file: " +  inputFile, e); 
      }
    }
    
    try {
      // The absolute /data/ path is tried first, then data/ relative to this class's package; if
      // neither exists, readLicenseStream gets null and throws, which is logged here.
      inputStream = getClass().getResourceAsStream("/data/" + localizedFileName);
      if(inputStream == null){
        inputStream = getClass().getResourceAsStream("data/" + localizedFileName);
      }
      defaultValue = readLicenseStream(inputStream);
    } catch (IOException e) {
      LOGGER.error("Could not get the license for file: " +  localizedFileName, e); 
    } 
  }
  return defaultValue;
}

@Override
public JComponent getContentComponent() {
  return scrollPane;
}

@Override
public boolean isHeaderShown() {
  return true;
}

@Override
public void activate() {
  super.activate();

  // A null scrollPane means the loader thread has not finished, so a wait cursor is shown and
  // focus goes to Back.
  if (scrollPane == null) {
    InstallerGUI.getInstance().getBackButton().grabFocus();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  } else {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    scrollPane.requestFocus();
  }
  updateUI();

  // Next reflects whether the end was already reached on an earlier visit; the
  // RUNNING_INSTALLER_TEST setting forces it on.
  InstallerGUI.getInstance().getNextButton().setEnabled(readLicenseAgreement);
  if (Boolean.parseBoolean(RuntimeUtilities.getSetting("RUNNING_INSTALLER_TEST", "false")))
    InstallerGUI.getInstance().getNextButton().setEnabled(true);
}

/**
 * Reads the whole stream as UTF-8 in 20K-character chunks and caches the result in rawContent;
 * once cached, later calls return the cache and ignore the given stream. A null stream throws
 * IOException, which callers log.
 */
private String readLicenseStream(InputStream inputStream) throws IOException {
  if (rawContent != null) {
    return rawContent;
  }

  if (inputStream == null) {
    throw new IOException("IO was null");
  }

  Writer writer = new StringWriter();

  long start = System.currentTimeMillis();

  final char[] bytes = new char[20 * 1024];
  try {

    try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {

      int n;
      while ((n = reader.read(bytes)) != -1) {
        writer.write(bytes, 0, n);
      }
    }
  } finally {
    // Closes the stream even if the reader could not be created around it.
    inputStream.close();
  }

  long end = System.currentTimeMillis();

  
  String raw = writer.toString();
  LOGGER.debug("It took: " + TextTimeVersionUtils.toDuration(end - start) + " to read licence file: " + LocaleManager.getLocalizedString(getInfoKey(),true) + " length: "
      + raw.length());
  rawContent = raw;
  return rawContent;
}

/**
 * Finds the first occurrence of findMe, paints it yellow, moves the caret there and scrolls to the
 * bottom; nothing happens if it is absent, and a BadLocationException is only logged. The searched
 * text comes from a new pane built by createMessagePane, read up to the length of licenseCmp's
 * document.
 */
public void highlightText(String findMe) {
  Highlighter.HighlightPainter highlighter;
  try {
    int wordStart = createMessagePane().getDocument().getText(0, licenseCmp.getDocument().getLength()).indexOf(findMe);
    if (wordStart != -1) {
      highlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
      licenseCmp.getHighlighter().addHighlight(wordStart, wordStart + findMe.length(), highlighter);
      licenseCmp.setCaretPosition(wordStart);
      scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
    }
  } catch (BadLocationException e) {
    LOGGER.debug("", e);
  }
}

/**
 * Set by the loader thread; null until loading finishes.
 */
JTextComponent licenseCmp;

@Override
protected JTextComponent createMessagePane() {
  return createTextComponent(getInfoMessage());
}
  
@Override
public JTextComponent createTextComponent(String message) {
  // Read-only JTextArea that wraps at word boundaries, so long license lines need no horizontal
  // scrolling.
  JTextComponent textArea = new JTextArea(message) ;
  textArea.setEditable(false);
  ((JTextArea)textArea).setWrapStyleWord(true) ;
  ((JTextArea)textArea).setLineWrap(true) ;
  return textArea;
}
}
