/*
 * Shows the mask library in a list and hands the chosen index back to the calling activity.
 * onCreate builds an adapter that reads each row's name and icon from an iRMaskLibrary by list
 * position, and adds a placeholder text that the list shows while the library is empty. A row's
 * delete button removes that mask and refreshes the list. Touch dispatch also watches the
 * toolbar's back button: a press that starts and ends on it finishes with RESULT_CANCELED.
 */
package com.jalvorix.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.jalvorix.R;

/**
 * Lists the mask library. A tap on a row returns its index as the int extra "maskIndex" with
 * RESULT_OK; back, or the toolbar's back button, returns RESULT_CANCELED.
 */
public class iRMaskBrowser extends Activity {

    /**
     * The value stored under this key is the list position, which is the library index, because
     * the adapter looks up rows by position with no mapping.
     */
    public final static String kMaskIndexKey = "maskIndex";

    private iRMaskLibrary mMaskLibrary;
    private BaseAdapter mAdapter;
    /**
     * True while the current gesture began inside the back button; ACTION_DOWN sets it and
     * ACTION_UP clears it.
     */
    private boolean mBackButtonDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mask_library_browser);

        mMaskLibrary = new iRMaskLibrary(this);

        final ListView listView = (ListView) findViewById(R.id.maskList);

        // Shown by the list in its own place while the library is empty.
        TextView emptyView = new TextView(this);
        emptyView.setText("No saved masks");
        emptyView.setTextColor(0xffaaaaaa);
        emptyView.setGravity(Gravity.CENTER);
        LinearLayout browserLayout = (LinearLayout) findViewById(R.id.mask_lib_browser_activity);
        // A height of 0 with weight 1 lets the placeholder fill the layout's remaining vertical
        // space.
        browserLayout.addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        listView.setEmptyView(emptyView);

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mMaskLibrary.getMaskCount();
            }

            @Override
            public Object getItem(int position) {
                return mMaskLibrary.getMaskNameAtIndex(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.mask_list_row, parent, false);
                }

                ImageView iconView = (ImageView) row.findViewById(R.id.mask_list_icon);
                iconView.setImageBitmap(mMaskLibrary.getMaskIconAtIndex(position));
                TextView textView = (TextView) row.findViewById(R.id.mask_list_text);
                textView.setText(mMaskLibrary.getMaskNameAtIndex(position));

                // The listener is set again on each getView call, so a recycled row deletes the
                // index it shows now, not the one it was inflated for.
                row.findViewById(R.id.mask_row_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaskLibrary.deleteMaskAtIndex(position);
                        // Makes the list query getCount again and rebind its rows, so the rows
                        // shown match the library after the delete.
                        mAdapter.notifyDataSetChanged();
                    }
                });
                return row;
            }
        };
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(kMaskIndexKey, position);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The toolbar button lights up on its own but reports no clicks, so the back button (the
        // toolbar's first child) is hit-tested here: it acts when the finger goes down and up on it.
        boolean handled = super.dispatchTouchEvent(ev);

        // Masking drops the pointer index bits. Extra fingers arrive as ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP, so they never change the flag.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final ViewGroup toolbarView = (ViewGroup) findViewById(R.id.mask_lib_toolbar_view);
        // The layout must keep the back button as the toolbar's first child, or another view is
        // hit-tested.
        final View backButton = toolbarView.getChildAt(0);

        if (action == MotionEvent.ACTION_DOWN) {
            mBackButtonDown = iRUtility.isWithinView(backButton, ev);
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (mBackButtonDown && iRUtility.isWithinView(backButton, ev)) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            mBackButtonDown = false;
        }
        // The result of super is passed through unchanged, so the list still gets every touch,
        // including the one that closes the activity.
        return handled;
    }
}
