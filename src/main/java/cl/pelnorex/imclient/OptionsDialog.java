package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.im.UserPrivacy;
import cl.pelnorex.imclient.options.InvitationAction;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Options dialog for the IM client.
 */
public final class OptionsDialog extends Stage {
	
	/** Pane for general conversation settings. */
	private final GeneralSettingsPane conversationsPane;
	
	/** Pane for notification settings. */
	private final SoundsSettingsPane notificationsPane;
	
	/** Pane for incoming conversation invitation settings. */
	private final InvitationSettingsPane invitationsPane;
	
	/** Pane for user privacy settings. */
	private final PrivacyPane privacyPane;
	
	/** Desktop task that launched this dialog. */
	private final DesktopTask desktopTask;
	
	/** Current IM service state. */
	private final ImServiceClient imService;
	
	/** The options to be edited. */
	private final ImOptions options;
	
	/**
	 * Creates an instance of the options dialog.
	 * @param task Task that is creating the dialog.
	 * @param options Options to edit.
	 * @param imService Current IM service state.
	 */
	private OptionsDialog(DesktopTask task, ImOptions options, ImServiceClient imService) throws Exception {
		desktopTask = task;
		this.options = options;
		this.imService = imService;
		
		initOwner(task.getStage());
		setTitle(I18n.translate("Options"));
		initStyle(StageStyle.DECORATED);
		// Centering waits until the window is shown, because its width and height are only known
		// then.
		setOnShown(evt -> centerOnOwner(evt));
		// The owner and the modality must be set before the stage is first shown.
		initModality(Modality.APPLICATION_MODAL);
		
		getIcons().add(task.getImage("window32"));
	
		// create main pane
		VBox mainPane = new VBox();
		mainPane.setPrefWidth(400);
		
		//
		// create tab pane
		//
		
		TabPane tabPane = new TabPane();
		tabPane.setSide(Side.TOP);
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		
		// conversations tab
		
		Tab tab = new Tab(I18n.translate("Conversations"));
		conversationsPane = new GeneralSettingsPane(options);
		tab.setContent(conversationsPane);
		
		tabPane.getTabs().add(tab);
		
		// invitation settings tab
		
		tab = new Tab(I18n.translate("Invitations"));
		invitationsPane = new InvitationSettingsPane(options);
		tab.setContent(invitationsPane);
		
		tabPane.getTabs().add(tab);
		
		// notifications tab
		
		tab = new Tab(I18n.translate("Notifications"));
		notificationsPane = new SoundsSettingsPane(options);
		tab.setContent(notificationsPane);
		
		tabPane.getTabs().add(tab);
		
		// privacy tab
		
		tab = new Tab(I18n.translate("Privacy"));
		privacyPane = new PrivacyPane(imService);
		tab.setContent(privacyPane);
		
		tabPane.getTabs().add(tab);
		
		mainPane.getChildren().add(tabPane);
		
		//
		// create buttons
		//
		
		HBox buttons = new HBox(5);
		buttons.setAlignment(Pos.CENTER);
		buttons.setPadding(new Insets(0, 10, 10, 10));
		
		Button btn = new Button(I18n.translate("Accept"));
		btn.setOnAction(evt -> saveOptions(evt));
		btn.setDefaultButton(true);
		btn.setMinWidth(70);
		buttons.getChildren().add(btn);
		
		btn = new Button(I18n.translate("Cancel"));
		btn.setOnAction(evt -> hide());
		btn.setCancelButton(true);
		btn.setMinWidth(70);
		buttons.getChildren().add(btn);
		
		mainPane.getChildren().add(buttons);
		
		//
		// finalize
		//  
		
		setScene(new Scene(mainPane));
		
		setMinHeight(300);
		setMinWidth(410);
		sizeToScene();
	}
	
	//
	// Private methods
	//
	
	/** Centers this window on top of its owner. */
	private void centerOnOwner(WindowEvent evt) {
		Window owner = getOwner();
		
		if (owner != null) {
			// center popup on the owner window
			
			double ownerWidth = owner.getWidth();
			double ownerHeight = owner.getHeight();
	
			// For example, an owner at x = 100 that is 800 wide and a dialog 410 wide give x = 100
			// + (800 - 410) / 2 = 295.
			setX(owner.getX() + (ownerWidth - getWidth()) / 2);
			setY(owner.getY() + (ownerHeight - getHeight()) / 2);
		}
	}
	
