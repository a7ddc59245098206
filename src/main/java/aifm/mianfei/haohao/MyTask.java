/*
 * Fetches the text of one URL on a background thread with the Apache HttpClient and passes it to
 * the handler given in the constructor. doInBackground reads the response body line by line into a
 * StringBuffer. onPostExecute runs on the main thread and sends a non-null result as a message
 * with what 0. On IOException the handler instead gets an empty message with what -1, and no
 * result message follows.
 */
package aifm.mianfei.haohao;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// 第一个为Params，他是doInBackground()的参数参数
// doInBackground()中第一个String为url
// 第三个为doInBackground()的返回值类型
public class MyTask extends AsyncTask<String, Integer, StringBuffer> {
    private Handler mHandler;
    private StringBuffer sbHTML;

    // 提醒handler来处理后续事务
    public MyTask(Handler mHandler) {
        super();
        this.mHandler = mHandler;
        sbHTML = new StringBuffer();
    }

    // 后台线程
    @Override
    protected StringBuffer doInBackground(String... params) {
        HttpClient hc = new DefaultHttpClient();
        // Only params[0] is used; any further URLs are ignored.
        HttpGet hg = new HttpGet(params[0]);
        try {
            HttpResponse hr = hc.execute(hg);
            BufferedReader br = new BufferedReader(new InputStreamReader(hr
                    .getEntity().getContent()));
            sbHTML = new StringBuffer();
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                // readLine strips line endings and nothing is put back, so a body a\nb becomes ab;
                // the marker search in MainActivity works on this joined text.
                sbHTML.append(line);
            }
            br.close();
            // 返回onPostExecute()
            return sbHTML;
        } catch (IOException e) {
            // 请求出现异常时通过handler处理
            // 告诉handler失败的消息，让他显示失败的提示
            mHandler.sendEmptyMessage(-1);
        } finally {
            // Runs on both the success and the IOException paths, after the return value has been
            // built.
            hc.getConnectionManager().shutdown();
        }
        return null;
    }

    // 接收doInBackground()的返回值，而后操作界面UI
    @Override
    protected void onPostExecute(StringBuffer result) {
        // result为doInBackground()中的返回值sb
        // 通过handler发消息，消息的内容为网页源码
        if (result != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            // obj is the StringBuffer itself; the receiver calls toString on it.
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
        super.onPostExecute(result);
    }
}
