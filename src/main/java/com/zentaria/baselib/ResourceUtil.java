/*
 * Looks up a drawable resource id by name in the app's own package; getIdentifier returns 0 when
 * no drawable has that name.
 */
package com.zentaria.baselib;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    /**
     * <p>功能描述：获取对应的drawable资源id</p>
     */
    public static int loadDrawable(String imageName){
        Context mContext= AppUtils.getAppContext();
        Resources resources = mContext.getResources();
        return resources.getIdentifier(imageName, "drawable", mContext.getPackageName());
    }
}
