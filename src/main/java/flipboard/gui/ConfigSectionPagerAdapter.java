/*
 * Pager adapter that shows one spotlight page per ConfigSection in the list given at construction.
 * instantiateItem takes a recycled page from the RecycleBin, or inflates and styles a new one and
 * stores a SectionViewHolder as its tag, then binds the section's text, overlay, image, play icon
 * and click action to it. destroyItem hands the page back to the bin before removing it, so pages
 * that leave the pager can be reused. Each page view is also the key object returned to the pager,
 * which is why isViewFromObject compares by identity.
 */
package flipboard.gui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.R;
import app.util.DisplayUtil;
import app.util.RecycleBin;
import flipboard.model.ConfigSection;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageManager;

import java.util.List;

public class ConfigSectionPagerAdapter extends PagerAdapter {
    Context context;
    private List<ConfigSection> sections;
    private LayoutInflater inflater;
    private RecycleBin<Class> viewRecycler;

    public ConfigSectionPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewRecycler = new RecycleBin<Class>(1, sections.size());
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // Recycled before removal so a later instantiateItem can rebind this same view instead of
        // inflating a new one.
        viewRecycler.add(SectionViewHolder.class, object);
        view.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SectionViewHolder holder;
        // Null when no page is waiting in the bin, which sends control to the inflate branch.
        View root = viewRecycler.obtain(SectionViewHolder.class, View.class);
        if (root == null) {
            // Not attached here; the page is added to the container only after binding, at the end
            // of this method.
            root = inflater.inflate(R.layout.spotlight_page, container, false);

            // The styling below runs once per inflated page; a recycled page keeps it and only
            // needs its holder back from the tag.
            holder = new SectionViewHolder(root);
            // Sizes are in sp.
            holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

            int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.spotlight_title_margin);
            // The top margin is a fixed 8dp converted to pixels, the side margins come from a
            // dimension resource, and the bottom margin is 0.
            int verticalMargin = DisplayUtil.dpToPx(8, context);
            RelativeLayout.LayoutParams titleViewParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
            titleViewParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0);
            holder.titleView.setLayoutParams(titleViewParams);
            holder.titleView.setTypeface(FlipboardManager.getInstance().getDefaultTypeface());

            holder.mediaView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.mediaView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            root.setTag(holder);
        } else {
            holder = (SectionViewHolder) root.getTag();
        }

        final ConfigSection section = sections.get(position);
        holder.subtitleView.setText(section.subhead);
        holder.titleView.setText(section.getTitle());

        // The overlay shows when either flag is set, e.g. showAuthor false and showTitle true
        // gives VISIBLE, while both false gives GONE.
        boolean showOverlay = section.brick.showAuthor || section.brick.showTitle ? true : false;
        holder.overlayView.setVisibility(showOverlay ? View.VISIBLE : View.GONE);

        ImageManager.createBuilder(context)
                .load(section.brick.getImageURL())
                .centerCrop()
                .placeholder(R.drawable.spotlight_placeholder)
                .intoMediaView(holder.mediaView);
        // Set on every bind, so a recycled page opens the section it now shows rather than the one
        // it showed before.
        holder.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionLauncher.fromContentDrawerItem(section).openSectionWithTitle(context, "spotlight", null, null);
            }
        });
        holder.mediaView.setTag(section);
        holder.playIconView.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

        container.addView(root);
        return root;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    static class SectionViewHolder {
        FLMediaView mediaView;
        FLStaticTextView titleView;
        FLStaticTextView subtitleView;
        View playIconView;
        View overlayView;

        public SectionViewHolder(View view) {
            mediaView = (FLMediaView) view.findViewById(R.id.spotlight_image);
            titleView = (FLStaticTextView) view.findViewById(R.id.spotlight_title);
            subtitleView = (FLStaticTextView) view.findViewById(R.id.spotlight_subtitle);
            playIconView = view.findViewById(R.id.spotlight_play_icon);
            overlayView = view.findViewById(R.id.spotlight_overlay);
        }
    }
}
