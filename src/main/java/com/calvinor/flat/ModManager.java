/*
 * Finds mod content in each game's "custom" directories, groups it into mod entries, and turns
 * those mods on, off or deletes them on disk. scan checks an optional user root and then the
 * shared root for each game, and scanRoots merges both into one map of Accumulators keyed by
 * lowercased group name, giving a sorted list of ModEntry snapshots. setEnabled renames VPK files
 * and prefixed folders, and creates or deletes a marker file inside plain folders. It checks every
 * member before touching the disk and undoes finished steps in reverse order if a step fails.
 * remove also checks all members before it deletes any of them.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans VPK files and content folders in custom directories and enables,
 * disables or removes them.
 */
final class ModManager {
  /**
   * Put in front of a file or folder name to mark it disabled; Accumulator.add reads this prefix
   * directly to detect conflicting copies.
   */
  static final String DISABLED_PREFIX = ".sourceandroid-disabled-";
  /**
   * Empty file inside a folder that disables the folder without renaming it; deleting it is
   * allowed only while it is a zero-byte regular file.
   */
  static final String DISABLED_MARKER = ".sourceandroid-disabled";
  /**
   * Compared with the first four bytes of a file read as a little-endian int in hasVpkHeader.
   */
  static final int VPK_HEADER_MARKER = 0x55aa1234;
  private static final String DIRECTORY_VPK_SUFFIX = "_dir.vpk";
  /**
   * Matches numbered archive parts such as "pak01_003.vpk", capturing "pak01" so the part can join
   * "pak01_dir.vpk".
   */
  private static final Pattern NUMBERED_VPK = Pattern.compile("^(.+)_([0-9]+)\\.vpk$", Pattern.CASE_INSENSITIVE);
  /**
   * candidate never offers a folder whose lowercased canonical name is in this set.
   */
  private static final Set<String> UNMOUNTABLE_CONTENT_DIRECTORIES;
  static {
    HashSet<String> directories=new HashSet<>();
    Collections.addAll(directories, "materials","maps","resource","scripts","sound","models");
    UNMOUNTABLE_CONTENT_DIRECTORIES=Collections.unmodifiableSet(directories);
  }
  private ModManager(){}

  /**
   * enabled true means the marker is deleted so the folder becomes enabled; false means the marker
   * is created. rollback does the opposite action.
   */
  public static final class MarkerChange {
    final Path marker;
    final boolean enabled;
    public MarkerChange(Path marker,boolean enabled){this.marker=marker;this.enabled=enabled;}
    public void apply() throws IOException {
      validateMarkerChange(marker,enabled);
      if(enabled)Files.delete(marker);else Files.createFile(marker);
    }
    public void rollback() throws IOException {
      // Undoing a creation checks again that the marker is still an empty regular file before
      // deleting it; undoing a deletion recreates it, and createFile fails if something is already
      // there.
      if(enabled)Files.createFile(marker);else {validateMarkerChange(marker,true);Files.delete(marker);}
    }
  }
  /**
   * MIXED means one group holds both folders and VPK files.
   */
  public enum Kind{FOLDER,VPK,MIXED}

  public static final class Member {
    final File customRoot;
    final File file;
    final String canonicalName;
    final boolean enabled;
    /**
     * True for a "_dir.vpk" file, which decides a VPK group's enabled state and is moved and
     * deleted in a set order.
     */
    final boolean descriptor;
    final boolean directory;

    public Member(Candidate candidate, boolean descriptor) {
      customRoot=candidate.customRoot;
      file=candidate.file;
      canonicalName=candidate.canonicalName;
      enabled=candidate.enabled;
      this.descriptor=descriptor;
      directory=candidate.directory;
    }
  }

  /**
   * One on-disk item; customRoot is its parent directory, and for folders enabled already takes
   * the marker file into account.
   */
  public static final class Candidate {
    final File customRoot;
    final File file;
    final String canonicalName;
    final boolean enabled;
    final boolean directory;
    public Candidate(File customRoot,File file,String name,boolean enabled,boolean directory){
      this.customRoot=customRoot;this.file=file;this.canonicalName=name;this.enabled=enabled;this.directory=directory;
    }
  }
  public static final class GameSection {
    final GameContentProfile profile;
    final List<File>mountedRoots;final List<ModEntry>mods;
    /**
     * mountedRoots keeps scan order, user root first, then shared root.
     */
    public GameSection(GameContentProfile profile,List<File>roots,List<ModEntry>mods){this.profile=profile;this.mountedRoots=Collections.unmodifiableList(roots);this.mods=mods;}
  }
  public static final class ModEntry {
    final String name;
    /**
     * Not final, unlike the other fields, although nothing in this class reassigns it after
     * construction.
     */
    Kind kind;
    final List<Member> members;
    final boolean enabled;
    final boolean mixed;
    final boolean conflict;

