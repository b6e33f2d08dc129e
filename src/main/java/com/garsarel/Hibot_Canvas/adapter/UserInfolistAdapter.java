/*
 * Fills a six-row user information menu from a list of strings. getView reuses each row's view
 * holder through the tag, then picks the row's label by position. Rows 0 to 3 prefix a localized
 * label to the matching MainList value, and rows 4 and 5 show fixed setting and logout labels.
 * Every row is forced to the height imageSize.
 */
package com.garsarel.Hibot_Canvas.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.application.AppApplication;

import java.util.ArrayList;
import java.util.List;

public class UserInfolistAdapter extends ArrayAdapter<String> {
    private static final int mResource = R.layout.user_info_list_item;

    /**
     * Values are read by position, so their order must follow the userInfo_nickname, userInfo_old,
     * userInfo_count and userInfo_phone labels. The list's size also sets the row count, so it
     * needs six entries for the setting and logout rows to appear.
     */
    List<String> MainList = null;
    private Context mcontext = null;
    protected LayoutInflater mInflater;
    Drawable[] drawable = new Drawable[4];
    public List<String> DescriptionList = new ArrayList<>();

    int imageSize;

	/**
	 * Caches the inflater and loads the four dot drawables, each from the same dot_nor resource.
	 */
	public UserInfolistAdapter(Context context, List<String> MainList, int imagesize) {
        super(context, 0, MainList);
        this.mcontext = context;
        this.MainList = MainList;
        this.imageSize = imagesize;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        drawable[0] = mcontext.getResources().getDrawable(R.drawable.dot_nor);
        drawable[1] = mcontext.getResources().getDrawable(R.drawable.dot_nor);
        drawable[2] = mcontext.getResources().getDrawable(R.drawable.dot_nor);
        drawable[3] = mcontext.getResources().getDrawable(R.drawable.dot_nor);

    }


    /**
     * View holder kept in the row's tag, so child lookups happen once per inflated row.
     */
    static class ViewCacheOfOrder {
    	TextView ItemText;
        ImageView LableImage;
        RelativeLayout RelativeLayoutFile;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewCacheOfOrder holder;
        // A fresh row is inflated without a parent and given the shared typeface once; recycled
        // rows reuse the tagged holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_info_list_item,
                    null);
            holder = new ViewCacheOfOrder();
            holder.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
            holder.RelativeLayoutFile = (RelativeLayout)convertView.findViewById(R.id.rv_all);
            holder.LableImage = (ImageView)convertView.findViewById(R.id.LableArrow);

            if (AppApplication.Fonttype != null) {
            	holder.ItemText.setTypeface(AppApplication.Fonttype);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewCacheOfOrder)convertView.getTag();
        }
        // Rows 0, 1 and 3 show the arrow image and row 2 hides it. Rows 4 and 5 ignore MainList
        // and set their text from a resource id.
        if(position==0){
            holder.ItemText.setText(mcontext.getString(R.string.userInfo_nickname) + MainList.get(position));
            holder.LableImage.setVisibility(View.VISIBLE);
        }else if(position==1){
            holder.ItemText.setText(mcontext.getString(R.string.userInfo_old) + MainList.get(position));
            holder.LableImage.setVisibility(View.VISIBLE);
        }else if(position==2){
            holder.ItemText.setText(mcontext.getString(R.string.userInfo_count) + MainList.get(position));
            holder.LableImage.setVisibility(View.GONE);
        }else if(position==3){
            holder.ItemText.setText(mcontext.getString(R.string.userInfo_phone) + MainList.get(position));
            holder.LableImage.setVisibility(View.VISIBLE);
        }else if(position==4){
            holder.ItemText.setText(R.string.userInfo_setting);
            holder.LableImage.setVisibility(View.VISIBLE);
        }else if(position==5){
            holder.ItemText.setText(R.string.userInfo_logout);
            holder.LableImage.setVisibility(View.VISIBLE);
        }

        // Height is reapplied on every bind, so recycled rows always match imageSize.
        RelativeLayout.LayoutParams btParams_all  = (RelativeLayout.LayoutParams)holder.RelativeLayoutFile.getLayoutParams();
        btParams_all.height = imageSize;
        holder.RelativeLayoutFile.setLayoutParams(btParams_all);//设置成员变量的layout参数
        return convertView;
    }
}
