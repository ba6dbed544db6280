/*
 * Binds a list of CustomModel items to rows of the cell layout, one row per item, each showing a
 * title, a description and an icon. ArrayAdapter handles counting and recycling. getView fills the
 * views for each row. The icon is chosen by the row's position rather than by the model.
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

public class CustomAdapter extends ArrayAdapter<CustomModel>{
	
	private final Activity context;
	/**
	 * Same list handed to the superclass; getView reads titles and descriptions from it by
	 * position.
	 */
	private final List<CustomModel> list;
	public CustomAdapter(Activity context,List<CustomModel> list){
		super(context,R.layout.cell, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		// A recycled row already has the cell views, so inflation happens only when none is passed
		// in.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.cell, null, true);
		}
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageIcon);
		TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
		TextView textDescription = (TextView) rowView.findViewById(R.id.textDescription);
		textTitle.setText(list.get(position).getTitle());
		textDescription.setText(list.get(position).getDescription());
		
		// Icons are keyed by row position, so row 3 always gets p3 whatever item sits there.
		// Positions outside 0 to 9 set no background here.
		switch (position) {
        case 0:
        	imageView.setBackgroundResource(R.drawable.p0);
        break;
		case 1:
			imageView.setBackgroundResource(R.drawable.p1);
		break;
		case 2:
			imageView.setBackgroundResource(R.drawable.p2);
		break;	
		case 3:
			imageView.setBackgroundResource(R.drawable.p3);
		break;
		case 4:
			imageView.setBackgroundResource(R.drawable.p4);
		break;
		case 5:
			imageView.setBackgroundResource(R.drawable.p5);
		break;	
		case 6:
			imageView.setBackgroundResource(R.drawable.p6);
		break;
		case 7:
			imageView.setBackgroundResource(R.drawable.p7);
		break;
		case 8:
			imageView.setBackgroundResource(R.drawable.p8);
		break;	
		case 9:
			imageView.setBackgroundResource(R.drawable.p9);
		break;			
		}
		return rowView;
	}
}
