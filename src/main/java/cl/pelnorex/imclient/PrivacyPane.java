package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.UserPrivacy;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Pane for configuring who can see the user's presence details and status.
 */
final class PrivacyPane extends VBox {
	
	/** Option: do not show presence details and available status. */
	private final RadioButton noneButton;

	/** Option: show presence details and available status to contacts. */
	final RadioButton contactsButton;
	
	/** Option: show presence details and available status to everyone. */
	final RadioButton allButton;
	
	/** Only accept messages from contacts. */
	final CheckBox contactsOnlyCheck;
	
	/**
	 * Creates an instance of the privacy settings pane.
	 * @param imService Current IM service state.
	 */
	PrivacyPane(ImServiceClient imService) {
		// currentUser must be set; it only supplies the starting state of the controls.
		Contact user = imService.currentUser;
		
		setSpacing(10);
		setPadding(new Insets(10, 10, 10, 10));
		
		// create the "Show Personal Information" radios
		TitledPane titledPane = new TitledPane();
		titledPane.setText(I18n.translate("ShowPerInfo"));
		titledPane.setCollapsible(false);
		
		VBox container = new VBox(5);
		
		// The toggle group keeps the three radios mutually exclusive.
		ToggleGroup radioGroup = new ToggleGroup();
		UserPrivacy priv = user.getPrivacy();
		
		noneButton = new RadioButton();
		// If the privacy is none of the three values, no radio is selected, and saving then stores
		// NONE.
		noneButton.setSelected(priv == UserPrivacy.NONE);
		noneButton.setText(UserPrivacy.NONE.toString());
		radioGroup.getToggles().add(noneButton);
		container.getChildren().add(noneButton);
		
		contactsButton = new RadioButton();
		contactsButton.setSelected(priv == UserPrivacy.CONTACTS);
		contactsButton.setText(UserPrivacy.CONTACTS.toString());
		radioGroup.getToggles().add(contactsButton);
		container.getChildren().add(contactsButton);
		
		allButton = new RadioButton();
		allButton.setSelected(priv == UserPrivacy.ALL);
		allButton.setText(UserPrivacy.ALL.toString());
		radioGroup.getToggles().add(allButton);
		container.getChildren().add(allButton);
		
		titledPane.setContent(container);
		getChildren().add(titledPane);
		
		// create the "only receive messages from contacts" checkbox
		contactsOnlyCheck = new CheckBox();
		contactsOnlyCheck.setText(I18n.translate("AllowOnlyConts"));
		
		boolean contOnly = user.isContactsOnly();
		// The checkbox starts from the user's current flag, so reopening the dialog shows the
		// stored value.
		contactsOnlyCheck.setSelected(contOnly);
		
		// Wrapping lets a long translation fit the width of the pane.
		contactsOnlyCheck.setWrapText(true);
		getChildren().add(contactsOnlyCheck);
	}

}
