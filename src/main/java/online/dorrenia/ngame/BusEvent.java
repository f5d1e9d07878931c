/*
 * RxBus tag strings shared by posters and @Subscribe handlers, plus integer error codes sent with
 * GAME_LOAD_ERROR; a tag changed on one side alone silently stops delivery.
 */
package online.dorrenia.ngame;

public class BusEvent {
    public static final String LOGIN_CALLBACK="LOGIN_CALLBACK";  //登录回调
    public static final String AD_LOAD="AD_LOAD";  //广告加载成功
    public static final String AD_REWARD="AD_REWARD";  //广告奖励
    public static final String GAME_LOAD="GAME_LOAD";  //游戏真正加载地址
    public static final String GAME_LOAD_CONFIG="GAME_LOAD_CONFIG";
    public static final String GAME_LOAD_ERROR="GAME_LOAD_ERROR";
    /**
     * LoadingActivity maps codes 1 to 5 to messages; any other code leaves the dialog text as the
     * layout sets it.
     */
    public static final int MSG_UNZIP_FAILED=1;
    public static final int MSG_WRITE_FILE_FAILED=2;
    public static final int MSG_DOWNLOAD_FAILED=3;
    public static final int MSG_CONF_ERROR=4;
    public static final int MSG_SERVER_FAILED=5;
    public static final String DOWNLOAD_PROGRESS="DOWNLOAD_PROGRESS";
    public static final String DOWNLOAD_STATUS="DOWNLOAD_STATUS";
    public static final String EXIT_LOADING="EXIT_LOADING";
}
