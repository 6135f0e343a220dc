/*
 * Callbacks for deal updates, server failures and missing location information.
 */
package com.belrenix.mobile.production.widget;

import android.content.Context;

public interface DealListener {
  void unableToTalkToServer(Context context);
  void dealUpdated(Context context, int position);
  void locationUserInformationMissing(Context context);
}
