/*
 * Callback with one method that takes string arguments and returns an int; BaseCloudController
 * reports failures as {"EXCEPTION", code}.
 */
package com.miui.milk.control.callback;

public abstract interface AsyncTaskCallback
{
  public abstract int run(String[] args);
}
