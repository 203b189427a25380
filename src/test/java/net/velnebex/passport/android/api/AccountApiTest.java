/*
 * Runs AccountApi against a local ApiServer. member() registers an account with a given mile count
 * and stores its barcodeNo under the preference key the API reads. load() calls the API with an
 * Answer and waits on await(). That helper alternates real sleeps, so background calls can
 * complete, with main-looper idles, so their callbacks are delivered. The tests check three
 * things: a success parses into MembershipCardInfo, error answers leave the cached info from the
 * last success, and a cancelled call delivers no callback.
 */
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
import app.shared.base.core.util.RequestExecutor;
import f.a.a.a.y.MembershipCardInfo;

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
        /**
         * Only one field is expected to be set per call, depending on which callback fires.
         */
        public JSONObject json;
        public int code;
        public String message;

        /**
         * A status code of 0 counts as no answer, so an error callback carrying 0 would leave the
         * call looking unfinished.
         */
        public boolean done() {
            return json != null || code != 0 || message != null;
        }

        /**
         * Both callback interfaces are covered: onErrorCode and onFailure both fill code, and
         * onErrorMessage and onError both fill message, so tests need not know which one fired.
         */
        @Override public void onSuccess(JSONObject json) { this.json = json; }
        @Override public void onErrorCode(int statusCode) { code = statusCode; }
        @Override public void onErrorMessage(String m) { message = m; }
        @Override public void onFailure(int statusCode) { code = statusCode; }
        @Override public void onError(String m) { message = m; }
    }

    /** Lets the background calls answer and runs their main-thread delivery. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; the sleep gives the background call
        // time and the idle runs its posted delivery.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails after the last round, the test fails here instead of
        // reading an empty answer.
        assertTrue(done.getAsBoolean());
    }

    ApiServer server;
    /**
     * Created with the test instance, after Robolectric has set up the application for this test.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18080);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The mile count is set on the account object after registering; the test counts on the server
     * answering from that same object.
     */
    ApiServer.Account member(long mile) {
        ApiServer.Account a = server.register("");
        a.mile = mile;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", a.barcodeNo).commit();
        return a;
    }

    Answer load() throws InterruptedException {
        Answer answer = new Answer();
        // A fresh AccountApi per load, so each answer comes from a new call rather than a reused
        // instance.
        new AccountApi(context).load(answer, false);
        await(answer::done);
        return answer;
    }

    @Test
    public void accountAnswerBecomesCardInfo() throws Exception {
        member(1800).links.put("facebook", "fb-1");
        MembershipCardInfo info = new MembershipCardInfo(load().json);
        assertEquals(1800, info.mile);
        // For 1800 miles the answer places the card in the stage from 1500 to 3000 with code
        // "030".
        assertEquals(1500, info.stageBaseMile);
        assertEquals(3000, info.nextStageMile);
        assertEquals("030", info.stageCode);
        assertEquals("fb-1", info.facebookLinkId);
        // An account with no Google link yields an empty string, not null.
        assertEquals("", info.googleLinkId);
        assertFalse(info.hasUserIcon());
    }

    @Test
    public void errorsLeaveTheLastGoodAnswerCached() throws Exception {
        // Before any successful load there is nothing cached.
        assertNull(new AccountApi(context).getCachedInfo());
        member(700);
        load();
        // No registered account has barcode "1", so the server answers this load with 404.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", "1").commit();
        assertEquals(404, load().code);
        // With the server gone the call cannot connect and ends in a message rather than a status
        // code.
        server.stop();
        assertNotNull(load().message);
        // The cache still holds the 700-mile answer from the first load; neither the 404 nor the
        // connection failure replaced it.
        assertEquals(700, new AccountApi(context).getCachedInfo().mile);
    }

    @Test
    public void cancelledCallAnswersNothing() throws Exception {
        member(0);
        Answer answer = new Answer();
        AccountApi api = new AccountApi(context);
        api.load(answer, false);
        // Cancelled straight after starting. The test waits until RequestExecutor has no running
        // calls, then idles once more so any delivery already posted would run.
        api.cancel();
        await(() -> RequestExecutor.runningCalls() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.done());
    }
}
