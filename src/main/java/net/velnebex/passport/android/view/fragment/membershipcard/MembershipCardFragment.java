/*
 * Shows the membership card screen: a barcode built from the stored barcode number, an OpenGL pie
 * chart that animates the member's miles, a message with a follow toggle for a nearby shop, a
 * coupon entry button and a stage-up dialog. onResume starts an account load with this fragment as
 * callback, and onSuccess (or the cached info on error) feeds showBarcode, which sets up the
 * renderer and starts renderRunnable on the shared handler. onStart requests location, which leads
 * through LocationHelper, onLocationReceived and ShopFinder to refreshShopMessage. The views that
 * onCreateView looks up must exist before onViewCreated, showBarcode or any callback touches them.
 */
package net.velnebex.passport.android.view.fragment.membershipcard;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import support.diagnostics.AppLog;

import net.velnebex.passport.android.api.AccountApi;
import f.a.a.a.a0.CouponLoadCallback;
import f.a.a.a.a0.CouponLoader;
import f.a.a.a.a0.ShopFinder;
import f.a.a.a.a0.ShopFollowManager;
import f.a.a.a.a0.ApiCallback;
import f.a.a.a.c0.PieChartRenderer;
import net.velnebex.passport.android.listener.SafeClickListener;
import f.a.a.a.c0.f.g.LocationCallback;
import f.a.a.a.c0.f.g.MembershipCardArgs;
import net.velnebex.passport.android.util.ContentDescriptions;
import app.common.core.base.util.PageTracker;
import app.net.util.UrlUtils;
import f.a.a.a.t.t.PageType;
import f.a.a.a.v.a.HelpButtonListener;
import f.a.a.a.x.LocationHelper;
import f.a.a.a.x.LocationPermissionListener;
import f.a.a.a.y.MembershipCardInfo;
import f.a.a.a.y.ShopSummary;
import app.common.core.base.model.tracking.ScreenTrackingParams;
import f.a.a.a.z.PreferenceStore;
import lib.app.shared.common.util.web.UrlTypeResolver;
import app.shared.base.core.request.DataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.dialog.AlertDialogFragment;
import net.velnebex.passport.android.dialog.LocationConfirmDialigFragment;
import net.velnebex.passport.android.dialog.NetworkAlertDialogFragment;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.other.CouponFragment;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.us.R;
import net.velnebex.passport.android.view.InnerPieChartContentView;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import org.json.JSONObject;

public class MembershipCardFragment extends MujiBaseFragment implements ApiCallback, NetworkAlertDialogFragment.NetworkRetryListener, MujiApplication.OnLoginStateListener, AlertDialogFragment.DialogResultListener, LocationConfirmDialigFragment.LocationConfirmListener, LocationPermissionListener {
    /**
     * Inflated layout; every later view lookup in showBarcode, the runnable and onViewCreated goes
     * through it rather than getView().
     */
    public View rootView;

    /**
     * Spinner made visible by showBarcode when no barcode bitmap could be built; this class never
     * hides it again.
     */
    public View barcodeLoadingView = null;

    // gl surface描画用
    public GLSurfaceView pieChartView;
    /**
     * Renderer handed to pieChartView; showBarcode writes its mile and color fields and
     * renderRunnable reads currentMile and baseMile from it.
     */
    public PieChartRenderer pieChartRenderer;

    /**
     * Latest card data, replaced on each successful account load or taken from the loader's cache
     * on error; null until one of those arrives.
     */
    public MembershipCardInfo membershipCardInfo = null;

    /**
     * Created anew in every onResume and reused by onLoginResult, so it is set whenever the login
     * listener is registered.
     */
    public AccountApi accountLoader;

    /**
     * Main-thread handler that schedules renderRunnable, first after 1000 ms and then every 50 ms
     * while the chart is still below the target.
     */
    public Handler handler = new Handler();

    // ShopFinder接続
    public ShopFinder shopFinder;
    //位置情報
    public LocationHelper locationHelper;


    // バーコード用フォント
    public Typeface barcodeTypeface;
    // バーコード画像
    public Bitmap barcodeBitmap;

