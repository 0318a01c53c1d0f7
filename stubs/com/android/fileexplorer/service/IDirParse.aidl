// Stand-in for the file manager app's IDirParse service: lists the entries of a folder through a callback.
package com.android.fileexplorer.service;

import com.android.fileexplorer.service.IQueryCallBack;

interface IDirParse {
    void queryDirInfo(String path, IQueryCallBack callback);
}
