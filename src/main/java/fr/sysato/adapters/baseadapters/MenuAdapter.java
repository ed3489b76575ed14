/*
 * Reads the rubriques once, in the constructor, from the shared DBManager and draws each one as a
 * TextView row. Each row's background is chosen when the row is drawn, by comparing its position
 * with DataHandler's current rubrique index. After that index changes, the list has to be redrawn
 * (notifyDataSetChanged) before the colours follow.
 */
package fr.sysato.adapters.baseadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.R;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Rubriques;

import java.util.List;

/**
 * Drawer rows: one per stored rubrique, in MobilEyesManager.getList order, so a row's position is
 * the rubrique index MainActivity selects. The current rubrique shows its selected colour, the
 * others their normal colour.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Rubriques> mRubriques;

    public MenuAdapter(Context context) {
        mContext = context;
        // This is the only read, so rubriques stored later appear only when a new adapter is
        // built.
        mRubriques = MobilEyesManager.getList(DataHandler.getDbManager(context), null, Rubriques.class);
    }

    @Override
    public int getCount() {
        return mRubriques.size();
    }

    @Override
    public Rubriques getItem(int position) {
        return mRubriques.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The layout's root must be a TextView, or the cast
        // fails.
        final TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.menu_list_item, parent, false));
        final Rubriques rubrique = getItem(position);
        view.setText(rubrique.name);
        view.setBackgroundColor(position == DataHandler.getCurrentRubrique() ? rubrique.color_selected : rubrique.color_normal);
        return view;
    }
}
