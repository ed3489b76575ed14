/*
 * Feeds a ViewPager with one ArticleFragment per stored article that matches a query (mWhat with
 * bound mArgs), using the DBManager from DataHandler. A page position is an offset into the
 * matching articles ordered by ordre descending, so the adapter and its fragments resolve the same
 * position to the same article.
 */
package fr.sysato.adapters.fragmentadapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenrevan.mobileyes.DBManager;

import fr.sysato.fragments.ArticleFragment;
import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;

public class ArticleFragmentAdapter extends FragmentStatePagerAdapter {

    private final DBManager dBMgr;
    private final String mWhat;
    private final String[] mArgs;
    private final boolean mShouldUseCurrentRubrique;

    public ArticleFragmentAdapter(Context context, FragmentManager fm, String what, String[] args, boolean shouldUseCurrentRubrique) {
        super(fm);
        this.dBMgr = DataHandler.getDbManager(context);
        this.mWhat = what;
        this.mArgs = args;
        this.mShouldUseCurrentRubrique = shouldUseCurrentRubrique;
    }

    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so pages follow
     * changes in the stored articles.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return ArticleFragment.newInstance(mWhat, mArgs, position, mShouldUseCurrentRubrique);
    }

    @Override
    public int getCount() {
        return dBMgr != null ? dBMgr.getCountContent("id", mWhat, mArgs, Article.class) : 0;
    }

    /**
     * Position 0 gives the article with the highest ordre, and position 2 skips two rows.
     */
    public Article getArticle(int mPosition) {
        return dBMgr.selectContent(mWhat, mArgs, "ordre desc limit 1 offset " + mPosition, Article.class);
    }
}