    // 参加店舗情報
    public List<Shop> shops = new ArrayList<Shop>();
    // 選択された店舗
    public Shop selectedShop;
    // 順位UP情報
    public String stageUpMessage;

    /**
     * Sends follow and unfollow requests for shopCode when the toggle is pressed.
     */
    public ShopFollowManager followManager;
    /**
     * Fetches the coupon list; its results go to loaderListener, which onCreate attaches before
     * any request is made.
     */
    public CouponLoader couponLoader;

    /**
     * Code of the first nearby shop, set by refreshShopMessage and sent by the follow toggle; null
     * until a shop has been shown.
     */
    public String shopCode;
    public ConstraintLayout shopMessageArea;
    public TextView shopNameView;
    public ToggleButton followButton;
    public AppCompatButton couponButton;

    /**
     * Builds the follow manager and coupon loader here, before any view exists, so that
     * onViewCreated can already start a coupon request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        followManager = new ShopFollowManager(getContext());
        couponLoader = new CouponLoader(getContext());
        couponLoader.loadListener = loaderListener;
    }

    // 円グラフのアニメーション処理
    public Runnable renderRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable can fire after the view is torn down; without this check the lookups
            // below would fail.
            if (getView() == null) {
                return;
            }

            // Absolute mile value shown in the chart centre: the renderer's progress within the
            // stage plus the stage's base. For example, a baseMile of 1000 and a currentMile of
            // 300 give 1300.
            long currentMile = pieChartRenderer.currentMile + pieChartRenderer.baseMile;
            // Rendering is briefly set to on-demand while the centre text is updated, then
            // switched back to continuous a few lines below.
            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            final View innerContentArea = getPieChartContents(getView()).getInnerContentArea();
            // A negative currentMile keeps the centre text hidden; the first non-negative value
            // reveals it with a one-second fade-in, and it only fades once because it is then no
            // longer GONE.
            if (pieChartRenderer.currentMile >= 0) {
                getPieChartContents(getView()).setCurrentMile(currentMile);
                if (innerContentArea.getVisibility() == View.GONE) {
                    innerContentArea.setVisibility(View.VISIBLE);
                    final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(1000);
                    innerContentArea.startAnimation(fadeIn);
                }
            } else {
                innerContentArea.setVisibility(View.GONE);
            }

            pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            if (handler != null) {
                // The target is the member's total miles, or 0 with no card data, in which case
                // any non-negative value ends the loop. With a mile of 1500 and a current 1300,
                // the runnable reposts itself after 50 ms; at 1500 or more it stops and rendering
                // returns to on-demand.
                if (currentMile >= (membershipCardInfo != null ? membershipCardInfo.mile : 0)) {
                    // currentMileが目標マイルに達したら、連続描画を止める
                    pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                } else {
                    handler.postDelayed(this, 50);
                }
            }

            // Once the target is reached, the scroll view is pushed to its bottom after a 300 ms
            // delay, which gives the layout time to settle first.
            if (currentMile >= (membershipCardInfo != null ? membershipCardInfo.mile : 0)) {
                // アニメーション終了時は下までスクロールする
                final ScrollView scrollArea = rootView.findViewById(R.id.scroll_area);
                scrollArea.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollArea.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 300);
            }
        }
    };

    // クーポン取得結果
    public CouponLoader.CouponLoadListener loaderListener = new CouponLoader.CouponLoadListener() {
        // Coupon load errors and failures are only traced, so the coupon button keeps whatever
        // visibility the layout gave it.
        @Override
        public void onLoadError(int i) {
            AppLog.trace();
        }

        @Override
        public void onLoadFailure(String s) {
            AppLog.trace();
        }

        @Override
        public void onLoaded(List<ShopSummary> list) {
            AppLog.trace();
            // 店舗クーポン表示有無確認
            if (list.size() > 0) {
                couponButton.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The barcode font is loaded from app assets on every view creation and applied to the
        // barcode number in showBarcode.
        rootView = inflater.inflate(R.layout.fragment_membership_card, container, false);
        // バーコードフォント取得
        barcodeTypeface = Typeface.createFromAsset(getActivity().getAssets(), "MUJI FONT Light.otf");
        shopMessageArea = rootView.findViewById(R.id.membership_card_message_area);
        shopNameView = rootView.findViewById(R.id.membership_card_message_shop_name);
        followButton = rootView.findViewById(R.id.membership_card_message_follow_button);
        barcodeLoadingView = rootView.findViewById(R.id.membership_card_barcode_loading);
        couponButton = rootView.findViewById(R.id.membership_card_coupon_button);

        // ローディングアニメーションを表示状態に
        rootView.findViewById(R.id.loading_ring).setVisibility(View.VISIBLE);

        pieChartView = rootView.findViewById(R.id.pie_chart_view);
        pieChartRenderer = new PieChartRenderer((InnerPieChartContentView) rootView.findViewById(R.id.inner_pie_chart_contents));

        // A back key press covers the GL surface and runs onLeaveScreen before the default back
        // handling goes ahead; returning false keeps the event unconsumed.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    setSurfaceCover(true);
                    onLeaveScreen();
                }
                return false;
            }
        });
        // The root view must be focusable and focused, or it would not receive the key events
        // above.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // A "target" argument is present when the screen is opened to forward elsewhere. It is
        // removed once read, so a recreated view does not forward again. "1-1", "1-3", "1-4",
        // "6-1" and "6-2" each open WebViewActivity on a URL resolved against the corporate
        // domain, "1-2" replaces this screen with the coupon screen, and any other value does
        // nothing.
        if (getArguments() != null && getArguments().containsKey("target")) {
            Bundle arguments = getArguments();
            arguments.setClassLoader(MembershipCardArgs.class.getClassLoader());
            if (!arguments.containsKey("target")) {
                throw new IllegalArgumentException("Required argument \"target\" is missing and does not have an android:defaultValue");
            }
            String modaltarget = arguments.getString("target");
            AppLog.verbose("[MembershipCardFragment]Push target for Membership:" + modaltarget);
            if (TextUtils.isEmpty(modaltarget) == false) {
                getArguments().remove("target");
                AppLog.verbose("[MembershipCardFragment]pushNotificationShowModal target:" + modaltarget);
                String pushUrl = null;
                if ("1-1".equals(modaltarget)) {
                    pushUrl = UrlUtils.resolveUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_notification), true);
                    AppLog.verbose("[MembershipCardFragment]pushNotificationShowModal go next notification.");
                    getContext().startActivity(WebViewActivity.createIntent(getContext(), pushUrl, null, null));
                } else if ("1-2".equals(modaltarget)) {
                    AppLog.verbose("[MembershipCardFragment]pushNotificationShowModal go next coupon.");
                    navigateToFragment(CouponFragment.class);
                } else if ("1-3".equals(modaltarget)) {
                    pushUrl = UrlUtils.resolveUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_mileage_history), true);
                    AppLog.verbose("[MembershipCardFragment]pushNotificationShowModal go next mile history.");
                    getContext().startActivity(WebViewActivity.createIntent(getContext(), pushUrl, null, null));
                } else if ("1-4".equals(modaltarget)) {
                    pushUrl = UrlUtils.resolveUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_shopping_point_history), true);
                    AppLog.verbose("[MembershipCardFragment]pushNotificationShowModal go next shopping point history.");
                    getContext().startActivity(WebViewActivity.createIntent(getContext(), pushUrl, null, null));
                    // マイメニュー　購入履歴
                } else if ("6-1".equals(modaltarget)) {
                    pushUrl = UrlUtils.resolveUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_purchase_history), true);
                    AppLog.verbose("[SideMenuFragment] show purchase history.");
                    getContext().startActivity(WebViewActivity.createIntent(getContext(), pushUrl, null, null));
                    // マイメニュー　予約履歴
                } else if ("6-2".equals(modaltarget)) {
                    pushUrl = UrlUtils.resolveUrl(getContext().getString(R.string.url_corporate_domain), getContext().getString(R.string.web_url_order_history), true);
                    AppLog.verbose("[SideMenuFragment] show reservation history.");
                    getContext().startActivity(WebViewActivity.createIntent(getContext(), pushUrl, null, null));
                }
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 画面サイズに応じて、y軸のサイズを変更
        Point size = ContentDescriptions.getDisplaySize(getContext());
        // マイルエリアのy軸サイズ
        ConstraintLayout mileArea = rootView.findViewById(R.id.membership_card_mile_area);
        ViewGroup.LayoutParams layoutParams = mileArea.getLayoutParams();
        // 円グラフエリア
        FrameLayout pieChartFrameLayout = rootView.findViewById(R.id.membership_card_pie_chart_area);
        ViewGroup.LayoutParams pieLayout = pieChartFrameLayout.getLayoutParams();
        // 画面の高さが1280以下の場合は低解像度用のサイズにする
        if (size.y <= 1280) {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.mile_area_height_low);
            pieLayout.height = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_height_low);
            pieLayout.width = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_width_low);
        } else {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.mile_area_height);
            pieLayout.height = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_height);
            pieLayout.width = getResources().getDimensionPixelSize(R.dimen.pie_chart_area_width);

        }
        mileArea.setLayoutParams(layoutParams);
        pieChartFrameLayout.setLayoutParams(pieLayout);

        // 一旦非表示にする
        shopMessageArea.setVisibility(View.GONE);

        // The toggle has already changed state when onClick runs, so a checked toggle means follow
        // and an unchecked one means unfollow. Each request reverts the toggle on error and shows
        // the error dialog, so the toggle matches the server only when the call succeeds.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followButton.isChecked()) {
                    followManager.follow(shopCode, new ApiCallback() {
                        @Override
                        public void onErrorCode(int statusCode) {
                            AppLog.trace();
                            showRegisterError(getString(R.string.regist_error), getString(R.string.regist_error_description));
                            followButton.setChecked(false);
                        }

                        @Override
                        public void onErrorMessage(String message) {
                            AppLog.trace();
                            showRegisterErrorOnFailure(getString(R.string.regist_error), getString(R.string.regist_error_description));
                            followButton.setChecked(false);
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            AppLog.trace();
                        }
                    });
                } else {
                    // Unfollow takes a list, so the single shop code is wrapped in a one-element
                    // list.
                    List<String> shopCodes = Arrays.asList(new String[]{shopCode});
                    followManager.unfollow(shopCodes, new ApiCallback() {
                        @Override
                        public void onErrorCode(int statusCode) {
                            AppLog.trace();
                            showUnfollowError(getString(R.string.regist_error), getString(R.string.regist_error_description));
                            followButton.setChecked(true);
                        }

                        @Override
                        public void onErrorMessage(String message) {
                            AppLog.trace();
                            showUnfollowErrorOnFailure(getString(R.string.regist_error), getString(R.string.regist_error_description));
                            followButton.setChecked(true);
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            AppLog.trace();
                        }
                    });
                }
            }
        });
        // vipビジターは動作不可
        if (!isVisitor()) {
            // クーポンボタン制御
            couponButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick(final View v) {
                    super.onClick(v);
                    navigateToFragment(CouponFragment.class);
                }
            });
        }

        // vipビジターは動作不可
        if (!isVisitor()) {
            // 情報取得
            DataRequest request = couponLoader.createRequest();
            couponLoader.execute(couponLoader.getRequestUrl(), new CouponLoadCallback(couponLoader), request, false);
        }

        // 透過設定
        pieChartView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        pieChartView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        pieChartView.setRenderer(pieChartRenderer);
        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 画面ビュー開始時にコールされる
     */
    @Override
    public void onResume() {
        // Tracks the page view, disables the drawer, resumes the GL surface and uncovers it, then
        // registers for login-state changes and reloads the card. Each resume creates a new
        // AccountApi, so data is fetched again on every return to the screen.
        Context context = getContext();
        final PageTracker pageTracker = new PageTracker(context);
        pageTracker.track(getActivity(), getString(R.string.page_name_passport), new ScreenTrackingParams());
        ((MainActivity) getActivity()).setDrawerEnabled(false);
        super.onResume();
        // アニメーション実行
        pieChartView.onResume();
        setSurfaceCover(false);

        MujiApplication.stateListeners.add(this);
        // カード情報取得
        accountLoader = new AccountApi(getActivity());
        accountLoader.load(this, false);
    }

