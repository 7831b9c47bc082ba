/*
 * Shows a Swing form with one row per parameter declared in an XML config file. When "Send" is
 * pressed, the entered values are published as a config order on the control topic.
 * loadLocalConfig fills the parameter map, and refresh lays out a two-column grid from it. Each
 * input component is named with a type prefix plus its parameter name; actionPerformed strips that
 * prefix again to rebuild a name-to-value map. The mouse and key listeners serve the file-chooser
 * and integer fields, and shutDown disconnects the publisher obtained in the constructor.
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
 * The controlling tool is used to send messages (control commands) to the configured control topic.
 *
 */
public class ControllingToolUI extends UI {


    private static final long serialVersionUID = 4758643996143943024L;
    
    /**
     * Stays null until the constructor has finished build(), so shutDown checks for null before
     * disconnecting.
     */
    private LPPublisher globalControlTopic = null;
    /**
     * Keyed by the parameter's name attribute, so a later declaration with the same name replaces
     * an earlier one. It is null until the first valid declaration is loaded.
     */
    private Map<String, DisplayParameter> parameters;
    
    /**
     * The publisher is obtained only after build() returns, so globalControlTopic is still null
     * during build.
     */
    public ControllingToolUI() {
        super("Controlling Tool");
        build();
        this.globalControlTopic = ConnectionUtil.getPublisher(MainConfig.get("LP_CONTROL_TOPIC"), this);
    }
    
    @Override
    protected final void loadLocalConfig(String configFile) {
        // Each parameter element gives name, display and type attributes, and its text content
        // becomes the default value. For example, type="INTEGER" becomes FieldType.INTEGER, while
        // a type not found in FieldType is logged and skipped.
        Document config = XMLUtil.loadDocument(configFile);
        String xParameters = "/configuration/rendering/parameters/parameter";
        for(Element param : XMLUtil.elementListByXPath(config, xParameters)) {
            String name = param.getAttribute("name");
            String display = param.getAttribute("display");
            String type = param.getAttribute("type");
            String defaultValue = param.getTextContent();
            if(EnumerationUtil.contains(FieldType.class, type)) {
                FieldType fieldType = FieldType.valueOf(type);
                DisplayParameter parm = new DisplayParameter(name, display, fieldType, defaultValue);
                // The map is created lazily, so a config with no valid declaration leaves it null;
                // refresh then replaces it with an empty map.
                if(this.parameters == null) {
                    this.parameters = new HashMap<String, DisplayParameter>();
                }
                this.parameters.put(name, parm);
                // Skips the error log below, which is reached only for unknown field types.
                continue;
            }
            OutputUtil.error("[loadConfig] Unknown field type '"+ type +"' of parameter '"+ name +" for file '"+ configFile +"' using xPath '"+ xParameters +"'. Declaration ignored!");
        }
    }

    @Override
    protected final void addMenu() {
        // The Help menu is added only when running standalone. The item name "about" is what
        // actionPerformed matches on.
        if(isStandalone()) {
            JMenu help = new JMenu("Help");
            help.setMnemonic('H');
            JMenuItem about = new JMenuItem("About Reachability Agent");
            about.setMnemonic('A');
            about.setName("about");
            help.add(about);
            JMenuBar bar = new JMenuBar();
            bar.add(help);
            this.setJMenuBar(bar);
            about.addActionListener(this);
        }
    }
    
    /**
     * Two columns per row: a label on the left and its input component on the right.
     */
    private final GridLayout getGrid(int rowsIn) {
        return getGrid(rowsIn, 2);
    }
    
