package me.freecall.callindia.ads;

 /**
  * Trình nghe các sự kiện quảng cáo.
  */
public interface AdListener2 {
    /**
     * Được gọi khi người dùng nhận được phần thưởng của quảng cáo.
     *
     * @param ad quảng cáo
     * @param adType loại quảng cáo
     * @param originListener trình nghe đã được truyền khi hiển thị quảng cáo
     */
    void onAdRewarded(Object ad, int adType, AdListener2 originListener);

    /**
     * Được gọi khi quảng cáo được hiển thị.
     *
     * @param ad Quảng cáo
     * @param adType loại quảng cáo
     * @param originListener trình nghe đã được truyền khi hiển thị quảng cáo
     */
    void onAdShown(Object ad, int adType, AdListener2 originListener);

    /**
     * Được gọi khi quảng cáo được nhấp.
     *
     * @param ad Quảng cáo
     * @param adType loại quảng cáo
     * @param originListener trình nghe đã được truyền khi hiển thị quảng cáo
     */
    void onAdClicked(Object ad, int adType, AdListener2 originListener);

    /**
     * Được gọi khi quảng cáo bị đóng.
     *
     * @param ad quảng cáo
     * @param adType loại quảng cáo
     * @param originListener trình nghe đã được truyền khi hiển thị quảng cáo
     */
    void onAdDismissed(Object ad, int adType, AdListener2 originListener);

}
