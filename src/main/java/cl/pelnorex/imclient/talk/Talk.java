/*
 * Builds a chat conversation pane for one desktop task and acts as the session's callback target.
 * The constructor assembles a header (menu bar plus toolbar), a stacked body with the chat column
 * under an invitation overlay, and a status footer, then defers session startup to the JavaFX
 * thread. Session events append a name-and-time line plus a bold message body to both the visible
 * flow and a transcript, play sounds unless muted, and refresh the title and member list. Typed
 * text is split into chunks of at most 4000 characters, each sent and echoed locally. Terminating
 * the task closes the transcript and shuts the session down.
 */
package cl.pelnorex.imclient.talk;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.core.TaskWindowChangeListener;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.imclient.ChatStatusBar;
import cl.pelnorex.imclient.TalkToolBar;
import cl.pelnorex.imclient.FileTransferDialog;
import cl.pelnorex.imclient.TextCodec;
import cl.pelnorex.imclient.ContactSearchDialog;
import cl.pelnorex.imclient.FileOffer;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImEvent;
import cl.pelnorex.imclient.ImService;
import cl.pelnorex.imclient.ImTalkSession;
import cl.pelnorex.imclient.Contact;
import cl.pelnorex.imclient.ImOptions;
import cl.pelnorex.imclient.MemberList;
import cl.pelnorex.imclient.InvitationPrompt;
import cl.pelnorex.imclient.ImContext;
import cl.pelnorex.imclient.ChatLogWriter;
import cl.pelnorex.imclient.TalkMenuBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

/**
 * Implements TaskWindowChangeListener so the window can be placed beside its creator once, and
 * ImService so the session can report joins, departures, texts, actions and file offers.
 */
public final class Talk extends BorderPane implements TaskWindowChangeListener, ImService {

    /**
     * Used by onTaskTerminated, where errors are logged because the window is closing and an error
     * dialog would not help.
     */
    private static Logger LOGGER = Logger.getLogger(Talk.class.getName());

    /**
     * Gives each entry's time of day to the second, e.g. 14:05:09.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Kept in a field so the same handler instance can be removed from the creator later, because
     * a fresh lambda would not match the one registered.
     */
    private final EventHandler<TaskEvent> taskTerminatedHandler;

    /**
     * Starts from options.soundsDisabled and is checked before every sound. Its value is also
     * reported back to bell senders.
     */
    public final BooleanProperty muted;
    private final ScrollPane scrollPane;
    /**
     * Starts from options.keepLog and is read only at termination, when it is passed to
     * transcript.close.
     */
    public final BooleanProperty saveLog;
    private final ChatStatusBar footer;
    private final MemberList memberList;
    private final ChatLogWriter transcript;
    private final TextArea inputArea;
    private final TextFlow messageFlow;
    /**
     * Added above contentBox in the StackPane, so it covers the chat until contentBox.toFront() is
     * called.
     */
    private final InvitationPrompt overlay;
    public final ImTalkSession session;
    private final TalkMenuBar header;
    private final ImContext arguments;
    private final VBox contentBox;
    public final ImOptions options;
    public final DesktopTask task;
    /**
     * Set on the first window change so placement happens once, even if the creator turns out to
     * be absent.
     */
    private boolean windowPositioned;
    /**
     * Created lazily and shared by upload and download, so the directory chosen last is offered
     * next time.
     */
    private FileChooser fileChooser;

