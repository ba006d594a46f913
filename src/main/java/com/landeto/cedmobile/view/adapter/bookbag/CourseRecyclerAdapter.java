/*
 * Binds a list of course books to cards in a RecyclerView, in one of two modes chosen by
 * layoutType. In linear mode each card shows a small cover next to title and edition text. In grid
 * mode the cover fills the card and carries the title as its content description. Each bind sets
 * every visibility, weight and accessibility property that differs between the modes, so a
 * recycled card never keeps the look of the other mode. Taps and the delete popup are forwarded to
 * the registered OnCourseSelectedListener with the bound position. toggleLayoutType flips the mode
 * and rebinds every card.
 */
package com.landeto.cedmobile.view.adapter.bookbag;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.CourseUtils;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.fragment.bookbag.BookDetailFragment;
import com.landeto.cedmobile.view.fragment.bookbag.BookListFragment.LayoutManagerType;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Custom adapter used to show course bookbag.
 */
public class CourseRecyclerAdapter extends RecyclerView.Adapter<CourseRecyclerAdapter.CourseViewHolder> {
    private static final String TAG = CourseRecyclerAdapter.class.getSimpleName();
    public static final String STUDENT = "STUDENT";
    public static final String TEACHER = "TEACHER";
    public static final String STUDENTS = "STUDENTS";
    public static final String TEACHERS = "TEACHERS";
    /**
     * Stored as passed in, not copied, so the caller's list is the data set and changes to it need
     * a notify call.
     */
    private List<CEPBookVO> courses;
    private Activity activity;
    private LayoutManagerType layoutType;
    

    /**
     * Must be set before the user taps or picks delete on a card, because both handlers call it
     * with no null check.
     */
    OnCourseSelectedListener courseSelectedListener;

    /**
     * onItemSelect fires on a tap on a card, and onItemDelete fires when an item is chosen from
     * the long-press popup. Both get the position the card had when it was bound.
     */
    public interface OnCourseSelectedListener {
        public void onItemSelect(View view, int position);
        public void onItemDelete(View view, int position);
    }
    
    public void setOnCourseSelectedListener(OnCourseSelectedListener courseSelectedListener){
    	this.courseSelectedListener = courseSelectedListener;
    }

    public CourseRecyclerAdapter(Activity activity, List<CEPBookVO> Courses, LayoutManagerType layoutType) {
        super();
        this.activity = activity;
        this.courses = Courses;
        this.layoutType = layoutType;
    }
    