    public ModEntry(String name, Kind kind, List<Member> members, boolean enabled, boolean mixed, boolean conflict) {
      this.name=name;
      this.kind=kind;
      this.members=Collections.unmodifiableList(members);
      this.enabled=enabled;
      this.mixed=mixed;
      this.conflict=conflict;
    }
  }

  /**
   * Builds one ModEntry from every candidate that shares a group key, possibly spanning several
   * custom roots.
   */
  public static final class Accumulator {
    final String name;
    Kind kind;
    final List<Member> members=new ArrayList<>();
    boolean anyEnabled, anyDisabled, anyFolderEnabled, anyVpkEnabled;
    boolean hasDescriptor, anyDescriptorEnabled, conflict;
    final Map<String,Integer> statesByCanonicalName=new HashMap<>();

    public Accumulator(String name, Kind kind) {this.name=name;this.kind=kind;}

    public void add(Candidate candidate, boolean descriptor) {
      Kind candidateKind = candidate.directory ? Kind.FOLDER : Kind.VPK;
      // Once MIXED the kind stays MIXED, since MIXED never equals FOLDER or VPK.
      if (kind != candidateKind) kind = Kind.MIXED;
      members.add(new Member(candidate,descriptor));
      anyEnabled |= candidate.enabled;anyDisabled |= !candidate.enabled;
      anyFolderEnabled |= candidate.directory && candidate.enabled;
      anyVpkEnabled |= !candidate.directory && candidate.enabled;
      hasDescriptor |= descriptor;anyDescriptorEnabled |= descriptor && candidate.enabled;
      // State is 2 for a prefixed name and 1 otherwise, so a folder disabled only by its marker
      // counts as 1. The key joins root and lowercased canonical name with a NUL, so an unprefixed
      // and a prefixed copy of the same canonical name in one root set conflict, while copies in
      // different roots do not.
      int state=candidate.file.getName().startsWith(DISABLED_PREFIX)?2:1;
      Integer previous=statesByCanonicalName.put(candidate.customRoot.getAbsoluteFile().toPath().normalize()+"\0"+candidate.canonicalName.toLowerCase(Locale.ROOT),state);
      if(previous!=null&&previous!=state)conflict=true;
    }

    /**
     * A folder that is enabled makes the entry enabled. Otherwise, if the group has a descriptor,
     * only an enabled descriptor counts: enabled pak01_001.vpk plus disabled pak01_dir.vpk gives
     * false.
     */
    public ModEntry finish() {
      return new ModEntry(name,kind,new ArrayList<>(members),
          (anyFolderEnabled||(hasDescriptor?anyDescriptorEnabled:anyVpkEnabled)), anyEnabled&&anyDisabled,conflict);
    }
  }

