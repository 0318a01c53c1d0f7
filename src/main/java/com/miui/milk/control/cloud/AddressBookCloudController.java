/*
 * Synchronizes the local address book, both groups and contacts, with a cloud service using
 * protobuf SyncRoot messages. Uploading starts in saveInBatchMode: it takes the two version
 * trackers' lists of new, updated and deleted keys, sends the groups in one request and the
 * contacts in slices of MAX_COUNT, then stores the guids the server returns through
 * processAfterSave. Downloading starts in read: it fetches the server address book and writes it
 * into the provider as batched ContentProviderOperations, and groupApplyBatch and
 * contactApplyBatch map each result back to a tracker luid. Watermark headers from responses are
 * kept in the caller's SharedPreferences. Whenever the callback returns 0, the run is marked
 * canceled and stops.
 */
package com.miui.milk.control.cloud;

import static com.miui.milk.common.Constants.PROMPT_READING;
import static com.miui.milk.common.Constants.PROMPT_SENDING;
import static com.miui.milk.common.Constants.PROMPT_WRITING;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.CommonProtos.ActionType;
import com.miui.milk.model.ContactProtos2.AddressBook;
import com.miui.milk.model.ContactProtos2.Contact;
import com.miui.milk.model.ContactProtos2.Group;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.source.contact2.ContactManager;
import com.miui.milk.source.contact2.ContactVersionTracker;
import com.miui.milk.source.contact2.GroupManager;
import com.miui.milk.source.contact2.GroupVersionTracker;
import com.miui.milk.storage.ContactTrackerStore;
import com.miui.milk.storage.GroupTrackerStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * mCanceled, mTransport and the URL, ping, parameter and response-check helpers used below come
 * from BaseCloudController.
 */
public class AddressBookCloudController extends BaseCloudController {
	private static final String TAG = "AddressBookCloudController";

	// contacts sent to the server per batch
	private static final int MAX_COUNT = 250;
	// pending provider operations before they are applied
	private static final int MAX_OPS_COUNT = 100;
	// upper limit of provider operations for a single contact
	private static final int MAX_ITEM_TOTAL_COUNT = 400;

	/**
	 * M_WATERMARK is read from the responses to save and read requests. M_WATERMARK_ORIGINAL is
	 * sent as a request parameter on read.
	 */
	private static final String M_WATERMARK_HEADER = "M_WATERMARK";
	private static final String M_WATERMARK_ORIGINAL_HEADER = "M_WATERMARK_ORIGINAL";
	/**
	 * The save paths store their watermark under the first key and read stores its watermark under
	 * the second. Only the second key is sent back to the server.
	 */
	private static final String KEY_WATERMARK_CONTACTS = "watermark_contacts";
	private static final String KEY_WATERMARK_CONTACTS_RESTORE = "restore_watermark_contacts";

	private ContactManager mContactManager;
	private GroupManager mGroupManager;
	private GroupVersionTracker mGroupVersionTracker;
	private ContactVersionTracker mContactVersionTracker;

	public AddressBookCloudController(Context context,
			GroupTrackerStore gVersionStore, ContactTrackerStore cVersionStore) {
		super(context);
		// The group manager is built first because the contact manager takes it as a constructor
		// argument.
		mGroupManager = new GroupManager(context, true);
		mContactManager = new ContactManager(context, true, mGroupManager,
				false);
		// The trackers persist into the stores passed in, which hold the luid/guid mapping and the
		// change state across runs.
		mGroupVersionTracker = new GroupVersionTracker(context, gVersionStore);
		mContactVersionTracker = new ContactVersionTracker(context,
				cVersionStore);
	}

	@Override
	public int calculateSyncSize() {
		// checkEmpty runs first so that an empty contact provider resets the tracker store before
		// the change lists are built. Only contact changes are counted; group changes are not.
		checkEmpty();
		mContactVersionTracker.prepareChangeItems();

		int count = 0;
		count += mContactVersionTracker.getNewItemKeys().size();
		count += mContactVersionTracker.getUpdatedItemKeys().size();
		count += mContactVersionTracker.getDeletedItemKeys().size();
		return count;
	}

