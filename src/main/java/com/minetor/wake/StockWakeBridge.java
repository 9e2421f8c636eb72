/*
 * Suppresses and later restores the stock voice package's wake setting by exchanging JSON over a
 * raw binder transaction with that package's settings service. bind must succeed and
 * onServiceConnected must deliver a binder before suppress or restore can act. The value read
 * before the first suppression is kept in shared preferences with a pending flag, so it survives
 * restarts until restore writes it back. Every step rechecks the package state. A disabled or
 * missing package counts as nothing to suppress, while an unknown state makes operations report
 * failure.
 */
package com.minetor.wake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the stock voice package's wake setting off through its settings service and restores it later.
 */
final class StockWakeBridge implements ServiceConnection {
  static final String STOCK_PACKAGE = "com.iflytek.cutefly.speechclient";
  static final int PACKAGE_ENABLED = 1;
  static final int PACKAGE_DISABLED = 2;
  static final int PACKAGE_MISSING = 3;
  static final int PACKAGE_UNKNOWN = 0;

  /**
   * Explicit disabled states win. An explicit enable means enabled. The default state falls back
   * to the manifest enabled flag. Any other setting, or a runtime error, yields PACKAGE_UNKNOWN.
   */
  static int stockPackageState(Context context) {
    try {
      PackageManager packages = context.getPackageManager();
      ApplicationInfo application =
          packages.getApplicationInfo(STOCK_PACKAGE, PackageManager.GET_DISABLED_COMPONENTS);
      int explicit = packages.getApplicationEnabledSetting(STOCK_PACKAGE);
      if (explicit == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          || explicit == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
          || explicit == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
        return PACKAGE_DISABLED;
      }
      if (explicit == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return PACKAGE_ENABLED;
      return explicit == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
          ? (application.enabled ? PACKAGE_ENABLED : PACKAGE_DISABLED)
          : PACKAGE_UNKNOWN;
    } catch (PackageManager.NameNotFoundException normal) {
      return PACKAGE_MISSING;
    } catch (RuntimeException unavailable) {
      return PACKAGE_UNKNOWN;
    }
  }

  private static boolean inactive(int state) {
    return state == PACKAGE_DISABLED || state == PACKAGE_MISSING;
  }

  private final Context context;
  private final SharedPreferences prefs;
  private boolean bound;
  private int suppressedPackageState;
  private long nextPackageCheck;
  /**
   * The binder is volatile because onServiceDisconnected and connected access it without the lock
   * that guards the other fields.
   */
  private volatile IBinder binder;
  private boolean closed;

  StockWakeBridge(Context context) {
    suppressedPackageState = PACKAGE_UNKNOWN;
    this.context = context.getApplicationContext();
    prefs = context.getSharedPreferences("wake", Context.MODE_PRIVATE);
  }

  boolean settingsOptional() {
    return inactive(stockPackageState(context));
  }

  boolean restoreDeferred() {
    return needsRestore() && settingsOptional();
  }

  String unavailableReason() {
    return stockPackageState(context) == PACKAGE_UNKNOWN
        ? "Не удалось проверить состояние штатного голосового пакета"
        : "Штатный голосовой пакет включён, но его настройка пробуждения недоступна";
  }

  /**
   * The check runs at most once per second. It compares against the state recorded at the last
   * successful suppression. Before any success that state is PACKAGE_UNKNOWN, so the first check
   * with a known state reports a change.
   */
  synchronized boolean packagePolicyChanged() {
    long now = SystemClock.elapsedRealtime();
    if (now < nextPackageCheck) return false;
    nextPackageCheck = now + 1_000;
    return stockPackageState(context) != suppressedPackageState;
  }

  private void rememberSuppressed(int state) {
    suppressedPackageState = state;
    nextPackageCheck = SystemClock.elapsedRealtime() + 1_000;
  }

  synchronized void bind() {
    if (closed) return;
    // A package that is not plainly enabled has no service to talk to, so any binding is dropped
    // instead.
    if (stockPackageState(context) != PACKAGE_ENABLED) {
      releaseBinding();
      return;
    }
    if (bound) return;
    try {
      bound =
          context.bindService(
              new Intent()
                  .setComponent(new ComponentName(STOCK_PACKAGE, "com.iflytek.autofly.SettingService")),
              this,
              Context.BIND_AUTO_CREATE);
      // The system keeps a refused connection registered until it is unbound.
      if (!bound) context.unbindService(this);
    } catch (RuntimeException unavailable) {
      bound = false;
    }
  }

  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder service) {
    // A connection arriving after close, or after the package stopped being enabled, is ignored so
    // no binder is kept.
    if (!closed && stockPackageState(context) == PACKAGE_ENABLED) binder = service;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    binder = null;
  }

