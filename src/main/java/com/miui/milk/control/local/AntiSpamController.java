/*
 * Backs up and restores anti-spam settings, namely blacklist, whitelist and keyword entries,
 * through the anti-spam field of a SyncRoot message. Export collects all three lists from the
 * manager, adds them to one message in that order and writes it with version "1". Import parses
 * the file and passes each entry back to the manager in the same order. Both directions check the
 * inherited cancel flag before each entry and keep the inherited progress counters current.
 */
package com.miui.milk.control.local;

import android.content.Context;
import android.util.Log;

import com.miui.milk.model.AntiSpamProtos.AntiSpam;
import com.miui.milk.model.AntiSpamProtos.BlacklistEntry;
import com.miui.milk.model.AntiSpamProtos.KeywordEntry;
import com.miui.milk.model.AntiSpamProtos.WhitelistEntry;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.source.antispam.AntiSpamManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AntiSpamController extends BaseController {

    private AntiSpamManager mManager;

    public AntiSpamController(Context context) {
        super(context);
        mManager = new AntiSpamManager(context);
    }

    @Override
    public void export(File file) {
        if (file.exists()) {
            file.delete();
        }
        
        AntiSpam.Builder antispamBuilder = AntiSpam.newBuilder();

        Vector<BlacklistEntry> blacklists = mManager.getAllBlacklist();
        Vector<WhitelistEntry> whitelists = mManager.getAllWhitelist();
        Vector<KeywordEntry> keywords = mManager.getAllKeywords();

        // The total is the sum of the three list sizes, so progress runs across all lists as one
        // sequence; e.g. 3 blacklist, 2 whitelist and 5 keyword entries give a total of 10.
        mTotalExportSize = 0;
        mTotalExportSize += blacklists.size();
        mTotalExportSize += whitelists.size();
        mTotalExportSize += keywords.size();
        
        int exportBlacklistCounts = 0;
        int exportWhitelistCounts = 0;
        int exportKeywordCounts = 0;
        
        // This one index advances through all three loops, so it is measured against the combined
        // total.
        mCurrExportIndex = 0;
        for (BlacklistEntry entry : blacklists) {
            if (mCanceled) {
                return;
            }

            // An entry that cannot be added is logged and skipped, and neither the index nor its
            // per-list count advances.
            try {
                antispamBuilder.addBlacklist(entry);
                mCurrExportIndex++;
                exportBlacklistCounts++;
            } catch (Exception e) {
                Log.e("AntiSpamController", "Cannot export blacklist ", e);
            }
        }

        for (WhitelistEntry entry : whitelists) {
            if (mCanceled) {
                return;
            }

            try {
                antispamBuilder.addWhitelist(entry);
                mCurrExportIndex++;
                exportWhitelistCounts++;
            } catch (Exception e) {
                Log.e("AntiSpamController", "Cannot export whitelist ", e);
            }
        }

        for (KeywordEntry entry : keywords) {
            if (mCanceled) {
                return;
            }

            try {
                antispamBuilder.addKeyword(entry);
                mCurrExportIndex++;
                exportKeywordCounts++;
            } catch (Exception e) {
                Log.e("AntiSpamController", "Cannot export keyword ", e);
            }
        }

        // The version is written here, so a file produced by this export carries version "1".
        SyncRoot.Builder syncrootBuilder = SyncRoot.newBuilder();
        syncrootBuilder.setAntispam(antispamBuilder.build());
        syncrootBuilder.setVersion("1");
        
        // The file is created only when not canceled, so a canceled export leaves the old file
        // deleted and nothing in its place.
        if (!mCanceled) {
            try {
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                syncrootBuilder.build().writeTo(fout);
                fout.close();
                Log.i("AntiSpamController", "Export blacklist Counts : " + exportBlacklistCounts);
                Log.i("AntiSpamController", "Export whitelist Counts : " + exportWhitelistCounts);
                Log.i("AntiSpamController", "Export keyword Counts : " + exportKeywordCounts);
            } catch (FileNotFoundException e) {
                Log.e("AntiSpamController",
                        "Cannot export blacklist and whitelist ", e);
            } catch (IOException e) {
                Log.e("AntiSpamController",
                        "Cannot export blacklist and whitelist ", e);
            }
        }
    }

    @Override
    public void importData(File file) {
        try {
            FileInputStream fin = new FileInputStream(file);
            // The whole file is parsed in one pass; a missing file or a read error is logged and
            // the method returns with nothing imported.
            SyncRoot syncroot = SyncRoot.parseFrom(fin);
            fin.close();

            AntiSpam antispam = null;

            // For an unset message field, the generated getter returns an empty default message,
            // so a file holding other data yields zero entries rather than a null here.
            if (syncroot != null) {
                antispam = syncroot.getAntispam();
            }

            if (mCanceled || antispam == null) {
                return;
            }

            // The total is the combined entry count of all three lists, matching how export counts
            // them.
            mTotalImportSize = antispam.getBlacklistCount() + antispam.getWhitelistCount() + antispam.getKeywordCount();
            mCurrImportIndex = 0;

            int importBlacklistCounts = 0;
            int importWhitelistCounts = 0;
            int importKeywordCounts = 0;
            
            // first import blacklist
            for (BlacklistEntry entry : antispam.getBlacklistList()) {
                if (mCanceled) {
                    return;
                }
                
                try {
                    // The index advances only when the manager reports the entry as added, so
                    // rejected entries leave the imported count below the total; e.g. 10 entries
                    // with 2 rejected end at 8 of 10.
                    if (mManager.AddBlacklist(entry)) {
                        importBlacklistCounts++;
                        mCurrImportIndex++;
                    }
                } catch (Exception e) {
                    Log.e("AntiSpamController", "Cannot add blacklist ", e);
                }
            }

            // then import whitelist
            for (WhitelistEntry entry : antispam.getWhitelistList()) {
                if (mCanceled) {
                    return;
                }

                try {
                    if ( mManager.AddWhitelist(entry)) {
                        importWhitelistCounts++;
                        mCurrImportIndex++;
                    }
                } catch (Exception e) {
                    Log.e("AntiSpamController", "Cannot add whitelist ", e);
                }
            }

            // Keywords are imported last, in the same order export wrote them.
            for (KeywordEntry entry : antispam.getKeywordList()) {
                if (mCanceled) {
                    return;
                }

                try {
                    if (mManager.AddKeyword(entry)) {
                        importKeywordCounts++;
                        mCurrImportIndex++;
                    }
                } catch (Exception e) {
                    Log.e("AntiSpamController", "Cannot add keyword ", e);
                }

            }
            
            // These counts include only entries the manager accepted.
            Log.i("AntiSpamController", "Import blacklist Counts : " + importBlacklistCounts);
            Log.i("AntiSpamController", "Import whitelist Counts : " + importWhitelistCounts);
            Log.i("AntiSpamController", "Import keyword Counts : " + importKeywordCounts);
        } catch (FileNotFoundException e) {
            Log.e("AntiSpamController", "Cannot import blacklist and whitelist ", e);
        } catch (IOException e) {
            Log.e("AntiSpamController", "Cannot import blacklist and whitelist ", e);
        }
    }

}
