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
        public Item(Entry e,String p){entry=e;path=p;}
        /**
         * Path and id are Base64-encoded so the journal line always splits into exactly four
         * space-separated fields, even when names contain spaces.
         */
        public String stamp(){return encode(path)+" "+encode(entry.id)+" "+entry.size+" "+entry.modified;} }
    private final Source source; private final MoveImporter.Progress progress;
    private final ArrayList<Item> items=new ArrayList<>(); private final GameContentProfile profile;
    private long total,completed,lastUpdate; private boolean unknown;
    private static String encode(String S){return Base64.getEncoder().encodeToString(S.getBytes(StandardCharsets.UTF_8));}
    /**
     * The staging folder is a sibling of the destination, so the final move stays on the same
     * parent folder.
     */
    public static File staging(File destination){return new File(destination.getParentFile(),".sourceandroid-copy-"+destination.getName());}
    public static void discard(File destination) throws IOException {
        File D=destination.getCanonicalFile(),staging=staging(D);
        if(!staging.exists()) return;
        File plan=new File(D,".sourceandroid-move/.plan");
        // A move plan whose first line names this staging folder means its files are being
        // installed right now. Deleting it would lose that install, so the call refuses instead.
        if(plan.isFile()){List<String>L=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8);if(!L.isEmpty()&&L.get(0).equals(staging.getPath()))throw new IOException("该副本正在安装中。选择同一源文件夹以完成安装。");}
        Storage.delete(staging);
    }
    public CopyImporter(Source source, MoveImporter.Progress progress){this(GameContentProfile.DEFAULT,source,progress);}
    public CopyImporter(GameContentProfile profile, Source source, MoveImporter.Progress progress){this.profile=profile!=null?profile:GameContentProfile.DEFAULT; this.source=source;this.progress=progress;}
    /**
     * Updates go out at most once per 250 ms unless F forces one.
     */
    private void report(String M,int P,boolean F)throws IOException{long N=System.nanoTime();if(F||N-lastUpdate>250_000_000L){lastUpdate=N;progress.update(M,P);}}
    private List<Entry>children(String id)throws IOException{List<Entry>L=source.list(id);Set<String>S=new HashSet<>();
        // Rejects names that could leave their folder once joined into a path (separators, ".",
        // "..", NUL), as well as duplicate names within one listing.
        for(Entry E:L) if(E.name==null||E.name.isEmpty()||E.name.equals(".")||E.name.equals("..")||E.name.contains("/")||E.name.contains("\\")||E.name.indexOf(0)>=0||!S.add(E.name)) throw new IOException("所选文件夹中存在无效或重复的文件名。");
        return L;
    }
    /** Exact destination-to-source folder map for the source's top-level game folders. */
    private Map<String,Entry> gameFolders() throws IOException {
        Map<String,Entry> found=new HashMap<>();
        // put returns the earlier entry on a repeated name, which turns a duplicate game folder
        // into an error.
        for(Entry entry:source.list(source.root())) if(entry.directory&&entry.name!=null&&GameFolder.destination(entry.name)!=null&&found.put(entry.name,entry)!=null)
            throw new IOException("所选文件夹中存在重复的游戏文件夹："+entry.name);
        Map<String,Entry> out=new TreeMap<>();
        // The TreeMap keys by destination name, so folders are scanned and copied in a stable
        // order.
        for(String source:GameFolder.select(found.keySet())) out.put(GameFolder.destination(source),found.get(source));
        return out;
    }
    private void scan(String folderId,String prefix,int depth)throws IOException{
        if(depth>32) throw new IOException("所选文件夹嵌套过深。");report("正在扫描文件 ·"+items.size()+" found…",-1,false);
        // A negative size means unknown, which makes progress indeterminate. addExact throws
        // rather than letting the byte total wrap.
        for(Entry e:children(folderId)){String P=prefix+"/"+e.name;if(e.directory)scan(e.id,P,depth+1);else{if(items.size()>=200000)throw new IOException("所选文件夹中文件过多。");items.add(new Item(e,P));if(e.size<0)unknown=true;else total=Math.addExact(total,e.size);}}
    }
    /**
     * A zero-byte file does not count as present.
     */
    private boolean has(String P){for(Item I:items)if(I.path.equals(P)&&I.entry.size!=0)return true;return false;}
    /**
     * A missing HL2 pack is tolerated only when the source has no hl2 folder and the destination
     * already holds a non-empty copy. File.length() returns 0 for a missing file.
     */
    private void checkGarrysMod(File destination)throws IOException{if(!has("garrysmod/gameinfo.txt"))throw new IOException("缺少核心游戏文件：garrysmod/gameinfo.txt");boolean hl2=false;for(Item I:items)if(I.path.startsWith("hl2/"))hl2=true;for(String P:GameFolder.GMOD_HL2_PACKS){String E=P+"_dir.vpk";File F=new File(destination,"hl2/"+E);if(!has("sourceengine/"+E)&&!has("hl2/"+E)&&(hl2||F.length()==0))throw new IOException("缺少核心游戏文件：sourceengine/"+E);}}

    public void copy(File destination)throws IOException{
        File D=destination.getCanonicalFile(),S=staging(D),O=new File(S,".copy-origin"),R=new File(S,".copy-ready"),M=new File(S,".copy-files"),P=new File(S,".copy-published");
        // An empty leftover staging folder is removed so the unrecognized-folder check below does
        // not reject it.
        if(S.isDirectory()&&S.list()!=null&&S.list().length==0)Files.delete(S.toPath());
        File plan=new File(D,".sourceandroid-move/.plan");
        if(plan.isFile()){List<String>L=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8);if(L.isEmpty()||!L.get(0).equals(S.getPath()))throw new IOException("开始复制前，请使用其原始文件夹完成被中断的移动。");}
        if(O.isFile()&&!new String(Files.readAllBytes(O.toPath()),StandardCharsets.UTF_8).equals(source.identity()))throw new IOException("复制已暂停。请选择相同的源文件夹以恢复。");
        if(P.isFile()&&!new String(Files.readAllBytes(P.toPath()),StandardCharsets.UTF_8).equals(source.identity()))throw new IOException("使用其原始源文件夹完成上一次复制。");
        // A staging folder with neither the origin nor the published marker belongs to nothing
        // known, so it is left in place.
        if(S.exists()&&!O.isFile()&&!P.isFile())throw new IOException("无法识别的复制暂存文件夹；文件已保留于 "+S);
        if(!R.isFile()&&!P.isFile()){
            report("正在扫描游戏文件夹…",-1,true);Map<String,Entry>G=gameFolders();Set<String>names=G.keySet();if(!GameFolder.complete(profile,names))throw new IOException("缺少必需的游戏文件夹："+profile.displayName);
            for(Map.Entry<String,Entry>E:G.entrySet())scan(E.getValue().id,E.getKey(),0);
            // Require each depot's core file before a byte is copied, so a
            // partial source cannot produce a mixed install.
            if("portal2".equals(profile.id)){
                for(String dlc:Arrays.asList("portal2","portal2_dlc1","portal2_dlc2")){
                    boolean found=false;
                    for(Item i:items)if(i.path.equals(dlc+"/pak01_dir.vpk")&&i.entry.size!=0){found=true;break;}
                    if(!found)throw new IOException("缺少核心游戏文件："+dlc+"/pak01_dir.vpk");
                }
            }else for(ContentComponent depot:profile.depots){if(depot.coreVpkRelPath==null)continue;boolean found=false;for(Item i:items)if(i.path.equals(depot.coreVpkRelPath)&&i.entry.size!=0){found=true;break;}if(!found)for(Item i:items)if(i.path.equals(depot.dirName+"/gameinfo.txt")){found=true;break;}if(!found)throw new IOException("缺少核心游戏文件："+depot.coreVpkRelPath);}if("garrysmod".equals(profile.id)) checkGarrysMod(D);
            // The origin is written before any byte is copied, so a resume can confirm the same
            // source.
            Storage.mkdir(S);Storage.atomicText(O,source.identity());for(String n:names)GameMedia.hide(new File(S,n));Map<String,String>done=new HashMap<>();
            // Malformed journal lines, such as a torn last write, are skipped. A later line for
            // the same path replaces an earlier one.
            if(M.isFile())for(String L:Files.readAllLines(M.toPath(),StandardCharsets.UTF_8)){String[]p=L.split(" ");if(p.length!=4)continue;try{Base64.getDecoder().decode(p[0]);Base64.getDecoder().decode(p[1]);Long.parseLong(p[2]);Long.parseLong(p[3]);}catch(IllegalArgumentException X){continue;}done.put(p[0],L);}
            // Files recorded earlier that are no longer in the source are removed from staging.
            Set<String>wanted=new HashSet<>();for(Item I:items)wanted.add(encode(I.path));for(String L:done.values()){String p=L.split(" ",2)[0];if(!wanted.contains(p)){File old=Storage.child(S,new String(Base64.getDecoder().decode(p),StandardCharsets.UTF_8));if(old.exists())Storage.delete(old);}}
            try(FileOutputStream J=new FileOutputStream(M,true)){
                for(Item I:items){String stamp=I.stamp();File out=Storage.child(S,I.path);
                    // A file is reused only if its stamp (path, id, size, mtime) matches and its
                    // length agrees. For example, 10 MB of reused files adds 10 MB to completed.
                    if(done.containsKey(encode(I.path))&&done.get(encode(I.path)).equals(stamp)&&out.isFile()&&(I.entry.size<0||out.length()==I.entry.size)){completed+=out.length();continue;}
                    // Data goes to a ".part" file first, so a half-written file never has the
                    // final name. Progress stops at 99 until the move finishes.
                    Storage.mkdir(out.getParentFile());File tmp=new File(out.getPath()+".part");try(InputStream in=source.open(I.entry.id);OutputStream os=new FileOutputStream(tmp)){byte[]b=new byte[1<<18];int n;while((n=in.read(b))!=-1){os.write(b,0,n);completed+=n;report("正在复制 "+I.entry.name,unknown?-1:(int)Math.min(99,completed*100/Math.max(1,total)),false);}}
                    // The journal line is appended and synced only after the rename, so it lists
                    // complete files only.
                    Files.move(tmp.toPath(),out.toPath(),StandardCopyOption.REPLACE_EXISTING);J.write((stamp+"\n").getBytes(StandardCharsets.UTF_8));J.getFD().sync();
                }
                J.close();Storage.atomicText(R,"ready\n");
            }
        }
        // Move progress 0–100 maps to 90–100. For example, 50 becomes 95.
        MoveImporter.move(S,D,profile,(m,p)->progress.update(m,p/10+90));Storage.atomicText(P,source.identity());
        String[]names=S.list();if(names==null)throw new IOException("无法检查已完成的复制记录。");
        for(String n:names)if(!Arrays.asList(".copy-origin",".copy-files",".copy-ready",".copy-part",".copy-published").contains(n))throw new IOException("已完成的复制暂存区中存在意外文件；已保留于 "+S);
        // The published marker is deleted last, so a cleanup that gets interrupted still leaves a
        // folder that copy() recognizes.
        for(String n:names)if(!n.equals(".copy-published"))Files.deleteIfExists(new File(S,n).toPath());Files.deleteIfExists(P.toPath());Files.delete(S.toPath());progress.update("复制完成。源文件已保留。",100);
    }
}
