/*
 * Hosts a WebView whose start URL each subclass supplies through getBaseUrl, and connects page
 * loading, in-page link routing and HTML file uploads to the hosting activity. onCreateView
 * configures the view and may run a once-per-day auto-login request whose returned URL replaces
 * the base URL. It then installs a chrome client for file choosers and geolocation, and the client
 * from createWebViewClient. UrlLoadingClient decides for each navigation whether to close the
 * screen, open a native screen or another app, or let the WebView load. File uploads run as a
 * chain: camera permission, then storage permission, then a chooser activity whose result goes
 * back through the stored filePathCallback.
 */
package net.velnebex.passport.android.fragment.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import support.diagnostics.AppLog;

import lib.app.shared.common.api.ApiCallback;
import lib.app.shared.common.api.login.AutoLoginRequest;
import f.a.a.a.z.PreferenceStore;
import lib.app.shared.common.util.DateLocale;
import lib.app.shared.common.util.Environment;
import f.a.a.a.t.t.PageType;
import app.net.util.UrlUtils;
import lib.app.shared.common.util.web.UrlTypeResolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.velnebex.passport.android.AgreementActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.fragment.passportPay.PrepaidChargeFragment;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * Subclasses must implement getBaseUrl and may override createWebLayout, createWebViewClient and
 * onWebViewReady; the dialog listener lets the failure dialog close the activity.
 */
public abstract class WebFragment extends MujiBaseFragment implements AlertDialogFragment.DialogResultListener {
    public WebView webView;
    public ProgressBar progressBar;

    /**
     * URL queued to load after a page finishes; onPageFinished loads it only when the current page
     * reports progress 100, then clears it so it loads once.
     */
    public String pendingUrl;

    /**
     * Request codes keep activity results, permission results and dialog results apart;
     * REQUEST_APPLE is also passed to setResult as the result code after a successful sign-in.
     */
    private static final int REQUEST_FILE_CHOOSER = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 1002;
    private static final int REQUEST_STORAGE_PERMISSION = 1003;
    private static final int REQUEST_DISMISS = 1005;
    private static final int REQUEST_APPLE = 1004;
    /**
     * True until the first doUpdateVisitedHistory call, so the first page entered in history sends
     * no page info.
     */
    public boolean initialLoad = true;

    /**
     * Callback the WebView passed to onShowFileChooser, kept across the permission prompts and the
     * chooser activity; each chooser request must answer it with URIs or null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * MediaStore row created before the chooser opens so the camera app has somewhere to write; it
     * is deleted when the user cancels or picks an existing file instead.
     */
    public Uri cameraImageUri;

    // 故障時のダイアログ
    public static void showProcessingFailedDialog(WebFragment fragment) {
        // REQUEST_DISMISS routes the button result to onDialogResult, which finishes the activity;
        // with cancel disabled, that button is the only way to close the dialog.
        AlertDialogFragment dialog = AlertDialogFragment.create(fragment, REQUEST_DISMISS, null, fragment.getString(R.string.processing_failed));
        dialog.setCancelable(false); // キャンセル不可
        dialog.showDialog(fragment.getFragmentManager());
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        // Any result for the failure dialog ends the activity; other request codes are ignored.
        switch (requestCode){
            case REQUEST_DISMISS:
                getActivity().finish();
                break;
        }
    }

    /**
     * Second step of the upload chain: if storage is already granted, the chooser opens at once;
     * otherwise the answer continues in onRequestPermissionsResult.
     */
    public final void ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            launchFileChooser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or after the callback has already been cleared, are
        // ignored.
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            // A cancelled chooser must still answer the WebView with null, otherwise the file
            // input would get no further chooser; the unused camera row is removed as well.
            if (resultCode != Activity.RESULT_OK) {
                filePathCallback.onReceiveValue(null);
                if (cameraImageUri != null) {
                    getContext().getContentResolver().delete(cameraImageUri, null, null);
                }
                return;
            }

            // A single picked document wins over the camera, so the empty camera row is deleted
            // before the document URI is delivered.
            if (data != null && data.getData() != null) {
                Uri selectedUri = data.getData();
                if (cameraImageUri != null) {
                    getContext().getContentResolver().delete(cameraImageUri, null, null);
                }
                filePathCallback.onReceiveValue(new Uri[]{selectedUri});
            } else {
                // With no single data URI, the result is either a multi-select ClipData or a
                // camera capture, which writes to cameraImageUri and returns no data.
                handleFileResult(data);
            }

            // Cleared so the same callback is never answered twice.
            filePathCallback = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createWebLayout();// Fragmentに対応するWeblayoutを取得

