/*
 * Builds an action sheet that sits at the bottom of the screen. builder() must run first, because
 * it inflates the layout and creates the Dialog that setTitle, addSheetItem and show all use. The
 * calls chain: builder(), an optional setTitle, addSheetItem once per row, then show(). Each row
 * is a centred TextView appended to sheetItems, and every row gets the same blue text whatever
 * ColorStyle is passed.
 */
package app.ui.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jy_ewm.R;

/**
 * Action sheet shown at the bottom of the screen: an optional title and one row per item.
 */
public class ActionDialog {

    public enum ColorStyle {
        Blue
    }

    public interface ItemClickListener {
        void onClick(int i);
    }

    public Context context;
    public Dialog dialog;
    public TextView titleView;
    public LinearLayout sheetItems;

    public ActionDialog(Context context) {
        this.context = context;
    }

    public ActionDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_action_sheet, null);
        titleView = view.findViewById(R.id.title);
        sheetItems = view.findViewById(R.id.sheetItems);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Bottom gravity with full width and wrapped height lays the window along the screen's
        // lower edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    // 点击条目时先关闭对话框，再回调条目序号（从0开始）
    public ActionDialog addSheetItem(String text, ColorStyle color, final ItemClickListener listener) {
        // The row count before this row is added becomes its index. For example, with two rows
        // already present, this row reports 2 to its listener.
        final int index = sheetItems.getChildCount();
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(18);
        item.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the rows are 36 px taller above and below on every screen
        // density.
        item.setPadding(0, 36, 0, 36);
        // Context.getColor needs API level 23 or later.
        item.setTextColor(context.getColor(R.color.action_sheet_blue));
        item.setBackgroundColor(context.getColor(R.color.transparent));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(index);
            }
        });
        sheetItems.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
