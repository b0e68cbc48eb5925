/*
 * Keeps a desktop task's instant-messaging session with a remote server: it opens a service when
 * the network channel connects and ends it when the channel drops or the task terminates. Each
 * request is a NetServerMessage built from a named layout and sent through executeTransaction, and
 * any reply code other than 35 is turned into an ImException. While a service is open, server
 * publications for the service id update cached contacts or forward invitations and service
 * endings to the callback. The contact and group caches, the current user and the service id are
 * shared state, which stopService resets and startService fills again.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.core.TaskEvent;
import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.netserver.ConnectionListener;
import cl.pelnorex.desktopfx.netserver.NetServerChannel;
import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.im.UserPrivacy;
import cl.pelnorex.imclient.im.UserState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;

public final class ImServiceClient implements ImService {

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    /**
     * Kept in fields so that the same handler instances are passed to subscribe in startService
     * and to unsubscribe in stopService.
     */
    private final EventHandler<MulticastEvent> publicationHandler;
    private final EventHandler<MulticastEvent> terminationHandler;
    private final ConnectionListener connectionListener;

    /**
     * Group cache keyed by group id; getOrCreateGroup adds to it and stopService clears it.
     */
    public final Map<String, ContactGroup> groups;
    /**
     * Contact cache keyed by user id, filled by getOrCreateUser from the new-service reply and
     * from IMS_USER publications.
     */
    public final Map<String, Contact> usersById;
    public final ImService callback;
    final NetServerChannel channel;
    public final NetServerClient client;

    private final DesktopTask task;
    private final String hostName;
    private final String serverName;
    private final String transactionPrefix;
    private final long executeTimeout;

    /**
     * Lazily built, title-sorted view of groups; null means it must be rebuilt on the next
     * getSortedGroups call.
     */
    public List<ContactGroup> sortedGroups;
    /**
     * Null whenever no service is open; stopService and checkInitialized rely on this.
     */
    public String serviceId;
    public Contact currentUser;

    public ImServiceClient(Main callback) throws Exception {
        super();

        this.callback = callback;
        this.task = callback.task;
        this.usersById = new HashMap<>();
        this.groups = new HashMap<>();
        // Negative settings are clamped to zero, so "-5" gives a timeout of 0; a non-numeric
        // setting makes Long.parseLong throw out of the constructor.
        this.executeTimeout = Math.max(Long.parseLong(callback.getSetting("execute.timeout", "3000")), 0L);

        this.hostName = callback.getSetting("server.host", "");
        this.serverName = callback.getSetting("server.name", "IMSER");
        // With server.host "h1" and the default server name the prefix is "h1.IMSER.", so the
        // transaction "NewService" is sent as "h1.IMSER.NewService"; without a host it becomes
        // "IMSER.NewService".
        if (this.hostName != null && !this.hostName.isEmpty()) {
            this.transactionPrefix = this.hostName + "." + this.serverName + ".";
        } else {
            this.transactionPrefix = this.serverName + ".";
        }

        /* stop the service when the task terminates */
        this.task.addEventHandler(TaskEvent.TASK_TERMINATED, event -> ImServiceClient.this.onTaskTerminated(event));

        /* create a new client and get its channel */
        String channelName = callback.getSetting("channel.name", "NetServer");
        this.client = this.task.createNetServerClient(channelName);
        this.publicationHandler = event -> ImServiceClient.this.onPublication(event);
        this.terminationHandler = event -> ImServiceClient.this.terminateTask(event);

        /* start (and stop) our service when the connection is established (or lost) */
        this.channel = this.client.getChannel();
        // Exceptions from starting or stopping are only logged here, so a failed NewService leaves
        // the client without a service until the next connection change.
        this.connectionListener = (channel, connected) -> {
            if (connected) {
                try {
                    ImServiceClient.this.startService();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error starting the IM service", e);
                }
            } else {
                try {
                    ImServiceClient.this.stopService();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error stopping the IM service", e);
                }
            }
        };
        this.channel.addListener(this.connectionListener);
    }

    /**
     * Removing the listener first stops a later connection change from starting a new service for
     * a task that is already gone.
     */
    private void onTaskTerminated(TaskEvent event) {
        try {
            this.channel.removeListener(this.connectionListener);
            this.stopService();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error terminating the IM service", e);
        }
    }

    /**
     * Ends the current service, and is also called by startService before every new service, so
     * repeated calls are harmless.
     */
    public final void stopService() throws Exception {
        // The caches are cleared even when no service is open, so a restart never keeps contacts
        // from an earlier session.
        this.groups.clear();
        this.usersById.clear();
        this.sortedGroups = null;
        this.currentUser = null;

        String serviceId;
        if ((serviceId = this.serviceId) == null) {
            return;
        }

        // Clearing the id before the network calls makes a second call return early, even if the
        // EndService request below throws.
        this.serviceId = null;
        this.client.unsubscribe(serviceId, this.publicationHandler);
        this.client.unsubscribe("IMSERVER", this.terminationHandler);
        // The callback sees OFFLINE before the server is told, and still sees it when the
        // connection is already broken.
        this.callback.stateChanged(UserState.OFFLINE);

        /* if the client connection is broken we return */
        if (!this.client.isConnected()) {
            return;
        }

        /* create the end service request */
        NetServerMessage request = new NetServerMessage();
        request.setLayout(this.client.getLayout("IMS_ENDSERVICE"));
        request.setString("SERVICEID", serviceId);

        /* post the request and check the reply */
        NetServerMessage reply = this.executeTransaction("EndService", request);
        // The local state is already cleared at this point, so a failed EndService only reports
        // the error.
        if (reply.getReplyCode() != 35) {
            throw new ImException(I18n.translate("CouldNotEndService", reply.getData()));
        }
    }

    /**
     * Any open service is ended first, then a new one is requested for the task's user, station
     * and host.
     */
    public final void startService() throws Exception {
        this.stopService();

        /* create the new service request for the given user */
        NetServerMessage request = new NetServerMessage();
        request.setLayout(this.client.getLayout("IMS_NEWSERVICE"));
        request.setString("USERNAME", this.task.getUser().getCode());
        request.setInteger("USERCODE", this.task.getUser().getProfileCode());
        request.setString("TERMINAL", this.task.getStation().getName());
        request.setString("HOSTNAME", this.hostName);

        /* post the request and check the reply */
        NetServerMessage reply = this.executeTransaction("NewService", request);
        if (reply.getReplyCode() != 35) {
            throw new ImException(I18n.translate("CouldNotRunService", reply.getData()));
        }

        /* retrieve the identity of the new service and the current user info */
        this.serviceId = reply.getString("SERVICEID");

        // The current user is also stored in usersById, so getOrCreateUser returns this same
        // object for that id afterwards.
        Contact user = this.getOrCreateUser(reply.getString("USERNAME"));
        this.currentUser = user;
        user.setName(reply.getString("GIVENNAMES"));
        user.setFatherName(reply.getString("FATHERNAME"));
        user.setMotherName(reply.getString("MOTHERNAME"));
        user.setCompanyName(reply.getString("COMPANYNAME"));
        user.setState(UserState.fromId(reply.getInteger("USERSTATE")));
        user.setBlocked(reply.getInteger("BLOCKED") != 0);
        user.setContactsOnly(reply.getInteger("CONTACTSONLY") != 0);
        user.setPrivacy(UserPrivacy.fromId(reply.getInteger("PRIVACY")));
        // Subscriptions are made only after serviceId is set, since the service id is the topic
        // that publications for this service arrive on.
        this.client.subscribe(this.serviceId, this.publicationHandler);
        this.client.subscribe("IMSERVER", this.terminationHandler);
        this.callback.stateChanged(this.currentUser.getState());
    }

    /**
     * Returns the cached list itself, not a copy; it stays valid until getOrCreateGroup adds a
     * group and resets it to null.
     */
    public final List<ContactGroup> getSortedGroups() {
        if (this.sortedGroups == null) {
            this.sortedGroups = new ArrayList<>(this.groups.values());
            // Sorting ignores case, so "beta" comes before "Gamma".
            Collections.sort(this.sortedGroups, (ContactGroup g1, ContactGroup g2) -> g1.title.compareToIgnoreCase(g2.title));
        }
        return this.sortedGroups;
    }

    /**
     * Searches the users known by the server.
     *
     * @param groupId group to get users from
     * @param givenNames filter using user given names
     * @param fatherName filter using father-name
     * @param motherName filter using mother-name
     * @param companyName filter using company/role
     * @param userName filter using username
     * @param maxUsersLimit maximum number of users to return
     * @return the found contacts, excluding the current user
     * @throws Exception if the service is not initialized or the search fails
     */
    @Override
    public final List<Contact> searchContacts(
            String groupId,
            String givenNames,
            String fatherName,
            String motherName,
            String companyName,
            String userName,
            int maxUsersLimit) throws Exception {
        /* check service initialization */
        this.checkInitialized();

        /* create the search request */
        NetServerMessage request = new NetServerMessage();
        // maxUsersLimit is not sent to the server; it is applied only while reading the replies
        // below.
        request.setLayout(this.client.getLayout("IMS_SEARCHUSERS"));
        request.setString("SERVICEID", this.serviceId);
        request.setString("GROUPID", groupId);
        request.setString("USERNAME", userName);
        request.setString("GIVENNAMES", givenNames);
        request.setString("FATHERNAME", fatherName);
        request.setString("MOTHERNAME", motherName);
        request.setString("COMPANYNAME", companyName);

        /* post the request and get then reply */
        NetServerMessage reply = this.executeTransaction("SearchUsers", request);
        if (reply.getReplyCode() != 35) {
            throw new ImException(I18n.translate("CouldNotListUsers", reply.getData()));
        }

        // checkInitialized has ensured currentUser is set, so this call cannot see a null user.
        String currentUserID = this.currentUser.getID();

        List<Contact> contacts = new ArrayList<>();

        for (;;) {
            /* process returned users, check if there is end of list mark */
            for (int i = 0, count = reply.getField("USERS").getOccurs(); i < count && !reply.isNull("USERS", i); i++) {
                String userID = reply.getString("USERNAME", i);

                /* do not set ourselves */
                if (currentUserID.equals(userID)) {
                    continue;
                }

                /* if reached the maxUsersLimit quit */
                if (contacts.size() >= maxUsersLimit) {
                    return contacts;
                }

                /* create the contact object */
                Contact contact = new Contact(userID);

                /* update the user info */
                contact.setName(reply.getString("GIVENNAMES", i));
                contact.setFatherName(reply.getString("FATHERNAME", i));
                contact.setMotherName(reply.getString("MOTHERNAME", i));
                contact.setCompanyName(reply.getString("COMPANYNAME", i));
                contact.setState(UserState.fromId(reply.getInteger("USERSTATE", i)));
                contact.setBlocked(reply.getInteger("BLOCKED", i) != 0);

                contacts.add(contact);
            }

            /* check if there is more users to retrieve from the server */
            if (reply.getInteger("LASTUSER") <= 0) {
                break;
            }

            /* clear the user list before requesting the next users */
            reply.setNull("USERS", -1);

            /* get new users */
            reply = this.executeTransaction("ServiceUsers", reply);
            if (reply.getReplyCode() != 35) {
                throw new ImException(I18n.translate("CouldNotListUsers", reply.getData()));
            }
        }
        return contacts;
    }

    /**
     * Any publication on the IMSERVER topic terminates the whole task, whatever its content.
     */
    private void terminateTask(MulticastEvent event) {
        this.task.terminate(false);
    }

    /**
     * Handles the publications posted to our service.
     */
    private void onPublication(MulticastEvent event) {
        // Publications without a layout or layout name, and layouts not named below, are ignored;
        // any error while handling one is only logged, so the event dispatch is not broken.
        NetServerMessage publication = event.getData(NetServerMessage.class);

        Layout layout = publication.getLayout();
        if (layout == null) {
            return;
        }

        try {
            String layoutName = layout.getName();
            if (layoutName == null) {
                return;
            }
            switch (layoutName) {
                case "IMS_USER": {
                    /* user update to the service */
                    if (this.currentUser == null) {
                        break;
                    }

                    String userID = publication.getString("USERNAME");
                    if (this.currentUser.getID().equals(userID)) {
                        break;
                    }

                    /* get or create the contact object */
                    Contact contact = this.getOrCreateUser(userID);

                    /* saves the old state */
                    UserState oldState = contact.getState();

                    /* update the user info */
                    contact.setName(publication.getString("GIVENNAMES"));
                    contact.setFatherName(publication.getString("FATHERNAME"));
                    contact.setMotherName(publication.getString("MOTHERNAME"));
                    contact.setCompanyName(publication.getString("COMPANYNAME"));
                    contact.setState(UserState.fromId(publication.getInteger("USERSTATE")));
                    contact.setBlocked(publication.getInteger("BLOCKED") != 0);
                    this.callback.contactStateChanged(contact, oldState);
                    break;
                }
                case "IMC_INVITATION": {
                    /* invitation to the service */
                    if (this.currentUser == null) {
                        break;
                    }

                    String userID = publication.getString("USERNAME");
                    if (this.currentUser.getID().equals(userID)) {
                        break;
                    }

                    /* create the contact object */
                    Contact contact = new Contact(userID);
                    contact.setName(publication.getString("GIVENNAMES"));
                    contact.setFatherName(publication.getString("FATHERNAME"));
                    contact.setMotherName(publication.getString("MOTHERNAME"));
                    contact.setCompanyName(publication.getString("COMPANYNAME"));
                    contact.setState(UserState.fromId(publication.getInteger("USERSTATE")));

                    /* we received an invitation */
                    String sessionID = publication.getString("SESSIONID");
                    this.callback.invitationReceived(sessionID, contact);
                    break;
                }
                case "IMS_ENDSERVICE":
                    /* service termination */
                    this.callback.serviceEnded();
                    break;
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error receiving publication", e);
        }
    }

    /**
     * Both serviceId and currentUser must be set; ImException is thrown here without a throws
     * clause, so it is unchecked.
     */
    public final void checkInitialized() {
        if (this.serviceId != null && this.currentUser != null) {
            return;
        }
        throw new ImException(I18n.translate("ServiceNotInit"));
    }

    /**
     * Both null and empty ids are rejected with NullPointerException; otherwise the same cached
     * Contact is returned for the same id.
     */
    public final Contact getOrCreateUser(String userID) {
        if (userID == null || userID.isEmpty()) {
            throw new NullPointerException("userID is null");
        }

        Contact user = this.usersById.get(userID);
        if (user == null) {
            user = new Contact(userID);
            this.usersById.put(userID, user);
        }
        return user;
    }

    public final ContactGroup getOrCreateGroup(String groupID) {
        if (groupID == null || groupID.isEmpty()) {
            throw new NullPointerException("groupID is null");
        }

        ContactGroup group = this.groups.get(groupID);
        if (group == null) {
            group = new ContactGroup(groupID);
            this.groups.put(groupID, group);

            /* reset sorted groups */
            this.sortedGroups = null;
        }
        return group;
    }

    /**
     * Every transaction name gets the host and server prefix and uses the configured timeout, so
     * callers pass only the short name such as "EndService".
     */
    public final NetServerMessage executeTransaction(String name, NetServerMessage request) throws Exception {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("transaction name is null or empty");
        } else if (request == null) {
            throw new NullPointerException("request message is null");
        }

        /* post the request and return */
        return this.client.execute(this.transactionPrefix + name, request, true, this.executeTimeout);
    }

}
