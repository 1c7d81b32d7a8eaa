/*
 * Finds MP3 files on removable USB or microSD volumes, copies chosen ones into the app's audio
 * library, and installs a library file into a prayer audio slot, answering every call with a JSON
 * string. sources() must run first, because it rebuilds the id-to-file map that importFiles()
 * resolves ids against. Copying and slot installation run on background threads guarded by the
 * shared busy flag. They publish progress through volatile fields that status() reads without
 * locking. Every public entry point catches exceptions and returns an error JSON instead of
 * throwing.
 */
package id.telnevio.jwstv;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TartilRemoteManager {
    /**
     * MAX_SOURCES caps the files listed per scan, MAX_FILES caps the ids in one import request,
     * and LIMIT is 250 MiB, which is 262,144,000 bytes.
     */
    private static final int MAX_SOURCES = 400;
    private static final int MAX_FILES = 50;
    private static final long LIMIT = 250L * 1024L * 1024L;
    /**
     * Only whole names match, such as tartil_jumat or adzan_isya; there is no adzan_jumat slot.
     */
    private static final Pattern SLOT = Pattern.compile("(?:tartil_(?:subuh|dzuhur|ashar|maghrib|isya|jumat)|adzan_(?:subuh|dzuhur|ashar|maghrib|isya))");
    private final MainActivity activity;
    private final File library;
    /**
     * Maps ids T1, T2, ... in discovery order to their source files; it is cleared on every scan,
     * so ids from an earlier scan stop resolving.
     */
    private final LinkedHashMap<String,File> available = new LinkedHashMap<>();
    /**
     * Set by importFiles or the assign command, and cleared only by the worker thread when it
     * finishes; scans, deletes and new jobs are refused while it is set.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Written by worker threads and read by status(); each field is volatile on its own, but the
     * six are not updated as one unit, so a status read can mix two updates.
     */
    private volatile String phase = "idle";
    private volatile String message = "Siap";
    private volatile String filename = "";
    private volatile int current = 0;
    private volatile int total = 0;
    private volatile int percent = 0;
    TartilRemoteManager(MainActivity owner){
        activity=owner;
        library=AudioLibraryBridge.directory(owner);
    }
    /**
     * The second key is "message" when ok is true and "error" otherwise; the literal fallback
     * covers a failure while building the JSON.
     */
    private static String result(boolean ok,String value){
        try{return new JSONObject().put("ok",ok).put(ok?"message":"error",value).toString();}
        catch(Exception ignored){return "{\"error\":\"JSON tidak tersedia\"}";}
    }
    /**
     * On API 33 and above this returns true without any permission check; below that it requires
     * READ_EXTERNAL_STORAGE to be granted.
     */
    private boolean permitted(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)==android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Example: "Café Murottal.MP3" loses its extension, NFKD splits é into e plus a combining
     * mark, the mark and the space each become "_", and the trailing "_" is trimmed, giving
     * "Cafe_Murottal.mp3". Leading "-" is trimmed too, because validName rejects it.
     */
    private static String safeName(String source){
        String stem=source==null?"tartil":source.replaceFirst("(?i)\\.mp3$","");
        stem=Normalizer.normalize(stem,Normalizer.Form.NFKD).replaceAll("[^A-Za-z0-9_-]+","_").replaceAll("_+","_").replaceAll("^[_-]+|_+$","");
        if(stem.isEmpty())stem="tartil";
        if(stem.length()>65)stem=stem.substring(0,65);
        return stem+".mp3";
    }
    /**
     * Allows 1 to 79 characters before ".mp3" and no path separators, so File(library, name)
     * always names a direct child of the library folder.
     */
    private static boolean validName(String name){return name!=null&&name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,78}\\.mp3");}
    /**
     * Falls back to the absolute path, with symlinks left unresolved, when canonicalization
     * throws.
     */
    private static File canonical(File file){
        try{return file.getCanonicalFile();}
        catch(IOException ignored){return file.getAbsoluteFile();}
    }
    /**
     * Drops "/", /storage, /sdcard and any path containing /emulated so that internal shared
     * storage is not listed as removable; seen removes duplicates by canonical path, because the
     * same volume can be reached by several routes.
     */
    private static void addVolume(List<File>result,Set<String>seen,File path){
        if(path==null||!path.isDirectory()||!path.canRead())return;
        File canonical=canonical(path);String absolute=canonical.getAbsolutePath();
        if(absolute.equals("/storage")||absolute.contains("/emulated")||absolute.equals("/sdcard")||absolute.equals("/"))return;
        if(seen.add(absolute))result.add(canonical);
    }
    /**
     * Combines three discovery routes: secondary app-specific directories, children of /storage,
     * and children of /mnt/media_rw. Entry 0 of getExternalFilesDirs is primary storage, which is
     * why the loop starts at 1.
     */
    private List<File> removableVolumes(){
        ArrayList<File>result=new ArrayList<>();Set<String>seen=new HashSet<>();
        File[]appDirs = activity.getExternalFilesDirs(null);
        if(appDirs!=null){
            for(int i=1;i<appDirs.length;i++){
                File path=appDirs[i];if(path==null)continue;
                // /Android/data/<pkg>/... => naik empat tingkat ke akar USB.
                for(int parent=0;parent<4&&path.getParentFile()!=null;parent++)path=path.getParentFile();
                addVolume(result,seen,path);
            }
        }
        File storage=new File("/storage");File[]children=storage.listFiles();
        // self, emulated and primary are skipped by name before addVolume applies its own path
        // checks.
        if(children!=null)for(File child:children){String name=child.getName();if(!name.equals("self")&&!name.equals("emulated")&&!name.equals("primary"))addVolume(result,seen,child);}
        File mediaRw=new File("/mnt/media_rw");File[]usb=mediaRw.listFiles();
        if(usb!=null)for(File child:usb)addVolume(result,seen,child);
        return result;
    }
    /**
     * Depth-first walk with case-insensitive name order, down to depth 5 below the root. It stops
     * as soon as MAX_SOURCES entries exist, and it fills both the JSON list and the available map.
     */
    private void walk(File directory,File root,int depth,JSONArray files,Set<String>visited,String volume)throws JSONException{
        if(depth>5||files.length()>=MAX_SOURCES)return;
        String rootPath=canonical(root).getAbsolutePath();String dirPath=canonical(directory).getAbsolutePath();
        // Compares canonical paths, so a symlinked directory that resolves outside the volume is
        // not entered.
        if(!(dirPath.equals(rootPath)||dirPath.startsWith(rootPath+File.separator)))return;
        // Guards against walking the same canonical directory twice, for example through a symlink
        // loop.
        if(!visited.add(dirPath))return;
        File[]children=directory.listFiles();if(children==null)return;
        Arrays.sort(children,(first,second)->first.getName().compareToIgnoreCase(second.getName()));
        for(File child:children){
            if(files.length()>=MAX_SOURCES)return;
            if(child.isHidden())continue;
            // A file is listed only if its name ends in .mp3 in any case, it is readable, it lies
            // canonically inside the root, and it is between 128 bytes and LIMIT in size.
            if(child.isDirectory())walk(child,root,depth+1,files,visited,volume);
            else if(child.isFile()&&child.canRead()&&child.getName().toLowerCase(Locale.US).endsWith(".mp3")
                    &&canonical(child).getAbsolutePath().startsWith(rootPath+File.separator)
                    &&child.length()>=128&&child.length()<=LIMIT){
                // The id is taken from the map size before insertion, so numbering continues
                // across all volumes in a single scan.
                String id="T"+(available.size()+1);
                if(available.size()>=MAX_SOURCES)return;
                available.put(id,child);
                JSONObject item=new JSONObject();item.put("id",id).put("name",child.getName()).put("bytes",child.length());
                item.put("volume",volume);
                String folder=canonical(child.getParentFile()).getAbsolutePath();
                // Stores the parent path relative to the volume root: a file in
                // /storage/X/Murottal gives "/Murottal", and a file at the root itself gives "".
                item.put("folder",folder.startsWith(rootPath)?folder.substring(rootPath.length()):"");
                files.put(item);
            }
        }
    }
    /**
     * Synchronized with importFiles and action, so a scan never rebuilds the map while a request
     * is resolving ids.
     */
    public synchronized String sources(){
        try{return sourcesImpl();}catch(Exception exception){return result(false,"sources: "+exception.getMessage());}
    }
    private String sourcesImpl()throws Exception {
        JSONObject root=new JSONObject();JSONArray files=new JSONArray();JSONArray volumes=new JSONArray();
        // Checked before the map is cleared, so the ids of a copy in progress stay valid.
        if(busy.get())return result(false,"Penyalinan sedang berlangsung. Coba lagi setelah selesai.");
        available.clear();
        boolean permitted=permitted();root.put("ok",true).put("permissionRequired",!permitted);
        if(permitted){
            for(File volume:removableVolumes()){
                String volumeName="USB / microSD ("+volume.getName()+")";
                volumes.put(new JSONObject().put("name",volumeName));
                walk(volume,volume,0,files,new HashSet<String>(),volumeName);
            }
        }
        root.put("volumes",volumes).put("files",files);
        // Picks the first case that holds: no permission, then no volumes, then no files,
        // otherwise the count found.
        root.put("message",!permitted?"Izin baca penyimpanan harus diberikan sekali pada TV":volumes.length()==0?"USB/microSD tidak ditemukan. Pastikan terpasang atau gunakan pemilih di TV":files.length()==0?"Media terdeteksi tetapi tidak ditemukan MP3 yang dapat dibaca":"Ditemukan "+files.length()+" MP3");
        return root.toString();
    }
    /**
     * Not synchronized; it lists the entries that libraryFile accepts, with their sizes, and adds
     * free space on the internal files volume and the busy flag.
     */
    public String library(){
        try{return libraryImpl();}catch(Exception exception){return result(false,"library: "+exception.getMessage());}
    }
    private String libraryImpl()throws Exception {
        JSONObject root=new JSONObject();JSONArray files=new JSONArray();
        File[]children=library.listFiles();
        if(children!=null){
            Arrays.sort(children,(first,second)->first.getName().compareToIgnoreCase(second.getName()));
            for(File child:children)if(AudioLibraryBridge.libraryFile(child))files.put(new JSONObject().put("name",child.getName()).put("bytes",child.length()));
        }
        return root.put("ok",true).put("files",files).put("freeBytes",activity.getFilesDir().getUsableSpace()).put("busy",busy.get()).toString();
    }
    public String status(){
        try{return statusImpl();}catch(Exception exception){return result(false,"status: "+exception.getMessage());}
    }
    private String statusImpl()throws Exception {
        return new JSONObject().put("ok",true).put("state",phase).put("busy",busy.get()).put("current",current).put("total",total).put("percent",percent).put("name",filename).put("message",message).toString();
    }
    /**
     * Assigns the six shared fields one after another for status() to read.
     */
    private void progress(String stage,String text,int position,int count,int value,String name){
        phase=stage;message=text;current=position;total=count;percent=value;filename=name;
    }
    /**
     * Streams source into temporary in 32 KiB chunks; destination supplies only the name shown in
     * progress, and the caller performs the rename. The percentage stops at 99 until the caller
     * posts 100, so with length 1,000,000 the first chunk gives 32768*100/1000000 = 3%.
     */
    private void copy(File source,File destination,File temporary,int position,int count)throws IOException {
        long length=source.length();
        if(length<128||length>LIMIT)throw new IOException("MP3 di luar batas 128 byte–250 MB");
        long free=activity.getFilesDir().getUsableSpace();
        // Requires 2 MiB plus the file length free; when the volume reports 0 usable bytes, the
        // check is skipped.
        if(free>0&&free<2L*1024L*1024L+length)throw new IOException("Ruang memori internal tidak cukup");
        long copied=0;try(InputStream input=new FileInputStream(source);OutputStream output=new FileOutputStream(temporary)){
            byte[]buffer=new byte[32768];int read;
            while((read=input.read(buffer))!=-1){
                // Counts the bytes actually read, so a file that grew after the size check still
                // cannot exceed LIMIT.
                copied+=read;if(copied>LIMIT)throw new IOException("MP3 terlalu besar");
                output.write(buffer,0,read);
                progress("copying","Menyalin file "+position+" dari "+count,position,count,(int)Math.min(99,(copied*100)/Math.max(length,1)),destination.getName());
            }
            output.flush();
        }
        // Catches a file that shrank below 128 bytes after its size was checked.
        if(copied<128)throw new IOException("MP3 kosong");
    }
    /**
     * Expects a body like {"ids":["T1","T3"]} holding 1 to 50 ids; checks run before the worker
     * starts, and one stale id rejects the whole request.
     */
    public synchronized String importFiles(String raw){
        try{return importFilesImpl(raw);}catch(Exception exception){return result(false,"importFiles: "+exception.getMessage());}
    }
    private String importFilesImpl(String raw)throws Exception {
        if(busy.get())return result(false,"Proses sebelumnya belum selesai");
        JSONObject request=new JSONObject(raw);
        JSONArray ids=request.optJSONArray("ids");
        if(ids==null||ids.length()==0||ids.length()>MAX_FILES)return result(false,"Pilih 1 sampai "+MAX_FILES+" file MP3");
        final List<File>selected=new ArrayList<>();Set<String>unique=new HashSet<>();
        for(int i=0;i<ids.length();i++){
            String id=ids.optString(i);File source=available.get(id);
            if(source==null||!source.isFile()||!source.canRead())return result(false,"Daftar USB berubah; lakukan DETEKSI ulang");
            // Repeated ids are copied once, although the raw array length is what counts against
            // MAX_FILES.
            if(unique.add(id))selected.add(source);
        }
        // Claims the flag atomically; if another job holds it, the request is refused.
        if(!busy.compareAndSet(false,true))return result(false,"Proses sebelumnya belum selesai");
        progress("copying","Menyiapkan salinan...",0,selected.size(),0,"");
        // Each file is saved under its safeName; an existing target counts as a duplicate and is
        // never overwritten. Temporary files are named by index, and each one is deleted in
        // finally, which does nothing after a successful rename.
        new Thread(()->{
            int copiedCount=0,skipped=0,failed=0;String lastFailure="";
            try{
                if(!library.exists()&&!library.mkdirs())throw new IOException("Folder pustaka tidak tersedia");
                for(int i=0;i<selected.size();i++){
                    File source=selected.get(i);String safe=safeName(source.getName());File target=new File(library,safe);
                    File temporary=new File(library,".remote_tartil_"+i+".part");
                    if(target.exists()){skipped++;progress("copying","Duplikat dilewati: "+safe,i+1,selected.size(),100,safe);continue;}
                    try{
                        copy(source,target,temporary,i+1,selected.size());
                        // Fails if the target appeared during the copy, instead of replacing it.
                        if(target.exists()||!temporary.renameTo(target))throw new IOException("Gagal menyimpan file");
                        copiedCount++;progress("copying","Tersalin: "+safe,i+1,selected.size(),100,safe);
                    }catch(Exception exception){failed++;lastFailure=exception.getMessage();progress("copying","Gagal "+safe+": "+lastFailure,i+1,selected.size(),100,safe);}
                    finally{temporary.delete();}
                }
            }catch(Exception exception){
                // Reached only when the library folder cannot be created or an error escapes the
                // per-file handling, and it counts as one failure.
                failed++;lastFailure=exception.getMessage();
            }finally{
                // Always posts the final summary, for example "Selesai: 3 disalin, 1 duplikat, 0
                // gagal", then clears busy and asks the UI thread to refresh its library.
                progress("done","Selesai: "+copiedCount+" disalin, "+skipped+" duplikat, "+failed+" gagal"+(failed>0&&lastFailure!=null&&!lastFailure.isEmpty()?" ("+lastFailure+")":""),selected.size(),selected.size(),100,"");
                busy.set(false);activity.runOnUiThread(()->activity.tartilRemoteRefreshTvLibrary());
            }
        },"Basmalla-Tartil-Remote-Copy").start();
        return result(true,"Perintah diterima; salin diproses di Basmalla TV");
    }
    /**
     * Runs on its own thread and installs into filesDir/audio/<slot>.mp3 by copying to a temporary
     * file, moving any existing slot file to a backup, and then renaming; if the final rename
     * fails, the backup is renamed back. busy is cleared in finally.
     */
    private void assign(String name,String prayer){
        File source=new File(library,name);File root=new File(activity.getFilesDir(),"audio");
        File destination=new File(root,prayer+".mp3");File temporary=new File(root,".assign_remote_"+prayer+".part");File backup=new File(root,".assign_remote_"+prayer+".backup");
        try{
            if(!root.exists()&&!root.mkdirs())throw new IOException("Folder audio tidak tersedia");
            copy(source,destination,temporary,1,1);
            if(backup.exists()&&!backup.delete())throw new IOException("Backup sebelumnya terkunci");
            boolean existed=destination.isFile();
            if(existed&&!destination.renameTo(backup))throw new IOException("Gagal mencadangkan Tartil lama");
            if(!temporary.renameTo(destination)){if(existed)backup.renameTo(destination);throw new IOException("Gagal memasang Tartil baru");}
            if(existed)backup.delete();
            progress("done","Audio "+name+" berhasil dipasang untuk "+prayer.toUpperCase(Locale.US),1,1,100,name);
        }catch(Exception exception){progress("error","Gagal memasang Tartil: "+exception.getMessage(),1,1,0,name);}
        finally{temporary.delete();busy.set(false);}
    }
    /**
     * Handles stop, play, delete and assign; stop needs no name, play is allowed during a copy,
     * and delete and assign are refused while busy.
     */
    public synchronized String action(String raw){
        try{return actionImpl(raw);}catch(Exception exception){return result(false,"action: "+exception.getMessage());}
    }
    private String actionImpl(String raw)throws Exception {
        JSONObject request=new JSONObject(raw);String command=request.optString("action"),name=request.optString("name"),prayer=request.optString("prayer");
        if("stop".equals(command)){activity.runOnUiThread(()->activity.tartilRemoteStop());return result(true,"Stop audio dikirim");}
        if(!validName(name))return result(false,"Nama MP3 tidak valid");
        File source=new File(library,name);if(!AudioLibraryBridge.libraryFile(source))return result(false,"MP3 tidak ditemukan dalam pustaka");
        if("play".equals(command)){activity.runOnUiThread(()->activity.tartilRemotePlay(name));return result(true,"Perintah TEST Tartil dikirim");}
        if(busy.get())return result(false,"Sedang menyalin audio, coba lagi sesudah selesai");
        // Removes only the library copy; slot files under audio are separate copies made by
        // assign.
        if("delete".equals(command)){if(!source.delete())return result(false,"Gagal menghapus MP3");return result(true,"File dihapus dari pustaka; slot sholat tetap aman");}
        if("assign".equals(command)){
            // A bare prayer name maps to its tartil_ slot, so "ashar" becomes "tartil_ashar";
            // "jumat" is not in the list and must be sent as "tartil_jumat".
            if(Arrays.asList("subuh","dzuhur","ashar","maghrib","isya").contains(prayer))prayer="tartil_"+prayer;
            if(!SLOT.matcher(prayer).matches())return result(false,"Pilihan slot audio tidak valid");
            if(!busy.compareAndSet(false,true))return result(false,"Sedang ada proses lain");
            progress("assigning","Memasang Tartil...",0,1,0,name);
            // slot is an effectively final copy of prayer, which the lambda needs because prayer
            // was reassigned.
            String slot=prayer;new Thread(()->assign(name,slot),"Basmalla-Tartil-Remote-Assign").start();
            return result(true,"Memasang Tartil untuk "+prayer+"; pantau progres");
        }
        // Reached only after the name has passed validation, so an unknown command with a bad name
        // reports the name error instead.
        return result(false,"Perintah Tartil tidak dikenal");
    }
}
