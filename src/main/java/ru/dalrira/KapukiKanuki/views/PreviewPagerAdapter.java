/*
 * Adapts a flat list of preview items to a ViewPager, perPage items per page. Each page is a
 * freshly inflated grid layout with up to six FrameLayout slots. instantiateItem fills as many
 * slots as the page has items, putting one PreviewView in each, built from the item's page and
 * item ids. The page count is computed once in the constructor from the list size. No pager state
 * is saved or restored.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.support.AppUtils;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ru.dalrira.KapukiKanuki.R;

public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * Slot i on a page holds the page's i-th item. Each page fills slots in order from index 0, so
     * perPage must not exceed six.
     */
    private static int[] containerIds = new int[] {
        R.id.top_left,
        R.id.top_right,
        R.id.middle_left,
        R.id.middle_right,
        R.id.bottom_left,
        R.id.bottom_right
    };

    private List<PreviewItem> items;
    private int perPage;
    private Activity activity;
    private LayoutInflater inflater;
    private int layoutId;

    private int pageCount;
    private PreviewView.PreviewListener callback;
    int pageType;

    public PreviewPagerAdapter(Activity activity, PreviewView.PreviewListener callback, LayoutInflater inflater,
    						   int pageType, List<PreviewItem> items, int perPage){
        this.activity = activity;
        this.callback = callback;
        this.pageType = pageType;
        this.items = items;
        this.perPage = perPage;
        this.inflater = inflater;

        // A value of 6 per page selects the vertical layout. Any other value selects the
        // horizontal one.
        if(perPage == 6)
            layoutId = R.layout.vastpage_preview_vertical;
        else
    		layoutId = R.layout.vastpage_preview_horizon;

        pageCount = AppUtils.getPageCount(items.size(), perPage);

    }

    private View createPageLayout(){
    	return inflater.inflate(layoutId, null);
    }

    private PreviewView createPreview(int numPage, int numContainer){
    	// For example, perPage 6, page 2, slot 1 gives list index 13.
    	int pos = numPage * perPage + numContainer;
    	PreviewItem item = items.get(pos);
    	PreviewView preview = new PreviewView(activity, callback, pageType, item.pageId, item.itemId);
    	preview.setNumContainer(numContainer);
    	preview.setNumPage(numPage);
    	return preview;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the page view also removes the previews placed inside its slots.
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageLayout  = createPageLayout();
        container.addView(pageLayout, 0);
    	// The last page may be partial. With 14 items, perPage 6 and position 2, count is 2, and
    	// the remaining slots stay empty.
    	int count = items.size() - position * perPage;
    	if(count > perPage)
    	    count = perPage;
    	for(int i = 0; i < count; i++){
            FrameLayout container2 = pageLayout.findViewById(containerIds[i]);
            container2.addView(createPreview(position, i));
        }
        return pageLayout;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page view itself serves as the key object that instantiateItem returns.
        return arg0.equals(arg1);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, and restoreState does nothing.
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    public static class PreviewItem {
        int pageId;
        int itemId;
        PreviewItem(int pageId, int itemId){
            this.pageId = pageId;
            this.itemId = itemId;
        }
    }

}