	@Override
	public void saveInBatchMode(AsyncTaskCallback callback,
			SharedPreferences sharedPref) {
		// Clears any cancel left over from an earlier run, since every later step checks this
		// flag.
		mCanceled = false;
		checkEmpty();
		if (!mGroupVersionTracker.isPrepared()) {
			mGroupVersionTracker.prepareChangeItems();
		}
		if (!mContactVersionTracker.isPrepared()) {
			mContactVersionTracker.prepareChangeItems();
		}
		// The counts are captured before uploading so that the final SUCCESS report can carry
		// them.
		String c_new = String.valueOf(mContactVersionTracker.getNewItemKeys()
				.size());
		String c_update = String.valueOf(mContactVersionTracker
				.getUpdatedItemKeys().size());
		String c_delete = String.valueOf(mContactVersionTracker
				.getDeletedItemKeys().size());
		int totalCount = 0;
		totalCount += mContactVersionTracker.getNewItemKeys().size();
		totalCount += mContactVersionTracker.getUpdatedItemKeys().size();
		totalCount += mContactVersionTracker.getDeletedItemKeys().size();

		// Ceiling division gives the number of contact batches. For example, 620 changes give
		// 620/250 = 2, and because 500 < 620 the count becomes 3. totalTime then adds 10 progress
		// units per batch, so 620 + 30 = 650.
		int cycleCount = totalCount / MAX_COUNT;
		if (totalCount > cycleCount * MAX_COUNT) {
			cycleCount++;
		}
		int totalTime = totalCount + cycleCount * 10;
		int index = 0;

		// A group upload failure ends the whole save before any contact is sent.
		try {
			if (mCanceled) {
				return;
			}
			saveGroupBatch(callback, totalCount, sharedPref);
		} catch (Exception e) {
			Log.e(TAG, "Cannot save group batch ", e);
			return;
		}
		mContactManager.prepareGroup();
		// i walks the concatenated change list in steps of MAX_COUNT (0, 250, 500, ...). index
		// counts only the batches that completed and is used to weight progress.
		for (int i = 0; i < totalCount; i += MAX_COUNT) {
			try {
				if (mCanceled) {
					break;
				}
				saveAddressBookPerBatch(callback, i, totalCount, sharedPref,
						index, totalTime);
				index++;
			} catch (Exception e) {
				Log.e(TAG, "Cannot save addressbook batch ", e);
				return;
			}
		}

		// Deleted keys are removed from both trackers only after the 100% report and the SUCCESS
		// report are both accepted. A canceled or failed run therefore keeps them for the next
		// attempt.
		if (!mCanceled) {
			if (callback.run(new String[] {
					String.valueOf(totalCount) + "/" + totalCount,
					String.valueOf(100), String.valueOf(100) }) == 0) {
				mCanceled = true;
				return;
			}

			if (callback.run(new String[] { "SUCCESS", c_new, c_update,
					c_delete }) == 0) {
				mCanceled = true;
				return;
			}
			mGroupVersionTracker.removeDeletedItemKeys();
			mContactVersionTracker.removeDeletedItemKeys();
		}
	}

