/*
 * Builds a fixed 360×700 dp home screen in code and scales it to fit the window. Its eight tiles
 * either open an external page, do nothing, or replace the screen with a WebView pointed at the
 * backend under BASE. On creation it also starts a background thread that reads an update manifest
 * and compares its versionCode with the installed one. If the manifest is newer, it shows a dialog
 * on the UI thread. Accepting the dialog downloads the APK through DownloadManager; a receiver
 * matches the stored download id, checks the status and opens the package installer through a
 * FileProvider URI.
 */
package com.mirira.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Prefix for every backend page, the calendar image, logout and the manifest, so it must end
     * with a slash because paths are appended directly.
     */
    private static final String BASE = "https://www.school.example/diary/";
    private static final String UPDATE_JSON = BASE + "update.json";
    /**
     * The home layout is always built at this size in dp; fitDesign scales it as a whole instead
     * of reflowing it.
     */
    private static final int DESIGN_W = 360;
    private static final int DESIGN_H = 700;

    private WebView webView;
    private LinearLayout design;
    private CenterFitFrame screen;
    private DownloadManager dm;
    private BroadcastReceiver downloadReceiver;
    /**
     * Holds the id returned by enqueue, or -1 before any download; the completion receiver and
     * installDownloadedApk both rely on it.
     */
    private long pendingDownload = -1;
    /**
     * True while the WebView is the content view; onBackPressed uses it to decide between web
     * history, the home screen and leaving.
     */
    private boolean showingWeb = false;
    private final int navy = Color.rgb(8,49,151);
    private final int green = Color.rgb(13,166,83);

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Clearing fullscreen and resetting system UI visibility keep both system bars shown, so
        // the colors set next are visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().setStatusBarColor(navy);
        getWindow().setNavigationBarColor(Color.rgb(245,245,250));
        // The home screen is built first so the activity has a window by the time the asynchronous
        // update check may post its dialog.
        showHome();
        checkForUpdate();
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 42 dp is 115.5 + 0.5, truncated to 116 px.
     */
    private int dp(float v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    // Scales the fixed-size design so it fits entirely inside the available screen area
    private void fitDesign(int sw, int sh){
        // Zero sizes mean no layout has happened yet, and scaling by 0 would make the design
        // invisible.
        if(design == null || sw <= 0 || sh <= 0) return;
        // The smaller ratio is used on both axes so nothing is cropped. At density 3 on a
        // 1080×2000 px frame, the design is 1080×2100 px, so sx is 1.0 and sy is about 0.952; both
        // become 0.952 and side margins appear. The default pivot is the view centre, which keeps
        // the design centred.
        float sx = (float)sw / dp(DESIGN_W), sy = (float)sh / dp(DESIGN_H);
        float s = Math.min(sx, sy);
        design.setScaleX(s); design.setScaleY(s);
    }
    /**
     * A border is drawn only when st is non-zero, so passing 0 gives a plain rounded fill; the
     * radius is given in dp.
     */
    private GradientDrawable bg(int c, int st, int r){ GradientDrawable g = new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); if(st != 0) g.setStroke(dp(1), st); return g; }
    private TextView text(String s, int sp, int c, boolean bold){
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false);
        if(bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(dp(3),dp(1),dp(3),dp(1)); return t;
    }

    private void showHome(){
        showingWeb = false;
        // Every call rebuilds the whole tree and replaces screen and design, so returning from the
        // WebView discards it and any page state.
        screen = new CenterFitFrame(); screen.setBackgroundColor(Color.WHITE); setContentView(screen);
        design = new LinearLayout(this); design.setOrientation(LinearLayout.VERTICAL); design.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams designParams = new FrameLayout.LayoutParams(dp(DESIGN_W), dp(DESIGN_H), Gravity.CENTER); screen.addView(design, designParams);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8),0,dp(8),0); top.setBackgroundColor(navy);
        TextView menu = text("☰",22,Color.WHITE,true); TextView title = text("দৈনিক ডায়েরি",21,Color.WHITE,true); TextView bell = text("♟",21,Color.WHITE,true);
        top.addView(menu,new LinearLayout.LayoutParams(dp(40),ViewGroup.LayoutParams.MATCH_PARENT)); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); top.addView(bell,new LinearLayout.LayoutParams(dp(36),ViewGroup.LayoutParams.MATCH_PARENT)); design.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(42)));

        LinearLayout id = new LinearLayout(this); id.setGravity(Gravity.CENTER); id.setOrientation(LinearLayout.VERTICAL); id.setPadding(dp(4),dp(2),dp(4),dp(1));
        // A missing or unreadable asset is ignored, leaving an empty 78 dp square.
        ImageView logo = new ImageView(this); try(InputStream in=getAssets().open("madrasah_logo.jpg")){logo.setImageDrawable(Drawable.createFromStream(in,null));}catch(Exception e){} logo.setScaleType(ImageView.ScaleType.FIT_CENTER); id.addView(logo,new LinearLayout.LayoutParams(dp(78),dp(78)));
        id.addView(text("দৈনিক ডায়েরি অ্যাপ",22,navy,true));
        id.addView(text("নমুনা শিক্ষা প্রতিষ্ঠান",16,navy,true));
        design.addView(id,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(158)));

        TextView date = text("▣  আজকের তারিখ : "+banglaDate(),15,Color.WHITE,true); date.setSingleLine(true); date.setBackground(bg(green,0,28));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40)); dl.setMargins(dp(7),dp(2),dp(7),dp(5)); design.addView(date,dl);

        // Height 0 with weight 1 gives the grid whatever the fixed rows leave: 700 − 42 − 158 −
        // (40 + 7 margin) − 30 = 423 dp.
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(dp(5),0,dp(5),dp(2)); design.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // icon, label, subtitle, background color, icon color, module key
        String[][] items={
           {"▦","আজকের ডায়েরি","নূরানী বিভাগ","#B7D9FA","#0A3298","আজকের ডায়েরি"},
           {"✎","নতুন ডায়েরি লিখুন","","#D8F7C8","#164B22","নতুন ডায়েরি লিখুন"},
           {"☷","মাসিক তথ্য বহি","হিফজ বিভাগ","#E6D1FA","#32108D","সকল ডায়েরি দেখুন"},
           {"▥","একাডেমিক ক্যালেন্ডার","","#FFE0B0","#A83208","একাডেমিক ক্যালেন্ডার"},
           {"⚙","সেটিংস","","#BDF3DD","#075A55","সেটিংস"},
           {"ⓘ","আমাদের সম্পর্কে","","#F8C7D1","#7B123B","আমাদের সম্পর্কে"},
           {"?","মতামত","","#E8C8F8","#43109A","মতামত"},
           {"⇥","লগআউট","","#B7D9FA","#07529A","লগআউট"}
        };
        // k = r*2 + c walks items row by row, so row 2, column 1 is k = 5, the sixth entry; items
        // must hold exactly eight rows or indexing fails.
        for(int r=0;r<4;r++){ LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); for(int c=0;c<2;c++){ int k=r*2+c; LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(dp(3),dp(3),dp(3),dp(3)); card.setBackground(bg(Color.parseColor(items[k][3]),Color.rgb(150,190,215),14)); card.addView(text(items[k][0],25,Color.parseColor(items[k][4]),true),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); LinearLayout twoLine=new LinearLayout(this); twoLine.setOrientation(LinearLayout.VERTICAL); twoLine.setGravity(Gravity.CENTER);
             // Tiles without a subtitle get 15 sp instead of 14, using the space a second line
             // would take.
             TextView main=text(items[k][1], items[k][2].isEmpty()?15:14, navy,true); main.setSingleLine(true); twoLine.addView(main,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
             if(!items[k][2].isEmpty()){TextView sub=text(items[k][2],11,navy,true);sub.setSingleLine(true);twoLine.addView(sub,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
             card.addView(twoLine,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
             // The click passes column 5, not the label, and for the third tile the two differ.
             // openBackend compares against these keys, so they must match its strings exactly.
             LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); lp.setMargins(dp(2),dp(2),dp(2),dp(2));row.addView(card,lp); String module=items[k][5]; card.setOnClickListener(v->openBackend(module)); }}

        LinearLayout foot=new LinearLayout(this); foot.setOrientation(LinearLayout.HORIZONTAL); foot.setGravity(Gravity.CENTER_VERTICAL); foot.setPadding(dp(7),0,dp(7),0); foot.setBackgroundColor(navy);
        TextView copy=text("© ২০২৬ নমুনা শিক্ষা প্রতিষ্ঠান",9,Color.WHITE,true); copy.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); copy.setSingleLine(true);
        // Failure to open the link, such as no app handling it, is caught and reported with a
        // toast instead of crashing.
        TextView dev=text("Developed By devstudio.example",9,Color.WHITE,true); dev.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); dev.setSingleLine(true); dev.setPaintFlags(dev.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG); dev.setOnClickListener(v->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.devstudio.example")));}catch(Exception e){Toast.makeText(this,"ওয়েবসাইট খোলা যাচ্ছে না",Toast.LENGTH_SHORT).show();}});
        foot.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); foot.addView(dev,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT)); design.addView(foot,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(30)));
        // Posting waits until after the first layout, so the frame has real dimensions; later
        // changes arrive through onSizeChanged.
        screen.post(()->fitDesign(screen.getWidth(),screen.getHeight()));
    }
    /**
     * Month names come from the platform's locale data for bn-BD.
     */
    private String banglaDate(){ return new SimpleDateFormat("dd MMMM yyyy",new Locale("bn","BD")).format(new Date()); }

    /**
     * Chooses between three outcomes by exact string match on the tile key: no action, an external
     * page, or a WebView load.
     */
    private void openBackend(String item){
        // Settings and feedback tiles have no action
        if(item.equals("সেটিংস") || item.equals("মতামত")){
            return;
        }
        if(item.equals("আমাদের সম্পর্কে")){
            try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/schoolpage/")));}catch(Exception e){Toast.makeText(this,"Facebook খোলা যাচ্ছে না",Toast.LENGTH_SHORT).show();}
            return;
        }
        // From here on the WebView replaces the home screen, so the flag lets the back button
        // return to it.
        showingWeb = true;
        // A new WebView is made on each tap; any earlier one is dropped along with its history.
        webView = new WebView(this); WebSettings s=webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser. Third-party cookies are enabled for this view only.
        CookieManager cm=CookieManager.getInstance(); cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(webView,true); webView.setWebViewClient(new WebViewClient()); setContentView(webView);
        // Fallback for keys not listed below; every tile key that gets past the early returns is
        // listed.
        String page="dashboard";
        if(item.equals("আজকের ডায়েরি")) page="today_diary";
        else if(item.equals("নতুন ডায়েরি লিখুন")) page="new_diary";
        else if(item.equals("সকল ডায়েরি দেখুন")) page="all_diaries";
        else if(item.equals("একাডেমিক ক্যালেন্ডার")){webView.loadUrl(BASE+"calender.jpg");return;}
        else if(item.equals("লগআউট")){webView.loadUrl(BASE+"logout.php");return;}
        // For example, the first tile loads BASE + "index.php?page=today_diary".
        webView.loadUrl(BASE+"index.php?page="+page);
    }

    /**
     * From API 28 the long version code is read and narrowed to int. Any failure yields 0, so a
     * manifest with any positive code counts as newer.
     */
    private int getInstalledVersionCode(){
        try{
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        }catch(Exception e){return 0;}
    }
    private void checkForUpdate(){
        // Network access runs on a separate thread because Android throws
        // NetworkOnMainThreadException for it on the main thread.
        new Thread(()->{
            HttpURLConnection c=null;
            try{
                // Timestamp parameter avoids a cached copy of the update manifest
                c=(HttpURLConnection)new URL(UPDATE_JSON+"?t="+System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // The whole manifest is read into memory before parsing.
                InputStream in=c.getInputStream(); ByteArrayOutputStream o=new ByteArrayOutputStream(); byte[]b=new byte[2048]; int n;
                while((n=in.read(b))!=-1) o.write(b,0,n);
                JSONObject j=new JSONObject(o.toString("UTF-8"));
                int oldv=getInstalledVersionCode();
                // A missing versionCode becomes 0 and never beats an installed code of 0 or more.
                // With installed 5 and manifest 6, the dialog is shown.
                int newv=j.optInt("versionCode",0);
                if(newv > oldv){
                    String vn=j.optString("versionName","নতুন");
                    String url=j.optString("apkUrl","");
                    String notes=j.optString("releaseNotes","নতুন আপডেট পাওয়া গেছে।");
                    boolean force=j.optBoolean("forceUpdate",false);
                    // Dialogs must be built on the UI thread; the values are captured as
                    // effectively final locals.
                    runOnUiThread(()->showUpdateDialog(vn,url,notes,force));
                }
            }catch(Exception ignored){}
            finally{ if(c!=null) c.disconnect(); }
        }).start();
    }

    private void showUpdateDialog(String vn,String url,String notes,boolean force){
        // The request may finish after the activity has begun closing, so no dialog is attached to
        // a window that is going away.
        if(isFinishing()) return;
        AlertDialog.Builder b=new AlertDialog.Builder(this)
            .setTitle("নতুন আপডেট পাওয়া গেছে")
            .setMessage("নতুন ভার্সন: "+vn+"\n\n"+notes+"\n\nআপডেট করবেন?")
            .setPositiveButton("আপডেট করুন", (d,w)->downloadUpdate(url));
        // A forced update has no negative button and cannot be cancelled, so the only way out of
        // the dialog is to start the download.
        if(!force) b.setNegativeButton("পরে", (d,w)->d.dismiss());
        b.setCancelable(!force);
        b.show();
    }

    private void downloadUpdate(String url){
        try{
            // Only APKs hosted on the app's own site are accepted
            if(url==null || !url.startsWith("https://www.school.example/")){
                new AlertDialog.Builder(this).setMessage("আপডেট লিংক সঠিক নয়।").setPositiveButton("ঠিক আছে", null).show();
                return;
            }
            // Kept in a field because installDownloadedApk queries the same manager after the
            // broadcast.
            dm=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request r=new DownloadManager.Request(Uri.parse(url));
            r.setTitle("দৈনিক ডায়েরি আপডেট");
            r.setDescription("নতুন সংস্করণ ডাউনলোড হচ্ছে...");
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved under a fixed name in the app-specific downloads folder; installDownloadedApk
            // rebuilds the same path, so the two names must stay in step.
            r.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "diary-update.apk");
            pendingDownload=dm.enqueue(r);
            downloadReceiver=new BroadcastReceiver(){ @Override public void onReceive(Context x,Intent i){
                long id=i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                // DOWNLOAD_COMPLETE is sent for every finished download, so ids other than the one
                // just enqueued are ignored.
                if(id!=pendingDownload) return;
                // Unregistering here makes the receiver act once; a failure, such as it already
                // being removed, is ignored.
                try{unregisterReceiver(this);}catch(Exception ignored){}
                installDownloadedApk();
            }};
            // From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED limits which
            // senders can reach the receiver.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Toast.makeText(this,"আপডেট ডাউনলোড শুরু হয়েছে",Toast.LENGTH_LONG).show();
        }catch(Exception e){Toast.makeText(this,"ডাউনলোড শুরু করা যায়নি",Toast.LENGTH_LONG).show();}
    }

    private void installDownloadedApk(){
        try{
            boolean ok=false; Cursor c=dm.query(new DownloadManager.Query().setFilterById(pendingDownload));
            // An empty cursor leaves ok false, so a removed download is reported as a failure.
            if(c!=null&&c.moveToFirst()) ok=c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL;
            if(c!=null)c.close();
            if(!ok){Toast.makeText(this,"আপডেট ডাউনলোড ব্যর্থ হয়েছে",Toast.LENGTH_LONG).show();return;}
            // From API 26 the app needs the per-app install permission. Nothing resumes after the
            // settings screen opens, so the user must tap update again.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()){
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName())));
                Toast.makeText(this,"Install unknown apps অনুমতি চালু করে আবার আপডেট দিন।", Toast.LENGTH_LONG).show();
                return;
            }
            File f=new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"diary-update.apk");
            // The authority must match a FileProvider declared under that name, or getUriForFile
            // throws and the catch shows the failure toast.
            Uri u= FileProvider.getUriForFile(this,getPackageName()+".fileprovider",f);
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(u,"application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i);
        }catch(Exception e){Toast.makeText(this,"ইনস্টল চালু করা যায়নি",Toast.LENGTH_LONG).show();}
    }
    /**
     * The receiver is still registered if the download has not completed; unregistering twice
     * throws, so that error is swallowed.
     */
    @Override protected void onDestroy(){ if(downloadReceiver!=null){try{unregisterReceiver(downloadReceiver);}catch(Exception e){}} super.onDestroy(); }
    /**
     * Back first walks web history, then returns to the rebuilt home screen, and only leaves the
     * activity from home.
     */
    @Override public void onBackPressed(){ if(showingWeb&&webView!=null&&webView.canGoBack()) webView.goBack(); else if(showingWeb) showHome(); else super.onBackPressed(); }
    /**
     * Rescales the design whenever the frame's size changes, such as after a window resize.
     */
    private class CenterFitFrame extends FrameLayout { CenterFitFrame(){super(MainActivity.this);} @Override protected void onSizeChanged(int w,int h,int ow,int oh){ super.onSizeChanged(w,h,ow,oh); fitDesign(w,h); } }
}
