/*
 * Keeps the client side of one multi-member chat session on a NetServer channel. The constructor
 * creates a channel client, and init either opens a new session on the server (when no session id
 * was given) or keeps the given one, then subscribes to that session's topic and to "IMSERVER".
 * Outgoing requests all pass through sendRequest, and any reply code other than 35 becomes an
 * ImException. Incoming publications reach onMessage, which updates the shared users map and
 * reports to the listener. shutdown undoes what init and the constructor registered, then tells
 * the server the member is leaving.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.netserver.ConnectionListener;
import cl.pelnorex.desktopfx.netserver.NetServerChannel;
import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.talk.Talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;

public final class ImTalkSession implements ImService {

    /**
     * Records are written under the Main class's logger name, not this class's.
     */
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    public final ImServiceClient imService;
    public final NetServerChannel channel;
    public final NetServerClient client;
    public final ConnectionListener connectionListener;
    /**
     * The handlers are kept in fields so that shutdown can pass the very same instances to
     * unsubscribe.
     */
    public final EventHandler<MulticastEvent> messageHandler;
    public final EventHandler<MulticastEvent> terminateHandler;

    private final ImService listener;
    private final DesktopTask task;

    public final String localUserId;
    public final Contact localUser;
    /**
     * Keyed by member id; the local user is never added, because joinSession and handleInvitation
     * both skip localUserId.
     */
    public final Map<String, Contact> users;
    /**
     * A lazily built cache of the users values, where null means stale; getOrAddUser and
     * removeUser reset it whenever membership changes.
     */
    private List<Contact> sortedUsers;

    /**
     * Offers are appended by onMessage and are not removed anywhere in this class.
     */
    public final List<FileOffer> fileTransfers;
    /**
     * Set when init creates the session or joinSession succeeds; onMessage reads it when a member
     * leaves to decide whether the task ends.
     */
    public boolean joined;

    /**
     * A null value here makes init ask the server for a new session and store the id it returns.
     */
    public String sessionId;

    /**
     * The view supplies both the listener that receives callbacks and the task that is terminated
     * when the session ends. A null view fails with a NullPointerException at view.task.
     */
    public ImTalkSession(Talk view, ImContext args) throws Exception {
        if (args == null) throw new NullPointerException("talk args is null");

        this.listener = view;
        this.task = view.task;
        this.imService = args.imService;
        this.sessionId = args.sessionId;
        this.localUser = imService.currentUser;
        this.localUserId = localUser.getID();

        this.fileTransfers = new ArrayList<>();
        this.users = new HashMap<>();
        this.joined = false;
        this.messageHandler = event -> onMessage(event);
        this.terminateHandler = event -> terminateOnEvent(event);

        this.channel = imService.channel;
        this.client = channel.createClient("Sample IM Talk", task);
        // Losing the channel connection ends the task. The listener is registered here, so only
        // shutdown removes it again.
        this.connectionListener = (channel, connected) -> {
            if (!connected) this.task.terminate(false);
        };
        channel.addListener(connectionListener);
    }

///////////////////////////////////////////////////////////////////////////////

    public final void init() throws Exception {
        if (sessionId == null) {
            NetServerMessage sent = new NetServerMessage();
            sent.setLayout(client.getLayout("IMC_NEWSESSION"));
            sent.setString("SERVICEID", imService.serviceId);
            sent.setString("MEMBERNAME", localUserId);
            NetServerMessage retr = sendRequest("NewSession", sent);
            // The server's reply data is passed to the translated message, so the error text can
            // show the server's reason.
            if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotInitSession", retr.getData()));
            sessionId = retr.getString("SESSIONID");
            // The creator counts as joined, so a later IMC_ENDSESSION never ends the task through
            // the "no members and not joined" case.
            joined = true;
        }
        // Subscribing comes after the id is known, because a new session has no topic name until
        // the NewSession reply arrives.
        client.subscribe(sessionId, messageHandler);
        client.subscribe("IMSERVER", terminateHandler);
    }

    public final void shutdown() throws Exception {
        // Unsubscribing and removing the connection listener happen before the connection check,
        // so they run even after a disconnect; only the EndSession request needs a live
        // connection.
        client.unsubscribe(sessionId, messageHandler);
        client.unsubscribe("IMSERVER", terminateHandler);
        channel.removeListener(connectionListener);
        if (!client.isConnected()) return;
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_ENDSESSION"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        NetServerMessage retr = sendRequest("EndSession", sent);
        // By this point the local cleanup is already done, so a failed reply leaves the session
        // detached locally but perhaps still open on the server.
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotEndSession", retr.getData()));
    }

