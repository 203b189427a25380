package net.velnebex.passport.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import apistub.ApiServer;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.request.DataRequest;
import app.shared.base.core.util.RequestExecutor;
import f.a.a.a.y.MembershipCardInfo;

import net.velnebex.passport.android.us.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /** Records one answer in any of the callback shapes. */
    public static class Answer implements f.a.a.a.a0.ApiCallback, ApiCallback {
        public JSONObject json;
        public int code;
        public String message;

        public boolean done() {
            return json != null || code != 0 || message != null;
        }

        @Override public void onSuccess(JSONObject json) { this.json = json; }
        @Override public void onErrorCode(int statusCode) { code = statusCode; }
        @Override public void onErrorMessage(String m) { message = m; }
        @Override public void onFailure(int statusCode) { code = statusCode; }
        @Override public void onError(String m) { message = m; }
    }

    /** Lets the background calls answer and runs their main-thread delivery. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    ApiServer server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18080);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    ApiServer.Account member(long mile) {
        ApiServer.Account a = server.register("");
        a.mile = mile;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", a.barcodeNo).commit();
        return a;
    }

    Answer load() throws InterruptedException {
        Answer answer = new Answer();
        new AccountApi(context).load(answer, false);
        await(answer::done);
        return answer;
    }

    @Test
    public void accountAnswerBecomesCardInfo() throws Exception {
        member(1800).links.put("facebook", "fb-1");
        MembershipCardInfo info = new MembershipCardInfo(load().json);
        assertEquals(1800, info.mile);
        assertEquals(1500, info.stageBaseMile);
        assertEquals(3000, info.nextStageMile);
        assertEquals("030", info.stageCode);
        assertEquals("fb-1", info.facebookLinkId);
        assertEquals("", info.googleLinkId);
        assertFalse(info.hasUserIcon());
    }

    @Test
    public void errorsLeaveTheLastGoodAnswerCached() throws Exception {
        assertNull(new AccountApi(context).getCachedInfo());
        member(700);
        load();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", "1").commit();
        assertEquals(404, load().code);
        server.stop();
        assertNotNull(load().message);
        assertEquals(700, new AccountApi(context).getCachedInfo().mile);
    }

    @Test
    public void updateIsWhatTheNextAccountAnswerHolds() throws Exception {
        member(0);
        AccountApi api = new AccountApi(context);
        String url = api.url(R.string.api_update_account);
        DataRequest request = new RequestFactory(context).create();
        request.params.put("nickName", "a nickname too long");
        Answer refused = new Answer();
        api.sendRequest(url, refused, request, false);
        await(refused::done);
        assertEquals(400, refused.code);

        request.params.put("nickName", "Hana");
        request.params.put("birthday", "19900102");
        request.params.put("iconFile", "AAAA");
        Answer saved = new Answer();
        api.sendRequest(url, saved, request, false);
        await(saved::done);
        Answer fetched = new Answer();
        api.fetchAccount(fetched, true);
        await(fetched::done);
        MembershipCardInfo info = api.getUserInfo();
        assertEquals("Hana", info.nickName);
        assertEquals("19900102", info.birthday);
        assertTrue(info.hasUserIcon());
    }

    @Test
    public void cancelledCallAnswersNothing() throws Exception {
        member(0);
        Answer answer = new Answer();
        AccountApi api = new AccountApi(context);
        api.load(answer, false);
        api.cancel();
        await(() -> RequestExecutor.runningCalls() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.done());
    }
}
