/*
 * Pages through a fixed list of prebuilt page views. When a page is instantiated, each
 * PlayListPreview whose page number matches is placed into one of four box slots, or six when
 * hasExtraContainers is set. The preview's container number selects the slot, and a slot that
 * already has a child is skipped, so for a duplicate position the first preview in list order
 * wins.
 */
package app.dialogs;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.views.PlayListPreview;

public class PlayListPagerAdapter extends PagerAdapter {
    List<View> views;
    List<PlayListPreview> playLists;
    boolean hasExtraContainers;

    public PlayListPagerAdapter(List<View> views, List<PlayListPreview> playLists, boolean hasExtraContainers) {
        this.views = views;
        this.playLists = playLists;
        this.hasExtraContainers = hasExtraContainers;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the page view leaves the pager and its previews stay inside its boxes, so
        // re-instantiating that page finds the slots filled and adds nothing.
        container.removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        // The page count comes from the supplied views, not from the previews.
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view, 0);

        FrameLayout cont1 = view.findViewById(R.id.box1);
        FrameLayout cont2 = view.findViewById(R.id.box2);
        FrameLayout cont3 = view.findViewById(R.id.box3);
        FrameLayout cont4 = view.findViewById(R.id.box4);
        FrameLayout cont5 = null, cont6 = null;
        if (hasExtraContainers) {
            cont5 = view.findViewById(R.id.box5);
            cont6 = view.findViewById(R.id.box6);
        }

        // For example, a preview with page 2 and container 1 goes into box2 when position is 2 and
        // box2 is empty. Container numbers outside 0–3 (0–5 with extras) are never placed.
        for (int i =0; i < playLists.size(); i++) {
            if (playLists.get(i).getNumPage() == position){
                if (cont1.getChildCount() == 0 && playLists.get(i).getNumContainer() == 0)
                    cont1.addView(playLists.get(i));
                if (cont2.getChildCount() == 0 && playLists.get(i).getNumContainer() == 1)
                    cont2.addView(playLists.get(i));
                if (cont3.getChildCount() == 0 && playLists.get(i).getNumContainer() == 2)
                    cont3.addView(playLists.get(i));
                if (cont4.getChildCount() == 0 && playLists.get(i).getNumContainer() == 3)
                    cont4.addView(playLists.get(i));
                if (hasExtraContainers) {
                    if (cont5.getChildCount() == 0 && playLists.get(i).getNumContainer() == 4)
                        cont5.addView(playLists.get(i));
                    if (cont6.getChildCount() == 0 && playLists.get(i).getNumContainer() == 5)
                        cont6.addView(playLists.get(i));
                }
            }
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself serves as the key object returned by instantiateItem.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }
}
