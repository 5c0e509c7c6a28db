/*
 * Opens a log file in a Swing window. The path comes from the first argument, or from LogPane's
 * chooser when there is no argument or the named file does not exist; if no file results, the
 * program ends. The window is then built on the event thread, with a LogPane for the file as the
 * frame's whole content.
 */
package casa.casaLogViewer;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JFrame;

public class LogWindow {

	// ================================================================================
	// Class section
	// ================================================================================

	public static void main(String[] args) {

		// put menus in the macOS screen menu bar
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		
		// get log file
		File file = null;
		if (args.length>0) {
			String fileName = args[0];
			file = new File(fileName);
			if (!file.exists()) {
				// A missing path is reset to null so the chooser below is offered instead.
				file = null;
				System.out.println("File " + fileName + " does not exist.");
			} else {
				System.out.println("Opening file: " + fileName );
			}
		}
		
		if (file==null) {
			file = LogPane.chooseFile();
		}
		if (file==null) {
			System.exit(0);
		}
		
		// A final copy is needed because the anonymous Runnable can only capture final locals, and
		// file is reassigned above.
		final File theFile = file;
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					LogWindow window = new LogWindow(theFile);
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	// ================================================================================
	// Instance section
	// ================================================================================

	private JFrame frame;

	/**
	 * Create the application.
	 */
	public LogWindow(File file) {
		initialize(file.getPath());
		// This must follow initialize, which creates the frame; otherwise frame is null here.
		frame.setContentPane(new LogPane(file));
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize(String fileName) {
		frame = new JFrame();
		frame.setBounds(100, 100, 1027, 532);
		frame.setTitle("CASA log reader: " + fileName);
		// Closing disposes this frame rather than calling System.exit.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}
}
