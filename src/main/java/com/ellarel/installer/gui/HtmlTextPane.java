/*
 * A JEditorPane that paints with antialiasing, uses the default label font and a gray disabled
 * colour, and can switch to an HTML kit whose inline views wrap at any character. Each constructor
 * lets the superclass load its content first and then calls setup, which styles whichever document
 * is present at that moment. A colour given to setFixedBackground is kept in a field and wins over
 * every later setBackground call.
 */
package com.ellarel.installer.gui;

import app.resources.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * Subclass of JEditorPane to support rendering of HTML.
 * <p>
 * Text is painted with antialiasing and the default label font. The
 * HTMLEditorKit is lacking support for line wrapping, so
 * {@link #useWrappingHtmlKit()} installs a kit whose views wrap text.
 *
 */
public class HtmlTextPane extends JEditorPane {
  private static final long serialVersionUID = 1L;
  private Color background;

  public HtmlTextPane() {
    super();
    setup();
  }

  public HtmlTextPane(URL initialPage) throws IOException {
    super(initialPage);
    setup();
  }

  public HtmlTextPane(String url) throws IOException {
    super(url);
    setup();
  }

  public HtmlTextPane(String type, String text) {
    super(type, text);
    setup();
  }

  @Override
  public void paint(final Graphics graphics) {
    // Hints go on a copy from create() so the caller's Graphics keeps its own settings; the copy
    // is released once painting is done.
    Graphics2D g2 = (Graphics2D) graphics.create();
    g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    super.paint(g2);
    g2.dispose();
  }

  private void setup() {
    setOpaque(true);
    // A fresh JLabel supplies the look and feel's default label font.
    Font font = new JLabel().getFont();
    if (getDocument() instanceof HTMLDocument) {
      // For HTML the font becomes a stylesheet rule: a 12 point Dialog font gives body {
      // font-family: Dialog; font-size: 12pt; }.
      final String rule = "body { " + "font-family: " + font.getFamily() + "; "
          + "font-size: " + font.getSize() + "pt; " + "}";
      ((HTMLDocument) getDocument()).getStyleSheet().addRule(rule);
    } else {
      setFont(font.deriveFont(
          ((float) font.getSize())));
    }
    setDisabledTextColor(Color.gray);
    // The width is the dialog width less 100 pixels, and the height of 32767 leaves the text
    // unconstrained vertically.
    setSize(new Dimension(
            GuiUtils.getDialogSize().width - 100, 32767));
  }

  /**
   * setEditorKit installs a fresh document from the new kit, so content should be set after this
   * call.
   */
  public void useWrappingHtmlKit() {
    HTMLEditorKit wrappingHtmlKit = new HTMLEditorKit() {
      private static final long serialVersionUID = 1L;
      @Override // the following allows text wrapping of spans, tt, etc
      public ViewFactory getViewFactory() {
        return new HTMLFactory() {
          @Override
          public View create(Element element) {
            View view = super.create(element);
            if (view instanceof InlineView) {
              return new InlineView(element) {
                @Override
                public int getBreakWeight(int axis, float pos, float len) {
                  // Every position is an acceptable break, so a line may break inside a word
                  // rather than only at whitespace.
                  return GoodBreakWeight;
                }

                @Override
                public View breakView(int axis, int p0, float pos, float len) {
                  if (axis == View.X_AXIS) {
                    checkPainter();
                    // The break falls at the last position that fits in len: a view over offsets
                    // 10 to 30 where only characters up to 22 fit yields the fragment 10 to 22.
                    int p1 = this.getGlyphPainter().getBoundedPosition(this,
                        p0, pos, len);
                    // When the whole view fits, it is returned as is instead of being copied into
                    // an identical fragment.
                    if (p0 == getStartOffset() && p1 == getEndOffset()) {
                      return this;
                    }
                    return createFragment(p0, p1);
                  }
                  // Only horizontal breaking is done; a vertical request keeps the view whole.
                  return this;
                }
              };
            } else if (view instanceof ParagraphView) {
              return new ParagraphView(element) {
                  @Override
                  protected SizeRequirements calculateMinorAxisRequirements(int axis,
                      SizeRequirements parentRequirements) {
                    if (parentRequirements == null) {
                      parentRequirements = new SizeRequirements();
                    }
                    float pref = layoutPool.getPreferredSpan(axis);
                    float min = layoutPool.getMinimumSpan(axis);
                    parentRequirements.minimum = (int) min;
                    // Preferred never drops below minimum, so minimum 80 with preferred 60 gives
                    // preferred 80; the maximum is unbounded so the paragraph accepts any width
                    // its parent offers.
                    parentRequirements.preferred = Math.max(parentRequirements.minimum, (int) pref);
                    parentRequirements.maximum = Integer.MAX_VALUE;
                    parentRequirements.alignment = 0.5f;
                    return parentRequirements;
                  }
              };
            }
            return view;
          }
        };
      }
    };
    setEditorKit(wrappingHtmlKit);
  }

  // once set, this color overrides any later setBackground call
  public void setFixedBackground(Color newBackground) {
    // Passing null clears the fixed colour, so setBackground passes its argument through again.
    background = newBackground;
    super.setBackground(newBackground);
  }

  @Override
  public void setBackground(Color newBackground) {
    Color newColor = background != null ? background : newBackground;
    super.setBackground(newColor);
  }

  /**
   * Removes the body rule added by setup and any style named font-size; the cast throws if the
   * document is not an HTMLDocument.
   */
  public void resetStyles() {
    ((HTMLDocument) getDocument()).getStyleSheet().removeStyle("body");
    ((HTMLDocument) getDocument()).getStyleSheet().removeStyle("font-size");
  }
}