        webView = rootView.findViewById(R.id.webView);
        // Placeholder client; createWebViewClient's client replaces it near the end of this
        // method.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        AutoLoginRequest requestAutoLogin = new AutoLoginRequest(getContext());
        //  login時処理
        PreferenceStore prefStore = PreferenceStore.INSTANCE;
        // Auto-login runs at most once per calendar day: today's date is formatted as yyyy/MM/dd
        // and compared with the stored last_date_auto_login, and a match skips the request and
        // loads the base URL directly.
        Date date = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd", DateLocale.LOCALE);
        final String strDate = f.format(date);

        final String strDateSaved = prefStore.getString(getContext(), "last_date_auto_login");
        if (!strDate.equals(strDateSaved)) {
            // Every outcome loads a page: failures fall back to the base URL, and success loads
            // the URL extracted from the response.
            requestAutoLogin.request(getBaseUrl(), new ApiCallback() {
                @Override
                public void onFailure(int errorCode) {
                    AppLog.trace();
                    webView.loadUrl(getBaseUrl());
                }

                @Override
                public void onUnknownError(String errorCode) {
                    AppLog.trace();
                    webView.loadUrl(getBaseUrl());
                }

                @Override
                public void onSuccess(JSONObject resultObject) {
                    AppLog.trace();
                    String url = requestAutoLogin.extractUrl(resultObject);
                    webView.loadUrl(url);
                    // The date is stored only after a success, so a failed attempt is retried on
                    // the next onCreateView that day.
                    prefStore.putString(MujiApplication.appContext, "last_date_auto_login", strDate);
                }
            });
        } else {
            webView.loadUrl(getBaseUrl());
        }

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Stores the callback and params for launchFileChooser and the permission
                // handlers; returning true tells the WebView this fragment will answer the
                // callback.
                filePathCallback = valueCallback;
                WebFragment.this.fileChooserParams = fileChooserParams;