  /**
   * Same as the full scan with no user root.
   */
  public static List<GameSection> scan(File sharedRoot,List<GameContentProfile>profiles) throws IOException{return scan(sharedRoot,null,profiles);}
  public static List<GameSection> scan(File sharedRoot,File userRoot,List<GameContentProfile>profiles) throws IOException {
    if(sharedRoot==null)throw new IOException("共享内容根目录不可用");
    if(profiles==null)throw new IOException("游戏目录不可用");
    List<GameSection> sections = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for(GameContentProfile profile:profiles){
      // Skips null profiles and any gameDir already handled.
      if(profile==null||!seen.add(profile.gameDir))continue;
      File sharedCustom=new File(new File(sharedRoot,profile.gameDir),"custom");
      ArrayList<File>mounted=new ArrayList<>();
      if(userRoot!=null)addMountedRoot(mounted,new File(new File(userRoot,profile.gameDir),"custom"));
      addMountedRoot(mounted,sharedCustom);
      // Both roots feed one group map, so a mod present in both roots becomes a single entry with
      // members from each.
      sections.add(new GameSection(profile,new ArrayList<>(mounted),scanRoots(mounted)));
    }
    return Collections.unmodifiableList(sections);
  }
  /**
   * Compares normalized absolute paths without regard to case, so a user root that resolves to the
   * shared root is mounted once.
   */
  private static void addMountedRoot(List<File>roots,File root){
    String canonical=root.getAbsoluteFile().toPath().normalize().toString();
    for(File existing:roots)if(existing.getAbsoluteFile().toPath().normalize().toString().equalsIgnoreCase(canonical))return;
    roots.add(root);
  }
  private static List<ModEntry> scanRoots(List<File>roots)throws IOException{
    Map<String,Accumulator> groups=new LinkedHashMap<>();
    for(File root:roots)scanRoot(root,groups);
    List<ModEntry> entries=new ArrayList<>();
    for(Accumulator accumulator:groups.values())entries.add(accumulator.finish());
    // Sorts by name ignoring case, then by exact case, so names that differ only in case keep a
    // fixed order.
    entries.sort((a,b)->{int c=String.CASE_INSENSITIVE_ORDER.compare(a.name,b.name);return c!=0?c:a.name.compareTo(b.name);});
    return Collections.unmodifiableList(entries);
  }

  private static void scanRoot(File root, Map<String, Accumulator> groups)
      throws IOException {
    // A missing custom directory yields no mods rather than an error.
    if (!root.exists()) return;
    if (!root.isDirectory()) throw new IOException("自定义路径不是目录：" + root);
    File[] listed = root.listFiles();
    if (listed == null) throw new IOException("无法检查 " + root);
    List<Candidate> folders = new ArrayList<>();
    List<Candidate> files = new ArrayList<>();
    for (File file : listed) {
      Candidate candidate = candidate(file);
      if (candidate == null) continue;
      if (candidate.directory) folders.add(candidate);
      else files.add(candidate);
    }
    // Folders are added first, under their lowercased canonical name; a VPK with the same group
    // key then joins that accumulator and turns it MIXED.
    for (Candidate folder : folders) {
      add(groups, folder.canonicalName.toLowerCase(Locale.ROOT), folder.canonicalName, Kind.FOLDER, folder, false);
    }

    // Holds this root's "_dir.vpk" files by lowercased name, so a numbered part is only attached
    // to a descriptor in the same root.
    Map<String, Candidate> directoryVpks = new HashMap<>();
    for (Candidate candidate : files) {
      if (endsWithIgnoreCase(candidate.canonicalName, DIRECTORY_VPK_SUFFIX)) {
        directoryVpks.put(candidate.canonicalName.toLowerCase(Locale.ROOT), candidate);
      }
    }
    for (Candidate file : files) {
      String groupName = file.canonicalName;
      String groupKey = groupName.toLowerCase(Locale.ROOT);
      Matcher numbered = NUMBERED_VPK.matcher(groupName);
      if (numbered.matches()) {
        // "Pak01_002.vpk" next to "pak01_dir.vpk" joins the group named "pak01_dir.vpk"; with no
        // descriptor present it forms its own group.
        Candidate dir = directoryVpks.get((numbered.group(1) + DIRECTORY_VPK_SUFFIX).toLowerCase(Locale.ROOT));
        if (dir != null) {
          groupName = dir.canonicalName;
          groupKey = groupName.toLowerCase(Locale.ROOT);
        }
      }
      boolean descriptor = endsWithIgnoreCase(file.canonicalName, DIRECTORY_VPK_SUFFIX);
      add(groups, groupKey, groupName, Kind.VPK, file, descriptor);
    }
  }

