/*
 * Single callback that delivers an int message code together with an accompanying object.
 */
package unnamed;

public interface MessageHandler {
    void handleMessage(int message,final Object obj);//只拥有一个被该接口实现的回调方法
}
