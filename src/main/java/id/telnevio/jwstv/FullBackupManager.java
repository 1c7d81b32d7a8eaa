/*
 * Builds and restores a full backup ZIP of the display's settings and media. The ZIP holds a
 * filtered config JSON, the gallery timing JSON, media files from fixed folders, and a manifest
 * that lists each entry's path, size and SHA-256. make writes entries through addBytes and
 * addFile, which both apply the permitted path rules and record manifest rows, then appends
 * manifest.json last. restore streams a ZIP into a staging folder and matches every entry against
 * the manifest. It then cleans the config with the same key list, swaps the media folders in with
 * rollback, and pushes the settings and change notices through the Handler. Both methods are
 * synchronized on the class, so a backup and a restore never overlap.
 */
package id.telnevio.jwstv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor blocks instances.
 */
final class FullBackupManager {
    /**
     * Caps the whole archive: make checks the finished ZIP's length against it, and restore checks
     * both the declared size and a running total of uncompressed bytes.
     */
    static final long LIMIT = 512L * 1024L * 1024L;
    /**
     * Per-entry cap; it equals LIMIT, so a single file may use the whole archive budget.
     */
    private static final long FILE_LIMIT = 512L * 1024L * 1024L;
    /**
     * Accepted first path segments, in the order make scans them and restore swaps them in;
     * restore's rollback walks this array in reverse.
     */
    private static final String[] FOLDERS = {"audio", "gallery", "offline_videos", "posters", "activities"};
    /**
     * Key list for the config: any other key is dropped when backing up and again when restoring,
     * so a hand-edited archive cannot add settings.
     */
    private static final String[] CONFIG_KEYS = {"name", "address", "lat", "lon", "tz", "offsets", "fixed",
            "dashboardLayout", "fajr", "isha", "correction", "speed", "balance", "income", "expense",
            "report", "mode", "hijriOffset", "tickerMessages", "tickerEnabled", "tickerSize", "tickerColor",
            "audio", "nightMode", "fridayStaff", "fridayFixed", "nameColor", "nameSize", "nameFont",
            "addressColor", "addressSize", "addressFont", "imams", "fridayInfak", "locationCity", "locationAddress",
            "scheduledTartil", "galleryMedia", "poster", "holidayEnabled", "holidayDays", "holidayCategory", "holidayCustom",
            "imamPanelEnabled", "fridayStaffPanelEnabled", "financePanelEnabled", "fridayInfakPanelEnabled",
            "financeReportPanelEnabled", "ramadan", "layout3Content", "layout3PhotoSeconds", "layout3InfoSeconds",
            "buzzer", "shof"};

