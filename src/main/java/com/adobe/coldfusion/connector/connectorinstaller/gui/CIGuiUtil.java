package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
* <code>CIGuiUtil</code> gives UI functionality to the connector installer application
*/

class CIGuiUtil 
{	
	private static final String WARNING_STRING = RB.getString (CIGuiUtil.class, "CIGui.Warning");
	private static final String CONFIRM_STRING = RB.getString (CIGuiUtil.class, "CIGui.Confirm");

    /**
    * Imports an ImageIcon from the class' directory.
    * @return ImageIcon Imported icon.
    */
    static ImageIcon getIcon (String name) 
	{
		String pkgName = CIGuiUtil.class.getPackage().getName();
		String location = pkgName.replace('.', '/');
		// The resource name is the package path joined directly to name, so name must begin with
		// "/".
		URL url = Thread.currentThread().getContextClassLoader().getResource(location+name);
		
		if (url == null) {
		    // Falls back to the system class loader when the context loader cannot find the
		    // resource.
		    url = ClassLoader.getSystemResource (location + name);	// Use this if in jar file
		}
		
		// If neither loader finds the resource, url is still null when it reaches the ImageIcon
		// constructor.
		return new ImageIcon (url);   
	}

    /**
    * Centers the current window in the screen.
    */
    static void centerWindow(Window window) 
	{
		Toolkit   toolkit = Toolkit.getDefaultToolkit();
		Dimension size    = toolkit.getScreenSize();
		// Call after pack() or setSize(), because a zero-size window would be placed with its
		// corner at the screen centre. For example, on a 1920x1080 screen a 400x300 window goes to
		// (760, 390).
		window.setLocation ((size.width - window.getSize().width)/2,
						  (size.height - window.getSize().height)/2);
	}

    /**
    * This method enables\disables all the components in a specify container,
    * descending recursively into sub-containers.
    * @param root Container whose components will be enabled and disabled
    * @param state Desired enabling status
    */
    static void setUIState (Container root, boolean state) 
	{
		// Enable/disable each component.
		Component [] comp = root.getComponents();
		for (int i=0; i<comp.length; i++) {
			if (comp[i] instanceof Container) {
				// Containers are changed as well, after their children, so every level ends in the
				// same state.
				setUIState((Container)comp[i], state);
			}
			
			setTextEnable (comp[i], state);
		}
	}
	
    /** 
    * Method used to enable\disable a text related UI component.
    * It also takes care of changing the background color of text fields.
    */
    static void setTextEnable(Component component, boolean enable) 
	{	    
		component.setEnabled(enable);
		// Disabled text components get the system control background and enabled ones white, so
		// toggling always restores a consistent look.
		if (component instanceof JTextComponent && !enable) {
			// Change the background if the text component is not editable
			component.setBackground(SystemColor.control);
		} else if (component instanceof JTextComponent) {
			// Make sure the base color is white.
			component.setBackground(Color.white);
	    	}
	}

    /**
    * This methods creates a title border and places in the parameter panel.
    * It's used to clearly delimit different regions of a given panel.
    *
    * @param panel Given panel
    * @param title Title of the region.
    */
    static TitledBorder SetTitledBorder(JPanel panel, String title) 
	{
		// Create the border
		LineBorder border = new LineBorder(getJRunLightColor());
		// The three-space padding on each side keeps the title text clear of the border line.
		TitledBorder tBorder = new TitledBorder(border, "   "+title+"   ",
					TitledBorder.LEFT, TitledBorder.TOP);
		tBorder.setTitleColor(getJRunLightColor());
		Font font = panel.getFont();
		// The title is bold and 2 points larger than the panel font, e.g. 12 becomes 14.
		tBorder.setTitleFont(font.deriveFont(Font.BOLD, font.getSize()+2));
		// Set the border
		panel.setBorder(tBorder);
		
		return tBorder;
	}

    //-- Color methods -----------------------------------------------------------------*/

    /** Returns a color that is used in many panels to make the JRun components stand out. */
    static Color getJRunColor() 
	{
		return new Color (225,235,230);
	}

    /** Returns a darker version of <code>jrunColor</code> */
    static Color getJRunLightColor() 
	{
		return new Color (80,100,90);
	}

    /**
    * Displays a confirmation dialog panel to the user with Cancel option and returns the result.
    */
    static int showConfirmationMessageWithCancel(Component component, String message) 
	{
		// Returns YES_OPTION, NO_OPTION or CANCEL_OPTION, or CLOSED_OPTION when the dialog is
		// dismissed.
		int res = JOptionPane.showConfirmDialog(component, message, CONFIRM_STRING,
			 JOptionPane.YES_NO_CANCEL_OPTION);

		return res;
	}
	
    /**
    * Displays a confirmation dialog panel to the user and returns the result.
    */
    static boolean showConfirmationMessage(Component component, String message) 
	{
		int res = JOptionPane.showConfirmDialog(component, message, CONFIRM_STRING,
			 JOptionPane.YES_NO_OPTION);

		// Closing the dialog without choosing counts as No.
		return (res == JOptionPane.YES_OPTION);
	}
	
    /**
    * Displays a dialog panel with the specified message.
    */
    static void showMessage(Component component, String message) 
	{
		JOptionPane.showMessageDialog(component, message);
	}
	
    /**
    * Displays a warning message panel with a warning ICON.
    */
    static void showWarningMessage(Component component, String message) 
	{
	    	if (message == null) {
	    	    // A null message is replaced by the generic unknown-error text so the dialog is
	    	    // never blank.
	    	    message = RB.getString (CIGuiUtil.class, "CIGui.UnknownError");
	    	}
		JOptionPane.showMessageDialog(component, message, WARNING_STRING, 
			JOptionPane.WARNING_MESSAGE);
	}
	
    /**
    * Displays a warning message panel with a warning ICON.
    */
    static void showWarningMessage(Component component, Exception e) 
	{
	    	String msg = null;
	    	// Without debug mode only the message is shown; with debug mode the exception class
	    	// name is included too.
	    	if (!CIUtil.isDebugEnabled()) {
			msg = e.getMessage();
		} else {
			msg = e.toString();
		}
		
	    	// getMessage() can return null, so the generic text is used as a fallback.
	    	if (msg == null)
		    	msg = RB.getString (CIGuiUtil.class, "CIGui.UnknownError");
		
		JOptionPane.showMessageDialog(component, msg, WARNING_STRING, 					JOptionPane.WARNING_MESSAGE);
	}

    /**
    * This method overrides the default colors of a handfull of UI components.
    */
    public static void setUIProperties () 
	{
		/* Set UI manager properties */
		UIManager.put ("OptionPane.background", getJRunColor());
		// These defaults only affect components created after this call, so it should run before
		// any UI is built.
		UIManager.put ("Panel.background",      getJRunColor());
		UIManager.put ("Panel.foreground",      getJRunLightColor());
		UIManager.put ("List.background",       getJRunColor());
		UIManager.put ("ToolTip.background",    SystemColor.info);	
	}

    /**
    * This method returns the selected button text from a <code>ButtonGroup</code>.
    * @param group <code>ButtonGroup</code> to check.
    * @return String Selected button.
    */
    public static String getSelectedButtonText(ButtonGroup group) 
	{
		// Returns the first selected button; a ButtonGroup allows at most one.
		for (Enumeration e=group.getElements() ; e.hasMoreElements() ;) {
			AbstractButton b = (AbstractButton)e.nextElement();
			if (b.isSelected()) {
				return b.getText();
			}
		}
		
		// Null means no button in the group is selected, or the group is empty.
		return null;
	}

}
