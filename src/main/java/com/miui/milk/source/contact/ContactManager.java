/*
 * Maps one raw contact in the contacts provider, together with its data rows, to and from a
 * Contact protocol-buffer message. Reading goes from load to loadRawContact, which fills the id,
 * source id, version and deleted flag. loadDataFields then walks every data row of that raw
 * contact and dispatches on its MIME type to a per-kind loader that appends to the shared builder.
 * Writing goes from add to a single raw-contact insert placed first in an operation list, then to
 * prepareDataFieldsOps, whose per-kind prepare methods append data-row inserts that point back at
 * that first operation; the whole list goes to the provider in one applyBatch call. The mIsSync
 * flag fixed at construction sets the sync-adapter query parameter on every write URI, decides
 * whether the guid is written as SOURCE_ID, and decides whether group memberships are written.
 */
package com.miui.milk.source.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.miui.milk.model.ContactProtos;
import com.miui.milk.model.ContactProtos.Contact;
import com.miui.milk.model.ContactProtos.Email.EmailType;
import com.miui.milk.model.ContactProtos.Event.EventType;
import com.miui.milk.model.ContactProtos.Group;
import com.miui.milk.model.ContactProtos.Im.ImType;
import com.miui.milk.model.ContactProtos.Im.ProtocolType;
import com.miui.milk.model.ContactProtos.Name;
import com.miui.milk.model.ContactProtos.Nickname.NicknameType;
import com.miui.milk.model.ContactProtos.Organization.OrganizationType;
import com.miui.milk.model.ContactProtos.Phone.PhoneType;
import com.miui.milk.model.ContactProtos.Postal;
import com.miui.milk.model.ContactProtos.Postal.PostalType;
import com.miui.milk.model.ContactProtos.Website.WebsiteType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no cursor between calls: each query opens and closes its own cursor, so one instance can
 * serve many loads and adds.
 */
public class ContactManager {

	private static final String TAG = "ContactManager";

	/**
	 * Kept only for creating GroupManager instances when group memberships are read or written;
	 * every direct query and batch goes through mResolver instead.
	 */
	protected Context mContext;
	protected ContentResolver mResolver;

	/**
	 * These table and column names are protected and not final, so a subclass can point the
	 * raw-contact queries, the add insert and exists at another table. setRawContactField still
	 * compares against the RawContacts names, and the data-row side always uses Data.CONTENT_URI.
	 */
	protected Uri CONTENT_URI = RawContacts.CONTENT_URI;
	protected String COLUMN_ID = RawContacts._ID;
	protected String COLUMN_ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;
	protected String COLUMN_ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
	protected String COLUMN_SOURCE_ID = RawContacts.SOURCE_ID;
	protected String COLUMN_DELETED = RawContacts.DELETED;
	protected String COLUMN_VERSION = RawContacts.VERSION;

	/**
	 * Read by every write path: it becomes the CALLER_IS_SYNCADAPTER query parameter, stops the
	 * guid from being written as SOURCE_ID, makes prepareDataFieldsOps look up an existing raw
	 * contact by guid, and turns off group-membership inserts.
	 */
	private boolean mIsSync = false;

	public ContactManager(Context context, boolean isSync) {
		mContext = context;
		mResolver = context.getContentResolver();
		mIsSync = isSync;
	}

	/**
	 * Returns null when no raw-contact row has this id; otherwise the builder from loadRawContact
	 * is filled with data rows and built. A row flagged deleted is still returned, with its
	 * deleted value set, because the query does not filter on that column.
	 */
	public Contact load(long id) throws IOException {
		Contact.Builder contact = loadRawContact(id);
		if (contact == null) {
			return null;
		}
		loadDataFields(contact, id);
		return contact.build();
	}

