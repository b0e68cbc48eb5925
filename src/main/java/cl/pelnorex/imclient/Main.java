package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.jfx.DialogAction;
import cl.pelnorex.desktopfx.jfx.DialogOption;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImEvent;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.talk.Talk;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

// Manages the main panel of the Instant Messaging Desktop Task.
public final class Main extends BorderPane
implements ImService {

    final ObjectProperty<UserState> state; // Current user state.
    private final NoSessionPanel sessionPanel; // Panel when not connected.
    private final StatusBar statusBar; // Status bar.
    final ContactPane contactTree; // Contact tree hierarchy panel.
    final ImServiceClient imService; // IM service.
    final ImOptions options; // IM options.
    public final DesktopTask task; // Associated desktop task.

    // Creates a new instance.
    // task = Associated desktop task.
    // Throws Exception if an error occurs.
    public Main(final DesktopTask task) throws Exception {
        if (task == null) throw new NullPointerException("task is null");
        this.task = task;

        // Load the main definitions.
        state = new SimpleObjectProperty<>(UserState.OFFLINE);
        options = ImOptions.load(task);

        // Create the IM service.
        imService = new ImServiceClient(this);

        // Create the main menu.
        final VBox topPane = new VBox();
        final MainMenuBar mainMenu = new MainMenuBar(this);
        topPane.getChildren().add(mainMenu);

        // Create the main tool bar.
        final ActionToolBar actionBar = new ActionToolBar(this);
        topPane.getChildren().add(actionBar);

        this.setTop(topPane);

        // Create the center panel.
        final StackPane centerPane = new StackPane();

        this.contactTree = new ContactPane(this); // Contact tree hierarchy.
        centerPane.getChildren().add(contactTree);

        // Added after the contact tree so this panel starts on top of the stack.
        this.sessionPanel = new NoSessionPanel(this); // Panel when not connected.
        centerPane.getChildren().add(sessionPanel);

        this.setCenter(centerPane);

        // Create the status bar.
        this.statusBar = new StatusBar(this); // Status bar.
        this.setBottom(this.statusBar);

        // Configure the settings to be managed.
        this.setPrefSize(250, task.getWindow().getPage().getHeight() - 42);
        // The task's state is answered with its current settings object.
        task.addEventHandler(TaskEvent.TASK_STATE_REQUEST, e -> replyTaskState(e));

        // Force the initial refresh of the panel.
        Platform.runLater(() -> refreshGroups());
    }

    // Replies to the given request for state.
    private void replyTaskState(final TaskEvent e) {
        e.setTaskState(task.getSettings());
    }

    // Retrieves the value for the given configuration parameter.
    // key = Configuration key.
    // defaultValue = Default value if not found; may be null.
    // Returns the configuration value; null if the default is null.
    public final String getSetting(final String key, final String defaultValue) {
        return task.getSettings().getString(key, defaultValue);
    }

    // Refreshes the contact tree.
    final void refreshGroups() {
        try {
            // Refresh the tree.
            this.imService.startService();
            final ImServiceClient service = this.imService;
            service.checkInitialized();

            // The caches are emptied before any server call, so a failure later in the refresh
            // leaves them partly filled while the tree still shows the previous groups.
            service.groups.clear();
            service.usersById.clear();
            // The current user is put back right after clearing, so it is always present in
            // usersById after a refresh.
            service.usersById.put(service.currentUser.getID(), service.currentUser);

            final NetServerMessage inputMsg = new NetServerMessage();
            inputMsg.setLayout(service.client.getLayout("IMS_GETGROUPS"));
            inputMsg.setString("SERVICEID", service.serviceId);

            NetServerMessage outputMsg;
            if ((outputMsg = service.executeTransaction("GetGroups", inputMsg)).getReplyCode() != 35) {
                throw new ImException(I18n.translate("CouldNotListGroups", outputMsg.getData()));
            }
            // Stops at the first null GROUPS entry even when the occurrence count is larger, so
            // groups after a gap are never read.
            for (int j = 0, groups = outputMsg.getField("GROUPS").getOccurs(); j < groups && !outputMsg.isNull("GROUPS", j); j++) {
                final ContactGroup group = service.getOrCreateGroup(outputMsg.getString("GROUPID", j));
                group.setTitle(outputMsg.getString("GROUPTITLE", j));

                // Existing members are dropped first so contacts removed on the server do not
                // survive a refresh; sortedContacts is reset along with them.
                group.contactsById.clear();
                group.sortedContacts = null;
                final NetServerMessage inputMsg2 = new NetServerMessage();
                inputMsg2.setLayout(service.client.getLayout("IMS_GETCONTACTS"));
                inputMsg2.setString("SERVICEID", service.serviceId);
                inputMsg2.setString("GROUPID", group.groupId);

                NetServerMessage outputMsg2;
                if ((outputMsg2 = service.executeTransaction("GetContacts", inputMsg2)).getReplyCode() != 35) {
                    throw new ImException(I18n.translate("CouldNotListContacts", outputMsg2.getData()));
                }
                int page = 0;
                // Each group is read in at most 30 pages; contacts beyond that are not loaded and
                // no error is shown.
                for (; page < 30; page++) {
                    for (int i = 0, users = outputMsg2.getField("USERS").getOccurs(); i < users && !outputMsg2.isNull("USERS", i); i++) {
                        final Contact contact = service.getOrCreateUser(outputMsg2.getString("USERNAME", i));
                        contact.setName(outputMsg2.getString("GIVENNAMES", i));
                        contact.setFatherName(outputMsg2.getString("FATHERNAME", i));
                        contact.setMotherName(outputMsg2.getString("MOTHERNAME", i));
                        contact.setCompanyName(outputMsg2.getString("COMPANYNAME", i));
                        contact.setState(UserState.fromId(outputMsg2.getInteger("USERSTATE", i)));
                        contact.setBlocked(outputMsg2.getInteger("BLOCKED", i) != 0);
                        group.addContact(contact);
                    }
                    // A LASTUSER of zero or less marks the final page and ends paging for this
                    // group.
                    if (outputMsg2.getInteger("LASTUSER") <= 0) break;
                    // The reply itself is reused as the next request with its USERS entries
                    // nulled, so any paging fields it carries are sent back to the server.
                    outputMsg2.setNull("USERS", -1);
                    // Any reply code other than 35 for a follow-up page aborts the whole refresh
                    // through the catch below.
                    if ((outputMsg2 = service.executeTransaction("ServiceUsers", outputMsg2)).getReplyCode() == 35) continue;
                    throw new ImException(I18n.translate("CouldNotListUsers", outputMsg2.getData()));
                }
            }
            this.contactTree.setGroups(service.getSortedGroups());
            // Raising the tree hides the no-session panel, which sits on top from construction
            // until a refresh succeeds.
            this.contactTree.toFront();
        }
        // Show the error.
        catch (final Throwable e) {
            // Every failure, including runtime errors, ends here as an error dialog; nothing is
            // rethrown to the caller.
            Dialog.showError(this, e);
        }
    }

    // Disconnects this session.
    final void disconnect() {
        try {
            // Stop the IM service.
            this.sessionPanel.toFront();
            // The tree is emptied and hidden before stopping the service, so contacts are no
            // longer visible even if stopService throws.
            this.contactTree.tree.setRoot(null);
            this.imService.stopService();
        }
        // Show the error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Starts a new conversation.
    final void startChat() {
        try {
            // Get the selected contact.
            final Contact contact;
            if ((contact = this.contactTree.selectedContact()) == null) return;
            // Offline contacts cannot be chatted with; the call returns without any message.
            if (contact.getState() == UserState.OFFLINE) return;

            // Start the chat task.
            this.createTalkTask(contact, null, false);
        }
        // Show the error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Adds contacts to the IM service.
    final void addContacts() {
        try {
            // Get the target group.
            final ContactGroup group;
            List<Contact> selection;

            if ((group = this.contactTree.selectedGroup()) == null) return;

            // Show search dialog.
            selection = ContactSearchDialog.show(task, this.imService, group.groupId);
            // A cancelled dialog (null) or an empty selection changes nothing.
            if (selection == null || (selection.size() == 0)) return;

            // Add all selected contacts.
            for (final Contact u : selection) {
                final ImServiceClient service = this.imService;

                service.checkInitialized();
                final NetServerMessage inputMsg = new NetServerMessage();
                inputMsg.setLayout(service.client.getLayout("IMS_CONTACT"));
                inputMsg.setString("SERVICEID", service.serviceId);
                inputMsg.setString("GROUPID", group.groupId);
                inputMsg.setString("USERNAME", u.getID());
                // New contacts are always added unblocked.
                inputMsg.setInteger("BLOCKED", 0);

                NetServerMessage outputMsg;
                if ((outputMsg = service.executeTransaction("AddContact", inputMsg)).getReplyCode() != 35) {
                    throw new ImException(I18n.translate("CouldNotAddContact", outputMsg.getData()));
                }
                // The local contact is keyed by the USERNAME in the reply, not the one sent.
                final Contact contact = service.getOrCreateUser(outputMsg.getString("USERNAME"));

                group.addContact(contact);
                contact.setName(outputMsg.getString("GIVENNAMES"));
                contact.setFatherName(outputMsg.getString("FATHERNAME"));
                contact.setMotherName(outputMsg.getString("MOTHERNAME"));
                contact.setCompanyName(outputMsg.getString("COMPANYNAME"));
                contact.setState(UserState.fromId(outputMsg.getInteger("USERSTATE")));
                contact.setBlocked(outputMsg.getInteger("BLOCKED") != 0);
            }
            this.contactTree.refreshGroup(group);
        }
        // Show the error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Removes a contact from the IM service.
    final void removeContact() {
        try {
            // Get the selected contact.
            final Contact contact;
            final ContactGroup group;

            if ((contact = this.contactTree.selectedContact()) == null) return;
            // Both a contact and a group must be selected, since removal is per group.
            if ((group = this.contactTree.selectedGroup()) == null) return;

            // Confirm the action.
            if (Dialog.showConfirm(
                    this,
                    I18n.translate("ConfDelCont", contact.getFullName(), group.title),
                    I18n.translate("RemoveContact"),
                    DialogOption.YES_NO
            ) != DialogAction.YES) return;

            // Delete the contact.
            final ImServiceClient service = this.imService;

            service.checkInitialized();
            final NetServerMessage inputMsg = new NetServerMessage();
            inputMsg.setLayout(service.client.getLayout("IMS_CONTACT"));
            inputMsg.setString("SERVICEID", service.serviceId);
            inputMsg.setString("GROUPID", group.groupId);
            inputMsg.setString("USERNAME", contact.getID());

            NetServerMessage outputMsg;
            if ((outputMsg = service.executeTransaction("RemoveContact", inputMsg)).getReplyCode() != 35) {
                throw new ImException(I18n.translate("CouldNotDelContact", outputMsg.getData()));
            }
            if (contact == null) throw new NullPointerException("contact is null");
            // Only this group's membership changes; the contact stays in usersById and in other
            // groups.
            group.contactsById.remove(contact.getID());
            group.sortedContacts = null;
            this.contactTree.refreshGroup(group);
        }
        // Show the error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Create a new contact group.
    final void createGroup() {
        try {
            // Prompt for the name of the new group.
            final String title;
            if ((title = Dialog.showInput(this, I18n.translate("NewGroupName"), I18n.translate("CreateGroup"))) == null) return;
            if (title.isEmpty()) return;

            // Verify that the group name is not in use.
            for (final ContactGroup group : this.imService.getSortedGroups()) {
                // Names are compared case-insensitively and only against the locally cached
                // groups.
                if (title.equalsIgnoreCase(group.title)) {
                    Dialog.showMessage(this, I18n.translate("GroupExists", title), I18n.translate("CreateGroup"));
                    return;
                }
            }
            // Create the new group.
            final ImServiceClient service = this.imService;

            service.checkInitialized();
            final NetServerMessage inputMsg = new NetServerMessage();
            inputMsg.setLayout(service.client.getLayout("IMS_GROUP"));
            inputMsg.setString("SERVICEID", service.serviceId);
            inputMsg.setString("GROUPID", "");
            inputMsg.setString("GROUPTITLE", title);

            NetServerMessage outputMsg;
            if ((outputMsg = service.executeTransaction("AddGroup", inputMsg)).getReplyCode() != 35) {
                throw new ImException(I18n.translate("CouldNotCreGroup", outputMsg.getData()));
            }
            // The group is registered under the ID and title returned by the server.
            service.getOrCreateGroup(outputMsg.getString("GROUPID")).setTitle(outputMsg.getString("GROUPTITLE"));
            this.contactTree.setGroups(this.imService.getSortedGroups());
        }
        // Show error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Deletes the selected contact group.
    final void removeGroup() {
        try {
            // Get the selected group.
            final ContactGroup group;

            if ((group = this.contactTree.selectedGroup()) == null) return;

            // Verify that this is not the only group available.
            if (this.imService.getSortedGroups().size() <= 1) {
                Dialog.showMessage(this, I18n.translate("DelOnlyGroup", group.title), I18n.translate("DeleteGroup"));
                return;
            }
            // Confirm the action.
            if (Dialog.showConfirm(this, I18n.translate("ConfDelGroup", group.title), I18n.translate("DeleteGroup")) != DialogAction.YES) return;

            // Delete the group.
            final ImServiceClient service = this.imService;

            service.checkInitialized();
            final NetServerMessage inputMsg = new NetServerMessage();
            inputMsg.setLayout(service.client.getLayout("IMS_GROUP"));
            inputMsg.setString("SERVICEID", service.serviceId);
            inputMsg.setString("GROUPID", group.groupId);

            NetServerMessage outputMsg;
            if ((outputMsg = service.executeTransaction("RemoveGroup", inputMsg)).getReplyCode() != 35) {
                throw new ImException(I18n.translate("CouldNotDelGroup", outputMsg.getData()));
            }
            final String groupID = group.groupId;

            if (groupID == null || groupID.isEmpty()) throw new NullPointerException("groupID is null");
            // The sorted group cache is reset only when the group was actually present.
            if (service.groups.remove(groupID) != null) service.sortedGroups = null;
            this.contactTree.setGroups(this.imService.getSortedGroups());
        }
        // Show the error.
        catch (final Throwable e) {
            Dialog.showError(this, e);
        }
    }

    // Disconnects this session.
    @Override
    public final void serviceEnded() {
        // The end of the service is handled exactly like a user disconnect.
        this.disconnect();
    }

    // Sets the current service state.
    @Override
    public final void stateChanged(final UserState serviceState) throws Exception {
        if (serviceState == null) throw new NullPointerException("serviceState is null");
        this.state.set(serviceState);
    }

    // Manages status changes of the given contact.
    @Override
    public final void contactStateChanged(final Contact contact, final UserState previousState) throws Exception {
        // Verify the input arguments and send the notification.
        if (contact == null) throw new NullPointerException("contact is null");
        if (previousState == null) throw new NullPointerException("previousState is null");

        // Refresh the contact in the tree.
        contactTree.refreshUser(contact);

        // Is the user state transitioning from 'Offline' to 'Online'?
        if (previousState == UserState.OFFLINE && contact.getState() == UserState.ONLINE) {
            // Notify the user if sounds are enabled.
            if (!options.soundsDisabled) options.playSound(ImEvent.CONNECTED);
        }
    }

    // Manages conversation invitations.
    @Override
    public final void invitationReceived(final String sessionId, final Contact member) throws Exception {
        // Verify the input arguments.
        if (sessionId == null || sessionId.isEmpty()) throw new NullPointerException("sessionID is null or empty");

        // Decide what actions to take.
        switch (this.options.getInvitationAction()) {
            // Any unrecognized action falls through to ASK, so the user is prompted.
            default:
            case ASK:
                // Create a conversation task that asks the user.
                this.createTalkTask(member, sessionId, true);
                break;

            case REJECT: {
                // Notify the server that we refuse the invitation.
                final ImServiceClient service = this.imService;
                // The reject message is sent as the reason for declining.
                final String reason = this.options.getRejectMessage();

                service.checkInitialized();
                final NetServerMessage inputMsg = new NetServerMessage();
                inputMsg.setLayout(service.client.getLayout("IMC_INVITATION"));
                inputMsg.setString("SERVICEID", service.serviceId);
                inputMsg.setString("SESSIONID", sessionId);
                inputMsg.setString("REASON", reason);

                NetServerMessage outputMsg;
                if ((outputMsg = service.executeTransaction("RejectInvitation", inputMsg)).getReplyCode() != 35) {
                    throw new ImException(I18n.translate("CouldNotDecline", outputMsg.getData()));
                }
            } // end switch (REJECT)
            // This break ends the REJECT case; it sits outside the braced block.
            break;

            case ACCEPT:
                // Create a new conversation task.
                this.createTalkTask(member, sessionId, false);
                break;
        }
    }

    // Manages the creation of a new conversation task.
    // member = Other user to converse with.
    // sessionId = ID of the conversation session; may be null.
    // ask = Whether the user is asked before joining.
    // Returns the created task.
    private DesktopTask createTalkTask(final Contact member, final String sessionId, final boolean ask) {
        // Verify the input arguments.
        if (member == null) throw new NullPointerException("user is null");

        // Create the task context.
        final ImContext context = new ImContext();
        // Null when the chat starts locally from startChat; set when joining an invitation.
        context.sessionId = sessionId;
        context.imService = this.imService;
        context.options = this.options;
        context.ask = ask;
        context.member = member;

        // Create the conversation task.
        final String className = Talk.class.getName();
        final String taskTitle = I18n.translate("Conversation");

        // The Talk task is created by class name and receives the shared service and options
        // through the context.
        return task.createTask(null, className, taskTitle, context);
    }

} // end Main
