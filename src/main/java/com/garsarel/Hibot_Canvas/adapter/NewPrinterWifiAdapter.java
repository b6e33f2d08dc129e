/*
 * Fills Wi-Fi list rows from APBean access points, showing each SSID, a signal icon picked from
 * the level and, for encrypted networks, a lock icon that differs for saved ones. The row whose
 * APBean index equals printerWifiIndex has its content hidden; setPrinterWifiIndex only affects
 * rows bound after it, so the list has to be refreshed for the change to show. Signal icons are
 * loaded once in the constructor and shared by all rows, and row height follows the screen width
 * passed in.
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

public class NewPrinterWifiAdapter extends ArrayAdapter<APBean>{
	
	private static final int mResource = R.layout.printer_wifi_item;
	List<APBean> MainList = null;
	private Context mcontext = null;
	public int iLabelType = 0;
	
	Drawable[] drawable = new Drawable[2];
	protected LayoutInflater mInflater;
	/**
	 * Signal icons icon_wifi_0 to icon_wifi_3, indexed by the level bucket in getView.
	 */
	Drawable[] drawable_wifi = new Drawable[4];

	public List<String> DescriptionList = new ArrayList<String>();
    /**
     * With the default -1 no row is hidden unless an APBean reports index -1.
     */
    private int printerWifiIndex = -1; // 打印机wifi的序号
    int imageSize;

	public NewPrinterWifiAdapter(Context context, List<APBean> data, int screenwidth) {
        super(context, 0, data);
		this.mcontext = context;
		this.MainList = data;
		this.imageSize = screenwidth;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawable[0] = mcontext.getResources().getDrawable(R.drawable.printerlabel);
		drawable[1] = mcontext.getResources().getDrawable(R.drawable.wifilabel);
		
		drawable_wifi[0] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_0);
		drawable_wifi[1] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_1);
		drawable_wifi[2] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_2);
		drawable_wifi[3] = mcontext.getResources().getDrawable(R.drawable.icon_wifi_3);
	}

    /* 设置打印机是哪个wifi */
    public void setPrinterWifiIndex(int index) {
        // Stores the index only; getView compares it with each APBean's getIndex.
        this.printerWifiIndex = index;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCacheOfOrder viewCacheOfOrder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			viewCacheOfOrder = new ViewCacheOfOrder();
			viewCacheOfOrder.iv_wifi_labal = (ImageView) convertView
					.findViewById(R.id.iv_wifi_labal);
			viewCacheOfOrder.tv_wifi_name= (TextView) convertView.findViewById(R.id.tv_wifi_name);
			viewCacheOfOrder.iv_psw_labal  = (ImageView) convertView
					.findViewById(R.id.iv_psw_labal);
			viewCacheOfOrder.rv_all  = (RelativeLayout) convertView
					.findViewById(R.id.rv_all);
			// Font set only on first inflation; recycled rows keep it.
			if (AppApplication.Fonttype != null) {
				viewCacheOfOrder.tv_wifi_name.setTypeface(AppApplication.Fonttype);
			}

			convertView.setTag(viewCacheOfOrder);
		} else {// 存在，则根据之前的标签以及结构做下相应的编辑修改，不能新建
			viewCacheOfOrder = (ViewCacheOfOrder) convertView.getTag();
		}
		
		viewCacheOfOrder.tv_wifi_name.setText(MainList.get(position).getSSID());

        RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams) viewCacheOfOrder.rv_all
                .getLayoutParams();
        // The cast requires rv_all to sit inside a RelativeLayout in the row layout.
        btParams_all.height = imageSize;
        viewCacheOfOrder.rv_all.setLayoutParams(btParams_all);

		// Levels from 0 down pick an icon: 0 to -50 gives icon 0, down to -70 icon 1, down to -80
		// icon 2, and below that icon 3. A level above 0 leaves the recycled row's earlier icon in
		// place.
		int level = MainList.get(position).getLevel();
		// For example -45 gives icon 0, -60 icon 1, -75 icon 2 and -90 icon 3.
		if(level <= 0 && level >= -50){
			 viewCacheOfOrder.iv_wifi_labal.setBackgroundDrawable(drawable_wifi[0]);
		}else if(level < -50 && level >= -70){
			 viewCacheOfOrder.iv_wifi_labal.setBackgroundDrawable(drawable_wifi[1]);
		}else if (level < -70 && level >= -80) {
			viewCacheOfOrder.iv_wifi_labal.setBackgroundDrawable(drawable_wifi[2]);
		}else if (level < -80) {
			viewCacheOfOrder.iv_wifi_labal.setBackgroundDrawable(drawable_wifi[3]);
		}
        APBean apBean = MainList.get(position);
        // Visibility is set in both branches so a recycled row that hid the printer's own network
        // shows again for another one; only the inner rv_all is hidden, not convertView itself.
        if (apBean.getIndex() == printerWifiIndex) {
            viewCacheOfOrder.rv_all.setVisibility(View.GONE); /* 不显示自己打印机连接的wifi */
        } else {
            viewCacheOfOrder.rv_all.setVisibility(View.VISIBLE);
        }

		/* 加密wifi显示相应图片. 已经连接过的显示一个图片，没有连接过的一个图片。*/
		if (apBean.getEncryption().length() > 0) {
			viewCacheOfOrder.iv_psw_labal.setVisibility(View.VISIBLE);
			// Saved networks get wifi_unlock and unsaved ones wifi_lock, set on every bind of an
			// encrypted row.
			if (apBean.getHasSaved()) {
				viewCacheOfOrder.iv_psw_labal.setBackgroundResource(R.drawable.wifi_unlock);
			} else {
				viewCacheOfOrder.iv_psw_labal.setBackgroundResource(R.drawable.wifi_lock);
			}
		} else {
			viewCacheOfOrder.iv_psw_labal.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Cached child views of one Wi-Fi row, kept in the row's tag.
	 */
	static class ViewCacheOfOrder {
		ImageView iv_wifi_labal;
		ImageView iv_psw_labal;
		RelativeLayout rv_all;
		TextView tv_wifi_name;
	}
}
