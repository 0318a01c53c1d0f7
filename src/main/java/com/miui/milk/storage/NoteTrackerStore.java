/*
 * Binds the tracker store to the "note" table, also added in schema version 7.
 */
package com.miui.milk.storage;

import android.content.Context;

public class NoteTrackerStore extends BaseTrackerStore {
 public NoteTrackerStore(Context context) {
   super(context);
  }

  public void setMemberVariables() {
    this.mTableName = "note";
  }
}
