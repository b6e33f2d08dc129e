/*
 * Fills list rows from LinkModelsBean entries, each row showing a name, a width×blur line in
 * millimetres and a date, each after a string resource label, plus a thumbnail fetched through
 * Universal Image Loader. Row height and thumbnail size scale from the screen width given to the
 * constructor. Rows are recycled through a holder kept in the view's tag, so every bind has to
 * overwrite what the previous item left. Tapping the thumbnail passes the item's full image path
 * to HistoryActivity.LoadBigImage on the adapter's context.
 */
package com.garsarel.Hibot_Canvas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.HistoryActivity;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.application.Config;
import com.garsarel.Hibot_Canvas.bean.LinkModelsBean;
import com.garsarel.Hibot_Canvas.imageOptions.ImageShowOptionsForModel;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ModelListAdapter extends ArrayAdapter<LinkModelsBean> {

    private static final int mResource = R.layout.usermodel_list_item;
    /**
     * Same list object given to the ArrayAdapter constructor; getView indexes it by position
     * directly.
     */
    List<LinkModelsBean> ContentList = null;
    private Context mContext = null;

    public int selectItem = -1;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    protected LayoutInflater mInflater;
    /**
     * Screen width from the constructor, used as the row height and as the base the thumbnail
     * width and margin are scaled from in 160ths.
     */
    int imageSize;

    DisplayImageOptions options;//图片设置

    public ModelListAdapter(Context context, List<LinkModelsBean> data, int screenwidth) {
        super(context, 0, data);
        this.mContext = context;
        this.ContentList = data;
        this.imageSize = screenwidth;
        options = ImageShowOptionsForModel.getListOptions();
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewCacheOfOrder viewCacheOfOrder = null;
        if (convertView == null) {
            // Inflated without a parent; the LayoutParams cast further down still works because
            // rv_all gets params from its own parent in the row, which must be a LinearLayout.
            convertView = mInflater.inflate(mResource, null);
            viewCacheOfOrder = new ViewCacheOfOrder();
            viewCacheOfOrder.CanvasName = (TextView) convertView
                    .findViewById(R.id.CanvasName);
            viewCacheOfOrder.ModelImage = (ImageView) convertView
                    .findViewById(R.id.ModleImage);
            viewCacheOfOrder.CanvasBlur = (TextView) convertView
                    .findViewById(R.id.CanvasBlur);
            viewCacheOfOrder.CanvasDate = (TextView) convertView
                    .findViewById(R.id.CanvasDate);
            viewCacheOfOrder.RelativeLayoutFile = (RelativeLayout) convertView
                    .findViewById(R.id.rv_all);

            convertView.setTag(viewCacheOfOrder);
        } else {// 存在，则根据之前的标签以及结构做下相应的编辑修改，不能新建
            viewCacheOfOrder = (ViewCacheOfOrder) convertView.getTag();
        }
        // With a null list the text and image binding is skipped, so a recycled row keeps its old
        // content while sizing and the click handler are still applied.
        if(ContentList!=null){

            viewCacheOfOrder.CanvasName.setText(mContext.getString(R.string.item_model_name)+ContentList.get(position).getName());
            // For a width of 200 and a blur of 3 the line reads the label followed by 200×3(mm).
            viewCacheOfOrder.CanvasBlur.setText(mContext.getString(R.string.item_model_blur)+ContentList.get(position).getWidth()+"×"+ContentList.get(position).getBlur()+"(mm)");
            viewCacheOfOrder.CanvasDate.setText(mContext.getString(R.string.item_model_date)+ContentList.get(position).getDate());

            // The thumbnail path is appended to the download base URL as is.
            String url = ((AppApplication) mContext.getApplicationContext()).getBaseUrlDownLoad();
            imageLoader.displayImage(url+ContentList.get(position).getThumbPath(), viewCacheOfOrder.ModelImage, options);
        }

        //控件整行高度

        LinearLayout.LayoutParams btParams_all = (LinearLayout.LayoutParams) viewCacheOfOrder.RelativeLayoutFile
                .getLayoutParams();
        btParams_all.height = imageSize;
        viewCacheOfOrder.RelativeLayoutFile.setLayoutParams(btParams_all);

        //图片控件的距离

        RelativeLayout.LayoutParams btParams = (RelativeLayout.LayoutParams) viewCacheOfOrder.ModelImage
                .getLayoutParams();
        // The thumbnail is a square 105/160 of imageSize with a 20/160 left margin; integer
        // division truncates, so 320 gives 210 and 40, and 100 gives 65 and 12.
        btParams.width = imageSize*105/160;
        btParams.height =  btParams.width;
        btParams.leftMargin = imageSize*20/160;
        viewCacheOfOrder.ModelImage.setLayoutParams(btParams);

        // Set again on every bind so the click uses this call's position, not the one the recycled
        // row last showed; the cast fails at click time unless the context is a HistoryActivity.
        viewCacheOfOrder.ModelImage.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ((HistoryActivity) mContext).LoadBigImage(ContentList.get(position).getImagePath());
            }
        });
        return convertView;

    }

    /**
     * Cached child views of one row, so findViewById runs only on first inflation.
     */
    static class ViewCacheOfOrder {
        TextView CanvasName;
        ImageView ModelImage;
        TextView CanvasBlur;
        TextView CanvasDate;

        RelativeLayout RelativeLayoutFile;
    }


}
