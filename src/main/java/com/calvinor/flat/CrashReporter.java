/*
 * Collects diagnostics into a private files directory: an uncaught-exception hook writes Java
 * crash reports, a scan of the platform's recorded process exits archives the abnormal ones as
 * text reports (native traces saved beside them), and environment variables expose the directory
 * and version string to the process. Every report passes through writeAtomically, so no
 * half-written file appears under its final name. Two preference longs carry state across
 * launches: the newest exit timestamp already scanned and the banner-seen watermark. scan runs the
 * steps in order: archive new exits, prune the directory, then list reports against the banner
 * watermark.
 */
package com.calvinor.flat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 诊断采集：进程内 Java 崩溃 hook、ApplicationExitInfo 扫描存档、环境变量导出。 */
final class CrashReporter {
    private static final String TAG="GDroid";
    final static String PREFS="diagnostics";
    /**
     * Byte cap for a single exit trace: 1<<20 = 1,048,576; a trace read back at exactly this
     * length is reported as truncated.
     */
    final static int TRACE_CAP=1<<20;
    //诊断用的单个后台守护线程
    final static ExecutorService EXECUTOR=Executors.newSingleThreadExecutor(r->{
        Thread t=new Thread(r,"GDroid-diagnostics");t.setDaemon(true);return t;});
    /**
     * Preference keys in the PREFS file; both hold millisecond timestamps.
     */
    final static String EXIT_LAST_SEEN="exit_last_seen",BANNER_SEEN="banner_seen";
    /**
     * Guarded by the synchronized install, so a second call never chains the handler onto itself.
     */
    private static boolean installed;

    private CrashReporter(){}

    /**
     * Called before every read or write; a failed mkdirs is only logged, so later writes into the
     * directory may then throw.
     */
    public static File dir(Context c){
        File d=new File(c.getFilesDir(),"diagnostics");
        if(!d.isDirectory()&&!d.mkdirs())Log.w(TAG,"无法创建 "+d);
        return d;
    }
    //版本与设备串：报告文件头共用
    public static String appVersion(){return "0.1.30（74）正式版";}

    public static String device(){
        return Build.MANUFACTURER+" "+Build.MODEL+" ("+Build.DEVICE+"），Android "+Build.VERSION.RELEASE+" / API "+Build.VERSION.SDK_INT;}

