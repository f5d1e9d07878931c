/*
 * Callback that computes a result in the background, then delivers it or signals an error.
 */
package online.dorrenia.libs.rx;

public interface RxAsyncCallback<T> {
    T doInBackgroud();
    void onPost(T result);
    void onError();
}