///////////////////////////////////////////////////////////////////////////////

    public final void inviteMember(Contact user) throws Exception {
        if (user == null) throw new NullPointerException("user is null");
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_INVITATION"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        sent.setString("USERNAME", user.getID());
        // REJECTED goes out as 0, and the server may set it in the reply to report an immediate
        // refusal.
        sent.setInteger("REJECTED", 0);
        NetServerMessage retr = sendRequest("InviteMember", sent);
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotInvite", retr.getData()));
        // Only a refusal is handled from the reply. When REJECTED stays 0, the users map is
        // updated only if an IMC_INVITATION publication later reaches onMessage.
        if (retr.getInteger("REJECTED") != 0) {
            handleInvitation(retr);
        }
    }

///////////////////////////////////////////////////////////////////////////////

    public final void joinSession(String sessionId) throws Exception {
        // An empty id is refused the same way as null, and both raise a NullPointerException.
        if (sessionId == null || sessionId.isEmpty()) throw new NullPointerException("sessionID is null or empty");
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_JOINSESSION"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        NetServerMessage retr = sendRequest("JoinSession", sent);
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotJoin", retr.getData()));
        joined = true;

        // Members arrive in pages. Each reply carries a USERS array and LASTUSER, and a positive
        // LASTUSER asks for another round. With two pages, the loop reads page one, sees LASTUSER
        // above 0, fetches page two, then sees 0 or less and stops.
        while (true) {
            int numRecords = retr.getField("USERS").getOccurs();
            for (int nn = 0; nn < numRecords; nn++) {
                // The first null record ends the page, so any records after it are ignored.
                if (retr.isNull("USERS", nn)) break;
                String userId = retr.getString("USERNAME", nn);
                if (localUserId.equals(userId)) continue;
                Contact user = getOrAddUser(userId);
                user.setName(retr.getString("GIVENNAMES", nn));
                user.setFatherName(retr.getString("FATHERNAME", nn));
                user.setMotherName(retr.getString("MOTHERNAME", nn));
                user.setCompanyName(retr.getString("COMPANYNAME", nn));
                // Existing Contact objects are updated in place, so references the view already
                // holds see the new names and state.
                user.setState(UserState.fromId(retr.getInteger("USERSTATE", nn)));
            }
            if (retr.getInteger("LASTUSER") <= 0) break;
            // The reply object itself is sent back as the next SessionUsers request, so fields
            // such as SESSIONID and LASTUSER carry over unchanged. Only USERS is nulled first,
            // using index -1.
            retr.setNull("USERS", -1);
            retr = sendRequest("SessionUsers", retr);
            if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotUsers", retr.getData()));
        }
    }

///////////////////////////////////////////////////////////////////////////////

    public final List<Contact> getSortedUsers() {
        // The cached list is returned as it is, so every caller shares the same instance until
        // membership changes. Sorting compares getRevFullName without regard to case.
        if (sortedUsers == null) {
            sortedUsers = new ArrayList<>(users.values());
            Collections.sort(sortedUsers, (c1, c2) -> c1.getRevFullName().compareToIgnoreCase(c2.getRevFullName()));
        }
        return sortedUsers;
    }