  /**
   * Returns null to skip symbolic links, names CustomContentName.parse rejects, folders with a
   * gameinfo.txt, listed content folder names and folders holding no files. A file is kept if its
   * canonical name ends in ".vpk" or, failing that, if its header matches.
   */
  private static Candidate candidate(File file) throws IOException {
    if(Files.isSymbolicLink(file.toPath()))return null;
    CustomContentName.Parsed parsed=CustomContentName.parse(file.getName());
    if(parsed==null)return null;
    if(file.isDirectory()){
      if(new File(file,"gameinfo.txt").isFile())return null;
      if(UNMOUNTABLE_CONTENT_DIRECTORIES.contains(parsed.canonicalName.toLowerCase(Locale.ROOT)))return null;
      if(isRecursivelyEmpty(file.toPath()))return null;
      return new Candidate(
          file.getParentFile(),file,parsed.canonicalName,parsed.enabled&&!Files.exists(file.toPath().resolve(DISABLED_MARKER),LinkOption.NOFOLLOW_LINKS),true);
    }
    if(!endsWithIgnoreCase(parsed.canonicalName,".vpk")&&!hasVpkHeader(file))return null;
    return new Candidate(file.getParentFile(),file,parsed.canonicalName,parsed.enabled,false);
  }

  /**
   * Loops because read may return fewer bytes than asked; a file shorter than four bytes, a
   * non-file or any read error gives false.
   */
  public static boolean hasVpkHeader(File file){
    if(!file.isFile())return false;
    byte[] header=new byte[4];
    try(InputStream in=Files.newInputStream(file.toPath())){int offset=0;
      while(offset<header.length){int read=in.read(header,offset,header.length-offset);if(read<0)return false;offset+=read;}
    }catch(IOException ignored){return false;}
    return ((header[0]&0xff)|((header[1]&0xff)<<8)|((header[2]&0xff)<<16)
        |((header[3]&0xff)<<24))==VPK_HEADER_MARKER;
  }

  /**
   * The first candidate for a key fixes the accumulator's display name and starting kind.
   */
  private static void add(Map<String, Accumulator> groups, String groupKey,
      String canonicalName, Kind kind, Candidate candidate, boolean descriptor) {
    Accumulator accumulator = groups.get(groupKey);
    if (accumulator == null) {
      accumulator = new Accumulator(canonicalName, kind);
      groups.put(groupKey, accumulator);
    }
    accumulator.add(candidate, descriptor);
  }

  public static final class Move {
    final Path source,target;final boolean descriptor;
    public Move(Path source,Path target,boolean descriptor){this.source=source;this.target=target;this.descriptor=descriptor;}
  }

  /**
   * directories lists the root first and each parent before its children, so restore can recreate
   * the tree in list order.
   */
  public static final class EmptyDirectoryTree {
    final Path root;final List<Path>directories;
    public EmptyDirectoryTree(Path root,List<Path>directories){this.root=root;this.directories=directories;}
    public void restore()throws IOException{
      for(Path directory:directories){
        Files.createDirectories(directory);
      }
    };
  }

