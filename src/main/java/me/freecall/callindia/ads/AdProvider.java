package me.freecall.callindia.ads;

import android.content.Context;

public interface AdProvider {
    /**
     * Tải quảng cáo
     */
    void loadAds();

    /**
     * Yêu cầu tải các loại quảng cáo được đánh dấu bằng cờ
     *
     * @param adTypeMask cờ các loại quảng cáo cần tải
     */
    public void requestAds(int adTypeMask);

    /**
     * Ad đã sẵn sàng để hiển thị chưa?
     *
     * @param adType cờ các loại quảng cáo cần kiểm tra
     * @return True nếu quảng cáo được tải
     */
    boolean isAdReady(int adType);

    /**
     * Hiển thị quảng cáo theo cờ loại quảng cáo
     *
     * @param adTypeMask cờ các loại quảng cáo được phép hiển thị
     * @param listener The trình nghe quảng cáo
     * @return 0 nếu không thể hiển thị quảng cáo. Khác
     * loại quảng cáo được hiển thị.
     */
    int showAd(int adTypeMask, AdListener2 listener);

    /**
     * Tiếp tục hoạt động quảng cáo
     * @param context The activity context
     */
    void onResume(Context context);

    /**
     * Tạm dừng hoạt động quảng cáo
     * @param context The activity context
     */
    void onPause(Context context);

    /**
     * Hủy hoạt động quảng cáo
     * @param context The activity context
     */
    void onDestroy(Context context);
}
