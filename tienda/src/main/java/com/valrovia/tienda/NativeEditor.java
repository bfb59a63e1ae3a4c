/*
 * Runs a full-screen mobile 3D editor over a JSON project whose "nodes" array holds pieces with
 * encoded geometry, color, a hole flag and position, quaternion and scale. Each edit calls
 * checkpoint() before it changes the document. Then refresh() rebuilds both the rendered scene and
 * the piece list from the JSON, so the views always follow the document. Saving sends the whole
 * project through Api. Import and export go through the system file picker and finish in
 * fileResult on a worker thread. The busy flag blocks buttons made by button() while a save or
 * file transfer is pending, and dirty drives the close prompt.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEditor {
    private final Activity activity;
    private final Dialog dialog;
    private final Runnable done;
    private final LinearLayout tools;
    private final NativeScene scene;
    /**
     * Replaced wholesale by restore() and by import; nodes() reads it fresh on every call, so no
     * cached array outlives a swap.
     */
    private JSONObject document;
    private String id = "", name = "Mi diseño";
    /**
     * selected is an index into nodes, with -1 meaning none; it is reset to -1 whenever nodes are
     * removed or the document is swapped, because indices shift.
     */
    private int revision, selected = -1;
    private boolean dirty, busy, cooperative;
    /**
     * Holds the exported bytes between the picker launch in export() and the write in fileResult.
     */
    private byte[] exportBytes;
    /**
     * Payload text of the last save attempt and the operation id sent with it; the id is reused as
     * long as the content is unchanged.
     */
    private String saveFingerprint = "", operation = "";
    /**
     * Serialized documents, newest first; checkpoint() caps undo at 12 entries.
     */
    private final ArrayDeque<String> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();

    /**
     * The project's document is copied by serializing and reparsing it, so edits never touch the
     * caller's JSONObject; a null project starts an empty millimetre document, and any parse
     * failure, including a missing "document", becomes IllegalArgumentException.
     */
    NativeEditor(Activity activity, JSONObject project, Runnable done) {
        this.activity = activity; this.done = done; dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCancelable(false);
        try { document = project == null ? new JSONObject("{\"format\":\"olimpo-editor3d\",\"version\":1,\"units\":\"mm\",\"nodes\":[],\"referenceImages\":{}} ") : new JSONObject(project.getJSONObject("document").toString()); if (project != null) { id = project.optString("id"); name = project.optString("name"); revision = project.optInt("revision"); cooperative = project.optBoolean("cooperative"); } }
        catch (Exception error) { throw new IllegalArgumentException("Proyecto no válido", error); }
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF4F7FA); root.setPadding(12, 12, 12, 12);
        // Adds the system bar insets to the base 12-pixel padding so the buttons stay clear of the
        // bars in the full-screen window.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(12 + insets.getSystemWindowInsetLeft(), 12 + insets.getSystemWindowInsetTop(), 12 + insets.getSystemWindowInsetRight(), 12 + insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout actions = new LinearLayout(activity); root.addView(actions); actions.addView(button("Guardar", () -> save(false)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); actions.addView(button("Menú", this::menu), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); actions.addView(button("Cerrar", this::leave), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        scene = new NativeScene(activity); root.addView(scene, new LinearLayout.LayoutParams(-1, 0, 1));
        // The tool list is fixed at 220 dp, converted to pixels with the display density, while
        // the scene's weight of 1 gives it the rest of the height.
        ScrollView scroll = new ScrollView(activity); tools = new LinearLayout(activity); tools.setOrientation(LinearLayout.VERTICAL); scroll.addView(tools); root.addView(scroll, new LinearLayout.LayoutParams(-1, (int) (220 * activity.getResources().getDisplayMetrics().density)));
        // The layout is set to match the parent after show(); dismissing the dialog pauses scene
        // rendering.
        dialog.setContentView(root); dialog.setOnDismissListener(ignored -> scene.onPause()); dialog.show(); dialog.getWindow().setLayout(-1, -1); refresh();
    }

    private JSONArray nodes() { return document.optJSONArray("nodes"); }
    /**
     * Reads the first size numbers, using fallback for a missing array or entry; a missing scale
     * gives [1,1,1], and a position of [5] gives [5,0,0].
     */
    private double[] array(JSONObject node, String key, int size, double fallback) { JSONArray source = node.optJSONArray(key); double[] values = new double[size]; for (int index = 0; index < size; index++) values[index] = source == null ? fallback : source.optDouble(index, fallback); return values; }
    /**
     * Each node's geometry is decoded and transformed into placed vertices; holes use a fixed red
     * tone whatever their color, and an unparsable color throws, which refresh() reports.
     */
    private List<NativeScene.Part> parts() { List<NativeScene.Part> result = new ArrayList<>(); JSONArray source = nodes(); for (int index = 0; index < source.length(); index++) { JSONObject node = source.optJSONObject(index); float[] vertices = NativeGeometry.transform(NativeGeometry.decode(node.optString("geometry")), array(node, "position", 3, 0), array(node, "quaternion", 4, 0), array(node, "scale", 3, 1)); result.add(new NativeScene.Part(vertices, node.optBoolean("hole") ? 0xFFE05A68 : Color.parseColor(node.optString("color", "#087fc3")))); } return result; }

    private void refresh() {
        // A failed scene build is only reported, so the piece list below is still rebuilt and the
        // user can edit or delete the offending piece.
        try { scene.parts(parts()); }
        catch (Exception error) { message(error.getMessage()); }
        catch (OutOfMemoryError error) { message("Este modelo necesita más memoria de la disponible en el móvil. Conserva el proyecto y ábrelo en el ordenador."); }
        tools.removeAllViews(); TextView title = new TextView(activity); title.setText(name + (dirty ? " · Sin guardar" : "") + " · mm"); title.setTextColor(0xFF172B42); title.setTextSize(18); tools.addView(title);
        tools.addView(button("Añadir pieza", this::addMenu));
        // Each button captures its own index; a tap selects and opens properties, a long press
        // opens the delete/edit menu, and the selected piece gets a check mark.
        for (int index = 0; index < nodes().length(); index++) { JSONObject node = nodes().optJSONObject(index); final int current = index; Button item = button((index == selected ? "✓ " : "") + node.optString("name"), () -> { selected = current; properties(); }); item.setOnLongClickListener(view -> { selected = current; pieceActions(); return true; }); tools.addView(item); }
    }

    private void addMenu() {
        String[] names = {"Caja", "Cilindro", "Esfera", "Cono", "Aro"}; String[] types = {"box", "cylinder", "sphere", "cone", "torus"};
        I18n.dialog(activity).setTitle("Formas básicas").setItems(names, (ignored, index) -> addNode(NativeGeometry.primitive(types[index]), types[index], names[index])).show();
    }

    /**
     * The 80-piece cap is checked before checkpoint(), so a rejected add leaves the history
     * untouched; the new node has an identity transform and becomes selected at the last index.
     * Primitives and imported STL meshes both come through here.
     */
    private void addNode(float[] vertices, String type, String label) { try { if (nodes().length() >= 80) throw new IllegalArgumentException("Máximo 80 piezas"); JSONObject node = new JSONObject(); node.put("id", UUID.randomUUID().toString().replace("-", "")); node.put("type", type); node.put("name", label); node.put("color", "#087fc3"); node.put("hole", false); node.put("geometry", NativeGeometry.encode(vertices)); node.put("position", new JSONArray("[0,0,0]")); node.put("scale", new JSONArray("[1,1,1]")); node.put("quaternion", new JSONArray("[0,0,0,1]")); checkpoint(); nodes().put(node); selected = nodes().length() - 1; refresh(); } catch (Exception error) { message(error.getMessage()); } }

    /**
     * Apply first checks that the same node object is still at selected, because undo, delete or
     * import may replace it while the form is open. It then requires a # plus six hex digits
     * color, a trimmed name of 1–100 characters, scale from 0.001 to 100 and position within ±2000
     * mm, accepting a comma as decimal separator. It writes an edited copy in place.
     */
    private void properties() {
        JSONObject node = nodes().optJSONObject(selected); if (node == null) return; ScrollView scroll = new ScrollView(activity); LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); scroll.addView(form); Map<String, EditText> values = new LinkedHashMap<>();
        for (String key : new String[]{"name", "color"}) { TextView label = new TextView(activity); label.setText(key.equals("name") ? "Nombre" : "Color hexadecimal, por ejemplo #087FC3"); form.addView(label); EditText value = new EditText(activity); value.setText(node.optString(key)); form.addView(value); values.put(key, value); }
        // Fields are keyed "position0" through "scale2" so Apply can read each one back by key and
        // axis.
        for (String key : new String[]{"position", "scale"}) for (int index = 0; index < 3; index++) { TextView label = new TextView(activity); label.setText((key.equals("position") ? "Posición en mm " : "Escala ") + "XYZ".charAt(index)); form.addView(label); EditText value = new EditText(activity); value.setInputType(12290); value.setText(String.valueOf(array(node, key, 3, key.equals("scale") ? 1 : 0)[index])); form.addView(value); values.put(key + index, value); }
        // The text is read as degrees; Apply multiplies it by π/360 to get the half angle, so 90
        // gives π/4 and the quaternion (0, 0, 0.7071, 0.7071), which is also the result when the
        // current rotation is the identity (0,0,0,1).
        TextView turnLabel = new TextView(activity); turnLabel.setText("Giro adicional Z en grados"); form.addView(turnLabel); EditText turn = new EditText(activity); turn.setInputType(12290); turn.setText("0"); form.addView(turn);
        // Deep-copies the node through its JSON text, gives it and its nested parts fresh ids, and
        // appends it; the selection does not move to the copy.
        form.addView(button("Duplicar pieza", () -> { try { if (nodes().length() >= 80) throw new IllegalArgumentException("Máximo 80 piezas"); JSONObject copy = new JSONObject(node.toString()); renewIds(copy); checkpoint(); nodes().put(copy); refresh(); } catch (Exception error) { message(error.getMessage()); } }));
        form.addView(button("Eliminar pieza", this::confirmDelete));
        // The extra Z turn is applied as a half-angle quaternion multiplied in front of the current rotation.
        I18n.dialog(activity).setTitle("Propiedades de la pieza").setView(scroll).setNegativeButton("Cancelar", null).setPositiveButton("Aplicar", (ignored, button) -> { try { if (nodes().optJSONObject(selected) != node) throw new IllegalArgumentException("Vuelve a seleccionar una pieza."); String color = values.get("color").getText().toString(); String newName = values.get("name").getText().toString().trim(); if (!color.matches("#[a-fA-F0-9]{6}") || newName.isEmpty() || newName.length() > 100) throw new IllegalArgumentException("Comprueba el nombre y el color hexadecimal."); JSONObject edited = new JSONObject(node.toString()); for (String key : new String[]{"position", "scale"}) { JSONArray axis = new JSONArray(); for (int index = 0; index < 3; index++) { double value = Double.parseDouble(values.get(key + index).getText().toString().replace(',', '.')); if (!Double.isFinite(value) || value < (key.equals("scale") ? .001 : -2000) || value > (key.equals("scale") ? 100 : 2000)) throw new IllegalArgumentException("Valor fuera de límites."); axis.put(value); } edited.put(key, axis); } double extra = Double.parseDouble(turn.getText().toString().replace(',', '.')) * Math.PI / 360; if (!Double.isFinite(extra)) throw new IllegalArgumentException("Giro no válido"); double[] current = array(node, "quaternion", 4, 0), extraQ = new double[]{0, 0, Math.sin(extra), Math.cos(extra)}; double[] turned = new double[4]; turned[3] = extraQ[3] * current[3] - extraQ[2] * current[2]; turned[0] = extraQ[3] * current[0] - extraQ[2] * current[1]; turned[1] = extraQ[3] * current[1] + extraQ[2] * current[0]; turned[2] = extraQ[3] * current[2] + extraQ[2] * current[3]; edited.put("quaternion", new JSONArray(turned)); edited.put("name", newName); edited.put("color", color); checkpoint(); nodes().put(selected, edited); refresh(); } catch (Exception error) { message(error.getMessage()); } }).show();
    }

    /**
     * Recurses into group members and a bevel history's source, so no nested piece keeps an id
     * shared with the original.
     */
    private void renewIds(JSONObject node) throws Exception { node.put("id", UUID.randomUUID().toString().replace("-", "")); JSONArray members = node.optJSONArray("members"); if (members != null) for (int index = 0; index < members.length(); index++) renewIds(members.getJSONObject(index)); JSONObject bevel = node.optJSONObject("bevelHistory"); if (bevel != null && bevel.optJSONObject("source") != null) renewIds(bevel.getJSONObject("source")); }
    /**
     * The checkpoint is taken only on confirmation, so cancelling leaves the history as it was;
     * the selection is cleared because later indices shift down.
     */
    private void confirmDelete() { if (selected < 0 || nodes().optJSONObject(selected) == null) return; String pieceName = nodes().optJSONObject(selected).optString("name", "pieza"); I18n.dialog(activity).setTitle("Eliminar pieza").setMessage("¿Quieres eliminar «" + pieceName + "»? Esta acción se puede deshacer desde el menú.").setNegativeButton("Cancelar", null).setPositiveButton("Eliminar", (dialog, button) -> { checkpoint(); nodes().remove(selected); selected = -1; refresh(); }).show(); }
    private void pieceActions() { if (selected < 0 || nodes().optJSONObject(selected) == null) return; String pieceName = nodes().optJSONObject(selected).optString("name", "pieza"); I18n.dialog(activity).setTitle(pieceName).setItems(new String[]{"Eliminar pieza", "Editar propiedades"}, (dialog, index) -> { if (index == 0) confirmDelete(); else properties(); }).setNegativeButton("Cancelar", null).show(); }
    /**
     * Call before every mutation; snapshots beyond the twelfth are dropped from the oldest end,
     * and any new edit clears redo.
     */
    private void checkpoint() { undo.push(document.toString()); while (undo.size() > 12) undo.removeLast(); redo.clear(); dirty = true; }
    /**
     * The selection is cleared because the snapshot may hold a different node count; the project
     * name is not in the snapshot, so undo does not revert a rename.
     */
    private void restore(String source) { try { document = new JSONObject(source); dirty = true; selected = -1; refresh(); } catch (JSONException error) { message("No se pudo restaurar el proyecto."); } }

    private void menu() {
        String[] options = {"Nombre del proyecto", "Deshacer", "Rehacer", "Importar STL o proyecto", "Exportar proyecto", "Exportar STL", "Guardar como copia", "Centrar vista", "Vista superior", "Vista frontal"};
        // A rename marks the project dirty but takes no checkpoint.
        I18n.dialog(activity).setItems(options, (ignored, index) -> { switch (index) { case 0: { EditText name = new EditText(activity); name.setText(this.name); I18n.dialog(activity).setTitle("Nombre del proyecto").setView(name).setPositiveButton("Guardar", (dialog, value) -> { String clean = name.getText().toString().trim(); if (clean.isEmpty() || clean.length() > 100) { message("El nombre debe tener entre 1 y 100 caracteres."); return; } this.name = clean; dirty = true; refresh(); }).setNegativeButton("Cancelar", null).show(); break; }
                // Each direction pushes the current document onto the opposite stack before
                // restoring, so the step can be reversed; these pushes bypass checkpoint(), so
                // neither the 12-entry cap nor the clearing of redo applies here.
                case 1: if (!undo.isEmpty()) { redo.push(document.toString()); restore(undo.pop()); } break; case 2: if (!redo.isEmpty()) { undo.push(document.toString()); restore(redo.pop()); } break;
                // Request codes 82 for open and 83 for create are the only ones fileResult
                // accepts.
                case 3: Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT); open.setType("*/*"); open.addCategory(Intent.CATEGORY_OPENABLE); activity.startActivityForResult(open, 82); break; case 4: case 5: export(index == 5); break; case 6: save(true); break; case 7: scene.fit(); break; case 8: scene.view(1); break; case 9: scene.view(2); break; } }).show();
    }

    /**
     * STL export refuses unmerged holes and concatenates every part's positions into one array.
     * For example, parts of 9 and 18 floats give 27, with the second copied at offset 9. The bytes
     * wait in exportBytes until fileResult writes them under code 83.
     */
    private void export(boolean stl) {
        try { if (stl) { for (int index = 0; index < nodes().length(); index++) if (nodes().getJSONObject(index).optBoolean("hole")) throw new IllegalArgumentException("El proyecto contiene huecos sin fusionar. Combínalos en el editor web antes de exportar STL, o exporta el proyecto para conservarlos."); List<NativeScene.Part> allParts = parts(); int total = 0; for (NativeScene.Part part : allParts) total += part.positions.length; float[] all = new float[total]; int offset = 0; for (NativeScene.Part part : allParts) { System.arraycopy(part.positions, 0, all, offset, part.positions.length); offset += part.positions.length; } exportBytes = NativeGeometry.stl(all); } else exportBytes = document.toString().getBytes("UTF-8"); Intent share = new Intent(Intent.ACTION_CREATE_DOCUMENT); share.addCategory(Intent.CATEGORY_OPENABLE); share.setType(stl ? "application/octet-stream" : "application/json"); share.putExtra(Intent.EXTRA_TITLE, "mi-diseno." + (stl ? "stl" : "olimpo.json")); activity.startActivityForResult(share, 83); }
        catch (Exception error) { message(error.getMessage()); }
    }

    /**
     * A copy sends an empty id, revision 0 and cooperative false. The operation id changes only
     * when the payload text differs from the last attempt, so a retry of unchanged content repeats
     * it. The callback clears busy before checking the dialog, so a closed editor is not left
     * busy. It stores the returned id and revision for the next save.
     */
    private void save(boolean asCopy) { try { JSONObject payload = new JSONObject(); payload.put("id", asCopy ? "" : id); payload.put("revision", asCopy ? 0 : revision); payload.put("name", name); payload.put("document", document); payload.put("cooperative", cooperative && !asCopy); String fingerprint = payload.toString(); if (!fingerprint.equals(saveFingerprint)) { saveFingerprint = fingerprint; operation = UUID.randomUUID().toString().replace("-", ""); } payload.put("operation", operation); if (payload.toString().length() > 8200000) throw new IllegalArgumentException("Este proyecto supera el tamaño de guardado móvil. Exporta una copia para conservarlo."); busy = true; Api.INSTANCE.parity("project_save", true, Api.fields("payload", payload.toString()), (data, error, status) -> { busy = false; if (!dialog.isShowing()) return; if (error != null) { message(error); return; } JSONObject project = data.optJSONObject("project"); id = project.optString("id"); revision = project.optInt("revision"); dirty = false; if (asCopy) cooperative = false; refresh(); message("Modelo guardado. También está disponible en la web."); }); } catch (Exception error) { message(error.getMessage()); } }
    /**
     * Closing with unsaved edits asks first; both paths dismiss the dialog and then run the done
     * callback.
     */
    private void leave() { if (dirty) I18n.dialog(activity).setMessage("Tienes cambios sin guardar. ¿Cerrar el editor y descartarlos?").setNegativeButton("Seguir editando", null).setPositiveButton("Descartar", (dialog, button) -> { close(); done.run(); }).show(); else { close(); done.run(); } }
    /**
     * Clicks are ignored while busy, and labels pass through I18n.t before display.
     */
    private Button button(String label, Runnable action) { Button result = new Button(activity); result.setText(I18n.t(label)); result.setAllCaps(false); result.setTextColor(0xff087fc3); result.setOnClickListener(view -> { if (!busy) action.run(); }); return result; }
    /**
     * Messages are dropped once the editor dialog is gone.
     */
    private void message(String value) { if (dialog.isShowing()) I18n.dialog(activity).setMessage(value).setPositiveButton("Entendido", null).show(); }
    void close() { dialog.dismiss(); }
    /**
     * pause and resume forward to the scene only while the editor is showing.
     */
    void pause() { if (dialog.isShowing()) scene.onPause(); }
    void resume() { if (dialog.isShowing()) scene.onResume(); }

    /**
     * Handles picker results only while the editor is open and only for codes 82 and 83; the file
     * work runs on a background thread and the outcome is applied on the UI thread.
     */
    void fileResult(int request, int result, Intent data) {
        // Imports are read in 8 KB chunks and stop past 12,000,000 bytes. Text starting with "{"
        // must be a version 1 millimetre project of at most 80 nodes whose geometries all decode;
        // anything else is parsed as STL. An imported project replaces the document only after
        // confirmation and a checkpoint, with id and revision cleared so it saves as new. When
        // there is neither an error nor imported data, the export write succeeded.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || !dialog.isShowing() || (request != 82 && request != 83)) return; busy = true; new Thread(() -> { byte[] imported = null; JSONObject importedProject = null; float[] imported3d = null; String error = null; try { if (request == 83) { try (OutputStream output = activity.getContentResolver().openOutputStream(data.getData())) { if (output == null) throw new IOException("No se pudo abrir el destino"); output.write(exportBytes); } } else { try (InputStream input = activity.getContentResolver().openInputStream(data.getData())) { if (input == null) throw new IOException("No se pudo leer el archivo"); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) { if (output.size() + count > 12000000) throw new IOException("Máximo 12 MB para importar en el editor móvil"); output.write(chunk, 0, count); } imported = output.toByteArray(); } String text = new String(imported, "UTF-8"); if (text.trim().startsWith("{")) { importedProject = new JSONObject(text); if (!"olimpo-editor3d".equals(importedProject.optString("format")) || importedProject.optInt("version") != 1 || !"mm".equals(importedProject.optString("units")) || importedProject.getJSONArray("nodes").length() > 80) throw new IOException("Proyecto no compatible"); for (int index = 0; index < importedProject.getJSONArray("nodes").length(); index++) NativeGeometry.decode(importedProject.getJSONArray("nodes").getJSONObject(index).getString("geometry")); } else imported3d = NativeGeometry.stl(imported); } } catch (Exception exception) { error = exception.getMessage(); } String message = error; JSONObject finalProject = importedProject; float[] finalGeometry = imported3d; activity.runOnUiThread(() -> { busy = false; if (!dialog.isShowing()) return; if (message != null) message(message); else if (finalProject != null) { I18n.dialog(activity).setMessage("¿Abrir el proyecto importado como un diseño nuevo? Exporta antes los cambios actuales si quieres conservarlos.").setNegativeButton("Cancelar", null).setPositiveButton("Abrir", (inputDialog, button) -> { checkpoint(); document = finalProject; id = ""; revision = 0; cooperative = false; selected = -1; refresh(); }).show(); } else if (finalGeometry != null) addNode(finalGeometry, "mesh", "STL importado"); else message("Archivo guardado."); }); }, "native-model-file").start(); }
}
