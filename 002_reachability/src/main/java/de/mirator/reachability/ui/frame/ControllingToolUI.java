/*
 * Builds a Swing form from parameter declarations in an XML configuration and, when the user
 * presses Send, publishes a control order on a messaging topic. loadLocalConfig fills the shared
 * parameters map, keyed by parameter name. refresh sizes the window and rebuilds the body grid
 * from that map, two cells per row. actionPerformed then walks the body's components and strips
 * each component's configured name prefix to get the parameter name back. Listeners and collection
 * only recognise a field by that prefix, so the prefixes used to name fields must match the ones
 * used to read them.
 */
package de.mirator.reachability.ui.frame;

import de.mirator.lifecycle.data.ConfigOrder;
import de.mirator.lifecycle.data.JsonConfigOrder;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.enumeration.FieldType;
import de.mirator.reachability.ui.frame.resource.DisplayParameter;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.EnumerationUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.XMLUtil;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UI for controlling.
 * 
 */
public class ControllingToolUI extends UI {
  /**
	 * Generated serial id.
	 */
	private static final long serialVersionUID = 4758643996143943024L;
  /** Topic on LP. */
  private LPPublisher globalControlTopic = null;
  
  /** List of parameters to display. */
  private Map<String, DisplayParameter> parameters;

  /**
   * Constructor.
   */
  public ControllingToolUI() {
    // The form is built before the publisher is requested, so globalControlTopic is still null
    // while build runs; shutDown checks for that null.
    super("Controlling Tool");
    // build UI
    build();
    // initialize messaging
    globalControlTopic = ConnectionUtil.getPublisher(MainConfig.get("LP_CONTROL_TOPIC"), this);
  }

  /**
   * 
   * @see de.mirator.reachability.ui.UI#loadLocalConfig(java.lang.String)
   * @param configFile
   */
  protected final void loadLocalConfig(final String configFile) {
    // Each matching parameter element produces one form row; its text content becomes the row's
    // default value.
    Document config = XMLUtil.loadDocument(configFile);
    String xParameters = "/configuration/rendering/parameters/parameter";
    for (Element param : XMLUtil.elementListByXPath(config, xParameters)) {
      String name = param.getAttribute("name");
      String display = param.getAttribute("display");
      String type = param.getAttribute("type");
      String defaultValue = param.getTextContent();
      
      // A type that does not name a FieldType constant is logged and skipped, so valueOf only ever
      // receives checked names.
      if (EnumerationUtil.contains(FieldType.class, type)) {
        FieldType fieldType = FieldType.valueOf(type);
        DisplayParameter parm = new DisplayParameter(name, display, fieldType, defaultValue);
        // The map is created lazily and stays null if no declaration is valid; refresh replaces
        // null with an empty map.
        if (parameters == null) {
          parameters = new HashMap<String, DisplayParameter>();
        }
        // A repeated name overwrites the earlier declaration, so only the last one is shown.
        parameters.put(name, parm);
      } else {
        OutputUtil.error("[loadConfig] Unknown field type '" + type + "' of parameter '" + name
          + " for file '" + configFile + "' using xPath '" + xParameters + "'. Declaration "
          + "ignored!");
      }
    }
  }

  protected final void addMenu() {
    // The Help menu exists only in standalone mode; otherwise the frame gets no menu bar from
    // here.
    if (isStandalone()) {
      // help
      JMenu help = new JMenu("Help");
      help.setMnemonic('H');
  
      JMenuItem about = new JMenuItem("About Reachability Agent");
      about.setMnemonic('A');
      // actionPerformed matches this name to show the version dialog.
      about.setName("about");
      help.add(about);
  
      JMenuBar bar = new JMenuBar();
      bar.add(help);
      setJMenuBar(bar);
  
      // set listeners
      about.addActionListener(this);
    }
  }

  private GridLayout getGrid(final int rowsIn) {
    // Two columns: the left cell holds a label and the right cell holds its input control.
    return getGrid(rowsIn, 2);
  }

