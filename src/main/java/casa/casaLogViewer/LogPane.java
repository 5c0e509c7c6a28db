/*
 * Reads a text log into records and shows them, filtered and coloured, as HTML in a read-only
 * pane, with a column of controls beside it. Construction builds the widgets and calls refresh,
 * which runs parse (records start at lines beginning "[*" with four header fields) and then
 * setTagFilter (one level slider per tag root) before getDisplay renders the HTML. The loaded
 * entries, the tagFilter thresholds, the header flags, containsString, wrap and searchIndex are
 * shared state that every control listener changes before rebuilding the text from the stored
 * entries without rereading the file. search and highLight mark every occurrence of the search
 * text and scroll to the one selected by searchIndex.
 */
package casa.casaLogViewer;

import casa.TransientAgent;
import casa.ui.AbstractInternalFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import net.miginfocom.swing.MigLayout;

/**
 * The left side is the log view and the right side is the control column; a resize weight of 1 in
 * initialize gives all extra width to the log view.
 */
public class LogPane extends JSplitPane {

	private static final long serialVersionUID = 1L;

	/*
	 * Examples of log messages
	 * 
	 * [*05:32:59:CasaLauncher:startup:main*]
	 * Context.getProperties: ( public final java.util.Properties
	 * casa.Context.getProperties(casa.Context) -> [] public final
	 * casa.coordination.PropertyReferenceResolver
	 * casa.Context.getPropertyReferenceResolver(casa.Context) -> [] public
	 * final org.pf.jotemplates.CommandInterpreter
	 * casa.Context.getInterpreter(casa.Context) -> [public abstract
	 * java.lang.String casa.StatusInterface.getStatusString() public final void
	 * casa.Context.println(java.lang.String,java.lang.Object) public abstract
	 * void casa.interfaces.CasaShareable.println(java.lang.String,java.lang.
	 * Object) public final java.util.Properties
	 * casa.Context.getProperties(casa.Context) public final
	 * casa.coordination.PropertyReferenceResolver
	 * casa.Context.getPropertyReferenceResolver(casa.Context) public final
	 * org.pf.joavatar.AtomicModel casa.Context.fetch(java.lang.String) public
	 * final org.pf.joavatar.AtomicModel casa.Context.fetch(java.lang.String,
	 * boolean) public abstract org.pf.joavatar.AtomicModel
	 * casa.interfaces.StorageInterface.fetch(java.lang.String) public abstract
	 * org.pf.joavatar.AtomicModel
	 * casa.interfaces.StorageInterface.fetch(java.lang.String,boolean) public
	 * final java.util.Random casa.Context.getRandom(casa.Context) public final
	 * org.pf.joavatar.AtomicModel casa.Context.newMailboxModel(java.lang.String)
	 * public final org.pf.joavatar.AtomicModel
	 * casa.Context.newMailboxModel(java.lang.String,boolean) public final
	 * org.pf.joavatar.AtomicModel casa.Context.newModel(java.lang.String)
	 * public final org.pf.joavatar.AtomicModel
	 * casa.Context.newModel(java.lang.String,boolean) public final boolean
	 * casa.Context.persist(org.pf.joavatar.AtomicModel,boolean) public abstract
	 * boolean casa.interfaces.StorageInterface.persist(org.pf.joavatar.
	 * AtomicModel,boolean) public abstract boolean
	 * casa.interfaces.ContextInterface.isOn() public abstract void
	 * casa.interfaces.ContextInterface.nop_us(long) ) [ public final
	 * casa.coordination.PropertyReferenceResolver
	 * casa.Context.getPropertyReferenceResolver(casa.Context) ]
	 * [*05:32:59:CasaLauncher:persist:main*] Persisting file: ./java_casa [
	 * java_casa ] [*05:32:59:CasaLauncher:persist:main*] Bytes written: 0 [ ]
	 * [*05:32:59:CasaLauncher:realize:main*] ( System.out ) []
	 * [*05:32:59:CasaLauncher:realize:main*] *** ( public void
	 * casa.CasaLauncher.doSetup(casa.coordination.PropertyReferenceResolver) ->
	 * [ public final casa.coordination.PropertyReferenceResolver
	 * casa.Context.getPropertyReferenceResolver(casa.Context) ] )
	 * []
	 */

	TransientAgent agent = null;
	AbstractInternalFrame frame = null;
	/**
	 * When false, getDisplay wraps each record in nobr so that its lines do not wrap in the pane.
	 */
	private boolean wrap = false;

	public LogPane(File f) {

		initialize(f);
	}

