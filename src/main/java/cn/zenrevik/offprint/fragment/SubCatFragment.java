/*
 * Shows the child categories of one category in a grid and opens a book list for the tapped child.
 * getUrl builds the request from the category id, parseData turns the response's "list" array into
 * CategoryBean items and hands them to the adapter, and initDataView binds that same adapter to
 * the grid. The category and the adapter are set only by the one-argument constructor.
 */
package cn.zenrevik.offprint.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.SubCatAdapter;
import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.offprint.parser.CategoryParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SubCatFragment extends LoadableFrg implements AdapterView.OnItemClickListener
{
    private CategoryBean mCategory;
    private SubCatAdapter mAdapter;

    private GridView mGView;

    /**
     * Leaves mCategory and mAdapter null, so the header title falls back to the empty string and
     * getUrl returns null.
     */
    public SubCatFragment()
    {
    }

    public SubCatFragment(CategoryBean category)
    {
        this.mCategory = category;
        this.mAdapter = new SubCatAdapter();
    }

    @Override
    protected View initDataView()
    {
        View view = getInflater().inflate(R.layout.sub_category_fragment, null);

        mGView = (GridView) view.findViewById(R.id.category_gv);
        mGView.setAdapter(mAdapter);
        mGView.setOnItemClickListener(this);

        return view;
    }

    @Override
    protected String getHeaderTitle()
    {
        return mCategory == null ? StringUtil.Empty : mCategory.Name;
    }

    @Override
    protected int parseData(JSONObject jobject)
    {
        // Items are read from the "list" key with the shared CategoryParser; the value from
        // setData is passed back unchanged as the result of parsing.
        List<CategoryBean> data = JsonListParser.parse(jobject, "list", CategoryParser.getIns());
        return setData(mAdapter, data);
    }

    @Override
    protected KwUrl getUrl()
    {
        return mCategory == null ? null : UrlManager.getCatagory(mCategory.CatId);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes the adapter's current data, and the fixed string is passed along with
        // the chosen category to the book list.
        CategoryBean cat = mAdapter.getItem(position);
        NavigationUtils.navigate(R.id.app_child_layout, new BookListFragment(cat, "首页子分类"));
    }
}
