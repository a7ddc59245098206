/*
 * Downloads one file through the system DownloadManager and, when it finishes, either shows a
 * saved toast or decodes the image and sets it as the wallpaper. The constructor registers a
 * completion receiver and builds the whole request. enqueue then submits that request and stores
 * the returned id, which the receiver compares against each completion broadcast to find its own
 * download. On the first matching broadcast the receiver unregisters itself and looks up the local
 * URI of the successful download. It then passes that URI to setWallpaper, which uses the path
 * computed in the constructor whenever one was set.
 */
package aifm.mianfei.haohao;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 文件下载
 */
public class FileDownLoad {
    private DownloadManager manager;
    private DownloadManager.Request request;
    /**
     * Id of the queued download, 0 until enqueue runs; RequestCompleteReceiver matches each
     * completion broadcast against it.
     */
    private long id;
    /**
     * Registered in the constructor and set to null by onReceive once it has been unregistered.
     */
    private RequestCompleteReceiver completeReceiver;
    private int desiredMinimumWidth;// 壁纸设置时会用到屏幕的宽高
    private int desiredMinimumHeight;
    private boolean wall;// 是否设置壁纸
    private String type;// 文件类型
    /**
     * Set only when external storage is mounted at construction; otherwise it stays null and
     * setWallpaper falls back to the path it is handed.
     */
    private String pathStr;// 下载文件的路径
    private Context mcontext;

    public FileDownLoad(Context context, String url, String type, int desiredMinimumWidth,
            int desiredMinimumHeight, boolean wall) {
        super();
        this.mcontext = context;
        this.wall = wall;
        this.desiredMinimumWidth = desiredMinimumWidth;
        this.desiredMinimumHeight = desiredMinimumHeight;
        // The receiver is registered here, before enqueue can run, so it is already listening when
        // this download completes.
        completeReceiver = new RequestCompleteReceiver();
        // 注册下载完成的广播接收者，并注册action
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.type = type;
        manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(url));
        // 设置可用的网络类型：WIFI和移动网络
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // honeycomb是在Android3.0中的版本名
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setVisibleInDownloadsUi(true);
        // The destination and pathStr are set only when storage is mounted; otherwise
        // DownloadManager picks the location and the receiver resolves the path later from the
        // local URI.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!file.exists()) {
                file.mkdirs();
            }
            Log.e("TAG", file.getAbsolutePath());
            // 获取图片名称
            String fileName = url.substring(url.lastIndexOf("/"));
            pathStr = file.getAbsolutePath() + "/" + fileName;
            Log.e("图片下载路径", pathStr);
            // 指定下载文件路径，参数1：指定路径参数2：下载的文件的名字
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        }

        // The MIME type comes from the URL's extension: pic.jpg gives jpg and then image/jpeg. An
        // unknown or missing extension passes null to setMimeType.
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(extensionFromUrl);
        request.setMimeType(mimeTypeFromExtension);
    }

    /**
     * 下载
     * 
     * @param context
     */
    public void enqueue(Context context, String VisibleTitle, String VisibleDescription) {
        // A nonzero id means this instance already queued the same Request. That download is
        // removed first, so each instance has at most one download outstanding.
        if (id != 0) {
            // 删除之前的下载任务
            manager.remove(id);
            id = 0;
        }
        // 设置在通知栏上的显示
        request.setTitle(VisibleTitle);
        request.setDescription(VisibleDescription);
        // 加入下载队列
        id = manager.enqueue(request);
    }

    /**
     * 下载完成广播接收者
     */
    class RequestCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without the extra reads as 0, which matches only if enqueue has not
                // yet set id.
                long id2 = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Broadcasts for other downloads fall through, and the receiver stays registered
                // for this one.
                if (id2 == id) { // 此下载任务完成
                    // 删除广播接收者
                    context.unregisterReceiver(completeReceiver);
                    completeReceiver = null;

                    // 查询已下载完成的文件信息
                    DownloadManager.Query query = new DownloadManager.Query(); // 创建DownloadManager的查询Query
                    query.setFilterById(id); // 过滤条件，只查此下载任务
                    // Because of this status filter a failed download yields an empty cursor, so
                    // localUri stays empty and the method returns below.
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL); // 过滤条件，根据下载状态进行过滤
                    Cursor cursor = manager.query(query); // 执行查询
                    String localUri = "";
                    if (cursor.moveToFirst()) {
                        localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)); // 获取下载文件本地地址
                    }
                    cursor.close();
                    if (TextUtils.isEmpty(localUri)) {
                        return; // 下载失败
                    }

                    if (wall) {
                        // When storage is mounted, setWallpaper uses pathStr from the constructor
                        // and ignores localUri. Otherwise the URI is first resolved to a file
                        // path.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            setWallpaper(localUri);
                        } else {
                            File file = new File(getFilePathFromUri(context, Uri.parse(localUri)));
                            setWallpaper(file.getAbsolutePath());
                        }
                    } else {
                        // 下载图片
                        Toast.makeText(mcontext, "图片已保存", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    /*
     * 用下载的图片设置壁纸
     */
    private void setWallpaper(String localUri) {
        try {
            Bitmap bitMap = null;
            // pathStr takes priority; localUri is used only when the constructor left pathStr
            // unset, and it is then kept in pathStr.
            if (TextUtils.isEmpty(pathStr)) {
                pathStr = localUri;
            }
            bitMap = BitmapFactory.decodeFile(pathStr);
            // The screen dimensions passed in by the caller are offered as a size hint before the
            // bitmap is set.
            WallpaperManager.getInstance(mcontext).suggestDesiredDimensions(desiredMinimumWidth, desiredMinimumHeight);
            WallpaperManager.getInstance(mcontext).setBitmap(bitMap);
            Toast.makeText(mcontext, "壁纸设置成功", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mcontext, "壁纸设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * 获取storage设备中图片路径
     */
    public String getFilePathFromUri(Context c, Uri fileUri) {
        String fileName = null;
        // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
        if ("content".equals(fileUri.getScheme())) {
            String[] filePathColumn = {Media.DATA};
            ContentResolver contentResolver = c.getContentResolver();
            Cursor cursor = contentResolver.query(fileUri, filePathColumn, null, null, null);

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            fileName = cursor.getString(columnIndex);
            cursor.close();

            // 以 file:// 开头的
        } else if ("file".equals(fileUri.getScheme())) {
            fileName = new File(fileUri.getPath()).getAbsolutePath();
        }
        return fileName;
    }

}
