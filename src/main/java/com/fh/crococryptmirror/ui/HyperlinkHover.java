/*
 * Highlights the link under the mouse in one editor pane. The pane and the current highlight tag
 * are kept in static fields, so only the pane passed last to start is served.
 */
package com.fh.crococryptmirror.ui;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;

/**
 * Marks the link under the mouse.
 */
public class HyperlinkHover {
	private static final DefaultHighlighter.DefaultHighlightPainter PAINTER = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(0xBBD5FF));
	private static JEditorPane pane;
	private static Object mark;

	public static final void start(JEditorPane p) {
		pane = p;
		p.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Each event clears the old mark first, so an EXITED event only clears it and at
				// most one mark exists.
				removehighlight();
				Element el = e.getSourceElement();
				if (e.getEventType() != HyperlinkEvent.EventType.ENTERED || el == null)
					return;
				try {
					// The mark spans the link element's whole text; if adding it fails, no mark is
					// left.
					mark = pane.getHighlighter().addHighlight(el.getStartOffset(), el.getEndOffset(), PAINTER);
				} catch (Exception ex) {
				}
			}
		});
	}

	public static final void removehighlight() {
		if (pane != null && mark != null)
			pane.getHighlighter().removeHighlight(mark);
		mark = null;
	}
}
