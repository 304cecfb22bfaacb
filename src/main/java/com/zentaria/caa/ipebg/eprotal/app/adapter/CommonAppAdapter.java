/*
 * Binds a list of AppInfo records to list rows, showing each app's name and icon and forwarding
 * taps to an OnItemLoadListener. A row tap calls onLoadSuccess, a long press calls onLoadFailure,
 * and a tap on the row's extra image calls onLoadFinish, so the listener's load callbacks serve as
 * click callbacks. refreshData sets every item's added flag and passes the list back through
 * setList, so rows are bound again and the image's visibility follows the flag.
 */
package com.zentaria.caa.ipebg.eprotal.app.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zentaria.baselib.SPUtils;
import com.zentaria.baselib.bean.AppInfo;
import com.zentaria.baselib.utils.ImageUtils;
import com.zentaria.caa.ipebg.eprotal.R;
import com.zentaria.caa.ipebg.eprotal.listener.OnItemLoadListener;
import com.zentaria.http.ZentariaHttpClient;
import com.foxcoon.view.BaseQuickAdapter;
import com.foxcoon.view.viewholder.BaseViewHolder;

import java.util.List;

public class CommonAppAdapter extends BaseQuickAdapter<AppInfo, BaseViewHolder> {
    private OnItemLoadListener<AppInfo> listener;

    /**
     * Sets isAdd to 1 on every current item when isAdded is true, otherwise 0; convert then shows
     * the extra image only for items whose flag is 1.
     */
    public void refreshData(boolean isAdded){
        List<AppInfo> appInfos = this.getData();
        for (AppInfo app :
                appInfos) {
            if (isAdded) app.setIsAdd(1);
            else app.setIsAdd(0);
        }
        setList(appInfos);
    }

    public CommonAppAdapter(List<AppInfo> datas, OnItemLoadListener<AppInfo> listener) {
        super(R.layout.expand_app_layout_item, datas);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder vh, AppInfo appInfo) {
        vh.getView(R.id.fragment_search_recycle1_item_appName).setVisibility(View.VISIBLE);
        vh.setText(R.id.fragment_search_recycle1_item_appName,appInfo.getAppName());
        ImageView imageView=vh.getView(R.id.fragment_search_recycle1_item_iv);
        // The innerNet preference defaults to -1 when absent, so it matches the INNER_NET ordinal
        // only once a value has been stored.
        if(SPUtils.with(getContext()).get("innerNet", -1)==ZentariaHttpClient.NetWorkType.INNER_NET.ordinal()){

            ImageUtils.showUri(getContext(),appInfo.getIcon(),
                    imageView, R.mipmap.ic_launcher);
        }else{
            ImageUtils.showUri(getContext(),appInfo.getIcon(),
                    imageView, R.mipmap.ic_launcher);
        }
        View itemRelativeLayout = vh.getView(R.id.itemRelativeLayout);
        // The listener may be null, so each handler checks it before forwarding the bound item.
        itemRelativeLayout.setOnClickListener(v-> {
            if(listener!=null)
                listener.onLoadSuccess(appInfo);

        });
        itemRelativeLayout.setLongClickable(true);
        // Returning true consumes the long press, so no ordinary click fires after it.
        itemRelativeLayout.setOnLongClickListener(v-> {
            if(listener!=null) listener.onLoadFailure(appInfo);
            return true;
        });

        vh.getView(R.id.itemRelativeLayoutImageView).setOnClickListener(v->{
            if(listener!=null)listener.onLoadFinish(appInfo);
        });
        // Visibility is set in both branches because row views are recycled, and a state left by
        // an earlier item would otherwise persist.
        if(appInfo.getIsAdd() == 1){
            vh.getView(R.id.itemRelativeLayoutImageView).setVisibility(View.VISIBLE);
        }
        else {
            vh.getView(R.id.itemRelativeLayoutImageView).setVisibility(View.GONE);
        }
    }
}
