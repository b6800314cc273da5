/*
 * A titled section that lays out file tiles in a grid sized to the screen width. The constructor
 * fixes the column count and side padding once, and addButton sizes each tile to a fixed width
 * with a 1.2 height ratio.
 */
package work.cpan.tv;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileGroupComponent extends LinearLayout {

    private TextView textView;
    private GridLayout buttonContainer;

    private static final int ButtonWidthDp = 104;

    public FileGroupComponent(Context context) {
        this(context, null);
    }

    /**
     * Removes tiles but keeps the title and column setup.
     */
    public void clear() {
        buttonContainer.removeAllViews();
    }

    public FileGroupComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.component_file_group, this, true);

        buttonContainer = findViewById(R.id.buttonContainer);
        textView = findViewById(R.id.txtTitle);

        // Example: a 960 dp screen leaves 944 dp, giving 9 columns of 104 dp (integer division
        // already floors), 8 dp spare, and 4 dp of padding on each side.
        int screenDpWidth = screenWidthDp() - 16;
        int columnCount = (int) Math.floor(screenDpWidth / ButtonWidthDp);
        buttonContainer.setColumnCount(columnCount);

        int surplusSpace = screenDpWidth - columnCount*ButtonWidthDp;
        int pad = ScreenUtils.dp2px(getContext(), surplusSpace);
        buttonContainer.setPadding(pad/2, 0, pad/2, 0);

    }

    public void addButton(String id, String type, String name, String imageUrl) {
        FileButtonComponent fileButtonComponent = new FileButtonComponent(getContext());
        fileButtonComponent.setFileId(id);
        fileButtonComponent.setFileType(type);
        fileButtonComponent.setName(name);
        fileButtonComponent.setImage(imageUrl);
        buttonContainer.addView(fileButtonComponent);
        // Layout params exist only after addView, so the tile is added before it is sized; height
        // is width times 1.2, truncated.
        ViewGroup.LayoutParams layoutParams = fileButtonComponent.getLayoutParams();
        layoutParams.width = ScreenUtils.dp2px(getContext(), ButtonWidthDp);
        layoutParams.height = (int) (layoutParams.width * 1.2);
        fileButtonComponent.setLayoutParams(layoutParams);
    }

    /**
     * Same sizing for a tile the caller has already configured.
     */
    public void addButton(FileButtonComponent fileButtonComponent) {
        buttonContainer.addView(fileButtonComponent);
        ViewGroup.LayoutParams layoutParams = fileButtonComponent.getLayoutParams();
        layoutParams.width = ScreenUtils.dp2px(getContext(), ButtonWidthDp);
        layoutParams.height = (int) (layoutParams.width * 1.2);
        fileButtonComponent.setLayoutParams(layoutParams);
    }

    public void setTitle(String name) {
        textView.setText(name);
    }

    /**
     * Converts the screen's pixel width to dp for the column math.
     */
    private int screenWidthDp() {
        Point point = ScreenUtils.screenSize(getContext());
        return ScreenUtils.px2dp(getContext(), point.x);
    }

}
