/*
 * Copies the recognised game folders of a read-only Source into a sibling staging folder, then
 * hands that folder to MoveImporter.move to install it at the destination. gameFolders and scan
 * build the item list and byte total, and the core-file checks run on that list before anything is
 * written. Marker files inside staging hold the resume state: origin and published hold the source
 * identity, ready marks the copy phase done, and an append-only journal records each finished
 * file. A rerun with the same source skips unchanged files, and after a successful move every
 * marker and the staging folder are removed.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Copies game folders from a source into the destination folder. The source remains untouched. */
final class CopyImporter {
    public interface Source { List<Entry> list(String folderId) throws IOException; InputStream open(String fileId) throws IOException; String identity(); String root(); }
    public static final class Entry { final String id,name; final boolean directory; final long size, modified;
        public Entry(String id,String name,boolean directory,long size,long modified){this.id=id;this.name=name;this.directory=directory;this.size=size;this.modified=modified;} }
    public static final class Item { final Entry entry; final String path;
        public Item(Entry entry,String path){this.entry=entry;this.path=path;}
        /**
         * Fields are joined by spaces, so path and id are Base64-encoded to keep spaces out. A
         * file counts as already copied only when path, id, size and modified time all match.
         */
        public String stamp(){return encode(path)+" "+encode(entry.id)+" "+entry.size+" "+entry.modified;} }
    private final Source source; private final MoveImporter.Progress progress;
    private final ArrayList<Item> items=new ArrayList<>(); private final GameContentProfile profile;
    private long total,completed,lastUpdate; private boolean unknown;
    private static String encode(String text){return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));}
    public static File staging(File destination){return new File(destination.getParentFile(),".sourceandroid-copy-"+destination.getName());}
    public static void discard(File destination) throws IOException {
        File target=destination.getCanonicalFile(),staging=staging(target);
        if(!staging.exists()) return;
        File plan=new File(target,".sourceandroid-move/.plan");
        // A move plan whose first line is this staging path means the staged copy is already being
        // moved in, so deleting it now would break that install.
        if(plan.isFile()){List<String>lines=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8);if(!lines.isEmpty()&&lines.get(0).equals(staging.getPath()))throw new IOException("该副本正在安装中。选择同一源文件夹以完成安装。");}
        Storage.delete(staging);
    }
    public CopyImporter(Source source, MoveImporter.Progress progress){this(GameContentProfile.DEFAULT,source,progress);}
    public CopyImporter(GameContentProfile profile, Source source, MoveImporter.Progress progress){this.profile=profile!=null?profile:GameContentProfile.DEFAULT; this.source=source;this.progress=progress;}
    /**
     * Updates go out at most once per 250 ms unless force is set.
     */
    private void report(String message,int percent,boolean force)throws IOException{long now=System.nanoTime();if(force||now-lastUpdate>250_000_000L){lastUpdate=now;progress.update(message,percent);}}
    private List<Entry>children(String id)throws IOException{List<Entry>entries=source.list(id);Set<String>names=new HashSet<>();
        // One bad or repeated name fails the whole listing rather than being skipped, so no name
        // can step outside its folder when joined into a path.
        for(Entry entry:entries) if(entry.name==null||entry.name.isEmpty()||entry.name.equals(".")||entry.name.equals("..")||entry.name.contains("/")||entry.name.contains("\\")||entry.name.indexOf(0)>=0||!names.add(entry.name)) throw new IOException("所选文件夹中存在无效或重复的文件名。");
        return entries;
    }
    /** Exact destination-to-source folder map for the source's top-level game folders. */
    private Map<String,Entry> gameFolders() throws IOException {
        Map<String,Entry> found=new HashMap<>();
        // Short-circuiting means put runs only for directories that map to a destination, and a
        // non-null previous value means a repeated name. The TreeMap below keys by destination
        // name, so later scans run in sorted order.
        for(Entry entry:source.list(source.root())) if(entry.directory&&entry.name!=null&&GameFolder.destination(entry.name)!=null&&found.put(entry.name,entry)!=null)
            throw new IOException("所选文件夹中存在重复的游戏文件夹："+entry.name);
        Map<String,Entry> out=new TreeMap<>();
        for(String source:GameFolder.select(found.keySet())) out.put(GameFolder.destination(source),found.get(source));
        return out;
    }
    private void scan(String folderId,String prefix,int depth)throws IOException{
        if(depth>32) throw new IOException("所选文件夹嵌套过深。");report("正在扫描文件 ·"+items.size()+" found…",-1,false);
        // Depth 0 through 32 are allowed, and at most 200000 files are kept. A negative size turns
        // the percentage off, and Math.addExact throws ArithmeticException if the byte total
        // overflows.
        for(Entry e:children(folderId)){String path=prefix+"/"+e.name;if(e.directory)scan(e.id,path,depth+1);else{if(items.size()>=200000)throw new IOException("所选文件夹中文件过多。");items.add(new Item(e,path));if(e.size<0)unknown=true;else total=Math.addExact(total,e.size);}}
    }
    /**
     * A negative (unknown) size still counts as present, and only a zero size is treated as
     * missing.
     */
    private boolean has(String path){for(Item item:items)if(item.path.equals(path)&&item.entry.size!=0)return true;return false;}
    /**
     * File.length returns 0 for a missing file, so an hl2 descriptor already at the destination
     * satisfies a pack only when the source has no hl2 folder at all.
     */
    private void checkGarrysMod(File destination)throws IOException{if(!has("garrysmod/gameinfo.txt"))throw new IOException("缺少核心游戏文件：garrysmod/gameinfo.txt");boolean hl2=false;for(Item item:items)if(item.path.startsWith("hl2/"))hl2=true;for(String pack:GameFolder.GMOD_HL2_PACKS){String descriptor=pack+"_dir.vpk";File existing=new File(destination,"hl2/"+descriptor);if(!has("sourceengine/"+descriptor)&&!has("hl2/"+descriptor)&&(hl2||existing.length()==0))throw new IOException("缺少核心游戏文件：sourceengine/"+descriptor);}}

    public void copy(File destination)throws IOException{
        File target=destination.getCanonicalFile(),staging=staging(target),origin=new File(staging,".copy-origin"),ready=new File(staging,".copy-ready"),journal=new File(staging,".copy-files"),published=new File(staging,".copy-published");
        // An empty leftover staging folder is removed so the unrecognised-folder check below does
        // not reject it.
        if(staging.isDirectory()&&staging.list()!=null&&staging.list().length==0)Files.delete(staging.toPath());
        File plan=new File(target,".sourceandroid-move/.plan");
        if(plan.isFile()){List<String>lines=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8);if(lines.isEmpty()||!lines.get(0).equals(staging.getPath()))throw new IOException("开始复制前，请使用其原始文件夹完成被中断的移动。");}
        if(origin.isFile()&&!new String(Files.readAllBytes(origin.toPath()),StandardCharsets.UTF_8).equals(source.identity()))throw new IOException("复制已暂停。请选择相同的源文件夹以恢复。");
        if(published.isFile()&&!new String(Files.readAllBytes(published.toPath()),StandardCharsets.UTF_8).equals(source.identity()))throw new IOException("使用其原始源文件夹完成上一次复制。");
        // Staging with neither marker was not created by this code, so it is kept untouched.
        if(staging.exists()&&!origin.isFile()&&!published.isFile())throw new IOException("无法识别的复制暂存文件夹；文件已保留于 "+staging);
        // If ready or published exists, the copy phase already finished and execution goes
        // straight to the move.
        if(!ready.isFile()&&!published.isFile()){
            report("正在扫描游戏文件夹…",-1,true);Map<String,Entry>folders=gameFolders();Set<String>names=folders.keySet();if(!GameFolder.complete(profile,names))throw new IOException("缺少必需的游戏文件夹："+profile.displayName);
            for(Map.Entry<String,Entry>folder:folders.entrySet())scan(folder.getValue().id,folder.getKey(),0);
            // Require each depot's core file before a byte is copied, so a
            // partial source cannot produce a mixed install.
            if("portal2".equals(profile.id)){
                for(String dlc:Arrays.asList("portal2","portal2_dlc1","portal2_dlc2")){
                    boolean found=false;
                    for(Item i:items)if(i.path.equals(dlc+"/pak01_dir.vpk")&&i.entry.size!=0){found=true;break;}
                    if(!found)throw new IOException("缺少核心游戏文件："+dlc+"/pak01_dir.vpk");
                }
            }else for(ContentComponent depot:profile.depots){if(depot.coreVpkRelPath==null)continue;boolean found=false;for(Item i:items)if(i.path.equals(depot.coreVpkRelPath)&&i.entry.size!=0){found=true;break;}if(!found)for(Item i:items)if(i.path.equals(depot.dirName+"/gameinfo.txt")){found=true;break;}if(!found)throw new IOException("缺少核心游戏文件："+depot.coreVpkRelPath);}if("garrysmod".equals(profile.id)) checkGarrysMod(target);
            // origin is written before any file lands, so an interrupted copy can only be resumed
            // from the same source identity.
            Storage.mkdir(staging);Storage.atomicText(origin,source.identity());for(String n:names)GameMedia.hide(new File(staging,n));Map<String,String>done=new HashMap<>();
            // Lines that are malformed, for example torn by a crash mid-write, are ignored. A
            // later line for the same path replaces an earlier one.
            if(journal.isFile())for(String line:Files.readAllLines(journal.toPath(),StandardCharsets.UTF_8)){String[]fields=line.split(" ");if(fields.length!=4)continue;try{Base64.getDecoder().decode(fields[0]);Base64.getDecoder().decode(fields[1]);Long.parseLong(fields[2]);Long.parseLong(fields[3]);}catch(IllegalArgumentException malformed){continue;}done.put(fields[0],line);}
            // Journaled files whose paths the source no longer lists are deleted, so staging
            // mirrors the current listing.
            Set<String>wanted=new HashSet<>();for(Item item:items)wanted.add(encode(item.path));for(String line:done.values()){String encodedPath=line.split(" ",2)[0];if(!wanted.contains(encodedPath)){File old=Storage.child(staging,new String(Base64.getDecoder().decode(encodedPath),StandardCharsets.UTF_8));if(old.exists())Storage.delete(old);}}
            try(FileOutputStream journalOutput=new FileOutputStream(journal,true)){
                for(Item item:items){String stamp=item.stamp();File out=Storage.child(staging,item.path);
                    // Reused files still add their length to completed, so the percentage picks up
                    // where the previous run stopped.
                    if(done.containsKey(encode(item.path))&&done.get(encode(item.path)).equals(stamp)&&out.isFile()&&(item.entry.size<0||out.length()==item.entry.size)){completed+=out.length();continue;}
                    // Data goes to a .part file first, so a half-written file never sits under its
                    // final name. Example: 50 of 200 bytes gives 25. The value is capped at 99
                    // until the move, and Math.max avoids dividing by zero when total is 0.
                    Storage.mkdir(out.getParentFile());File tmp=new File(out.getPath()+".part");try(InputStream in=source.open(item.entry.id);OutputStream os=new FileOutputStream(tmp)){byte[]buffer=new byte[1<<18];int n;while((n=in.read(buffer))!=-1){os.write(buffer,0,n);completed+=n;report("正在复制 "+item.entry.name,unknown?-1:(int)Math.min(99,completed*100/Math.max(1,total)),false);}}
                    // The rename comes before the journal line and the sync. A crash between them
                    // only causes that file to be copied again.
                    Files.move(tmp.toPath(),out.toPath(),StandardCopyOption.REPLACE_EXISTING);journalOutput.write((stamp+"\n").getBytes(StandardCharsets.UTF_8));journalOutput.getFD().sync();
                }
                // The journal is closed before ready is written, so ready never exists next to an
                // unflushed journal.
                journalOutput.close();Storage.atomicText(ready,"ready\n");
            }
        }
        // Move progress is mapped into 90–100, for example 50 becomes 95. published is written
        // only after the move, so a rerun after this point skips straight to cleanup.
        MoveImporter.move(staging,target,profile,(m,p)->progress.update(m,p/10+90));Storage.atomicText(published,source.identity());
        String[]names=staging.list();if(names==null)throw new IOException("无法检查已完成的复制记录。");
        // Anything other than the marker names means the move left content behind, so staging is
        // kept rather than deleted.
        for(String n:names)if(!Arrays.asList(".copy-origin",".copy-files",".copy-ready",".copy-part",".copy-published").contains(n))throw new IOException("已完成的复制暂存区中存在意外文件；已保留于 "+staging);
        // published is deleted last, so an interrupted cleanup still finds it and repeats the move
        // and cleanup.
        for(String n:names)if(!n.equals(".copy-published"))Files.deleteIfExists(new File(staging,n).toPath());Files.deleteIfExists(published.toPath());Files.delete(staging.toPath());progress.update("复制完成。源文件已保留。",100);
    }
}
