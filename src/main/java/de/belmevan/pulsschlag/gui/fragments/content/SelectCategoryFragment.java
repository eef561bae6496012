/*
 * Shows a pull-to-refresh list of categories from which the user picks one. The choice goes to a
 * Callback, and then the fragment pops itself off the back stack. When a shared PreloadContent
 * already holds a non-empty list, the categories come from it. Otherwise a delayed manual refresh
 * starts a network request, whose result fills the adapter and is written back into that
 * PreloadContent for later openings. The caller passes the selected category, the callback and the
 * cache through chained setters before the fragment is shown, and the adapter reads the selected
 * category to draw the check mark.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;

import java.util.List;

public class SelectCategoryFragment extends BaseFragment {

  private static final String TAG = SelectCategoryFragment.class.getSimpleName();

  /**
   * Category currently chosen by the caller. Cells whose category equals it show the check mark,
   * and tapping that cell reports null instead of a category.
   */
  private Category selectedCategory;

  private Callback callback;

  private PullToRefreshListView list;
  private CategoryAdapter adapter;

  /**
   * Shared cache of categories. When it is set, each successful load replaces its list, so a later
   * instance can skip the request.
   */
  private PreloadContent preloadContent;

  private boolean isLoadingData = false;

  /**
   * Plain factory. Configuration follows through the chained setters, for example
   * Builder().setCallback(c).setSelectedCategory(current).
   */
  public static SelectCategoryFragment Builder() {
    return new SelectCategoryFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.prepareView(savedInstanceState);
    View v = inflater.inflate(R.layout.select_category_frame, null);
    list = (PullToRefreshListView) v.findViewById(R.id.list);
    v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    adapter = new CategoryAdapter(getActivity(), R.layout.select_category_cell);
    list.setShowViewWhileRefreshing(true);
    list.setEmptyView(inflater.inflate(R.layout.list_empty_view, null));
    list.setAdapter(adapter);
    list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        SelectCategoryFragment.this.onRefresh();
      }
    });
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // the pull-to-refresh header occupies the first list position
        Category category = adapter.getItem(position - 1);
        CellViewHolder holder = (CellViewHolder) v.getTag();
        // Tapping the category that is already selected deselects it: the callback receives null
        // rather than the same category.
        boolean isEqual = category.equals(selectedCategory);
        holder.checked.setVisibility(isEqual ? View.GONE : View.VISIBLE);
        if (callback != null) {
          callback.onSelection(isEqual ? null : category);
        }
        getFragmentManager().popBackStack();
      }
    });

    // Cached categories are shown without a network request. Only when there is no cache, or its
    // list is null or empty (the preload has not answered yet, or failed), is a refresh started.
    if (preloadContent != null && preloadContent.getCategories() != null && !preloadContent.getCategories().isEmpty()) {
      adapter.addAll(preloadContent.getCategories());
    } else {
      refreshData();
    }

    return v;
  }

  /**
   * Starts the refresh through the list widget after 500 ms instead of calling loadData directly,
   * so the refresh header is shown. The widget's refresh listener then reaches loadData through
   * onRefresh.
   */
  private void refreshData() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        list.setRefreshing();
      }
    }, 500);
  }

  private void onRefresh() {
    if (!isLoadingData) {
      loadData();
    }
  }

  /**
   * On success the adapter content is replaced as a whole by the response. On failure it is
   * emptied, so the empty view appears. Both paths end the refresh animation.
   */
  private void loadData() {
    HttpClient.shared().getCategories(new ResponseHandler<List<Category>>() {
      @Override public void onSuccess(List<Category> response) {
        adapter.clear();
        adapter.addAll(response);

        if (preloadContent != null) {
          preloadContent.setCategories(response);
        }

        adapter.notifyDataSetChanged();
        list.onRefreshComplete();
        isLoadingData = false;
      }

      @Override public void onFailure(Throwable throwable) {
        adapter.clear();
        adapter.notifyDataSetChanged();
        list.onRefreshComplete();
        isLoadingData = false;
      }
    });
  }

  public SelectCategoryFragment setPreloadContent(PreloadContent preloadContent) {
    this.preloadContent = preloadContent;
    return this;
  }

  private class CategoryAdapter extends ArrayAdapter<Category> {

    private Context context;

    public CategoryAdapter(Context context, int resource) {
      super(context, resource);
      this.context = context;
    }

    /**
     * Reuses the tagged holder when there is one. prepareForReuse first clears the text and hides
     * the check mark, so a recycled cell never keeps the mark of a category that is not selected.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {

      CellViewHolder holder;
      if (convertView != null && convertView.getTag() != null) {
        holder = (CellViewHolder) convertView.getTag();
      } else {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.select_category_cell, null);
        holder = new CellViewHolder(convertView);
        convertView.setTag(holder);
      }

      prepareForReuse(holder);
      Category category = getItem(position);
      holder.textLabel.setText(category.getName());
      if (category.equals(selectedCategory)) {
        holder.checked.setVisibility(View.VISIBLE);
      }

      return convertView;
    }

    private void prepareForReuse(CellViewHolder holder) {
      holder.textLabel.setText(null);
      holder.checked.setVisibility(View.GONE);
    }
  }

  private static class CellViewHolder {
    private TextView textLabel;
    private View checked;

    public CellViewHolder(View v) {
      textLabel = (TextView) v.findViewById(R.id.text);
      checked = v.findViewById(R.id.checked);
    }
  }

  public SelectCategoryFragment setCallback(Callback callback) {
    this.callback = callback;
    return this;
  }

  /**
   * Must be called before the list is drawn for the check mark to appear, since matching uses
   * Category.equals against this value.
   */
  public SelectCategoryFragment setSelectedCategory(Category selectedCategory) {
    this.selectedCategory = selectedCategory;
    return this;
  }

  public interface Callback {
    void onSelection(Category category);
  }
}