  /**
   * Works in three phases: check every member and plan moves and marker changes, carry them out,
   * then build a new entry from the planned state.
   */
  public static ModEntry setEnabled(ModEntry entry, boolean customContentEnabled) throws IOException {
    if(entry==null)throw new IOException("模组条目不可用");
    // Refuses when both an enabled and a disabled copy share a root and name, since the intended
    // result is unclear.
    if(entry.conflict)throw new IOException("启用和禁用的副本同时存在："+entry.name);

    List<Move>moves=new ArrayList<>();
    List<MarkerChange>markers=new ArrayList<>();
    List<EmptyDirectoryTree>preparedTargets=new ArrayList<>();
    for(Member member:entry.members){
      // Members already in the requested state are left alone.
      if(member.enabled==customContentEnabled)continue;
      Path root=member.customRoot.toPath().toAbsolutePath().normalize();
      if(!Files.isDirectory(root))throw new IOException("自定义目录不可用："+root);
      Path sourcePath=member.file.toPath().toAbsolutePath().normalize();
      // The file must sit directly in its custom root.
      if(!root.equals(sourcePath.getParent()))throw new IOException("拒绝将模组移出 "+root);
      // Rechecks the disk because the entry is a snapshot from an earlier scan.
      if(Files.isSymbolicLink(sourcePath)||!Files.exists(sourcePath))throw new IOException("菜单打开时模组已变更");
      if(member.directory&&!Files.isDirectory(sourcePath))throw new IOException("菜单打开时模组已变更");
      // VPK files and prefixed folders switch state by renaming; plain folders switch by their
      // marker file.
      if(!member.directory||sourcePath.getFileName().toString().startsWith(DISABLED_PREFIX)){
        Path target=root.resolve(customContentEnabled?member.canonicalName:DISABLED_PREFIX+member.canonicalName).normalize();
        // Normalizing and then checking the parent rejects canonical names that would resolve
        // outside the root.
        if(!root.equals(target.getParent()))throw new IOException("无效的模组名称 "+member.canonicalName);
        if(!Files.exists(sourcePath))throw new IOException("菜单打开时模组已变更");
        // An existing target is only accepted if it holds nothing but empty directories; it is
        // recorded so it can be restored, and deleted before the moves.
        if(Files.exists(target)){
          if(!isRecursivelyEmpty(target))throw new IOException(" 文件已存在于 "+target.getFileName());
          preparedTargets.add(snapshotEmptyDirectoryTree(target));
        }
        moves.add(new Move(sourcePath,target,member.descriptor));
        // A prefixed folder that also holds a marker would stay disabled after the rename, so its
        // marker is removed at the new location.
        if(member.directory&&customContentEnabled&&Files.exists(sourcePath.resolve(DISABLED_MARKER),LinkOption.NOFOLLOW_LINKS)){
          validateMarkerChange(sourcePath.resolve(DISABLED_MARKER),true);
          markers.add(new MarkerChange(target.resolve(DISABLED_MARKER),true));
        }
      }else{
        Path disabledCopy=root.resolve(DISABLED_PREFIX+member.canonicalName);
        // Refuses to change a plain folder's marker while a non-empty prefixed copy of it sits in
        // the same root.
        if(Files.exists(disabledCopy,LinkOption.NOFOLLOW_LINKS)&&!isRecursivelyEmpty(disabledCopy))throw new IOException(" 文件已存在于 "+disabledCopy.getFileName());
        Path marker=sourcePath.resolve(DISABLED_MARKER);
        // Enabling needs an existing empty marker; disabling needs no marker yet.
        validateMarkerChange(marker,customContentEnabled);
        markers.add(new MarkerChange(marker,customContentEnabled));
      }
    }
    // When enabling, the _dir.vpk descriptor moves last; when disabling, it moves first.
    moves.sort((a,b)->{
      if(a.descriptor!=b.descriptor)return (customContentEnabled?a.descriptor:!a.descriptor)?1:-1;
      // Moves of the same kind run in name order, ignoring case.
      return String.CASE_INSENSITIVE_ORDER.compare(a.source.getFileName().toString(),b.source.getFileName().toString());
    });
    List<Move>done=new ArrayList<>();
    List<MarkerChange>changedMarkers=new ArrayList<>();
    List<EmptyDirectoryTree>preparedTargetsDone=new ArrayList<>();
    try{
      // Each tree is recorded before it is deleted so that a tree removed only in part is still
      // restored.
      for(EmptyDirectoryTree target:preparedTargets){preparedTargetsDone.add(target);deleteEmptyDirectoryTree(target.root);}
      // Files.move without options fails if the target already exists.
      for(Move move:moves){Files.move(move.source,move.target);done.add(move);}
      for(MarkerChange marker:markers){marker.apply();changedMarkers.add(marker);}
    }catch(IOException|RuntimeException failure){
      // Rolls back in reverse order: markers, then moves, then empty targets. Rollback errors are
      // attached to the original failure as suppressed exceptions, and the original failure is
      // then rethrown.
      for(int i=changedMarkers.size()-1;i>=0;i--)try{changedMarkers.get(i).rollback();}catch(IOException rollbackFailure){failure.addSuppressed(rollbackFailure);}
      IOException rollback=null;
      for(int i=done.size()-1;i>=0;i--){Move move=done.get(i);try{Files.move(move.target,move.source);}catch(IOException e){if(rollback==null)rollback=e;else rollback.addSuppressed(e);}}
      if(rollback!=null)failure.addSuppressed(rollback);
      for(EmptyDirectoryTree target:preparedTargetsDone)try{target.restore();}catch(IOException restoreFailure){failure.addSuppressed(restoreFailure);}
      throw failure;
    }
    // Builds the result from the members rather than a new scan; renamed members get the path
    // CustomContentName.physicalName gives for the new state, and conflict is worked out again.
    Accumulator accumulator = new Accumulator(entry.name,entry.kind);
    for (Member m : entry.members) {
      File file=m.file;
      if(m.enabled!=customContentEnabled&&(!m.directory||file.getName().startsWith(DISABLED_PREFIX)))
        file=new File(m.customRoot,CustomContentName.physicalName(m.canonicalName,customContentEnabled));
      Candidate c = new Candidate(m.customRoot,file,m.canonicalName,customContentEnabled,m.directory);
      accumulator.add(c, m.descriptor);
    }
    return accumulator.finish();
  }
  /**
   * Deletes the descriptor last. Every member is checked before any deletion, but a failure part
   * way through leaves the earlier deletions in place.
   */
  public static void remove(ModEntry entry)throws IOException{
    if(entry==null)throw new IOException("模组条目不可用");
    List<Member>members=new ArrayList<>(entry.members);
    // false sorts before true, so non-descriptor members come first.
    members.sort((a,b)->Boolean.compare(a.descriptor,b.descriptor));
    for(Member member:members){
      Path root=member.customRoot.toPath().toAbsolutePath().normalize();Path source=member.file.toPath().toAbsolutePath().normalize();
      if(!root.equals(source.getParent()))throw new IOException("拒绝删除以下目录之外的 mod："+root);
      if(Files.isSymbolicLink(source)||!Files.exists(source,LinkOption.NOFOLLOW_LINKS)||member.directory!=Files.isDirectory(source,LinkOption.NOFOLLOW_LINKS))throw new IOException("菜单打开时模组已变更");
    }
    for(Member member:members)deleteTree(member.file.toPath());
  }

