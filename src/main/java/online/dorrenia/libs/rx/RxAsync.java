package online.dorrenia.libs.rx;

import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class RxAsync {

    /**
     * doInBackgroud runs on the io scheduler; its result goes to onPost on the main thread. A throw
     * or a null result goes to onError instead, on the main thread too.
     */
    public static <T> void run(final RxAsyncCallback<T> callback){
        Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() {
                return callback.doInBackgroud();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T result) {
                        callback.onPost(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        callback.onError();
                    }
                });
    }

    /**
     * Runs the work on the io scheduler; a throw is only printed.
     */
    public static void runBackground(final RxAsyncBackgroudCallback callback){
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                callback.doInBackgroud();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }
}