///////////////////////////////////////////////////////////////////////////////

    @Override
    public final List<Contact> searchContacts(String groupId, String nameFilter, String fatherFilter, String motherFilter, String companyFilter, String userFilter, int maxRecords) throws Exception {
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_SEARCHMEMBERS"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        sent.setString("USERNAME", userFilter);
        sent.setString("GIVENNAMES", nameFilter);
        sent.setString("FATHERNAME", fatherFilter);
        sent.setString("MOTHERNAME", motherFilter);
        sent.setString("COMPANYNAME", companyFilter);
        NetServerMessage retr = sendRequest("SearchMembers", sent);
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotUsers", retr.getData()));
        // The results are new Contact objects that are never put into users, so a search does not
        // change session membership.
        List<Contact> result = new ArrayList<>();

        while (true) {
            int numRecords = retr.getField("USERS").getOccurs();
            for (int nn = 0; nn < numRecords; nn++) {
                if (retr.isNull("USERS", nn)) break;
                String userId = retr.getString("USERNAME", nn);
                if (localUserId.equals(userId)) continue;
                // The limit is checked before each add, and the local user is skipped without
                // counting. With maxRecords 2 and a first page of three other users, the third
                // record triggers the return; with maxRecords 0 the first non-local record returns
                // an empty list.
                if (result.size() >= maxRecords) return result;
                Contact user = new Contact(userId);
                user.setName(retr.getString("GIVENNAMES", nn));
                user.setFatherName(retr.getString("FATHERNAME", nn));
                user.setMotherName(retr.getString("MOTHERNAME", nn));
                user.setCompanyName(retr.getString("COMPANYNAME", nn));
                user.setState(UserState.fromId(retr.getInteger("USERSTATE", nn)));
                result.add(user);
            }
            // Later pages are fetched with the SessionUsers command by resending the reply, as
            // joinSession does.
            if (retr.getInteger("LASTUSER") <= 0) return result;
            retr.setNull("USERS", -1);
            retr = sendRequest("SessionUsers", retr);
            if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotUsers", retr.getData()));
        }
    }

///////////////////////////////////////////////////////////////////////////////

    public final void sendText(String text) throws Exception {
        if (text == null) throw new NullPointerException("text is null");
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_SESSIONTEXT"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        sent.setString("TEXT", text);
        NetServerMessage retr = sendRequest("SessionText", sent);
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotSendTxt", retr.getData()));
    }

///////////////////////////////////////////////////////////////////////////////

    public final void sendSessionMessage(String action, String targetName, String propsData) throws Exception {
        // A null action fails here too, through the isEmpty call.
        if (action.isEmpty()) throw new NullPointerException("action is null or empty");
        if (targetName == null) throw new NullPointerException("targetName is null"); // empty: every member
        NetServerMessage sent = new NetServerMessage();
        sent.setLayout(client.getLayout("IMC_SESSIONMESSAGE"));
        sent.setString("SESSIONID", sessionId);
        sent.setString("MEMBERNAME", localUserId);
        sent.setString("TARGETNAME", targetName);
        sent.setString("ACTION", action);
        // PROPS is sent as given, with no check for null or empty.
        sent.setString("PROPS", propsData);
        NetServerMessage retr = sendRequest("SessionMessage", sent);
        if (retr.getReplyCode() != 35) throw new ImException(I18n.translate("CouldNotSendMsg", retr.getData()));
    }

