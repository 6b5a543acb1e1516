// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): a picture picker fragment.
package org.kymjs.aframe.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.kymjs.aframe.bitmap.utils.BitmapCreate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lists the device's pictures; tapping one ticks it into checkFile; the button calls OnClickCommitEvent. */
public abstract class ChoiceImageTemplate extends BaseFragment {

    /** Paths of the ticked pictures. */
    protected List<String> checkFile = new ArrayList<String>();

    private final List<String> images = new ArrayList<String>();

    /** Called by the commit button. */
    protected abstract void OnClickCommitEvent(View v);

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        images.clear();
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

        final int size = context.getResources().getDisplayMetrics().widthPixels / 3;
        final ImageAdapter adapter = new ImageAdapter(context, size);
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                if (!checkFile.remove(path)) {
                    checkFile.add(path);
                }
                adapter.notifyDataSetChanged();
            }
        });

        Button commit = new Button(context);
        commit.setText("确定");
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickCommitEvent(v);
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(commit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void scan(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                scan(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || name.endsWith(".png") || name.endsWith(".gif")) {
                images.add(f.getAbsolutePath());
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private final Context context;
        private final int size;

        ImageAdapter(Context context, int size) {
            this.context = context;
            this.size = size;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(context);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox box = new CheckBox(context);
                box.setClickable(false);
                box.setFocusable(false);
                cell.addView(box, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.RIGHT));
            }
            String path = images.get(position);
            ((ImageView) cell.getChildAt(0)).setImageBitmap(BitmapCreate.bitmapFromFile(path, size, size));
            ((CheckBox) cell.getChildAt(1)).setChecked(checkFile.contains(path));
            return cell;
        }
    }
}
