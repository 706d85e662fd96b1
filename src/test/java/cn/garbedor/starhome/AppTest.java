package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.TypedArray;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends HubTestBase {

    @Test
    public void bedActivityIsThemedAndDrawn() {
        BedActivity a = Robolectric.buildActivity(BedActivity.class).setup().get();
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        assertEquals(0xFF6B4A34, t.getColor(0, 0));
        t.recycle();
        assertEquals("喵喵家", a.getString(R.string.app_name));
        View root = a.findViewById(android.R.id.content);
        assertNotNull(find(root, "智能床"));
    }
}
