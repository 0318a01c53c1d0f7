// Stand-in for the file manager app's IQueryCallBack: receives the entries of a folder query.
package com.android.fileexplorer.service;

interface IQueryCallBack {
    void onStartQuery(int count);
    boolean onQueryItem(String path, int position);
    void onQueryItemEnd(String path, String label);
    void onQueryFinish();
}
