/*
 * Stand-in for the agent platform, which is not rebuilt here: it plays the platform's part of
 * showing one agent's log (./<file part of the agent's URL>.log) in that agent's internal frame.
 * Its argument is the agent's URL, for example http://localhost/alice for ./alice.log.
 */
package casa;

import java.awt.EventQueue;
import java.net.URL;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

import casa.casaLogViewer.LogPane;
import casa.ui.AbstractInternalFrame;

public class AgentLogExample {

	public static void main(final String[] args) throws Exception {
		final TransientAgent agent = new TransientAgent(new URL(args[0]));
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				AbstractInternalFrame frame = new AbstractInternalFrame() {
					private static final long serialVersionUID = 1L;
				};
				frame.setTitle(args[0]);
				frame.setResizable(true);
				frame.setContentPane(new LogPane(agent, frame));
				frame.setBounds(20, 20, 900, 500);
				frame.setVisible(true);

				JDesktopPane desktop = new JDesktopPane();
				desktop.add(frame);
				JFrame window = new JFrame("Agent platform stand-in");
				window.setContentPane(desktop);
				window.setBounds(100, 100, 1000, 600);
				window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				window.setVisible(true);
			}
		});
	}
}