    @Override
    public int getItemCount() {
        return courses.size();
    }


    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent so its layout params apply, but not attached, because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.course_card, viewGroup, false);
        return new CourseViewHolder(activity, view);
    }


    @Override
    public void onBindViewHolder(CourseViewHolder viewHolder, final int position) {
    	// The default thumbnail shows while the cover loads and stays in place if loading fails.
    	Picasso.with(activity)
    	.load(courses.get(position).getiAtlasBook().getBookThumbnailURL())
    	.placeholder(R.drawable.default_thumbnail_240)
    	.error(R.drawable.default_thumbnail_240)
    	.into(viewHolder.courseCoverIV);
    	String edition = BookFileUtil.getEditionDisplay(courses.get(position));
    	boolean hasResources = BookFileUtil.hasResources(courses.get(position));
    	
        // The "no books" label is hidden when the course has either books or other resources, and
        // shown only when it has neither.
        if (CourseUtils.hasBooks(courses.get(position), activity) || hasResources ) {
            viewHolder.courseNoBookTV.setVisibility(View.GONE);
        }
        else{
        	viewHolder.courseNoBookTV.setVisibility(View.VISIBLE);
        }
		// fromHtml decodes entities and tags, and concatenation turns the result into plain text.
		// A title of "Art &amp; Design" becomes "Art & Design", with the edition text appended
		// right after it and no separator.
		String courseDetails = Html.fromHtml( courses.get(position).getiAtlasBook().getBookTitle() ) + edition;
        viewHolder.courseCoverIV.setContentDescription(courseDetails);
        // On API 23 and above the card's background resource is cleared; resource id 0 means no
        // drawable.
        if (Build.VERSION.SDK_INT > 22) {
            viewHolder.courseCardLL.setBackgroundResource(0);
        }
        
        viewHolder.courseCardLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Reports the position captured when this card was bound, not one read at tap
                	// time.
                	courseSelectedListener.onItemSelect(v, position);
                }
            }
    	);
        viewHolder.courseCardLL.setLongClickable(true);
        viewHolder.courseCardLL.setOnLongClickListener(new View.OnLongClickListener() {
        	
			@Override
			public boolean onLongClick(final View v) {
				// The popup is anchored to the pressed card. Any item chosen from the delete_book
				// menu triggers onItemDelete.
				PopupMenu popup = new PopupMenu(activity, v);
                popup.inflate(R.menu.delete_book);
               
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     @Override
                     public boolean onMenuItemClick(MenuItem item) {
                    	 courseSelectedListener.onItemDelete(v, position);
						return true;
                     }
                });
                popup.show();
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
        	
        });
        // In linear mode the title is shown as text, so the cover's description is cleared and the
        // cover is hidden from accessibility to avoid reading the title twice.
        if (layoutType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) {
            viewHolder.courseCoverIV.setContentDescription(null);
				// setImportantForAccessibility exists only from API 16, hence the guard.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						viewHolder.courseCoverIV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
            viewHolder.courseTitleTV.setText(Html.fromHtml(courses.get(position).getiAtlasBook().getBookTitle()));
            viewHolder.courseTitleTV.setVisibility(View.VISIBLE);
            viewHolder.courseSubTitleTV.setText(edition);
            viewHolder.courseSubTitleTV.setVisibility(View.VISIBLE);
            viewHolder.courseTEBannerTV.setVisibility(View.GONE);
            
            // Cover share of the card width: on a tablet 2/10 = 20% in portrait and 2/13 ≈ 15% in
            // landscape. On a phone it is 3/10 = 30% in portrait and 3/15 = 20% in landscape.
            if (DisplayUtil.isTablet(activity)) {
                //For tablets, cover weight 2 within a weight sum of 10 (portrait) or 13 (landscape)
            	
                if (DisplayUtil.getDeviceOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                    viewHolder.courseCardLL.setWeightSum(10.0F);
                } else {
                    viewHolder.courseCardLL.setWeightSum(13.0F);
                }
                
                // A width of 0 with a weight lets the LinearLayout size the cover purely by its
                // weight against the weight sum.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0F);
                viewHolder.courseCoverLL.setLayoutParams(params);
                viewHolder.courseTitleTV.setTextSize(18.0F);
                viewHolder.courseSubTitleTV.setTextSize(16.0F);
                viewHolder.courseNoBookTV.setTextSize(16.0F);
            } else {
                //For phones, cover weight 3 within a weight sum of 10 (portrait) or 15 (landscape)
                if (DisplayUtil.getDeviceOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                    viewHolder.courseCardLL.setWeightSum(10.0F);
                } else {
                    viewHolder.courseCardLL.setWeightSum(15.0F);
                }
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0F);
                viewHolder.courseCoverLL.setLayoutParams(params);
                viewHolder.courseTitleTV.setTextSize(14.0F);
                viewHolder.courseSubTitleTV.setTextSize(12.0F);
            }
        } else {
        	// The teacher-edition banner appears only when the edition type exactly equals
        	// "TEACHER". Other values, such as "STUDENT", hide it.
        	if(courses.get(position).getiAtlasBook().getBookEditionType().equals(TEACHER)) {
        			viewHolder.courseTEBannerTV.setVisibility(View.VISIBLE);
        	}
        	else {
        			viewHolder.courseTEBannerTV.setVisibility(View.GONE);
        	}
            viewHolder.courseCoverIV.setContentDescription(courseDetails);
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        					viewHolder.courseCoverIV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        	}
            viewHolder.courseTitleTV.setVisibility(View.GONE);
            viewHolder.courseSubTitleTV.setVisibility(View.GONE);
            viewHolder.courseCoverIV.setContentDescription(Html.fromHtml(courses.get(position).getiAtlasBook().getBookTitle()) + edition);
            // A weight of 15 out of a sum of 15 gives the cover the full card width in grid mode.
            viewHolder.courseCardLL.setWeightSum(15.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 15.0F);
            viewHolder.courseCoverLL.setLayoutParams(params);
        }
        
    }
    
    public void toggleLayoutType() {
    	// notifyDataSetChanged rebinds every visible card, so each one re-applies the branch for
    	// the new mode.
    	this.layoutType = layoutType == LayoutManagerType.LINEAR_LAYOUT_MANAGER ? LayoutManagerType.GRID_LAYOUT_MANAGER : LayoutManagerType.LINEAR_LAYOUT_MANAGER;
    	this.notifyDataSetChanged();
    }
    
    
	/**
	 * The result depends on the first asset alone when the content area is "RD14": the RD14
	 * exception rule decides and the loop stops there. Otherwise, on a tablet any asset whose
	 * target audience contains the book's edition type gives true. On a phone that asset must also
	 * have the given group code. A book with no assets gives false.
	 */
	public boolean hasBooks(CEPBookVO course,String assetGroupCode) {
		boolean isTablet = DisplayUtil.isTablet(activity);
        String targetGroup = course.getiAtlasBook().getBookEditionType();
        
		for (AssetVO obj : course.getiAtlasBook().getBookAssets()) {
            //RD14 books are decided by their own exception rule instead of the target audience
            if(course.getiAtlasBook().getBookContentArea().equals("RD14")){
            	return BookDetailFragment.isRD14ExceptionRule(course, obj);
            }
            
            if (obj.getAssetTargetAudience().contains(targetGroup)) {
                if (isTablet) {
                        return true;
                } else if (!isTablet && obj.getAssetGroupCode().equals(assetGroupCode)) {
                        return true;// For Phone and Special AssetGroup
                }
            }
		}
		return false;
	}

    /**
     * Custom ViewHolder class for the list item that represents
     * a course
     */
	public static class CourseViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Views are looked up once per holder, so binding does not repeat findViewById.
		 */
		LinearLayout courseCardLL;
		LinearLayout courseCoverLL;
		ImageView courseCoverIV;
		TextView courseTitleTV;
		TextView courseSubTitleTV;
		TextView courseNoBookTV;
		TextView courseTEBannerTV;

		public CourseViewHolder(final Context context, final View itemView) {
			super(itemView);
			courseCardLL = (LinearLayout)itemView.findViewById(R.id.course_card_group);
			courseCoverLL = (LinearLayout)itemView.findViewById(R.id.cover_container);
			courseCoverIV = (ImageView)itemView.findViewById(R.id.course_cover);
			courseTitleTV = (TextView)itemView.findViewById(R.id.course_title);
			courseSubTitleTV = (TextView)itemView.findViewById(R.id.course_sub_title);
			courseNoBookTV = (TextView)itemView.findViewById(R.id.asset_no_books);
			courseTEBannerTV = (TextView)itemView.findViewById(R.id.teacher_edition_banner);
		}
	}
}
