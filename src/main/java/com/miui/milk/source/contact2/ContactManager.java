/*
 * Moves contacts between the Android contacts provider and the protobuf Contact model. Reading
 * starts at load, which fills the raw-contact fields and then walks the contact's Data rows,
 * passing each row by MIME type to a loader that appends one proto entry. Writing turns a Contact
 * into ContentProviderOperations: a new contact inserts a raw-contact row and every data insert
 * back-references its id, while an update deletes each data kind by MIME type and reinserts it.
 * Calls share three pieces of state: the sync flag put on every written URI, the photo directory
 * that setDisplayPhotoDir must supply, and the group-title cache that prepareGroup fills for
 * membership writes.
 */
package com.miui.milk.source.contact2;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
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
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.miui.milk.model.ContactProtos2;
import com.miui.milk.model.ContactProtos2.Contact;
import com.miui.milk.model.ContactProtos2.Group;
import com.miui.milk.model.ContactProtos2.Name;
import com.miui.milk.model.ContactProtos2.Postal;
import com.miui.milk.util.MD5;
import com.miui.milk.util.SysHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContactManager {

	private static final String TAG = "ContactManager";

	/**
	 * The target table and column names are instance fields rather than constants, so a subclass
	 * can point every raw-contact query and insert at another URI. The default is the raw contacts
	 * table.
	 */
	protected Uri CONTENT_URI = RawContacts.CONTENT_URI;
	protected String COLUMN_ID = RawContacts._ID;
	protected String COLUMN_ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;
	protected String COLUMN_ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
	protected String COLUMN_SOURCE_ID = RawContacts.SOURCE_ID;
	protected String COLUMN_DELETED = RawContacts.DELETED;
	protected String COLUMN_VERSION = RawContacts.VERSION;
	protected String COLUMN_STARRED = RawContacts.STARRED;
	/**
	 * This is the Data.DATA1 column of the photo row. preparePhotoOps writes a file URI string
	 * here when it finds a display photo file.
	 */
	protected String COLUMN_DISPLAY_PHOTO = Data.DATA1;

    /**
     * Only setDisplayPhotoDir sets this. loadPhotoField writes local-backup photos into it and
     * preparePhotoOps reads from it, so it must be set before either of those paths runs.
     */
    private File mDisplayPhotoDir;

	/**
	 * Sent as the caller_is_syncadapter query parameter, "true" or "false", on every URI this
	 * class writes to. It is also passed to the GroupManager built while loading memberships.
	 */
	private boolean mIsSync = false;
	/**
	 * Chooses how loadPhotoField stores a photo: as inline bytes with a size cap, or as a file in
	 * mDisplayPhotoDir whose path is kept.
	 */
	private boolean mIsLocalBackup = false;
	

	protected Context mContext;
	protected ContentResolver mResolver;
	
	/**
	 * Maps a group title to a group row id. It is null until prepareGroup runs; until then every
	 * membership falls back to a GroupManager lookup by title.
	 */
	private HashMap<String, String> mName2Id;
	/**
	 * Used only on the write side, for group resolution. Loading memberships builds its own
	 * GroupManager.
	 */
	private GroupManager mGroupManager;
	
	public ContactManager(Context context, boolean isSync, GroupManager groupManager, boolean isLocalBackup) {
		mContext = context;
		mResolver = mContext.getContentResolver();
		mIsSync = isSync;
		mGroupManager = groupManager;
        mIsLocalBackup = isLocalBackup;
	}

	/**
	 * Returns null when no raw contact has this id. The raw-contact fields are filled first, so
	 * the luid is already set when loadPhotoField names a backup file after it.
	 */
	public Contact load(long id) throws IOException {
		Contact.Builder contact = loadRawContact(id);
		return contact == null ? null : loadDataFields(contact, id).build();
	}

	/**
	 * Queries only the four raw-contact columns for one id and copies each into the builder. A
	 * null cursor or a missing row yields null, and the cursor is closed on every path.
	 */
	private Contact.Builder loadRawContact(long id) {
		Contact.Builder contact = Contact.newBuilder();
		Cursor cur = null;
		try {
			String[] cols = {
					COLUMN_ID,
					COLUMN_DELETED,
					COLUMN_VERSION,
					COLUMN_STARRED };
			String where = COLUMN_ID + "= ? ";
			cur = mResolver.query(CONTENT_URI, cols, where, new String[] { String.valueOf(id) }, null);
			if (cur == null || !cur.moveToFirst()) {
				return null;
			}
			// Column order does not matter here, because setRawContactField picks each field by
			// the column's name.
			for (int i = cur.getColumnCount() - 1; i >= 0; i--) {
				setRawContactField(contact, cur, i);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return contact;
	}
	
	/**
	 * Matches the literal provider column names. A subclass that maps COLUMN_ID and the other
	 * columns to differently named columns would therefore leave these fields unset. Starred is
	 * true for any nonzero value: 1 gives true and 0 gives false.
	 */
	private void setRawContactField(Contact.Builder contact, Cursor cur, int i) {
		String columnName = cur.getColumnName(i);
		if (columnName.equals("_id")) {
			contact.setLuid(String.valueOf(cur.getLong(i)));
		} else if (columnName.equals("version")) {
			contact.setVersion(cur.getInt(i));
		} else if (columnName.equals("deleted")) {
			contact.setDeleted(cur.getInt(i));
		} else if (columnName.equals("starred")) {
			contact.setStarred(cur.getInt(i) == 0 ? false : true);
		}
	}

	/**
	 * Walks every Data row of the raw contact and passes the cursor, positioned on that row, to
	 * the loader for the row's MIME type; each loader appends at most one entry. Any exception,
	 * including a missing column from getColumnIndexOrThrow, is logged and rethrown as
	 * IOException, so one bad row fails the whole load.
	 */
	private ContactProtos2.Contact.Builder loadDataFields(Contact.Builder contact, long rawContactId) throws IOException {
		Cursor cur = null;
		try {
			String where = Data.RAW_CONTACT_ID + "= ? ";
			
			// A null projection returns all Data columns, which the loaders need because each one
			// reads different data columns.
			cur = mResolver.query(Data.CONTENT_URI, null, where, new String[] { String.valueOf(rawContactId) }, null);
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
					} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadEventField(contact, cur);
					} else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadImField(contact, cur);
					} else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadNoteField(contact, cur);
					} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadWebsiteField(contact, cur);
					} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
						loadGroupMembershipField(contact, cur);
					} else if ("vnd.com.miui.cursor.item/lunarBirthday".equals(mimeType)) {
					    loadLunarBirthdayField(contact, cur);
					} else {
						// Rows of other kinds are logged and dropped. They are not part of the
						// loaded Contact and so are not written back from it.
						Log.i(TAG, "Ignoring unknown row of type: " + mimeType);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot load contact ", e);
			throw new IOException("Cannot load contact");
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return contact;
	}
	
	/**
	 * Reads a custom MIME type whose whole value sits in data1. prepareLunarBirthdayOps writes it
	 * back under the same type and column.
	 */
	private void loadLunarBirthdayField(Contact.Builder contact, Cursor cur) {
	    String type;
	    type = cur.getString(cur.getColumnIndexOrThrow("data1"));
	    if (type != null) {
	        contact.setLunarBirthday(type);
	    }
	}

	/**
	 * Always adds a Name, even when all four parts are null; only the non-null parts are set.
	 */
	private void loadNameField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Name.Builder name = ContactProtos2.Name.newBuilder();

		String type = cur.getString(cur.getColumnIndexOrThrow(
				StructuredName.DISPLAY_NAME));
		if (type != null) {
			name.setDisplayName(type);
		}
		type = cur.getString(cur.getColumnIndexOrThrow(
				StructuredName.GIVEN_NAME));
		if (type != null) {
			name.setGivenName(type);
		}
		type = cur.getString(cur.getColumnIndexOrThrow(
				StructuredName.MIDDLE_NAME));
		if (type != null) {
			name.setMiddleName(type);
		}
		type = cur.getString(cur.getColumnIndexOrThrow(
				StructuredName.FAMILY_NAME));
		if (type != null) {
			name.setFamilyName(type);
		}
		contact.addName(name);
	}
	
	/**
	 * The name value decides whether the row is kept at all. The type is set together with it, and
	 * the label only when present.
	 */
	private void loadNickNameField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Nickname.Builder nickname = ContactProtos2.Nickname.newBuilder();
		String value;
		int type;
		String label;
		value = cur.getString(cur.getColumnIndexOrThrow(Nickname.NAME));
		type = cur.getInt(cur.getColumnIndexOrThrow(Nickname.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Nickname.LABEL));
		if (value != null) {
			nickname.setValue(value);
			nickname.setType(type);
			if (label != null) {
			    nickname.setLabel(label);
			}
			contact.addNickname(nickname);
		}
	}

	/**
	 * Same pattern as the nickname loader: the number decides whether the row is kept, the type
	 * always goes with it, and the label is copied only when non-null.
	 */
	private void loadPhoneField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Phone.Builder phone = ContactProtos2.Phone.newBuilder();

		String value;
		int type;
		String label;

		value = cur.getString(cur.getColumnIndexOrThrow(Phone.NUMBER));
		type = cur.getInt(cur.getColumnIndexOrThrow(Phone.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Phone.LABEL));

		if (value != null) {
			phone.setValue(value);
			phone.setType(type);
			if (label != null) {
				phone.setLabel(label);
			}

			contact.addPhone(phone);
		}
	}

	/**
	 * The address in Email.DATA decides whether the row is kept; type and label follow the same
	 * rule as for phones.
	 */
	private void loadEmailField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Email.Builder email = ContactProtos2.Email.newBuilder();
		String value;
		int type;
		String label;
		value = cur.getString(cur.getColumnIndexOrThrow(Email.DATA));
		type = cur.getInt(cur.getColumnIndexOrThrow(Email.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Email.LABEL));
		if (value != null) {
			email.setValue(value);
			email.setType(type);
			if (label != null) {
				email.setLabel(label);
			}

			contact.addEmail(email);
		}
	}

	/**
	 * The bytes come from the Photo.PHOTO blob column. A null blob adds nothing in either mode.
	 */
	private void loadPhotoField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Photo.Builder photo = ContactProtos2.Photo.newBuilder();
		
		byte[] value = cur.getBlob(cur.getColumnIndexOrThrow(Photo.PHOTO));
		// Outside local backups, only photos under 64 KB are kept inline
		if (!mIsLocalBackup && value != null && value.length < 65536) {
		    // For example, a 70000-byte blob fails the size test and the contact gets no Photo
		    // entry at all, while a 30000-byte blob is copied whole.
		    photo.setImage(ByteString.copyFrom(value));
		    contact.addPhoto(photo);
		} else if(mIsLocalBackup && value != null) {
		    // Local backups store the photo in a file and keep its path instead
		    File photoFile = new File(mDisplayPhotoDir, "small_" + contact.getLuid());
		    FileOutputStream outStream = null;
		    try {
		        // The file is named small_ plus the contact's luid, for example small_42 for raw
		        // contact 42, and an existing file of that name is overwritten.
		        if (!photoFile.exists()) {
                    photoFile.createNewFile();
                }
		        // Failures opening or writing the file are swallowed below. The Photo entry is
		        // added only after a successful write, so a failed write leaves the contact
		        // without a photo.
		        outStream = new FileOutputStream(photoFile);
		        outStream.write(value);
		        // The image field then holds the absolute path, encoded with the platform default
		        // charset. preparePhotoOps recognises such a path and reads the file back.
		        photo.setImage(ByteString.copyFrom(photoFile.getAbsolutePath().getBytes()));
                contact.addPhoto(photo);
		    } catch (FileNotFoundException e) {
		    } catch (IOException e) {
		    } finally {
		        // The stream is closed on every path, including after a failed write.
		        if (outStream != null) {
		            try {
                        outStream.close();
                    } catch (IOException e) {
                    }
		        }
		    }
		}
	}

	/**
	 * Unlike phones or emails, an Organization is always added and its type always set, even when
	 * the company is null. Each other part is copied only when non-null.
	 */
	private void loadOrganizationField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Organization.Builder organization = ContactProtos2.Organization.newBuilder();

		String value;
		int type;
		String label;
		String title;
		String department;
		String jobDescription;
		String symbol;
		String officeLocation;

		value = cur.getString(cur.getColumnIndexOrThrow(Organization.COMPANY));
		type = cur.getInt(cur.getColumnIndexOrThrow(Organization.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Organization.LABEL));
		title = cur.getString(cur.getColumnIndexOrThrow(Organization.TITLE));
		department = cur.getString(cur.getColumnIndexOrThrow(Organization.DEPARTMENT));
		jobDescription = cur.getString(cur.getColumnIndexOrThrow(Organization.JOB_DESCRIPTION));
		symbol = cur.getString(cur.getColumnIndexOrThrow(Organization.SYMBOL));
		officeLocation = cur.getString(cur.getColumnIndexOrThrow(Organization.OFFICE_LOCATION));

		if (value != null) {
			organization.setValue(value);
		}
		organization.setType(type);
		if (label != null) {
			organization.setLabel(label);
		}
		if (title != null) {
			organization.setTitle(title);
		}
		if (department != null) {
			organization.setDepartment(department);
		}
		if (jobDescription != null) {
			organization.setJobDescription(jobDescription);
		}
		if (symbol != null) {
			organization.setSymbol(symbol);
		}
		if (officeLocation != null) {
			organization.setOfficeLocation(officeLocation);
		}

		contact.addOrganization(organization);
	}

	/**
	 * Always adds a Postal. The formatted address goes to value, and each structured part is
	 * copied only when non-null.
	 */
	private void loadPostalAddressField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Postal.Builder address = ContactProtos2.Postal.newBuilder();

		String value;
		int type;
		String label;
		String street;
		String pobox;
		String neighborhood;
		String city;
		String region;
		String postcode;
		String country;

		value = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.FORMATTED_ADDRESS));
		type = cur.getInt(cur.getColumnIndexOrThrow(StructuredPostal.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.LABEL));
		street = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.STREET));
		pobox = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POBOX));
		neighborhood = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD));
		city = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.CITY));
		region = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.REGION));
		postcode = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
		country = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.COUNTRY));

		if (value != null) {
			address.setValue(value);
		}
		address.setType(type);
		if (label != null) {
			address.setLabel(label);
		}
		if (street != null) {
			address.setStreet(street);
		}
		if (pobox != null) {
			address.setPobox(pobox);
		}
		if (neighborhood != null) {
			address.setNeighborhood(neighborhood);
		}
		if (city != null) {
			address.setCity(city);
		}
		if (region != null) {
			address.setRegion(region);
		}
		if (postcode != null) {
			address.setPostcode(postcode);
		}
		if (country != null) {
			address.setCountry(country);
		}

		contact.addPostal(address);
	}

	/**
	 * The START_DATE text is kept exactly as stored; rows without it are dropped.
	 */
	private void loadEventField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Event.Builder event = ContactProtos2.Event.newBuilder();

		String value;
		int type;
		String label;

		value = cur.getString(cur.getColumnIndexOrThrow(CommonDataKinds.Event.START_DATE));
		type = cur.getInt(cur.getColumnIndexOrThrow(CommonDataKinds.Event.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(CommonDataKinds.Event.LABEL));

		if (value != null) {
			event.setValue(value);
			event.setType(type);

			if (label != null) {
				event.setLabel(label);
			}
			contact.addEvent(event);
		}
	}

	/**
	 * The protocol and any custom protocol are copied along with the handle. A row without a
	 * handle is dropped.
	 */
	private void loadImField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Im.Builder im = ContactProtos2.Im.newBuilder();

		String value;
		int type;
		String label;
		int protocol;
		String customProtocol;

		value = cur.getString(cur.getColumnIndexOrThrow(Im.DATA));
		type = cur.getInt(cur.getColumnIndexOrThrow(Im.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Im.LABEL));
		protocol = cur.getInt(cur.getColumnIndexOrThrow(Im.PROTOCOL));
		customProtocol = cur.getString(cur.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL));

		if (value != null) {
			im.setValue(value);
			im.setType(type);

			if (label != null) {
				im.setLabel(label);
			}
			im.setProtocol(protocol);
			if (customProtocol != null) {
				im.setCustomProtocol(customProtocol);
			}

			contact.addIm(im);
		}
	}

	/**
	 * Only non-null note text produces an entry.
	 */
	private void loadNoteField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Note.Builder note = ContactProtos2.Note.newBuilder();

		String value;

		value = cur.getString(cur.getColumnIndexOrThrow(Note.NOTE));

		if (value != null) {
			note.setValue(value);
			contact.addNote(note);
		}
	}

	/**
	 * The URL decides whether the row is kept; type and label follow it as for phones.
	 */
	private void loadWebsiteField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.Website.Builder website = ContactProtos2.Website.newBuilder();

		String value;
		int type;
		String label;

		value = cur.getString(cur.getColumnIndexOrThrow(Website.URL));
		type = cur.getInt(cur.getColumnIndexOrThrow(Website.TYPE));
		label = cur.getString(cur.getColumnIndexOrThrow(Website.LABEL));

		if (value != null) {
			website.setValue(value);
			website.setType(type);

			if (label != null) {
				website.setLabel(label);
			}

			contact.addWebsite(website);
		}
	}

	/**
	 * The data row stores only the group row id. The group is loaded to record its GUID, luid and
	 * title, and prepareGroupMembershipOps later matches on the title when writing.
	 */
	private void loadGroupMembershipField(Contact.Builder contact, Cursor cur) {
		ContactProtos2.GroupMembership.Builder groupMembership = ContactProtos2.GroupMembership.newBuilder();

		String value;

		value = cur.getString(cur.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID));

		if (value != null) {
			// A new GroupManager with the same sync flag is built for each membership row;
			// mGroupManager is not reused here.
			GroupManager groupManager = new GroupManager(mContext, mIsSync);
			try {
				Group group = groupManager.load(Long.parseLong(value));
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

	/*
	 * ADD
	 */
	public long add(Contact contact, Account account) throws IOException {

		// Builds a complete batch in one list and applies it through the contacts authority. The
		// raw-contact insert comes first, then the data-row inserts that reference its new id,
		// then the optional starred update.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
		// With no account, both account columns are written as null, creating an accountless raw
		// contact. exists(id, null) matches exactly that case.
		if (account != null) {
			builder = builder
					.withValue(COLUMN_ACCOUNT_TYPE, account.type)
					.withValue(COLUMN_ACCOUNT_NAME, account.name);
		} else {
			builder = builder.withValue(COLUMN_ACCOUNT_TYPE, null).withValue(COLUMN_ACCOUNT_NAME,
					null);
		}
		ContentProviderOperation op = builder.build();
		operations.add(op);

		// This is the index of the raw-contact insert, 0 here since the list started empty. Each
		// data insert takes its RAW_CONTACT_ID from that operation's result.
		int backRef = operations.size() - 1;

		// A raw contact id of -1 together with isAdd true makes every data builder use the back
		// reference instead of a literal id.
		prepareDataFieldsOps(-1, contact, operations, true, account, backRef);
		prepareUpdateRawContact(-1, contact, operations, backRef);

		try {
			ContentProviderResult[] result = mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
			// The raw-contact insert is the first operation, so result[0] carries its URI, and the
			// new id is parsed from the URI's last path segment.
			long newId = ContentUris.parseId(result[0].uri);
			return newId;
		} catch (Exception e) {
			// Any failure, whether from the provider or from parsing the result, surfaces as
			// IOException.
			Log.e(TAG, "Cannot create contact ", e);
			throw new IOException("Cannot create contact in db");
		}
	}

	/*
	 * UPDATE
	 */
	public void update(long oldId, Contact contact, Account account) throws IOException {
		// When no live raw contact with this id exists under the given account, the contact is
		// inserted as new and gets a fresh id, which is not returned to the caller. Otherwise
		// every data kind is replaced for oldId in one batch.
		if (!exists(oldId, account)) {
			add(contact, account);
		} else {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// isAdd false with a real id makes each prepare step emit a delete for its MIME type
			// before its inserts, so the contact's data is replaced rather than merged.
			prepareDataFieldsOps(oldId, contact, operations, false, account, -1);
			prepareUpdateRawContact(oldId, contact, operations, -1);
			try {
				mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
			} catch (Exception e) {
				Log.e(TAG, "Cannot update contact ", e);
				throw new IOException("Cannot update contact in db");
			}
		}
	}

	/**
	 * Same as the four-argument form, with display photo handling turned off.
	 */
	public void prepareAdd(Contact contact, Account account, ArrayList<ContentProviderOperation> operations) {
	    prepareAdd(contact, account, operations, false);
	}
	
	/**
	 * Appends to a list the caller owns instead of applying it, so several contacts can share one
	 * batch. backRef is the position of this contact's raw-contact insert in that list; for
	 * example, it is 14 when the list already holds 14 operations. The list must be applied in
	 * order, because later operations refer to this index.
	 */
	public void prepareAdd(Contact contact, Account account, ArrayList<ContentProviderOperation> operations, boolean displayPhoto) {

        Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync)).build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
        if (account != null) {
            builder = builder
                    .withValue(COLUMN_ACCOUNT_TYPE, account.type)
                    .withValue(COLUMN_ACCOUNT_NAME, account.name);
        } else {
            builder = builder.withValue(COLUMN_ACCOUNT_TYPE, null).withValue(COLUMN_ACCOUNT_NAME,
                    null);
        }
        ContentProviderOperation op = builder.build();
        operations.add(op);

        int backRef = operations.size() - 1;

        // displayPhoto lets preparePhotoOps attach a file from mDisplayPhotoDir named after the
        // contact's luid.
        prepareDataFieldsOps(-1, contact, operations, true, account, backRef, displayPhoto);
        prepareUpdateRawContact(-1, contact, operations, backRef);
    }
	
	/**
	 * Appends delete-then-insert operations for an existing raw contact id. Unlike update, it does
	 * not first check that the contact exists.
	 */
	public void prepareUpdate(long oldId, Contact contact, Account account, ArrayList<ContentProviderOperation> operations) {
		prepareDataFieldsOps(oldId, contact, operations, false, account, -1);
		prepareUpdateRawContact(oldId, contact, operations, -1);
	}
	
	/**
	 * Must be called before loading in local-backup mode and before preparing display photos,
	 * since both use this directory.
	 */
	public void setDisplayPhotoDir(File displayPhotoDir) {
	    this.mDisplayPhotoDir = displayPhotoDir;
	}
	
	/**
	 * Adds an update of the raw contact only when the proto has starred set; otherwise no
	 * operation is added.
	 */
	private void prepareUpdateRawContact(long oldId, Contact contact, ArrayList<ContentProviderOperation> operations, int backRef) {
		Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		if (oldId == -1) {
			// For a new contact the id is not yet known, so the one-element args array is a
			// placeholder. At apply time, withSelectionBackReference fills argument 0 with the id
			// produced by the operation at backRef.
			builder = builder.withSelection("_id = ? ", new String[1]).withSelectionBackReference(0, backRef);
		} else {
			builder = builder.withSelection("_id = ? ", new String[] { String.valueOf(oldId) });
		}
		boolean update = false;
		if (contact.hasStarred()) {
			// The proto boolean maps to the provider's integer column: true gives 1 and false
			// gives 0.
			builder = builder.withValue("starred", contact.getStarred() == false ? 0 : 1);
			update = true;
		}
		if (update) {
			ContentProviderOperation op1 = builder.build();
			operations.add(op1);
		}
	}
	
	/**
	 * Logs the provider's two failure types and rethrows them unchanged; any other exception
	 * passes through without logging.
	 */
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws Exception {
		try {
			return mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot apply contact batch ", e);
			throw (e);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Cannot apply contact batch ", e);
			throw (e);
		}
	}

	/*
	 * OPERATIONS
	 */
	private void prepareDataFieldsOps(long rawContactId,
			Contact contact, List<ContentProviderOperation> operations, boolean isAdd, Account account,
			int backRef) {
	    // Delegates with displayPhoto false, so only the photo bytes held in the proto are
	    // considered.
	    prepareDataFieldsOps(rawContactId,
                contact, operations, isAdd, account,
                backRef, false);
	}
	
    /**
     * Calls each kind's prepare step in a fixed order. Within a step, the delete for an update
     * comes before that kind's inserts, so the delete removes only the old rows and not the new
     * ones.
     */
    private void prepareDataFieldsOps(long rawContactId,
            Contact contact, List<ContentProviderOperation> operations, boolean isAdd, Account account,
            int backRef, boolean displayPhoto) {
		prepareNameOps(contact, operations, isAdd, rawContactId, backRef);
		prepareLunarBirthdayOps(contact, operations, isAdd, rawContactId, backRef);
		prepareNicknameOps(contact, operations, isAdd, rawContactId, backRef);
		preparePhoneOps(contact, operations, isAdd, rawContactId, backRef);
		prepareEmailOps(contact, operations, isAdd, rawContactId, backRef);
		prepareImOps(contact, operations, isAdd, rawContactId, backRef);
		preparePhotoOps(contact, operations, isAdd, rawContactId, backRef, displayPhoto);
		prepareOrganizationOps(contact, operations, isAdd, rawContactId, backRef);
		preparePostalOps(contact, operations, isAdd, rawContactId, backRef);
		prepareEventOps(contact, operations, isAdd, rawContactId, backRef);
		prepareNoteOps(contact, operations, isAdd, rawContactId, backRef);
		prepareWebsiteOps(contact, operations, isAdd, rawContactId, backRef);
		// Group membership is the only step that also needs the account, to resolve groups by
		// title within it.
		prepareGroupMembershipOps(contact, operations, isAdd, rawContactId, account, backRef);
	}

	/**
	 * Starts a Data insert tied to the raw contact: a literal id when updating an existing
	 * contact, otherwise a back reference to the raw-contact insert at backRef. Callers then add
	 * the MIME type and data columns.
	 */
	private ContentProviderOperation.Builder prepareBuilder(boolean insert,
			long oldId, int backRef) {
		Uri uri = Data.CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
		if (!insert && oldId != -1) {
			builder = builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, oldId);
		} else {
			builder = builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRef);
		}
		return builder;
	}
	
	/**
	 * Removes every Data row of one MIME type for the raw contact. Matching on both columns leaves
	 * the other kinds untouched.
	 */
	private void prepareDeleteOps(List<ContentProviderOperation> operations, long rawContactId, String mimeType) {
		Uri uri = Data.CONTENT_URI.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync)).build();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
		builder = builder.withSelection(Data.RAW_CONTACT_ID + "= ? and " +
				Data.MIMETYPE + "= ?", new String[] {String.valueOf(rawContactId), mimeType});
		operations.add(builder.build());
	}
	
	/**
	 * Phone.MIMETYPE is the mimetype column shared by all Data rows, so it names this custom type
	 * here. The value goes to data1, where loadLunarBirthdayField reads it.
	 */
	private void prepareLunarBirthdayOps(Contact contact, 
            List<ContentProviderOperation> operations, 
            boolean isAdd, 
            long oldId, 
            int backRef) {
	    if (!isAdd && oldId != -1) {
	        prepareDeleteOps(operations, oldId, "vnd.com.miui.cursor.item/lunarBirthday");
	    }
	    if (contact.hasLunarBirthday()) {
	        ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);
	        builder.withValue(Phone.MIMETYPE, "vnd.com.miui.cursor.item/lunarBirthday");
            String value = contact.getLunarBirthday();
            builder.withValue("data1", value);
	        ContentProviderOperation op = builder.build();
	        operations.add(op);
	    }
	}

	/**
	 * Each Name in the proto becomes one StructuredName row. A name is skipped when
	 * SysHelpers.isFieldEmpty reports all four of its parts empty.
	 */
	private void prepareNameOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
		    prepareDeleteOps(operations, oldId, StructuredName.CONTENT_ITEM_TYPE);
		}
		for (Name name : contact.getNameList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);
			String value1 = name.getDisplayName();
			String value2 = name.getGivenName();
			String value3 = name.getMiddleName();
			String value4 = name.getFamilyName();
			if (!SysHelpers.isFieldEmpty(new String[] { value1, value2, value3, value4 })) {
				// Email.MIMETYPE is the same shared mimetype column, so this line sets the
				// StructuredName type.
				builder = builder.withValue(Email.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				if (value1 != null) {
					builder = builder.withValue(StructuredName.DISPLAY_NAME, value1);
				}
				if (value2 != null) {
					builder = builder.withValue(StructuredName.GIVEN_NAME, value2);
				}
				if (value3 != null) {
					builder = builder.withValue(StructuredName.MIDDLE_NAME, value3);
				}
				if (value4 != null) {
					builder = builder.withValue(StructuredName.FAMILY_NAME, value4);
				}
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Writes one Nickname row per proto entry, with name, type and an optional label.
	 */
	private void prepareNicknameOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
		    prepareDeleteOps(operations, oldId, Nickname.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Nickname nickname : contact.getNicknameList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = nickname.getValue();
			int type = nickname.getType();
			String label = nickname.getLabel();
			if (value != null) {
			    builder = builder.withValue(Nickname.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			    builder = builder.withValue(Nickname.NAME, value);
			    builder = builder.withValue(Nickname.TYPE, type);
			    if (label != null) {
			        builder = builder.withValue(Nickname.LABEL, label);
			    }
			    ContentProviderOperation op = builder.build();
			    operations.add(op);
			}
		}
	}
	
	/**
	 * Writes one Phone row per proto entry, with number, type and an optional label.
	 */
	private void preparePhoneOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
		    prepareDeleteOps(operations, oldId, Phone.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Phone phone : contact.getPhoneList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = phone.getValue();
			int type = phone.getType();
			String label = phone.getLabel();
			if (value != null) {
				builder = builder.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				builder = builder.withValue(Phone.NUMBER, value);
				builder = builder.withValue(Phone.TYPE, type);
				if (label != null) {
                    builder = builder.withValue(Phone.LABEL, label);
                }
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Writes one Email row per proto entry, storing the address in Email.DATA, as loadEmailField
	 * expects.
	 */
	private void prepareEmailOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, Email.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Email email : contact.getEmailList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = email.getValue();
			int type = email.getType();
			String label = email.getLabel();
			if (value != null) {
				builder = builder.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				builder = builder.withValue(Email.DATA, value);
				builder = builder.withValue(Email.TYPE, type);
				if (label != null) {
                    builder = builder.withValue(Email.LABEL, label);
                }
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}
	
	/**
	 * Writes one Im row per entry, with the handle in Im.DATA along with type, label, protocol and
	 * custom protocol.
	 */
	private void prepareImOps(Contact contact, List<ContentProviderOperation> operations,
			boolean isAdd, long oldId, int backRef) {

		if (!isAdd && oldId != -1) {
		    prepareDeleteOps(operations, oldId, Im.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Im im : contact.getImList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String data = im.getValue();
			int type = im.getType();
			String label = im.getLabel();
			int protocol = im.getProtocol();
			String customProtocol = im.getCustomProtocol();
			if (data != null) {
				builder = builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder = builder.withValue(Im.DATA, data);
				builder = builder.withValue(Im.TYPE, type);
				if (label != null) {
					builder = builder.withValue(Im.LABEL, label);
				}
				// The protocol is always written, using whatever value the proto holds.
				builder.withValue(Im.PROTOCOL, protocol);
				if (customProtocol != null) {
                    builder = builder.withValue(Im.CUSTOM_PROTOCOL, customProtocol);
                }
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Handles only the first Photo entry. Its single insert is emitted only when there is image
	 * data or a display photo file. On update the old photo rows are deleted either way, so an
	 * update without a photo removes the stored one.
	 */
	private void preparePhotoOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef, boolean displayPhoto) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, Photo.CONTENT_ITEM_TYPE);
		}
		boolean update = false;
		// One builder is shared by the inline-photo and display-photo branches, so both end up in
		// the same Data row.
		ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);
		builder = builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		if (contact.getPhotoList().size() > 0) {
			ContactProtos2.Photo photo = contact.getPhotoList().get(0);
			ByteString value = photo.getImage();
			if (value != null) {
			    byte[] photoData = value.toByteArray();
			    // The image may hold the path of a locally backed-up photo file
			    File file = new File(new String(value.toByteArray()));
			    // Bytes that name an existing file inside mDisplayPhotoDir are replaced by that
			    // file's contents; any other bytes are taken as the image itself. For example, an
			    // image holding the path of dir/small_42 loads that file, while plain image bytes
			    // fail the test and are written unchanged.
			    if (isInDisplayPhotoDir(file) && file.exists()) {
			        FileInputStream in = null;
			        ByteArrayOutputStream os = new ByteArrayOutputStream();
			        try {
			            in = new FileInputStream(file);
			            byte [] buffer = new byte [4096];     
			            int count; 
			            // Reads in 4096-byte chunks until read returns -1. A read error leaves
			            // update false, so nothing from a partial file is written inline.
			            while ((count= in.read(buffer)) >=0){  
			                os.write(buffer, 0, count);
			            }       
			            photoData = os.toByteArray(); 
			            update = true;
			        } catch (FileNotFoundException e) {
			        } catch (IOException e) {
			        } finally {
			            if (in !=null) {
			                try {
                                in.close();
                            } catch (IOException e) {
                            }
			            }
			        }
			    } else {
			        update = true;
			    }
			    if (update) {
		            builder = builder.withValue(Photo.PHOTO, photoData);
		        }		        
			}
		    
		}
		String luid = contact.getLuid();
		// A display photo needs the flag, an existing directory and a non-empty luid. The file is
		// dir/luid, for example dir/42, which is a different file from the small_42 written at
		// load time.
		if (displayPhoto 
		        && mDisplayPhotoDir != null 
                && mDisplayPhotoDir.exists() 
                && !TextUtils.isEmpty(luid)) {
		    final File file = new File(mDisplayPhotoDir, luid);
		    if (file.exists()) {
		        // The file URI string goes into data1 of the same photo row.
		        builder = builder.withValue(COLUMN_DISPLAY_PHOTO, Uri.fromFile(file).toString());
		        update = true;
		    }
		}
		if (update) {
		    ContentProviderOperation op = builder.build();
		    operations.add(op);
		}
	}

	/**
	 * Canonical paths resolve .. segments and links before comparing, so a path that only appears
	 * to lie in the directory is rejected. The trailing separator stops a sibling with the same
	 * prefix from matching: with base /x/photos, /x/photos2/a fails while /x/photos/a passes. A
	 * resolution error and an unset directory both give false.
	 */
	private boolean isInDisplayPhotoDir(File file) {
		if (mDisplayPhotoDir == null) {
			return false;
		}
		try {
			String base = mDisplayPhotoDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A row is written when any of company, title, department or office location is non-empty
	 * according to SysHelpers.isFieldEmpty; a job description or symbol alone does not qualify.
	 */
	private void prepareOrganizationOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, Organization.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Organization organization : contact.getOrganizationList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String company = organization.getValue();
			int type = organization.getType();
			String label = organization.getLabel();
			String title = organization.getTitle();
			String department = organization.getDepartment();
			String jobDescription = organization.getJobDescription();
			String symbol = organization.getSymbol();
			String officeLocation = organization.getOfficeLocation();
			if (!SysHelpers.isFieldEmpty(new String[] { company, title, department, officeLocation })) {

				builder = builder
				.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				// The company is written unconditionally, unlike the optional parts below.
				builder = builder.withValue(Organization.COMPANY, company);
				builder = builder.withValue(Organization.TYPE, type);
				if (label != null) {
					builder = builder.withValue(Organization.LABEL, label);
				}
				if (title != null) {
					builder = builder.withValue(Organization.TITLE, title);
				}
				if (department != null) {
					builder = builder.withValue(Organization.DEPARTMENT, department);
				}
				if (jobDescription != null) {
					builder = builder.withValue(Organization.JOB_DESCRIPTION, jobDescription);
				}
				if (symbol != null) {
					builder = builder.withValue(Organization.SYMBOL, symbol);
				}
				if (officeLocation != null) {
					builder = builder.withValue(Organization.OFFICE_LOCATION, officeLocation);
				}
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * A row qualifies on formatted address, street, city, region or country; a pobox, neighborhood
	 * or postcode alone is not enough.
	 */
	private void preparePostalOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, StructuredPostal.CONTENT_ITEM_TYPE);
		}
		for (Postal address : contact.getPostalList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);			
			
			String value = address.getValue();
			int type = address.getType();
			String label = address.getLabel();
			String street = address.getStreet();
			String pobox = address.getPobox();
			String neighborhood = address.getNeighborhood();
			String city = address.getCity();
			String region = address.getRegion();
			String postcode = address.getPostcode();
			String country = address.getCountry();

			if (!SysHelpers.isFieldEmpty(new String[] { value, street, city, region, country })) {

				builder = builder.withValue(StructuredPostal.MIMETYPE,
						StructuredPostal.CONTENT_ITEM_TYPE);				
				// The formatted address is written unconditionally, even when only structured
				// parts qualified the row.
				builder = builder.withValue(StructuredPostal.FORMATTED_ADDRESS, value);
				
				builder = builder.withValue(StructuredPostal.TYPE, type);
				if (label != null) {
					builder = builder.withValue(StructuredPostal.LABEL, label);
				}

				if (street != null) {
					builder = builder.withValue(StructuredPostal.STREET, street);
				}
				if (pobox != null) {
					builder = builder.withValue(StructuredPostal.POBOX, pobox);
				}
				if (neighborhood != null) {
					builder = builder.withValue(StructuredPostal.NEIGHBORHOOD, neighborhood);
				}
				if (city != null) {
					builder = builder.withValue(StructuredPostal.CITY, city);
				}
				if (region != null) {
					builder = builder.withValue(StructuredPostal.REGION, region);
				}
				if (postcode != null) {
					builder = builder.withValue(StructuredPostal.POSTCODE, postcode);
				}
				if (country != null) {
					builder = builder.withValue(StructuredPostal.COUNTRY, country);
				}
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Writes one Event row per entry that has a start date, with its type and optional label.
	 */
	private void prepareEventOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Event event : contact.getEventList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = event.getValue();
			int type = event.getType();
			String label = event.getLabel();
			if (value != null) {
				builder = builder.withValue(CommonDataKinds.Event.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				builder = builder.withValue(CommonDataKinds.Event.START_DATE, value);
				builder = builder.withValue(CommonDataKinds.Event.TYPE, type);
				if (label != null) {
                    builder = builder.withValue(CommonDataKinds.Event.LABEL, label);
                }
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Writes one Note row per entry with non-null text.
	 */
	private void prepareNoteOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, Note.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Note note : contact.getNoteList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = note.getValue();
			if (value != null) {
				builder = builder.withValue(Note.MIMETYPE,Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, value);
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}

	/**
	 * Writes one Website row per entry that has a URL, with its type and optional label.
	 */
	private void prepareWebsiteOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId,
			int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, Website.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.Website website : contact.getWebsiteList()) {

			ContentProviderOperation.Builder builder = prepareBuilder(isAdd, oldId, backRef);

			String value = website.getValue();
			int type = website.getType();
			String label = website.getLabel();
			if (value != null) {
				builder = builder.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
				.withValue(Website.URL, value);
				builder = builder.withValue(Website.TYPE, type);
				if (label != null) {
                    builder = builder.withValue(Website.LABEL, label);
                }
				ContentProviderOperation op = builder.build();
				operations.add(op);
			}
		}
	}
	
	/**
	 * Fills the title-to-row-id cache from mGroupManager. Call it before preparing memberships so
	 * each title is looked up in the cache first; the cache stays as loaded until this method is
	 * called again.
	 */
	public void prepareGroup() {
	    mName2Id = mGroupManager.prepareAllGroup();
	}

	private void prepareGroupMembershipOps(Contact contact,
			List<ContentProviderOperation> operations, boolean isAdd, long oldId, Account account, int backRef) {

		if (!isAdd && oldId != -1) {
			prepareDeleteOps(operations, oldId, GroupMembership.CONTENT_ITEM_TYPE);
		}
		for (ContactProtos2.GroupMembership groupMembership : contact
				.getGroupMembershipList()) {

			// Groups are matched by title only; the GUID and luid stored in the membership are not
			// consulted.
			String title = groupMembership.getGroupTitle();
			String rawLuid = null;
			if (mName2Id != null) {
			    rawLuid = mName2Id.get(title);
			}
			// A title missing from the cache, or mapped to an empty id, falls back to a lookup by
			// title within the account.
			if (TextUtils.isEmpty(rawLuid)) {
			    Group group2 = mGroupManager.loadByTitle(title, account);
			    if (group2 != null) {
                    rawLuid = group2.getLuid();
                }
			}
			
			// A membership whose group cannot be resolved is dropped; no group is created for it.
			if (!TextUtils.isEmpty(rawLuid)) {
				ContentProviderOperation op = prepareBuilder(isAdd, oldId, backRef)
						.withValue(GroupMembership.MIMETYPE,
								GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID,
								rawLuid).build();
				operations.add(op);
			}

		}
	}
	
	/*
	 * Is Contact exists
	 */
	public boolean exists(long id, Account account) {
		// True only for a raw contact with this id that is not flagged deleted and belongs to the
		// given account, or to no account when account is null. Arguments are added in the order
		// of their placeholders: name, type, then id.
		Cursor c = null;
		try {
			StringBuffer where = new StringBuffer();
			
			if (account == null) {
				where.append(COLUMN_ACCOUNT_NAME).append(" is null ").append(" AND ");
				where.append(COLUMN_ACCOUNT_TYPE).append(" is null ").append(" AND ");
			} else {
				where.append(COLUMN_ACCOUNT_NAME).append("= ? ").append(" AND ");
				where.append(COLUMN_ACCOUNT_TYPE).append("= ? ").append(" AND ");
			}
			where.append(COLUMN_DELETED).append("=").append("0").append(" AND ");
			where.append(COLUMN_ID).append("= ? ");
			List<String> selectArgs = new ArrayList<String>();
			if (account != null) {
				selectArgs.add(account.name);
				selectArgs.add(account.type);
			}
			selectArgs.add(String.valueOf(id));
			c = mResolver.query(CONTENT_URI, new String[] { COLUMN_ID }, where.toString(),
					selectArgs.toArray(new String[selectArgs.size()]), null);
			return c.moveToFirst();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Checks the id alone, with no account or deleted-flag condition, so a row marked deleted
	 * still counts.
	 */
	public boolean exists(long id) {
		Cursor c = null;
		try {
			StringBuffer where = new StringBuffer();
			where.append(COLUMN_ID).append("= ? ");
			List<String> selectArgs = new ArrayList<String>();
			selectArgs.add(String.valueOf(id));
			c = mResolver.query(CONTENT_URI, new String[] { COLUMN_ID }, where.toString(),
					selectArgs.toArray(new String[selectArgs.size()]), null);
			return c.moveToFirst() ? true : false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/*
	 * Is Empty
	 */
	public boolean isEmpty() {
		// Queries without a selection, so rows flagged deleted also make the table count as
		// non-empty.
		String[] cols = { COLUMN_ID };
		Cursor cur = mResolver.query(CONTENT_URI, cols, null, null, null);
		boolean contactNotInDB = cur.moveToFirst() ? false : true;
		cur.close();
		return contactNotInDB;
	}

	/**
	 * Get contact md5
	 */
	public String getContactMD5(Contact contact) {
		// Hashes a copy that holds only the content fields: names, nicknames, phones, emails, IMs,
		// photos, organizations, postals, events, notes and websites. Luid, version, deleted,
		// starred, group memberships and lunar birthday are left out, so changing them does not
		// alter the digest, while a change in entry order within a field does.
		Contact.Builder cb = Contact.newBuilder();

		for (Name name : contact.getNameList()) {
			cb.addName(name);
		}
		for (ContactProtos2.Nickname nickname : contact.getNicknameList()) {
			cb.addNickname(nickname);
		}
		for (ContactProtos2.Phone phone : contact.getPhoneList()) {
			cb.addPhone(phone);
		}
		for (ContactProtos2.Email email : contact.getEmailList()) {
			cb.addEmail(email);
		}
		for (ContactProtos2.Im im : contact.getImList()) {
			cb.addIm(im);
		}
		for (ContactProtos2.Photo photo : contact.getPhotoList()) {
			cb.addPhoto(photo);
		}
		for (ContactProtos2.Organization organization : contact.getOrganizationList()) {
			cb.addOrganization(organization);
		}
		for (Postal postal : contact.getPostalList()) {
			cb.addPostal(postal);
		}
		for (ContactProtos2.Event event : contact.getEventList()) {
			cb.addEvent(event);
		}
		for (ContactProtos2.Note note : contact.getNoteList()) {
			cb.addNote(note);
		}
		for (ContactProtos2.Website website : contact.getWebsiteList()) {
			cb.addWebsite(website);
		}
		Contact tmp = cb.build();
		return MD5.MD5_32(tmp.toByteArray());
	}

	/**
	 * Uses the raw contacts table directly rather than CONTENT_URI, so a subclass's redirected URI
	 * does not apply here. Returns the ids of rows not flagged deleted, as decimal strings, and an
	 * empty vector when the query yields no cursor.
	 */
	public Vector<String> prepareAllContactIds() {
            Vector<String> allContactIdVector = new Vector<String>();
            Cursor cursor = null;
            try {
                cursor = mResolver.query(ContactsContract.RawContacts.CONTENT_URI, 
                        new String[]{ContactsContract.RawContacts._ID}, 
                        ContactsContract.RawContacts.DELETED+"= 0 ", null, null);
                if (cursor == null) {
                    return allContactIdVector;
                }
                final int index = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                // For an empty cursor, isAfterLast is already true, so the loop body does not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    allContactIdVector.add(String.valueOf(cursor.getLong(index)));
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return allContactIdVector;
        }
	
}
