/*
 * Panel base that builds read-only text panes and opens any hyperlink clicked in them.
 * createTextComponent decides from the message's prefix how to load the content, registers this
 * panel as the pane's hyperlink listener, and returns the pane. hyperlinkUpdate then hands the URL
 * of each activated link to GuiUtils.openUrl.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.utils.LogUtils;

import app.resources.GuiUtils;

import java.awt.LayoutManager;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

public class HyperlinkPanel extends ColoredPanel implements HyperlinkListener {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.gui.panel.HyperlinkPanel");

    public HyperlinkPanel(final LayoutManager layout) {
        super(layout);
    }

    /**
     * Override of the hyperlinkUpdate method that accepts an event and opens the associated
     * URL when the hyperlink is activated
     * 
     * @param e the hyperlink event
     * 
     * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
     */
    @Override
    public void hyperlinkUpdate(final HyperlinkEvent e) {
        // Hover enter and exit events are ignored; only a click (ACTIVATED) opens a link, and
        // links without a resolvable URL are skipped.
        if (e.getEventType( ) == HyperlinkEvent.EventType.ACTIVATED) {
            final URL url = e.getURL( );
            if (url != null) {
                GuiUtils.openUrl(url.toString( ));
            }
        }
    }

    /**
     * The content is chosen by prefix. http:, https: and file: load a URL, / loads a class-path
     * resource, < is shown as HTML, and anything else as plain text. messageText must not be null.
     */
    public JTextComponent createTextComponent(final String messageText) {
        JEditorPane messagePane = null;

        if (messageText.startsWith("http:") || messageText.startsWith("https:")) {
            try {
                messagePane = new HtmlTextPane( );
                messagePane.setPage(new URL(messageText));
            } catch (final IOException e) {
 
                LOGGER.error("Reading the URL:" + messageText);
                LOGGER.debug("Reading the URL:" + messageText, e);
            }
        } else if (messageText.startsWith("/")) {
            messagePane = new HtmlTextPane( );
            try {
                // If the class-path resource cannot be loaded, setPage throws and the path itself
                // is shown as plain text.
                messagePane.setPage(HyperlinkPanel.class.getResource(messageText));
            } catch (final IOException ex) {
                LOGGER.debug("Reading the resource:" + messageText + ", will set it instead");
                messagePane = new HtmlTextPane("text/plain;charset=UTF-8", messageText);
            }
        } else if (messageText.startsWith("file:")) {
            messagePane = new HtmlTextPane( );
            try {
                // On failure the error is only logged, and the pane is returned without any
                // content.
                messagePane.setPage(new URL(messageText));
            } catch (final IOException e) {
                LOGGER.error("Reading the URL:" + messageText, e);
            }
        } else if (messageText.startsWith("<")) {
            messagePane = new HtmlTextPane("text/html;charset=UTF-8", messageText);
        } else {
            messagePane = new HtmlTextPane("text/plain;charset=UTF-8", messageText);
        }
        // Every pane created here reports its links to this panel, so links work for all content
        // types.
        messagePane.addHyperlinkListener(this);
        messagePane.setEditable(false);
        messagePane.setEnabled(true);
        return messagePane;
    }

}
