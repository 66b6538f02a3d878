/*
 * Binds IncomingCallModel rows to list items in one of two layouts chosen by state. States 0 and 1
 * show a name-or-number line with a delete button, which removes the entry through TorchDAO and
 * then from the list. Any other state shows a selectable row whose st flag toggles on tap and
 * whose three text lines are chosen by num. getPositionForSection and firstItem link the list to a
 * SideBar through the first character of each model's sort field, with digits grouped under '#'.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.IncomingCallModel;
import com.telnono.flashlight.util.ObjectFactory;

import java.util.List;

public class IncomingAdapter extends BaseAdapter {
	private Context mContext;
	private List<IncomingCallModel> mList;
	/**
	 * Picks the text lines for the selectable layout: 0 gives name-or-number, time and address; 1
	 * gives number, time and snippet; 2 gives name, number and address.
	 */
	private int num;
	private int state;
	/**
	 * Set only by the five-argument constructor; firstItem moves its current letter.
	 */
	private SideBar mBar;

	/**
	 * This constructor leaves state at 0, so rows use the delete layout.
	 */
	public IncomingAdapter(Context mContext, List<IncomingCallModel> mList,
			int num) {
		this.mContext = mContext;
		this.mList = mList;
		this.num = num;
	}

	public IncomingAdapter(Context mContext, List<IncomingCallModel> mList,
			int num, int state, SideBar mBar) {
		this.mContext = mContext;
		this.mList = mList;
		this.num = num;
		this.state = state;
		this.mBar = mBar;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private Toast toast = null;

	public View getView(final int position, View convertView, ViewGroup parent) {
		final IncomingCallModel iModel = mList.get(position);
		if (iModel != null) {

			if (state == 0 || state == 1) {
				final ViewHolder viewHolder;
				// state is fixed for the adapter's life, so every recycled view has this same
				// layout, and the holder cached in its tag is reused.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.incoming_select_black_item, null);
					viewHolder = new ViewHolder();
					viewHolder.textView = (TextView) convertView
							.findViewById(R.id.phone_num);
					viewHolder.mButton = (Button) convertView
							.findViewById(R.id.item_delete);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// The listener is set again on each bind so it captures the current position. The
				// row leaves the list only after the DAO reports a successful delete by phone
				// number, and exceptions are only logged.
				viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							if (ObjectFactory.getInstance()
									.getTorchDAO(mContext)
									.deleteIncomingCallModels(
											mList.get(position).phonenumber)) {
								mList.remove(position);
								showTextToast("已删除");
								notifyDataSetChanged();
							} else {
								showTextToast("删除出错了");
							}

						} catch (Exception e) {
							Log.e("IncommingAdapter", "删除出错");
						}

					}
				});
				// A missing name falls back to the phone number.
				if (iModel.name != null) {
					viewHolder.textView.setText(iModel.name);
				} else {
					viewHolder.textView.setText(iModel.phonenumber);
				}
			} else {
				final ViewHolder viewHolder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.incoming_select_item, null);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.item_state);
					viewHolder.linearLayout = (LinearLayout) convertView
							.findViewById(R.id.item_main);
					viewHolder.textView = (TextView) convertView
							.findViewById(R.id.phone_num);
					viewHolder.textView2 = (TextView) convertView
							.findViewById(R.id.text1);
					viewHolder.textView3 = (TextView) convertView
							.findViewById(R.id.text2);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// st is kept on the model itself, so the selection survives view recycling
						// and is reapplied below on each bind.
						if (iModel.st == 0) {
							viewHolder.imageView
									.setImageResource(R.drawable.select_item_yes);
							iModel.st = 1;
						} else {
							viewHolder.imageView
									.setImageResource(R.drawable.select_item_no);
							iModel.st = 0;

						}
					}
				});
				if (iModel.st == 0) { // unselected
					viewHolder.imageView
							.setImageResource(R.drawable.select_item_no);
				} else {
					viewHolder.imageView
							.setImageResource(R.drawable.select_item_yes);
				}
				if (num == 0) {
					if (iModel.name != null) {
						viewHolder.textView.setText(iModel.name);
					} else {
						viewHolder.textView.setText(iModel.phonenumber);
					}
					viewHolder.textView2.setText(iModel.lasttime);
					viewHolder.textView3.setText(iModel.address);
				} else if (num == 1) {
					viewHolder.textView.setText(iModel.phonenumber);
					viewHolder.textView2.setText(iModel.lasttime);
					viewHolder.textView3.setText(iModel.msg_snippet);
				} else if (num == 2) {
					if (iModel.name != null) {
						viewHolder.textView.setText(iModel.name);
						viewHolder.textView2.setText(iModel.phonenumber);
					} else {
						viewHolder.textView.setText(iModel.phonenumber);
						viewHolder.textView2.setText("");
					}
					viewHolder.textView3.setText(iModel.address);
				}
			}

		}
		return convertView;
	}

	/**
	 * section is a character code. '#' returns the first row whose sort starts with a digit, codes
	 * 48 to 57; any other section returns the first row whose uppercased first character matches,
	 * so 'B' finds "bob". The method returns -1 when nothing matches.
	 */
	public int getPositionForSection(int section) {
		if (section == '#') {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mList.get(i).sort;
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar >= 48 && firstChar <= 57) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mList.get(i).sort;
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}

		return -1;
	}

	public void firstItem(int position) {
		if (mList != null && mList.size() != 0) {
			// A null sort is treated as "#", and a leading digit also maps the bar to '#'.
			String sort = mList.get(position).sort;
			if (sort == null) {
				sort = "#";
			}
			char firstChar = sort.toUpperCase().charAt(0);
			if (firstChar >= 48 && firstChar <= 57) {
				mBar.setCurrent('#');
			} else {
				mBar.setCurrent(firstChar);
			}
		}

	}

	class ViewHolder {
		ImageView imageView;
		LinearLayout linearLayout;
		TextView textView, textView2, textView3;
		Button mButton;
	}

	/**
	 * One Toast is reused, with its text replaced, so each message updates the same toast.
	 */
	private void showTextToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

}
