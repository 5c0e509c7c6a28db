/*
 * Stand-in for the agent platform's AbstractInternalFrame, which is not rebuilt here: the agent's
 * internal frame, into which the platform puts a LogPane.
 */
package casa.ui;

import javax.swing.JInternalFrame;

public abstract class AbstractInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;
}
