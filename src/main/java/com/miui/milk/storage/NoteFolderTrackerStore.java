/*
 * Binds the tracker store to the "notefolder" table, which schema version 7 added.
 */
package com.miui.milk.storage;

import android.content.Context;

public class NoteFolderTrackerStore extends BaseTrackerStore {
 public NoteFolderTrackerStore(Context context) {
    super(context);
  }

  public void setMemberVariables() {
    this.mTableName = "notefolder";
  }
}
