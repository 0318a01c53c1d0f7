// Stand-in for the personal-data sync server (com.miui.milk): a small HTTPS server on 127.0.0.1 that stores per account what it is sent.
package milkserver;

import com.google.protobuf.MessageLite;
import com.miui.milk.model.CalllogProtos2;
import com.miui.milk.model.CommonProtos.ActionType;
import com.miui.milk.model.ContactProtos2;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.model.NoteProtos;
import com.miui.milk.model.SmsProtos;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.model.WifiProtos;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers "/milk/ping", "/milk/save", "/milk/read" and "/milk/findlost" as HttpTransport posts
 * them: a gzip SyncRoot in, a gzip SyncRoot out. The account is the one whose token signIn gave
 * and the request names in its M_SECRET header; any other token is refused with 401. save stores
 * the contacts, groups, SMS, calls, note folders, notes and Wi-Fi networks it is sent (a new one
 * gets a numeric guid, a deleted contact is kept as lost) and answers each with its luid and guid;
 * read answers the items asked for by guid, else every item stored since the M_WATERMARK_ORIGINAL
 * it is given, and a Metadata request with the counts and dates; findlost answers the lost contacts.
 * Every answer carries the account's current watermark in M_WATERMARK. Start it, then set the system
 * property "milk.sync.server" to "localhost:" + getPort() before the transport is loaded.
 */
public class MilkSyncServer {
    private final HttpsServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private volatile CountDownLatch mHeld = new CountDownLatch(0);