    /**
     * @throws Exception if an error occurs
     */
    public Talk(DesktopTask aTask) throws Exception {
        super();
        // The null check runs before any field is set, so a null task fails fast instead of
        // failing later on getArgument.
        if (aTask == null) {
            throw new NullPointerException("task is null");
        }
        task = aTask;
        transcript = new ChatLogWriter();

        // load arguments
        arguments = task.getArgument(ImContext.class);
        // The session receives this pane as its callback target, so ImService methods may be
        // called from here on.
        session = new ImTalkSession(this, arguments);
        options = arguments.options;
        saveLog = new SimpleBooleanProperty(options.keepLog);
        muted = new SimpleBooleanProperty(options.soundsDisabled);

        // load header
        VBox container = new VBox();
        header = new TalkMenuBar(this);
        container.getChildren().add(header);
        ContextMenu actionWidget = header.contextMenu;
        // The toolbar reuses the header's context menu rather than building its own.
        TalkToolBar toolbar = new TalkToolBar(this, actionWidget);
        container.getChildren().add(toolbar);
        setTop(container);

        // load body
        StackPane body = new StackPane();
        contentBox = new VBox(1);
        memberList = new MemberList(session);
        contentBox.getChildren().add(memberList);
        scrollPane = new ScrollPane();
        // Makes the message area take all spare vertical height, leaving the member list and input
        // row at their preferred sizes.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        messageFlow = new TextFlow();
        scrollPane.setContent(messageFlow);
        contentBox.getChildren().add(scrollPane);
        HBox inputPanel = new HBox(1);
        inputArea = new TextArea();
        inputArea.setPrefRowCount(1);
        HBox.setHgrow(inputArea, Priority.ALWAYS);
        inputArea.setStyle("-fx-background-radius: 0;");
        // Enter in the input area sends the message. Other keys are left to the TextArea.
        inputArea.setOnKeyPressed(event -> this.onKeyPressed(event));
        inputPanel.getChildren().add(inputArea);
        Button sendButton = new Button(I18n.translate("Send"));
        sendButton.setMinWidth(60d);
        // An unbounded max height lets the button stretch to the height of the input row.
        sendButton.setMaxHeight(Double.MAX_VALUE);
        sendButton.setOnAction(event -> this.onSendClicked(event));
        sendButton.setStyle("-fx-background-radius: 0;");
        inputPanel.getChildren().add(sendButton);
        contentBox.getChildren().add(inputPanel);
        body.getChildren().add(contentBox);
        // Added after contentBox, so the overlay starts in front of the chat.
        overlay = new InvitationPrompt(this, arguments.member);
        body.getChildren().add(overlay);
        setCenter(body);

        // load footer
        footer = new ChatStatusBar();
        setBottom(footer);

        // initialisation
        taskTerminatedHandler = event -> terminateTask(event);
        // Cleans up when this task ends.
        task.addEventHandler(TaskEvent.TASK_TERMINATED, event -> onTaskTerminated(event));
        // When the creator task ends, this task is ended too.
        task.getCreator().addEventHandler(TaskEvent.TASK_TERMINATED, taskTerminatedHandler);
        // Runs after the constructor returns, so the pane is complete and errors can be shown in a
        // dialog on it.
        Platform.runLater(this::startSession);
    }

