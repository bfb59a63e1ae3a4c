/*
 * Periodically polls order events for the "pedidos" build and posts one private notification when
 * any returned id is not yet marked seen in Vault. schedule registers a persisted periodic job,
 * and onStartJob runs each poll on its own thread. The notify token is re-read after the request,
 * so a token that changed meanwhile discards the result. A 401 clears the token and cancels both
 * the job and the notification.
 */
package com.valrovia.wear;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchNotifications extends JobService {
  private static final int JOB = 50401, NOTICE = 50402;
  /**
   * Set by onStopJob and read by the worker thread, hence volatile.
   */
  private volatile boolean stopped;
  static void cancel(Context context) {
    context.getSystemService(JobScheduler.class).cancel(JOB);
    context.getSystemService(NotificationManager.class).cancel(NOTICE);
  }
  static void schedule(Context context) {
    if (!"pedidos".equals(WearRules.role(context.getPackageName()))) return;
    NotificationManager manager = context.getSystemService(
        NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "wear-orders", "Nuevos pedidos", NotificationManager.IMPORTANCE_DEFAULT));
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    JobInfo job = new JobInfo.Builder(JOB, new ComponentName(
        context, WatchNotifications.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(30 * 60 * 1000, 10 * 60 * 1000)
        .setPersisted(true).build();
    if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
      throw new IllegalStateException("Job unavailable");
  }
  @Override public boolean onStartJob(JobParameters parameters) {
    if (!"pedidos".equals(WearRules.role(getPackageName()))) return false;
    stopped = false;
    new Thread(() -> {
      Vault vault = new Vault(this);
      String token = vault.get("notify");
      try {
        // Quits without a usable token, or on API 33 and later without notification permission;
        // the finally block still ends the job.
        if (!WearRules.token(token) || Build.VERSION.SDK_INT >= 33
            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        WatchApi api = new WatchApi(this, "pedidos");
        JSONArray ids = api.call("events", "", null, token)
            .getJSONArray("ids");
        // A stop or a token change during the request drops the ids without notifying or
        // acknowledging them.
        if (stopped || !token.equals(vault.get("notify"))) return;
        boolean unread = false;
        for (int row = 0; row < ids.length(); row++)
          unread |= !vault.seen(ids.getLong(row));
        if (unread) {
          PendingIntent open = PendingIntent.getActivity(this, 0,
              new Intent(this, WatchActivity.class)
                  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_IMMUTABLE
                  | PendingIntent.FLAG_UPDATE_CURRENT);
          // VISIBILITY_SECRET hides the notification on a secure lock screen, and setLocalOnly
          // keeps it on this device.
          manager.notify(NOTICE, new Notification.Builder(
              this, "wear-orders")
              .setSmallIcon(getApplicationInfo().icon)
              .setContentTitle("Olimpo Pedidos")
              .setContentText("Hay nuevos pedidos. Abre la app para consultarlos.")
              .setVisibility(Notification.VISIBILITY_SECRET)
              .setAutoCancel(true)
              .setContentIntent(open)
              .setLocalOnly(true)
              .build());
          // Ids are marked seen before the ack, so if the ack fails the next run finds them seen
          // and does not notify again.
          for (int row = 0; row < ids.length(); row++)
            vault.seen(ids.getLong(row), true);
        }
        if (ids.length() > 0 && !stopped) {
          // The marks are reset only after the ack succeeds; a Failure skips this loop.
          api.call("ack", "", new JSONObject().put("ids", ids), token);
          for (int row = 0; row < ids.length(); row++)
            vault.seen(ids.getLong(row), false);
        }
      } catch (WatchApi.Failure error) {
        // Other failures change nothing and wait for the next period.
        if (error.status == 401) {
          vault.remove("notify");
          cancel(this);
        }
      } catch (Exception ignored) {}
      finally { if (!stopped) jobFinished(parameters, false); }
    }, "olimpo-wear-notifications").start();
    return true;
  }
  @Override public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    return false;
  }
}
