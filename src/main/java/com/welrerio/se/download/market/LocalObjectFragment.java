/*
 * Shows downloaded objects as a grid. Rows matching download_status = 1 and the OBJECT category
 * are queried through Utils.query and bound by an inner CursorAdapter. Each cell shows the 1.png
 * image from the row's local_path and a downloaded label. Tapping a cell opens OnlinePreview with
 * the local path, the LOCAL location ordinal and the OBJECT category ordinal. The adapter keeps
 * its cursor until onDestroy, while onResume runs a second, short-lived query only to decide
 * whether the empty text is shown.
 */
package com.welrerio.se.download.market;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrerio.se.R;

public class LocalObjectFragment extends GridFragment {
    private LocalCusorAdapter mLocalCusorAdapter;

    /**
     * The category is matched by its ordinal, so reordering the Category enum changes which rows
     * this condition selects.
     */
    private String mLoadCondition = "download_status = 1 and type = "
            + Category.OBJECT.ordinal();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Cursor cursor = Utils.query(getActivity(), mLoadCondition);
        // The null check comes first because the query result may be null. The empty text is set
        // only for a cursor with zero rows, and the adapter is still created either way.
        if (cursor != null && cursor.getCount() == 0) {
            setEmptyText(getString(R.string.no_local_object));
        }

        mLocalCusorAdapter = new LocalCusorAdapter(getActivity(), cursor);
        setGridAdapter(mLocalCusorAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = Utils.query(getActivity(), mLoadCondition);
        if (cursor != null && cursor.getCount() == 0) {
            setEmptyText(getString(R.string.no_local_object));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor(null) detaches the cursor handed over in onActivityCreated and closes it.
        mLocalCusorAdapter.changeCursor(null);
    }

    public class LocalCusorAdapter extends CursorAdapter {

        public LocalCusorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.object_adapter, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // This is captured as final so the click listener below opens this row's path. Views
            // are recycled, so each bind replaces the listener set by the previous one.
            final String localPath = cursor.getString(cursor
                    .getColumnIndexOrThrow("local_path"));

            ImageView preview = (ImageView) view.findViewById(R.id.resource_preview);
            view.setBackgroundResource(R.drawable.objects_bg);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The preview is always read from 1.png inside the row's folder; for example,
            // local_path /objects/chair loads /objects/chair/1.png.
            final String imagePath = localPath + "/1.png";
            Drawable drawable = new BitmapDrawable(Utils.getLocalDrawable(imagePath));
            preview.setBackgroundDrawable(drawable);

            LinearLayout progress = (LinearLayout) view
                    .findViewById(R.id.resource_download_progress);
            progress.setVisibility(View.GONE);

            Button buttonMenu = (Button) view.findViewById(R.id.resource_action);
            buttonMenu.setVisibility(View.VISIBLE);
            buttonMenu.setText(R.string.action_downloaded);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getActivity(), OnlinePreview.class);
                    intent.putExtra("local_path", localPath);
                    intent.putExtra("location", Location.LOCAL.ordinal());
                    intent.putExtra("category", Category.OBJECT.ordinal());
                    startActivity(intent);
                }
            });

        }
    }

}