  private void addParameterRow(final String name) {
    // Names missing from the map add no cells; refresh only passes keys taken from the map, so
    // each call adds exactly two cells.
    if (parameters.containsKey(name)) {
      DisplayParameter param = parameters.get(name);
      addBody(new JLabel(param.getDisplay()));
      
      switch (param.getFieldType()) {
        case FILE_CHOOSER:
          // field file chooser
          JTextField field = new JTextField(param.getDefaultValue());
          // The path cannot be typed; it changes only through the chooser that mousePressed opens
          // on click.
          field.setEditable(false);
          field.setName(getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER")
              + param.getName());
          // add event listener
          field.addMouseListener(this);
          addBody(field);
          break;
        case INTEGER:
          // field integer
          JTextField integerField = new JTextField(param.getDefaultValue());
          integerField.setEditable(true);
          // keyReleased strips non-digits from fields carrying this prefix.
          integerField.setName(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT")
              + param.getName());
          // add event listener
          integerField.addKeyListener(this);
          addBody(integerField);
          break;
        case INPUT:
          // field text
          JTextField inputField = new JTextField(param.getDefaultValue());
          inputField.setEditable(true);
          // Plain text fields get no listener; their text is collected as typed.
          inputField.setName(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD") + param.getName());
          // no event listener
          addBody(inputField);
          break;
        case BOOLEAN:
          // field combo box
          String[] options = {"true", "false"};
          JComboBox<String> list = new JComboBox<String>(options);
          list.setCursor(new Cursor(Cursor.HAND_CURSOR));
          list.setName(getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX") + param.getName());
          // set default
          if (!param.getDefaultValue().isEmpty()) {
            list.setSelectedItem(param.getDefaultValue());
          }
          addBody(list);
          break;
        default:
          // The placeholder keeps the row at two cells for any field type not handled above, so
          // the grid stays aligned.
          addBody(new JLabel("Text"));
      }
    }
  }

  private void addTopicRow(final String topic) {
    // Header rows use a bold label plus an empty right cell so the next row starts in the left
    // column.
    JLabel top = new JLabel(topic);
    Font parentFont = getBody().getFont();
    // Keep font family and size, but apply bold style
    top.setFont(new Font(parentFont.getFamily(), Font.BOLD, parentFont.getSize()));
    addBody(top);
    addBody(new JLabel(""));
  }

  private void addSubmitRow() {
    // The empty left cell puts the Send button in the right column.
    addBody(new JLabel(""));
    // add button
    JButton submit = new JButton("Send");
    submit.setName(getConfigValue("BUTTON_LABEL_PREFIX") + "submit");
    // bind action listener
    submit.addActionListener(this);
    addBody(submit);
  }

  /**
   * 
   * @see de.mirator.reachability.ui.UI#actionPerformed(java.awt.event.ActionEvent)
   * @param e
   */
  @Override
  public final void actionPerformed(final ActionEvent e) {
    // Menu items are told apart by component name, which addMenu sets.
    if (JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {
      // react on menu event
      String menuItemType = ((JMenuItem) e.getSource()).getName();
      if ("about".equals(menuItemType)) {
        infoDialog("Version: " + MainConfig.get("REACHABILITY_UI_VERSION") + "\nAuthor: " + 
            "Alex Sample <alex.sample@mail.example>");
      }
    }
    if (JButton.class.isAssignableFrom(e.getSource().getClass())) {
      // react on op event
      JButton button = ((JButton) e.getSource());
      // Only the button named by addSubmitRow triggers collection.
      if ((getConfigValue("BUTTON_LABEL_PREFIX") + "submit").equals(button.getName())) {
        // collect parameters
        Map<String, String> params = new HashMap<String, String>();
        
        // Components are read in body order; labels and the button match neither type check and
        // are skipped.
        for (int i = 0; i < getBody().getComponentCount(); i++) {
          // find fields and add them to the list 
          if (JComboBox.class.isAssignableFrom(getBody().getComponent(i).getClass())) {
            JComboBox<String> list = (JComboBox<String>) getBody().getComponent(i);
            String key = getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX");
            // The parameter name is whatever follows the prefix; with a prefix "cb_", the name
            // "cb_order" yields "order".
            String parameter = list.getName().substring(key.length());
            String value = (String) list.getSelectedItem();
            // insert
            params.put(parameter, value);
          }
          // Unlike combo boxes, text fields with empty text are left out of params, so a later get
          // returns null for them.
          if (JTextField.class.isAssignableFrom(getBody().getComponent(i).getClass())) {
            JTextField field = (JTextField) getBody().getComponent(i);
            
            // All three text-field prefixes are tried, because the INTEGER, INPUT and FILE_CHOOSER
            // rows all use JTextField.
            for (String key : new String[]{getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER"),
                getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT"), 
                getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD")}) {
              // filter relevant entries
              if (field.getName().startsWith(key)) {
                // insert parameter
                String parameter = field.getName().substring(key.length());
                String value = field.getText();
                if (!value.isEmpty()) {
                  params.put(parameter, value);
                }
              }
            }
          }
        }
        // prepare order
        ConfigOrder configOrder = EnumerationUtil.contains(ConfigOrder.class, params.get("order"))
            ? ConfigOrder.valueOf(params.get("order")) : null;
        // An order is sent only if the "order" parameter names a ConfigOrder constant; otherwise
        // nothing is published and the user gets no message. The "id" value is null if no field
        // supplied it.
        if (configOrder != null) {
          JsonConfigOrder order = new JsonConfigOrder();
          order.Id = params.get("id");
          order.order = configOrder;
          // The version is the agent version constant, not the UI version shown in the About
          // dialog.
          order.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
          // send order
          ConnectionUtil.setMessageOnTopic(globalControlTopic, order);
        }
      }
    }
  }

  /**
   * 
   * @see de.mirator.reachability.ui.UI#mousePressed(java.awt.event.MouseEvent)
   * @param e
   */
  @Override
  public final void mousePressed(final MouseEvent e) {
    if (JTextField.class.isAssignableFrom(e.getSource().getClass())) {
      JTextField field = (JTextField) e.getSource();
      // File chooser
      if (field.getName().startsWith(getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER"))) {
        JFileChooser chooser = new JFileChooser();
        // preselect
        if (!field.getText().isEmpty()) {
          // An existing path preselects that file, so the dialog opens at the current choice.
          chooser.setSelectedFile(new File(field.getText()));
        }
        // open dialog
        int result = chooser.showOpenDialog(this);
        // Cancelling or closing the dialog leaves the field text unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
          // read path and set
          String file = chooser.getSelectedFile().getAbsolutePath();
          field.setText(file);
        }
      }
    }
  }

  /**
   * key listener.
   * @see de.mirator.reachability.ui.UI#keyReleased(java.awt.event.KeyEvent)
   * @param e
   */
  @Override
  public final void keyReleased(final KeyEvent e) {
    if (JTextField.class.isAssignableFrom(e.getSource().getClass())) {
      JTextField field = (JTextField) e.getSource();
      // Remove non integers
      if (field.getName().startsWith(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT"))) {
        // The text is cleaned after every key release, for example "12a3" becomes "123". Deleting
        // all digits leaves an empty field, which actionPerformed omits.
        field.setText(field.getText().replaceAll("[^0-9]", ""));
      }
    }
  }

  /**
   * 
   * @see de.mirator.reachability.ui.UI#shutDown()
   */
  public final void shutDown() {
    // The publisher may never have been set if construction did not reach getPublisher.
    if (globalControlTopic != null) {
      globalControlTopic.disconnect();
    }
  }

  /**
   * 
   * @see de.mirator.reachability.ui.UI#refresh(boolean)
   * @param refresh
   */
  public final void refresh(final boolean refresh) {
    // Without any valid parameter declared, the form has no parameter rows.
    if (parameters == null) {
      parameters = new HashMap<String, DisplayParameter>();
    }
    // fix window height
    int rows = 1 + parameters.size() + 2;
    // The rows are one header, one per parameter, one spacer and the submit row; with three
    // parameters, rows is 6 and the height is the menu height plus six row heights.
    int newHeight = getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT")
      + getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows;
    setWindowHeight(newHeight);
    // bind everything to window again
    fixBounds(refresh);
    
    // The grid row count matches the rows added below; if they differ, GridLayout redistributes
    // cells across the available rows.
    getBody().setLayout(getGrid(rows));
    // The body is added to the content pane on every refresh before its old children are removed
    // and rebuilt.
    getContentPane().add(getBody());
    // clear
    getBody().removeAll();
    // add data rows
    addTopicRow("Parameter:");
    // HashMap iteration order is not declaration order, so rows can appear in any order.
    for (String param : parameters.keySet()) {
      addParameterRow(param);
    }
    addTopicRow("");
    // add submit button
    addSubmitRow();
    // fix bounds again
    fixBounds(refresh);
    // Revalidation makes Swing lay out the components added since removeAll.
    getBody().revalidate();
  }

  public static void main(String[] args) {
    // remove all appenders
    Logger.getRootLogger().removeAllAppenders();
    try {
      // If the system look and feel cannot be set, the error is logged and Swing keeps its default
      // look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (ClassNotFoundException e) {
      OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
    } catch (InstantiationException e) {
      OutputUtil.error("[InstantiationException] " + e.getMessage());
    } catch (IllegalAccessException e) {
      OutputUtil.error("[IllegalAccessException] " + e.getMessage());
    } catch (UnsupportedLookAndFeelException e) {
      OutputUtil.error("[UnsupportedLookAndFeelException] " + e.getMessage());
    }

    // The instance is not stored; the constructor builds the form and requests the publisher.
    new ControllingToolUI();
  }
  
}