    private FullBackupManager() {}
    /**
     * Keeps only listed keys that are present and not JSON null, so a null value is left out
     * rather than copied. A missing name throws, which aborts make or restore before any folder is
     * touched.
     */
    private static JSONObject cleanConfig(String raw) throws Exception {
        JSONObject src = new JSONObject(raw), out = new JSONObject();
        for (String key : CONFIG_KEYS) if (src.has(key) && !src.isNull(key)) out.put(key, src.get(key));
        if (!out.has("name")) throw new IOException("Konfigurasi masjid tidak tersedia");
        return out;
    }
    /**
     * Hashes a whole in-memory array; addFile instead feeds its digest chunk by chunk while
     * streaming.
     */
    private static byte[] sha(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }
    private static String digest(byte[] b) throws Exception { return hex(sha(b)); }
    /**
     * Writes two lowercase hex digits per byte; x&255 turns a signed byte into 0–255, so -1
     * becomes "ff" rather than a sign-extended value. restore compares hashes case-insensitively.
     */
    private static String hex(byte[] d){StringBuilder s=new StringBuilder();for(byte x:d)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
    /**
     * Adds each chunk to the count before writing, so the chunk that pushes the total past max is
     * never written or hashed. With max 65536, a 70000-byte input fails on the third 32768-byte
     * read. A null digest skips hashing.
     */
    private static void copy(InputStream in,OutputStream out,long max,MessageDigest d)throws Exception{byte[]b=new byte[32768];long n=0;int r;while((r=in.read(b))!=-1){n+=r;if(n>max)throw new IOException("Media melebihi batas ukuran cadangan");out.write(b,0,r);if(d!=null)d.update(b,0,r);}}
    /**
     * Rejects absolute paths, backslashes, "..", empty segments and trailing slashes. The two
     * top-level JSON files are accepted by exact name. Anything else needs 2 or 3 segments under a
     * known folder, with each segment 1–100 characters of letters, digits, underscore, dot or
     * hyphen and no leading dot. The last segment is then matched per folder, ignoring case.
     * Example: "posters/POSTER_3.JPG" passes, "posters/poster_11.jpg" fails, and "audio/sub/x.mp3"
     * passes because audio only checks the .mp3 ending.
     */
    private static boolean permitted(String path){if(path==null||path.startsWith("/")||path.contains("\\")||path.contains("..")||path.contains("//")||path.endsWith("/"))return false;if(path.equals("config.json")||path.equals("gallery_duration.json"))return true;String[] p=path.split("/");if(p.length<2||p.length>3||!Arrays.asList(FOLDERS).contains(p[0]))return false;for(int i=1;i<p.length;i++)if(!p[i].matches("[a-zA-Z0-9_.-]{1,100}")||p[i].startsWith("."))return false;String n=p[p.length-1].toLowerCase(Locale.US);if(p[0].equals("audio"))return n.endsWith(".mp3");if(p[0].equals("offline_videos"))return n.matches("video_[1-5]\\.mp4");if(p[0].equals("gallery"))return n.matches("photo_(10|[1-9])\\.jpg")||n.equals("mosque_logo.png");if(p[0].equals("posters"))return n.matches("poster_(10|[1-9])\\.jpg");if(p[0].equals("activities"))return n.equals("activities.json")||n.matches("poster_([1-9]|1[0-9]|20)\\.jpg");return false;}
    /**
     * Checks the path before writing anything, then stores the whole array as one entry and
     * records its length and hash for the manifest.
     */
    private static void addBytes(ZipOutputStream z,JSONArray e,String path,byte[] b)throws Exception{if(!permitted(path))throw new IOException("Nama media tidak diizinkan: "+path);z.putNextEntry(new ZipEntry(path));z.write(b);z.closeEntry();e.put(new JSONObject().put("path",path).put("size",b.length).put("sha256",digest(b)));}
    /**
     * Checks the path, that f is a regular file, and its length before opening it; copy enforces
     * FILE_LIMIT again on the bytes actually read. The recorded size comes from f.length(), while
     * the hash covers the streamed bytes.
     */
    private static void addFile(ZipOutputStream z,JSONArray e,String path,File f)throws Exception{if(!permitted(path)||!f.isFile()||f.length()>FILE_LIMIT)throw new IOException("Media tidak valid: "+path);MessageDigest d=MessageDigest.getInstance("SHA-256");z.putNextEntry(new ZipEntry(path));try(InputStream in=new FileInputStream(f)){copy(in,z,FILE_LIMIT,d);}z.closeEntry();e.put(new JSONObject().put("path",path).put("size",f.length()).put("sha256",hex(d.digest())));}

    /**
     * Creates the temp file inside dir, then writes config, gallery timing, and the direct
     * children of each folder in FOLDERS order. Files that fail permitted are skipped silently
     * here, whereas addBytes would throw. Subfolders are not entered, so make never writes
     * three-segment paths. The manifest goes last and does not list itself, which is why restore
     * reads it separately from the counted entries. Any failure deletes the temp file and
     * rethrows; on success the caller owns the returned file.
     */
    static synchronized File make(File dir,TvControllerServer.Handler h)throws Exception{File z=File.createTempFile("basmalla_full_",".zip",dir);try{JSONArray e=new JSONArray();try(ZipOutputStream out=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(z)))){addBytes(out,e,"config.json",cleanConfig(h.config()).toString().getBytes("UTF-8"));addBytes(out,e,"gallery_duration.json",h.galleryDurationConfig().getBytes("UTF-8"));h.audioDir();for(String folder:FOLDERS){File[] files=new File(dir,folder).listFiles();if(files==null)continue;for(File f:files)if(f.isFile()&&permitted(folder+"/"+f.getName()))addFile(out,e,folder+"/"+f.getName(),f);}JSONObject m=new JSONObject().put("format","BASMALLA_FULL_BACKUP_V1").put("createdAt",System.currentTimeMillis()).put("entries",e);out.putNextEntry(new ZipEntry("manifest.json"));out.write(m.toString().getBytes("UTF-8"));out.closeEntry();}if(z.length()>LIMIT)throw new IOException("Backup lebih dari 512 MB. Kurangi video berukuran besar dahulu.");return z;}catch(Exception x){z.delete();throw x;}}
    /**
     * Deletes depth-first, children before the parent, because File.delete fails on a non-empty
     * directory. Failed deletions are ignored, and a null listing is skipped.
     */
    private static void removeTree(File f){if(f.isDirectory()){File[] c=f.listFiles();if(c!=null)for(File x:c)removeTree(x);}f.delete();}
    // Extracts into a staging folder, checks every entry against the manifest, then swaps the media folders in.
    static synchronized JSONObject restore(File dir,TvControllerServer.Handler h,InputStream in,int size)throws Exception{if(size<64||size>LIMIT)throw new IOException("Arsip ZIP harus 1 KB–512 MB");File stage=new File(dir,".basmalla_restore_stage");if(stage.exists())removeTree(stage);if(!stage.mkdirs())throw new IOException("Tidak bisa membuat penyimpanan sementara");ZipInputStream z=null;try{/* the caller's stream must stay open */z=new ZipInputStream(new BufferedInputStream(new FilterInputStream(in){public void close(){}}));Map<String,JSONObject>written=new HashMap<>();JSONObject manifest=null;int entries=0;long total=0;ZipEntry ze;while((ze=z.getNextEntry())!=null){if(++entries>250)throw new IOException("Arsip terlalu banyak file");String name=ze.getName();if(ze.isDirectory()||(!permitted(name)&&!name.equals("manifest.json")))throw new IOException("Nama entri ZIP tidak diizinkan");if(written.containsKey(name)||(name.equals("manifest.json")&&manifest!=null))throw new IOException("Entri ZIP duplikat");File target=new File(stage,name);if(!target.getCanonicalPath().startsWith(stage.getCanonicalPath()+File.separator))throw new IOException("Path ZIP berbahaya");if(!target.getParentFile().isDirectory()&&!target.getParentFile().mkdirs())throw new IOException("Folder restore gagal dibuat");MessageDigest d=MessageDigest.getInstance("SHA-256");long n=0;try(OutputStream out=new FileOutputStream(target)){byte[]b=new byte[32768];int r;while((r=z.read(b))!=-1){n+=r;total+=r;if(n>FILE_LIMIT||total>LIMIT)throw new IOException("Isi ZIP terlalu besar");out.write(b,0,r);d.update(b,0,r);}}if(name.equals("manifest.json")){if(n>1048576)throw new IOException("Manifest terlalu besar");byte[]mb=new byte[(int)n];try(FileInputStream fi=new FileInputStream(target)){int off=0;while(off<mb.length){int r=fi.read(mb,off,mb.length-off);if(r<0)throw new IOException("Manifest terpotong");off+=r;}}manifest=new JSONObject(new String(mb,"UTF-8"));target.delete();}else written.put(name,new JSONObject().put("size",n).put("sha256",hex(d.digest())));z.closeEntry();}z.close();if(manifest==null||!"BASMALLA_FULL_BACKUP_V1".equals(manifest.optString("format")))throw new IOException("Bukan backup lengkap Basmalla TV");JSONArray msEntries=manifest.getJSONArray("entries");if(msEntries.length()!=written.size())throw new IOException("Daftar file backup tidak cocok");for(int i=0;i<msEntries.length();i++){JSONObject me=msEntries.getJSONObject(i);String p=me.getString("path");JSONObject got=written.remove(p);if(got==null||got.getLong("size")!=me.getLong("size")||!got.getString("sha256").equalsIgnoreCase(me.getString("sha256")))throw new IOException("File backup rusak: "+p);}if(!written.isEmpty())throw new IOException("ZIP berisi file tambahan yang tidak dikenal");File cfg=new File(stage,"config.json");if(!cfg.isFile())throw new IOException("Konfigurasi tidak tersedia");if(cfg.length()>1048576)throw new IOException("Konfigurasi backup melebihi 1 MB");byte[]cb=new byte[(int)cfg.length()];try(FileInputStream fi=new FileInputStream(cfg)){int off=0;while(off<cb.length){int r=fi.read(cb,off,cb.length-off);if(r<0)throw new IOException("Konfigurasi rusak");off+=r;}}JSONObject safeConfig=cleanConfig(new String(cb,"UTF-8"));File previous=new File(dir,".basmalla_restore_previous");if(previous.exists())removeTree(previous);previous.mkdirs();ArrayList<String>moved=new ArrayList<>();try{for(String folder:FOLDERS){File src=new File(dir,folder),bak=new File(previous,folder),staged=new File(stage,folder);if(src.exists()&&!src.renameTo(bak))throw new IOException("Tidak bisa mencadangkan folder "+folder);if(!staged.exists()&&!staged.mkdirs())throw new IOException("Folder staging gagal");if(!staged.renameTo(src)){if(bak.exists())bak.renameTo(src);throw new IOException("Tidak bisa memulihkan folder "+folder);}moved.add(folder);}}catch(Exception x){for(int i=FOLDERS.length-1;i>=0;i--){String folder=FOLDERS[i];File src=new File(dir,folder),bak=new File(previous,folder);if(moved.contains(folder))removeTree(src);if(bak.exists()){if(src.exists())removeTree(src);if(!bak.renameTo(src))throw new IOException("Rollback folder "+folder+" gagal setelah: "+x.getMessage(),x);}}throw x;}h.apply(safeConfig.toString());File galleryDuration=new File(stage,"gallery_duration.json");if(galleryDuration.isFile())try(FileInputStream gi=new FileInputStream(galleryDuration)){ByteArrayOutputStream out=new ByteArrayOutputStream();copy(gi,out,65536,null);h.saveGalleryDurationConfig(out.toString("UTF-8"));}h.mosqueLogoChanged();h.videosChanged();h.posterChanged();for(int i=1;i<=10;i++)h.galleryPhotoChanged(i,false);h.activitiesChanged(h.activities());removeTree(previous);return new JSONObject().put("ok",true).put("restoredFiles",msEntries.length()).put("message","Media dipulihkan. Pengaturan diterapkan ke dashboard.");}finally{try{if(z!=null)z.close();}catch(Exception ignored){}removeTree(stage);}}
}
