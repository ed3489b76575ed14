package fr.sysato.adapters.baseadapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrevan.mobileyes.MobilEyesManager;

import fr.sysato.R;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import fr.sysato.models.Rubriques;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import redshift.service.CamHandlerService;

/**
 * Article rows. Built from a where clause, the rows are read in "ordre desc" order, the order
 * ArticleFragmentAdapter pages in, so a row's position is its page in ArticleActivity. Each row is
 * a RelativeLayout ending with article_list_item_sep, over which
 * FavoritesListActivity.addImageViewToLayout puts the favorite icon.
 */
public class ArticleAdapter extends BaseAdapter {

    public enum Type {
        HOME, NORMAL
    }

    private static final SimpleDateFormat SDF = new SimpleDateFormat(" '|' dd'.'MM'.'yyyy", Locale.FRANCE);

    public String mWhat;
    public String[] mArgs;
    private final Context mContext;
    private final Type mType;
    /**
     * As in ArticleFragment: colour and separator come from the current rubrique, unless it is the
     * home one (position 0), instead of from each article's rubrique.
     */
    private final boolean mShouldUseCurrentRubrique;
    private List<Article> mArticles;

    public ArticleAdapter(Context context, String what, String[] args, Type type, boolean shouldUseCurrentRubrique) {
        mContext = context;
        mWhat = what;
        mArgs = args;
        mType = type;
        mShouldUseCurrentRubrique = shouldUseCurrentRubrique;
        mArticles = DataHandler.getDbManager(context).selectContents(what, args, "ordre desc", Article.class);
    }

    /**
     * Shows the given list itself, so changes made to it appear on notifyDataSetChanged.
     */
    public ArticleAdapter(Context context, List<Article> articles, boolean shouldUseCurrentRubrique) {
        mContext = context;
        mType = Type.NORMAL;
        mShouldUseCurrentRubrique = shouldUseCurrentRubrique;
        mArticles = articles;
    }

    /**
     * Rows built from a where clause are read again, so favorites changed in the database by
     * another screen are seen here too.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mWhat != null) {
            mArticles = DataHandler.getDbManager(mContext).selectContents(mWhat, mArgs, "ordre desc", Article.class);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Article getItem(int position) {
        return mArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 1 for the first row of the home list, 0 for the others.
     */
    @Override
    public int getItemViewType(int position) {
        return mType == Type.HOME && position == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.article_list_item, parent, false);
            if (getItemViewType(position) == 1) {
                // À la une : l'image en grand au-dessus du titre, en plus gros
                ((LinearLayout) view.findViewById(R.id.article_list_item_content)).setOrientation(LinearLayout.VERTICAL);
                final ViewGroup.LayoutParams params = view.findViewById(R.id.article_image).getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = (int) ((180 * mContext.getResources().getDisplayMetrics().density) + 0.5f);
                ((TextView) view.findViewById(R.id.article_titre)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
        }
        final Article article = getItem(position);
        final TextView category = (TextView) view.findViewById(R.id.article_category);
        final TextView titre = (TextView) view.findViewById(R.id.article_titre);
        final TextView sourceTitre = (TextView) view.findViewById(R.id.article_source_titre);

        category.setText(article.payss != null ? Html.fromHtml(article.payss) : "");
        titre.setText(article.titre != null ? Html.fromHtml(article.titre) : "");
        if (article.source_titre != null && !article.source_titre.equals("")) {
            sourceTitre.setText(Html.fromHtml(article.source_titre.toUpperCase(Locale.getDefault()) + SDF.format(article.datepub)));
        } else {
            sourceTitre.setText(SDF.format(article.datepub).substring(3));
        }
        view.findViewById(R.id.article_label_abonne).setVisibility(
                article.statut.toLowerCase(Locale.getDefault()).equals("gratuit") ? View.GONE : View.VISIBLE);

        // Couleur et séparateur de la rubrique ; sans icône, ceux par défaut de la configuration Cam
        final int currentRubrique = DataHandler.getCurrentRubrique();
        final Rubriques rubrique = mShouldUseCurrentRubrique && currentRubrique != 0
                ? MobilEyesManager.getList(DataHandler.getDbManager(mContext), null, Rubriques.class).get(currentRubrique)
                : article.getRubrique(mContext);
        final boolean hasIcon = rubrique != null && StringUtils.isNotBlank(rubrique.icon);
        final String icon = hasIcon ? rubrique.icon : CamHandlerService.getCamInstance(mContext).get("default_icon", "monde");
        view.findViewById(R.id.article_list_item_sep).setBackgroundResource(
                mContext.getResources().getIdentifier("sep_tiled_" + icon, "drawable", mContext.getPackageName()));
        category.setTextColor(hasIcon ? rubrique.color
                : Color.parseColor(CamHandlerService.getCamInstance(mContext).get("default_color", "#EC8133")));

        final JSONObject media = article.medias.optJSONObject(0);
        DataHandler.getImageLoader(mContext).displayImage(media != null ? media.optString("media_large") : null,
                (ImageView) view.findViewById(R.id.article_image));
        return view;
    }
}