    /**
     * 画面ビュー非アクティブ化時にコールされる
     */
    @Override
    public void onPause() {
        // This mirrors onResume in reverse: it covers the surface, unregisters the login listener,
        // pauses GL rendering and unchecks the follow toggle.
        setSurfaceCover(true);
        MujiApplication.stateListeners.remove(this);
        onLeaveScreen();

        super.onPause();
        // アニメーション停止
        pieChartView.onPause();
        followButton.setChecked(false);
    }

    private void openBarcodeDetail() {
        showBarcodeDetail();
    }

    private void navigateToFragment(Class toClass) {
        replaceFragment(toClass);
    }

    /**
     * API(account)レスポンス成功時コールバック
     */
    @Override
    public void onSuccess(JSONObject response) {
        showLoading(false);
        membershipCardInfo = new MembershipCardInfo(response);
        // カードUIを再描画
        showBarcode();
        // ステージ更新
        PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
        int stageNum = membershipCardInfo.stageNo;
        String stageCode = membershipCardInfo.stageCode;

        if (stageNum == 1) {
            if (preferenceStore.getString(MujiApplication.appContext, "satageCode").equals(stageCode)) {
                if ((preferenceStore.getInt(MujiApplication.appContext, "satageUp") == 0) && stageCode.equals("040")) {
                    stageUpMessage = getString(R.string.passport_message, membershipCardInfo.userName);
                    if (!MujiApplication.isInBackground) {
                        showStageUpDialog();
                    }
                }
            } else {
                if (stageCode.equals("010") || stageCode.equals("020") || stageCode.equals("030") || stageCode.equals("040")) {
                    stageUpMessage = getString(R.string.passport_stageup_message, membershipCardInfo.userName);
                }
                // ステージアップ確認ダイアログ表示
                if (!MujiApplication.isInBackground && stageUpMessage != null && !stageUpMessage.isEmpty()) {
                    showStageUpDialog();
                }
            }
        }
        // The current code and stage number are saved after every success, whether a dialog was
        // shown or not, so the next response is compared against this one.
        preferenceStore.putString(MujiApplication.appContext, "satageCode", stageCode);
        preferenceStore.putInt(MujiApplication.appContext, "satageUp", stageNum);
    }

