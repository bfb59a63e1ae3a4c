/*
 * A single shared client sends the app's server calls one at a time on a background thread and
 * delivers each result on the main thread. The public helpers build a path and a field map, then
 * hand them to requestFiles. requestFiles sends the fields as a query string, a form body, a JSON
 * body or a multipart upload, adding cookies, the CSRF value and the device token. It reads a
 * size-capped JSON reply and updates the shared csrf, token, customer, categories and cart count
 * before calling back. initialize loads the stored token first, and accessAllowed must already be
 * true or every request fails locally with status 426.
 */
package com.valrovia.tienda;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Api {
    /**
     * payload is null when nothing could be parsed, error is null on success, and status stays 0
     * when the connection failed before any response code arrived.
     */
    public interface Result { void done(JSONObject payload, String error, int status); }
    interface CanvasResult { void done(String html, String error); }
    /**
     * Arguments are read as key/value pairs, so fields("a","1","b") gives {a=1} and the unpaired
     * "b" is dropped. A repeated key keeps its first position but takes the later value.
     */
    public static Map<String,String> fields(String... values) { Map<String,String> out=new LinkedHashMap<>(); for(int i=0;i+1<values.length;i+=2) out.put(values[i], values[i+1]); return out; }
    public static boolean paymentUrl(String url) { try { URI uri=new URI(url); return "https".equals(uri.getScheme()) && uri.getUserInfo()==null && uri.getPort()==-1 && ("checkout.stripe.com".equals(uri.getHost())||"checkout.revolut.com".equals(uri.getHost())); } catch (Exception ignored) { return false; } }
    /**
     * Decodes the whole body as UTF-8 only after reading it, and fails as soon as the running size
     * would pass limit. A reply of exactly limit bytes is accepted, and a null stream yields "",
     * which later fails JSON parsing.
     */
    private static String read(InputStream in, int limit) throws Exception { if(in==null) return ""; try (InputStream input=in; ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] data=new byte[8192]; int n; while((n=input.read(data))!=-1){ if(out.size()+n>limit) throw new IOException("Response too large"); out.write(data,0,n);} return out.toString("UTF-8"); }}
    public static final Api INSTANCE = new Api();
    public static final String ORIGIN = "https://valrovia.com";
    /**
     * Because there is one worker thread, queued tasks run in submission order. csrf, deviceToken
     * and the Java cookie store are touched only there, while the public fields are written on the
     * main handler.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final Handler main=new Handler(Looper.getMainLooper());
    private SessionVault sessionVault;
    private boolean initialized=false;
    /**
     * With a null store the manager keeps cookies in memory only, and ACCEPT_ORIGINAL_SERVER drops
     * cookies whose domain does not match the responding host.
     */
    private final CookieManager cookies=new CookieManager(null,CookiePolicy.ACCEPT_ORIGINAL_SERVER); private String csrf=""; private String deviceToken=""; public JSONObject customer; public JSONArray categories=new JSONArray(); public int cartCount;
    /**
     * volatile because callers read the gate on their own thread while the main thread clears it.
     * persistenceWarning runs when a new token cannot be saved, and upgradeRequired runs after the
     * callback of a 426 reply.
     */
    public volatile boolean accessAllowed=false; public Runnable persistenceWarning; public Runnable upgradeRequired;
    /**
     * The flag makes repeated calls no-ops. Loading the vault on the worker keeps disk work off
     * the caller's thread, and because the executor is serial, any request queued later already
     * sees the loaded token.
     */
    public synchronized void initialize(Context ctx){ if(initialized) return; initialized=true; Context app=ctx.getApplicationContext(); worker.execute(()->{ sessionVault=new SessionVault(app); deviceToken=sessionVault.load(); }); }
    private void request(String path, boolean post, Map<String,String> params, Result cb) {
        request(path,post,params,cb,null,null);
    }
    private void request(String path, boolean post, Map<String,String> params, Result cb,
                         ContentResolver resolver, Uri image) {
        // A null image becomes an empty list, which makes requestFiles send a plain form post
        // instead of multipart.
        requestFiles(path,post,params,cb,resolver,image==null?Collections.emptyList():
                Collections.singletonList(image));
    }
    private void requestFiles(String path, boolean post, Map<String,String> params, Result cb,
                              ContentResolver resolver, List<Uri> files) {
        // This local refusal reports 426 but skips the main-thread branch below, so accessAllowed
        // is left unchanged and upgradeRequired does not run. The callback is still posted, so it
        // always arrives on the main thread.
        if(!accessAllowed){ main.post(()->cb.done(null,"Comprueba las actualizaciones antes de continuar.",426)); return; }
        // Copied on the caller's thread so that adding csrf never alters the caller's map.
        Map<String,String> values=new LinkedHashMap<>(params);
        worker.execute(()->{
            int status=0; JSONObject json=null; String error=null;
            HttpURLConnection c=null;
            try{
                // Read on the worker, so each post carries the csrf returned by the previous
                // reply. A caller-supplied "csrf" key is overwritten in place.
                if(post) values.put("csrf",csrf);
                StringBuilder builder=new StringBuilder();
                // Built for every request. It becomes the query string or the form body, and
                // multipart uploads ignore it.
                for(Map.Entry<String,String> e:values.entrySet()){ if(builder.length()>0)builder.append('&'); builder.append(URLEncoder.encode(e.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(e.getValue(),"UTF-8")); }
                // The remote editor endpoint lives one level above the mobile API.
                String requestUrl= path.startsWith("../editor3d-remote.php") ?
                        ORIGIN+"/api/"+path.substring(3) :
                        ORIGIN+"/api/mobile/"+path;
                // For example, path "index.php?action=x" with {id=5} becomes
                // ".../api/mobile/index.php?action=x&id=5".
                if(!post && builder.length()>0) requestUrl+=(requestUrl.contains("?")?"&":"?")+builder;
                URL u=new URL(requestUrl);
                c=(HttpURLConnection)u.openConnection();
                // A 3xx reply is handled as an ordinary response instead of being followed.
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(45000);
                c.setUseCaches(false);
                c.setRequestProperty("Accept","application/json");
                c.setRequestProperty("User-Agent","OlimpoTiendaAndroid/"+UpdatePolicy.VERSION_NAME);
                c.setRequestProperty("X-Olimpo-Version-Code",String.valueOf(UpdatePolicy.VERSION_CODE));
                if(!deviceToken.isEmpty()) c.setRequestProperty("X-Olimpo-Device-Token",deviceToken);
                // The remote editor body is raw JSON, so its CSRF value travels as a header.
                // __remote_token is a pseudo-field that only feeds X-Remote-Token; the path
                // "../editor3d-remote.php?action=join" loses its first three characters and lands
                // under /api/.
                if(path.startsWith("../editor3d-remote.php")) {
                    c.setRequestProperty("X-CSRF-Token",csrf);
                    String remote=values.get("__remote_token");
                    if(remote!=null && !remote.isEmpty()) c.setRequestProperty("X-Remote-Token",remote);
                }
                // This manager is a private instance, not the default handler, so matching cookies
                // are attached here by hand and stored by hand after the reply.
                for(Map.Entry<String,List<String>> cookie:cookies.get(u.toURI(),new LinkedHashMap<>()).entrySet())
                    c.setRequestProperty(cookie.getKey(),String.join("; ",cookie.getValue()));
                if(post){
                    if(!files.isEmpty()){
                        String boundary="Olimpo"+UUID.randomUUID().toString().replace("-","");
                        // Chunked streaming sends file data as it is read instead of buffering the
                        // whole upload to learn its length.
                        c.setRequestMethod("POST"); c.setDoOutput(true); c.setChunkedStreamingMode(32768);
                        c.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                        // Only the custom-submit path takes references, up to 3 files. Every other
                        // upload allows a single image.
                        boolean references=path.equals("parity.php?action=custom_submit");
                        if(files.size()>(references?3:1)) throw new IOException("Too many files");
                        try(OutputStream output=c.getOutputStream()){
                            // Field names and values are written unescaped as plain text parts,
                            // including csrf.
                            for(Map.Entry<String,String> e:values.entrySet())
                                output.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+e.getKey()+
                                        "\"\r\n\r\n"+e.getValue()+"\r\n").getBytes(StandardCharsets.UTF_8));
                            int totalBytes=0;
                            for(Uri file:files){
                                String type=resolver.getType(file);
                                // jpg is the fallback extension. A reference replaces it with its
                                // own, and a non-reference with an unknown type is rejected just
                                // below.
                                String extension="image/png".equals(type)?"png":"image/webp".equals(type)?"webp":"jpg";
                                if(references){
                                    String[] names={android.provider.OpenableColumns.DISPLAY_NAME};
                                    try(Cursor row=resolver.query(file,names,null,null,null)){
                                        if(row!=null&&row.moveToFirst()){ String name=row.getString(0);
                                            // "Model.STL" gives "stl". A name with no dot gives
                                            // lastIndexOf -1, so the whole lowercased name must
                                            // then match the allowed list.
                                            extension=name.substring(name.lastIndexOf('.')+1).toLowerCase(Locale.ROOT); }
                                        else throw new IOException("File name unavailable");
                                    }
                                    // matches() needs the whole extension to be one of the listed
                                    // ones, so "stlx" fails.
                                    if(!extension.matches("stl|3mf|jpg|jpeg|png|webp")) throw new IOException("Invalid reference type");
                                    // References are always sent as a generic binary part,
                                    // whatever type the provider reports.
                                    type="application/octet-stream";
                                } else if(!"image/jpeg".equals(type) && !"image/png".equals(type) && !"image/webp".equals(type))
                                    throw new IOException("Invalid image type");
                                int fileBytes=0;
                                try(InputStream image=resolver.openInputStream(file)){
                                    if(image==null) throw new IOException("Missing image");
                                    output.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+
                                            (references?"references[]":"design_image")+"\"; filename=\"adjunto."+extension+
                                            "\"\r\nContent-Type: "+type+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                                    byte[] buffer=new byte[32768]; int read;
                                    while((read=image.read(buffer))!=-1){
                                        fileBytes+=read;
                                        totalBytes+=read;
                                        // Caps apply only to references: 10,000,000 bytes per file
                                        // and 25,000,000 in total. They are checked before the
                                        // chunk is written, so three 9 MB files fail during the
                                        // third, once the total passes 25,000,000.
                                        if(references&&(fileBytes>10_000_000||totalBytes>25_000_000))
                                            throw new IOException("File too large");
                                        output.write(buffer,0,read);
                                    }
                                }
                                // Each file part needs a trailing CRLF before the next boundary
                                // line.
                                output.write("\r\n".getBytes(StandardCharsets.UTF_8));
                            }
                            // The closing boundary, ending in "--", marks the end of the multipart
                            // body.
                            output.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
                        }
                    } else {
                    String body;
                    // Remote editor calls send the prepared JSON text as the entire body, so csrf
                    // and the pseudo-fields are not sent in it.
                    if(path.startsWith("../editor3d-remote.php")) body=values.get("__json");
                    else body=builder.toString();
                    // The fixed length must be the UTF-8 byte count, not the character count; "ñ"
                    // counts as 2.
                    byte[] bytes=body.getBytes(StandardCharsets.UTF_8);
                    c.setRequestMethod("POST"); c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length);
                    c.setRequestProperty("Content-Type",
                            path.startsWith("../editor3d-remote.php")?"application/json":"application/x-www-form-urlencoded; charset=UTF-8");
                    try(OutputStream out=c.getOutputStream()){ out.write(bytes); }
                    }
                }
                // Remembered before anything else can fail, so the catch block can tell a 503
                // apart from other errors.
                status=c.getResponseCode();
                // Cookies are stored before the body is read, so a session cookie survives even if
                // the reply then fails to parse.
                cookies.put(u.toURI(),c.getHeaderFields());
                // A server header can make the client drop its device token both in memory and
                // from the vault.
                if("1".equals(c.getHeaderField("X-Olimpo-Forget-Device"))){
                    deviceToken=""; if(sessionVault!=null)sessionVault.clear();
                }
                // Replies of 400 and above are read from the error stream, so the server's JSON
                // error text still reaches the caller.
                try(InputStream stream=status>=400?c.getErrorStream():c.getInputStream()){
                    // The cap is 32 MiB for preview.php, 16 MiB for any parity.php action, and 2
                    // MiB for everything else.
                    int limit=path.equals("preview.php")?33_554_432:path.startsWith("parity.php")?16_777_216:2_097_152;
                    String text=read(stream,limit);
                    // The check is case-insensitive and allows parameters, so "Application/JSON;
                    // charset=utf-8" passes.
                    if(c.getContentType()==null||!c.getContentType().toLowerCase(Locale.ROOT).contains("application/json"))
                        throw new IOException("Unexpected response");
                    json=new JSONObject(text);
                }
                // Any parsed reply, including an error reply, refreshes csrf.
                if(json!=null && json.has("csrf")) csrf=json.optString("csrf");
                // A token is accepted only from a successful "ok" reply, and it is removed from
                // the JSON so callbacks never see it. A token that fails the format check aborts
                // with the generic connection error.
                if(status<400&&json!=null&&json.optBoolean("ok",false)&&json.has("device_token")){
                    String incoming=json.optString("device_token");
                    json.remove("device_token");
                    if(!SessionCipher.validToken(incoming)) throw new IOException("Invalid device token");
                    deviceToken=incoming;
                    // If the save fails, the new token stays in memory for this run, but the vault
                    // is cleared so no older token is kept, and the user is warned on the main
                    // thread.
                    try{
                        if(sessionVault==null) throw new IllegalStateException("Vault unavailable");
                        sessionVault.save(incoming);
                    }catch(Exception ignored){
                        if(sessionVault!=null)sessionVault.clear();
                        main.post(()->{ if(persistenceWarning!=null)persistenceWarning.run(); });
                    }
                }
                // A preview reply in the expected view format counts as success even without an
                // "ok" field.
                boolean customPreview=path.equals("preview.php")&&"olimpo-view-1".equals(json.optString("format"));
                // The server's "error" text is used when present, otherwise a generic message.
                if(status>=400) error=json.optString("error","No se ha podido completar la solicitud.");
                else if(!customPreview&&!json.optBoolean("ok",false)) error=json.optString("error","No se ha podido completar la solicitud.");
            }catch(Exception | OutOfMemoryError ignored){
                // OutOfMemoryError is caught too, so a huge upload or body ends in a message
                // instead of a crash. Only status 503 gets the maintenance text.
                error=status==503?"Estamos realizando mejoras. Vuelve a intentarlo más tarde."
                        :"No se ha podido conectar. Comprueba Internet e inténtalo de nuevo. Si acababas de comprar, revisa tus pedidos antes de repetir la compra.";
            }finally{ if(c!=null) c.disconnect(); }
            // Effectively final copies are needed for the main-thread lambda.
            int finalStatus=status; JSONObject finalJson=json; String finalError=error;
            // Shared fields are updated before cb runs, so the callback already sees the new
            // customer and cart count.
            main.post(()->{
                if(finalStatus==401) customer=null;
                // Closing the gate makes every later request fail locally until something sets
                // accessAllowed again.
                if(finalStatus==426) accessAllowed=false;
                if(finalJson!=null){
                    if(finalJson.has("customer")) customer=finalJson.optJSONObject("customer");
                    if(finalJson.has("categories")) categories=finalJson.optJSONArray("categories");
                    // When several keys are present, the later line wins: a "cart" object's count
                    // overrides "count", which overrides "cart_count".
                    if(finalJson.has("cart_count")) cartCount=finalJson.optInt("cart_count");
                    if(finalJson.has("count")) cartCount=finalJson.optInt("count");
                    if(finalJson.has("cart")) cartCount=finalJson.optJSONObject("cart").optInt("count");
                }
                cb.done(finalJson,finalError,finalStatus);
                if(finalStatus==426&&upgradeRequired!=null) upgradeRequired.run();
            });
        });
    }
    /**
     * The URL must pass CanvasPolicy.editor, a customer must be signed in and access must be
     * allowed. Unlike requests, a refusal here calls back at once on the caller's thread.
     */
    void canvasDocument(String url, CanvasResult cb) {
        if(!CanvasPolicy.editor(url) || !accessAllowed || customer==null) { cb.done(null, "Inicia sesión para abrir el editor."); return; }
        worker.execute(() -> { String html=null; String error=null; List<String> editorCookies=new ArrayList<>(); HttpURLConnection c=null;
            try { URL u=new URL(url); c=(HttpURLConnection)u.openConnection(); c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent","OlimpoTiendaAndroid/"+UpdatePolicy.VERSION_NAME);
                for(Map.Entry<String,List<String>> cookie:cookies.get(u.toURI(),new LinkedHashMap<>()).entrySet())
                    c.setRequestProperty(cookie.getKey(),String.join("; ",cookie.getValue()));
                // Anything but a 200 HTML reply, including a redirect, fails. This content-type
                // check is case-sensitive.
                if(c.getResponseCode()!=200 || c.getContentType()==null || !c.getContentType().contains("text/html")) throw new IOException();
                // The page must contain the editor-shell marker and fit in 2 MiB.
                cookies.put(u.toURI(),c.getHeaderFields()); html=read(c.getInputStream(),2_097_152); if(!html.contains("id=\"editor-shell\"")) throw new IOException();
                // Copies the unexpired cookies for this URL as Set-Cookie strings, defaulting the
                // path to "/" and adding Secure, HttpOnly and SameSite=Lax.
                for(HttpCookie cookie:cookies.getCookieStore().get(u.toURI())) if(!cookie.hasExpired())
                    editorCookies.add(cookie.getName()+"="+cookie.getValue()+"; Path="+(cookie.getPath()==null?"/":cookie.getPath())+"; Secure; HttpOnly; SameSite=Lax");
            } catch(Exception ignored) { html=null; error="No se pudo abrir el editor. Comprueba la conexión y vuelve a iniciar sesión si el problema continúa."; }
            finally { if(c!=null) c.disconnect(); } String finalHtml=html; String finalError=error; main.post(() -> {
                android.webkit.CookieManager manager=android.webkit.CookieManager.getInstance();
                // The cookies are set under ORIGIN and flushed before the callback, so a WebView
                // that loads the HTML next already has the session.
                for(String cookie:editorCookies) manager.setCookie(ORIGIN,cookie); manager.flush(); cb.done(finalHtml, finalError);
            }); }); }
    public void get(String action, Map<String,String> params, Result cb) { request("index.php?action="+action,false,params,cb); }
    /**
     * Both helpers address index.php, which differ only in GET versus POST.
     */
    public void post(String action, Map<String,String> params, Result cb) { request("index.php?action="+action,true,params,cb); }
    /**
     * Sends at most one design_image part; a null image makes this an ordinary form post.
     */
    public void cart(Map<String,String> params, ContentResolver resolver,
                     Uri image, Result cb) { request("cart.php",true,params,cb,resolver,image); }
    public void cart(Map<String,String> params, Result cb) { request("cart.php",true,params,cb); }
    /**
     * The app language is added last and replaces any customer_language the caller passed.
     */
    public void checkout(Map<String,String> params, Result cb) {
        Map<String,String> values=new LinkedHashMap<>(params);
        values.put("customer_language",I18n.language());
        request("checkout.php",true,values,cb);
    }
    /**
     * parity.php is the only endpoint reachable here by both GET and POST.
     */
    public void parity(String action, boolean post, Map<String,String> params, Result cb) { request("parity.php?action="+action,post,params,cb); }
    /**
     * Always a POST carrying only the two ids; the reply may be the custom view format accepted
     * above.
     */
    public void preview(int product, int model, Result cb) {
        request("preview.php",true,fields("product_id",String.valueOf(product),"model_id",String.valueOf(model)),cb);
    }
    /**
     * The list is copied so later caller edits cannot change what the worker sends. More than
     * three references fail with the generic error.
     */
    public void custom(Map<String,String> params, ContentResolver resolver,
                       List<Uri> references, Result cb) {
        requestFiles("parity.php?action=custom_submit",true,params,cb,resolver,
                new ArrayList<>(references));
    }
    /**
     * Adds the interface language, overwriting any _ui_language from the caller.
     */
    public void recover(Map<String,String> params,Result cb){
        Map<String,String> values=new LinkedHashMap<>(params);
        values.put("_ui_language",I18n.language());
        request("recover.php",true,values,cb);
    }
    /**
     * The action must match one of three names exactly, otherwise this throws on the caller's
     * thread. A null join token becomes "", so no X-Remote-Token header is sent.
     */
    public void remote(String action,JSONObject payload,String joinToken,Result cb){
        if(!action.matches("join|controller-sync|close"))throw new IllegalArgumentException("Remote action");
        request("../editor3d-remote.php?action="+action,true,fields("__json",payload.toString(),"__remote_token",joinToken==null?"":joinToken),cb);
    }
    /**
     * WebView cookies and storage are cleared right away, while the Java cookies, csrf, token and
     * vault are cleared on the worker after any requests already queued. categories and
     * accessAllowed are left unchanged.
     */
    public void forget() {
        customer=null; cartCount=0; android.webkit.CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        worker.execute(()->{cookies.getCookieStore().removeAll(); csrf="";
            deviceToken="";
            if(sessionVault!=null)sessionVault.clear();});
    }
}
