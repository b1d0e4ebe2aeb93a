/*
 * Moves a game's content folders from a chosen parent folder into a target folder by atomic
 * renames, or adopts the target in place when it already holds the content. A move is driven by
 * files in a pending folder: a plan journal records the source, a run id, ownership and the folder
 * list before anything moves. A prepared marker separates staging from activation, and a done
 * marker allows cleanup to finish. Each step skips work already done, so an interrupted call
 * repeated with the same source resumes where it stopped.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MoveImporter {
    /**
     * ORIGIN holds the canonical source path of the last completed import.
     */
    private static final String ORIGIN=".sourceandroid-source",JOURNAL=".plan";
    static final String COMPLETE=".sourceandroid-complete",
            LEGACY_PORTAL2_COMPLETE=".portal2android-complete",
            PENDING=".sourceandroid-move";
    /**
     * Captures the shared base of an archive set, such as "pak01" from "pak01_dir.vpk" or
     * "PAK01_003.VPK".
     */
    private static final Pattern VPK_PART=Pattern.compile("(?i)(.+)_(?:dir|[0-9]{3})\\.vpk");
    public interface Progress { void update(String label,int percent)throws IOException; }
    /**
     * Thrown only when the probe rename fails before any plan exists, so nothing has been moved
     * yet.
     */
    public static final class MoveUnavailable extends IOException {public MoveUnavailable(IOException cause){super(cause.getMessage(),cause);}}

    private static String destination(String folder){return GameFolder.destination(folder);}
    private static void core(File folder,String name)throws IOException{GameFolder.core(folder,name);}
    public static void move(File source,File target,Progress progress)throws IOException{
        move(source,target,GameContentProfile.DEFAULT,progress);
    }

    public static void move(File sourceFile,File targetFile,GameContentProfile profile,Progress progress)throws IOException{
        progress.update("正在检查核心游戏文件…",0);
        final File source=sourceFile.getCanonicalFile(),target=targetFile.getCanonicalFile();
        // The path becomes the first line of the newline-separated plan and is compared on resume,
        // so a line break would corrupt it.
        if(!source.isDirectory()||source.getPath().contains("\n")||source.getPath().contains("\r"))
            throw new IOException("选择一个名称有效的本地游戏文件夹。");
        final File pending=new File(target,PENDING),plan=new File(pending,JOURNAL),
                prepared=new File(pending,".prepared"),origin=new File(target,ORIGIN),
                previous=new File(target,".sourceandroid-previous-");
        // A done marker means activation finished but cleanup stopped, so the stale stage is
        // removed before deciding anything.
        if(new File(pending,".done").isFile())clearFinishedStage(pending);
        if(pending.isDirectory()&&pending.list()!=null&&pending.list().length==0)Files.delete(pending.toPath());
        // The in-place path needs no pending move, and either the source is the target or the
        // source is the recorded origin whose folders are no longer complete.
        if(!pending.exists()&&(source.equals(target)||origin.isFile()&&
                new String(Files.readAllBytes(origin.toPath()),StandardCharsets.UTF_8).equals(source.getPath())&&
                !GameFolder.complete(profile,GameFolder.select(source)))){
            GameFolder.check(profile,target);GameMedia.protectExistingContent(target);
            Storage.atomicText(origin,source.getPath());
            Storage.atomicText(new File(target,COMPLETE),"SourceAndroid content v1\n");
            progress.update("游戏文件已就绪。",100);return;
        }
        // A source inside the target would be moved into its own destination.
        if(source.toPath().startsWith(target.toPath()))
            throw new IOException("选择一个单独的游戏父文件夹，或选择 srceng 本身以使用现有文件。");
        final String id;final List<String>selected;final boolean owned;
        if(plan.isFile()){
            final List<String>lines=Files.readAllLines(plan.toPath(),StandardCharsets.UTF_8);
            // The plan holds source path, id, owned or preserve, then one folder per line; fewer
            // than four lines means no folder.
            if(lines.size()<4)throw new IOException("待处理移动记录无效；文件已保留。");
            if(!lines.get(0).equals(source.getPath()))
                throw new IOException("通过选择其原始父文件夹完成被中断的移动："+lines.get(0));
            id=lines.get(1);owned=lines.get(2).equals("owned");
            selected=new ArrayList<>(lines.subList(3,lines.size()));
            // 36 is the length of a UUID.randomUUID() string.
            if(!id.matches("[a-f0-9-]{36}"))
                throw new IOException("待处理移动记录无效；文件已保留。");
        } else {
            if(pending.exists()){
                String [] names=pending.list();
                // Any entry besides .plan.tmp is unknown staged data, so a fresh move refuses to
                // mix with it.
                if(names==null||Arrays.stream(names).anyMatch(name->!name.equals(".plan.tmp")))
                    throw new IOException("无法识别的待处理移动；文件已保留于 "+pending);
            }
            selected=GameFolder.select(source);
            for(String folder:selected)if(target.toPath().startsWith(new File(source,folder).toPath()))
                throw new IOException("选择一个独立的游戏父文件夹，或选择目标本身以使用现有文件。");
            // Owned is true when a completion marker, current or legacy, is already present; only
            // then are displaced folders deleted at the end.
            id=UUID.randomUUID().toString();owned=new File(target,COMPLETE).isFile()||
                    new File(target,LEGACY_PORTAL2_COMPLETE).isFile();
        }
        final Set<String>destinations=new HashSet<>();
        for(String folder:selected){
            final String out=destination(folder);
            // Two folders mapping to one destination would collide in the stage.
            if(out==null||!destinations.add(out))throw new IOException("重复或无效的游戏文件夹："+folder);
        }
        if(!GameFolder.complete(profile,destinations))
            throw new IOException("缺少必需的游戏文件夹："+profile.displayName);
        // The backup name ends with the run id, so a resumed run reuses the same folder.
        File restore=new File(target,previous.getName()+id);
        if(!prepared.isFile()){
            for(String folder:selected){
                final File sourceFolder=new File(source,folder),staged=new File(pending,destination(folder));
                // Both present leaves no way to tell which copy is current.
                if(sourceFolder.exists()&&staged.exists())
                    throw new IOException("源文件夹与暂存文件夹均存在："+folder+"。两者均未被覆盖。");
                core(sourceFolder.exists()?sourceFolder:staged,folder);
            }
            progress.update("正在准备直接移动…",10);Storage.mkdir(pending);
            try{
                // Renaming an empty probe into the stage and back checks that atomic moves work
                // between the two folders before real content moves.
                File probe=Files.createTempDirectory(source.toPath(),".sourceandroid-move-").toFile();
                File probeMoved=new File(pending,probe.getName());
                try{rename(probe,probeMoved);rename(probeMoved,probe);}
                finally{Files.deleteIfExists(probe.toPath());Files.deleteIfExists(probeMoved.toPath());}
            }catch(IOException error){
                // With a plan present some folders may already be staged, so the raw error is
                // passed on instead.
                if(!plan.isFile())throw new MoveUnavailable(error);
                throw error;
            }
            // The plan is written once, before the first real rename, so an interrupted run can
            // resume.
            if(!plan.isFile())Storage.atomicText(plan,source.getPath()+"\n"+id+"\n"+(owned?"owned":"preserve")+
                    "\n"+String.join("\n",selected)+"\n");
            for(int folderIndex=0;folderIndex<selected.size();folderIndex++){
                final String folder=selected.get(folderIndex);
                progress.update("正在移动文件夹 "+(folderIndex+1)+" of "+selected.size()+" · "+folder,
                        10+folderIndex*50/selected.size());
                final File sourceFolder=new File(source,folder),staged=new File(pending,destination(folder));
                if(staged.exists())continue;
                rename(sourceFolder,staged);
            }
            // Written only after every folder is staged, so activation never starts on a partial
            // stage.
            Storage.atomicText(prepared,"ready\n");
        }
        for(int folderIndex=0;folderIndex<selected.size();folderIndex++){
            final String folder=selected.get(folderIndex),destination=destination(folder);
            final File moved=new File(pending,destination),installed=new File(target,destination),
                    old=new File(restore,destination);
            progress.update("正在激活文件夹 "+(folderIndex+1)+" of "+selected.size()+" · "+folder,
                    60+folderIndex*25/selected.size());
            // A missing staged folder means an earlier run already activated it, so the installed
            // copy is checked.
            core(moved.exists()?moved:installed,folder);
            GameMedia.hide(moved.exists()?moved:installed);
            final boolean expansionMerge=profile!=null&&"garrysmod".equals(profile.id)&&
                    moved.exists()&&"platform".equals(destination)&&installed.isDirectory();
            // The installed platform folder is kept; only what it lacks is added, and the staged copy is parked.
            if(expansionMerge){GameMedia.hide(installed);mergeMissing(moved,installed);Storage.mkdir(restore);rename(moved,new File(restore,destination+".unused"));}
            else if(moved.exists()){
                // User addons move into the new folder first; names the new folder already has
                // stay behind and go to the backup.
                if(profile!=null&&"garrysmod".equals(profile.id)&&"garrysmod".equals(destination)&&installed.isDirectory())carryAddons(installed,moved);
                if(installed.exists()){Storage.mkdir(restore);rename(installed,old);}
                rename(moved,installed);
            }
        }
        Storage.atomicText(origin,source.getPath());
        Storage.atomicText(new File(target,COMPLETE),"SourceAndroid content v1\n");
        progress.update("即将完成 · 正在清除以前的安装…",90);
        // Without ownership the displaced folders stay in the backup folder.
        if(owned&&restore.exists())Storage.delete(restore);
        // Writing done before clearing lets the next call finish an interrupted clear.
        Storage.atomicText(new File(pending,".done"),"complete\n");
        clearFinishedStage(pending);
        progress.update("游戏文件已就绪。",100);
    }

    /**
     * Recursively moves into target only the entries target lacks, leaving everything else in
     * source.
     */
    public static void mergeMissing(File source,File target)throws IOException{
        final File [] children=source.listFiles();
        if(children==null)throw new IOException("无法读取 "+source);
        Storage.mkdir(target);
        Set<String>owned=new HashSet<>();
        for(File child:children){
            final Matcher matcher=VPK_PART.matcher(child.getName());
            // Records archive sets the target already has: with source pak01_dir.vpk and
            // pak01_000.vpk and target pak01_dir.vpk, both source parts are skipped, so sets are
            // never mixed.
            if(matcher.matches()&&new File(target,matcher.group(1)+"_dir.vpk").exists())owned.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        for(File child:children){
            // Symbolic links are left in source.
            if(Files.isSymbolicLink(child.toPath()))continue;
            File destination=new File(target,child.getName());
            if(child.isDirectory()){
                // A missing directory moves whole; an existing file of that name blocks it.
                if(!destination.exists())rename(child,destination);
                else if(destination.isDirectory())mergeMissing(child,destination);
                continue;
            }
            Matcher matcher=VPK_PART.matcher(child.getName());
            if((!matcher.matches()||!owned.contains(matcher.group(1).toLowerCase(Locale.ROOT)))&&!destination.exists())rename(child,destination);
        }
    }

    /**
     * Moves entries of installed's addons and addons_disabled into the same folders under managed,
     * skipping names managed already has.
     */
    public static void carryAddons(File installed,File managed)throws IOException{
        for(String name:new String[]{"addons","addons_disabled"}){
            File [] children=new File(installed,name).listFiles();
            if(children==null)continue;
            File path=new File(managed,name);
            for(File child:children){
                File destination=new File(path,child.getName());
                if(!destination.exists())rename(child,destination);
            }
        }
    }

    /**
     * Deletes each entry of the pending folder, then the folder itself.
     */
    private static void clearFinishedStage(File pending)throws IOException{
        String [] children=pending.list();
        if(children!=null)for(String child:children)Storage.delete(new File(pending,child));
        Files.delete(pending.toPath());
    }

    private static void rename(File source,File destination)throws IOException{
        // With ATOMIC_MOVE the move fails, for example across file stores, instead of falling back
        // to a copy.
        Storage.mkdir(destination.getParentFile());Files.move(source.toPath(),destination.toPath(),StandardCopyOption.ATOMIC_MOVE);
    }
}
