/*
 * Callback with one no-argument, no-result method for background work.
 */
package online.dorrenia.libs.rx;

public interface RxAsyncBackgroudCallback {
    void doInBackgroud();
}
