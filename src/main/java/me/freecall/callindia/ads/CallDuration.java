package me.freecall.callindia.ads;

/**
 * Class của Helper để quản lý thời lượng cuộc gọi
 */
public class CallDuration {
    protected long startTime;
    protected long endTime;
    protected boolean answered;
    protected boolean ended;
    protected boolean incoming;

    public CallDuration(boolean incoming) {
        reset();
        this.incoming=incoming;
    }

    /**
     * Reset the duration
     */
    public void reset() {
        startTime = endTime = 0;
        answered = ended = false;
    }
    /**
     * Bắt đầu đếm giờ
     */
    public void markStart() {
        startTime = System.currentTimeMillis();
    }
    /**
     * Đánh dấu rằng cuộc gọi đã được trả lời
     */
    public void markAnswered() {
        answered = true;
    }

    /**
     * Đánh dấu thời điểm kết thúc
     */
    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Đánh dấu cuộc gọi đã kết thúc
     */
    public void markEnded() {
        ended = true;
    }

    /**
     * Nhận thời lượng cuộc gọi
     *
     * @return Thời lượng cuộc gọi tính theo mili giây
     */
    public int getDuration() {
        if (startTime == 0) {
            return 0;
        } else if (endTime == 0) {
            return (int) (System.currentTimeMillis() - startTime);
        } else {
            return (int) (endTime - startTime);
        }
    }
    /**
     * Kiểm tra xem cuộc gọi đã được trả lời chưa
     *
     * @return {@code true} nếu cuộc gọi đã được trả lời
     */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * Kiểm tra xem cuộc gọi đã được đánh dấu kết thúc chưa
     *
     * @return {@code true} nếu cuộc gọi đã được đánh dấu kết thúc
     */
    public boolean isEnded() {
        return ended;
    }

    /**
     * Nhận xem đây có phải là cuộc gọi đến hay đi
     *
     * @return {@code true} nếu đây là cuộc gọi đến
     */
    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Phân loại cuộc gọi theo thời lượng (ngưỡng 10s và 20s) và trạng thái.
     *
     * @return bucket từ 0 đến 4
     */
    public int getBucket() {
        int duration = getDuration();
        if (incoming) {
            if (ended) {
                return duration <= 20000 ? 3 : 4;
            }
            if (duration <= 10000) {
                return 0;
            }
            if (duration <= 20000) {
                return 1;
            }
            return 2;
        } else if (answered) {
            return duration <= 20000 ? 3 : 4;
        } else if (duration <= 10000) {
            return 0;
        } else if (duration <= 20000) {
            return 1;
        }
        return 2;
    }
}