    @Override
    public void onErrorCode(int statusCode) {
        showLoading(false);
        membershipCardInfo = accountLoader.getCachedInfo();
        if (membershipCardInfo != null) {
            showBarcode();
        }
    }

    @Override
    public void onErrorMessage(String errorMessage) {
        showLoading(false);
        membershipCardInfo = accountLoader.getCachedInfo();
        if (membershipCardInfo != null) {
            showBarcode();
        } else {
            String barcodeUrl = UrlUtils.buildUrl(getContext().getString(R.string.url_corporate_domain),
                    getContext().getString(R.string.api_get_account_info));
            showNetworkError(barcodeUrl);
        }
    }

    @Override
    public void onProgress(int loaded, int total) {
    }

    /**
     * Requires membershipCardInfo to be non-null, since the renderer setup below reads it without
     * a check. Both the success and error callbacks only call this once they have info.
     */
    public final void showBarcode() {
        // バーコード表示領域
        ConstraintLayout mileCard = rootView.findViewById(R.id.membership_card_barcode_area);
        mileCard.setOnClickListener(barcodeClickListener);

        // バーコード
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The barcode number comes from default shared preferences, not from the API response; a
        // missing value becomes the empty string, which gives empty text.
        String barcodeNo = sharedPreferences.getString("barcodeNo", "");
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        // 4桁ごとにスペースで区切る
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < barcodeNo.length(); i++) {
            sb.append(barcodeNo.charAt(i));
            if ((i + 1) % 4 == 0 && (i + 1) != barcodeNo.length()) {
                sb.append(" ");
            }
        }