  synchronized boolean suppress() throws Exception {
    if (closed) return false;
    int packageState = stockPackageState(context);
    // An inactive package cannot raise its own wake setting, so this counts as success without
    // contacting it.
    if (inactive(packageState)) {
      releaseBinding();
      rememberSuppressed(packageState);
      return true;
    }
    if (packageState != PACKAGE_ENABLED) return false;
    if (binder == null) return false;
    boolean current = read();
    // The pre-suppression value is saved only when no restore is pending, so repeated suppression
    // never replaces it with the already-changed value. commit is synchronous, and a failed save
    // throws before the setting is touched.
    if (!prefs.getBoolean("stock_restore_pending", false)) {
      if (!prefs
          .edit()
          .putBoolean("stock_original", current)
          .putBoolean("stock_restore_pending", true)
          .commit()) {
        throw new IllegalStateException("Не удалось сохранить исходную настройку");
      }
    }
    if (current) set(false);
    // Success is judged by reading the setting back, not by the write reply.
    boolean done = !read();
    if (done) rememberSuppressed(packageState);
    return done;
  }

  synchronized boolean restore() throws Exception {
    if (!prefs.getBoolean("stock_restore_pending", false)) return true;
    // A pending restore stays pending while the package is inactive, unknown or the bridge is
    // closed. restoreDeferred reports the inactive case.
    if (stockPackageState(context) != PACKAGE_ENABLED || closed) return false;
    if (binder == null) return false;
    boolean original = prefs.getBoolean("stock_original", true);
    if (read() != original) set(original);
    if (read() != original) return false;
    // The keys are removed only after the read-back matches, and a failed commit leaves the
    // restore pending for a later attempt.
    return prefs.edit().remove("stock_restore_pending").remove("stock_original").commit();
  }

  boolean needsRestore() {
    return prefs.getBoolean("stock_restore_pending", false);
  }

  boolean connected() {
    return binder != null;
  }

  private boolean read() throws Exception {
    JSONArray data =
        request("{\"focus\":\"launcher\",\"category\":\"9\",\"result\":{}}").getJSONArray("data");
    for (int i = 0; i < data.length(); i++) {
      JSONObject item = data.getJSONObject(i);
      // The first category "0" item whose isOff is "1" or "0" decides the result. Other values are
      // skipped, and no match throws.
      if ("0".equals(item.optString("category"))) {
        String state = item.getString("isOff");
        if ("1".equals(state)) return true;
        if ("0".equals(state)) return false;
      }
    }
    throw new IllegalStateException("Нет состояния штатного пробуждения");
  }

  private void set(boolean value) throws Exception {
    request(
        "{\"focus\":\"launcher\",\"category\":\"0\",\"result\":{\"isOff\":\""
            + (value ? '1' : '0')
            + "\"}}");
  }

  private JSONObject request(String payload) throws Exception {
    if (closed || stockPackageState(context) != PACKAGE_ENABLED) {
      throw new IllegalStateException("Штатный голосовой пакет недоступен");
    }
    // The binder is copied locally so a disconnect that clears the field cannot change it
    // mid-transaction.
    IBinder remote = binder;
    if (remote == null)
      throw new IllegalStateException("Штатная служба настроек недоступна");
    Parcel input = Parcel.obtain();
    Parcel output = Parcel.obtain();
    try {
      // The request parcel carries an interface token, a random request id, an int 0 and the JSON
      // payload, sent as transaction code 2. Any reply without status "success" throws.
      input.writeInterfaceToken("com.iflytek.bridge.aidl.BridegeService");
      input.writeString(UUID.randomUUID().toString());
      input.writeInt(0);
      input.writeString(payload);
      if (!remote.transact(2, input, output, 0))
        throw new IllegalStateException("Штатный протокол недоступен");
      output.readException();
      String reply = output.readString();
      if (reply == null) throw new IllegalStateException("Пустой ответ настроек");
      JSONObject json = new JSONObject(reply);
      if (!"success".equals(json.optString("status")))
        throw new IllegalStateException("Настройка не применена");
      return json;
    } finally {
      output.recycle();
      input.recycle();
    }
  }

  private void releaseBinding() {
    try {
      if (bound) {
        // bound is cleared before unbinding so a thrown exception cannot leave it set. The finally
        // block drops the binder in every case.
        bound = false;
        try {
          context.unbindService(this);
        } catch (IllegalArgumentException alreadyUnbound) {
          Log.w("WeltWake", "Settings connection was already unbound", alreadyUnbound);
        }
      }
    } finally {
      binder = null;
    }
  }

  synchronized void close() {
    // Once closed, bind, suppress and request refuse to act. restore still returns true when
    // nothing is pending.
    closed = true;
    releaseBinding();
  }
}
