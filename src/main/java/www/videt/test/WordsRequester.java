/*
 * Fetches the text to read aloud while recording for one file code, using an asynchronous GET, and
 * reports the outcome on the main thread. A network failure calls onFailure. A non-2xx status, a
 * body that is not JSON, or a code other than "1" calls onError. Otherwise onWords receives the
 * words field, or null when the reply has none.
 */
package www.videt.test;

import android.os.Handler;
import android.os.Looper;

import com.miririx.baodai.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 按文件编码获取录制时要朗读的话术：GET {服务器}words?fileCode=xxx，应答 {"code":"1","words":"..."}
 */
public class WordsRequester {
    /**
     * One client is shared by all instances, so they share its connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp calls back on its own worker thread, and posting through this handler lets the
     * callback touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        /** 获取到话术（应答中没有话术时为 null） */
        void onWords(String wordList);

        /** 服务器应答出错 */
        void onError();

        /** 网络请求失败 */
        void onFailure();
    }

    public void request(final Callback callback, String fileCode) {
        Request request = new Request.Builder()
                .url(AppConfig.getServerHost() + "words?fileCode=" + fileCode)
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String words = null;
                boolean ok = false;
                try {
                    if (response.isSuccessful()) {
                        // The body can be read only once, and string() consumes it.
                        JSONObject json = new JSONObject(response.body().string());
                        ok = "1".equals(json.optString("code"));
                        if (ok && json.has("words")) {
                            words = json.getString("words");
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Read and parse errors are reported the same way as a bad code.
                    ok = false;
                } finally {
                    // Closing in finally releases the connection on every path, including a
                    // non-2xx status whose body is never read.
                    response.close();
                }
                // The anonymous Runnable can only capture final variables, so the results are
                // copied here.
                final boolean success = ok;
                final String result = words;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onWords(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }
}
