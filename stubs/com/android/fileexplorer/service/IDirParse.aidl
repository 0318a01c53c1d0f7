// Stand-in for the file manager app's IDirParse service: lists the entries of folders through a callback.
package com.android.fileexplorer.service;

import com.android.fileexplorer.service.IQueryCallBack;

interface IDirParse {
    void queryDirInfo(in List<String> paths, IQueryCallBack callback);
}
