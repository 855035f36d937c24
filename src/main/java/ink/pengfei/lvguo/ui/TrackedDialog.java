/*
 * A Dialog that reports itself to App.dialogShown once the base show has run, so it is already
 * showing when App is told.
 */
package ink.pengfei.lvguo.ui;

import android.app.Dialog;
import android.content.Context;

import ink.pengfei.lvguo.App;

/** 显示时向 App 登记的对话框。 */
public class TrackedDialog extends Dialog {
    public TrackedDialog(Context context) { super(context); }
    public TrackedDialog(Context context, int themeResId) { super(context, themeResId); }

    @Override public void show() {
        super.show();
        App.dialogShown(this);
    }
}
