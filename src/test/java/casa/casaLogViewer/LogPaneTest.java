/*
 * Exercises LogPane by writing small logs into a temporary folder, building a pane from a file or
 * from an agent, and driving its Swing widgets, which are found by walking the component tree.
 * Each test reads back the document's shown text, its highlights, its character attributes or
 * widget state to check parsing, tag and text filtering, search, header fields, wrapping, refresh
 * and styling. Every test gets a fresh folder and pane, so no state carries between tests.
 */
package casa.casaLogViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTMLDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import casa.TransientAgent;
import casa.ui.AbstractInternalFrame;

/**
 * One test a job of LogPane, each on a small log written to a temporary folder and driven through
 * the pane's own widgets, as LogWindow and the agent platform join it.
 */
public class LogPaneTest {

	/**
	 * A fresh directory is made before each test and deleted after, so every test can reuse the
	 * name "test.log".
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test runs on the event dispatch thread, as Swing wants, since the pane's caret lays out
	 * the text there too.
	 */
	@Rule
	public TestRule onEventDispatchThread = new TestRule() {
		public Statement apply(final Statement base, Description description) {
			return new Statement() {
				public void evaluate() throws Throwable {
					// run() cannot throw a checked Throwable, so a failure is parked in this
					// one-element array and rethrown once invokeAndWait returns.
					final Throwable[] thrown = new Throwable[1];
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							try {
								base.evaluate();
							} catch (Throwable t) {
								thrown[0] = t;
							}
						}
					});
					// Rethrowing the original Throwable keeps an assertion failure reported with
					// its own type and message.
					if (thrown[0] != null) {
						throw thrown[0];
					}
				}
			};
		}
	};

	/**
	 * The first line has no record or header, two lines are "***" headers, and the seven bracketed
	 * lines are records; debug, debug2 and debug3 share the root "debug", and one record has an
	 * empty tag.
	 */
	private static final String[] LOG = {
		"before the first header",
		"*** Started at 2026-12-16 09:00:00",
		"*** a later start",
		"[*09:00:01:alice:startup:main*] alice starting",
		"[*09:00:02:alice:debug:main*] disk check",
		"[*09:00:03:alice:debug2:worker*] carol said hello",
		"[*09:00:04:bob:debug3:worker*] carol again",
		"[*09:00:05:bob:error:io*] disk full",
		"[*09:00:06:bob::io*] empty tag",
		"[*09:00:07:carol:warning:main*] dish washed" };

	@Test
	public void opensLogFile() throws Exception {
		LogPane pane = open("test.log", LOG);
		// Only the seven bracketed lines become entries; the leading line and both headers produce
		// none.
		assertEquals(7, pane.entries.size());
		LogPane.Entry first = pane.entries.get(0);
		assertEquals(Arrays.asList("09:00:01", "alice", "startup", "main"),
			Arrays.asList(first.time, first.agent, first.tag, first.thread));
		assertEquals(Arrays.asList("alice starting"), first.msg);
		// Entry 5 is the "::" record: the empty tag parses as "" and the thread still lands in its
		// own field as "io".
		assertEquals("", pane.entries.get(5).tag);
		assertEquals("io", pane.entries.get(5).thread);
		JScrollPane scroll = (JScrollPane) pane.getLeftComponent();
		// Only the first header's text is shown in the column header, with its "*** " prefix
		// removed.
		assertEquals("Started at 2026-12-16 09:00:00", ((JTextArea) scroll.getColumnHeader().getView()).getText());
		// By default the header shows time and tag but leaves agent and thread empty, giving
		// "[*09:00:05::error:*]".
		assertTrue(text(pane).contains("[*09:00:05::error:*]"));
	}

	@Test
	public void annotationsAttachToNextRecord() throws Exception {
		// The first note goes to the record after it, and "<<<<<" drops the second note before
		// record three is read.
		LogPane pane = open("test.log", ">>>>> first note", "[*09:00:01:a:error:t*] one", "[*09:00:02:a:error:t*] two",
			">>>>> second note", "<<<<<", "[*09:00:03:a:error:t*] three");
		assertEquals("first note", pane.entries.get(0).annotation);
		assertNull(pane.entries.get(1).annotation);
		assertNull(pane.entries.get(2).annotation);
		assertTrue(text(pane).contains("first note"));
		assertFalse(text(pane).contains("second note"));
	}

	@Test
	public void tagFilterShowsLevelsPerTagRoot() throws Exception {
		LogPane pane = open("test.log", LOG);
		List<String> names = new ArrayList<>();
		// By default only error and warning sit at level 0; every other slider starts at -1, which
		// hides its records.
		for (JSlider s : all(pane, JSlider.class)) {
			names.add(s.getName());
			assertEquals(s.getName(), "error".equals(s.getName()) || "warning".equals(s.getName()) ? 0 : -1, s.getValue());
		}
		// Sliders come in component order: the master "<SET ALL>" first, then one per tag root,
		// with the empty tag named "" but labelled "<emptytag>".
		assertEquals(Arrays.asList("<SET ALL>", "", "debug", "error", "startup", "warning"), names);
		assertTrue(labels(pane).contains("<emptytag>"));
		assertFalse(text(pane).contains("disk check"));

		// Level 2 shows debug and debug2 but not debug3: "disk check" (debug) and "carol said
		// hello" (debug2) appear, "carol again" (debug3) stays hidden.
		slider(pane, "debug").setValue(2);
		assertTrue(text(pane).contains("disk check"));
		assertTrue(text(pane).contains("carol said hello"));
		assertFalse(text(pane).contains("carol again"));

		// Moving the master slider copies its value to every slider, so at 9 even debug3 and the
		// empty tag show.
		slider(pane, "<SET ALL>").setValue(9);
		for (JSlider s : all(pane, JSlider.class)) {
			assertEquals(9, s.getValue());
		}
		assertTrue(text(pane).contains("carol again"));
		assertTrue(text(pane).contains("empty tag"));
	}

	@Test
	public void displayOnlyFiltersByMessageText() throws Exception {
		LogPane pane = open("test.log", LOG);
		// The first text field in component order filters the display; the second is the search
		// field.
		JTextField displayOnly = all(pane, JTextField.class).get(0);
		type(displayOnly, "disk");
		assertTrue(text(pane).contains("disk full"));
		assertFalse(text(pane).contains("dish washed"));
		// Four backspaces empty the field again, so every record passing the sliders is shown.
		type(displayOnly, "\b\b\b\b");
		assertTrue(text(pane).contains("dish washed"));
	}

	@Test
	public void searchHighlightsAndWraps() throws Exception {
		LogPane pane = open("test.log", LOG);
		// The editor is never shown in a frame here, so it is given a size before the search moves
		// through matches.
		textPane(pane).setSize(800, 600);
		JTextField search = all(pane, JTextField.class).get(1);
		type(search, "dis");
		Highlighter.Highlight[] marks = textPane(pane).getHighlighter().getHighlights();
		// Only error and warning records show by default, so "dis" matches twice: in "disk full"
		// and "dish washed".
		assertEquals(2, marks.length);
		for (Highlighter.Highlight mark : marks) {
			assertEquals("dis", text(pane).substring(mark.getStartOffset(), mark.getEndOffset()));
		}
		assertEquals(Color.GREEN, search.getBackground());
		// The current match uses painterBright and the others use painter; ">" wraps from the last
		// match to the first and "<" from the first to the last.
		assertCurrent(pane, 0);
		button(pane, ">").doClick();
		assertCurrent(pane, 1);
		button(pane, ">").doClick();
		assertCurrent(pane, 0);
		button(pane, "<").doClick();
		assertCurrent(pane, 1);
		// "disx" matches nothing, so every highlight goes and the field turns red.
		type(search, "x");
		assertEquals(0, textPane(pane).getHighlighter().getHighlights().length);
		assertEquals(Color.RED, search.getBackground());
	}

	@Test
	public void headerFormatCheckBoxes() throws Exception {
		LogPane pane = open("test.log", LOG);
		// Each check box toggles one header field; Thread on and Time off give
		// "[*:bob:error:io*]", and with all fields off the brackets are dropped entirely.
		button(pane, "Agent").doClick();
		assertTrue(text(pane).contains("[*09:00:05:bob:error:*]"));
		button(pane, "Thread").doClick();
		button(pane, "Time").doClick();
		assertTrue(text(pane).contains("[*:bob:error:io*]"));
		button(pane, "Agent").doClick();
		button(pane, "Tag").doClick();
		button(pane, "Thread").doClick();
		assertFalse(text(pane).contains("[*"));
		assertTrue(text(pane).contains("disk full"));
	}

	@Test
	public void wrapLinesTogglesNobr() throws Exception {
		LogPane pane = open("test.log", LOG);
		assertTrue(textPane(pane).getText().contains("nobr"));
		// Without wrapping, lines sit in nobr elements; turning wrapping on removes them.
		button(pane, "Wrap lines").doClick();
		assertFalse(textPane(pane).getText().contains("nobr"));
	}

	@Test
	public void refreshReadsAppendedLinesAndKeepsSliders() throws Exception {
		LogPane pane = open("test.log", LOG);
		slider(pane, "debug").setValue(2);
		Files.write(new File(folder.getRoot(), "test.log").toPath(),
			Arrays.asList("[*09:00:08:dave:debug2:main*] appended", "[*09:00:09:dave:net:main*] new tag"),
			StandardOpenOption.APPEND);
		AbstractButton refresh = button(pane, "Refresh");
		// doClick fires only an action event, not mouseClicked, so the click is delivered to the
		// mouse listeners by hand.
		for (MouseListener l : refresh.getMouseListeners()) {
			l.mouseClicked(new MouseEvent(refresh, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		}
		assertTrue(text(pane).contains("appended"));
		// The reload keeps slider levels, so the debug2 record shows at level 2, and the new tag
		// root "net" gets a slider at the hidden default -1.
		assertEquals(2, slider(pane, "debug").getValue());
		assertEquals(-1, slider(pane, "net").getValue());
	}

	@Test
	public void recordStyling() throws Exception {
		// An error record with markup characters, a "!" line, a "(" … ")" block, a plain
		// continuation line and a warning record.
		LogPane pane = open("test.log", "[*09:00:01:a:error:t*] failure & <b>", "! all green", "( grey block", ")",
			"after block", "[*09:00:02:a:warning:t*] careful");
		HTMLDocument doc = (HTMLDocument) textPane(pane).getDocument();
		String text = text(pane);
		// The "&" and "<b>" come back as literal text, not as markup.
		assertTrue(text.contains("failure & <b>"));
		assertEquals(Color.RED, color(pane, "failure"));
		assertTrue(doc.getFont(attributes(pane, "failure")).isBold());
		assertEquals(new Color(0, 128, 0), color(pane, "all green"));
		// The leading "!" is removed from the shown text, leaving only the green message.
		assertFalse(text.contains("!"));
		assertEquals(new Color(0x2F4F4F), color(pane, "grey block"));
		assertEquals(new Color(0x2F4F4F), color(pane, ")"));
		// A plain line after the block takes the colour of the record it follows, here red from
		// the error.
		assertEquals(Color.RED, color(pane, "after block"));
		assertEquals(new Color(128, 0, 128), color(pane, "careful"));
	}

	@Test
	public void agentShowsItsLog() throws Exception {
		File log = folder.newFile("alice.log");
		Files.write(log.toPath(), Arrays.asList("[*09:00:01:alice:error:main*] alice failed"));
		// The pane reads ./<file part of the URL>.log, so the URL leads from the working directory
		// to the temporary folder.
		String path = Paths.get("").toAbsolutePath().relativize(folder.getRoot().toPath()).toString();
		LogPane pane = new LogPane(new TransientAgent(new URL("http", "localhost", "/" + path + "/alice")),
			new AbstractInternalFrame() {
				private static final long serialVersionUID = 1L;
			});
		assertTrue(text(pane).contains("alice failed"));

		// A missing log with a null frame still builds a pane; the pane shows the file name and
		// the error text instead of throwing.
		pane = new LogPane(new TransientAgent(new URL("http", "localhost", "/" + path + "/bob")), null);
		// The shown text is the failure message, so a failing run prints what the pane displayed.
		assertTrue(text(pane), text(pane).contains("bob.log: ") && text(pane).contains("No such file"));
	}

	// ================================================================================
	// Helpers
	// ================================================================================

	/**
	 * Writes the lines to a file in the temporary folder and opens a pane on it, as LogWindow does.
	 */
	private LogPane open(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return new LogPane(file);
	}

	/**
	 * Types into a field as Swing delivers the keys: keyTyped before the text changes, keyReleased
	 * after. A '\b' deletes the last character.
	 */
	private static void type(JTextField field, String keys) {
		for (char c : keys.toCharArray()) {
			for (KeyListener l : field.getKeyListeners()) {
				l.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
			String s = field.getText();
			// A '\b' on an empty field would throw from substring, so callers only send as many
			// backspaces as there are characters.
			field.setText(c == '\b' ? s.substring(0, s.length() - 1) : s + c);
			for (KeyListener l : field.getKeyListeners()) {
				l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, c));
			}
		}
	}

	private static void assertCurrent(LogPane pane, int index) {
		Highlighter.Highlight[] marks = textPane(pane).getHighlighter().getHighlights();
		for (int i = 0; i < marks.length; i++) {
			// Painters are compared by identity and by their position in the highlighter's list,
			// so the bright painter must be on exactly the given match.
			assertSame(i == index ? pane.painterBright : pane.painter, marks[i].getPainter());
		}
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The walk is depth-first in component order, which fixes the order the tests index into:
		// slider order, field 0 and field 1.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	private static List<String> labels(LogPane pane) {
		List<String> texts = new ArrayList<>();
		for (JLabel l : all(pane, JLabel.class)) {
			texts.add(l.getText());
		}
		return texts;
	}

	private static AbstractButton button(LogPane pane, String text) {
		// AbstractButton covers check boxes as well as plain buttons; the first one whose text
		// matches wins.
		for (AbstractButton b : all(pane, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static JSlider slider(LogPane pane, String tag) {
		for (JSlider s : all(pane, JSlider.class)) {
			if (tag.equals(s.getName())) {
				return s;
			}
		}
		throw new AssertionError("no slider " + tag);
	}

	private static JEditorPane textPane(LogPane pane) {
		// The pane's left component is a scroll pane whose viewport holds the HTML editor.
		return (JEditorPane) ((JScrollPane) pane.getLeftComponent()).getViewport().getView();
	}

	/** The text as shown, without the markup. */
	private static String text(LogPane pane) throws BadLocationException {
		HTMLDocument doc = (HTMLDocument) textPane(pane).getDocument();
		// getText on the document yields the characters as shown, with tags gone and entities
		// decoded.
		return doc.getText(0, doc.getLength());
	}

	private static AttributeSet attributes(LogPane pane, String shown) throws BadLocationException {
		HTMLDocument doc = (HTMLDocument) textPane(pane).getDocument();
		// The attributes are those of the first character of the first match in the shown text.
		return doc.getCharacterElement(text(pane).indexOf(shown)).getAttributes();
	}

	private static Color color(LogPane pane, String shown) throws BadLocationException {
		// The document's style sheet resolves the element's attributes into a colour.
		return ((HTMLDocument) textPane(pane).getDocument()).getForeground(attributes(pane, shown));
	}
}