	/**
	 * Sends every new, updated and deleted group in a single request, however many there are.
	 * Groups whose load returns null are skipped, and a load exception is logged and skips that
	 * one group. Progress for this phase is always reported as 0 of totalCount.
	 */
	private void saveGroupBatch(AsyncTaskCallback callback, int totalCount,
			SharedPreferences sharedPref) throws Exception {
		tryPing(callback);

		Group.Builder groupBuilder = null;
		int count = 0;
		AddressBook.Builder addressBook = AddressBook.newBuilder();

		openStore();

		for (String newLuid : mGroupVersionTracker.getNewItemKeys()) {
			try {
				Group group = mGroupManager.load(Long.parseLong(newLuid));
				if (group == null) {
					continue;
				}
				groupBuilder = group.toBuilder();
				group = groupBuilder.setActionType(ActionType.NEW).build();
				addressBook.addGroup(group);
				count++;

				// A nonzero callback result continues to the next group, and 0 cancels. The two
				// loops below test the same condition in the opposite form.
				if (callback.run(new String[] {
						"0/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) != 0) {
					continue;
				}
				mCanceled = true;
				return;
			} catch (Exception e) {
				Log.e(TAG, "Cannot load group ", e);
			}
		}
		for (String updateLuid : mGroupVersionTracker.getUpdatedItemKeys()) {
			try {
				Group group = mGroupManager.load(Long.parseLong(updateLuid));
				if (group == null) {
					continue;
				}

				// Updated and deleted groups carry the guid the tracker holds for their luid, when
				// it has one. New groups are sent without a guid.
				String guid = mGroupVersionTracker.getGuidByLuid(group
						.getLuid());
				groupBuilder = group.toBuilder();
				if (guid != null) {
					groupBuilder.setGuid(guid);
				}
				group = groupBuilder.setActionType(ActionType.UPDATE).build();
				addressBook.addGroup(group);
				count++;

				if (callback.run(new String[] {
						"0/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) == 0) {
					mCanceled = true;
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot load group ", e);
			}
		}
		for (String deleteLuid : mGroupVersionTracker.getDeletedItemKeys()) {
			try {
				Group group = mGroupManager.load(Long.parseLong(deleteLuid));
				if (group == null) {
					continue;
				}

				String guid = mGroupVersionTracker.getGuidByLuid(group
						.getLuid());
				groupBuilder = group.toBuilder();
				if (guid != null) {
					groupBuilder.setGuid(guid);
				}
				group = groupBuilder.setActionType(ActionType.DELETE).build();
				addressBook.addGroup(group);
				count++;

				if (callback.run(new String[] {
						"0/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) == 0) {
					mCanceled = true;
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot load group ", e);
			}
		}

		closeStore();

		// When nothing loaded, no request is made and the stored watermark stays as it was.
		if (addressBook.getGroupList().size() == 0) {
			Log.i(TAG, "Export Group Counts : "	+ count);
			return;
		}

		SyncRoot.Builder sycroot = SyncRoot.newBuilder();
		sycroot.setAddressBook(addressBook);
		sycroot.setVersion(getSyncVersion());

		if (sycroot != null) {
			HttpResponse response = null;
			try {
				HashMap<String, String> params = prepareTransportParams();

				if (callback.run(new String[] {
						"0/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) == 0) {
					mCanceled = true;
					return;
				}

				// The response is parsed as a SyncRoot, and its address book, which echoes the
				// saved groups, is passed to processAfterSave to record the guids.
				response = mTransport.sendRequest(getSyncSaveUrl(),
								sycroot.build(), params);
				Log.i(TAG, "Export Group Counts : "	+ count);
				checkResponseStatus(response);

				if (response != null) {
					Header waterMarkHeader = response.getFirstHeader(M_WATERMARK_HEADER);
					String waterMark = null;
					if (waterMarkHeader != null) {
						waterMark = waterMarkHeader.getValue();
					}

					HttpEntity entity = response.getEntity();
					SyncRoot resp = SyncRoot.parseFrom(EntityUtils
							.toByteArray(entity));
					AddressBook addressBookResp = resp.getAddressBook();
					if (addressBookResp != null) {
						processAfterSave(addressBookResp, callback);
					}

					// The watermark is written only after processAfterSave succeeds, because any
					// exception before this point jumps to the catch block.
					if (waterMark != null) {
						Editor sharedPrefEditor = sharedPref.edit();
						sharedPrefEditor.putString(KEY_WATERMARK_CONTACTS, waterMark);
						sharedPrefEditor.commit();
					}
				}

				if (callback.run(new String[] {
						"0/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) == 0) {
					mCanceled = true;
					return;
				}
			} catch (Exception e) {
				// The failure is reported with whatever response exists (null if sending failed)
				// and then rethrown so that saveInBatchMode stops.
				Log.e(TAG, "Cannot send contact ", e);
				makeExceptionCallback(callback, response);
				throw e;
			}
		}
	}

	/**
	 * Treats the new, updated and deleted keys as one index range from 0 to totalCount and sends
	 * the slice from start to start+MAX_COUNT-1. For example, with 300 new, 100 updated and 50
	 * deleted keys and start 250, the slice takes new keys 250 to 299, all 100 updated keys (range
	 * indexes 300 to 399) and all 50 deleted keys (400 to 449).
	 */
	private void saveAddressBookPerBatch(AsyncTaskCallback callback,
			int start, int totalCount, SharedPreferences sharedPref,
			int batchIndex, int totalTime) throws Exception {
		tryPing(callback);

		Contact.Builder contactBuilder = null;
		int count = 0;
		AddressBook.Builder addressBook = AddressBook.newBuilder();

		openStore();

		// Only the first batch makes this 0-progress call, because the && short-circuits for any
		// other start. A 0 result cancels the batch before anything is loaded or sent.
		if (start == 0
				&& callback.run(new String[] {
						String.valueOf(count) + "/" + totalCount,
						String.valueOf(0), String.valueOf(100) }) == 0) {
			mCanceled = true;
		} else {
			// Every index is scanned from 0, and indexes outside the slice are skipped.
			for (int i = 0; i < mContactVersionTracker.getNewItemKeys().size(); i++) {
				if (i < start || i >= start + MAX_COUNT) {
					continue;
				}

				String newLuid = mContactVersionTracker.getNewItemKeys().get(i);
				try {
					Contact contact = mContactManager.load(Long
							.parseLong(newLuid));
					if (contact == null) {
						continue;
					}
					contactBuilder = contact.toBuilder();
					contact = contactBuilder.setActionType(ActionType.NEW)
							.build();
					addressBook.addContact(contact);
					count++;

					// The percentage gives each finished batch 10 extra units. For example, with
					// totalTime 650, batchIndex 1, start 250 and count 50, the result is (10 +
					// 300) * 100 / 650 = 47.
					if (callback
							.run(new String[] {
									String.valueOf(start + count) + "/"
											+ totalCount + " "
											+ PROMPT_READING,
									String.valueOf((batchIndex * 10 + start + count) * 100 / totalTime),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "Cannot load contact ", e);
				}
			}

			for (int i = mContactVersionTracker.getNewItemKeys().size(); i < mContactVersionTracker
					.getNewItemKeys().size()
					+ mContactVersionTracker.getUpdatedItemKeys().size(); i++) {
				if (i < start || i >= start + MAX_COUNT) {
					continue;
				}

				// This converts the range index into a position in the updated list by subtracting
				// the number of new keys.
				int index = i
						- mContactVersionTracker.getNewItemKeys().size();
				String updateLuid = mContactVersionTracker.getUpdatedItemKeys()
						.get(index);
				try {
					Contact contact = mContactManager.load(Long
							.parseLong(updateLuid));
					if (contact == null) {
						continue;
					}

					String guid = mContactVersionTracker.getGuidByLuid(contact
							.getLuid());
					contactBuilder = contact.toBuilder();
					if (guid != null) {
						contactBuilder.setGuid(guid);
					}
					contact = contactBuilder.setActionType(ActionType.UPDATE)
							.build();
					addressBook.addContact(contact);
					count++;

					if (callback
							.run(new String[] {
									String.valueOf(start + count) + "/"
											+ totalCount + " "
											+ PROMPT_READING,
									String.valueOf((batchIndex * 10 + start + count) * 100 / totalTime),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "Cannot load contact ", e);
				}
			}

			for (int i = mContactVersionTracker.getNewItemKeys().size()
					+ mContactVersionTracker.getUpdatedItemKeys().size(); i < mContactVersionTracker
					.getNewItemKeys().size()
					+ mContactVersionTracker.getUpdatedItemKeys().size()
					+ mContactVersionTracker.getDeletedItemKeys().size(); i++) {
				if (i < start || i >= start + MAX_COUNT) {
					continue;
				}

				// The deleted list starts after both the new and the updated keys, so both sizes
				// are subtracted.
				int index = i - mContactVersionTracker.getNewItemKeys().size()
						- mContactVersionTracker.getUpdatedItemKeys().size();
				String deleteLuid = mContactVersionTracker
						.getDeletedItemKeys().get(index);
				try {
					Contact contact = mContactManager.load(Long
							.parseLong(deleteLuid));
					if (contact == null) {
						continue;
					}

					String guid = mContactVersionTracker.getGuidByLuid(contact
							.getLuid());
					contactBuilder = contact.toBuilder();
					if (guid != null) {
						contactBuilder.setGuid(guid);
					}
					contact = contactBuilder.setActionType(ActionType.DELETE)
							.build();
					addressBook.addContact(contact);
					count++;

					if (callback
							.run(new String[] {
									String.valueOf(start + count) + "/"
											+ totalCount + " "
											+ PROMPT_READING,
									String.valueOf((batchIndex * 10 + start + count) * 100 / totalTime),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "Cannot load contact ", e);
				}
			}

			closeStore();

			// If every contact in the slice was null or failed to load, no request is sent for
			// this batch.
			if (addressBook.getContactList().size() == 0) {
				Log.i(TAG, "Export Contact Counts : " + count);
				return;
			}

			SyncRoot.Builder sycroot = SyncRoot.newBuilder();
			sycroot.setAddressBook(addressBook);
			sycroot.setVersion(getSyncVersion());

			if (sycroot != null) {
				HttpResponse response = null;
				try {
					HashMap<String, String> params = prepareTransportParams();

					if (callback
							.run(new String[] {
									String.valueOf(start + count) + "/"
											+ totalCount + " "
											+ PROMPT_SENDING,
									String.valueOf((batchIndex * 10 + start + count) * 100 / totalTime),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}

					// As with groups, the echoed contacts go through processAfterSave, and the
					// watermark is saved only if that succeeds. Each batch that returns a
					// watermark overwrites the one saved before it.
					response = mTransport.sendRequest(getSyncSaveUrl(),
									sycroot.build(), params);

					Log.i(TAG, "Export Contact Counts : " + count);
					checkResponseStatus(response);

					if (response != null) {
						Header waterMarkHeader = response.getFirstHeader(M_WATERMARK_HEADER);
						String waterMark = null;
						if (waterMarkHeader != null) {
							waterMark = waterMarkHeader.getValue();
						}

						HttpEntity entity = response.getEntity();
						SyncRoot resp = SyncRoot.parseFrom(EntityUtils
								.toByteArray(entity));
						AddressBook addressBookResp = resp.getAddressBook();
						if (addressBookResp != null) {
							processAfterSave(addressBookResp, callback);
						}

						if (waterMark != null) {
							Editor sharedPrefEditor = sharedPref.edit();
							sharedPrefEditor.putString(KEY_WATERMARK_CONTACTS, waterMark);
							sharedPrefEditor.commit();
							Log.i(TAG, "get waterMark : " + waterMark);
						}
					}

					// The post-send report adds the batch's 10 units. For example, with batchIndex
					// 0, start 0, count 250 and totalTime 650, the result is 260 * 100 / 650 = 40.
					if (callback
							.run(new String[] {
									String.valueOf(start + count) + "/"
											+ totalCount + " "
											+ PROMPT_SENDING,
									String.valueOf((batchIndex * 10 + start + count + 10) * 100 / totalTime),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "Cannot send contact ", e);
					makeExceptionCallback(callback, response);
					throw e;
				}
			}
		}
	}

	@Override
	public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
		mCanceled = false;
		try {
			tryPing(callback);
		} catch (Exception e) {
			return;
		}

		checkEmpty();
		HttpResponse response = null;
		try {
			HashMap<String, String> params = prepareTransportParams();

			// The restore watermark is sent only when local contacts exist. The default "" means
			// no parameter is added when none has been stored.
			if (!mContactManager.isEmpty()) {
				String waterMarkOriginal = sharedPref.getString(KEY_WATERMARK_CONTACTS_RESTORE, "");
				if (waterMarkOriginal != null && waterMarkOriginal.length() > 0) {
					params.put(M_WATERMARK_ORIGINAL_HEADER, waterMarkOriginal);
					Log.i(TAG, "send waterMark : " + waterMarkOriginal);
				}
			}

			SyncRoot.Builder sycroot = SyncRoot.newBuilder();
			sycroot.setAddressBook(AddressBook.newBuilder().build());

			response = mTransport.sendRequest(getSyncReadUrl(), sycroot.build(), params);
			checkResponseStatus(response);

			if (response != null) {
				Header waterMarkHeader = response.getFirstHeader(M_WATERMARK_HEADER);
				String waterMarkNew = null;
				if (waterMarkHeader != null) {
					waterMarkNew = waterMarkHeader.getValue();
				}

				HttpEntity entity = response.getEntity();
				SyncRoot resp = SyncRoot.parseFrom(EntityUtils.toByteArray(entity));
				AddressBook addressBook = resp.getAddressBook();
				if (addressBook != null) {
					int groupCount = 0;
					int contactCount = 0;
					// The three structures are shared with prepareImportToAccount and the apply
					// methods. trackAddMap maps the index of an added item's first op to its
					// server guid, and trackUpdateMap maps an existing luid to its guid.
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					HashMap<Integer, Long> trackAddMap = new HashMap<Integer, Long>();
					HashMap<String, String> trackUpdateMap = new HashMap<String, String>();
					for (Group group : addressBook.getGroupList()) {
						prepareImportToAccount(group, null, true, ops, trackAddMap, trackUpdateMap);
						groupCount++;
						// The batch is applied at the last group or once MAX_OPS_COUNT ops are
						// pending. prepareImportToAccount may also apply it earlier.
						if (groupCount != addressBook.getGroupList().size()
								&& ops.size() < MAX_OPS_COUNT) {
							continue;
						}
						groupApplyBatch(ops, trackAddMap, trackUpdateMap);
					}

					// The contact pass starts from empty structures so that its op indexes begin
					// at 0.
					ops.clear();
					trackAddMap.clear();
					trackUpdateMap.clear();
					// With zero contacts the loop body never runs, so the percentage below never
					// divides by zero.
					int totalCount = addressBook.getContactList().size();
					for (Contact contact : addressBook.getContactList()) {
						prepareImportToAccount(contact, null, true, ops, trackAddMap, trackUpdateMap);
						contactCount += 1;

						// When the callback returns 0, the method returns before the pending ops
						// are applied, so the contacts queued since the last flush are not
						// written.
						if (callback.run(new String[] {
								contactCount + "/" + totalCount + " "+ PROMPT_WRITING,
								String.valueOf(contactCount * 100 / totalCount),
								String.valueOf(100) }) == 0) {
							mCanceled = true;
							return;
						}
						
						// This is the same flush rule as for groups: apply at the last contact or
						// once MAX_OPS_COUNT ops are pending.
						if (contactCount != addressBook.getContactList().size()
								&& ops.size() < MAX_OPS_COUNT) {
							continue;
						}
						contactApplyBatch(ops, trackAddMap, trackUpdateMap);
					}

					Log.i(TAG, "Import Group Counts : " + groupCount);
					Log.i(TAG, "Import Contact Counts : " + contactCount);

					if (callback.run(new String[] { "", 
							String.valueOf(100), String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
					if (callback.run(new String[] { "SUCCESS", String.valueOf(totalCount) }) == 0) {
						mCanceled = true;
						return;
					}
				}
				// The restore watermark is saved even when the response has no address book. It is
				// not saved on cancel or on an exception.
				if (waterMarkNew != null) {
					Editor sharedPrefEditor = sharedPref.edit();
					sharedPrefEditor.putString(KEY_WATERMARK_CONTACTS_RESTORE, waterMarkNew);
					sharedPrefEditor.commit();
					Log.i(TAG, "new waterMark : " + waterMarkNew);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read contact ", e);
			makeExceptionCallback(callback, response);
		}
	}

	/**
	 * Builds a request holding one guid-only contact for each locally deleted contact. If that
	 * list is not empty, it first asks the read URL for those contacts. It then sends the same
	 * request to the find-lost URL and merges the groups and contacts from both responses. Returns
	 * null if the ping fails or an exception occurs.
	 */
	public AddressBook getFindlostAddressBook(AsyncTaskCallback callback,
			SharedPreferences sharedPref) {
		AddressBook addressBook = null;
		try {
			tryPing(callback);
		} catch (Exception e) {
			return addressBook;
		}

		if (!mContactVersionTracker.isPrepared()) {
			mContactVersionTracker.prepareChangeItems();
		}

		HttpResponse response = null;
		try {
			HashMap<String, String> params = prepareTransportParams();

			SyncRoot.Builder syncreq = SyncRoot.newBuilder();
			AddressBook.Builder reqAddressBookBuilder = AddressBook.newBuilder();
			// The guid comes from the tracker for each deleted luid. Any exception raised while
			// building or sending the request is caught below and makes the method return null.
			for (int i = 0; i < mContactVersionTracker.getDeletedItemKeys().size(); i++) {
				String luid = mContactVersionTracker.getDeletedItemKeys().get(i);
				String guid = mContactVersionTracker.getGuidByLuid(luid);
				com.miui.milk.model.ContactProtos2.Contact.Builder builder = com.miui.milk.model.ContactProtos2.Contact.newBuilder();
				builder.setGuid(guid);
				reqAddressBookBuilder.addContact(builder);
			}
			AddressBook reqAddressBook = reqAddressBookBuilder.build();
			syncreq.setAddressBook(reqAddressBook);
			SyncRoot sycReq = syncreq.build();

			AddressBook.Builder resAddressBookBuilder = AddressBook.newBuilder();

			if (reqAddressBook.getContactList().size() > 0) {
				response = mTransport.sendRequest(getSyncReadUrl(), sycReq, params);
				checkResponseStatus(response);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					SyncRoot resp = SyncRoot.parseFrom(EntityUtils.toByteArray(entity));
					AddressBook addressBookResp = resp.getAddressBook();
					if (addressBookResp != null) {
						for (Contact contact : addressBookResp.getContactList()) {
							resAddressBookBuilder.addContact(contact);
						}
					}
				}
				// The response is cleared so that an exception in the next request does not report
				// this earlier response.
				response = null;
			}

			response = mTransport.sendRequest(getSyncFindlostUrl(), sycReq, params);
			checkResponseStatus(response);
			if (response != null) {
				HttpEntity entity = response.getEntity();
				SyncRoot resp = SyncRoot.parseFrom(EntityUtils.toByteArray(entity));
				AddressBook addressBookResp = resp.getAddressBook();
				if (addressBookResp != null) {
					for (Group group : addressBookResp.getGroupList()) {
						resAddressBookBuilder.addGroup(group);
					}
					for (Contact contact : addressBookResp.getContactList()) {
						resAddressBookBuilder.addContact(contact);
					}
				}
			}

			// build() does not return null, so on success the merged book is returned. The final
			// return null is reached only through the catch block.
			addressBook = resAddressBookBuilder.build();
			if (addressBook != null) {
				return addressBook;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read contact ", e);
			makeExceptionCallback(callback, response);
		}
		return null;
	}

	/**
	 * Writes each given contact immediately rather than in batches, with deleted set to 0 and
	 * tracking off, so the trackers are not updated. A null list does nothing. An empty list still
	 * reports 100% and SUCCESS with 0. An exception reports EXCEPTION with 10000, and contacts
	 * imported before it remain.
	 */
	public void importFindlostContacts(AsyncTaskCallback callback,
			ArrayList<Contact> contactList) {
		if (contactList != null) {
			int count = 0;
			try {
				int totalCount = contactList.size();
				for (Contact itContact : contactList) {
					Contact.Builder builder = itContact.toBuilder();
					builder.setDeleted(0);
					Contact contact = builder.build();
					importToAccount(contact, null, false);
					count += 1;

					if (callback
							.run(new String[] {
									String.valueOf(count) + "/" + totalCount
											+ " " + PROMPT_WRITING,
									String.valueOf(count * 100 / totalCount),
									String.valueOf(100) }) == 0) {
						mCanceled = true;
						return;
					}
				}
				Log.i(TAG, "Import Contact Counts : " + count);

				if (callback.run(new String[] { "", 
						String.valueOf(100), String.valueOf(100) }) == 0) {
					mCanceled = true;
					return;
				}
				if (callback.run(new String[] { "SUCCESS", String.valueOf(totalCount) }) == 0) {
					mCanceled = true;
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot import contact ", e);
				callback.run(new String[] { "EXCEPTION", String.valueOf(10000) });
			}
		}
	}

	/**
	 * Resolves the server guid to tracked local luids. Luids present in the account are updated.
	 * Luids that no longer exist anywhere are dropped from the tracker, and luids that exist only
	 * outside the account are left alone. With no luid in the account, a new group is added unless
	 * a group with the same title already exists there or the title is null, in which case nothing
	 * is queued.
	 */
	private void prepareImportToAccount(Group group, Account account,
			boolean needTrack, ArrayList<ContentProviderOperation> ops,
			HashMap<Integer, Long> trackAddMap,
			HashMap<String, String> trackUpdateMap) throws Exception {
		openStore();
		try {
			String guid = group.getGuid();

			String[] luids = mGroupVersionTracker.getLuidsByGuid(guid);
			ArrayList<String> luidInAccount = new ArrayList<String>();
			for (String itLuid : luids) {
				if (mGroupManager.exists(Long.parseLong(itLuid), account)) {
					luidInAccount.add(itLuid);
				} else if (!mGroupManager.exists(Long.parseLong(itLuid))) {
					mGroupVersionTracker.removeItemKey(itLuid);
				}
			}

			if (luidInAccount != null && luidInAccount.size() > 0) {
				for (String itLuid : luidInAccount) {
					// Comparing sizes shows whether prepareUpdate appended any ops, and only then
					// is the luid tracked.
					int index = ops.size();
					mGroupManager.prepareUpdate(Long.parseLong(itLuid), group, account, ops);
					if (index != ops.size() && needTrack) {
						trackUpdateMap.put(itLuid, guid);
					}
					
					// Applying the batch clears ops and both maps, which keeps the recorded
					// indexes relative to the current list.
					if (ops.size() >= MAX_OPS_COUNT) {
						groupApplyBatch(ops, trackAddMap, trackUpdateMap);
					}
				}
			} else {
				String title = group.getTitle();
				if (title != null) {
					Group existGroup = mGroupManager.loadByTitle(title, account);
					if (existGroup == null) {
						int index = ops.size();
						mGroupManager.prepareAdd(group, account, ops);
						if (index != ops.size() && needTrack) {
							// The guid is stored with the index of the group's first op, so
							// groupApplyBatch can read the new row's id from res[index].
							// Long.parseLong requires the guid to be numeric.
							trackAddMap.put(index, Long.parseLong(guid));
						}
						
						if (ops.size() >= MAX_OPS_COUNT) {
							groupApplyBatch(ops, trackAddMap, trackUpdateMap);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot prepare import group ", e);
			throw e;
		} finally {
			closeStore();
		}
	}

	/**
	 * Uses the same luid resolution as the batched version, but writes through the manager
	 * immediately. Updates are tracked with a null guid, and a new contact is tracked with its new
	 * luid and guid.
	 */
	private void importToAccount(Contact contact, Account account,
			boolean needTrack) throws Exception {
		openStore();
		try {
			String guid = contact.getGuid();

			String[] luids = mContactVersionTracker.getLuidsByGuid(guid);
			ArrayList<String> luidInAccount = new ArrayList<String>();
			for (String itLuid : luids) {
				if (mContactManager.exists(Long.parseLong(itLuid), account)) {
					luidInAccount.add(itLuid);
				} else if (!mContactManager.exists(Long.parseLong(itLuid))) {
					mContactVersionTracker.removeItemKey(itLuid);
				}
			}

			if (luidInAccount != null && luidInAccount.size() > 0) {
				for (String itLuid : luidInAccount) {
					mContactManager.update(Long.parseLong(itLuid), contact, account);
					if (needTrack) {
						mContactVersionTracker.setVersionStatus(itLuid, true, null);
					}
				}
			} else {
				long newLuid = mContactManager.add(contact, account);
				if (needTrack) {
					mContactVersionTracker.setVersionStatus(String.valueOf(newLuid), true, guid);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot add contact ", e);
			throw e;
		} finally {
			closeStore();
		}
	}

	/**
	 * Uses the same luid resolution as for groups. If adding one contact's ops brings the total to
	 * MAX_ITEM_TOTAL_COUNT, those ops are removed, the earlier pending ops are applied, and the
	 * contact is prepared again into the empty list. For example, with 90 pending and 320 appended
	 * (410 in total), the 320 are removed, the 90 are applied, and the 320 are added again. If the
	 * contact alone still reaches 400, an exception is thrown.
	 */
	private void prepareImportToAccount(Contact contact, Account account,
			boolean needTrack, ArrayList<ContentProviderOperation> ops,
			HashMap<Integer, Long> trackAddMap,
			HashMap<String, String> trackUpdateMap) throws Exception {
		openStore();
		try {
			String guid = contact.getGuid();

			String[] luids = mContactVersionTracker.getLuidsByGuid(guid);
			ArrayList<String> luidInAccount = new ArrayList<String>();
			for (String itLuid : luids) {
				if (mContactManager.exists(Long.parseLong(itLuid), account)) {
					luidInAccount.add(itLuid);
				} else if (!mContactManager.exists(Long.parseLong(itLuid))) {
					mContactVersionTracker.removeItemKey(itLuid);
				}
			}

			if (luidInAccount != null && luidInAccount.size() > 0) {
				for (String itLuid : luidInAccount) {
					int index = ops.size();
					mContactManager.prepareUpdate(Long.parseLong(itLuid), contact, account, ops);
					if (index != ops.size()) {
						if (ops.size() >= MAX_ITEM_TOTAL_COUNT) {
							for (int i = ops.size() - 1; i >= index; i--) {
								ops.remove(i);
							}
							contactApplyBatch(ops, trackAddMap, trackUpdateMap);
							// After the retry the contact's ops start at the new list size, which
							// is 0 after the flush.
							index = ops.size();
							mContactManager.prepareUpdate(Long.parseLong(itLuid), contact, account, ops);
						}
						
						if (needTrack) {
							trackUpdateMap.put(itLuid, guid);
						}
						
						if (ops.size() >= MAX_ITEM_TOTAL_COUNT) {
							// The exception propagates out of read's import loop, where it is
							// logged and reported.
							throw new Exception("too many update ops per contact of guid: " + guid);
						}
					}
					
					if (ops.size() >= MAX_OPS_COUNT) {
						contactApplyBatch(ops, trackAddMap, trackUpdateMap);
					}
				}
			} else {
				int index = ops.size();
				mContactManager.prepareAdd(contact, account, ops);
				if (index != ops.size()) {
					if (ops.size() >= MAX_ITEM_TOTAL_COUNT) {
						for (int i = ops.size() - 1; i >= index; i--) {
							ops.remove(i);
						}
						contactApplyBatch(ops, trackAddMap, trackUpdateMap);
						index = ops.size();
						mContactManager.prepareAdd(contact, account, ops);
					}
					
					if (needTrack) {
						// The index recorded here points to the contact's first op, recomputed if
						// the contact was prepared again.
						trackAddMap.put(index, Long.parseLong(guid));
					}
					
					if (ops.size() >= MAX_ITEM_TOTAL_COUNT) {
						throw new Exception("too many add ops per contact of guid: " + guid);
					}
				}
				
				// Ops are applied once MAX_OPS_COUNT is reached, so a contact usually starts with
				// fewer than 100 ops pending.
				if (ops.size() >= MAX_OPS_COUNT) {
					contactApplyBatch(ops, trackAddMap, trackUpdateMap);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot prepare import contact ", e);
			throw e;
		} finally {
			closeStore();
		}
	}

	/**
	 * Applies the pending ops. Each result at a tracked add index carries the inserted row's URI,
	 * and its id becomes the luid stored with the guid. Tracked updates store their existing luid
	 * with its guid. Afterwards all three structures are cleared so that indexes restart at 0. An
	 * empty list returns without clearing the maps, and a null result skips tracking but still
	 * clears.
	 */
	private void groupApplyBatch(ArrayList<ContentProviderOperation> ops,
			HashMap<Integer, Long> trackAddMap,
			HashMap<String, String> trackUpdateMap) throws Exception {
		if (ops.size() != 0) {
			Log.i(TAG, "ops size : " + ops.size());
			ContentProviderResult[] res = mGroupManager.applyBatch(ops);
			if (res != null) {
				for (Integer key : trackAddMap.keySet()) {
					Log.i(TAG, "res length : " + res.length);
					Log.i(TAG, "key index : " + key);
					// This relies on the tracked index being the op that inserts the group row, so
					// the result URI ends in that row's id.
					long luid = ContentUris.parseId(res[key].uri);
					Long guid = trackAddMap.get(key);
					mGroupVersionTracker.setVersionStatus(String.valueOf(luid),
							true, String.valueOf(guid.longValue()));
				}

				for (String key : trackUpdateMap.keySet()) {
					mGroupVersionTracker.setVersionStatus(key, true,
							trackUpdateMap.get(key));
				}
			}

			ops.clear();
			trackAddMap.clear();
			trackUpdateMap.clear();
		}
	}
	
	/**
	 * Contact version of groupApplyBatch, with the same tracking and clearing rules.
	 */
	private void contactApplyBatch(ArrayList<ContentProviderOperation> ops,
			HashMap<Integer, Long> trackAddMap,
			HashMap<String, String> trackUpdateMap) throws Exception {
		if (ops.size() != 0) {
			ContentProviderResult[] res = mContactManager.applyBatch(ops);
			if (res != null) {
				for (Integer key : trackAddMap.keySet()) {
					long luid = ContentUris.parseId(res[key].uri);
					Long guid = trackAddMap.get(key);
					mContactVersionTracker.setVersionStatus(String.valueOf(luid),
							true, String.valueOf(guid.longValue()));
				}

				for (String key : trackUpdateMap.keySet()) {
					mContactVersionTracker.setVersionStatus(key, true,
							trackUpdateMap.get(key));
				}
			}

			ops.clear();
			trackAddMap.clear();
			trackUpdateMap.clear();
		}
	}
	
	/**
	 * The server echoes each saved item with its luid and guid. Each item needs a non-empty luid
	 * and a guid that is neither empty nor "0", otherwise an exception ends the save. Valid pairs
	 * are stored with false as the flag, while the import paths pass true. The store is closed
	 * before rethrowing as well as at the end.
	 */
	private void processAfterSave(AddressBook addressBook,
			AsyncTaskCallback callback) throws Exception {
		openStore();
		for (Group group : addressBook.getGroupList()) {
			try {
				String luid = group.getLuid();
				String guid = group.getGuid();
				if (TextUtils.isEmpty(luid)) {
					Log.e(TAG, "someting error from server, group without luid");
					throw new Exception(
							"someting error from server, group without luid");
				}
				if (TextUtils.isEmpty(guid) || "0".equals(guid)) {
					Log.e(TAG, "someting error from server, group without guid");
					throw new Exception(
							"someting error from server, group without guid");
				}

				mGroupVersionTracker.setVersionStatus(luid, false, guid);
			} catch (Exception e) {
				Log.e(TAG, "Cannot process after save group ", e);
				closeStore();
				throw e;
			}
		}

		for (Contact contact : addressBook.getContactList()) {
			try {
				String luid = contact.getLuid();
				String guid = contact.getGuid();
				if (TextUtils.isEmpty(luid)) {
					throw new Exception(
							"someting error from server, contact without luid");
				}
				if (TextUtils.isEmpty(guid) || "0".equals(guid)) {
					throw new Exception(
							"someting error from server, contact without guid");
				}

				mContactVersionTracker.setVersionStatus(luid, false, guid);
			} catch (Exception e) {
				Log.e(TAG, "Cannot process after save contact ", e);
				closeStore();
				throw e;
			}
		}
		closeStore();
	}

	/**
	 * Resets a tracker's store when the provider it tracks has no rows.
	 */
	private void checkEmpty() {
		if (mGroupManager.isEmpty()) {
			mGroupVersionTracker.resetStore();
		}
		if (mContactManager.isEmpty()) {
			mContactVersionTracker.resetStore();
		}
	}

	/**
	 * Callers enclose each group of tracker accesses between openStore and closeStore.
	 */
	private void openStore() {
		mGroupVersionTracker.openStore();
		mContactVersionTracker.openStore();
	}

	private void closeStore() {
		mGroupVersionTracker.closeStore();
		mContactVersionTracker.closeStore();
	}

	@Override
	public void clearPrepared() {
		mGroupVersionTracker.clearPrepared();
		mContactVersionTracker.clearPrepared();
	}
}