	/** Stores the options set by the user. */
	private void saveOptions(ActionEvent evt) {
		try {
			// update privacy settings
			UserPrivacy privacy;
			
			// If no radio is selected, the privacy is saved as NONE.
			if (privacyPane.contactsButton.isSelected()) {
				privacy = UserPrivacy.CONTACTS;
			}
			else if (privacyPane.allButton.isSelected()) {
				privacy = UserPrivacy.ALL;
			}
			else {
				privacy = UserPrivacy.NONE;
			}
			
			boolean contactsOnly = privacyPane.contactsOnlyCheck.isSelected();
			// Called before currentUser is read below.
			imService.checkInitialized();
			
			// The server is contacted only when privacy or the contacts-only flag differs from the
			// current user. Otherwise only the local options are saved.
			if (imService.currentUser.getPrivacy() != privacy || imService.currentUser.isContactsOnly() != contactsOnly) {
				NetServerMessage request = new NetServerMessage();
				request.setLayout(imService.client.getLayout("IMS_USER"));
				request.setString("SERVICEID", imService.serviceId);
				request.setInteger("CONTACTSONLY", contactsOnly ? 1 : 0);
				request.setInteger("PRIVACY", privacy.id);
				request.setNull("USERSTATE");
				
				// reply code 35 signals success
				NetServerMessage reply = imService.executeTransaction("ChangeState", request);
				// A failed reply throws before any local option is changed, and the dialog stays
				// open.
				if (reply.getReplyCode() != 35) {
					throw new ImException(I18n.translate("CouldNotUpdState", reply.getData()));
				}
				
				// The local user takes its values from the reply, not from the pane, so it holds
				// what the server returned.
				imService.currentUser.setContactsOnly(reply.getInteger("CONTACTSONLY").intValue() != 0);
				imService.currentUser.setPrivacy(UserPrivacy.fromId(reply.getInteger("PRIVACY")));
				imService.callback.stateChanged(imService.currentUser.getState());
			}
			
			// update other IM options
			options.closeLast = conversationsPane.autoCloseBox.isSelected();
			options.keepLog = conversationsPane.saveConvsBox.isSelected();
			options.logDirText = conversationsPane.logsDirField.getText();
			
			if (invitationsPane.autoAcceptButton.isSelected()) {
				options.invitationAction = InvitationAction.ACCEPT;
			}
			else if (invitationsPane.autoDeclineButton.isSelected()) {
				options.invitationAction = InvitationAction.REJECT;
			}
			else {
				options.invitationAction = InvitationAction.ASK;
			}
			
			options.rejectText = invitationsPane.rejectionMessageField.getText();
			
			// let sounds pane update sound settings
			notificationsPane.saveSettings(options);
			
			// write settings to the profile under the user's account
			if (desktopTask == null) {
				throw new NullPointerException("task is null");
			}
			
			Settings settings = new Settings();
			settings.put("invitationAction", options.invitationAction.name());
			settings.put("notifyOnInvitation", options.notifyOnInvitation);
			settings.put("notifyOnMessage", options.notifyOnMessage);
			settings.put("soundsDisabled", options.soundsDisabled);
			settings.put("rejectText", options.rejectText);
			settings.put("logDirText", options.logDirText);
			settings.put("closeLast", options.closeLast);
			settings.put("keepLog", options.keepLog);
			
			// An event named E is stored under the keys "E.sound" (the sound id) and "E.notify".
			for (EventSoundSetting ess : options.getEventSettings().values()) {
				String baseKey = ess.event.name();
				settings.put(baseKey + ".sound", ess.sound.id);
				settings.put(baseKey + ".notify", ess.notify);
			}
			
			desktopTask.writeSettings(AccessLevel.USER, "options", settings);
			
			// done
			hide();
		} catch (Throwable ex) {
			// Any failure keeps the dialog open and shows the error over it.
			Dialog.showError(this, ex);
		}
	}
	
	//
	// Static methods
	//
	
	/**
	 * Shows the options dialog.
	 * @param task Task that is showing the dialog.
	 * @param options Options to edit.
	 * @param imService Current IM service state.
	 */
	public static void show(DesktopTask task, ImOptions options, ImServiceClient imService) throws Exception {
		// The arguments are checked here because the constructor dereferences task and imService
		// at once.
		if (task == null) {
			throw new NullPointerException("task is null");
		}
		
		if (options == null) {
			throw new NullPointerException("options is null");
		}
		
		if (imService == null) {
			throw new NullPointerException("IM service is null");
		}
		
		OptionsDialog dialog = new OptionsDialog(task, options, imService);
		// Blocks until Accept or Cancel hides the dialog.
		dialog.showAndWait();
	}

}
