package com.alrotra.in;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.widget.ImageView;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.image.ImageUtil;
import com.alrotra.in.network.HttpClient;
import com.alrotra.in.network.HttpResult;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.stub.server.StoreServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchApiDebug {
    @Test public void t() throws Exception {
        StoreServer.ensureStarted();
        org.robolectric.shadows.ShadowLog.stream = System.err;
        String url = AnalyticsConfig.getAmsHost() + "/img/icon/ApiTest.png";
        HttpResult r = HttpClient.request(RuntimeEnvironment.getApplication(), url);
        System.err.println("DBG http " + r.statusCode + " len " + r.body.length + " " + r.reason);
        System.err.println("DBG decode " + ImageUtil.decodeBitmap(r.body));
        System.err.println("DBG connected " + com.alrotra.in.g.NetworkUtils.isNetworkConnected(RuntimeEnvironment.getApplication()) + " metered " + com.alrotra.in.g.NetworkUtils.isMetered() + " ctx " + com.alrotra.in.core.AppState.getContext());
        System.err.println("DBG load " + com.alrotra.in.image.AsyncImageLoader.loadDrawable(url, 0));
        ImageView v = new ImageView(RuntimeEnvironment.getApplication());
        ImageUtil.displayImage(v, url, 0);
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
        System.err.println("DBG cached " + ImageUtil.getCachedDrawable(url) + " view " + v.getDrawable() + " disk " + CacheStore.loadBytes(url));
    }
}