    /**
     * Adds exactly two cells for a known key, keeping the two-column grid aligned, and adds
     * nothing for an unknown key. Component names are prefix plus parameter name, and
     * actionPerformed relies on that format to recover the parameter name.
     */
    private void addParameterRow(String key) {
        if(this.parameters.containsKey(key)) {
            DisplayParameter param = this.parameters.get(key);
            addBody(new JLabel(param.getDisplay()));
            switch(param.getFieldType()) {
                case FILE_CHOOSER:
                    JTextField field = new JTextField(param.getDefaultValue());
                    // Not editable by typing; the path is set through the file chooser opened in
                    // mousePressed.
                    field.setEditable(false);
                    field.setName(getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER") + param.getName());
                    field.addMouseListener(this);
                    addBody(field);
                    break;
                case INTEGER:
                    JTextField integerField = new JTextField(param.getDefaultValue());
                    integerField.setEditable(true);
                    integerField.setName(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT") + param.getName());
                    // keyReleased strips non-digits from this field after each key.
                    integerField.addKeyListener(this);
                    addBody(integerField);
                    break;
                case INPUT:
                    JTextField inputField = new JTextField(param.getDefaultValue());
                    inputField.setEditable(true);
                    inputField.setName(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD") + param.getName());
                    addBody(inputField);
                    break;
                case BOOLEAN:
                    String[] options = {"true", "false"};
                    JComboBox<String> list = new JComboBox<String>(options);
                    list.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    list.setName(getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX") + param.getName());
                    // With an empty default, the combo box keeps its first option, "true",
                    // selected.
                    if(!param.getDefaultValue().isEmpty()) {
                        list.setSelectedItem(param.getDefaultValue());                        
                    }
                    addBody(list);
                    break;
                default:
                    // Placeholder label so the row still fills both grid columns.
                    addBody(new JLabel("Text"));
            }
        }
    }
    
    private void addTopicRow(String topic) {
        JLabel top = new JLabel(topic);
        // Bold label in the body's own font family and size, followed by an empty cell, so the
        // heading takes a full row.
        Font parentFont = getBody().getFont();
        top.setFont(new Font(parentFont.getFamily(), Font.BOLD, parentFont.getSize()));
        addBody(top);
        addBody(new JLabel(""));
    }
    
    private void addSubmitRow() {
        // The empty left cell puts the Send button in the right column.
        addBody(new JLabel(""));
        JButton submit = new JButton("Send");
        submit.setName(getConfigValue("BUTTON_LABEL_PREFIX") + "submit");
        submit.addActionListener(this);
        addBody(submit);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Handling JMenuItems
        if(JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {
            // Only the menu item named "about" reacts; it shows the configured UI version in an
            // info dialog.
            String menuItemType = ((JMenuItem)e.getSource()).getName();
            if("about".equals(menuItemType))
                infoDialog(   "Version: "+ MainConfig.get("REACHABILITY_UI_VERSION")
                            +"\n"
                            +"Author: Jane Doe <jane.doe@mail.example>");
        }
        // Handling JButtons
        if(JButton.class.isAssignableFrom(e.getSource().getClass())) {
            JButton button = (JButton)e.getSource();
            // Walks every body component and derives each parameter name by cutting the matching
            // prefix from the component name. A combo box value is always recorded, but a text
            // field is recorded only when non-empty. For example, a field named INPUT-prefix +
            // "id" holding "42" yields params id=42, while an empty field leaves its key absent.
            if((getConfigValue("BUTTON_LABEL_PREFIX")+"submit").equals(button.getName())) {
                Map<String, String> params = new HashMap<String, String>();
                for(int i=0; i<getBody().getComponentCount(); i++) {
                    if(JComboBox.class.isAssignableFrom(getBody().getComponent(i).getClass())) {
                        @SuppressWarnings("unchecked")
                        JComboBox<String> list = (JComboBox<String>)getBody().getComponent(i);
                        String key = getConfigValue("FIELD_LABEL_PREFIX_JCOMBOBOX");
                        String parameter = list.getName().substring(key.length());
                        String value = (String) list.getSelectedItem();
                        params.put(parameter, value);
                    }
                    if(JTextField.class.isAssignableFrom(getBody().getComponent(i).getClass())) {
                        JTextField field = (JTextField)getBody().getComponent(i);
                        for(String key : new String[]{
                                        getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER"),
                                        getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT"),
                                        getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD")
                                    }) {
                            if(field.getName().startsWith(key)) {
                                String parameter = field.getName().substring(key.length());
                                String value = field.getText();
                                if(!value.isEmpty()) {
                                    params.put(parameter, value);                                    
                                }
                            }
                        }
                    }
                }
                // An order is sent only when the "order" value names a ConfigOrder constant;
                // otherwise nothing is published and no message is shown. The Id is taken from the
                // "id" parameter and is null if that field was left empty.
                ConfigOrder configOrder = EnumerationUtil.contains(ConfigOrder.class, params.get("order"))
                        ? ConfigOrder.valueOf(params.get("order")) : null;
                if(configOrder != null) {
                    JsonConfigOrder order = new JsonConfigOrder();
                    order.Id = params.get("id");
                    order.order = configOrder;
                    order.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
                    ConnectionUtil.setMessageOnTopic(this.globalControlTopic, order);
                }
                // Returns after handling the submit button, so no further handling runs for this
                // event.
                return;
            }
        }
    }
    
    @Override
    public final void mousePressed(MouseEvent e) {
        // A press on a file-chooser field opens an open dialog preselected with the current path.
        // Approving writes the absolute path into the field; cancelling leaves the text unchanged.
        if(JTextField.class.isAssignableFrom(e.getSource().getClass())) {
            JTextField field = (JTextField)e.getSource();
            if(field.getName().startsWith(getConfigValue("PATH_LABEL_PREFIX_FILE_CHOOSER"))) {
                JFileChooser chooser = new JFileChooser();
                if(!field.getText().isEmpty()) {
                    chooser.setSelectedFile(new File(field.getText()));
                }
                int result = chooser.showOpenDialog(this);
                if(result == JFileChooser.APPROVE_OPTION) {
                    String file = chooser.getSelectedFile().getAbsolutePath();
                    field.setText(file);
                }
            }
        }
    }
    
    @Override
    public final void keyReleased(KeyEvent e) {
        if(JTextField.class.isAssignableFrom(e.getSource().getClass())) {
            JTextField field = (JTextField)e.getSource();
            // Removes every non-digit after each key release, so "12a3" becomes "123" and a minus
            // sign is dropped as well. Only non-negative digit strings remain.
            if(field.getName().startsWith(getConfigValue("FIELD_LABEL_PREFIX_JTEXTFIELD_INT"))) {
                field.setText(field.getText().replaceAll("[^0-9]",""));
            }
        } 
    }
    
    @Override
    public final void shutDown() {
        // Disconnects only if a publisher was obtained.
        if(this.globalControlTopic!=null)
            this.globalControlTopic.disconnect();
    }

    @Override
    public final void refresh(boolean refresh) {
        // Without any valid parameter declared, the form has no parameter rows.
        if(this.parameters == null) {
            this.parameters = new HashMap<String, DisplayParameter>();
        }
        int rows = 1 + this.parameters.size() + 2;
        int newHeight = getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") + getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows;
        setWindowHeight(newHeight);
        fixBounds(refresh);
        getBody().setLayout(getGrid(rows));
        getContentPane().add(getBody());
        // Clears earlier rows so that repeated refreshes do not duplicate components.
        getBody().removeAll();
        addTopicRow("Parameter:");
        // Row order follows HashMap iteration, not the order of declarations in the config file.
        for(String param : this.parameters.keySet())
            addParameterRow(param);
        addTopicRow("");
        addSubmitRow();
        fixBounds(refresh);
        // Makes the layout recompute after the components were replaced.
        getBody().revalidate();
    }
    
    public static void main(String[] args) {
        // Removes all root log4j appenders before the UI starts.
        Logger.getRootLogger().removeAllAppenders();
        try {
            // Any look-and-feel failure is only logged; Swing then keeps its current default look
            // and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            OutputUtil.error("[ClassNotFoundException] "+ e.getMessage());
        } catch (InstantiationException e) {
            OutputUtil.error("[InstantiationException] "+ e.getMessage());
        } catch (IllegalAccessException e) {
            OutputUtil.error("[IllegalAccessException] "+ e.getMessage());
        } catch (UnsupportedLookAndFeelException e) {
            OutputUtil.error("[UnsupportedLookAndFeelException] "+ e.getMessage());
        }
        // The constructor builds the window and connects the publisher.
        new ControllingToolUI();
    }
    
}
