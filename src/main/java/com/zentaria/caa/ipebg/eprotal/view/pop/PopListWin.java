/*
 * Shows a list of strings in a popup placed at the bottom centre and reports the user's choice.
 * The constructor inflates the layout and wraps it in a PopupWindowUtils. setListData then fills
 * the list and wires the item and cancel clicks, and setOnSexClickListener has to be called before
 * an item is tapped. Either click reports through the listener and then dismisses the popup.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.baselib.utils.ScreenUtil;
import com.zentaria.caa.ipebg.eprotal.R;

import java.util.List;

public class PopListWin {

	private Activity ctx;
	private ListView listView;
	private TextView cancle;
	private PopupWindowUtils popWin;
	private View view;
	private OnSexClickListener onSexClickListener;

	public PopListWin(Activity ctx) {
		this.ctx = ctx;
		initView();
		if (popWin == null) {

			popWin = new PopupWindowUtils(ctx).setContentView(view);
		}
	}

	public void show(View v) {
		popWin.show(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void initView() {

		view = View.inflate(ctx, R.layout.pop_menu_other, null);
		listView = view.findViewById(R.id.popMenuOther_listview);
		cancle = view.findViewById(R.id.popMenuOther_cancle);
	}

	public void setListData(final List<String> data) {
		listView.setAdapter(new ArrayAdapter<String>(ctx, R.layout.pop_menu_other_item, data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Tapping an item with no listener set throws here, and the popup stays open.
				if (onSexClickListener == null) {
					throw new NullPointerException("onSexClickListener is null");
				}
				// An item tap reports true with the item text and its index.
				onSexClickListener.OnSexClickListener(true, "" + data.get(position), position);
				popWin.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports false, an empty value and index -1.
				onSexClickListener.OnSexClickListener(false, "", -1);
				popWin.dismiss();
			}
		});

		// Caps the popup at a third of the screen height when the rows would go past it. With a
		// screen height of 1800 the cap is 600: 14 items give 630 and set height 600, while 13
		// items give 585 and leave it unchanged.
		int maxHeight = ScreenUtil.getScreenHeight() / 3;
		if (data.size() * 45 > maxHeight) {
			popWin.popupWindow.setHeight(maxHeight);
		}
	}

	public void setOnSexClickListener(OnSexClickListener onSexClickListener) {
		this.onSexClickListener = onSexClickListener;
	}

	public interface OnSexClickListener {
		void OnSexClickListener(boolean isClick, String value, int pos);
	}
}
