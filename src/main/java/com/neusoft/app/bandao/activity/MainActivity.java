/*
 * Acts as the splash entry point. It shows the first stored flash-image URL stretched to the
 * screen, or a bundled background if none is stored, then asks SplashLogic for the current one.
 * launchData replaces the stored records with the new URL and loads that image. redirectTo waits
 * three seconds, then opens TabActivity. firstsInstall uses a default-preferences flag to report
 * whether this is the first launch.
 */
package com.neusoft.app.bandao.activity;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.callback.IDataLaunch;
import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.commons.ErrorInfo;
import com.neusoft.app.bandao.entity.FlashImageInfo;
import com.neusoft.app.bandao.logic.SplashLogic;
import com.neusoft.app.bandao.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.commons.lang.StringUtils;
import org.kymjs.aframe.bitmap.KJBitmap;
import org.kymjs.aframe.ui.ActivityUtils;
import org.kymjs.aframe.ui.activity.BaseSplash;
import org.kymjs.aframe.utils.DensityUtils;

/**
 * 项目入口：MainActivity
 *
 */
public class MainActivity extends BaseSplash implements IDataLaunch {

    private String TAG = MainActivity.class.getName();

    private KJBitmap kjb;

    private SplashLogic mLogic;

    @Override
    protected void initWidget() {
        super.initWidget();

        // With no loading bitmap, nothing is drawn over the background while the image loads.
        kjb = CommonUtil.makeKJBitmap(this);

        // 不需要加载默认图片
        kjb.config.loadingBitmap = null;

        mLogic = new SplashLogic();
        // SplashLogic reports back through launchData and launchDataError.
        mLogic.setDelegate(this);

    }

    @Override
    protected void initData() {
        super.initData();

        // 从数据库取值并显示
        FinalDb db = CommonUtil.getLocalDb(this);
        // Only the first record is used; launchData deletes all records before saving, so a
        // successful update leaves at most one.
        List<FlashImageInfo> dataList = db.findAll(FlashImageInfo.class);
        if (dataList != null && dataList.size() >= 1) {
            FlashImageInfo data = dataList.get(0);

            // 屏幕宽高
            int screenHeight = DensityUtils.getScreenH(aty);
            int screenWidth = DensityUtils.getScreenW(aty);

            // 先显示之前的图片
            backImgView.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY stretches the image to the view, and the screen size is passed to the loader
            // as the target size.
            kjb.display(backImgView, data.getPicUrl(),
                    screenWidth, screenHeight);

        } else {
            backImgView.setBackgroundResource(R.drawable.bg);
        }

        // 再从服务器获取新闪屏
        RequestParams params = new RequestParams();
        params.put(Constant.KEY_UDID, CommonUtil.getMachineId(this));
        // The request carries only the device id.
        mLogic.getFlashImgInfo(params);
    }

    @Override
    protected void redirectTo() {
        // transToNext runs before super.redirectTo, so the sleep and the jump to TabActivity come
        // first.
        transToNext();
        super.redirectTo();
    }

    private void transToNext() {

        // Blocks the calling thread for three seconds.
        SystemClock.sleep(3000);

        ActivityUtils.skipActivity(this, TabActivity.class);
    }

    @Override
    protected boolean firstsInstall() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The default of true makes a missing key count as the first run; that run writes false,
        // so every later run returns false.
        boolean firstTime = prefs.getBoolean("first_time", true);
        if (firstTime) {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putBoolean("first_time", false);
            pEdit.commit();
        }

        return firstTime;
    }

    @Override
    protected void checkVersion() {

        super.checkVersion();

    }

    /**
     * 下面是友盟的配置
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so analytics can track the session on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void launchData(Object result, Object external) {
        if (external == SplashLogic.FLASH_LOGIC_ACTION.GET_FLASH_IMAGE_INFO) {
            if (result != null) {

                Map<String, String> data = (Map<String, String>) result;

                String picUrl = data.get(Constant.KEY_FLASH_PIC_URL);

                // 清空旧记录
                FinalDb db = CommonUtil.getLocalDb(this);
                // The old records are cleared on every non-null response, even one with an empty
                // URL, so the next launch falls back to the bg drawable.
                db.deleteAll(FlashImageInfo.class);

                if (StringUtils.isEmpty(picUrl)) {
                    Log.w(TAG, "闪屏图地址为空");

                } else {

                    FlashImageInfo entity = new FlashImageInfo();

                    entity.setPicUrl(picUrl);

                    // 保存闪屏图地址
                    db.save(entity);

                    // 屏幕宽高
                    int screenHeight = DensityUtils.getScreenH(aty);
                    int screenWidth = DensityUtils.getScreenW(aty);

                    // 请求图片
                    ImageView imageView = new ImageView(aty);
                    kjb.display(imageView, picUrl,
                            screenWidth, screenHeight);
                }

            }
        }

    }

    @Override
    public void launchDataError(ErrorInfo error) {

    }

}
