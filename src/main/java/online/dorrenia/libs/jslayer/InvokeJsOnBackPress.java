package online.dorrenia.libs.jslayer;

/**
 * Tells the page that the back key was pressed: android_cb_back_press("").
 */
public class InvokeJsOnBackPress extends InvokeJsFunctionWithData {
    public InvokeJsOnBackPress(){
        super("android_cb_back_press", "");
    }
}