	/**
	 * The path is "./" plus the file part of the agent's URL plus ".log". Because this() runs
	 * initialize, and so the first file read, agent and frame are still null during that read.
	 */
	public LogPane(TransientAgent a, AbstractInternalFrame afrm) {
		this(new File("./" + a.getURL().getFile() + ".log"));
		agent = a;
		frame = afrm;
	}

	/**
	 * Needs tagPanel to exist already, which the field initializer guarantees, because field
	 * initializers run before the constructor body.
	 */
	private void initialize(File f) {

		setMinimumSize(new Dimension(350, 400));
		setPreferredSize(new Dimension(500, 400));
		file = f;
		setResizeWeight(1);
		setOneTouchExpandable(true);
		setContinuousLayout(true);

		// Create a scrolled text area.
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setMinimumSize(new Dimension(300, 0));
		scrollPane.setPreferredSize(new Dimension(500, 100));
		setLeftComponent(scrollPane);
		textArea = new JTextPane();
		textArea.setBackground(new Color(255, 248, 220));
		textArea.setEditable(false);
		// HTML content type so the markup built by getDisplay is rendered rather than shown as
		// text.
		textArea.setContentType("text/html");

		scrollPane.setViewportView(textArea);
		txtrDate = new JTextArea();
		txtrDate.setBackground(Color.ORANGE);
		txtrDate.setText("Started at: Unknown");
		txtrDate.setEditable(false);
		scrollPane.setColumnHeaderView(txtrDate);

		// This must come after textArea and txtrDate are created: parse writes the first "*** "
		// line into txtrDate, and refresh writes the HTML or the error text into textArea.
		refresh(); // Load the text area.

		panel_right = new JPanel();
		panel_right.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_right.setAlignmentY(Component.TOP_ALIGNMENT);
		panel_right.setPreferredSize(new Dimension(243, 1000));
		panel_right.setMinimumSize(new Dimension(0, 100));
		setRightComponent(panel_right);
		// Three rows from top to bottom: the tag filter list (grows and shrinks first), the header
		// format box, then the text filter, search and refresh controls.
		panel_right.setLayout(new MigLayout("insets 0", "[grow,left]", "[150px,growprio 200,grow,shrinkprio 200][80px][70px]"));

		panel_recordHeader = new JPanel();
		panel_recordHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_recordHeader.setMinimumSize(new Dimension(240, 70));
		panel_recordHeader.setPreferredSize(new Dimension(240, 70));
		panel_right.add(panel_recordHeader, "cell 0 1,alignx center,aligny center");
		panel_recordHeader.setBorder(
			new TitledBorder(null, "Record header format", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		// Zero rows with two columns lays the four checkboxes out as a two by two grid.
		panel_recordHeader.setLayout(new GridLayout(0, 2, 0, 0));

		headerTimeCheckBox = new JCheckBox("Time");
		panel_recordHeader.add(headerTimeCheckBox);
		headerTimeCheckBox.setToolTipText("Choose the elements to display in the each record's header"
			+ " label.  If none are selected, no headers will be displayed.");
		headerTimeCheckBox.setSelected(showHeaderTime);

		headerAgentCheckBox = new JCheckBox("Agent");
		panel_recordHeader.add(headerAgentCheckBox);
		headerAgentCheckBox.setToolTipText("Choose the elements to display in the each record's header"
			+ " label.  If none are selected, no headers will be displayed.");
		headerAgentCheckBox.setSelected(showHeaderAgent);

		headerTagCheckBox = new JCheckBox("Tag");
		panel_recordHeader.add(headerTagCheckBox);
		headerTagCheckBox.setToolTipText("Choose the elements to display in the each record's header"
			+ " label.  If none are selected, no headers will be displayed.");
		headerTagCheckBox.setSelected(showHeaderTag);

		headerThreadCheckBox = new JCheckBox("Thread");
		panel_recordHeader.add(headerThreadCheckBox);
		headerThreadCheckBox.setToolTipText("Choose the elements to display in the each record's header"
			+ " label.  If none are selected, no headers will be displayed.");
		headerThreadCheckBox.setSelected(showHeaderThread);

		// Each header checkbox copies its state into the matching show flag and re-renders the
		// stored entries; the file is not read again.
		headerThreadCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				showHeaderThread = headerThreadCheckBox.isSelected();
				textArea.setText(getDisplay(entries));
			}
		});

		headerTagCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				showHeaderTag = headerTagCheckBox.isSelected();
				textArea.setText(getDisplay(entries));
			}
		});

		headerAgentCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				showHeaderAgent = headerAgentCheckBox.isSelected();
				textArea.setText(getDisplay(entries));
			}
		});

		headerTimeCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				showHeaderTime = headerTimeCheckBox.isSelected();
				textArea.setText(getDisplay(entries));
			}
		});

		panel_controls = new JPanel();
		panel_controls.setBorder(null);
		panel_controls.setMinimumSize(new Dimension(120, 130));
		panel_controls.setPreferredSize(new Dimension(240, 130));
		panel_right.add(panel_controls, "cell 0 2,growx,alignx center,aligny center");

		textField_displayOnly = new JTextField();
		textField_displayOnly.setPreferredSize(new Dimension(400, 28));
		textField_displayOnly.setToolTipText(
			"Only records containing this text will be displayed.  No entered text will display all records.");
		textField_displayOnly.setMaximumSize(new Dimension(1000, 30));
		// The filter is recomputed on every key release, including keys that do not change the
		// text, and is applied by getDisplay to the raw message lines.
		textField_displayOnly.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				containsString = textField_displayOnly.getText();
				textArea.setText(getDisplay(entries));
			}
		});

		panel_controls.setLayout(new MigLayout("insets 0", "[95px][growprio 200,grow,fill]",
			"[28px][][][][][grow][28px][23px][29px]"));

		lblDisplayOnly = new JLabel("Display only:");
		lblDisplayOnly.setToolTipText(
			"Only records containing this text will be displayed.  "
				+ "No entered text will display all records.");
		lblDisplayOnly.setHorizontalAlignment(SwingConstants.RIGHT);
		panel_controls.add(lblDisplayOnly, "cell 0 0,alignx right,aligny center");
		panel_controls.add(textField_displayOnly, "cell 1 0,alignx left,aligny top");
		textField_displayOnly.setColumns(10);

		lblSearch = new JLabel("Search:");
		lblSearch.setHorizontalAlignment(SwingConstants.RIGHT);
		lblSearch.setHorizontalTextPosition(SwingConstants.LEADING);
		panel_controls.add(lblSearch, "cell 0 1,alignx trailing");

		panel_search = new JPanel();
		panel_search.setBorder(null);
		panel_controls.add(panel_search, "cell 1 1,grow");
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 takes all extra width (weight 1.0) for the search field; the two arrow-button
		// columns stay 15 px wide.
		gridBagLayout.columnWidths = new int[] {0, 15, 15};
		gridBagLayout.rowHeights = new int[] {29};
		gridBagLayout.columnWeights = new double[] {1.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[] {Double.MIN_VALUE};
		panel_search.setLayout(gridBagLayout);

		textField_search = new JTextField();
		textField_search.setToolTipText("Text typed here will be highlighted.\n"
			+ "The \"current\" occurrence (contolled by\n" + "the arrow buttons at left) will be\n"
			+ "highlighted in red and snapped into view.");
		textField_search.setPreferredSize(new Dimension(200, 28));
		textField_search.setMinimumSize(new Dimension(20, 28));
		GridBagConstraints gbc_textField_search = new GridBagConstraints();
		gbc_textField_search.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField_search.anchor = GridBagConstraints.NORTHWEST;
		gbc_textField_search.gridx = 0;
		gbc_textField_search.gridy = 0;
		gbc_textField_search.weightx = 1;
		panel_search.add(textField_search, gbc_textField_search);
		textField_search.setColumns(10);

		// searchIndex is not reset while typing, so the current occurrence stays at the same
		// ordinal position as the match list changes.
		textField_search.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				search();
			}
		});

		btnPrevious = new JButton("<");
		btnPrevious.setToolTipText("View to previous occurrence of the search text.");
		btnPrevious.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The index may drop to -1 here; highLight wraps it to the last occurrence.
				searchIndex--;
				search();
			}
		});

		btnPrevious.setMaximumSize(new Dimension(15, 22));
		btnPrevious.setPreferredSize(new Dimension(15, 22));
		btnPrevious.setMinimumSize(new Dimension(15, 22));
		GridBagConstraints gbc_btnPrevious = new GridBagConstraints();
		gbc_btnPrevious.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnPrevious.insets = new Insets(3, 0, 5, 5);
		gbc_btnPrevious.gridx = 1;
		gbc_btnPrevious.gridy = 0;
		panel_search.add(btnPrevious, gbc_btnPrevious);

		btnNext = new JButton(">");
		btnNext.setToolTipText("View to next occurrence of the search text.");
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				searchIndex++;
				search();
			}
		});

		btnNext.setPreferredSize(new Dimension(15, 22));
		btnNext.setMinimumSize(new Dimension(15, 22));
		btnNext.setMaximumSize(new Dimension(15, 22));
		GridBagConstraints gbc_btnNext = new GridBagConstraints();
		gbc_btnNext.insets = new Insets(3, 0, 5, 0);
		gbc_btnNext.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnNext.gridx = 2;
		gbc_btnNext.gridy = 0;
		panel_search.add(btnNext, gbc_btnNext);

		chckbx_wrapText = new JCheckBox("Wrap lines");
		// Toggling wrap rebuilds the HTML with or without the nobr wrappers around each record.
		chckbx_wrapText.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				wrap = chckbx_wrapText.isSelected();
				textArea.setText(getDisplay(entries));
			}
		});
		chckbx_wrapText.setPreferredSize(new Dimension(60, 23));
		chckbx_wrapText.setMaximumSize(new Dimension(240, 23));
		chckbx_wrapText.setMinimumSize(new Dimension(100, 23));
		panel_controls.add(chckbx_wrapText, "cell 0 2,alignx left,aligny top");

		btnRefresh = new JButton("Refresh");
		btnRefresh.setToolTipText("Re-read data from file");
		btnRefresh.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				refresh();
			}
		});

		separator = new JSeparator();
		separator.setBorder(
			new BevelBorder(BevelBorder.LOWERED, Color.WHITE, Color.WHITE, Color.GRAY, Color.GRAY));
		separator.setBackground(Color.BLACK);
		separator.setPreferredSize(new Dimension(240, 4));
		separator.setMaximumSize(new Dimension(32767, 4));
		separator.setMinimumSize(new Dimension(10, 4));
		panel_controls.add(separator, "cell 0 3 2 1,grow");
		panel_controls.add(btnRefresh, "cell 0 4 2 1,alignx center,aligny top");

		scrollPane_tags = new JScrollPane();
		panel_right.add(scrollPane_tags, "cell 0 0,growx,alignx center,aligny center");
		scrollPane_tags.setPreferredSize(new Dimension(240, 1000));
		scrollPane_tags.setMinimumSize(new Dimension(100, 100));

		lblTagFilter = new JLabel("Tag filter");
		lblTagFilter.setOpaque(true);
		lblTagFilter.setBackground(Color.ORANGE);
		scrollPane_tags.setColumnHeaderView(lblTagFilter);
		tagPanel.setAlignmentY(TOP_ALIGNMENT);
		tagPanel.setAlignmentX(LEFT_ALIGNMENT);

		// A null layout means the rows are placed by the setBounds calls in createTagPanel, so
		// setTagFilter has to set the panel's preferred size by hand for the scroll pane to size
		// its scroll bars.
		tagPanel.setLayout(null);
		// refresh has already built the rows once; this second call reads their slider values back
		// and rebuilds them with the same values.
		setTagFilter(tagPanel);
		scrollPane_tags.setViewportView(tagPanel);
		scrollPane_tags.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane_tags.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		hilit = new DefaultHighlighter();
		painter = new DefaultHighlighter.DefaultHighlightPainter(Color.ORANGE);
		painterBright = new DefaultHighlighter.DefaultHighlightPainter(Color.RED);
		textArea.setHighlighter(hilit);
	}

	// ///////////////////////////////////search stuff
	Highlighter hilit;
	Highlighter.HighlightPainter painter;
	Highlighter.HighlightPainter painterBright;

	/**
	 * Clears all highlights, then highlights the search text in the current document text and
	 * snaps the view to the selected occurrence. An empty search field just resets the field
	 * colour, which also keeps the empty keyword away from highLight.
	 */
	public void search() {
		hilit.removeAllHighlights();

		String s = textField_search.getText();
		if (s.length() <= 0) {
			textField_search.setBackground(Color.WHITE);
			return;
		}

		Document doc = textArea.getDocument();
		// If reading the document fails, this message is what gets searched.
		String text = "Failed to get document for search.";
		try {
			text = doc.getText(0, doc.getLength());
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
		int index = highLight(text, s);
		if (index >= 0) {
			try {
				int endIndex = index + s.length();
				// Scrolls to the end of the match so the whole occurrence is brought into view.
				Rectangle r = textArea.modelToView(endIndex);
				textArea.scrollRectToVisible(r);
				// Setting and then moving the caret to the same offset leaves nothing selected, so
				// the colours come only from the highlighter.
				textArea.setCaretPosition(endIndex);
				textArea.moveCaretPosition(endIndex);
				// Green marks at least one match; red means none.
				textField_search.setBackground(Color.GREEN);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} else {
			textField_search.setBackground(Color.RED);
		}
	}

	/**
	 * Zero-based ordinal of the current occurrence among all matches. The arrow buttons step it
	 * and highLight wraps it into range.
	 */
	int searchIndex = 0;

	/**
	 * Search for all occurrences of a keyword
	 * 
	 * @param text
	 *          the text to be searched
	 * @param keyword
	 *          the text needs to find out
	 * @return the index of the current occurrence.
	 */
	public int highLight(String text, String keyword) {
		// search for all occurrences of a keyword and highlight them
		int len = keyword.length();
		// Starting at -len makes the first indexOf begin at offset 0. Each later search starts
		// after the end of the previous match, so matches never overlap: "aa" in "aaaa" is found
		// at 0 and 2. With an empty keyword the start never advances, so the keyword must be
		// non-empty.
		int pos = -len;
		Vector<Integer> indices = new Vector<>();

		// build a list of indices.
		while ((pos = text.indexOf(keyword, pos + len)) >= 0) {
			indices.add(pos);
		}

		int n = indices.size();
		if (n > 0) {
			// Wraps the cursor and beeps. With 3 matches, an index of 3 becomes 0 and an index of
			// -1 becomes 2. With no matches the index is left unchanged.
			if (searchIndex >= n) {
				searchIndex = 0;
				Toolkit.getDefaultToolkit().beep();
			} else if (searchIndex < 0) {
				searchIndex = n - 1;
				Toolkit.getDefaultToolkit().beep();
			}
		}

		// now hilight each occurrence.
		int i = 0;
		for (int s : indices) {
			try {
				// Only the occurrence at searchIndex gets the red painter; all others get orange.
				hilit.addHighlight(s, s + len, i == searchIndex ? painterBright : painter);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			i++;
		}

		// Returns the document offset of the current occurrence, or -1 when there are none.
		return n <= 0 ? -1 : indices.get(searchIndex);
	}

	// /////////////////////////////////end search stuff

	ConcurrentSkipListMap<String, Integer> tagFilter = new ConcurrentSkipListMap<>();
	static final String CANCEL_ACTION = "cancel-search";
	private JEditorPane textArea;
	private JTextArea txtrDate;
	private JScrollPane scrollPane_tags;
	private JLabel lblTagFilter;

	/**
	 * Refresh data from disk
	 */
	public void refresh() {

		try {
			parse(file);
		} catch (IOException e) {
			textArea.setText(file.toString() + ": " + e.getMessage());
			return;
		}
		setTagFilter(tagPanel);
		textArea.setText(getDisplay(entries));
	}

	/**
	 * Rebuilds the slider rows while keeping the user's settings. First it saves each existing
	 * row's value by label, mapping "<emptytag>" back to "". Then every tag root in the entries is
	 * reset to its default (0 for error and warning, -1 otherwise). Finally each row is re-created
	 * with its saved value where one exists. tagFilter is never cleared, so tags from earlier
	 * loads keep their rows.
	 */
	public void setTagFilter(JPanel tagPanel) {
		TreeMap<String, Integer> reg = new TreeMap<>();
		for (Component c : tagPanel.getComponents()) {
			// Assumes every child is a row built by createTagPanel, with its label at index 0 and
			// its slider at index 1.
			JPanel t = (JPanel) c;
			JLabel lbl = (JLabel) t.getComponent(0);
			String text = lbl.getText();
			if ("<emptytag>".equals(text)) {
				text = "";
			}
			JSlider rowSlider = (JSlider) t.getComponent(1);
			reg.put(text, rowSlider.getValue());
		}
		tagPanel.removeAll();

		for (Entry e : entries) {
			String tag = getTagRoot(e.tag);
			tagFilter.put(tag, ("error".equals(tag) || "warning".equals(tag)) ? 0 : -1);
		}

		int counter = 0;

		// The first row is the "<SET ALL>" control. Its value is also restored from reg, but
		// createTagPanel keeps it out of tagFilter.
		JPanel setAllPanel = createTagPanel("<SET ALL>", counter++, reg.containsKey("<SET ALL>") ? reg.get("<SET ALL>") : null,
			new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JSlider setAllSlider = (JSlider) e.getSource();
					int value = setAllSlider.getValue();
					// Setting every row's slider, this one included, fires each tag row's own
					// listener, so a single move updates tagFilter and re-renders once per changed
					// row.
					for (Component c : tagPanel.getComponents()) {
						JPanel t = (JPanel) c;
						JSlider rowSlider = (JSlider) t.getComponent(1);
						rowSlider.setValue(value);
					}
				}
			});

		setAllPanel.setBackground(new Color(255, 160, 90));
		tagPanel.add(setAllPanel);

		for (String tag : tagFilter.keySet()) {
			JPanel tagRowPanel = createTagPanel(tag, counter++, reg.containsKey(tag) ? reg.get(tag) : null, new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JSlider tagSlider = (JSlider) e.getSource();
					tagFilter.put(tagSlider.getName(), tagSlider.getValue());
					textArea.setText(getDisplay(entries));
				}
			});
			tagPanel.add(tagRowPanel);
		}
		// Each row is 64 px tall, and counter includes the "<SET ALL>" row. For example, three
		// tags give 4 rows and a height of 256.
		tagPanel.setPreferredSize(new Dimension(220, 64 * counter));
		tagPanel.validate();
	}

	/**
	 * Builds one absolutely positioned row containing a label and a slider from -1 ("off") to 9.
	 * For real tags it also writes the chosen or default value into tagFilter, so getDisplay sees
	 * the same value the slider shows.
	 */
	private JPanel createTagPanel(final String tag, int counter, Integer selected, ChangeListener listener) {
		if (!"<SET ALL>".equals(tag)) {
			tagFilter.put(tag, selected == null ? (("error".equals(tag) || "warning".equals(tag)) ? 0 : -1) : selected);
		}
		final Dictionary<Integer, JLabel> dic = new Hashtable<>();
		dic.put(-1, new JLabel("off"));
		dic.put(0, new JLabel("0"));
		dic.put(1, new JLabel("1"));
		dic.put(2, new JLabel("2"));
		dic.put(3, new JLabel("3"));
		dic.put(4, new JLabel("4"));
		dic.put(5, new JLabel("5"));
		dic.put(6, new JLabel("6"));
		dic.put(7, new JLabel("7"));
		dic.put(8, new JLabel("8"));
		dic.put(9, new JLabel("9"));

		JPanel returnPanel = new JPanel();
		// The row is attached here already; when the caller adds the same panel again it is only
		// moved within tagPanel, so each row appears once.
		tagPanel.add(returnPanel);
		returnPanel.setLayout(null);

		JLabel lblTag = new JLabel(tag.length() == 0 ? "<emptytag>" : tag);
		lblTag.setBounds(6, 6, 199, 22);
		lblTag.setMinimumSize(new Dimension(230, 23));
		lblTag.setMaximumSize(new Dimension(32767, 23));
		lblTag.setPreferredSize(new Dimension(230, 23));
		returnPanel.add(lblTag);

		// The field is reassigned for every row, so afterwards it holds only the last row's
		// slider.
		slider = new JSlider();
		slider.setBounds(6, 16, 227, 52);
		slider.setMinimumSize(new Dimension(227, 52));
		slider.setMaximumSize(new Dimension(32767, 52));
		slider.setPreferredSize(new Dimension(227, 52));
		returnPanel.add(slider);

		// The slider name carries the real tag, "" for the empty tag, and the row listener uses it
		// as the tagFilter key; the label instead shows "<emptytag>".
		slider.setName(tag);
		slider.setSnapToTicks(true);
		slider.setMajorTickSpacing(1);
		slider.setMinimum(-1);
		slider.setMaximum(9);
		slider.setLabelTable(dic);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		// The value is set before the listener is attached, so building a row neither writes
		// tagFilter again nor re-renders.
		slider.setValue(selected == null ? (("error".equals(tag) || "warning".equals(tag)) ? 0 : -1) : selected);
		slider.addChangeListener(listener);
		// Rows stack by index; for example, counter 2 places the row at y = 128.
		returnPanel.setBounds(0, 64 * counter, 230, 64);

		return returnPanel;
	}

	/**
	 * One log record: the four header fields, an optional annotation taken from a preceding
	 * ">>>>>" line, and the message lines that follow the header.
	 */
	static class Entry {
		public String time;
		public String agent;
		public String tag;
		public String thread;
		public String annotation = null;
		public Vector<String> msg = new Vector<>();

		public Entry(String tm, String ag, String tg, String th) {
			time = tm;
			agent = ag;
			tag = tg;
			thread = th;
		}

		public void append(String line) {
			msg.add(line);
		}

		/**
		 * Case-sensitive substring test applied to each line separately, so text that spans two
		 * lines does not match.
		 */
		public boolean contains(String s) {
			for (String line : msg) {
				if (line.indexOf(s) >= 0) {
					return true;
				}
			}
			return false; // didn't find s in this message block.
		}
	}

	/**
	 * Null or empty means no text filter.
	 */
	String containsString = null;
	boolean showHeaderTime = true;
	boolean showHeaderAgent = false;
	boolean showHeaderTag = true;
	boolean showHeaderThread = false;

	/**
	 * Builds the whole HTML view from the given records. Each record is first filtered by its tag
	 * root's threshold and then by containsString, and each surviving record is rendered as an
	 * optional header, an optional annotation and its escaped, indented message lines.
	 */
	public String getDisplay(Vector<Entry> entries) {

		StringBuilder b = new StringBuilder();
		b.append("<html>");

		for (Entry entry : entries) {

			// Do filtering
			Integer tagState = tagFilter.get(getTagRoot(entry.tag));
			// A tag root with no threshold is treated as 0, so only its records with no trailing
			// digit (or a trailing 0) are shown.
			if (tagState == null) {
				tagState = 0;
			}
			if (tagState == -1) {
				continue;
			}
			// Example: a tag "debug3" has root "debug" and level 3; it is hidden with the slider
			// at 2 and shown at 3 or above.
			int level = getTagValue(entry.tag);
			if (tagState < level) {
				continue;
			}
			if (containsString != null && !"".equals(containsString)) {
				if (!entry.contains(containsString)) {
					continue;
				}
			}

			// display code follows.
			// This flags whether the record header is shown at all.
			boolean showHeader = (showHeaderTime || showHeaderAgent || showHeaderTag || showHeaderThread);
			if (!wrap) b.append("<nobr>");
			if (showHeader) {
				b.append("<b><font color=\"#FF8C00\">[*"); // DarkOrange
				if (showHeaderTime) {
					b.append(entry.time);
				}
				b.append(':');
				if (showHeaderAgent) {
					b.append(entry.agent);
				}
				b.append(':');
				if (showHeaderTag) {
					b.append(entry.tag);
				}
				b.append(':');
				if (showHeaderThread) {
					b.append(entry.thread);
				}
				b.append("*]</font></b>");
			}

			if (entry.annotation != null) {
				b.append(" <em><font color=\"blue\">")
						.append(entry.annotation.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"))
						.append("</font></em><br>");
			}

			boolean readingMsg = false;
			String close = "</font>";
			String color = "black";
			// The match is on the full tag, so "error1" or "warning2" are drawn in black like
			// other tags.
			if ("error".equals(entry.tag)) {
				b.append("<b>");
				color = "red";
				close += "</b>";
			} else if ("warning".equals(entry.tag)) {
				color = "purple";
			}
			b.append("<font color=\"" + color + "\">");
			for (String line : entry.msg) {
				String closeLine = "";
				// Ampersands are escaped first, because escaping them after "<" would turn "&lt;"
				// into "&amp;lt;". The contains filter above runs on the raw, unescaped lines.
				line = line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				// Each message line is indented by two non-breaking spaces.
				b.append("&nbsp;&nbsp;");
				// A leading "!" turns the line green and is removed, but only outside a "( "
				// block. A "( " line opens a dark slate font that covers the following lines, and
				// the next line starting with ")" closes it.
				if (line.startsWith("!") && !readingMsg) {
					b.append("<font color=\"green\">");
					line = line.substring(1);
					closeLine = "</font>";
				} else if (line.startsWith("( ")) {
					b.append("<font color=\"#2F4F4F\">");
					readingMsg = true;
				} else if (line.startsWith(")") && readingMsg) {
					readingMsg = false;
					closeLine = "</font>";
				}
				b.append(line).append(closeLine).append("<br>");
			}

			b.append(close);
			if (readingMsg) {
				readingMsg = false;
			}
			if (!wrap) b.append("</nobr>");
		}
		b.append("</html>");
		return b.toString();

	}

	/**
	 * If the tag ends in a digit, remove it.
	 * 
	 * @param tag
	 * @return The substring of the tag, minus the digit (if present) at the end
	 */
	private String getTagRoot(String tag) {
		// Only one trailing digit is removed: "debug12" gives "debug1", and "" is returned
		// unchanged.
		assert tag != null;
		int digitIndex = tag.length() - 1;
		if (digitIndex < 0) {
			return tag;
		}

		if (Character.isDigit(tag.charAt(digitIndex))) {
			return tag.substring(0, digitIndex);
		}
		return tag;
	}

	/**
	 * If the tag ends in a digit, return it. Otherwise, return 0.
	 * 
	 * @param tag
	 * @return the trailing digit of the tag, or 0
	 */
	private int getTagValue(String tag) {
		// Reads only the last character: "debug12" gives 2, and an empty tag or one with no
		// trailing digit gives 0.
		assert tag != null;
		int digitIndex = tag.length() - 1;
		if (digitIndex < 0) {
			return 0;
		}

		char c = tag.charAt(digitIndex);

		if (Character.isDigit(c)) {
			return Integer.parseInt(Character.toString(c));
		}
		return 0;
	}

	/**
	 * Replaced by each parse; all the display listeners render from it.
	 */
	Vector<Entry> entries = null;
	private JPanel tagPanel = new JPanel();

	/**
	 * Read in a file and load it into memory.
	 * 
	 * @param f
	 * @return the parsed entries
	 * @throws IOException
	 */
	public Vector<Entry> parse(File f) throws IOException {

		// Assigned before the file is opened, so when the file cannot be opened entries is an
		// empty vector rather than null.
		entries = new Vector<>();
		BufferedReader r = new BufferedReader(new FileReader(f));
		Entry entry = null;
		boolean dateDone = false;
		String annotation = null;

		// Reading continues while the reader reports input ready without blocking.
		while (r.ready()) {
			try {
				String line = r.readLine();

				// A header needs "*]" somewhere after the opening "[*"; without it the line falls
				// through and is treated as message text.
				if (line.startsWith("[*")) {
					int startTag = 0;
					int endTag = line.indexOf("*]");
					if (endTag > 0) {
						if (entry != null) {
							entries.add(entry);
						}
						String label = line.substring(startTag + 2, endTag);
						// The time holds colons itself, so the label is split only on its last
						// three ':' (those followed by at most two more), and empty fields stay.
						// A label with fewer pieces throws, and the catch below logs it.
						String[] info = label.split(":(?=[^:]*(:[^:]*){0,2}$)", -1);
						// For example, the label "05:32:59:CasaLauncher:persist:main" gives time
						// "05:32:59", agent "CasaLauncher", tag "persist" and thread "main". The
						// previous record is stored only now, once its last line has been read.
						entry = new Entry(info[0], info[1], info[2], info[3]);
						if (annotation != null) {
							entry.annotation = annotation;
							annotation = null;
						}
						// Skips "*]" and the one character after it, so "*] Persisting file"
						// yields "Persisting file". If the line ends exactly at "*]" this throws,
						// and the record has already been created without that first line.
						entry.append(line.substring(endTag + 3));
						continue;
					}
				}

				// Only the first "*** " line goes into the date header; later ones are dropped.
				// None of these lines are added to any record.
				if (line.startsWith("*** ")) {
					if (!dateDone) {
						dateDone = true;
						txtrDate.setText(line.substring(4));
					}
					continue;
				}

				// Text after the last marker, trimmed, becomes the pending annotation for the next
				// record: ">>>>> note" gives "note". A line with nothing after the markers leaves
				// any pending annotation unchanged.
				if (line.startsWith(">>>>>")) {
					int index = line.lastIndexOf(">>>>>") + 5;
					if (index < line.length()) {
						annotation = line.substring(index).trim();
						if (annotation.length() == 0) {
							annotation = null;
						}
					}
					continue;
				}

				if (line.startsWith("<<<<<")) {
					// There may be text after the end markers, but
					// its safe to ignore it as the start must have
					// had an annotation to treat it at all.
					annotation = null;
					continue;
				}

				// Lines before the first header have no record and are dropped.
				if (entry != null) {
					entry.append(line);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// The final record is never followed by another header, so it is stored here.
		if (entry != null) {
			entries.add(entry);
		}
		r.close();
		return entries;
	}

	/**
	 * Opens a dialog in the working directory that lists ".log" files. It returns null when the
	 * user cancels or closes it.
	 */
	public static File chooseFile() {
		JFileChooser chooser = new JFileChooser();

		FileNameExtensionFilter filter = new FileNameExtensionFilter("CASA log files", "log");
		chooser.setFileFilter(filter);

		chooser.setCurrentDirectory(new File("."));

		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	private JSlider slider;
	private JPanel panel_controls;
	private JButton btnRefresh;
	private JTextField textField_displayOnly;
	private JLabel lblDisplayOnly;
	private JCheckBox headerTimeCheckBox;
	private JCheckBox headerAgentCheckBox;
	private JCheckBox headerTagCheckBox;
	private JCheckBox headerThreadCheckBox;
	private JPanel panel_recordHeader;
	private JCheckBox chckbx_wrapText;
	private JLabel lblSearch;
	private JTextField textField_search;
	private JPanel panel_search;
	private JButton btnPrevious;
	private JButton btnNext;
	private JPanel panel_right;
	private JSeparator separator;
	/**
	 * Set once in initialize and read again by every refresh.
	 */
	private File file;
}
