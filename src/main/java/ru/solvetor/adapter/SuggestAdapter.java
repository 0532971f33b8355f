/*
 * Holds the suggestion list, which setSuggests replaces, and shows each item as one TextView in
 * the given layout. The filter returns the current list unchanged and ignores the constraint, and
 * publishResults only notifies the view. New suggestions must therefore be set before a filter
 * pass runs. convertResultToString gives the item's query text.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solvetor.R;
import ru.solvetor.model.AutocompleteItem;

/**
 * The query field's suggestions. SuggestTask already matched them to the input, so the filter lets
 * all of them through; a chosen item puts its query into the field. Earlier searches are italic.
 */
public class SuggestAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater mInflater;
    private final int mLayoutResource;
    /**
     * Starts empty so getCount works before any list is given; a null items argument keeps this
     * empty list.
     */
    private List<AutocompleteItem> mSuggests = new ArrayList<>();

    public SuggestAdapter(Context context, int layoutResource, List<AutocompleteItem> items) {
        mInflater = LayoutInflater.from(context);
        mLayoutResource = layoutResource;
        if (items != null) {
            mSuggests = items;
        }
    }

    /**
     * The list is kept, not copied; the view updates only after a notify or a filter pass.
     */
    public void setSuggests(List<AutocompleteItem> suggests) {
        mSuggests = suggests;
    }

    @Override
    public int getCount() {
        return mSuggests.size();
    }

    @Override
    public AutocompleteItem getItem(int position) {
        return mSuggests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item's id changes when the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come back as they were, so the typeface is set on every bind to clear
        // italics left by a local item.
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutResource, parent, false);
        AutocompleteItem item = getItem(position);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(item.getQuery());
        text.setTypeface(null, item.isLocal() ? Typeface.ITALIC : Typeface.NORMAL);

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = mSuggests;
                results.count = mSuggests.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero count invalidates the data set instead of reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((AutocompleteItem) resultValue).getQuery();
            }
        };
    }
}
