/*
 * Stand-in for the agent platform's TransientAgent, which is not rebuilt here. It holds only what
 * LogPane calls: the agent's URL, whose file part names the agent's log file.
 */
package casa;

import java.net.URL;

public class TransientAgent {

	private URL url;

	/**
	 * An agent known by its URL.
	 */
	public TransientAgent(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}
}