	/**
	 * Queries a single raw-contact row by _ID with four columns and copies them into a new
	 * builder; null means no row matched. Only the first matching row is read.
	 */
	private Contact.Builder loadRawContact(long id) {
		Contact.Builder contact = Contact.newBuilder();
		Cursor cursor = null;
		try {
			String[] cols = new String[] { COLUMN_ID, COLUMN_SOURCE_ID, COLUMN_DELETED, COLUMN_VERSION };
			cursor = mResolver.query(CONTENT_URI, cols, COLUMN_ID + "= ? ", new String[] { String.valueOf(id) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Walks the columns from last to first. The order does not matter because
				// setRawContactField picks the target field by column name, not by position.
				for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
					setRawContactField(contact, cursor, i);
				}
			} else {
				// Returning from inside try still runs the finally block, so the cursor is closed
				// on this path too.
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Same as the id variant, but matches SOURCE_ID against the guid, which is where add stores it
	 * when not syncing. If several raw contacts share that source id, only the first row returned
	 * is used.
	 */
	private Contact.Builder loadRawContact(String guid) {
		Contact.Builder contact = Contact.newBuilder();
		Cursor cursor = null;
		try {
			String[] cols = new String[] { COLUMN_ID, COLUMN_SOURCE_ID, COLUMN_DELETED, COLUMN_VERSION };
			cursor = mResolver.query(CONTENT_URI, cols, COLUMN_SOURCE_ID + "= ? ", new String[] { guid }, null);
			if (cursor != null && cursor.moveToFirst()) {
				for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
					setRawContactField(contact, cursor, i);
				}
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Copies one column into the builder by its name: _ID becomes the luid as a decimal string,
	 * SOURCE_ID becomes the guid, and VERSION and DELETED become integers. Any other column is
	 * ignored.
	 */
	private void setRawContactField(Contact.Builder contact, Cursor cursor, int i) {
		String columnName = cursor.getColumnName(i);
		if (columnName.equals(RawContacts._ID)) {
			contact.setLuid(String.valueOf(cursor.getLong(i)));

		} else if (columnName.equals(RawContacts.SOURCE_ID)) {
			// A null SOURCE_ID leaves the guid unset, because protobuf string setters do not
			// accept null.
			if (cursor.getString(i) != null) {
				contact.setGuid(cursor.getString(i));
			}

		} else if (columnName.equals(RawContacts.VERSION)) {
			contact.setVersion(cursor.getInt(i));

		} else if (columnName.equals(RawContacts.DELETED)) {
			contact.setDeleted(cursor.getInt(i));
			
		}
	}

	/**
	 * Reads every data row of the raw contact and lets one loader per MIME type append to the
	 * builder; rows of any other type are logged and skipped. Several rows of one kind become
	 * several repeated entries. The exception is the name, where a later row replaces the earlier
	 * one through setName.
	 */
	private void loadDataFields(Contact.Builder contact, long id) throws IOException {
		Cursor cur = null;
		try {
			// A null projection returns all columns. The loaders need that, since each looks up
			// its own columns by name with getColumnIndexOrThrow.
			cur = mResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "= ? ", new String[] { String.valueOf(id) }, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String mimeType = cur.getString(cur.getColumnIndexOrThrow(Data.MIMETYPE));
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadNameField(contact, cur);
					} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadNickNameField(contact, cur);
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadPhoneField(contact, cur);
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadEmailField(contact, cur);
					} else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadPhotoField(contact, cur);
					} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadOrganizationField(contact, cur);
					} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadPostalAddressField(contact, cur);
					} else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadEventField(contact, cur);
					} else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadImField(contact, cur);
					} else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadNoteField(contact, cur);
					} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadWebsiteField(contact, cur);
					} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadGroupMembershipField(contact, cur);
					} else {
						// Ignoring
                        Log.i(TAG, "Ignoring unknown row of type. ");						
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// Any failure inside the loop becomes a plain IOException, without the original as its
			// cause. This covers a missing column from getColumnIndexOrThrow and a runtime
			// exception from a loader or GroupManager. load then propagates the exception instead
			// of returning a contact.
			Log.e(TAG, "Cannot load contact ", e);
			throw new IOException("Cannot load contact");
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Copies each of the four name parts that is not null into a Name and sets it on the contact.
	 * The Name is set even when all four parts are null.
	 */
	private void loadNameField(Contact.Builder contact, Cursor cur) {
		Name.Builder name = Name.newBuilder();
		String dn = cur.getString(cur.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME));
		if (dn != null) {
			name.setDisplayName(dn);
		}
		String givenName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
		if (givenName != null) {
			name.setGivenName(givenName);
		}
		String middleName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
		if (middleName != null) {
			name.setMiddleName(middleName);
		}
		String familyName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
		if (familyName != null) {
			name.setFamilyName(familyName);
		}
		contact.setName(name);
	}

	/**
	 * Adds a nickname only when its text is not null. The integer TYPE column is mapped through
	 * NicknameType.valueOf, and the label is copied only when present.
	 */
	private void loadNickNameField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Nickname.Builder nickName = ContactProtos.Nickname.newBuilder();
		String nickNameValue = cur.getString(cur.getColumnIndexOrThrow(Nickname.NAME));
		int nickNameType = cur.getInt(cur.getColumnIndexOrThrow(Nickname.TYPE));
		String nickNameLabel = cur.getString(cur.getColumnIndexOrThrow(Nickname.LABEL));
		if (nickNameValue != null) {
			nickName.setValue(nickNameValue);
			nickName.setType(NicknameType.valueOf(nickNameType));
			if (nickNameLabel != null) {
				nickName.setLabel(nickNameLabel);
			}
			contact.addNickname(nickName);
		}
	}

	/**
	 * Same pattern as nicknames: a row with a null number is skipped. Otherwise the number, the
	 * type mapped to PhoneType and the optional label form one repeated phone entry.
	 */
	private void loadPhoneField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Phone.Builder phone = ContactProtos.Phone.newBuilder();
		String number = cur.getString(cur.getColumnIndexOrThrow(Phone.NUMBER));
		int phoneType = cur.getInt(cur.getColumnIndexOrThrow(Phone.TYPE));
		String phoneLabel = cur.getString(cur.getColumnIndexOrThrow(Phone.LABEL));
		if (number != null) {
			phone.setValue(number);
			phone.setType(PhoneType.valueOf(phoneType));
			if (phoneLabel != null) {
				phone.setLabel(phoneLabel);
			}
			contact.addPhone(phone);
		}
	}

	/**
	 * Reads the address through Email.DATA, while prepareEmailOps writes Email.ADDRESS. Both
	 * constants name the provider's DATA1 column, so the value round-trips.
	 */
	private void loadEmailField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Email.Builder email = ContactProtos.Email.newBuilder();
		String emailValue = cur.getString(cur.getColumnIndexOrThrow(Email.DATA));
		int emailType = cur.getInt(cur.getColumnIndexOrThrow(Email.TYPE));
		String emailLabel = cur.getString(cur.getColumnIndexOrThrow(Email.LABEL));
		if (emailValue != null) {
			email.setValue(emailValue);
			email.setType(EmailType.valueOf(emailType));
			if (emailLabel != null) {
				email.setLabel(emailLabel);
			}
			contact.addEmail(email);
		}
	}

	/**
	 * Only the full-size PHOTO blob is read; a row whose blob is null adds nothing.
	 */
	private void loadPhotoField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Photo.Builder photo = ContactProtos.Photo.newBuilder();
		byte[] data = cur.getBlob(cur.getColumnIndexOrThrow(Photo.PHOTO));
		if (data != null) {
			// copyFrom copies the cursor's bytes, so the ByteString stays valid after the cursor
			// closes.
			photo.setImage(ByteString.copyFrom(data));
			contact.addPhoto(photo);
		}
	}

	/**
	 * Unlike the nickname, phone and email loaders, this adds an organization entry for every such
	 * row, even when the company and every other text column are null. Each text column is copied
	 * only when not null, while the type is always set.
	 */
	private void loadOrganizationField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Organization.Builder organization = ContactProtos.Organization.newBuilder();
		String orgValue = cur.getString(cur.getColumnIndexOrThrow(Organization.COMPANY));
		int orgType = cur.getInt(cur.getColumnIndexOrThrow(Organization.TYPE));
		String orgLabel = cur.getString(cur.getColumnIndexOrThrow(Organization.LABEL));
		String title = cur.getString(cur.getColumnIndexOrThrow(Organization.TITLE));
		String department = cur.getString(cur.getColumnIndexOrThrow(Organization.DEPARTMENT));
		String jobDes = cur.getString(cur.getColumnIndexOrThrow(Organization.JOB_DESCRIPTION));
		String symbol = cur.getString(cur.getColumnIndexOrThrow(Organization.SYMBOL));
		String officeLoc = cur.getString(cur.getColumnIndexOrThrow(Organization.OFFICE_LOCATION));
		if (orgValue != null) {
			organization.setValue(orgValue);
		}
		organization.setType(OrganizationType.valueOf(orgType));
		if (orgLabel != null) {
			organization.setLabel(orgLabel);
		}
		if (title != null) {
			organization.setTitle(title);
		}
		if (department != null) {
			organization.setDepartment(department);
		}
		if (jobDes != null) {
			organization.setJobDescription(jobDes);
		}
		if (symbol != null) {
			organization.setSymbol(symbol);
		}
		if (officeLoc != null) {
			organization.setOfficeLocation(officeLoc);
		}
		contact.addOrganization(organization);
	}

	/**
	 * Like organizations, a postal entry is added for every row. The formatted address, the label
	 * and the seven structured parts are each copied only when not null, and the type is always
	 * set.
	 */
	private void loadPostalAddressField(Contact.Builder contact, Cursor cur) {
		Postal.Builder postal = Postal.newBuilder();
		String value = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.FORMATTED_ADDRESS));
		int type = cur.getInt(cur.getColumnIndexOrThrow(StructuredPostal.TYPE));
		String label = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.LABEL));
		String street = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.STREET));
		String pobox = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POBOX));
		String neighborhood = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD));
		String city = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.CITY));
		String region = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.REGION));
		String postCode = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
		String country = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
		if (value != null) {
			postal.setValue(value);
		}
		postal.setType(PostalType.valueOf(type));
		if (label != null) {
			postal.setLabel(label);
		}
		if (street != null) {
			postal.setStreet(street);
		}
		if (pobox != null) {
			postal.setPobox(pobox);
		}
		if (neighborhood != null) {
			postal.setNeighborhood(neighborhood);
		}
		if (city != null) {
			postal.setCity(city);
		}
		if (region != null) {
			postal.setRegion(region);
		}
		if (postCode != null) {
			postal.setPostcode(postCode);
		}
		if (country != null) {
			postal.setCountry(country);
		}
		contact.addPostal(postal);
	}

	/**
	 * START_DATE is carried as the stored string, not parsed, so any date format the provider
	 * holds passes through unchanged. Rows without a date are skipped.
	 */
	private void loadEventField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Event.Builder event = ContactProtos.Event.newBuilder();
		String eventDate = cur.getString(cur.getColumnIndexOrThrow(Event.START_DATE));
		int eventType = cur.getInt(cur.getColumnIndexOrThrow(Event.TYPE));
		String eventLabel = cur.getString(cur.getColumnIndexOrThrow(Event.LABEL));
		if (eventDate != null) {
			event.setValue(eventDate);
			event.setType(EventType.valueOf(eventType));
			if (eventLabel != null) {
				event.setLabel(eventLabel);
			}
			contact.addEvent(event);
		}
	}

	/**
	 * Both the type and the protocol integers are mapped to enums, and the custom protocol name is
	 * copied only when present. Rows with a null handle are skipped.
	 */
	private void loadImField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Im.Builder im = ContactProtos.Im.newBuilder();
		String imValue = cur.getString(cur.getColumnIndexOrThrow(Im.DATA));
		int imType = cur.getInt(cur.getColumnIndexOrThrow(Im.TYPE));
		String imLabel = cur.getString(cur.getColumnIndexOrThrow(Im.LABEL));
		int imProtocol = cur.getInt(cur.getColumnIndexOrThrow(Im.PROTOCOL));
		String customPro = cur.getString(cur.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL));
		if (imValue != null) {
			im.setValue(imValue);
			im.setType(ImType.valueOf(imType));
			if (imLabel != null) {
				im.setLabel(imLabel);
			}
			im.setProtocol(ProtocolType.valueOf(imProtocol));
			if (customPro != null) {
				im.setCustomProtocol(customPro);
			}
			contact.addIm(im);
		}
	}

	/**
	 * A note row becomes one repeated note entry, or nothing if its text is null.
	 */
	private void loadNoteField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Note.Builder note = ContactProtos.Note.newBuilder();
		String noteValue = cur.getString(cur.getColumnIndexOrThrow(Note.NOTE));
		if (noteValue != null) {
			note.setValue(noteValue);
			contact.addNote(note);
		}
	}

	/**
	 * Copies the URL, the mapped type and the optional label, skipping rows whose URL is null.
	 */
	private void loadWebsiteField(Contact.Builder contact, Cursor cur) {
		ContactProtos.Website.Builder website = ContactProtos.Website.newBuilder();
		String url = cur.getString(cur.getColumnIndexOrThrow(Website.URL));
		int websiteType = cur.getInt(cur.getColumnIndexOrThrow(Website.TYPE));
		String label = cur.getString(cur.getColumnIndexOrThrow(Website.LABEL));
		if (url != null) {
			website.setValue(url);
			website.setType(WebsiteType.valueOf(websiteType));
			if (label != null) {
				website.setLabel(label);
			}
			contact.addWebsite(website);
		}
	}

    /**
     * Turns the stored group row id into the group's guid, luid and title by loading the group
     * through a GroupManager. The message therefore carries those identifiers and not just the raw
     * row id.
     */
    private void loadGroupMembershipField(Contact.Builder contact, Cursor cur) {
        ContactProtos.GroupMembership.Builder groupMembership = ContactProtos.GroupMembership.newBuilder();
        // Read as a string and parsed below. A non-numeric value only prints a stack trace and
        // drops this membership.
        String groupId = cur.getString(cur.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID));
        if (groupId != null) {
            // A fresh GroupManager is built for each membership row, using this manager's sync
            // flag.
            GroupManager groupManager = new GroupManager(mContext, mIsSync);
            try {
                Group group = groupManager.load(Long.parseLong(groupId));
                if (group.getGuid() != null) {
                    groupMembership.setGroupGUID(group.getGuid());
                }
                if (group.getLuid() != null) {
                    groupMembership.setGroupLUID(group.getLuid());
                }
                if (group.getTitle() != null) {
                    groupMembership.setGroupTitle(group.getTitle());
                }
                contact.addGroupMembership(groupMembership);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Inserts a new raw contact and all its data rows in one applyBatch call and returns the new
	 * raw contact's _ID. The raw-contact insert must stay at index 0 for two reasons. Every data
	 * insert built by prepareBuilder for a new contact back-references operation 0 for its
	 * RAW_CONTACT_ID, and the id is parsed from result 0.
	 */
	public long add(Contact contact, Account account) throws IOException {
		Log.i(TAG, "Saving contact");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Create a RawContact
		Uri.Builder b = CONTENT_URI.buildUpon();
		// The flag is sent as the string true or false, telling the provider whether this write
		// comes from a sync adapter.
		b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync));
		ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newInsert(b.build());

		if (account != null) {
			builder = builder.withValue(COLUMN_ACCOUNT_TYPE, account.type).withValue(COLUMN_ACCOUNT_NAME, account.name);
		} else {
			// Without an account, both account columns are written explicitly as null.
			builder = builder.withValue(COLUMN_ACCOUNT_TYPE, null).withValue(COLUMN_ACCOUNT_NAME, null);
		}

		// if it's not a sync, the guid is stored as RawContacts.SOURCE_ID
		if (!mIsSync && (contact.getGuid() != null)) {
			// Outside sync, the guid is stored as SOURCE_ID, which is the column
			// loadRawContact(String) searches. During sync, this insert leaves SOURCE_ID unset.
			builder = builder.withValue(RawContacts.SOURCE_ID, contact.getGuid());
		}
		ContentProviderOperation rawContactOps = builder.build();
		ops.add(rawContactOps);

		// insert is passed as true, so no delete operations are added and every data row uses the
		// back reference to operation 0.
		prepareDataFieldsOps(contact, ops, true, account);

		try {
			// Any exception, from the batch itself or from reading result 0, is logged and turned
			// into IOException, so no id is returned.
			ContentProviderResult[] res = mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
			// The first result belongs to the raw-contact insert, so its URI ends with the new row
			// id; a URI ending in /42 yields 42.
			long id = ContentUris.parseId(res[0].uri);
			return id;
		} catch (Exception e) {
			Log.e(TAG, "Cannot create contact ", e);
			throw new IOException("Cannot create contact in db");
		}
	}

	/**
	 * insert = true, just for new insert, without any old fields before. insert = false, used for sync operation, there are old fields
	 */
	private void prepareDataFieldsOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Account account) {
		Contact.Builder oldContactBuilder = null;
		// When syncing, the existing raw contact whose SOURCE_ID equals the guid is looked up once
		// and shared with every prepare method. It stays null when not syncing or when no row
		// matches; the data inserts then back-reference operation 0 and the deletes are skipped.
		if (mIsSync) {
			oldContactBuilder = loadRawContact(contact.getGuid());
		}
		prepareNameOps(contact, ops, insert, oldContactBuilder);
		prepareNicknameOps(contact, ops, insert, oldContactBuilder);
		preparePhoneOps(contact, ops, insert, oldContactBuilder);
		prepareEmailOps(contact, ops, insert, oldContactBuilder);
		prepareImOps(contact, ops, insert, oldContactBuilder);
		preparePhotoOps(contact, ops, insert, oldContactBuilder);
		prepareOrganizationOps(contact, ops, insert, oldContactBuilder);
		preparePostalOps(contact, ops, insert, oldContactBuilder);
		prepareEventOps(contact, ops, insert, oldContactBuilder);
		prepareNoteOps(contact, ops, insert, oldContactBuilder);
		prepareWebsiteOps(contact, ops, insert, oldContactBuilder);
		prepareGroupMembershipOps(contact, ops, insert, oldContactBuilder, account);
	}

	/**
	 * Starts a Data insert that carries the sync-adapter flag. For a new contact, or when no
	 * existing raw contact was found, RAW_CONTACT_ID is a back reference to the result of
	 * operation 0 in the same batch, so operation 0 must be the raw-contact insert. Otherwise
	 * RAW_CONTACT_ID is the existing raw contact's luid.
	 */
	private ContentProviderOperation.Builder prepareBuilder(boolean insert, Contact.Builder oldContactBuilder) {
		Uri.Builder b = Data.CONTENT_URI.buildUpon();
		b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync));
		ContentProviderOperation.Builder insertBuilder = ContentProviderOperation.newInsert(b.build());
		if (insert || (oldContactBuilder == null)) {
			Log.i(TAG, "Inserting new contact data");
			insertBuilder = insertBuilder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		} else {
			// The luid is the decimal string of the row's _ID written by setRawContactField; for
			// example, raw contact 42 gives "42".
			insertBuilder = insertBuilder.withValue(Data.RAW_CONTACT_ID, oldContactBuilder.build().getLuid());
		}
		return insertBuilder;
	}

	/**
	 * Adds a delete of every data row of one MIME type belonging to the existing raw contact,
	 * selected by its luid and that MIME type. Callers add it before their inserts, so within the
	 * batch the old rows are removed first and the new ones take their place. oldContactBuilder
	 * must not be null here.
	 */
	private void prepareDeleteOps(List<ContentProviderOperation> ops, Contact.Builder oldContactBuilder, String mimeType) {
		Contact oldContact = oldContactBuilder.build();
		Uri.Builder b = Data.CONTENT_URI.buildUpon();
        b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync));
		ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(b.build());
		deleteBuilder.withSelection(Data.RAW_CONTACT_ID + "= ? and " + Data.MIMETYPE + "= ?", new String[] {
				oldContact.getLuid(), mimeType });
		ContentProviderOperation deleteReference = deleteBuilder.build();
		ops.add(deleteReference);
	}

	/**
	 * A contact has one structured name, so at most one insert is added. It is skipped when the
	 * display, given, middle and family names are all null or blank. A name whose only non-blank
	 * part is the given name Ann still produces a row.
	 */
	private void prepareNameOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		// On an update the delete is added even if no replacement name follows, so an update with
		// an empty name clears the stored one.
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, StructuredName.CONTENT_ITEM_TYPE);
		}

		// The builder is created before the emptiness check and simply discarded when no row is
		// added.
		ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
		Name name = contact.getName();
		if (name != null) {
			String displayName = name.getDisplayName();
			String[] propValues = { displayName, name.getGivenName(), name.getMiddleName(), name.getFamilyName() };
			if (!isFieldEmpty(propValues)) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				if (displayName != null) {
					insertBuilder = insertBuilder.withValue(StructuredName.DISPLAY_NAME, displayName);
				}
				if (name.getGivenName() != null) {
					insertBuilder = insertBuilder.withValue(StructuredName.GIVEN_NAME, name.getGivenName());
				}
				if (name.getMiddleName() != null) {
					insertBuilder = insertBuilder.withValue(StructuredName.MIDDLE_NAME, name.getMiddleName());
				}
				if (name.getFamilyName() != null) {
					insertBuilder = insertBuilder.withValue(StructuredName.FAMILY_NAME, name.getFamilyName());
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Each nickname in the message becomes its own Data insert with its name, type number and
	 * optional label. On an update, the delete above first removes the stored nicknames, so the
	 * message's list replaces them.
	 */
	private void prepareNicknameOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Nickname.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Nickname> nicknameList = contact.getNicknameList();
		Iterator<ContactProtos.Nickname> it = nicknameList.iterator();
		while (it.hasNext()) {
			// A new builder is needed for each item because every insert carries its own values;
			// reusing one would merge the rows.
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Nickname nickName = it.next();
			String nickNameValue = nickName.getValue();
			// getNumber turns the enum back into the integer the provider stores, the reverse of
			// the valueOf mapping used when loading.
			int nickNameType = nickName.getType().getNumber();
			String nickLabel = nickName.getLabel();
			if (nickNameValue != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, nickNameValue);
				insertBuilder = insertBuilder.withValue(Nickname.TYPE, nickNameType);
				if (nickLabel != null) {
					insertBuilder = insertBuilder.withValue(Nickname.LABEL, nickLabel);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes one Phone row per phone entry, with the number, type number and label when present,
	 * mirroring loadPhoneField.
	 */
	private void preparePhoneOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Phone.CONTENT_ITEM_TYPE);
		}

		List<ContactProtos.Phone> phoneList = contact.getPhoneList();
		Iterator<ContactProtos.Phone> it = phoneList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Phone phone = it.next();
			String number = phone.getValue();
			int type = phone.getType().getNumber();
			String label = phone.getLabel();
			if (number != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number);
				insertBuilder = insertBuilder.withValue(Phone.TYPE, type);
				if (label != null) {
					insertBuilder = insertBuilder.withValue(Phone.LABEL, label);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Same pattern for email addresses, written to Email.ADDRESS, the column that loadEmailField
	 * reads as Email.DATA.
	 */
	private void prepareEmailOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Email.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Email> emailList = contact.getEmailList();
		Iterator<ContactProtos.Email> it = emailList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Email email = it.next();
			String emailValue = email.getValue();
			int emailType = email.getType().getNumber();
			String emailLabel = email.getLabel();
			if (emailValue != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, emailValue);
				insertBuilder = insertBuilder.withValue(Email.TYPE, emailType);
				if (emailLabel != null) {
					insertBuilder = insertBuilder.withValue(Email.LABEL, emailLabel);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes both the type number and the protocol number for every IM entry, plus the label and
	 * custom protocol name when present.
	 */
	private void prepareImOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Im.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Im> imList = contact.getImList();
		Iterator<ContactProtos.Im> it = imList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Im im = it.next();
			String imValue = im.getValue();
			int type = im.getType().getNumber();
			String label = im.getLabel();
			int protocol = im.getProtocol().getNumber();
			String customPro = im.getCustomProtocol();
			if (imValue != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, imValue);
				insertBuilder = insertBuilder.withValue(Im.TYPE, type);
				if (label != null) {
					insertBuilder = insertBuilder.withValue(Im.LABEL, label);
				}
				insertBuilder = insertBuilder.withValue(Im.PROTOCOL, protocol);
				if (customPro != null) {
					insertBuilder = insertBuilder.withValue(Im.CUSTOM_PROTOCOL, customPro);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes each photo's bytes to Photo.PHOTO as a byte array; on an update, all earlier photo
	 * rows are deleted first.
	 */
	private void preparePhotoOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Photo.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Photo> photoList = contact.getPhotoList();
		Iterator<ContactProtos.Photo> it = photoList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Photo photo = it.next();
			ByteString image = photo.getImage();
			if (image != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				insertBuilder = insertBuilder.withValue(Photo.PHOTO, image.toByteArray());
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * An organization is written only when at least one of company, title, department or office
	 * location is non-blank; label, job description and symbol do not count. An entry with only a
	 * symbol is dropped, while one with only a title is written with that title.
	 */
	private void prepareOrganizationOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Organization.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Organization> organizationList = contact.getOrganizationList();
		Iterator<ContactProtos.Organization> it = organizationList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Organization org = it.next();
			String orgValue = org.getValue();
			int type = org.getType().getNumber();
			String label = org.getLabel();
			String title = org.getTitle();
			String department = org.getDepartment();
			String jobDes = org.getJobDescription();
			String symbol = org.getSymbol();
			String officeLoc = org.getOfficeLocation();
			String[] propValues = { orgValue, title, department, officeLoc };
			if (!isFieldEmpty(propValues)) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				// COMPANY is written whatever its value, while the other text columns are added
				// only when not null.
				insertBuilder = insertBuilder.withValue(Organization.COMPANY, orgValue);
				insertBuilder = insertBuilder.withValue(Organization.TYPE, type);
				if (label != null) {
					insertBuilder = insertBuilder.withValue(Organization.LABEL, label);
				}
				if (title != null) {
					insertBuilder = insertBuilder.withValue(Organization.TITLE, title);
				}
				if (department != null) {
					insertBuilder = insertBuilder.withValue(Organization.DEPARTMENT, department);
				}
				if (jobDes != null) {
					insertBuilder = insertBuilder.withValue(Organization.JOB_DESCRIPTION, jobDes);
				}
				if (symbol != null) {
					insertBuilder = insertBuilder.withValue(Organization.SYMBOL, symbol);
				}
				if (officeLoc != null) {
					insertBuilder = insertBuilder.withValue(Organization.OFFICE_LOCATION, officeLoc);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * A postal entry is written only when at least one of formatted address, street, city, region
	 * or country is non-blank. An entry holding only a post code or PO box is dropped.
	 */
	private void preparePostalOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, StructuredPostal.CONTENT_ITEM_TYPE);
		}
		List<Postal> postalList = contact.getPostalList();
		Iterator<Postal> it = postalList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			Postal postal = it.next();
			String formatAddr = postal.getValue();
			int type = postal.getType().getNumber();
			String label = postal.getLabel();
			String street = postal.getStreet();
			String pobox = postal.getPobox();
			String neighborhood = postal.getNeighborhood();
			String city = postal.getCity();
			String region = postal.getRegion();
			String postcode = postal.getPostcode();
			String country = postal.getCountry();
			String[] propValues = { formatAddr, street, city, region, country };
			if (!isFieldEmpty(propValues)) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				// FORMATTED_ADDRESS is written whatever its value, while the structured parts are
				// added only when not null.
				insertBuilder = insertBuilder.withValue(StructuredPostal.FORMATTED_ADDRESS, formatAddr);
				insertBuilder = insertBuilder.withValue(StructuredPostal.TYPE, type);
				if (label != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.LABEL, label);
				}
				if (street != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.STREET, street);
				}
				if (pobox != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.POBOX, pobox);
				}
				if (neighborhood != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.NEIGHBORHOOD, neighborhood);
				}
				if (city != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.CITY, city);
				}
				if (region != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.REGION, region);
				}
				if (postcode != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.POSTCODE, postcode);
				}
				if (country != null) {
					insertBuilder = insertBuilder.withValue(StructuredPostal.COUNTRY, country);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes START_DATE as the stored string, with the type number and optional label; entries
	 * with a null date are skipped.
	 */
	private void prepareEventOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Event.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Event> eventList = contact.getEventList();
		Iterator<ContactProtos.Event> it = eventList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Event event = it.next();
			String value = event.getValue();
			int type = event.getType().getNumber();
			String label = event.getLabel();
			if (value != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
				insertBuilder = insertBuilder.withValue(Event.START_DATE, value);
				insertBuilder = insertBuilder.withValue(Event.TYPE, type);
				if (label != null) {
					insertBuilder = insertBuilder.withValue(Event.LABEL, label);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes one Note row per note entry, holding only the note text.
	 */
	private void prepareNoteOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Note.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Note> noteList = contact.getNoteList();
		Iterator<ContactProtos.Note> it = noteList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Note note = it.next();
			String value = note.getValue();
			if (value != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
				insertBuilder = insertBuilder.withValue(Note.NOTE, value);
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

	/**
	 * Writes the URL, type number and optional label for each website entry.
	 */
	private void prepareWebsiteOps(Contact contact, List<ContentProviderOperation> ops, boolean insert, Contact.Builder oldContactBuilder) {
		if (!insert && oldContactBuilder != null) {
			Log.i(TAG, "Updating contact data: remove old fields firstly");
			prepareDeleteOps(ops, oldContactBuilder, Website.CONTENT_ITEM_TYPE);
		}
		List<ContactProtos.Website> websiteList = contact.getWebsiteList();
		Iterator<ContactProtos.Website> it = websiteList.iterator();
		while (it.hasNext()) {
			ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert, oldContactBuilder);
			ContactProtos.Website website = it.next();
			String urlVal = website.getValue();
			int type = website.getType().getNumber();
			String urlLabel = website.getLabel();
			if (urlVal != null) {
				insertBuilder = insertBuilder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				insertBuilder = insertBuilder.withValue(Website.URL, urlVal);
				insertBuilder = insertBuilder.withValue(Website.TYPE, type);
				if (urlLabel != null) {
					insertBuilder = insertBuilder.withValue(Website.LABEL, urlLabel);
				}
				ContentProviderOperation operation = insertBuilder.build();
				ops.add(operation);
			}
		}
	}

    /**
     * Writes group memberships by group title. Outside sync, each title is looked up with
     * GroupManager.loadByTitle under the given account, and when a group is found, a row pointing
     * to its luid is inserted. During sync the loop adds nothing, so on an update the delete above
     * leaves the raw contact with no memberships.
     */
    private void prepareGroupMembershipOps(Contact contact, List<ContentProviderOperation> ops,
            boolean insert, Contact.Builder oldContactBuilder, Account account) {
        if (!insert && oldContactBuilder != null) {
            Log.i(TAG, "Updating contact data: remove old fields firstly");
            prepareDeleteOps(ops, oldContactBuilder, GroupMembership.CONTENT_ITEM_TYPE);
        }
        List<ContactProtos.GroupMembership> groupMemList = contact.getGroupMembershipList();
        Iterator<ContactProtos.GroupMembership> it = groupMemList.iterator();
        while (it.hasNext()) {
            ContentProviderOperation.Builder insertBuilder = prepareBuilder(insert,
                    oldContactBuilder);
            ContactProtos.GroupMembership groupMembership = it.next();
            if (!mIsSync) {
                String groupTitle = groupMembership.getGroupTitle();
                GroupManager groupManager = new GroupManager(mContext, mIsSync);
                // A membership whose title matches no group for this account is dropped without
                // notice; no group is created here.
                Group group = groupManager.loadByTitle(groupTitle, account);
                if (group != null) {
                    insertBuilder = insertBuilder.withValue(Data.MIMETYPE,
                            GroupMembership.CONTENT_ITEM_TYPE);
                    ContentProviderOperation operation = insertBuilder.withValue(
                            GroupMembership.GROUP_ROW_ID, group.getLuid()).build();
                    ops.add(operation);
                }
            }
        }
    }

	/**
	 * Returns true only when a row with this _ID exists and its DELETED column is 0; a missing row
	 * and a row flagged deleted both give false.
	 */
	public boolean exists(long id) {
		String[] cols = new String[] { COLUMN_ID, COLUMN_DELETED };
		Cursor cur = mResolver.query(CONTENT_URI, cols, COLUMN_ID + "= ? ", new String[] { String.valueOf(id) }, null);
		boolean res = true;
		if (!cur.moveToFirst()) {
			res = false;
		} else {
			// Index 1 is COLUMN_DELETED because of the order of the projection above; reordering
			// that array must change this index.
			int deleted = cur.getInt(1);
			if (deleted != 0) {
				res = false;
			}
		}
		cur.close();
		return res;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// ///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
	private boolean isNull(Object[] objs) {
		// True when every element is null, and also for an empty array, because the loop then
		// never runs.
		boolean res = true;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] != null) {
				res = false;
				break;
			}
		}
		return res;
	}

	/**
	 * Whitespace-only strings count as empty because of trim, so "  " and "" both give true.
	 */
	private boolean isNullOrEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}

	/**
	 * True when every entry is null or whitespace only; it stops at the first entry with real
	 * text, and an empty array gives true. The name, organization and postal writers use it to
	 * skip inserts that would carry no content.
	 */
	private boolean isFieldEmpty(String[] allFields) {
		boolean res = true;
		for (int i = 0; i < allFields.length; i++) {
			String tmpField = allFields[i];
			if (!isNullOrEmpty(tmpField)) {
				res = false;
				break;
			}
		}
		return res;
	}
}