        // バーコード番号見出し
        TextView barcodeNoTextView = rootView.findViewById(R.id.membership_card_barcode_number);
        barcodeNoTextView.setTypeface(barcodeTypeface);
        // 読み上げ用のコンテントディスクリプション
        barcodeNoTextView.setContentDescription(getString(R.string.accessibility_barcode_no_area) + ContentDescriptions.getContentDescription(getContext(),sb.toString()) + getContext().getString(R.string.accessibility_screen_max_brightness));
        barcodeNoTextView.setText(sb.toString());

        // バーコード番号から画像を生成
        ImageView barcodeImageView = rootView.findViewById(R.id.membership_card_barcode_image);
        int barcodeImageWidth = getResources().getDimensionPixelSize(R.dimen.barcode_image_width);
        int barcodeImageHeight = getResources().getDimensionPixelSize(R.dimen.barcode_image_height);
        // The bitmap is built from the unspaced number at the dimension sizes; a null result shows
        // the barcode spinner, and the null is still set on the image view.
        barcodeBitmap = UrlUtils.createBarcode(barcodeNo, barcodeImageWidth, barcodeImageHeight);
        // バーコードがnullの場合は読み込み中表示にする
        if (barcodeBitmap == null) {
            barcodeLoadingView.setVisibility(View.VISIBLE);
        }
        barcodeImageView.setImageBitmap(barcodeBitmap);

