package com.teldetra.cheb_djalil.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldetra.cheb_djalil.myModels.Chanson;

import java.util.List;

/**
 * Shows each song's title in a row built from the given layout, whose root is a TextView.
 */
public class ListAdapter extends ArrayAdapter<Chanson> {

	private final int resource;

	public ListAdapter(Context context, int resource, List<Chanson> chansons) {
		super(context, resource, chansons);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false));
		row.setText(getItem(position).getTitre());
		return row;
	}
}
