package com.renvanex.swear.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.renvanex.swear.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-mail suggestions under an AutoCompleteTextView: the typed name completed with each
 * matching mail domain. The screen fills mList as the user types (from CommParam.tipsEmails)
 * and calls notifyDataSetChanged; the adapter shows that list as it stands.
 * The constructor only keeps the context, so it may run before the activity is attached.
 */
public class LoginTipsAdapter extends BaseAdapter implements Filterable {
	/** The suggested addresses, filled by the screen. */
	public List<String> mList = new ArrayList<String>();
	private Context mContext;
	private LayoutInflater mInflater;
	private Filter mFilter;

	public LoginTipsAdapter(Context context) {
		mContext = context;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (mInflater == null) {
				mInflater = LayoutInflater.from(mContext);
			}
			convertView = mInflater.inflate(R.layout.login_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.login_email_text);
		text.setText(mList.get(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new TipsFilter();
		}
		return mFilter;
	}

	/**
	 * The screen has already matched the domains to the typed text when the filter's answer
	 * comes back, so the answer is the list as the screen left it: publishing counts mList on
	 * the main thread, which keeps the drop-down open while there are suggestions.
	 */
	private class TipsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// runs on a worker thread: the list belongs to the main thread, so it is read in
			// publishResults
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			results.values = mList;
			results.count = mList.size();
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return resultValue == null ? "" : resultValue.toString();
		}
	}
}
