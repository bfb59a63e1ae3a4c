/*
 * Converts a JSON preview description into triangle batches grouped by colour, one
 * NativeScene.Part per colour. An "stl" payload supplies flat positions with per-triangle colour
 * bytes and optional paint overrides. Any other payload carries 3MF XML documents: parse turns
 * each into a Doc, and expand walks build items and their components depth-first, composing
 * transforms and choosing colours. A shared output map, a vertex counter and a set of visited
 * references are threaded through that walk, and parts flattens the map at the end.
 */
package com.valrovia.tienda;

import android.graphics.Color;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class PreviewMesh {
  /**
   * Triangles are grouped in a LinkedHashMap, so parts come out in the order each colour first
   * appears.
   */
  static List<NativeScene.Part> decode(JSONObject v) throws Exception {
    if (!"olimpo-view-1".equals(v.optString("format"))) throw new IllegalArgumentException("Formato de vista previa no compatible");
    if (v.optString("type").equals("stl")) {
      float[] p=NativeGeometry.decode(v.getString("positions")); JSONObject paint=v.optJSONObject("paint");
      byte[] colors=Base64.getDecoder().decode(v.optString("colors"));
      Map<Integer,List<Float>> map=new LinkedHashMap<>();
      for(int i=0;i<p.length;i+=9){
        // Each triangle takes three colour bytes starting at its index times three, as i steps by
        // nine floats. When the array is too short for that triangle, the default grey is used
        // instead.
        int at=i/9*3, color=colors.length>=at+3?0xff000000|(colors[at]&255)<<16|(colors[at+1]&255)<<8|(colors[at+2]&255):0xffd9dce1;
        // A paint entry keyed by the triangle number as a string, for example "2" for floats 18 to
        // 26, overrides the byte colour. Color.parseColor throws on a malformed value, which
        // aborts the decode.
        if(paint!=null&&paint.has(String.valueOf(i/9)))color=Color.parseColor(paint.getString(String.valueOf(i/9)));
        List<Float> out=map.get(color); if(out==null){out=new ArrayList<>(); map.put(color,out);}
        for(int k=0;k<9;k++)out.add(p[i+k]);
      }
      return parts(map);
    }

    JSONArray docs=v.getJSONArray("documents"); Map<String,Doc> map=new HashMap<>();
    for(int i=0;i<docs.length();i++){JSONObject o=docs.getJSONObject(i); map.put(path(o.getString("path")),parse(o.getString("xml")));}
    // Both the document keys and the root name go through path(), so "/3D/3dmodel.model" and
    // "3d\3dmodel.model" find the same document.
    String root=path(v.getString("root")); Doc main=map.get(root); if(main==null)throw new IllegalArgumentException("Falta la escena 3MF");
    Map<Integer,List<Float>> out=new LinkedHashMap<>(); int[] count=new int[]{0};
    JSONArray filament=v.optJSONArray("filamentColors"); JSONArray settings=v.optJSONArray("settings");
    for(Ref r:main.build){
      // The loop doesn't stop at the first match, so with duplicate ids the last settings entry
      // wins. Its extruder, floored at 1, becomes the default for the item's triangles.
      JSONObject obj=null; if(settings!=null)for(int i=0;i<settings.length();i++)if(settings.optJSONObject(i).optInt("id")==r.id)obj=settings.optJSONObject(i);
      expand(map,root,r,identity(),out,new HashSet<>(),0,count,filament,obj,obj==null?1:Math.max(1,obj.optInt("extruder",1)));
    }
    return parts(out);
  }

  /**
   * count is the running vertex total for the whole decode. seen holds the file:id keys on the
   * current path, and each key is removed on return. An object may therefore be instanced many
   * times, but a reference cycle or nesting deeper than 20 levels is rejected.
   */
  private static void expand(Map<String,Doc> all,String name,Ref r,double[] parent,Map<Integer,List<Float>> out,Set<String> seen,int depth,int[] count,JSONArray filament,JSONObject settings,int settingsExtruder){
    String file=r.path==null?name:path(r.path),key=file+":"+r.id; Doc doc=all.get(file);
    if(doc==null||depth>20||!seen.add(key))throw new IllegalArgumentException("Referencias 3MF inválidas");
    Obj obj=doc.objects.get(r.id); if(obj==null)throw new IllegalArgumentException("Pieza 3MF no disponible");
    double[] world=multiply(parent,r.matrix);
    for(int[] t:obj.triangles){
      if((count[0]+=3)>600000)throw new IllegalArgumentException("Modelo demasiado grande para el móvil");
      // t[5] is the painted extruder stored on the triangle; zero or less falls back to the
      // inherited extruder.
      List<Integer> colors=doc.materials.get(t[3]); int ext=t[5]>0?t[5]:settingsExtruder;
      // Extruder numbers are 1-based, so extruder 2 reads filament entry 1. If that entry is
      // absent, the inherited extruder's entry is tried, then the default grey.
      int color=filament==null?0xffd9dce1:Color.parseColor(filament.optString(Math.max(0,ext-1),filament.optString(Math.max(0,settingsExtruder-1),"#d9dce1")));
      // A colour from the triangle's material group overrides the filament colour, but only when
      // its index is in range.
      if(colors!=null&&t[4]>=0&&t[4]<colors.size())color=colors.get(t[4]); List<Float> pack=out.get(color); if(pack==null){pack=new ArrayList<>(); out.put(color,pack);}
      // Each corner is transformed by the accumulated world matrix, translation included, then
      // scaled from the document unit to millimetres. Any non-finite result or one beyond a
      // million aborts the whole decode.
      for(int corner=0;corner<3;corner++){float[] p=obj.vertices.get(t[corner]); for(int k=0;k<3;k++){double value=(world[k]*p[0]+world[k+3]*p[1]+world[k+6]*p[2]+world[k+9])*doc.unit;if(!Double.isFinite(value)||Math.abs(value)>1_000_000)throw new IllegalArgumentException("Modelo fuera de límites");pack.add((float)value);} }
    }
    JSONArray sp=settings==null?null:settings.optJSONArray("parts"); int n=0;
    for(Ref child:obj.children){
      // A part setting is matched by component id first, otherwise by the child's position. n
      // counts every child, including skipped ones.
      JSONObject setting=null; if(sp!=null){for(int i=0;i<sp.length();i++)if(sp.optJSONObject(i).optInt("id")==child.id)setting=sp.optJSONObject(i);if(setting==null)setting=sp.optJSONObject(n);}n++;
      // Only normal_part and model_part are drawn; any other subtype is skipped together with its
      // whole subtree.
      if(setting!=null){String st=setting.optString("subtype","normal_part"); if(!st.matches("normal_part|model_part"))continue;}
      expand(all,file,child,world,out,seen,depth+1,count,filament,settings,setting==null?settingsExtruder:Math.max(1,setting.optInt("extruder",settingsExtruder)));
    }seen.remove(key);

  }

  // Transforms hold the 3x3 linear part in entries 0..8 and the translation in 9..11.
  private static double[] identity(){return new double[]{1,0,0,0,1,0,0,0,1,0,0,0};}
  /**
   * The result applies b first, then a, which matches how expand maps entry k+3*axis to output k.
   * For example, a translating by (10,0,0) and b by (0,5,0), both with identity linear parts, give
   * a translation of (10,5,0).
   */
  private static double[] multiply(double[] a,double[] b){double[] r=new double[12]; for(int i=0;i<3;i++)for(int j=0;j<3;j++)for(int k=0;k<3;k++)r[i*3+j]+=a[k*3+j]*b[i*3+k]; for(int j=0;j<3;j++){r[9+j]=a[9+j];for(int k=0;k<3;k++)r[9+j]+=a[k*3+j]*b[9+k];}return r;}
  /**
   * A missing attribute gives the default d; a non-integer value throws NumberFormatException.
   */
  private static int number(XmlPullParser p,String n,int d){String v=p.getAttributeValue(null,n);return v==null?d:Integer.parseInt(v);} 
  /**
   * Any DOCTYPE or ENTITY declaration is refused before parsing starts. Vertices and triangles
   * attach to the open object, which is cleared at its end tag. A triangle stores v1 to v3, its
   * group and index (falling back to the object's pid and pindex), and the dominant painted
   * extruder. The unit becomes a millimetre factor, for example inch gives 25.4. Vertices are
   * capped per document and triangles per object, and a transform must be exactly twelve finite
   * numbers.
   */
  private static Doc parse(String xml)throws Exception{if(xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")||xml.toUpperCase(Locale.ROOT).contains("<!ENTITY"))throw new IllegalArgumentException("XML no permitido");XmlPullParser p=Xml.newPullParser();p.setInput(new StringReader(xml));Doc doc=new Doc();Obj obj=null;List<Integer> material=null;int vertices=0;for(int e=p.next();e!=XmlPullParser.END_DOCUMENT;e=p.next()){if(p.getEventType()==XmlPullParser.END_TAG){if(p.getName().equals("object"))obj=null;continue;} if(p.getEventType()!=XmlPullParser.START_TAG)continue;String n=p.getName(); if(n.equals("model")){String u=p.getAttributeValue(null,"unit");doc.unit="inch".equals(u)?25.4:"meter".equals(u)?1000:"centimeter".equals(u)?10:"micron".equals(u)?.001:"foot".equals(u)?304.8:1;}
 else if(n.equals("object")){obj=new Obj();obj.material=number(p,"pid",-1);obj.index=number(p,"pindex",0);doc.objects.put(number(p,"id",-1),obj);} else if(n.equals("vertex")&&obj!=null){if(++vertices>600000)throw new IllegalArgumentException("Modelo demasiado grande para el móvil"); obj.vertices.add(new float[]{(float)value(p,"x"),(float)value(p,"y"),(float)value(p,"z")});} else if(n.equals("triangle")&&obj!=null){if(obj.triangles.size()>200000)throw new IllegalArgumentException("Modelo demasiado grande");obj.triangles.add(new int[]{number(p,"v1",-1),number(p,"v2",-1),number(p,"v3",-1),number(p,"pid",obj.material),number(p,"p1",obj.index),BambuPaint.dominant(p.getAttributeValue(null,"paint_color"))});} else if(n.equals("basematerials")||n.equals("colorgroup")){material=new ArrayList<>();doc.materials.put(number(p,"id",-1),material);} else if(material!=null&&(n.equals("base")||n.equals("color"))){String c=p.getAttributeValue(null,n.equals("base")?"displaycolor":"color");material.add(Color.parseColor(c));} else if(n.equals("item")||n.equals("component")){Ref r=new Ref();r.id=number(p,"objectid",-1);r.path=p.getAttributeValue(null,"path");r.matrix=identity();String t=p.getAttributeValue(null,"transform");if(t!=null){String[] s=t.trim().split("\\s+");if(s.length==12)for(int i=0;i<12;i++){r.matrix[i]=Double.parseDouble(s[i]);if(!Double.isFinite(r.matrix[i]))throw new IllegalArgumentException("Transformación no válida");}else throw new IllegalArgumentException("Transformación no válida");}if(n.equals("item"))doc.build.add(r);else if(obj!=null)obj.children.add(r);}}
    return doc;}
  /**
   * Each colour's boxed float list is copied into a primitive array; every nine floats in it form
   * one triangle.
   */
  private static List<NativeScene.Part> parts(Map<Integer,List<Float>> in){List<NativeScene.Part> out=new ArrayList<>();for(Map.Entry<Integer,List<Float>> e:in.entrySet()){float[] data=new float[e.getValue().size()];for(int i=0;i<data.length;i++)data[i]=e.getValue().get(i);out.add(new NativeScene.Part(data,e.getKey()));}return out;}
  /**
   * Backslashes become slashes, leading slashes are dropped and the result is lower-cased, so
   * lookups ignore case.
   */
  private static String path(String v){return v.replace('\\','/').replaceFirst("^/+","").toLowerCase(Locale.ROOT);}  
  /**
   * A missing attribute makes parseDouble throw, and values that are non-finite or beyond a
   * million are rejected.
   */
  private static double value(XmlPullParser p,String n){double v=Double.parseDouble(p.getAttributeValue(null,n));if(!Double.isFinite(v)||Math.abs(v)>1_000_000)throw new IllegalArgumentException("Coordenada 3MF inválida");return v;}  
  /**
   * Objects and colour groups are keyed by their XML id; unit is the factor from document units to
   * millimetres.
   */
  static final class Doc{Map<Integer,Obj> objects=new HashMap<>();Map<Integer,List<Integer>> materials=new HashMap<>();List<Ref> build=new ArrayList<>();double unit=1;}
  /**
   * material and index are the object's pid and pindex, used as defaults by its triangles.
   */
  static final class Obj{List<float[]> vertices=new ArrayList<>();List<int[]> triangles=new ArrayList<>();List<Ref> children=new ArrayList<>();int material=-1,index=0;}
  /**
   * path is null when the reference stays in the current document; matrix always holds 12 entries.
   */
  static final class Ref{int id;String path;double[] matrix;}
}
