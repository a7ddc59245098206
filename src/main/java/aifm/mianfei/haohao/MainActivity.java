/*
 * Shows a web page in a WebView and runs a repeating ad countdown. The page address is cut from
 * between two marker strings in a fetched HTML page. onCreate sets up the WebView, shows a
 * floating banner, starts the countdown and launches MyTask, whose result arrives in mHandler as
 * message 0. handleStr then loads the extracted address or a fixed fallback. A Timer thread
 * decrements allTimerCount1 every second and posts to handler1, which shows an interstitial at
 * zero; the ad listener restarts the countdown on failure, close or click. Long-pressing an image
 * opens a dialog that hands its URL to FileDownLoad to save it or set it as wallpaper.
 */
package aifm.mianfei.haohao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.qhad.ads.sdk.adcore.Qhad;
import com.qhad.ads.sdk.interfaces.IQhAdEventListener;
import com.qhad.ads.sdk.interfaces.IQhInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnLongClickListener {

    WebSettings wSettings;
    WebView webView;
    // bannerContainer为广告外层Layout
    private RelativeLayout bannerContainer;
    private IQhInterstitialAd interstitialAd = null;
    // 这是接受线程中数据的类
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        // 重写这个方法,就可以在这里处理其他线程通过发消息处理过来的消息事件
        @Override
        public void handleMessage(Message msg) {
            // 这里是基于上边handler.sendEmptyMessage(-1);的判断
            if (msg.what == 0) {
                Log.e("----------------", msg.obj.toString());
                handleStr(msg.obj.toString());
            }
        }
    };

    // 广告播放间隔时间(倒计时方式)
    // 广告播放间隔总时间
    private static final int MSG_WHAT_TIME_TICK1 = 2;
    private static final int MSG_WHAT_TIME_IS_UP1 = 1;
    /**
     * Seconds left before the next interstitial: 120 ticks of one second each.
     */
    private int allTimerCount1 = 2 * 60;
    private Timer timer1 = new Timer();
    /**
     * null means no countdown is running; startTimer1 checks it so that repeated calls do not
     * schedule two tasks.
     */
    private TimerTask timerTask1 = null;
    private Handler handler1 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_TIME_TICK1:
                int time = allTimerCount1 % 60;
                break;
            case MSG_WHAT_TIME_IS_UP1:
                // 倒计时时间到,加载广告
                addAds();
                break;
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 初始化WebView
        webView = (WebView) findViewById(R.id.webView);
        // 设置WebView属性
        wSettings = webView.getSettings();
        wSettings.setBuiltInZoomControls(true);
        // 手机网页版大小合适我们的手机
        wSettings.setUseWideViewPort(true);
        wSettings.setLoadWithOverviewMode(true);
        // 设置网页可以加载JS
        wSettings.setJavaScriptEnabled(true);
        webView.setOnLongClickListener(this);

        // 设置由自己的WebView来接受网页的跳转（如果没有这句话就得launchBrowser）
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Any load error replaces the page with the bundled error asset.
                webView.loadUrl("file:///android_asset/error.html");
            }
        });
        // 广告初始化
        Qhad.showFloatbannerAd(this, "YOUR_BANNER_AD_ID", false,
                Qhad.FLOAT_BANNER_SIZE.SIZE_DEFAULT,
                Qhad.FLOAT_LOCATION.BOTTOM);
        // The countdown starts before the page is fetched, so the first interstitial comes about
        // 120 seconds after onCreate.
        startTimer1();
        // 获取第一个网址
        getHtmlSource();
    }

    // 通过网页获取
    private void getHtmlSource() {
        // A new MyTask is built on every call, because an AsyncTask instance can be executed only
        // once.
        MyTask mTask = new MyTask(mHandler);
        // 执行AsyncTask子类
        // 取出网页上写的网址
        mTask.execute("http://source.example/page.html");
    }

    // 解析网页,摘出第一个网址
    private void handleStr(String str) {
        // 现在拿到是网页源码,解析
        // 将解析过程抽取成方法
        try {
            String address = str.substring(str.indexOf("电台1软件开始")
                    + "电台1软件开始".length(), str.indexOf("电台1软件结束"));
            // 由于抽取到的网址没有http://
            webView.loadUrl("http://" + address);
        } catch (Exception e) {
            // 如果解析失败就加载默认网址
            webView.loadUrl("http://m.qingting.fm/categories/5");
        }
    }

    // 实现长按保存图片
    @Override
    public boolean onLongClick(View v) {

        WebView view = (WebView) v;
        // 获取WebView的独特类型(webView.getHitTestResult();还可以获取网页中的网址)
        WebView.HitTestResult hr = view.getHitTestResult();
        // Only plain images and linked images go on to the dialog; every other hit type returns
        // false and is left to the WebView.
        int type = hr.getType();
        // 5为图片类型,8为带链接的图片类型
        if (type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // 说明长按的是图片
            // 获取图片地址
            final String imageUrl = hr.getExtra();
            // Only URLs starting with http open the dialog; data or file image URLs fall through
            // and return false.
            if (imageUrl.startsWith("http")) {

                // 弹出一个保存的对话框
                View v2 = getLayoutInflater().inflate(R.layout.dialog_layout,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog uses a custom layout whose two views each start a download, one to
                // save and one to set the wallpaper, and then dismiss the dialog.
                final AlertDialog alertDialog = builder.setView(v2).create();
                v2.findViewById(R.id.save_tv).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // 下载图片
                                downLoad(imageUrl, false);
                                alertDialog.dismiss();
                            }
                        });
                v2.findViewById(R.id.wall_tv).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 下载图片并设置壁纸
                                downLoad(
                                        imageUrl, true);
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
                return true;
            }
        }
        return false;
    }

    private void downLoad(String imageUrl, boolean wall) {
        // The screen size is passed on and later used as the wallpaper's desired dimensions.
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        // A new FileDownLoad is made on each press, and each one registers its own receiver, so
        // several downloads are tracked independently.
        FileDownLoad load = new FileDownLoad(this, imageUrl, "png",
                displayWidth, displayHeight, wall);
        // The image URL itself becomes the notification title.
        load.enqueue(this, imageUrl, "图片下载");
    }

    // 按下返回键不退出而是返回上个界面,在按返回退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handled becomes true only when the WebView went back; other keys and the exit-dialog
        // branch return false.
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // 4
            if (webView.canGoBack()) {
                // 如果可以返回就返回上一个页面,否则退出程序
                webView.goBack();
                handled = true;
            } else {
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定退出吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The activity is finished only on confirm; the cancel button just
                                // closes the dialog.
                                finish();
                            }
                        }).setNegativeButton("取消", null).show();
            }
            break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /*
     * 广告方法
     */
    // 启动广告播放间隔计时器
    private void startTimer1() {
        if (timerTask1 == null) {
            allTimerCount1 = 2 * 60;
            timerTask1 = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's thread, so it only decrements the count and posts to
                    // handler1 rather than touching the UI.
                    allTimerCount1--;
                    handler1.sendEmptyMessage(MSG_WHAT_TIME_TICK1);
                    // stopTimer1 called here cancels this same task and clears timerTask1, so a
                    // later startTimer1 can schedule a fresh task on the same Timer.
                    if (allTimerCount1 <= 0) {
                        // 倒计时时间到，取消倒计时任务
                        handler1.sendEmptyMessage(MSG_WHAT_TIME_IS_UP1);
                        // 关闭定时器，准备让下一个广告可以进来
                        stopTimer1();
                    }
                }
            };
            // timer安排定时执行timerTask，延迟1000毫秒后每隔1000毫秒执行一次
            timer1.schedule(timerTask1, 1000, 1000);
        }
    }

    // 取消广告播放间隔计时器
    private void stopTimer1() {
        if (timerTask1 != null) {
            timerTask1.cancel();
            timerTask1 = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 退出时关闭广告计时器
    @Override
    protected void onDestroy() {
        // Cancelling the Timer stops further ticks. Clearing handler1 drops tick or time-up
        // messages already posted, so addAds cannot run after destroy.
        timer1.cancel();
        handler1.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 广告添加
    private void addAds() {
        // 弹屏广告

        // 调用接口对象
        interstitialAd = Qhad.showInterstitial(this, "YOUR_INTERSTITIAL_AD_ID", false);
        // 监听interstitialAd
        interstitialAd.setAdEventListener(new IQhAdEventListener() {

            @Override
            public void onAdviewIntoLandpage() {
            }

            @Override
            public void onAdviewGotAdSucceed() {
            }

            // Restarting here, and on close or click, begins the next 120-second countdown. On
            // success nothing restarts until the ad is closed or clicked.
            @Override
            public void onAdviewGotAdFail() {
                // 广告获取失败，重新开始计时
                startTimer1();
            }

            @Override
            public void onAdviewRendered() {
            }

            @Override
            public void onAdviewDismissedLandpage() {
            }

            @Override
            public void onAdviewDestroyed() {
                Log.e("Qhad", "onAdviewDestroyed");
            }

            @Override
            public void onAdviewClosed() {
                Log.e("Qhad", "onAdviewClosed");
                startTimer1();
            }

            @Override
            public void onAdviewClicked() {
                Log.e("Qhad", "onAdviewClicked");
                startTimer1();
            }
        });
    }
}