  /**
   * Deletes children before their directory. NOFOLLOW_LINKS means a symbolic link inside is
   * removed itself and its target is left untouched.
   */
  private static void deleteTree(Path path)throws IOException{
    if(Files.isDirectory(path,LinkOption.NOFOLLOW_LINKS))try(DirectoryStream<Path>children=Files.newDirectoryStream(path)){
      for(Path child:children)deleteTree(child);
    }
    Files.deleteIfExists(path);
  }
  private static void validateMarkerChange(Path marker,boolean enabled)throws IOException{
    // Only a zero-byte regular file that is not a link may be deleted as a marker.
    if(enabled){if(!Files.isRegularFile(marker,LinkOption.NOFOLLOW_LINKS)||Files.size(marker)!=0)throw new IOException("无效的禁用标记："+marker);}
    else if(Files.exists(marker,LinkOption.NOFOLLOW_LINKS))throw new IOException("菜单打开时模组已变更");
  }

  private static boolean endsWithIgnoreCase(String value,String suffix){
    return value.length()>=suffix.length()&&value.regionMatches(true,value.length()-suffix.length(),suffix,0,suffix.length());
  }

  /**
   * True only for a directory tree whose every entry is a directory; any file or symbolic link,
   * even at the top, gives false.
   */
  private static boolean isRecursivelyEmpty(Path path)throws IOException{
    if(Files.isSymbolicLink(path)||!Files.isDirectory(path))return false;
    try(DirectoryStream<Path>children=Files.newDirectoryStream(path)){
      for(Path child:children)if(!isRecursivelyEmpty(child))return false;
      return true;
    }
  }
  private static EmptyDirectoryTree snapshotEmptyDirectoryTree(Path root)throws IOException{
    ArrayList<Path>directories=new ArrayList<>();
    collectEmptyDirectories(root,directories);
    return new EmptyDirectoryTree(root,directories);
  }
  /**
   * Adds each directory before its children and throws on any file or link, so a tree that has
   * changed since it was checked is not recorded.
   */
  private static void collectEmptyDirectories(Path path,List<Path>directories)throws IOException{
    if(Files.isSymbolicLink(path)||!Files.isDirectory(path))throw new IOException("拒绝移除非空自定义目标 "+path);
    directories.add(path);
    try(DirectoryStream<Path>children=Files.newDirectoryStream(path)){
      for(Path child:children)collectEmptyDirectories(child,directories);
    }
  }
  /**
   * Deletes children first and throws on any file or link, so only directories are removed.
   */
  private static void deleteEmptyDirectoryTree(Path path)throws IOException{
    if(Files.isSymbolicLink(path)||!Files.isDirectory(path))throw new IOException("拒绝移除非空自定义目标 "+path);
    try(DirectoryStream<Path>children=Files.newDirectoryStream(path)){
      for(Path child:children)deleteEmptyDirectoryTree(child);
    }
    Files.delete(path);
  }

}
