package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.talk.Talk;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Notification dialog for incoming invitations in the IM client.
 */
public final class InvitationPrompt extends VBox {

	/**
	 * Creates an instance of the invitation prompt.
	 * @param talk IM talk for which the prompt is being shown.
	 * @param member User sending an invitation.
	 */
	public InvitationPrompt(Talk talk, Contact member) {
		// The member is checked first so a missing contact fails here with a named message, before
		// any node is built.
		if (member == null) {
			throw new NullPointerException("member is null");
		}
		
		// set up container
		setAlignment(Pos.CENTER);
		setStyle("-fx-background-color: -fx-background;");

		VBox vb = new VBox();
		vb.setStyle("-fx-border-color: -fx-text-box-border; -fx-border-radius: 5;");
		vb.setPadding(new Insets(5, 5, 5, 5));
		vb.setAlignment(Pos.CENTER);
		vb.setMaxWidth(200);
		
		// show contact
		
		Label label = new Label();
		label.setText(member.getFullName());
		// A null family and a negative size keep the default font and size; only the weight
		// becomes bold.
		label.setFont(Font.font(null, FontWeight.BOLD, -1));
		vb.getChildren().add(label);
		
		// show prompt
		
		label = new Label();
		label.setText(I18n.translate("WantsToTalk"));
		vb.getChildren().add(label);
		
		// show buttons
		
		HBox hb = new HBox(5);
		hb.setAlignment(Pos.CENTER);
		hb.setPadding(new Insets(10, 0, 0, 0));
		
		Button btn = new Button(I18n.translate("Accept"));
		btn.setOnAction(evt -> talk.activate());
		// Enter accepts the invitation and Escape declines it.
		btn.setDefaultButton(true);
		hb.getChildren().add(btn);
		
		btn = new Button(I18n.translate("NotNow"));
		btn.setOnAction(evt -> {
			// send rejection automatically
			String rejectMessage = null;
			
			try {
				// determine rejection message
				if (rejectMessage == null || rejectMessage.isEmpty()) {
					// Falls back to the configured rejection text; if that is null, the REASON
					// field is left out of the request.
					rejectMessage = talk.options.getRejectMessage();
				}
				
				// notify user who has been invited to talk
				ImTalkSession session = talk.session;
				NetServerMessage request = new NetServerMessage();
				request.setLayout(session.client.getLayout("IMC_INVITATION"));
				request.setString("SERVICEID", session.imService.serviceId);
				request.setString("SESSIONID", session.sessionId);
				if (rejectMessage != null) {
					request.setString("REASON", rejectMessage);
				}
				
				// reply code 35 signals success
				NetServerMessage reply = session.sendRequest("RejectInvitation", request);
				// Any other reply code counts as a failure, so the talk task is not terminated.
				if (reply.getReplyCode() != 35) {
					throw new ImException(I18n.translate("CouldNotReject", reply.getData()));
				}
				
				// close window
				talk.task.terminate(false);
			} catch (Throwable ex) {
				// The error is shown over the talk and the prompt stays, so the user can decline
				// again.
				Dialog.showError(talk, ex);
				return;
			}
		});
		btn.setCancelButton(true);
		hb.getChildren().add(btn);
		
		vb.getChildren().add(hb);
		
		getChildren().add(vb);
	}
	
}
