/*
 * Part of the stand-in for the shop's server (see ShopServer): the two editor host programs,
 * which aren't rebuilt. editor-3d.php serves a plain stand-in page for CanvasEditor, with the
 * editor-shell marker and the window.OlimpoNativeUI calls it makes, to a signed-in session only.
 * editor3d-remote.php answers as the desktop editor would: openDesktop(name) is the desktop side
 * opening a session that waits with a six-character code; the controller's commands change its
 * objects, selection, detail and tool menu; a closed session answers 404 and an expired one 410.
 */
package com.valrovia.stubs;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Editor {
    private static final String PAGE = "<!doctype html><html><head><meta charset=utf-8><title>Editor 3D</title></head>"
            + "<body><div id=\"editor-shell\" data-project=\"%s\"></div><script>"
            + "(function(){var queue=[{kind:'status',ready:true,dirty:false,text:'%s'}],nodes=[];"
            + "window.OlimpoNativeUI={poll:function(){return queue.shift()||null;},"
            + "command:function(name,payload){if(name.indexOf('shape:')===0){nodes.push(name.substring(6));"
            + "return {kind:'status',dirty:true,text:nodes.length+' piezas'};}"
            + "if(name==='menu:project')return {kind:'menu',formKey:'project',title:'Proyecto',items:[{kind:'button',label:'Exportar STL',cmd:'export:stl'}]};"
            + "if(name==='export:stl'){OlimpoSaveBlob(new Blob([nodes.join('\\n')]),'modelo.stl');return {kind:'close'};}"
            + "return {kind:'notice',text:'Orden no disponible en esta página.'};}};})();"
            + "</script></body></html>";

    /** A desktop editor's remote session. */
    private static final class Desk {
        final String id = ShopServer.token(8), code = Workspace.code(), controller = ShopServer.token(16);
        final String project;
        final JSONArray objects = new JSONArray();
        String status = "Esperando al móvil", selected = "";
        JSONObject tool;
        boolean joined, closed, expired;
        int next = 1;

        Desk(String project) { this.project = project; }
    }

    private final ShopServer shop;
    private final Map<String, Desk> desks = new HashMap<>();

    Editor(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("valrovia.com/editor-3d.php", this::page);
        shop.routes.put("valrovia.com/api/editor3d-remote.php", this::remote);
    }

    void reset() { desks.clear(); }

    private ShopServer.Reply page(ShopServer.Call call) throws Exception {
        JSONObject me = shop.customer(call.session.customer);
        if (me == null) return new ShopServer.Reply(403, "text/html; charset=utf-8", "<p>Inicia sesión.</p>".getBytes(StandardCharsets.UTF_8));
        JSONObject project = call.query.containsKey("id") ? Catalogue.find(shop.data.getJSONArray("projects"), call.query.get("id")) : null;
        String name = project == null ? "Nuevo diseño" : project.getString("name").replace("'", "’");
        return new ShopServer.Reply(200, "text/html; charset=utf-8",
                String.format(PAGE, project == null ? "" : project.getString("id"), name).getBytes(StandardCharsets.UTF_8));
    }

    String open(String project) throws Exception {
        Desk desk = new Desk(project);
        desk.objects.put(object(desk, "box", "Caja"));
        desks.put(desk.id, desk);
        return desk.code;
    }

    void expire() { for (Desk desk : desks.values()) desk.expired = true; }

    private ShopServer.Reply remote(ShopServer.Call call) throws Exception {
        if (!call.method.equals("POST") || call.session == null || !call.session.csrf.equals(call.headers.getFirst("X-CSRF-Token")))
            return ShopServer.Reply.error(403, "La sesión ha caducado. Vuelve a intentarlo.");
        if (shop.customer(call.session.customer) == null) return ShopServer.Reply.error(403, "Inicia sesión para continuar.");
        JSONObject body = call.json();
        String action = call.param("action");
        if (action.equals("join")) {
            for (Desk desk : desks.values())
                if (!desk.joined && !desk.closed && !desk.expired && desk.code.equals(body.optString("code"))) {
                    desk.joined = true;
                    desk.status = "Móvil conectado";
                    return Catalogue.ok().put("session", new JSONObject().put("id", desk.id).put("controllerToken", desk.controller))
                            .put("state", state(desk)).reply();
                }
            return ShopServer.Reply.error(404, "Código no válido o caducado.");
        }
        Desk desk = desks.get(body.optString("id"));
        if (desk == null || desk.closed || !desk.controller.equals(call.headers.getFirst("X-Remote-Token")))
            return ShopServer.Reply.error(404, "La sesión remota ya no existe.");
        if (desk.expired) return ShopServer.Reply.error(410, "La sesión remota ha caducado.");
        if (action.equals("close")) { desk.closed = true; return Catalogue.ok().reply(); }
        if (!action.equals("controller-sync")) return ShopServer.Reply.error(404, "Acción desconocida.");
        apply(desk, body.optString("command"), body.optJSONObject("values"));
        return Catalogue.ok().put("state", state(desk)).reply();
    }

    /** What the desktop editor does with a controller's command. */
    private void apply(Desk desk, String command, JSONObject values) throws Exception {
        if (command.isEmpty() || command.startsWith("mouse:")) return;
        String[] labels = {"box", "Caja", "cylinder", "Cilindro", "sphere", "Esfera", "cone", "Cono", "torus", "Aro", "text", "Texto"};
        if (command.startsWith("shape:")) {
            String kind = command.substring(6);
            for (int i = 0; i < labels.length; i += 2)
                if (labels[i].equals(kind)) { JSONObject made = object(desk, kind, labels[i + 1]); desk.objects.put(made); desk.selected = made.getString("id"); }
            desk.status = desk.objects.length() + " piezas";
        } else if (command.startsWith("select:")) {
            desk.selected = command.substring(7);
        } else if (command.equals("action:undo") && desk.objects.length() > 0) {
            desk.objects.remove(desk.objects.length() - 1);
            desk.status = desk.objects.length() + " piezas";
        } else if (command.equals("properties:apply") && values != null) {
            JSONObject selected = Catalogue.find(desk.objects, desk.selected);
            if (selected != null && !values.optString("name").trim().isEmpty()) selected.put("name", values.optString("name").trim());
            if (selected != null && values.optString("color").matches("#[0-9a-fA-F]{6}")) selected.put("color", values.optString("color"));
        } else if (command.equals("project:save")) {
            desk.status = "Proyecto guardado";
        } else if (command.startsWith("face:") || command.equals("sketch:start")) {
            desk.tool = new JSONObject().put("title", "Herramienta " + command)
                    .put("items", new JSONArray().put(new JSONObject().put("kind", "input").put("key", "distance").put("label", "Distancia (mm)").put("value", "5")))
                    .put("primary", new JSONObject().put("label", "Aplicar").put("cmd", "tool:apply"));
        } else if (command.equals("tool:apply")) {
            desk.tool = null;
            desk.status = "Herramienta aplicada";
        } else desk.status = "Orden recibida: " + command;
    }

    private static JSONObject object(Desk desk, String type, String name) throws Exception {
        return new JSONObject().put("id", "o" + desk.next++).put("type", type).put("name", name).put("color", "#087fc3");
    }

    private static JSONObject state(Desk desk) throws Exception {
        JSONArray objects = new JSONArray();
        for (int i = 0; i < desk.objects.length(); i++) {
            JSONObject item = desk.objects.getJSONObject(i);
            objects.put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                    .put("selected", item.getString("id").equals(desk.selected)));
        }
        JSONObject selected = Catalogue.find(desk.objects, desk.selected);
        return new JSONObject().put("projectName", desk.project).put("status", desk.status).put("objects", objects)
                .put("detail", selected == null ? JSONObject.NULL : selected).put("toolMenu", desk.tool == null ? JSONObject.NULL : desk.tool);
    }
}