        // アニメーション用プロパティ設定
        if (pieChartRenderer != null) {
            // Colors are always the BASE and BASIC stage colors, whatever the member's stage.
            pieChartRenderer.preStageColor = MembershipCardInfo.Stage.BASE.getOpenGlColor();
            pieChartRenderer.nextStageColor = MembershipCardInfo.Stage.BASIC.getOpenGlColor();
            long nextStageMile = membershipCardInfo.nextStageMile;
            long mile = membershipCardInfo.mile;
            long stageBaseMile = membershipCardInfo.stageBaseMile;
            // A stageBaseMile of -1 means there is no stage range. The chart then runs from 0 to
            // the total miles with a base of 0 and the previous-stage color turned off. Otherwise
            // it covers only the current stage: nextStageMile 2000, stageBaseMile 1000 and mile
            // 1500 give a maxMile of 1000, a targetMile of 500 and a baseMile of 1000.
            if (stageBaseMile == -1) {
                pieChartRenderer.maxMile = mile;
                pieChartRenderer.targetMile = mile;
                stageBaseMile = 0;
                pieChartRenderer.prestageEnabled = false;
            } else {
                pieChartRenderer.maxMile = nextStageMile - stageBaseMile;
                pieChartRenderer.targetMile = mile - stageBaseMile;
            }
            pieChartRenderer.baseMile = stageBaseMile;
            // 度数に応じてコマ数を算出
            pieChartRenderer.halfMileSpan = (int) (((float) nextStageMile * 2.0f / 1000.0f) + 1.0f);
        }
        // アニメーション開始
        pieChartView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        handler.postDelayed(renderRunnable, 1000);
        AppLog.trace();
    }

    /**
     * 位置情報Callback
     */
    @Override
    public void onLocationReceived(Location location) {
        // A null location, as passed on permission denial, ends the lookup with nothing shown.
        // Otherwise nearby shops are searched with fixed radius and condition values, and the
        // result comes back through LocationCallback.
        if (location != null) {
            // 現在地周辺の店舗を検索
            shopFinder = new ShopFinder(getContext());
            shopFinder.setSearchCondition(location.getLatitude(), location.getLongitude(), 0.3f, "0");
            shopFinder.callback = new LocationCallback(this);
            shopFinder.search();
        }
    }

    // 位置情報取得処理
    public void requestLocation() {
        // With fine-location permission already granted, any running helper is stopped before a
        // new one starts, so only one is active. Without it, the system dialog is requested with
        // code 101, handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 高精度モード
            if (locationHelper != null) {
                locationHelper.stop();
            }
            locationHelper = new LocationHelper(getContext(), this);
            locationHelper.start();
        } else {
            // 位置情報権限を要求
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
    }

    /**
     * 権限取得Result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays, walked together by count. For fine
        // location, the grant state and a false "isFirstLocationConfirm" are saved, then a grant
        // restarts requestLocation and a denial ends the lookup through onLocationReceived(null).
        switch (requestCode) {
            case 101:
                int count = 0;
                for (String permission : permissions) {
                    int grant = grantResults[count];
                    switch (permission) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            // 位置情報権限状況をpreferenceに保持
                            if (grant == PackageManager.PERMISSION_GRANTED) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putBoolean("locationPermission", true);
                                editor.commit();
                            } else {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putBoolean("locationPermission", false);
                                editor.commit();
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putBoolean("isFirstLocationConfirm", false);
                            editor.commit();
                            if (grant == PackageManager.PERMISSION_GRANTED) {
                                requestLocation();
                            } else {
                                onLocationReceived(null);
                            }
                            break;
                        default:
                    }
                    count++;
                }
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // These LocationPermissionListener callbacks act only on request code 100, which this
        // class never sends itself; other codes are ignored.
        switch (requestCode) {
            case 100:
                requestLocation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        switch (requestCode) {
            case 100:
                onLocationReceived(null);
                break;
            default:
                break;
        }
    }

    public final void showLoading(final boolean show) {
        // Returns quietly when the view is gone, because load callbacks can arrive after it is
        // destroyed.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.loading_ring).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupActionBar() {
        // The right action-bar button is reused for help, and its listener leads back to
        // openHelpPage.
        resetActionBar();
        showActionBar();
        setActionBarTitle(getString(R.string.membership_card_title), getString(R.string.accessibility_membership_card_title));
        ImageButton rightActionBarBtn = getActivity().findViewById(R.id.actionbar_right_button);
        rightActionBarBtn.setVisibility(View.VISIBLE);
        rightActionBarBtn.setImageResource(R.drawable.icon_help);
        rightActionBarBtn.setContentDescription(getString(R.string.accessibility_actionbar_btn_help));
        rightActionBarBtn.setOnClickListener(new HelpButtonListener(this));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // 向きに応じて、chart表示判定
        pieChartView.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // LocationHelperあれば情報停止
        if (locationHelper != null) {
            locationHelper.stop();
        }
        // ShopFinder 停止
        if (shopFinder != null) {
            shopFinder.cancel();
        }

        // クーポン取得停止
        if (couponLoader != null) {
            couponLoader.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visitors never trigger location or shop lookup, so the shop message stays hidden for
        // them.
        if (!isVisitor()) {
            requestLocation();
        }
        pieChartView.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStop() {
        if (accountLoader != null) {
            accountLoader.cancel();
        }
        super.onStop();
    }

    /**
     * Shows or hides a cover view over the GL surface, used while leaving or pausing the screen.
     * Like showLoading, it does nothing when the view is gone.
     */
    public void setSurfaceCover(final boolean show) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.surface_view_cover).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public final void showStageUpDialog() {
        // The message comes from the stageUpMessage field, so it must be set before this is
        // called.
        AlertDialogFragment dialog = AlertDialogFragment.create(null, 0, getString(R.string.passport_stageup_title), stageUpMessage);
        dialog.showDialog(getFragmentManager());
    }

    @Override
    public void onLoginResult(final int mode, final int requestCode, final int resultCode, final Bundle data) {
        // Only LOGIN_MODE_RESULT triggers a reload. accountLoader already exists here, because the
        // listener is registered only after onResume creates it.
        if (mode == MainActivity.LOGIN_MODE_RESULT) {
            // ローディング表示
            showLoading(true);
            // カード情報取得
            accountLoader.load(this, false);
        }
    }

    @Override
    public void onDialogDismissed(final boolean negative) {
        if (!negative) {
            if (stageUpMessage != null && !stageUpMessage.isEmpty()) {
                showStageUpDialog();
                stageUpMessage = null;
            }
        }
    }

    @Override
    public void openHelpPage() {
        // Visitors get the login prompt instead of help. Everyone else gets the surface covered
        // and the help URL classified by UrlTypeResolver, which chooses the web-view destination.
        // Product and other detail pages also receive a null share title, and other detail pages
        // the URL as share URL. Unmatched types use the same navigation action as other-list.
        if (isVisitor()) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLoginPrompt();
            }
        } else {
            setSurfaceCover(true);
            String helpContentsUrl = UrlUtils.resolveUrl(MujiApplication.appContext.getString(R.string.url_corporate_domain_non_dev), MujiApplication.appContext.getString(R.string.web_url_help_contact), false);
            NavController navController = ((CustomNavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
            int id = UrlTypeResolver.getUrlType(getContext(), helpContentsUrl);
            ((MainActivity)getActivity()).closeDrawer();
            ((MainActivity)getActivity()).hideSoftKeyboard();
            if (PageType.ProductDetail.getType() == id) {
                requireWebViewUrl(helpContentsUrl);
                Bundle bundle = new Bundle();
                bundle.putString("web_view_url", helpContentsUrl);
                bundle.putString("share_title", null);
                // 商品詳細WebView画面に遷移
                navController.navigate(R.id.action_membership_card_fragment_to_product_detail_web_view, bundle, null);
            } else if (PageType.ProductList.getType() == id) {
                requireWebViewUrl(helpContentsUrl);
                Bundle bundle = new Bundle();
                bundle.putString("web_view_url", helpContentsUrl);
                // 商品一覧WebView画面に遷移
                navController.navigate(R.id.action_membership_card_fragment_to_product_list_web_view, bundle, null);
            } else if (PageType.OtherDetail.getType() == id) {
                requireWebViewUrl(helpContentsUrl);
                Bundle bundle = new Bundle();
                bundle.putString("web_view_url", helpContentsUrl);
                bundle.putString("share_title", null);
                bundle.putString("share_url", helpContentsUrl);
                // 店舗商品詳細WebView画面に遷移
                navController.navigate(R.id.action_membership_card_fragment_to_other_detail_web_view, bundle, null);
            } else if (PageType.OtherList.getType() == id) {
                requireWebViewUrl(helpContentsUrl);
                Bundle bundle = new Bundle();
                bundle.putString("web_view_url", helpContentsUrl);
                // 店舗商品一覧WebView画面に遷移
                navController.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, bundle, null);

            } else {
                requireWebViewUrl(helpContentsUrl);
                Bundle bundle = new Bundle();
                bundle.putString("web_view_url", helpContentsUrl);
                // 一般WebView画面に遷移
                navController.navigate(R.id.action_membership_card_fragment_to_other_list_web_view, bundle, null);
            }
        }
    }

    // WebView遷移に必須のURLを確認
    private static void requireWebViewUrl(String url) {
        // Each navigation argument bundle needs a non-null "web_view_url"; this check fails early
        // before navigate is called.
        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
    }

    // バーコード領域ClickListener処理
    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openBarcodeDetail();
        }
    };

    // フォロー登録エラー表示
    private void showRegisterError(String title, String message) {
        showErrorDialog(title, message);
    }

    // フォロー解除エラー表示
    private void showUnfollowError(String title, String message) {
        showErrorDialog(title, message);
    }

    // フォロー登録エラー表示(Fail)
    private void showRegisterErrorOnFailure(String title, String message) {
        showErrorDialog(title, message);
    }

    // フォロー解除エラー表示(Fail)
    private void showUnfollowErrorOnFailure(String title, String message) {
        showErrorDialog(title, message);
    }

    /**
     * 店舗メッセージを更新
     */
    public static void refreshShopMessage(MembershipCardFragment fragment) {
        fragment.shops.clear();
        fragment.shops = fragment.shopFinder.getShops();
        if (fragment.shops.size() != 0 && !"1".equals((fragment.selectedShop = fragment.shops.get(0)).status)) {
            Shop selectedShop = fragment.selectedShop;
            fragment.shopCode = selectedShop.code;
            fragment.shopNameView.setText(selectedShop.name);
            fragment.shopNameView.setContentDescription(fragment.selectedShop.name);
            fragment.shopMessageArea.setVisibility(View.VISIBLE);
        } else {
            fragment.shopMessageArea.setVisibility(View.GONE);
        }
    }

    // 円グラフ要素を取得
    private InnerPieChartContentView getPieChartContents(View view) {
        // Returns null for a null view, so callers must pass a live view, as renderRunnable does
        // after its check.
        InnerPieChartContentView pieChartContents = null;
        if (view != null) {
            pieChartContents = view.findViewById(R.id.inner_pie_chart_contents);
        }
        return pieChartContents;
    }
}
