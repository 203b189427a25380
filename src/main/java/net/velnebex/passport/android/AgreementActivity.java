/*
 * Shows the terms of service in a WebView with a consent checklist and an agree button, then takes
 * the user down one of three paths when they agree. In forced re-agreement mode it saves the terms
 * version from the launch intent and opens the main screen with no network call. With a stored
 * barcode it refetches the terms, marks the user as agreed and opens the main screen. Otherwise it
 * chains terms fetch → account registration → store follow, then opens the store-follow screen.
 * The callbacks pass state through fields (termsRequest, registrar) and default SharedPreferences
 * (barcodeNo, the auth key, isAgree, terms version and apply date). A separate file-chooser path
 * delivers camera or picked files to the WebView through filePathCallback, gated by permission
 * request codes 1002 and 1003.
 */
package net.velnebex.passport.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import support.diagnostics.AppLog;

import com.google.android.material.button.MaterialButton;

import app.shared.base.core.BaseActivity;
import app.shared.base.core.AgreementChromeClient;
import app.shared.base.core.AgreementWebViewClient;
import net.velnebex.passport.android.api.AccountApi;
import app.shared.base.core.api.AgreementRequest;
import app.shared.base.core.api.ApiCallback;
import app.shared.base.core.api.Cancellable;
import app.shared.base.core.api.RegisterAccountRequest;
import app.shared.base.core.api.params.RequestFactory;
import app.shared.base.core.ui.agreement.adapter.ConsentAdapter;
import app.shared.base.core.ui.agreement.adapter.ConsentListener;
import app.shared.base.core.util.AppScope;
import app.common.core.base.util.PageTracker;
import app.shared.base.core.util.RequestExecutor;
import app.net.util.UrlUtils;
import lib.app.shared.common.util.web.UrlTypeResolver;
import app.shared.base.core.request.DataRequest;

import java.util.ArrayList;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.model.CheckItem;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.us.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogResultListener so that results from AlertDialogFragment dialogs come back
 * through onDialogResult; every dialog created here uses request code 200.
 */
public class AgreementActivity extends BaseActivity implements AlertDialogFragment.DialogResultListener {
    public ConstraintLayout bottomArea;
    public WebView webView;
    public RecyclerView consentRecycler;
    public MaterialButton agreeButton;
    public ConsentAdapter consentAdapter;

    /**
     * Built once in onCreate and reused by the checklist reload buttons to reload the same page.
     */
    public String termsUrl;

    /**
     * checklistRequest runs in onCreate and again on each reload, while termsRequest is replaced
     * on every agree tap; mainCallback and storeFollowCallback read their terms result from
     * whichever termsRequest is current.
     */
    public AgreementRequest checklistRequest;
    public AgreementRequest termsRequest;
    /**
     * Stays null until termsCallback succeeds; registerCallback relies on it to call storeFollow,
     * so that callback must only run after termsCallback has assigned it.
     */
    public AccountApi registrar;
    /**
     * onError and onFailure build the same dialog: it cannot be cancelled, and its only button
     * reloads the terms page, reruns the checklist request and shows the loading view again.
     */
    public Cancellable.Callback checklistCallback = new Cancellable.Callback() {
        @Override
        public void onError(int errorCode) {
            AppLog.trace();

            AlertDialog.Builder builder = new AlertDialog.Builder(AgreementActivity.this);
            builder.setTitle(R.string.network_error)
                    .setMessage(R.string.network_error_description)
                    .setPositiveButton(R.string.reload_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.loadUrl(termsUrl);
                            checklistRequest.execute();

                            setLoadingVisible(AgreementActivity.this, true);
                        }
                    });
            // With cancelling off, the reload button is the only way to dismiss the dialog, so the
            // user always retries.
            builder.setCancelable(false);

