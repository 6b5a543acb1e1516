/*
 * Exercises ChoiceImageExample inside TabActivity's content frame. One small PNG in the public
 * pictures folder gives the grid one item, and the commit button's toast reports that none are
 * picked before the tick and one after it.
 */
package com.neusoft.app.bandao;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import com.neusoft.app.bandao.activity.TabActivity;
import com.neusoft.app.bandao.fragments.ChoiceImageExample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the picture picker example: tick a picture, commit, the toast tells how many were picked. */
public class ChoiceImageTest extends AppTest {

	@Test
	public void commitTellsHowManyPicked() throws IOException {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "beach.png"))) {
			// An 8x8 image is enough for the picker to list a real file.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		ChoiceImageExample picker = new ChoiceImageExample();
		// commitNow attaches the fragment synchronously, so its view exists on the next line.
		tabs.getSupportFragmentManager().beginTransaction().replace(R.id.content, picker).commitNow();
		ViewGroup root = (ViewGroup) picker.getView();
		// The root's first child is the grid and its second is the commit button.
		GridView grid = (GridView) root.getChildAt(0);

		root.getChildAt(1).performClick();
		assertEquals("没有选择图片", ShadowToast.getTextOfLatestToast());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		root.getChildAt(1).performClick();
		assertEquals("已捕获选择的图片,共有1张", ShadowToast.getTextOfLatestToast());
	}
}
