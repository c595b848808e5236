package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
* <code>AuthDialog</code> is a dialog panel use to collect the userID and password
* of an authenticated web server that prompts for a user name and password.
*/

public class AuthDialog extends JDialog
{
	// Display texts
	private static final String DIALOG_TITLE    = RB.getString (AuthDialog.class, "Auth.DialogTitle");;
	private static final String SERVER_MSG      = RB.getString (AddConfigDialog.class, "Auth.ServerNameMsg");;
	private static final String USER_NAME_LABEL = RB.getString (AddConfigDialog.class, "Auth.UserNameLabel");;
	private static final String PASSWORD_LABEL  = RB.getString (AddConfigDialog.class, "Auth.PasswordLabel");;
	private static final String OK_BUTTON       = RB.getString (AuthDialog.class, "Auth.OkButton");;
	private static final String CANCEL_BUTTON   = RB.getString (AuthDialog.class, "Auth.CancelButton");;
	
	// UI components
	private JLabel msgFld;
	private JLabel userNameLbl  = new JLabel(USER_NAME_LABEL);
	private JTextField userNameFld = new JTextField(20);
	private JLabel passwordLbl  = new JLabel(PASSWORD_LABEL);
	private JPasswordField passwordFld = new JPasswordField(20);
	private JButton okButton    = new JButton(OK_BUTTON);
	private JButton cancelButton  = new JButton(CANCEL_BUTTON);
	
	// Flags
	private boolean cancel = false;

	/**
	* Class constructor. Gets all the UI components ready.
	*
	* @param parent Parent dialog
	* @param serverName Server name shown in the message
	* @param userID Existing user name, may be null
	* @param password Existing password
	*/
	public AuthDialog(Dialog parent, String serverName, String userID, String password) 
	{
		// Modal, so setVisible(true) blocks the caller until close() disposes the dialog, after
		// which the getters can be read.
		super(parent, true);
		setTitle(DIALOG_TITLE);
		// Closing from the title bar counts as Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container cPane = getContentPane();
		GridBagLayout grid = new GridBagLayout();
		cPane.setLayout(grid);
		GridBagConstraints cons = new GridBagConstraints();

		// Add authentication fields
		cons.fill   = GridBagConstraints.BOTH;
		cons.ipady  = 10;
		cons.ipadx  = 0;
		cons.gridy  = 0;
		// Building the auth panel first also fills the user field and requests focus for the
		// password field when a user ID is given.
		JPanel authPanel = getAuthPanel(serverName, userID, password);
		cons.anchor = GridBagConstraints.EAST;
		grid.setConstraints(authPanel, cons);
		cPane.add(authPanel);

		// Add the button panel
		cons.fill   = GridBagConstraints.BOTH;
		cons.ipady  = 10;
		cons.ipadx  = 0;
		JPanel buttonPanel = getButtonPanel();
		// Places the button panel in the row below the auth panel, at gridy 1.
		cons.gridy++;
		cons.anchor = GridBagConstraints.EAST;
		grid.setConstraints(buttonPanel, cons);
		cPane.add(buttonPanel);

		// Add listeners
		addUIListeners();		
		
		// Set default button
	    getRootPane().setDefaultButton(okButton);
    		
		pack();
	}
	

    /**
    * Method used by external classes to determine whether the dialog has been cancelled.
    * @return boolean Dialog cancellation status
    */
     public  boolean isCancelled() 
	{
     		// True only when the Cancel button was pressed; OK and closing the window both leave
     		// it false.
     		return cancel;  
	}
	
    /**
    * Method used by external classes to get the user name. 
    * @return String User name.
    */
	 public  String getUserName() 
	{
	    	// Returns the field text, which is empty rather than null when nothing was typed.
	    	return userNameFld.getText();   
	}
	
    /**
    * Method used by external classes to get the password. 
    * @return String password.
    */
	 public  String getPassword() 
	{
		// Copies the char array into a String; an empty field gives an empty string.
		return new String(passwordFld.getPassword());
	}

    /**
    * Method that creates a panel that contains the authentication fields. 
    * @param serverName Server name shown in the message
    * @param userID Existing user name, may be null
    * @param password Existing password
    */
	private JPanel getAuthPanel(String serverName, String userID, String password) 
	{
		JPanel panel = new JPanel();
		
		// A null user ID leaves the field empty and focus at its default; the password argument is
		// never placed in the field.
		if (userID!= null) {
			userNameFld.setText(userID);
			// Set the cursor to the right side of the text
			if (userNameFld.getText().length() > 0) {
				// Moves the caret to the end so typing appends, e.g. after "admin" the caret sits
				// at index 5.
				userNameFld.setCaretPosition(userNameFld.getText().length());
			}
			passwordFld.requestFocus();
		} 
		
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints cons = new GridBagConstraints();
		cons.fill = GridBagConstraints.NONE;
		cons.gridy = 0;

		// The message takes column 2 so it lines up with the input fields, not with the labels in
		// column 1.
		cons.gridx = 2;
		cons.gridy++;
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = new Insets(10, 10, 10, 10);
		msgFld = new JLabel(SERVER_MSG + " " + serverName);
		panel.add(msgFld, cons);
		
		cons.gridx = 1;
		cons.gridy++;
		cons.anchor = GridBagConstraints.EAST;
		cons.insets = new Insets(10, 10, 10, 10);
		panel.add(userNameLbl, cons);
		cons.gridx = 2;
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = new Insets(10, 10, 10, 10);
		panel.add(userNameFld, cons);

		cons.gridx = 1;
		cons.gridy++;
		// The password row has no top inset because the user row above already supplies a 10-pixel
		// bottom inset.
		cons.insets = new Insets(0, 10, 10, 10);
		panel.add(passwordLbl, cons);
		cons.gridx = 2;
		cons.insets = new Insets(0, 10, 10, 10);
		panel.add(passwordFld, cons);

    		return panel;
	}

    /**
    * Method that creates a panel that contains the OK and cancel buttons.
    */
	private JPanel getButtonPanel() 
	{
		JPanel panel = new JPanel();
		panel.add(okButton);
		panel.add(cancelButton);
		
		return panel;
	}

    /**
    * This method adds a listener to each one of the UI components that require them.
    */
	private void addUIListeners () 
	{
		// Window listener
		addWindowListener( 
			new WindowAdapter() {
				public void windowClosing ( WindowEvent e ) 
				{
					cancel = true;
					close();
				}
        			}
			);

		// OK button listener
		okButton.addActionListener (
			new ActionListener() {
				public void actionPerformed (ActionEvent e) 
				{
					close();
				}
		    	}
		);	

 		// Cancel button listener
		cancelButton.addActionListener ( 
			new ActionListener() {
				public void actionPerformed (ActionEvent e) 
				{
					// The flag must be set before close(), since dispose() releases the modal
					// caller.
					cancel = true;
					close();
				}
		    }
		);
	}

    /**
    * Method used to properly close the dialog. i.e. Release all the required resources.
    */
	private void close () 
	{ 
		dispose(); 
	}

}
