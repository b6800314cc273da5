package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
// Native graphics decode bitmaps as a device does, so an SVG icon is not taken for a bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Board.start();
    }

    private static String names(FileGroupComponent group) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < Board.tiles(group).getChildCount(); i++) {
            names.append(((FileButtonComponent) Board.tiles(group).getChildAt(i)).getName()).append('|');
        }
        return names.toString();
    }

    @Test
    public void boardShowsTheGroupAndItsThreeSections() throws Exception {
        MainActivity activity = Board.openBoard();
        assertEquals("研发部", ((TextView) activity.findViewById(R.id.txtGroupName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLogo).getVisibility());
        assertEquals(activity.groupShortcuts, ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildAt(0));
        assertEquals("刷新|重新登录|本机|周报.pdf|", names(activity.groupShortcuts));
        assertEquals("宣传片.mp4|计划.docx|", names(activity.groupSharedFiles));
        assertEquals("使用帮助|", names(activity.groupSupportFiles));
        // 960 dp less 16 fits 9 columns of 104 dp.
        assertEquals(9, ((GridLayout) Board.tiles(activity.groupShortcuts)).getColumnCount());

        ImageView icon = Board.tiles(activity.groupSharedFiles).getChildAt(0).findViewById(R.id.buttonImage);
        Board.await(() -> icon.getDrawable() instanceof PictureDrawable);
    }
}
