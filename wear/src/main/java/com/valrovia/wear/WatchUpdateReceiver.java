/*
 * Filters PackageInstaller status broadcasts against the nonce and session id saved in
 * preferences, then records the outcome. A user-action status keeps the confirmation intent in
 * pending; any other status ends the session and deletes the cached APK. The result is then passed
 * to the visible activity, if any.
 */
package com.valrovia.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.lang.ref.WeakReference;

/** Receives PackageInstaller session results for the update trial. */
public final class WatchUpdateReceiver extends BroadcastReceiver {
  static WeakReference<WatchUpdateActivity> visible = new WeakReference<>(null);
  static Intent pending;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("wear-update-trial", Context.MODE_PRIVATE);
  }

  @Override public void onReceive(Context context, Intent intent) {
    SharedPreferences p = prefs(context);
    String nonce = p.getString("nonce", "");
    // An empty stored nonce rejects every broadcast, and the differing defaults (-2 stored, -1
    // extra) keep a missing session from matching.
    if(nonce.isEmpty() || !nonce.equals(intent.getStringExtra("nonce")) ||
       p.getInt("session", -2) != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)) return;
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String result;
    if(status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      pending = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      result = pending == null ? "El reloj no ha proporcionado una confirmación de instalación." :
          "El sistema exige confirmar la instalación.";
      p.edit().putBoolean("confirmation", true).putString("result", result).commit();
    } else {
      pending = null;
      result = status == PackageInstaller.STATUS_SUCCESS ?
          "Instalación completada." :
          "No se ha instalado la actualización (código " + status + "). La sesión de la app no se ha borrado.";
      // Removing the nonce makes later broadcasts for this session fail the check above.
      p.edit().remove("nonce").putInt("session", -1).putString("result", result).commit();
      new File(context.getCacheDir(), "wear-trial.apk").delete();
    }
    WatchUpdateActivity current = visible.get();
    // When no activity is showing, the result remains only in preferences.
    if(current != null) current.installerResult(status, result);
  }
}