                // カメラ権限チェックが先、次にストレージ権限
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Camera is checked before storage; a prompt continues the chain in
                    // onRequestPermissionsResult, where a grant leads on to
                    // ensureStoragePermission.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                } else {
                    ensureStoragePermission();
                }
                return true;
            }

            // Grants each requesting origin for this prompt only; the false retain flag means the
            // grant is not remembered.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 位置情報APIのコールバック処理すべて許可する
                callback.invoke(origin, true, false);
            }
        });

        UrlTypeResolver.applyUserAgent(getContext(), webView );
        AppLog.trace();

        // The progress bar stays visible until onPageFinished or onReceivedError hides it.
        progressBar = rootView.findViewById(R.id.progress_web_setting);
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(createWebViewClient());

        // Hook for subclasses, called after both clients and all settings are in place.
        onWebViewReady();
        return rootView;
    }

    /**
     * Start URL for this screen; it is also sent with the auto-login request and decides which
     * Basic auth credentials apply.
     */
    public abstract String getBaseUrl();

    public void onWebViewReady() {
    }

    @Override
    public void onPageReady() {

    }

    //  レイアウト生成
    public View createWebLayout() {
        // Inflated without a parent; an override must still provide views with the ids webView and
        // progress_web_setting, because onCreateView looks them up without null checks.
        return getActivity().getLayoutInflater().inflate(R.layout.webview, null);
    }

    // WebViewClientを生成
    public WebViewClient createWebViewClient() {
        // Overrides can return a UrlLoadingClient subclass to keep the routing in handleUrl.
        return new UrlLoadingClient();
    }

    /**
     * Routes navigations and reports page views; both shouldOverrideUrlLoading overloads delegate
     * to handleUrl, where true means the fragment handled the URL and the WebView must not load
     * it.
     */
    public class UrlLoadingClient extends WebViewClient {

        /**
         * Checks run in order: custom-scheme hosts, then tel:, then URLs meant for other apps,
         * then PDFs and the sign-in return URL; anything left returns false and loads in the
         * WebView. An unparsable URI skips only the first stage.
         */
        public final boolean handleUrl(String url) {

            AppLog.verbose("[WebFragment]Start tryShouldOverrideUrlLoading");
            try {
                //  ウィンドウを閉じる為の処理
                URI uri = new URI(url);
                AppLog.verbose("[WebFragment]url:" + url);
                AppLog.verbose("[WebFragment]uri.getScheme():" + uri.getScheme());
                AppLog.verbose("[WebFragment]url.getHost():" + uri.getHost());
                // In MainActivity the screen is a navigation destination, so it is popped from
                // both the nav controller and the host's child stack; elsewhere the activity is
                // finished. With no activity the URL is still consumed.
                if (uri.getScheme().equals("mujipassport") &&
                        uri.getHost().equals("windowclose")) {
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivity) {
                            CustomNavHostFragment navHostFragment = (CustomNavHostFragment) WebFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            navHostFragment.getNavController().popBackStack();
                            navHostFragment.getChildFragmentManager().popBackStackImmediate();
                        } else {
                            getActivity().finish();
                        }
                    }
                    return true;
                }else if (uri.getScheme().equals("mujipassport") &&
                        uri.getHost().equals("prepaidcharge")) {
                    // Opens the charge screen in a modal activity that receives the fragment class
                    // as an extra.
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", PrepaidChargeFragment.class);
                    startActivity(intent);
                    return true;
                }

            } catch (URISyntaxException e) {
                AppLog.trace();
                AppLog.warn(e);
            }
            //  外部ブラウザ処理
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                if (intent.resolveActivity(WebFragment.this.getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            } else if (!UrlUtils.shouldOpenInWebView(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    String message = WebFragment.this.getString(R.string.processing_failed);
                    // Show error dialogue
                    AlertDialogFragment dialog = AlertDialogFragment.create(null, 0, null, message);
                    dialog.showDialog(getFragmentManager());
                }
                return true;
            }else{
                //  pdfファイルのurl特殊処理
                if (url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    if (intent.resolveActivity(WebFragment.this.getContext().getPackageManager())==null){
                        intent  = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(UrlUtils.createUrl(getString(R.string.third_party_web_url_pdf_viewer, url), null)), "text/html");
                    }
                    WebFragment.this.startActivity(intent);
                    return true;
                }else if (url.startsWith("mujipassport://signInWithApple")) {
                    // The custom scheme is swapped for https only so that HttpUrl can parse the
                    // query; for example ?state=s&id_token=t gives params state=s and id_token=t,
                    // and a repeated name keeps its last value.
                    String newUrl = url.replaceFirst("mujipassport", "https");
                    HttpUrl parser = HttpUrl.get(newUrl);

                    // パラメータをMapに格納
                    HashMap<String, String> params = new HashMap<>();
                    int n = parser.querySize();
                    for (int i = 0; i < n; i++) {
                        params.put(parser.queryParameterName(i), parser.queryParameterValue(i));
                        AppLog.trace();
                    }

                    // エラー判定
                    if (params.containsKey("server_error")) {
                        showProcessingFailedDialog(WebFragment.this);
                    } else if (params.containsKey("error")) {
                        // An error whose state matches the saved appleState closes the screen
                        // without a result; any other error shows the failure dialog.
                        String expectedState = params.get("state");
                        if (!TextUtils.isEmpty(expectedState)) {
                            if (expectedState.equals(PreferenceManager.getDefaultSharedPreferences(WebFragment.this.getContext()).getString("appleState", ""))) {
                                // finish this activity
                                WebFragment.this.getActivity().finish();
                                return true;
                            }
                        }
                        showProcessingFailedDialog(WebFragment.this);
                    } else {
                        // 成功時処理
                        String idToken = params.get("id_token");
                        String expectedState = params.get("state");

                        if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(expectedState)) {
                            String savedState = PreferenceManager.getDefaultSharedPreferences(WebFragment.this.getContext()).getString("appleState", "");
                            if (expectedState.equals(savedState)) {
                                // id_tokenをIntentに入れて呼び出し元に戻る
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("id_token", idToken);
                                WebFragment.this.getActivity().setResult(REQUEST_APPLE, resultIntent);
                                WebFragment.this.getActivity().finish();
                                return true;
                            }
                        }
                        showProcessingFailedDialog(WebFragment.this);
                    }
                    // Every sign-in return URL is consumed, whatever the outcome.
                    return true;
                }
            }

            return false;
        }


        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // A detached fragment has no context, so the whole callback is skipped.
            if (getContext() != null) {
                int urlType = UrlTypeResolver.getUrlType(getContext(), url);
                if (initialLoad) {
                    initialLoad = false;  // 2回目以降の遷移時イベント検知
                } else if (getActivity() instanceof AgreementActivity) {
                    AppLog.trace();
                } else if (PageType.ProductDetail.getType() == urlType) {//商品詳細ページ
                    AppLog.trace();
                    clearPageInfo();
                    preparePageInfo();
                    setPageInfo("", url);
                    sendPageInfo();
                } else if (PageType.OtherDetail.getType() == urlType) {//詳細ページ（商品詳細以外）
                    AppLog.trace();
                    clearPageInfo();
                    preparePageInfo();
                    setPageInfo("", url);
                    sendPageInfo();
                } else if (PageType.ProductList.getType() == urlType) {//商品一覧ページ
                    AppLog.trace();
                    onProductListPage();
                } else {//一覧ページ（商品一覧以外）
                    AppLog.trace();
                    onOtherListPage();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AppLog.verbose("[WebFragment]Start onReceivedError");
            AppLog.verbose("[WebFragment]failingUrl:" + failingUrl);
            // The failed page is replaced with a blank one before the network error dialog is
            // shown.
            webView.loadUrl("about:blank");
            AlertDialogFragment dialog = AlertDialogFragment.create(null, 0, getString(R.string.network_error), getString(R.string.network_error_description));
            dialog.showDialog(getFragmentManager());

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every finish, even after the fragment has lost its view; the view-dependent
            // work below is guarded.
            WebFragment.this.onWebPageLoaded(getContext(), url);

            if (getActivity() != null && getView() != null) {
                // 最後に待機していたURLがあれば遷移
                if (pendingUrl != null && webView.getProgress() == 100) {
                    webView.loadUrl(pendingUrl);
                    pendingUrl = null;
                }
                progressBar.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (!"production".equals(Environment.PRODUCTION.getFlavor())) {
                // 本番環境以外ではSSLエラーを無視して続行
                handler.proceed();
            } else {
                // 本番環境ではデフォルトのエラーハンドリングを実行
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            // Only some base URLs get built-in credentials: the dev or stage shop domains when
            // Environment.PRODUCTION.getFlavor() is not "production", or the stage hotel domain in
            // any build. Other hosts get the default handling.
            boolean isBasicAuthTarget = false;
            AppLog.trace();
            if (!"production".equals(Environment.PRODUCTION.getFlavor()) &&
                    (getBaseUrl().contains(getString(R.string.matcher_pattern_url_dev_ec_domain)) ||
                            getBaseUrl().contains(getString(R.string.matcher_pattern_url_stage_ec_domain)))) {
                isBasicAuthTarget = true;
            } else if (getBaseUrl().contains(getString(R.string.matcher_pattern_url_stage_hotel_domain))) {
                isBasicAuthTarget = true;
            }

            if (!isBasicAuthTarget) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }
            // All credentials come from string resources: first the stage shop pair, then the
            // stage hotel pair, then the general pair, which serves the dev shop domain.
            String basicAuthID = "";
            String basicAuthPass = "";
            if (getBaseUrl().contains(getString(R.string.matcher_pattern_url_stage_ec_domain))) {
                basicAuthID = getString(R.string.webview_test_basic_id);
                basicAuthPass = getString(R.string.webview_test_basic_pass);
            } else if (getBaseUrl().contains(getString(R.string.matcher_pattern_url_stage_hotel_domain))) {
                basicAuthID = getString(R.string.hotel_auth_id);
                basicAuthPass = getString(R.string.hotel_auth_password);
            } else {
                basicAuthID = getString(R.string.basic_auth_id);
                basicAuthPass = getString(R.string.basic_auth_password);
            }
            handler.proceed(basicAuthID, basicAuthPass);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            AppLog.trace();
        }
    }

    public void launchFileChooser() {
        // The camera intent gets a MediaStore row as EXTRA_OUTPUT only when a camera app resolves;
        // a capture then returns no data, and handleFileResult falls back to cameraImageUri.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            String imageFileName = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imageFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            cameraImageUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, null);
        // The camera intent is offered as an extra option beside the document pickers.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

        startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
    }

    public final boolean handleFileResult(Intent data) {
        // Multi-select results arrive as ClipData, and every item URI is passed on in order; for
        // example, three picked files give a three-element array.
        if (data != null && data.getClipData() != null) {
            Uri[] results = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < results.length; i++) {
                results[i] = data.getClipData().getItemAt(i).getUri();
            }
            filePathCallback.onReceiveValue(results);
            return true;
        }
        // Without ClipData, the data URI is used if present, else the camera row; if both are
        // null, the WebView is answered with null and false is returned.
        Uri result = data != null && data.getData() != null ? data.getData() : cameraImageUri;
        cameraImageUri = result;
        if (result != null) {
            filePathCallback.onReceiveValue(new Uri[]{result});
            return true;
        } else {
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 権限リクエストごとに処理
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: // Cameraの場合
                // Only the first grant result is read, since each request asks for one permission;
                // an empty array, as from an interrupted prompt, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureStoragePermission();  // Cameraの許可が得られたら、ストレージ権限の確認へ
                    return;
                }
                showMessage(getString(R.string.error_camera_permission));  // Camera の許可が拒否された場合
                // A denial must still answer the pending file input with null, so the page is not
                // left waiting.
                this.filePathCallback.onReceiveValue(null);
                break;

            case REQUEST_STORAGE_PERMISSION:  // ストレージ書き込みの場合
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFileChooser();  // ストレージの許可が得られたら、FileChooserを開く
                } else {
                    showMessage(getString(R.string.error_storage_permission));  // ストレージの許可が拒否された場合
                    // As with the camera, a storage denial answers the file input with null after
                    // the message.
                    this.filePathCallback.onReceiveValue(null);
                }
                break;
        }

    }
}
