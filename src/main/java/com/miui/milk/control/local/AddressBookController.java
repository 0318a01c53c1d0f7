/*
 * Backs up and restores the device address book as a serialized SyncRoot message with version "1".
 * Export loads every group and contact by id, skips any whose MD5 matches one already exported,
 * copies each kept contact's display photo into a hidden directory beside the backup, and writes
 * the message to the target file. Import parses that file, adds groups whose title is not already
 * present, then adds contacts, queuing provider operations in one shared list that is flushed in
 * batches of about 100. Both directions poll the inherited cancel flag and update the inherited
 * progress counters, and both give the contact manager the same photo directory.
 */
package com.miui.milk.control.local;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.ContactsContract;
import android.util.Log;

import com.miui.milk.model.ContactProtos2.AddressBook;
import com.miui.milk.model.ContactProtos2.Contact;
import com.miui.milk.model.ContactProtos2.Group;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.source.contact2.ContactManager;
import com.miui.milk.source.contact2.GroupManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

public class AddressBookController extends BaseController {
    /**
     * The contact manager is built with this same group manager instance, so both work on one
     * shared view of groups.
     */
    private GroupManager mGroupManager;
    private ContactManager mContactManager;
    private File mDisplayPhotoDir; // the dir to save display photo files

    public AddressBookController(Context context, File backupDir) {
        super(context);
        mGroupManager = new GroupManager(context, false);
        mContactManager = new ContactManager(context, false, mGroupManager, true);
        // Each exported photo file in this directory is named by its contact id string (see
        // exportDisplayPhoto).
        mDisplayPhotoDir = new File(backupDir, ".display_photo");
    }

    @Override
    public void export(File file) {
        // The old backup is removed first, and a new file is created only when not canceled, so an
        // export canceled before the write step leaves no file here.
        if (file.exists()) {
            file.delete();
        }

        if (!mDisplayPhotoDir.exists()) {
            mDisplayPhotoDir.mkdir();
        }

        AddressBook.Builder addressBookBuilder = AddressBook.newBuilder();
        
        // Ids come back as strings; each is parsed to a long below, and one that does not parse is
        // logged and skipped.
        Vector<String> groupIds = mGroupManager.prepareAllGroupIds();
        Vector<String> contactIds = mContactManager.prepareAllContactIds();

        mContactManager.setDisplayPhotoDir(mDisplayPhotoDir);
        // The total counts every contact id, but mCurrExportIndex advances only for contacts
        // actually added, so duplicates, null loads and failures leave the exported count below
        // the total.
        mTotalExportSize = contactIds.size();
        
        int exportGroupCounts = 0;
        
        // Groups are deduplicated by content hash: one whose MD5 matches an earlier group is
        // skipped, while a null MD5 is never stored or matched, so such a group is kept.
        HashSet<String> groupMD5 = new HashSet<String>();
        for (String id : groupIds) {
            if (mCanceled) {
                return;
            }

            long gid = -1;
            try {
                gid = Long.parseLong(id);
                Group group = mGroupManager.load(gid);
                if (group != null) {
                    String md5 = mGroupManager.getGroupMD5(group);
                    if (md5 != null && groupMD5.contains(md5)) {
                        continue;
                    }

                    addressBookBuilder.addGroup(group);
                    exportGroupCounts++;
                    
                    if (md5 != null) {
                        groupMD5.add(md5);
                    }
                }
            } catch (Exception e) {
                Log.e("AddressBookController", "Cannot load group ", e);
            }
        }

        HashSet<String> contactMD5 = new HashSet<String>();
        long cid = -1;
        mCurrExportIndex = 0;
        for (String id : contactIds) {
            if (mCanceled) {
                return;
            }

            try {
                cid = Long.parseLong(id);
                Contact contact = mContactManager.load(cid);
                if (contact != null) {
                    String md5 = mContactManager.getContactMD5(contact);
                    Log.i("AddressBookController", "md5 : " + md5);
                    if (md5 != null && contactMD5.contains(md5)) {
                        continue;
                    }
                    
                    addressBookBuilder.addContact(contact);
                    mCurrExportIndex++;
                    
                    if (md5 != null) {
                        contactMD5.add(md5);
                    }
                    
                    // The photo is copied only for contacts kept after deduplication, and any
                    // failure in the copy is swallowed there, so it never drops the contact
                    // itself.
                    exportDisplayPhoto(id);
                }
            } catch (NumberFormatException e) {
                Log.e("AddressBookController", "Cannot load contact ", e);
            } catch (IOException e) {
                Log.e("AddressBookController", "Cannot load contact ", e);
            } catch (Exception e) {
                Log.e("AddressBookController", "Cannot load contact ", e);
            }
        }

        // importData accepts only this version string; a file carrying any other version is
        // ignored on import.
        SyncRoot.Builder syncrootBuilder = SyncRoot.newBuilder();
        syncrootBuilder.setAddressBook(addressBookBuilder.build());
        syncrootBuilder.setVersion("1");
        
        // An I/O failure while writing sets mException, which callers read through isException.
        if (!mCanceled) {
            try {
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                syncrootBuilder.build().writeTo(fout);
                fout.close();
                Log.i("AddressBookController", "Export Group Counts : "
                        + exportGroupCounts);
                Log.i("AddressBookController", "Export Contact Counts : " + mCurrExportIndex);
            } catch (FileNotFoundException e) {
                Log.e("AddressBookController", "Cannot export addressbook ", e);
                mException = true;
            } catch (IOException e) {
                Log.e("AddressBookController", "Cannot export addressbook ", e);
                mException = true;
            }
        }
    }

