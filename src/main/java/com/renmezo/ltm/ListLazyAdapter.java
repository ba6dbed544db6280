/*
 * ArrayAdapter over the given list. getView reuses the recycled row when there is one, and
 * otherwise inflates list_lazy_row. On every call it sets the title and icon of the item at that
 * position.
 */
package com.renmezo.ltm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that fills R.layout.list_lazy_row rows with each ListItems' icon and title.
 */
public class ListLazyAdapter extends ArrayAdapter<ListItems> {

	private final Activity context;
	private final List<ListItems> list;

	public ListLazyAdapter(Activity context, List<ListItems> list) {
		super(context, R.layout.list_lazy_row, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			// With a null root, attachToRoot is ignored and the layout's root layout params are
			// not applied.
			rowView = inflater.inflate(R.layout.list_lazy_row, null, true);
		}
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageIcon);
		TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
		textTitle.setText(list.get(position).getTitle());
		// getIcon() is used as a drawable resource id.
		imageView.setImageResource(list.get(position).getIcon());
		return rowView;
	}
}
