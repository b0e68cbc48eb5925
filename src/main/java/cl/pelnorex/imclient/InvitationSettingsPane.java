/*
 * Builds the invitation options panel from the ImOptions passed in. Three radio buttons share one
 * toggle group for accepting, declining or asking, and a titled text field holds the rejection
 * message. The accept and decline buttons and the message field are package-visible, while the ask
 * button is private. From outside the class, the ask choice can therefore only be seen as the
 * other two being unselected.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.options.InvitationAction;

import javafx.geometry.Insets;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The options pane for settings related to invitations.
 */
final class InvitationSettingsPane extends VBox {
    final RadioButton autoAcceptButton, autoDeclineButton;
    private final RadioButton askButton;
    final TextField rejectionMessageField;
    
    InvitationSettingsPane(final ImOptions options) {
        setSpacing(10.0);
        setPadding(new Insets(10, 10, 10, 10));
        
        final TitledPane onInvitationPane = new TitledPane();
        onInvitationPane.setText(I18n.translate("OnInvitation"));
        onInvitationPane.setCollapsible(false);
        
        final VBox onInvitationBox = new VBox(5.0);
        
        // Sharing one group means selecting any button deselects the others, so at most one action
        // is selected at a time.
        final ToggleGroup invitationToggle = new ToggleGroup();
        // A button starts selected only when it equals this value. A null value leaves all three
        // unselected until the user picks one.
        final InvitationAction initialAction = options.getInvitationAction();
        
        autoAcceptButton = new RadioButton();
        autoAcceptButton.setText(I18n.translate("AutoAccept"));
        autoAcceptButton.setSelected(initialAction == InvitationAction.ACCEPT);
        invitationToggle.getToggles().add(autoAcceptButton);
        onInvitationBox.getChildren().add(autoAcceptButton);
        
        autoDeclineButton = new RadioButton();
        autoDeclineButton.setText(I18n.translate("AutoDecline"));
        autoDeclineButton.setSelected(initialAction == InvitationAction.REJECT);
        invitationToggle.getToggles().add(autoDeclineButton);
        onInvitationBox.getChildren().add(autoDeclineButton);
        
        askButton = new RadioButton();
        askButton.setText(I18n.translate("AskWhat"));
        askButton.setSelected(initialAction == InvitationAction.ASK);
        invitationToggle.getToggles().add(askButton);
        onInvitationBox.getChildren().add(askButton);
        
        onInvitationPane.setContent(onInvitationBox);
        getChildren().add(onInvitationPane);
        
        final TitledPane rejectMessagePane = new TitledPane();
        rejectMessagePane.setText(I18n.translate("SendRejection"));
        rejectMessagePane.setCollapsible(false);
        
        final HBox rejectMessageBox = new HBox();
        rejectMessageBox.setPadding(new Insets(5, 5, 5, 5));
        
        // Prefilled with the stored message; nothing in this class writes the edited text back.
        rejectionMessageField = new TextField(options.getRejectMessage());
        HBox.setHgrow(rejectionMessageField, Priority.ALWAYS);
        rejectMessageBox.getChildren().add(rejectionMessageField);
        
        rejectMessagePane.setContent(rejectMessageBox);
        getChildren().add(rejectMessagePane);
    }
}