    /**
     * Reads the photo from the contact's DISPLAY_PHOTO sub-URI on the contacts provider and writes
     * it to a file named by the raw id, e.g. id "42" becomes .display_photo/42.
     */
    private void exportDisplayPhoto(String contactId) {
        // Copy the contact's display photo into the photo dir.
        InputStream input = null;
        File file = new File(mDisplayPhotoDir, contactId);
        try {
            // A non-numeric id throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it lands in the first catch below.
            long id = Long.valueOf(contactId);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            // When the contact has no photo, the resolver throws FileNotFoundException, an
            // IOException, so the contact is skipped quietly.
            AssetFileDescriptor afd = mContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            input = afd.createInputStream();
            if (input != null) {
                FileUtils.copyToFile(input, file);
            }
        } catch (IllegalArgumentException e) {
            // copy display photo is optional, swallow this exception
        } catch (IOException e) {
            // copy display photo is optional, swallow this exception
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // copy display photo is optional, swallow this exception
                }
            }
        }
    }

    @Override
    public void importData(File file) {
        // import groups first
        try {
            // The whole file is parsed in one pass; a missing file or a parse error is logged and
            // sets mException.
            FileInputStream fin = new FileInputStream(file);
            SyncRoot syncroot = SyncRoot.parseFrom(fin);
            fin.close();

            AddressBook addressBook = null;

            // A missing or different version leaves addressBook null, so the method returns
            // without importing anything and without setting mException.
            if (syncroot != null && syncroot.hasVersion()
                    && "1".equals(syncroot.getVersion())) {
                addressBook = syncroot.getAddressBook();
            }

            if (mCanceled || addressBook == null) {
                return;
            }

            mCurrImportIndex = 0;
            // Only contacts count toward import progress; groups are not included.
            mTotalImportSize = addressBook.getContactList().size();

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            int groupCounts = addressBook.getGroupList().size();
            int curGroupIndex = 0;

            for (Group group : addressBook.getGroupList()) {
                if (mCanceled) {
                    return;
                }

                // A null account adds groups with no target account, and any exception here ends
                // the whole import through the outer catch.
                prepareImportToAccount(group, null, ops);
                curGroupIndex++;

                // Flushes on the last group or at 100 pending ops; e.g. three groups of two ops
                // each stay queued until the third, then all six are applied together. A last
                // group skipped as existing still triggers the flush.
                if (curGroupIndex == groupCounts || ops.size() >= 100) {
                    groupApplyBatch(ops);
                }
            }

            // import group end, import contact start

            ops.clear();

            // Groups have already been applied to the provider by this point, since every group
            // batch is flushed before contacts start.
            mContactManager.prepareGroup();
            mContactManager.setDisplayPhotoDir(mDisplayPhotoDir);

            for (Contact contact : addressBook.getContactList()) {
                if (mCanceled) {
                    return;
                }

                prepareImportToAccount(contact, null, ops);
                mCurrImportIndex++;

                // Same tail flush as for groups, driven by mCurrImportIndex, which counts contacts
                // prepared rather than rows written.
                if (mCurrImportIndex == mTotalImportSize || ops.size() >= 100) {
                    contactApplyBatch(ops);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("AddressBookController", "Cannot import addressbook ", e);
            mException = true;
        } catch (IOException e) {
            Log.e("AddressBookController", "Cannot import addressbook ", e);
            mException = true;
        } catch (Exception e) {
            Log.e("AddressBookController", "Cannot import addressbook ", e);
            mException = true;
        }
    }

    /**
     * Queues inserts for a group unless one with the same title already exists for the account; a
     * group with a null title is skipped. Exceptions are logged and rethrown so the import stops.
     */
    private void prepareImportToAccount(Group group, Account account, ArrayList<ContentProviderOperation> operationList) throws Exception {
        if (account != null) {
            Log.i("AddressBookController", "prepare import group to account : " + account.name + "/" + account.type);
        }

        try {
            Log.i("AddressBookController",
                    "prepare Import Group title : " + group.getTitle());

            String title = group.getTitle();
            if (title != null) {
                // Don't import groups that already exist.
                Group existGroup = mGroupManager.loadByTitle(title, account);
                if (existGroup != null) {
                    return;
                }

                mGroupManager.prepareAdd(group, account, operationList);

                // Flushes as soon as 100 ops are pending, so a batch does not grow far past that
                // size.
                if (operationList.size() >= 100) {
                    groupApplyBatch(operationList);
                }
            }
        } catch (Exception e) {
            Log.e("AddressBookController", "Cannot prepare import group ", e);
            throw e;
        }
    }

    /**
     * An empty list is a no-op; the list is cleared only after applyBatch returns, so if it throws
     * the ops stay queued.
     */
    private void groupApplyBatch(ArrayList<ContentProviderOperation> operationList) throws Exception {
        if (operationList.size() == 0) {
            return;
        }

        mGroupManager.applyBatch(operationList);

        operationList.clear();
    }

    /**
     * Queues inserts for one contact while keeping a batch under 400 ops. If this contact pushes
     * the list to 400 or more, its ops are removed, the earlier pending ops are applied, and the
     * contact is prepared again into the emptied list. Example: 90 pending plus 320 for this
     * contact gives 410, so the 320 are dropped, the 90 applied, and the contact is re-queued
     * alone with 320, which the 100 check below then flushes. If the contact alone needs 400 or
     * more, an exception ends the import.
     */
    private void prepareImportToAccount(Contact contact, Account account, ArrayList<ContentProviderOperation> operationList) throws Exception {
        try {
            int oldOpsCount = operationList.size();
            
            mContactManager.prepareAdd(contact, account, operationList, true);
            
            if (oldOpsCount != operationList.size()) {
                if (operationList.size() >= 400 ) {
                    // too many ops per contact
                    for (int i = operationList.size() - 1; i >= oldOpsCount; i-- ) {
                        operationList.remove(i);
                    }

                    contactApplyBatch(operationList);
                    
                    // The apply clears the list, so this is normally zero before the contact is
                    // prepared again.
                    oldOpsCount = operationList.size();
                    
                    mContactManager.prepareAdd(contact, account, operationList, true);
                }

                // prevent some weired ops!!!
                if (operationList.size() >= 400) {
                    throw new Exception("too many add ops per contact ");
                }
            }
            
            // Ordinary flush at 100 pending ops, as for groups.
            if (operationList.size() >= 100) {
                contactApplyBatch(operationList);
            }
        } catch (Exception e) {
            Log.e("AddressBookController", "Cannot prepare import contact ", e);
            throw e;
        }
    }

    /**
     * A result count that differs from the op count is treated as failure: it throws and leaves
     * the list uncleared, and the exception reaches importData's catch, which sets mException.
     */
    private void contactApplyBatch(ArrayList<ContentProviderOperation> operationList) throws Exception {
        if (operationList.size() == 0) {
            return;
        }

        ContentProviderResult[] results = mContactManager.applyBatch(operationList);
        if (results.length != operationList.size()) {
            throw new Exception("contact applyBatch error");
        }

        operationList.clear();
    }

}
