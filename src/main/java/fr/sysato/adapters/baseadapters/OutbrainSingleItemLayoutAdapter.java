/*
 * Shows Outbrain recommendations as list rows: ArrayAdapter inflates the row or reuses an old one,
 * then its text is replaced with the recommendation's content.
 */
package fr.sysato.adapters.baseadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.outbrain.OBSDK.Entities.OBRecommendation;

import java.util.List;

/**
 * One recommendation a row, in the given layout (a TextView) showing the recommendation's text.
 */
public class OutbrainSingleItemLayoutAdapter extends ArrayAdapter<OBRecommendation> {

    public OutbrainSingleItemLayoutAdapter(Context context, int layoutId, List<OBRecommendation> recommendations) {
        super(context, layoutId, recommendations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's getView fills the row with the item's toString text, which is overwritten
        // on the next line. The layoutId root must be a TextView for this cast.
        final TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getContent());
        return view;
    }
}
