package de.mirator.reachability.ui;

import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.XMLUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generic UI object
 * 
 */
public abstract class UI extends JFrame implements ActionListener,
		MouseListener, KeyListener, StopableObject, WindowListener {
	/**
	 * Automatic serial uid
	 */
	private static final long serialVersionUID = 3959878589195891604L;

	/**
	 * Defines whether a UI is standalone or not
	 */
	private boolean internalStandalone = false;

	/**
	 * Defines type of current UI
	 */
	private String type = null;

	/**
	 * Container reference, if any
	 */
	private JFrame parent = null;

	/**
	 * Generic random object
	 */
	private Random rand = new Random();

	/**
	 * Generic body panel
	 */
	private JPanel body = new JPanel();

	/**
	 * Generic refresh timer
	 */
	private Timer timer = null;

	/**
	 * Generic width
	 */
	private int windowWidth = 0;

	/**
	 * Generic height
	 */
	private int windowHeight = 0;

	/**
	 * Refresh interval defined for this frame
	 */
	private int refreshInterval = 0;

	/**
	 * Configuration loaded by XML resource
	 */
	private Map<String, String> settingsCommon = new HashMap<String, String>();

	/**
	 * Configuration loaded by XML resource specific to the currently loaded UI
	 */
	private Map<String, String> settingsFrame = new HashMap<String, String>();

	/**
	 * UI with fixed type
	 * 
	 * @param title
	 */
	protected UI(String title) {
		this(title, null);
	}

	/**
	 * UI with fixed type
	 * 
	 * @param title
	 * @param parentWindow
	 */
	protected UI(String title, JFrame parentWindow) {
		super(title);
		// The type is the runtime subclass's simple name, so each subclass selects its own frame
		// block and local file; renaming a subclass silently detaches it from its configuration.
		this.type = getClass().getSimpleName();
		this.parent = parentWindow;
		// Standalone is decided only by whether a parent window was passed; it never changes
		// afterwards.
		this.internalStandalone = (this.parent == null);
	}

	/**
	 * Builds generic UI
	 */
	protected final void build() {
		// Configuration must load first: autoPosition needs the parsed width and height, and the
		// timer below needs the refresh interval.
		this.loadConfig();
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(this);
		this.autoPosition();
		this.addMenu();
		// Runs one non-forced refresh before the window is shown, so subclasses must be able to
		// refresh before the first timer tick.
		this.refresh();
		this.setVisible(true);

		// Create refresh timer, if any
		if (this.refreshInterval > 0) {
			// The frame itself is the timer's listener, so every tick arrives in actionPerformed;
			// an interval of zero, a negative one, or an unparsable one starts no timer.
			this.timer = new Timer(this.refreshInterval, this);
			this.timer.start();
		}
	}

	/**
	 * Configuration loader
	 */
	protected final void loadConfig() {
		// Load config data
		Document config = XMLUtil.loadDocument(MainConfig
				.get("REACHABILITY_UI_CONF_PATH")
				+ MainConfig.get("REACHABILITY_UI_CONF_FILE"));

		// Get and copy requested element values
		String xSettings = "/configuration/settings/set";
		List<Element> commonSettings = XMLUtil.elementListByXPath(config,
				xSettings);
		for (Element set : commonSettings) {
			// Keys and values are trimmed; blank keys are skipped, and a repeated key keeps its
			// last value.
			String key = set.getAttribute("name").trim();
			if (!key.isEmpty()) {
				String value = set.getTextContent().trim();
				this.settingsCommon.put(key, value);
			}
		}

		// Select the settings of this frame type
		String xFrame = "/configuration/frames/frame[@id='" + this.type + "']";
		List<Element> frameSettings = XMLUtil
				.elementListByXPath(config, xFrame);

		// Frame settings apply only when exactly one frame carries this id; a missing or
		// duplicated id leaves interval, size and frame settings at their defaults.
		if (frameSettings.size() == 1) {
			Element frameSetting = frameSettings.get(0);

			// Frame refresh, if any
			NodeList refresh = frameSetting.getElementsByTagName("refresh");
			if (refresh.getLength() > 0) {
				try {
					// Only the first refresh element is read; on a parse failure the interval
					// stays 0 and no timer is created.
					Element ref = (Element) refresh.item(0);
					this.refreshInterval = Integer.parseInt(ref
							.getAttribute("interval"));
				} catch (NumberFormatException e) {
					OutputUtil.error("Unable to parse value of attribute "
							+ "'interval' using '" + xFrame + "/refresh"
							+ "' on '"
							+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
							+ MainConfig.get("REACHABILITY_UI_CONF_FILE"));
				}
			}

			// Dimension
			List<Element> dimensions = null;
			String xDim = "";
			// A standalone frame prefers a standalone dimension; any frame without one falls back
			// to the default dimension.
			if (this.isStandalone()) {
				xDim = xFrame + "/dimension[@type='standalone']";
				dimensions = XMLUtil.elementListByXPath(config, xDim);
			}
			// Fallback to default dimension if no standalone one applies
			if (dimensions == null || dimensions.isEmpty()) {
				xDim = xFrame + "/dimension[@type='default']";
				dimensions = XMLUtil.elementListByXPath(config, xDim);
			}
			// Process results only if applicable
			if (dimensions.size() > 0) {
				// Only the first matching dimension counts. If none exists, width and height stay
				// 0, giving a zero-sized window unless a subclass sets them.
				Element dimension = dimensions.get(0);

				// Height
				try {
					// Height and width are parsed independently, so one bad attribute leaves only
					// that value at its previous state.
					this.windowHeight = Integer.parseInt(dimension
							.getAttribute("height"));
				} catch (NumberFormatException e) {
					OutputUtil.error("Unable to parse value of attribute "
							+ "'height' using '" + xDim + "' on '"
							+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
							+ MainConfig.get("REACHABILITY_UI_CONF_FILE"));
				}

				// Width
				try {
					this.windowWidth = Integer.parseInt(dimension
							.getAttribute("width"));
				} catch (NumberFormatException e) {
					OutputUtil.error("Unable to parse value of attribute "
							+ "'width' using '" + xDim + "' on '"
							+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
							+ MainConfig.get("REACHABILITY_UI_CONF_FILE"));
				}
			}

			// Gather application settings
			String xFrameSettings = xFrame + "/settings";
			List<Element> settings = XMLUtil.elementListByXPath(config,
					xFrameSettings);

			// Set settings if applicable
			if (settings.size() > 0) {
				// Iterate through all element value
				String xFrameSets = xFrameSettings + "[1]/set";
				for (Element set : XMLUtil.elementListByXPath(config,
						xFrameSets)) {
					// Unlike common settings, frame keys and values are not trimmed, so
					// surrounding whitespace becomes part of them.
					String frameKey = set.getAttribute("name");
					if (!frameKey.isEmpty()) {
						String frameValue = set.getTextContent();
						this.settingsFrame.put(frameKey, frameValue);
					}
				}
			}
		}

		// Check for additional local configuration file
		String localFile = MainConfig.get("REACHABILITY_UI_CONF_PATH")
				+ this.getClass().getSimpleName() + ".xml";
		// The local file is loaded last, so a subclass override can replace values read from the
		// shared configuration.
		if (ExternFileUtil.isAccessible(localFile)) {
			this.loadLocalConfig(localFile);
		}
	}

	/**
	 * Stub method: this method exists for the sake of subclasses that require
	 * local configuration files.
	 * 
	 * @param configFile
	 *            Path to local configuration file
	 * 
	 */
	protected void loadLocalConfig(String configFile) {
		// Does nothing by default; subclasses override it to read their own file.
		return;
	}

	/**
	 * Returns window to original position
	 */
	protected final void autoPosition() {
		// Calculate center of resolution
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Determine window position
		int posX;
		int posY;
		if (this.parent == null) {
			// Centres on the screen, e.g. a 1920x1080 screen and a 600x400 window give position
			// (660, 340); a window larger than the screen gets a negative offset.
			posX = (screenSize.width - this.windowWidth) / 2;
			posY = (screenSize.height - this.windowHeight) / 2;
		} else {
			// A child window opens at its parent's top-left corner instead of being centred.
			Rectangle parentPosition = this.parent.getBounds();
			posX = parentPosition.x;
			posY = parentPosition.y;
		}
		// Set bounds using gathered information
		this.setBounds(posX, posY, this.windowWidth, this.windowHeight);
	}

	/**
	 * Applies fixed size boundaries
	 * 
	 * @param refresh
	 *            Whether to simply apply the fixed size as change or overwrite
	 *            with default values
	 */
	protected final void fixBounds(boolean refresh) {
		// True keeps the current position and applies only the stored size; false recomputes the
		// position as well.
		if (refresh) {
			Rectangle bounds = this.getBounds();
			this.setBounds(bounds.x, bounds.y, this.windowWidth,
					this.windowHeight);
		} else {
			this.autoPosition();
		}
	}

	/**
	 * Required menu building
	 */
	protected abstract void addMenu();

	/**
	 * Returns a grid layout
	 * 
	 * @param rowsIn
	 *            Number of rows in grid
	 * 
	 * @param colsIn
	 *            Number of columns in grid
	 * 
	 * @return Grid layout
	 */
	protected final GridLayout getGrid(int rowsIn, int colsIn) {
		return new GridLayout(rowsIn, colsIn);
	}

	/**
	 * Get body panel
	 */
	protected final JPanel getBody() {
		return this.body;
	}

	/**
	 * Returns parent reference, if any
	 * 
	 * @return JFrame object or null if none is applicable
	 */
	protected final JFrame getParentWindow() {
		return this.parent;
	}

	/**
	 * Returns global timer
	 * 
	 * @return Timer object or null if none is applicable
	 */
	protected final Timer getTimer() {
		return this.timer;
	}

	/**
	 * Returns current window height
	 * 
	 * @return Window height
	 */
	protected final int getWindowHeight() {
		return this.windowHeight;
	}

	/**
	 * Sets window height
	 * 
	 * @param height
	 *            New window height
	 */
	protected final void setWindowHeight(int height) {
		this.windowHeight = height;
	}

	/**
	 * Returns current windows width
	 * 
	 * @return Windows width
	 */
	protected final int getWindowWidth() {
		return this.windowWidth;
	}

	/**
	 * Sets window width
	 * 
	 * @param width
	 *            New window width
	 */
	protected final void setWindowWidth(int width) {
		this.windowWidth = width;
	}

	/**
	 * Returns value of key within global settings [frame specific key overwrites
	 * common keys]
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	protected final String getConfigValue(String key) {
		// Frame settings take precedence over common ones; the internal lookups stay silent so a
		// miss is logged only once, here.
		String result = this.getFrameConfigValue(key, true);
		if (result == null) {
			result = this.getCommonConfigValue(key, true);
		}
		if (result == null) {
			OutputUtil.error("[getConfigValue] Requested setting '" + key
					+ "' was " + "not defined in '"
					+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
					+ MainConfig.get("REACHABILITY_UI_CONF_FILE") + "'. "
					+ "NULL will be returned instead.");
		}
		return result;
	}

	/**
	 * Returns value of key within global settings [frame specific key overwrites
	 * common keys]
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	protected final Integer getConfigValueAsInteger(String key) {
		Integer result = null;
		try {
			// A missing key yields a null string, which Integer.valueOf rejects with
			// NumberFormatException, so the result is null and an extra error is logged.
			result = Integer.valueOf(this.getConfigValue(key));
		} catch (NumberFormatException e) {
			OutputUtil.error("[getConfigValueAsInteger][NumberFormatException] "
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Returns value of common key within global settings
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	protected final String getCommonConfigValue(String key) {
		return this.getCommonConfigValue(key, false);
	}

	/**
	 * Returns value of common key within global settings
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @param internalCall
	 *            Whether this is an internal call or not
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	private String getCommonConfigValue(String key, boolean internalCall) {
		if (!this.settingsCommon.containsKey(key)) {
			if (!internalCall) {
				OutputUtil.error("[getCommonConfigValue] Requested "
						+ "common setting '" + key + "' was not defined in '"
						+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
						+ MainConfig.get("REACHABILITY_UI_CONF_FILE")
						+ "'. NULL will be returned instead.");
			}
			return null;
		}

		return this.settingsCommon.get(key);
	}

	/**
	 * Returns value of key within global settings
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	protected final String getFrameConfigValue(String key) {
		return this.getFrameConfigValue(key, false);
	}

	/**
	 * Returns value of key within global settings
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @param internalCall
	 *            Whether this is an internal call or not
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	private String getFrameConfigValue(String key, boolean internalCall) {
		if (!this.settingsFrame.containsKey(key)) {
			if (!internalCall) {
				OutputUtil.error("[getFrameConfigValue] Requested frame "
						+ "setting '" + key + "' was " + "not defined in '"
						+ MainConfig.get("REACHABILITY_UI_CONF_PATH")
						+ MainConfig.get("REACHABILITY_UI_CONF_FILE") + "'. "
						+ "NULL will be returned " + "instead.");
			}
			return null;
		}

		return this.settingsFrame.get(key);
	}

	/**
	 * Returns value of key within global settings
	 * 
	 * @param key
	 *            Key to reference in global settings
	 * 
	 * @return NULL, if key wasn't preinitialized in configuration
	 */
	protected final Integer getFrameConfigValueAsInteger(String key) {
		Integer result = null;
		try {
			// As with the common lookup, a missing key ends in null after two error messages.
			result = Integer.valueOf(this.getFrameConfigValue(key));
		} catch (NumberFormatException e) {
			OutputUtil.error("[getFrameConfigValueAsInteger][NumberFormatException] "
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Adds a new element to the body.
	 * 
	 * @param content new content.
	 * 
	 */
	protected final void addBody(Component content) {
		this.body.add(content);
	}

	/**
	 * Is component in standalone mode?
	 * 
	 * @return True, if standalone
	 */
	public final boolean isStandalone() {
		return this.internalStandalone;
	}

	// Overwritable actions
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	// Overwritable actions
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	// Overwritable actions
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	// Overwritable actions
	@Override
	public void mouseExited(MouseEvent e) {
	}

	// Overwritable actions
	@Override
	public void mousePressed(MouseEvent e) {
	}

	// Overwritable actions
	@Override
	public void mouseReleased(MouseEvent e) {
	}

	// Overwritable actions
	@Override
	public void keyPressed(KeyEvent e) {
	}

	// Overwritable actions
	@Override
	public void keyReleased(KeyEvent e) {
	}

	// Overwritable actions
	@Override
	public void keyTyped(KeyEvent e) {
	}

	// Overwritable actions
	@Override
	public void windowActivated(WindowEvent e) {
	}

	// Overwritable actions
	@Override
	public void windowClosed(WindowEvent e) {
	}

	// Stops the timer and shuts the UI down when the window closes
	@Override
	public final void windowClosing(WindowEvent e) {
		// The timer is stopped before shutDown so no refresh tick reaches a frame that is shutting
		// down.
		this.stopTimer();
		this.shutDown();
	}

	// Overwritable actions
	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	// Overwritable actions
	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	// Overwritable actions
	@Override
	public void windowIconified(WindowEvent e) {
	}

	// Overwritable actions
	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Safely kills window
	 */
	public final void killWindow() {
		// Closes through a WINDOW_CLOSING event rather than dispose, so windowClosing still stops
		// the timer and calls shutDown.
		this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Terminates generic UI timer
	 */
	protected final void stopTimer() {
		// Safe to call repeatedly; the reference is cleared so getTimer returns null afterwards.
		if (this.timer != null) {
			this.timer.stop();
			this.timer = null;
		}
	}

	/**
	 * Shuts down current UI - overwritten method
	 */
	@Override
	public abstract void shutDown();

	/**
	 * Shows a info dialog
	 * 
	 * @param msg
	 *            Content of info dialog
	 */
	protected final void infoDialog(String msg) {
		JOptionPane.showMessageDialog(this, msg);
	}

	/**
	 * Data refresh method was added for refreshing purposes - overwritten
	 * method
	 */
	public final void refresh() {
		// Shorthand for a non-forced refresh, as used during build.
		this.refresh(false);
	}

	/**
	 * Data refresh method was added for refreshing purposes - overwritten
	 * method
	 * 
	 * @param force
	 *            Whether this refresh is a forcible thing
	 */
	public abstract void refresh(boolean force);

	/**
	 * Returns custom ID for generic list object
	 * 
	 * @return ID with a random suffix
	 */
	public final String getId() {
		// The suffix is random rather than unique, so two ids for the same type can collide; each
		// call returns a new id.
		return MainConfig.get("REACHABILITY_UI_NAME") + "_" + this.type + "_"
				+ this.rand.nextInt(Integer.MAX_VALUE);
	}
}