    /**
     * Without a sessionId this side starts the conversation: the chat is brought in front and
     * arguments.member is invited. With a sessionId an invitation arrived, so a sound plays unless
     * muted, and the session is joined at once only when ask is false. Otherwise the overlay stays
     * in front.
     */
    private void startSession() {
        try {
            session.init();
            boolean active = arguments.sessionId != null;
            if (!active) {
                contentBox.toFront();
                session.inviteMember(arguments.member);
                return;
            }
            if (!muted.get()) {
                options.playSound(ImEvent.INVITATION);
            }
            if (!arguments.ask) {
                activate();
            }
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    private void terminateTask(TaskEvent event) {
        task.terminate(false);
    }

    /**
     * Detaches from the creator first, then closes the transcript (saving it if saveLog is set)
     * and shuts the session down. A failure in either is logged, not shown.
     */
    private void onTaskTerminated(TaskEvent anEvent) {
        try {
            task.getCreator().removeEventHandler(TaskEvent.TASK_TERMINATED,
                    taskTerminatedHandler);
            transcript.close(options, saveLog.get());
            session.shutdown();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error terminating talk task", e);
        }
    }

    /**
     * Any key other than Enter returns early. After a send the event is consumed so it goes no
     * further. If sendMessage throws, the event is not consumed and the error is shown.
     */
    private void onKeyPressed(KeyEvent event) {
        try {
            KeyCode code = event.getCode();
            if (code != KeyCode.ENTER) {
                return;
            }
            sendMessage();
            event.consume();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    private void onSendClicked(ActionEvent event) {
        try {
            sendMessage();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void onTaskWindowChanged(TaskWindow aWindow) {
        if (windowPositioned) {
            return;
        }
        windowPositioned = true;

        // prepare layout
        DesktopTask creator = task.getCreator();
        if (creator == null) {
            return;
        }
        TaskWindow creatorWindow = creator.getWindow();
        double x = creatorWindow.getX();
        double y = creatorWindow.getY();
        double w = creatorWindow.getWidth();
        setPrefSize(w + 30, creatorWindow.getHeight() - 32);
        x += w + 5;
        aWindow.setX(x);
        aWindow.setY(y);
    }

    /**
     * Affects only whether the transcript is kept at termination.
     */
    public final void toggleSaveLog() {
        saveLog.set(!saveLog.get());
    }

    /**
     * Opens contact search with an empty query. A null or empty selection does nothing; otherwise
     * each chosen contact is invited one by one.
     */
    public final void inviteMembers() {
        try {
            List<Contact> members = ContactSearchDialog.show(task, session, "");
            if (members != null && members.size() != 0) {
                for (Contact member : members) {
                    session.inviteMember(member);
                }
            }
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * Clears only the displayed messages; entries already written to the transcript stay. Focus
     * returns to the input.
     */
    public final void clearMessages() {
        try {
            messageFlow.getChildren().clear();
            inputArea.requestFocus();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * Cancelling the chooser returns without change. Otherwise the chosen file's folder becomes
     * the next initial directory, and the transfer dialog gets null where downloadFile passes the
     * offer.
     */
    public final void sendFile() {
        try {
            FileChooser dlg = getFileChooser();
            dlg.setTitle(I18n.translate("SelectUpFile"));
            File choice = dlg.showOpenDialog(task.getStage());
            if (choice == null) {
                return;
            }
            dlg.setInitialDirectory(choice.getParentFile());
            FileTransferDialog.showTransferDialog(task, session, choice, null);
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * Suggests the offered file name. An existing target file needs an explicit YES; any other
     * answer cancels.
     */
    public final void downloadFile(FileOffer anOffer) {
        try {
            FileChooser dlg = getFileChooser();
            dlg.setInitialFileName(anOffer.fileName);
            dlg.setTitle(I18n.translate("SelectDownFile"));
            File choice = dlg.showSaveDialog(task.getStage());
            if (choice == null) {
                return;
            }
            dlg.setInitialDirectory(choice.getParentFile());
            if (choice.exists()) {
                String title = I18n.translate("FileExists");
                String prompt = I18n.translate("ConfWriteFile");
                DialogAction action = Dialog.showConfirm(this, title, prompt);
                if (action != DialogAction.YES) {
                    return;
                }
            }
            FileTransferDialog.showTransferDialog(task, session, choice, anOffer);
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * The first call starts the chooser in TextCodec's default directory; later calls return the
     * same chooser.
     */
    private FileChooser getFileChooser() {
        if (this.fileChooser == null) {
            this.fileChooser = new FileChooser();
            File dir = TextCodec.getDefaultDirectory();
            this.fileChooser.setInitialDirectory(dir);
        }
        return this.fileChooser;
    }

    public final void toggleMuted() {
        muted.set(!muted.get());
    }

    /**
     * A null destination sends the "SoundBell" action with an empty user id and an empty payload.
     */
    public final void sendBell(Contact aDestUser) {
        try {
            String userId = aDestUser != null ? aDestUser.getID() : "";
            session.sendSessionMessage("SoundBell", userId, "");
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * Brings the chat in front of the overlay, joins the session named in the arguments, then
     * refreshes the title, bell recipients and member list.
     */
    public final void activate() {
        try {
            contentBox.toFront();
            session.joinSession(arguments.sessionId);
            updateTitle();
            inputArea.requestFocus();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void memberUpdated(Contact aMember) {
        if (aMember == null) {
            throw new NullPointerException("member is null");
        }
        memberList.setItems(null);
        memberList.setItems(memberList.members);
    }

    @Override
    public final void memberLeft(Contact aMember, int aRemaining) {
        try {
            if (aRemaining == 0 && options.closeLast) {
                task.terminate(false);
                return;
            }
            String message = I18n.translate("LeftConv");
            appendMessage(aMember, message);
            updateTitle();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void memberJoined(Contact aMember) {
        try {
            String message = I18n.translate("JoinConv");
            appendMessage(aMember, message);
            updateTitle();
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void invitationRejected(Contact aMember, String aReason) {
        try {
            String reason = aReason != null ? aReason.trim() : "";
            if (!reason.isEmpty()) {
                reason = ": " + reason;
            }
            String message = I18n.translate("DeclineInv", reason);
            appendMessage(aMember, message);
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }

    }

    @Override
    public final void textReceived(Contact aMember, String aMessage) {
        try {
            appendMessage(aMember, aMessage);
            if (muted.get()) {
                return;
            }
            options.playSound(ImEvent.MESSAGE);
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void messageReceived(Contact aMember, String anAction) {
        try {
            if ("SoundBell".equalsIgnoreCase(anAction)) {
                if (!muted.get()) {
                    options.playSound(ImEvent.ATTENTION);
                }
                String message = I18n.translate("CallingYou");
                appendMessage(aMember, message);
                String reply = muted.get() ? "TalkSound=0" : "TalkSound=1";
                session.sendSessionMessage("SoundBellReply", aMember.getID(), reply);
            } else if ("SoundBellReply".equalsIgnoreCase(anAction)) {
                String message = I18n.translate("ReceivedWakeup");
                appendMessage(aMember, message);
            } else {
                String message = I18n.translate("SentUnknown", anAction);
                appendMessage(aMember, message);
            }
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    @Override
    public final void fileOffered(FileOffer anOffer) {
        try {
            String fileName = anOffer.fileName;
            int sizeKb = anOffer.getSizeKb();
            String message = I18n.translate("SentFileSize", fileName, sizeKb);
            appendMessage(anOffer.sender, message);
            header.setFiles(session.fileTransfers);
        } catch (Throwable e) {
            Dialog.showError(this, e);
        }
    }

    /**
     * Uses one sorted member list for the bell menu, the member list and the title. Example:
     * members "ana" and "bo" give the translated "Conversation" text followed by ": ana, bo"; with
     * no members only the translated text is used.
     */
    private void updateTitle() {
        List<Contact> members = session.getSortedUsers();
        header.setBellRecipients(members);
        memberList.setMembers(members);
        StringBuilder membersText = new StringBuilder();
        for (Contact member : members) {
            if (membersText.length() > 0) {
                membersText.append(", ");
            }
            membersText.append(member.getID());
        }
        String str = membersText.toString();
        String title = I18n.translate("Conversation");
        if (str.length() > 0) {
            title += ": " + str;
        }
        task.getWindow().setTitle(title);
    }

    /**
     * Focus is returned to the input first. Empty input sends nothing. Only one trailing linefeed
     * is removed, so input of just "\n" becomes empty and the loop sends nothing. A 9000-character
     * text goes out as chunks of 4000, 4000 and 1000, each echoed under the local user.
     */
    private void sendMessage() throws Exception {

        // get message content
        inputArea.requestFocus();
        String text = inputArea.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        inputArea.clear();

        // remove linefeed at end
        int last = text.length() - 1;
        if (text.charAt(last) == '\n') {
            text = text.substring(0, last);
        }
        Contact member = session.localUser;

        // send message in chunks of at most 4000 characters
        for (int i = 0, n = text.length(), len; i < n; i += len) {
            len = n - i;
            if (len > 4000) {
                len = 4000;
            }
            String chunk = text.substring(i, i + len);
            session.sendText(chunk);
            appendMessage(member, chunk);
        }
    }

    /**
     * Writes to the transcript before touching the display, so an IOException from the transcript
     * leaves the message off screen and is handled by the caller. The header line is plain and the
     * tab-indented body is bold.
     */
    private void appendMessage(Contact member, String message) throws IOException {
        String memberText = member.getFullName();
        String timestamp = TIME_FORMAT.format(new Date());
        String info = memberText + " (" + timestamp + ")";
        transcript.writeEntry(info, message);
        Text memberTextNode = new Text(info + "\n");
        messageFlow.getChildren().add(memberTextNode);
        Text body = new Text("\t" + message + "\n");
        // A null family and a negative size ask JavaFX for its default family and size, changing
        // only the weight.
        body.setFont(Font.font(null, FontWeight.BOLD, -1));
        messageFlow.getChildren().add(body);
        // Scrolls to the bottom so the newest entry is visible.
        scrollPane.setVvalue(scrollPane.getVmax());
    }
}