    //Java 侧崩溃：写 java-crash-*.txt 后交回原处理器
    public static synchronized void install(Context c){
        if(installed)return;
        installed=true;
        final File d=dir(c);
        // Application.getProcessName needs API 28; older devices fall back to the package name,
        // which is only the main process's name.
        final String proc=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?Application.getProcessName():c.getPackageName();
        // The previous handler is captured once here so the new one can hand the crash on after
        // writing its report.
        final Thread.UncaughtExceptionHandler prev=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t,e)->{
            try{
                long now=System.currentTimeMillis();
                // The file name carries the crash time in millis; any failure while writing is
                // swallowed so the previous handler still runs.
                writeAtomically(new File(d,"java-crash-"+now+".txt"),javaCrashReport(
                    appVersion(),proc,t.getName(),t.getId(),device(),now,e).getBytes(StandardCharsets.UTF_8));
            }catch(Throwable ignored){}
            // Without a previous handler the process is killed outright with exit code 10, so it
            // never keeps running after an uncaught exception.
            if(prev!=null)prev.uncaughtException(t,e);
            else{android.os.Process.killProcess(android.os.Process.myPid());System.exit(10);}
        });
    }

    public static String javaCrashReport(String app,String proc,String thread,long threadId,
            String device,long time,Throwable e){
        // The full printStackTrace output, causes included, forms the report body after a blank
        // line.
        StringWriter w=new StringWriter();e.printStackTrace(new PrintWriter(w));
        return " GDroid Java 崩溃\n应用："+app
            +"\nprocess: "+proc+"\nthread: "+thread+" ("+threadId+")\ntime: "
            +ExitReasons.time(time)+" ("+time+")\ndevice: "+device
            +"\n\n"+w;
    }

    //先写 .part 并 sync，再重命名为目标文件
    public static void writeAtomically(File f,byte[]data)throws IOException{
        // The data is fsynced to the .part file before the rename, so the target name only ever
        // points at complete contents.
        File part=new File(f.getPath()+".part");
        try(FileOutputStream o=new FileOutputStream(part)){
            o.write(data);o.flush();o.getFD().sync();}
        // On a failed rename the .part file stays behind and the caller gets an IOException.
        if(!part.renameTo(f))throw new IOException("重命名 "+part);
    }

    //诊断目录和版本串导出为环境变量
    public static void exportEnvironment(Context c){
        // Os.setenv changes this process's own environment, so code that reads the environment
        // later in the same process sees these values; the third argument overwrites existing
        // values.
        try{Os.setenv("CALVINOR_DIAG_DIR",dir(c).getAbsolutePath(),true);
            Os.setenv("CALVINOR_APP_VERSION",appVersion(),true);
            Os.unsetenv("CALVINOR_DEBUG_APP");
        }catch(Exception e){Log.w(TAG,"诊断环境",e);}
    }

    //写干净退出标记后正常退出
    public static void exitNormally(Context c){
        markCleanExit(c);
        System.exit(0);
    }

    //干净退出标记：按 pid 记录退出时间
    public static void markCleanExit(Context c){
        // The file is named by the current pid; cleanExitMarkers reads these markers back so a
        // later exit record with that pid can be matched and judged by ExitReasons.cleanExit.
        try{File f=new File(dir(c),"clean-exit-"+android.os.Process.myPid());
            writeAtomically(f,Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }catch(Exception e){Log.w(TAG,"干净退出标记",e);}
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static ExitReasons.Record record(ApplicationExitInfo i){
        return new ExitReasons.Record(i.getTimestamp(),i.getPid(),i.getProcessName(),i.getReason(),
            i.getStatus(),i.getImportance(),i.getPss(),i.getRss(),i.getDescription());}

    private static List<ApplicationExitInfo> exits(Context c,int max){
        // ApplicationExitInfo exists only from API 30; below that, and on a null list or any
        // exception, callers get an empty list instead of an error.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return Collections.emptyList();
        try{
            // pid 0 asks for exits of every process of this package, at most max entries.
            List<ApplicationExitInfo>l=c.getSystemService(ActivityManager.class)
                .getHistoricalProcessExitReasons(c.getPackageName(),0,max);
            return l==null?Collections.emptyList():l;
        }catch(Exception e){Log.w(TAG,"退出原因",e);return Collections.emptyList();}
    }

    //存档上次扫描以来的异常退出；首次运行只记下水位
    public static void recordExits(Context c){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;
        SharedPreferences p=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        // -1 marks a first run, when no watermark has been stored yet.
        long last=p.getLong(EXIT_LAST_SEEN,-1L);
        List<ApplicationExitInfo>all=exits(c,10);
        // Newest timestamp among the watermark and every returned exit; e.g. last=1000 with exits
        // at 900, 1200 and 1500 gives max=1500.
        long max=Math.max(last,0);
        for(ApplicationExitInfo i:all)max=Math.max(max,i.getTimestamp());
        // On a first run the watermark is set to at least the current time and nothing is written,
        // so exits from before this code ran are never reported.
        if(last<0){p.edit().putLong(EXIT_LAST_SEEN,Math.max(max,System.currentTimeMillis())).apply();return;}
        File d=dir(c);
        Map<Integer,Long>clean=DiagnosticReports.cleanExitMarkers(d);
        String self=c.getPackageName();
        for(ApplicationExitInfo i:all){
            // Exits at or before the watermark were handled by an earlier scan; in the example
            // above the 900 entry is skipped.
            if(i.getTimestamp()<=last)continue;
            ExitReasons.Record rec=record(i);
            // Only exits that ExitReasons judges abnormal, given this package name and any
            // matching clean-exit marker, get a report.
            if(!ExitReasons.abnormal(rec,self,ExitReasons.cleanExit(rec,clean)))continue;
            // Per-exit failures are logged and the loop goes on, and the watermark below still
            // advances past the failed exit.
            try{writeExitReport(d,i,rec);}catch(Exception e){Log.w(TAG,"退出报告",e);}
        }
        if(max>last)p.edit().putLong(EXIT_LAST_SEEN,max).apply();
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void writeExitReport(File d,ApplicationExitInfo info,ExitReasons.Record r)
            throws IOException{
        String base="exit-"+r.timestamp;//同毫秒两条极罕见：pid 消歧
        // If a report with the same millisecond already exists, the pid is appended, e.g.
        // exit-1500.txt then exit-1500-4321.txt.
        if(new File(d,base+".txt").exists())base+="-"+r.pid;
        StringBuilder sb=new StringBuilder();
        sb.append("GDroid 异常退出\n应用：").append(appVersion()).append("\ndevice: ").append(device()).append("\n\n")
            .append(ExitReasons.format(r));
        byte[]b=null;
        // The trace stream may be null; then b stays null and the report holds only the formatted
        // record.
        try(InputStream in=info.getTraceInputStream()){if(in!=null)b=readCapped(in,TRACE_CAP);}
        catch(Exception e){sb.append("跟踪：无法读取（").append(e.getMessage()).append(")\n");}
        if(b!=null){
            // A native crash trace is written as raw bytes to its own .tombstone.pb file before
            // the .txt report that names it.
            if(r.reason==ApplicationExitInfo.REASON_CRASH_NATIVE){
                File tomb=new File(d,base+".tombstone.pb");
                writeAtomically(tomb,b);
                sb.append("墓碑：").append(tomb.getName()).append(" (").append(b.length)
                    .append(" 字节，Android tombstone protobuf")
                    .append(b.length>=TRACE_CAP?"，已截断":"").append(")\n");
            }else{//其余原因的跟踪按 UTF-8 文本附上
                // For every other reason the trace bytes are decoded as UTF-8 and appended after
                // the record.
                sb.append("\n---- 调用栈").append(b.length>=TRACE_CAP?"（已截断）":"").append(" ----\n")
                    .append(new String(b,StandardCharsets.UTF_8)).append('\n');
            }
        }
        writeAtomically(new File(d,base+".txt"),sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static byte[]readCapped(InputStream in,int cap)throws IOException{
        ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]buf=new byte[16384];
        // Each read asks for at most the space left under cap, so the result never exceeds cap; a
        // read of 0 or -1 ends the loop. With cap 1<<20 and 16 KiB chunks that is at most 64 full
        // reads.
        while(o.size()<cap){int n=in.read(buf,0,Math.min(buf.length,cap-o.size()));if(n<=0)break;o.write(buf,0,n);}
        return o.toByteArray();
    }

    //退出历史（新在前）及各条的分类
    public static String exitHistory(Context c){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return null;
        // Reads up to 16 exits and classifies them the same way recordExits does, but writes no
        // files and leaves the watermark untouched.
        List<ApplicationExitInfo>all=exits(c,16);
        Map<Integer,Long>clean=DiagnosticReports.cleanExitMarkers(dir(c));
        StringBuilder sb=new StringBuilder().append("ApplicationExitInfo，最新在前（")
            .append(all.size()).append(")\n");
        for(ApplicationExitInfo i:all){
            ExitReasons.Record r=record(i);
            sb.append('\n').append(ExitReasons.format(r))
                .append("分类：")
                .append(ExitReasons.abnormal(r,c.getPackageName(),ExitReasons.cleanExit(r,clean))
                    ?"abnormal":"normal")
                .append('\n');
        }
        return sb.toString();
    }

    //横幅已读水位
    public static long bannerSeen(Context c){
        // 0 when no banner has been marked seen yet.
        return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getLong(BANNER_SEEN,0L);}

    public static void markBannerSeen(Context c,long reports){
        // Stores the larger of the current time and the reports value passed in.
        c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit()
            .putLong(BANNER_SEEN,Math.max(System.currentTimeMillis(),reports)).apply();}

    //主界面扫描：存档新退出原因 + 清理 + 列目录 + 计算横幅
    public static DiagnosticReports.Report scan(Context c){
        // A failed exit scan is logged so pruning and listing still run.
        try{recordExits(c);}catch(Exception e){Log.w(TAG,"退出扫描",e);}
        File d=dir(c);DiagnosticReports.prune(d,5,
            4194304L,3,System.currentTimeMillis());
        return DiagnosticReports.bannerReport(DiagnosticReports.list(d),bannerSeen(c));
    }
}
