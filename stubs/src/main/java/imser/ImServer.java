/*
 * Stand-in for the IM server (service IMSER) behind the DesktopFX NetServer (stubs/). A separate program:
 *     java -cp target/imclient.jar imser.ImServer PORT
 * It listens on PORT on the loopback address, speaks the frames of the NetServer channel stand-in
 * (cl.pelnorex.desktopfx.netserver.NetServerChannel) and answers the IMSER transactions that the client
 * sends, with the fields that layouts.txt (cl/pelnorex/desktopfx/layout) gives; file data travels in the
 * client's own IM text encoding (TextCodec).
 * Its users come from users.txt beside this class; groups, contacts, states, conversations and files
 * live in memory for the server's run. It publishes on IMSERVER when it stops.
 */
package imser;

import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.TextCodec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ImServer implements Closeable
{
    private static final Logger logger = Logger.getLogger(ImServer.class.getName());
    private static final int OK = 35;
    private static final int REFUSED = 36;
    private static final int OFFLINE = 0;
    private static final int ONLINE = 1;
    private static final int PRIVACY_CONTACTS = 1;
    private static final int PRIVACY_ALL = 2;
    /** The fields of a user in a message, in the order of users.txt. */
    private static final String[] USER_FIELDS = {"USERNAME", "GIVENNAMES", "FATHERNAME", "MOTHERNAME", "COMPANYNAME"};
    private static final String[] PRIVATE_FIELDS = {"JOBTITLE", "WORKSTREET", "WORKCOUNTY", "WORKCITY", "WORKCOUNTRY", "WORKPHONE", "WORKFAX", "EMAIL"};

    /** A transaction that the server refuses, with the reason. */
    private static final class Refusal extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        Refusal(String reason)
        {
            super(reason);
        }
    }

    private static final class User
    {
        /** user name, given names, father name, mother name, company, job title, street, county, city, country, phone, fax, e-mail */
        final String[] data;
        final Map<String, Group> groups = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();
        int state = OFFLINE;
        int privacy;
        boolean contactsOnly;
        String serviceId;

        User(String[] data)
        {
            this.data = data;
        }

        String name()
        {
            return data[0];
        }
    }

    private static final class Group
    {
        final String id;
        String title;
        final Set<String> contacts = new LinkedHashSet<>();

        Group(String id, String title)
        {
            this.id = id;
            this.title = title;
        }
    }

    private static final class Conversation
    {
        final String id;
        final Set<String> members = new LinkedHashSet<>();

        Conversation(String id)
        {
            this.id = id;
        }
    }

    private static final class SharedFile
    {
        final String id;
        final String name;
        final int size;
        final String sessionId;
        final String member;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean published;

        SharedFile(String id, String name, int size, String sessionId, String member)
        {
            this.id = id;
            this.name = name;
            this.size = size;
            this.sessionId = sessionId;
            this.member = member;
        }
    }

    /** The rest of a list of users that comes a page at a time, and whose eyes see the users' states. */
    private static final class UserList
    {
        final Deque<User> rest;
        final User viewer;

        UserList(List<User> users, User viewer)
        {
            this.rest = new ArrayDeque<>(users);
            this.viewer = viewer;
        }
    }

    /** A client's connection: {"X", id, transaction, message}, {"S", subject} and {"U", subject} come in. */
    private final class Connection implements Runnable
    {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;
        final Set<String> subjects = new HashSet<>();

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }

        @Override
        public void run()
        {
            try
            {
                for (;;)
                {
                    Object[] frame = (Object[])in.readObject();
                    NetServerMessage reply = null;
                    synchronized (ImServer.this)
                    {
                        if ("X".equals(frame[0])) {reply = execute((String)frame[2], (NetServerMessage)frame[3]);}
                        else if ("S".equals(frame[0])) {subjects.add((String)frame[1]);}
                        else {subjects.remove(frame[1]);}
                    }
                    if (reply != null) {send(new Object[] {"R", frame[1], reply});}
                }
            }
            catch (IOException | ClassNotFoundException e)
            {
                connections.remove(this);
                try {socket.close();}
                catch (IOException ignored) {/* closed anyway */}
            }
        }

        synchronized void send(Object[] frame)
        {
            try
            {
                out.writeObject(frame);
                out.reset();
                out.flush();
            }
            catch (IOException e) {/* the reader sees the connection end */}
        }
    }

    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> services = new HashMap<>();
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<Integer, UserList> lists = new HashMap<>();
    private final Map<String, SharedFile> files = new HashMap<>();
    private int lastId;
    private boolean closed;

    /** Listens on the port (0 takes a free one) of the loopback address. */
    public ImServer(int port) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ImServer.class.getResourceAsStream("users.txt"), StandardCharsets.UTF_8)))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                if (line.isBlank() || line.startsWith("#")) {continue;}
                User user = new User(line.split("\t"));
                Group group = new Group(newId("G"), "Contacts");
                user.groups.put(group.id, group);
                users.put(user.name(), user);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "IM server").start();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -cp target/imclient.jar imser.ImServer PORT");
            System.exit(2);
        }
        ImServer server = new ImServer(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("IM server listening on " + server.serverSocket.getLocalSocketAddress());
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Publishes on IMSERVER, then stops. */
    @Override
    public void close()
    {
        synchronized (this)
        {
            if (closed) {return;}
            closed = true;
            publish("IMSERVER", new NetServerMessage());
        }
        try {serverSocket.close();}
        catch (IOException ignored) {/* closed anyway */}
        for (Connection connection : connections)
        {
            try {connection.socket.shutdownOutput();} // the client reads what was sent, then closes
            catch (IOException ignored) {/* closed already */}
        }
    }

    private void accept()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                Thread thread = new Thread(connection, "IM server connection");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                if (!serverSocket.isClosed()) {logger.log(Level.WARNING, "Could not accept a connection", e);}
            }
        }
    }

    /** Executes a transaction, [host.]IMSER.Name; the message, with its reply code, is the reply. */
    private NetServerMessage execute(String transaction, NetServerMessage m)
    {
        try
        {
            handle(transaction.substring(transaction.lastIndexOf('.') + 1), m);
            m.setReply(OK, null);
        }
        catch (Refusal e)
        {
            m.setReply(REFUSED, e.getMessage());
        }
        catch (RuntimeException e)
        {
            logger.log(Level.WARNING, "Could not execute " + transaction, e);
            m.setReply(REFUSED, e.toString());
        }
        return m;
    }

    private void handle(String name, NetServerMessage m)
    {
        switch (name)
        {
            case "NewService": newService(m); break;
            case "EndService": endService(m.getString("SERVICEID")); break;
            case "GetGroups": getGroups(m); break;
            case "GetContacts":
            {
                User user = caller(m);
                page(m, users(group(user, m.getString("GROUPID")).contacts), user);
                break;
            }
            case "SearchUsers":
            {
                User user = caller(m);
                String groupId = m.getString("GROUPID");
                Set<String> excluded = groupId == null || groupId.isEmpty() ? Set.of() : group(user, groupId).contacts;
                page(m, search(m, user, excluded), user);
                break;
            }
            case "ServiceUsers":
            case "SessionUsers": nextPage(m, m.getInteger("LASTUSER")); break;
            case "AddContact":
            case "RemoveContact":
            case "AllowBlock": changeContact(name, m); break;
            case "AddGroup":
            case "RenameGroup":
            case "RemoveGroup": changeGroup(name, m); break;
            case "ChangeState": changeState(m); break;
            case "GetUserPrivate": getUserPrivate(m); break;
            case "NewSession":
            {
                User user = caller(m);
                Conversation conversation = new Conversation(newId("C"));
                conversation.members.add(user.name());
                conversations.put(conversation.id, conversation);
                m.setString("SESSIONID", conversation.id);
                m.setString("MEMBERNAME", user.name());
                break;
            }
            case "InviteMember": inviteMember(m); break;
            case "RejectInvitation":
            {
                User user = caller(m);
                publishInvitation(conversation(m), user, 1, m.getString("REASON"));
                break;
            }
            case "JoinSession":
            {
                Conversation conversation = conversation(m);
                User user = user(m.getString("MEMBERNAME"));
                conversation.members.add(user.name());
                publishInvitation(conversation, user, 0, null);
                page(m, users(conversation.members), user);
                break;
            }
            case "SearchMembers":
            {
                User user = user(m.getString("MEMBERNAME"));
                page(m, search(m, user, conversation(m).members), user);
                break;
            }
            case "SessionText":
            case "SessionMessage": publish(conversation(m).id, m); break;
            case "NewSendFile":
            case "SendFile":
            case "NewReceiveFile":
            case "ReceiveFile": transferFile(name, m); break;
            case "EndSession": endSession(m); break;
            default: throw new Refusal("Unknown transaction " + name);
        }
    }

    private void newService(NetServerMessage m)
    {
        User user = user(m.getString("USERNAME"));
        if (user.serviceId != null)
        {
            NetServerMessage end = message("IMS_ENDSERVICE");
            end.setString("SERVICEID", user.serviceId);
            publish(user.serviceId, end);
            services.remove(user.serviceId);
        }
        user.serviceId = newId("S");
        services.put(user.serviceId, user.name());
        if (user.state == OFFLINE) {user.state = ONLINE;}
        m.setString("SERVICEID", user.serviceId);
        putUser(m, 0, user, null);
        putSettings(m, user);
        publishUser(user, false);
    }

    private void endService(String serviceId)
    {
        String name = services.remove(serviceId);
        if (name == null) {return;} // ended already
        User user = users.get(name);
        user.serviceId = null;
        user.state = OFFLINE;
        publishUser(user, false);
    }

    private void getGroups(NetServerMessage m)
    {
        User user = caller(m);
        m.setNull("GROUPS", -1);
        int i = 0;
        for (Group group : user.groups.values())
        {
            if (i == m.getField("GROUPS").getOccurs()) {break;}
            m.setString("GROUPID", i, group.id);
            m.setString("GROUPTITLE", i++, group.title);
        }
    }

    private void changeContact(String name, NetServerMessage m)
    {
        User user = caller(m);
        User contact = user(m.getString("USERNAME"));
        if ("RemoveContact".equals(name)) {group(user, m.getString("GROUPID")).contacts.remove(contact.name());}
        else
        {
            if ("AddContact".equals(name)) {group(user, m.getString("GROUPID")).contacts.add(contact.name());}
            Integer blocked = m.getInteger("BLOCKED");
            if (blocked != null && blocked != 0) {user.blocked.add(contact.name());}
            else {user.blocked.remove(contact.name());}
        }
        putUser(m, 0, contact, user);
    }

    private void changeGroup(String name, NetServerMessage m)
    {
        User user = caller(m);
        String title = m.getString("GROUPTITLE");
        Group group = "AddGroup".equals(name) ? new Group(newId("G"), title) : group(user, m.getString("GROUPID"));
        if ("RemoveGroup".equals(name))
        {
            if (user.groups.size() <= 1) {throw new Refusal("The last group cannot be removed");}
            user.groups.remove(group.id);
        }
        else
        {
            if (title == null || title.isEmpty()) {throw new Refusal("The group needs a title");}
            for (Group other : user.groups.values())
            {
                if (other != group && other.title.equalsIgnoreCase(title)) {throw new Refusal("The group \u00ab" + title + "\u00bb already exists");}
            }
            group.title = title;
            user.groups.put(group.id, group);
        }
        m.setString("GROUPID", group.id);
        m.setString("GROUPTITLE", group.title);
    }

    private void changeState(NetServerMessage m)
    {
        User user = caller(m);
        if (!m.isNull("USERSTATE", 0)) {user.state = m.getInteger("USERSTATE");}
        if (!m.isNull("CONTACTSONLY", 0)) {user.contactsOnly = m.getInteger("CONTACTSONLY") != 0;}
        if (!m.isNull("PRIVACY", 0)) {user.privacy = m.getInteger("PRIVACY");}
        m.setInteger("USERSTATE", user.state);
        putSettings(m, user);
        publishUser(user, true);
    }

    private void getUserPrivate(NetServerMessage m)
    {
        User user = caller(m);
        User contact = user(m.getString("USERNAME"));
        if (contact.privacy != PRIVACY_ALL && !(contact.privacy == PRIVACY_CONTACTS && isUnblockedContact(contact, user)))
        {
            throw new Refusal(contact.name() + " does not show personal information to you");
        }
        for (int i = 0; i < PRIVATE_FIELDS.length; i++) {m.setString(PRIVATE_FIELDS[i], contact.data[5 + i]);}
    }

    private void inviteMember(NetServerMessage m)
    {
        Conversation conversation = conversation(m);
        User inviter = user(m.getString("MEMBERNAME"));
        User invitee = users.get(m.getString("USERNAME"));
        String reason = invitee == null ? "Unknown user"
                : invitee.serviceId == null ? "The user is offline"
                : invitee.blocked.contains(inviter.name()) ? "The user does not accept your invitations"
                : invitee.contactsOnly && !hasContact(invitee, inviter) ? "The user only talks with contacts"
                : null;
        if (reason != null)
        {
            m.setInteger("REJECTED", 1);
            m.setString("REASON", reason);
            if (invitee != null) {putUser(m, 0, invitee, inviter);}
            else {m.setInteger("USERSTATE", OFFLINE);}
            return;
        }
        NetServerMessage invitation = message("IMC_INVITATION");
        invitation.setString("SERVICEID", invitee.serviceId);
        invitation.setString("SESSIONID", conversation.id);
        invitation.setString("MEMBERNAME", inviter.name());
        putUser(invitation, 0, inviter, invitee);
        invitation.setInteger("REJECTED", 0);
        publish(invitee.serviceId, invitation);
        m.setInteger("REJECTED", 0);
    }

    private void transferFile(String name, NetServerMessage m)
    {
        if ("NewSendFile".equals(name))
        {
            Conversation conversation = conversation(m);
            SharedFile file = new SharedFile(newId("F"), m.getString("FILEDATA"), m.getInteger("FILESIZE"), conversation.id, m.getString("MEMBERNAME"));
            files.put(file.id, file);
            m.setString("FILEID", file.id);
            publishFile(file);
            return;
        }
        SharedFile file = files.get(m.getString("FILEID"));
        if (file == null) {throw new Refusal("Unknown file");}
        if ("SendFile".equals(name))
        {
            byte[] part = TextCodec.decode(m.getString("FILEDATA"));
            if (part.length != m.getInteger("PARTSIZE")) {throw new Refusal("The file part arrived corrupted");}
            file.data.write(part, 0, part.length);
            publishFile(file);
        }
        else if ("NewReceiveFile".equals(name))
        {
            m.setInteger("FILESIZE", file.size);
        }
        else
        {
            byte[] data = file.data.toByteArray();
            int offset = m.getInteger("FILESIZE");
            if (offset < 0 || offset > data.length) {throw new Refusal("The file has no part at " + offset);}
            int size = Math.min(m.getInteger("PARTSIZE"), data.length - offset);
            m.setString("FILEDATA", TextCodec.encode(Arrays.copyOfRange(data, offset, offset + size), size));
            m.setInteger("PARTSIZE", size);
        }
    }

    /** Once all of it is in, tells the conversation of the file. */
    private void publishFile(SharedFile file)
    {
        if (file.published || file.data.size() < file.size) {return;}
        file.published = true;
        NetServerMessage offer = message("IMC_FILETRANSFER");
        offer.setString("SESSIONID", file.sessionId);
        offer.setString("MEMBERNAME", file.member);
        offer.setString("FILEID", file.id);
        offer.setString("FILEDATA", file.name);
        offer.setInteger("FILESIZE", file.size);
        publish(file.sessionId, offer);
    }

    private void endSession(NetServerMessage m)
    {
        Conversation conversation = conversations.get(m.getString("SESSIONID"));
        String member = m.getString("MEMBERNAME");
        if (conversation == null || !conversation.members.remove(member)) {return;} // not a member: nothing to leave
        NetServerMessage end = message("IMC_ENDSESSION");
        end.setString("SESSIONID", conversation.id);
        end.setString("MEMBERNAME", member);
        publish(conversation.id, end);
        if (conversation.members.isEmpty())
        {
            conversations.remove(conversation.id);
            files.values().removeIf(file -> file.sessionId.equals(conversation.id));
        }
    }

    /** The users that match every filter given in occurrence 0 of USERS, less the asking user and the excluded. */
    private List<User> search(NetServerMessage m, User asker, Collection<String> excluded)
    {
        List<User> found = new ArrayList<>();
        for (User user : users.values())
        {
            boolean match = user != asker && !excluded.contains(user.name());
            for (int i = 0; match && i < USER_FIELDS.length; i++)
            {
                String filter = m.getString(USER_FIELDS[i]);
                match = filter == null || user.data[i].toLowerCase().contains(filter.toLowerCase());
            }
            if (match) {found.add(user);}
        }
        return found;
    }

    private void page(NetServerMessage m, List<User> list, User viewer)
    {
        int id = ++lastId;
        lists.put(id, new UserList(list, viewer));
        nextPage(m, id);
    }

    /** The next page of a list; LASTUSER names the list while more follow, and is 0 on its last page. */
    private void nextPage(NetServerMessage m, Integer id)
    {
        UserList list = lists.get(id);
        if (list == null) {throw new Refusal("The list is no longer kept");}
        m.setNull("USERS", -1);
        for (int i = 0, n = m.getField("USERS").getOccurs(); i < n && !list.rest.isEmpty(); i++) {putUser(m, i, list.rest.remove(), list.viewer);}
        if (list.rest.isEmpty()) {lists.remove(id);}
        m.setInteger("LASTUSER", list.rest.isEmpty() ? 0 : id);
    }

    /** A user's fields, with the state that the viewer sees (the true one when viewer is null). */
    private static void putUser(NetServerMessage m, int i, User user, User viewer)
    {
        for (int f = 0; f < USER_FIELDS.length; f++) {m.setString(USER_FIELDS[f], i, user.data[f]);}
        boolean hidden = viewer != null && user.contactsOnly && !isUnblockedContact(user, viewer);
        m.setInteger("USERSTATE", i, hidden ? OFFLINE : user.state);
        if (m.getLayout().getField("BLOCKED") != null) {m.setInteger("BLOCKED", i, viewer != null && viewer.blocked.contains(user.name()) ? 1 : 0);}
    }

    private static void putSettings(NetServerMessage m, User user)
    {
        m.setInteger("CONTACTSONLY", user.contactsOnly ? 1 : 0);
        m.setInteger("PRIVACY", user.privacy);
    }

    /** Publishes IMS_USER to whoever has the user as contact and, with toConversations, to the user's conversations. */
    private void publishUser(User user, boolean toConversations)
    {
        for (User watcher : users.values())
        {
            if (watcher.serviceId == null || !hasContact(watcher, user)) {continue;}
            NetServerMessage publication = message("IMS_USER");
            publication.setString("SERVICEID", watcher.serviceId);
            putUser(publication, 0, user, watcher);
            putSettings(publication, user);
            publish(watcher.serviceId, publication);
        }
        for (Conversation conversation : toConversations ? conversations.values() : List.<Conversation>of())
        {
            if (!conversation.members.contains(user.name())) {continue;}
            NetServerMessage publication = message("IMS_USER");
            putUser(publication, 0, user, null);
            putSettings(publication, user);
            publish(conversation.id, publication);
        }
    }

    private void publishInvitation(Conversation conversation, User user, int rejected, String reason)
    {
        NetServerMessage publication = message("IMC_INVITATION");
        publication.setString("SESSIONID", conversation.id);
        publication.setString("MEMBERNAME", user.name());
        putUser(publication, 0, user, null);
        publication.setInteger("REJECTED", rejected);
        publication.setString("REASON", reason);
        publish(conversation.id, publication);
    }

    /** Sends the publication to every connection subscribed to its subject. */
    private void publish(String subject, NetServerMessage publication)
    {
        for (Connection connection : connections)
        {
            if (connection.subjects.contains(subject)) {connection.send(new Object[] {"P", subject, publication});}
        }
    }

    private static boolean hasContact(User owner, User other)
    {
        return owner.groups.values().stream().anyMatch(group -> group.contacts.contains(other.name()));
    }

    private static boolean isUnblockedContact(User owner, User other)
    {
        return hasContact(owner, other) && !owner.blocked.contains(other.name());
    }

    private User caller(NetServerMessage m)
    {
        String name = services.get(m.getString("SERVICEID"));
        if (name == null) {throw new Refusal("The IM service is not open");}
        return users.get(name);
    }

    private User user(String name)
    {
        User user = name == null ? null : users.get(name);
        if (user == null) {throw new Refusal("Unknown user " + name);}
        return user;
    }

    private List<User> users(Collection<String> names)
    {
        List<User> list = new ArrayList<>();
        for (String name : names) {list.add(users.get(name));}
        return list;
    }

    private static Group group(User user, String groupId)
    {
        Group group = user.groups.get(groupId);
        if (group == null) {throw new Refusal("Unknown group " + groupId);}
        return group;
    }

    private Conversation conversation(NetServerMessage m)
    {
        Conversation conversation = conversations.get(m.getString("SESSIONID"));
        if (conversation == null) {throw new Refusal("Unknown conversation");}
        return conversation;
    }

    private static NetServerMessage message(String layoutName)
    {
        NetServerMessage message = new NetServerMessage();
        message.setLayout(Layout.get(layoutName));
        return message;
    }

    private String newId(String prefix)
    {
        return prefix + ++lastId;
    }
}
