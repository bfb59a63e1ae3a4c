/*
 * Runs a full-screen phone panel that pairs with a desktop editor session through a six-character
 * code, typed or read from a QR, then drives that editor with commands and touchpad mouse events
 * sent through Api.INSTANCE.remote. Every request goes through sync, which allows one outstanding
 * call, queues the rest and, after each reply, stores the returned state, refreshes the status and
 * tool menu, then sends the next queued command or schedules a poll. Menus are rebuilt inside the
 * shared body layout from the last state, and an empty id means no session is active. In landscape
 * with a session the screen splits into menus on the left and a fixed touchpad on the right.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeRemote {
  private final Activity activity;
  private final Dialog dialog;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NativeQrScanner qrScanner;
  /**
   * Session id and controller token from the join reply; an empty id makes sync drop every call
   * and keeps updateLayout in the single-pane layout.
   */
  private String id = "", token = "";
  /**
   * Last state returned by the editor; the objects, properties and tool menus read it when opened
   * instead of asking for fresh data.
   */
  private JSONObject state = new JSONObject();
  private TextView status;
  private LinearLayout panes, padPane;
  private ScrollView menuScroll;
  private final LinearLayout body;
  /**
   * Kept in step with pendingValues: both are pushed and popped together, so the same position
   * holds a command and its values.
   */
  private final ArrayDeque<String> pendingCommands = new ArrayDeque<>();
  private final ArrayDeque<JSONObject> pendingValues = new ArrayDeque<>();
  /**
   * toolOpen makes every sync reply redraw the tool menu, mouseOpen marks that body holds the
   * touchpad menu, and split records whether the side-by-side layout is applied.
   */
  private boolean inFlight, paused, toolOpen, mouseOpen, split;
  /**
   * A poll is a sync with an empty command: it fetches state, but it is dropped rather than queued
   * while another request is busy.
   */
  private final Runnable poll = () -> sync("", new JSONObject());

  NativeRemote(Activity activity) {
    this.activity = activity;
    qrScanner = new NativeQrScanner(activity);
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(20, 20, 20, 20);
    page.setBackgroundColor(0xfff4f7fa);
    page.addView(button("Cerrar panel", () -> dialog.dismiss()));
    status = new TextView(activity);
    page.addView(status);
    panes = new LinearLayout(activity);
    panes.setOrientation(LinearLayout.HORIZONTAL);
    // Forced left-to-right so the menus stay on the left and the touchpad on the right, as the
    // split-mode status text says, even under right-to-left locales.
    panes.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    // Height 0 with weight 1 gives the panes all the height left below the close button and status
    // line.
    page.addView(panes, new LinearLayout.LayoutParams(-1, 0, 1));
    menuScroll = new ScrollView(activity);
    panes.addView(menuScroll, new LinearLayout.LayoutParams(-1, -1));
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    menuScroll.addView(body);
    padPane = new LinearLayout(activity);
    padPane.setOrientation(LinearLayout.VERTICAL);
    // Hidden until updateLayout turns on the split.
    padPane.setVisibility(View.GONE);
    panes.addView(padPane, new LinearLayout.LayoutParams(0, -1, 1));
    padPane.addView(createPad(), new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout mouseButtons = new LinearLayout(activity);
    mouseButtons.setOrientation(LinearLayout.HORIZONTAL);
    mouseButtons.addView(mouseButton("Clic izquierdo", 0), new LinearLayout.LayoutParams(0, -2, 1));
    mouseButtons.addView(mouseButton("Clic derecho", 2), new LinearLayout.LayoutParams(0, -2, 1));
    padPane.addView(mouseButtons, new LinearLayout.LayoutParams(-1, -2));
    // Any layout change, such as a rotation, re-checks whether the split layout applies.
    page.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateLayout());
    dialog.setContentView(page);
    dialog.setOnDismissListener(unused -> {
      handler.removeCallbacks(poll);
      // The close reply is ignored; the local session is cleared right after without waiting for
      // it.
      if (!id.isEmpty()) Api.INSTANCE.remote("close", object("id", id), token, (response, remoteError, http) -> {
      });
      id = "";
      token = "";
    });
    dialog.show();
    dialog.getWindow().setLayout(-1, -1);
    // Starts on the pairing screen.
    join();
  }

  private void add(String label, String cmd) {
    body.addView(button(label, () -> sync(cmd, new JSONObject())));
  }

  private Button button(String label, Runnable run) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(I18n.t(label));
    button.setOnClickListener(view -> run.run());
    return button;
  }

  /**
   * Clicks do nothing; the touch listener returns true for every event, so it consumes them, and
   * press and release map to separate mouse:down and mouse:up commands, keeping the editor's
   * button held in between.
   */
  private Button mouseButton(String label, int button) {
    Button result = button(label, () -> {
    });
    result.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        JSONObject value = object("button", button);
        try {
          value.put("relative", true);
          value.put("buttons", 1);
        } catch (Exception e) {
        }
        sync("mouse:down", value);
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        JSONObject value = object("button", button);
        try {
          value.put("relative", true);
          value.put("buttons", 0);
        } catch (Exception e) {
        }
        sync("mouse:up", value);
      }
      return true;
    });
    return result;
  }

  /**
   * Sends a full click as a down now and an up 120 ms later through the main-thread handler.
   */
  private void click(int button) {
    JSONObject value = object("button", button);
    try {
      value.put("relative", true);
      value.put("buttons", 1);
    } catch (Exception e) {
    }
    sync("mouse:down", value);
    handler.postDelayed(() -> {
      JSONObject up = object("button", button);
      try {
        up.put("relative", true);
        up.put("buttons", 0);
      } catch (Exception e) {
      }
      sync("mouse:up", up);
    }, 120);
  }

  private void connect(String text) {
    // Ignored while any request is outstanding, including a sync from a previous session that has
    // not yet answered.
    if (inFlight) return;
    String code = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
    try {
      // The scanned value may be a link carrying the code as a query parameter
      Uri uri = Uri.parse(text == null ? "" : text.trim());
      // The query value replaces the plain text and is uppercased but not trimmed.
      if (uri.getQueryParameter("code") != null) code = uri.getQueryParameter("code").toUpperCase(Locale.ROOT);
    } catch (Exception e) {
    }
    if (!code.matches("[A-HJ-NP-Z2-9]{6}")) {
      status.setText("Introduce un código válido de seis caracteres.");
      return;
    }
    inFlight = true;
    Api.INSTANCE.remote("join", object("code", code), "", (response, remoteError, http) -> {
      inFlight = false;
      // A reply that arrives after the panel was closed does not start a session.
      if (!dialog.isShowing()) return;
      if (remoteError != null) {
        status.setText(remoteError);
        return;
      }
      JSONObject session = response.optJSONObject("session");
      id = session.optString("id");
      token = session.optString("controllerToken");
      state = response.optJSONObject("state");
      home();
      updateLayout();
      // The first poll starts the sync cycle that then keeps itself going.
      handler.postDelayed(poll, 600);
    });
  }

  private TextView createPad() {
    TextView surface = new TextView(activity);
    surface.setText("TOUCHPAD\n\nDesliza para mover el puntero");
    surface.setGravity(Gravity.CENTER);
    surface.setTextColor(0xff172b42);
    surface.setTextSize(16);
    surface.setBackgroundColor(0xffdbe7ef);
    // One-element arrays hold state that the listener lambda can change.
    float[] last = {0, 0};
    boolean[] down = {false};
    surface.setOnTouchListener((view, event) -> {
      // Stops the enclosing ScrollView from taking over vertical drags, so they move the pointer
      // instead of scrolling.
      view.getParent().requestDisallowInterceptTouchEvent(true);
      float x = event.getX(), y = event.getY();
      // dx and dy are measured from the previous stored point, before last is updated below.
      JSONObject payload = new JSONObject();
      try {
        payload.put("relative", true);
        payload.put("dx", x - last[0]);
        payload.put("dy", y - last[1]);
        payload.put("button", 0);
        payload.put("buttons", down[0] ? 1 : 0);
        // A new touch only sets the start point; nothing is sent, so the pointer does not jump to
        // where the finger lands.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          last[0] = x;
          last[1] = y;
          down[0] = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
          payload.put("buttons", 0);
          // Moves of 1 px or less, summed over both axes, are not sent yet. For example dx 0.6 and
          // dy 0.3 give 0.9, which waits, with last kept, until later moves add up to more.
          if (Math.abs(x - last[0]) + Math.abs(y - last[1]) > 1) sync("mouse:move", payload);
          else return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
          down[0] = false;
        }
        // For example last (100, 50) and a move to (103, 54) sends dx 3 and dy 4, then (103, 54)
        // becomes the new start.
        last[0] = x;
        last[1] = y;
      } catch (Exception e) {
      }
      return true;
    });
    return surface;
  }

  /**
   * Adds a labelled single-line input and records it under key, so values can later read every
   * field in insertion order.
   */
  private void field(Map<String, EditText> fields, String key, String label, String value) {
    TextView title = new TextView(activity);
    title.setText(I18n.t(label));
    body.addView(title);
    EditText input = new EditText(activity);
    input.setText(value);
    input.setSingleLine(true);
    body.addView(input);
    fields.put(key, input);
  }

  /**
   * Redraws the main menu and leaves the tool and touchpad menus, so later sync replies no longer
   * redraw either of them.
   */
  private void home() {
    mouseOpen = false;
    toolOpen = false;
    body.removeAllViews();
    body.addView(button("Modo ratón / touchpad", this::mouseMode));
    add("Guardar proyecto", "project:save");
    add("Deshacer", "action:undo");
    add("Rehacer", "action:redo");
    body.addView(button("Seleccionar piezas", this::objects));
    body.addView(button("Propiedades", this::properties));
    body.addView(button("Añadir forma", () -> {
      // names and kinds are matched by index; picking "Esfera" at index 2 sends "shape:sphere".
      String[] names = {"Caja", "Cilindro", "Esfera", "Cono", "Aro", "Texto"};
      String[] kinds = {"box", "cylinder", "sphere", "cone", "torus", "text"};
      I18n.dialog(activity).setItems(names, (dialog, index) -> sync("shape:" + kinds[index], new JSONObject())).show();
    }));
    add("Duplicar", "action:duplicate");
    add("Agrupar / restar", "action:group");
    add("Desagrupar", "action:ungroup");
    add("Mover", "mode:translate");
    add("Girar", "mode:rotate");
    add("Tamaño", "mode:scale");
    // toolOpen is set first so the reply to sketch:start draws the tool menu that the editor
    // returns.
    body.addView(button("Editar mediante planos", () -> { toolOpen = true; sync("sketch:start", new JSONObject()); }));
    add("Extruir cara", "face:extrude");
    add("Dividir cara", "face:split");
    add("Curvar cara", "face:curve");
    add("Biselar bordes", "face:bevel");
    // Opens the menu from the last stored state; with no toolMenu, tool only shows a hint.
    body.addView(button("Opciones de la herramienta", () -> { toolOpen = true; tool(state.optJSONObject("toolMenu")); }));
    add("Vista 3D", "view:iso");
    add("Vista superior", "view:top");
    add("Vista frontal", "view:front");
  }

  private void join() {
    // Reconnecting ends the current session first, as closing the panel does.
    handler.removeCallbacks(poll);
    if (!id.isEmpty()) Api.INSTANCE.remote("close", object("id", id), token, (response, remoteError, http) -> {
    });
    id = "";
    token = "";
    // Commands queued for the old session must not reach a new one.
    pendingCommands.clear();
    pendingValues.clear();
    split = false;
    // Puts the single-pane layout back; updateLayout cannot split again until a new id is set.
    if (menuScroll != null) {
      menuScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      padPane.setVisibility(View.GONE);
    }
    mouseOpen = false;
    toolOpen = false;
    body.removeAllViews();
    status.setText(I18n.t("Escanea el QR del editor del ordenador o introduce su código de seis caracteres."));
    EditText code = new EditText(activity);
    code.setSingleLine(true);
    code.setHint("ABC234");
    // Input is uppercased and capped at six characters to match the pattern connect checks.
    code.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)});
    body.addView(code);
    body.addView(button("Escanear QR", this::scanQr));
    // The code is read when the button is pressed, not when the screen is built.
    body.addView(button("Conectar", () -> connect(code.getText().toString())));
  }

  private void mouseMode() {
    // In split mode the touchpad already sits in the right pane, so only a hint is shown.
    if (split) {
      status.setText("Usa los menús de la izquierda y el touchpad de la derecha.");
      return;
    }
    mouseOpen = true;
    toolOpen = false;
    body.removeAllViews();
    status.setText("Desliza por el touchpad para controlar el editor.");
    // 280 dp, scaled by screen density into pixels.
    body.addView(createPad(), new LinearLayout.LayoutParams(-1, (int) (280 * activity.getResources().getDisplayMetrics().density)));
    body.addView(mouseButton("Clic izquierdo", 0));
    body.addView(mouseButton("Clic derecho", 2));
    body.addView(button("Volver a herramientas", this::home));
    body.addView(button("Reconectar", this::join));
    // Posted so the scroll runs after the new views are laid out.
    menuScroll.post(() -> menuScroll.scrollTo(0, 0));
  }

  private static JSONObject object(String key, Object value) {
    JSONObject result = new JSONObject();
    // Turns the checked JSONException into an unchecked one so callers need no try block.
    try { result.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    return result;
  }

  private void objects() {
    body.removeAllViews();
    // Without an object list only the select-all, clear and back buttons appear.
    JSONArray list = state.optJSONArray("objects");
    if (list != null) for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      // A check mark prefixes items the editor reports as selected; pressing one sends select with
      // that item's id.
      add((item.optBoolean("selected") ? "✓ " : "") + item.optString("name"), "select:" + item.optString("id"));
    }
    add("Seleccionar todo", "selection:all");
    add("Quitar selección", "selection:none");
    body.addView(button("Volver", this::home));
  }

  private void properties() {
    JSONObject detail = state.optJSONObject("detail");
    // Without a single selected piece the current menu stays and only the status changes.
    if (detail == null) {
      status.setText("Selecciona una sola pieza en el ordenador o en la lista.");
      return;
    }
    body.removeAllViews();
    Map<String, EditText> fields = new LinkedHashMap<>();
    // The text field is added only for pieces whose type is "text".
    for (String key : new String[]{"name", "color", "text"}) if (!key.equals("text") || detail.optString("type").equals("text")) field(fields, key, key.equals("name") ? "Nombre" : key.equals("color") ? "Color #RRGGBB" : "Texto", detail.optString(key));
    for (String group : new String[]{"size", "position", "rotation"}) {
      JSONObject value = detail.optJSONObject(group);
      // Keys combine group and axis, such as "size_x"; a missing group fills its three fields with
      // "0".
      for (String axis : new String[]{"x", "y", "z"}) field(fields, group + "_" + axis, (group.equals("size") ? "Tamaño" : group.equals("position") ? "Posición" : "Giro") + " " + axis, value == null ? "0" : value.optString(axis));
    }
    JSONObject shape = detail.optJSONObject("shape");
    if (shape != null) {
      if (shape.has("sides")) field(fields, "shape_sides", "Cantidad de paredes / lados", shape.optString("sides"));
      if (shape.has("segments")) field(fields, "shape_segments", "Segmentos verticales", shape.optString("segments"));
      if (shape.has("bevel")) field(fields, "shape_bevel", "Bisel (mm)", shape.optString("bevel"));
      if (shape.has("bevelSegments")) field(fields, "shape_bevelSegments", "Pasos del bisel", shape.optString("bevelSegments"));
    }
    // All values are sent as the strings typed, keyed as the fields were added.
    body.addView(button("Aplicar", () -> sync("properties:apply", values(fields))));
    body.addView(button("Volver", this::home));
  }

  private void scanQr() {
    qrScanner.open(this::connect);
  }

  /**
   * All requests pass through here so that only one is outstanding; the reply handler sends the
   * next queued command, which keeps them in order.
   */
  private void sync(String command, JSONObject values) {
    // Calls made while paused, closed or without a session are dropped, not queued.
    if (paused || id.isEmpty() || !dialog.isShowing()) return;
    if (inFlight) {
      if (!command.isEmpty()) {
        // A move replaces a move already at the tail of the queue, so consecutive moves wait as
        // one entry and the queue does not grow during a long drag.
        if (command.equals("mouse:move") && command.equals(pendingCommands.peekLast())) {
          pendingCommands.removeLast();
          pendingValues.removeLast();
        }
        pendingCommands.addLast(command);
        pendingValues.addLast(values);
      }
      return;
    }
    // A scheduled poll is cancelled because this request returns fresh state anyway.
    handler.removeCallbacks(poll);
    inFlight = true;
    // This local body shadows the layout field of the same name.
    JSONObject body = object("id", id);
    try {
      body.put("command", command);
      body.put("values", values);
    } catch (JSONException e) {
    }
    Api.INSTANCE.remote("controller-sync", body, token, (response, error, http) -> {
      inFlight = false;
      // A reply for a session that was left meanwhile is ignored.
      if (!dialog.isShowing() || id.isEmpty()) return;
      if (error != null) {
        status.setText(error);
        // Status 404 or 410 ends the session; other errors keep it and retry after 3000 ms.
        if (http == 404 || http == 410) {
          id = "";
          token = "";
          pendingCommands.clear();
          pendingValues.clear();
          // In touchpad mode the pad stays on screen and the message points to its Reconectar
          // button; otherwise the pairing screen returns.
          if (mouseOpen) status.setText("La conexión remota ha caducado. Pulsa Reconectar para emparejar de nuevo.");
          else join();
          return;
        }
      } else {
        state = response.optJSONObject("state");
        // A reply without state leaves an empty object so later optJSON calls find nothing instead
        // of a null state.
        if (state == null) state = new JSONObject();
        // In touchpad mode the status line keeps its touchpad hint.
        if (!mouseOpen) status.setText(state.optString("projectName") + "\n" + state.optString("status"));
        if (toolOpen && !mouseOpen) {
          JSONObject menu = state.optJSONObject("toolMenu");
          // If the editor no longer reports a tool menu, the panel falls back to the main menu.
          if (menu != null) tool(menu); else home();
        }
      }
      // Queued commands drain one per reply in first-in order; polling restarts only once the
      // queue is empty.
      if (!pendingCommands.isEmpty()) sync(pendingCommands.removeFirst(), pendingValues.removeFirst());
      else handler.postDelayed(poll, error == null ? 900 : 3000);
    });
  }

  private void tool(JSONObject menu) {
    // The touchpad menu is never replaced by a tool menu.
    if (mouseOpen) return;
    // Set even when menu is null, so a later sync reply that carries a toolMenu draws it.
    toolOpen = true;
    if (menu == null) {
      status.setText("Selecciona una herramienta y una cara en el ordenador.");
      return;
    }
    body.removeAllViews();
    status.setText(menu.optString("title", menu.optString("text")));
    Map<String, EditText> fields = new LinkedHashMap<>();
    JSONArray items = menu.optJSONArray("items");
    // Items are read from "items", or from "fields" when "items" is absent.
    if (items == null) items = menu.optJSONArray("fields");
    if (items != null) for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      String kind = item.optString("kind");
      if (kind.equals("input")) field(fields, item.optString("key"), item.optString("label"), item.optString("value"));
      else if (kind.equals("select")) {
        JSONArray options = item.optJSONArray("options");
        if (options != null) for (int j = 0; j < options.length(); j++) {
          JSONObject option = options.optJSONObject(j);
          // Select options become plain command buttons that send empty values, not the typed
          // fields.
          if (option != null && !option.optString("cmd").isEmpty()) add(option.optString("label"), option.optString("cmd"));
        }
      } else if (!item.optString("cmd").isEmpty()) {
        String cmd = item.optString("cmd");
        // values runs on each press, so the command carries the text currently in the fields.
        body.addView(button(item.optString("label"), () -> sync(cmd, values(fields))));
      } else {
        TextView text = new TextView(activity);
        text.setText(item.optString("text", item.optString("label")));
        body.addView(text);
      }
    }
    JSONObject primary = menu.optJSONObject("primary");
    if (primary != null && !primary.optString("cmd").isEmpty()) body.addView(button(primary.optString("label"), () -> sync(primary.optString("cmd"), values(fields))));
    for (String[] action : new String[][]{{"previewCommand", "Vista previa"}, {"applyCommand", "Aplicar"}, {"cancelCommand", "Cancelar"}}) {
      // Each of the preview, apply and cancel buttons appears only when the menu names a command
      // for it.
      if (!menu.optString(action[0]).isEmpty()) body.addView(button(action[1], () -> sync(menu.optString(action[0]), values(fields))));
    }
    // Redraws from the last stored state without sending a request.
    body.addView(button("Actualizar opciones", () -> tool(state.optJSONObject("toolMenu"))));
    body.addView(button("Volver", this::home));
  }

  /**
   * Splits only when a session exists and the device is in landscape.
   */
  private void updateLayout() {
    boolean horizontal = !id.isEmpty() && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Returns when nothing changed, so the layout params are not reset on every layout pass.
    if (split == horizontal) return;
    split = horizontal;
    // With the split, menu and touchpad panes share the width through equal weights.
    menuScroll.setLayoutParams(horizontal ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, -1));
    padPane.setVisibility(horizontal ? View.VISIBLE : View.GONE);
    // The touchpad in the menu is replaced by the main menu, since the right pane already holds
    // one.
    if (horizontal && mouseOpen) home();
  }

  /**
   * Every entry is sent as a string, even numeric ones, in the order the fields were added.
   */
  private JSONObject values(Map<String, EditText> fields) {
    JSONObject values = new JSONObject();
    for (Map.Entry<String, EditText> entry : fields.entrySet()) try { values.put(entry.getKey(), entry.getValue().getText().toString()); } catch (JSONException e) { }
    return values;
  }

  void close() {
    // Dismissing runs the listener set in the constructor, which stops polling and closes the
    // session.
    dialog.dismiss();
  }

  boolean showing() {
    return dialog.isShowing();
  }

  void pause() {
    // A poll still scheduled by a late reply returns at once while paused, so the cycle stops
    // until resume.
    paused = true;
    handler.removeCallbacks(poll);
  }

  void qrResult(int resultCode, Intent data) {
    // Handles a scan returned as an activity result; cancelled scans or missing data are ignored.
    if (resultCode == Activity.RESULT_OK && data != null) connect(data.getStringExtra("SCAN_RESULT"));
  }

  void resume() {
    paused = false;
    // Restarts the poll cycle at once rather than after the usual delay.
    if (!id.isEmpty() && dialog.isShowing()) handler.post(poll);
  }
}
