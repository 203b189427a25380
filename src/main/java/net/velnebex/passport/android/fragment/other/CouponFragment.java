/*
 * Lists the coupons as plain text rows. Each time the view is created it starts a new coupon load,
 * and the loader answers through onLoaded, onLoadError or onLoadFailure. A network failure offers
 * a retry, which rebuilds the view and so starts another load.
 */
package net.velnebex.passport.android.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import f.a.a.a.a0.CouponLoadCallback;
import f.a.a.a.a0.CouponLoader;
import f.a.a.a.y.ShopSummary;

import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.us.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's coupons: one row per coupon, under the name of the followed shop that offers it.
 */
public class CouponFragment extends MujiBaseFragment implements CouponLoader.CouponLoadListener {
    private CouponLoader couponLoader;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon, container, false);
        ListView list = view.findViewById(R.id.coupon_list);
        // The adapter starts empty, so the empty view shows until rows arrive.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setEmptyView(view.findViewById(R.id.coupon_empty));
        couponLoader = new CouponLoader(getContext());
        couponLoader.loadListener = this;
        // Each new view gets its own loader, and onDestroyView cancels it.
        couponLoader.execute(couponLoader.getRequestUrl(), new CouponLoadCallback(couponLoader), couponLoader.createRequest(), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        couponLoader.cancel();
        super.onDestroyView();
    }

    @Override
    public void setupActionBar() {
        // Overrides the whole header chain to give a plain header with a back button and the
        // coupon title.
        resetActionBar();
        showActionBar();
        showActionBackButton();
        setActionBarTitle(getString(R.string.coupon_title), getString(R.string.coupon_title));
    }

    @Override
    public void onLoaded(List<ShopSummary> list) {
        // The rows are rebuilt from scratch on each result: a shop with two coupons gives two
        // rows, and a shop with none gives no row.
        adapter.clear();
        for (ShopSummary shop : list) {
            for (String coupon : shop.coupons) {
                adapter.add(shop.name + "\n" + coupon);
            }
        }
    }

    @Override
    public void onLoadError(int statusCode) {
        // The status code is not shown; every error gets the same message.
        showErrorDialog(null, getString(R.string.api_error_message_failed));
    }

    @Override
    public void onLoadFailure(String message) {
        showNetworkError(couponLoader.getRequestUrl());
    }
}
