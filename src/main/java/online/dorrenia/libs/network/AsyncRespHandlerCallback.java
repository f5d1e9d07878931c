/*
 * Callback that receives any number of string values from an async response.
 */
package online.dorrenia.libs.network;

public interface AsyncRespHandlerCallback {
    public void call(String...strings);
}