    public MilkSyncServer(InputStream keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(keyStore, password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/milk/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Signs the user in (creating the account on first use) and returns a new token for it. */
    public synchronized String signIn(String user) {
        if (!mAccounts.containsKey(user)) {
            mAccounts.put(user, new Account());
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user);
        return token;
    }

    /** Ends every sign-in of the user, as a password changed elsewhere does. */
    public synchronized void signOut(String user) {
        mTokens.values().removeIf(user::equals);
    }

    /** Answers nothing until the latch returned is counted down, as over a slow network. */
    public CountDownLatch hold() {
        mHeld = new CountDownLatch(1);
        return mHeld;
    }

    /** Everything that the user's account holds now. */
    public synchronized SyncRoot stored(String user) {
        return mAccounts.get(user).answer("read", SyncRoot.newBuilder()
                .setAddressBook(ContactProtos2.AddressBook.getDefaultInstance())
                .setMmsSms(SmsProtos.MmsSms.getDefaultInstance())
                .setCalllog(CalllogProtos2.Calllog.getDefaultInstance())
                .setNote(NoteProtos.Notes.getDefaultInstance()).build(), 0, null, user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            mHeld.await();
            String path = exchange.getRequestURI().getPath();
            String what = path.substring(path.lastIndexOf('/') + 1);
            if ("ping".equals(what)) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            SyncRoot answer;
            long watermark;
            synchronized (this) {
                String user = mTokens.get(exchange.getRequestHeaders().getFirst("M_SECRET"));
                if (user == null) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                Account account = mAccounts.get(user);
                String since = exchange.getRequestHeaders().getFirst("M_WATERMARK_ORIGINAL");
                answer = account.answer(what, SyncRoot.parseFrom(new GZIPInputStream(exchange.getRequestBody())),
                        since == null ? 0 : Long.parseLong(since), exchange.getRequestHeaders().getFirst("M_IMSI"),
                        user);
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                watermark = account.mRevision;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                answer.writeTo(gzip);
            }
            exchange.getResponseHeaders().set("M_WATERMARK", String.valueOf(watermark));
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** What one account has stored. */
    private static final class Account {
        long mRevision;
        long mNextGuid = 1;
        long mLastDate;
        long mWifiDate;
        String mImsi;
        WifiProtos.Wifi mWifi = WifiProtos.Wifi.getDefaultInstance();
        final Table<ContactProtos2.Contact> mContacts = new Table<ContactProtos2.Contact>(
                ContactProtos2.Contact::getGuid, ContactProtos2.Contact::getActionType,
                (c, guid) -> c.toBuilder().setGuid(guid).build());
        final Table<ContactProtos2.Group> mGroups = new Table<ContactProtos2.Group>(
                ContactProtos2.Group::getGuid, ContactProtos2.Group::getActionType,
                (g, guid) -> g.toBuilder().setGuid(guid).build());
        final Table<SmsProtos.Sms> mSms = new Table<SmsProtos.Sms>(SmsProtos.Sms::getGuid,
                SmsProtos.Sms::getActionType, (s, guid) -> s.toBuilder().setGuid(guid).build());
        final Table<CalllogProtos2.Call> mCalls = new Table<CalllogProtos2.Call>(CalllogProtos2.Call::getGuid,
                CalllogProtos2.Call::getActionType, (c, guid) -> c.toBuilder().setGuid(guid).build());
        final Table<NoteProtos.NoteFolder> mFolders = new Table<NoteProtos.NoteFolder>(
                NoteProtos.NoteFolder::getGuid, NoteProtos.NoteFolder::getActionType,
                (f, guid) -> f.toBuilder().setGuid(guid).build());
        final Table<NoteProtos.NoteEntity> mNotes = new Table<NoteProtos.NoteEntity>(
                NoteProtos.NoteEntity::getGuid, NoteProtos.NoteEntity::getActionType,
                (n, guid) -> n.toBuilder().setGuid(guid).build());

        SyncRoot answer(String what, SyncRoot request, long since, String imsi, String user) {
            SyncRoot.Builder answer = SyncRoot.newBuilder();
            if ("save".equals(what)) {
                mLastDate = System.currentTimeMillis();
                if (request.hasMmsSms() || request.hasCalllog()) {
                    mImsi = imsi;
                }
                if (request.hasWifi()) {
                    mWifi = request.getWifi();
                    mWifiDate = mLastDate;
                    mRevision++;
                }
                since = -1;
            } else if ("findlost".equals(what)) {
                ContactProtos2.AddressBook.Builder lost = ContactProtos2.AddressBook.newBuilder();
                for (ContactProtos2.Contact contact : mContacts.mLost.values()) {
                    lost.addContact(contact);
                }
                return answer.setAddressBook(lost).build();
            } else if (!"read".equals(what)) {
                return null;
            }
            if (request.hasAddressBook()) {
                ContactProtos2.AddressBook book = request.getAddressBook();
                ContactProtos2.AddressBook.Builder books = ContactProtos2.AddressBook.newBuilder();
                mGroups.answer(this, book.getGroupList(), since).forEach(books::addGroup);
                mContacts.answer(this, book.getContactList(), since).forEach(books::addContact);
                answer.setAddressBook(books);
            }
            if (request.hasMmsSms()) {
                SmsProtos.MmsSms.Builder messages = SmsProtos.MmsSms.newBuilder();
                mSms.answer(this, request.getMmsSms().getSmsList(), since).forEach(messages::addSms);
                answer.setMmsSms(messages);
            }
            if (request.hasCalllog()) {
                CalllogProtos2.Calllog.Builder calls = CalllogProtos2.Calllog.newBuilder();
                mCalls.answer(this, request.getCalllog().getCallList(), since).forEach(calls::addCall);
                answer.setCalllog(calls);
            }
            if (request.hasNote()) {
                NoteProtos.Notes.Builder notes = NoteProtos.Notes.newBuilder();
                mFolders.answer(this, request.getNote().getFolderList(), since).forEach(notes::addFolder);
                mNotes.answer(this, request.getNote().getNoteList(), since).forEach(notes::addNote);
                answer.setNote(notes);
            }
            if (request.hasWifi() && since >= 0) {
                answer.setWifi(mWifi);
            }
            if (request.hasMetadata()) {
                answer.setMetadata(metadata(user));
            }
            return answer.build();
        }

        /** Type 1 holds what belongs to the account, type 2 what belongs to the phone number (IMSI). */
        private MetadataProtos.Metadata metadata(String user) {
            MetadataProtos.Metadata.Builder metadata = MetadataProtos.Metadata.newBuilder();
            metadata.addContainer(MetadataProtos.Container.newBuilder().setType(1).setResourceId(user)
                    .addResource(resource(1, mContacts.mLive.size(), mContacts.mLastDate))
                    .addResource(resource(4, mWifi.getWifiConfigList().size(), mWifiDate))
                    .addResource(resource(5, mNotes.mLive.size(), mNotes.mLastDate)));
            if (mImsi != null) {
                metadata.addContainer(MetadataProtos.Container.newBuilder().setType(2).setResourceId(mImsi)
                        .addResource(resource(2, mCalls.mLive.size(), mCalls.mLastDate))
                        .addResource(resource(3, mSms.mLive.size(), mSms.mLastDate)));
            }
            if (mLastDate > 0) {
                metadata.setLastDate(mLastDate);
            }
            return metadata.build();
        }

        /** A kind of item that the account holds: its count and the time of its last backup (ms). */
        private static MetadataProtos.Resource resource(int type, long counts, long lastDate) {
            return MetadataProtos.Resource.newBuilder().setType(type).setCounts(counts).setLastDate(lastDate).build();
        }
    }

    /** One kind of item, by guid: the live ones with the revision of their last change, and the lost. */
    private static final class Table<T extends MessageLite> {
        /** When the items were last saved (ms). */
        long mLastDate;
        final Map<String, T> mLive = new LinkedHashMap<String, T>();
        final Map<String, Long> mRevisions = new HashMap<String, Long>();
        final Map<String, T> mLost = new LinkedHashMap<String, T>();
        private final Function<T, String> mGuid;
        private final Function<T, ActionType> mAction;
        private final BiFunction<T, String, T> mWithGuid;

        Table(Function<T, String> guid, Function<T, ActionType> action, BiFunction<T, String, T> withGuid) {
            mGuid = guid;
            mAction = action;
            mWithGuid = withGuid;
        }

        /**
         * since -1 stores the items (a save) and answers each with its guid; otherwise it answers
         * the items asked for by guid, or with none asked for, those changed after since.
         */
        List<T> answer(Account account, List<T> items, long since) {
            List<T> answer = new ArrayList<T>();
            if (since < 0) {
                mLastDate = account.mLastDate;
            }
            for (T item : items) {
                String guid = mGuid.apply(item);
                if (since >= 0) {
                    T stored = mLive.containsKey(guid) ? mLive.get(guid) : mLost.get(guid);
                    if (stored != null) {
                        answer.add(stored);
                    }
                } else if (mAction.apply(item) == ActionType.DELETE) {
                    T gone = mLive.remove(guid);
                    if (gone != null) {
                        mLost.put(guid, gone);
                        account.mRevision++;
                        answer.add(item);
                    }
                } else {
                    if (guid.isEmpty() || mAction.apply(item) == ActionType.NEW) {
                        guid = String.valueOf(account.mNextGuid++);
                    }
                    item = mWithGuid.apply(item, guid);
                    mLive.put(guid, item);
                    mLost.remove(guid);
                    mRevisions.put(guid, ++account.mRevision);
                    answer.add(item);
                }
            }
            if (since >= 0 && items.isEmpty()) {
                for (Map.Entry<String, T> item : mLive.entrySet()) {
                    if (mRevisions.get(item.getKey()) > since) {
                        answer.add(item.getValue());
                    }
                }
            }
            return answer;
        }
    }
}