            builder.show();
            setLoadingVisible(AgreementActivity.this, false);
        }

        @Override
        public void onFailure(Cancellable<?> request) {
            AppLog.trace();

            AlertDialog.Builder builder = new AlertDialog.Builder(AgreementActivity.this);
            builder.setTitle(R.string.network_error)
                    .setMessage(R.string.network_error_description)
                    .setPositiveButton(R.string.reload_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.loadUrl(termsUrl);
                            checklistRequest.execute();

                            setLoadingVisible(AgreementActivity.this, true);
                        }
                    });
            builder.setCancelable(false);

            builder.show();
            setLoadingVisible(AgreementActivity.this, false);
        }

        @Override
        public void onSuccess(JSONObject json) {
            AppLog.trace();

            GeneralList expResult = null;
            GeneralItem item = null;
            expResult = checklistRequest.getResult();
            if(expResult != null) {
                item = expResult.getCurrentItem();
            }

            if(item != null) {
                ArrayList<CheckItem> items = null;
                try {
                    items = new ArrayList<>();
                    // A missing or empty array leaves items as an empty list, and a JSONException
                    // sets it to null; either case falls through to adjustFooterLayout below.
                    JSONArray jsonArray = item.getJsonArray(new JSONObject(item.json), "checklist");
                    if(jsonArray != null && jsonArray.length() > 0) {
                        // Each array element becomes one CheckItem in order, so an array of 3
                        // objects yields 3 consent rows.
                        for(int i = 0; i < jsonArray.length(); i++)
                        {
                            CheckItem checkItem = new CheckItem();
                            JSONObject obj = jsonArray.getJSONObject(i);
                            checkItem.parse(obj);
                            items.add(checkItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    items = null;
                }

                if(items != null && items.size() > 0) {
                    consentAdapter.checkListener = new ConsentAdapter.CheckListener() {};
                    // The rows go into a static field on ConsentAdapter rather than through the
                    // instance, so the adapter created in onCreate picks them up when it is
                    // attached below.
                    ConsentAdapter.items = items;
                    consentRecycler.setLayoutManager(new LinearLayoutManager(AppScope.Holder.context));
                    consentRecycler.setHasFixedSize(true);

                    consentRecycler.setAdapter(consentAdapter);
                    consentRecycler.getAdapter().notifyDataSetChanged();
                } else {
                    // Without any checklist rows, adjustFooterLayout enables the agree button.
                    // When rows are shown, this callback does not enable the button itself.
                    adjustFooterLayout(AgreementActivity.this);
                }
            } else {
                adjustFooterLayout(AgreementActivity.this);
            }

            // Every branch ends here, so the agree button appears and loading stops once the
            // checklist request succeeds.
            agreeButton.setVisibility(View.VISIBLE);
            setLoadingVisible(AgreementActivity.this, false);
        }
    };

    /**
     * Runs when no barcode is stored. Both failure handlers hide loading and re-enable the agree
     * button so the user can tap again; their dialog uses code 200, which onDialogResult ignores.
     */
    public Cancellable.Callback termsCallback = new Cancellable.Callback() {
        @Override
        public void onError(int errorCode) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onFailure(Cancellable<?> request) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject json) {
            // On success the registration request is built: URL from the corporate domain plus the
            // register path, a fresh DataRequest, and the device token from default preferences,
            // then it is handed to RequestExecutor with registerCallback.
            AppLog.trace();

            // 회원가입 요청
            registrar = new AccountApi(AgreementActivity.this);
            AccountApi accountApi = registrar;
            String url = UrlUtils.buildUrl(accountApi.context.getString(R.string.url_corporate_domain),
                    accountApi.context.getString(R.string.api_regist_account_app));
            DataRequest dataRequest = new RequestFactory(accountApi.context).create();
            String token = PreferenceManager.getDefaultSharedPreferences(RequestFactory.appContext)
                    .getString("deviceTolen", "");
            // Turns a null token into an empty string, so the deviceToken parameter is always
            // present.
            String deviceToken = token == null || token.equals("") ? "" : token;
            dataRequest.params.put("deviceToken", deviceToken);
            AppLog.verbose("registAccount deviceToken:" + deviceToken);
            new RequestExecutor(MujiApplication.instance).execute(new RegisterAccountRequest(accountApi, dataRequest, url, registerCallback));
        }
    };

    /**
     * Handles the registration reply. Failures re-enable the button and show the code-200 dialog,
     * just like termsCallback.
     */
    public ApiCallback registerCallback = new ApiCallback() {
        @Override
        public void onError(int errorCode) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }
        @Override
        public void onFailure(String errorMsg) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject json) {
            AppLog.trace();

            // baecode 저장
            try {
                String barcodeNo = json.getString("barcodeNo");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                editor.putString("barcodeNo", barcodeNo);
                editor.commit();

                // The salt from the reply is stored under the app_auth_key preference.
                String authSalt = json.getString("app_auth_salt");
                editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                editor.putString("app_auth_key", authSalt);
                editor.commit();

                editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                editor.putBoolean("isAgree", true);
                editor.commit();

                // Reuses the AccountApi created in termsCallback; the chain continues in
                // storeFollowCallback.
                registrar.storeFollow(storeFollowCallback, false);
            } catch (Exception e) {
                AppLog.trace();

                String msg = e.getLocalizedMessage();
                onFailure(msg);
            }
        }
    };

    /**
     * Last step of the registration chain. On success it records a page view for the barcode,
     * saves the terms version and date from termsRequest, opens StoreFollowActivity and finishes
     * this screen.
     */
    public ApiCallback storeFollowCallback = new ApiCallback() {
        @Override
        public void onError(int errorCode) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }
        @Override
        public void onFailure(String errorMsg) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject json) {
            AppLog.trace();

            Context c = AgreementActivity.this.getApplicationContext();
            PageTracker pt = new PageTracker(c);
            String barcodeNo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("barcodeNo", "");
            // The ternary only turns null into an empty string; a stored barcode is passed
            // unchanged.
            pt.track(barcodeNo != null && !barcodeNo.equals("") ? barcodeNo : "");

            GeneralList expResult = null;
            GeneralItem item = null;
            expResult = termsRequest.getResult();
            if(expResult != null) {
                item = expResult.getCurrentItem();
            }

            if(item != null) {
                // The version and apply date are saved only when both are non-empty, so this code
                // never stores one of the pair without the other.
                if(!TextUtils.isEmpty(item.version) && !TextUtils.isEmpty(item.applyDate)) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    editor.putString("mujiPassportTermOfUseVersion", item.version);
                    editor.commit();

                    editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    editor.putString("mujiPassportTermOfUseApplyDate", item.applyDate);
                    editor.commit();
                }
            }

            Intent intent = new Intent(AgreementActivity.this, StoreFollowActivity.class);
            startActivity(intent);

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        Display display = getWindowManager().getDefaultDisplay();
        webView = findViewById(R.id.web_view);

        Point size = new Point();
        display.getSize(size);

        ViewGroup.MarginLayoutParams webViewParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // The WebView fills the display minus the footer and header heights; for example a 1920 px
        // display with a 200 px footer and 150 px header gives 1570 px.
        webViewParams.height = size.y - getResources().getDimensionPixelSize(R.dimen.agreement_footer_height) - getResources().getDimensionPixelSize(R.dimen.header_height);
        webView.setLayoutParams(webViewParams);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setNestedScrollingEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        UrlTypeResolver.applyUserAgent(AppScope.Holder.context, webView);

        // Set web chrome client
        AgreementChromeClient webChromeClient = new AgreementChromeClient(this);
        webView.setWebChromeClient(webChromeClient);

        // Set web view client
        AgreementWebViewClient webViewClient = new AgreementWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        String domain = getString(R.string.url_corporate_domain_non_dev);
        String path = getString(R.string.web_url_term_of_service);
        termsUrl = UrlUtils.resolveUrl(domain, path, false);
        // The page starts loading before the checklist request, so the terms can appear while the
        // checklist is still being fetched.
        webView.loadUrl(termsUrl);

        ScrollView scrollLayout = findViewById(R.id.agreement_scroll);
        // The adapter starts with an empty list and receives the WebView and scroll view;
        // checklistCallback later supplies the rows.
        consentAdapter = new ConsentAdapter(AppScope.Holder.context, new ArrayList<CheckItem>(), webView, scrollLayout, consentListener);
        consentRecycler = findViewById(R.id.consent_recycler);

        agreeButton = findViewById(R.id.button_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and showing loading first stops a second tap from starting
                // another request; each failure callback undoes both.
                agreeButton.setEnabled(false);
                setLoadingVisible(AgreementActivity.this, true);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this);
                String barcode = sp.getString("barcodeNo", "");
                // Only turns null into an empty string; the TextUtils.isEmpty check below decides
                // between the registered and unregistered paths.
                barcode = barcode != null && !barcode.equals("") ? barcode : "";

                // Forced mode makes no request. It copies the version and apply date of the
                // intent's current item straight into preferences and leaves for MainActivity.
                if(isForcedAgreement()) {
                    AgreementActivity activity = AgreementActivity.this;

                    setLoadingVisible(AgreementActivity.this, false);

                    GeneralList generalList = getIntent().getParcelableExtra("generalList");
                    GeneralItem selectItem = generalList.getCurrentItem();

                    String termOfUseVersion = selectItem.version;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putString("mujiPassportTermOfUseVersion", termOfUseVersion);
                    editor.commit();

                    String termOfUseVersionDate = selectItem.applyDate;
                    editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putString("mujiPassportTermOfUseApplyDate", termOfUseVersionDate);
                    editor.commit();

                    Intent intent = new Intent(activity, MainActivity.class);

                    // Link extras are forwarded in priority order: shop code (together with
                    // countryCode), then jan code, then the from flag. Only the first one present
                    // is copied, and MainActivity starts without the clear/single-top flags.
                    if (activity.getIntent().hasExtra("scheme_shop_code") || activity.getIntent().hasExtra("scheme_jan_code") || activity.getIntent().hasExtra("scheme_from_muji")) {
                        //링크를 부여받고 들어온 경우
                        if (activity.getIntent().hasExtra("scheme_shop_code")) {
                            intent.putExtra("scheme_shop_code", activity.getIntent().getStringExtra("scheme_shop_code"));
                            intent.putExtra("countryCode", activity.getIntent().getStringExtra("countryCode"));
                        } else if (activity.getIntent().hasExtra("scheme_jan_code")) {
                            intent.putExtra("scheme_jan_code", activity.getIntent().getStringExtra("scheme_jan_code"));
                        } else if (activity.getIntent().hasExtra("scheme_from_muji")) {
                            intent.putExtra("scheme_from_muji", activity.getIntent().getStringExtra("scheme_from_muji"));
                        }
                        activity.startActivity(intent);
                        activity.finish();
                        return;

                    } else if (activity.getIntent().hasExtra("target")) {
                        intent.putExtra("target", activity.getIntent().getStringExtra("target"));
                        activity.startActivity(intent);
                        activity.finish();
                        return;
                    }

                    // With no extras to forward, these flags bring an existing MainActivity to the
                    // top instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }

                // Both branches send the same AgreementRequest; only the callback differs, and
                // that decides whether registration happens.
                if(!TextUtils.isEmpty(barcode)) {
                    // 이미 가입이 되어 있는 케이스
                    termsRequest = new AgreementRequest(getApplicationContext());
                    termsRequest.callback = mainCallback;
                    termsRequest.execute();
                } else {
                    // 가입진행이 필요한 케이스
                    termsRequest = new AgreementRequest(getApplicationContext());
                    termsRequest.callback = termsCallback;
                    termsRequest.execute();
                }
            }
        });
        // Loading stays visible from here until one of checklistCallback's handlers hides it.
        checklistRequest = new AgreementRequest(getApplicationContext());
        checklistRequest.callback = checklistCallback;
        checklistRequest.execute();

        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    /**
     * Passed to the adapter in onCreate; the anonymous class overrides nothing.
     */
    public ConsentListener consentListener = new ConsentListener() {};

    /**
     * Already-registered path: marks isAgree, saves the terms version and date under the same
     * both-non-empty rule as storeFollowCallback, opens MainActivity without extras and finishes.
     */
    public Cancellable.Callback mainCallback = new Cancellable.Callback() {
        @Override
        public void onError(int errorCode) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onFailure(Cancellable<?> request) {
            AppLog.trace();

            setLoadingVisible(AgreementActivity.this, false);
            agreeButton.setEnabled(true);

            AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.api_error_message_failed));
            f.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onSuccess(JSONObject json) {
            AppLog.trace();

            // Loading is hidden but the agree button stays disabled, because this screen is about
            // to finish.
            setLoadingVisible(AgreementActivity.this, false);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
            editor.putBoolean("isAgree", true);
            editor.commit();

            GeneralList expResult = null;
            GeneralItem item = null;
            expResult = termsRequest.getResult();
            if(expResult != null) {
                item = expResult.getCurrentItem();
            }

            if(item != null) {
                if (!TextUtils.isEmpty(item.version) && !TextUtils.isEmpty(item.applyDate)) {
                    editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    editor.putString("mujiPassportTermOfUseVersion", item.version);
                    editor.commit();

                    editor = PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit();
                    editor.putString("mujiPassportTermOfUseApplyDate", item.applyDate);
                    editor.commit();
                }
            }

            Intent intent = new Intent(AgreementActivity.this, MainActivity.class);
            startActivity(intent);

            finish();
        }
    };

    /**
     * GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
     */
    public static void setLoadingVisible(AgreementActivity activity, boolean set) {
        activity.findViewById(R.id.loading).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    // Without a consent checklist the agree button is enabled at once and the footer is shrunk
    public static void adjustFooterLayout(AgreementActivity activity) {
        activity.agreeButton.setEnabled(true);

        activity.bottomArea = activity.findViewById(R.id.agreement_bottom_area);
        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) activity.bottomArea.getLayoutParams();

        // The footer height becomes the footer dimension minus the header dimension; for example
        // 200 − 150 gives 50 px, and the side padding frames the centred button.
        constraintParams.height = activity.getResources().getDimensionPixelSize(R.dimen.agreement_footer_height) - activity.getResources().getDimensionPixelSize(R.dimen.header_height);
        activity.bottomArea.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.agreement_button_margin), 0, activity.getResources().getDimensionPixelSize(R.dimen.agreement_button_margin), 0);
        activity.bottomArea.setLayoutParams(constraintParams);
        activity.agreeButton.setGravity(Gravity.CENTER);
    }

    /**
     * Holds the MediaStore row created for a camera capture. onActivityResult deletes it when a
     * file is picked or the chooser is cancelled, and handleFileResult may overwrite it with the
     * returned data URI.
     */
    public Uri cameraImageUri;
    /**
     * Launches the chooser directly if storage access is already granted; otherwise it asks with
     * code 1003, and onRequestPermissionsResult launches the chooser on a grant.
     */
    public final void ensureStoragePermission() {
        int permissionGranted = ContextCompat.checkSelfPermission(
                AppScope.Holder.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1003);
        } else {
            launchFileChooser();
        }
    }

    /**
     * The camera intent gets an output URI only when some app can handle it. That URI is a new
     * image row named after the current millisecond time, so the capture is written there.
     */
    public void launchFileChooser() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(AppScope.Holder.context.getPackageManager()) != null) {
            String name = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraImageUri = AppScope.Holder.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        }

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        // Reads accept types and the multiple-selection mode from fileChooserParams, so that field
        // must be set before this method runs.
        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        // The content picker is the main choice and the camera is added as an extra initial
        // option; request code 1 is the one onActivityResult matches.
        Intent chooserIntent = Intent.createChooser(contentIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Results are delivered only while this is non-null; onActivityResult ignores a code-1 result
     * when it is null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && filePathCallback != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                if (data != null && (uri = data.getData()) != null) {
                    // A picked file replaces the placeholder created for the camera
                    if (cameraImageUri != null) {
                        AppScope.Holder.context.getContentResolver().delete(cameraImageUri, null, null);
                    }

                    filePathCallback.onReceiveValue(new Uri[]{uri});
                } else {
                    handleFileResult(data);
                }
                // Cleared only on the OK branch.
                filePathCallback = null;
            } else {
                filePathCallback.onReceiveValue(null);
                if (cameraImageUri != null) {
                    AppScope.Holder.context.getContentResolver().delete(cameraImageUri, null, null);
                }
            }
        }
    }

    /**
     * The URIs in the intent (a clip of several picked files, or one) take precedence over the
     * camera entry. The return value reports whether a URI was delivered.
     */
    public final boolean handleFileResult(Intent data) {
        // Clip data takes precedence, so picking 3 files delivers an array of 3 URIs, whatever was
        // captured.
        if (data != null && data.getClipData() != null) {
            Uri[] results = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < results.length; i++) {
                results[i] = data.getClipData().getItemAt(i).getUri();
            }
            filePathCallback.onReceiveValue(results);
            return true;
        }
        // A data URI, when present, replaces the camera URI as the value to deliver.
        if(data != null && data.getData() != null) {
            cameraImageUri = data.getData();
        }

        if(cameraImageUri != null) {
            filePathCallback.onReceiveValue(new Uri[] { cameraImageUri });
            return true;
        } else {
            // With neither clip data nor any URI, null is delivered and false is returned.
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(UrlTypeResolver.currentUrl(webView))) {
            return;
        }

        if(isForcedAgreement()) {
            // on purpose.
            return;
        }

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(isForcedAgreement() && getIntent().getBooleanExtra("needsShowForcedAgreementDialog", false)) {
            GeneralList generalList = getIntent().getParcelableExtra("generalList");
            GeneralItem selectItem = generalList.getCurrentItem();
            if (selectItem != null) {
                AlertDialogFragment f = AlertDialogFragment.create(null, 200, getString(R.string.forced_agreement_dialog_title, generalList.items.size()), selectItem.description);
                f.showDialog(getSupportFragmentManager());
            }
        }
    }

    /*
      DialogResultListener
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        switch(requestCode) {
            case 200:
                break;
            default:
                Intent intent = new Intent(this, IntroductionActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Both the boolean extra and a generalList extra are needed; a forcedAgreement flag without
     * the list is treated as the normal flow.
     */
    public final boolean isForcedAgreement() {
        return getIntent().getBooleanExtra("forcedAgreement", false) && getIntent().hasExtra("generalList");
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1003: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFileChooser();
                } else {
                    AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.error_storage_permission));
                    f.showDialog(getSupportFragmentManager());

                    filePathCallback.onReceiveValue(null);
                }

                return;
            }
            case 1002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureStoragePermission();
                } else {
                    AlertDialogFragment f = AlertDialogFragment.create(null, 200, null, getString(R.string.error_camera_permission));
                    f.showDialog(getSupportFragmentManager());

                    filePathCallback.onReceiveValue(null);
                }

                return;
            }
        }
    }
}
