/*
 * Lists APBean entries by SSID in one of two modes chosen by the public iLabelType field. In mode
 * 0 each row shows a printer label and an arrow. In any other mode it shows a lock image and a
 * signal icon picked from the entry's level, with the lock visible only for encrypted entries.
 * getView reuses rows through a holder stored in the view tag and sets every row's height to
 * imageSize. The mode is read on each bind, so the caller sets it before the list draws or
 * refreshes the list afterwards.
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
import com.garsarel.Hibot_Canvas.bean.APBean;

import java.util.ArrayList;
import java.util.List;

public class wifiInfolistAdapter extends ArrayAdapter<APBean> {
	    private static final int mResource = R.layout.wifi_info_list_item;

	    List<APBean> MainList = null;
	    private Context mcontext = null;
	    /**
	     * 0 selects printer mode; every other value selects Wi-Fi mode.
	     */
	    public int iLabelType = 0;//wifi类型
	    protected LayoutInflater mInflater;
	    /**
	     * drawable[0] is the printer label used in mode 0; drawable_wifi is indexed by signal
	     * band, 0 for the strongest.
	     */
	    Drawable[] drawable = new Drawable[2];
	    Drawable[] drawable_wifi = new Drawable[4];
	    public List<String> DescriptionList = new ArrayList<String>();

	    int imageSize;

		/**
		 * Caches the inflater and loads all six drawables once, so binding only picks among them.
		 */
		public wifiInfolistAdapter(Context context, List<APBean> MainList, int imagesize) {
	        super(context, 0, MainList);
	        this.mcontext = context;
	        this.MainList = MainList;
	        this.imageSize = imagesize;
	        mInflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        drawable[0] = mcontext.getResources().getDrawable(R.drawable.printerlabel);
	        drawable[1] = mcontext.getResources().getDrawable(R.drawable.wifilabel);
			drawable_wifi[0] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_0);
			drawable_wifi[1] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_1);
			drawable_wifi[2] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_2);
			drawable_wifi[3] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_3);
	    }


	    /**
	     * View holder cached in each row's tag, so lookups run once per inflated row.
	     */
	    static class ViewCacheOfOrder {
	    	TextView ItemText;
	        ImageView LableImage;
	        RelativeLayout RelativeLayoutFile;
			ImageView iv_psw;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewCacheOfOrder holder;
	        // New rows are inflated with no parent and get the shared typeface once; recycled rows
	        // already carry it.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.wifi_info_list_item,
	                    null);
	            holder = new ViewCacheOfOrder();
	            holder.LableImage = (ImageView)convertView.findViewById(R.id.iv_wifi_labal);
	            holder.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
	            holder.RelativeLayoutFile = (RelativeLayout)convertView.findViewById(R.id.rv_all);
				holder.iv_psw = (ImageView)convertView.findViewById(R.id.iv_psw_labal);
	            if (AppApplication.Fonttype != null) {
	            	holder.ItemText.setTypeface(AppApplication.Fonttype);
	            }

	            convertView.setTag(holder);

	        } else {
	            holder = (ViewCacheOfOrder)convertView.getTag();
	        }
	        // Text and height are set in both modes; the height equals imageSize on every bind.
	        holder.ItemText.setText(MainList.get(position).getSSID());
	        RelativeLayout.LayoutParams btParams_all  = (RelativeLayout.LayoutParams)holder.RelativeLayoutFile.getLayoutParams();
	        btParams_all.height = imageSize;
	        holder.RelativeLayoutFile.setLayoutParams(btParams_all);//设置成员变量的layout参数
	        // In mode 0 the iv_psw image becomes an arrow instead of a lock.
	        if(iLabelType==0){
		        holder.LableImage.setBackgroundDrawable(drawable[0]);
				holder.iv_psw.setBackgroundResource(R.drawable.arrow);
	        }else{
				// In Wi-Fi mode the iv_psw slot always holds the lock image; the encryption check
				// below decides whether it shows.
				holder.iv_psw.setBackgroundResource(R.drawable.wifi_lock);
				int level = MainList.get(position).getLevel();
				// Level is signal strength in dBm: 0 to -50 gives icon 0, down to -70 gives icon
				// 1, down to -80 gives icon 2, and below that icon 3. A value above 0 sets no
				// icon, so a recycled row keeps its old one.
				if ( level<= 0 && level>=-50 ){
					holder.LableImage.setBackgroundDrawable(drawable_wifi[0]);
				}else if(level < -50 && level >= -70){
					holder.LableImage.setBackgroundDrawable(drawable_wifi[1]);
				}else if(level < -70 && level >= -80) {
					holder.LableImage.setBackgroundDrawable(drawable_wifi[2]);
				}else if(level < -80){
					holder.LableImage.setBackgroundDrawable(drawable_wifi[3]);
				}
				// A non-empty encryption string shows the lock and an empty one hides it.
				// getEncryption must not return null, since length() would then throw, and no try
				// surrounds this code.
				if(MainList.get(position).getEncryption().length()>0){
					holder.iv_psw.setVisibility(View.VISIBLE);
				}else{
					holder.iv_psw.setVisibility(View.GONE);
				}
	        }

	        
	        return convertView;
	    }
}