///////////////////////////////////////////////////////////////////////////////

    private void terminateOnEvent(MulticastEvent event) {
        // Any publication on the IMSERVER topic ends the task, whatever it contains.
        task.terminate(false);
    }

    /**
     * Dispatches on the layout name. A message with no layout, or with a name not listed here, is
     * ignored. Text, file offers and session messages from a member id that is not in users are
     * dropped without a callback.
     */
    private void onMessage(MulticastEvent event) {
        NetServerMessage message = event.getData(NetServerMessage.class);
        Layout layout = message.getLayout();
        if (layout == null) return;
        try {
            String layoutName = layout.getName();
            if ("IMS_USER".equals(layoutName)) {
                String userId = message.getString("USERNAME");
                Contact user = users.get(userId);
                if (user != null) {
                    user.setName(message.getString("GIVENNAMES"));
                    user.setFatherName(message.getString("FATHERNAME"));
                    user.setMotherName(message.getString("MOTHERNAME"));
                    user.setCompanyName(message.getString("COMPANYNAME"));
                    user.setState(UserState.fromId(message.getInteger("USERSTATE")));
                    // Updates for users outside the session are ignored, so memberUpdated fires
                    // only for current members.
                    listener.memberUpdated(user);
                }
            } else if ("IMC_INVITATION".equals(layoutName)) {
                handleInvitation(message);
            } else if ("IMC_SESSIONTEXT".equals(layoutName)) {
                String userId = message.getString("MEMBERNAME");
                Contact user = users.get(userId);
                if (user != null) {
                    String text = message.getString("TEXT");
                    listener.textReceived(user, text);
                }
            } else if ("IMC_FILETRANSFER".equals(layoutName)) {
                String userId = message.getString("MEMBERNAME");
                Contact user = users.get(userId);
                if (user != null) {
                    String fileId = message.getString("FILEID");
                    String fileName = message.getString("FILEDATA");
                    int fileSize = message.getInteger("FILESIZE");
                    // FILEDATA is passed to the offer in the file-name position.
                    FileOffer offer = new FileOffer(user, fileId, fileName, fileSize);
                    fileTransfers.add(offer);
                    listener.fileOffered(offer);
                }
            } else if ("IMC_SESSIONMESSAGE".equals(layoutName)) {
                String userId = message.getString("MEMBERNAME");
                Contact user = users.get(userId);
                if (user != null) {
                    String targetName = message.getString("TARGETNAME");
                    // An empty or missing target means the message goes to every member. Otherwise
                    // only the member whose id matches localUserId handles it.
                    if (targetName == null || targetName.isEmpty() || localUserId.equals(targetName)) {
                        String propsData = message.getString("PROPS");
                        if (propsData != null && !propsData.isEmpty()) {
                            // the properties are read but not handled
                        }
                        String action = message.getString("ACTION");
                        listener.messageReceived(user, action);
                    }
                }
            } else if ("IMC_ENDSESSION".equals(layoutName)) {
                String memberId = message.getString("MEMBERNAME");
                // An unknown member id gives a null Contact, which still reaches memberLeft. A
                // missing id throws from removeUser and ends up in the catch below.
                Contact user = removeUser(memberId);
                int size = users.size();
                // With joined set to false (a session the local user never joined), the task ends
                // once the last member leaves. In every other case the view is told who left and
                // how many remain.
                if (size == 0 && !joined) {
                    task.terminate(false);
                } else {
                    listener.memberLeft(user, size);
                }
            }

        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error receiving publication", e);
        }
    }

    /**
     * Serves both the synchronous reply from inviteMember and IMC_INVITATION publications, which
     * share the same field names.
     */
    private void handleInvitation(NetServerMessage message) throws Exception {
        if (message == null) throw new NullPointerException("message is null");
        String userId = message.getString("USERNAME");
        // A message with no user id is ignored without a callback.
        if (userId == null || userId.isEmpty()) return;
        if (message.getInteger("REJECTED") != 0) {
            // A refusing user gets a throwaway Contact for the callback and is never added to
            // users.
            Contact user = new Contact(userId);
            user.setName(message.getString("GIVENNAMES"));
            user.setFatherName(message.getString("FATHERNAME"));
            user.setMotherName(message.getString("MOTHERNAME"));
            user.setCompanyName(message.getString("COMPANYNAME"));
            user.setState(UserState.fromId(message.getInteger("USERSTATE")));
            listener.invitationRejected(user, message.getString("REASON"));
        } else {
            // An invitation naming the local user adds nothing and fires no callback.
            if (!localUserId.equals(userId)) {
                Contact member = getOrAddUser(userId);
                member.setName(message.getString("GIVENNAMES"));
                member.setFatherName(message.getString("FATHERNAME"));
                member.setMotherName(message.getString("MOTHERNAME"));
                member.setCompanyName(message.getString("COMPANYNAME"));
                member.setState(UserState.fromId(message.getInteger("USERSTATE")));
                listener.memberJoined(member);
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////

    private Contact getOrAddUser(String memberId) {
        // An empty id is refused with the same NullPointerException as null. A new member clears
        // the sorted cache so getSortedUsers rebuilds it.
        if (memberId == null || memberId.isEmpty()) throw new NullPointerException("memberID is null");
        Contact member = users.get(memberId);
        if (member == null) {
            member = new Contact(memberId);
            users.put(memberId, member);
            sortedUsers = null;
        }
        return member;
    }

    /**
     * Returns null for an id that is not present. The sorted cache is cleared only when something
     * was actually removed.
     */
    private Contact removeUser(String memberId) {
        if (memberId == null || memberId.isEmpty()) throw new NullPointerException("memberID is null");
        Contact member = users.remove(memberId);
        if (member != null) {
            sortedUsers = null;
        }
        return member;
    }

    /**
     * Every request in this class goes through here, so all replies come from imService's
     * executeTransaction.
     */
    public final NetServerMessage sendRequest(String commandName, NetServerMessage message) throws Exception {
        return imService.executeTransaction(commandName, message);
    }
}
